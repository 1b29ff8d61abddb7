/*
 * Wraps one page shown during sharing and exposes its numeric page type, which callers compare
 * against the TYPE_ constants below.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.isdk.MxBinderSdk;

public class SharingPage extends EntityBase {
	public static final int TYPE_WHITEBOARD         = 0;
	public static final int TYPE_NOT_SUPPORTED      = 1;
	public static final int TYPE_IMAGE			    = 10;
	public static final int TYPE_WEB             	= 20;
	public static final int TYPE_SCREENSHARE 		= 80;
    private MxBinderSdk binderSdk = null;

	public SharingPage(MxBinderSdk MxBinderSdk, String id, String objectId) {
		super(id, objectId);
        binderSdk = MxBinderSdk;
	}
	
	/**
	 * Returns the raw page_type code as stored, with no check against the constants.
	 */
	public int getPageType(){
		return getPropertyIntValue("page_type");
	}
	

}
