/*
 * Wraps the JDK's basic Base64 encoder and decoder in static methods; the private constructor
 * stops instances.
 */
package com.qualeno.core.util;

/**
 * Standard Base64 (RFC 4648 alphabet, with padding and no line breaks) over java.util.Base64.
 */
public final class Base64
{
    private Base64()
    {
    }

    /**
     * The four address bytes 192.168.1.20 give "wKgBFA==".
     */
    public static String encode(byte[] data)
    {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /**
     * The inverse of encode. Text that is not valid Base64 throws IllegalArgumentException.
     */
    public static byte[] decode(String text)
    {
        // Padding may be left off, but a line break counts as invalid; a null text throws
        // NullPointerException.
        return java.util.Base64.getDecoder().decode(text);
    }
}
