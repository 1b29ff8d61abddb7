/*
 * Base for table cells that route taps on the whole cell and on an optional accessory icon to
 * listeners, tagging each event with the cell's IndexPath. The constructor makes the cell its own
 * click listener. Subclasses call initChildViews after inflating their layout; it finds the
 * accessory ImageView and widens its touch area once layout has run. The setAccessory overloads
 * then show or hide that icon, and setInternalAccessoryListener wires its clicks and long clicks
 * to the internal accessory listener.
 */
package com.belrazo.binder.ui.widget.uitableview.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.ImageView;

import com.belrazo.binder.ui.widget.uitableview.adapter.UITableViewInternalAccessoryListener;
import com.belrazo.binder.ui.widget.uitableview.listener.OnCellClickListener;
import com.belrazo.binder.ui.widget.uitableview.model.AccessoryType;
import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;
import com.belrazo.common.framework.R;

public abstract class AbsUITableCellView extends UITableItemView implements View.OnClickListener {
    /**
     * Null when the layout has no R.id.accessory. initChildViews and setInternalAccessoryListener
     * check for that, while the setAccessory overloads use it directly and so need it present.
     */
    protected ImageView accessoryView;
    protected OnCellClickListener onCellClickListener;

    public AbsUITableCellView(Context context, IndexPath indexPath) {
        super(context, indexPath);
        // Calls the superclass setter directly so every tap on the cell body arrives at onClick,
        // which forwards it with the current indexPath.
        super.setOnClickListener(this);
    }

    /**
     * Returns a task that grows child's hit rectangle by each margin and installs it as parent's
     * TouchDelegate; negative margins count as 0. Example: a hit rect with left 100, top 10, right
     * 140 and bottom 50 and all margins 30 becomes 70, -20, 170, 80. A view holds one
     * TouchDelegate, so running this again replaces the previous one.
     */
    protected static Runnable getTouchDelegateAction(final View parent, final View child, final int top, final int bottom, final int left, final int right) {
        return new Runnable() {
            public void run() {
                final Rect rect = new Rect();
                child.getHitRect(rect);
                rect.top -= Math.max(0, top);
                rect.bottom += Math.max(0, bottom);
                rect.left -= Math.max(0, left);
                rect.right += Math.max(0, right);
                final TouchDelegate delegate = new TouchDelegate(rect, child);
                parent.setTouchDelegate(delegate);
            }
        };
    }

    public void setOnCellClickListener(OnCellClickListener listener) {
        this.onCellClickListener = listener;
    }

    public void onClick(View view) {
        if (this.onCellClickListener != null) {
            // indexPath is read at click time, so a later setIndexPath takes effect without
            // registering again.
            this.onCellClickListener.onCellClick(view, super.indexPath);
        }
    }

    /**
     * Subclasses override this and call super first, so the accessory, background and touch area
     * are set up before their own views are looked up.
     */
    protected void initChildViews() {
        this.accessoryView = (ImageView) this.findViewById(R.id.accessory);
        this.setDefaultBackgroundColor();
        if (this.accessoryView != null) {
            // Posted rather than run now because getHitRect only has real bounds after layout. The
            // 30 margins are raw pixels, since TouchDelegate works in pixels.
            post(getTouchDelegateAction(this, this.accessoryView, 30, 30, 30, 30));
        }
    }

    /**
     * NONE hides the icon, and DISCLOSURE and CHECKMARK show it with their drawable. Any other
     * value shows it with whatever image it already had.
     */
    public void setAccessory(AccessoryType type) {
        if (type == AccessoryType.NONE) {
            this.accessoryView.setVisibility(View.GONE);
        } else {
            this.accessoryView.setVisibility(View.VISIBLE);
            switch (type) {
                case DISCLOSURE:
                    this.accessoryView.setImageResource(R.drawable.accessory_disclosure);
                    break;
                case CHECKMARK:
                    this.accessoryView.setImageResource(R.drawable.acessory_checkmark);
                    break;
            }
        }
    }

    /**
     * A null drawable hides the icon instead of clearing it.
     */
    public void setAccessory(Drawable drawable) {
        if (drawable == null) {
            this.accessoryView.setVisibility(View.GONE);
        } else {
            this.accessoryView.setVisibility(View.VISIBLE);
            this.accessoryView.setImageDrawable(drawable);
        }
    }

    /**
     * Resource id 0 hides the icon.
     */
    public void setAccessory(int resId) {
        if (resId == 0) {
            this.accessoryView.setVisibility(View.GONE);
        } else {
            this.accessoryView.setVisibility(View.VISIBLE);
            this.accessoryView.setImageResource(resId);
        }
    }

    /**
     * Both handlers read indexPath when the event fires. If listener or the accessory is null, no
     * handlers are attached and any existing ones stay, but the listener is still stored in the
     * superclass field.
     */
    public void setInternalAccessoryListener(final UITableViewInternalAccessoryListener listener) {
        if (listener != null && this.accessoryView != null) {
            this.accessoryView.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    listener.onCellAccessoryClick(view, indexPath);
                }
            });
            this.accessoryView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The listener's result decides whether the long click is consumed.
                    return listener.onCellAccessoryLongClick(v, indexPath);
                }
            });
        }

        super.internalAccessoryListener = listener;
    }

    /**
     * After each index change the background is set again with the line default and pressed
     * colors.
     */
    public void setIndexPath(IndexPath indexPath) {
        super.setIndexPath(indexPath);
        setBackgroundColor(UITableItemView.colorLineDefault, UITableItemView.colorLinePressed);
    }
}
