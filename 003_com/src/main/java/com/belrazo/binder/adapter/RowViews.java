package com.belrazo.binder.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belrazo.binder.R;

/**
 * Row type values are used by RowItemAdapter. 2 is unassigned and is drawn as a plain row.
 */
public class RowViews {
    public final static int TOP_ROW_TYPE = 0;
    public final static int BOTTOM_ROW_TYPE = 1;
    public final static int FORM_ROW_TYPE = 3;
    public final static int SPACED_ROW_TYPE = 4;

    public static class ViewHolder {
        public View root;
        public TextView title;
        public TextView subtitle;

        /**
         * Does nothing when the layout has no subtitle view.
         */
        public void setSubtitle(CharSequence text) {
            if(this.subtitle != null) {
                this.subtitle.setText(text);
                this.subtitle.setTextColor(Color.rgb(0x21, 0x3f, 0x7d));
            }
        }
    };

    /**
     * padding is a dimension resource id, with 0 meaning row_cell_padding. Only the left and right
     * sides change, so the top and bottom padding set by createTopRow or createBottomRow are kept.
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
     * Compact mode clears the background and all padding, overriding applyPadding, but only when
     * the item has a title.
     */
    public static void bindRow(View view, ViewHolder vh, RowItem item, boolean compact) {
        applyPadding(view.getContext(), view, item.getIndent());
        if(item.getTitle() != null) {
            vh.title.setText(item.getTitle());

            View root = vh.root;

            // set background to null in compact mode.
            if(compact) {
                view.setBackgroundDrawable(null);
                view.setPadding(0, 0, 0, 0);
            }

            if(item.isVisible()) {
                root.setVisibility(View.VISIBLE);
            } else {
                root.setVisibility(View.GONE);
            }

        }

        // Reset on every bind because rows are recycled.
        vh.title.setTextColor(Color.rgb(0, 0, 0));

        if(item.getCount() != 0) {
            vh.title.setText(item.getCount());
        } else {
            vh.title.setText(item.getTitle());
        }

        if(item.getSubtitle() != null) {
            vh.setSubtitle(item.getSubtitle());
        }

        // This last setting decides: a hidden item keeps its space as INVISIBLE.
        if(!item.isVisible()) {
            vh.root.setVisibility(View.INVISIBLE);
        } else {
            vh.root.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Side and bottom padding only, no top, so the row joins the row above it.
     */
    public static View createBottomRow(Context context) {
        // With a null parent, the layout params declared on the inflated root are dropped.
        View tv = LayoutInflater.from(context).inflate(R.layout.row_simple_text, null);
        View layout = tv.findViewById(R.id.layout_row_simple_text);

        int padding = context.getResources().getDimensionPixelSize(R.dimen.row_cell_padding);
        tv.setPadding(padding, 0, padding, padding);

        layout.setBackgroundResource(R.drawable.input_bottom);
        bindViewHolder(tv);

        return tv;
    }

    public static View createSpacedRow(Context context) {
        View row = createRow(context, true);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins are raw pixels, not density-scaled.
        flp.setMargins(0, 20, 0, 20);
        row.setLayoutParams(flp);
        return row;
    }

    public static View createTopRow(Context context) {
        return createRow(context, false);
    }

    /**
     * Top and side padding only, no bottom. Spaced rows use the single-cell background; the rest
     * use the top-cell one.
     */
    private static View createRow(Context context, boolean spaced) {
        View tv = LayoutInflater.from(context).inflate(R.layout.row_simple_text, null);
        View layout = tv.findViewById(R.id.layout_row_simple_text);

        int padding = context.getResources().getDimensionPixelSize(R.dimen.row_cell_padding);
        tv.setPadding(padding, padding, padding, 0);

        if(spaced) {
            layout.setBackgroundResource(R.drawable.input_single);
        } else {
            layout.setBackgroundResource(R.drawable.input_top);
        }

        bindViewHolder(tv);

        return tv;
    }


    public static View createPlainRow(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_simple_text, null);
        bindViewHolder(view);

        return view;
    }

    private static void bindViewHolder(View view) {
        ViewHolder holder = new ViewHolder();
        holder.title = (TextView) view.findViewById(R.id.tv_row_simple_text);
        holder.subtitle = (TextView) view.findViewById(R.id.tv_row_provided_value);
        // root is the disclosure view, so visibility changes in bindRow hide only that view, not
        // the whole row.
        holder.root = view.findViewById(R.id.iv_disclosure_row_simple_text);

        view.setTag(holder);
    }
}
