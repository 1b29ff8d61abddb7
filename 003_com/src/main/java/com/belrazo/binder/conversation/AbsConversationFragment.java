/*
 * Builds a conversation screen: a ViewPager holding chat, files, an optional to-do page and an
 * optional meet page, kept in step with a RadioGroup, plus an end-side drawer that shows task
 * details. In onCreateView the board is read from MeetSessionState and a BoardPresenter is built;
 * its controller (boardViewModel) is shared with the child fragments, and a board load is
 * scheduled 500 ms later. The protected handlers onBoardViewEvent, processEvent and
 * onBoardListViewModelEvent react to coded events. They refresh the title, thumbnail, meet and
 * more buttons and progress HUD, and route forwarded to-dos, imports and leave confirmations.
 * Camera, picker and editor results come back through onActivityResult and onPostExecute and
 * become pages in the board, placed on the desktop page when the request came from the files tab.
 * boardPresenter and boardViewModel are nulled in onDestroyView, so most handlers check them
 * before use.
 */
package com.belrazo.binder.conversation;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.EventBus;
import com.belrazo.binder.FeatureFlags;
import com.belrazo.binder.R;
import com.belrazo.binder.SDKFeatureConfig;
import com.belrazo.binder.activity.DialogStackActivity;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.activity.RootStackActivity;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.BoardListenerAdapter;
import com.belrazo.binder.board.BoardNode;
import com.belrazo.binder.board.BoardPresenter;
import com.belrazo.binder.board.EditorModel;
import com.belrazo.binder.board.InviteToBinderViewModel;
import com.belrazo.binder.board.MeetSessionState;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.board.SessionController;
import com.belrazo.binder.board.PageComment;
import com.belrazo.binder.browser.FileBrowserState;
import com.belrazo.binder.browser.FilesFragment;
import com.belrazo.binder.browser2.AddViewDialog;
import com.belrazo.binder.browser2.ImportFragment;
import com.belrazo.binder.browser2.QueuedFragment;
import com.belrazo.binder.apps.AddAppFragment;
import com.belrazo.binder.ae.dropbox.DropboxFragment;
import com.belrazo.binder.ae.dropbox.DropboxSessionManager;
import com.belrazo.binder.ae.storage.CloudFileFragment;
import com.belrazo.binder.ae.storage.CloudStorageManager;
import com.belrazo.binder.event.PageEvent;
import com.belrazo.binder.event.PairEvent;
import com.belrazo.binder.media.MediaProcessTask;
import com.belrazo.binder.member.BinderDetailsFragment;
import com.belrazo.binder.member.MXInviteActivity;
import com.belrazo.binder.member.SelectBinderForwardFragment;
import com.belrazo.binder.member.SelectBinderFragment;
import com.belrazo.binder.pageview.PageViewLauncher;
import com.belrazo.binder.sdk.InviteToChatCallback;
import com.belrazo.binder.sdk.MXUICustomizer;
import com.belrazo.binder.search.MXSearchActivity;
import com.belrazo.binder.todo.TaskDetailsFragment;
import com.belrazo.binder.todo.TodoFragment;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.BinderDisplayUtils;
import com.belrazo.binder.util.CameraUtils;
import com.belrazo.binder.util.DateUtils2;
import com.belrazo.binder.util.FileUtils;
import com.belrazo.binder.util.FragmentUtils;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.binder.util.MediaUtil;
import com.belrazo.binder.util.PageSourceHelper;
import com.belrazo.binder.util.PageUtils;
import com.belrazo.binder.util.StackBlur;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.webclip.ClipFragment;
import com.belrazo.binder.webnote.WEditorFragment;
import com.belrazo.binder.widget.ProgressHud;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * The fragment implements the drawer, click, radio, action-sheet, back-press, to-do, task-host,
 * add-item and page-source callbacks itself. Each child fragment, dialog and helper is therefore
 * wired back to this single instance instead of to separate listener objects.
 */
public abstract class AbsConversationFragment extends QueuedFragment implements DrawerLayout.DrawerListener, View.OnClickListener,
        RadioGroup.OnCheckedChangeListener, com.actionsheet.widget.ActionSheetFragment.ActionSheetListener, DialogStackActivity.BackPressListener, TodoFragment.TodoListener,
        TaskDetailsFragment.Host, AddViewDialog.AddItemListener, PageSourceHelper.PageSourceCallback {
    public static final String TAG = AbsConversationFragment.class.getSimpleName();

    /**
     * Taken from the "boardID" argument on a fresh create, or from "extra_board_id" after
     * recreation, and saved back under that key. The board used everywhere else comes from
     * MeetSessionState, not from this id.
     */
    private String boardId;
    /**
     * The session board, taken from MeetSessionState in onCreateView. It drives the tablet session
     * token, the search and leave actions and the thumbnail fallback, and it is the identity
     * compared against load-failure events.
     */
    private BoardItem3 board;
    /**
     * Selected tab as used by selectPage: 0 chat, 1 files, 2 to-do. It decides which child
     * receives back presses and activity results, and it survives recreation through the saved
     * state.
     */
    private int viewIndex = 0;
    private DrawerLayout drawerLayout;
    private ExpandListener expandListener;
    /**
     * Counts board reloads after load-failure events. Because the test is a post-increment against
     * 3, values 0 through 3 pass, so at most four reloads happen. Nothing in this class resets it.
     */
    private int retryCount = 0;

    private ImageButton moreButton;
    private ImageButton backButton;
    private ImageView thumbnailView;
    private TextView titleView;

    private RadioGroup radioGroup;
    private RadioButton todoButton;
    private RadioButton meetButton;
    private ViewPager pager;
    private ConversationPagerAdapter pagerAdapter;

    /**
     * FIFO of (file path, random UUID) pairs waiting to be uploaded. It is created lazily by
     * importFiles and drained by the same call.
     */
    private LinkedList<Pair<String, String>> pendingImports;
    /**
     * True while importFiles is draining the queue. It stops a nested call from starting a second
     * drain loop; that nested call only adds its files to the queue.
     */
    private boolean importing;

    private ChatFragment2 chatFragment;
    private FilesFragment filesFragment;

    private TodoFragment todoFragment;
    private TaskDetailsFragment todoDetailsFragment;
    private BoardItem selectedTodo;
    /**
     * The to-do chosen for forwarding by forwardTodo. It is held until the binder picker reports a
     * target through event 154 and then cleared.
     */
    private BoardItem pendingTodo = null;
    /**
     * Parent id of the to-do that was open in the drawer before recreation. It is retried on event
     * 54 because the board may not be loaded when the view is rebuilt, and it is zeroed once used.
     */
    private long pendingTodoSequence;

    private View meetContainer;
    private MeetOptionFragment meetFragment;
    private BoardPresenter boardPresenter;
    private BoardBase boardViewModel;

    private Bitmap thumbnailBitmap;
    /**
     * Set by event 60 to whether the board title is empty. When it is true, the next event 53
     * clears it and refreshes the thumbnail using the title.
     */
    private boolean todoListEmpty;

    /**
     * Tablet expand state. It is toggled by the back button, chooses the back icon and is saved
     * under BUNDLE_EXPAND.
     */
    private boolean expanded;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // The feed sequence and target to-do sequence are copied into MeetSessionState's start and
        // end time. getLong returns 0 when a key is absent, and an end time of 0 is what event 54
        // treats as no target to-do. The keys are then removed, so the arguments handed to child
        // fragments later no longer carry them.
        if (getArguments() != null) {
            long targetFeedSequence =
                    getArguments().getLong("@BELRAZO_BINDER_FEED_SEQUENCE@");
            MeetSessionState.getInstance().setStartTime(targetFeedSequence);
            getArguments().remove("@BELRAZO_BINDER_FEED_SEQUENCE@");

            long targetNoteSequence =
                    getArguments().getLong("@BELRAZO_BINDER_TARGET_TODO_SEQUENCE@");
            MeetSessionState.getInstance().setEndTime(targetNoteSequence);
            getArguments().remove("@BELRAZO_BINDER_TARGET_TODO_SEQUENCE@");
        }
        Log.d(TAG, "onCreateView DONE");
    }

    @Override
    public boolean handleBack() {
        // A drawer close and a child's own handling are combined with OR, so one back press can
        // both close the drawer and collapse the chat toolbar. The result is false only when
        // nothing consumed the press. Only the chat (0) and files (1) tabs take part; the to-do
        // tab never handles back.
        boolean handled = false;
        if ((drawerLayout != null) && drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawers();
            handled = true;
        }

        if (viewIndex == 0) {
            if (chatFragment != null) {
                handled |= chatFragment.collapseToolbar();
            }
        } else if (viewIndex == 1) {
            if (filesFragment != null) {
                handled |= filesFragment.handleBack();
            }
        }
        return handled;
    }

    @Override
    public void onStart() {
        super.onStart();
        // On tablets the board key becomes the application session token while the fragment is
        // started, and onStop clears it again. On phones neither step runs.
        if (AndroidUtils.isTablet(getActivity()) && board != null) {
            ApplicationDelegate.getInstance().setSessionToken(board.getBoardKey());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (AndroidUtils.isTablet(getActivity())) {
            ApplicationDelegate.getInstance().setSessionToken(null);
        }
    }

    /**
     * Records the local path of a whiteboard just created from this screen, see type 1 in
     * onItemSelected. Event 48 compares incoming pages against it and then clears it.
     */
    public void setPageBoardId(String boardId) {
        this.pageBoardId = boardId;
    }

    public boolean isPageOfBoard(PageItem pageItem) {
        if (pageItem == null) return false;
        // TextUtils.equals treats two nulls as equal. With no recorded path, a page whose local
        // path is also null therefore counts as a match. A null page is rejected above.
        return TextUtils.equals(pageBoardId, pageItem.getLocalPath());
    }

    private void initBoardPresenter() {
        // The presenter is built from the session board, and its controller becomes the view model
        // shared with all child fragments. The load is posted 500 ms later on a Handler for the
        // current thread's looper. The null check covers a view destroyed in the meantime, since
        // onDestroyView nulls boardPresenter.
        boardPresenter = BoardPresenter.forBoard(board);
        boardViewModel = boardPresenter.getController();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (boardPresenter != null) {
                    boardPresenter.loadBoard(true, true, null);
                }
            }
        }, 500);
    }

    boolean isSameBoard(BoardItem3 other) {
        // Package-private identity test; false whenever either board is null.
        if (board != null && other != null) {
            return other.isSameBoard(board);
        }

        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.e("TimeToOpenFirstBinder", "AbsConversationFragment onActivityCreated()");

        getFragmentManager().beginTransaction();
        // After recreation, an edit-description dialog already shown under the "descriptionEditor"
        // tag is given the current view model as its listener again. The instanceof test also
        // skips a missing fragment.
        Fragment prev = getFragmentManager().findFragmentByTag("descriptionEditor");
        if (prev instanceof EditDescriptionDialog) {
            ((EditDescriptionDialog) prev).setListener(boardViewModel);
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // The drawer is unlocked only while it is open, so it can be dismissed by swipe but never
        // swiped open. onTaskClick is the only way it opens.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        // Locking it closed again restores the swipe block. Clearing selectedTodo stops
        // onDetailsViewCreated from reopening a dismissed task, and any title edit in progress is
        // ended.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        selectedTodo = null;
        if (todoDetailsFragment != null) {
            todoDetailsFragment.endTitleEdit();
        }
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The selected to-do is stored by its parent id under BUNDLE_SELECT_TODO, and
        // onViewCreated reads it back into pendingTodoSequence. Nothing is stored when no to-do is
        // selected, so the read-back default of 0 means none.
        outState.putInt("viewIndex", viewIndex);
        if (selectedTodo != null) {
            outState.putLong(BUNDLE_SELECT_TODO, selectedTodo.getParentId());
        }
        outState.putBoolean(BUNDLE_EXPAND, expanded);
        outState.putString("extra_board_id", boardId);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        // On tablets the layout is inflated through an inflater cloned with a fixed app theme, so
        // its views take that theme rather than the host activity's. The same layout is used on
        // both paths.
        if (AndroidUtils.isTablet(getActivity())) {
            ContextThemeWrapper contextWrapper = new ContextThemeWrapper(getActivity(), R.style.BelrazoTheme);
            inflater = inflater.cloneInContext(contextWrapper);
            rootView = inflater.inflate(R.layout.fragment_conversation, container, false);
        } else {
            rootView = inflater.inflate(R.layout.fragment_conversation, container, false);
        }

        // A fresh create takes the tab and board id from the arguments. A recreation restores them
        // and the expand flag from saved state; on a fresh create expanded keeps its field value.
        if (savedInstanceState == null) {
            viewIndex = getViewIndexArg();
            boardId = getBoardIdArg();
        } else {
            expanded = savedInstanceState.getBoolean(BUNDLE_EXPAND);
            viewIndex = savedInstanceState.getInt("viewIndex", 0);
            boardId = savedInstanceState.getString("extra_board_id");
        }

        // The presenter must exist before onViewCreated runs, because initChildFragments2 hands
        // boardViewModel to the files and meet fragments and canShowMeet needs it to be non-null.
        board = MeetSessionState.getInstance().getBoard();
        initBoardPresenter();

        return rootView;
    }

    public TaskDetailsFragment getTodoDetailsFragment() {
        return todoDetailsFragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        drawerLayout = (DrawerLayout) view.findViewById(R.id.drawer_layout);
        // The drawer starts locked closed; see onDrawerOpened and onDrawerClosed for how the lock
        // follows its state.
        drawerLayout.setDrawerListener(this);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        moreButton = (ImageButton) view.findViewById(R.id.btn_binder_more);
        moreButton.setOnClickListener(this);
        // Hidden until updateMeetVisibility finds canShowMore true, which requires a loaded board.
        moreButton.setVisibility(View.GONE);

        backButton = (ImageButton) view.findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);

        ImageButton menuBtn = (ImageButton) view.findViewById(R.id.btn_search);
        menuBtn.setOnClickListener(this);

        thumbnailView = (ImageView) view.findViewById(R.id.iv_binder_thumbnail);

        titleView = (TextView) view.findViewById(R.id.tv_title);
        titleView.setOnClickListener(this);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setHorizontallyScrolling(true);
        titleView.setLines(1);
        if (AndroidUtils.isTablet(getActivity())) {
            titleView.setGravity(Gravity.CENTER);
        }

        radioGroup = (RadioGroup) view.findViewById(R.id.radio_group);
        radioGroup.setOnCheckedChangeListener(this);

        todoButton = (RadioButton) view.findViewById(R.id.btn_todo);
        // The to-do button and the to-do page depend on the same flag, so the tab list and the
        // pager pages stay in matching order.
        todoButton.setVisibility(FeatureFlags.getInstance().isShowTodo() ? View.VISIBLE : View.GONE);

        meetButton = (RadioButton) view.findViewById(R.id.btn_meet);
        // canShowMeet needs boardViewModel, which onCreateView has just set, as well as the
        // feature flag.
        meetButton.setVisibility(canShowMeet() ? View.VISIBLE : View.GONE);

        pager = (ViewPager) view.findViewById(R.id.pager);
        // With a limit of 3, the current page plus up to three neighbours stay attached, which
        // covers all four possible pages. destroyItem is empty in any case, so page views are
        // never torn down.
        pager.setOffscreenPageLimit(3);
        meetContainer = view.findViewById(R.id.meet_container);
        // Pages are added in the order chat, files, optional to-do, optional meet, so positions
        // move when to-do is hidden. For example, with to-do off and meet on, the meet container
        // sits at position 2.
        List<View> pageViews = new ArrayList<>();
        pageViews.add(view.findViewById(R.id.chat_container));
        pageViews.add(view.findViewById(R.id.files_container));
        if (FeatureFlags.getInstance().isShowTodo()) {
            pageViews.add(view.findViewById(R.id.todo_list_container));
        }
        if (canShowMeet()) {
            pageViews.add(meetContainer);
        }
        pagerAdapter = new ConversationPagerAdapter(pageViews);
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Becomes true when a scroll reaches the SETTLING state and is reset at the start of
            // each drag. onPageScrollStateChanged uses it to tell a drag that moved pages from one
            // that did not.
            private boolean settling = false;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Maps the selected page's container id to its radio button. check() fires
                // onCheckedChanged, which calls selectPage, and selectPage moves the pager only
                // when its current item differs, so the sync does not bounce back.
                if ((pagerAdapter == null) || (radioGroup == null)) {
                    return;
                }
                View pageView = pagerAdapter.getView(position);
                if (pageView == null) {
                    return;
                }

                int id = pageView.getId();
                if (id == R.id.chat_container) {
                    radioGroup.check(R.id.btn_chat);
                } else if (id == R.id.files_container) {
                    radioGroup.check(R.id.btn_files);
                } else if (id == R.id.todo_list_container) {
                    radioGroup.check(R.id.btn_todo);
                } else if (id == R.id.meet_container) {
                    radioGroup.check(R.id.btn_meet);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                switch (state) {
                    case ViewPager.SCROLL_STATE_IDLE:
                        // On phones, a drag that returns to idle on page 0 with no settle phase in
                        // between finishes the activity, so pulling past the chat page closes the
                        // screen. A swipe that animates to another page goes through SETTLING and
                        // is ignored.
                        if (AndroidUtils.isPhone(getActivity()) && pager.getCurrentItem() == 0
                                && !settling) {
                            getActivity().finish();
                        }
                        break;
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        settling = false;
                        break;
                    case ViewPager.SCROLL_STATE_SETTLING:
                        settling = true;
                        break;
                }
            }
        });

        // Child fragments are set up after the pager and containers exist. They rely on the
        // boardViewModel built in onCreateView.
        initChildFragments2(savedInstanceState);

        if (savedInstanceState == null) {
            // On a fresh view this replays a to-do already held in selectedTodo. After recreation,
            // the saved parent id is looked up now and kept in pendingTodoSequence, so event 54
            // can try again once the board has loaded.
            if (selectedTodo != null) {
                onTaskClick(selectedTodo);
            }
        } else {
            pendingTodoSequence = savedInstanceState.getLong(BUNDLE_SELECT_TODO, 0);
            if (pendingTodoSequence != 0) {
                selectedTodo = boardViewModel.getTodoAt(pendingTodoSequence);
                onTaskClick(selectedTodo);
            }
        }

        if (todoDetailsFragment != null) {
            // Registered after initChildFragments2 has created or found the details fragment, and
            // on every view creation, because a restored fragment does not keep this callback.
            todoDetailsFragment.setCallback(this);
        }

        // Checking a button fires onCheckedChanged, which syncs the pager and the children's
        // visibility hints. A viewIndex outside 0 to 2 checks nothing.
        if (viewIndex == 1) {
            radioGroup.check(R.id.btn_files);
        } else if (viewIndex == 0) {
            radioGroup.check(R.id.btn_chat);
        } else if (viewIndex == 2) {
            radioGroup.check(R.id.btn_todo);
        }

        // May remove the meet page from the pager if meet is not allowed for this board.
        updateMeetVisibility();

        // Sets the back icon for the restored expand state; it changes nothing on phones.
        updateBackIcon();

        Log.d(TAG, "onCreateViewCreated Done");
    }

    private void initChildFragments2(Bundle savedInstanceState) {
        // For each child, a fresh create adds a new instance to its container with this fragment's
        // arguments. Otherwise the instance restored by the child FragmentManager is found by
        // container id and wired again to this fragment or to boardViewModel, because listeners
        // and view models are not restored with it. The field null checks stop a second add when
        // the view is rebuilt while this instance survives.
        if (savedInstanceState == null && chatFragment == null) {
            chatFragment = new ChatFragment2();
            chatFragment.setDelegate(this);

            Log.e("TimeToOpenFirstBinder", "initChildFragments()");
            // Put extra args passed to the first fragment
            FragmentUtils.addFragment(getChildFragmentManager(),
                    chatFragment, getArguments(), R.id.chat_container);
        } else {
            chatFragment = (ChatFragment2) FragmentUtils.findFragment(getChildFragmentManager(),
                    R.id.chat_container);
            chatFragment.setDelegate(this);
        }

        if (savedInstanceState == null && filesFragment == null) {
            filesFragment = FilesFragment.newInstance(boardViewModel);

            FragmentUtils.addFragment(getChildFragmentManager(),
                    filesFragment, getArguments(), R.id.files_container);
        } else {
            filesFragment = (FilesFragment) FragmentUtils.findFragment(getChildFragmentManager(),
                    R.id.files_container);
            if (filesFragment != null) {
                filesFragment.setBoardViewModel(boardViewModel);
            }
        }

        // The to-do child is created only under the same flag that adds its page to the pager.
        if (FeatureFlags.getInstance().isShowTodo()) {
            if (savedInstanceState == null && todoFragment == null) {
                todoFragment = new TodoFragment();
                todoFragment.setListener(this);

                FragmentUtils.addFragment(getChildFragmentManager(),
                        todoFragment, getArguments(), R.id.todo_list_container);
            } else {
                todoFragment = (TodoFragment) FragmentUtils.findFragment(getChildFragmentManager(),
                        R.id.todo_list_container);
                todoFragment.setListener(this);
            }
        }

        // The meet child follows canShowMeet, matching the page list built in onViewCreated.
        if (canShowMeet()) {
            if (savedInstanceState == null && meetFragment == null) {
                meetFragment = MeetOptionFragment.newInstance(boardViewModel);
                FragmentUtils.addFragment(getChildFragmentManager(),
                        meetFragment, getArguments(), R.id.meet_container);
            } else {
                meetFragment = (MeetOptionFragment) FragmentUtils.findFragment(getChildFragmentManager(),
                        R.id.meet_container);
                if (meetFragment != null) {
                    meetFragment.setMemberSource(boardViewModel);
                }
            }
        }

        // The details fragment is detected by whether its container already holds a fragment, not
        // by the field. It is added with no arguments because it is filled later through showTask.
        if (savedInstanceState == null &&
                FragmentUtils.findFragment(getChildFragmentManager(),
                        R.id.todo_details) == null) {
            todoDetailsFragment = new TaskDetailsFragment();
            FragmentUtils.addFragment(getChildFragmentManager(),
                    todoDetailsFragment, null, R.id.todo_details);
        } else {
            todoDetailsFragment = (TaskDetailsFragment) FragmentUtils.findFragment(getChildFragmentManager(),
                    R.id.todo_details);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The view model is reset only when the activity is finishing, so a configuration change
        // keeps its data. The controller is always released and both references are nulled, which
        // all later handlers check.
        if (boardPresenter != null) {
            if (boardViewModel != null && getActivity().isFinishing()) {
                boardViewModel.reset();
            }
            boardPresenter.releaseController();
            boardPresenter = null;
            boardViewModel = null;
        }
        // The image is detached from the view before the bitmap is recycled, so the view never
        // draws a recycled bitmap.
        ViewRecycler.clearImage(thumbnailView);
        ViewRecycler.recycleBitmap(thumbnailBitmap);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Radio ids map to fixed indices 0, 1 and 2 for chat, files and to-do, and the meet button
        // passes 4.
        if (checkedId == R.id.btn_chat) {
            selectPage(0);
        } else if (checkedId == R.id.btn_files) {
            selectPage(1);
        } else if (checkedId == R.id.btn_todo) {
            selectPage(2);
        } else if (checkedId == R.id.btn_meet) {
            selectPage(4);
        }
    }

    @Override
    public void onClick(View view) {
        int btnId = view.getId();
        // An optional listener supplied by the UI customizer takes part in the expand toggle
        // below.
        View.OnClickListener onClickListener = MXUICustomizer.getOnChatExpandButtonListener();
        if (R.id.btn_back == btnId) {
            // On tablets, when a customizer listener or an expand listener is set, the back button
            // toggles expand instead of leaving. The customizer listener is called with a
            // throwaway View, then the expand listener, and the icon swaps. For example, with
            // expanded false: onExpand runs, the collapse icon is set and expanded becomes true.
            // Otherwise the keyboard is hidden and the activity finishes.
            if (!AndroidUtils.isPhone(getActivity()) && (onClickListener != null || expandListener != null)) {
                if (onClickListener != null) {
                    onClickListener.onClick(new View(getActivity()));
                }
                if (expanded) {
                    if (expandListener != null) {
                        expandListener.onCollapse();
                    }
                    setBackIcon(R.drawable.pages_thumb_expand);
                    expanded = false;
                } else {
                    if (expandListener != null) {
                        expandListener.onExpand();
                    }
                    setBackIcon(R.drawable.pages_thumb_collapse);
                    expanded = true;
                }
            } else {
                AndroidUtils.hideKeyboard(view.getContext(), view);
                getActivity().finish();
            }
        } else if (R.id.btn_binder_more == btnId) {
            openBoardSettings();
        } else if (R.id.btn_meet == btnId) {
            handleMeetClick(view);
        } else if (R.id.btn_search == btnId) {
            if (board != null) {
                MXSearchActivity.launch(getActivity(), board);
            }
        }else if (R.id.tv_title == btnId) {

            if(!AndroidUtils.isTablet(getActivity())){
                AndroidUtils.hideKeyboard(view.getContext(), view);
                getActivity().finish();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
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

    private void handleMeetClick(View view) {
    }

    @Override
    public void onTaskClick(BoardItem todo) {
        // The selection is recorded first, so onDetailsViewCreated can replay it if the details
        // view is created later. Opening the drawer triggers onDrawerOpened, which unlocks it.
        selectedTodo = todo;
        if (todoDetailsFragment != null) {
            todoDetailsFragment.showTask(todo);
        }
        if (drawerLayout != null) {
            drawerLayout.openDrawer(GravityCompat.END);
        }
    }

    @Override
    public void onTaskChecked(final BoardItem todo, boolean pending) {
        // boardViewModel is nulled together with boardPresenter, so checking the presenter also
        // covers the model.
        if (boardPresenter == null) return;
        boardViewModel.setTodoPending(todo, pending);
    }

    @Override
    public void onTaskFlagged(final BoardItem todo, boolean flagged) {
        if (boardViewModel != null) {
            boardViewModel.setTodoDone(todo, flagged);
        }
    }

    @Override
    public void onTaskEdit(final BoardItem todo) {
        if (todo == null || boardViewModel == null) return;

        boardViewModel.addTodo(todo);
    }

    @Override
    public void onTaskOpen(final BoardItem todo) {
        // Opening a task starts a forward as a copy; the chosen target arrives later as event 154.
        forwardTodo(todo, true);
    }

    @Override
    public void onTasksLoaded(final List<BoardItem> todos) {
        if (todos == null || boardViewModel == null) return;

        boardViewModel.reorderTodos(todos);
    }

    @Override
    public void onTaskMoved(BoardItem source, BoardItem target) {
        if (source == null || boardViewModel == null) return;

        boardViewModel.moveTodo(source, target);
    }

    @Override
    public void onItemSelected(int type, View view, Bundle args) {
        // The incoming args are merged into this fragment's own arguments first. getRequestFrom
        // reads REQUEST_FROM from there when camera or picker results come back much later. Keys
        // from earlier selections stay unless they are overwritten.
        if (super.getArguments() == null) {
            super.setArguments(new Bundle());
        }
        super.getArguments().putAll(args);
        // Each numeric type opens one source. Where REQUEST_FROM is "CHAT" the new item goes to
        // the board root (null parent), where it is "FILES" it goes to the desktop page, and any
        // other value does nothing for the types that check it.
        if (7 == type) {
            // Type 7 points the file browser state at the session board, resetting the current
            // folder for chat or using the desktop page for files, before the binder picker opens.
            FileBrowserState.getInstance().setFolder(MeetSessionState.getInstance().getBoard());
            String requestFrom = args.getString("REQUEST_FROM");
            if ("CHAT".equals(requestFrom)) {
                FileBrowserState.getInstance().setCurrentFolder(null);
            } else if ("FILES".equals(requestFrom)) {
                FileBrowserState.getInstance().setCurrentFolder(MeetSessionState.getInstance().getDesktopPage());
            }
            openFileSource();
        } else if (14 == type) {
            takePhoto();
        } else if (15 == type) {
            takeVideo();
        } else if (12 == type) {
            pickPhotos(true);
        } else if (13 == type) {
            pickVideo();
        } else if (1 == type) {
            String requestFrom = args.getString("REQUEST_FROM");
            PageGroupItem whiteboard = null;
            // The name is the localized whiteboard label, an underscore and a timestamp. The
            // created page's local path is recorded so event 48 can open it for annotation.
            String name = ApplicationDelegate.getString(R.string.Whiteboard) + "_" + DateUtils2.getTimestamp(getActivity());
            if ("CHAT".equals(requestFrom)) {
                whiteboard = PageUtils.createWhiteboard(boardViewModel, null, name);
            } else if ("FILES".equals(requestFrom)) {
                whiteboard = PageUtils.createWhiteboard(boardViewModel, MeetSessionState.getInstance().getDesktopPage(), name);
            }
            if (whiteboard != null) {
                setPageBoardId(whiteboard.getLocalPath());
            }
        } else if (0 == type) {
            String requestFrom = args.getString("REQUEST_FROM");
            if ("CHAT".equals(requestFrom)) {
                WEditorFragment.launchCreate(getActivity(), this, REQUEST_CREATE_WEB_NOTE, null);
            } else if ("FILES".equals(requestFrom)) {
                WEditorFragment.launchCreate(getActivity(), this, REQUEST_CREATE_WEB_NOTE, MeetSessionState.getInstance().getDesktopPage());
            }
        } else if (6 == type) {
            // The session board is set before the details screen starts.
            MeetSessionState.getInstance().setBoard(board);
            AppUtils.startStackActivity(getActivity(), RootStackActivity.class, BinderDetailsFragment.class.getName(), null);
        } else if (2 == type) {
            Bundle importArgs = new Bundle();
            // Only REQUEST_FROM is passed on to the import screen.
            importArgs.putString("REQUEST_FROM", args.getString("REQUEST_FROM"));
            AppUtils.startStackActivity(getActivity(), MXStackActivity.class, ImportFragment.class.getName(), importArgs);
        } else if (5 == type) {
            String requestFrom = args.getString("REQUEST_FROM");
            if ("CHAT".equals(requestFrom)) {
                ClipFragment.launch(boardViewModel, null);
            } else if ("FILES".equals(requestFrom)) {
                ClipFragment.launch(boardViewModel, MeetSessionState.getInstance().getDesktopPage());
            }
        } else if (11 == type) {
            // A listener from the SDK feature config takes over, and the return skips the default
            // add-app screen.
            View.OnClickListener moreButtonClickListener = SDKFeatureConfig.getInstance().getMoreButtonClickListener();
            if (moreButtonClickListener != null) {
                moreButtonClickListener.onClick(new View(getActivity()));
                return;
            }
            AppUtils.startStackActivity(getActivity(), MXStackActivity.class, AddAppFragment.class.getName(), null);
        } else if (8 == type) {
            Bundle browseArgs = new Bundle();
            browseArgs.putString("downloads", ApplicationDelegate.getDataPath());
            browseArgs.putString("REQUEST_FROM", args.getString("REQUEST_FROM"));
            browseArgs.putBoolean("flattened", false);
            // The cloud storage provider is set to the Dropbox session. A logged-in session goes
            // straight to the file list and otherwise the login screen is shown; both get the same
            // download path and REQUEST_FROM.
            CloudStorageManager.getInstance().setProvider(DropboxSessionManager.getInstance());
            if (DropboxSessionManager.getInstance().isLoggedIn()) {
                AppUtils.startStackActivity(getActivity(), RootStackActivity.class, CloudFileFragment.class.getName(), browseArgs);
            } else {
                AppUtils.startStackActivity(getActivity(), RootStackActivity.class, DropboxFragment.class.getName(), browseArgs);
            }
        }
    }

    @Override
    public void onMessageAdded(BoardItem todo) {
        onTaskClick(todo);
    }

    @Override
    public void onMessageUpdated(BoardItem todo) {
        if (boardViewModel == null) {
            Log.w(TAG, "openTodoActivities(), boardViewModel is null");
            return;
        }

        // openTodoDetail returns null when the detail session cannot be opened. In that case only
        // a warning is logged and no comment screen opens.
        SessionController todoViewModel = boardViewModel.openTodoDetail(todo, todoDetailsFragment);
        if (todoViewModel == null) {
            Log.w(TAG, "openTodoActivities(), todoViewModel is null");
            return;
        }

        TaskDetailsFragment.openCommentScreen(getActivity(),
                todoViewModel, boardViewModel.isLoaded(), false);
    }

    @Override
    public BoardBase getConversation() {
        return boardViewModel;
    }

    @Override
    public boolean isEditable() {
        // True only while the presenter exists and its board is loaded.
        if (boardPresenter == null) return false;

        return boardPresenter.isBoardLoaded();
    }

    @Override
    public void refresh() {
        if (boardViewModel == null) return;

        // The view model is registered as the invite listener before either path runs. An SDK
        // invite callback replaces the built-in screen. Otherwise the invite activity gets type 10
        // for a member or 4 for anyone else.
        InviteToBinderViewModel.getInstance().setListener(boardViewModel);
        InviteToChatCallback callback = SDKFeatureConfig.getInstance().getInviteToChatCallback();
        if (callback != null) {
            callback.onInviteToChat(boardViewModel.getBoardId(), null);
        } else {
            final Bundle args = new Bundle();
            args.putInt("invite_type", boardViewModel.isMember() ? 10 : 4);
            AppUtils.startStackActivity(getActivity(), MXInviteActivity.class, args);
        }
    }

    @Override
    public void showError(String description) {
        // Any existing "descriptionEditor" dialog is removed in the same transaction, and the
        // transaction goes on the back stack so back dismisses the new dialog. The tag matches the
        // one onActivityCreated uses to wire the listener again after recreation.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("descriptionEditor");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        EditDescriptionDialog dialog = EditDescriptionDialog.newInstance(description);
        dialog.setListener(boardViewModel);
        dialog.show(ft, "descriptionEditor");
    }

    private void openFileSource() {
        // Needs the session board, whose key becomes sourceBoardId. Event 149 later checks the
        // same id against this board before importing.
        if (board == null)
            return;

        Bundle args = new Bundle();
        args.putString("sourceBoardId", board.getBoardKey());
        args.putBoolean("show_files", true);
        args.putBoolean("show_create_binder", false);
        args.putBoolean("show_current_binder", false);

        AppUtils.startStackActivity(getActivity(), MXStackActivity.class, SelectBinderFragment.class.getName(), args);
    }

    private void takePhoto() {
        Log.d(TAG, "takePhoto()");

        // Orientation is locked during capture and unlocked either in onActivityResult on a non-OK
        // result or in onPhotoTaken and onVideoTaken on success.
        AndroidUtils.lockOrientation(true, getActivity());
        CameraUtils.takePhoto(this, REQUEST_TAKE_PHOTO);
    }

    private void takeVideo() {
        Log.d(TAG, "takeVideo()");

        AndroidUtils.lockOrientation(true, getActivity());
        CameraUtils.recordVideo(getActivity(), this, REQUEST_TAKE_VIDEO);
    }

    private void pickPhotos(boolean isMultiple) {
        Log.d(TAG, "pickPhotos()");

        // Within this class, pickPhotos is only called with true, so the multi-image picker is the
        // path used here.
        if (isMultiple) {
            MediaUtil.startMultiImagePicker(getActivity(), this, REQUEST_MULTI_PICK_PHOTO);
        } else {
            MediaUtil.startImagePicker(this, REQUEST_PICK_PHOTO);
        }
    }

    private void pickVideo() {
        MediaUtil.startVideoPicker(this, REQUEST_PICK_VIDEO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed result unlocks orientation for the two capture requests and stops
        // here. Nothing is forwarded to PageSourceHelper or to the children.
        if (resultCode != Activity.RESULT_OK) {
            if (requestCode == REQUEST_TAKE_PHOTO || requestCode == REQUEST_TAKE_VIDEO) {
                AndroidUtils.lockOrientation(false, getActivity());
            }
            return;
        }

        // This fragment is passed as the PageSourceCallback, whose onPostExecute goes into
        // handleMessage.
        PageSourceHelper.onActivityResult(getActivity(),
                this, requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CREATE_WEB_NOTE:
                // A web note is created only when the result carries a URI, the view model exists
                // and the action matches. The file is added with zero sizes under EditorModel's
                // target, and the model is reset afterwards so the next note starts empty.
                Uri uri = data.getData();
                if (uri != null && boardViewModel != null) {
                    File file = new File(uri.getPath());
                    if ("com.belrazo.action.CREATE_WEB_NOTE".equals(data.getAction())) {
                        boardViewModel.createFileWithSize(file.getAbsolutePath(), file.getName(), 0, 0, null, EditorModel.getInstance().getTarget());

                        EditorModel.getInstance().reset();
                    }
                }
                break;
        }

        // The result is also passed to the child for the current tab, but only for chat (0) and
        // files (1).
        switch (viewIndex) {
            case 0:
                if (chatFragment != null) {
                    chatFragment.onActivityResult(requestCode, resultCode, data);
                }
                break;
            case 1:
                if (filesFragment != null) {
                    filesFragment.onActivityResult(requestCode, resultCode, data);
                }
                break;
        }
    }

    public void updateWithArgs(Bundle extras) {
        // Each of the three keys acts on its own. A missing target view reads as 0 and selects
        // chat. A feed sequence above 0 posts message 228 with the board on the EventBus, and
        // processEvent handles 228 by checking the chat button. A to-do sequence above 0 opens
        // that to-do when the conversation can find it.
        if (extras == null) {
            Log.e(TAG, "updateWithArgs extras is null");
            return;
        }

        selectPage(extras.getInt("@BELRAZO_BINDER_TARGET_VIEW@"));
        long targetFeedSequence =
                extras.getLong("@BELRAZO_BINDER_FEED_SEQUENCE@");
        if (targetFeedSequence > 0) {
            // 228 asks the conversation to show the chat feed
            com.belrazo.binder.event.Message msg = new com.belrazo.binder.event.Message(228);
            msg.arg1 = targetFeedSequence;
            msg.arg2 = boardPresenter.getBoard();
            EventBus.getInstance().post(msg);
        }

        long targetNoteSequence =
                extras.getLong("@BELRAZO_BINDER_TARGET_TODO_SEQUENCE@");
        if (targetNoteSequence > 0 && getConversation() != null) {
            selectedTodo = getConversation().getTodoAt(targetNoteSequence);
            if (selectedTodo != null) {
                onTaskClick(selectedTodo);
            }
        }
    }

    private void selectPage(int index) {
        // viewIndex is updated even without a pager, so a later onViewCreated restores the right
        // tab. Only the matching child gets a true visibility hint; the meet child gets none.
        if (pager != null && pager.getCurrentItem() != index) {
            pager.setCurrentItem(index);
        }

        viewIndex = index;
        if (chatFragment != null) {
            chatFragment.setUserVisibleHint((index == 0));
        }
        if (filesFragment != null) {
            filesFragment.setUserVisibleHint((index == 1));
        }
        if (todoFragment != null) {
            todoFragment.setUserVisibleHint((index == 2));
        }
    }

    @Override
    public void onSendText(String message) {
        if (boardPresenter == null) return;

        if (!boardPresenter.checkWritePermission(getActivity())) {
            return;
        }

        if (boardViewModel != null) {
            boardViewModel.getTodoById(message);
        }
    }

    @Override
    public BoardBase getBoard() {
        return boardViewModel;
    }

    @Override
    public void onDetailsViewCreated() {
        if (selectedTodo != null) {
            onTaskClick(selectedTodo);
        }
    }

    @Override
    public void onTaskDeleted() {
        drawerLayout.closeDrawers();
    }

    @Override
    public List<BoardItem> getTasks() {
        if (boardViewModel == null) {
            return new ArrayList<>();
        }

        return boardViewModel.getTodos();
    }

    @Override
    public List<BoardItem> getSavedOrder() {
        if (boardViewModel == null) {
            return new ArrayList<>();
        }

        return boardViewModel.getCompletedTodos();
    }

    @Override
    public boolean isSearchEnabled() {
        if (boardViewModel != null) {
            return boardViewModel.isLoaded();
        } else {
            return false;
        }
    }

    protected void onBoardViewEvent(PairEvent event) {
        int eventCode = event.getCode();

        switch (eventCode) {
            // Event 6 refreshes the title.
            case 6:
                updateTitle();
                break;
            case 59:
                // board load failed
                if (event.getExtra() != board) {
                    return;
                }
                int errorCode = event.getFlags();
                // 404 and 403 close the screen without retrying.
                if (errorCode == 404 || errorCode == 403) {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                    return;
                }

                // Post-increment means counts 0 through 3 trigger a reload, so four retries at
                // most. Later failures stop without any notice.
                if (retryCount++ <= 3) {
                    Log.w(TAG, "Action_onBoardLoadFailed retry mRetryTimesIncaseFailed=" + retryCount);
                    boardPresenter.loadBoard(true, true, null);
                }
                break;
            case 13:
            case 14:
                // page copy finished (14 means it failed)
                if (!super.isDetached()) {
                    ProgressHud.dismiss2();
                }
                // Code 14 is the failed copy; its error code and tag are logged before the failure
                // toast.
                if (eventCode == 14) {
                    Log.e(TAG, String.format("Action_onBoardPageCopyRequestFailed, errorCode = %d, message = %s",
                            event.getFlags(), event.getTag()));
                    AppUtils.showToast(ApplicationDelegate.getContext(), R.string.Failed_to_copy);
                } else {
                    AppUtils.showToast(ApplicationDelegate.getContext(), R.string.Copy_successfully);
                }
                break;
            case 57:
            case 58:
                // page move finished (57 means it failed)
                if (!super.isDetached()) {
                    ProgressHud.dismiss2();
                }
                // Code 57 is the failed move and is logged the same way.
                if (eventCode == 57) {
                    Log.e(TAG, String.format("Action_onBoardPageMoveRequestFailed, errorCode = %d, message = %s",
                            event.getFlags(), event.getTag()));
                    AppUtils.showToast(ApplicationDelegate.getContext(), R.string.Failed_to_move);
                } else {
                    AppUtils.showToast(ApplicationDelegate.getContext(), R.string.Move_successfully);
                }
                break;
            case 53:
                // When event 60 found an empty title, this event clears the flag and builds the
                // thumbnail from the current title. The meet and more buttons are refreshed as
                // well.
                updateTitle();
                if (todoListEmpty) {
                    todoListEmpty = false;
                    if (boardViewModel != null) {
                        updateBoardThumbnail(boardViewModel.getBoardTitle());
                    }
                }
                updateMeetVisibility();
                break;
            case 54:
                // The details fragment reloads its to-do even when the view model is gone;
                // everything after the break needs the model.
                if (todoDetailsFragment != null) {
                    todoDetailsFragment.reloadTodo();
                }
                if (boardViewModel == null) break;

                updateTitle();
                // The thumbnail is rebuilt from the board's thumbnail URL.
                if (board != null) {
                    updateBoardThumbnail(board.getThumbnailUrl());
                }
                // The target to-do from the launch arguments, stored as MeetSessionState's end
                // time in onCreate, is opened once and then zeroed, so later event 54s do not
                // reopen it.
                if (MeetSessionState.getInstance().getEndTime() != 0) {
                    selectedTodo = boardViewModel.getTodoAt(MeetSessionState.getInstance().getEndTime());
                    MeetSessionState.getInstance().setEndTime(0);
                    if (selectedTodo != null) {
                        onTaskClick(selectedTodo);
                    }
                }
                // pendingTodoSequence is cleared after this lookup, so the to-do restored from
                // saved state is reopened only once.
                if (pendingTodoSequence != 0) {
                    selectedTodo = boardViewModel.getTodoAt(pendingTodoSequence);
                    pendingTodoSequence = 0;
                    onTaskClick(selectedTodo);
                }
                updateMeetVisibility();
                break;
            case 60:
                // Records whether the board title is empty and builds the thumbnail from it only
                // when it is not; the empty case waits for event 53.
                if (boardViewModel != null) {
                    String boardName = boardViewModel.getBoardTitle();
                    todoListEmpty = TextUtils.isEmpty(boardName);
                    if (!todoListEmpty) {
                        updateBoardThumbnail(boardName);
                    }
                }
                break;
            // Both codes only close the HUD.
            case 107:
            case 108:
                Logger.debug(TAG, "onBoardViewEvent(), onConvertUpload callback");
                ProgressHud.dismiss2();
                break;
            case 48:
                // The page is looked up in the view model only when it is a PageGroupItem. It is
                // opened for annotation only if it is the whiteboard recorded by setPageBoardId
                // and the lookup found it. The recorded path is cleared on every event 48, so only
                // the first such event after creation can open it.
                PageItem page = (PageItem) event.getPayload();
                PageItem pageGroupItem = null;
                if (page instanceof PageGroupItem && boardViewModel != null) {
                    pageGroupItem = boardViewModel.findPageById(page.getPageKey());
                }
                if (isPageOfBoard(page) && pageGroupItem != null &&
                        page.getPageType() == BinderTypes.PageType.PAGE_TYPE_WHITEBOARD) {
                    PageViewLauncher.openPageViewWithAnnotation(getActivity(), board, page, false);
                }
                setPageBoardId(null);
                break;
            case 49:
                // Tells the details fragment that a page changed, passing no specific comment.
                if (todoDetailsFragment != null) {
                    todoDetailsFragment.onPageUpdated((PageComment) null);
                }
                break;
        }
    }

    private void updateMeetVisibility() {
        // When meet is not allowed, the meet container is removed from both the adapter list and
        // the pager. Nothing here adds it back if meet later becomes allowed, though the button is
        // shown again. The more button follows canShowMore.
        if (!super.isDetached()) {
            if (meetButton != null) {
                boolean canShowMeet = canShowMeet();
                meetButton.setVisibility(canShowMeet ? View.VISIBLE : View.GONE);
                if (!canShowMeet) {
                    pagerAdapter.removeView(meetContainer);
                    pager.removeView(meetContainer);
                }
            }
            if (moreButton != null) {
                moreButton.setVisibility(canShowMore() ? View.VISIBLE : View.GONE);
            }
        }
    }

    protected void processEvent(com.belrazo.binder.event.Message msg) {
        switch (msg.getWhat()) {
            // Codes 161 and 185 ask for confirmation before leaving or deleting the binder or
            // chat.
            case 161:
                confirmLeaveBoard();
                break;
            case 185:
                confirmLeaveChat();
                break;
            case 166:
                // forward files picked from the files tab
                Bundle args = msg.getBundle();
                // Only requests made from the files tab import here, into the desktop page; the
                // file paths come in as the message's replyTo.
                if ("FILES".equals(args.getString("REQUEST_FROM"))) {
                    List<String> filePaths = (List<String>) msg.getReplyTo();
                    importFiles(filePaths, MeetSessionState.getInstance().getDesktopPage());
                }
                break;
            case 154:
                // a target binder was picked for a forwarded to-do
                args = msg.getBundle();
                // The target binder arrives as replyTo and is assigned to pendingTodo. When
                // copy_to is false the to-do is also passed to addTodo, and the toast then reads
                // as a move. pendingTodo is cleared so a second event cannot assign it again.
                if (args == null) break;

                BoardItem3 target = (BoardItem3) msg.getReplyTo();
                String inviteType = args.getString("invite_type");
                if (inviteType.equals("TODO")) {
                    boolean copyTo = args.getBoolean("copy_to", true);
                    if (pendingTodo != null && boardViewModel != null) {
                        boardViewModel.assignTodo(pendingTodo, target);
                        if (!copyTo) {
                            boardViewModel.addTodo(pendingTodo);
                        }
                        pendingTodo = null;
                        AppUtils.showLongToast(getActivity(), copyTo
                                ? R.string.Forwarded_successfully : R.string.Move_successfully);
                    }
                }
                break;
            case 219:
                // Forwards a to-do sent by another screen. copy_to defaults to true, so a missing
                // key means copy.
                Object replyTo = msg.getReplyTo();
                Bundle bundle = msg.getBundle();
                if (bundle != null) {
                    boolean copyTo = bundle.getBoolean("copy_to", true);
                    BoardItem todo = (BoardItem) replyTo;
                    forwardTodo(todo, copyTo);
                }
                break;
            case 149:
                // import files from another binder into this one
                bundle = msg.getBundle();
                if (bundle != null) {
                    String sourceBoardId = bundle.getString("sourceBoardId");
                    // Imports run only when the source id matches this board. A separate BoardBase
                    // from the client opens the board and cleans itself up on either copy
                    // outcome.
                    if (board != null && TextUtils.equals(board.getBoardKey(), sourceBoardId)) {
                        ProgressHud.show(getActivity(), ApplicationDelegate.getString(R.string.Import));
                        final BoardBase binder = ApplicationDelegate.getClient().createBoardBase();
                        binder.openBoardDefault(new BoardListenerAdapter() {
                            @Override
                            public void onBoardPageCopyRequestSuccess() {
                                binder.cleanup();
                                ProgressHud.dismiss2();
                            }

                            @Override
                            public void onBoardPageCopyRequestFailed(int errCode, String message) {
                                binder.cleanup();
                                ProgressHud.dismiss2();
                            }
                        }, board);
                        binder.attachFilesToPages((List) msg.getObj(),
                                (List) msg.arg3, (BoardItem3) msg.arg1, null, false);
                    }
                }
                break;
            case 121:
                // The HUD shows only for copies and moves on this fragment's own view model,
                // compared by reference, and only while attached.
                if (!super.isDetached() && msg.getObj() == boardViewModel) {
                    ProgressHud.show(getActivity(), ApplicationDelegate.getString(R.string.Copying));
                }
                break;
            case 122:
                if (!super.isDetached() && msg.getObj() == boardViewModel) {
                    ProgressHud.show(getActivity(), ApplicationDelegate.getString(R.string.Moving));
                }
                break;
            case 228:
                // Switches to the chat tab; updateWithArgs posts this code.
                radioGroup.check(R.id.btn_chat);
                break;
            case 229:
                // arg1 must hold a Long to-do sequence. The to-do opens in the drawer only when
                // the conversation finds it.
                long todoSeq = (Long) msg.arg1;
                BoardItem todo = getConversation().getTodoAt(todoSeq);
                if (todo != null) {
                    onTaskClick(todo);
                }
                break;
        }
    }

    protected void onBoardListViewModelEvent(PageEvent event) {
        switch (event.getCode()) {
            // Codes 2 and 3 only close the HUD.
            case 2:
                ProgressHud.dismiss2();
                break;
            case 3:
                ProgressHud.dismiss2();
                break;
            case 5:
                // The payload is a board; the title is refreshed only when it is this screen's
                // board.
                BoardItem3 board = (BoardItem3) event.getPayload();
                if (this.board != null && this.board.isSameBoard(board)) {
                    updateTitle();
                }
                break;
        }
    }

    /**
     * Local path of the whiteboard most recently created here, or null; see setPageBoardId and
     * event 48.
     */
    private String pageBoardId;

    protected int getPagerIndex() {
        // -1 before the view is created, otherwise the pager position, which may differ from
        // viewIndex when some pages are hidden.
        if (pager == null) {
            return -1;
        } else {
            return pager.getCurrentItem();
        }
    }

    void updateBoardThumbnail(String image) {
        // Any previous thumbnail is recycled before a new one is made, so one blurred bitmap is
        // held at a time.
        if (thumbnailBitmap != null && !thumbnailBitmap.isRecycled()) {
            thumbnailBitmap.recycle();
            thumbnailBitmap = null;
        }

        // The blur radius is 5 dp converted to pixels; on a density-2 screen that is 10 px.
        int dp = AppUtils.dpToPx(ApplicationDelegate.getContext(), 5.0F);

        BitmapFactory.Options bfo = new BitmapFactory.Options();
        // Sample size 8 decodes at one eighth of each dimension, so an 800x600 image becomes
        // 100x75 before blurring.
        bfo.inSampleSize = 8;

        // The argument is decoded as a file path. The default cover is used when there is no board
        // or the argument is empty. A decode or blur exception is only printed, which leaves
        // thumbnailBitmap null.
        boolean needDefaultImage = (board == null);
        if (!needDefaultImage) {
            needDefaultImage = TextUtils.isEmpty(image);
            if (!needDefaultImage) {
                try {
                    Bitmap original = BitmapFactory.decodeFile(image, bfo);
                    thumbnailBitmap = StackBlur.blurBitmap(
                            getActivity(), original, dp);
                    ViewRecycler.recycleBitmap(original);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (needDefaultImage) {
            // The fallback is the configured branding cover file or, when that path is empty, a
            // built-in drawable. Each is blurred and the source bitmap recycled.
            String homepageThumbPath = FeatureFlags.getInstance().getDefaultBrandingCoverPath2();
            try {
                Bitmap bitmap = null;
                if (TextUtils.isEmpty(homepageThumbPath)) {
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.home_default_thumb_image, bfo);
                } else {
                    bitmap = BitmapFactory.decodeFile(homepageThumbPath, bfo);
                }
                if (bitmap != null) {
                    thumbnailBitmap = StackBlur.blurBitmap(ApplicationDelegate.getContext(), bitmap, dp);
                    ViewRecycler.recycleBitmap(bitmap);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (thumbnailView != null) {
            // The view may receive null here, which clears the image.
            thumbnailView.setImageBitmap(thumbnailBitmap);
        }
    }

    /**
     * On post execute callback
     * @param message Message containing results about the background task
     */
    @Override
    public void onPostExecute(Message message) {
        // Entry point for background media results.
        handleMessage(message);
    }

    /**
     * Handles message processing of background task
     * @param message Message containing results about the background task
     */
    private void handleMessage(Message message) {
        // Only message code 2 with non-null data is handled. arg1 picks the kind: 4 picked video,
        // 5 recorded video, 1 taken photo, 2 picked photos; any other value is ignored.
        switch (message.what) {
            case 2:
                if (message.getData() == null) {
                    break;
                }

                if (message.arg1 == 4) {
                    onVideoPicked((MediaProcessTask.MediaInfo) message.obj);
                } else if (message.arg1 == 5) {
                    onVideoTaken((MediaProcessTask.MediaInfo) message.obj);
                } else if (message.arg1 == 1) {
                    onPhotoTaken((MediaProcessTask.PhotoInfo) message.obj);
                } else if (message.arg1 == 2) {
                    onPhotosPicked((List<MediaProcessTask.PhotoInfo>) message.obj);
                }
                break;
        }
    }

    private void onVideoPicked(MediaProcessTask.MediaInfo videoInfo) {
        // Picked videos do not lock orientation, so there is nothing to unlock. As with every
        // media handler, REQUEST_FROM "FILES" targets the desktop page and any other value the
        // board root.
        if (videoInfo == null) return;

        Log.d(TAG, "onPickVideos() - succeed");
        BoardNode desktopPage = null;
        String requestFrom = getRequestFrom();
        if ("FILES".equals(requestFrom)) {
            desktopPage = MeetSessionState.getInstance().getDesktopPage();
        }
        PageUtils.createVideo2(videoInfo, getConversation(), desktopPage);
    }

    private void onVideoTaken(MediaProcessTask.MediaInfo videoInfo) {
        // Orientation is unlocked before the null check, so a capture that produced no info still
        // restores rotation.
        AndroidUtils.lockOrientation(false, getActivity());
        if (videoInfo == null) return;

        Log.d(TAG, "onTakeVideo() succeed");
        BoardNode desktopPage = null;
        String requestFrom = getRequestFrom();
        if ("FILES".equals(requestFrom)) {
            desktopPage = MeetSessionState.getInstance().getDesktopPage();
        }
        PageUtils.createVideo2(videoInfo, getConversation(), desktopPage);
    }

    private void onPhotoTaken(MediaProcessTask.PhotoInfo photoInfo) {
        // Unlocked first for the same reason as onVideoTaken.
        AndroidUtils.lockOrientation(false, getActivity());
        if (photoInfo == null) return;

        Logger.debug(TAG, "onTakePhoto() succeed");
        BoardNode desktopPage = null;
        String requestFrom = getRequestFrom();
        if ("FILES".equals(requestFrom)) {
            desktopPage = MeetSessionState.getInstance().getDesktopPage();
        }
        PageUtils.createImage2(photoInfo, getConversation(), desktopPage);
    }

    private void onPhotosPicked(List<MediaProcessTask.PhotoInfo> photos) {
        Log.d(TAG, "onPickPhotos()");
        if (photos == null) {
            Log.e(TAG, "Invalid parameters pics=" + photos);
            return;
        }

        BoardNode desktopPage = null;
        String requestFrom = getRequestFrom();
        if ("FILES".equals(requestFrom)) {
            desktopPage = MeetSessionState.getInstance().getDesktopPage();
        }

        // One photo becomes a single image page and any other count becomes an image group. An
        // empty list therefore takes the group branch.
        if (photos.size() == 1) {
            MediaProcessTask.PhotoInfo photo = photos.get(0);
            PageUtils.createImage2(photo, getConversation(), desktopPage);
        } else {
            PageUtils.createImageGroup(photos, getConversation(), desktopPage);
        }
    }

    private String getRequestFrom() {
        // Reads the REQUEST_FROM that onItemSelected merged into the arguments. It returns null
        // before any selection, which the media handlers treat as the board root.
        if (super.getArguments() == null) return null;

        return super.getArguments().getString("REQUEST_FROM");
    }

    private void updateTitle() {
        // An empty display name keeps the current title rather than blanking it.
        if (titleView != null && boardViewModel != null) {
            String boardName = BinderDisplayUtils.getBoardName(boardViewModel);
            if (!TextUtils.isEmpty(boardName)) {
                titleView.setText(boardName);
            }
        }
    }

    private void confirmLeaveBoard() {
        if (board == null) {
            return;
        }

        // The owner is asked to delete permanently, and anyone else to leave. The same deleteItem
        // call runs on confirm in both cases.
        int msgID = R.string.Do_you_want_to_leave;
        int btnId = R.string.Leave;
        if (board.isCurrentUserOwner()) {
            msgID = R.string.Do_you_want_to_delete_permanently;
            btnId = R.string.Delete;
        }
        String msgText = getString(msgID, board.getBoardName());
        MXAlertDialog.showConfirm(getActivity(), null, msgText, btnId, new MXAlertDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                // On confirm the board is removed from the binder store, and on phones the screen
                // closes if still attached. Nothing happens once the view model is gone.
                if (boardViewModel != null) {
                    int nRet = ApplicationDelegate.getClient().getBinderStore().deleteItem(board);
                    Log.d(TAG, "nRet =" + nRet);
                    if (!isDetached() && AndroidUtils.isPhone(getActivity())) {
                        getActivity().finish();
                    }
                }
            }

            @Override
            public void onCancel() {
            }
        });
    }

    private void confirmLeaveChat() {
        if (board == null) {
            return;
        }

        String msgText;
        int btnId;
        // Same flow as confirmLeaveBoard, with the chat wording.
        if (board.isCurrentUserOwner()) {
            msgText = ApplicationDelegate.getString(R.string.This_chat_will_be_ended_and_the_history_will_be_permanently_deleted_for_all_members_Do_you_want_to_continue);
            btnId = R.string.Delete;
        } else {
            msgText = ApplicationDelegate.getString(R.string.Do_you_want_to_leave_chat);
            btnId = R.string.Leave;
        }
        MXAlertDialog.showConfirm(getActivity(), null, msgText, btnId, new MXAlertDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                if (boardViewModel != null) {
                    int nRet = ApplicationDelegate.getClient().getBinderStore().deleteItem(board);
                    Log.d(TAG, "nRet =" + nRet);
                    if (!isDetached() && AndroidUtils.isPhone(getActivity())) {
                        getActivity().finish();
                    }
                }
            }

            @Override
            public void onCancel() {
            }
        });
    }

    private boolean importFiles(List<String> files, BoardNode desktopPage) {
        // Each path is queued with a fresh random UUID. A warning is shown when the batch exceeds
        // the size limit in FileUtils. Unless a drain is already running, the queue is emptied in
        // order through importFile. The result is always true.
        if (pendingImports == null) {
            pendingImports = new LinkedList<>();
        }

        for (int i = 0; i < files.size(); i++) {
            Pair pair = new Pair<String, String>(files.get(i), UUID.randomUUID().toString());
            pendingImports.offer(pair);
        }

        if (FileUtils.exceedsLimit(files)) {
            MXAlertDialog.showSimpleMessage(getActivity(), getString(R.string.Importing_is_in_progress_Large_files_or_slow_network_connection_may_cause_longer_time_to_complete_this_operation), null);
        }

        if (!importing) {
            importing = true;
            while (!pendingImports.isEmpty()) {
                Pair pair = pendingImports.poll();
                if (pair != null) {
                    importFile(pair, desktopPage);
                }
            }
            importing = false;
        }

        return true;
    }

    private void importFile(Pair<String, String> pair, BoardNode desktopPage) {
        // Uploads the path into the board currently in MeetSessionState, with a null parent and
        // size 0.
        if (boardViewModel == null || pair == null) {
            return;
        }

        BoardItem3 board = MeetSessionState.getInstance().getBoard();
        if (board != null) {
            getConversation().uploadFile(pair.first, null, 0L, board);
        }
    }

    private String getBoardIdArg() {
        // Null without arguments, which leaves boardId unset.
        if (getArguments() == null) return null;

        return getArguments().getString("boardID");
    }

    private int getViewIndexArg() {
        // Defaults to 0, the chat tab.
        if (getArguments() == null) return 0;

        return getArguments().getInt("viewIndex", 0);
    }

    /**
     * Serves fixed, pre-inflated container views by position. destroyItem is empty and
     * isViewFromObject is an identity test, so pages are kept, never recreated.
     */
    private class ConversationPagerAdapter extends PagerAdapter {

        private List<View> pageViews;

        public ConversationPagerAdapter(List<View> views) {
            // Keeps the caller's list, so removeView changes the same list onViewCreated built.
            pageViews = views;
        }

        public void removeView(View view) {
            // Removes the view by identity and notifies the pager so its page count drops.
            if (pageViews == null || pageViews.isEmpty() || view == null) {
                return;
            }
            pageViews.remove(view);
            notifyDataSetChanged();
        }

        public View getView(int position) {
            // Null when there are no pages.
            if (pageViews == null || pageViews.isEmpty()) {
                return null;
            }
            return pageViews.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return pageViews.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    @Override
    public void onMessageRemoved(BoardItem todo) {
        // Removal is treated as opening the item, which starts a forward as a copy.
        onTaskOpen(todo);
    }

    @Override
    public void onDismiss(com.actionsheet.widget.ActionSheetFragment actionSheet, boolean isCancel) {

    }

    @Override
    public void onOtherButtonClick(com.actionsheet.widget.ActionSheetFragment actionSheet, int index) {
        onMoreOptionSelected(index);
    }

    private void onMoreOptionSelected(int pos) {
        // Action-sheet position 1 opens settings and 0 runs refresh, which starts the invite flow;
        // other positions do nothing.
        if (pos == 1) {
            openBoardSettings();
        } else if (pos == 0) {
            refresh();
        }
    }

    private void openBoardSettings() {
        // Template boards open the members screen, other boards the details screen, both keyed by
        // board_id.
        if (board != null) {
            Bundle bundle = new Bundle();
            bundle.putString("board_id", board.getBoardKey());
            if (board.isTemplate()) {
                AppUtils.startStackActivity(getActivity(), MXStackActivity.class,
                        ConversationMembersFragment.class.getName(), bundle);
            } else {
                AppUtils.startStackActivity(getActivity(), MXStackActivity.class,
                        BinderDetailsFragment.class.getName(), bundle);
            }
        }
    }

    private void forwardTodo(BoardItem todo, boolean copyTo) {
        if (todo == null || boardViewModel == null) {
            return;
        }

        pendingTodo = todo;

        Bundle bundle = new Bundle();
        bundle.putString("sourceBoardId", boardViewModel.getBoardId());
        bundle.putString("invite_type", "TODO");
        bundle.putBoolean("copy_to", copyTo);
        bundle.putBoolean("show_current_binder", false);

        AppUtils.startStackActivity(getActivity(), MXStackActivity.class,
                SelectBinderForwardFragment.class.getName(), bundle);
    }

    private boolean canShowMeet() {
        // Requires a live view model and the start-meet-from-binder flag.
        if (boardViewModel == null) return false;
        return FeatureFlags.getInstance().isStartMeetFromBinder();
    }

    private boolean canShowMore() {
        // Requires a live presenter with a loaded board and the binder-options flag, so the more
        // button stays hidden until the load completes.
        if (boardViewModel == null || boardPresenter == null) return false;
        if (!boardPresenter.isBoardLoaded()) return false;
        return FeatureFlags.getInstance().isShowBinderOptions();
    }

    /**
     * Request codes are all distinct, so onActivityResult and the children can tell the results
     * apart.
     */
    private static final int REQUEST_TAKE_PHOTO = 3;
    private static final int REQUEST_PICK_PHOTO = 2;
    private static final int REQUEST_TAKE_VIDEO = 6;
    private static final int REQUEST_PICK_VIDEO = 5;
    private static final int REQUEST_CREATE_WEB_NOTE = 100;

    private static final int REQUEST_MULTI_PICK_PHOTO = 7;

    /**
     * Saved-state keys for the selected to-do's parent id and the expand flag.
     */
    private static final String BUNDLE_SELECT_TODO = "@ABSCONVERSATIONFRAGMENT_TODO@";
    private static final String BUNDLE_EXPAND = "isExpanded";

    /**
     * Notified by the tablet back button when the layout should expand or collapse.
     */
    public static interface ExpandListener {
        public void onExpand();
        public void onCollapse();
    }

    public void setExpandListener(ExpandListener listener) {
        this.expandListener = listener;
    }

    private void setBackIcon(int backIcon) {
        // Non-positive resource ids are ignored, as is a call before the view exists.
        if (backButton != null && backIcon > 0) {
            backButton.setImageResource(backIcon);
        }
    }

    public void setExpanded(boolean expand) {
        // Lets the host set the expand state and refreshes the icon; on phones only the flag
        // changes.
        expanded = expand;
        updateBackIcon();
    }

    private void updateBackIcon() {
        // Applies only on tablets. Inside MXConversationActivity the collapse icon is always
        // shown; elsewhere the icon follows expanded.
        if (AndroidUtils.isTablet(getActivity())) {
            if (getActivity() instanceof MXConversationActivity) {
                setBackIcon(R.drawable.pages_thumb_collapse);
            } else {
                if (expanded) {
                    setBackIcon(R.drawable.pages_thumb_collapse);
                } else {
                    setBackIcon(R.drawable.pages_thumb_expand);
                }
            }
        }
    }

    public int getCurrentPageIndex() {
        // Same as getPagerIndex: -1 before the view exists.
        return getPagerIndex();
    }
}
