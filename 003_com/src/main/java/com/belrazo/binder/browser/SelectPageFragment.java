/*
 * Shows a board's folders and thumbnailed pages in a grid and hands the thumbnail URI of the
 * picked page back to the calling activity. onActivityCreated reads the binder and board from
 * BoardSelection, shows a progress overlay and asks the binder to refresh the board with this
 * fragment as listener. onBoardLoadSuccess then fills the grid with the top level. openFolder
 * records the open folder in BoardSelection and refills the PageGridAdapter from the binder.
 * Tapping a folder row opens that folder, Back opens the parent or pops the fragment, and Cancel
 * finishes the activity. Of the BoardListener callbacks, only onBoardLoadSuccess and
 * onBoardLoadFailed do anything.
 */
package com.belrazo.binder.browser;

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

import com.belrazo.binder.R;
import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.board.BoardInfo;
import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.BoardListener;
import com.belrazo.binder.board.BoardNode;
import com.belrazo.binder.board.BoardResource;
import com.belrazo.binder.board.FeedItem;
import com.belrazo.binder.board.PageComment;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.board.UserProfile;
import com.belrazo.binder.browser2.ActionBarConfig;
import com.belrazo.binder.browser2.ActionBarProvider;
import com.belrazo.binder.browser2.BaseFragment;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.widget.ProgressHud;

import java.util.List;

public class SelectPageFragment extends BaseFragment implements View.OnClickListener,
        PageGridAdapter.PreviewListener,
        FileListAdapter3.ItemEventListener, ActionBarProvider, BoardListener
{
    private RecyclerView recyclerView;
    private PageGridAdapter adapter;
    /**
     * Set from BoardSelection in onActivityCreated; while it is null, openFolder does nothing and
     * the grid stays empty.
     */
    private BoardBase binder;
    private boolean selectMode;
    private ActionBarView actionBar;

    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);
        // Created here, before onViewCreated attaches it, with this fragment as both the preview
        // listener and the item event listener.
        adapter = new PageGridAdapter(this, this);
    }

    @Override
    public void onPreviewClick2(PageItem page)
    {
        Logger.debug("SelectPage", "onPreviewClick()");
        String uri = null;
        Intent data = new Intent();
        // The activity ends with RESULT_OK and the URI as its data only when loadThumbnail returns
        // a non-empty string. A null page, or a null or empty URI, ends it with RESULT_CANCELED
        // and an Intent that carries no data.
        if (page != null) {
            uri = page.loadThumbnail();
            if (!TextUtils.isEmpty(uri)) {
                data.setData(Uri.parse(uri));
            }
        }
        AppUtils.setResultAndFinish(getActivity(), TextUtils.isEmpty(uri) ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
    }

    @Override
    public void onItemClick3(View v, int index, long id)
    {
        Logger.debug("SelectPage", "onFileCellClick() begin");
        if(adapter == null) {
            return;
        }
        // getItem gives null for an index outside the list. Only folder rows react here, and open
        // that folder; section rows hold no folder.
        ListItem item = adapter.getItem(index);
        if (item != null && item.isFolder()) {
            final Object value = item.getValue();
            openFolder((BoardNode) value);
        }
        Logger.debug("SelectPage", "onFileCellClick() end");
    }

    /**
     * Long presses and check changes from the grid are ignored in this picker.
     */
    @Override
    public void onItemLongClick(View v, int index, long id)
    {

    }

    @Override
    public void onItemCheck(View v, int index, long id, boolean checked)
    {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state)
    {
        final View v = inflater.inflate(R.layout.fragment_select_page, parent, false);
        // Keeps the inflated view in rootView, which is declared outside this class, before
        // returning it.
        rootView = v;
        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle state)
    {
        super.onViewCreated(v, state);
        recyclerView = (RecyclerView)v.findViewById(R.id.recyclerView);
        // The column count comes from a resource integer, so it can differ between configurations.
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), super.getResources().getInteger(R.integer.pages_thumb_grid_columns));
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position)
            {
                // Section rows take the whole width and every other row takes one column; while
                // the adapter is null, every row takes the whole width.
                return (adapter != null && !adapter.isHeader(position)) ? 1 : layoutManager.getSpanCount();
            }
        });
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setAdapter(adapter);
    }

    @Override
    public ActionBarConfig getActionBarConfig(final boolean selectMode)
    {
        return new ActionBarConfig() {
            @Override
            public void configure(com.belrazo.binder.ui.widget.ActionBarView actionBarView)
            {
                actionBarView.setTitle(R.string.Select_Page);
                // These fields are written when the action bar runs configure, not when
                // getActionBarConfig is called.
                SelectPageFragment.this.selectMode = selectMode;
                SelectPageFragment.this.actionBar = actionBarView;
                actionBarView.showLeftButtonAsNormal(R.string.Back);
                actionBarView.showRightButtonAsNormal(R.string.Cancel);
            }
        };
    }

    @Override
    public void onClick(View v)
    {
        final int id = v.getId();
        if (id == R.id.btn_left_text) {
            // Back opens folder.getParent(). At the top level, where the stored folder is null, it
            // pops this fragment instead.
            BoardNode folder = BoardSelection.getInstance().getFolder();
            if (folder != null) {
                openFolder(folder.getParent());
            } else {
                AppUtils.popFragment(getActivity());
            }
        } else if (id == R.id.btn_right_text){
            // Cancel finishes the whole activity, not only this fragment.
            AppUtils.finishActivity(getActivity());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // BoardSelection must already hold the binder and board at this point; without a binder
        // nothing loads and no progress overlay is shown.
        binder = BoardSelection.getInstance().getBinder();
        if (binder != null) {
            // The overlay shown here is dismissed again in onBoardLoadSuccess or
            // onBoardLoadFailed.
            ProgressHud.showEmpty(getActivity());
            binder.refreshBoard(this, BoardSelection.getInstance().getBoard(), true, false);
        }
    }

    /**
     * Begin {@link BoardListener} implementation
     */
    @Override
    public void boardUpdated() {

    }

    /**
     * This callback and the other empty ones satisfy BoardListener only. Page, folder, feed and
     * comment changes reported after the load leave the grid as it is until openFolder runs again.
     */
    @Override
    public void boardPageCreated(PageItem page) {

    }

    @Override
    public void boardPageUpdated(PageItem page) {

    }

    @Override
    public void boardPageDeleted(PageItem page) {

    }

    @Override
    public void boardPageUpdated(PageItem page, PageGroupItem pageGroup) {

    }

    @Override
    public void boardPageOrderUpdated() {

    }

    @Override
    public void boardUserCreated(UserProfile user) {

    }

    @Override
    public void boardUserUpdated(UserProfile user) {

    }

    @Override
    public void boardUserDeleted(UserProfile user) {

    }

    @Override
    public void onBoardRequestSuccess() {

    }

    @Override
    public void onBoardRequestFailed(int i, String s) {

    }

    @Override
    public void onBoardPageCopyRequestSuccess() {

    }

    @Override
    public void onBoardPageCopyRequestFailed(int i, String s) {

    }

    @Override
    public void onBoardPageMoveRequestSuccess() {

    }

    @Override
    public void onBoardPageMoveRequestFailed(int i, String s) {

    }

    @Override
    public void onBoardMemberRequestSuccess() {

    }

    @Override
    public void onBoardMemberRequestFailed(int i, String s) {

    }

    @Override
    public void onBoardSearchRequestSuccess(List<FeedItem> fileFeedItems, List<PageItem> blocks, List<BoardItem> filteredBlocks, BoardItem3 board, String board_id) {

    }

    @Override
    public void onBoardSearchRequestFailed(int i, String s, BoardItem3 board, String s2) {

    }

    @Override
    public void onBoardRequestPublicViewUrlSuccess(String s, String s2, String s3) {

    }

    @Override
    public void onBoardRequestPublicViewUrlFailed(int i, String s) {

    }

    @Override
    public void onConvertUploadProgress(long l, long l2, Object o) {

    }

    @Override
    public void onConvertUploadComplete(Object o) {

    }

    @Override
    public void onConvertUploadFailed(Object o) {

    }

    @Override
    public void onConvertProgress(long l, long l2, Object o) {

    }

    @Override
    public void onConvertSuccess(Object o) {

    }

    @Override
    public void onConvertFailed(Object o) {

    }

    @Override
    public void onBoardCommentCreate(PageComment pageComment) {

    }

    @Override
    public void onBoardCommentUpdate(PageComment pageComment) {

    }

    @Override
    public void onBoardCommentDelete(PageComment pageComment) {

    }

    @Override
    public void boardFeedCreated(FeedItem feedItem) {

    }

    @Override
    public void boardFeedUdpated(FeedItem feedItem) {

    }

    @Override
    public void boardFeedDeleted(FeedItem feedItem) {

    }

    @Override
    public void boardResourceUploadProgresUpdateWithFeed(FeedItem feedItem, double v) {

    }

    @Override
    public void boardResourceUploadFailedWithFeed(FeedItem feedItem) {

    }

    @Override
    public void onResourceUploadExceedMonthlyLimitation() {

    }

    @Override
    public void feedResourceReady(FeedItem feedItem) {

    }

    @Override
    public void onResourceFeedDownloadProgress(FeedItem feedItem, long l, long l2) {

    }

    @Override
    public void onMediaCommentPublicViewUrlRequestSuccess(String s, String s2, PageComment pageComment) {

    }

    @Override
    public void onMediaCommentPublicViewUrlRequestFailed(int i, String s, PageComment pageComment) {

    }

    @Override
    public void onPagePublicViewUrlRequestSuccess(String s, String s2, String s3, FeedItem feedItem) {

    }

    @Override
    public void onPagePublicViewUrlRequestFailed(int i, String s, FeedItem feedItem) {

    }

    @Override
    public void onResourcePublicViewUrlRequestSuccess(String s, String s2, String s3, FeedItem feedItem) {

    }

    @Override
    public void onResourcePublicViewUrlRequestFailed(int i, String s, FeedItem feedItem) {

    }

    @Override
    public void onResourcePublicViewUrlRequestSuccess(String s, String s2, String s3, BoardResource boardResource) {

    }

    @Override
    public void onResourcePublicViewUrlRequestFailed(int i, String s, BoardResource boardResource) {

    }

    @Override
    public void onCopyBoardResourceSuccess() {

    }

    @Override
    public void onCopyBoardResourceFailed(int i, String s) {

    }

    @Override
    public void onUserPresenceChanged(UserProfile userProfile) {

    }

    /**
     * A thumbnail that appears later shows up only when openFolder runs again, since hasThumbnail
     * is checked there.
     */
    @Override
    public void onBoardThumbnailUpdated() {

    }

    @Override
    public void onResourceDownloadProgress(PageItem pageItem, long l, long l2) {

    }

    @Override
    public void onResourceUploadProgress(PageItem pageItem, long l, long l2) {

    }

    @Override
    public void onResourceUploaded(PageItem pageItem) {

    }

    @Override
    public void onBoardLoadSuccess(boolean b) {
        // Each successful load dismisses the overlay and shows the board's top level, replacing
        // whatever folder was open.
        ProgressHud.dismiss2();
        openFolder(null);
    }

    @Override
    public void onBoardLoadFailed(int i, String s) {
        // On failure only the overlay goes away; the grid keeps its rows, and after a first load
        // that means it stays empty.
        ProgressHud.dismiss2();
    }

    @Override
    public void onBoardUpToDate() {

    }

    @Override
    public void boardResourcePushPagesWithFeed(FeedItem feedItem, int i, int i2) {

    }

    @Override
    public void onBoardRequestPublicDownloadUrlFailed(int i, String s) {

    }

    @Override
    public void onBoardRequestPublicDownloadUrlSuccess(String s) {

    }

    @Override
    public void onBoardPageNotePublicDownloadUrlRequestFailed(int i, String s, PageItem pageItem) {

    }

    @Override
    public void onBoardPageNotePublicDownloadUrlRequestSuccess(String s, PageItem pageItem) {

    }

    @Override
    public void onMeetInfoUpdated() {

    }

    @Override
    public void onBoardRequestInvitationTokenFailed(int i, String s) {

    }

    @Override
    public void onBoardRequestInvitationTokenSuccess(String s) {

    }

    @Override
    public void onBoardResourceDownloadProgress(BoardResource boardResource, long l, long l2) {

    }

    @Override
    public void onBoardResourceDownloadCompleted(BoardResource boardResource) {

    }

    @Override
    public void onBoardCommentUploadedSuccess(PageComment pageComment) {

    }

    @Override
    public void onBoardTodoCreated(BoardItem boardItem) {

    }

    @Override
    public void onBoardTodoUpdated(BoardItem boardItem) {

    }

    @Override
    public void onBoardTodoDeleted(BoardItem boardItem) {

    }

    @Override
    public void onBoardTodoRequestSuccess() {

    }

    @Override
    public void onBoardTodoRequestFailed(int i, String s) {

    }

    @Override
    public void boardTodoOrderUpdate() {

    }

    @Override
    public void onBoardEmailPublicViewUrlSuccess() {

    }

    @Override
    public void onBoardEmailPublicViewUrlFailed(int i, String s) {

    }

    @Override
    public void onBoardRequestRecordingPublicViewUrlSuccess(String s) {

    }

    @Override
    public void onBoardRequestRecordingPublicViewUrlFailed(int i, String s) {

    }

    @Override
    public void onRecordingUploadComplete(Object o) {

    }

    @Override
    public void onRecordingUploadFailed(Object o) {

    }

    @Override
    public void onRecordingUploadProgress(long l, long l2, Object o) {

    }

    @Override
    public void onBoardRequestUploadAccessTokenSuccess(String s) {

    }

    @Override
    public void onBoardRequestUploadAccessTokenFailed(int i, String s) {

    }

    /**
     * Folder events are ignored too; the folder list is read from the binder only inside
     * openFolder.
     */
    @Override
    public void boardFolderCreated(BoardNode boardNode) {

    }

    @Override
    public void boardFolderUpdated(BoardNode boardNode) {

    }

    @Override
    public void boardFolderDeleted(BoardNode boardNode) {

    }

    @Override
    public void onBoardFolderCreatedSuccess(BoardNode boardNode) {

    }

    @Override
    public void onBoardFolderCreatedFailed(int i, String s) {

    }

    @Override
    public void onBoardFolderUpdatedSuccess(BoardNode boardNode) {

    }

    @Override
    public void onBoardFolderUpdatedFailed(BoardNode boardNode, int i, String s) {

    }

    @Override
    public void boardFileCreated(PageGroupItem pageGroupItem) {

    }

    @Override
    public void boardFileUpdated(PageGroupItem pageGroupItem) {

    }

    @Override
    public void boardFileDeleted(PageGroupItem pageGroupItem) {

    }

    @Override
    public void boardFileOrderUpdated(BoardNode boardNode) {

    }

    @Override
    public void onBoardFileFolderRequestPublicViewUrlSuccess(String s, String s2) {

    }

    @Override
    public void onBoardFileFolderRequestPublicViewUrlFailed(int i, String s) {

    }

    @Override
    public void onBoardFileCopyRequestSuccess() {

    }

    @Override
    public void onBoardFileCopyRequestFailed(int i, String s) {

    }

    @Override
    public void onBoardFolderDeletedSuccess(BoardNode boardNode) {

    }

    @Override
    public void onBoardFolderDeletedFailed(BoardNode boardNode, String s, int i) {

    }

    @Override
    public void onBoardFileUpdatedSuccess(PageGroupItem pageGroupItem) {

    }

    @Override
    public void onBoardFileUpdatedFailed(PageGroupItem pageGroupItem, String s, int i) {

    }

    @Override
    public void onBoardFileMoveRequestSuccess(BoardItem3 boardItem3) {

    }

    @Override
    public void onBoardFileMoveRequestFailed(BoardItem3 boardItem3, String s, int i) {

    }

    @Override
    public void onBoardFileDeleteRequestSuccess() {

    }

    @Override
    public void onBoardFileDeleteRequestFailed(int i, String s) {

    }

    @Override
    public void boardTagCreated(BoardInfo boardInfo) {

    }

    @Override
    public void boardTagDeleted(BoardInfo boardInfo) {

    }

    @Override
    public void boardTagUpdated(BoardInfo boardInfo) {

    }

    @Override
    public void onBoardTagCreateRequestSuccess() {

    }

    @Override
    public void onBoardTagCreateRequestFailed(int i, String s) {

    }

    /**
     * End {@link BoardListener} implementation
     */

    private void openFolder(BoardNode folder)
    {
        // A null folder stands for the board's top level, as onBoardLoadSuccess passes it. With no
        // binder, neither the stored folder nor the grid changes.
        if (binder == null) return;
        // Stored before the lists are read, so Back in onClick sees this folder as the open one
        // even when the binder returns null lists.
        BoardSelection.getInstance().setFolder(folder);
        // Clears without notifying; the sortItems call at the end sends one notification for the
        // whole refill.
        adapter.clearItems();
        List<BoardNode> folders = binder.getSubFolders(folder);
        if (folders != null) {
            for (BoardNode node : folders) {
                adapter.addFolder(node);
            }
        }
        List<PageItem> pages = binder.getPagesInFolder(folder);
        if (pages != null) {
            for (PageItem page : pages) {
                // Pages without a thumbnail are left out; picking a page returns the URI from
                // loadThumbnail in onPreviewClick2.
                if (page.hasThumbnail()) {
                    adapter.addPage(page);
                }
            }
        }
        // Orders the rows with the adapter's comparator and notifies the grid; without this call,
        // the cleared and added rows would not be shown.
        adapter.sortItems();
    }
}
