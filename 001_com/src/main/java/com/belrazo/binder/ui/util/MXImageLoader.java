/*
 * Loads images into ImageViews through Picasso, using the application from ApplicationDelegate as
 * the context. Most public methods are thin wrappers: they pick default drawables and size caps
 * from AppDefs and forward to the long String-path load, which runs the path through
 * Scheme.FILE.wrap. That load attaches error and placeholder drawables, an optional memory-cache
 * skip and an optional transformation, then resizes according to the scale type. The Uri overloads
 * follow the same steps for Uri sources, and loadBinderMemberAvatar downloads a member picture and
 * applies it only while a view tag still matches. The class holds no state.
 */
package com.belrazo.binder.ui.util;

import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.common.AppDefs;
import com.belrazo.binder.ui.common.Scheme;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.util.Log;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

public class MXImageLoader {
    /**
     * Used only to log a null target view.
     */
    private final static String TAG = MXImageLoader.class.getSimpleName();

    /**
     * Private so the class is never instantiated; every member is static.
     */
    private MXImageLoader() {

    }

    /**
     * Keeps Picasso's memory cache in use.
     */
    public static void loadAvatar(ImageView imageView, String local_path) {
        loadAvatar(imageView, local_path, false);
    }

    /**
     * Uses the attendee drawable as both the error and the placeholder, resized within the avatar
     * cap with CENTER_INSIDE through the load chain.
     */
    public static void loadRosterAvatar(ImageView imageView, String local_path) {
        load(local_path, R.drawable.meet_attendees_avatar, R.drawable.meet_attendees_avatar, AppDefs.MAX_IMG_SIZE_USER_AVATAR[0], AppDefs.MAX_IMG_SIZE_USER_AVATAR[1], imageView, false, true);
    }

    public static void loadAvatar(ImageView imageView, String local_path, boolean skipMemoryCache) {
        load(local_path, R.drawable.user_default_avatar, R.drawable.user_default_avatar, AppDefs.MAX_IMG_SIZE_USER_AVATAR[0], AppDefs.MAX_IMG_SIZE_USER_AVATAR[1], imageView, skipMemoryCache, true);
    }

    public static void loadAvatar2x(ImageView imageView, String local_path) {
        loadAvatar2x(imageView, local_path, false);
    }

    /**
     * Passes the same drawables and size cap as loadAvatar, so both build the same request.
     */
    public static void loadAvatar2x(ImageView imageView, String local_path, boolean skipMemoryCache) {
        load(local_path, R.drawable.user_default_avatar, R.drawable.user_default_avatar, AppDefs.MAX_IMG_SIZE_USER_AVATAR[0], AppDefs.MAX_IMG_SIZE_USER_AVATAR[1], imageView, skipMemoryCache, true);
    }

    public static void loadResource(ImageView imageView, int resId) {
        loadResource(imageView, resId, false);
    }

    /**
     * Loads a drawable resource as it is, with no placeholder, error drawable or resize.
     */
    public static void loadResource(ImageView imageView, int resId, boolean skipMemoryCache) {
        RequestCreator creator = Picasso.with(ApplicationDelegate.getInstance().getApplication()).load(resId);
        if (skipMemoryCache) {
            creator.skipMemoryCache();
        }
        creator.into(imageView);
    }

    public static void loadPageThumbnail(ImageView imageView, String local_path) {
        loadPageThumbnail(imageView, local_path, false, false);
    }

    /**
     * Unboxes bResize, so a null Boolean throws NullPointerException here.
     */
    public static void loadPageThumbnail(ImageView imageView, String local_path, Boolean bResize) {
        loadPageThumbnail(imageView, local_path, false, bResize.booleanValue());
    }

    public static void loadPageThumbnail(ImageView imageView, String local_path, ScaleType scaleType, Transformation transformation) {
        // Resizing is turned on only for the three scale types that load can apply. For example,
        // FIT_CENTER gives bResize false, so the image loads at full size. CENTER_CROP switches to
        // the square thumbnail cap.
        boolean bResize = scaleType == ScaleType.CENTER_CROP || scaleType == ScaleType.FIT_XY || scaleType == ScaleType.CENTER_INSIDE;
        boolean isSquare = scaleType == ScaleType.CENTER_CROP;
        final int width = isSquare ? AppDefs.MAX_IMG_SIZE_PAGE_THUMBNAIL_SQURE[0] : AppDefs.MAX_IMG_SIZE_PAGE_THUMBNAIL[0];
        final int height = isSquare ? AppDefs.MAX_IMG_SIZE_PAGE_THUMBNAIL_SQURE[1] : AppDefs.MAX_IMG_SIZE_PAGE_THUMBNAIL[1];
        // Zero ids mean no error drawable and no placeholder.
        load(local_path, 0, 0, width, height, imageView, false, bResize, transformation, scaleType);
    }

    /**
     * defaultResId is used only as the placeholder, so a failed load shows no error drawable. No
     * resize is applied.
     */
    public static void loadPageThumbnail(ImageView imageView, String local_path, int defaultResId) {
        load(local_path, 0, defaultResId, AppDefs.MAX_IMG_SIZE_PAGE_THUMBNAIL[0], AppDefs.MAX_IMG_SIZE_PAGE_THUMBNAIL[1], imageView, false, false);
    }

    /**
     * Passes zero for both drawables, so load attaches neither.
     */
    public static void loadPageThumbnail(ImageView imageView, String local_path, boolean skipMemoryCache, boolean bResize) {
        load(local_path, 0, 0, AppDefs.MAX_IMG_SIZE_PAGE_THUMBNAIL[0], AppDefs.MAX_IMG_SIZE_PAGE_THUMBNAIL[1], imageView, skipMemoryCache, bResize);
    }

    public static void loadBigBinderCover(ImageView imageView, String local_path, boolean bTeamBinder) {
        loadBigBinderCover(imageView, local_path, bTeamBinder, false);
    }

    public static void loadBigBinderCover(ImageView imageView, String local_path, boolean bTeamBinder, boolean skipMemoryCache) {
        // A team binder gets the team cover as both the error and the placeholder; any other
        // binder gets the home default.
        load(local_path, bTeamBinder ? R.drawable.default_team_cover : R.drawable.home_default_thumb_image,
                bTeamBinder ? R.drawable.default_team_cover : R.drawable.home_default_thumb_image,
                AppDefs.MAX_IMG_SIZE_BINDER_COVER[0], AppDefs.MAX_IMG_SIZE_BINDER_COVER[1], imageView, skipMemoryCache, true);
    }

    public static void loadSmallBinderCover(ImageView imageView, String local_path, boolean bTeamBinder) {
        loadSmallBinderCover(imageView, local_path, bTeamBinder, false);
    }

    /**
     * Uses different drawables from loadBigBinderCover but the same binder-cover size cap.
     */
    public static void loadSmallBinderCover(ImageView imageView, String local_path, boolean bTeamBinder, boolean skipMemoryCache) {
        load(local_path, bTeamBinder ? R.drawable.home_team_thumb_image : R.drawable.home_default_thumb_image,
                bTeamBinder ? R.drawable.home_team_thumb_image : R.drawable.home_default_thumb_image,
                AppDefs.MAX_IMG_SIZE_BINDER_COVER[0], AppDefs.MAX_IMG_SIZE_BINDER_COVER[1], imageView, skipMemoryCache, true);
    }

    /**
     * Builds a key from the feed's object id, feed id and the actor's 2x picture sequence, for
     * example "o1/f7/3". A download starts only if the view's glide_tag_id tag already equals that
     * key, so the caller must set the tag first. A null feed does nothing.
     */
    public static void loadBinderMemberAvatar(final DecoratedFeed feed, final MXAvatarImageView imageView) {
        if (feed != null) {
            final BinderMember member = feed.getOriginalFeed().getActor();
            final String key = String.format("%s/%s/%s", feed.getOriginalFeed().getObjectId(), feed.getOriginalFeed().getId(), member.getPicture2xSequence());
            String tag = (String) imageView.getTag(R.id.glide_tag_id);
            // The key always contains two slashes, so only the tag check can fail here.
            if (!TextUtils.isEmpty(tag) && !TextUtils.isEmpty(key) && TextUtils.equals(tag, key)) {
                member.downloadPicture2x(new EntityBase.OnDownloadListener() {
                    @Override
                    public void onComplete(String requestId, String result) {
                        if (imageView != null) {
                            String curTag = (String) imageView.getTag(R.id.glide_tag_id);
                            // The tag is checked again when the download completes. If the view
                            // was re-tagged for another feed during the download, the result is
                            // dropped rather than shown in the wrong place.
                            if (TextUtils.equals(key, curTag)) {
                                // Shows the downloaded picture, with the member's initials as the
                                // fallback content.
                                imageView.setAvatarPicture(result, UserNameUtil.getInitials(member));
                            }
                        }
                    }

                    // Errors are ignored, so the view keeps whatever it already showed.
                    @Override
                    public void onError(String requestId, int errorCode, String errorMessage) {

                    }

                    @Override
                    public void onProgressUpdate(String requestId, long bytes, long totalBytes) {

                    }
                });
            }
        }

    }

    /**
     * Defaults to using the memory cache and resizing with CENTER_INSIDE.
     */
    public static void load(String local_path, int errorResId, int placeholderResId, int targetWidth, int targetHeight, ImageView imageView) {
        load(local_path, errorResId, placeholderResId, targetWidth, targetHeight, imageView, false, true);
    }

    public static void load(String local_path, int errorResId, int placeholderResId, int targetWidth, int targetHeight, ImageView imageView, boolean skipMemoryCache, boolean bResize) {
        load(local_path, errorResId, placeholderResId, targetWidth, targetHeight, imageView, skipMemoryCache, bResize, ScaleType.CENTER_INSIDE);
    }

    public static void load(String local_path, int errorResId, int placeholderResId, int targetWidth, int targetHeight, ImageView imageView, boolean skipMemoryCache, boolean bResize, ScaleType scaleType) {
        load(local_path, errorResId, placeholderResId, targetWidth, targetHeight, imageView, skipMemoryCache, bResize, null, scaleType);
    }

    /**
     * Core String-path loader. A null view is logged and skipped before any Picasso request is
     * built.
     */
    public static void load(String local_path, int errorResId, int placeholderResId, int targetWidth, int targetHeight, ImageView imageView, boolean skipMemoryCache, boolean bResize, Transformation transformation, ScaleType scaleType) {
        if (imageView == null) {
            Log.e(TAG, "target is null");
            return;
        }
        RequestCreator creator = Picasso.with(ApplicationDelegate.getInstance().getApplication()).load(Scheme.FILE.wrap(local_path));
        // Zero means none; Android resource ids are never zero.
        if (errorResId != 0) {
            creator.error(errorResId);
        }
        if (placeholderResId != 0) {
            creator.placeholder(placeholderResId);
        }
        if (skipMemoryCache) {
            creator.skipMemoryCache();
        }
        if (null != transformation) {
            creator.transform(transformation);
        }
        // Only CENTER_INSIDE, CENTER_CROP and FIT_XY are handled. With bResize true, any other
        // scale type reaches no into call, so no request is sent. Callers that resize must use one
        // of these three.
        if (bResize) {
            if (scaleType == ScaleType.CENTER_INSIDE) {
                creator.resize(targetWidth, targetHeight).centerInside().into(imageView);
            } else if (scaleType == ScaleType.CENTER_CROP) {
                creator.resize(targetWidth, targetHeight).centerCrop().into(imageView);
            } else if (scaleType == ScaleType.FIT_XY) {
                // Resizes to the exact target size with no crop or inset, so the aspect ratio can
                // change.
                creator.resize(targetWidth, targetHeight).into(imageView);
            }
        } else {
            // Without resize, the decoded image keeps its full size.
            creator.into(imageView);
        }
    }

    public static void load(Uri local_path, int errorResId, int placeholderResId, int targetWidth, int targetHeight, ImageView imageView, boolean skipMemoryCache, boolean resized, ScaleType scaleType) {
        load(local_path, errorResId, placeholderResId, targetWidth, targetHeight, imageView, skipMemoryCache, resized, null, scaleType);
    }

    /**
     * Same steps as the String version, but it takes a Uri as given rather than wrapping a file
     * path.
     */
    public static void load(Uri local_path, int errorResId, int placeholderResId, int targetWidth, int targetHeight, ImageView imageView, boolean skipMemoryCache, boolean resized, Transformation transformation, ScaleType scaleType) {
        if (imageView == null) {
            Log.e(TAG, "target is null");
            return;
        }
        RequestCreator creator = null;
        // A null Uri leaves creator null, so the method returns without touching the view, which
        // keeps its previous image.
        if (local_path != null) {
            creator = Picasso.with(ApplicationDelegate.getInstance().getApplication()).load(local_path);
        }
        if (creator == null) {
            return;
        }

        if (null != transformation) {
            creator.transform(transformation);
        }

        // The same zero-means-none rule applies to both drawables.
        if (errorResId != 0) {
            creator.error(errorResId);
        }
        if (placeholderResId != 0) {
            creator.placeholder(placeholderResId);
        }
        if (skipMemoryCache) {
            creator.skipMemoryCache();
        }
        // The same three-way scale handling applies here. Another scale type with resized true
        // sends no request.
        if (resized) {
            if (scaleType == ScaleType.CENTER_INSIDE) {
                creator.resize(targetWidth, targetHeight).centerInside().into(imageView);
            } else if (scaleType == ScaleType.CENTER_CROP) {
                creator.resize(targetWidth, targetHeight).centerCrop().into(imageView);
            } else if (scaleType == ScaleType.FIT_XY) {
                creator.resize(targetWidth, targetHeight).into(imageView);
            }
        } else {
            creator.into(imageView);
        }
    }

    /**
     * A minimal Uri load with no drawables, resize or null check on the view.
     */
    public static void load(ImageView imageView, Uri uri, boolean skipMemoryCache) {
        RequestCreator creator = Picasso.with(ApplicationDelegate.getInstance().getApplication()).load(uri);
        if (skipMemoryCache) {
            creator.skipMemoryCache();
        }
        creator.into(imageView);
    }
}
