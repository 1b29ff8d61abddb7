/*
 * Holds two navigation colors, background and foreground, as plain ints with a getter and setter
 * each; both start at INVALID_COLOR (-1) until a setter stores a value, and setters accept any
 * int.
 */
package com.belrazo.sdk.appearance.model;

public class Appearance {

    public static final int INVALID_COLOR = -1;
    private int navBackgroundColor = INVALID_COLOR;
    private int navForegroundColor = INVALID_COLOR;

    public int getNavBackgroundColor() {
        return navBackgroundColor;
    }

    public void setNavBackgroundColor(int navBackgroundColor) {
        this.navBackgroundColor = navBackgroundColor;
    }

    public int getNavForegroundColor() {
        return navForegroundColor;
    }

    public void setNavForegroundColor(int navForegroundColor) {
        this.navForegroundColor = navForegroundColor;
    }

}
