/*
 * Shows the folders and files of the destination board so the user can pick a folder for the
 * operation stored in BoardActionManager. On creation it takes the manager's file creator as its
 * controller, asks it to refresh the manager's board, and lists the top level once the load
 * succeeds. Opening a folder records it as the manager's folder, and the action button reads that
 * folder indirectly through the manager's action methods. The "action_type" argument sets the
 * button label and tag. A tap posts an event, schedules the matching manager action one second
 * later, and finishes the activity. Snap screen is the exception and finishes only when
 * boardFileCreated reports the file it created. Of the BoardListener callbacks, only those for
 * loading, folder creation and file creation have bodies.
 */
package com.belrazo.binder.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.EventBus;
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
import com.belrazo.binder.event.Message;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.widget.ProgressHud;
import com.belrazo.binder.ui.widget.DividerItemDecoration;

import java.util.List;

public class SelectFolderFragment extends BaseFragment implements View.OnClickListener,
        FileListAdapter3.ItemEventListener, ActionBarProvider, BoardListener, DividerItemDecoration.OnDividerListener {
    private static final String TAG = "SelectFolderFragment";

    /**
     * Rows are rebuilt by loadFolder. Folder rows are headers and file rows are not, which
     * onItemClick3 relies on.
     */
    private FileListAdapter2 adapter;
    private RecyclerView listView;

    /**
     * The manager's file creator, read once in onCreate. While it is null, no board is loaded,
     * loadFolder returns at once and the create-folder dialog does nothing.
     */
    private BoardBase boardController;
    private Button createFolderButton;

    private Button actionButton;

    /**
     * Created with the fragment, so its delayed actions run on the looper of the thread that built
     * the fragment. They can still run after the activity has been told to finish.
     */
    private Handler handler = new Handler();
    /**
     * The file returned by createScreenshotFile(). boardFileCreated compares incoming files
     * against it and clears it after a match.
     */
    private PageGroupItem snapFile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onActivityCreated, which loads the board only when this is non-null.
        boardController = BoardActionManager.getInstance().getFileCreator();

        adapter = new FileListAdapter2(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (boardController != null) {
            // Dismissed by onBoardLoadSuccess or onBoardLoadFailed, which refreshBoard reports to
            // because this fragment is passed as its listener.
            ProgressHud.showEmpty(getActivity());
            boardController.refreshBoard(this, BoardActionManager.getInstance().getBoard(), true,
                    false);
        }
    }

    /**
     * Only header rows, which hold a BoardNode, react to a tap by opening that folder. File rows
     * and null items are ignored.
     */
    @Override
    public void onItemClick3(View view, int position, long id) {
        if (adapter == null) {
            return;
        }

        ListItem item = adapter.getItem(position);
        if (item == null) {
            return;
        }

        if (item.isHeader()) {
            BoardNode folder = (BoardNode) item.getValue();
            loadFolder(folder);
        }
    }

    /**
     * Turns off the divider for every row of the decoration added in onViewCreated.
     */
    public boolean isDividerEnabled(RecyclerView parent, int position, long id) {
        return false;
    }

    @Override
    public void onItemCheck(View view, int position, long id, boolean checked) {
    }

    @Override
    public void onItemLongClick(View view, int position, long id) {

    }

    /**
     * Records the folder in the manager first, so Back and the delayed actions use the folder
     * currently shown. It then clears the rows, adds the subfolders followed by the files, and
     * sorts. A null parent lists the top level, as onBoardLoadSuccess does, and also clears the
     * manager's folder.
     */
    private void loadFolder(BoardNode parent) {
        if (boardController == null) {
            return;
        }

        BoardActionManager.getInstance().setFolder(parent);

        adapter.clearItems();

        List<BoardNode> folders = boardController.getSubFolders(parent);
        if (folders != null) {
            for (BoardNode folder : folders) {
                adapter.addFolder(folder);
            }
        }

        List<PageGroupItem> files = boardController.getFilesInFolder(parent);
        if (files != null) {
            for (PageGroupItem item : files) {
                adapter.addFile(item);
            }
        }

        adapter.sortItems();
    }

    @Override
    public ActionBarConfig getActionBarConfig(boolean isActive) {
        // onClick handles the btn_left_text and btn_right_text ids for Back and Cancel.
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionBarView) {
                actionBarView.setTitle(R.string.Select_Folder);
                actionBarView.showLeftButtonAsNormal(R.string.Back);
                actionBarView.showRightButtonAsNormal(R.string.Cancel);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_select_files, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView = (RecyclerView) view.findViewById(R.id.recyclerView);

        createFolderButton = (Button) view.findViewById(R.id.btn_create_new_folder);
        createFolderButton.setOnClickListener(this);

        actionButton = (Button) view.findViewById(R.id.btn_action);
        actionButton.setOnClickListener(this);

        // The button tag is the action string, and onClick branches on it. For example,
        // "action_copy_pages" gives the label Copy here and the tag "action_copy_pages". Any
        // action not listed, including a null from missing arguments, hides the button, so onClick
        // never sees an unknown tag.
        String action = getActionType();
        if ("action_copy".equals(action) || "action_copy_pages".equals(action) || "action_copy_feed_resource".equals(action)) {
            actionButton.setTag(action);
            actionButton.setText(R.string.Copy_here);
        } else if ("action_move_files".equals(action)) {
            actionButton.setTag("action_move_files");
            actionButton.setText(R.string.Move_here);
        } else if ("action_move_pages".equals(action)) {
            actionButton.setTag("action_move_pages");
            actionButton.setText(R.string.Move_here);
        } else if ("action_save".equals(action) || "action_snap_screen".equals(action) || "action_snap_page".equals(action)) {
            actionButton.setTag(action);
            actionButton.setText(R.string.Save_here);
        } else {
            actionButton.setVisibility(View.GONE);
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        DividerItemDecoration spotAdjuster = new DividerItemDecoration(getActivity(), null);
        spotAdjuster.setOnDividerListener(this);
        listView.addItemDecoration(spotAdjuster);
        listView.setLayoutManager(layoutManager);

        // The adapter is configured before it is attached to the list.
        adapter.setSelectionMode(true);
        listView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Back walks up one level: an open folder is replaced by its parent, and a null parent
        // shows the top level. At the top level the manager's folder is null, so Back pops the
        // fragment instead.
        if (id == R.id.btn_left_text) {
            BoardNode folder = BoardActionManager.getInstance().getFolder();
            if (folder != null) {
                loadFolder(folder.getParent());
            } else {
                AppUtils.popFragment(getActivity());
            }
        } else if (id == R.id.btn_right_text) {
            // Cancel finishes with RESULT_CANCELED without calling any manager action, so the
            // stored selection is left unused.
            AppUtils.setResultAndFinish2(getActivity(), Activity.RESULT_CANCELED, null);
        } else if (id == R.id.btn_create_new_folder) {
            showCreateFolderDialog();
        } else if (id == R.id.btn_action) {
            // Read from the button because onViewCreated stored the action string there.
            final String tag = (String) v.getTag();
            if ("action_copy".equals(tag)) {
                // The event, carrying the source controller, is posted at once. The copy itself
                // runs 1000 ms later on the handler, after setResultAndFinish2 below has already
                // been called. The singleton manager keeps its state, so the delayed call still
                // finds the selection and destination.
                Message msg = new Message(238);
                msg.setObj(BoardActionManager.getInstance().getBoardController());
                EventBus.getInstance().post(msg);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BoardActionManager.getInstance().copyFiles();
                    }
                }, 1000);
            } else if ("action_move_files".equals(tag)) {
                // Same pattern as copy: post the event with the source controller now, and move
                // the files on the handler one second later.
                Message msg = new Message(237);
                msg.setObj(BoardActionManager.getInstance().getBoardController());
                EventBus.getInstance().post(msg);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BoardActionManager.getInstance().moveFiles();
                    }
                }, 1000);
            } else if ("action_move_pages".equals(tag)) {
                // The move-pages action reads the tag of the first page's file when it runs, not
                // at the moment of the tap.
                Message msg = new Message(122);
                msg.setObj(BoardActionManager.getInstance().getBoardController());
                EventBus.getInstance().post(msg);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BoardActionManager.getInstance().movePages();
                    }
                }, 1000);
            } else if ("action_save".equals(tag)) {
                // Save shows a progress HUD and runs savePages() at once instead of through the
                // handler. savePages works from the manager's page selection, not from the source
                // controller.
                ProgressHud.show(getActivity(), ApplicationDelegate.getString(R.string.Saving));
                BoardActionManager.getInstance().savePages();
            } else if ("action_copy_pages".equals(tag)) {
                // Copy pages runs copyPages() one second after the event, and that method clears
                // the manager afterwards.
                Message msg = new Message(121);
                msg.setObj(BoardActionManager.getInstance().getBoardController());
                EventBus.getInstance().post(msg);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BoardActionManager.getInstance().copyPages();
                    }
                }, 1000);
            } else if ("action_snap_screen".equals(tag)) {
                // The HUD stays up and the activity is not finished here. The created file is
                // stored in snapFile so that boardFileCreated can recognise it and finish the
                // screen.
                ProgressHud.show(getActivity(), ApplicationDelegate.getString(R.string.Saving));
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        snapFile = BoardActionManager.getInstance().createScreenshotFile();
                    }
                }, 1000);
            } else if ("action_snap_page".equals(tag)) {
                // Posts the same message code as copy pages, but snapPage() does not reset the
                // manager afterwards.
                Message msg = new Message(121);
                msg.setObj(BoardActionManager.getInstance().getBoardController());
                EventBus.getInstance().post(msg);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BoardActionManager.getInstance().snapPage();
                    }
                }, 1000);
            } else if ("action_copy_feed_resource".equals(tag)) {
                // The feed copy runs through the source controller's postFeed one second after the
                // event.
                Message msg = new Message(239);
                msg.setObj(BoardActionManager.getInstance().getBoardController());
                EventBus.getInstance().post(msg);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BoardActionManager.getInstance().copyFeedResource();
                    }
                }, 1000);
            }

            // Snap screen finishes once the created file arrives in boardFileCreated()
            if (!"action_snap_screen".equals(tag)) {
                // The caller receives the action string under the "action" key together with
                // RESULT_OK.
                Intent data = new Intent();
                data.putExtra("action", tag);
                AppUtils.setResultAndFinish2(getActivity(), Activity.RESULT_OK, data);
            }
        }
    }

    /**
     * An empty name is ignored. Otherwise the folder is created under the folder currently shown,
     * which may be null at the top level. The result arrives in onBoardFolderCreatedSuccess or
     * onBoardFolderCreatedFailed, both of which dismiss the HUD.
     */
    private void showCreateFolderDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.Folder_Name);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_with_edit, null);
        final EditText editText = (EditText) view.findViewById(R.id.editText);
        editText.setHint(R.string.Enter_Folder_Name);
        builder.setView(view);

        builder.setPositiveButton(R.string.Done,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtils.hideSoftKeyboard(getActivity(), editText);

                        String folderName = editText.getText().toString();
                        if (boardController != null && !TextUtils.isEmpty(folderName)) {
                            ProgressHud.showEmpty(getActivity());
                            BoardNode parent = BoardActionManager.getInstance().getFolder();
                            boardController.createFolder(folderName, parent);
                        }
                    }
                });
        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtils.hideSoftKeyboard(getActivity(), editText);
                    }
                });
        AlertDialog dialog = builder.create();
        // Asks for the soft keyboard to be shown as soon as the dialog opens, so the name can be
        // typed at once.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    /**
     * Returns null when the fragment has no arguments or no "action_type" entry, which leaves the
     * action button hidden.
     */
    private String getActionType() {
        if (super.getArguments() == null) {
            return null;
        }

        return super.getArguments().getString("action_type");
    }

    /**
     * Callbacks with empty bodies are present only because BoardListener declares them; this
     * screen does not react to those events.
     */
    @Override
    public void boardUpdated() {

    }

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
    public void boardPageUpdated(PageItem page, PageGroupItem fileItem) {

    }

    @Override
    public void boardPageOrderUpdated() {

    }

    @Override
    public void boardUserCreated(UserProfile item) {

    }

    @Override
    public void boardUserUpdated(UserProfile item) {

    }

    @Override
    public void boardUserDeleted(UserProfile item) {

    }

    @Override
    public void onBoardRequestSuccess() {

    }

    @Override
    public void onBoardRequestFailed(int code, String errorMsg) {

    }

    @Override
    public void onBoardPageCopyRequestSuccess() {

    }

    @Override
    public void onBoardPageCopyRequestFailed(int code, String errorMsg) {

    }

    @Override
    public void onBoardPageMoveRequestSuccess() {

    }

    @Override
    public void onBoardPageMoveRequestFailed(int code, String errorMsg) {

    }

    @Override
    public void onBoardMemberRequestSuccess() {

    }

    @Override
    public void onBoardMemberRequestFailed(int code, String errorMsg) {

    }

    @Override
    public void onBoardSearchRequestSuccess(List<FeedItem> feeds, List<PageItem> pages, List<BoardItem> items, BoardItem3 BoardSearched, String searchKey) {

    }

    @Override
    public void onBoardSearchRequestFailed(int code, String errorMsg, BoardItem3 BoardSearched, String searchKey) {

    }

    @Override
    public void onBoardRequestPublicViewUrlSuccess(String hash, String token, String url) {

    }

    @Override
    public void onBoardRequestPublicViewUrlFailed(int code, String errorMsg) {

    }

    @Override
    public void onConvertUploadProgress(long bytesWritten, long totalSize, Object obj) {

    }

    @Override
    public void onConvertUploadComplete(Object obj) {

    }

    @Override
    public void onConvertUploadFailed(Object obj) {

    }

    @Override
    public void onConvertProgress(long bytesRead, long totalSize, Object obj) {

    }

    @Override
    public void onConvertSuccess(Object obj) {

    }

    @Override
    public void onConvertFailed(Object obj) {

    }

    @Override
    public void onBoardCommentCreate(PageComment binderPageComment) {

    }

    @Override
    public void onBoardCommentUpdate(PageComment binderPageComment) {

    }

    @Override
    public void onBoardCommentDelete(PageComment binderPageComment) {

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
    public void boardResourceUploadProgresUpdateWithFeed(FeedItem feed, double percent) {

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
    public void onResourceFeedDownloadProgress(FeedItem feed, long totalBytes, long progressBytes) {

    }

    @Override
    public void onMediaCommentPublicViewUrlRequestSuccess(String hash, String token, PageComment commentItem) {

    }

    @Override
    public void onMediaCommentPublicViewUrlRequestFailed(int code, String message, PageComment commentItem) {

    }

    @Override
    public void onPagePublicViewUrlRequestSuccess(String hash, String token, String url, FeedItem feedItem) {

    }

    @Override
    public void onPagePublicViewUrlRequestFailed(int code, String error, FeedItem feedItem) {

    }

    @Override
    public void onResourcePublicViewUrlRequestSuccess(String hash, String token, String url, FeedItem binderItem) {

    }

    @Override
    public void onResourcePublicViewUrlRequestFailed(int code, String error, FeedItem binderItem) {

    }

    @Override
    public void onResourcePublicViewUrlRequestSuccess(String hash, String token, String url, BoardResource boardResource) {

    }

    @Override
    public void onResourcePublicViewUrlRequestFailed(int code, String error, BoardResource boardResource) {

    }

    @Override
    public void onCopyBoardResourceSuccess() {

    }

    @Override
    public void onCopyBoardResourceFailed(int code, String message) {

    }

    @Override
    public void onUserPresenceChanged(UserProfile userItem) {

    }

    @Override
    public void onBoardThumbnailUpdated() {

    }

    @Override
    public void onResourceDownloadProgress(PageItem pageItem, long totalBytes, long progressBytes) {

    }

    @Override
    public void onResourceUploadProgress(PageItem pageItem, long totalBytes, long progressBytes) {

    }

    @Override
    public void onResourceUploaded(PageItem pageItem) {

    }

    /**
     * Shows the top level of the destination board once it has loaded.
     */
    @Override
    public void onBoardLoadSuccess(boolean requestFinished) {
        ProgressHud.dismiss2();
        loadFolder(null);
    }

    /**
     * Only the HUD is dismissed, so the list stays empty and the user can still go back or cancel.
     */
    @Override
    public void onBoardLoadFailed(int code, String errorMsg) {
        ProgressHud.dismiss2();
    }

    @Override
    public void onBoardUpToDate() {

    }

    @Override
    public void boardResourcePushPagesWithFeed(FeedItem feed, int resourcePagePushedCount, int totalToConvert) {

    }

    @Override
    public void onBoardRequestPublicDownloadUrlSuccess(String url) {

    }

    @Override
    public void onBoardRequestPublicDownloadUrlFailed(int code, String error) {

    }

    @Override
    public void onBoardPageNotePublicDownloadUrlRequestSuccess(String url, PageItem pageItem) {

    }

    @Override
    public void onBoardPageNotePublicDownloadUrlRequestFailed(int code, String error, PageItem pageItem) {

    }

    @Override
    public void onMeetInfoUpdated() {

    }

    @Override
    public void onBoardRequestInvitationTokenSuccess(String url) {

    }

    @Override
    public void onBoardRequestInvitationTokenFailed(int code, String error) {

    }

    @Override
    public void onBoardResourceDownloadProgress(BoardResource resource, long totalBytes, long progressBytes) {

    }

    @Override
    public void onBoardResourceDownloadCompleted(BoardResource resource) {

    }

    @Override
    public void onBoardCommentUploadedSuccess(PageComment comment) {

    }

    @Override
    public void onBoardTodoCreated(BoardItem todoItem) {

    }

    @Override
    public void onBoardTodoUpdated(BoardItem todoItem) {

    }

    @Override
    public void onBoardTodoDeleted(BoardItem todoItem) {

    }

    @Override
    public void onBoardTodoRequestSuccess() {

    }

    @Override
    public void onBoardTodoRequestFailed(int code, String message) {

    }

    @Override
    public void boardTodoOrderUpdate() {

    }

    @Override
    public void onBoardEmailPublicViewUrlSuccess() {

    }

    @Override
    public void onBoardEmailPublicViewUrlFailed(int code, String message) {

    }

    @Override
    public void onBoardRequestRecordingPublicViewUrlSuccess(String url) {

    }

    @Override
    public void onBoardRequestRecordingPublicViewUrlFailed(int code, String message) {

    }

    @Override
    public void onRecordingUploadComplete(Object tag) {

    }

    @Override
    public void onRecordingUploadFailed(Object tag) {

    }

    @Override
    public void onRecordingUploadProgress(long bytesWritten, long totalSize, Object tag) {

    }

    @Override
    public void onBoardRequestUploadAccessTokenSuccess(String accessToken) {

    }

    @Override
    public void onBoardRequestUploadAccessTokenFailed(int code, String message) {

    }

    /**
     * Adds the new folder to the rows already shown and sorts again, so it appears in order
     * without a full reload.
     */
    @Override
    public void boardFolderCreated(BoardNode folder) {
        if (adapter != null) {
            adapter.addFolder(folder);
            adapter.sortItems();
        }
    }

    @Override
    public void boardFolderUpdated(BoardNode folder) {

    }

    @Override
    public void boardFolderDeleted(BoardNode folder) {

    }

    /**
     * Opens the new folder, which also makes it the manager's destination folder.
     */
    @Override
    public void onBoardFolderCreatedSuccess(BoardNode folderItem) {
        ProgressHud.dismiss2();
        loadFolder(folderItem);
    }

    @Override
    public void onBoardFolderCreatedFailed(int code, String msg) {
        // The failure is only logged and the HUD closed, so the current folder stays on screen.
        Logger.error(TAG, "onBoardFolderCreatedFailed(), code = " + code + ", message = " + msg);
        ProgressHud.dismiss2();
    }

    @Override
    public void onBoardFolderUpdatedSuccess(BoardNode folderItem) {

    }

    @Override
    public void onBoardFolderUpdatedFailed(BoardNode folderItem, int code, String msg) {

    }

    @Override
    public void onBoardFolderDeletedSuccess(BoardNode folderItem) {

    }

    @Override
    public void onBoardFolderDeletedFailed(BoardNode folderItem, String msg, int code) {

    }

    @Override
    public void onBoardFileUpdatedSuccess(PageGroupItem fileItem) {

    }

    @Override
    public void onBoardFileUpdatedFailed(PageGroupItem fileItem, String msg, int code) {

    }

    /**
     * Reacts only to the file that createScreenshotFile returned. The toast is shown in any case,
     * but the HUD is dismissed and the activity finished only while the fragment is attached.
     * Clearing snapFile makes later file events ignored.
     */
    @Override
    public void boardFileCreated(PageGroupItem fileItem) {
        if (snapFile != null && snapFile.isSamePageGroup(fileItem)) {
            AppUtils.showToast(ApplicationDelegate.getContext(), R.string.Saved_successfully);
            if (!isDetached()) {
                ProgressHud.dismiss2();
                AppUtils.finishActivity(getActivity());
            }
            snapFile = null;
        }
    }

    @Override
    public void boardFileUpdated(PageGroupItem fileItem) {

    }

    @Override
    public void boardFileDeleted(PageGroupItem fileItem) {

    }

    @Override
    public void boardFileOrderUpdated(BoardNode parent) {

    }

    @Override
    public void onBoardFileFolderRequestPublicViewUrlSuccess(String url, String token) {

    }

    @Override
    public void onBoardFileFolderRequestPublicViewUrlFailed(int code, String errorMsg) {

    }

    @Override
    public void onBoardFileCopyRequestSuccess() {

    }

    @Override
    public void onBoardFileCopyRequestFailed(int code, String errorMsg) {

    }

    @Override
    public void onBoardFileMoveRequestSuccess(BoardItem3 boardItem3) {

    }

    @Override
    public void onBoardFileMoveRequestFailed(BoardItem3 boardItem3, String message, int code) {

    }

    @Override
    public void onBoardFileDeleteRequestSuccess() {

    }

    @Override
    public void onBoardFileDeleteRequestFailed(int code, String errorMsg) {

    }

    @Override
    public void boardTagCreated(BoardInfo tagItem) {

    }

    @Override
    public void boardTagDeleted(BoardInfo tagItem) {

    }

    @Override
    public void boardTagUpdated(BoardInfo tagItem) {

    }

    @Override
    public void onBoardTagCreateRequestSuccess() {

    }

    @Override
    public void onBoardTagCreateRequestFailed(int code, String errorMsg) {

    }
}
