/*
 * Copies a file's bytes to a new path through an 8 KB buffer; try-with-resources closes both
 * streams even when a read or write fails.
 */
package com.ixvatia.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    /** Copies src over dest, creating dest's folder. */
    public static void copyFile(File src, File dest) throws IOException {
        // A dest with no parent path makes this throw.
        dest.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }
}
