/*
 * Lets Glide load an InputStream from a TransferGetThumbnailTask model. Factory creates the
 * loader, and buildLoadData pairs each task with a fresh EntryThumbFetcher that performs the read.
 */
package com.belrazo.binder.ui.app;

import android.support.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;
import com.belrazo.binder.ui.transfer.TransferGetThumbnailTask;

import java.io.InputStream;

/**
 * Class to load entry thumb
 */
public class EntryThumbModelLoader implements ModelLoader<TransferGetThumbnailTask, InputStream> {

    /**
     * Private, so instances are made only through Factory.build.
     */
    private EntryThumbModelLoader() {}

    @Nullable
    @Override
    public LoadData<InputStream> buildLoadData(TransferGetThumbnailTask task, int width, int height, Options options) {
        // ObjectKey compares by the task's equals and hashCode, so cache hits depend on them.
        // Width, height and options do not affect the key.
        return new LoadData(new ObjectKey(task),
                new EntryThumbFetcher(task));
    }

    @Override
    public boolean handles(TransferGetThumbnailTask task) {
        // Claims every task model without inspecting it.
        return true;
    }

    public static class Factory implements ModelLoaderFactory<TransferGetThumbnailTask, InputStream> {

        @Override
        public ModelLoader<TransferGetThumbnailTask, InputStream> build(MultiModelLoaderFactory factories) {
            return new EntryThumbModelLoader();
        }

        @Override
        public void teardown() {
        }
    }
}
