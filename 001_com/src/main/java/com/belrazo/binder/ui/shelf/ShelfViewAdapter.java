/*
 * Lists shelves, and each row shows a title and a horizontally scrolling list of binders fed by
 * its own ShelfUserBinderAdapter. newView inflates a row and stores a ViewHolder as the row's tag.
 * bindView fetches that holder, fills it from the ShelfInfo at that position, then routes arrow
 * and "more" clicks to this adapter. onClick reads back the UserCategory stored in the clicked
 * view's tag and opens a screen for adding binders to that category. sort orders shelves by type,
 * highest type first.
 */
package com.belrazo.binder.ui.shelf;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserCategory;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.category.SelectCategoryFragment;
import com.belrazo.binder.ui.common.EnhancedArrayAdapter;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.ImageRecycler;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.ShelfInfo;
import com.belrazo.binder.ui.vo.UserCategoryVO;
import com.belrazo.util.Log;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.util.Comparator;

import org.parceler.Parcels;

public class ShelfViewAdapter extends EnhancedArrayAdapter<ShelfInfo> implements View.OnClickListener {
    private static final String TAG = ShelfViewAdapter.class.getSimpleName();

    /**
     * Menu item id for the binder context menu. It shares the value 0 with ITEM_TYPE_NORMAL, but
     * one is a menu id and the other a view type, so they never meet.
     */
    public final static int SHELF_ITEM_SET_CATEGORY = 0;
    public final static int ITEM_TYPE_NORMAL = 0;

    /**
     * Kept so the row click handlers can navigate and show UI from the context the adapter was
     * built with.
     */
    private Context context;

    /**
     * Holds one row's child views. bind runs again each time the row is reused, so everything it
     * sets is rebuilt from the new ShelfInfo.
     */
    private class ViewHolder {
        public TextView titleView;
        public HListView bindersList;
        public TextView moreView;
        public ImageView arrowView;
        private ShelfUserBinderAdapter binderAdapter = null;

        public void bind(final Context context, ShelfInfo cell, int position) {
            titleView.setText(cell.getTitle());
            moreView.setText(ApplicationDelegate.getString(R.string.add_binders));
            // A fresh binder adapter on every bind, so a reused row never shows the previous
            // shelf's binders. The listeners below read this field rather than a local, so they
            // always see the current adapter.
            binderAdapter = new ShelfUserBinderAdapter(context);
            binderAdapter.setType(cell.getType());
            binderAdapter.addAll(cell.getShelfList());
            binderAdapter.sort();
            bindersList.setAdapter(binderAdapter);
            // The nested list neither takes focus nor handles clicks itself; taps on its items go
            // through the item click listener set next.
            bindersList.setFocusable(false);
            bindersList.setClickable(false);
            bindersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int subPosition, long id) {
                    // The tapped binder is looked up by its index in this row's adapter.
                    Navigator.navigateToBinder(ShelfViewAdapter.this.context, binderAdapter
                            .getItem(subPosition));
                }
            });

            bindersList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    if (bindersList != null && binderAdapter != null) {
                        // menuInfo is cast to the HListView's AdapterContextMenuInfo, and its
                        // position indexes this row's binder adapter.
                        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                        int position = info.position;
                        UserBinder binder = binderAdapter.getItem(position);
                        // one-to-one conversations cannot be assigned to a category
                        if ((binder != null)
                                && !(binder.isConversation() && binder.getMemberCount() == 2)) {
                            menu.add(15, SHELF_ITEM_SET_CATEGORY, 0, R.string.set_category);
                        }
                    }
                }
            });
            // Only user category shelves, default or custom, show the arrow and "add binders"
            // link. Both views carry the shelf object as their tag so onClick can read it back as
            // the category.
            if (cell.getType() == ShelfInfo.SHELF_TYPE_USER_DEFAULT_CATEGORY
                    || cell.getType() == ShelfInfo.SHELF_TYPE_USER_CATEGORY) {
                arrowView.setVisibility(View.VISIBLE);
                moreView.setVisibility(View.VISIBLE);
                arrowView.setTag(cell.getShelfObject());
                moreView.setTag(cell.getShelfObject());
            } else {
                arrowView.setVisibility(View.GONE);
                moreView.setVisibility(View.GONE);
            }

        }
    }

    public ShelfViewAdapter(final Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Every row uses one layout, so the switches in newView and bindView always take the
     * ITEM_TYPE_NORMAL branch; this must agree with getViewTypeCount.
     */
    @Override
    public int getItemViewType(final int position) {
        return 0; // only one type here
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    protected void bindView(final View convertView, final Context context, final int position) {
        Log.d(TAG, "bindView(), position = {}", position);

        final ShelfInfo cell = getItem(position);
        final int viewType = getItemViewType(position);

        // The tag is the ViewHolder set in newView, so newView must have run for this view before
        // it is bound.
        ViewHolder holder = (ViewHolder) convertView.getTag();
        switch (viewType) {
            case ITEM_TYPE_NORMAL:
                holder.bind(context, cell, position);
                break;
            default:
                break;
        }
        // Set on every bind so reused rows keep routing arrow and "more" taps to onClick.
        holder.arrowView.setOnClickListener(this);
        holder.moreView.setOnClickListener(this);
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int resource) {
        Log.d(TAG, "newView(), position = {}", position);

        ViewHolder holder = new ViewHolder();
        View convertView = null;
        final int viewType = getItemViewType(position);
        switch (viewType) {
            case ITEM_TYPE_NORMAL:
                // Inflated with a null parent, so the row root's layout params are not resolved
                // against the list at inflation time.
                convertView = LayoutInflater.from(context)
                        .inflate(R.layout.row_shelf_item, null);
                holder.titleView = (TextView) convertView.findViewById(R.id.tv_shelf_item_title);
                holder.bindersList = (HListView) convertView.findViewById(R.id.lv_shelf_item_binders_list);
                holder.moreView = (TextView) convertView.findViewById(R.id.tv_shelf_item_more);
                holder.arrowView = (ImageView) convertView.findViewById(R.id.iv_shelf_item_arrow);
                break;
            default:
                break;
        }
        ImageRecycler.addAdapterView(this, convertView);
        convertView.setTag(holder);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_shelf_item_arrow || id == R.id.tv_shelf_item_more) {
            // A null tag leaves args empty, and the add-binders screen still opens, just without a
            // category.
            UserCategory category = (UserCategory) v.getTag();
            new SelectCategoryFragment();
            Bundle args = new Bundle();
            if (category != null) {
                UserCategoryVO cate = new UserCategoryVO();
                cate.copyFrom(category);
                // The category is copied into a UserCategoryVO and wrapped with Parceler under the
                // key "UserCategoryVO" so it can travel in the fragment arguments.
                args.putParcelable("UserCategoryVO", Parcels.wrap(cate));
            }
            UIDevice.showAdaptiveUI(context, Navigator.getActivity(Navigator.STACK_ACTIVITY),
                    CategoryAddBindersFragment.class.getName(), args,
                    "category_add_binders_fragment");
        }
    }

    /**
     * Sorts the shelves in place with shelfComparator.
     */
    public void sort() {
        super.sort(shelfComparator);
    }

    private Comparator<ShelfInfo> shelfComparator = new Comparator<ShelfInfo>() {

        // Orders by type, highest first. For types 1 and 3 it returns 1, so the type 3 shelf is
        // placed first; equal types return 0.
        private int compareByType(ShelfInfo shelf1, ShelfInfo shelf2) {
            int type1 = shelf1.getType();
            int type2 = shelf2.getType();

            if (type1 < type2) {
                return 1;
            } else if (type1 > type2) {
                return -1;
            } else {
                return 0;
            }
        }

        @Override
        public int compare(ShelfInfo shelf1, ShelfInfo shelf2) {
            return compareByType(shelf1, shelf2);
        }
    };

}
