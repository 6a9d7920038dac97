/*
 * On the first call, creates the file with a random UUID. Every call reads the whole file back, so
 * the same text comes back across launches for as long as the file stays.
 */
package com.ralrino.sdk.data;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * A stable id for this installation, kept in a file on the external storage; "writeError" when it
 * can be neither read nor stored there (LoginActivity then asks for the storage permission).
 */
public class InstallationId {
    public static String getInstallationId(Context context) {
        File file = new File(Environment.getExternalStorageDirectory(), "." + context.getPackageName() + ".installation");
        try {
            if (!file.exists()) {
                FileOutputStream out = new FileOutputStream(file);
                out.write(UUID.randomUUID().toString().getBytes("utf-8"));
                out.close();
            }
            RandomAccessFile in = new RandomAccessFile(file, "r");
            byte[] bytes = new byte[(int) in.length()];
            in.readFully(bytes);
            in.close();
            return new String(bytes, "utf-8");
        } catch (Exception e) {
            // Any failure, such as having no storage access, yields the fixed text instead of
            // throwing. An existing empty file gives back an empty string.
            return "writeError";
        }
    }
}
