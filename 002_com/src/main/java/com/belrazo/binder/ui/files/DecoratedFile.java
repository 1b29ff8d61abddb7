/*
 * Wraps a folder, file or page, or no entity at all, as one list row, adding UI-only state:
 * header, placeholder and section flags, a sign indicator, a flag colour, view-mode icon
 * visibility and local timestamps. Static factories build either named rows with no entity
 * (headers, placeholders, sections, and a sign folder whose BinderFolder has the id "sign_folder")
 * or wrappers around a real entity, returning null for null input. Most accessors dispatch on the
 * runtime type of the source with instanceof and return a fixed default when it does not match. A
 * section row keeps the files it groups in a map, and a file row can point back to its section
 * through fileSection.
 */
package com.belrazo.binder.ui.files;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.util.BinderFileUtil;
import com.belrazo.binder.ui.util.BinderPageUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class DecoratedFile<T extends EntityBase> {
    private String name;
    /**
     * Set only by factories that call setFolder, or by setFolder itself; the wrap methods for
     * files and pages leave it false.
     */
    private boolean folder;
    private T source;
    /**
     * Not reported on its own: isFileUploading also requires the source to be local.
     */
    private boolean fileUploading;
    private boolean folderHeader; // header item for folders
    private boolean fileHeader; // header item for files
    private boolean placeholder; // placeholder item
    private boolean fileSectionFlag; // section item grouping files
    private boolean showSignIndicator; // is it show the sign indicator
    private int flagColor; // color of the flag
    /**
     * -1 means no local override, so getUpdatedTime falls through to the source's own time;
     * setting -1 again clears an override.
     */
    private long localModifiedDate = -1;
    /**
     * Read by getUpdatedTime only when the row is the sign folder.
     */
    private long lastSignModifiedTime; // updated time of sign folder.
    private boolean viewModeIconVisible; // whether view mode icon is visible.

    /**
     * Keyed by entity id and holding only rows whose source is a BinderFile; adding a second row
     * with the same id replaces the first.
     */
    private Map<String, DecoratedFile> sectionFiles = new HashMap<>();
    /**
     * Back-reference from a file row to the section row that groups it; null until setFileSection
     * is called.
     */
    private DecoratedFile fileSection;

    private DecoratedFile() {
    }

    private DecoratedFile(String name) {
        this.name = name;
    }

    /**
     * Header rows carry only a name, so with a null source isDeleted is false and getCreatedTime
     * and getFolderType return 0.
     */
    public static DecoratedFile newFolderHeader(String name) {
        DecoratedFile folder = new DecoratedFile(name);
        folder.folderHeader = true;
        folder.setFolder(true);
        return folder;
    }

    public static DecoratedFile newFileHeader(String name) {
        DecoratedFile folder = new DecoratedFile(name);
        folder.fileHeader = true;
        folder.setFolder(false);
        return folder;
    }

    public static DecoratedFile newFolderHolder(String name) {
        DecoratedFile folder = new DecoratedFile(name);
        folder.setFolder(true);
        folder.placeholder = true;
        return folder;
    }

    public static DecoratedFile newFileSection(String name) {
        DecoratedFile folder = new DecoratedFile<>(name);
        folder.setFolder(false);
        folder.fileSectionFlag = true;
        return folder;
    }

    /**
     * The BinderFolder gets only its id set, which isSignFolder matches; getUpdatedTime then
     * returns lastSignModifiedTime instead of a time from the folder.
     */
    public static DecoratedFile newSignFolder(String name) {
        DecoratedFile folder = new DecoratedFile(name);
        folder.setFolder(true);
        BinderFolder sign = new BinderFolder();
        sign.setId("sign_folder");
        folder.source = sign;
        return folder;
    }

    public static DecoratedFile wrap(BinderFolder source) {
        if (source == null) {
            return null;
        }
        DecoratedFile folder = new DecoratedFile();
        folder.setFolder(true);
        folder.source = source;
        return folder;
    }

    /**
     * Every wrapped BinderFile is marked uploading, but isFileUploading is true only while the
     * file is not a server file, so a wrapped server file reads as not uploading.
     */
    public static DecoratedFile wrap(BinderFile source) {
        if (source == null) {
            return null;
        }
        DecoratedFile file = new DecoratedFile();
        file.source = source;
        file.fileUploading = true;
        return file;
    }

    @Deprecated
    public static DecoratedFile wrap(BinderPage source) {
        if (source == null) {
            return null;
        }
        DecoratedFile file = new DecoratedFile();
        file.source = source;
        // Source must already be assigned here, because getPageType reads it; called earlier it
        // would return 1 and match none of the tested types.
        int type = file.getPageType();
        if (type == 10 ||
                type == 40 ||
                type == 50 ||
                type == 30 ||
                type == 70)
        {
            file.fileUploading = true;
        }
        return file;
    }

    /**
     * Any non-page source yields 1, which none of the types tested in wrap(BinderPage) equal.
     */
    private int getPageType() {
        if (source instanceof BinderPage) {
            return ((BinderPage) source).getType();
        } else {
            return 1;
        }
    }

    /**
     * Sources that are neither a page nor a file, including null, count as local, so for them
     * fileUploading alone decides isFileUploading.
     */
    private boolean isLocalItem() {
        if (source instanceof BinderPage) {
            return !((BinderPage) source).isServerPage();
        } else if (source instanceof BinderFile) {
            return !((BinderFile) source).isServerFile();
        } else {
            return true;
        }
    }

    /**
     * Moves a time to the first day of its month at midnight in the default time zone; for example
     * a time on the 17th at 14:25:30.500 becomes the 1st of the same month at 00:00:00.000.
     */
    public static long toMinMonthDate(long timeInMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        calendar.set(Calendar.DATE, calendar.getActualMinimum(Calendar.DATE));
        calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMinimum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendar.getActualMinimum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getActualMinimum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, calendar.getActualMinimum(Calendar.MILLISECOND));
        return calendar.getTimeInMillis();
    }

    public DecoratedFile getFileSection() {
        return fileSection;
    }

    public void setFileSection(DecoratedFile fileSection) {
        this.fileSection = fileSection;
    }

    /**
     * Null rows and rows whose source is not a BinderFile are ignored, so folders and pages never
     * count toward hasFilesInSection.
     */
    public void addFileToSection(DecoratedFile file) {
        if (file == null) {
            return;
        }
        EntityBase entity = file.getSource();
        if (entity instanceof BinderFile) {
            sectionFiles.put(entity.getId(), file);
        }
    }

    /**
     * Uses the same filter as addFileToSection; removing an id that is not in the map changes
     * nothing.
     */
    public void removeFileFromSection(DecoratedFile file) {
        if (file == null) {
            return;
        }
        EntityBase entity = file.getSource();
        if (entity instanceof BinderFile) {
            sectionFiles.remove(entity.getId());
        }
    }

    public boolean hasFilesInSection() {
        return !sectionFiles.isEmpty();
    }

    public void setLocalModifiedDate(long localModifiedDate) {
        this.localModifiedDate = localModifiedDate;
    }

    public boolean isFolderHeader() {
        return folderHeader;
    }

    public boolean isFileHeader() {
        return fileHeader;
    }

    public boolean isPlaceholder() {
        return placeholder;
    }

    public boolean isFileSection() {
        return fileSectionFlag;
    }

    public boolean isSignFolder() {
        // Matches any source whose id is "sign_folder", not only the one built by newSignFolder.
        return source != null && source.getId() != null && source.getId().equals("sign_folder");
    }

    public boolean isEmailFolder() {
        // getFolderType returns 0 for every non-folder source, so only a BinderFolder of type 10
        // qualifies.
        return getFolderType() == 10;
    }

    public boolean isSignFile() {
        return source != null && source instanceof SignatureFile;
    }

    public boolean isSignedFile() {
        // Only a SignatureFile that reports itself finished counts as signed; every other source
        // gives false.
        if (isSignFile()) {
            SignatureFile signatureFile = (SignatureFile) source;
            return signatureFile.isFinished();
        }
        return false;
    }

    public boolean isShowSignIndicator() {
        return showSignIndicator;
    }

    public void setShowSignIndicator(boolean showSignIndicator) {
        this.showSignIndicator = showSignIndicator;
    }

    public long getLastSignModifiedTime() {
        return lastSignModifiedTime;
    }

    public void setLastSignModifiedTime(long lastSignModifiedTime) {
        this.lastSignModifiedTime = lastSignModifiedTime;
    }

    public void setViewModeIconVisible(boolean visible) {
        this.viewModeIconVisible = visible;
    }

    public boolean isViewModeIconVisible() {
        return this.viewModeIconVisible;
    }

    public int getFlagColor() {
        return flagColor;
    }

    public void setFlagColor(int flagColor) {
        this.flagColor = flagColor;
    }

    /**
     * Precedence: the sign folder always uses lastSignModifiedTime, then a local override other
     * than -1, then the folder's or file's own updated time; pages and rows with no source give 0.
     */
    public long getUpdatedTime() {
        if (isSignFolder()) {
            return lastSignModifiedTime;
        }
        if (localModifiedDate != -1) {
            return localModifiedDate;
        } else if (source instanceof BinderFolder) {
            return ((BinderFolder) source).getUpdatedTime();
        } else if (source instanceof BinderFile) {
            return ((BinderFile) source).getUpdatedTime();
        } else {
            return 0;
        }
    }

    /**
     * For a file the thumbnail comes from its first page; null when there is no first page or the
     * source is a folder or absent.
     */
    public String getThumbnailPath() {
        if (source instanceof BinderFile) {
            BinderPage page = ((BinderFile) source).getFirstPage();
            if (page != null) {
                return page.getThumbnailPath();
            }
        } else if (source instanceof BinderPage) {
            return ((BinderPage) source).getThumbnailPath();
        }
        return null;
    }

    public BinderResource getOriginalResource() {
        if (source instanceof BinderFile) {
            return ((BinderFile) source).getOriginalResource();
        }
        return null;
    }

    public T getSource() {
        return source;
    }

    public boolean isFolder() {
        return folder;
    }

    public void setFolder(boolean folder) {
        this.folder = folder;
    }

    public String getName() {
        // A non-empty name set by a factory or setName wins; wrapped entities have no name, so it
        // is derived from the source.
        if (!TextUtils.isEmpty(name)) {
            return this.name;
        }
        return BinderFileUtil.getFileName(source);
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSortFileType() {
        if (source instanceof BinderPage) {
            return BinderPageUtil.getSortFileType((BinderPage) source);
        } else if (source instanceof BinderFile) {
            return BinderFileUtil.getSortFileType((BinderFile) source);
        } else {
            // Folders and rows with no source all sort under "UNKNOWN".
            return "UNKNOWN";
        }
    }

    public boolean isFileUploading() {
        return this.fileUploading && isLocalItem();
    }

    /**
     * False whenever source is null, even when obj is also null; otherwise the entity's own equals
     * decides.
     */
    public boolean isSame(T obj) {
        return source != null && source.equals(obj);
    }

    public boolean isProgressDone() {
        // Only files carry conversion state; any other source counts as done.
        if (source instanceof BinderFile) {
            BinderFile binderFile = (BinderFile) source;
            if (binderFile.isServerFile()) {
                int status = binderFile.getServerConvertStatus();
                // statuses 10 and 20 mean the server conversion is still running
                return status != 10 && status != 20;
            } else {
                // A local file is done only at convert status 30; every other value reads as still
                // in progress.
                return binderFile.getConvertStatus() == 30;
            }
        } else {
            return true;
        }
    }

    public float getTotalProgress() {
        if (source instanceof BinderFile) {
            return ((BinderFile) source).getTotalProgress();
        }
        // Non-file sources report 100, in step with isProgressDone returning true for them.
        return 100;
    }

    /**
     * A file yields its first page, which may itself be null; folders and rows with no source
     * yield null.
     */
    public BinderPage getPage() {
        BinderPage page = null;
        if (source instanceof BinderFile) {
            page = ((BinderFile) source).getFirstPage();
        } else if (source instanceof BinderPage) {
            page = (BinderPage) source;
        }
        return page;
    }

    public boolean isDeleted() {
        if (source instanceof BinderFile) {
            return ((BinderFile) source).isDeleted();
        } else if (source instanceof BinderPage) {
            return ((BinderPage) source).isDeleted();
        } else if (source instanceof BinderFolder) {
            return ((BinderFolder) source).isDeleted();
        }
        return false;
    }

    public String getAuthor() {
        // Stays an empty string, not null, when the source has no creator or is a folder or
        // absent.
        String author = "";
        if (source instanceof BinderFile) {
            UserObject creator = ((BinderFile) source).getCreator();
            if (creator != null) {
                author = creator.getName();
            }
        } else if (source instanceof BinderPage) {
            UserObject creator = ((BinderPage) source).getCreator();
            if (creator != null) {
                author = creator.getName();
            }
        }
        return author;
    }

    public int getFolderType() {
        if (source instanceof BinderFolder) {
            return ((BinderFolder) source).getType();
        }
        return 0;
    }

    public long getCreatedTime() {
        if (source instanceof BinderFile) {
            return ((BinderFile) source).getCreatedTime();
        } else if (source instanceof BinderPage) {
            return ((BinderPage) source).getCreatedTime();
        } else if (source instanceof BinderFolder) {
            return ((BinderFolder) source).getCreatedTime();
        }
        return 0;
    }
}
