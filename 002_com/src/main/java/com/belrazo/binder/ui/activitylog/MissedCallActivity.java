package com.belrazo.binder.ui.activitylog;

import com.google.gson.annotations.SerializedName;

public class MissedCallActivity {
    @SerializedName("caller")
    private String caller;
    @SerializedName("callee")
    private String callee;
    @SerializedName("session_key")
    private String session_key;

    public void setCaller(String caller) {
        this.caller = caller;
    }

    public void setCallee(String callee) {
        this.callee = callee;
    }

    public void setSession_key(String session_key) {
        this.session_key = session_key;
    }
}
