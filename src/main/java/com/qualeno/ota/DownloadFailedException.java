package com.qualeno.ota;

/**
 * Exception signalling that downloading new firmware failed
 */
public final class DownloadFailedException extends Exception
{
    
}
