/*
 * Dumps the current logcat buffer into a file, replacing its contents. It runs the logcat command
 * and copies the process output through a 2 KB buffer.
 */
package com.belrazo.binder.ui.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public class LogcatUtil {

    public static void fetch(File file) throws IOException {
        // Passing false for append truncates any existing file; copyLogcatTo closes this stream in
        // its finally block.
        copyLogcatTo(new FileOutputStream(file, false));
    }
    
    private static void copyLogcatTo(OutputStream os) throws IOException {
        byte[] buffer = new byte[2048];
        InputStream is = null;
        try {
            is = Runtime.getRuntime().exec("logcat -d -v time *:D").getInputStream();
            // The -d option makes logcat dump its buffer and exit, so read returns -1 once the
            // output ends and the loop stops.
            int bytesRead = is.read(buffer);
            while (bytesRead != -1) {
                os.write(buffer, 0, bytesRead);
                bytesRead = is.read(buffer);
            }
            os.flush();
        } finally {
            // closeQuietly accepts null, so the finally block also works when exec throws before
            // is is assigned.
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(os);
        }
    }
}
