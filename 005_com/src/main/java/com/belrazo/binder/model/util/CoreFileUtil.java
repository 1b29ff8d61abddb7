package com.belrazo.binder.model.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.core.R;
import com.belrazo.util.FileUtilsCompat;
import com.belrazo.util.IOUtilsCompat;
import com.belrazo.util.Log;

import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * File helpers of the model: the icon of a file type, names and extensions, and copies into the
 * SDK's folders.
 */
public class CoreFileUtil {
    private static final String TAG = "CoreFileUtil";

    /**
     * The icon of the file's type by its extension (large for the big file views).
     */
    public static int getFileTypeIcon(BinderFile file, boolean large) {
        return getFileTypeIcon(file == null ? null : file.getFirstPage(), getFileExtension(file), large);
    }

    /** page type of a web page (URL) */
    private static final int PAGE_TYPE_URL = 60;

    /**
     * The icon of a type by extension; a page of the URL type gets the URL icon.
     */
    public static int getFileTypeIcon(BinderPage page, String extension, boolean large) {
        if (page != null && page.getType() == PAGE_TYPE_URL) {
            return large ? R.drawable.file_type_url_large : R.drawable.file_type_url;
        }
        String ext = extension == null ? "" : extension.toLowerCase(Locale.ROOT);
        switch (ext) {
            case "pdf":
                return large ? R.drawable.file_type_pdf_large : R.drawable.file_type_pdf;
            case "doc":
            case "docx":
            case "pages":
            case "rtf":
                return large ? R.drawable.file_type_doc_large : R.drawable.file_type_doc;
            case "xls":
            case "xlsx":
            case "csv":
            case "numbers":
                return large ? R.drawable.file_type_xls_large : R.drawable.file_type_xls;
            case "ppt":
            case "pptx":
            case "key":
                return large ? R.drawable.file_type_ppt_large : R.drawable.file_type_ppt;
            case "jpg":
            case "jpeg":
            case "png":
            case "gif":
            case "bmp":
            case "heic":
            case "webp":
                return large ? R.drawable.file_type_image_large : R.drawable.file_type_image;
            case "mp4":
            case "mov":
            case "m4v":
            case "3gp":
            case "avi":
            case "wmv":
                return large ? R.drawable.file_type_video_large : R.drawable.file_type_video;
            case "mp3":
            case "m4a":
            case "wav":
            case "aac":
            case "amr":
                return large ? R.drawable.file_type_audio_large : R.drawable.file_type_audio;
            case "zip":
            case "rar":
            case "7z":
                return large ? R.drawable.file_type_zip_large : R.drawable.file_type_zip;
            case "txt":
                return large ? R.drawable.file_type_txt_large : R.drawable.file_type_txt;
            case "eml":
                return R.drawable.file_type_eml;
            default:
                return large ? R.drawable.file_type_default_large : R.drawable.file_type_default;
        }
    }

    public static String getFileExtension(BinderFile file) {
        return file == null ? null : file.getExtension();
    }

    /**
     * The extension of a signature file's document: "pdf" once the server made its PDF.
     */
    public static String getSignFileExtension(SignatureFile file) {
        return file != null && file.getConvertedPdf() != null ? "pdf" : "";
    }

    /**
     * The name without its extension ("a.b.pdf" gives "a.b").
     */
    public static String getFileNameNoExtend(String fileName) {
        return fileName == null ? null : FilenameUtils.removeExtension(fileName);
    }

    /**
     * True when the server could not convert the file because it is protected by a password.
     */
    public static boolean hasPassword(BinderFile file) {
        return file != null && file.isResourceInvalidPassword();
    }

    /**
     * Copies the file into the folder under its own name and returns the copy; a file already in
     * that folder is returned as it is.
     */
    public static File copyFileToDirectory(String path, String directory) {
        File src = new File(path);
        File dest = new File(directory, src.getName());
        if (dest.getAbsolutePath().equals(src.getAbsolutePath())) {
            return src;
        }
        try {
            FileUtilsCompat.copyFile(src, dest);
        } catch (IOException e) {
            Log.e(TAG, "copyFileToDirectory(), failed to copy " + path, e);
        }
        return dest;
    }

    /**
     * Copies the content of the uri into the folder under its display name and returns the copy.
     */
    public static File copyFileToDirectory(Context context, Uri uri, String directory) {
        File dest = new File(directory, getDisplayName(context, uri));
        copyFile(context, uri, dest);
        return dest;
    }

    /**
     * Copies the content of the uri into the file.
     */
    public static void copyFile(Context context, Uri uri, File dest) {
        InputStream input = null;
        try {
            input = context.getContentResolver().openInputStream(uri);
            if (input == null) {
                Log.w(TAG, "copyFile(), cannot open " + uri);
                return;
            }
            FileUtilsCompat.copyInputStreamToFile(input, dest);
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "copyFile(), failed to copy " + uri, e);
        } finally {
            IOUtilsCompat.closeQuietly(input);
        }
    }

    private static String getDisplayName(Context context, Uri uri) {
        String name = null;
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri,
                        new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "getDisplayName(), " + e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (TextUtils.isEmpty(name)) {
            name = uri.getLastPathSegment();
        }
        if (TextUtils.isEmpty(name)) {
            name = String.valueOf(System.currentTimeMillis());
        }
        return new File(name).getName();
    }
}
