package com.belrazo.binder.conversation;

import android.app.Activity;
import android.net.Uri;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.actionsheet.widget.ActionSheetFragment;
import net.londatiga.android.ActionItem;
import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.BrandingConfig;
import com.belrazo.binder.R;
import com.belrazo.binder.SDKFeatureConfig;
import com.belrazo.binder.activity.BackStackActivity;
import com.belrazo.binder.activity.DialogStackActivity;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.BoardSummary;
import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.BoardListenerAdapter;
import com.belrazo.binder.board.BoardPresenter;
import com.belrazo.binder.board.EditorModel;
import com.belrazo.binder.board.InviteToBinderViewModel;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.MeetSessionState;
import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.g.BoardEvent;
import com.belrazo.binder.g.BoardListEvent;
import com.belrazo.binder.g.BoardViewEvent;
import com.belrazo.binder.h.BaseFragment2;
import com.belrazo.binder.h.ChatButtonsFragment;
import com.belrazo.binder.h.LocalFilesFragment;
import com.belrazo.binder.media.MediaItems;
import com.belrazo.binder.member.MXInviteActivity;
import com.belrazo.binder.member.BinderDetailsFragment;
import com.belrazo.binder.member.SelectBinderForwardFragment;
import com.belrazo.binder.member.SelectBinderFragment;
import com.belrazo.binder.pageview.PageViewLauncher;
import com.belrazo.binder.sdk.InviteToChatCallback;
import com.belrazo.binder.task.TaskDetailsFragment;
import com.belrazo.binder.task.TodoListFragment;
import com.belrazo.binder.util.PageSourceHelper;
import com.belrazo.binder.util.BoardTitleFormatter;
import com.belrazo.binder.util.CameraUtils;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.ui.util.GalleryUtil;
import com.belrazo.binder.util.FragmentUtils;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.util.PageUtils;
import com.belrazo.binder.util.ThumbnailUtils2;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.webnote.WEditorFragment;
import com.belrazo.binder.widget.ProgressDialogs;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * Conversation screen with chat, pages and todo tabs and a todo details drawer.
 */
public abstract class BoardConversationFragment extends BaseFragment2 implements DrawerLayout.DrawerListener,
        View.OnClickListener, RadioGroup.OnCheckedChangeListener, ActionSheetFragment.ActionSheetListener,
        DialogStackActivity.BackPressListener, TodoListFragment.TodoListListener, TaskDetailsFragment.DetailsListener,
        ChatButtonsFragment.ChatButtonsListener, PageSourceHelper.PageSourceCallback, ConversationHost {
    public static final String TAG = BoardConversationFragment.class.getSimpleName();

    /**
     * Key for the selected tab index. It is read from the arguments on first creation
     * (getInitialViewIndex) and from the saved state after recreation.
     */
    private static final String ARG_VIEW_INDEX = "viewIndex";
    private static final String KEY_TODO = "@ABSCONVERSATIONFRAGMENT_TODO@";

    /**
     * Board model taken from the controller. It is null after onDestroy, which is why almost every
     * handler checks it before use.
     */
    private BoardBase board;
    /**
     * Presenter built for binder in initController. onDestroy releases it and sets it to null.
     */
    private BoardPresenter controller;

    private ViewPager viewPager;
    private ViewListPagerAdapter pagerAdapter;
    private Button meetButton;
    private RadioGroup radioGroup;

    private RadioButton chatButton;
    private RadioButton pagesButton;
    private int viewIndex = 0;

    private PagesFragment pagesFragment;
    private ChatFragment2 chatFragment;

    /**
     * Board item taken from MeetSessionState in onCreate. It feeds the title, thumbnail, menus and
     * temporary BoardBase instances.
     */
    private BoardItem3 binder;
    private ImageButton moreButton;
    private RadioButton todoButton;
    private TodoListFragment todoFragment;
    private TaskDetailsFragment todoDetailsFragment;
    private BoardItem selectedTodo;
    private DrawerLayout drawerLayout;

    private ImageView thumbnailView;

    private TextView titleView;
    private Bitmap thumbnailBitmap;
    /**
     * Set by view event 60 when the thumbnail url is empty. View event 53 then retries the load
     * once and clears it.
     */
    private boolean needsRefresh;

    private Fragment currentFragment;

    private long todoId;
    private String todoSequence;

    /**
     * Upload queue, created on first use. Each entry is {file path, random UUID string}.
     */
    private LinkedList<String[]> pendingQueue;
    /**
     * True while enqueueFiles is draining the queue, so that a nested call only adds entries.
     */
    private boolean flushing;
    /**
     * Task chosen for copy or move, waiting for the destination picked in
     * SelectBinderForwardFragment. Board event 154 consumes it. It is not part of the saved state.
     */
    private BoardItem pendingItem = null;

    /**
     * Adapter over a fixed list of views, where each page object is the view itself. destroyItem
     * does nothing, and instantiateItem does not add to the container, so the views stay where the
     * layout placed them.
     */
    private class ViewListPagerAdapter extends PagerAdapter {
        private List<View> views = null;

        public ViewListPagerAdapter(List<View> views) {
            this.views = views;
        }

        /**
         * Returns null for a null or empty list; otherwise get(position) throws if the position is
         * out of range.
         */
        public View getView(int position) {
            return views == null || views.isEmpty() ? null : views.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return views.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        binder = MeetSessionState.getInstance().getBoard();
        initController();

        if (null == savedInstanceState) {
            viewIndex = getInitialViewIndex();

            todoSequence = getArguments().getString("todoSequence", "");
        } else {
            viewIndex = savedInstanceState.getInt(ARG_VIEW_INDEX, 0);

            todoSequence = "";
        }
        Log.d(TAG, "onCreateView DONE");
    }

    /**
     * Loads the board off the main thread. The controller field is read when the task runs, so a
     * task that runs after onDestroy finds null and does nothing.
     */
    private class LoadBoardTask extends AsyncTask<Void, Integer, Void> {
        protected Void doInBackground(Void... voids) {
            return loadInBackground(voids);
        }

        protected Void loadInBackground(Void... params) {
            if (controller != null) {
                controller.loadBoard(true, true, null);
            }
            return null;
        }
    }

    /**
     * The board model comes from the presenter built for binder. Loading starts at once, and view
     * event 59 can start it again.
     */
    private void initController() {
        controller = BoardPresenter.forBoard(binder);
        board = controller.getController();

        new LoadBoardTask().execute(new Void[0]);
    }

    @Override
    public boolean handleBack() {
        boolean ret = false;
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.END)) {
            drawerLayout.closeDrawers();
            return true;
        }
        if (viewIndex == 0) {
            if (chatFragment != null) {
                ret = chatFragment.collapseToolbar();
            }
        } else if (viewIndex == 1) {
            if (pagesFragment != null) {
                ret = pagesFragment.closeToolbox();
            }
        }
        return ret;
    }

    /**
     * Returns false when either board is missing; otherwise it compares with isSameBoard.
     */
    boolean isInBinder(final BoardItem3 folder) {
        if (binder == null || folder == null) {
            return false;
        }
        return folder.isSameBoard(binder);
    }

    /**
     * A description dialog restored by the FragmentManager under the tag "descriptionEditor" gets
     * the new board model, since the previous fragment's model was released.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getFragmentManager().beginTransaction();
        Fragment bdf = getFragmentManager()
                .findFragmentByTag("descriptionEditor");
        if (bdf instanceof BoardDescriptionDialog) {
            ((BoardDescriptionDialog) bdf).setBoardViewModel(board);
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    /**
     * While open, the drawer is unlocked so the user can swipe it shut.
     */
    @Override
    public void onDrawerOpened(View drawerView) {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * When closed, the drawer is locked again so only code (onTaskSelected) can open it. Clearing
     * selectedTodo keeps a closed drawer out of the saved state.
     */
    @Override
    public void onDrawerClosed(View drawerView) {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        selectedTodo = null;
        if (todoDetailsFragment != null) {
            todoDetailsFragment.showTitleText();
        }
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(ARG_VIEW_INDEX, viewIndex);
        if (selectedTodo != null) {
            outState.putLong(KEY_TODO, selectedTodo.getParentId());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        rootView = inflater.inflate(R.layout.fragment_conversation, container, false);

        return rootView;
    }

    public TaskDetailsFragment getTodoDetails() {
        return todoDetailsFragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        drawerLayout = (DrawerLayout) view.findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerListener(this);
        // Starts locked closed; onTaskSelected opens the drawer from code.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        moreButton = (ImageButton) view.findViewById(R.id.btn_binder_more);
        moreButton.setOnClickListener(this);
        ((ImageButton) view.findViewById(R.id.btn_back)).setOnClickListener(this);

        thumbnailView = (ImageView) view.findViewById(R.id.iv_binder_thumbnail);

        titleView = (TextView) view.findViewById(R.id.tv_title);
        titleView.setOnClickListener(this);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setHorizontallyScrolling(true);
        titleView.setLines(1);

        radioGroup = (RadioGroup) view.findViewById(R.id.radio_group);
        radioGroup.setOnCheckedChangeListener(this);
        chatButton = (RadioButton) view.findViewById(R.id.btn_chat);
        pagesButton = (RadioButton) view.findViewById(R.id.btn_pages);
        todoButton = (RadioButton) view.findViewById(R.id.btn_todo);
        todoButton.setVisibility(BrandingConfig.getInstance().isShowTodo() ? View.VISIBLE : View.GONE);

        viewPager = (ViewPager) view.findViewById(R.id.pager);
        // A limit of 2 keeps all of up to three pages alive on either side of the current one.
        viewPager.setOffscreenPageLimit(2);
        List<View> views = new ArrayList<View>();
        views.add(view.findViewById(R.id.chat_container));
        views.add(view.findViewById(R.id.pages_container));
        if (BrandingConfig.getInstance().isShowTodo()) {
            views.add(view.findViewById(R.id.todo_list_container));
        }
        pagerAdapter = new ViewListPagerAdapter(views);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Records whether the pager went through SETTLING since the last drag. The idle check
            // below uses it to tell a drag that stopped on page 0 from a settled move.
            private boolean wasSettling = false;

            @Override
            public void onPageScrollStateChanged(int state) {
                switch (state) {
                case ViewPager.SCROLL_STATE_IDLE: {
                    // Resting on the first page after a drag that did not settle elsewhere closes the screen
                    if ((viewPager.getCurrentItem() == 0) && !wasSettling) {
                        getActivity().finish();
                    }
                }
                    break;
                case ViewPager.SCROLL_STATE_DRAGGING:
                    // User is manually scrolling
                    wasSettling = false;
                    break;
                case ViewPager.SCROLL_STATE_SETTLING:
                    // After the user let go or ViewPager.setCurrentItem
                    wasSettling = true;
                    break;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // Maps the selected page's view id back to its radio button, so swiping updates the
            // tabs. The check then runs onCheckedChanged and selectTab, which does not move the
            // pager again because the current item already equals the tab.
            @Override
            public void onPageSelected(int position) {
                if (pagerAdapter == null || radioGroup == null) {
                    return;
                }
                int pageId;
                View v = pagerAdapter.getView(position);
                if (v != null && (pageId = v.getId()) != 0) {
                    if (pageId == R.id.chat_container) {
                        radioGroup.check(R.id.btn_chat);
                    } else if (pageId == R.id.pages_container) {
                        radioGroup.check(R.id.btn_pages);
                    } else if (pageId == R.id.todo_list_container) {
                        radioGroup.check(R.id.btn_todo);
                    }
                }
            }
        });
        setupChildFragments(savedInstanceState);

        if (null == savedInstanceState) {
            if (selectedTodo != null) {
                onTaskSelected(selectedTodo);
            }
        } else {
            todoId = savedInstanceState.getLong(KEY_TODO);
            if (todoId != 0) {
                selectedTodo = board.getTodoAt(todoId);
                onTaskSelected(selectedTodo);
            }
        }

        if (todoDetailsFragment != null) {
            // The listener is set again on every view creation, because a recreated details
            // fragment does not keep it.
            todoDetailsFragment.setListener(this);
        }

        // Checking a radio button fires onCheckedChanged, which calls selectTab. That moves the
        // pager, sets the visibility hints and sets currentFragment.
        if (viewIndex == 1) {
            radioGroup.check(R.id.btn_pages);
        } else if (viewIndex == 0) {
            radioGroup.check(R.id.btn_chat);
        } else if (viewIndex == 2) {
            radioGroup.check(R.id.btn_todo);
        }

        meetButton = (Button) view.findViewById(R.id.btn_meet);
        meetButton.setOnClickListener(this);
        // Runs only after meetButton is found, so both buttons get their first visibility here.
        refreshButtons();
        Log.d(TAG, "onCreateViewCreated Done");
    }

    /**
     * Setup all child fragments(including in ViewPager) for current fragment.
     */
    private void setupChildFragments(Bundle savedInstanceState) {
        android.support.v4.app.FragmentManager fm = getChildFragmentManager();
        if (savedInstanceState == null) {
            chatFragment = new ChatFragment2();
            chatFragment.setDelegate(this);
            FragmentUtils.addFragment(fm, chatFragment, getArguments(), R.id.chat_container);
        } else {
            // After recreation the framework rebuilds the child fragments, and field state set by
            // setDelegate is lost. So the existing instance is looked up by container and the
            // listener is set again.
            chatFragment = (ChatFragment2) FragmentUtils.findFragment(fm, R.id.chat_container);
            chatFragment.setDelegate(this);
        }

        if (savedInstanceState == null) {
            pagesFragment = new PagesFragment();
            pagesFragment.setEmbeddedHost(this);
            FragmentUtils.addFragment(fm, pagesFragment, getArguments(), R.id.pages_container);
        } else {
            pagesFragment = (PagesFragment) FragmentUtils.findFragment(fm, R.id.pages_container);
            pagesFragment.setEmbeddedHost(this);
        }

        if (BrandingConfig.getInstance().isShowTodo()) {
            if (savedInstanceState == null) {
                todoFragment = new TodoListFragment();
                todoFragment.setListener(this);
                FragmentUtils.addFragment(fm, todoFragment, getArguments(), R.id.todo_list_container);
            } else {
                todoFragment = (TodoListFragment) FragmentUtils.findFragment(fm, R.id.todo_list_container);
                todoFragment.setListener(this);
            }
        }

        // The details fragment goes into the drawer container with no arguments. Its listener is
        // set in onViewCreated, not here.
        if (savedInstanceState == null) {
            todoDetailsFragment = new TaskDetailsFragment();
            FragmentUtils.addFragment(fm, todoDetailsFragment, null, R.id.todo_details);
        } else {
            todoDetailsFragment = (TaskDetailsFragment) FragmentUtils.findFragment(fm, R.id.todo_details);
        }
    }

    /**
     * Turns the checked radio id into a tab index; any other id is ignored.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.btn_chat) {
            selectTab(0);
        } else if (checkedId == R.id.btn_pages) {
            selectTab(1);
        } else if (checkedId == R.id.btn_todo) {
            selectTab(2);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Hides the keyboard before finishing so it does not stay over the screen that was
        // underneath.
        if (R.id.btn_back == id) {
            AndroidUtils.hideKeyboard(v.getContext(), v);
            // return to upper level
            getActivity().finish();
        } else if (R.id.btn_binder_more == id) {
            showBinderMenu(v);
        } else if (R.id.btn_meet == id) {
            onMeetClick(v);
        }
    }

    /**
     * The board is reset only when the activity is finishing, so a configuration change keeps its
     * state. The controller is always released, and the thumbnail is cleared from the view before
     * its bitmap is recycled.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (controller != null) {
            if (board != null && getActivity().isFinishing()) {
                board.reset();
            }
            controller.releaseController();
            controller = null;
            board = null;
        }
        ViewRecycler.clearImage(thumbnailView);
        ViewRecycler.recycleBitmap(thumbnailBitmap);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Opens the meet options with the "boardID" from the arguments, which may be null.
     */
    private void onMeetClick(View view) {
        Bundle bundle = new Bundle();
        bundle.putString("boardID", getBoardId());
        AppUtils.startStackActivity(getActivity(), MXStackActivity.class, MeetOptionFragment.class.getName(), bundle);
    }

    /**
     * Shows no menu before binder exists or while the user is still an invited, not joined,
     * member. Invite (action id 0) is offered when board.getSortOrder() is not BOARD_READ, and
     * settings (action id 1) when isAlwaysEnabled() is set.
     */
    private void showBinderMenu(View view) {
        if (binder == null || isPending()) {
            return;
        }

        ArrayList<ActionItem> items = new ArrayList<ActionItem>();
        boolean canInvite = (board.getSortOrder() != BinderTypes.BoardAccess.BOARD_READ);
        if (canInvite) {
            items.add(new ActionItem(0, ApplicationDelegate.getString(R.string.Invite_Team_Members), null));
        }
        if (BrandingConfig.getInstance().isAlwaysEnabled()) {
            items.add(new ActionItem(1, ApplicationDelegate.getString(R.string.Binder_Settings), null));
        }

        // On tablets each popup item's id is the ActionItem action id. On phones the action sheet
        // reports a button index through onOtherButtonClick. Both go to handleSheetChoice.
        if (AndroidUtils.isTablet(ApplicationDelegate.getContext())) {
            PopupMenu popup = new PopupMenu(getActivity(), view);
            for (int i = 0; i < items.size(); i++) {
                ActionItem item = items.get(i);
                popup.getMenu().add(Menu.NONE, item.getActionId(), Menu.NONE, item.getTitle());
            }
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    handleSheetChoice(item.getItemId());
                    return false;
                }
            });
            popup.show();
        } else {
            ActionSheetFragment.Builder as = ActionSheetFragment.createBuilder(getActivity(), getFragmentManager());
            as.setCancelButtonTitle(ApplicationDelegate.getString(R.string.Cancel));
            as.setCancelableOnTouchOutside(true);
            as.setListener(this);
            as.setActionItems(items);
            as.show();
        }
    }

    @Override
    public void onTaskSelected(BoardItem todo) {
        selectedTodo = todo;
        if (todoDetailsFragment != null) {
            todoDetailsFragment.showTaskDetails(todo);
        }
        if (drawerLayout != null) {
            drawerLayout.openDrawer(Gravity.END);
        }
    }

    @Override
    public void setTasks(List<BoardItem> tasks) {
        if (tasks == null || board == null) {
            return;
        }
        board.reorderTodos(tasks);
    }

    @Override
    public void onTaskEdit(BoardItem todo) {
        if (todo == null || board == null) {
            return;
        }
        board.addTodo(todo);
    }

    @Override
    public void onTaskMoved(BoardItem from, BoardItem to) {
        if (from == null || board == null) {
            return;
        }
        board.moveTodo(from, to);
    }

    /**
     * The checked flag is passed to setTodoPending.
     */
    @Override
    public void onTaskChecked(BoardItem task, boolean checked) {
        if (board == null) {
            return;
        }
        board.setTodoPending(task, checked);
    }

    /**
     * The expanded flag is passed to setTodoDone.
     */
    @Override
    public void onTaskExpanded(BoardItem task, boolean expanded) {
        if (board == null) {
            return;
        }
        board.setTodoDone(task, expanded);
    }

    /**
     * Deleting nothing here: it starts the copy flow (copyTo true), which opens the destination
     * picker and finishes in board event 154.
     */
    @Override
    public void onTaskDelete(BoardItem task) {
        startCopyOrMove(task, true);
    }

    /**
     * Dispatches on the string resource id of the chosen source action.
     */
    @Override
    public void onItemSelected(int action, View v) {
        if (R.string.Binder_Page == action) {
            openPageList();
        } else if (R.string.Take_Photo == action) {
            takePhoto();
        } else if (R.string.Take_Video == action) {
            takeVideo();
        } else if (R.string.Choose_Photo == action) {
            pickPhotos(true);
        } else if (R.string.Choose_Video == action) {
            pickVideos();
        } else if (R.string.New_Page == action) {
            if (null != binder) {
                // A temporary board model is opened on binder. Its listener opens the new page,
                // with annotation when it is a whiteboard, and then cleans the model up.
                // createWhiteboard runs after openBoardDefault so the listener is in place when
                // the page is created.
                final BoardBase boardVM = ApplicationDelegate.getClient().createBoardBase();
                boardVM.openBoardDefault(new BoardListenerAdapter() {
                    @Override
                    public void boardPageCreated(final PageItem page) {
                        final boolean isWhiteboard = page.getPageType() == BinderTypes.PageType.PAGE_TYPE_WHITEBOARD;
                        if (isWhiteboard) {
                            PageViewLauncher.openPageViewWithAnnotation(
                                    getActivity(), binder, page, false);
                        } else {
                            PageViewLauncher.openPageViewAtPage(getActivity(), binder, page);
                        }

                        boardVM.cleanup();
                    }
                }, binder);
                PageUtils.createWhiteboard(boardVM, null);
            }
        } else if (R.string.Note == action) {
            if (null != board) {
                WEditorFragment.launchCreate(getActivity(), this, REQUEST_CREATE_WEB_NOTE, null);
            }
        } else if (R.string.Desktop == action) {
            // try to share desktop
            MeetSessionState.getInstance().setBoard(binder);

            AppUtils.startStackActivityWithFragment(getActivity(), BackStackActivity.class, BinderDetailsFragment.class, null);
        } else if (R.string.Local == action) {
            Bundle args = new Bundle();
            if (getCurrentPageIndex() == 0) {   // CHAT
                args.putString("REQUEST_FROM", "CHAT");
            } else if (getCurrentPageIndex() == 1) {    // PAGE
                args.putString("REQUEST_FROM", "PAGE_THUMBNAIL");
            }
            AppUtils.startStackActivity(getActivity(), MXStackActivity.class,
                    LocalFilesFragment.class.getName(), args);
        }
    }

    @Override
    public BoardBase getBoardViewModel() {
        return board;
    }

    /**
     * False until the presenter reports the board loaded, and again after onDestroy clears the
     * controller.
     */
    @Override
    public boolean isReady() {
        if (controller == null) {
            return false;
        }
        return controller.isBoardLoaded();
    }

    /**
     * Starts the invite flow. The board becomes the listener of InviteToBinderViewModel, and a
     * configured SDK invite callback takes over completely. Otherwise MXInviteActivity opens with
     * invite_type 10 when board.isMember() and 4 when not.
     */
    @Override
    public void refresh() {
        if (board == null) {
            return;
        }
        InviteToBinderViewModel.getInstance().setListener(board);

        // Invite to chat ?
        InviteToChatCallback inviteToChatCallback = SDKFeatureConfig.getInstance().getInviteToChatCallback();

        if (null != inviteToChatCallback) {
            // let the caller do the invite
            inviteToChatCallback.onInviteToChat(board.getBoardId(), null);
            return;
        }
        Bundle args = new Bundle();
        args.putInt("invite_type", board.isMember() ? 10 : 4);
        AppUtils.startStackActivity(getActivity(), MXInviteActivity.class, args);
    }

    /**
     * Replaces any dialog under the tag "descriptionEditor" with a new one for this message, in
     * one transaction that is added to the back stack.
     */
    @Override
    public void onMessage(String message) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment f = getFragmentManager().findFragmentByTag("descriptionEditor");
        if (f != null) {
            ft.remove(f);
        }
        ft.addToBackStack(null);
        BoardDescriptionDialog dialog = BoardDescriptionDialog.newInstance(message);
        dialog.setBoardViewModel(board);
        dialog.show(ft, "descriptionEditor");
    }

    @Override
    public void onPageAdded(BoardItem item) {
        onTaskSelected(item);
    }

    /**
     * ConversationHost, the host the chat fragment calls: the same callbacks as BoardPagesListener
     * under their other names; a to-do's activities open in its details.
     */
    @Override
    public BoardBase getConversation() {
        return getBoardViewModel();
    }

    @Override
    public boolean isEditable() {
        return isReady();
    }

    @Override
    public void onMessageAdded(BoardItem todo) {
        onPageAdded(todo);
    }

    @Override
    public void onMessageUpdated(BoardItem todo) {
        onTaskSelected(todo);
    }

    @Override
    public void onMessageRemoved(BoardItem todo) {
        onPageRemoved(todo);
    }

    @Override
    public void showError(String message) {
        onMessage(message);
    }

    /**
     * The binder key goes out as "sourceBoardId"; board event 149 acts only when that id comes
     * back matching this binder.
     */
    private void openPageList() {
        if (binder == null) {
            return;
        }

        Bundle args = new Bundle();
        String srcBoardId = null;
        srcBoardId = binder.getBoardKey();
        args.putString("sourceBoardId", srcBoardId);
        AppUtils.startStackActivity(getActivity(), MXStackActivity.class, SelectBinderFragment.class.getName(), args);
    }

    /**
     * Orientation is locked while the camera is open and unlocked in onPhotoTaken. The same
     * pairing applies to takeVideo and onVideoTaken.
     */
    private void takePhoto() {
        Log.d(TAG, "takePhoto()");
        AndroidUtils.lockOrientation(true, getActivity());

        CameraUtils.takePhoto(this, 3);
    }

    private void takeVideo() {
        Log.d(TAG, "takeVideo()");
        AndroidUtils.lockOrientation(true, getActivity());

        CameraUtils.recordVideo(getActivity(), this, 6);
    }

    /**
     * With multiple set, GalleryUtil.pickPhotos is used with request code 7, otherwise pickPhoto
     * with 2; onItemSelected always passes true.
     */
    private void pickPhotos(boolean multiple) {
        Log.d(TAG, "pickPhotos()");
        if (multiple) {
            GalleryUtil.pickPhotos(getActivity(), this, 7);
        } else {
            GalleryUtil.pickPhoto(this, 2);
        }
    }

    private void pickVideos() {
        GalleryUtil.pickVideos(this, 5);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results reach PageSourceHelper and the current tab's fragment.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // The web note request is handled here. Every other request code goes both to
        // PageSourceHelper, with this fragment as its callback, and to the fragment of the current
        // tab.
        switch (requestCode) {
        case REQUEST_CREATE_WEB_NOTE: {
            // The editor returns the saved note file; it is added to the board in the editor's target.
            Uri uri = data.getData();
            if (uri != null && board != null
                    && "com.belrazo.action.CREATE_WEB_NOTE".equals(data.getAction())) {
                File file = new File(uri.getPath());
                // The note file is added under EditorModel's target, and the model is then reset
                // so the next note does not reuse that target.
                board.createFileWithSize(file.getAbsolutePath(), file.getName(), 0, 0, null, EditorModel.getInstance().getTarget());
                EditorModel.getInstance().reset();
            }
            break;
        }
        default: {
            PageSourceHelper.onActivityResult(getActivity(), this, requestCode, resultCode, data);
            if (currentFragment != null) {
                currentFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
        }
    }

    /**
     * setCurrentItem is called only when the pager is elsewhere, which stops selectTab and
     * onPageSelected from calling each other in a loop.
     */
    private void selectTab(int tab) {
        if (viewPager != null && viewPager.getCurrentItem() != tab) {
            viewPager.setCurrentItem(tab);
        }

        // viewIndex is what onSaveInstanceState stores and what handleBack dispatches on.
        viewIndex = tab;

        if (tab == 0) {
            if (chatFragment != null) {
                chatFragment.setUserVisibleHint(true);
            }
            if (pagesFragment != null) {
                pagesFragment.setUserVisibleHint(false);
            }

            currentFragment = chatFragment;
        } else if (tab == 1) {
            if (chatFragment != null) {
                chatFragment.setUserVisibleHint(false);
            }
            if (pagesFragment != null) {
                pagesFragment.setUserVisibleHint(true);
            }

            currentFragment = pagesFragment;
        } else if (tab == 2){
            currentFragment = null;
        }
    }

    @Override
    public void onDismiss(ActionSheetFragment actionSheet, boolean isCancel) {
    }

    @Override
    public void onOtherButtonClick(ActionSheetFragment actionSheet, int index) {
        handleSheetChoice(index);
    }

    /**
     * 1 opens settings and 0 runs the invite flow in refresh, matching the action ids built in
     * showBinderMenu.
     */
    private void handleSheetChoice(int which) {
        if (which == 1) {
            openTodoSettings();
        } else if (which == 0) {
            refresh();
        }
    }

    /**
     * Template boards open the members screen and other boards the details screen; both get the
     * binder key as "board_id".
     */
    private void openTodoSettings() {
        if (binder != null) {
            Bundle args = new Bundle();
            args.putString("board_id", binder.getBoardKey());
            if (binder.isTemplate()) {
                AppUtils.startStackActivity(getActivity(), MXStackActivity.class,
                        ConversationMembersFragment.class.getName(), args);
            } else {
                AppUtils.startStackActivity(getActivity(), MXStackActivity.class, BinderDetailsFragment.class.getName(),
                        args);
            }
        }
    }

    @Override
    public void onSendMessage(String id) {
        if (board != null) {
            board.getTodoById(id);
        }
    }

    @Override
    public BoardBase getFileSource() {
        return board;
    }

    @Override
    public void onViewReady() {
        if (selectedTodo != null) {
            onTaskSelected(selectedTodo);
        }
    }

    @Override
    public void onTaskDeleted() {
        // Needs the view to exist, since drawerLayout is used without a null check.
        drawerLayout.closeDrawers();
    }

    /**
     * A removed page goes through onTaskDelete, so it also opens the copy destination picker.
     */
    @Override
    public void onPageRemoved(BoardItem item) {
        onTaskDelete(item);
    }

    /**
     * Both task lists are empty before the board loads. Pending tasks come from getTodos and
     * sorted tasks from getCompletedTodos.
     */
    @Override
    public List<BoardItem> getPendingTasks() {
        if (board == null) {
            return new ArrayList<>();
        }
        return board.getTodos();
    }

    @Override
    public List<BoardItem> getSortedTasks() {
        if (board == null) {
            return new ArrayList<>();
        }
        return board.getCompletedTodos();
    }

    /**
     * Media results arrive here as Messages and are handled by handleMessage.
     */
    @Override
    public void onPostExecute(Message m) {
        handleMessage(m);
    }

    protected void onBoardViewEvent(BoardViewEvent event) {
        switch (event.getCode()) {
        case 6: {
            refreshTitle();
            break;
        }
        case 49: {
            if (todoDetailsFragment != null) {
                todoDetailsFragment.onUserUpdated((BoardSummary) null);
            }
            break;
        }
        case 53: {
            refreshTitle();

            // the owner thumbnail was empty before, try it again
            if (needsRefresh) {
                needsRefresh = false;
                if (binder != null) {
                    loadThumbnail(binder.getThumbnailUrl());
                }
            }
            refreshButtons();
            break;
        }
        case 54: {

            if (todoDetailsFragment != null) {
                todoDetailsFragment.reload();
            }
            if (board == null) {
                break;
            }
            refreshTitle();

            if (binder != null) {
                String url = binder.getThumbnailUrl();
                loadThumbnail(url);
            }

            if (!todoSequence.isEmpty()) {
                selectedTodo = board.getTodoAt(Long.valueOf(todoSequence).longValue());
                if (selectedTodo != null) {
                    onTaskSelected(selectedTodo);
                }
            }
            if (todoId != 0) {
                selectedTodo = board.getTodoAt(todoId);
                onTaskSelected(selectedTodo);
            }
            refreshButtons();
            break;
        }
        case 59: {
            // Events from other presenters are ignored; only this fragment's controller triggers a
            // reload.
            if (event.getExtra() != controller) {
                return;
            }
            new LoadBoardTask().execute(new Void[0]);
            break;
        }
        case 60: {
            if (binder != null) {
                String path = binder.getThumbnailUrl();
                // An empty thumbnail url defers loading until event 53, which retries once and clears
                // needsRefresh.
                needsRefresh = TextUtils.isEmpty(path);
                if (!needsRefresh) {
                    loadThumbnail(path);
                }
            }
            break;
        }
        // Both codes only close the progress dialog.
        case 107:
        case 108: {
            Logger.debug(TAG, "onBoardViewEvent(), onConvertUpload callback");
            ProgressDialogs.dismiss();
            break;
        }
        default:
            break;
        }
    }

    /** The user is invited to the board and has not joined it yet. */
    private boolean isPending() {
        return board != null && board.getSession() != null
                && board.getSession().getMemberStatus() == BinderTypes.BoardMemberStatus.BOARD_INVITED;
    }

    private void refreshButtons() {
        // While the user's membership is pending, meet becomes INVISIBLE, which keeps its space, and
        // more becomes GONE.
        boolean is_pending = isPending();
        // Detached fragments skip the update; the views keep their last visibility.
        if (!super.isDetached()) {
            if (meetButton != null) {
                meetButton.setVisibility(is_pending ? View.INVISIBLE : (BrandingConfig.getInstance().isStartMeetFromBinder() ?
                        View.VISIBLE : View.INVISIBLE));
            }
            if (moreButton != null) {
                moreButton.setVisibility(is_pending ? View.GONE : (BrandingConfig.getInstance().isAlwaysEnabled() ?
                        View.VISIBLE : View.GONE));
            }
        }
    }

    /**
     * Reacts to board event codes, mostly completing flows started elsewhere in this fragment.
     */
    protected void processEvent(BoardEvent event) {
        switch (event.getCode()) {
        // Finishes the screen unless the fragment is detached; the page total is only logged. 102
        // is also the value confirmLeave and confirmLeaveChat pass to showAlertAction2.
        case 102: {
            if (board != null) {
                int ret = board.getPageTotal();
                Log.d(TAG, "nRet =" + ret);
                if (!isDetached()) {
                    super.getActivity().finish();
                }
            }
            break;
        }
        case 149: {
            Bundle bundle = event.getBundle();
            if (bundle != null) {
                String srcBoardId = bundle.getString("sourceBoardId");
                // Only acts when the source id matches this binder, as sent by openPageList. A
                // temporary board model attaches the event's tasks (value) and pages (primary) to
                // the folder in secondary, and its listener cleans up and closes the progress
                // dialog on success or failure.
                if (binder != null && TextUtils.equals(binder.getBoardKey(), srcBoardId)) {
                    ProgressDialogs.show(getActivity(), ApplicationDelegate.getString(R.string.Import));
                    final BoardBase fromBoard = ApplicationDelegate.getClient().createBoardBase();
                    fromBoard.openBoardDefault(new BoardListenerAdapter() {
                        @Override
                        public void onBoardPageCopyRequestSuccess() {
                            fromBoard.cleanup();
                            ProgressDialogs.dismiss();
                        }

                        @Override
                        public void onBoardPageCopyRequestFailed(int errorCode, String errorMessage) {
                            fromBoard.cleanup();
                            ProgressDialogs.dismiss();
                        }
                    }, binder);
                    List unpinnedTasks = (List) event.getValue();
                    List unpinnedPages = (List) event.primary;
                    BoardItem3 toFolder = (BoardItem3) event.secondary;
                    fromBoard.attachFilesToPages(unpinnedTasks, unpinnedPages, toFolder, null, false);
                }
            }
            break;
        }
        // Finishes startCopyOrMove. The pending task is assigned to the chosen folder, a copy or
        // move toast follows, and pendingItem is cleared. Without a pending task, as after
        // recreation, the result is ignored.
        case 154: {
            Bundle args = event.getBundle();
            if (args == null) {
                break;
            }
            BoardItem3 toFolder = (BoardItem3) event.getValue();
            String inviteType = args.getString("invite_type");
            if (inviteType.equals("TODO")) {
                boolean copyTo = args.getBoolean("copy_to", true);
                if (pendingItem == null || board == null) {
                    break;
                }
                board.assignTodo(pendingItem, toFolder);
                // When copy_to is false, the item is also passed to board.addTodo after being
                // added to the destination.
                if (!copyTo) {
                    board.addTodo(pendingItem);
                }
                pendingItem = null;
                AppUtils.showToast(getActivity(), copyTo ? R.string.Forwarded_successfully : R.string.Move_successfully);
            }
            break;
        }
        case 161: {
            confirmLeave();
            break;
        }
        case 166: {
            // Only picks made while the pages tab was current are queued here. onItemSelected
            // tags those "PAGE_THUMBNAIL".
            if ("PAGE_THUMBNAIL".equals(event.getBundle().getString("REQUEST_FROM"))) {
                List<String> items = (List<String>) event.getValue();
                enqueueFiles(items);
            }
            break;
        }
        case 185: {
            confirmLeaveChat();
            break;
        }
        // Starts the copy or move picker for the event's task; "copy_to" defaults to true.
        case 219: {
            Bundle bundle = event.getBundle();
            if (bundle == null) {
                break;
            }
            boolean copyTo = bundle.getBoolean("copy_to", true);
            startCopyOrMove((BoardItem) event.getValue(), copyTo);
            break;
        }
        default:
            break;
        }
    }

    /**
     * List events 2 and 3 close the progress dialog, and event 5 refreshes the title only when its
     * payload is this board.
     */
    protected void onBoardListViewModelEvent(BoardListEvent event) {
        switch (event.getCode()) {
        case 2: {
            ProgressDialogs.dismiss();
            break;
        }
        case 3: {
            ProgressDialogs.dismiss();
            break;
        }
        case 5: {
            BoardItem3 item = (BoardItem3) event.getPayload();
            if (binder != null && binder.isSameBoard(item)) {
                refreshTitle();
            }
            break;
        }
        default:
            return;
        }
    }

    /**
     * Returns -1 before the view is created, which matches none of the tabs checked in
     * onItemSelected.
     */
    protected int getCurrentPageIndex() {
        if (viewPager == null) {
            return -1;
        }
        return viewPager.getCurrentItem();
    }

    /**
     * Any previous bitmap is recycled before decoding. An inSampleSize of 8 shrinks each side by
     * eight, so an 800x600 file decodes to 100x75, and 5dp converted to pixels is passed to
     * roundCorners. The do/while(false) is a block that break can leave: no binder or an empty url
     * falls through to the default drawable. A file decode that throws only prints the exception
     * and does not fall back to the default.
     */
    void loadThumbnail(String url) {
        if (thumbnailBitmap != null && !thumbnailBitmap.isRecycled()) {
            thumbnailBitmap.recycle();
            thumbnailBitmap = null;
        }
        int dip_5 = AppUtils.dpToPx(ApplicationDelegate.getContext(), 5.0F);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 8;

        boolean shellLoadDefault = false;
        do {
            if (binder == null) {
                shellLoadDefault = true;
                break;
            }
            if (TextUtils.isEmpty(url)) {
                shellLoadDefault = true;
                break;
            }
            try {
                Bitmap bmp = BitmapFactory.decodeFile(url, options);
                thumbnailBitmap = ThumbnailUtils2.roundCorners(getActivity(), bmp, dip_5);
                ViewRecycler.recycleBitmap(bmp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } while (false);

        if (shellLoadDefault) {
            try {
                Resources res = getResources();
                Bitmap bmp = BitmapFactory.decodeResource(res, R.drawable.home_default_thumb_image, options);
                thumbnailBitmap = ThumbnailUtils2.roundCorners(ApplicationDelegate.getContext(), bmp, dip_5);
                ViewRecycler.recycleBitmap(bmp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (thumbnailView != null) {
            thumbnailView.setImageBitmap(thumbnailBitmap);
        }
    }

    /**
     * Only what == 2 with a data bundle is handled. arg1 picks the handler: 4 picked video, 5
     * taken video, 1 taken photo, 2 picked photos.
     */
    private void handleMessage(Message msg) {
        switch (msg.what) {
        case 2: {

            if (msg.getData() == null) {
                break;
            }

            if (msg.arg1 == 4) {
                onVideosPicked((MediaItems.VideoItem) msg.obj);
            } else if (msg.arg1 == 5) {
                onVideoTaken((MediaItems.VideoItem) msg.obj);
            } else if (msg.arg1 == 1) {
                onPhotoTaken((MediaItems.ImageItem) msg.obj);
            } else if (msg.arg1 == 2) {
                onPhotosPicked((List<MediaItems.ImageItem>) msg.obj);
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * Picking does not lock the orientation, so unlike onVideoTaken this does not unlock it.
     */
    private void onVideosPicked(final MediaItems.VideoItem item) {
        if (item == null) {
            return;
        }
        Log.d(TAG, "onPickVideos() - succeed");
        PageUtils.createVideo(item, getBoardViewModel());
    }

    /**
     * The orientation is unlocked before the null check, so a capture with no item still releases
     * the lock taken in takeVideo.
     */
    private void onVideoTaken(MediaItems.VideoItem item) {
        AndroidUtils.lockOrientation(false, getActivity());

        if (item == null) {
            return;
        }
        Log.d(TAG, "onTakeVideo() succeed");
        PageUtils.createVideo(item, getBoardViewModel());
    }

    private void onPhotoTaken(final MediaItems.ImageItem item) {
        AndroidUtils.lockOrientation(false, getActivity());

        if (item == null) {
            return;
        }
        Logger.debug(TAG, "onTakePhoto() succeed");
        PageUtils.createImage(item, getBoardViewModel(), null);
    }

    /**
     * One image becomes a single page; any other count, including an empty list, goes to the
     * grouped call.
     */
    private void onPhotosPicked(final List<MediaItems.ImageItem> infos) {
        Log.d(TAG, "onPickPhotos()");
        if (infos == null) {
            Log.e(TAG, "Invalid parameters infos=" + infos);
            return;
        }

        // Begin import
        if (infos.size() == 1) {
            PageUtils.createImage(infos.get(0), getBoardViewModel(), null);
        } else {
            PageUtils.createImageWithGroup(infos, getBoardViewModel(), null);
        }
    }

    /**
     * Requires the loaded board. An empty formatted title leaves the current text in place.
     */
    private void refreshTitle() {
        if (titleView == null || board == null) {
            return;
        }
        String title = BoardTitleFormatter.format(binder);
        if (TextUtils.isEmpty(title)) {
            return;
        }

        titleView.setText(title);
    }

    /**
     * Owners get the permanent-delete wording and button, and everyone else gets leave; the board
     * name is put into the message.
     */
    private void confirmLeave() {
        if (binder == null) {
            return;
        }

        int description = R.string.Do_you_want_to_leave;
        int okString = R.string.Leave;
        if (binder.isCurrentUserOwner()) {
            description = R.string.Do_you_want_to_delete_permanently;
            okString = R.string.Delete;
        }
        super.showAlertAction2(0, getString(description, binder.getBoardName()),
                okString, 102, null);
    }

    /**
     * Same owner or member split as confirmLeave, but with chat wording and no board name.
     */
    private void confirmLeaveChat() {
        if (binder == null) {
            return;
        }

        String title = null;
        int okString = 0;
        if (binder.isCurrentUserOwner()) {
            title = ApplicationDelegate.getString(R.string.This_chat_will_be_ended_and_the_history_will_be_permanently_deleted_for_all_members_Do_you_want_to_continue);
            okString = R.string.Delete;
        } else {
            title = ApplicationDelegate.getString(R.string.Do_you_want_to_leave_chat);
            okString = R.string.Leave;
        }
        super.showAlertAction2(0, title,
                okString, 102, null);
    }

    // Queues the files with a fresh id each and uploads them unless a flush is already running
    private boolean enqueueFiles(List<String> items) {

        if (null == pendingQueue) {
            pendingQueue = new LinkedList<String[]>();
        }

        for (int i = 0; i < items.size(); i++) {
            String[] entry = new String[] { items.get(i), UUID.randomUUID().toString() };
            pendingQueue.offer(entry);
        }

        // A call made while a flush is running, for example from inside uploadItem, only appends
        // entries, and the running loop drains them before flushing is reset.
        if (!flushing) {
            flushing = true;
            while (!pendingQueue.isEmpty()) {
                String[] entry = pendingQueue.poll();
                if (entry != null) {
                    uploadItem(entry);
                }
            }

            flushing = false;
        }

        return true;
    }

    /**
     * Uploads the entry's path to the board's session item. The entry is dropped when the board is
     * not loaded or has no session.
     */
    private void uploadItem(String[] entry) {
        if (board == null) {
            return;
        }
        BoardItem3 dstBoard = board.getSession();
        if (dstBoard != null) {
            getBoardViewModel().uploadFile(entry[0], null, 0L, dstBoard);
        }
    }

    private String getBoardId() {
        return getArguments() == null ? null : getArguments().getString("boardID");
    }

    private int getInitialViewIndex() {
        return getArguments() == null ? 0 : getArguments().getInt(ARG_VIEW_INDEX, 0);
    }

    private void startCopyOrMove(BoardItem todo, boolean copyTo) {
        if (todo == null || board == null) {
            return;
        }
        pendingItem = todo;
        Bundle args = new Bundle();
        args.putString("sourceBoardId", board.getBoardId());
        args.putString("invite_type", "TODO");
        args.putBoolean("copy_to", copyTo);
        AppUtils.startStackActivity(getActivity(), MXStackActivity.class, SelectBinderForwardFragment.class.getName(), args);
    }

    /**
     * Passed to WEditorFragment.launchCreate and matched first in onActivityResult.
     */
    private static final int REQUEST_CREATE_WEB_NOTE = 100;
}
