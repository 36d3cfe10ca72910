package com.qualeno.ota;

/**
 * Interface used to notify about the status of the firmware download.<br>
 * For internal use only.
 */
interface NanoClientStatusNotifier
{
    /**
     * called when a client finished downloading
     * 
     * @param success
     *            whether the download was successful
     */
    public void clientFinishedDownload(Boolean success);
}
