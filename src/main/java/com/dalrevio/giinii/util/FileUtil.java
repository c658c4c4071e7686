package com.dalrevio.giinii.util;

import java.io.File;

/**
 * File helpers.
 */
public class FileUtil {

    /**
     * Bytes of all files below the folder, counted recursively. A null or missing folder gives 0.
     */
    public static long getFolderSize(File file) {
        if (file == null) {
            return 0;
        }
        File[] children = file.listFiles();
        // listFiles is null for a plain file and for a missing path; length() is 0 for the latter.
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += getFolderSize(child);
        }
        return size;
    }
}
