/*
 * Static helpers that copy files, read and write whole files as text, and measure file sizes in
 * bytes or megabytes. Size checks compare against one shared byte threshold to decide whether to
 * show an alert or report a set of files as too large. I/O failures are printed and swallowed, so
 * callers get defaults such as 0, an empty string or no action instead of exceptions.
 */
package com.belrazo.binder.ui.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.http.util.EncodingUtils;

/**
 * util for operating on files
 */

public class MXFileUtil
{
	// files larger than THESHOLD_LARGE_FILE trigger an alert
	public static int THESHOLD_LARGE_FILE = 2 * 1024 * 1024; //unit is byte 

    private static DecimalFormat sizeFormat;
	/**
	 * Copies only when the source exists, so a missing source is a silent no-op; copy errors are
	 * printed, not thrown.
	 */
	public static void copyFile(String oldPath, String newPath) {
		File oldFile = new File(oldPath);
		if (oldFile.exists()) {
			File newFile = new File(newPath);
			try
			{
				FileUtils.copyFile(oldFile, newFile);
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
	}
	
    public static void checkLargeFileToAlert(String path, Context context, String msg)
    {
    	File file = new File(path);
    	if (!file.exists()) {
    		return;
    	}
        FileInputStream is = null;
        try
        {
            is = new FileInputStream(file);
            // The size comes from the stream's available() count, in bytes; a 3 MB file gives
            // 3145728 > 2097152, so the alert is shown.
            if (is.available() > THESHOLD_LARGE_FILE) {
            	MXAlertDialog.showAlert(context, msg, null);
            }
            is.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Sums getFileSize over every path, where missing files count as 0, and compares the int total
     * with the threshold.
     */
    public static boolean isFilesSizeLarger(List<String> filePaths) {
    	int size = 0;
    	for (String path : filePaths) {
    		size += getFileSize(path);
    	}
    	return size > THESHOLD_LARGE_FILE;
    }
    
    public static int getFileSize(String path) {
    	File file = new File(path);
    	if (!file.exists()) {
    		return 0;
    	}
        FileInputStream is = null;
        int size = 0;
        try
        {
            is = new FileInputStream(file);
            size = is.available();
            is.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * Returns the total in megabytes with one decimal, using File.length and skipping missing
     * files; e.g. 1572864 bytes / 1048576 = 1.5 gives "1.5". A null list returns "".
     */
    public static String getFileSizes(List<String> filePaths) {
        long totalSize = 0;
        if (filePaths == null) {
            return "";
        }
        for (String path : filePaths) {
            File file = new File(path);
            if (file.exists()) {
                totalSize += file.length();
            }
        }
        // The formatter is created on first use and reused by later calls.
        if (sizeFormat == null) {
            sizeFormat = new DecimalFormat("0.0");
        }
        String size = sizeFormat.format(totalSize / (1024f * 1024f));
        return size;
    }

	/**
	 * Reads the whole file with one read into a buffer sized by available() and decodes it as
	 * UTF-8; an exception before decoding leaves the empty string.
	 */
	public static String readFileFromPath(String path) {
		String res="";
		try{
			FileInputStream fin = new FileInputStream(path);
			int length = fin.available();
			byte [] buffer = new byte[length];
			fin.read(buffer);
			res = EncodingUtils.getString(buffer, "UTF-8");
			fin.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Overwrites any existing file with the content encoded by getBytes() in the platform default
	 * charset; errors are only printed.
	 */
	public static void writeContentToFile(String path, String content) {
		try {
			FileOutputStream outputStream = new FileOutputStream(path);
			outputStream.write(content.getBytes());
			outputStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
