package com.belrazo.binder.ui.shelf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.common.EnhancedArrayAdapter;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.UIDevice;

import java.util.Comparator;

/**
 * The conversations of one shelf, shown by name, 16dp apart. Each cell's tag is its ViewHolder, and the name
 * view's tag is the conversation it shows.
 */
public class ShelfUserBinderAdapter extends EnhancedArrayAdapter<UserBinder> {

    public static class ViewHolder {
        public TextView mTvBinderName;
    }

    private int type;

    public ShelfUserBinderAdapter(Context context) {
        super(context);
    }

    /**
     * @param type the type of the shelf the conversations belong to
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * Orders the conversations by their shown name.
     */
    public void sort() {
        super.sort(new Comparator<UserBinder>() {
            @Override
            public int compare(UserBinder lhs, UserBinder rhs) {
                return BinderUtil.getDisplayTitle(lhs).compareToIgnoreCase(BinderUtil.getDisplayTitle(rhs));
            }
        });
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int viewType) {
        ViewHolder holder = new ViewHolder();
        FrameLayout cell = new FrameLayout(context);
        holder.mTvBinderName = new TextView(context);
        holder.mTvBinderName.setPadding(0, 0, UIDevice.dip2px(context, 16), 0);
        cell.addView(holder.mTvBinderName);
        cell.setTag(holder);
        return cell;
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        ViewHolder holder = (ViewHolder) view.getTag();
        UserBinder binder = getItem(position);
        holder.mTvBinderName.setText(BinderUtil.getDisplayTitle(binder));
        holder.mTvBinderName.setTag(binder);
    }
}
