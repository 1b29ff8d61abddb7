/*
 * Holds one emoji page: its type, its emoji array, whether system emoji rendering is used, and a
 * drawable resource for its icon. The values are fixed at construction and returned by the
 * getters.
 */
package com.belrazo.binder.ui.emoji;

import android.support.annotation.DrawableRes;

import io.github.rockerhieu.emojicon.emoji.Emojicon;

public class EmojiconPage {
    private int type;
    private Emojicon[] data;
    private boolean useSystemDefaults;
    @DrawableRes
    private int icon;

    public EmojiconPage(int type, Emojicon[] data, boolean useSystemDefaults, @DrawableRes int icon) {
        this.type = type;
        this.data = data;
        this.useSystemDefaults = useSystemDefaults;
        this.icon = icon;
    }

    public int getType() {
        return type;
    }

    public boolean isUseSystemDefaults() {
        return useSystemDefaults;
    }

    /**
     * Returns the stored array itself, so changes made through it show in this page.
     */
    public Emojicon[] getData() {
        return data;
    }

    public int getIcon() {
        return icon;
    }

}
