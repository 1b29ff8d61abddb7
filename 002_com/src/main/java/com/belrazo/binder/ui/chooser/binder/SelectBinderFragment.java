/*
 * Lists the user's binders so one can be picked, then opens a folder, page or file chooser for the
 * picked binder according to flags in the fragment arguments. onCreate builds the row adapter and
 * the presenter, onViewCreated wires search and scroll handling and attaches the view to the
 * presenter, and onActivityCreated asks the presenter to load binders, which come back through
 * setListItems to be filtered and shown. A tapped row, a single-binder auto-pick or a newly
 * created binder all end in onBoardSelected. That method copies the incoming arguments forward, so
 * flags set by the caller travel to the next chooser.
 */
package com.belrazo.binder.ui.chooser.binder;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MvpListFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.chooser.file.SelectFilesFragment;
import com.belrazo.binder.ui.chooser.file.SelectPageFragment;
import com.belrazo.binder.ui.chooser.folder.SelectFolderFragment;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.ImageRecycler;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.BinderCoverContainer;
import com.belrazo.binder.ui.widget.ClearableEditText;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.common.ToolKit;
import com.belrazo.sdk.common.impl.UserBinderUtils;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.parceler.Parcels;

public class SelectBinderFragment extends MvpListFragment<SelectBinderPresenter> implements View.OnClickListener, View.OnFocusChangeListener, SimpleBarConfigurationFactory, SelectBinderView {
    public static final String TAG = "select_binder_fragment";
    /**
     * The helpers below read these flags; a missing ARG_ONLY_SHOW_FOLDERS, ARG_SHOW_PAGES,
     * ARG_SHOW_FILES or ARG_SHOW_BINDER_DIRECTLY reads as false, while a missing
     * ARG_SHOW_CURRENT_BINDER reads as true.
     */
    public static final String ARG_ONLY_SHOW_FOLDERS = "only_show_folders";
    public static final String ARG_SHOW_PAGES = "show_pages";
    public static final String ARG_SHOW_FILES = "show_files";
    public static final String ARG_SHOW_CREATE_BINDER = "show_create_binder";
    public static final String ARG_SHOW_CURRENT_BINDER = "show_current_binder";
    public static final String ARG_SHOW_BINDER_DIRECTLY = "show_binder_directly";

    private ClearableEditText searchField;
    protected BindersAdapter mTopicListAdapter;
    /**
     * Read from the "sourceBoardId" argument; handed to the adapter, and used by setListItems to
     * drop that binder when hasCurrentBinder is false.
     */
    private String sourceBoardId = null;
    /**
     * Unwrapped from the "UserBinderVO" argument; its name prefills the create-binder dialog.
     */
    private UserBinder currentBinder = null;
    /**
     * Set in onCreate; reloadData and onClickPositive still check it for null before use.
     */
    protected SelectBinderPresenter mPresenter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sourceBoardId = getSourceBoardId();
        currentBinder = getUserBinderFromArgs();
        // newView inflates a row and caches its child views in a ViewHolder stored as the view
        // tag; bindView reads that tag back, so every row must come from newView.
        mTopicListAdapter = new BindersAdapter(getActivity()) {

            protected void bindView(View convertView, Context context, int position) {
                UserBinder binder = super.getItem(position);

                if (binder == null) {
                    return;
                }

                ViewHolder holder = (ViewHolder) convertView.getTag();

                // update title
                String title = BinderUtil.getDisplayTitle(binder);
                // TextUtils.isEmpty is also true for null, so a null title is shown as an empty
                // string.
                if (TextUtils.isEmpty(title)) {
                    title = "";
                }
                holder.text.setText(title);
                // Binders that canWrite rejects are drawn in the muted colour.
                holder.text.setTextColor(ApplicationDelegate.getColor(canWrite(binder) ? android.R.color.black : R.color.mxCommon5));

                // update cover
                holder.cover.showCover(binder);

                // update accessory
                holder.accessory.setVisibility(isCellAccessoryVisible(binder) ? View.VISIBLE : View.GONE);
            }

            protected View newView(Context context, int position, ViewGroup parent, int itemLayoutResourceId) {
                View convertView = LayoutInflater.from(context).inflate(R.layout.item_select_binder, null);

                ViewHolder holder = new ViewHolder();
                holder.cover = (BinderCoverContainer) convertView.findViewById(R.id.layout_cover);
                holder.text = (TextView) convertView.findViewById(R.id.title);
                holder.accessory = (ImageView) convertView.findViewById(R.id.accessory);

                // update cached holder
                convertView.setTag(holder);

                // Registers the row with ImageRecycler; onDestroy later passes the adapter to
                // recycleAdapterView.
                ImageRecycler.addAdapterView(this, convertView);
                return convertView;
            }
        };
        // The adapter gets the source binder's id, which is null when no arguments were given.
        mTopicListAdapter.setCurrentBinderId(sourceBoardId);

        super.setListAdapter(mTopicListAdapter);

        mPresenter = new SelectBinderPresenterImpl();
        // The presenter is initialized here, but it only receives this view in onViewCreated, so
        // it has no view to call back until then.
        mPresenter.initialize(null);
    }

    /**
     * onBoardSelected gates on this too, so an override changes both which rows show the accessory
     * and which rows can be opened.
     */
    protected boolean isCellAccessoryVisible(UserBinder binder) {
        return canWrite(binder);
    }

    protected boolean canWrite(UserBinder binder) {

        // An access type of 200 or above counts as writable; a null binder never does. A binder
        // with access type 100 is greyed in bindView, dropped in setListItems and ignored by
        // onBoardSelected.
        return (binder != null && binder.getAccessType() >= 200);
    }

    public void onDestroy() {
        super.onDestroy();
        // The adapter is nulled after recycling; the search and scroll listeners check for null,
        // so callbacks arriving later do nothing.
        ImageRecycler.recycleAdapterView(mTopicListAdapter);
        mTopicListAdapter = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_select_binder, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        searchField = (ClearableEditText) view.findViewById(R.id.et_search);
        searchField.setOnEventListener(new ClearableEditText.OnEventListener() {

            @Override
            public void onTextCleared() {
            }

            @Override
            public void onTextChanged(String oldText) {
                if (mTopicListAdapter != null) {
                    // The text passed in becomes the filter constraint; once it is empty the
                    // keyboard is also hidden.
                    mTopicListAdapter.setConstraint(oldText);
                    mTopicListAdapter.applyFilter();
                    if (TextUtils.isEmpty(oldText)) {
                        UIDevice.hideSoftKeyboard(getActivity(), searchField);
                    }
                }
            }
        });
        searchField.setOnFocusChangeListener(this);

        super.getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            private int lastScrollState;

            public void onScrollStateChanged(AbsListView view, int scrollState) {
                lastScrollState = scrollState;
                if (mTopicListAdapter == null) {
                    return;
                }

                // While the list moves, the adapter is flagged as scrolling; on idle the flag
                // clears and a full refresh rebinds the visible rows.
                if (lastScrollState == SCROLL_STATE_IDLE) {
                    mTopicListAdapter.setScrolling(false);
                    mTopicListAdapter.notifyDataSetChanged();
                } else {
                    mTopicListAdapter.setScrolling(true);
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // Called last, after the search and scroll listeners are in place.
        mPresenter.onViewCreate(this);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loading starts here, after onCreate and onViewCreated, so the adapter exists and the
        // presenter already holds this view when results reach setListItems.
        reloadData();
    }

    protected boolean isFilterCurrentBinder() {
        return true;
    }

    protected void reloadData() {
        if (mPresenter != null) {
            mPresenter.loadBinders();
        }
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
        // Out-of-range positions are ignored before the item lookup.
        if (position > getListAdapter().getCount()) {
            return;
        }

        AndroidUtils.hideSoftKeyboard(getActivity(), getView());

        // A null item at the position is ignored.
        UserBinder binder = (UserBinder) getListAdapter().getItem(position);
        if (binder == null) {
            return;
        }
        onBoardSelected(binder);
    }

    protected void onBoardSelected(UserBinder binder) {
        // Read-only binders are logged and not opened.
        if (!isCellAccessoryVisible(binder)) {
            Log.w(TAG, "onBoardSelected(), you're viewer!");
            return;
        }

        Bundle args = new Bundle();
        // All original arguments are carried forward so flags such as ARG_SHOW_FILES reach the
        // next chooser; any earlier "UserBinderVO" is replaced by the picked binder, wrapped with
        // Parceler.
        Bundle ori = super.getArguments();
        if (ori != null) {
            args.putAll(ori);
        }
        args.remove("UserBinderVO");
        UserBinderVO userBinderVO = new UserBinderVO();
        userBinderVO.copyFrom(binder);
        args.putParcelable("UserBinderVO", Parcels.wrap(userBinderVO));

        // The first true flag wins, in the order folders, pages, files. With show_pages and
        // show_files both true, the page chooser opens; with none true, nothing is pushed.
        if (isOnlyShowFolders()) {
            SelectFolderFragment f = new SelectFolderFragment();
            UIDevice.pushFragment(getActivity(), f, args, true, SelectFolderFragment.TAG);
        } else if (isShowPages()) {
            // Page and file choosers also get the binder id as "binder_id"; only the folder
            // chooser is pushed with a tag.
            args.putString("binder_id", binder.getBinderId());
            SelectPageFragment f = new SelectPageFragment();
            UIDevice.pushFragment(getActivity(), f, args, true);
        } else if (isShowFiles()) {
            args.putString("binder_id", binder.getBinderId());
            SelectFilesFragment f = new SelectFilesFragment();
            UIDevice.pushFragment(getActivity(), f, args, true);
        }
    }

    public void onClick(View v) {
        int id = v.getId();
        // The right bar button closes the adaptive UI.
        if (id == R.id.btn_right_text) {
            destroyAdaptiveUi();
        }
    }

    @Override
    public View getView(AlertDialogFragment dialog) {
        String tag = dialog.getTag();
        if ("create_binder_dlg".equals(tag)) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_with_edit, null);
            final EditText etBinderName = (EditText) view.findViewById(R.id.editText);
            if (currentBinder != null) {
                String text = getString(R.string._s_Copy, currentBinder.getName());
                etBinderName.setText(text);
                etBinderName.setSelection(0, text.length());
            }
            return view;
        }

        return null;
    }

    @Override
    public void onClickPositive(AlertDialogFragment dialog) {
        String tag = dialog.getTag();
        if ("create_binder_dlg".equals(tag)) {
            EditText etBinderName = (EditText) dialog.getDialog().findViewById(R.id.editText);
            String binderName = etBinderName.getText().toString();
            if (!TextUtils.isEmpty(binderName)) {
                if (mPresenter != null) {
                    mPresenter.createBinder(binderName);
                }
            }
            UIDevice.hideSoftKeyboard(getActivity(), etBinderName);
        }
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isRootView) {
        // Title is Select Binder, no left button, and the right button is labelled Cancel.
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView abv) {
                abv.setTitle(R.string.Select_Binder);
                abv.hideLeftButton();
                abv.showRightButtonAsNormal(R.string.Cancel);
            }
        };
    }

    /**
     * Losing focus hides the keyboard.
     */
    public void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
            AndroidUtils.hideSoftKeyboard(getActivity(), view);
        }
    }

    private String getSourceBoardId() {
        if (getArguments() == null) {
            return null;
        }
        return getArguments().getString("sourceBoardId");
    }

    protected boolean hasCurrentBinder() {
        // A disabled feature flag wins over the arguments; with the flag on, no arguments means
        // true, otherwise ARG_SHOW_CURRENT_BINDER decides, defaulting to true.
        if (!Flaggr.getInstance().isEnabled(R.bool.enable_current_on_binder_select)) {
            return false;
        }

        if (super.getArguments() == null) {
            return true;
        }

        return super.getArguments().getBoolean(ARG_SHOW_CURRENT_BINDER, true);
    }

    private boolean isShowFiles() {
        // No argument bundle at all means true, but a bundle without the key means false.
        if (super.getArguments() == null) {
            return true;
        }

        return super.getArguments().getBoolean(ARG_SHOW_FILES, false);
    }

    private boolean isShowPages() {
        if (super.getArguments() == null) {
            return false;
        }
        return super.getArguments().getBoolean(ARG_SHOW_PAGES, false);
    }

    private boolean isShowBinderDirectly() {
        if (super.getArguments() == null) {
            return false;
        }
        return super.getArguments().getBoolean(ARG_SHOW_BINDER_DIRECTLY, false);
    }

    private int getActionId() {
        if (super.getArguments() == null) {
            return 0;
        }
        // Both a missing bundle and a missing key give 0.
        return super.getArguments().getInt("action_id");
    }

    private ToolKit.ChatsFilter getChatsFilter() {
        return ToolKit.getSelectChatsFilter();
    }

    @Override
    public void setListItems(Collection<UserBinder> binders) {
        // With exactly one binder and ARG_SHOW_BINDER_DIRECTLY set, that binder is opened at once.
        // The size check runs before any filtering below, and the list is still filled afterwards.
        if (binders != null && binders.size() == 1 && isShowBinderDirectly()) {
            for (Iterator<UserBinder> it = binders.iterator(); it.hasNext(); ) {
                UserBinder binder = it.next();
                onBoardSelected(binder);
            }
        }
        mTopicListAdapter.clear();
        // Removal edits the passed collection in place, so it must support Iterator.remove. Only
        // the first binder whose id equals sourceBoardId is dropped, and nothing is dropped when
        // sourceBoardId is empty.
        if (!hasCurrentBinder() && binders != null) {
            // drop the first binder matching the source binder
            for (Iterator<UserBinder> it = binders.iterator(); it.hasNext(); ) {
                UserBinder binder = it.next();
                if (!TextUtils.isEmpty(sourceBoardId) && TextUtils.equals(binder.getBinderId(), sourceBoardId)) {
                    it.remove();
                    break;
                }
            }
        }
        // filter binder which is not writeable
        if (binders != null && binders.size() > 0) {
            // Writability filtering also edits the collection in place.
            for (Iterator<UserBinder> it = binders.iterator(); it.hasNext(); ) {
                UserBinder binder = it.next();
                if (!canWrite(binder)) {
                    it.remove();
                }
            }
        }
        ToolKit.ChatsFilter chatsFilter = getChatsFilter();
        if (chatsFilter != null && binders != null) {
            Bundle data = null;
            int actionId = getActionId();
            // For action ids 180 and 115 the filter gets a bundle with "copy_todo" set to true;
            // other ids pass null.
            if (actionId == 180 || actionId == 115) {
                data = new Bundle();
                data.putBoolean("copy_todo", true);
            }
            // A copy is converted to chats and filtered; if the filter returns null, the binders
            // from the steps above are kept.
            List<Chat> filteredChats = chatsFilter.filter(UserBinderUtils.convertUserBinders2Chats(new ArrayList<>(binders)), data);
            if (filteredChats != null) {
                binders = UserBinderUtils.convertChats2UserBinders(filteredChats);
            }
        }
        if (binders != null) {
            mTopicListAdapter.addAll(binders);
        }
        // Sorting runs after every add, and the refresh follows it so the list shows the final
        // order.
        mTopicListAdapter.sort();
        mTopicListAdapter.notifyDataSetChanged();
    }

    private void destroyAdaptiveUi() {
        UIDevice.destroyAdaptiveUI(getActivity());
    }

    private boolean isOnlyShowFolders() {
        if (super.getArguments() == null) {
            return false;
        }

        return super.getArguments().getBoolean(ARG_ONLY_SHOW_FOLDERS);
    }

    private UserBinder getUserBinderFromArgs() {
        if (getArguments() == null) {
            return null;
        }
        // Parcels.unwrap turns the wrapped parcelable back into the value object; a null result
        // leaves currentBinder null.
        UserBinderVO binderVO = Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"));
        if (binderVO != null) {
            return binderVO.toUserBinder();
        }
        return null;
    }

    @Override
    public void onNewBinderCreateSuccess(UserBinder binder) {
        // A new binder is opened at once through the normal selection path, and the list is
        // reloaded so it appears there too.
        onBoardSelected(binder);
        reloadData();
    }

    @Override
    public void onNewBinderCreateFailed(int errorCode, String errorMsg) {
    }
}
