package com.belrazo.binder.ui.settings;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.common.AppDefs;

/**
 * The feedback form with the support categories: a question, a billing request or a sales
 * question.
 */
public class ContactSupportFragment extends SendFeedbackFragment {

    @Override
    protected String[] getCategories() {
        return new String[]{AppDefs.FEEDBACK_CATEGORY_QUESTION, AppDefs.FEEDBACK_CATEGORY_BILLING_REQUEST,
                AppDefs.FEEDBACK_CATEGORY_SALES_QUESTION};
    }

    @Override
    protected int getTitleResId() {
        return R.string.Contact_Support;
    }
}
