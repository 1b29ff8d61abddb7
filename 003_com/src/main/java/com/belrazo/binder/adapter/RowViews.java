/*
 * Inflates settings rows from row_cell_menu and styles them by position. Top and bottom rows get
 * top or bottom padding with the matching input drawable, and single and spaced rows get the
 * single drawable. Plain and no-background rows get no input drawable. Each such factory ends with
 * initViewHolder, and the bindRow overloads read that RowViewHolder tag to fill in text, colours,
 * icons and disclosure state from a RowItem or a SettingItem. The header row is inflated from its
 * own layout and bound by a direct lookup.
 */
package com.belrazo.binder.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belrazo.binder.R;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.belrazo.binder.util.UriUtils;
import com.belrazo.binder.widget.MoxIconView;

/**
 * Row type values are used by RowItemAdapter. 2 is unassigned and is drawn as a plain row.
 *
 * Factories and binders for settings rows. Every row inflated from row_cell_menu gets a
 * RowViewHolder in its tag; the header row gets none.
 */
public class RowViews {
    /**
     * These values are matched in RowItemAdapter's switches and must stay below its view type
     * count of 5.
     */
    public final static int TOP_ROW_TYPE = 0;
    public final static int BOTTOM_ROW_TYPE = 1;
    public final static int FORM_ROW_TYPE = 3;
    public final static int SPACED_ROW_TYPE = 4;

    public static class ViewHolder {
        public View root;
        public TextView title;
        public TextView subtitle;

        public void setSubtitle(CharSequence text) {
            if(this.subtitle != null) {
                this.subtitle.setText(text);
                // 0x21, 0x3f, 0x7d is the same 33, 63, 125 colour that
                // RowViewHolder.setProvidedValue uses.
                this.subtitle.setTextColor(Color.rgb(0x21, 0x3f, 0x7d));
            }
        }
    };

    /**
     * padding is a dimension resource id, not a pixel value; 0 selects row_cell_padding. Only left
     * and right are changed, so the top or bottom padding set by the factory survives.
     */
    private static void applyPadding(Context context, View view, int padding) {
        int hmargin = context.getResources().getDimensionPixelSize(R.dimen.row_cell_padding);
        if (padding != 0) {
            hmargin = context.getResources().getDimensionPixelSize(padding);
        }
        int bottom = view.getPaddingBottom();
        view.setPadding(hmargin, view.getPaddingTop(), hmargin, bottom);
    }

    /**
     * vh must be the RowViewHolder from initViewHolder. The title set in the first branch is
     * overwritten below by either the count or the title again.
     */
    public static void bindRow(View view, RowViewHolder vh, RowItem item, boolean compact) {
        applyPadding(view.getContext(), view, item.getIndent());
        if(item.getTitle() != null) {
            vh.title.setText(item.getTitle());

            View root = vh.disclosure;

            // set background to null in compact mode.
            if(compact) {
                // Runs after applyPadding, so in compact mode all padding ends up 0.
                view.setBackgroundDrawable(null);
                view.setPadding(0, 0, 0, 0);
            }

            if(item.isVisible()) {
                root.setVisibility(View.VISIBLE);
            } else {
                root.setVisibility(View.GONE);
            }

        }

        vh.title.setTextColor(Color.rgb(0, 0, 0));

        // A non-zero count replaces the title: count 3 shows "3".
        if(item.getCount() != 0) {
            vh.title.setText(String.valueOf(item.getCount()));
        } else {
            vh.title.setText(item.getTitle());
        }

        if(item.getSubtitle() != null) {
            vh.setProvidedValue(item.getSubtitle());
        }

        // This final step decides the disclosure state: a hidden item ends INVISIBLE, keeping its
        // space, even where the title branch set GONE.
        if(!item.isVisible()) {
            vh.disclosure.setVisibility(View.INVISIBLE);
        } else {
            vh.disclosure.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The vertical padding goes to the bottom here, the reverse of createRow, and input_bottom is
     * set on the inner layout rather than the root.
     */
    public static View createBottomRow(Context context) {
        View ret = LayoutInflater.from(context).inflate(R.layout.row_cell_menu, null);
        View layout = ret.findViewById(R.id.layout_row_cell_menu);
        applyBottomPadding(context, ret);
        layout.setBackgroundResource(R.drawable.input_bottom);
        initViewHolder(ret);
        return ret;
    }

    /**
     * The 20 pixel top and bottom margins are raw pixels, not scaled for screen density.
     */
    public static View createSpacedRow(Context context) {
        View row = createRow(context, true);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        flp.setMargins(0, 20, 0, 20);
        row.setLayoutParams(flp);
        return row;
    }

    public static View createTopRow(Context context) {
        return createRow(context, false);
    }

    /**
     * single chooses input_single over input_top; either way the top padding is
     * row_cell_top_padding and the bottom is 0.
     */
    protected static View createRow(Context context, boolean single) {
        View ret = LayoutInflater.from(context).inflate(R.layout.row_cell_menu, null);
        View layout = ret.findViewById(R.id.layout_row_cell_menu);
        int horizontalPadding = context.getResources().getDimensionPixelSize(R.dimen.row_cell_padding);
        ret.setPadding(horizontalPadding, context.getResources().getDimensionPixelSize(R.dimen.row_cell_top_padding), horizontalPadding, 0);
        if (single) {
            layout.setBackgroundResource(R.drawable.input_single);
        } else {
            layout.setBackgroundResource(R.drawable.input_top);
        }
        initViewHolder(ret);
        return ret;
    }

    /**
     * Keeps the layout's own background and sets vertical padding to 0.
     */
    public static View createPlainRow(Context context) {
        View ret = LayoutInflater.from(context).inflate(R.layout.row_cell_menu, null);
        int horizontalPadding = context.getResources().getDimensionPixelSize(R.dimen.row_cell_padding);
        ret.setPadding(horizontalPadding, 0, horizontalPadding, 0);
        initViewHolder(ret);
        return ret;
    }

    private static void bindViewHolder(View view) {
        ViewHolder holder = new ViewHolder();
        holder.title = (TextView) view.findViewById(R.id.tv_row_simple_text);
        holder.subtitle = (TextView) view.findViewById(R.id.tv_row_provided_value);
        holder.root = view.findViewById(R.id.iv_disclosure_row_simple_text);

        view.setTag(holder);
    }

    /**
     * Any field is null when the inflated layout lacks its id; the setters check for that.
     */
    public static class RowViewHolder {
        public View disclosure;
        public MoxIconView icon;
        public ImageView leftIndicator;
        public ImageView providedIcon;
        public TextView providedValue;
        public TextView subtitle;
        public TextView title;

        /**
         * Non-null text is shown in the dark blue; null hides the view entirely (GONE).
         */
        public void setProvidedValue(CharSequence text) {
            if (this.providedValue != null) {
                if (text != null) {
                    this.providedValue.setText(text);
                    this.providedValue.setTextColor(Color.rgb(33, 63, 125));
                    this.providedValue.setVisibility(View.VISIBLE);
                    return;
                }
                this.providedValue.setVisibility(View.GONE);
            }
        }

        /**
         * Loads the image as a square of row_cell_icon_height pixels; a null text leaves the icon
         * as it was rather than hiding it.
         */
        public void setIconUri(CharSequence text) {
            if (this.icon != null && text != null) {
                int px = this.icon.getContext().getResources().getDimensionPixelSize(R.dimen.row_cell_icon_height);
                this.icon.loadImage(UriUtils.toUri(text.toString()), px, px);
                this.icon.setVisibility(View.VISIBLE);
            }
        }

        public void setIconResource(int resId) {
            if (this.icon != null) {
                this.icon.setImageResource(resId);
            }
        }

        public void setIconVisible(boolean visible) {
            if (this.icon != null) {
                this.icon.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }

        public void setSubtitle(CharSequence text) {
            if (this.subtitle != null) {
                if (text != null) {
                    this.subtitle.setText(text);
                    this.subtitle.setVisibility(View.VISIBLE);
                    return;
                }
                this.subtitle.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Header rows carry no holder, so the title view is looked up on each bind.
     */
    public static void bindHeader(View row, SettingItem item) {
        ((TextView) row.findViewById(R.id.tv_header_title)).setText(item.hint);
    }

    /**
     * The title and disclosure are set twice. The second pass, which also applies the item's
     * background resource when non-zero, decides how the row ends up.
     */
    public static void bindRow(View row, RowViewHolder holder, SettingItem item, boolean compact) {
        applyPadding(row.getContext(), row, item.getIndent());
        if (item.getTitle() != null) {
            holder.title.setText(item.getTitle());
            View disclosure = holder.disclosure;
            if (item.isVisible()) {
                if (item.getBackgroundRes() != 0) {
                    disclosure.setBackgroundResource(item.getBackgroundRes());
                }
                disclosure.setVisibility(View.VISIBLE);
            } else {
                disclosure.setVisibility(View.GONE);
            }
        }
        if (item.getTextColor() != 0) {
            holder.title.setTextColor(item.getTextColor());
        } else {
            // -16777216 is 0xFF000000, opaque black, used when the item's text colour is 0.
            holder.title.setTextColor(-16777216);
        }
        holder.title.setText(item.getTitle());
        holder.setProvidedValue(item.getSubtitle());
        // 0 and 8 are View.VISIBLE and View.GONE.
        holder.disclosure.setVisibility(item.isVisible() ? 0 : 8);
        if (item.getBackgroundRes() != 0) {
            holder.disclosure.setBackgroundResource(item.getBackgroundRes());
        }
        holder.setSubtitle(item.getSubtitleText());
        if (item.getIconUri() != null) {
            holder.setIconUri(item.getIconUri());
        }
        // Icon source by priority: an icon resource, then the URI, then the fallback resource;
        // with none, the icon is hidden. Example: iconRes 0 with a URI set loads the URI.
        if (item.getIconRes() != 0) {
            holder.setIconResource(item.getIconRes());
            holder.setIconVisible(true);
        } else if (item.getIconUri() != null) {
            holder.setIconUri(item.getIconUri());
        } else if (item.getFallbackIconRes() != 0) {
            holder.setIconResource(item.getFallbackIconRes());
            holder.setIconVisible(true);
        } else {
            holder.setIconVisible(false);
        }
        if (holder.icon != null) {
            if (item.framed) {
                holder.icon.setBackgroundResource(R.drawable.image_frame);
            } else {
                holder.icon.setBackgroundDrawable(null);
            }
        }
        // Without a fixed size the icon gets square RelativeLayout parameters of
        // row_cell_icon_height pixels.
        if (!item.isFixedIconSize()) {
            int px = holder.icon.getContext().getResources().getDimensionPixelSize(R.dimen.row_cell_icon_height);
            holder.icon.setLayoutParams(new RelativeLayout.LayoutParams(px, px));
        }
        // A zero provided icon resource hides that view and ends binding; otherwise the resource
        // becomes its background.
        if (item.getProvidedIconRes() == 0) {
            holder.providedIcon.setVisibility(View.GONE);
            return;
        }
        holder.providedIcon.setVisibility(View.VISIBLE);
        holder.providedIcon.setBackgroundResource(item.getProvidedIconRes());
    }

    private static void applyBottomPadding(Context context, View ret) {
        int horizontalPadding = context.getResources().getDimensionPixelSize(R.dimen.row_cell_padding);
        ret.setPadding(horizontalPadding, 0, horizontalPadding, context.getResources().getDimensionPixelSize(R.dimen.row_cell_top_padding));
    }

    public static View createSingleRow(Context context) {
        return createRow(context, true);
    }

    /**
     * Returns the header layout with no holder tag; bind it with bindHeader.
     */
    public static View createHeaderRow(Context context) {
        return LayoutInflater.from(context).inflate(R.layout.row_cell_header, null);
    }

    /**
     * Removes all padding and clears the inner layout's background with resource 0.
     */
    public static View createNoBackgroundRow(Context context) {
        View ret = LayoutInflater.from(context).inflate(R.layout.row_cell_menu, null);
        ret.setPadding(0, 0, 0, 0);
        ret.findViewById(R.id.layout_row_cell_menu).setBackgroundResource(0);
        initViewHolder(ret);
        return ret;
    }

    /**
     * Looks up the child views once per inflated row so binders avoid repeated findViewById.
     * bindRow casts the tag, so every factory that inflates row_cell_menu calls this last.
     */
    public static void initViewHolder(View row) {
        RowViewHolder holder = new RowViewHolder();
        holder.title = (TextView) row.findViewById(R.id.tv_row_label);
        holder.providedValue = (TextView) row.findViewById(R.id.tv_row_provided_value);
        holder.disclosure = row.findViewById(R.id.iv_disclosure_row_simple_text);
        holder.icon = (MoxIconView) row.findViewById(R.id.iv_icon);
        holder.subtitle = (TextView) row.findViewById(R.id.tv_row_subtitle);
        holder.leftIndicator = (ImageView) row.findViewById(R.id.iv_left_indicator);
        holder.providedIcon = (ImageView) row.findViewById(R.id.iv_provided_icon);
        row.setTag(holder);
    }
}
