/*
 * String helpers: UTF-8 encoding, capitalising words for display, and shortening text to a width
 * budget in which narrow characters count half.
 */
package com.qualeno.core.util;

import java.nio.charset.Charset;

public class TextUtil
{
    // Characters outside this class count as thin, i.e. half width.
    private static final String NON_THIN = "[^iIl1\\.,']";

    public static byte[] encodeToUTF8(String string)
    {
        return string.getBytes(Charset.forName("UTF-8"));
    }

    public static String toDisplayCase(String s)
    {
        StringBuilder sb = new StringBuilder();
        char[] all = s.toCharArray();
        boolean cap = true;
        for (char c : all) {
            char use = cap ? Character.toUpperCase(c) : Character.toLowerCase(c);
            sb.append(use);
            // Capitalises the first character and each one after a space, apostrophe, hyphen or
            // slash: "o'neil-smith" becomes "O'Neil-Smith".
            cap = " '-/".indexOf((int) use) >= 0;
        }
        return sb.toString();
    }

    private static int textWidth(String text)
    {
        // Subtracts half the thin count, rounded down, from the length: "Hello" has two thin l's,
        // so 5 - 2/2 = 4.
        return text.length() - text.replaceAll(NON_THIN, "").length() / 2;
    }
    
    public static String ellipsize(String text, int max)
    {
        if (textWidth(text) <= max)
            return text;

        // len counts plain characters, not weighted width; max must be at least 3, otherwise
        // substring gets a negative end.
        int len = max - "...".length();

        int end = text.lastIndexOf(' ', len);

        // With no space in reach, the text is cut mid-word at len.
        if (end == -1)
            return text.substring(0, len) + "...";

        int pos;

        // Extend word by word until the ellipsized text no longer fits.
        do {
            pos = text.indexOf(' ', end + 1);
            if (pos == -1)
                pos = text.length();

            // Stops before the word that would reach max, keeping text up to the last space that
            // still fits.
            if (textWidth(text.substring(0, pos) + "...") >= max)
                return text.substring(0, end) + "...";

            end = pos;
        } while (true);
    }
}
