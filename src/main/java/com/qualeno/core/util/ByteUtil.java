/*
 * Converts byte arrays to and from lowercase hex text and tests them for all-zero or equal
 * content, each as a static call that accepts null.
 */
package com.qualeno.core.util;

import java.util.Arrays;

/**
 * Static helpers for byte arrays and their hex text form.
 */
public final class ByteUtil
{
    private ByteUtil()
    {
    }

    /**
     * Two lowercase hex digits per byte, so {0x0A, 0x1B} gives "0a1b". A null array gives "".
     */
    public static String convertByteArrayToHexString(byte[] bytes)
    {
        if (bytes == null)
            return "";

        // Capacity of two chars per byte, so the builder never grows.
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        // Formatter prints a negative byte as its unsigned value, so (byte) -1 gives "ff", not
        // "-1" or "ffffffff".
        for (byte b : bytes)
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * The inverse of convertByteArrayToHexString, reading either case: "0a1B" gives {0x0A, 0x1B}.
     * A null string gives an empty array. An odd trailing digit is ignored, and a non-hex character
     * throws IllegalArgumentException.
     */
    public static byte[] convertHexStringToByteArray(String hex)
    {
        if (hex == null)
            return new byte[0];

        // Integer division drops an odd last digit, so "abc" gives one byte, 0xAB.
        byte[] bytes = new byte[hex.length() / 2];
        for (int idx = 0; idx < bytes.length; idx++) {
            int high = Character.digit(hex.charAt(idx * 2), 16);
            int low = Character.digit(hex.charAt(idx * 2 + 1), 16);
            if (high < 0 || low < 0)
                throw new IllegalArgumentException("Invalid hex string: " + hex);
            // For "ff", high and low are both 15, giving 255, which the cast stores as -1.
            bytes[idx] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    /**
     * True for a null array, an empty one, or one whose bytes are all zero, as in an unset target.
     */
    public static boolean isArrayEmpty(byte[] bytes)
    {
        if (bytes == null)
            return true;

        // Stops at the first nonzero byte; an empty array skips the loop and counts as empty.
        for (byte b : bytes)
            if (b != 0)
                return false;
        return true;
    }

    /**
     * Same length and same bytes; two nulls are equal, and null never equals an array.
     */
    public static boolean areByteArraysEqual(byte[] first, byte[] second)
    {
        return Arrays.equals(first, second);
    }
}
