/*
 * Drives the binder settings screen: a BinderSettingsSection built in createAdapter supplies the
 * rows, onCellClick routes each tapped row by its id to an action such as picking a cover,
 * sharing, copying, leaving or editing the description, and isCloseOnDone writes the edited title,
 * push/read-only state, member changes and cover back through the inherited memberPresenter. The
 * fragment observes CategoryManager from onViewCreated until onDestroyView, and each update swaps
 * the presenter's member and refreshes the name row. A picked cover path is kept in coverPath,
 * saved across recreation, and takes precedence over the presenter's board id when onResume
 * redraws the rows.
 */
package com.belrazo.binder.member;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ArrayAdapter;

import com.squareup.otto.Subscribe;
import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.ErrorHandler;
import com.belrazo.binder.EventBus;
import com.belrazo.binder.FeatureFlags;
import com.belrazo.binder.R;
import com.belrazo.binder.SDKFeatureConfig;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.board.BoardInfo;
import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.BoardPresenter;
import com.belrazo.binder.board.BoardResource;
import com.belrazo.binder.board.CategoryManager;
import com.belrazo.binder.board.BinderStore;
import com.belrazo.binder.board.ContactItem;
import com.belrazo.binder.board.PageComment;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.category.BinderSettingsAdapter;
import com.belrazo.binder.category.CategorySelectFragment;
import com.belrazo.binder.category.FilterManager;
import com.belrazo.binder.conversation.EditDescriptionDialog;
import com.belrazo.binder.conversation.EmailAddressFragment;
import com.belrazo.binder.event.Message;
import com.belrazo.binder.event.UserEvent;
import com.belrazo.binder.share2.BinderShareHelper;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.BinderDisplayUtils;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.util.MediaUtil;
import com.belrazo.binder.widget.ProgressHud;
import com.belrazo.binder.ui.widget.uitableview.listener.OnCellClickListener;
import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;

import java.util.Observable;
import java.util.Observer;

public class BinderDetailsFragment extends BinderMemberListFragment implements OnCellClickListener, Observer {

    private static final String TAG = BinderDetailsFragment.class.getSimpleName();
    /**
     * Bundle key under which onSaveInstanceState stores coverPath and onViewCreated reads it back.
     */
    private static final String ARG_BOARD_COVER_PATH = "cover_path";

    /**
     * Local file path of the cover picked in handleCoverPicked; null until a pick happens or a
     * saved state restores it, and read by refreshView and isCloseOnDone.
     */
    private String coverPath;

    /**
     * Set only by createAdapter, so every method that uses it checks for null first.
     */
    protected BinderSettingsSection settingsSection;

    /**
     * Bus handler that forwards Message events unchanged to the base class.
     */
    @Subscribe
    @Override
    public void processEvent(Message message) {
        super.processEvent(message);
    }

    /**
     * Closes the screen when a code 2 user event carries the board shown here; a null payload,
     * another board or any other code leaves the screen open.
     */
    @Subscribe
    public void onUserContactEvent(UserEvent event) {
        switch (event.getCode()) {
            case 2: {
                BoardItem3 board = (BoardItem3) event.getPayload();
                if (board != null) {
                    if (board.isSameBoard(this.board)) {
                        closeActivity();
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // coverPath is restored before updateItemViews runs, so a cover picked before recreation
        // is still there when onResume calls refreshView.
        if (savedInstanceState != null) {
            coverPath = savedInstanceState.getString(ARG_BOARD_COVER_PATH, null);
        }

        updateItemViews();
    }

    /**
     * Registers for CategoryManager notifications, which arrive in update; onDestroyView removes
     * the same registration.
     */
    protected void updateItemViews() {
        CategoryManager.addObserver(this);
    }

    /**
     * Protected hook that returns true here, so refreshView reloads the name row; an override
     * returning false makes refreshView clear the name text instead.
     */
    protected boolean refreshMemberViews() {
        return true;
    }

    /**
     * Always true, so refreshView always takes the branch that sets a cover source.
     */
    private boolean openUserProfile() {
        return Boolean.TRUE;
    }

    @Override
    public void onDestroyView() {
        // Unregisters before teardown and resets the shared current category, so nothing selected
        // on this screen stays current afterwards.
        CategoryManager.removeObserver(this);
        CategoryManager.getInstance().setCurrentCategory((ContactItem) null);
        super.onDestroyView();
    }

    @Override
    public void onBoardRequestPublicViewUrlFailed(int code, String message) {
        // Both outcomes of the public view URL request close the progress HUD, such as the one
        // shareBinder shows.
        ProgressHud.dismiss2();
    }

    @Override
    public void onBoardRequestPublicViewUrlSuccess(String url, String accessToken, String contentType) {
        super.onBoardRequestPublicViewUrlSuccess(url, accessToken, contentType);
        ProgressHud.dismiss2();
    }

    /**
     * Options value 2 makes the section add the Duplicate Binder row plus a Delete or Leave row;
     * the reference is kept because most handlers read and write rows through it.
     */
    @Override
    protected BinderSettingsAdapter createAdapter(BoardPresenter presenter) {
        settingsSection = new BinderSettingsSection(presenter, 2);
        return settingsSection;
    }

    /**
     * Applies every pending edit and then returns true in all cases; with no presenter or section
     * nothing is written but the screen still closes.
     */
    @Override
    protected boolean isCloseOnDone() {
        if (memberPresenter != null && settingsSection != null) {
            // update binder title
            String changedName = settingsSection.getTitleText();
            // Renames only when the title field is non-empty and differs, so clearing the field
            // keeps the old name.
            if (!TextUtils.isEmpty(changedName) && !TextUtils.equals(changedName, memberPresenter.getBoardName())) {
                memberPresenter.setBoardName(changedName);
            }

            // The push row's selected state is the editable state, so its inverse becomes the
            // read-only flag.
            memberPresenter.setReadOnly(!settingsSection.setup());

            // Member changes are flushed only for a board that exists and is not a template.
            if (board != null && !board.isTemplate()) {
                memberPresenter.flushMemberChange();
            }

            String boardId = memberPresenter.getBoardId();
            if (!TextUtils.equals(coverPath, boardId)) {
                super.onBinderCoverChanged2(coverPath);
            }
        }
        return true;
    }

    @Override
    protected int getInviteType() {
        return 4;
    }

    /**
     * Shows the category name of the presenter's current member in the name row, then reloads the
     * list if the inherited list view exists.
     */
    private void reloadMembers() {
        if (memberPresenter != null && settingsSection != null) {
            ContactItem contact = memberPresenter.getMember();
            String categoryTitle = BinderDisplayUtils.getCategoryName(contact);
            settingsSection.setNameText(categoryTitle);

            if (super.memberListView != null) {
                super.memberListView.reloadData();
            }
        }
    }

    @Override
    public void onCellClick(View view, IndexPath item) {
        Context context = ApplicationDelegate.getContext();
        // The keyboard is hidden before the null check, so it also closes when the tap is ignored.
        AndroidUtils.hideKeyboard(context, view);

        if (settingsSection == null | memberPresenter == null)
            return;
        // The row ids come from BinderSettingsSection: 2 cover, 4 push toggle, 7 duplicate, 8
        // delete or leave; cover, share and copy run only after the presenter's write-permission
        // check succeeds.
        int type = settingsSection.getItemId(item);
        switch (type) {
            case 2:
                if (memberPresenter.checkWritePermission(getActivity())) {
                    chooseCover();
                }
                break;
            case 3:
                openBoardPages();
                break;
            case 4:
                toggleOption();
                break;
            case 6:
                if (memberPresenter.checkWritePermission(getActivity())) {
                    shareBinder();
                }
                break;
            case 7:
                if (memberPresenter.checkWritePermission(getActivity())) {
                    copyBinder();
                }
                break;
            case 8:
                requestLeaveBinder();
                break;
            case 11:
                showBinderEmail();
                break;
            case 12:
                showDescriptionEditor();
                break;
            default:
                break;
        }
    }

    private void showDescriptionEditor() {
        if (memberPresenter == null) {
            return;
        }
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Any editor already shown under the same tag is removed in the same transaction, so at
        // most one description dialog exists.
        Fragment editor = fm.findFragmentByTag("descriptionEditor");
        if (editor != null) {
            ft.remove(editor);
        }

        ft.addToBackStack(null);
        String lastError = null;
        // The dialog starts from the controller's last error text, replaced by an empty string
        // when it is null or empty; the controller, which may be null, also becomes the dialog's
        // listener.
        BoardBase board = memberPresenter.getController();
        if (board != null) {
            lastError = board.getLastError();
        }
        if (TextUtils.isEmpty(lastError)) {
            lastError = "";
        }

        EditDescriptionDialog editDialog = EditDescriptionDialog.newInstance(lastError);
        editDialog.setListener(board);
        editDialog.show(ft, "descriptionEditor");
    }

    private void showBinderEmail() {
        if (memberPresenter == null || memberPresenter.getController() == null)
            return;
        String email;
        // With a configured email host the address is the board owner name, an at sign and the
        // host, for example owner "sales" and host "h" give "sales@h"; without a host the board
        // URL is shown instead.
        if (!TextUtils.isEmpty(SDKFeatureConfig.getInstance().getBinderEmailHost())) {
            StringBuilder builder = new StringBuilder();
            builder.append(memberPresenter.getController().getBoardOwnerName());
            builder.append("@");
            builder.append(SDKFeatureConfig.getInstance().getBinderEmailHost());
            email = builder.toString();
        } else {
            email = memberPresenter.getController().getBoardUrl();
        }

        EmailAddressFragment emailFragment = new EmailAddressFragment();
        Bundle args = new Bundle();
        args.putString("binder_email", email);
        AppUtils.pushFragment(getActivity(), emailFragment, args, true);
    }

    /**
     * Flips the push row's checked state and reloads the list so the toggle redraws; isCloseOnDone
     * later reads that state to set read-only.
     */
    private void toggleOption() {
        if (settingsSection != null) {
            boolean enable = settingsSection.setup();
            settingsSection.setPushChecked(!enable);
            super.memberListView.reloadData();
        }
    }

    private void shareBinder() {
        // The shared helper is reset before the permission check, so its earlier state is cleared
        // even when this method returns early.
        BinderShareHelper.getInstance().reset();
        if (!ErrorHandler.isAllowed(getActivity()))
            return;
        BinderShareHelper.getInstance().setActivity(getActivity());
        if (memberPresenter != null) {
            BinderShareHelper.getInstance().setTarget(memberPresenter.getController());
            // When the presenter reports the action cannot be performed, an alert asks for network
            // connectivity instead of showing the HUD.
            if (memberPresenter.canPerformAction()) {
                ProgressHud.showEmpty(getActivity());
            } else {
                showAlert2(0, getString(R.string.Network_connectivity_is_required_to_complete_the_task));
            }
        }
    }

    private void requestLeaveBinder() {
        // The activity is closed before anything else, so it closes even when board is null and no
        // message is posted.
        closeActivity();
        if (board == null) {
            return;
        }
        // The inherited binderOptionSource picks the message: 0 posts code 161, any other value
        // posts code 199 with the board set as the reply target.
        if (binderOptionSource == 0) {
            Message message = new Message(161);
            EventBus.getInstance().post(message);
        } else {
            Message message = new Message(199);
            message.setReplyTo(board);
            EventBus.getInstance().post(message);
        }
    }

    private void copyBinder() {
        if (memberPresenter == null) {
            return;
        }
        // The copy's name comes from the _s_Copy format string filled with the current board name.
        String text = getString(R.string._s_Copy, memberPresenter.getBoardName());
        if (!TextUtils.isEmpty(text)) {
            BinderStore manager = CategoryManager.getInstance().getManager();
            if (manager != null) {
                // The shared BinderStore does the duplication; any return other than 10001 shows
                // the connectivity toast.
                int ret = manager.duplicateBoard(board, text);
                // 10001: request accepted
                if (ret == 10001) {
                    // As in requestLeaveBinder, binderOptionSource 0 selects message 105 and any
                    // other value 202.
                    if (binderOptionSource == 0) {
                        Message message = new Message(105);
                        EventBus.getInstance().post(message);
                    } else {
                        Message message = new Message(202);
                        EventBus.getInstance().post(message);
                    }
                } else {
                    Context context = ApplicationDelegate.getContext();
                    AppUtils.showLongToast(context, R.string.Network_connectivity_is_required_to_complete_the_task);
                }
            }
        }
        // Reached on every path past the presenter check, including when no store is available, so
        // the screen always closes after a copy attempt.
        closeActivity();
    }

    private void chooseCover() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.Choose_Cover);

        // Keys 0 and 1 identify the two choices; the click handler compares the adapter's item id
        // for the tapped row with these keys.
        SparseIntArray items = new SparseIntArray();
        items.put(0, R.string.Choose_from_Binder);
        items.put(1, R.string.Choose_from_Photos);

        final ArrayAdapter adapter = AndroidUtils.createResourceAdapter(getActivity(), items);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                long tag = adapter.getItemId(which);
                int id = (int) tag;
                if (id == 0) {
                    pickPageCover();
                } else if (id == 1) {
                    pickImageFromGallery();
                }
            }
        });

        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the picked but not yet applied cover path so it survives recreation.
        outState.putString(ARG_BOARD_COVER_PATH, coverPath);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, leaving coverPath and the cover row unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        handleCoverPicked(requestCode, resultCode, data);
    }

    private void handleCoverPicked(int requestCode, int resultCode, Intent data) {
        // 101: gallery image, 102: binder page
        if (requestCode == 101 || requestCode == 102) {
            // The result intent is read for a URI; with no URI nothing changes.
            Uri uri = data.getData();
            if (uri == null) {
                return;
            }
            String scheme = uri.getScheme();
            Logger.info(TAG, "onActivityResult(), scheme = " + scheme);
            String path = null;
            // Only a content scheme is resolved through MediaUtil; any other scheme, or none, uses
            // the URI path directly.
            if (scheme != null) {
                if (scheme.equals("content")) {
                    path = MediaUtil.getFilePathFromUri(ApplicationDelegate.getContext(), uri);
                } else {
                    path = uri.getPath();
                }
            } else {
                path = uri.getPath();
            }
            Logger.info(TAG, "onActivityResult(), path = " + path);
            // The path is stored even when empty, so refreshView then falls back to the
            // presenter's board id for the cover.
            this.coverPath = path;
            if (settingsSection != null) {
                if (!TextUtils.isEmpty(path)) {
                    settingsSection.setBoard(board, path);
                } else {
                    Logger.warn(TAG, "onActivityResult(), path is empty");
                    settingsSection.setBoard(board, null);
                }
            }
        }
    }

    private void pickImageFromGallery() {
        // Request code 101 routes the result to handleCoverPicked as a gallery pick.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        super.startActivityForResult(intent, 101);
    }

    private void pickPageCover() {
        // Opens SelectBinderFragment in a stack activity under request code 102, configured to
        // choose a page, hide binder creation and the current binder, and show pages.
        Bundle args = new Bundle();
        args.putInt("page_choice_mode", 1);
        args.putBoolean("show_create_binder", false);
        args.putBoolean("show_current_binder", false);
        args.putBoolean("show_pages", true);
        AppUtils.startStackActivityForResult(getActivity(), this, 102, MXStackActivity.class,
                SelectBinderFragment.class.getName(), args);

    }

    private void openBoardPages() {
        if (memberPresenter == null) {
            return;
        }
        CategorySelectFragment categoryFragment = new CategorySelectFragment();
        Bundle args = new Bundle();
        // The pushed fragment gets an empty bundle; the presenter's member is set as the
        // FilterManager category beforehand.
        FilterManager.getInstance().setCategory(memberPresenter.getMember());
        AppUtils.pushFragment(getActivity(), categoryFragment, args, true);
    }

    /**
     * CategoryManager callback: the argument is cast to ContactItem and becomes the presenter's
     * member, then the name row and list are refreshed.
     */
    @Override
    public void update(Observable observable, Object o) {
        if (memberPresenter != null) {
            memberPresenter.setMember((ContactItem)o);
        }
        reloadMembers();
    }

    /**
     * Listener callbacks with empty bodies here and below have no effect on this screen.
     */
    @Override
    public void onResourcePublicViewUrlRequestSuccess(String url, String accessToken, String contentType, BoardResource brsc) {

    }

    @Override
    public void onResourcePublicViewUrlRequestFailed(int code, String error, BoardResource brsc) {

    }

    @Override
    public void onBoardLoadFailed(int board, String error) {
        // A failed board load closes the progress HUD.
        ProgressHud.dismiss2();
    }

    @Override
    public void onBoardRequestPublicDownloadUrlFailed(int code, String message) {

    }

    @Override
    public void onBoardRequestPublicDownloadUrlSuccess(String accessToken) {

    }

    @Override
    public void onBoardPageNotePublicDownloadUrlRequestFailed(int code, String message, PageItem pageItem) {

    }

    @Override
    public void onBoardPageNotePublicDownloadUrlRequestSuccess(String accessToken, PageItem pageItem) {

    }

    @Override
    public void onMeetInfoUpdated() {

    }

    @Override
    public void onBoardRequestInvitationTokenFailed(int code, String message) {

    }

    @Override
    public void onBoardRequestInvitationTokenSuccess(String invitationToken) {

    }

    @Override
    public void onBoardResourceDownloadProgress(BoardResource boardResource, long downloadBytes, long totalSize) {

    }

    @Override
    public void onBoardResourceDownloadCompleted(BoardResource boardResource) {

    }

    @Override
    public void onBoardCommentUploadedSuccess(PageComment comment) {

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
    public void onBoardTodoRequestFailed(int errorCode, String error) {

    }

    @Override
    public void boardTodoOrderUpdate() {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        // Rows are rebuilt on every resume, including after returning from a cover picker.
        super.onResume();
        refreshView();
    }

    private void refreshView() {
        if (memberPresenter == null || settingsSection == null) {
            return;
        }

        // The title row is refreshed from the board's display name, overwriting any unsaved text
        // in it.
        String name = BinderDisplayUtils.getBoardItemName(board);
        settingsSection.setTitleText(name);

        if (refreshMemberViews()) {
            reloadMembers();
        } else {
            settingsSection.setNameText(null);
        }

        // Cover source priority: a picked coverPath first, then the presenter's board id, then the
        // default branding cover path when that id is empty.
        if (openUserProfile()) { //update board.
            if (!TextUtils.isEmpty(coverPath)) {
                settingsSection.setBoard(board, coverPath);
            } else {
                String boardId = memberPresenter.getBoardId();
                if (TextUtils.isEmpty(boardId)) {
                    boardId = FeatureFlags.getInstance().getDefaultBrandingCoverPath2();
                }
                settingsSection.setBoard(board, boardId);
            }
        } else {
            settingsSection.setBoard(board, null);
        }

        // The push row mirrors the presenter's editable state, the inverse of what isCloseOnDone
        // writes as read-only.
        settingsSection.setPushChecked(memberPresenter.isEditable());
        super.memberListView.reloadData();
    }

    @Override
    public void onBoardEmailPublicViewUrlSuccess() {

    }

    @Override
    public void onBoardEmailPublicViewUrlFailed(int code, String message) {

    }

    @Override
    public void onBoardRequestRecordingPublicViewUrlSuccess(String accessToken) {

    }

    @Override
    public void onBoardRequestRecordingPublicViewUrlFailed(int errCode, String message) {

    }

    @Override
    public void onRecordingUploadComplete(Object recording) {

    }

    @Override
    public void onRecordingUploadFailed(Object recording) {

    }

    @Override
    public void onRecordingUploadProgress(long uploaded, long total, Object recording) {

    }

    @Override
    public void onBoardRequestUploadAccessTokenSuccess(String token) {

    }

    @Override
    public void onBoardRequestUploadAccessTokenFailed(int errCode, String message) {

    }

    @Override
    public void boardTagCreated(BoardInfo boardTag) {

    }

    @Override
    public void boardTagDeleted(BoardInfo boardTag) {

    }

    @Override
    public void boardTagUpdated(BoardInfo boardTag) {

    }

    @Override
    public void onBoardTagCreateRequestSuccess() {

    }

    @Override
    public void onBoardTagCreateRequestFailed(int errorCode, String errorMsg) {

    }
}
