package com.qualeno.ota;

import java.io.IOException;

/**
 * Interface for the platform-specific embedded HTTP server, used internally by the library
 */
public interface IOTAHTTPServer
{
    /**
     * Failure to open the server is reported by IOException; stop declares no checked exception.
     */
    public void start() throws IOException;
    public void stop();
}
