/*
 * Holds one item of the add-file menu: a label, an icon given either as a drawable resource or as
 * an image URL, an optional click listener, and an id. The public constructors always tag the
 * entry with AddFileManager.ENTRY_ID_CUSTOMIZATION (22), while the package-private constructor
 * lets code in this package set a built-in id. Only the id is fixed after construction; label,
 * icon and listener can be replaced through the setters.
 */
package com.belrazo.binder.ui.importer;

import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * Entry of New Page Options.
 */
public final class AddFileEntry {
    private final int id;
    private String label;
    private @DrawableRes int iconResId;
    private String iconImageUrl;
    private @Nullable View.OnClickListener onClickListener;

    public AddFileEntry(@NonNull String label,
                        @DrawableRes int iconResId,
                        @Nullable View.OnClickListener onClickListener) {
        // Drawable form: the image URL is left null, so only the resource id describes the icon.
        this(AddFileManager.ENTRY_ID_CUSTOMIZATION,
                label, iconResId, null, onClickListener);
    }

    public AddFileEntry(@NonNull String label,
                        @NonNull String iconImageUrl,
                        @Nullable View.OnClickListener onClickListener) {
        // URL form: passes 0 as the resource id, which Android never assigns to a real resource.
        this(AddFileManager.ENTRY_ID_CUSTOMIZATION,
                label, 0, iconImageUrl, onClickListener);
    }

    /**
     * Package-private, so only code in com.belrazo.binder.ui.importer can create entries with
     * built-in ids such as AddFileManager.ENTRY_ID_GALLERY.
     */
    AddFileEntry(int id, @NonNull String label,
                 @DrawableRes int iconResId,
                 String iconImageUrl,
                 @Nullable View.OnClickListener onClickListener) {
        this.id = id;
        this.label = label;
        this.iconResId = iconResId;
        this.iconImageUrl = iconImageUrl;
        this.onClickListener = onClickListener;
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public int getIconResId() {
        return iconResId;
    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public void setLabel(@NonNull String label) {
        this.label = label;
    }

    public void setIconResId(@DrawableRes int iconResId) {
        this.iconResId = iconResId;
    }

    public void setOnClickListener(@Nullable View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public String getIconImageUrl() {
        return iconImageUrl;
    }

    public void setIconImageUrl(String iconImageUrl) {
        this.iconImageUrl = iconImageUrl;
    }
}
