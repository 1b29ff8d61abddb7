/*
 * Builds and fills list row views. Each create method inflates a layout, row_cell_menu for all but
 * the header, and sets padding and a background that mark the row's place in a block: top, bottom,
 * single, plain or blank. bindViewHolder then stores a RowViewHolder of the child views as the
 * row's tag. bindRow reads that holder later to apply a RowItem's title, subtitle, icon, frame,
 * disclosure and indicator, while bindHeader only sets the header title. A row must be created
 * before it is bound, and header rows, which get no holder, take only bindHeader.
 */
package com.belrazo.binder.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.util.UriUtils;
import com.belrazo.binder.widget.MoxIconView;

/**
 * <b>RowViewFactory class is a helper class creating common row types of View</b>
 */
public class RowViewFactory {

    /**
     * Any field is null when the inflated layout lacks that view. The setters check for this, but
     * bindRow also uses labelView, disclosureView, iconView and providedIconView directly.
     */
    public static class RowViewHolder {
        public View disclosureView;
        public MoxIconView iconView;
        public TextView labelView;
        public TextView subtitleView;
        public TextView providedValueView;
        public ImageView leftIndicatorView;
        public ImageView providedIconView;

        /**
         * A null value hides the view. Any other value is shown in one fixed dark blue text
         * colour.
         */
        public void setProvidedValue(CharSequence providedValue) {
            if (this.providedValueView != null) {
                if (providedValue != null) {
                    this.providedValueView.setText(providedValue);
                    this.providedValueView.setTextColor(Color.rgb(33, 63, 125));
                    this.providedValueView.setVisibility(View.VISIBLE);
                } else {
                    this.providedValueView.setVisibility(View.GONE);
                }
            }
        }

        /**
         * A null URL leaves the icon as it is rather than hiding it. Otherwise the image is loaded
         * at a square size of row_cell_icon_height and the icon is made visible.
         */
        public void setIconUrl(CharSequence urlText) {
            if (this.iconView != null && urlText != null) {
                int height = this.iconView.getContext().getResources().getDimensionPixelSize(R.dimen.row_cell_icon_height);
                this.iconView.loadImage(UriUtils.toUri(urlText.toString()), height, height);
                this.iconView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Visibility is not touched here; bindRow sets it earlier through setIconVisible.
         */
        public void setIconResource(int imageResourceId) {
            if (this.iconView != null) {
                this.iconView.setImageResource(imageResourceId);
            }
        }

        public void setIconVisible(boolean visible) {
            if (this.iconView != null) {
                this.iconView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }


        public void setSubtitle(CharSequence subtitle) {
            if (this.subtitleView != null) {
                if (subtitle != null) {
                    this.subtitleView.setText(subtitle);
                    this.subtitleView.setVisibility(View.VISIBLE);
                } else {
                    this.subtitleView.setVisibility(View.GONE);
                }
            }
        }
    }

    public static void bindHeader(View row, RowItem rowItem) {
        TextView headerTitle = (TextView) row.findViewById(R.id.tv_header_title);
        // Reads the separate headerTitle field, not the row title.
        headerTitle.setText(rowItem.headerTitle);
    }

    public static void bindRow(View row, RowViewHolder holder, RowItem rowItem, boolean compact) {
        // Only the left and right padding follow the item. Top and bottom padding set when the row
        // was created are kept.
        applyPadding(row.getContext(), row, rowItem.getPaddingLevel());
        if (rowItem.getTitle() != null) {
            holder.labelView.setText(rowItem.getTitle());
            View view = holder.disclosureView;
            if (rowItem.hasDisclosure()) {
                if (rowItem.getBackgroundRes() != 0) {
                    view.setBackgroundResource(rowItem.getBackgroundRes());
                }
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }

        // Colour and text are set on every bind because a recycled view may still hold another
        // item's values.
        holder.labelView.setTextColor(Color.rgb(0, 0, 0));
        holder.labelView.setText(rowItem.getTitle());
        // Sets the first visibility. The icon chain below may hide the icon in its last branch,
        // and setIconUrl makes it visible again.
        holder.setIconVisible(rowItem.isIconVisible());
        holder.disclosureView.setVisibility(rowItem.hasDisclosure() ? View.VISIBLE : View.GONE);
        if (rowItem.getBackgroundRes() != 0) {
            holder.disclosureView.setBackgroundResource(rowItem.getBackgroundRes());
        }
        holder.setSubtitle(rowItem.getSubtitle());

        if (rowItem.getIconUrl() != null) {
            holder.setIconUrl(rowItem.getIconUrl());
        }
        // Icon precedence is iconResource, then iconUrl, then fallbackIconResource, else hidden.
        // For example, with iconResource 0 and a null URL, a non-zero fallback is shown.
        if (rowItem.getIconResource() != 0) {
            holder.setIconResource(rowItem.getIconResource());
        } else if (rowItem.getIconUrl() != null) {
            holder.setIconUrl(rowItem.getIconUrl());
        } else if (rowItem.getFallbackIconResource() != 0) {
            holder.setIconResource(rowItem.getFallbackIconResource());
        } else {
            holder.setIconVisible(false);
        }

        if (holder.iconView != null) {
            // Framed icons get the image_frame background. Unframed ones have it cleared so a
            // recycled frame does not remain.
            if (rowItem.framed) {
                holder.iconView.setBackgroundResource(R.drawable.image_frame);
            } else {
                holder.iconView.setBackgroundDrawable(null);
            }
        }

        // Non-selectable rows force the icon to a square of row_cell_icon_height, while selectable
        // rows keep the layout's own size. iconView must not be null here.
        if (!rowItem.isSelectable()) {
            Context context = holder.iconView.getContext();
            int height = context.getResources().getDimensionPixelSize(R.dimen.row_cell_icon_height);
            holder.iconView.setLayoutParams(new RelativeLayout.LayoutParams(height, height));
        }

        // An indicatorRes of 0 hides the extra icon. Any other value shows it with that resource
        // as its background.
        if (0 == rowItem.getIndicatorRes()) {
            holder.providedIconView.setVisibility(View.GONE);
        } else {
            holder.providedIconView.setVisibility(View.VISIBLE);
            holder.providedIconView.setBackgroundResource(rowItem.getIndicatorRes());
        }
    }

    /**
     * Bottom most row of a menu
     *
     * @param context Android Context
     * @return View
     */
    public static View createBottomRow(Context context) {
        final View row = LayoutInflater.from(context).inflate(R.layout.row_cell_menu, null);
        View layout = row.findViewById(R.id.layout_row_cell_menu);
        // A bottom row has no top padding and a bottom gap of row_cell_top_padding, the mirror of
        // createRow, which pads only the top.
        applyMenuPadding(context, row);
        layout.setBackgroundResource(R.drawable.input_bottom);
        bindViewHolder(row);
        return row;
    }

    private static void applyMenuPadding(Context context, View row) {
        int defaultPadding = context.getResources().getDimensionPixelSize(R.dimen.row_cell_padding);
        row.setPadding(defaultPadding, 0, defaultPadding, context.getResources().getDimensionPixelSize(R.dimen.row_cell_top_padding));
    }

    /**
     * The only menu item of a menu
     *
     * @param context Android Context
     * @return View
     */
    public static View createSingleRow(Context context) {
        return createRow(context, true);
    }

    /**
     * Top most row of a menu
     *
     * @param context Android Context
     * @return View
     */
    public static View createTopRow(Context context) {
        return createRow(context, false);
    }

    /**
     * Shared by single and top rows. Both get top padding and none at the bottom; they differ only
     * in the input_single or input_top background.
     */
    protected static View createRow(Context context, boolean single) {
        final View row = LayoutInflater.from(context).inflate(R.layout.row_cell_menu, null);
        View layout = row.findViewById(R.id.layout_row_cell_menu);
        int defaultPadding = context.getResources().getDimensionPixelSize(R.dimen.row_cell_padding);
        row.setPadding(defaultPadding, context.getResources().getDimensionPixelSize(R.dimen.row_cell_top_padding), defaultPadding, 0);
        if (single) {
            layout.setBackgroundResource(R.drawable.input_single);
        } else {
            layout.setBackgroundResource(R.drawable.input_top);
        }
        bindViewHolder(row);
        return row;
    }

    /**
     * External blank row as separator between menu blocks
     *
     * @param context Android Context
     * @return View
     */
    public static View createHeaderRow(Context context) {
        // No holder is bound here, so the row has no tag and must be filled with bindHeader.
        return LayoutInflater.from(context).inflate(R.layout.row_cell_header, null);
    }

    public static View createPlainMenuRow(Context context) {
        final View row = LayoutInflater.from(context).inflate(R.layout.row_cell_menu, null);
        int defaultPadding = context.getResources().getDimensionPixelSize(R.dimen.row_cell_padding);
        // Only horizontal padding is set, and the layout keeps its inflated background.
        row.setPadding(defaultPadding, 0, defaultPadding, 0);
        bindViewHolder(row);
        return row;
    }

    public static View createBlankRow(Context context) {
        final View row = LayoutInflater.from(context).inflate(R.layout.row_cell_menu, null);
        // Padding and the block background are both removed, so a non-clickable row shows no block
        // frame.
        row.setPadding(0, 0, 0, 0);
        View v_layout_row_cell_menu = row.findViewById(R.id.layout_row_cell_menu);
        v_layout_row_cell_menu.setBackgroundResource(0);
        bindViewHolder(row);
        return row;
    }

    /**
     * Looks each child view up once and caches it in the tag, which bindRow later reads. Ids
     * missing from the layout leave null fields.
     */
    public static void bindViewHolder(View row) {
        RowViewHolder holder = new RowViewHolder();
        holder.labelView = (TextView) row.findViewById(R.id.tv_row_label);
        holder.providedValueView = (TextView) row.findViewById(R.id.tv_row_provided_value);
        holder.disclosureView = row.findViewById(R.id.iv_disclosure_row_simple_text);
        holder.iconView = (MoxIconView) row.findViewById(R.id.iv_icon);
        holder.subtitleView = (TextView) row.findViewById(R.id.tv_row_subtitle);
        holder.leftIndicatorView = (ImageView) row.findViewById(R.id.iv_left_indicator);
        holder.providedIconView = (ImageView) row.findViewById(R.id.iv_provided_icon);
        row.setTag(holder);
    }

    /**
     * Level 0 uses row_cell_padding. Any other level is itself read as a dimension resource id.
     * Top and bottom padding are kept, so the bottom gap of a row from createBottomRow survives
     * every bind.
     */
    private static void applyPadding(Context context, View row, int level) {
        int defaultPadding = context.getResources().getDimensionPixelSize(R.dimen.row_cell_padding);
        if (level != 0) {
            defaultPadding = context.getResources().getDimensionPixelSize(level);
        }

        int pb = row.getPaddingBottom();

        row.setPadding(defaultPadding, row.getPaddingTop(), defaultPadding, pb);
    }

}
