/*
 * Keeps an in-memory list of UserBinder items and binds each one to a row showing its display
 * title and a remove button. Every mutation calls notifyDataSetChanged, so registered observers
 * see a full refresh rather than per-item events. Tapping a row's remove button reports the binder
 * to the OnBinderItemListener and then drops it from the list.
 */
package com.belrazo.binder.ui.search.selectchannel;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.common.framework.R;

import java.util.ArrayList;
import java.util.List;

public class SelectChannelAdapter extends RecyclerView.Adapter<SelectChannelAdapter.ItemViewHolder> {

    /**
     * Duplicates are allowed: adding the same binder twice gives two rows, and one remove call
     * takes out only the first match.
     */
    private List<UserBinder> binders = new ArrayList<>();

    private OnBinderItemListener listener;

    public void setOnBinderItemListener(OnBinderItemListener listener) {
        this.listener = listener;
    }

    public void addAll(List<UserBinder> list) {
        binders.addAll(list);
        notifyDataSetChanged();
    }

    public void add(UserBinder binder) {
        binders.add(binder);
        notifyDataSetChanged();
    }

    public void remove(UserBinder binder) {
        binders.remove(binder);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Rows are inflated with attachToRoot false because the RecyclerView attaches them itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.select_channel_item, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        holder.bind(binders.get(position));
    }

    @Override
    public int getItemCount() {
        return binders.size();
    }

    class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView titleView;
        private ImageView removeButton;

        public ItemViewHolder(View view) {
            super(view);

            titleView = (TextView) view.findViewById(R.id.tv_name);
            removeButton = (ImageView) view.findViewById(R.id.btn_remove);

            removeButton.setOnClickListener(this);
        }

        public void bind(UserBinder binder) {
            titleView.setText(BinderUtil.getDisplayTitle(binder));
            // The binder is stored on the button so onClick can recover whichever item this holder
            // shows at click time.
            removeButton.setTag(binder);
        }

        @Override
        public void onClick(View v) {
            UserBinder binder = (UserBinder) v.getTag();

            // The listener runs before removal, so it still sees the binder counted in
            // getItemCount.
            if (listener != null) {
                listener.onBinderRemoved(binder);
            }

            //remove the binder from internal list
            remove(binder);
        }
    }

    interface OnBinderItemListener {
        void onBinderRemoved(UserBinder binder);
    }

}
