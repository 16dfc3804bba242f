/*
 * Small text helpers: rendering translated HTML labels, capitalising a first letter, and URL
 * encoding and decoding fixed to UTF-8.
 */
package com.drarimex.contact.utils;

import android.text.Html;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class StringUtils {

    /**
     * A translated text as shown on a dialog button: HTML entities and tags of the translation are
     * rendered.
     */
    public static CharSequence formatLabel(String text) {
        return Html.fromHtml(text);
    }

    public static String capitalize(String text) {
        if (text == null || text.isEmpty())
            return text;
        // Only the first character changes, using the default locale; null or empty input is
        // returned as it is, e.g. "anna" becomes "Anna".
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    public static String encode(String text) {
        try {
            // URLEncoder uses form encoding, so a space becomes "+" and "@" becomes "%40", e.g. "a
            // b@c" gives "a+b%40c".
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always available on the JVM, so this branch is only reached in theory;
            // wrapping it keeps callers free of checked exceptions.
            throw new IllegalStateException(e);
        }
    }

    public static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
