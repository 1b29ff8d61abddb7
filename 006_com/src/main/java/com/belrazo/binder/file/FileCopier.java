/*
 * Copies a file into a folder under its own name and returns the destination File. If the source
 * and destination are the same path, it skips the copy, and a failed copy is only logged.
 */
package com.belrazo.binder.file;

import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class FileCopier {

    private static final String TAG = FileCopier.class.getSimpleName();

    private FileCopier() {

    }

    public static File copyFileToFolder(String file, String folderPath) {
        File src = new File(file);
        File dst = new File(folderPath, src.getName());
        if (src.getAbsolutePath().equals(dst.getAbsolutePath()))
            return dst;

        try {
            FileUtils.copyFile(src, dst);
        } catch (IOException e) {
            Log.e(TAG, "copyFileToDirectory: ", e);

        }
        return dst;
    }

}
