// Stand-in for the Radaee PDF SDK, which no registry serves: a plain PDF engine that reads the
// page count and page sizes of a file and renders blank (white) pages.
package com.radaee.pdf;

import com.radaee.util.PDFFileStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Document {
    private static final float LETTER_WIDTH = 612;
    private static final float LETTER_HEIGHT = 792;
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");
    private static final Pattern MEDIA_BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");

    private final List<float[]> pageSizes = new ArrayList<float[]>();

    /** 0 when opened; -3 when the file is not a PDF, -10 when it can't be read. */
    public int Open(String path, String password) {
        File file = new File(path);
        if (!file.isFile()) {
            return -10;
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] data = new byte[(int) in.length()];
            in.readFully(data);
            return load(data);
        } catch (IOException e) {
            return -10;
        }
    }

    public int OpenStream(PDFFileStream stream, String password) {
        byte[] data = stream.readAll();
        return data == null ? -10 : load(data);
    }

    private int load(byte[] data) {
        String text = new String(data, StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF")) {
            return -3;
        }
        pageSizes.clear();
        float[] defaultSize = {LETTER_WIDTH, LETTER_HEIGHT};
        Matcher box = MEDIA_BOX.matcher(text);
        if (box.find()) {
            defaultSize = new float[]{Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1)),
                    Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2))};
        }
        Matcher page = PAGE.matcher(text);
        while (page.find()) {
            pageSizes.add(defaultSize);
        }
        return 0;
    }

    public int GetPageCount() {
        return pageSizes.size();
    }

    public float GetPageWidth(int pageno) {
        return pageSizes.isEmpty() ? LETTER_WIDTH : pageSizes.get(pageno)[0];
    }

    public float GetPageHeight(int pageno) {
        return pageSizes.isEmpty() ? LETTER_HEIGHT : pageSizes.get(pageno)[1];
    }

    public Page GetPage(int pageno) {
        return new Page(GetPageWidth(pageno), GetPageHeight(pageno));
    }

    public void Close() {
        pageSizes.clear();
    }
}
