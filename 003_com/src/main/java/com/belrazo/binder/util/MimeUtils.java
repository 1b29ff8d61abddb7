package com.belrazo.binder.util;

import android.webkit.MimeTypeMap;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Mime types and extensions of file names: which are images, which the server converts into
 * pages, which can be shared.
 */
public class MimeUtils {
    private static final Set<String> IMAGE_EXTENSIONS = new HashSet<String>(Arrays.asList(
            "jpg", "jpeg", "png", "gif", "bmp", "webp"));
    private static final Set<String> CONVERTIBLE_EXTENSIONS = new HashSet<String>(Arrays.asList(
            "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "rtf", "txt", "html", "htm", "odt",
            "ods", "odp", "key", "pages", "numbers"));

    /** The extension after the last dot, without it; "" when the name has none. */
    public static String getExtension(String name) {
        if (name == null) {
            return "";
        }
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /** The mime type of a file name or path, or "application/octet-stream" when unknown. */
    public static String getMimeType(String name) {
        String ext = getExtension(name).toLowerCase(Locale.US);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return type != null ? type : "application/octet-stream";
    }

    public static boolean isImage(String mimeType) {
        return mimeType != null && mimeType.startsWith("image/");
    }

    public static boolean isImageExtension(String ext) {
        return ext != null && IMAGE_EXTENSIONS.contains(ext.toLowerCase(Locale.US));
    }

    /** Whether the server turns the file (a name, or an extension alone) into pages. */
    public static boolean isConvertible(String nameOrExtension) {
        if (nameOrExtension == null) {
            return false;
        }
        String ext = nameOrExtension.indexOf('.') < 0 ? nameOrExtension : getExtension(nameOrExtension);
        return CONVERTIBLE_EXTENSIONS.contains(ext.toLowerCase(Locale.US));
    }

    /** Whether a file of that extension can be shared as pages: an image or a convertible file. */
    public static boolean isSupportedExtension(String ext) {
        return isImageExtension(ext) || isConvertible(ext);
    }

    /** Whether a file of that mime type can be shared as pages. */
    public static boolean isSupported(String mimeType) {
        if (isImage(mimeType)) {
            return true;
        }
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        return ext != null && isConvertible(ext);
    }
}
