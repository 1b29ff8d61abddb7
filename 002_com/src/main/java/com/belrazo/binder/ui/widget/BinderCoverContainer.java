/*
 * Displays a binder's cover image, either from a UserBinder or from the invitee list of a binder
 * being created. For a UserBinder, a placeholder from BinderUtil is shown at once, then the
 * thumbnail is downloaded and cross-faded in with Glide. A conversation without a cover shows the
 * other member's avatar in a circle, or the initials. A cover key stored as a tag on the thumbnail
 * view skips repeated requests and discards results that arrive after the view has moved to
 * another binder.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.InnerBinder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.common.AppDefs;
import com.belrazo.binder.ui.customization.Branding;
import com.belrazo.binder.ui.drawable.CircleCrop;
import com.belrazo.binder.ui.drawable.CirclePlaceholder;
import com.belrazo.binder.ui.common.Scheme;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.MXImageLoader;
import com.belrazo.binder.ui.util.UserAvatarUtil;
import com.belrazo.binder.ui.vo.Invitee;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BinderCoverContainer extends FrameLayout {

    private static final String TAG = BinderCoverContainer.class.getSimpleName();

    /**
     * Used to build android.resource URIs for the drawable and raw fallbacks in showCover(List,
     * boolean).
     */
    private String packageName = null;

    private ImageView thumbnailView;
    private ImageView foregroundView;
    private ImageView indicatorView;

    /**
     * When false, square covers are shown without the binder_cover_bg background. Circular covers
     * never get it.
     */
    private boolean borderEnabled = true;

    public BinderCoverContainer(Context context) {
        super(context);
        init(context);
        // A view made in code is not inflated from XML, so onFinishInflate does not run and the
        // children are looked up here instead.
        findChildViews();
    }

    public BinderCoverContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BinderCoverContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        packageName = context.getPackageName();
        // The child image views are assigned in onFinishInflate, or in the one-argument
        // constructor when created in code; methods that use them must run after that.
        LayoutInflater.from(context).inflate(R.layout.layout_binder_cover, this);
    }

    private void loadCover(final UserBinder binder) {
        // The Pair holds the placeholder URI and whether to crop it to a circle. A conversation
        // with no placeholder URI goes to the member-based cover instead.
        Pair<Uri, Boolean> uriAndCircle = BinderUtil.getCoverPlaceholderUri(packageName, binder);
        if (!binder.isConversation() || uriAndCircle.first != null) {
            loadThumbnail(binder, uriAndCircle);
        } else {
            // no cover set for a conversation, show the other member's avatar or the initials
            loadMemberCover(binder);
        }

    }

    private void loadThumbnail(final UserBinder binder, Pair<Uri, Boolean> uriAndCircle) {
        // The key joins the object id, binder id and thumbnail sequence, for example "o/b/3". A
        // new thumbnail sequence makes a new key and so a reload.
        final String coverKey = String.format("%s/%s/%s", binder.getObjectId(),
                binder.getId(), binder.getInnerBinder().getThumbnailSequence());
        String oldCoverKey = (String)thumbnailView.getTag(R.id.glide_image_view_tag);
        // The key check runs before the placeholder is shown, so binding the same binder again
        // leaves the current image and skips the download.
        if (!TextUtils.isEmpty(oldCoverKey) && !TextUtils.isEmpty(coverKey)
                && TextUtils.equals(oldCoverKey, coverKey)) {
            // this cover is request again, ignore and return
            return;
        }

        // The tag records which cover this view now expects. Callbacks compare against it to drop
        // results for a binder the view no longer shows.
        thumbnailView.setTag(R.id.glide_image_view_tag, coverKey);

        showThumbnail(uriAndCircle.first, uriAndCircle.second);

        binder.downloadThumbnailPath(new EntityBase.OnDownloadListener() {

            @Override
            public void onProgressUpdate(String requestId, long bytesWritten, long
                    totalBytes) {
                // ignore
            }

            @Override
            public void onComplete(String requestId, String result) {
                Log.d(TAG, "downloadThumbnailPath: result={}", result);
                // Downloads finish asynchronously, so a result is used only if the view still
                // carries this key. If the view is rebound in the meantime, the tag changes and
                // the old result is ignored.
                if (thumbnailView != null && TextUtils.equals(coverKey, (String) thumbnailView.getTag(R.id.glide_image_view_tag))) {
                    // Set cover
                    if (TextUtils.isEmpty(result)) {
                        // An empty download result falls back to the branding default cover. If
                        // that is empty too, the placeholder stays.
                        result = Branding.getInstance().getDefaultBrandingCoverPath();
                    }

                    if (!TextUtils.isEmpty(result)) {
                        DrawableCrossFadeFactory factory = new DrawableCrossFadeFactory.Builder()
                                .setCrossFadeEnabled(true).build();
                        // Disk caching is off, and the image is centred inside the view without
                        // any transform, cross-fading over the placeholder.
                        Glide.with(ApplicationDelegate.getContext()).asDrawable().load(result).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE).centerInside().dontTransform())
                                .transition(DrawableTransitionOptions.withCrossFade(factory))
                                .into(thumbnailView);
                    }
                }
            }

            @Override
            public void onError(String requestId, int errorCode, String errorMessage) {
                // Only logged, so the placeholder set earlier remains.
                Log.e(TAG, "downloadThumbnailPath: errorCode={}, errorMessage={}", errorCode, errorMessage);
            }
        });
    }

    private void loadMemberCover(final UserBinder binder) {
        boolean bCoverSeted = false;
        InnerBinder innerBinder = binder.getInnerBinder();
        if (innerBinder != null) {
            List<BinderMember> members = innerBinder.getMembers();
            if (members != null) {
                // Only the first member flagged as myself is removed, leaving the others to decide
                // whether a single-member avatar applies.
                BinderMember myMember = null;
                for (BinderMember member : members) {
                    if (member != null && member.isMyself()) {
                        myMember = member;
                        break;
                    }
                }

                if (myMember != null) {
                    members.remove(myMember);
                }

                // The avatar path is taken only when exactly one other member remains and that
                // member is personal. Any other count, or a non-personal member, falls to the
                // initials below.
                if (members.size() == 1) {
                    // set avatar for single member
                    BinderMember member = members.get(0);
                    if (member != null && member.isPersonal()) {
                        bCoverSeted = true;

                        final String coverKey = String.format("%s/%s/%s", member.getObjectId(),
                                member.getId(), member.getPictureSequence());
                        String oldCoverKey = (String) thumbnailView.getTag(R.id
                                .glide_image_view_tag);
                        if (!TextUtils.isEmpty(oldCoverKey) && !TextUtils.isEmpty(coverKey)
                                && TextUtils.equals(oldCoverKey, coverKey)) {
                            // this cover is request again, ignore and return
                            return;
                        }

                        thumbnailView.setTag(R.id.glide_image_view_tag, coverKey);

                        // Initials in a circle act as the placeholder until the avatar download
                        // completes, and they stay if it fails.
                        showThumbnail(BinderUtil.getInitials(binder), true);

                        UserAvatarUtil.downloadAvatar(member, new EntityBase.OnDownloadListener() {
                            @Override
                            public void onProgressUpdate(String requestId, long bytesWritten, long totalBytes) {

                            }

                            @Override
                            public void onComplete(String requestId, String result) {
                                // The same stale-result guard as in loadThumbnail applies here,
                                // and an empty result is ignored so the initials remain.
                                if (thumbnailView != null && !TextUtils.isEmpty(result) && TextUtils.equals(coverKey, (String) thumbnailView.getTag(R.id.glide_image_view_tag))) {
                                    // Set cover
                                    DrawableCrossFadeFactory factory = new DrawableCrossFadeFactory.Builder()
                                            .setCrossFadeEnabled(true).build();
                                    Glide.with(ApplicationDelegate.getContext()).asDrawable().load(result).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)
                                            .centerInside()
                                            .transform(new CircleCrop(2, ApplicationDelegate.getColor(R.color.mxGrey20))))
                                            .transition(DrawableTransitionOptions.withCrossFade(factory))
                                            .into(thumbnailView);
                                }
                            }

                            @Override
                            public void onError(String s, int i, String s1) {}
                        });
                    }
                }
            }
        }

        // Clearing the tag means no cover key matches it. A later request for this view is then
        // never skipped as a repeat, and any pending download drops its result.
        if (!bCoverSeted) {
            // no single member avatar, show the initials
            thumbnailView.setTag(R.id.glide_image_view_tag, null);
            showThumbnail(BinderUtil.getInitials(binder), true);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findChildViews();
    }

    private void findChildViews() {
        // These ids come from layout_binder_cover. The show methods dereference these fields, so
        // this lookup must have run first.
        thumbnailView = (ImageView) super.findViewById(R.id.iv_thumbnail);
        foregroundView = (ImageView) super.findViewById(R.id.iv_org_fg);
        indicatorView = (ImageView) super.findViewById(R.id.iv_org_indicator);
    }

    public void showRestrictedIndicator(boolean show) {
        // The foreground overlay and the indicator are always shown or hidden together.
        foregroundView.setVisibility(show ? View.VISIBLE : View.GONE);
        indicatorView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void showThumbnail(Uri coverUri) {
        showThumbnail(coverUri, false);
    }

    public void showThumbnail(Uri coverUri, boolean circle) {
        // A null URI changes nothing, leaving whatever image and background were there before.
        if (coverUri != null) {
            // Only square covers with the border enabled get the background; circles and disabled
            // borders clear it with 0.
            super.setBackgroundResource(circle || !borderEnabled ? 0 : R.drawable.binder_cover_bg);

            int defaultDrawableRes = R.drawable.home_default_thumb_image;
            int maxWidth = AppDefs.MAX_IMG_SIZE_BINDER_COVER[0];
            int maxHeight = AppDefs.MAX_IMG_SIZE_BINDER_COVER[1];
            CircleCrop transformation = circle ? new CircleCrop() : null;
            // Loads into the thumbnail view within the AppDefs binder cover size, passing the
            // default thumbnail drawable for both drawable arguments, with CENTER_INSIDE scaling.
            // A circle adds a CircleCrop.
            MXImageLoader.load(coverUri,
                    defaultDrawableRes, defaultDrawableRes, maxWidth, maxHeight,
                    thumbnailView, false, true, transformation,
                    ImageView.ScaleType.CENTER_INSIDE);
        }
    }

    public void showThumbnail(String initial, boolean circle) {
        // The background is always cleared here, whatever the border setting.
        super.setBackgroundResource(0);

        CirclePlaceholder placeholder;
        CirclePlaceholder fallback;
        placeholder = new CirclePlaceholder(initial);
        fallback = new CirclePlaceholder(initial);
        int maxWidth = AppDefs.MAX_IMG_SIZE_BINDER_COVER[0];
        int maxHeight = AppDefs.MAX_IMG_SIZE_BINDER_COVER[1];
        CircleCrop transformation = (circle) ? new CircleCrop(2, ApplicationDelegate.getColor(R.color.mxGrey20)) : null;
        // No URI is given, so the initials are supplied only through the placeholder and fallback.
        MXImageLoader.load((Uri) null,
                placeholder, fallback, maxWidth, maxHeight,
                thumbnailView,
                false,
                true, transformation,
                ImageView.ScaleType.CENTER_INSIDE);
    }

    public void showCover(UserBinder binder) {
        // A null binder is ignored and the current cover is left unchanged.
        if (binder == null) {
            return;
        }

        loadCover(binder);
    }

    /**
     * Show the cover for the new binder page, the value from invitees.
     *
     * @param invitees   - the members of the new binder.
     * @param isPersonal - the personal or collaboration binder.
     */
    public void showCover(List<Invitee> invitees, boolean isPersonal) {
        if (invitees == null) {
            return;
        }

        // Works on a copy so that removing the current user does not change the caller's list.
        List<Invitee> copy = new ArrayList<>(invitees);
        Invitee myself = null;
        for (Invitee member : copy) {
            if (member != null && member.isMyself()) {
                myself = member;
                break;
            }
        }
        if (myself != null) {
            copy.remove(myself);
        }
        // Example: [me, A, B] leaves [A, B], which is more than one, so the group cover is shown
        // square.
        if (copy.size() > 1) {
            int icon = R.raw.binder_cover_group1;

            Uri coverUri = Uri.parse(Scheme.ANDROID_RESOURCE.wrap(packageName + '/' + icon));
            showThumbnail(coverUri);
            return;
        }

        // With one other invitee, a team gets the team avatar square. Otherwise the avatar file is
        // shown in a circle, or the default avatar if there is no path. A null entry returns with
        // no change.
        if (copy.size() == 1 && isPersonal) { // set the member avatar to the cover for personal binder
            Invitee member = copy.get(0);
            if (member != null) {
                String path = member.getAvatarPath();
                if (member.isTeam()) {
                    int icon = R.drawable.mx_team_avatar;
                    Uri coverUri = Uri.parse(Scheme.ANDROID_RESOURCE.wrap(packageName + '/' + icon));
                    showThumbnail(coverUri);
                    return;
                }
                if (!TextUtils.isEmpty(path)) {
                    Uri coverUri = Uri.parse(Scheme.FILE.wrap(path));
                    showThumbnail(coverUri, true);
                } else {
                    int icon = R.drawable.user_default_avatar;
                    Uri coverUri = Uri.parse(Scheme.ANDROID_RESOURCE.wrap(packageName + '/' + icon));
                    showThumbnail(coverUri, true);
                }
            }
            return;
        }

        // Reached with no other invitees, or with one invitee when the binder is not personal.
        int icon = R.drawable.home_default_thumb_image;
        Uri coverUri = Uri.parse(Scheme.ANDROID_RESOURCE.wrap(packageName + '/' + icon));
        showThumbnail(coverUri);
    }

    public void showBorder(boolean enable){
        // Takes effect on the next showThumbnail(Uri, boolean) call; the current background is not
        // changed.
        borderEnabled = enable;
    }

}
