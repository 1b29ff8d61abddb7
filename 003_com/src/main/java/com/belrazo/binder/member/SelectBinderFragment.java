/*
 * Shows a searchable list of boards (binders) to choose from and hands the chosen one to a folder,
 * page or file picker, which is pushed as the next fragment. onCreate builds the row adapter and
 * registers on the event bus, and onViewCreated wires up search, scrolling and the two header
 * rows. onActivityCreated schedules loadBinders 500 ms later to fill the list from
 * UserContactModel. The header rows open the current target board or create a new one through
 * BinderStore; its success callback opens the new board and reloads the list. Argument flags
 * decide which rows show and which picker follows, and Cancel or bus codes 13 and 14 reset the
 * selection singletons and finish the activity.
 */
package com.belrazo.binder.member;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.EventBus;
import com.belrazo.binder.R;
import com.belrazo.binder.board.BinderStore;
import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.EmptyMeetListener;
import com.belrazo.binder.board.UserContactModel;
import com.belrazo.binder.board.UserProfile;
import com.belrazo.binder.browser.BoardActionManager;
import com.belrazo.binder.browser.BoardSelection;
import com.belrazo.binder.browser.FileBrowserState;
import com.belrazo.binder.browser.SelectFilesFragment;
import com.belrazo.binder.browser.SelectFolderFragment;
import com.belrazo.binder.browser.SelectPageFragment;
import com.belrazo.binder.browser2.ActionBarConfig;
import com.belrazo.binder.browser2.ActionBarProvider;
import com.belrazo.binder.browser2.BaseListFragment;
import com.belrazo.binder.event.PairEvent;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.BinderDisplayUtils;
import com.belrazo.binder.util.ImageLoader;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.ClearableEditText;
import com.belrazo.binder.widget.ProgressHud;
import com.belrazo.binder.widget.RoundedImageView;

import java.net.URI;
import java.util.List;

public class SelectBinderFragment extends BaseListFragment implements View.OnClickListener, View.OnFocusChangeListener, ActionBarProvider {
    private static final String LOG_TAG = SelectBinderFragment.class.getSimpleName();

    private ClearableEditText searchEditText;
    /**
     * Created in onCreate and set to null in onDestroy, so callbacks that may run later (search,
     * scroll, delayed load) check it for null first.
     */
    protected MemberListAdapter adapter;
    private ProgressBar progressBar;
    /**
     * Read once in onCreate from the "sourceBoardId" argument (null without arguments) and passed
     * to getSelectableUsers.
     */
    private String sourceBoardId;
    protected LinearLayout customLayout;
    private boolean showOthers;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sourceBoardId = getSourceBoardId();
        adapter = new MemberListAdapter(getActivity()) {
            @Override
            protected void bindView(View view, Context context, int position) {
                // Positions without an item leave the row as it is.
                BoardItem3 byItem = super.getItem(position);
                if (byItem == null) {
                    return;
                }

                MemberViewHolder holder = (MemberViewHolder) view.getTag();
                String name = BinderDisplayUtils.getBoardItemName(byItem);
                holder.name.setText(TextUtils.isEmpty(name) ? "" : name);
                holder.indicator.setImageResource(R.drawable.accessory_disclosure);

                String url = byItem.getThumbnailUrl();
                // Template boards get a 25 dp corner radius and a user avatar; other boards get a
                // team thumbnail that also reflects the archived flag.
                if (byItem.isTemplate()) {
                    holder.avatar.setCornerRadius(AppUtils.dpToPx(ApplicationDelegate.getContext(), 25));
                    // While isShowSections is true, which the scroll listener sets during
                    // scrolling, a null URL is passed instead of the real one; the idle state
                    // rebinds the rows with real images.
                    if (!super.isShowSections()) {
                        // Use the first other member's profile image as the avatar
                        List<UserProfile> users = byItem.getMembers();
                        for (UserProfile member : users) {
                            if (member == null || member.isSelf()) {
                                continue;
                            }
                            URI profile = member.getProfileImage2xUri();
                            if (profile != null) {
                                // Only the path part of the first non-self member's image URI is
                                // used; when no such member has one, the board's own thumbnail URL
                                // stays in place.
                                url = profile.getPath();
                                break;
                            }
                        }
                        ImageLoader.loadUserAvatar(holder.avatar, url);
                    } else {
                        ImageLoader.loadUserAvatar(holder.avatar, null);
                    }
                } else {
                    if (!super.isShowSections()) {
                        ImageLoader.loadTeamThumbnail(holder.avatar, url, byItem.isArchived());
                    } else {
                        ImageLoader.loadTeamThumbnail(holder.avatar, null, byItem.isArchived());
                    }
                }
            }

            @Override
            protected View newView(Context context, int position, ViewGroup parent, int viewType) {
                // Inflated without a parent; the holder stored as the tag is what bindView reads
                // back. Rows get a hidden status line, a 60 dp minimum height and a 48 dp square
                // avatar.
                View view = LayoutInflater.from(context).inflate(R.layout.table_cell_v2, null);

                MemberViewHolder holder = new MemberViewHolder();
                holder.avatar = (RoundedImageView) view.findViewById(R.id.image);
                holder.name = (TextView) view.findViewById(R.id.title);
                holder.status = (TextView) view.findViewById(R.id.subtitle2);
                holder.status.setVisibility(View.GONE);
                holder.name.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                holder.name.setTextColor(context.getResources().getColor(R.color.uitableview_text_color_selector));
                view.setMinimumHeight(AppUtils.dpToPx(context, 60));

                holder.indicator = (ImageView) view.findViewById(R.id.accessory);
                // shouldShowAccessory is a hook, so subclasses can hide the disclosure arrow on
                // every row.
                holder.indicator.setVisibility(shouldShowAccessory() ? View.VISIBLE : View.GONE);

                int avatarSize = AppUtils.dpToPx(ApplicationDelegate.getContext(), 48);
                holder.avatar.setLayoutParams(new RelativeLayout.LayoutParams(avatarSize, avatarSize));

                view.setTag(holder);
                // Registering each row against the adapter lets onDestroy release all of them
                // through releaseViews(adapter).
                ViewRecycler.registerView(this, view);
                return view;
            }

        };

        super.setListAdapter(adapter);

        EventBus.getInstance().register(this);
    }

    protected boolean shouldShowAccessory() {
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        EventBus.getInstance().unregister(this);

        // Must run before adapter is nulled, because the adapter is the key the rows were
        // registered under.
        ViewRecycler.releaseViews(adapter);

        adapter = null;
    }

    @Subscribe
    public void onBoardViewEvent(PairEvent event) {
        switch (event.getCode()) {
            // Codes 13 and 14 both end the selection; other codes are ignored.
            case 13:
            case 14:
                finishSelection();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_select_binder, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView tv = (TextView) view.findViewById(R.id.label_topic);
        if (isOtherBinders()) {
            tv.setText(R.string.Other_Binders);
        } else {
            tv.setText(R.string.All_Binders);
        }

        searchEditText = (ClearableEditText) view.findViewById(R.id.et_search);
        searchEditText.setOnEventListener(new ClearableEditText.OnEventListener() {
            @Override
            public void onTextCleared() {
            }

            @Override
            public void onTextChanged(String str) {
                if (adapter != null) {
                    adapter.setConstraint(str);
                    adapter.applyFilter();

                    if (TextUtils.isEmpty(str)) {
                        AppUtils.hideSoftKeyboard(getActivity(), searchEditText);
                    }
                }
            }
        });

        searchEditText.setOnFocusChangeListener(this);

        customLayout = (LinearLayout) view.findViewById(R.id.custom);

        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            private int scrollState;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.scrollState = scrollState;

                if (adapter == null) {
                    return;
                }

                // Idle turns sections off and calls notifyDataSetChanged, so the visible rows
                // rebind with real images; fling and touch scroll only turn sections on, with no
                // refresh.
                if (this.scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    adapter.setShowSections(false);
                    adapter.notifyDataSetChanged();
                } else {
                    adapter.setShowSections(true);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        progressBar = (ProgressBar) view.findViewById(R.id.progress_load);
        // Stays visible until loadBinders runs.
        progressBar.setVisibility(View.VISIBLE);

        View row_create_binder = view.findViewById(R.id.row_create_binder);
        row_create_binder.setOnClickListener(this);

        View row_current_binder = view.findViewById(R.id.row_current_binder);
        row_current_binder.setOnClickListener(this);

        // Both flags true shows both rows; only one true hides the other row; both false hides the
        // whole custom block. Example: show_create_binder false and show_current_binder true hides
        // only the create row.
        if (isShowCreateBinder() || isShowCurrentBinder()) {
            if (!isShowCreateBinder()) {
                row_create_binder.setVisibility(View.GONE);
            } else if (!isShowCurrentBinder()) {
                row_current_binder.setVisibility(View.GONE);
            }
        } else {
            customLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The Handler posts to the thread that creates it, so loadBinders runs there 500 ms later;
        // loadBinders itself returns early if the fragment is detached by then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadBinders();
            }
        }, 500L);
    }

    protected boolean isOtherBinders() {
        return true;
    }

    protected void loadBinders() {
        if (isDetached()) {
            return;
        }

        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        List<BoardItem3> binders = UserContactModel.getInstance().getSelectableUsers(showOthers, isOtherBinders(), sourceBoardId);
        if (adapter != null) {
            // Change notification is switched off while the list is cleared, refilled and sorted
            // by date, and one notifyDataSetChanged follows.
            adapter.setNotifyOnChange(false);
            adapter.clear();
            adapter.addAll(binders);
            adapter.sortByDate();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (position > getListAdapter().getCount()) {
            return;
        }

        AndroidUtils.hideKeyboard(getActivity(), getView());

        // The item is cast to BoardItem3; a null item ends the click after the keyboard has been
        // hidden.
        BoardItem3 byItem = (BoardItem3) getListAdapter().getItem(position);
        if (byItem == null) {
            return;
        }

        openBinder(byItem);
    }

    protected void openBinder(BoardItem3 byItem) {
        // The current board controller is captured before the chosen board is stored, and is then
        // handed on as the file creator, binder or page loader.
        BoardBase binder = BoardActionManager.getInstance().getBoardController();

        Bundle args = new Bundle();
        if (getArguments() != null) {
            args.putAll(getArguments());
        }
        // Flags are tested in order (folders, then pages, then files), and the first true one
        // decides; e.g. only_show_folders and show_pages both true opens the folder picker. When
        // none is true, nothing is pushed.
        if (isOnlyShowFolders()) {
            BoardActionManager.getInstance().setBoard(byItem);
            BoardActionManager.getInstance().setFileCreator(binder);

            SelectFolderFragment fragment = new SelectFolderFragment();
            AppUtils.pushFragment(getActivity(), fragment, args, true);

        } else if (isShowPages()) {
            BoardSelection.getInstance().setBoard(byItem);
            BoardSelection.getInstance().setBinder(binder);

            SelectPageFragment fragment = new SelectPageFragment();
            AppUtils.pushFragment(getActivity(), fragment, args, true);

        } else if (isShowFiles()) {
            FileBrowserState.getInstance().setFolder(byItem);

            FileBrowserState.getInstance().setPageLoader(binder);

            SelectFilesFragment fragment = new SelectFilesFragment();
            AppUtils.pushFragment(getActivity(), fragment, args, true);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_right_text) {
            finishSelection();
        } else if (id == R.id.row_current_binder) {
            openCurrentBinder(v);
        } else if (id == R.id.row_create_binder) {
            showCreateBinderDialog(v);
        }
    }

    private void showCreateBinderDialog(View v) {
        LayoutInflater factory = getActivity().getLayoutInflater();
        final View dialogView = factory.inflate(R.layout.dialog_with_edit, null);
        final EditText editText = (EditText) dialogView.findViewById(R.id.editText);
        // The default name is the current board name in the _s_Copy format; selecting all of it
        // lets typing replace it.
        String name = getString(R.string._s_Copy, BoardActionManager.getInstance().getBoardName());
        editText.setText(name);
        editText.setSelection(0, name.length());

        MXAlertDialog.showCustomView(getActivity(), getString(R.string.Binder_Name),
                dialogView, R.string.Done, new MXAlertDialog.ViewCallback() {

                    @Override
                    public void onConfirm() {
                        AppUtils.hideSoftKeyboard(getActivity(), editText);
                        String name = editText.getText().toString();
                        createBinder(name);
                    }

                    @Override
                    public void onCancel() {
                        AppUtils.hideSoftKeyboard(getActivity(), editText);
                    }
                });
    }

    private void createBinder(final String name) {
        // An empty name returns before the HUD is shown or the store is touched.
        if (TextUtils.isEmpty(name)) {
            return;
        }

        ProgressHud.showEmpty(getActivity());

        final BinderStore store = ApplicationDelegate.getClient().getBinderStore();
        // The listener is set before createBoard is called. Each outcome dismisses the HUD and
        // releases the store exactly once.
        store.setListener(new EmptyMeetListener() {
            @Override
            public void onBoardCreated(BoardItem3 binder) {
                ProgressHud.dismiss2();

                // On success the new board goes through the same openBinder flags as a tapped row
                // before the list reloads.
                openBinder(binder);

                loadBinders();

                store.cleanup();
            }

            @Override
            public void onBoardListFailed(int errCode, String errMessage) {
                Logger.error(LOG_TAG, "onBoardCreatedFailed(), errorCode = " + errCode + ", message = " + errMessage);
                ProgressHud.dismiss2();
                store.cleanup();
            }
        });

        store.createBoard(name);
    }

    private void openCurrentBinder(View v) {
        BoardItem3 targetBinder = BoardActionManager.getInstance().getTargetBoard();
        // Nothing happens when no target board is set.
        if (targetBinder != null) {
            openBinder(targetBinder);
        }
    }

    private void finishSelection() {
        // Both selection singletons are reset before the activity finishes, so their state does
        // not carry into the next selection.
        BoardActionManager.getInstance().reset();
        FileBrowserState.getInstance().reset();
        AppUtils.finishActivity(getActivity());
    }

    @Override
    public ActionBarConfig getActionBarConfig(boolean createIfNeeded) {
        return new ActionBarConfig() {

            @Override
            public void configure(ActionBarView actionBar) {
                actionBar.setTitle(R.string.Select_binder);

                actionBar.hideLeftButton();
                // The right button is the btn_right_text view, which onClick maps to
                // finishSelection.
                actionBar.showRightButtonAsNormal(R.string.Cancel);
            }
        };
    }


    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            // Losing focus, for example when a row is tapped, hides the keyboard.
            AndroidUtils.hideKeyboard(getActivity(), v);
        }
    }

    private String getSourceBoardId() {
        return getArguments() == null ? null : getArguments().getString("sourceBoardId");
    }

    private boolean isOnlyShowFolders() {
        return getArguments() == null ? false : getArguments().getBoolean("only_show_folders");
    }

    private boolean isShowCreateBinder() {
        return getArguments() == null ? true : getArguments().getBoolean("show_create_binder", true);
    }

    private boolean isShowCurrentBinder() {
        return getArguments() == null ? true : getArguments().getBoolean("show_current_binder", true);
    }

    private boolean isShowFiles() {
        // With no arguments at all this defaults to true, so the file picker follows; with
        // arguments that lack "show_files" it is false.
        return getArguments() == null ? true : getArguments().getBoolean("show_files", false);
    }

    private boolean isShowPages() {
        return getArguments() == null ? false : getArguments().getBoolean("show_pages", false);
    }

}
