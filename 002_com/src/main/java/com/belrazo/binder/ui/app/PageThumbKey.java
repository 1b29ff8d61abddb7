/*
 * Builds a Glide cache key for a page thumbnail from the page's sequence and its thumbnail
 * sequence, joined with a slash and fed into the disk-cache digest.
 */
package com.belrazo.binder.ui.app;

import com.bumptech.glide.load.Key;
import com.belrazo.binder.model.entity.BinderPage;

import java.security.MessageDigest;

public class PageThumbKey implements Key {
    private final String cacheKey;
    private PageThumbKey(BinderPage page) {
        cacheKey = String.format("%s/%s", page.getSequence(), page.getThumbnailSequence());
    }

    public static PageThumbKey obtain(BinderPage page) {
        return new PageThumbKey(page);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // getBytes uses the platform default charset.
        messageDigest.update(cacheKey.getBytes());
    }
}
