/*
 * Represents one entry in a list of file import options, identified by an int id and carrying
 * active, enabled and colour-filter flags plus optional add-file info from chat configuration.
 * Entries compare by id, except id 22, which compares by its add-file info.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.sdk.chat.controller.ChatConfig;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class FileImportEntry {

    /**
     * Shared instances with public setters, so changing one changes it for every holder.
     */
    public static final FileImportEntry EMPTY = new FileImportEntry(-10, false);
    public static final FileImportEntry MORE = new FileImportEntry(500, false);

    private int id;
    private boolean active;
    private boolean enabled;
    /**
     * Defaults to true, while enabled defaults to false and active comes from the constructor.
     */
    private boolean colorFilter = true;
    private ChatConfig.AddFileEntry addFileInfo;

    public FileImportEntry(int id) {
        this(id, false);
    }

    public FileImportEntry(int id, boolean active) {
        this.id = id;
        this.active = active;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isColorFilter() {
        return colorFilter;
    }

    public void setColorFilter(boolean colorFilter) {
        this.colorFilter = colorFilter;
    }

    public ChatConfig.AddFileEntry getAddFileInfo() {
        return addFileInfo;
    }

    public void setAddFileInfo(ChatConfig.AddFileEntry addFileInfo) {
        this.addFileInfo = addFileInfo;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || FileImportEntry.class != other.getClass()) {
            return false;
        }
        final FileImportEntry item = (FileImportEntry) other;

        // custom provider entries compare by their add-file info
        if (getId() == 22) {
            // An id-22 entry with null add-file info equals only itself, through the identity
            // check above.
            return addFileInfo != null && addFileInfo.equals(item.getAddFileInfo());
        }

        return new EqualsBuilder().append(id, item.id).isEquals();
    }

    /**
     * Uses only the id, so all id-22 entries share one hash and equals tells them apart.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(id)
                .toHashCode();
    }
}
