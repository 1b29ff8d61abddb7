package com.belrazo.binder.ui.activitylog;

import com.google.gson.annotations.SerializedName;

/**
 * Details of an "acted on transaction" activity log entry, sent as JSON under the keys given in
 * SerializedName.
 */
public class TransactionButtonClickActivity {
    @SerializedName("title")
    private String title;
    @SerializedName("subtitle")
    private String subtitle;
    @SerializedName("assignee")
    private String assignee;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setAssignee(String assignee) {
        this.assignee = assignee;
    }
}
