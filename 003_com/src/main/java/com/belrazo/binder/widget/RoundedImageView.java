/*
 * An image view whose image, and optionally its background, are wrapped in RoundedDrawable so they
 * draw with a corner radius, border width, border colors and an oval shape read from XML
 * attributes or set later. Each image setter wraps the incoming bitmap or drawable and pushes the
 * current style through applyStyle, and each style setter updates its field and forwards the new
 * value to whichever held drawables are RoundedDrawable. The requested scale type is kept in
 * mScaleType and given to the drawables, while ImageView itself is told FIT_XY for every type but
 * MATRIX, so scaling happens inside the drawable.
 */
package com.belrazo.binder.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.belrazo.binder.R;
import com.belrazo.binder.image.RecyclingImageView;

public class RoundedImageView extends RecyclingImageView {

    /**
     * When true, backgrounds passed to setBackgroundDrawable are wrapped and styled like the
     * image, and background style changes are forwarded; when false, backgrounds are stored as
     * given.
     */
    private boolean roundBackground = false;

    private boolean oval = false;

    private int cornerRadius = 0;
    private int borderWidth = 0;

    /**
     * The drawable last handed to ImageView: a RoundedDrawable wrapper or whatever fromDrawable
     * returned, or null once the image is cleared.
     */
    private Drawable mDrawable;
    private Drawable mBackgroundDrawable;

    /**
     * Opaque black is the default border color; the same default is used when the XML attribute is
     * absent or null colors are set.
     */
    private ColorStateList mBorderColors = ColorStateList.valueOf(0xFF000000);

    private ScaleType mScaleType;

    /**
     * Indexed by the integer value of android:scaleType, so the order must match that attribute's
     * enum, from matrix at 0 to centerInside at 7.
     */
    private static final ScaleType[] sScaleTypeArray = {
            ScaleType.MATRIX,
            ScaleType.FIT_XY,
            ScaleType.FIT_START,
            ScaleType.FIT_CENTER,
            ScaleType.FIT_END,
            ScaleType.CENTER,
            ScaleType.CENTER_CROP,
            ScaleType.CENTER_INSIDE
    };

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0 /* defStyle */);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView, defStyle, 0);

        int index = array.getInt(R.styleable.RoundedImageView_android_scaleType, -1);
        if (index >= 0) {
            setScaleType(sScaleTypeArray[index]);
        }

        // -1 marks an absent attribute; both values are clamped to 0 below, so a missing radius or
        // border means none.
        cornerRadius = array.getDimensionPixelSize(R.styleable.RoundedImageView_corner_radius, -1);
        borderWidth = array.getDimensionPixelSize(R.styleable.RoundedImageView_border_width, -1);

        if (cornerRadius < 0) {
            cornerRadius = 0;
        }
        if (borderWidth < 0) {
            borderWidth = 0;
        }

        mBorderColors = array.getColorStateList(R.styleable.RoundedImageView_border_color);
        if (mBorderColors == null) {
            mBorderColors = ColorStateList.valueOf(0xFF000000);
        }

        roundBackground = array.getBoolean(R.styleable.RoundedImageView_round_background, false);
        oval = array.getBoolean(R.styleable.RoundedImageView_is_oval, false);

        // Any image set through the overridden setters during super(...) ran before this class's
        // field initializers and attribute reads, so it was built with zero radius and border; it
        // is restyled here with the values just read.
        if (mDrawable instanceof RoundedDrawable) {
            applyStyle((RoundedDrawable) mDrawable);
        }

        if (roundBackground) {
            // A background stored raw during super(...) is wrapped now that roundBackground is
            // known, and a wrapped one is restyled, so it ends up styled whenever fromDrawable
            // returns a RoundedDrawable.
            if (!(mBackgroundDrawable instanceof RoundedDrawable)) {
                setBackgroundDrawable(mBackgroundDrawable);
            }
            if (mBackgroundDrawable instanceof RoundedDrawable) {
                applyStyle((RoundedDrawable) mBackgroundDrawable);
            }
        }

        array.recycle();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Redraws on every drawable state change so that state-dependent appearance, such as a
        // border ColorStateList, is drawn again.
        invalidate();
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        if (scaleType == null) {
            throw new NullPointerException();
        }

        // Setting the current type again does nothing.
        if (mScaleType != scaleType) {
            mScaleType = scaleType;

            // Example: CENTER_CROP makes ImageView use FIT_XY so the drawable fills the view's
            // bounds, while the drawables below receive CENTER_CROP and crop themselves; MATRIX is
            // passed through to ImageView unchanged.
            switch (scaleType) {
                case CENTER:
                case CENTER_CROP:
                case CENTER_INSIDE:
                case FIT_CENTER:
                case FIT_START:
                case FIT_END:
                case FIT_XY:
                    super.setScaleType(ScaleType.FIT_XY);
                    break;
                default:
                    super.setScaleType(scaleType);
                    break;
            }

            if (mDrawable instanceof RoundedDrawable && ((RoundedDrawable) mDrawable).getScaleType() != scaleType) {
                ((RoundedDrawable) mDrawable).setScaleType(scaleType);
            }
            if (mBackgroundDrawable instanceof RoundedDrawable && ((RoundedDrawable) mBackgroundDrawable).getScaleType() != scaleType) {
                ((RoundedDrawable) mBackgroundDrawable).setScaleType(scaleType);
            }

            setWillNotCacheDrawing(true);
            requestLayout();
            invalidate();
        }
    }

    /**
     * Returns the requested type, not the FIT_XY that ImageView may be holding.
     */
    public ScaleType getScaleType() {
        return mScaleType;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        if (drawable != null) {
            // fromDrawable may return something other than a RoundedDrawable, so only wrapped
            // results get the style; either way the result is what ImageView displays.
            mDrawable = RoundedDrawable.fromDrawable(drawable, cornerRadius, borderWidth, mBorderColors, oval);
            if (mDrawable instanceof RoundedDrawable) {
                applyStyle((RoundedDrawable) mDrawable);
            }
        } else {
            mDrawable = null;
        }

        super.setImageDrawable(mDrawable);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            mDrawable = new RoundedDrawable(bitmap, cornerRadius, borderWidth, mBorderColors, oval);
            if (mDrawable instanceof RoundedDrawable) {
                applyStyle((RoundedDrawable) mDrawable);
            }
        } else {
            mDrawable = null;
        }

        super.setImageDrawable(mDrawable);
    }

    @Override
    public void setBackground(Drawable background) {
        // Routes the newer API through setBackgroundDrawable so both paths wrap the background the
        // same way.
        setBackgroundDrawable(background);
    }

    /**
     * Pushes every current style field onto one drawable; called after each wrap so a new drawable
     * never misses a setting.
     */
    private void applyStyle(RoundedDrawable drawable) {
        drawable.setScaleType(mScaleType);
        drawable.setCornerRadius(cornerRadius);
        drawable.setBorderWidth(borderWidth);
        drawable.setBorderColors(mBorderColors);
        drawable.setOval(oval);
    }

    @Deprecated
    @Override
    public void setBackgroundDrawable(Drawable background) {
        if (roundBackground && background != null) {
            mBackgroundDrawable = RoundedDrawable.fromDrawable(background, cornerRadius, borderWidth, mBorderColors, oval);
            if (mBackgroundDrawable instanceof RoundedDrawable) {
                applyStyle((RoundedDrawable) mBackgroundDrawable);
            }
        } else {
            mBackgroundDrawable = background;
        }

        super.setBackgroundDrawable(mBackgroundDrawable);
    }

    public int getCornerRadius() {
        return cornerRadius;
    }

    public int getBorder() {
        return borderWidth;
    }

    public int getBorderColor() {
        // Gives only the state list's default color, not its state-specific ones.
        return mBorderColors.getDefaultColor();
    }

    public ColorStateList getBorderColors() {
        return mBorderColors;
    }

    public void setCornerRadius(int radius) {
        if (this.cornerRadius == radius) {
            return;
        }

        this.cornerRadius = radius;

        if (mDrawable instanceof RoundedDrawable) {
            ((RoundedDrawable) mDrawable).setCornerRadius(radius);
        }

        // The background follows style changes only while roundBackground is on.
        if (roundBackground && mBackgroundDrawable instanceof RoundedDrawable) {
            ((RoundedDrawable) mBackgroundDrawable).setCornerRadius(radius);
        }
    }

    public void setBorderWidth(int width) {
        if (this.borderWidth == width)
            return;

        this.borderWidth = width;

        if (mDrawable instanceof RoundedDrawable) {
            ((RoundedDrawable) mDrawable).setBorderWidth(width);
        }

        if (roundBackground && mBackgroundDrawable instanceof RoundedDrawable) {
            ((RoundedDrawable) mBackgroundDrawable).setBorderWidth(width);
        }

        invalidate();
    }

    public void setBorderColor(int color) {
        setBorderColors(ColorStateList.valueOf(color));
    }

    public void setBorderColors(ColorStateList colors) {
        if (mBorderColors.equals(colors)) {
            return;
        }

        mBorderColors = (colors != null) ? colors : ColorStateList.valueOf(0xFF000000);

        if (mDrawable instanceof RoundedDrawable) {
            ((RoundedDrawable) mDrawable).setBorderColors(colors);
        }

        if (roundBackground && mBackgroundDrawable instanceof RoundedDrawable) {
            ((RoundedDrawable) mBackgroundDrawable).setBorderColors(colors);
        }

        // A border color is invisible at zero width, so a redraw is requested only when a border
        // is drawn.
        if (borderWidth > 0) {
            invalidate();
        }
    }

    public void setOval(boolean oval) {
        this.oval = oval;

        if (mDrawable instanceof RoundedDrawable) {
            ((RoundedDrawable) mDrawable).setOval(oval);
        }

        if (roundBackground && mBackgroundDrawable instanceof RoundedDrawable) {
            ((RoundedDrawable) mBackgroundDrawable).setOval(oval);
        }

        invalidate();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        // ImageView loads the resource itself; re-passing the drawable it now holds through
        // setImageDrawable wraps and styles it like any other image.
        setImageDrawable(getDrawable());
    }

    public void setRoundBackground(boolean roundBackground) {
        if (this.roundBackground == roundBackground)
            return;

        this.roundBackground = roundBackground;

        // Turning rounding on wraps a raw background or restyles a wrapped one; turning it off
        // keeps any wrapper but zeroes its border and radius rather than unwrapping it.
        if (roundBackground) {
            if (mBackgroundDrawable instanceof RoundedDrawable) {
                applyStyle((RoundedDrawable) mBackgroundDrawable);
            } else {
                setBackgroundDrawable(mBackgroundDrawable);
            }
        } else {
            if (mBackgroundDrawable instanceof RoundedDrawable) {
                ((RoundedDrawable) mBackgroundDrawable).setBorderWidth(0);
                ((RoundedDrawable) mBackgroundDrawable).setCornerRadius(0);
            }
        }

        invalidate();
    }
}
