/*
 * Feeds an expandable list with one or two header groups: the first lists shared board items as
 * children, and the second exists only when the adapter is built with two sections and is a
 * childless header titled Remove from Contacts. Each group position has its own view type, so a
 * recycled header view always has the layout of its own group. Child rows are inflated once with a
 * ViewHolder stored as the view's tag. They are then rebound on every call from the adapter's
 * private copy of the items.
 */
package com.belrazo.binder.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.R;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.ImageLoader;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.widget.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter for binder display.
 */
public class SharedBinderAdapter extends BaseExpandableListAdapter {

    /**
     * Holds the views of one child row; createChildView fills it and bindChildView reads it back
     * from the view tag.
     */
    public static class ViewHolder {
        public RoundedImageView avatar;
        public TextView titleView;
        public TextView subtitleView;
        public ImageView accessoryView;
    }

    /**
     * Fixed at construction; sets both the group count and the group type count.
     */
    private final boolean twoSections;
    /**
     * Owned by the adapter; setItems replaces its contents rather than the reference.
     */
    private List<BoardItem3> items = new ArrayList<>();
    /**
     * Changing it does not notify the list, so it only takes effect the next time rows are bound.
     */
    private boolean hideLabels;

    public void setHideLabels(boolean hideLabels) {
        this.hideLabels = hideLabels;
    }

    public SharedBinderAdapter(boolean twoSections) {
        this.twoSections = twoSections;
    }

    /**
     * The adapter keeps its own copy of the list. A null argument only empties it; the change
     * notification is sent either way.
     */
    public void setItems(List<BoardItem3> items) {
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        super.notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return twoSections ? 2 : 1;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Only the first group has children; the second group is a bare header.
        if (groupPosition == 0) {
            return items.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        if (groupPosition == 0) {
            return items.get(childPosition);
        } else {
            return null;
        }
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public int getGroupTypeCount() {
        // The type count matches the group count, so a header view recycled from one group is
        // never handed to the other.
        return twoSections ? 2 : 1;
    }

    @Override
    public int getGroupType(int groupPosition) {
        if (groupPosition == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        int type = getGroupType(groupPosition);
        // A new header view is inflated only when nothing is recycled, and the group type picks
        // the layout.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            switch (type) {
                case 0:
                    convertView = inflater.inflate(R.layout.user_profile_first_group_view, null);
                    break;
                case 1:
                    convertView = inflater.inflate(R.layout.user_profile_second_group_view, null);
                    break;
            }
        }
        TextView tvTitle = (TextView) convertView.findViewById(R.id.tv_group_title);
        switch (type) {
            case 0:
                ImageView imageView = (ImageView) convertView.findViewById(R.id.iv_group_indicator);
                // The title is plural only for more than one item: 0 or 1 items give the singular
                // label, and 2 give the plural.
                tvTitle.setText(items.size() > 1
                        ? R.string.Shared_Binders : R.string.Shared_Binder);
                // The indicator follows the group's expanded state on every bind.
                imageView.setImageResource(isExpanded
                        ? R.drawable.section_expanded_darkgray
                        : R.drawable.section_collapsed_darkgray);
                break;
            case 1:
                tvTitle.setText(R.string.Remove_from_Contacts);
                break;
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        if (groupPosition == 0) {
            if (convertView == null) {
                convertView = createChildView(parent.getContext());
            }
            bindChildView(convertView, childPosition);
            return convertView;
        } else {
            return null;
        }
    }

    private void bindChildView(View view, int position) {
        BoardItem3 board = items.get(position);
        // A null element returns early, so the recycled row keeps showing whatever it last held.
        if (board == null) {
            return;
        }
        ViewHolder holderChild = (ViewHolder) view.getTag();
        // With labels hidden, no thumbnail URL is passed to the loader, but the archived flag
        // still is.
        String boardIconUrl = hideLabels ? "" : board.getThumbnailUrl();
        boolean isArchived = board.isArchived();
        ImageLoader.loadTeamThumbnail(holderChild.avatar, boardIconUrl, isArchived);
        // The avatar is forced to a 48 dp square on every bind.
        int size = AppUtils.dpToPx(ApplicationDelegate.getContext(), 48);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
        holderChild.avatar.setLayoutParams(params);
        holderChild.titleView.setText(board.getBoardName());
        // Only the image is set here; the accessory view itself stays hidden from createChildView.
        holderChild.accessoryView.setImageResource(R.drawable.accessory_disclosure);
    }

    private View createChildView(Context context) {
        View convertView = LayoutInflater.from(context).inflate(R.layout.table_cell_v2, null);
        ViewHolder holderChild = new ViewHolder();
        holderChild.avatar = (RoundedImageView) convertView.findViewById(R.id.image);
        holderChild.titleView = (TextView) convertView.findViewById(R.id.title);
        holderChild.subtitleView = (TextView) convertView.findViewById(R.id.subtitle2);
        // Subtitle and accessory are hidden once at creation, and nothing in this adapter shows
        // them again.
        holderChild.subtitleView.setVisibility(View.GONE);
        holderChild.accessoryView = (ImageView) convertView.findViewById(R.id.accessory);
        holderChild.accessoryView.setVisibility(View.GONE);
        holderChild.titleView.setTextAppearance(context,
                android.R.style.TextAppearance_Medium);
        holderChild.titleView.setTextColor(context.getResources().
                getColor(R.color.uitableview_text_color_selector));
        // Child rows are at least 60 dp tall.
        convertView.setMinimumHeight(AppUtils.dpToPx(context, 60));
        // bindChildView casts this tag back to a ViewHolder, so every child view must come from
        // this method.
        convertView.setTag(holderChild);
        ViewRecycler.registerView(this, convertView);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
