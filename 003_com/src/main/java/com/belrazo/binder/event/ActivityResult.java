package com.belrazo.binder.event;

import android.content.Intent;

/**
 * Class that represents activity results
 *
 */
public class ActivityResult {

    /**
     * Public mutable fields carrying a request code, result code and returned Intent; data may be
     * null, and nothing here checks or copies it.
     */
    public  int requestCode;
    public  int resultCode;
    public Intent data;
}
