/*
 * Adapter for preference-style menu rows whose view type comes from each CellMenuRowItem. newView
 * maps that type to one of the CellMenuRowAdapter view factories. bindView sends header rows to
 * binderHeaderView and all other rows to CellMenuRowAdapter.bindView, together with the
 * dialogViewShown flag.
 */
package com.belrazo.binder.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.adapter.FilterableArrayAdapter;

public class CellMenuPreferenceAdapter extends FilterableArrayAdapter<CellMenuRowItem> {
	/**
	 * -1 equals AdapterView.ITEM_VIEW_TYPE_IGNORE, so rows of this type are not recycled; newView
	 * still builds them through the default branch.
	 */
	public final static int VIEW_TYPE_NULL = -1;
	public final static int VIEW_TYPE_TOP = 0;
	public final static int VIEW_TYPE_BOTTOM = 1;
	public final static int VIEW_TYPE_NORMAL = 2;
	public final static int VIEW_TYPE_HEADER = 3;
	public final static int VIEW_TYPE_STANDALONE = 4;
	public final static int VIEW_TYPE_CUSTOMIZE = 5;

	private boolean dialogViewShown = false;

	public CellMenuPreferenceAdapter(Context context) {
		super(context);
	}

	private View createTopView(Context context, CellMenuRowItem item) {
		return CellMenuRowAdapter.newTopView(context);
	}

	private View createBottomView(Context context, CellMenuRowItem item) {
		return CellMenuRowAdapter.newBottomView(context);
	}

	/**
	 * A decorated item gets CellMenuRowAdapter's standard row view; any other item gets its
	 * original view.
	 */
	private View createItemView(Context context, CellMenuRowItem item) {
		if (item.isDecorated()) {
			return CellMenuRowAdapter.newView(context);
		} else {
			return CellMenuRowAdapter.newOriginalView(context);
		}
	}

	@Override
	protected void bindView(View view, Context context, int position) {
		int type = getItemViewType(position);
		// Header rows use a separate binder and no Holder cast; every other type expects a
		// CellMenuRowAdapter.Holder in the view tag.
		if (type != VIEW_TYPE_HEADER) {
			CellMenuRowAdapter.Holder holder = (CellMenuRowAdapter.Holder) view.getTag();
			CellMenuRowItem item = getItem(position);
			CellMenuRowAdapter.bindView(view, holder, item, dialogViewShown);
		} else {
			CellMenuRowAdapter.binderHeaderView(view, getItem(position));
		}
	}

	/**
	 * Protected, so a subclass can supply its own row for standalone items.
	 */
	protected View getStandaloneView(final Context context, CellMenuRowItem item) {
		return CellMenuRowAdapter.newStandaloneView(context);
	}

	@Override
	protected View newView(Context context, int position, ViewGroup parent, int viewType) {
		View row = null;
		int type = getItemViewType(position);
		switch (type) {
		case VIEW_TYPE_TOP: {
			row = createTopView(context, getItem(position));
			break;
		}
		case VIEW_TYPE_BOTTOM: {
			row = createBottomView(context, getItem(position));
			break;
		}
		case VIEW_TYPE_HEADER: {
			row = CellMenuRowAdapter.newHeaderView(context);
			break;
		}
		case VIEW_TYPE_STANDALONE: {
			row = getStandaloneView(context, getItem(position));
			break;
		}
		// Covers VIEW_TYPE_NORMAL, VIEW_TYPE_CUSTOMIZE, VIEW_TYPE_NULL and any other value.
		default:
			row = createItemView(context, getItem(position));
		}
		return row;
	}

	@Override
	public int getItemViewType(int position) {
		CellMenuRowItem item = getItem(position);
		// The item's own type is returned as is. It must be -1 or lie in 0..5 to fit the count
		// reported by getViewTypeCount.
		return item.getType();
	}

	@Override
	public int getViewTypeCount() {
		// Six recyclable types, 0 through 5 (TOP to CUSTOMIZE).
		return 6;
	}

	public void showDialogView(boolean showDialogView) {
		// Read at bind time, so the new value shows only on rows bound after this call.
		this.dialogViewShown = showDialogView;
	}
}
