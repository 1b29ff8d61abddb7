/*
 * Configures Glide for the app. It moves Glide's view tag to a resource id and registers loaders
 * that turn BinderPage and TransferGetThumbnailTask models into input streams.
 */
package com.belrazo.binder.ui.app;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.request.target.ViewTarget;
import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.ui.transfer.TransferGetThumbnailTask;

import java.io.InputStream;

public class MXGlideModule implements GlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // Glide then keeps its request under R.id.glide_tag_id instead of the view's plain tag, so
        // code using View.setTag does not clash with it.
        ViewTarget.setTagId(R.id.glide_tag_id);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // append places these loaders after any already registered for the same model and data
        // types.
        registry.append(BinderPage.class, InputStream.class, new PageThumbModelLoader.Factory());
        registry.append(TransferGetThumbnailTask.class, InputStream.class, new EntryThumbModelLoader.Factory());
    }
}
