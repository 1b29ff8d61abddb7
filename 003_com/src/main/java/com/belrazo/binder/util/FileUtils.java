/*
 * Checks file sizes against a fixed 2 MiB limit and copies files without throwing. Sizes come from
 * FileInputStream.available(), and missing files are skipped or count as zero.
 */
package com.belrazo.binder.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;


public class FileUtils {
	
	/**
	 * Does nothing when the source file is missing. Copy errors are printed, not thrown.
	 */
	public static void copyFile(String srcName, String dstName) {
		File src = new File(srcName);
		if (!src.exists()) {
			return;
		}
		File dst = new File(dstName);
		try {
			org.apache.commons.io.FileUtils.copyFile(src, dst);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 2 * 1024 * 1024 = 2,097,152 bytes, and it is compared with a strict greater-than.
	 */
	public static int largeFileSize = 2 * 1024 * 1024; // 2M

	public static void warnIfLarge(String filePath, Context context,
			String warn) {
		File f = new File(filePath);
		if (!f.exists()) {
			return;
		}

		try {
			FileInputStream fi = new FileInputStream(f);

			if (fi.available() > largeFileSize) {
				MXAlertDialog.showSimpleMessage(context, warn, null);
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	public static boolean exceedsLimit(List<String> files) {
		int length = 0;
		for (String file : files) {
			int s = fileSize(file);
			length += s;
		}
		return length > largeFileSize;
	}

	/**
	 * Returns 0 for a missing file or when opening or reading fails.
	 */
	public static int fileSize(String filePath) {
		File f = new File(filePath);
		if (!f.exists()) {
			return 0;
		}

		int length = 0;
		try {
			FileInputStream fi = new FileInputStream(f);

			length = fi.available();
			fi.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return length;
	}
}
