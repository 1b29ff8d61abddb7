/*
 * Shows a page image scaled to cover this view, shifted so a given page position is on screen,
 * with a PositionView marker placed on that point. The file overload decodes a bitmap and
 * delegates to the bitmap overload. The bitmap overload clears earlier children, maps the page
 * coordinates into scaled image pixels, picks offsets that keep the marker in view, and applies
 * them through an image matrix. It reads getWidth and getHeight, so it relies on the view having
 * been laid out; before that, both are 0.
 */
package com.belrazo.binder.ui.annotation.pageview.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.annotation.StyleRes;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belrazo.binder.ui.annotation.util.GraphicsUtil;
import com.belrazo.util.Log;

public class PositionCommentPreview extends FrameLayout {

    private static final String TAG = PositionCommentPreview.class.getSimpleName();

    public PositionCommentPreview(@NonNull Context context) {
        super(context);
    }

    public PositionCommentPreview(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PositionCommentPreview(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public PositionCommentPreview(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void showPositionComment(String imageFile, int viewerType, int pageHeight, int pageWidth, int x, int y, long rotate) {
        // decodeFile returns null for a missing or undecodable file, and the bitmap overload then
        // logs a warning and returns without changing the view.
        Bitmap bitmap = BitmapFactory.decodeFile(imageFile);
        showPositionComment(bitmap, viewerType, pageHeight, pageWidth, x, y, rotate);
    }

    public void showPositionComment(Bitmap bitmap, int viewerType, int pageHeight, int pageWidth, int x, int y, long rotate) {
        if (bitmap == null) {
            Log.w(TAG, "showPositionComment: no bitmap!");
            return;
        }
        removeAllViews();
        // When rotate is a multiple of 180, such as 0 or 180, the page width and height are
        // swapped before the coordinates are mapped.
        if (rotate % 180 == 0) {
            int temp = pageHeight;
            pageHeight = pageWidth;
            pageWidth = temp;
        }
        int originImageWidth = bitmap.getWidth();
        int originImageHeight = bitmap.getHeight();
        int layoutWidth = getWidth();
        int layoutHeight = getHeight();

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        ImageView iv = new ImageView(getContext());
        addView(iv, layoutParams);
        iv.setImageBitmap(bitmap);
        iv.setScaleType(ImageView.ScaleType.MATRIX);
        // Taking the larger ratio makes the image cover the whole view, overflowing in one
        // direction. A 400x300 view and a 200x100 image give ratios 2 and 3, so the scale is 3 and
        // the image is 600x300.
        float scaleRatio = Math.max((float) layoutWidth / (float) originImageWidth, (float) layoutHeight / (float) originImageHeight);
        // The position is first taken as a fraction of the page and then scaled to image pixels.
        // With x = 50, a page width of 100 and a scaled width of 600, commentX is 300.
        int commentX = (int) ((float) x / (float) pageWidth * (scaleRatio * (float) originImageWidth));
        int commentY = (int) ((float) y / (float) pageHeight * (scaleRatio * (float) originImageHeight));

        int imageOffsetX = 0;
        // The image is shifted only when it is more than 1 px wider than the view and the point
        // lies past the view's centre, and the shift then centres the point. From the example
        // above, 300 - 200 gives an offset of 100.
        if (scaleRatio * (float) originImageWidth > layoutWidth + 1) {
            if (commentX > layoutWidth / 2) {
                imageOffsetX = commentX - layoutWidth / 2;
            }
        }
        // The offset is clamped so the image's right edge never moves inside the view. With
        // commentX 550, the offset 350 becomes 600 - 400 = 200.
        if (imageOffsetX + layoutWidth > (scaleRatio * (float) originImageWidth)) {
            imageOffsetX = (int) ((scaleRatio * (float) originImageWidth) - (float) layoutWidth);
        }

        int imageOffsetY = 0;
        if (scaleRatio * (float) originImageHeight > layoutHeight + 1) {
            if (commentY > layoutHeight / 2) {
                imageOffsetY = commentY - layoutHeight / 2;
            }
        }
        if (imageOffsetY + layoutHeight > (scaleRatio * (float) originImageHeight)) {
            imageOffsetY = (int) ((scaleRatio * (float) originImageHeight) - (float) layoutHeight);
        }

        // The marker box is 44 dp square, and its top-left corner is set so that its centre sits
        // on the mapped point.
        int commentSize = GraphicsUtil.dip2px(getContext(), 44);

        int commentXOfCommentSize = commentX - imageOffsetX - commentSize / 2;
        int commentYOfCommentSize = commentY - imageOffsetY - commentSize / 2;
        // If the marker would cross the right or bottom edge, the image is shifted further and the
        // marker is pinned against that edge. This can override the clamp applied earlier.
        if (commentXOfCommentSize + commentSize > layoutWidth) {
            imageOffsetX = commentX + commentSize / 2 - layoutWidth;
            commentXOfCommentSize = layoutWidth - commentSize;
        }
        if (commentYOfCommentSize + commentSize > layoutHeight) {
            imageOffsetY = commentY + commentSize / 2 - layoutHeight;
            commentYOfCommentSize = layoutHeight - commentSize;
        }

        // postTranslate applies after the scale, so the offsets are in scaled image pixels, which
        // matches how they were computed.
        Matrix matrix = new Matrix();
        matrix.setScale(scaleRatio, scaleRatio);
        matrix.postTranslate(-imageOffsetX, -imageOffsetY);

        PositionView commentView = new PositionView(getContext(), viewerType, false);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The margins place the marker's top-left corner at the position computed relative to the
        // visible part of the image.
        params.leftMargin = commentXOfCommentSize;
        params.topMargin = commentYOfCommentSize;
        addView(commentView, params);
        iv.setImageMatrix(matrix);
    }
}
