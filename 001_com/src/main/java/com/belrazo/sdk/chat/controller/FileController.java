package com.belrazo.sdk.chat.controller;

import com.belrazo.sdk.common.BaseController;

/**
 * This is the file controller, it opens one file on UI of caller APP.
 */
public interface FileController extends BaseController {

    /**
     * Open the page view of the file.
     */
    void startFileActivity();

    /**
     * Open the sign file for viewing.
     */
    void startSignFileActivity();
}
