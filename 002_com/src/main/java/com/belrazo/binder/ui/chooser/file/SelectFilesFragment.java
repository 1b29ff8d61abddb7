/*
 * Screen for picking files inside one binder. It reads the binder id, an optional page-type
 * whitelist and the selection flags from its arguments, builds the presenter, and wires a
 * RecyclerView to SelectFilesAdapter. The presenter pushes each folder's contents back through
 * setListItems. Tapping a folder calls loadFiles, which records currentFolder and asks the
 * presenter to open it; Back then walks up through getParent. Checking rows updates the adapter's
 * selection and shows or hides the "Select" button. Pressing that button hands the picked files
 * and the arguments to the presenter and closes the screen.
 */
package com.belrazo.binder.ui.chooser.file;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MXActivity;
import com.belrazo.binder.ui.base.MvpFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.files.DecoratedFile;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.DividerItemDecoration;
import com.belrazo.common.framework.R;

import java.util.ArrayList;
import java.util.List;

public class SelectFilesFragment extends MvpFragment<SelectFilesPresenter> implements SimpleBarConfigurationFactory, View.OnClickListener, FilesAdapter.OnFileItemClickListener, DividerItemDecoration.OnDividerListener, MXActivity.IBackPressedListener, SelectFilesView {
    public static final String ARG_PAGE_TYPE_WHITE_LIST = "page_type_white_list";
    private RecyclerView recyclerView;
    private SelectFilesAdapter adapter;
    private ActionBarView actionBar;
    private BinderFolder currentFolder = null;
    private RequestBuilder<Drawable> imageRequest;
    private BinderObject binder;
    private ArrayList<Integer> pageTypeWhiteList; // Only files whose first page type is in this list are shown
    /**
     * Set when the action bar is configured. At the root level it decides whether the left button
     * reads Cancel or Back.
     */
    private boolean canCancel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments must not be null here. Without a binder id, binder stays null and loadFiles
        // returns early, so folder navigation does nothing.
        String binderId = getArguments().getString("binder_id", null);
        pageTypeWhiteList = getArguments().getIntegerArrayList(ARG_PAGE_TYPE_WHITE_LIST);
        if (binderId != null) {
            binder = new BinderObject();
            binder.setObjectId(binderId);
        }

        // The presenter is built in onCreate, before any view exists. It is attached to the view
        // later, in onViewCreated.
        mPresenter = new SelectFilesPresenterImpl();
        mPresenter.initialize(binder);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getRequestFrom();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_select_files, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // Glide request for row images: no disk cache, centered inside the view, a generic file
        // icon as placeholder, and a cross-fade on load.
        imageRequest = Glide.with(ApplicationDelegate.getContext()).asDrawable()
                .apply(
                        RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE).centerInside()
                                .placeholder(R.drawable.file_unknownfile)).transition(
                        DrawableTransitionOptions.withCrossFade());
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // The decoration calls isDividerEnabled for each row, so only file rows get separators.
        DividerItemDecoration itemDecoration = new DividerItemDecoration(ApplicationDelegate.getContext(), null);
        itemDecoration.setOnDividerListener(this);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new SelectFilesAdapter(this, imageRequest);
        // Selection mode and flags are set before the adapter is attached, so the first bind
        // already shows checkable rows.
        adapter.setSelectable(true);
        adapter.setSingleSelection(isSingleSelect());
        adapter.setUploadingSelectable(isUploadingSelect());
        recyclerView.setAdapter(adapter);

        view.findViewById(R.id.bottom_container).setVisibility(View.GONE);

        // Runs last, once the adapter exists, because the presenter answers through setListItems,
        // which fills that adapter.
        mPresenter.onViewCreate(this);
    }

    private String getRequestFrom() {
        if (getArguments() == null) {
            return null;
        }
        return getArguments().getString("REQUEST_FROM");
    }

    private boolean isSingleSelect() {
        return getArguments().getBoolean("single_select", false);
    }

    private boolean isUploadingSelect() {
        return getArguments().getBoolean("uploading_select", false);
    }

    /**
     * A null whitelist lets every non-null file through. A whitelist that is present but empty
     * lets none through. For example, with whitelist [2] a file whose first page has type 2 is
     * shown, and a file with no first page is hidden.
     */
    private boolean isFileAllowed(BinderFile file) {
        return file != null &&
                (pageTypeWhiteList == null || isPageTypeAllowed(file.getFirstPage()));
    }

    private boolean isPageTypeAllowed(BinderPage page) {
        if (page == null) {
            return false;
        }
        for (int integer : pageTypeWhiteList) {
            if (integer == page.getType()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(final boolean canCancel) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView abv) {
                SelectFilesFragment.this.canCancel = canCancel;
                SelectFilesFragment.this.actionBar = abv;

                abv.setTitle(R.string.Select_Files);
                if (canCancel) {
                    abv.showLeftButtonAsNormal(R.string.Cancel, "cancel");
                } else {
                    abv.showDefaultBackButton("back", R.string.Back);
                }
                abv.hideRightButton();
            }
        };
    }

    /**
     * The left button's tag picks the action. "back" goes up one folder, or pops the fragment at
     * the root. "cancel" closes with RESULT_CANCELED. The right button submits the selection.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_left_text) {
            String tag = (String) v.getTag();
            if ("back".equals(tag)) {
                if (currentFolder != null) {
                    loadFiles(currentFolder.getParent());
                } else {
                    UIDevice.popFragment(getActivity());
                }
            } else if ("cancel".equals(tag)) {
                UIDevice.destroyAdaptiveUIForResult(getActivity(), Activity.RESULT_CANCELED, null);
            }
        } else if (id == R.id.btn_right_text) {
            submitSelection();
        }
    }

    /**
     * The presenter receives the arguments as well as the files, so it can see how the chooser was
     * opened. The UI is closed right after the presenter is told.
     */
    private void submitSelection() {
        if (adapter != null) {
            List<DecoratedFile> files = adapter.getSelectedFiles();
            mPresenter.onFilesSelected(files, getArguments());
            UIDevice.destroyAdaptiveUI(getActivity());
        }
    }

    /**
     * Only folder taps do anything here: they open the folder. Picking a file goes through
     * onFileCellSelected instead.
     */
    @Override
    public void onFileCellClick(View view, int position, long id) {
        if (adapter == null) return;
        DecoratedFile file = adapter.getItem(position);
        if (file != null) {
            if (file.isFolder()) {
                loadFiles((BinderFolder) file.getSource());
                return;
            }
        }
    }

    /**
     * Info taps, view-mode changes, signing and upload cancelling are part of the listener and
     * view interfaces but have no effect in this chooser.
     */
    @Override
    public void onFileInfoClick(View view, int position, long id) {
    }

    /**
     * The right-hand "Select" button is visible exactly when the adapter's picked list is
     * non-empty after the change.
     */
    @Override
    public void onFileCellSelected(View view, int position, long id, boolean select) {
        boolean hasSelection = false;
        if (adapter != null) {
            List<DecoratedFile> files = adapter.setSelectedFilesByPosition(position, select);
            hasSelection = !files.isEmpty();
        }
        if (actionBar != null) {
            if (hasSelection) {
                actionBar.showRightButtonAsBold(R.string.Select);
            } else {
                actionBar.hideRightButton();
            }
        }
    }

    @Override
    public void onViewModeClick(View view, int position, long id) {
    }

    /**
     * A null folder means the binder root. When cancelling is allowed, the left button shows Back
     * inside a folder and Cancel at the root, so the way out always matches the level.
     */
    private void loadFiles(BinderFolder folder) {
        if (binder == null) {
            return;
        }

        currentFolder = folder;
        if (canCancel && actionBar != null) {
            if (folder != null) {
                actionBar.showDefaultBackButton("back", R.string.Back);
            } else {
                actionBar.showLeftButtonAsNormal(R.string.Cancel, "cancel");
            }
        }
        mPresenter.openFolder(folder);
    }

    /**
     * Headers and folders get no divider. So does any position getItem reports as out of range.
     */
    @Override
    public boolean isDividerEnabled(RecyclerView rv, int position, long id) {
        if (adapter == null) {
            return false;
        }

        DecoratedFile file = adapter.getItem(position);
        if (file == null) {
            return false;
        }
        if (file.isFolderHeader() || file.isFileHeader() || file.isFolder()) {
            return false;
        }
        return true;
    }

    /**
     * Returning true consumes the back press while inside a folder. At the root it returns false,
     * so normal back handling runs.
     */
    @Override
    public boolean onBack() {
        if (currentFolder != null) {
            loadFiles(currentFolder.getParent());
            return true;
        }

        return false;
    }

    /**
     * Rebuilds the list for a newly opened folder. The adapter is cleared, selection is re-enabled
     * and the Select button is hidden. Folders are added unfiltered, while files must pass the
     * whitelist. sort is the call that redraws, because clear does not notify.
     */
    @Override
    public void setListItems(List<BinderFolder> folders, List<BinderFile> files) {
        if (adapter != null) {
            adapter.clear();
            adapter.setSelectable(true);
            adapter.setSingleSelection(isSingleSelect());
            if (actionBar != null) {
                actionBar.hideRightButton();
            }
            if (folders != null) {
                for (BinderFolder folder : folders) {
                    adapter.add(folder);
                }
            }
            if (files != null) {
                for (BinderFile file : files) {
                    if (isFileAllowed(file)) {
                        adapter.add(file);
                    }
                }
            }
            adapter.sort();
        }
    }


    /**
     * Called by the presenter to close the chooser the same way a submit does.
     */
    @Override
    public void closeView() {
        UIDevice.destroyAdaptiveUI(getActivity());
    }

    @Override
    public void signFile(int position) {
    }

    @Override
    public void declineSignFile(int position) {
    }

    @Override
    public void onFileUploadCanceled(View view, int position, long id) {
    }
}
