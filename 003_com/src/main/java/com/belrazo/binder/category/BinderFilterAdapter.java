/*
 * Fills a list adapter with the categories held by the CategoryManager singleton and draws each
 * one as a filter row with an icon, a name and a count from BinderStore. The constructor and
 * reload() both go through loadFilters, which reads the categories, can drop marked or selected
 * ones, and then sorts them by row type. The row type from getItemViewType sets both the sort
 * order and which branch bindView2 takes. Highlighting comes from FilterManager's selection, not
 * from the item's own selected flag.
 */
package com.belrazo.binder.category;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.R;
import com.belrazo.binder.adapter.BaseObjectAdapter;
import com.belrazo.binder.board.CategoryManager;
import com.belrazo.binder.board.ContactItem;

import java.util.Comparator;
import java.util.List;

public class BinderFilterAdapter extends BaseObjectAdapter<ContactItem> {

	/**
	 * Holds the three child views of one row. newView2 stores the holder as the row's tag and
	 * bindView2 reads it back, so the lookups happen once per inflated row.
	 */
	private class FilterViewHolder {

		private final ImageView icon;
		private final TextView countView;
		private final TextView nameView;

		public FilterViewHolder(View root) {
			this.icon = (ImageView) root.findViewById(R.id.filter_icon);
			this.nameView = (TextView) root.findViewById(R.id.filter_name);
			this.countView = (TextView) root.findViewById(R.id.filter_num);
		}
	}

	/**
	 * Kept so that reload() filters the same way the constructor did.
	 */
	private boolean hideSpecial = false;

	public BinderFilterAdapter(Context mCtx, boolean hideSpecial) {
		super(mCtx);
		this.hideSpecial = hideSpecial;
		loadFilters(hideSpecial);
	}

	private void loadFilters(boolean hideSpecial) {
		// When hideSpecial is set, a category whose own marked or selected flag is true is left
		// out, so only types 2 and 3 can appear.
		if (hideSpecial) {
			List<ContactItem> horizontalContactItems = CategoryManager.getInstance().getCategories();
			for (ContactItem horizontalContactItem : horizontalContactItems) {
				if (!horizontalContactItem.isMarked() && !horizontalContactItem.isSelected()) {
					super.add(horizontalContactItem);
				}
			}
		} else {
			List<ContactItem> horizontalContactItems = CategoryManager.getInstance().getCategories();
			super.addAll(horizontalContactItems);
		}
		// The sort runs after the items are added because the comparator finds each item by its
		// current position in this adapter.
		super.sort(sortComparator);
	}

	@Override
	public int getViewTypeCount() {
		return 7;
	}

	@Override
	public int getItemViewType(int pos) {
		if (getItem(pos).isSelected()) {
			return 0;
		} else if (getItem(pos).isMarked()) {
			return 1;
		} else if (getItem(pos).getCategory().equals("Undefined category")) {
			return 2;
		}
		return 3;
	}

	@Override
	protected void bindView2(View view, Context mCtx, int pos) {
		ContactItem item = super.getItem(pos);
		FilterViewHolder holder = (FilterViewHolder) view.getTag();
		if (item != null) {
			switch (getItemViewType(pos)) {
			case 0:
				holder.icon.setImageResource(isSelected(item) ? R.drawable.filter_team_selected
						: R.drawable.filter_team);
				// Shows the category name followed by the localized Business label in brackets,
				// with no space, e.g. "Sales(" + label + ")".
				holder.nameView.setText(item.getCategory() + "("
						+ ApplicationDelegate.getString(R.string.Business) + ")");
				holder.nameView
						.setTextColor(isSelected(item) ? ApplicationDelegate
								.getColor2(R.color.belrazo_blue) : ApplicationDelegate
								.getColor2(R.color.belrazo_darkgray));

				// The count comes from the BinderStore held by CategoryManager. Blue text marks
				// the category FilterManager has chosen and dark gray marks the rest.
				int count = CategoryManager.getInstance().getManager().countItems(item);
				holder.countView.setText(String.valueOf(count));
				holder.countView
						.setTextColor(isSelected(item) ? ApplicationDelegate
								.getColor2(R.color.belrazo_blue) : ApplicationDelegate
								.getColor2(R.color.belrazo_darkgray));
				break;
			case 1:
				holder.icon.setImageResource(isSelected(item) ? R.drawable.filter_team_selected
						: R.drawable.filter_team);
				holder.nameView
						.setTextColor(isSelected(item) ? ApplicationDelegate
								.getColor2(R.color.belrazo_blue) : ApplicationDelegate
								.getColor2(R.color.belrazo_darkgray));
				holder.nameView.setText(item.getCategory());

				count = CategoryManager.getInstance().getManager().countItems(item);
				holder.countView.setText(String.valueOf(count));
				holder.countView
						.setTextColor(isSelected(item) ? ApplicationDelegate
								.getColor2(R.color.belrazo_blue) : ApplicationDelegate
								.getColor2(R.color.belrazo_darkgray));
				break;
			case 2:
				holder.icon.setImageResource(isSelected(item) ? R.drawable.filter_category_selected
						: R.drawable.filter_category);
				holder.nameView
						.setTextColor(isSelected(item) ? ApplicationDelegate
								.getColor2(R.color.belrazo_blue) : ApplicationDelegate
								.getColor2(R.color.belrazo_darkgray));
				// Shows a localized default label in place of the raw category string.
				holder.nameView.setText(R.string.Default_Category);

				count = CategoryManager.getInstance().getManager().countItems(item);
				holder.countView.setText(String.valueOf(count));
				holder.countView
						.setTextColor(isSelected(item) ? ApplicationDelegate
								.getColor2(R.color.belrazo_blue) : ApplicationDelegate
								.getColor2(R.color.belrazo_darkgray));
				break;
			case 3:
				holder.icon.setImageResource(isSelected(item) ? R.drawable.filter_category_selected
						: R.drawable.filter_category);
				holder.nameView
						.setTextColor(isSelected(item) ? ApplicationDelegate
								.getColor2(R.color.belrazo_blue) : ApplicationDelegate
								.getColor2(R.color.belrazo_darkgray));
				holder.nameView.setText(item.getCategory());

				count = CategoryManager.getInstance().getManager().countItems(item);
				holder.countView.setText(String.valueOf(count));
				holder.countView
						.setTextColor(isSelected(item) ? ApplicationDelegate
								.getColor2(R.color.belrazo_blue) : ApplicationDelegate
								.getColor2(R.color.belrazo_darkgray));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Asks FilterManager rather than ContactItem.isSelected(). Colours therefore follow the active
	 * filter, while the row type follows the item's own flag.
	 */
	private boolean isSelected(ContactItem c) {
		FilterManager manager = FilterManager.getInstance();
		return manager.isSelected(c);
	}

	@Override
	protected View newView2(Context mCtx, int pos, ViewGroup parent, int style) {
		View v = inflater.inflate(R.layout.timeline_filter_item, null);
		v.setTag(new FilterViewHolder(v));
		return v;
	}

	/**
	 * Clearing first stops loadFilters from appending a second copy of every category.
	 */
	public void reload() {
		super.clear();
		loadFilters(hideSpecial);
		super.notifyDataSetChanged();
	}

	/**
	 * Puts rows in ascending type order. For example, rows [other, marked] have types 3 and 1, so
	 * compare returns 2 and the marked row moves ahead.
	 */
	@SuppressWarnings("unchecked")
	private Comparator<? super ContactItem> sortComparator = new Comparator<ContactItem>() {

		public int compareItems(ContactItem s1, ContactItem s2) {
			return getItemViewType(getPosition(s1)) - getItemViewType(getPosition(s2));
		}

		@Override
		public int compare(ContactItem object1, ContactItem object2) {
			return compareItems(object1, object2);
		}

	};
}
