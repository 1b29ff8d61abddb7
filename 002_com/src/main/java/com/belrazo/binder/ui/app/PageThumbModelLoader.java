/*
 * Lets Glide load an InputStream from a BinderPage model. Factory builds the loader, and
 * buildLoadData pairs each page with a new PageThumbFetcher that downloads and opens the
 * thumbnail.
 */
package com.belrazo.binder.ui.app;

import android.support.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;
import com.belrazo.binder.model.entity.BinderPage;

import java.io.InputStream;

public class PageThumbModelLoader implements ModelLoader<BinderPage, InputStream> {

    /**
     * Private, so loaders come only from Factory.build.
     */
    private PageThumbModelLoader() {}

    @Nullable
    @Override
    public LoadData<InputStream> buildLoadData(BinderPage page, int width, int height, Options options) {
        // The cache key depends on BinderPage's equals and hashCode; requested size and options
        // are not part of it.
        return new LoadData(new ObjectKey(page),
                new PageThumbFetcher(page));
    }

    @Override
    public boolean handles(BinderPage page) {
        // Accepts every page model unconditionally.
        return true;
    }

    public static class Factory implements ModelLoaderFactory<BinderPage, InputStream> {

        @Override
        public ModelLoader<BinderPage, InputStream> build(MultiModelLoaderFactory factories) {
            return new PageThumbModelLoader();
        }

        @Override
        public void teardown() {
        }
    }
}
