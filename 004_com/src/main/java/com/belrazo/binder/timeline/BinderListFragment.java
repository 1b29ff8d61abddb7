/*
 * Shows the user's binders in a filterable, searchable list and turns list taps, context-menu
 * picks and filter choices into navigation, mark-as-read calls or bus events. The adapter is built
 * in onCreate and outlives the view. Its data-set observer republishes the unread count and
 * switches the title between its empty and non-empty child. Otto subscribers keep the adapter in
 * step with contact-model events. The same subscribers show and dismiss a progress dialog around
 * invite and board-open requests. A local broadcast receiver drives a network banner that takes
 * the create button's place while the connection is down.
 */
package com.belrazo.binder.timeline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.BrandingConfig;
import com.belrazo.binder.EventBusHolder;
import com.belrazo.binder.R;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.MeetSessionState;
import com.belrazo.binder.board.UserContactModel;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.BoardPageManager;
import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.board.BoardFeedManager;
import com.belrazo.binder.board.CreateChatModel;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.meet.MeetInfoFragment;
import com.belrazo.binder.contacts.ContactHelper;
import com.belrazo.binder.conversation.ConversationMembersFragment;
import com.belrazo.binder.conversation.MXConversationActivity;
import com.belrazo.binder.g.BoardEvent;
import com.belrazo.binder.event.UserEvent;
import com.belrazo.binder.h.BaseFragment2;
import com.belrazo.binder.member.BinderDetailsFragment;
import com.belrazo.binder.util.BoardTitleFormatter;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.widget.ProgressDialogs;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class BinderListFragment extends BaseFragment2 implements View.OnClickListener,
        AdapterView.OnItemClickListener, PopupMenu.OnMenuItemClickListener, Observer {

    private static String TAG = BinderListFragment.class.getSimpleName();

    private ListView listView;
    private TimelineAdapter adapter;
    private BoardItem3 selectedBinder;
    private EditText searchEditText;
    private ImageButton createButton;
    private ViewFlipper titleFlipper;
    private ImageView logoView;
    private TextView filterTitle;
    private View headerView;
    private DataSetObserver dataSetObserver;

    private ViewFlipper networkFlipper;
    private Handler handler = new Handler();
    /**
     * Registered in onCreate and removed in onDestroy, so it stays live while the view is gone;
     * setNetworkIndicatorVisible tolerates that by returning when networkFlipper is null. A
     * broadcast without the "network_connected" extra reads as false and therefore shows the
     * banner.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            boolean connected = intent.getBooleanExtra("network_connected", false);
            if (connected) {
                setNetworkIndicatorVisible(false);
            } else {
                setNetworkIndicatorVisible(true);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        EventBusHolder.getBus().register(this);

        // Created here rather than in onCreateView so items gathered from bus events survive view
        // re-creation; onViewCreated attaches this same instance to each new ListView.
        adapter = new TimelineAdapter(getActivity());

        // Every adapter change, including notifyDataSetChanged from the scroll listener,
        // republishes the unread count and re-picks the title child.
        dataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyBinderCount();
                updateTitleFlipper();
            }

            @Override
            public void onInvalidated() {
                notifyBinderCount();
                updateTitleFlipper();
            }
        };

        adapter.registerDataSetObserver(dataSetObserver);
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
                .registerReceiver(networkReceiver, new IntentFilter("belrazo.intent.action.NETWORK_INDICATION"));
        Log.d(TAG, "onCreate done");
    }

    private void updateTitleFlipper() {
        if (titleFlipper == null) {
            return;
        }
        if (adapter == null || adapter.isEmpty()) {
            titleFlipper.setDisplayedChild(0);
        } else {
            titleFlipper.setDisplayedChild(1);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The bus is unregistered before the adapter is cleared so no later subscriber call sees
        // the adapter it is about to lose; the observer is removed before the adapter reference is
        // dropped so it cannot fire on a released adapter.
        EventBusHolder.getBus().unregister(this);
        if (adapter != null) {
            adapter.unregisterDataSetObserver(dataSetObserver);
            ViewRecycler.releaseViews(adapter);
            adapter = null;
        }
        // Uses the same application-context LocalBroadcastManager instance as the registration in
        // onCreate, which is needed for the unregister to find the receiver.
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(networkReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_timeline_list, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageButton navButton = (ImageButton) view.findViewById(R.id.nav_slide_button);
        navButton.setOnClickListener(this);
        // Converts 10 dp to pixels for the current density, so the left padding keeps the same
        // physical size on every screen.
        navButton.setPadding(AppUtils.dpToPx(ApplicationDelegate.getContext(), 10.0F), 0, 0, 0);
        navButton.setImageResource(R.drawable.blue_navigation_back);

        headerView = view.findViewById(R.id.header_view);

        titleFlipper = (ViewFlipper) view.findViewById(R.id.flipper_title);
        logoView = (ImageView) view.findViewById(R.id.iv_logo);

        networkFlipper = (ViewFlipper) view.findViewById(R.id.flipper_network);
        createButton = (ImageButton) view.findViewById(R.id.create_conversation_button);
        createButton.setOnClickListener(this);

        BrandingConfig config = BrandingConfig.getInstance();
        // The create button's initial visibility comes from branding; setNetworkIndicatorVisible
        // later hides it and only restores it when the same flag is set.
        createButton.setVisibility(config.isShowNewBinder() ? View.VISIBLE : View.GONE);

        filterTitle = (TextView) view.findViewById(R.id.binder_filter);
        filterTitle.setOnClickListener(this);
        // Restores the filter label from the adapter's current mode, so a re-created view shows
        // the filter that is still in force instead of the layout default.
        if (adapter != null) {
            int type = adapter.getFilterMode();
            // filter types: 0 = all binders, 1 = favorites, 2 = unread
            switch (type) {
                case 0: {
                    filterTitle.setText(R.string.Binders);
                    break;
                }
                case 1: {
                    filterTitle.setText(R.string.Favorites);
                    break;
                }
                case 2: {
                    filterTitle.setText(R.string.Unread);
                    break;
                }
            }
        }

        listView = (ListView) view.findViewById(android.R.id.list);
        View emptyView = view.findViewById(R.id.empty);
        listView.setEmptyView(emptyView);

        // Registering the fragment routes long presses on rows to onCreateContextMenu below, which
        // reads the row position from AdapterContextMenuInfo.
        listView.setOnCreateContextMenuListener(this);
        listView.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
            }
        });

        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int scrollState;

            // While the list moves, avatars are hidden and the keyboard is closed; at
            // SCROLL_STATE_IDLE avatars come back and notifyDataSetChanged redraws the visible
            // rows, which also fires the data-set observer.
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.scrollState = scrollState;
                if (this.scrollState == SCROLL_STATE_IDLE) {
                    adapter.setHideAvatars(false);
                    adapter.notifyDataSetChanged();
                } else {
                    AppUtils.hideSoftKeyboard(getActivity(), searchEditText);
                    adapter.setHideAvatars(true);
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        listView.setAdapter(adapter);

        searchEditText = (EditText) view.findViewById(R.id.et_search);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters on every keystroke; an emptied box sets an empty constraint and
                // reapplies the filter rather than skipping it.
                filterBinders(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The data-set observer may have fired before this view existed, when updateTitleFlipper
        // returned early on a null flipper, so the title child is set once more here.
        updateTitleFlipper();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int itemPosition = info.position;
        if (listView == null) {
            return;
        }
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        // The chosen row is kept in selectedBinder because the menu pick arrives later in a
        // separate callback, onContextItemSelected, which acts on this field.
        selectedBinder = (BoardItem3) adapter.getItem(itemPosition);
        // A missing binder, one with an active session or one the user is only invited to gets no
        // items from this code; the menu is left to the base class.
        if (selectedBinder == null || selectedBinder.isSessionActive() || selectedBinder.getMemberStatus() == BinderTypes.BoardMemberStatus.BOARD_INVITED) {
            super.onCreateContextMenu(menu, v, menuInfo);
        } else {
            menu.setHeaderTitle(BoardTitleFormatter.format(selectedBinder));
            // Item ids 4 and 3 are the keys that handleContextAction switches on, so the ids here
            // and the cases there must change together.
            menu.add(0, 4, 0, R.string.Settings);
            // Mark as read is offered only when something is unread; for example, an unread count
            // of 0 leaves Settings as the only item.
            if (selectedBinder != null && selectedBinder.getUnreadCount() > 0) {
                menu.add(0, 3, 0, R.string.Mark_As_Read);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId = item.getGroupId();

        // handle context menu click action here
        if (groupId == 0) {
            // Only group 0 is handled here; the base class result is returned for every item,
            // handled or not.
            handleContextAction(item);
        }

        return super.onContextItemSelected(item);
    }

    private void handleContextAction(MenuItem item) {
        switch (item.getItemId()) {
            case 4: { // settings
                // Locked binders are ignored. The binder is stored in MeetSessionState before the
                // activity starts, and template binders open the members screen instead of the
                // details screen.
                if (selectedBinder != null && !selectedBinder.isLocked()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("board_id", selectedBinder.getBoardKey());
                    bundle.putInt("binder_option_src", 1);

                    MeetSessionState.getInstance().setBoard(selectedBinder);
                    if (selectedBinder.isTemplate()) {
                        AppUtils.startStackActivity(getActivity(), MXStackActivity.class,
                                ConversationMembersFragment.class.getName(), bundle);
                    } else {
                        AppUtils.startStackActivity(getActivity(), MXStackActivity.class,
                            BinderDetailsFragment.class.getName(), bundle);
                    }
                }
                break;
            }
            case 3: { // mark as read
                if (selectedBinder != null && !selectedBinder.isLocked()) {
                    UserContactModel.getInstance().getRepository().markAsRead(selectedBinder);
                }
                break;
            }
            case 2: { // add a to-do item
                if (selectedBinder != null && !selectedBinder.isLocked()) {
                    String boardId = selectedBinder.getBoardKey();
                    Bundle bundle = new Bundle();
                    bundle.putString("board_id", boardId);
                    // Request code 193 links this input dialog to the case 193 branch of
                    // processEvent, which reads "board_id" back from the same bundle together with
                    // the typed "textInput".
                    super.showInput3(ApplicationDelegate.getString(R.string.Add_a_To_Do_item), null,
                            193, R.string.Done, bundle);
                }
                break;
            }
            case 0:
            case 1: {
                if (selectedBinder == null) {
                    return;
                }
                // Posts BoardEvent 200 for a template binder and 199 otherwise, with the binder as
                // the value, for whichever subscriber handles those codes.
                if (selectedBinder.isTemplate()) {
                    BoardEvent event = new BoardEvent(200);
                    event.setValue(selectedBinder);
                    EventBusHolder.getBus().post(event);
                } else {
                    BoardEvent event = new BoardEvent(199);
                    event.setValue(selectedBinder);
                    EventBusHolder.getBus().post(event);
                }
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // This only turns the banner on; hiding it is left to the "network_connected" broadcast.
        if (!ApplicationDelegate.getClient().isConnectivityAvailable()) {
            setNetworkIndicatorVisible(true);
        }

        Log.d(TAG, "onResume");
    }

    /**
     * Returns true when a filter mode other than 0 is active or the search box has text. For
     * example, mode 0 with an empty box gives false, so newly added rows are not refiltered.
     */
    private boolean hasFilterOrSearch() {
        if (searchEditText == null || adapter == null) {
            return false;
        }

        int type = adapter.getFilterMode();
        if (type != 0) {
            return true;
        }

        String s = searchEditText.getText().toString();
        return !TextUtils.isEmpty(s);
    }

    @com.squareup.otto.Subscribe
    public void onUserContactEvent(UserEvent event) {

        if (adapter == null) {
            return;
        }
        switch (event.getCode()) {
            case 0: {
                BoardItem3 board = (BoardItem3) event.getPayload();
                // Added and appended rows go in unfiltered, so the filter is reapplied when one is
                // active; removals, replacements and case 15 appends skip that step.
                adapter.addItem(board);
                if (hasFilterOrSearch()) {
                    adapter.applyFilter();
                }

                break;
            }
            case 1: {
                BoardItem3 board = (BoardItem3) event.getPayload();
                adapter.appendItem(board);
                if (hasFilterOrSearch()) {
                    adapter.applyFilter();
                }

                break;
            }
            case 2: {
                BoardItem3 board = (BoardItem3) event.getPayload();
                adapter.removeItem(board);
                break;
            }
            case 3: {
                BoardItem3 board = (BoardItem3) event.getPayload();
                adapter.replaceItem(board);
                break;
            }
            case 15: {
                BoardItem3 board = (BoardItem3) event.getPayload();
                adapter.appendItem(board);
                break;
            }
            // For "invite_contacts" each success is counted. When all succeeded the dialog closes
            // with a toast; when CreateChatModel reports ready without full success the dialog
            // just closes. For any tag, the payload's data is then sent on by sendContactInvite.
            case 7: {
                if ("invite_contacts".equals(event.getTag())) {
                    CreateChatModel.getInstance().recordSuccess();
                    if (CreateChatModel.getInstance().isAllSucceeded()) {
                        ProgressDialogs.dismiss();
                        AppUtils.showToast(ApplicationDelegate.getContext(), R.string.Send_successfully);
                    } else if (CreateChatModel.getInstance().isReady()) {
                        ProgressDialogs.dismiss();
                    }
                }
                sendContactInvite((ContactHelper) event.getPayload(), event.getTag());
                break;
            }
            case 8: {
                // For "invite_contacts", the progress dialog closes only once CreateChatModel
                // reports the batch finished. Any other tag closes it at once.
                if ("invite_contacts".equals(event.getTag())) {
                    CreateChatModel.getInstance().recordFailure();
                    if (CreateChatModel.getInstance().isReady()) {
                        ProgressDialogs.dismiss();
                    }
                } else {
                    ProgressDialogs.dismiss();
                }
                break;
            }

            default:
        }
    }

    /**
     * Wraps the helper's single data object in a one-element list because
     * UserContactModel.sendMessages takes a list, and passes the event tag through unchanged; a
     * null helper sends nothing.
     */
    private void sendContactInvite(ContactHelper<?> helper, String tag) {
        if (helper == null) {
            return;
        }
        Object obj = helper.getData();
        List list = new ArrayList();
        list.add(obj);
        UserContactModel.getInstance().sendMessages(list, tag);
    }

    private void notifyBinderCount() {
        // The count comes from the adapter and is posted as BoardEvent 145 with an Integer value.
        // This assumes a live adapter, which holds for the observer because it is unregistered
        // before the adapter is cleared.
        int count = adapter.getUnreadCount();
        BoardEvent event = new BoardEvent(145);
        event.setValue(Integer.valueOf(count));
        EventBusHolder.getBus().post(event);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        BoardItem3 bi = (BoardItem3) adapterView.getAdapter().getItem(position);
        if (bi == null) {
            return;
        }
        // A plain member without an active session opens the binder. Any binder with an active
        // session opens the meet info screen, whatever the member status. Other rows, such as
        // invited binders without a session, do nothing on tap.
        if (!bi.isSessionActive()
                && bi.getMemberStatus() == BinderTypes.BoardMemberStatus.BOARD_MEMBER) {

            MXConversationActivity.openBinder(getActivity(), bi);

        } else if (bi.isSessionActive()) {
            // The meet is passed through a static setter on MeetInfoFragment and not through
            // arguments, so it must be set before the activity starts.
            MeetInfoFragment.setMeet(bi);
            AppUtils.startStackActivity(getActivity(), MXStackActivity.class,
                    MeetInfoFragment.class.getName(), null);
        }
    }

    @com.squareup.otto.Subscribe
    public void processEvent(BoardEvent event) {
        switch (event.getCode()) {
            case 193: {
                Bundle bundle = event.getBundle();
                if (bundle != null) {
                    String boardId = bundle.getString("board_id");
                    String todo = event.getBundle().getString("textInput");
                    // Both the board id and the typed to-do must be non-empty. The board is opened
                    // for the user found under that id, getTodoById is called with the typed text,
                    // and the BoardFeedManager is cleaned up at once.
                    if (!TextUtils.isEmpty(boardId) && !TextUtils.isEmpty(todo)) {
                        BoardBase fileSource = new BoardFeedManager(ApplicationDelegate.getClient());
                        fileSource.openBoardDefault(null,
                                UserContactModel.getInstance().getUserById(boardId));
                        fileSource.getTodoById(todo);
                        fileSource.cleanup();
                    }
                }
                break;
            }
            case 147: {
                // Cases 147, 211 and 213 show the progress dialog first. For the invite flows, it
                // is closed by the UserEvent codes 7 and 8 handled in onUserContactEvent.
                ProgressDialogs.show(getActivity());
                CreateChatModel.getInstance().sendInvites();
                break;
            }
            case 210: {
                // Lets another component ask for the unread count to be republished without
                // changing the list.
                notifyBinderCount();
                break;
            }
            case 211: {
                ProgressDialogs.show(getActivity());
                CreateChatModel.getInstance().inviteContacts();
                break;
            }
            case 213: {
                ProgressDialogs.show(getActivity());
                // The event value must be a String board id; it is looked up as a user and opened
                // through a new BoardFeedManager that is not cleaned up here.
                String boardId = (String) event.getValue();
                new BoardFeedManager(ApplicationDelegate.getClient()).openBoardDefault(null,
                        UserContactModel.getInstance().getUserById(boardId));
                break;
            }
        }
    }

    private void filterBinders(CharSequence s) {
        // Text changes can arrive after the fragment is detached or after onDestroy has cleared
        // the adapter; both cases are ignored.
        if (super.isDetached()) {
            return;
        }

        if (adapter == null) {
            return;
        }

        // The constraint is stored before applyFilter runs, so the filter works on the new text.
        adapter.setConstraint(s.toString());
        adapter.applyFilter();
    }

    @Override
    public void update(Observable observable, Object data) {

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The nav button is drawn as a back arrow and finishes the hosting activity.
        if (id == R.id.nav_slide_button) {
            super.getActivity().finish();
        } else if (id == R.id.create_conversation_button) {
            AppUtils.startStackActivity(getActivity(), MXStackActivity.class,
                    CreateBinderFragment.class.getName(), null);
        } else if (id == R.id.binder_filter) {
            showBinderFilterMenu(view);
        }
    }

    private void showBinderFilterMenu(View anchorView) {
        if (adapter == null) {
            Log.e(TAG, "binderFilterPressed(), adapter is null");
            return;
        }

        PopupMenu popup = new PopupMenu(getActivity(), anchorView);
        popup.setOnMenuItemClickListener(this);
        MenuInflater inflater = popup.getMenuInflater();
        final Menu menu = popup.getMenu();
        inflater.inflate(R.menu.menu_binder_filter, menu);
        // Menu item order must match filter-mode numbers, since the mode is used as the item
        // index; for example, mode 2 checks the third item.
        menu.getItem(adapter.getFilterMode()).setChecked(true);

        popup.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        int id = menuItem.getItemId();
        // Updates the visible label and the adapter's filter mode together so they stay in step;
        // onViewCreated relies on the stored mode to restore the label.
        if (id == R.id.menu_all_binders) {
            filterTitle.setText(R.string.Binders);
            adapter.setFilterMode(0);
        } else if (id == R.id.menu_favorites) {
            filterTitle.setText(R.string.Favorites);
            adapter.setFilterMode(1);
        } else if (id == R.id.menu_unread) {
            filterTitle.setText(R.string.Unread);
            adapter.setFilterMode(2);
        }
        return false;
    }

    /**
     * Showing the banner displays child 0 and hides the create button, then posts a runnable that
     * switches to child 1 after 15000 ms. Hiding the banner restores the create button only when
     * branding allows it.
     */
    private void setNetworkIndicatorVisible(boolean visible) {
        if (networkFlipper == null) {
            return;
        }
        if (visible) {
            networkFlipper.setVisibility(View.VISIBLE);
            if (createButton != null) {
                createButton.setVisibility(View.GONE);
            }
            networkFlipper.setDisplayedChild(0);
            handler.removeMessages(0);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handler.removeMessages(0);
                    networkFlipper.setDisplayedChild(1);
                }
            }, 15000L);

        } else {
            handler.removeMessages(0);
            networkFlipper.setVisibility(View.GONE);
            if (createButton != null) {
                BrandingConfig config = BrandingConfig.getInstance();
                if (config.isShowNewBinder()) {
                    createButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
