package com.belrazo.binder.ui.category;

/**
 * Picks the category of a conversation. It is pushed inside a stack, so closing it goes back to
 * the screen that pushed it.
 */
public class SelectCategoryFragment extends SelectCategoryBaseFragment {

    @Override
    protected void onCancel() {
        onBack();
    }
}
