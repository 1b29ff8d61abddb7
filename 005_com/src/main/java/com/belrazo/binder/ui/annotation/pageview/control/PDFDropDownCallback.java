/*
 * A listener that receives the option chosen from a PDF drop-down control.
 */
package com.belrazo.binder.ui.annotation.pageview.control;

public interface PDFDropDownCallback {
    void onOptionSelected(String option);
}
