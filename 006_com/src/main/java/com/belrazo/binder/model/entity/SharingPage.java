/*
 * Describes a shared page whose item id is the session id passed in. getPageType reads page_type
 * as an integer through the SDK the base class took from SdkFactory, and returns 0 when that SDK
 * is null.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.isdk.MxBinderSdk;

public class SharingPage extends EntityBase {

    public final static int TYPE_WHITEBOARD = 0;

    public final static int TYPE_NOT_SUPPORTED = 1;

    public final static int TYPE_IMAGE = 10;

    public final static int TYPE_WEB = 20;

    public final static int TYPE_SCREENSHARE = 80;

    private MxBinderSdk mSdk;

    public SharingPage(final MxBinderSdk sdk, final String objectId, final String sessionId) {
        super(objectId, sessionId);
        mSdk = sdk;
    }

    public int getPageType() {
        return super.getPropertyIntValue("page_type");
    }

}
