package com.belrazo.binder.browser;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.R;
import com.belrazo.binder.activity.DialogStackActivity;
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
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.widget.ProgressHud;
import com.belrazo.binder.ui.widget.DividerItemDecoration;

import java.util.List;

/**
 * Passes itself to the adapter as item listener, to refreshBoard as board listener and to the
 * divider decoration as callback. Of the many listener methods, only board-load and file-copy
 * results do anything.
 */
public class SelectFilesFragment extends BaseFragment implements View.OnClickListener, DialogStackActivity.BackPressListener, FileListAdapter3.ItemEventListener, ActionBarProvider, BoardListener, DividerItemDecoration.OnDividerListener {
    /**
     * Created in onCreate, so it exists before onViewCreated attaches it and before any board
     * callback fills it.
     */
    private FileListAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Source of folders and files. While it is null, openFolder returns without touching the list.
     */
    private BoardBase board;
    /**
     * Copied from getActionBarConfig's argument when configure runs. It stays false until then, so
     * openFolder leaves the left button alone before the bar is configured.
     */
    private boolean multiSelect;
    /**
     * Captured in configure so openFolder can later switch the left button between Cancel and
     * Back.
     */
    private ActionBarView actionBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new FileListAdapter(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if ("TODO".equals(getRequestFrom())) {
            board = FileBrowserState.getInstance().getPageLoader();
            openFolder(null);
        } else {
            board = FileBrowserState.getInstance().getPageLoader();
            if (board != null) {
                ProgressHud.showEmpty(getActivity());
                // This fragment is the listener, so the list is built in onBoardLoadSuccess, and
                // the HUD shown here is dismissed there or in onBoardLoadFailed. With no board, no
                // HUD appears and the list stays empty.
                board.refreshBoard(this, FileBrowserState.getInstance().getFolder(), true, false);
            }
        }
    }

    /**
     * Only header rows react, by descending into the folder they wrap. Other taps are ignored
     * here, as are taps with no adapter or no item at that position.
     */
    @Override
    public void onItemClick3(View holder, int position, long id) {
        if (adapter == null) {
            return;
        }

        final ListItem item = adapter.getItem(position);
        if (item == null) {
            return;
        }
        if (item.isHeader()) {
            openFolder((BoardNode) item.getValue());
        }
    }

    @Override
    public void onItemCheck(View holder, int position, long id, boolean isChecked) {
    }

    @Override
    public void onItemLongClick(View holder, int position, long id) {

    }

    /**
     * This and the surrounding empty overrides satisfy the listener interfaces. Only
     * onBoardLoadSuccess, onBoardLoadFailed and the two file-copy callbacks change anything.
     */
    @Override
    public void boardUpdated() {

    }

    @Override
    public void boardPageCreated(PageItem pageItem) {

    }

    @Override
    public void boardPageUpdated(PageItem pageItem) {

    }

    @Override
    public void boardPageDeleted(PageItem pageItem) {

    }

    @Override
    public void boardPageUpdated(PageItem pageItem, PageGroupItem pageGroupItem) {

    }

    @Override
    public void boardPageOrderUpdated() {

    }

    @Override
    public void boardUserCreated(UserProfile userProfile) {

    }

    @Override
    public void boardUserUpdated(UserProfile userProfile) {

    }

    @Override
    public void boardUserDeleted(UserProfile userProfile) {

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
    public void onBoardSearchRequestSuccess(List<FeedItem> list, List<PageItem> list1, List<BoardItem> list2, BoardItem3 boardItem3, String s) {

    }

    @Override
    public void onBoardSearchRequestFailed(int i, String s, BoardItem3 boardItem3, String s1) {

    }

    @Override
    public void onBoardRequestPublicViewUrlSuccess(String s, String s1, String s2) {

    }

    @Override
    public void onBoardRequestPublicViewUrlFailed(int i, String s) {

    }

    @Override
    public void onConvertUploadProgress(long l, long l1, Object o) {

    }

    @Override
    public void onConvertUploadComplete(Object o) {

    }

    @Override
    public void onConvertUploadFailed(Object o) {

    }

    @Override
    public void onConvertProgress(long l, long l1, Object o) {

    }

    @Override
    public void onConvertSuccess(Object o) {

    }

    @Override
    public void onConvertFailed(Object o) {

    }

    @Override
    public void onBoardCommentCreate(PageComment comment) {

    }

    @Override
    public void onBoardCommentUpdate(PageComment comment) {

    }

    @Override
    public void onBoardCommentDelete(PageComment comment) {

    }

    @Override
    public void boardFeedCreated(FeedItem feed) {

    }

    @Override
    public void boardFeedUdpated(FeedItem feed) {

    }

    @Override
    public void boardFeedDeleted(FeedItem feed) {

    }

    @Override
    public void boardResourceUploadProgresUpdateWithFeed(FeedItem feed, double progress) {

    }

    @Override
    public void boardResourceUploadFailedWithFeed(FeedItem feed) {

    }

    @Override
    public void onResourceUploadExceedMonthlyLimitation() {

    }

    @Override
    public void feedResourceReady(FeedItem feed) {

    }

    @Override
    public void onResourceFeedDownloadProgress(FeedItem feed, long current, long total) {

    }

    @Override
    public void onMediaCommentPublicViewUrlRequestSuccess(String url, String password, PageComment comment) {

    }

    @Override
    public void onMediaCommentPublicViewUrlRequestFailed(int code, String msg, PageComment comment) {

    }

    @Override
    public void onPagePublicViewUrlRequestSuccess(String urlWithPassword, String urlWithOutPassword, String password, FeedItem feed) {

    }

    @Override
    public void onPagePublicViewUrlRequestFailed(int code, String msg, FeedItem feed) {

    }

    @Override
    public void onResourcePublicViewUrlRequestSuccess(String url, String password, String security, FeedItem feed) {

    }

    @Override
    public void onResourcePublicViewUrlRequestFailed(int code, String msg, FeedItem feed) {

    }

    @Override
    public void onResourcePublicViewUrlRequestSuccess(String url, String password, String security, BoardResource resource) {

    }

    @Override
    public void onResourcePublicViewUrlRequestFailed(int code, String msg, BoardResource resource) {

    }

    @Override
    public void onCopyBoardResourceSuccess() {

    }

    @Override
    public void onCopyBoardResourceFailed(int code, String msg) {

    }

    @Override
    public void onUserPresenceChanged(UserProfile profile) {

    }

    @Override
    public void onBoardThumbnailUpdated() {

    }

    @Override
    public void onResourceDownloadProgress(PageItem pageItem, long l, long l1) {

    }

    @Override
    public void onResourceUploadProgress(PageItem pageItem, long l, long l1) {

    }

    @Override
    public void onResourceUploaded(PageItem pageItem) {

    }

    /**
     * The boolean is not consulted. Any load success dismisses the HUD and lists the root folder,
     * which also sets the current folder to null.
     */
    @Override
    public void onBoardLoadSuccess(boolean success) {
        ProgressHud.dismiss2();
        openFolder(null);
    }

    @Override
    public void onBoardLoadFailed(int i, String s) {
        // On failure only the HUD goes away; the list stays empty and the screen stays open.
        ProgressHud.dismiss2();
    }

    @Override
    public void onBoardUpToDate() {

    }

    @Override
    public void boardResourcePushPagesWithFeed(FeedItem feed, int totalCount, int convertedCount) {

    }

    @Override
    public void onBoardRequestPublicDownloadUrlFailed(int code, String msg) {

    }

    @Override
    public void onBoardRequestPublicDownloadUrlSuccess(String s) {

    }

    @Override
    public void onBoardPageNotePublicDownloadUrlRequestFailed(int code, String msg, PageItem page) {

    }

    @Override
    public void onBoardPageNotePublicDownloadUrlRequestSuccess(String s, PageItem page) {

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
    public void onBoardResourceDownloadProgress(BoardResource boardResource, long l, long l1) {

    }

    @Override
    public void onBoardResourceDownloadCompleted(BoardResource boardResource) {

    }

    @Override
    public void onBoardCommentUploadedSuccess(PageComment uploadedComment) {

    }

    @Override
    public void onBoardTodoCreated(BoardItem todo) {

    }

    @Override
    public void onBoardTodoUpdated(BoardItem todo) {

    }

    @Override
    public void onBoardTodoDeleted(BoardItem todo) {

    }

    @Override
    public void onBoardTodoRequestSuccess() {

    }

    @Override
    public void onBoardTodoRequestFailed(int i, String errorString) {

    }

    @Override
    public void boardTodoOrderUpdate() {

    }

    @Override
    public void onBoardEmailPublicViewUrlSuccess() {

    }

    @Override
    public void onBoardEmailPublicViewUrlFailed(int code, String msg) {

    }

    @Override
    public void onBoardRequestRecordingPublicViewUrlSuccess(String s) {

    }

    @Override
    public void onBoardRequestRecordingPublicViewUrlFailed(int errorCode, String errMsg) {

    }

    @Override
    public void onRecordingUploadComplete(Object boardProgress) {

    }

    @Override
    public void onRecordingUploadFailed(Object boardProgress) {

    }

    @Override
    public void onRecordingUploadProgress(long l, long l1, Object boardProgress) {

    }

    @Override
    public void onBoardRequestUploadAccessTokenSuccess(String s) {

    }

    @Override
    public void onBoardRequestUploadAccessTokenFailed(int i, String s) {

    }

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
    public void onBoardFolderCreatedSuccess(BoardNode folder) {

    }

    @Override
    public void onBoardFolderCreatedFailed(int code, String msg) {

    }

    @Override
    public void onBoardFolderUpdatedSuccess(BoardNode folder) {

    }

    @Override
    public void onBoardFolderUpdatedFailed(BoardNode folder, int code, String msg) {

    }

    @Override
    public void onBoardFolderDeletedSuccess(BoardNode folder) {

    }

    @Override
    public void onBoardFolderDeletedFailed(BoardNode folder, String msg, int code) {

    }

    @Override
    public void onBoardFileUpdatedSuccess(PageGroupItem pageGroupItem) {

    }

    @Override
    public void onBoardFileUpdatedFailed(PageGroupItem pageGroupItem, String s, int i) {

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
    public void onBoardFileFolderRequestPublicViewUrlSuccess(String urlWithPassword, String urlWithoutPassword) {

    }

    @Override
    public void onBoardFileFolderRequestPublicViewUrlFailed(int code, String msg) {

    }

    /**
     * The toast uses the application context, so it does not depend on the fragment. The HUD and
     * activity are touched only while the fragment is attached, and the shared browser state is
     * reset in every case.
     */
    @Override
    public void onBoardFileCopyRequestSuccess() {
        AppUtils.showToast(ApplicationDelegate.getContext(), R.string.Copy_successfully);
        if (!isDetached()) {
            ProgressHud.dismiss2();

            AppUtils.finishActivity(getActivity());
        }
        FileBrowserState.getInstance().reset();
    }

    /**
     * Ends exactly like the success path except for the message: the screen closes while attached,
     * and FileBrowserState is reset whatever the outcome.
     */
    @Override
    public void onBoardFileCopyRequestFailed(int code, String msg) {
        AppUtils.showToast(ApplicationDelegate.getContext(), R.string.Failed_to_copy);
        if (!isDetached()) {
            ProgressHud.dismiss2();

            AppUtils.finishActivity(getActivity());
        }
        FileBrowserState.getInstance().reset();
    }

    @Override
    public void onBoardFileMoveRequestSuccess(BoardItem3 target) {

    }

    @Override
    public void onBoardFileMoveRequestFailed(BoardItem3 target, String s, int i) {

    }

    @Override
    public void onBoardFileDeleteRequestSuccess() {

    }

    @Override
    public void onBoardFileDeleteRequestFailed(int i, String s) {

    }

    @Override
    public void boardTagCreated(BoardInfo BoardInfo) {

    }

    @Override
    public void boardTagDeleted(BoardInfo BoardInfo) {

    }

    @Override
    public void boardTagUpdated(BoardInfo BoardInfo) {

    }

    @Override
    public void onBoardTagCreateRequestSuccess() {

    }

    @Override
    public void onBoardTagCreateRequestFailed(int errorCode, String errorStr) {

    }

    /**
     * The left button's meaning comes from the tag set by showLeftButtonAsNormal. "back" climbs
     * one folder, or pops this fragment when the current folder is already null. "cancel" closes
     * the whole activity and resets shared state, and the right button submits the selection.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_left_text) {
            String tag = (String) v.getTag();
            if ("back".equals(tag)) {
                BoardNode current = FileBrowserState.getInstance().getCurrentFolder();
                if (current != null) {
                    openFolder(current.getParent());
                } else {
                    AppUtils.popFragment(getActivity());
                }
            } else if ("cancel".equals(tag)) {
                AppUtils.finishActivity(getActivity());
                FileBrowserState.getInstance().reset();
            }
        } else if (id == R.id.btn_right_text) {
            submitSelection();
        }
    }

    private void submitSelection() {
        if (adapter == null) {
            return;
        }
        List<PageGroupItem> files = adapter.getSelectedFiles();
        if (files == null) {
            return;
        }

        if ("TODO".equals(getRequestFrom())) {
            AppUtils.finishActivity(getActivity());
            FileBrowserState.getInstance().dispatchPages(files);
        } else {
            ProgressHud.show(getActivity(), ApplicationDelegate.getString(R.string.Import_));
            FileBrowserState.getInstance().loadPages(files);
        }
    }

    /**
     * The returned config does its work only when configure runs, which is also when multiSelect
     * and actionBar are captured. In multi-select mode the left button starts as Cancel with tag
     * "cancel", otherwise as Back with tag "back". In multi-select mode, openFolder later swaps it
     * as the user moves between root and subfolders.
     */
    @Override
    public ActionBarConfig getActionBarConfig(final boolean multiSelect) {
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView ab) {
                SelectFilesFragment.this.multiSelect = multiSelect;
                SelectFilesFragment.this.actionBar = ab;

                //config title
                ab.setTitle(R.string.Select_Files);

                if (multiSelect) {
                    ab.showLeftButtonAsNormal(R.string.Cancel, "cancel");
                } else {
                    ab.showLeftButtonAsNormal(R.string.Back, "back");
                }
                ab.showRightButtonAsNormal(R.string.Select);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_select_files, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        LinearLayoutManager lm = new LinearLayoutManager(getActivity());
        // The decoration consults isDividerEnabled through this fragment as its callback.
        DividerItemDecoration spotAdjuster = new DividerItemDecoration(ApplicationDelegate.getContext(), null);
        spotAdjuster.setOnDividerListener(this);
        recyclerView.addItemDecoration(spotAdjuster);
        recyclerView.setLayoutManager(lm);

        // Selection mode is switched on before the adapter is attached, so the first bind already
        // runs in selection mode.
        adapter.setSelectionMode(true);
        recyclerView.setAdapter(adapter);

        view.findViewById(R.id.bottom_container).setVisibility(View.GONE);
    }

    /**
     * Dividers appear only for ordinary rows. Sections, headers, positions without an item and a
     * missing adapter all return false.
     */
    @Override
    public boolean isDividerEnabled(RecyclerView recyclerView, int position, long id) {
        if (adapter == null) {
            return false;
        }
        ListItem item = adapter.getItem(position);
        if (item == null) {
            return false;
        }
        return !item.isSection() && !item.isHeader();
    }

    /**
     * Mirrors the "back" button. Inside a folder it climbs to the parent and returns true; at the
     * root it returns false, leaving the press unhandled here.
     */
    @Override
    public boolean handleBack() {
        BoardNode current = FileBrowserState.getInstance().getCurrentFolder();
        if (current != null) {
            openFolder(current.getParent());
            return true;
        }
        return false;
    }

    /**
     * A null folder means the board root. The adapter is cleared, refilled with the folder's
     * subfolders and then its files, skipping null lists, sorted, and scrolled to the last row.
     * For example, a list that ends with 7 rows scrolls to position 6.
     */
    private void openFolder(BoardNode folder) {
        if (board == null) {
            return;
        }
        // In multi-select mode the left button follows depth: Back inside a folder and Cancel at
        // the root, matching the tags that onClick reads.
        if (multiSelect && actionBar != null) {
            if (folder != null) {
                actionBar.showLeftButtonAsNormal(R.string.Back, "back");
            } else {
                actionBar.showLeftButtonAsNormal(R.string.Cancel, "cancel");
            }
        }
        // Recorded before listing, so handleBack and the back button climb from the folder now on
        // screen.
        FileBrowserState.getInstance().setCurrentFolder(folder);
        adapter.clear();
        List<BoardNode> boardNodes = board.getSubFolders(folder);
        if (boardNodes != null) {
            for (BoardNode node : boardNodes) {
                adapter.addFolder(node);
            }
        }
        List<PageGroupItem> files = board.getFilesInFolder(folder);
        if (files != null) {
            for (PageGroupItem file : files) {
                adapter.addFile(file);
            }
        }
        adapter.sortItems();
        // The guard avoids scrolling to position -1 when the folder is empty.
        if (adapter.getItemCount() > 0) {
            recyclerView.scrollToPosition(adapter.getItemCount() - 1);
        }
    }

    private String getRequestFrom() {
        Bundle args = super.getArguments();
        if (args == null )  {
            return null;
        }
        return args.getString("REQUEST_FROM");
    }

}
