/*
 * Page element holding a type and an SVG tag; here getResourcePath always returns null and
 * hasResource always returns true.
 */
package com.belrazo.binder.ui.annotation.model;

public class BinderPageElement {
    public int mType;
    public String mSvgTag = null;

    public int getType(){
        return mType;
    }

    public String getResourcePath(String resourceId){
        return null;
    }

    public boolean hasResource(String resourceId){
       return true;
    }

    public String getSvgTag(){
        return mSvgTag;
    }
}
