package com.ttlock.bl.sdk.util;

import java.io.File;
import java.nio.file.Files;

public class IOUtil {

    /**
     * The whole file, or null when it is missing, empty or unreadable.
     */
    public static byte[] readFirmware(String path) {
        try {
            byte[] data = Files.readAllBytes(new File(path).toPath());
            return data.length == 0 ? null : data;
        } catch (Exception e) {
            return null;
        }
    }
}
