/*
 * Offers two ways to choose a binder cover, a page from another binder or a gallery image, as a
 * two-row table. A row tap starts an activity for result, with 102 for the binder picker and 101
 * for the gallery. onActivityResult turns the returned Uri into a file path and posts it as the
 * extra of a code-144 BoardEvent on the shared bus, while this fragment stays open. Back goes
 * through closeOrDefer, which pops the fragment only when it is resumed and otherwise leaves a
 * flag for onResume.
 */
package com.belrazo.binder.binderlist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.EventBusHolder;
import com.belrazo.binder.R;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.g.BoardEvent;
import com.belrazo.binder.browser2.ActionBarConfig;
import com.belrazo.binder.browser2.ActionBarProvider;
import com.belrazo.binder.h.BaseFragment;
import com.belrazo.binder.member.SelectBinderFragment;
import com.belrazo.binder.ui.util.GalleryUtil;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.uitableview.listener.OnCellClickListener;
import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;
import com.belrazo.binder.ui.widget.uitableview.model.UITableCellItem;
import com.belrazo.binder.ui.widget.uitableview.view.UITableCellView;
import com.belrazo.binder.widget.uitableview.adapter.BaseTableAdapter;
import com.belrazo.binder.widget.uitableview.view.UITableView;

import java.util.ArrayList;
import java.util.List;

public class CoverChooserFragment extends BaseFragment
        implements View.OnClickListener, ActionBarProvider, OnCellClickListener {

    private UITableView optionsTable;
    private String currentThumbnailPath;

    /**
     * The row order set by populate is what onCellClick relies on: row 0 opens the binder picker
     * and row 1 the gallery.
     */
    private static class CoverOptionsAdapter extends BaseTableAdapter<UITableCellView> {

        private List<UITableCellItem> options = new ArrayList<UITableCellItem>();

        /**
         * Appends the two options to the list in that order.
         */
        public void populate() {
            UITableCellItem chooseBinder = new UITableCellItem();
            chooseBinder.setTitleResId(R.string.Choose_from_Binder);
            options.add(chooseBinder);

            UITableCellItem choosePhoto = new UITableCellItem();
            choosePhoto.setTitleResId(R.string.Choose_Photo);
            options.add(choosePhoto);
        }

        /**
         * The row indexes straight into the list, so a row outside it throws.
         */
        public UITableCellItem getOption(IndexPath indexPath) {
            return options.get(indexPath.getRow());
        }

        @Override
        public int numberOfGroups() {
            return 1;
        }

        @Override
        public int numberOfRows(int section) {
            return options.size();
        }

        @Override
        public UITableCellItem cellItemForRow(Context context, IndexPath indexPath) {
            return getOption(indexPath);
        }

        @Override
        public UITableCellView cellViewForRow(Context ctx, IndexPath indexPath, UITableCellItem cellData, UITableCellView cell) {
            // A new view gets an empty subtitle; a reused view is only retitled and given the
            // item's accessory.
            final UITableCellView cellView;
            if (cell != null) {
                cellView = cell;
            } else {
                cellView = new UITableCellView(ctx, indexPath);
                cellView.setSubtitle2((String) null);
            }

            cellView.setTitle(cellData.getTitleResId());
            cellView.setAccessory(cellData.getAccessory());
            return cellView;
        }
    }

    private static final String TAG = CoverChooserFragment.class.getSimpleName();

    private CoverOptionsAdapter optionsAdapter = new CoverOptionsAdapter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_choose_binder_cover, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        optionsTable = (UITableView) view.findViewById(R.id.tableView);
        optionsAdapter.populate();
        // Reads the current cover path from the arguments, so the fragment has to be started with
        // an arguments bundle.
        currentThumbnailPath = getArguments().getString("current_binder_thumbnail_path");

        optionsTable.setAdapter(optionsAdapter);
        optionsTable.reloadData();
        optionsTable.setOnCellClickListener(this);
    }

    /**
     * Set when Back arrives while the fragment is not resumed; onResume then performs the pop.
     */
    private boolean pendingReturn = false;
    @Override
    public void onResume() {
        super.onResume();

        if (pendingReturn) {
            closeOrDefer();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_left_text) {
            closeOrDefer();
        }
    }

    private void closeOrDefer() {
        if (!isResumed()) {
            pendingReturn = true;
        } else {
            AppUtils.popFragment(getActivity());
        }
    }

    @Override
    public ActionBarConfig getActionBarConfig(boolean touchActiveState) {
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionBarView) {
                actionBarView.setTitle(R.string.Choose_Cover);
                actionBarView.showDefaultBackButton(R.string.Back);
                actionBarView.hideRightButton();
            }
        };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are dropped, and both request codes are handled by reading
        // the data Uri in handlePickResult.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == 101 || requestCode == 102) {
            handlePickResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCellClick(View view, IndexPath indexPath) {
        final int row = indexPath.getRow();
        if (row == 0) {
            // choose photo from other binder
            Bundle args = new Bundle();
            // Opens SelectBinderFragment in a stack activity; its result comes back to
            // onActivityResult with code 102.
            args.putInt("page_choice_mode", 1);
            AppUtils.startStackActivityForResult(getActivity(), this, 102, MXStackActivity.class, SelectBinderFragment.class.getName(), args);
        } else if (row == 1) {
            // choose photo from gallery
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            super.startActivityForResult(intent, 101);
        }
    }

    private void handlePickResult(int requestCode, int resultCode, Intent data) {
        Uri uri = data.getData();

        if (uri == null) {
            return;
        }

        // A content Uri is resolved to a file path through GalleryUtil, while any other scheme, or
        // no scheme, takes the Uri's path component as it is.
        String scheme = uri.getScheme();
        Logger.info(TAG, "onActivityResult(), scheme = " + scheme);

        String profileImagePath;
        if (scheme != null) {
            if (scheme.equals("content")) {
                profileImagePath = GalleryUtil.getFilePathFromContent(ApplicationDelegate.getContext(), uri);
            } else {
                profileImagePath = uri.getPath();
            }
        } else {
            profileImagePath = uri.getPath();
        }

        Logger.info(TAG, "onActivityResult(), path = " + profileImagePath);
        // Only a non-empty path is posted as the extra of code 144; an empty one is logged and
        // dropped.
        if (!TextUtils.isEmpty(profileImagePath)) {
            final BoardEvent event = new BoardEvent(144);
            event.setExtra(profileImagePath);
            EventBusHolder.getBus().post(event);
        } else {
            Logger.error(TAG, "onActivityResult(), path is empty");
        }
    }
}
