/*
 * Derives display types, names and base names for binder entities and detects vCard attachments.
 * It checks pages for annotations before opening share options, and applies ownership, status and
 * time-window rules to files and signature files. Type and name lookups fall back step by step,
 * ending at the first page's derived name when a file has none of its own.
 */
package com.belrazo.binder.ui.util;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.util.CoreFileUtil;
import com.belrazo.binder.ui.files.DecoratedFile;
import com.belrazo.binder.ui.files.PageElementsDataProvider;
import com.belrazo.binder.ui.share.PageFeedShareHelper;

import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class BinderFileUtil {

    /**
     * The fallback order is the file extension, then the signature file extension for signature
     * files, then the default name of the first page. A null binderFile returns whatever the first
     * lookup gave.
     */
    public static String getFileType(BinderFile binderFile) {
        String name = CoreFileUtil.getFileExtension(binderFile);
        if(TextUtils.isEmpty(name) && binderFile != null) {
            if (binderFile instanceof SignatureFile) {
                name = CoreFileUtil.getSignFileExtension((SignatureFile) binderFile);
            }
            if (TextUtils.isEmpty(name)) {
                name = BinderPageUtil.getDefaultFileName(binderFile.getFirstPage()); // there may be no file name for the file
            }
        }
        return name;
    }

    /**
     * The small icon of a file type by its extension.
     */
    public static int getFileTypeIcon(String extension) {
        return CoreFileUtil.getFileTypeIcon(null, extension, false);
    }

    /**
     * Unlike getFileType, there is no signature-specific step before the first-page fallback.
     */
    public static String getSortFileType(BinderFile binderFile) {
        String name = CoreFileUtil.getFileExtension(binderFile);
        if (TextUtils.isEmpty(name) && binderFile != null) {
            name = BinderPageUtil.getSortFileType(binderFile.getFirstPage());
        }
        return name;
    }

    /**
     * Returns true at the first page with at least one element. Null inputs or a null page list
     * give false.
     */
    public static boolean hasAnnotations(PageElementsDataProvider dataProvider, BinderFile binderFile) {
        if (dataProvider == null || binderFile == null) {
            return false;
        }
        List<BinderPage> list = binderFile.getPages();
        if (list != null) {
            for (BinderPage page : list) {
                if (dataProvider.getPageElements(page).size() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A page uses its page name and a folder its own name. A file uses its name, or the first
     * page's name when the name is empty. Any other entity type, or a file with neither, gives "".
     */
    public static String getFileName(EntityBase entity) {
        if (entity == null) {
            return "";
        }
        if (entity instanceof BinderPage) {
            return BinderPageUtil.getPageName((BinderPage) entity);
        } else if(entity instanceof BinderFolder) {
            BinderFolder binderFolder = (BinderFolder)entity;
            return binderFolder.getName();
        } else if (entity instanceof BinderFile) {
            BinderFile binderFile = (BinderFile) entity;
            String fileName = binderFile.getName();
            if(!TextUtils.isEmpty(fileName)) {
                return fileName;
            }

            BinderPage page = binderFile.getFirstPage();
            if (page != null) {
                return BinderPageUtil.getPageName(page);
            }
        }
        return "";
    }

    public static boolean isVCFFile(BinderFile binderFile) {
        // binderFile must be non-null; a missing original resource gives false.
        BinderResource resource = binderFile.getOriginalResource();
        return BinderFileUtil.isVCFFile(resource);
    }

    public static boolean isVCFFile(BinderResource resource) {
        if (resource != null) {
            String name = resource.getOriginalName();
            return isVcfFileName(name);
        }
        return false;
    }

    private static boolean isVcfFileName(String name) {
        if (name != null) {
            String extension = null;
            if (!TextUtils.isEmpty(name)) {
                // The extension is lowercased, so the match ignores case, and an empty name skips
                // the lookup and gives false.
                extension = MimeUtil.getExtension(name).toLowerCase();
            }

            if (extension != null && MimeUtil.isVCFFile(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get file's base name. Base name is the file name without extension
     */
    public static String getFileBaseName(EntityBase file) {
        String name = BinderFileUtil.getFileName(file);
        if (!TextUtils.isEmpty(name)) {
            // Strips any path and the last extension, so "report.final.pdf" becomes
            // "report.final".
            return FilenameUtils.getBaseName(name);
        }
        return "";
    }

    public static void showShareOptions(PageElementsDataProvider dataProvider, BinderFile binderFile, String title) {
        // A signature file shares its converted PDF with annotations reported as false. Other
        // files share themselves and report whether any page has annotations.
        if(binderFile instanceof SignatureFile) {
            PageFeedShareHelper.getInstance().setSource(((SignatureFile) binderFile).getConvertedPdf());
            PageFeedShareHelper.getInstance().showShareOptions(true, false, title, 2);
        } else {
            PageFeedShareHelper.getInstance().setSource(binderFile);
            PageFeedShareHelper.getInstance().showShareOptions(true, hasAnnotations(dataProvider, binderFile), title, 3);
        }
    }

    public static boolean isEditOrDeleteTimeValid(BinderFile binderFile, long editable) {
        if(binderFile == null) {
            return false;
        }
        long currentTime = MyProfileInteractorImpl.getInstance().getCurrentUser().getServerTime();
        // Same window rule as BinderCommentUtil.isEditOrDeleteTimeValid: -1 means no limit,
        // otherwise the absolute gap must not exceed editable.
        if(editable!=-1&&(Math.abs(currentTime - binderFile.getCreatedTime()) > editable)) {
            return false;
        }
        return true;
    }

    public static boolean isEditOrDeleteTimeValid(DecoratedFile file, long editable) {
        if(file == null) {
            return false;
        }
        long currentTime = MyProfileInteractorImpl.getInstance().getCurrentUser().getServerTime();
        if(editable!=-1&&(Math.abs(currentTime - file.getCreatedTime()) > editable)) {
            return false;
        }
        return true;
    }

    /**
     * Only the creator may delete; a file with no creator cannot be deleted.
     */
    public static boolean canDelete(@NonNull BinderFile file) {
        return isCreatedByMe(file);
    }

    /**
     * Whether this signature file can be shared to other places.
     *
     * @return {@code true} if this signature file can be shared to other places. {@code false}
     * otherwise.
     */
    public static boolean canShareSignature(@NonNull SignatureFile file) {
        return file.isFinished() && file.getConvertedPdf() != null;
    }

    /**
     * Whether this signature file can be downloaded.
     *
     * @return {@code true} if this signature file can be downloaded. {@code false} otherwise.
     */
    public static boolean canDownloadSignature(@NonNull SignatureFile file) {
        return file.isFinished() && file.getConvertedPdf() != null;
    }

    public static boolean canDeleteSignature(@NonNull SignatureFile file) {
        // Only the creator may delete, and only before the signature file is finished.
        return isCreatedByMe(file) && !file.isFinished();
    }

    public static boolean canRenameSignature(@NonNull SignatureFile file) {
        // Renaming follows the same rule as deleting: creator only, and not after the file is
        // finished.
        return isCreatedByMe(file) && !file.isFinished();
    }

    /**
     * Returns true if the role can see all signees and their activities
     */
    public static boolean canCheckActivities(@NonNull SignatureFile file) {
        // Statuses 0, 30 and 40 always allow it. Status 20 allows it only when there is a current
        // signee who is not the current user, and any other status denies it.
        switch (file.getSignStatus()) {
            case 0:
            case 30:
            case 40:
                return true;

            case 20:
                final BinderSignee signee = file.getCurrentSignee();
                return signee != null && !signee.getActor().isMyself();

            default:
                return false;
        }
    }

    /**
     * Both conditions are needed; a null creator counts as not mine.
     */
    private static boolean isCreatedByMe(@NonNull BinderFile file) {
        BinderMember creator = file.getCreator();
        return creator != null && creator.isMyself();
    }
}
