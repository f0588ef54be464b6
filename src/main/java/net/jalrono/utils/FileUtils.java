/*
 * Whole-file read and write in UTF-8 that report failure by result instead of by exception: null
 * from read, false from the writers.
 */
package net.jalrono.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Gives the file's text, or null when it can't be read.
     */
    public static String read(String path) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean writeString(String path, String text) {
        return writeBytes(path, text.getBytes(StandardCharsets.UTF_8));
    }

    public static boolean writeBytes(String path, byte[] bytes) {
        try {
            // Creates the file or replaces its contents; a missing parent directory makes this
            // fail and return false.
            Files.write(Paths.get(path), bytes);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
