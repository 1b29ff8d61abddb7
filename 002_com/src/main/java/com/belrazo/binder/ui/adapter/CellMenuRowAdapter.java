package com.belrazo.binder.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.DimenRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.ui.util.ImagePathUtil;
import com.belrazo.common.framework.R;

/**
 * @ingroup component
 *
 * Utility class for rendering a list item with simple style.
 *
 * In order to make rows display with similar style,
 * we need to create a few level element adapters, this
 * class provides row with basic style, like rectangle,
 * page curled, etc.
 */
public class CellMenuRowAdapter
{
    /**
     * Bind the header title of a header item to the view.
     * @param view Target view.
     * @param data The CellMenuRowItem resource.
     */
    public static void binderHeaderView(View view, CellMenuRowItem data)
    {
        TextView tvHeaderTitle = (TextView) view.findViewById(R.id.tv_header_title);
        tvHeaderTitle.setText(data.mHeaderTitle);
    }

    /**
     * Sets left and right padding from paddingRes, or from row_cell_padding when paddingRes is 0.
     * Top and bottom are kept as the view already has them, so padding set when the view was
     * created survives binding.
     */
    private static void applyPaddingResource(Context context, View view, @DimenRes int paddingRes)
    {
        Resources res = context.getResources();
        int px = res.getDimensionPixelSize(R.dimen.row_cell_padding);
        if (paddingRes != 0)
        {
            px = res.getDimensionPixelSize(paddingRes);
        }

        int top = view.getPaddingTop();
        int bottom = view.getPaddingBottom();
        view.setPadding(px, top, px, bottom);
    }


    /**
     * Initialize the target view with the CellMenuRowItem
     * @param view
     * @param holder
     * @param data
     * @param vertical
     */
    public static void bindView(@NonNull View view, Holder holder, @NonNull CellMenuRowItem data, boolean vertical)
    {
        // Padding is applied on every bind, so a view reused for another item takes that item's
        // padding rather than the previous one's.
        applyPaddingResource(view.getContext(), view, data.getPaddingResource());

        if (data.getProvidedLabel() != null)
        {
            holder.labelView.setText(data.getProvidedLabel());
            View vd = holder.disclosure;
            if (data.isDisclosure())
            {
                if (data.getDisclosureResId() != 0)
                {
                    vd.setBackgroundResource(data.getDisclosureResId());
                }

                vd.setVisibility(View.VISIBLE);
            }
            else
                vd.setVisibility(View.GONE);
        }

        // A color of 0 counts as unset and falls back to black, so fully transparent black cannot
        // be requested through setTextColor.
        if (data.getTextColor() != 0)
        {
            holder.labelView.setTextColor(data.getTextColor());
        }
        else
        {
            holder.labelView.setTextColor(Color.BLACK);
        }

        // Gravity 0 leaves the label's current gravity, so a reused view keeps the gravity of the
        // last item that set one.
        if (data.getGravity() != 0)
        {
            holder.labelView.setGravity(data.getGravity());
        }

        holder.labelView.setText(data.getProvidedLabel());
        // A null value hides the detail view.
        holder.setDetailText(data.getProvidedValue());

        // Visibility follows isDisclosure on every bind, but the background is replaced only for a
        // nonzero resource id; otherwise the previous background stays.
        holder.disclosure.setVisibility(data.isDisclosure() ? View.VISIBLE : View.GONE);
        if (data.getDisclosureResId() != 0)
        {
            holder.disclosure.setBackgroundResource(data.getDisclosureResId());
        }

        holder.setSubTitle(data.getSubTitle());

        if (data.getIconPath() != null)
        {
            holder.setIcon(data.getIconPath());
        }

        // Icon precedence is the resource id, then the icon path, then the default resource id.
        // With none of them the icon is hidden.
        if (data.getIconResId() != 0)
        {
            holder.setIconRes(data.getIconResId());
            holder.showIcon(true);
        }
        else if (data.getIconPath() != null)
        {
            holder.setIcon(data.getIconPath());
            holder.showIcon(true);
        }
        else if(data.getDefaultResId() != 0)
        {
            holder.setIconRes(data.getDefaultResId());
            holder.showIcon(true);
        }
        else
        {
            holder.showIcon(false);
        }

        // The right-hand detail icon shows only for a nonzero provided icon resource.
        if (data.getProvidedIconRes() == 0)
        {
            holder.detailIcon.setVisibility(View.GONE);
        }
        else
        {
            holder.detailIcon.setVisibility(View.VISIBLE);
            holder.detailIcon.setBackgroundResource(data.getProvidedIconRes());
        }

        // Only Switch shows a widget; Checkbox, Radio and None all hide the switch.
        if (data.getWidgetType() == CellMenuRowItem.WidgetType.Switch)
        {
            holder.switchView.setVisibility(View.VISIBLE);
            // A null listener clears whatever listener the switch already had.
            if (data.getOnCheckedChangeListener() != null)
            {
                holder.switchView.setOnCheckedChangeListener(data.getOnCheckedChangeListener());
            }
            else
            {
                holder.switchView.setOnCheckedChangeListener(null);
            }

            // The checked state is set after the listener is attached, so that listener is called
            // if this bind changes the state.
            holder.setChecked(data.isChecked());
        }
        else
        {
            holder.switchView.setVisibility(View.GONE);
        }
    }


    /**
     * This view is used as the last view of a section in listview.
     * @param context
     * @return
     */
    public static View newBottomView(Context context)
    {
        LayoutInflater linflater = LayoutInflater.from(context);
        // Inflated with no parent, so the root's layout params are not resolved until the list
        // attaches the view.
        View view =  linflater.inflate(R.layout.row_cell_menu, null);

        View cellView = view.findViewById(R.id.layout_row_cell_menu);
        // The cell background is applied only on API 19 and later; below that the layout's own
        // background stays.
        if (Build.VERSION.SDK_INT>=19)
        {
            cellView.setBackgroundResource(R.drawable.cell);
        }
        applyDefaultPadding(context, view);
        // The Holder is stored as the view's tag; callers read it back with getTag for bindView.
        newViewWithHolder(view);
        return view;
    }


    /**
     * Left and right padding come from row_cell_padding, top is 0, and bottom comes from
     * row_cell_top_padding.
     */
    private static void applyDefaultPadding(Context context, View view)
    {
        Resources res = context.getResources();
        int px = res.getDimensionPixelSize(R.dimen.row_cell_padding);
        int top = res.getDimensionPixelSize(R.dimen.row_cell_top_padding);

        view.setPadding(px, 0, px, top);
    }


    /**
     * This view is used as the only row in one section
     * @param context
     * @return
     */
    public static View newStandaloneView(Context context)
    {
        return newTopView(context, true);
    }


    /**
     * This view is used as the top view in one section of list view
     * @param context
     * @return
     */
    public static View newTopView(Context context)
    {
        return newTopView(context, false);
    }


    /**
     * Create a view with the layout style row_cell_menu
     * @param context
     * @param standalone
     * @return
     */
    protected static View newTopView(Context context, boolean standalone)
    {
        LayoutInflater linflater = LayoutInflater.from(context);
        View view = linflater.inflate(R.layout.row_cell_menu, null);
        View cellView = view.findViewById(R.id.layout_row_cell_menu);
        if (standalone)
        {
            if (Build.VERSION.SDK_INT>=19)
                cellView.setBackgroundResource(R.drawable.cell);
            applyDefaultPadding(context, view);
        }
        else
        {
            // A non-standalone top row gets the cell_top background on API 19 and later and keeps
            // the layout's padding; only older versions get the default padding instead.
            if (Build.VERSION.SDK_INT>=19)
                cellView.setBackgroundResource(R.drawable.cell_top);
            else
                applyDefaultPadding(context, view);
        }
        newViewWithHolder(view);
        return view;
    }


    /**
     * Header views get no Holder tag; binderHeaderView looks up the title directly.
     */
    public static View newHeaderView(Context context)
    {
        LayoutInflater linflater = LayoutInflater.from(context);
        return linflater.inflate(R.layout.row_cell_header, null);
    }


    /**
     * The basic function for creating CellMenuRowItem based view
     * @param context The context.
     * @return The target view.
     */
    public static View newView(Context context)
    {
        LayoutInflater linflater = LayoutInflater.from(context);
        View view = linflater.inflate(R.layout.row_cell_menu, null);
        Resources res = context.getResources();
        int px = res.getDimensionPixelSize(R.dimen.row_cell_padding);
        // No cell background is set, and top and bottom padding are 0, unlike the top and bottom
        // views.
        view.setPadding(px, 0, px, 0);

        newViewWithHolder(view);
        return view;
    }

    //when we want to have our own margin of the cell menu
    public static View newOriginalView(Context context)
    {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.row_cell_menu, null);
        // Padding and background are both cleared so the caller supplies its own spacing.
        view.setPadding(0, 0, 0, 0);
        View cellView = view.findViewById(R.id.layout_row_cell_menu);
        cellView.setBackgroundResource(0);

        newViewWithHolder(view);
        return view;
    }


    /**
     * Filled once by newViewWithHolder. The setters skip any field whose id is missing from the
     * layout. bindView uses labelView, disclosure, detailIcon and switchView directly, so the
     * layout must contain those ids.
     */
    public static class Holder
    {
        /**A UI control for showing label*/
        public TextView labelView;
        /**A UI control for showing value*/
        public TextView detailView;
        public TextView subTitleView;

        public View disclosure;
        public ImageView leftIndicator;
        /** For showing left side icon */
        public ImageView icon;

        /** Show on the right side, the image can be associated with the detailView */
        public ImageView detailIcon;
        public SwitchCompat switchView;


        public void setDetailText(CharSequence text)
        {
            if (detailView != null)
            {
                if (text != null)
                {
                    detailView.setText(text);
                    // This fixed color is applied on every non-null set and overrides any color
                    // set on detailView earlier.
                    detailView.setTextColor(Color.rgb(33, 63, 125)); //navy blue
                    detailView.setVisibility(View.VISIBLE);
                }
                else
                {
                    detailView.setVisibility(View.GONE);
                }
            }
        }

        /**
         * A null path leaves the icon as it is; it does not hide it.
         */
        public void setIcon(CharSequence path)
        {
            if (icon != null)
            {
                if (path != null)
                {
                    icon.setImageURI(ImagePathUtil.toUri(path.toString()));
                    icon.setVisibility(View.VISIBLE);
                }
            }
        }

        public void setIconRes(int resId)
        {
            if (icon != null)
            {
                icon.setImageResource(resId);
            }
        }

        public void showIcon(boolean flag)
        {
            if (icon != null)
            {
                icon.setVisibility(flag ? View.VISIBLE : View.GONE);
            }
        }

        public void setLabelText(String text)
        {
            if (labelView != null)
            {
                if (text != null)
                {
                    labelView.setText(text);
                    labelView.setVisibility(View.VISIBLE);
                }
                else
                {
                    labelView.setVisibility(View.GONE);
                }
            }

        }

        public void setSubTitle(CharSequence subTitle)
        {
            if (subTitleView != null)
            {
                if (subTitle != null)
                {
                    subTitleView.setText(subTitle);
                    subTitleView.setVisibility(View.VISIBLE);
                }
                else
                {
                    subTitleView.setVisibility(View.GONE);
                }
            }
        }

        public void setChecked(boolean flag)
        {
            if (switchView != null)
            {
                switchView.setChecked(flag);
            }
        }
    }


    /**
     * Create a view with holder of the specified style.
     * @param view
     */
    public static void newViewWithHolder(View view)
    {
        Holder holder = new Holder();
        holder.labelView = (TextView) view.findViewById(R.id.tv_row_label);
        holder.detailView = (TextView) view.findViewById(R.id.tv_row_provided_value);
        holder.disclosure = view.findViewById(R.id.iv_disclosure_row_simple_text);
        holder.icon = (ImageView) view.findViewById(R.id.iv_icon);
        holder.subTitleView = (TextView) view.findViewById(R.id.tv_row_subtitle);
        holder.leftIndicator = (ImageView) view.findViewById(R.id.iv_left_indicator);
        holder.detailIcon = (ImageView) view.findViewById(R.id.iv_provided_icon);
        holder.switchView = (SwitchCompat) view.findViewById(R.id.btn_switch);
        view.setTag(holder);
    }
}
