/*
 * Shows a list of candidate binders and copies (forwards or saves) or moves a set of pages from a
 * source binder into the one the user picks. onCreate reads the fragment arguments, resolves the
 * source binder, opens it through a board model whose listener ends every copy or move by
 * dismissing progress and calling finishPageOperation, and turns the page ids into page items.
 * onViewCreated builds the header, search field and adapter, then loads the candidates sorted
 * newest-updated first; typing in the search field filters them by formatted title. A row click,
 * the current-binder header row or a name typed into the new-binder dialog starts the request; a
 * new binder's name is kept in pendingBinderId so the store listener can capture the created
 * binder as the target. Closing is requested by posting bus events rather than by the fragment
 * itself.
 */
package com.belrazo.binder.pagecopy;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.ErrorDialogs;
import com.belrazo.binder.EventBusHolder;
import com.belrazo.binder.R;
import com.belrazo.binder.adapter.FilterableArrayAdapter;
import com.belrazo.binder.board.BinderStore;
import com.belrazo.binder.board.UserContactModel;
import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.BoardListenerAdapter;
import com.belrazo.binder.board.EmptyMeetListener;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.conversation.MXConversationActivity;
import com.belrazo.binder.g.BoardEvent;
import com.belrazo.binder.g.BoardViewEvent;
import com.belrazo.binder.browser2.ActionBarConfig;
import com.belrazo.binder.browser2.ActionBarProvider;
import com.belrazo.binder.h.BaseListFragment;
import com.belrazo.binder.board.MeetSessionState;
import com.belrazo.binder.util.BoardTitleFormatter;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.ImageLoader;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.widget.ProgressDialogs;
import com.belrazo.binder.widget.RoundedImageView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Serves as the search field's text watcher and focus listener, the click listener for the header
 * rows and the Cancel button id, and the action bar provider.
 */
public class BasePageCopyFragment extends BaseListFragment implements TextWatcher,
                                    View.OnClickListener, View.OnFocusChangeListener, ActionBarProvider {
    private final static String logTag = BasePageCopyFragment.class.getSimpleName();

    // item list holder
    private static class PageListAdapter extends FilterableArrayAdapter<BoardItem3> {
        /**
         * Scratch Time objects reused by every comparison in dateComparator, so sorting allocates
         * nothing per compare.
         */
        private Time firstTime = new Time();
        private Time secondTime = new Time();
        /**
         * True while the list is scrolling; bindView then hands the thumbnail loader an empty URL
         * instead of the item's thumbnail.
         */
        private boolean hideSubtitles;

        public static class ViewHolder {
            public RoundedImageView avatar;
            public TextView titleView;
            public TextView subtitleView;
            public ImageView accessoryView;
        }

        public void setHideSubtitles(boolean hideSubtitles){
            this.hideSubtitles = hideSubtitles;
        }

        public PageListAdapter(Context context) {
            super(context);
        }

        /*
         * (non-Javadoc)
         *
         * @see android.widget.Filterable#getFilter()
         */
        @Override
        public Filter getFilter() {
            // Created on first request and reused afterwards, so every search runs through the
            // same PageFilter.
            if (filter == null) {
                filter = new PageFilter();
            }
            return filter;
        }

        @Override
        protected void bindView(View view, Context context, int position) {
            BoardItem3 item = super.getItem(position);
            // A missing item leaves the view exactly as it was last bound.
            if (item == null) {
                // return empty cell to prevent crash
                return;
            }

            ViewHolder holder = (ViewHolder) view.getTag();
            String url = "";
            // When scrolling stops, the scroll listener clears the flag and notifies, so visible
            // rows are bound again with their real thumbnail URLs.
            if(!hideSubtitles) {
                url = item.getThumbnailUrl();
            }
            ImageLoader.loadTeamThumbnail(holder.avatar, url, item.isArchived());

            // give the avatar a fixed size
            int width_height = AppUtils.dpToPx(ApplicationDelegate.getContext(), 48.0F);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width_height,
                    width_height);
            holder.avatar.setLayoutParams(params);

            String title = BoardTitleFormatter.format(item);
            holder.titleView.setText(title);

            holder.accessoryView.setImageResource(R.drawable.accessory_disclosure);
        }

        @Override
        protected View newView(Context context, int position, ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            // Inflated without a parent, so the root's layout_* attributes are not applied and the
            // list supplies default params.
            View view = layoutInflater.inflate(R.layout.table_cell_v2, null);

            ViewHolder holder = new ViewHolder();
            holder.avatar = (RoundedImageView) view.findViewById(R.id.image);
            holder.titleView = (TextView) view.findViewById(R.id.title);
            holder.subtitleView = (TextView) view.findViewById(R.id.subtitle2);
            // The subtitle is hidden here and bindView never sets it, so rows show only avatar,
            // title and accessory.
            holder.subtitleView.setVisibility(View.GONE);
            holder.titleView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
            holder.titleView.setTextColor(
                    context.getResources().getColor(R.color.uitableview_text_color_selector));
            view.setMinimumHeight(AppUtils.dpToPx(context, 60.0F));

            holder.accessoryView = (ImageView)view.findViewById(R.id.accessory);
            holder.accessoryView.setVisibility(View.VISIBLE);

            view.setTag(holder);
            // Registering the view lets onDestroy release every view created for this adapter via
            // ViewRecycler.releaseViews.
            ViewRecycler.registerView(this, view);

            return view;
        }

        // Private classes
        private class PageFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();

                // The first run snapshots the unfiltered items; every later run filters that
                // snapshot, which is what lets an empty search bring back the full list.
                if (originalItems == null) {
                    synchronized (lock) {
                        originalItems = new ArrayList<BoardItem3>(items);
                    }
                }

                if (constraint == null || constraint.length() == 0) {
                    ArrayList<BoardItem3> list;
                    synchronized (lock) {
                        list = new ArrayList<BoardItem3>(originalItems);
                    }
                    results.values = list;
                    results.count = list.size();
                } else {
                    String filterString = constraint.toString().toLowerCase();

                    ArrayList<BoardItem3> list;
                    synchronized (lock) {
                        list = new ArrayList<BoardItem3>(originalItems);
                    }
                    int count = list.size();
                    final ArrayList<BoardItem3> newValues = new ArrayList<BoardItem3>();

                    for (int i = 0; i < count; i++) {
                        BoardItem3 entry = list.get(i);
                        // matchesFilter reads the adapter's own constraint field, which
                        // onTextChanged sets just before applyFilter, not the constraint passed
                        // in.
                        if (matchesFilter(entry)) {
                            newValues.add(entry);
                        }
                    }
                    results.values = newValues;
                    results.count = newValues.size();
                }
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread; an empty result invalidates the list instead of only
                // notifying a change.
                items = ((List<BoardItem3>) results.values);
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        }

        // Comparator instance which sorts by time in descending order
        private Comparator<BoardItem3> dateComparator = new Comparator<BoardItem3>() {
            public int compareByTime(BoardItem3 item1, BoardItem3 item2) {
                long a = item1.getUpdatedTime();

                long b = item2.getUpdatedTime();
                firstTime.set(a);
                secondTime.set(b);
                return Time.compare(secondTime, firstTime);
            }

            @Override
            public int compare(BoardItem3 lhs, BoardItem3 rhs) {
                return compareByTime(lhs, rhs);
            }
        };

        public void sortByDate() {
            super.sort(dateComparator);
        }

        @Override
        protected boolean matchesFilter(BoardItem3 item) {
            String title = BoardTitleFormatter.format(item);
            if (TextUtils.isEmpty(title)) {
                return false;
            }

            if (TextUtils.isEmpty(constraint)) {
                return true;
            }

            return title.toLowerCase(Locale.ENGLISH)
                    .indexOf(constraint.toString().toLowerCase(Locale.ENGLISH)) != -1;
        }
    }

    /**
     * Read from the "copy" argument; true forwards or saves the pages, false moves them.
     */
    protected boolean copyMode = false;
    /**
     * Destination binder, set by forwardPagesToBinder or by the store listener when a newly
     * created binder appears; finishPageOperation uses it to choose where to navigate.
     */
    protected BoardItem3 targetBinder;
    protected BoardItem3 sourceBinder = null;
    protected BoardBase boardModel;
    protected BinderStore binderListModel;
    protected LinearLayout customContainer;
    protected PageListAdapter adapter;

    /**
     * Filled in onCreate; stays empty when the source binder can't be found.
     */
    private List<PageItem> selectedPages = new ArrayList<PageItem>();
    /**
     * Name of a binder being created by renamePages, compared with board names in the store
     * listener; null or empty means the target is an existing binder.
     */
    private String pendingBinderId;

    private EditText searchField;
    private View headerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new PageListAdapter(getActivity());
        // When caller is 1 and a meet session exists, the session's board replaces the binder
        // looked up by id.
        copyMode = isCopyMode();
        int caller = getCaller();
        String binderId = getBoardId();
        sourceBinder = ApplicationDelegate.getClient().getBinderListModel().getBinderById(binderId);
        if(caller == 1 && MeetSessionState.getInstance() != null){
            sourceBinder = MeetSessionState.getInstance().getBoard();
        }
        // Without a source binder boardModel stays null and no pages are selected.
        if (sourceBinder != null) {
            boardModel = ApplicationDelegate.getClient().createBoardBase();
            boardModel.openBoard(new BoardListenerAdapter() {

                // Page copy, page move and resource copy successes all close the screen
                // without an error dialog. Every callback dismisses the progress dialog first.
                @Override
                public void onBoardPageCopyRequestSuccess() {
                    ProgressDialogs.dismiss();
                    finishPageOperation(true);
                }

                // Page copy failure uses the forward error dialog, while page move and resource copy
                // failures use the move error dialog; all three finish with success false.
                @Override
                public void onBoardPageCopyRequestFailed(int errorCode, String msg) {
                    ProgressDialogs.dismiss();
                    ErrorDialogs.showForwardError(ApplicationDelegate.getContext(), errorCode);
                    finishPageOperation(false);
                }

                @Override
                public void onBoardPageMoveRequestSuccess() {
                    ProgressDialogs.dismiss();
                    finishPageOperation(true);
                }

                @Override
                public void onBoardPageMoveRequestFailed(int errorCode, String msg) {
                    ProgressDialogs.dismiss();
                    ErrorDialogs.showMoveError(ApplicationDelegate.getContext(), errorCode);
                    finishPageOperation(false);
                }

                @Override
                public void onCopyBoardResourceSuccess() {
                    ProgressDialogs.dismiss();
                    finishPageOperation(true);
                }

                @Override
                public void onCopyBoardResourceFailed(int errorCode, String msg) {
                    ProgressDialogs.dismiss();
                    ErrorDialogs.showMoveError(ApplicationDelegate.getContext(), errorCode);
                    finishPageOperation(false);
                }
            }, sourceBinder, true);

            // Each id is looked up first as a page and then as a file; ids that match neither are
            // dropped. Bundle.getStringArrayList gives null when "pages" is absent, hence the
            // check.
            List<String> pageIds = getPageIds();
            if (pageIds != null) {
                for (String pageId : pageIds) {
                    PageItem page = boardModel.findPageById(pageId);
                    if (page == null) {
                        page = boardModel.getFileById(pageId);
                    }
                    if (page != null) {
                        selectedPages.add(page);
                    }
                }
            }
        }

        binderListModel = ApplicationDelegate.getClient().getBinderStore();
        // Catches the binder created from pendingBinderId so finishPageOperation can open its
        // board tab.
        binderListModel.setListener(new EmptyMeetListener() {

            @Override
            public void onBoardUpdated(BoardItem3 binder) {
                if (binder.getBoardName().equals(pendingBinderId)) {
                    targetBinder = binder;
                }
            }
        });

        // Enables the @Subscribe handlers below; onDestroy unregisters.
        EventBusHolder.getBus().register(this);
    }

    /**
     * Defaults used without arguments: an empty page list here, caller 2, copy false and a null
     * board id below.
     */
    private List<String> getPageIds() {
        if (getArguments() == null) {
            return new ArrayList<>();
        }
        return getArguments().getStringArrayList("pages");
    }

    private int getCaller() {
        if (getArguments() == null) {
            return 2;
        }
        return getArguments().getInt("caller", 2);
    }

    private boolean isCopyMode() {
        if (getArguments() == null) {
            return false;
        }
        return getArguments().getBoolean("copy", false);
    }

    private String getBoardId() {
        if (getArguments() == null) {
            return null;
        }
        return getArguments().getString("board");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases both models and the adapter's recycled views; onTextChanged checks adapter for
        // null because it is cleared here.
        if (boardModel != null) {
            boardModel.cleanup();
            boardModel = null;
        }
        if (binderListModel != null) {
            binderListModel.cleanup();
            binderListModel = null;
        }
        EventBusHolder.getBus().unregister(this);
        ViewRecycler.releaseViews(adapter);
        adapter = null;
    }

    protected boolean isDeferredLoad() {
        return false;
    }

    @Subscribe
    public void onBoardViewEvent(BoardViewEvent event) {
        // Code 13 dismisses with success and 14 without; every other code is ignored.
        switch (event.getCode()) {
            case 13:
                dismissWithEvent(true);
                break;
            case 14:
                dismissWithEvent(false);
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent because it is attached through addHeaderView in onViewCreated.
        headerView = inflater.inflate(R.layout.copy_page_list_header, null);
        rootView = inflater.inflate(R.layout.fragment_copy_page, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        searchField = (EditText) view.findViewById(R.id.et_search);
        searchField.addTextChangedListener(this);
        searchField.setOnFocusChangeListener(this);
        customContainer = (LinearLayout) view.findViewById(R.id.custom);

        // header view
        View newBinder = headerView.findViewById(R.id.new_binder);
        newBinder.setOnClickListener(this);
        View currentBinder = headerView.findViewById(R.id.current_binder);
        currentBinder.setOnClickListener(this);
        View divider = headerView.findViewById(R.id.divider);

        // The current-binder row appears only when copying and caller isn't 1.
        if (copyMode && getCaller() != 1) {
            divider.setVisibility(View.VISIBLE);
            currentBinder.setVisibility(View.VISIBLE);
        } else {
            divider.setVisibility(View.GONE);
            currentBinder.setVisibility(View.GONE);
        }
        TextView headerTitle = (TextView) headerView.findViewById(R.id.header_title);
        // Copy with caller 1 gives "Save to", any other copy "Forward to", and move "Move to";
        // getActionBarConfig follows the same mapping.
        if (copyMode) {
            if (getCaller() == 1) {
                headerTitle.setText(R.string.Save_to_);
            } else {
                headerTitle.setText(R.string.Forward_to_);
            }
        } else {
            headerTitle.setText(R.string.Move_to_);
        }
        // Added before setListAdapter below; older Android releases throw if a header is added
        // after the adapter is set.
        super.getListView().addHeaderView(headerView);

        super.getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

            private int scrollState;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.scrollState = scrollState;
                // Thumbnails are dropped only for rows bound during the scroll; the idle state
                // restores them and rebinds the visible rows.
                if(scrollState == SCROLL_STATE_IDLE){
                    adapter.setHideSubtitles(false);
                    adapter.notifyDataSetChanged();
                }else {
                    adapter.setHideSubtitles(true);
                }
            }

            @Override
            public void onScroll(AbsListView view,int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }

        });

        super.setListAdapter(adapter);
        // A subclass that returns true from isDeferredLoad must call loadPageList itself.
        if (!isDeferredLoad()) {
            loadPageList();
        }
    }

    /**
     * App Event Processing method
     */
    @Subscribe
    public void processEvent(BoardEvent event) {
        final int type = event.getCode();
        switch (type) {
            // 110 is the request code passed to showInputWithDefault by showNewBinderDialog, and
            // "textInput" carries the name the user entered.
            case 110:
                Bundle bundle = event.getBundle();
                String newBoardName = bundle.getString("textInput");
                onNewBinderNamed(newBoardName);
                break;
            default:
                break;
        }
    }

    private void onNewBinderNamed(String name) {
        if (StringUtils.isEmpty(name)) {
            return;
        }
        // A name equal to the source binder's name, or a missing source binder, is ignored with no
        // feedback.
        if (sourceBinder != null && !sourceBinder.getBoardName().equals(name)) {
            // In copy mode the pages are forwarded; otherwise they are moved.
            if (copyMode) {
                forwardPagesToBinderNamed(false, name);
            } else {
                movePagesToNewBinder(false, name);
            }
        }
    }

    protected void showNewBinderDialog() {
        if (sourceBinder == null) {
            return;
        }
        // Suggests a default name built from the source binder's name with the _s_Copy string.
        String newBinderName = getString(R.string._s_Copy, sourceBinder.getBoardName());
        Bundle bundle = new Bundle();
        bundle.putString("textInput", newBinderName);
        showInputWithDefault(getString(R.string.Binder_Name), null, 110, R.string.Create, bundle);
    }

    private void forwardPagesToBinderNamed(boolean isCanceled, String name) {
        if (name == null) {
            return;
        }
        // Only a return of 10001 shows progress and records the pending name; any other value
        // shows a failure toast and leaves the screen open.
        int ret = boardModel.renamePages(selectedPages, name, isCanceled);

        if (ret == 10001) {
            ProgressDialogs.show(getActivity(), getString(R.string.Copying));
            pendingBinderId = name;
        } else {
            AppUtils.showToast(getActivity(), R.string.Failed_to_forward);
        }
    }

    private void forwardPagesToBinder(boolean isCanceled, BoardItem3 binder) {
        // A null binder finishes as a failure and closes the screen, while a null board model only
        // logs and keeps it open.
        if (binder == null) {
            finishPageOperation(false);
            return;
        }

        if (boardModel == null) {
            Logger.warn(logTag, "mBoardModel is NULL!");
            return;
        }

        // Set before the request so the success callback can open this binder's chat tab.
        targetBinder = binder;
        int ret = boardModel.copyPagesTo(selectedPages, binder, isCanceled);
        Logger.debug(logTag, "copy pages to binder " + binder.getBoardName() + ", ret=" + ret);
        if (ret == 10001) {
            ProgressDialogs.show(getActivity(), getString(R.string.Copying));
        } else {
            AppUtils.showToast(getActivity(), R.string.Failed_to_forward);
        }
    }

    private void movePagesToNewBinder(boolean isCanceled, String name) {
        // Unlike movePagesToBinder, a cancel here returns without finishing the operation.
        if (isCanceled) {
            return;
        }

        // Uses the same renamePages call as the forward path; only the progress text differs.
        int ret = boardModel.renamePages(selectedPages, name, false);
        Logger.debug(logTag, "move pages to new binder " + name + ", ret=" + ret);
        if (ret == 10001) {
            pendingBinderId = name;
            ProgressDialogs.show(getActivity(), getString(R.string.Moving));
        } else {
            AppUtils.showToast(getActivity(), R.string.Failed_to_forward);
        }
    }

    private void movePagesToBinder(boolean isCanceled, BoardItem3 item) {
        if (isCanceled) {
            finishPageOperation(false);
            return;
        }

        if (item == null) {
            finishPageOperation(false);
            return;
        }

        int ret = boardModel.copyPagesTo(selectedPages, item, false);
        Logger.debug(logTag, "move pages to binder " + item.getBoardName() + ", ret=" + ret);
        if (ret == 10001) {
            ProgressDialogs.show(getActivity(), this.getString(R.string.Moving));
        } else {
            AppUtils.showToast(getActivity(), R.string.Failed_to_forward);
        }
    }

    /**
     * On success with no pending name: a target that exists and differs from the source opens its
     * chat tab; otherwise a toast is shown, as when copying into the current binder. With a
     * pending name, the captured target's board tab opens, or nothing happens if it isn't captured
     * yet. Event 198 is posted only on success, and dismissWithEvent runs in every case.
     */
    protected void finishPageOperation(boolean success) {
        if (success) {
            if (TextUtils.isEmpty(pendingBinderId)) {
                if(targetBinder != sourceBinder && targetBinder != null){
                    MXConversationActivity.switchToChatTab(getActivity(), targetBinder);
                } else {
                    // Actually, this all page is saved successfully!
                    AppUtils.showToast(getActivity(), R.string.Forwarded_successfully);
                }
            } else if(targetBinder != null) {
                MXConversationActivity.switchToBoardTab(getActivity(), targetBinder);
            }
            BoardEvent event = new BoardEvent(198);
            EventBusHolder.getBus().post(event);
        }
        dismissWithEvent(success);
    }

    protected void loadPageList() {
        List<BoardItem3> pages = getBoardPages();
        // Change notification is off during clear, addAll and sort, so the list refreshes once,
        // at the explicit call at the end.
        adapter.setNotifyOnChange(false);
        adapter.clear();
        adapter.addAll(pages);
        adapter.sortByDate();
        adapter.notifyDataSetChanged();
    }

    private List<BoardItem3> getBoardPages() {
        // Candidate rows come from the contact model's selectable list, with the source board id
        // passed along.
        return UserContactModel.getInstance().getSelectableUsers(false, true, getBoardId());
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        AndroidUtils.hideKeyboard(getActivity(), getView());
        // getItemAtPosition accounts for the header offset; the header row's data is null, which
        // transferToBinder ignores.
        transferToBinder((BoardItem3)l.getItemAtPosition(position));
    }

    protected void transferToBinder(BoardItem3 item) {
        if (item == null) {
            return;
        }
        if (copyMode) {
            forwardPagesToBinder(false, item);
        } else {
            movePagesToBinder(false, item);
        }
    }

    /*----------------------------------------------------------------*
     *
     *   OnClickListener interface
     *
     *----------------------------------------------------------------
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // btn_right_text dismisses without success; the two header rows start a new-binder or
        // current-binder copy.
        if (R.id.btn_right_text == id) {
            dismissWithEvent(false);
        } else if (R.id.new_binder == id) {
            showNewBinderDialog();
        } else if (R.id.current_binder == id) {
            copyToCurrentBinder();
        }
    }

    protected void copyToCurrentBinder() {
        // Clearing the pending name makes finishPageOperation take its no-pending branch, where
        // target equal to source gives the success toast.
        pendingBinderId = null;
        if (sourceBinder != null && copyMode) {
            forwardPagesToBinder(false, sourceBinder);
        }
    }

    /**
     * Hides the keyboard and posts event 184 carrying the caller value; the fragment does not
     * close itself here.
     */
    private void dismissWithEvent(boolean success) {
        AppUtils.hideSoftKeyboard(getActivity(), searchField);
        BoardEvent event = new BoardEvent(184);
        event.setValue(getCaller());
        EventBusHolder.getBus().post(event);
    }

    // ActionBarProvider

    @Override
    public ActionBarConfig getActionBarConfig(boolean isVisible) {
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionBar) {
                if (copyMode) {
                    if (getCaller() == 1) {
                        actionBar.setTitle(getString(R.string.Save_to));
                    } else {
                        actionBar.setTitle(getString(R.string.Forward));
                    }
                } else {
                    actionBar.setTitle(getString(R.string.Move_to__));
                }
                // Both buttons are hidden first, then the right one is shown again as Cancel,
                // whose click reaches onClick as btn_right_text.
                actionBar.hideLeftButton();
                actionBar.hideRightButton();
                actionBar.showRightButtonAsNormal(R.string.Cancel);
            }
        };
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Hides the keyboard whenever the search field loses focus.
        if (!hasFocus) {
            AndroidUtils.hideKeyboard(getActivity(), v);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
        if (adapter != null) {
            // Each keystroke sets the adapter's constraint before running the filter, because
            // matchesFilter reads that field; clearing the text also hides the keyboard.
            adapter.setConstraint(text.toString());
            adapter.applyFilter();

            if(TextUtils.isEmpty(text)){
                AppUtils.hideSoftKeyboard(getActivity(), searchField);
            }
        }
    }
}
