package com.belrazo.binder.g;

import android.content.Intent;

/**
 * The type Activity result event.
 */
public class ActivityResultEvent {
    /**
     * The Request code.
     */
    public int requestCode;
    /**
     * The Result code.
     */
    public int resultCode;
    /**
     * The Data.
     */
    public Intent data;
}
