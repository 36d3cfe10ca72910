/*
 * Holds one failed cloud request as an immutable code, description and cause. The three public
 * constructors cover three forms: code only, code with text, and code with an exception. All of
 * them funnel into the private constructor, and any part a form leaves out stays null.
 */
package com.qualeno.core.cloud;

/**
 * Error of a cloud request: an HTTP status of 400 or above with the "error" text of the response
 * body, or 1000 (I/O failure) and 1001 (any other failure) with the exception that caused it.
 */
public class CloudError {
    public final int code;
    public final String description;
    public final Throwable throwable;

    public CloudError(int code) {
        this(code, null, null);
    }

    public CloudError(int code, String description) {
        this(code, description, null);
    }

    /**
     * throwable must not be null, because getMessage is called on it before delegating. The
     * description then comes from that message, which may itself be null.
     */
    public CloudError(int code, Throwable throwable) {
        this(code, throwable.getMessage(), throwable);
    }

    private CloudError(int code, String description, Throwable throwable) {
        this.code = code;
        this.description = description;
        this.throwable = throwable;
    }
}
