package com.qualeno.ota;

/**
 * Interface implemented internally by the library to allow platform specific implementations of the embedded HTTP
 * server to communicate with the library
 */
public interface OTAServerListener
{
    public void serveStarted(String url);

    /**
     * The flag tells the library whether serving ended because it timed out.
     */
    public void serveFinished(boolean timedOut);
}
