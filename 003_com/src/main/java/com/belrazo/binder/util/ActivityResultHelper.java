package com.belrazo.binder.util;

import java.io.File;
import java.io.IOException;

/**
 * Holds the name of the file the camera is asked to write a photo into, between starting the
 * camera and its result.
 */
public class ActivityResultHelper {
    private static String imageFilename;

    /**
     * Creates a new empty file in the camera folder and remembers its path.
     */
    public static File createImageFile() throws IOException {
        File file = File.createTempFile("IMG_" + System.currentTimeMillis() + "_", ".jpg", new File(CameraUtils.CAMERA_DIR));
        imageFilename = file.getAbsolutePath();
        return file;
    }

    public static void setImageFilename(String filename) {
        imageFilename = filename;
    }
}
