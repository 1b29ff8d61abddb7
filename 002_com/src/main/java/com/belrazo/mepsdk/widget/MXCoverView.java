/*
 * Draws a circular avatar cover inside a ConstraintLayout: either a combined cover of several
 * participants, laid out stacked or flat by the mx_cover_mode attribute, or a single avatar with a
 * text fallback and presence indicator. The constructors read the mode and the declared
 * layout_height, converted to dp as coverSize, and find the host Activity. Each load replaces the
 * stored Child list, inflates a layout into this view, picks a circle background from the size,
 * and has each Child load its image into an ImageView through Glide with a circle crop.
 */
package com.belrazo.mepsdk.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.common.framework.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The custom view that display a cover including 1, 2 or 3 participant's avatars, plus a name
 * label.
 */
public class MXCoverView extends ConstraintLayout {

    /**
     * Shared by every Child load so that all images are cropped to a circle.
     */
    private static final RequestOptions circleCropOptions = RequestOptions.bitmapTransform(new CircleCrop());
    private static final ConstraintLayout.LayoutParams fullSizeParams = new ConstraintLayout.LayoutParams(0, 0);
    private static final ConstraintLayout.LayoutParams wrapWidthParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0);

    static {
        fullSizeParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        fullSizeParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        fullSizeParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        fullSizeParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;

        wrapWidthParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        wrapWidthParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
    }

    /**
     * Read from mx_cover_mode; 200 selects the flat layout and any other value the stacked one.
     */
    private int coverMode = 100;
    /**
     * Cover height in dp, or 0 when layout_height is not a plain dimension; drives the background
     * choice and the text sizes.
     */
    private int coverSize = 0;
    /**
     * Stays null when the Context chain holds no Activity, which turns both load methods into
     * no-ops.
     */
    private Activity activity;

    private final List<Child> children = new ArrayList<>(4);

    public MXCoverView(Context context) {
        super(context);
        readAttributes(context, null, 0);
    }

    public MXCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs,0);
    }

    public MXCoverView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs, defStyleAttr);
    }

    private static final int[] dimensionAttrs = { android.R.attr.layout_height };

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray typedArray =
                getContext().obtainStyledAttributes(attrs, R.styleable.MXCoverView, defStyleAttr, 0);
        coverMode = typedArray.getInt(R.styleable.MXCoverView_mx_cover_mode, 100);
        typedArray.recycle();

        typedArray = context.obtainStyledAttributes(attrs, dimensionAttrs);
        int heightAttrIndex = typedArray.getIndex(0);
        TypedValue heightValue = typedArray.peekValue(heightAttrIndex);
        // match_parent and wrap_content are stored as integer enum values, not dimensions, so they
        // leave coverSize at 0. The pixel offset is converted back to dp, e.g. 48dp at density 3
        // gives 144px and then 48.
        coverSize = heightValue != null && heightValue.type == TypedValue.TYPE_DIMENSION
                ? (int) pxToDp(typedArray.getDimensionPixelOffset(heightAttrIndex, 0)) : 0;
        typedArray.recycle();

        // find Activity from the Context
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                activity = (Activity) context;
                break;
            }

            // Unwraps one layer per pass; the loop ends at the first Activity or at a Context that
            // is not a wrapper.
            context =  ((ContextWrapper)context).getBaseContext();
        }
    }

    private boolean isFlatMode() {
        return coverMode == 200;
    }

    @DrawableRes
    private static int getCircleBackground(int coverSize) {
        // Buckets of 50: 0-49 gives circle_2, 50-99 circle_3, 100-149 circle_4, and 150 or more
        // falls back to circle_2, e.g. 130 / 50 + 2 = 4.
        switch (coverSize / 50 + 2) {
            case 2:
                return R.drawable.bg_avatar_circle_2;
            case 3:
                return R.drawable.bg_avatar_circle_3;
            case 4:
                return R.drawable.bg_avatar_circle_4;
            default:
                return R.drawable.bg_avatar_circle_2;
        }
    }

    private static float pxToDp(float px) {
        return px / ApplicationDelegate
                .getContext()
                .getResources()
                .getDisplayMetrics()
                .density;
    }

    private void layoutStackedCover() {
        final int childCount = children.size();
        Context context = getContext();
        int size;
        ImageView[] imageViews = new ImageView[3];
        View coverView;

        // One child gets the single-avatar layout and two the paired one; zero, three or more all
        // use the three-avatar layout, where zero loads nothing.
        switch (childCount) {
            case 1:
                coverView = LayoutInflater.from(context).inflate(R.layout.mep_conversation_cover_1_plus, this, true);
                imageViews[0] = coverView.findViewById(R.id.avatar);
                // The scaled size only feeds the background choice below, e.g. coverSize 130 gives
                // 100 here and so circle_4.
                size = (int) (coverSize * 0.7692308f);
                break;
            case 2:
                coverView = LayoutInflater.from(context).inflate(R.layout.mep_conversation_cover_2, this, true);
                imageViews[0] = coverView.findViewById(R.id.avatar1);
                imageViews[1] = coverView.findViewById(R.id.avatar2);
                size = (int) (coverSize * 0.65384614f);
                break;
            default:
                coverView = LayoutInflater.from(context).inflate(R.layout.mep_conversation_cover_3, this, true);
                imageViews[0] = coverView.findViewById(R.id.avatar1);
                imageViews[1] = coverView.findViewById(R.id.avatar2);
                imageViews[2] = coverView.findViewById(R.id.avatar3);
                size = (int) (coverSize * 0.5769231f);
                break;
        }
        // Children beyond the third are ignored; each Child's backgroundResId is overwritten with
        // the bucket for the scaled size before loading.
        for (int i = 0; i < childCount && i < imageViews.length; i++) {
            Child imagePack = children.get(i);
            if (imagePack.hasBackground) {
                imagePack.backgroundResId = getCircleBackground(size);
            }
            imagePack.loadInto(activity, imageViews[i]);
        }
    }

    private void layoutFlatCover() {
        final int childCount = children.size();
        ImageView[] imageViews = new ImageView[3];

        final int maxCount = 3;  // We use these views to display the first three children if any

        final View coverView = LayoutInflater.from(getContext())
                .inflate(R.layout.mep_conversation_flat_cover, this, true);

        imageViews[0] = coverView.findViewById(R.id.avatar1);
        imageViews[1] = coverView.findViewById(R.id.avatar2);
        imageViews[2] = coverView.findViewById(R.id.avatar3);

        TextView extraCounts = coverView.findViewById(R.id.extra_counts);
        if (childCount < maxCount + 1) {  // No extra counts view
            extraCounts.setVisibility(GONE);
            coverView.findViewById(R.id.barrier3).setVisibility(GONE);
        } else {
            // A fourth child supplies the label text rather than an avatar, at a third of
            // coverSize in sp; any fifth or later child is not shown.
            extraCounts.setTextSize(TypedValue.COMPLEX_UNIT_SP, 1.0f * coverSize / maxCount);
            extraCounts.setText(children.get(maxCount).text);
        }

        if (childCount < maxCount) {  // Hide the third avatar view
            imageViews[2].setVisibility(GONE);
            coverView.findViewById(R.id.barrier2).setVisibility(GONE);
        }

        if (childCount < 2) {  // Hide the second avatar view
            imageViews[1].setVisibility(GONE);
            coverView.findViewById(R.id.barrier1).setVisibility(GONE);
        }

        for (int i = 0; i < maxCount && i < childCount; ++i) {
            Child imagePack = children.get(i);
            if (imagePack.hasBackground) {
                // Unlike the stacked layout, the bucket comes from the full coverSize, not a
                // scaled avatar size.
                imagePack.backgroundResId = getCircleBackground(coverSize);
            }
            imagePack.loadInto(activity, imageViews[i]);
        }
    }

    public void loadCombinedCover(List<Child> children) {
        // Without a live Activity the stored children and current views are left as they were.
        if (activity == null || activity.isDestroyed()) {
            return;
        }

        // Views from an earlier load, including the single-avatar layout, are dropped before the
        // new one is inflated.
        removeAllViews(); // Remove the old views
        this.children.clear();
        // Only references are copied; the Child objects stay shared with the caller and get their
        // backgroundResId written during layout.
        this.children.addAll(children);

        if (isFlatMode()) {
            layoutFlatCover();
        } else {
            layoutStackedCover();
        }
    }

    public void loadAvatar(@NonNull Child child, @DrawableRes int presenceIndicatorResId) {
        if (activity == null || activity.isDestroyed()) {
            return;
        }

        children.clear();
        children.add(child);

        Context context = getContext();
        TextView nameText = findViewById(R.id.name);
        ImageView avatarImage = findViewById(R.id.avatar);
        ImageView presenceIndicator = findViewById(R.id.presence_indicator);

        // The views are reused when all three are already present, as after an earlier loadAvatar;
        // if any is missing the view is cleared and the presence layout inflated.
        if (nameText == null || avatarImage == null || presenceIndicator == null) {
            // Refill the layout
            removeAllViews();
            // With attachToRoot true the returned root is this view, so the lookups below search
            // the whole new tree.
            View avatarView = LayoutInflater.from(context).inflate(R.layout.mep_avatar_presence, this, true);
            nameText = avatarView.findViewById(R.id.name);
            avatarImage = avatarView.findViewById(R.id.avatar);
            presenceIndicator = avatarView.findViewById(R.id.presence_indicator);
        }

        if (child.hasBackground) {
            child.backgroundResId = getCircleBackground(coverSize);
        }

        // An image wins over text, so a Child with both shows only the avatar; with neither, both
        // views are hidden.
        if (child.hasImage()) {
            avatarImage.setVisibility(VISIBLE);
            nameText.setVisibility(GONE);
            child.loadInto(activity, avatarImage);
        } else if (child.hasText()) {
            avatarImage.setVisibility(GONE);
            nameText.setVisibility(VISIBLE);
            // Text is a third of coverSize in sp, e.g. 48 gives 16sp; the circle background goes
            // on the label itself since no ImageView is loaded.
            nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, coverSize * 1.0f / 3);
            nameText.setText(child.text);
            if (child.hasBackground) {
                nameText.setBackgroundResource(child.backgroundResId);
            }
        } else {
            avatarImage.setVisibility(GONE);
            nameText.setVisibility(GONE);
        }

        // A resource id of 0 hides any indicator left from an earlier call.
        if (presenceIndicatorResId != 0) {
            presenceIndicator.setVisibility(VISIBLE);
            presenceIndicator.setImageResource(presenceIndicatorResId);
        } else {
            presenceIndicator.setVisibility(GONE);
        }
    }

    /**
     * Fills a single Child in place; build returns that same instance each time, so setters called
     * after build still change it.
     */
    public static class ChildBuilder {

        private final Child child = new Child();

        public ChildBuilder setText(String text) {
            child.text = text;
            return this;
        }

        public ChildBuilder setImageFile(File imageFile) {
            child.imageFile = imageFile;
            return this;
        }

        public ChildBuilder setImageDrawable(Drawable resource) {
            child.imageDrawable = resource;
            return this;
        }

        public ChildBuilder setImageResource(@DrawableRes int resId) {
            child.imageResId = resId;
            return this;
        }

        public ChildBuilder setHasBackground(boolean hasBackground) {
            child.hasBackground = hasBackground;
            return this;
        }

        public Child build() {
            return child;
        }
    }

    /**
     * One avatar: an optional image from one of three sources, optional text, and whether to draw
     * a circle background, which defaults to true; backgroundResId is set by MXCoverView, not by
     * the builder.
     */
    public static class Child {
        private String text;

        @DrawableRes
        private int imageResId = 0;
        private File imageFile;
        private Drawable imageDrawable;

        @DrawableRes
        private int backgroundResId = 0;
        private boolean hasBackground = true;

        private Child() {

        }

        private boolean hasImage() {
            return imageFile != null || imageResId != 0 || imageDrawable != null;
        }

        private boolean hasText() {
            return !TextUtils.isEmpty(text);
        }

        void loadInto(Activity activity, ImageView imageView) {
            // Glide.with rejects a destroyed Activity, so the check is repeated for callers that
            // reach loadInto directly.
            if (activity == null || activity.isDestroyed()) {
                return;
            }

            // An id of 0 is skipped, so a Child not yet passed through a layout leaves the
            // ImageView's background unchanged.
            if (hasBackground && backgroundResId != 0) {
                imageView.setBackgroundResource(backgroundResId);
            }

            // Sources are tried as file, then resource, then drawable; only the first present one
            // loads, and with none the ImageView keeps its previous image.
            if (imageFile != null) { // Use local file as cover
                Glide.with(activity)
                        .load(imageFile) // It can handle a file internally
                        .apply(circleCropOptions)
                        .into(imageView);
            } else if (imageResId != 0) { // Use local resource as cover
                Glide.with(activity)
                        .load(imageResId)
                        .apply(circleCropOptions)
                        .into(imageView);
            } else if (imageDrawable != null) { // Use drawable as cover
                Glide.with(activity)
                        .load(imageDrawable)
                        .apply(circleCropOptions)
                        .into(imageView);
            }
        }
    }
}
