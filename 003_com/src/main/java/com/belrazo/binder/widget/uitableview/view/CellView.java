/*
 * Abstract cell view that forwards taps as selection callbacks and manages an optional accessory
 * image. The constructor registers the view as its own click listener, so each click reaches the
 * CellClickListener with the current indexPath. initViews finds the accessory by id, calls
 * setupViews, and posts a task that widens the accessory's touch area. The accessory setters
 * choose an image or hide the view. setInternalAccessoryListener routes accessory clicks and long
 * clicks to a CellAccessoryListener.
 */
package com.belrazo.binder.widget.uitableview.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.ImageView;

import com.belrazo.binder.R;
import com.belrazo.binder.widget.uitableview.a.CellAccessoryListener;
import com.belrazo.binder.widget.uitableview.b.CellClickListener;
import com.belrazo.binder.widget.uitableview.c.AccessoryType;
import com.belrazo.binder.widget.uitableview.c.CellItem;

public abstract class CellView extends SpotAdjuster implements View.OnClickListener {

    protected CellClickListener cellClickListener;
    protected ImageView accessoryView;

    public CellView(Context context, CellItem ip) {
        super(context, ip);

        // A subclass that overrides onClick receives these row taps instead, and a later
        // setOnClickListener call replaces this registration.
        super.setOnClickListener(this);
    }

    /**
     * Register a callback to be invoked when this view is clicked.
     *
     * @param l The callback that will run
     */
    public void setOnCellClickListener(CellClickListener l) {
        this.cellClickListener = l;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // With no listener set, row clicks do nothing.
        if (cellClickListener != null)
            cellClickListener.onCellSelect(v, indexPath);
    }

    /**
     * Bind the views.
     */
    @Override
    protected void initViews() {
        // This is null when the layout has no view with this id; the hit-area step and
        // setInternalAccessoryListener check for that.
        this.accessoryView = (ImageView) findViewById(R.id.accessory);
        setupViews();

        // Increase accessory view hit area
        if (accessoryView != null) {
            // Posting delays reading the hit rect until the queued task runs. Then 30 pixels are
            // added on each side, so a 48x48 accessory at left 300, top 10 gets a delegate rect
            // from (270, -20) to (378, 88).
            this.post(expandHitArea(this, accessoryView, 30, 30, 30, 30));
        }

    }

    public void setAccessory(AccessoryType type) {
        showAccessory(accessoryView, type);
    }

    /**
     * Shows the image of the accessory type, or hides the view for NONE (CellView and TableCell).
     */
    static void showAccessory(ImageView accessoryView, AccessoryType type) {
        if (type == AccessoryType.NONE) {
            accessoryView.setVisibility(View.GONE);
        } else {
            accessoryView.setVisibility(View.VISIBLE);
            // Only DISCLOSURE and CHECKMARK reach this switch, and the view is already visible;
            // each case picks its drawable.
            switch (type) {
                case DISCLOSURE:
                    accessoryView.setImageResource(R.drawable.accessory_disclosure);
                    break;
                case CHECKMARK:
                    accessoryView.setImageResource(R.drawable.acessory_checkmark);
                    break;
            }
        }
    }

    /**
     * A null drawable hides the accessory rather than showing an empty image.
     */
    public void setAccessory(Drawable drawable) {
        if (drawable == null) {
            accessoryView.setVisibility(View.GONE);
        } else {
            accessoryView.setVisibility(View.VISIBLE);
            accessoryView.setImageDrawable(drawable);
        }
    }

    /**
     * Resource id 0 is taken as "no image" and hides the view.
     */
    public void setAccessory(int resId) {
        if (resId == 0) {
            accessoryView.setVisibility(View.GONE);
        } else {
            accessoryView.setVisibility(View.VISIBLE);
            accessoryView.setImageResource(resId);
        }
    }

    /**
     * Register a callback to be invoked when the accessory view is clicked or long clicked.
     *
     * @param listener The callback that will run
     */
    @Override
    public void setInternalAccessoryListener(final CellAccessoryListener listener) {
        // Handle the internal accessory item click action
        if (listener != null && accessoryView != null) {
            accessoryView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // indexPath is read when the click happens, so the callback sees the index
                    // from the latest setIndexPath, not the one at registration.
                    listener.onAccessoryClick(v, indexPath);
                }
            });
            accessoryView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The listener's return value decides whether the long click is consumed.
                    return listener.onAccessoryLongClick(v, indexPath);
                }
            });
        }

        // The field is stored even when the listener is null or there is no accessory view.
        // Passing null clears the field but leaves any listeners already attached to the
        // accessory.
        this.accessoryListener = listener;
    }

    @Override
    public void setIndexPath(CellItem ip) {
        super.setIndexPath(ip);

        // Indentation is reapplied on every index change, using the current indentLevel and
        // indentPadding.
        applyIndent(indentLevel, indentPadding);
    }

    /**
     * Expand the hit area of the specified view
     */
    protected static Runnable expandHitArea(final View parent, final View child, final int top, final int bottom,
                                            final int left, final int right) {
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                Rect rect = new Rect();
                child.getHitRect(rect);

                // Math.max(0, …) ignores negative amounts, so the touch area can only grow.
                rect.top -= Math.max(0, top);
                rect.bottom += Math.max(0, bottom);
                rect.left -= Math.max(0, left);
                rect.right += Math.max(0, right);

                // A parent holds one TouchDelegate, so this replaces any delegate set on it
                // before.
                TouchDelegate touchArea = new TouchDelegate(rect, child);
                parent.setTouchDelegate(touchArea);
            }
        };
        return r;
    }

}
