// Stand-in for the Radaee PDF SDK, which no registry serves: a plain PDF engine that reads the
// page count and page sizes of a file and renders blank (white) pages.
package com.radaee.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class PDFFileStream {
    private File file;

    public boolean open(String path) {
        File candidate = new File(path);
        if (!candidate.isFile()) {
            return false;
        }
        file = candidate;
        return true;
    }

    /** The whole file, or null when it can't be read. */
    public byte[] readAll() {
        if (file == null) {
            return null;
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] data = new byte[(int) in.length()];
            in.readFully(data);
            return data;
        } catch (IOException e) {
            return null;
        }
    }

    public void close() {
        file = null;
    }
}
