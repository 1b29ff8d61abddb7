/*
 * Hosts the page-picking screen. onCreate builds a BinderObject from the "binder_id" argument and
 * creates the adapter and presenter, and onViewCreated attaches a grid where header rows span all
 * columns before handing the view to the presenter. Tapping a folder cell opens it through the
 * presenter, and tapping a preview closes the screen with RESULT_OK and an intent holding the
 * thumbnail path and name. The left bar button goes to the parent folder, or pops the fragment at
 * the root; the right one closes the screen. setListItems rebuilds the adapter from the two lists
 * it receives.
 */
package com.belrazo.binder.ui.chooser.file;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.ui.base.MvpFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.files.DecoratedFile;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import java.util.List;

public class SelectPageFragment extends MvpFragment<SelectPagePresenter> implements SelectPageView, SimpleBarConfigurationFactory, View.OnClickListener, SelectPageAdapter.OnPreviewClickListener, FilesAdapter.OnFileItemClickListener {
    private static final String logTag = SelectPageFragment.class.getSimpleName();
    private SelectPageAdapter adapter;
    private RecyclerView recyclerView;
    private BinderObject binder;
    /**
     * The folder being browsed, where null means the root. It changes only in loadFiles, which
     * also passes the new folder to the presenter.
     */
    private BinderFolder currentFolder = null;
    private ActionBarView actionBar;
    private boolean showBackButton;

    private void loadFiles(BinderFolder folder) {
        // Without a binder id in the arguments no binder exists, and folder navigation does
        // nothing.
        if (binder == null) {
            return;
        }

        currentFolder = folder;
        mPresenter.openFolder(folder);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments bundle must be set; only the object id is copied into the new
        // BinderObject.
        String binderId = getArguments().getString("binder_id", null);
        if (binderId != null) {
            binder = new BinderObject();
            binder.setObjectId(binderId);
        }

        adapter = new SelectPageAdapter(this, this);
        mPresenter = new SelectPagePresenterImpl();
        // The presenter receives a null binder when the argument was absent.
        mPresenter.initialize(binder);
    }

    @Override
    public void onPreviewClick(DecoratedFile data) {
        Log.d(logTag, "onPreviewClick()");
        Intent intent = new Intent();
        // If data is null or has no thumbnail path, the result intent is still sent with
        // RESULT_OK, but it has no data or extras.
        if (data != null) {
            String thumbnailUrl = data.getThumbnailPath();
            if (!TextUtils.isEmpty(thumbnailUrl)) {
                intent.setData(Uri.parse(thumbnailUrl));
                intent.putExtra("binder_cover_image", data.getName());
            }
        }
        UIDevice.destroyAdaptiveUI(getActivity(), Activity.RESULT_OK, intent);
    }

    @Override
    public void onFileCellClick(View view, int position, long id) {
        Log.d(logTag, "onFileCellClick() begin");
        if (adapter == null) {
            return;
        }

        DecoratedFile file = adapter.getItem(position);
        // Only folder cells respond here; other cells do nothing in this method.
        if (file != null && file.isFolder()) {
            // The cast assumes a folder item always wraps a BinderFolder.
            loadFiles((BinderFolder) file.getSource());
        }
        Log.d(logTag, "onFileCellClick() end");
    }

    @Override
    public void onFileCellSelected(View view, int position, long id, boolean isChecked) {

    }

    @Override
    public void onFileInfoClick(View view, int position, long id) {

    }

    @Override
    public void onViewModeClick(View view, int position, long id) {

    }

    @Override
    public void declineSignFile(int position) {

    }

    @Override
    public void signFile(int position) {

    }

    @Override
    public void onFileUploadCanceled(View view, int position, long id) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_select_page, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView)view.findViewById(R.id.recyclerView);

        final android.support.v7.widget.GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.pages_thumb_grid_columns));
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Normal cells take one column. Header rows, and every row while the adapter is
                // null, take the full span count, so each header starts its own row.
                if (adapter != null && !adapter.isHeader(position)) {
                    return 1;
                }

                return layoutManager.getSpanCount();
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // The presenter gets the view only after the adapter is attached, so items it delivers
        // have a list to fill.
        mPresenter.onViewCreate(this);
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean showBackButton) {
        final boolean back = showBackButton;
        return new SimpleBarConfiguration() {

            @Override
            public void configure(ActionBarView actionBar) {
                actionBar.setTitle(R.string.Select_Page);
                // The flag and the bar are stored on the fragment, but the back button below is
                // shown whatever the flag is.
                SelectPageFragment.this.showBackButton = back;
                SelectPageFragment.this.actionBar = actionBar;

                actionBar.showDefaultBackButton(R.string.Back);

                actionBar.showRightButtonAsNormal(R.string.Cancel);
            }
        };
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_left_text) {
            if (currentFolder != null) {
                // Inside a folder, back moves one level up, and a null parent returns to the root.
                loadFiles(currentFolder.getParent());
            } else {
                // At the root, back removes this fragment instead.
                UIDevice.popFragment(getActivity());
            }
        } else if (id == R.id.btn_right_text) {
            UIDevice.destroyAdaptiveUI(getActivity());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void setListItems(List<BinderFolder> folders, List<BinderFile> files) {
        if (adapter != null) {
            // The adapter is cleared and refilled without notifications, then sort orders the rows
            // and refreshes the grid once.
            adapter.clear();

            if (folders != null) {
                for (BinderFolder folder : folders) {
                    adapter.add(folder);
                }
            }

            if (files != null) {
                for (BinderFile file : files) {
                    adapter.add(file);
                }
            }

            adapter.sort();
        }
    }

    @Override
    public void closeView() {
        UIDevice.destroyAdaptiveUI(getActivity());
    }


}
