package com.qualeno.ota;

import android.support.annotation.Nullable;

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
    public void clientFinishedDownload(@Nullable Boolean success);
}
