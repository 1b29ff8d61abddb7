/*
 * Opens a URI string read-only through the application's content resolver and returns the raw file
 * descriptor number as a decimal string, or an empty string when no application is set, the open
 * throws, or it returns null.
 */
package com.belrazo.binder.ui.parser;

import android.app.Application;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.isdk.core.FileDescriptorParser;
import com.belrazo.util.Log;

import java.io.FileNotFoundException;

public class FileDescriptorParserImpl implements FileDescriptorParser {

    @Override
    public String parse(String filePath) {
        Log.d("FileDescriptorParserImpl", "parse {}", filePath);
        Uri mUri = Uri.parse(filePath);

        String fdStr = "";
        Application app = ApplicationDelegate.getInstance().getApplication();
        if (app != null) {
            try {
                ParcelFileDescriptor pfd = app.getContentResolver().openFileDescriptor(mUri, "r");
                if (pfd != null) {
                    // Detaching transfers ownership of the descriptor to whoever receives the
                    // number; the ParcelFileDescriptor will no longer close it.
                    int fd = pfd.detachFd();
                    fdStr = String.valueOf(fd);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        Log.d("FileDescriptorParserImpl", "filePath={}, fd={}",filePath, fdStr);
        return fdStr;
    }
}
