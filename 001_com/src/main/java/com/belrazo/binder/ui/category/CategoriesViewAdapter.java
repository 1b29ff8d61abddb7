/*
 * Adapter that lists user categories, one row per category with its name and binder count. Each
 * row is classed by flags checked in the order org, team, default, plain. That class picks the
 * row's label and also the sort order, so after addAll business binders come first, then teams,
 * then the default category, and plain categories last. When built with onlyCategory true, addAll
 * drops team and org entries before sorting. The row matching the category set through
 * setSelectCategory is drawn in the branding color instead of dark gray.
 */
package com.belrazo.binder.ui.category;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.UserCategory;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.common.EnhancedArrayAdapter;
import com.belrazo.binder.ui.util.UserCategoryUtil;

import java.util.Comparator;
import java.util.List;

/**
 * Category list adapter
 */
public class CategoriesViewAdapter extends EnhancedArrayAdapter<UserCategory> {

	/**
	 * Row kinds returned by getItemViewType. Their numeric order is also the sort order used by
	 * addAll, so renumbering them reorders the list.
	 */
	public static final int BUSINESS_BINDER = 0;
	public static final int TEAM = 1;
	public static final int DEFAULT_CATEGORY = 2;
	public static final int CATEGORY = 3;


	/**
	 * Set once in the constructor; when true, addAll skips team and org categories.
	 */
	private boolean showOnlyCategory = false;

	private UserCategory selectedCategory = null;

	/**
	 * Read once from OrgBranding at construction, so this adapter keeps the color it saw then.
	 */
	private final int brandingColor;

	private class ViewHolder {
		private final ImageView filterIcon;
		private final TextView filterName;
		private final TextView filterNum;

		public ViewHolder(View itemView) {
			filterIcon = (ImageView) itemView.findViewById(R.id.filter_icon);
			filterName = (TextView) itemView.findViewById(R.id.filter_name);
			filterNum = (TextView) itemView.findViewById(R.id.filter_num);
		}
	}

	public CategoriesViewAdapter(Context context, boolean onlyCategory) {
		super(context);
		this.showOnlyCategory = onlyCategory;
		this.brandingColor = OrgBranding.getInstance().getBrandingColor();
	}


	/**
	 * ListView requires every value from getItemViewType to be below this count; the four kinds
	 * use 0 to 3.
	 */
	@Override
	public int getViewTypeCount() {
		return 7;
	}

	@Override
	public int getItemViewType(int position) {
		// Flags are tested in this order, so a category flagged as both org and team counts as
		// BUSINESS_BINDER.
		if(getItem(position).isOrg())
			return BUSINESS_BINDER;
		else if(getItem(position).isTeam())
			return TEAM;
		else if(getItem(position).isDefault())
			return DEFAULT_CATEGORY;
		else
			return CATEGORY;
	}

	@Override
	protected void bindView(View convertView, Context context, int position) {
		UserCategory category = super.getItem(position);
		// Relies on newView having stored a ViewHolder as the tag of every row view.
		ViewHolder holder = (ViewHolder)convertView.getTag();
		// The icon is hidden on every bind because recycled rows reuse the same view.
		holder.filterIcon.setVisibility(View.GONE);
		int textColor = ApplicationDelegate.getColor(R.color.mxDarkgray);

		if (isSelectedCategory(category))
			textColor = this.brandingColor;

		if (null != category) {
			switch (getItemViewType(position)) {
				case BUSINESS_BINDER:
					// Business entries show the name followed by the localized Business label in
					// parentheses.
					holder.filterName.setText(category.getName() + "("+ApplicationDelegate.getString(R.string.Business)+")");
					holder.filterName.setTextColor(textColor);
					holder.filterNum.setText(String.valueOf(category.getBinderCount()));
					holder.filterNum.setTextColor(textColor);
					break;
				case TEAM:
					holder.filterName.setTextColor(textColor);
					holder.filterName.setText(category.getName());
					holder.filterNum.setText(String.valueOf(category.getBinderCount()));
					holder.filterNum.setTextColor(textColor);
					break;
				case DEFAULT_CATEGORY:
					holder.filterName.setTextColor(textColor);
					// The default category shows a fixed localized label rather than its stored
					// name.
					holder.filterName.setText(R.string.Default_Category);
					holder.filterNum.setText(String.valueOf(category.getBinderCount()));
					holder.filterNum.setTextColor(textColor);
					break;
				case CATEGORY:
					holder.filterName.setTextColor(textColor);
					holder.filterName.setText(category.getName());
					holder.filterNum.setText(String.valueOf(category.getBinderCount()));
					holder.filterNum.setTextColor(textColor);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Returns false when nothing is selected; otherwise the match is decided by
	 * UserCategoryUtil.isSameCategory, not by object identity.
	 */
	private boolean isSelectedCategory(UserCategory category) {
		if (null == this.selectedCategory)
			return false;
		return UserCategoryUtil.isSameCategory(this.selectedCategory, category);
	}

	public void setSelectCategory(UserCategory selectCategory) {
		this.selectedCategory = selectCategory;
	}


	@Override
	protected View newView(Context context, int position, ViewGroup parent, int resource) {
		View convertView = mInflater.inflate(R.layout.timeline_filter_item, null);
		ViewHolder holder = new ViewHolder(convertView);
		convertView.setTag(holder);
		return convertView;
	}

	/**
	 * Orders rows by kind. The difference of two kinds between 0 and 3 cannot overflow: an org (0)
	 * against a plain category (3) gives -3, so the org sorts first. Kinds are looked up by
	 * adapter position, so the comparator only works on items already in the adapter.
	 */
	private Comparator<? super UserCategory> categoryComparator = new Comparator<UserCategory>() {
		public int compareCategories(UserCategory lhs, UserCategory rhs) {
			return getItemViewType(getPosition(lhs)) - getItemViewType(getPosition(rhs));
		}

		@Override
		public int compare(UserCategory lhs, UserCategory rhs) {
			return compareCategories(lhs,rhs);
		}
	};

	public void addAll(List<UserCategory> categories) {
		if (showOnlyCategory) {
			for (UserCategory cc : categories) {
				if (!cc.isTeam() && !cc.isOrg())
					super.add(cc);
			}
		} else {
			super.addAll(categories);
		}
		// Sorting runs after the add so that getPosition in the comparator finds every new item.
		// The whole list is resorted, including items from earlier calls.
		super.sort(categoryComparator);
	}
}
