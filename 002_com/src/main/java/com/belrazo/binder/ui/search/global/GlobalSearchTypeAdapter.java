/*
 * Supplies the list of search type tabs and reports the chosen type's key to a SearchTypeListener.
 * The displayMode given at construction picks one of two fixed layouts. In result mode rows are
 * text tabs with one selected position and wider outer margins. In conditions mode rows show an
 * icon and a label. initData builds the tabs from feature flags and permissions, and setSelectPos
 * or a click moves the selection.
 */
package com.belrazo.binder.ui.search.global;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.common.framework.R;
import com.belrazo.core.MEPCoreManager;

import java.util.ArrayList;
import java.util.List;

public class GlobalSearchTypeAdapter extends RecyclerView.Adapter<GlobalSearchTypeAdapter.TypeViewHolder> {
    private Context context;
    private List<SearchTypeItem> items = new ArrayList<>();
    public static final int SEARCH_TYPE_FROM_RESULT = 1;
    public static final int SEARCH_TYPE_FROM_CONDITIONS = 2;
    /**
     * Index into items of the highlighted tab. It is used only in result mode and starts on the
     * first tab.
     */
    private int selectedPos = 0;
    private SearchTypeListener searchTypeListener;
    private int displayMode;

    public GlobalSearchTypeAdapter(Context context,int displayMode) {
        this.context = context;
        this.displayMode = displayMode;
    }

    /**
     * Appends Messages and Files, then adds To-Dos, Meetings and Transactions only when their
     * checks pass. So tab order is fixed, and indexes used by setSelectPos depend on which
     * optional tabs were added.
     */
    public void initData(BinderObject object){
        items.add(new SearchTypeItem(ApplicationDelegate.getString(R.string.Messages), R.drawable.ic_search_messages,"message"));
        items.add(new SearchTypeItem(ApplicationDelegate.getString(R.string.Files), R.drawable.ic_search_files,"file"));
        // True when no binder is given or the binder is not ACD. To-Dos also need the feature flag
        // and the ACL check.
        boolean mBinderAsTeam = object == null || !object.isACD();
        if(Flaggr.getInstance().isEnabled(R.bool.enable_todo)
                && MEPCoreManager.getInstance().getACLManager().showToDo()
                && mBinderAsTeam){
            items.add(new SearchTypeItem(ApplicationDelegate.getString(R.string.To_Dos), R.drawable.ic_search_todos,"todo"));
        }
        // Meetings appear only in a search with no binder object, and only if the user may start
        // meetings.
        if(MEPCoreManager.getInstance().getACLManager().canStartMeet()
                && object==null){
            items.add(new SearchTypeItem(ApplicationDelegate.getString(R.string.Meetings), R.drawable.ic_search_meetings,"meeting"));
        }
        if(MEPCoreManager.getInstance().getGroupManager().getGroupObject().showTransaction()){
            items.add(new SearchTypeItem(ApplicationDelegate.getString(R.string.Transactions), R.drawable.ic_search_transactions,"transaction"));
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public TypeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView;
        if(displayMode == SEARCH_TYPE_FROM_RESULT){
            // Inflated without a parent, so the layout root's XML layout params are dropped and
            // RecyclerView supplies default ones for the row.
            itemView = LayoutInflater.from(context).inflate(R.layout.layout_global_search_type,null);
        }else{
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_search_type_item, parent, false);
        }
        return new TypeViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row shares one view type, so holders are never mixed between the two layouts.
        return displayMode;
    }

    @Override
    public void onBindViewHolder(@NonNull TypeViewHolder holder, int position) {
        SearchTypeItem item = items.get(position);
        if(displayMode == SEARCH_TYPE_FROM_RESULT){
            holder.titleView.setText(item.getTitle());
            // The tag holds the bind-time position; the click handler reads it back to move the
            // selection.
            holder.itemView.setTag(position);
            holder.titleView.setSelected(selectedPos==position);
            // Margins are converted from 8dp and 16dp. Middle tabs get left 8dp and right 0. The
            // first tab gets left 16dp, and the last gets left 8dp and right 16dp. With a single
            // tab only the first-tab branch runs, so it gets no right margin.
            int offset = UIDevice.dip2px(context,8.0f);
            int ext = UIDevice.dip2px(context,16.0f);
            int left = offset;
            int right = 0;
            // The first and last tabs get a wider outer margin
            if(position==0){
                right = 0;
                left = ext;
            }else if(position==getItemCount()-1){
                right = ext;
                left = offset;
            }
            ((LinearLayout.LayoutParams) holder.titleView.getLayoutParams()).setMargins(left,offset,right,offset);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedPos = (int)v.getTag();
                    // Rebinds every tab so the old one loses its selected state and the new one
                    // gains it.
                    notifyDataSetChanged();
                    if(searchTypeListener!=null){
                        searchTypeListener.onSearchTypeClick(item.getKey());
                    }
                }
            });
        }else{
            holder.iconView.setImageResource(item.getIconRes());
            holder.labelView.setText(item.getTitle());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(searchTypeListener!=null){
                        searchTypeListener.onSearchTypeClick(item.getKey());
                    }
                }
            });
        }

    }

    /**
     * Selects the first tab whose key matches. If none matches, the selection and the display stay
     * as they were.
     */
    public void setSelectPos(String key) {
        for (int i=0;i<items.size();i++){
            if(items.get(i).getKey().equals(key)){
                selectedPos = i;
                notifyDataSetChanged();
                break;
            }
        }
    }

    class TypeViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView labelView;
        TextView titleView;

        /**
         * Looks up all three views in both modes; findViewById returns null for ids the inflated
         * layout lacks, so only the views used by the current mode are non-null.
         */
        public TypeViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tv_text);
            iconView = itemView.findViewById(R.id.search_type_icon);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if(iconView!=null){
                    iconView.setForceDarkAllowed(false);
                }
            }
            labelView = itemView.findViewById(R.id.search_type_title);
        }
    }

    /**
     * One tab: its shown title, its icon for conditions mode, and the key that is passed to
     * SearchTypeListener and matched by setSelectPos.
     */
    class SearchTypeItem {
        private String title;
        private int iconRes;
        private String key;

        public SearchTypeItem(String title, int icon,String key) {
            this.title = title;
            this.iconRes = icon;
            this.key = key;
        }

        public String getTitle() {
            return title;
        }

        public int getIconRes() {
            return iconRes;
        }

        public String getKey() {
            return key;
        }
    }
    interface SearchTypeListener{
        void onSearchTypeClick(String key);
    }

    public void setTypeActionListener(SearchTypeListener listener){
        this.searchTypeListener = listener;
    }
}
