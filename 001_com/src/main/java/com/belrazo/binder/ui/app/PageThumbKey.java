/*
 * Glide cache key for a page thumbnail, built as objectId/id/thumbnailSequence, for example
 * "b1/p7/3", so a new sequence yields a new key. The bytes use the platform default charset.
 */
package com.belrazo.binder.ui.app;

import com.bumptech.glide.load.Key;
import com.belrazo.binder.model.entity.BinderPage;

import java.security.MessageDigest;

public class PageThumbKey implements Key {

    private final String cacheKey;

    private PageThumbKey(BinderPage page) {
        this.cacheKey = String.format("%s/%s/%s", page.getObjectId(), page.getId(), page.getThumbnailSequence());
    }

    public static PageThumbKey obtain(BinderPage page) {
        return new PageThumbKey(page);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(cacheKey.getBytes());
    }
}
