/*
 * Decides whether a file or page, reached through a feed entry or a decorated file, falls under
 * the preview cutoff time from MXUICustomizer, and finds who created it. Both checkFileLimitation
 * overloads first find the underlying resource or page. They exempt common raster images through
 * getExtension and isNormalImageExtension, then compare the creation time with the cutoff. A
 * negative cutoff turns the check off, and the result is true only when the creation time is at or
 * before the cutoff. The creator helpers return a file's creator, else a page's.
 */
package com.belrazo.binder.ui.util;

import android.webkit.MimeTypeMap;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.sdk.MXUICustomizer;
import com.belrazo.binder.ui.files.DecoratedFile;
import com.belrazo.binder.ui.vo.DecoratedFeed;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class FileUtil {

    /**
     * Returns true only for the listed feed types with a non-negative cutoff, a non-image item and
     * an original-feed creation time at or before the cutoff; for example, cutoff 1000 with
     * creation time 900 gives true, while 1001 gives false.
     */
    public static boolean checkFileLimitation(DecoratedFeed feed) {
        if (feed == null) return false;

        long timestamp = MXUICustomizer.getFilePreviewLimitTimeStamp();
        if (timestamp < 0) {
            return false;
        }

        int feedType = feed.getFeedType();
        // file related feed types
        if (feedType == 2 ||
                feedType == 4 ||
                feedType == 5 ||
                feedType == 6 ||
                feedType == 8 ||
                feedType == 10 ||
                feedType == 15
                ) {


            // The resource is looked up in order: original resource, then the feed's resource,
            // then the attached file's original resource; the first non-null one is used.
            BinderFeed originalFeed = feed.getOriginalFeed();
            BinderResource originalResource = originalFeed.getOriginalResource();
            if (originalResource == null) {
                originalResource = originalFeed.getResource();
            }

            if (originalResource == null) {
                BinderFile original = originalFeed.getFile();
                if (original != null) {
                    originalResource = original.getOriginalResource();
                }
            }

            // Type 5 skips the image test, so it reaches the time comparison even when no resource
            // was found.
            if (feedType != 5) {
                if (originalResource == null) {
                    return false;
                }
                String extension = getExtension(originalResource);
                if (isNormalImageExtension(extension)) {
                    return false;
                }
            }

            long createTime = originalFeed.getCreatedTime();
            if (timestamp < 0 || createTime > timestamp) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Works on a BinderFile or BinderPage source; any other source keeps the current time as its
     * creation time.
     */
    public static boolean checkFileLimitation(DecoratedFile file) {
        if (null == file) return false;

        long timestamp = MXUICustomizer.getFilePreviewLimitTimeStamp();
        if (timestamp < 0) {
            return false;
        }

        BinderResource originalResource = null;
        BinderPage firstPage = null;

        EntityBase source = file.getSource();
        // With this default, a source that is neither file nor page gives true only when the
        // cutoff is not earlier than now.
        long createTime = System.currentTimeMillis();

        if (source == null) {
            return false;
        }
        if (source instanceof BinderFile) {
            originalResource = ((BinderFile) source).getOriginalResource();
            // A file without an original resource is judged by its first page; if that page is
            // also null, the file's own creation time decides.
            if (originalResource == null) {
                firstPage = ((BinderFile) source).getFirstPage();
            } else {
                String extension = getExtension(originalResource);
                if (isNormalImageExtension(extension)) {
                    return false;
                }
            }
            createTime = ((BinderFile) source).getCreatedTime();
        }

        if ((source instanceof BinderPage) || firstPage != null) {

            if(firstPage == null)
                firstPage = ((BinderPage)source);

            // Page type 0 always gives false; every other type is tested by the extension of the
            // page name.
            switch (firstPage.getType()) {
                case 0:
                    return false;
                default:
                        String extension = FilenameUtils.getExtension(firstPage.getName());
                        if (isNormalImageExtension(extension)) {
                            return false;
                        }
            }
            // When a first page was used, its creation time replaces the file's.
            createTime = firstPage.getCreatedTime();
        }

        if (timestamp < 0 || createTime > timestamp) {
            return false;
        }
        return true;
    }


    /**
     * Takes the extension from the resource name and falls back to the attached file's name when
     * that is empty; the result is null for a null resource and may be empty.
     */
    public static String getExtension(BinderResource resource) {
        String extension = null;
        if (resource != null) {
            extension = FilenameUtils.getExtension(resource.getName());
            if (StringUtils.isEmpty(extension)) {
                if (null != resource.getFile()) {
                    extension = FilenameUtils.getExtension(resource.getFile().getName());
                }
            }
        }
        return extension;
    }

    /**
     * Only gif, jpeg, png, tiff and x-ms-bmp MIME types count, so "png" gives true while "webp" or
     * an unknown extension gives false.
     */
    public static boolean isNormalImageExtension(String extension) {
        if (StringUtils.isEmpty(extension)) {
            return false;
        }
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        // e.g. image/png
        String mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);
        if (!StringUtils.isEmpty(mimeType) && mimeType.startsWith("image") &&
                (StringUtils.equals(mimeType, "image/gif") ||
                        StringUtils.equals(mimeType, "image/jpeg") ||
                        StringUtils.equals(mimeType, "image/png") ||
                        StringUtils.equals(mimeType, "image/tiff") ||
                        StringUtils.equals(mimeType, "image/x-ms-bmp")
                )){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Needs a non-null feed; for the listed types it prefers the original feed's file creator,
     * then its first page's, and other types give null.
     */
    public static UserObject getFileCreator(DecoratedFeed feed) {
        UserObject creator = null;
        int feedType = feed.getFeedType();

        // file related feed types
        if (feedType == 2 ||
                feedType == 4 ||
                feedType == 5 ||
                feedType == 6 ||
                feedType == 8 ||
                feedType == 10 ||
                feedType == 15
                ) {
            BinderFeed originalFeed = feed.getOriginalFeed();
            BinderFile file = originalFeed.getFile();
            BinderPage page = originalFeed.getFirstPage();

            if (file != null) {
                creator = file.getCreator();
            } else if (page != null) {
                creator = page.getCreator();
            }
        }

        return creator;
    }

    /**
     * Gives null for a null source or one that is neither file nor page.
     */
    public static UserObject getFileOrPageCreator(EntityBase source) {
        UserObject creator = null;

        if(null != source) {
            if (source instanceof BinderFile) {
                creator = ((BinderFile) source).getCreator();
            } else if (source instanceof BinderPage) {
                creator = ((BinderPage) source).getCreator();
            }
        }
        return creator;
    }
}
