/*
 * Decodes PNG icons stored as class-path resources beside this class and caches each bitmap in a
 * static field, so later calls return the same Bitmap. Each getter decodes only while its field is
 * null, so a decode that produced null is tried again on the next call.
 */
package com.belrazo.mxvideo.res;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class MXVideoResMgr
{
	
	/**
	 * One cache slot per icon; each slot is filled on first use by its getter and is then returned
	 * as is.
	 */
	static Bitmap gImgExpand = null;
	static Bitmap gBmpCollapse = null;
	static Bitmap gBmpMinimize = null;
	static Bitmap gBmpRestoreOn = null;
	static Bitmap gBmpPresenter = null;
	static Bitmap gDefaultAvatar = null;
	public static void releaseAllBitmap()
	{
		
	}
	
	public static Bitmap getDefaultAvatar()
	{
		if(gDefaultAvatar != null){
			return gDefaultAvatar;
		}
		gDefaultAvatar = BitmapFactory.decodeStream(MXVideoResMgr.class.getResourceAsStream("video_default_avatar.png"));
		return gDefaultAvatar;
	}
	
	public static Bitmap getExpandIcon(){
		if(gImgExpand != null){
			return gImgExpand;
		}
		gImgExpand = BitmapFactory.decodeStream(MXVideoResMgr.class.getResourceAsStream(
				"video_thumbs_expand.png"));
		return gImgExpand;
	}
	public static Bitmap getCollapseIcon(){
		if(gBmpCollapse != null){
			return gBmpCollapse;
		}
		gBmpCollapse = BitmapFactory.decodeStream(MXVideoResMgr.class.getResourceAsStream(
				"video_thumbs_collapse.png"));
		return gBmpCollapse;
	}
	
	/**
	 * Calls getCollapseIcon first so the field is loaded before its height is read; if decoding
	 * gave null, the fixed 88 is returned instead.
	 */
	public static int getCollapseIconHeight(){
		if(getCollapseIcon() != null){
			return gBmpCollapse.getHeight();
		}
		return 88;
	}
	
	public static  Bitmap getMinimizeIcon(){
		if(gBmpMinimize != null){
			return gBmpMinimize;
		}
		gBmpMinimize = BitmapFactory.decodeStream(MXVideoResMgr.class.getResourceAsStream(
				"video_thumbs_minimize.png"));
		return gBmpMinimize;
	}
	
	public static  Bitmap getRestoreIcon(){
		if(gBmpRestoreOn != null){
			return gBmpRestoreOn;
		}
		gBmpRestoreOn = BitmapFactory.decodeStream(MXVideoResMgr.class.getResourceAsStream(
				"video_thumbs_restore.png"));
		return gBmpRestoreOn;
	}
	
	/**
	 * Follows the same lazy pattern as the other getters: the resource is decoded only while
	 * gBmpPresenter is null.
	 */
	public static Bitmap getPresenterIndicator(){
		if(gBmpPresenter != null){
			return gBmpPresenter;
		}
		
		gBmpPresenter = BitmapFactory.decodeStream(MXVideoResMgr.class.getResourceAsStream(
			"liveshare_presenter_indicator.png"));
		
			return gBmpPresenter;
	}

}
