package com.belrazo.binder.ui.pageview.sign.dragrecyclerview.swipemenu;

import android.content.Context;

/**
 * One button of a swipe menu: its title, title size and colour, background and width.
 */
public class SwipeMenuItem {

    private final Context context;
    private int background;
    private int width;
    private String title;
    private int titleSize;
    private int titleColor;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * @param resId a colour or drawable resource
     */
    public void setBackground(int resId) {
        background = resId;
    }

    public int getBackground() {
        return background;
    }

    /**
     * @param width in pixels
     */
    public void setWidth(int width) {
        this.width = width;
    }

    public int getWidth() {
        return width;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /**
     * @param titleSize in scaled pixels
     */
    public void setTitleSize(int titleSize) {
        this.titleSize = titleSize;
    }

    public int getTitleSize() {
        return titleSize;
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }

    public int getTitleColor() {
        return titleColor;
    }
}
