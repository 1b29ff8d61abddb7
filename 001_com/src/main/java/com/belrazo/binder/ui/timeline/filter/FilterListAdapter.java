/*
 * Drives the timeline filter list: three fixed pseudo-entries (all, favorites, unread) come first,
 * then the user's categories. Each row has an icon, a label and a binder count, and the selected
 * row is tinted with the organization branding color. Callers pass binders to updateTotalNumbers
 * to set the counts for the fixed entries, pass categories to addAll to rebuild and sort the list,
 * and call setCheckedCategory to mark the selection. Neither updateTotalNumbers nor
 * setCheckedCategory notifies the list, so their effect shows on the next bind. getItemViewType
 * picks the row kind that bindView switches on.
 */
package com.belrazo.binder.ui.timeline.filter;

import android.content.Context;
import android.graphics.ColorFilter;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserCategory;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.common.EnhancedArrayAdapter;
import com.belrazo.binder.ui.util.UserNameUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public class FilterListAdapter extends EnhancedArrayAdapter<UserCategory> {

    // the category type of list
    public final static int ALL_BINDER = 0;
    /**
     * These values double as view types, and getViewTypeCount returns CATEGORY + 1, so they must
     * stay contiguous from 0 to 6.
     */
    public final static int IMPORTANT_BINDER = 1;
    public final static int UNREAD_BINDER = 2;
    public final static int BUSINESS_BINDER = 3;
    public final static int TEAM = 4;
    public final static int DEFAULT_CATEGORY = 5;
    public final static int CATEGORY = 6;

    /**
     * The three fixed entries are recognised by reference (==) in the comparator and in
     * getItemViewType. Being static, the same objects are shared by every adapter instance.
     */
    public final static UserCategory mock_all_binder = new UserCategory();
    public final static UserCategory mock_important = new UserCategory();
    public final static UserCategory mock_unread = new UserCategory();
    static {
        // Each fixed entry gets its own random id, so equals-based checks such as isChecked can
        // tell them apart.
        mock_all_binder.setId(UUID.randomUUID().toString());
        mock_all_binder.setObjectId("mock");
        mock_important.setId(UUID.randomUUID().toString());
        mock_important.setObjectId("mock");
        mock_unread.setId(UUID.randomUUID().toString());
        mock_unread.setObjectId("mock");
    }

    // branding color
    private final ColorFilter brandingColorFilter;
    private final int brandingColor;

    // initiate numbers
    private int binderCount = 0;
    /**
     * These counts are read only by the three fixed rows; real categories supply their own binder
     * count.
     */
    private int favoriteCount = 0;
    private int unreadCount = 0;

    /**
     * Compared with equals in isChecked; null means no row is highlighted.
     */
    private UserCategory checkedCategory;

    public FilterListAdapter(Context context) {
        super(context);
        brandingColorFilter = OrgBranding.getInstance().getBrandingColorFilter();
        brandingColor = OrgBranding.getInstance().getBrandingColor();
    }

    public void updateTotalNumbers(List<UserBinder> binders) {
        // A null list keeps the previous counts rather than resetting them.
        if (binders == null) {
            return;
        }
        favoriteCount = 0;
        unreadCount = 0;
        // Example: three binders, one favorite with 2 unread feeds, one with none, one plain gives
        // binderCount 3, favoriteCount 1 and unreadCount 1. The unread count counts binders, not
        // feeds.
        for (UserBinder binder : binders) {
            if (binder.isFavorite()) {
                favoriteCount++;
            }
            if (binder.getUnreadFeedCount() > 0) {
                unreadCount++;
            }
        }
        binderCount = binders.size();
    }

    @Override
    public void addAll(Collection<? extends UserCategory> collection) {
        // Notification is switched off so the adds and the sort below do not each redraw the list;
        // a single notify follows at the end.
        super.setNotifyOnChange(false);
        super.clear();
        // The list is cleared and the three fixed entries are re-added on every call, so they
        // appear exactly once.
        super.add(mock_all_binder);
        super.add(mock_important);
        super.add(mock_unread);
        super.addAll(filterCategories(collection));
        // The sort puts the fixed entries first wherever they were inserted.
        sort(categoryComparator);
        super.notifyDataSetChanged();
    }

    // We do not need "Default" and "ORGs" in the category list
    private List<UserCategory> filterCategories(Collection<? extends UserCategory> collection) {
        // The collection must be non-null, because the for-each loop dereferences it.
        List<UserCategory> categories = new ArrayList<>();
        for (UserCategory category : collection) {
            if (category.isDefault() || category.isOrg()) {
                continue;
            }
            categories.add(category);
        }
        return categories;
    }

    /**
     * Orders the fixed entries as all, favorites, unread, then other names. Names not detected as
     * Chinese come before Chinese ones, and ties are broken case-insensitively. Example: "work",
     * "Apple", "家庭" sort as Apple, work, 家庭, assuming the utility flags only the last as Chinese.
     */
    private Comparator<UserCategory> categoryComparator = new Comparator<UserCategory>() {
        @Override
        public int compare(UserCategory lhs, UserCategory rhs) {
            return compareCategories(lhs, rhs);
        }

        public int compareCategories(UserCategory lhs, UserCategory rhs) {
            if (lhs == mock_all_binder)
                return -1;
            if (rhs == mock_all_binder)
                return 1;
            if (lhs == mock_important)
                return -1;
            if (rhs == mock_important)
                return 1;
            if (lhs == mock_unread)
                return -1;
            if (rhs == mock_unread)
                return 1;

            String lname = lhs.getName();
            String rname = rhs.getName();

            if (UserNameUtil.isChineseString(lname) && !UserNameUtil.isChineseString(rname)) {
                return 1;
            }

            if (UserNameUtil.isChineseString(rname) && !UserNameUtil.isChineseString(lname)) {
                return -1;
            }

            return lname.compareToIgnoreCase(rname);
        }
    };

    @Override
    public int getViewTypeCount() {
        // Seven view types, one for each constant from 0 to 6.
        return CATEGORY + 1;
    }

    @Override
    public int getItemViewType(int position) {
        UserCategory item = getItem(position);
        // Fixed entries are matched by identity first. Otherwise the flags are tested as org, then
        // team, then default, so a category that is both org and team is drawn as business.
        if (item == mock_all_binder) {
            return ALL_BINDER;
        } else if (item == mock_important) {
            return IMPORTANT_BINDER;
        } else if (item == mock_unread) {
            return UNREAD_BINDER;
        }

        if (item.isOrg()) {
            return BUSINESS_BINDER;
        } else if (item.isTeam()) {
            return TEAM;
        } else if (item.isDefault()) {
            return DEFAULT_CATEGORY;
        }
        return CATEGORY;
    }

    private int getCategoryColor(Context context, UserCategory category) {
        // A checked row uses the branding color; every other row uses the dark gray color
        // resource.
        return isChecked(category) ? brandingColor :
                ContextCompat.getColor(context, R.color.mxDarkgray);
    }

    @Override
    protected void bindView(View convertView, Context context, int position) {
        UserCategory category = super.getItem(position);
        if (category == null) {
            return;
        }
        FilterHolder holder = (FilterHolder) convertView.getTag();
        holder.label.setTextColor(getCategoryColor(context, category));
        holder.count.setTextColor(getCategoryColor(context, category));
        // The row and icon are set visible on every bind, so a recycled row never stays hidden.
        holder.icon.setVisibility(View.VISIBLE);
        convertView.setVisibility(View.VISIBLE);

        int count = 0;
        int viewType = getItemViewType(position);
        switch (viewType) {
            case ALL_BINDER:
                holder.icon.setImageResource(R.drawable.common_timeline);
                holder.label.setText(R.string.All);
                count = binderCount;
                break;
            case IMPORTANT_BINDER:
                holder.icon.setImageResource(R.drawable.common_dropdown_favorite);
                holder.label.setText(R.string.Favorites);
                count = favoriteCount;
                break;
            case UNREAD_BINDER:
                holder.icon.setImageResource(R.drawable.common_dropdown_unread);
                holder.label.setText(R.string.Unread);
                count = unreadCount;
                break;
            case BUSINESS_BINDER:
                holder.icon.setImageResource(R.drawable.common_dropdown_team);
                // Business categories get the localized business word in parentheses after the
                // name, for example "Sales(Business)" in an English locale.
                holder.label.setText(category.getName() + "(" + convertView.getResources().getString
                        (R.string.Business) + ")");
                count = category.getBinderCount();
                break;
            case TEAM:
                holder.icon.setImageResource(R.drawable.common_dropdown_team);
                holder.label.setText(category.getName());
                count = category.getBinderCount();
                break;
            case DEFAULT_CATEGORY:
                holder.icon.setImageResource(R.drawable.common_dropdown_category);
                holder.label.setText(R.string.Default_Category);
                count = category.getBinderCount();
                break;
            case CATEGORY:
                holder.icon.setImageResource(R.drawable.common_dropdown_category);
                holder.label.setText(category.getName());
                count = category.getBinderCount();
                break;
            default:
                break;
        }

        // A null filter clears any tint a recycled row kept from an earlier checked binding.
        holder.icon.setColorFilter(isChecked(category) ? brandingColorFilter : null);

        // if the number is 0, then we should not show
        holder.count.setVisibility(count == 0 ? View.INVISIBLE : View.VISIBLE);
        holder.count.setText(String.valueOf(count));
    }

    // if the selected category is the same one,then return true
    private boolean isChecked(UserCategory category) {
        // A null selection matches nothing, so no row is highlighted.
        return checkedCategory != null && checkedCategory.equals(category);
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int resource) {
        FilterHolder holder = new FilterHolder();
        // Inflating with a null parent means the root's layout parameters from the XML are not
        // applied.
        View convertView = LayoutInflater.from(context)
                .inflate(R.layout.timeline_filter_item, null);

        holder.icon = (ImageView) convertView.findViewById(R.id.filter_icon);
        holder.label = (TextView) convertView.findViewById(R.id.filter_name);
        holder.count = (TextView) convertView.findViewById(R.id.filter_num);

        if (convertView != null) {
            convertView.setTag(holder);
        }
        return convertView;
    }

    /**
     * Only stores the selection; the list redraws it at the next bind.
     */
    public void setCheckedCategory(UserCategory selectedCategory) {
        checkedCategory = selectedCategory;
    }

    private static class FilterHolder {
        public ImageView icon;
        public TextView label;
        public TextView count;
    }
}
