/*
 * Compound view for the global search screen that shows one of three panels: an empty placeholder,
 * a list of search types, or a list of recent searches. Each show method makes one panel visible
 * and hides the other two. The history is kept per user in shared preferences as a JSON array of
 * strings, keyed by the current user's id and read back with Gson each time it is used. Callers
 * switch to the type panel while typing, call saveHistory after a search, and call showInit to
 * return to history or the empty state. Taps on history rows go out through the listener, and
 * deleting a row writes the change straight back to storage.
 */
package com.belrazo.binder.ui.search.global;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.util.SPUtils;
import com.belrazo.common.framework.R;
import com.belrazo.mepsdk.widget.MXNoDataView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GlobalSearchConditionLayout extends ConstraintLayout {
    /**
     * Kept so that history reads and writes can reach shared preferences.
     */
    private Context context;
    private MXNoDataView emptyView;
    private ConstraintLayout typeLayout;
    private RecyclerView typeRecyclerView;
    private GlobalSearchTypeAdapter typeAdapter;
    private ConstraintLayout historyLayout;
    private HistoryAdapter historyAdapter;
    private RecyclerView historyRecyclerView;
    /**
     * Receives taps on history rows; while it is null, those taps do nothing.
     */
    private SearchHistoryListener listener;

    public GlobalSearchConditionLayout(Context context) {
        super(context);
        this.context = context;
        initViews(context);
    }

    public GlobalSearchConditionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews(context);
    }

    public GlobalSearchConditionLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews(context);
    }


    /**
     * Each constructor ends here, so the layout is inflated as this view's own children, and
     * through showInit the view already shows history or the empty state before any caller acts.
     */
    private void initViews(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_global_search_conditions, this);
        emptyView = view.findViewById(R.id.global_search_empty);
        typeLayout = view.findViewById(R.id.global_search_type);
        typeRecyclerView = view.findViewById(R.id.global_search_type_recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        typeRecyclerView.setLayoutManager(layoutManager);
        typeAdapter = new GlobalSearchTypeAdapter(context, 2);
        typeRecyclerView.setAdapter(typeAdapter);
        historyLayout = view.findViewById(R.id.global_search_history_layout);
        historyRecyclerView = view.findViewById(R.id.global_search_history);
        LinearLayoutManager mlayoutManager = new LinearLayoutManager(context);
        historyAdapter = new HistoryAdapter();
        historyRecyclerView.setAdapter(historyAdapter);
        historyRecyclerView.setLayoutManager(mlayoutManager);
        showInit();
    }

    /**
     * Reloads the list from storage before showing it, so it reflects entries saved or deleted
     * since the last display.
     */
    private void showHistory() {
        if (emptyView != null) {
            emptyView.setVisibility(GONE);
        }
        if (historyAdapter != null) {
            historyAdapter.setHistory(getSearchHistory());
            historyAdapter.notifyDataSetChanged();
        }
        if (typeLayout != null) {
            typeLayout.setVisibility(GONE);
        }
        if (historyLayout != null) {
            historyLayout.setVisibility(VISIBLE);
        }
    }

    private void showEmpty() {
        if (emptyView != null) {
            emptyView.setVisibility(VISIBLE);
        }
        if (typeLayout != null) {
            typeLayout.setVisibility(GONE);
        }
        if (historyLayout != null) {
            historyLayout.setVisibility(GONE);
        }
    }

    /**
     * Returns an empty list when nothing is stored for the current user; otherwise it parses the
     * stored JSON array, newest entry first. For example, ["invoice","q3"] gives two entries.
     */
    private List<String> getSearchHistory() {
        List<String> historyList = new ArrayList<>();
        // The preference key is the current user's id, so each account on the device keeps its own
        // history.
        String history = (String) SPUtils.get(context, MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId(), "");
        if (!TextUtils.isEmpty(history)) {
            Type founderSetType = new TypeToken<ArrayList<String>>() {
            }.getType();
            historyList = new Gson().fromJson(history, founderSetType);

        }
        return historyList;
    }

    /**
     * A null list is ignored and the stored history is left as it was; an empty list is written as
     * [], which getSearchHistory later reads back as an empty list.
     */
    private void setSearchHistory(List<String> list) {
        if (list != null) {
            String history = new Gson().toJson(list);
            SPUtils.put(context, MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId(), history);
        }
    }


    /**
     * Chooses between the two resting states by reading storage: with nothing saved it shows the
     * placeholder, otherwise the history panel.
     */
    public void showInit() {
        if (getSearchHistory() == null || getSearchHistory().size() == 0) {
            showEmpty();
        } else {
            showHistory();
        }
    }

    /**
     * Acts only when the type panel is not already visible, so repeated calls while the user types
     * do no extra work.
     */
    public void showSearchType() {
        if (typeLayout.getVisibility() != VISIBLE) {
            if (emptyView != null) {
                emptyView.setVisibility(GONE);
            }
            if (typeLayout != null) {
                typeLayout.setVisibility(VISIBLE);
            }
            if (historyLayout != null) {
                historyLayout.setVisibility(GONE);
            }
        }
    }

    public void setTypeActionListener(GlobalSearchTypeAdapter.SearchTypeListener searchTypeListener) {
        if (typeAdapter != null) {
            typeAdapter.setTypeActionListener(searchTypeListener);
        }
    }

    /**
     * An inner class, so row handlers can reach the outer listener, the storage helpers and
     * showInit.
     */
    class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {
        private List<String> history = new ArrayList<>();

        public HistoryAdapter() {
        }

        /**
         * Keeps the given list itself rather than a copy, so removals made by the delete handler
         * change that same list.
         */
        public void setHistory(List<String> list) {
            this.history = list;
        }

        @NonNull
        @Override
        public HistoryViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_search_history_item, viewGroup, false);
            return new HistoryViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull HistoryViewHolder holder, int position) {
            // The row captures its text rather than its position, so both handlers act on the
            // right entry even after rows shift.
            final String item = history.get(position);
            holder.contentView.setText(item);
            holder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onSearchHistoryClick(item);
                    }
                }
            });

            holder.deleteIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the first entry equal to this text, then saves the remaining list.
                    // When the last entry goes, showInit rereads storage, finds it empty and shows
                    // the placeholder.
                    history.remove(item);
                    historyAdapter.notifyDataSetChanged();
                    setSearchHistory(HistoryAdapter.this.history);
                    if (HistoryAdapter.this.history.size() == 0) {
                        showInit();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return history.size();
        }

        class HistoryViewHolder extends RecyclerView.ViewHolder {
            private TextView contentView;
            private ImageView deleteIcon;

            public HistoryViewHolder(@NonNull View itemView) {
                super(itemView);
                contentView = itemView.findViewById(R.id.search_history_content);
                deleteIcon = itemView.findViewById(R.id.search_history_icon_delete);
            }
        }
    }

    /**
     * Moves the text to the front, removing an earlier equal entry first so the text appears only
     * once. With stored [a,b,c,d,e], saving c gives [c,a,b,d,e]. Saving f gives [f,a,b,c,d,e], of
     * which only [f,a,b,c,d] is stored.
     */
    public void saveHistory(String text) {
        List<String> historys = getSearchHistory();
        if (historys != null) {
            Iterator<String> iterator = historys.iterator();
            while (iterator.hasNext()) {
                String item = iterator.next();
                if (text.equals(item)) {
                    iterator.remove();
                    break;
                }
            }
            historys.add(0, text);
            if (historys.size() > 5) {
                setSearchHistory(historys.subList(0, 5));
            } else {
                setSearchHistory(historys);
            }
        }
        if (historyAdapter != null) {
            historyAdapter.setHistory(historys);
            historyAdapter.notifyDataSetChanged();
        }
    }

    public void setActionListener(SearchHistoryListener listener) {
        this.listener = listener;
    }

    /**
     * Forwards the binder to the type adapter's initData.
     */
    public void setFromBinderSearch(BinderObject binder) {
        if (typeAdapter != null) {
            typeAdapter.initData(binder);
        }
    }

    /**
     * Callback for a tapped history row, which receives the row's stored text.
     */
    interface SearchHistoryListener {
        void onSearchHistoryClick(String content);
    }

}
