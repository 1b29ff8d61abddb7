package com.belrazo.binder.ui.widget.uitableview.model;

/**
 * The image at the end of a table cell: none, a disclosure arrow or a check mark.
 */
public enum AccessoryType {
    NONE, DISCLOSURE, CHECKMARK
}
