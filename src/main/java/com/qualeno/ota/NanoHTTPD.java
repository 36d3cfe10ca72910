/*
 * Wraps each fixed-length body in a counting stream and the response in Body. When the library
 * asks whether to gzip a response, a Body picks up the current notifier and refuses gzip. On
 * close, the Body compares the bytes read with the declared length and tells the notifier once.
 * clientStatusNotifier must be set before the response goes out, or nothing is reported for it.
 */
package com.qualeno.ota;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The served NanoHTTPD (fi.iki.elonen) with the download notifier that OTAHTTPServer sets: a body
 * made by newFixedLengthResponse tells it, once the body is closed, whether the client read it all.
 */
public abstract class NanoHTTPD extends fi.iki.elonen.NanoHTTPD {
    protected NanoClientStatusNotifier clientStatusNotifier;

    public NanoHTTPD(int port) {
        super(port);
    }

    /** A null hostname binds every interface. */
    public NanoHTTPD(String hostname, int port) {
        super(hostname, port);
    }

    public static Response newFixedLengthResponse(Response.IStatus status, String mimeType, InputStream data, long totalBytes) {
        return new Body(status, mimeType, data == null ? null : new Counted(data), totalBytes);
    }

    /** The session hands each response here just before sending it: a body learns its notifier. */
    @Override
    protected boolean useGzipWhenAccepted(Response r) {
        if (!(r instanceof Body)) return super.useGzipWhenAccepted(r);
        ((Body) r).notifier = clientStatusNotifier;
        // Gzip stays off for these bodies, so the bytes sent are the same bytes counted against
        // totalBytes.
        return false;
    }

    private static final class Counted extends FilterInputStream {
        long count;

        Counted(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            // The -1 returned at the end of the stream is not counted.
            if (b >= 0) count++;
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            if (n > 0) count += n;
            return n;
        }
    }

    private static final class Body extends Response {
        private final Counted data;
        private final long total;
        private boolean reported;
        NanoClientStatusNotifier notifier;

        Body(IStatus status, String mimeType, Counted data, long totalBytes) {
            super(status, mimeType, data, totalBytes);
            this.data = data;
            total = totalBytes;
        }

        @Override
        public void close() throws IOException {
            super.close();
            // reported keeps a second close from reporting again. A null body counts as not fully
            // read, and 500 bytes read of 1000 declared reports false.
            if (notifier != null && !reported) {
                reported = true;
                notifier.clientFinishedDownload(data != null && data.count >= total);
            }
        }
    }
}
