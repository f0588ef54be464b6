/*
 * Base64 round trip for text through UTF-8 bytes, with no line breaks: "{}" encodes as "e30=" and
 * decodes back.
 */
package net.jalrono.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * The format of the API address cache file: the JSON text in Base64.
 */
public final class StorageCodec {

    private StorageCodec() {
    }

    public static String encode(String text) {
        // NO_WRAP keeps the whole value on one line, and decode must use the same flag.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Gives "" for text that is not Base64, which the reader then finds to be no JSON.
     */
    public static String decode(String text) {
        try {
            return new String(Base64.decode(text, Base64.NO_WRAP), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }
}
