/*
 * Shows a folder picker for one binder and confirms the user's choice. The presenter is built in
 * onCreate from the "UserBinderVO" argument. It loads subfolders and files and pushes them back
 * through setListItems. Tapping a folder row drills into it through loadFiles. The action argument
 * sets the label and tag of the bottom button; pressing it hands the binder and the fragment
 * arguments to the presenter, which posts the choice, and then closes the adaptive UI. The left
 * bar button walks up to the parent of selectedFolder, and leaves the screen only when no folder
 * is selected.
 */
package com.belrazo.binder.ui.chooser.folder;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.MvpFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.chooser.file.FilesAdapter;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.files.DecoratedFile;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.DividerItemDecoration;
import com.belrazo.common.framework.R;

import java.util.List;

import org.parceler.Parcels;

/**
 * Besides being the view for the presenter, the fragment is its own click listener for buttons,
 * list-row listener, divider policy and content delegate for the create-folder dialog.
 */
public class SelectFolderFragment extends MvpFragment<SelectFolderPresenter> implements
        SelectFolderView, SimpleBarConfigurationFactory,
        View.OnClickListener, FilesAdapter.OnFileItemClickListener, DividerItemDecoration.OnDividerListener, AlertDialogFragment.ViewDelegate {
    public static final String TAG = SelectFolderFragment.class.getName();
    /**
     * Argument key for the action string read by getActionType; the action constants below choose
     * the bottom button's label and tag.
     */
    public static final String ARG_ACTION_TYPE = "action_type";
    public static final String ACTION_MOVE_FILES = "action_move_files";
    public static final String ACTION_MOVE_PAGES = "action_move_pages";

    public static final String ACTION_COPY = "action_copy";
    public static final String ACTION_SAVE = "action_save";
    public static final String ACTION_SNAP_SCREEN = "action_snap_screen";
    public static final String ACTION_SNAP_PAGE = "action_snap_page";
    public static final String ACTION_COPY_PAGES = "action_copy_pages";
    public static final String ACTION_COPY_FEED_RESOURCE = "action_copy_feed_resource";
    /**
     * Boolean argument, read in onCreate. When true, the bar hides its left button at the top
     * level, and backing out of the top level closes the adaptive UI instead of popping the
     * fragment.
     */
    public static final String ARG_JUMP_TO_SELECT_FOLDER_FRAGMENT = "arg_jump_to_select_folder_fragment";
    private RecyclerView recyclerView;
    private SelectFolderAdapter adapter;
    private TextView emptyView;
    private Handler mHandler = new Handler();
    private Button createFolderButton;
    private Button actionButton;

    /**
     * Folder last passed to loadFiles while a presenter exists; null means the top level, and the
     * left button navigates to this folder's parent.
     */
    private BinderFolder selectedFolder = null;

    /**
     * The observer's onChanged does nothing; it is registered in onCreate and unregistered in
     * onDestroy, so the two calls stay paired.
     */
    private RecyclerView.AdapterDataObserver adapterDataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
        }
    };
    private boolean jumpToSelectFolder = false;

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isRootFragment) {
        // configure runs when the bar is set up, so it reads jumpToSelectFolder as set by onCreate
        // at that time.
        SimpleBarConfiguration config = new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionBarView) {
                actionBarView.setTitle(R.string.Select_Folder);
                actionBarView.showDefaultBackButton(R.string.Back);
                // In jump mode the top level has no back button; setLeftButtonVisible shows it
                // again once a subfolder is opened.
                if(jumpToSelectFolder)
                    actionBarView.hideLeftButton();

                actionBarView.showRightButtonAsBold(R.string.Cancel);
            }
        };
        return config;
    }

    /**
     * Passing this as the view makes getView supply the edit field, and passing it as listener
     * makes onClickPositive handle Done. Done starts disabled until the text watcher sees a
     * non-blank name.
     */
    private void showCreateFolderDialog() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setTitle(R.string.Folder_Name);
        builder.setView(this);
        builder.setPositiveButton(R.string.Done, this);
        builder.setNegativeButton(R.string.Cancel, this);
        builder.setPositiveEnable(false);

        AlertDialogFragment dialog = builder.create();
        // The tag "create_folder_dlg" must match the checks in getView and onClickPositive, which
        // dispatch on it.
        super.showDialog(dialog, "create_folder_dlg");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_select_files, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        // Setup the empty view
        emptyView = (TextView) view.findViewById(android.R.id.empty);
        emptyView.setVisibility(View.GONE); // hide by default

        // setup actions buttons
        actionButton = (Button) view.findViewById(R.id.btn_action);
        createFolderButton = (Button) view.findViewById(R.id.btn_create_new_folder);
        createFolderButton.setTextColor(OrgBranding.getInstance().getBrandingColor());
        createFolderButton.setOnClickListener(this);
        actionButton.setTextColor(OrgBranding.getInstance().getBrandingColor());
        actionButton.setOnClickListener(this);

        // Example: ACTION_COPY_PAGES gives "Copy here" with tag "action_copy_pages". A missing or
        // unknown action hides the button, so the user can only cancel.
        String actionType = getActionType();
        if (ACTION_COPY.equals(actionType) || ACTION_COPY_PAGES.equals(actionType) || ACTION_COPY_FEED_RESOURCE.equals(actionType)) {
            actionButton.setTag(actionType);
            actionButton.setText(R.string.Copy_here);
        } else if (ACTION_MOVE_FILES.equals(actionType)) {
            actionButton.setTag(ACTION_MOVE_FILES);
            actionButton.setText(R.string.Move_here);
        } else if (ACTION_MOVE_PAGES.equals(actionType)) {
            actionButton.setTag(ACTION_MOVE_PAGES);
            actionButton.setText(R.string.Move_here);
        } else if (ACTION_SAVE.equals(actionType) || ACTION_SNAP_SCREEN.equals(actionType) || ACTION_SNAP_PAGE.equals(actionType)) {
            actionButton.setTag(actionType);
            actionButton.setText(R.string.Save_here);
        } else {
            actionButton.setVisibility(View.GONE);
        }

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // The decoration consults isDividerEnabled, which returns false for every row.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), null);
        dividerItemDecoration.setOnDividerListener(this);
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter already exists because onCreate runs before onViewCreated. Rows are not
        // selectable: the folder is confirmed with the action button, not by checking a row.
        adapter.setSelectable(false);

        recyclerView.setAdapter(adapter);

        // A presenter exists only when the arguments carried a binder; without one the list stays
        // empty.
        if (mPresenter != null) {
            // Starts the binder load; the presenter shows progress and opens the first folder once
            // the binder has loaded.
            mPresenter.onViewCreate(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            jumpToSelectFolder = getArguments().getBoolean(ARG_JUMP_TO_SELECT_FOLDER_FRAGMENT, false);
            // Same parcel that getUserBinder unwraps later when the action button is pressed.
            UserBinderVO binderVO = Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
            if (binderVO != null) {
                UserBinder binder = binderVO.toUserBinder();
                // The presenter only needs the binder id, so it gets a bare BinderObject holding
                // just that id.
                BinderObject binderObj = new BinderObject();
                binderObj.setObjectId(binder.getBinderId());
                mPresenter = new SelectFolderPresenterImpl();
                mPresenter.initialize(binderObj);
            }
        }

        // The adapter is created even without a presenter, so onViewCreated can always attach it.
        adapter = new SelectFolderAdapter(this);
        adapter.registerAdapterDataObserver(adapterDataObserver);
    }

    @Override
    public void onDestroy() {
        if (adapter != null) {
            adapter.unregisterAdapterDataObserver(adapterDataObserver);
        }
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onFileCellClick(View view, int viewType, long itemId) {
        if (adapter == null) {
            return;
        }

        // Looks the item up by the viewType argument; a null result ends the click with no effect.
        DecoratedFile file = adapter.getItem(viewType);
        if (file == null) {
            return;
        }

        // Only folder rows react; file rows are shown but do nothing when tapped.
        if (file.isFolder()) {
            openFolderItem(file);
        }
        //Otherwise is a file
    }

    @Override
    public void onFileInfoClick(View view, int viewType, long itemId) {
    }

    @Override
    public void onFileCellSelected(View view, int selections, long itemId, boolean isSwipe) {
    }

    @Override
    public void onFileUploadCanceled(View view, int viewType, long itemId) {

    }

    @Override
    public void onViewModeClick(View view, int viewType, long itemId) {

    }

    @Override
    public void signFile(int position) {

    }


    @Override
    public void declineSignFile(int position) {

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Example: inside folder B under A, back loads A. Inside A, whose parent is null, back
        // loads null, which clears selectedFolder. At that level, back leaves the screen.
        if (id == R.id.btn_left_text) {
            if (selectedFolder != null){
                loadFiles(selectedFolder.getParent());
            } else if(!jumpToSelectFolder) {
                UIDevice.popFragment(getActivity());
            } else {
                UIDevice.destroyAdaptiveUI(getActivity());
            }
        }else if (id == R.id.btn_action) {
            // The presenter posts the event with the binder and arguments; the screen closes even
            // when there is no presenter.
            if(mPresenter != null)
                mPresenter.onFolderSelected(getUserBinder(), getArguments());
            UIDevice.destroyAdaptiveUI(getActivity());
        } else if (id == R.id.btn_create_new_folder) {
            showCreateFolderDialog();
        } else if (id == R.id.btn_right_text){
            // Cancel closes with RESULT_CANCELED and no result data.
            UIDevice.destroyAdaptiveUIForResult(getActivity(), Activity.RESULT_CANCELED, null);
        }
    }
    //================================================================================
    // private helper methods
    //================================================================================

    private String getActionType() {
        // Without arguments the action type is null, which hides the action button in
        // onViewCreated.
        if (getArguments() == null) {
            return null;
        }
        return getArguments().getString(ARG_ACTION_TYPE);
    }

    private UserBinder getUserBinder() {
        // Builds a fresh UserBinder from the argument on each call; returns null when the parcel
        // unwraps to null.
        UserBinderVO binderVo = Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
        if (binderVo != null) {
            return binderVo.toUserBinder();
        }
        return null;
    }

    @Override
    public void setListItems(List<BinderFolder> folders, List<BinderFile> files) {
        if (adapter != null) {
            adapter.clear();
            if (folders != null) {
                for (BinderFolder o : folders) {
                    adapter.add(o);
                }
            }
            if (files != null) {
                for (BinderFile file: files) {
                    adapter.add(file);
                }
            }

            adapter.sort();
        }
    }

    @Override
    public void loadFiles(BinderFolder folder) {
       if(mPresenter != null){
           // selectedFolder only changes when a presenter exists, so back navigation follows
           // folders the presenter actually opened.
           selectedFolder = folder;
         mPresenter.openFolder(folder);
       }
        // In jump mode the left button tracks depth: shown inside any folder, hidden when folder
        // is null.
        if(jumpToSelectFolder){
            if(folder != null){
                this.setLeftButtonVisible(true);
            }else
            {
                this.setLeftButtonVisible(false);
            }

        }

    }

    private void setLeftButtonVisible(boolean visiblity)
    {
        // Only a MXStackActivity host exposes the action bar used here; other hosts leave the
        // button as it is.
        Activity activity = getActivity();
        if(activity instanceof MXStackActivity) {
            if (visiblity)
                ((MXStackActivity) activity).getActionBarView().showLeftButton();
            else
                ((MXStackActivity) activity).getActionBarView().hideLeftButton();
        }
    }

    @Override
    public void navigateTo(BinderFolder folder) {

    }

    private void openFolderItem(DecoratedFile file) {
        if (file != null) {
            // The source is cast to BinderFolder; onFileCellClick only calls this after isFolder()
            // returned true.
            BinderFolder folder = (BinderFolder) file.getSource();
            loadFiles(folder);
        }
    }

    @Override
    public View getView(final AlertDialogFragment dialog) {
        // Dialogs are told apart by tag; any other tag gets no custom view.
        String tag = ((DialogFragment) dialog).getTag();
        if ("create_folder_dlg".equals(tag)) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_with_edit, null);
            EditText editText = (EditText) view.findViewById(R.id.editText);
            editText.setHint(R.string.Enter_Folder_Name);
            editText.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Whitespace-only input keeps Done disabled: "   " trims to length 0.
                    if (s != null && s.toString().trim().length() > 0) {
                        dialog.setPositiveEnable(true);
                    } else {
                        dialog.setPositiveEnable(false);
                    }
                }

                public void afterTextChanged(Editable s) {
                }
            });
            return view;
        }
        return null;
    }

    @Override
    public void onClickPositive(AlertDialogFragment dialog) {
        String tag = ((DialogFragment) dialog).getTag();
        if ("create_folder_dlg".equals(tag)) {
            Dialog dlg = dialog.getDialog();
            EditText editText = (EditText) dlg.findViewById(R.id.editText);
            // The name is passed untrimmed. The watcher already required non-blank text, and
            // isEmpty still guards against an empty field.
            String folderName = editText.getText().toString();
            if (!TextUtils.isEmpty(folderName)) {
                if(mPresenter != null)
                   mPresenter.createFolder(folderName);
            }
            // The keyboard is hidden whether or not a folder was requested.
            UIDevice.hideSoftKeyboard(getActivity(), editText);
        }
    }

    @Override
    public void notifyFolderItemsAdded(List<BinderFolder> folders) {
        // Called with folders already filtered to the current folder. Null entries are skipped,
        // and the list is re-sorted after each addition so it stays ordered.
        if (folders == null || adapter == null) {
            return;
        }
        for(BinderFolder folder: folders){
            if(folder != null) {
                adapter.add(folder);
                adapter.sort();
            }

        }
    }

    @Override
    public void notifyFolderChanged(BinderFolder oldFolder, BinderFolder newFolder) {

    }

    @Override
    public boolean isDividerEnabled(RecyclerView recyclerView, int viewHolderLayout, long itemId) {
        // No row gets a divider, whatever its layout or id.
        return false;

    }

}
