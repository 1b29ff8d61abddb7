/*
 * Shows the child pages of one page group in a grid, numbering each page as group-page. The group
 * and its index sit in static fields set by setPageGroup before the fragment is used;
 * getBoardPages and the number formatter read them, and onPause clears them when the activity is
 * finishing. The fragment is registered on the Otto event bus from onCreate to onDestroy and turns
 * BoardEvent codes into the parent BinderPageFragment's delete, copy, share and edit-mode actions.
 * A tap toggles selection in edit mode; otherwise it dismisses any enclosing dialog and opens the
 * page viewer at that page.
 */
package com.belrazo.binder.conversation;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.belrazo.binder.EventBusHolder;
import com.belrazo.binder.R;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.g.BoardEvent;
import com.belrazo.binder.pageview.PageViewLauncher;

import java.util.ArrayList;
import java.util.List;

public class PageGroupFragment extends BinderPageFragment {
    /**
     * Static, so it is shared by every instance and survives recreation of the fragment. It must
     * be set before pages are fetched, or the grid stays empty.
     */
    private static PageItem pageGroup;
    private static int groupIndex;

    public static void setPageGroup(PageItem group, int index) {
        pageGroup = group;
        groupIndex = index;
    }

    @Override
    protected boolean isPageGridFragment() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBusHolder.getBus().register(this);
    }

    @Override
    protected List<PageItem> getBoardPages() {
        // Returns a new empty list when the group or the view model is missing, so callers never
        // get null.
        if (pageGroup != null && boardViewModel != null) {
            return boardViewModel.getChildPages(pageGroup);
        } else {
            return new ArrayList<PageItem>();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_page_group, container, false);
    }

    @Override
    protected void initGridAdapter() {
        gridAdapter = new PageGridAdapter(getActivity(), board, boardViewModel) {
            @Override
            protected String formatPageNumber(int index) {
                // Both parts are shown 1-based. For example, groupIndex 2 and index 0 format as
                // "3-1".
                return String.format("%d-%d", groupIndex + 1, index + 1);
            }
        };
    }

    @Override
    public void onPause() {
        super.onPause();
        // The static group is cleared only when the activity is finishing, so an ordinary pause
        // keeps it for when the fragment resumes.
        if (getActivity().isFinishing()) {
            pageGroup = null;
            groupIndex = -1;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusHolder.getBus().unregister(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // In edit mode a tap only toggles the selection and never opens the viewer.
        if (isEditMode()) {
            gridAdapter.toggleSelection(position);
        } else {
            if (null == gridAdapter) {
                return;
            }

            // A parent DialogFragment is dismissed before the page viewer is launched.
            Fragment f = super.getParentFragment();
            if (f instanceof DialogFragment) {
                ((DialogFragment) f).dismiss();
            }

            PageItem page = gridAdapter.getItem(position);
            PageViewLauncher.openPageViewAtPage(getActivity(), board, page);
        }
    }

    @com.squareup.otto.Subscribe
    public void processEvent(BoardEvent action) {
        // Deletion (101), share-all (123) and delete-confirmation (124) run only when the grid
        // currently has items. 101 reads the page positions from the bundle's "pages" list.
        switch (action.getCode()) {
            case 101:
                if (gridAdapter != null) {
                    if (gridAdapter.getItems().size() > 0) {
                        Bundle args = action.getBundle();
                        ArrayList<Integer> poses = args.getIntegerArrayList("pages");
                        super.deletePages(poses);
                    }
                }
                break;
            case 121:
                super.openPageCopyScreen(true);
                break;
            case 122:
                super.openPageCopyScreen(false);
                break;
            case 123:
                if (gridAdapter != null) {
                    if (gridAdapter.getItems().size() > 0) {
                        super.startShareAll();
                    }
                }
                break;
            case 124:
                if (gridAdapter != null) {
                    if (gridAdapter.getItems().size() > 0) {
                        super.confirmDeletePages();
                    }
                }
                break;
            case 125:
                setEditMode(true);
                break;
            case 126:
                setEditMode(false);
                break;
        }
    }

    /**
     * Returning false reports the menu item as not handled.
     */
    public boolean onMenuItemClick(MenuItem item) {
        return false;
    }

    @Override
    public void onBoardEmailPublicViewUrlSuccess() {

    }

    @Override
    public void onBoardEmailPublicViewUrlFailed(int errCode, String errMessage) {

    }

    @Override
    public void onBoardRequestRecordingPublicViewUrlSuccess(String result) {

    }

    @Override
    public void onBoardRequestRecordingPublicViewUrlFailed(int errCode, String errMessage) {

    }

    @Override
    public void onRecordingUploadComplete(Object token) {

    }

    @Override
    public void onRecordingUploadFailed(Object token) {

    }

    @Override
    public void onRecordingUploadProgress(long percent, long total, Object token) {

    }

    @Override
    public void onBoardRequestUploadAccessTokenSuccess(String result) {

    }

    @Override
    public void onBoardRequestUploadAccessTokenFailed(int errCode, String errMessage) {

    }

    @Override
    public void onBoardLoadSuccess(boolean checked) {
        super.onBoardLoadSuccess(checked);

        // The base class handles the load first, and then the group's child pages are fetched
        // again.
        fetchBoardPages2();
    }

    @Override
    public void onBoardThumbnailUpdated() {

    }
}
