/*
 * Lists the three accessory kinds a cell view can show or hide.
 */
package com.belrazo.binder.widget.uitableview.c;

public enum AccessoryType {
    NONE, DISCLOSURE, CHECKMARK;
}
