package com.belrazo.binder.ui.annotation.pageview.control;

/**
 * Receives the date the user picked for a date sign field, already formatted as text.
 */
public interface DateSelectCallback {
    void onDateSelected(String dateText);
}
