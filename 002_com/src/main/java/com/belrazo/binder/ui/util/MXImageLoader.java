/*
 * Static wrappers around Glide that load avatars, binder covers, drawable resources and page
 * thumbnails into views through the application context with a shared cross-fade transition. Most
 * entry points pick default error and placeholder drawables and size limits from AppDefs, then
 * funnel into the central load overloads. Those overloads build a RequestOptions with disk caching
 * off, an optional error and placeholder, an optional size override, a scale mode, and either the
 * given transformation or none. Member-avatar and page-thumbnail loading first fetch a local file
 * through an asynchronous download listener. They compare a key stored in the view's tag so that
 * results for a view whose tag has since changed are dropped.
 */
package com.belrazo.binder.ui.util;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.app.PageThumbKey;
import com.belrazo.binder.ui.common.AppDefs;
import com.belrazo.binder.ui.drawable.AvatarPlaceholder;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.widget.AvatarView;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

/**
 * MXImage loader
 */

public class MXImageLoader {
    /**
     * Tag passed to Log.e for this class's error messages.
     */
    private static final String logTag = "MXImageLoader";

    /**
     * Only static methods are offered, so no instances are made.
     */
    private MXImageLoader() {
        // Hidden
    }

    /**
     * One factory with cross-fade enabled, reused by every transition in this class.
     */
    private static DrawableCrossFadeFactory crossFadeFactory = new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build();

    /**
     * load avatar with a placeholder
     *
     * @param avatarView                 the imageview for display
     * @param avatarPlaceholder          the default placeholder when original image is not available
     * @param avatarUrl                  the url for avatar
     */
    public static void loadAvatar(
            @NonNull AvatarView avatarView,
            @NonNull AvatarPlaceholder avatarPlaceholder,
            @NonNull String avatarUrl
    ) {
        // Skips the memory cache and uses no disk cache, so each call loads the URL again. The
        // AvatarPlaceholder shows until the image arrives.
        Glide.with(ApplicationDelegate.getContext())
             .load(avatarUrl)
             .skipMemoryCache(true)
             .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE).
                     placeholder(avatarPlaceholder).dontTransform())
             .transition(DrawableTransitionOptions.withCrossFade(crossFadeFactory))
             .into(avatarView);
    }

    /**
     * Same request but with a drawable resource as placeholder. The memory cache is left at its
     * default.
     */
    public static void loadAvatar(
            @NonNull AvatarView avatarView,
            @DrawableRes int defaultRes,
            @NonNull String avatarUrl
    ) {
        Glide.with(ApplicationDelegate.getContext()).load(avatarUrl)
             .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE).placeholder(defaultRes).dontTransform())
             .transition(DrawableTransitionOptions.withCrossFade(crossFadeFactory))
             .into(avatarView);
    }

    /**
     * Delegates with no transformation, which leads to the dontTransform branch.
     */
    public static void loadAvatar(
            @NonNull AvatarView avatarView,
            @NonNull AvatarPlaceholder avatarPlaceholder,
            @DrawableRes int resId
    ) {
        loadAvatar(avatarView, avatarPlaceholder, resId, null);
    }

    /**
     * Loads a drawable resource instead of a URL. A given transformation is applied; otherwise
     * dontTransform is requested, and the AvatarPlaceholder shows in both cases.
     */
    public static void loadAvatar(
            @NonNull AvatarView avatarView,
            @NonNull AvatarPlaceholder avatarPlaceholder,
            @DrawableRes int resId, Transformation transformation
    ) {
        if (transformation != null) {
            Glide.with(ApplicationDelegate.getContext()).load(resId).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE).transform(transformation).placeholder(avatarPlaceholder))
                    .transition(DrawableTransitionOptions.withCrossFade(crossFadeFactory))
                    .into(avatarView);
        } else {
            Glide.with(ApplicationDelegate.getContext()).load(resId).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE).
                    placeholder(avatarPlaceholder).dontTransform()).transition(DrawableTransitionOptions.withCrossFade(crossFadeFactory))
                    .into(avatarView);
        }
    }

    /**
     * Loads a user avatar, scaled with center-inside rather than center-crop.
     *
     * @param iv  the imageview for display
     * @param url the url for avatar
     */
    public static void loadAvatar(ImageView iv, String url) {
        // Delegates with the memory cache in use. The center-inside scaling comes from the default
        // scale type of load.
        MXImageLoader.loadAvatar(iv, url, false);
    }

    /**
     * Roster avatars use livemeet_default_avatar as both error and placeholder. The size is capped
     * at AppDefs.MAX_IMG_SIZE_USER_AVATAR, with index 0 passed as width and index 1 as height.
     */
    public static void loadRosterAvatar(ImageView iv, String url) {
        MXImageLoader.load(url, R.drawable.livemeet_default_avatar, R.drawable.livemeet_default_avatar,
                AppDefs.MAX_IMG_SIZE_USER_AVATAR[0], AppDefs.MAX_IMG_SIZE_USER_AVATAR[1], iv, false, true);
    }

    /**
     * Same as above, but the caller chooses the drawable used for both error and placeholder.
     */
    public static void loadRosterAvatar(ImageView iv, @DrawableRes int resId, String url) {
        MXImageLoader.load(url, resId, resId,
                AppDefs.MAX_IMG_SIZE_USER_AVATAR[0], AppDefs.MAX_IMG_SIZE_USER_AVATAR[1], iv, false, true);
    }

    /**
     * The image is overridden to the user avatar size and scaled center-inside, with
     * user_default_avatar shown on error and while loading.
     */
    public static void loadAvatar(ImageView iv, String url, boolean skipMemoryCache) {
        MXImageLoader.load(url, R.drawable.user_default_avatar, R.drawable.user_default_avatar,
                AppDefs.MAX_IMG_SIZE_USER_AVATAR[0], AppDefs.MAX_IMG_SIZE_USER_AVATAR[1], iv, skipMemoryCache, true);
    }

    public static void loadAvatar2x(ImageView iv, String url) {
        // Delegates with the memory cache in use.
        MXImageLoader.loadAvatar2x(iv, url, false);
    }

    public static void loadAvatar2x(ImageView iv, String url, boolean skipMemoryCache) {
        // Builds exactly the same request as loadAvatar(iv, url, skipMemoryCache).
        MXImageLoader.load(url, R.drawable.user_default_avatar, R.drawable.user_default_avatar,
                AppDefs.MAX_IMG_SIZE_USER_AVATAR[0], AppDefs.MAX_IMG_SIZE_USER_AVATAR[1], iv, skipMemoryCache, true);

    }

    public static void loadResource(ImageView iv, @DrawableRes int resId) {
        // Delegates with the memory cache in use.
        MXImageLoader.loadResource(iv, resId, false);
    }

    public static void loadResource(ImageView iv, @DrawableRes int resId, boolean skipMemoryCache) {
        // Passes 0 as the placeholder id.
        MXImageLoader.loadResource(iv, resId, 0, skipMemoryCache);
    }

    /**
     * Loads a drawable resource with no disk cache and no transformation. Unlike the URL
     * overloads, no size override or scale option is set.
     */
    public static void loadResource(ImageView iv, @DrawableRes int resId, @DrawableRes int placeholderId, boolean skipMemoryCache) {
        Glide.with(ApplicationDelegate.getContext()).load(resId)
             .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE).dontTransform().placeholder(placeholderId).skipMemoryCache(skipMemoryCache))
             .transition(DrawableTransitionOptions.withCrossFade(crossFadeFactory))
             .into(iv);
    }

    public static void loadBigBinderCover(ImageView iv, String url, boolean isTeamBinder) {
        // Delegates with the memory cache in use.
        loadBigBinderCover(iv, url, isTeamBinder, false);
    }

    public static void loadBigBinderCover(ImageView iv, String url, boolean isTeam, boolean skipMemoryCache) {
        // Team binders use default_team_cover for both error and placeholder, and others use
        // home_default_thumb_image. Both are capped at the binder cover size from AppDefs.
        MXImageLoader.load(url,
                isTeam ? R.drawable.default_team_cover : R.drawable.home_default_thumb_image,
                isTeam ? R.drawable.default_team_cover : R.drawable.home_default_thumb_image,
                AppDefs.MAX_IMG_SIZE_BINDER_COVER[0],
                AppDefs.MAX_IMG_SIZE_BINDER_COVER[1],
                iv, skipMemoryCache, true);
    }

    public static void loadSmallBinderCover(ImageView iv, String url, boolean isTeamBinder) {
        // Delegates with the memory cache in use.
        loadSmallBinderCover(iv, url, isTeamBinder, false);
    }

    public static void loadSmallBinderCover(ImageView iv, String url, boolean isTeam, boolean skipMemoryCache) {
        // Same as the big cover, except that team binders fall back to home_team_thumb_image.
        MXImageLoader.load(url,
                isTeam ? R.drawable.home_team_thumb_image : R.drawable.home_default_thumb_image,
                isTeam ? R.drawable.home_team_thumb_image : R.drawable.home_default_thumb_image,
                AppDefs.MAX_IMG_SIZE_BINDER_COVER[0],
                AppDefs.MAX_IMG_SIZE_BINDER_COVER[1],
                iv, skipMemoryCache, true);
    }

    public static void load(String url, int error, int placeholder, int width, int height, ImageView imageView) {
        // Defaults: the memory cache is used, the size override is on and scaling is
        // center-inside.
        load(url, error, placeholder, width, height, imageView, false, true);
    }

    public static void load(String url, int error, int placeholder, int width, int height, ImageView imageView,
                            boolean skipMemoryCache, boolean override) {
        // Center-inside is the default scale mode for this chain.
        load(url, error, placeholder, width, height, imageView, skipMemoryCache, override, ImageView.ScaleType.CENTER_INSIDE);
    }

    public static void load(String url, int error, int placeholder, int width, int height, ImageView imageView,
                            boolean skipMemoryCache, boolean override, ImageView.ScaleType scaleType) {
        // Passes a null transformation, so dontTransform is requested.
        load(url, error, placeholder, width, height, imageView, skipMemoryCache, override, null, scaleType);
    }

    /**
     * Central URL loader that the avatar, roster and cover helpers end in.
     */
    public static void load(String url, int error, int placeholder, int width, int height, ImageView imageView,
                            boolean skipMemoryCache, boolean override, Transformation transformation, ImageView.ScaleType scaleType) {
        // A null target is logged and nothing is requested.
        if (imageView == null) {
            Log.e(logTag, "target is null");
            return;
        }
        RequestOptions option = new RequestOptions();
        option.diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(skipMemoryCache);
        // Resource ids of 0 or below mean none; e.g. error = 0 adds no error drawable.
        if (error > 0) {
            option.error(error);
        }
        if (placeholder > 0) {
            option.placeholder(placeholder);
        }
        // Width and height are used only when override is true; with override false, the passed
        // sizes are ignored.
        if (override) {
            option.override(width, height);
        }
        // Only three scale types map to options: FIT_XY is sent as fitCenter. Any other scale
        // type, or null, adds no scaling option.
        if (scaleType == ImageView.ScaleType.CENTER_INSIDE) {
            option.centerInside();
        } else if (scaleType == ImageView.ScaleType.CENTER_CROP) {
            option.centerCrop();
        } else if (scaleType == ImageView.ScaleType.FIT_XY) {
            option.fitCenter();
        }
        if (transformation != null) {
            option.transform(transformation);
        } else {
            option.dontTransform();
        }
        // The request is bound to the application context, not to an activity or fragment.
        Glide.with(ApplicationDelegate.getContext())
             .load(url)
             .apply(option)
             .transition(DrawableTransitionOptions.withCrossFade(crossFadeFactory))
             .into(imageView);
    }

    public static void load(Uri uri, int error, int placeholder, int width, int height, ImageView imageView,
                            boolean skipMemoryCache, boolean override, ImageView.ScaleType scaleType) {
        // Uri variant that passes a null transformation.
        load(uri, error, placeholder, width, height, imageView, skipMemoryCache, override, null, scaleType);
    }

    /**
     * Builds its options the same way as the String overload, but the source is a Uri.
     */
    public static void load(Uri uri, int error, int placeholder, int width, int height, ImageView imageView,
                            boolean skipMemoryCache, boolean override, Transformation transformation, ImageView.ScaleType scaleType) {
        if (imageView == null) {
            Log.e(logTag, "target is null");
            return;
        }
        RequestOptions option = new RequestOptions();
        option.diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(skipMemoryCache);
        if (error > 0) {
            option.error(error);
        }
        if (placeholder > 0) {
            option.placeholder(placeholder);
        }
        if (override) {
            option.override(width, height);
        }
        if (scaleType == ImageView.ScaleType.CENTER_INSIDE) {
            option.centerInside();
        } else if (scaleType == ImageView.ScaleType.CENTER_CROP) {
            option.centerCrop();
        } else if (scaleType == ImageView.ScaleType.FIT_XY) {
            option.fitCenter();
        }
        if (transformation != null) {
            option.transform(transformation);
        } else {
            option.dontTransform();
        }
        Glide.with(ApplicationDelegate.getContext())
             .load(uri)
             .apply(option)
             .transition(DrawableTransitionOptions.withCrossFade(crossFadeFactory))
             .into(imageView);
    }

    public static void load(Uri uri, Drawable error, Drawable placeholder, int width, int height,
                            ImageView imageView, boolean skipMemoryCache, boolean override, Transformation transformation, ImageView.ScaleType scaleType) {
        if (imageView == null) {
            Log.e(logTag, "target is null");
            return;
        }
        RequestOptions option = new RequestOptions();
        option.diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(skipMemoryCache);
        // Error and placeholder are Drawables here, and null means none instead of an id of 0 or
        // below.
        if (error != null) {
            option.error(error);
        }
        if (placeholder != null) {
            option.placeholder(placeholder);
        }
        if (override) {
            option.override(width, height);
        }
        if (scaleType == ImageView.ScaleType.CENTER_INSIDE) {
            option.centerInside();
        } else if (scaleType == ImageView.ScaleType.CENTER_CROP) {
            option.centerCrop();
        } else if (scaleType == ImageView.ScaleType.FIT_XY) {
            option.fitCenter();
        }
        if (transformation != null) {
            option.transform(transformation);
        } else {
            option.dontTransform();
        }
        Glide.with(ApplicationDelegate.getContext())
             .load(uri)
             .apply(option)
             .transition(DrawableTransitionOptions.withCrossFade(crossFadeFactory))
             .into(imageView);
    }

    /**
     * There are no size parameters, so no override is ever applied. Error and placeholder are
     * Drawables, and null means none.
     */
    public static void load(String url, Drawable error, Drawable placeholder, ImageView imageView,
                            boolean skipMemoryCache, Transformation transformation, ImageView.ScaleType scaleType) {
        if (imageView == null) {
            Log.e(logTag, "target is null");
            return;
        }
        RequestOptions option = new RequestOptions();
        option.diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(skipMemoryCache);
        if (error != null) {
            option.error(error);
        }
        if (placeholder != null) {
            option.placeholder(placeholder);
        }
        if (scaleType == ImageView.ScaleType.CENTER_INSIDE) {
            option.centerInside();
        } else if (scaleType == ImageView.ScaleType.CENTER_CROP) {
            option.centerCrop();
        } else if (scaleType == ImageView.ScaleType.FIT_XY) {
            option.fitCenter();
        }
        if (transformation != null) {
            option.transform(transformation);
        } else {
            option.dontTransform();
        }
        Glide.with(ApplicationDelegate.getContext())
             .load(url)
             .apply(option)
             .transition(DrawableTransitionOptions.withCrossFade(crossFadeFactory))
             .into(imageView);
    }

    /**
     * Tries to fill a member avatar in a feed row; a null feed or member does nothing.
     */
    public static void loadBinderMemberAvatar(final DecoratedFeed feed, final BinderMember member, final MXAvatarImageView avatarView) {
        if (feed == null || member == null) {
            return;
        }
        // Key is object id, feed id and picture sequence joined with "/", e.g. "b1/f7/3", so a new
        // picture sequence gives a new key.
        final String key = String.format("%s/%s/%s",
                feed.getOriginalFeed().getObjectId(),
                feed.getOriginalFeed().getId(),
                member.getPictureSequence());
        // This method never sets the tag itself. It goes on only when the view's tag already
        // equals the key, so the caller must tag the view first.
        String tag = (String) avatarView.getTag(R.id.glide_image_view_tag);
        if (TextUtils.isEmpty(tag) || TextUtils.isEmpty(key) || !TextUtils.equals(tag, key)) {
            return;
        }
        // Downloads the member's avatar file asynchronously; progress and error callbacks do
        // nothing.
        UserAvatarUtil.downloadAvatar2x(member, new EntityBase.OnDownloadListener() {
            @Override
            public void onProgressUpdate(String s, long l, long l1) {
            }

            @Override
            public void onComplete(String s, String path) {
                // The tag is checked again because the callback arrives later and the view may now
                // carry another key. The initials are passed along with the downloaded path.
                if (avatarView != null && TextUtils.equals(key, (String) avatarView.getTag(R.id.glide_image_view_tag))) {
                    avatarView.setAvatarPicture(path, UserNameUtil.getInitials(member));
                }
            }

            @Override
            public void onError(String s, int errorCode, String errorMessage) {
            }
        });
    }

    public static void loadPageThumbnail(BinderPage page, ImageView imageView) {
        // A width and height of -1 make the placeholder be sized from the page itself.
        loadPageThumbnail(page, imageView, -1, -1);
    }

    /**
     * Shows a whiteboard placeholder, then loads the downloaded thumbnail file into the view once
     * the download completes.
     */
    public static void loadPageThumbnail(final BinderPage page, final ImageView imageView, int width, int height) {
        if (page == null || imageView == null) {
            return;
        }
        // Key is page object id, page id and thumbnail sequence, e.g. "b1/p4/2". A changed
        // thumbnail sequence changes the key and triggers a reload.
        final String key = String.format("%s/%s/%s",
                page.getObjectId(),
                page.getId(),
                page.getThumbnailSequence());
        String tag = (String) imageView.getTag(R.id.glide_image_view_tag);
        // Work starts only when the view's tag differs from the key. A repeated call for the same
        // page and sequence therefore leaves the view as it is.
        if (TextUtils.isEmpty(tag) || TextUtils.isEmpty(key) || !TextUtils.equals(tag, key)) {
            // The tag is set before the download starts, so the callback can tell whether a newer
            // request has taken the view.
            imageView.setTag(R.id.glide_image_view_tag, key);
            Drawable placeholder;
            // A negative width or height counts as no size.
            if (width < 0 || height < 0) {
                // No size given, derive the placeholder from the page
                placeholder = BinderPageUtil.createWhiteboardHolder(page);
            } else {
                placeholder = BinderPageUtil.createWhiteboardHolder(width, height);
            }
            // The placeholder is shown at once, before the download.
            imageView.setImageDrawable(placeholder);
            page.downloadThumbnailPath(new EntityBase.OnDownloadListener() {
                @Override
                public void onProgressUpdate(String s, long l, long l1) {
                }

                @Override
                public void onComplete(String s, String path) {
                    // Drops the result if the view's tag has moved on to another key.
                    if (imageView != null && TextUtils.equals(key, (String) imageView.getTag(R.id.glide_image_view_tag))) {
                        RequestBuilder<Drawable> glideRequest = Glide.with(ApplicationDelegate.getContext()).asDrawable().load(path);
                        RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE);
                        // The page-derived signature goes into Glide's cache key, and the same
                        // placeholder is reused during the fade.
                        glideRequest.apply(RequestOptions.signatureOf(PageThumbKey.obtain(page))
                                .placeholder(placeholder)
                                .centerInside()
                        ).transition(DrawableTransitionOptions.withCrossFade(crossFadeFactory)).into(imageView);
                    }
                }

                @Override
                public void onError(String s, int errorCode, String errorMessage) {
                    // On failure the placeholder drawable stays in the view.
                    Log.e(logTag, "loadPageThumbnail failed with errorCode = {}, errorMessage = {}", errorCode, errorMessage);
                }
            });
        }
    }

    public static void loadPageThumbnailForSmallIcon(BinderPage page, ImageView imageView, @DrawableRes int placeholder) {
        // Passes -1 for both sizes, so no size override is added.
        loadPageThumbnailForSmallIcon(page, imageView, -1, -1, placeholder);
    }

    /**
     * Loads the thumbnail file after download, with an optional size override and placeholder.
     */
    public static void loadPageThumbnailForSmallIcon(final BinderPage page, final ImageView imageView,
                                                     int width, int height, @DrawableRes int placeholder) {
        if (page == null || imageView == null) {
            return;
        }
        // The placeholder resource is set directly, so the view shows it during the download and
        // not its earlier content.
        imageView.setImageResource(placeholder);

        RequestOptions option = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE);
        // The override applies only when both sizes are positive; -1 leaves Glide to size to the
        // view.
        if (width > 0 && height > 0) {
            option.override(width, height);
        }
        // A placeholder id of 0 or below is set on the view but not added to the Glide options.
        if (placeholder > 0) {
            option.placeholder(placeholder);
        }
        // The page-derived signature goes into the cache key, and scaling is center-inside.
        option.signature(PageThumbKey.obtain(page)).centerInside();
        // This method uses no tag or key, so each call starts a new download.
        page.downloadThumbnailPath(new EntityBase.OnDownloadListener() {
            @Override
            public void onProgressUpdate(String s, long l, long l1) {
            }

            @Override
            public void onComplete(String s, String path) {
                // The result is loaded whenever the download completes, without checking the
                // view's tag.
                if (imageView != null) {
                    Glide.with(ApplicationDelegate.getContext()).asDrawable().load(path)
                            .apply(option).transition(DrawableTransitionOptions.withCrossFade(crossFadeFactory)).into(imageView);
                }
            }

            @Override
            public void onError(String s, int errorCode, String errorMessage) {
                // On failure the placeholder set earlier stays.
                Log.e(logTag, "loadPageThumbnail failed with errorCode = {}, errorMessage = {}", errorCode, errorMessage);
            }
        });
    }


}
