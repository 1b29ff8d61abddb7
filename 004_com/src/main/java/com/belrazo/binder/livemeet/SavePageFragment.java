/*
 * Shows a searchable list of the boards the user may write to, with a header row for creating a
 * new one, and reports the chosen board on the event bus. onCreate builds the adapter and
 * registers for events. onViewCreated wires the search field, adds the header and loads the
 * boards, and onDestroy unregisters and releases the adapter. Typing sets the adapter's constraint
 * and runs BinderFilter, which filters a snapshot of the loaded boards and swaps the result in.
 * Picking a board dismisses the fragment and posts a BoardEvent with code 191 that carries that
 * board; bus codes 13, 14 and 192 close it.
 */
package com.belrazo.binder.livemeet;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.EventBusHolder;
import com.belrazo.binder.R;
import com.belrazo.binder.adapter.FilterableArrayAdapter;
import com.belrazo.binder.board.BinderStore;
import com.belrazo.binder.board.CategoryManager;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.BinderTypes.BoardAccess;
import com.belrazo.binder.g.BoardEvent;
import com.belrazo.binder.g.BoardViewEvent;
import com.belrazo.binder.browser2.ActionBarConfig;
import com.belrazo.binder.browser2.ActionBarProvider;
import com.belrazo.binder.h.BaseListFragment;
import com.belrazo.binder.util.BoardTitleFormatter;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.ImageLoader;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.widget.RoundedImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SavePageFragment extends BaseListFragment implements TextWatcher, View.OnClickListener,
        View.OnFocusChangeListener, ActionBarProvider {
    private final static String TAG = SavePageFragment.class.getSimpleName();

    /**
     * Created in onCreate and set to null in onDestroy; onTextChanged checks for null before using
     * it.
     */
    protected BinderListAdapter adapter;
    protected LinearLayout customContainer;

    /**
     * Inflated in onCreateView but attached to the list only in onViewCreated.
     */
    private View headerView;

    private EditText searchField;

    protected static class BinderViewHolder {
        public RoundedImageView image;
        public TextView title;
        public TextView subtitle;
        public ImageView accessory;
    }

    /**
     * Array adapter whose filter matches boards by formatted title. It uses the inherited
     * constraint, filter, originalItems, items and lock fields.
     */
    private static class BinderListAdapter extends FilterableArrayAdapter<BoardItem3> {
        public BinderListAdapter(Context context) {
            super(context);
        }

        @Override
        protected View newView(Context context, int position, ViewGroup parent, int type) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.table_cell_v2, null);
            BinderViewHolder holder = new BinderViewHolder();
            holder.image = (RoundedImageView) view.findViewById(R.id.image);
            holder.title = (TextView) view.findViewById(R.id.title);
            holder.subtitle = (TextView) view.findViewById(R.id.subtitle2);
            // The subtitle is hidden and the accessory shown once per row; bindView does not
            // change their visibility.
            holder.subtitle.setVisibility(View.GONE);
            holder.accessory = (ImageView) view.findViewById(R.id.accessory);
            holder.accessory.setVisibility(View.VISIBLE);

            view.setTag(holder);
            // Registers the row with ViewRecycler under this adapter; onDestroy releases them
            // through releaseViews.
            ViewRecycler.registerView(this, view);
            return view;
        }

        @Override
        protected void bindView(View view, Context context, int position) {
            BoardItem3 item = super.getItem(position);
            // A null item leaves the recycled row as it was.
            if (item == null) {
                return;
            }

            BinderViewHolder holder = (BinderViewHolder) view.getTag();
            ImageLoader.loadThumbnail(holder.image, item.getThumbnailUrl(), false);
            // Each bind gives the image a new square layout of AppUtils.dpToPx(32) on each side.
            int size = AppUtils.dpToPx(ApplicationDelegate.getContext(), 32.0F);
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(size, size);
            holder.image.setLayoutParams(param);
            holder.title.setText(item.getBoardName());

            holder.accessory.setImageResource(R.drawable.accessory_disclosure);
        }

        @Override
        protected boolean matchesFilter(BoardItem3 boardItem) {
            // A board with an empty formatted title never matches, even when no search text is
            // set.
            String utf8Name = BoardTitleFormatter.format(boardItem);
            if (TextUtils.isEmpty(utf8Name)) {
                return false;
            }
            if (TextUtils.isEmpty(constraint)) {
                return true;
            }

            // Case-insensitive substring test using English rules, so the text may match anywhere
            // in the title. Example: the constraint "PRO" matches the title "My project".
            String lowerName = utf8Name.toLowerCase(Locale.ENGLISH);
            String lowerPrefix = constraint.toString().toLowerCase(Locale.ENGLISH);
            return (lowerName.indexOf(lowerPrefix) != -1);
        }

        @Override
        public Filter getFilter() {
            // Created on first use and reused for every later filter run.
            if (filter == null) {
                filter = new BinderFilter();
            }
            return filter;
        }

        private class BinderFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // We can't modify the original data here, or the filter after
                // will not be work.
                if (originalItems == null) {
                    // The first run snapshots the current items into originalItems. Every later
                    // run filters that snapshot, not the last filtered result, so deleting
                    // characters widens the list again.
                    synchronized (lock) {
                        originalItems = new ArrayList<BoardItem3>(items);
                    }
                }

                // Empty constraint: return a copy of the full list. Otherwise each board is tested
                // with matchesFilter, which reads the adapter's constraint field rather than this argument.
                if (constraint == null || constraint.length() == 0) {
                    ArrayList<BoardItem3> list;
                    // Android runs performFiltering on a worker thread, so the snapshot is copied
                    // under lock.
                    synchronized (lock) {
                        list = new ArrayList<BoardItem3>(originalItems);
                    }
                    results.values = list;
                    results.count = list.size();
                } else {
                    ArrayList<BoardItem3> list;
                    synchronized (lock) {
                        list = new ArrayList<BoardItem3>(originalItems);
                    }

                    int count = list.size();
                    ArrayList<BoardItem3> filtered = new ArrayList<BoardItem3>();
                    BoardItem3 boardItem;
                    for (int index = 0; index < count; index++) {
                        boardItem = list.get(index);
                        if (matchesFilter(boardItem)) {
                            filtered.add(boardItem);
                        }
                    }
                    results.values = filtered;
                    results.count = filtered.size();
                }
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // publishResults runs on the main thread, and the filtered list replaces items
                // directly.
                items = (List<BoardItem3>) results.values;
                // An empty result invalidates the data set instead of reporting a change.
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is created here, before the view exists, so onViewCreated can attach it.
        adapter = new BinderListAdapter(super.getActivity());

        // Register event
        EventBusHolder.getBus().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // UnRegister event
        EventBusHolder.getBus().unregister(this);

        // Releases the rows registered in newView, then drops the adapter so that a late text
        // change skips filtering.
        ViewRecycler.releaseViews(adapter);
        adapter = null;
    }

    /**
     * Hook for subclasses: returning true skips loadBoards in onViewCreated, and the list stays
     * empty until the subclass fills it.
     */
    protected boolean useDefaultList() {
        return false;
    }

    @Subscribe
    public void onBoardViewEvent(BoardViewEvent event) {
        // Codes 13 and 14 close the fragment; every other code is ignored.
        switch (event.getCode()) {
            case 13:
            case 14:
                closeSelf();
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The header is inflated without a parent and kept until onViewCreated adds it to the
        // list.
        headerView = inflater.inflate(R.layout.save_page_list_header, null);
        rootView = inflater.inflate(R.layout.fragment_save_page, container, false);
        return rootView;
    }

    @Subscribe
    public void processBelrazoEvent(BoardEvent event) {
        // Code 192 dismisses the fragment and other codes are ignored; the new-board prompt in
        // onClick passes the same number, 192.
        switch (event.getCode()) {
            case 192:
                AppUtils.dismissFragment(getActivity(), this);
                break;
            default:
                break;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        searchField = (EditText) view.findViewById(R.id.et_search);
        searchField.addTextChangedListener(this);
        searchField.setOnFocusChangeListener(this);
        customContainer = (LinearLayout) view.findViewById(R.id.custom);

        headerView.findViewById(R.id.new_binder).setOnClickListener(this);
        // The header is added before setListAdapter, because older Android versions only honour
        // addHeaderView when it comes before the adapter is set.
        super.getListView().addHeaderView(headerView);
        super.setListAdapter(adapter);
        if (!useDefaultList()) {
            loadBoards();
        }
    }

    protected void loadBoards() {
        // Replaces the adapter contents with the writable boards; clearing first means repeated
        // calls do not duplicate rows.
        List<BoardItem3> boards = fetchWritableBoards();

        // reset back the original
        adapter.clear();
        adapter.addAll(boards);
        adapter.notifyDataSetChanged();
    }

    private List<BoardItem3> fetchWritableBoards() {
        List<BoardItem3> writableBoards = new ArrayList<BoardItem3>();

        // A missing store, or a null or empty board list, gives an empty list, never null.
        BinderStore binder = CategoryManager.getInstance().getManager();
        if (binder == null) {
            return writableBoards;
        }

        List<BoardItem3> boards = binder.getAllItems();
        if (boards == null || boards.isEmpty()) {
            return writableBoards;
        }

        for (BoardItem3 item : boards) {
            BoardAccess role = item.getUserRole();
            // Only the read-write and owner roles qualify; boards with any other role are left
            // out.
            if (role == BoardAccess.BOARD_READ_WRITE || role == BoardAccess.BOARD_OWNER) {
                writableBoards.add(item);
            }
        }

        return writableBoards;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // need hide the keyboard
        AndroidUtils.hideKeyboard(getActivity(), getView());

        // getItemAtPosition counts the header row, which was added with no data item, so a tap on
        // it yields null and is ignored.
        BoardItem3 boardItem = (BoardItem3) l.getItemAtPosition(position);
        if (boardItem == null) {
            return;
        }
        // The fragment is dismissed before the event is posted.
        AppUtils.dismissFragment(getActivity(), this);
        // notify handler current board selected
        BoardEvent boardEvent = new BoardEvent(191);
        // The selected board travels as the value of the event with code 191.
        boardEvent.setValue(boardItem);
        EventBusHolder.getBus().post(boardEvent);
    }

    @Override
    public void onClick(View v) {
        // btn_left_text closes the fragment, and new_binder opens a title prompt with a Done
        // button and code 192. Other ids do nothing.
        switch (v.getId()) {
            case R.id.btn_left_text:
                closeSelf();
                break;
            case R.id.new_binder:
                super.showInputWithDefault(ApplicationDelegate.getString(R.string.Title), null, 192,
                        R.string.Done, null);
                break;
        }
    }

    private void closeSelf() {
        AppUtils.dismissFragment(getActivity(), this);
    }

    @Override
    public ActionBarConfig getActionBarConfig(boolean showSearchField) {
        // The showSearchField argument is not used; the bar always shows the Save to title, a
        // Cancel left button and no right button.
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionBar) {
                // set title
                actionBar.setTitle(R.string.Save_to);
                // set button left
                actionBar.showLeftButtonAsNormal(R.string.Cancel);
                actionBar.hideRightButton();
            }
        };
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each keystroke sets the constraint from the full text and reruns the filter; clearing
        // the field also hides the soft keyboard.
        if (adapter != null) {
            adapter.setConstraint(s.toString());
            adapter.applyFilter();

            if (TextUtils.isEmpty(s)) {
                // hide imm
                AppUtils.hideSoftKeyboard(getActivity(), searchField);
            }
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // The keyboard is hidden only when the view loses focus.
        if (!hasFocus) {
            AndroidUtils.hideKeyboard(getActivity(), v);
        }
    }

}
