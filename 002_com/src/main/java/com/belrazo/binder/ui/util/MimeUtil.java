package com.belrazo.binder.ui.util;

import android.webkit.MimeTypeMap;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Extensions and mime types of file names: which are images, vCards, or files the server turns
 * into pages.
 */
public class MimeUtil {

    private static final Set<String> IMAGE_EXTENSIONS = new HashSet<String>(Arrays.asList(
            "jpg", "jpeg", "png", "gif", "bmp", "webp"));

    /**
     * The files the server makes pages of: images, PDF and office documents, text and web pages.
     */
    private static final Set<String> PAGE_EXTENSIONS = new HashSet<String>(Arrays.asList(
            "jpg", "jpeg", "png", "gif", "bmp", "webp", "pdf", "doc", "docx", "xls", "xlsx", "ppt",
            "pptx", "rtf", "txt", "html", "htm", "odt", "ods", "odp", "key", "pages", "numbers"));

    /**
     * The text after the last dot of the name, or "" when it has none.
     */
    public static String getExtension(String name) {
        if (name == null) {
            return "";
        }
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * The mime type of a file name, or "application/octet-stream" when unknown.
     */
    public static String getMimeType(String name) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(name).toLowerCase(Locale.US));
        return type != null ? type : "application/octet-stream";
    }

    public static boolean isImageFile(String extension) {
        return extension != null && IMAGE_EXTENSIONS.contains(extension.toLowerCase(Locale.US));
    }

    public static boolean isVCFFile(String extension) {
        return "vcf".equalsIgnoreCase(extension);
    }

    /**
     * Whether the server makes pages of such a file; takes a file name or an extension alone.
     */
    public static boolean isSupportFiletypeInBelrazoPageResource(String nameOrExtension) {
        if (nameOrExtension == null) {
            return false;
        }
        String extension = nameOrExtension.indexOf('.') < 0 ? nameOrExtension : getExtension(nameOrExtension);
        return PAGE_EXTENSIONS.contains(extension.toLowerCase(Locale.US));
    }
}
