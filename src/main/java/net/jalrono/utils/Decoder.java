/*
 * Single static pass-through applied to stored strings before use; the class holds no state and
 * cannot be instantiated.
 */
package net.jalrono.utils;

/**
 * The code passes the strings that it hides (the default API addresses) through here. They are
 * not decoded in this build: decode hands its argument back unchanged.
 */
public final class Decoder {

    private Decoder() {
    }

    public static String decode(String text) {
        return text;
    }
}
