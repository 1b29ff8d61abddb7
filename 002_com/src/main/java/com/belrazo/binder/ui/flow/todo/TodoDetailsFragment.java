package com.belrazo.binder.ui.flow.todo;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderReference;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.FlowReference;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.chooser.binder.ForwardBinderFragment;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.flow.AbsFlowDetailsFragment;
import com.belrazo.binder.ui.flow.FlowShareFileHelper;
import com.belrazo.binder.ui.util.BinderCommentUtil;
import com.belrazo.binder.ui.util.ClipboardUtil;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.common.framework.R;
import com.belrazo.core.MEPCoreManager;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.util.Log;

import java.util.ArrayList;

import net.londatiga.android.ActionItem;

import org.parceler.Parcels;

public class TodoDetailsFragment
        extends AbsFlowDetailsFragment<TodoDetailsPresenterImpl, BinderTodo, TodoFlowViewHolder>
        implements TodoDetailsView {

    public static final String TAG = TodoDetailsFragment.class.getSimpleName();

    /**
     * {@inheritDoc}
     */
    @Override
    protected long getDueDate() {
        // The to-do's own due date is used only when the parent returns 0 and a to-do is loaded.
        // For example, a parent value of 0 with a to-do due date D gives D, and with no to-do it
        // stays 0.
        long time = super.getDueDate();
        if (time == 0 && mBaseObject != null)
            time = mBaseObject.getDueDate();
        return time;
    }

    @Override
    protected void checkBookmarkButton(boolean state) {
        // The bookmark is hidden for to-dos whatever state is passed in.
        if (this.mBookmarkIv != null) {
            this.mBookmarkIv.setVisibility(View.GONE);
        }
    }

    @Override
    protected void checkMoreButton() {
        if (this.mMoreBtn != null) {
            this.mMoreBtn.setVisibility((canEdit()) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected boolean canEdit() {
        // All three conditions must hold, so completing a to-do hides the More button through
        // checkMoreButton.
        return mBaseObject != null && !mBaseObject.isCompleted() && super.canWrite();
    }

    @Override
    protected void onMoreBtnClicked(View v) {
        ArrayList<ActionItem> actionList = new ArrayList<>();
        // Copy is allowed by default when there is no ACL manager; only an ACL manager can
        // withhold it.
        boolean canCopy = true;
        if (MEPCoreManager.getInstance().getACLManager() != null) {
            canCopy = MEPCoreManager.getInstance().getACLManager().canShareInternally();
        }
        if (canCopy) {
            // These action ids must match the cases in onPopupMenuAction, because the menu item id
            // is the action id.
            actionList.add(new ActionItem(1004, R.string.Copy_to));
        }

        // Delete is offered regardless of the ACL check.
        actionList.add(new ActionItem(1002, R.string.Delete));

        PopupMenu popupMenu = new PopupMenu(getActivity(), v);

        for (int i = 0; i < actionList.size(); i++) {
            ActionItem item = actionList.get(i);
            popupMenu.getMenu().add(0, item.getActionId(), 0, item.getTitleResId());
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                onPopupMenuAction(item.getItemId());
                return false;
            }
        });

        popupMenu.show();
    }

    private void onPopupMenuAction(int itemId) {
        switch (itemId) {
            case 1004:
                clickOnCopyTo();
                break;

            case 1008:
                clickOnMove();
                break;
            case 1002:
                clickOnDelete();
                break;
            default:
                break;
        }
    }

    private void clickOnMove() {
        Log.i(TAG, "clickOnMove");

        if (mPresenter != null) {
            // The flag is true for move here and false in clickOnCopyTo.
            mPresenter.copyOrMoveTo(true);
        }
    }

    private void clickOnCopyTo() {
        Log.i(TAG, "clickOnCopyTo");
        if (mPresenter != null) {
            mPresenter.copyOrMoveTo(false);
        }
    }

    private void clickOnDelete() {
        Log.i(TAG, "clickOnDelete");
        // The presenter deletes only after the user confirms; cancelling does nothing.
        MXAlertDialog.showConfirmDialog(ApplicationDelegate.getContext(), null,
                ApplicationDelegate.getString(R.string.Do_you_want_to_delete_the_to_do_item),
                R.string.Delete, new MXAlertDialog.OnConfirmDialogListener() {
                    @Override
                    public void onConfirmed() {
                        if (mPresenter != null) {
                            mPresenter.delete();
                        }
                    }

                    @Override
                    public void onCancelled() {

                    }
                });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set before onCreate, since getArguments() is used without a null
        // check. Without the BinderTodoVO key, mBaseObject keeps its earlier value, and the share
        // and chat setup below runs only if that value is non-null.
        if (getArguments().containsKey("BinderTodoVO")) {
            BinderTodoVO vo = Parcels.unwrap(getArguments().getParcelable("BinderTodoVO"));
            mBaseObject = vo.toBinderTodo();
        }
        if (mBaseObject != null) {
            mShareHelper = new FlowShareFileHelper(this, mPermissionHelper, this, this);
            mShareHelper.setBinderId(mBaseObject.getBinderId());
            // The chat controller is looked up by binder id under the "ChatController" key. When
            // it is absent, mChatConfig is left untouched.
            mChatController = (ChatControllerImpl) ActionListenerManager.getInstance()
                    .getObject(mBaseObject.getBinderId(), "ChatController");
            if (mChatController != null) {
                mChatConfig = mChatController.getChatConfig();
            }
        }
        // The presenter receives the to-do even when it is null.
        mPresenter.setBaseObject(mBaseObject);

        if (getArguments().containsKey("arg_start_from_tag")) {
            int from = getArguments().getInt("arg_start_from_tag");
            // Only a start tag of 1 marks the fragment as opened from the user's to-do list; any
            // other value sets false.
            mPresenter.setFromMytodoList(from == 1);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected TodoDetailsPresenterImpl getPresenter() {
        // Returns a new presenter on every call.
        return new TodoDetailsPresenterImpl();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    @Override
    protected void onCreateBaseObjectContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    }

    @Override
    protected TodoFlowViewHolder createHeaderViewHolder() {
        // The header is inflated without a parent view.
        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_todo_details, null, false);
        return new TodoFlowViewHolder(getContext(), headerView, this);
    }

    @Override
    public void updateUI() {
        Log.i(TAG, "updateUI");

        // Does nothing until a header view holder exists; the same guard applies in
        // setReminderDate.
        if (mViewHolder != null) {
            mViewHolder.updateTaskInfo(mBaseObject);
        }
    }

    @Override
    public void setReminderDate(long time) {
        Log.i(TAG, "setReminderDate: time={}", time);

        if (mViewHolder != null) {
            mViewHolder.setRemindMe(time);
        }
    }

    @Override
    public void closeView() {
        Log.i(TAG, "closeView");
        super.onClose();
    }

    @Override
    public void selectTargetBinder(boolean containsCurrent) {
        Bundle args = new Bundle();
        // The chooser opens with action id 180 and start tag 3. show_current_binder is the inverse
        // of containsCurrent, and the source board id is added only when a to-do is loaded.
        args.putInt("action_id", 180);
        args.putInt("arg_start_from_tag", 3);
        args.putBoolean("show_current_binder", !containsCurrent);
        if (mBaseObject != null) {
            args.putString("sourceBoardId", mBaseObject.getBinderId());
        }
        UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY), ForwardBinderFragment.class, args);
    }

    @Override
    public void showMoveSuccessMessage() {
        Toast.makeText(getActivity(), R.string.Move_successfully, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showCopySuccessMessage() {
        Toast.makeText(getActivity(), R.string.Forwarded_successfully, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDeleteAttachment(final EntityBase item) {
        // Attachment types other than these two are ignored.
        if (item instanceof FlowReference) {
            showDeleteFlowAttachmentDialog((FlowReference) item);
        } else if (item instanceof BinderReference) {
            showDeleteTodoAttachmentDialog((BinderReference) item);
        }
    }

    @Override
    protected void otherMenuHandler(MenuItem menuItem, DecoratedFeed df) {
        BinderComment todoComment = df.getOriginalFeed().getTodoComment();
        switch (menuItem.getItemId()) {
            case 1013:
                if (df != null) {
                    // This case confirms deletion of the feed's to-do reference through the same
                    // dialog as the attachment list.
                    showDeleteTodoAttachmentDialog(df.getOriginalFeed().getTodoReference());
                }
                break;
            case 1020:
                // Copies the plain comment text to the clipboard.
                String text = BinderCommentUtil.getComment(todoComment);
                ClipboardUtil.copyToClipboard(getActivity(), text);
                break;
            case 1021:
                // The feed and comment are kept until sendEditText hands the new text to
                // updateTodoComment.
                mEditFeed = df.getOriginalFeed();
                mEditComment = todoComment;
                mType = 5;
                startEditMessage();
                break;
            case 1022:
                // When the flag is on, the user confirms the deletion first. Otherwise the reply
                // is deleted at once through the presenter.
                if (Flaggr.getInstance().isEnabled(R.bool.enable_show_delete_message)) {
                    showDeleteReplyConfirm(df.getOriginalFeed());
                } else {
                    deleteReplyFeedQuietly(df.getOriginalFeed());
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void deleteReplyFeedQuietly(BinderFeed feed) {
        mPresenter.deleteTodoComment(feed);
    }

    @Override
    protected void sendEditText() {
        // With no editor there is no text to send, and mEditFeed stays set.
        if (mEditor == null) {
            return;
        }
        String text = mEditor.getText().toString();
        updateTodoComment(text);
    }

    public void updateTodoComment(String text) {
        mPresenter.updateTodoComment(mEditFeed, text, getMentionedUserIds(text));
        // Cleared after use, so a later call does not reuse the same feed.
        mEditFeed = null;
    }

    protected void showDeleteTodoAttachmentDialog(BinderReference item) {
        if (item != null) {
            AlertDialogFragment.Builder alertBuilder = new AlertDialogFragment.Builder(getActivity());
            alertBuilder.setMessage(ApplicationDelegate.getString(R.string.Are_you_sure_to_remove_this_attachment));
            alertBuilder.setPositiveButton(R.string.Delete, this);
            alertBuilder.setNegativeButton(R.string.Cancel, this);

            // Only the object id and item id travel with the dialog. onClickPositive rebuilds a
            // BinderReference from these two values, so no other field of the original reference
            // is available there.
            Bundle bundle = new Bundle();
            bundle.putString("objectId", item.getObjectId());
            bundle.putString("itemId", item.getId());

            alertBuilder.setExtras(bundle);
            // onClickPositive matches this tag to recognise the dialog.
            showDialog(alertBuilder.create(), "delete_todo_attachment_dlg");
        }
    }

    @Override
    public void onClickPositive(AlertDialogFragment fragment) {
        // Positive clicks on any other dialog go to the parent fragment.
        if ("delete_todo_attachment_dlg".equals(fragment.getTag())) {
            if (mPresenter != null) {
                // Reads back the objectId and itemId keys written in
                // showDeleteTodoAttachmentDialog.
                Bundle bundle = fragment.getArguments();
                String objectId = bundle.getString("objectId");
                String itemId = bundle.getString("itemId");
                BinderReference reference = new BinderReference();
                reference.setObjectId(objectId);
                reference.setId(itemId);
                deleteTodoAttachment(reference);
            }
        } else {
            super.onClickPositive(fragment);
        }
    }

    public void deleteTodoAttachment(BinderReference reference) {
        if (mPresenter != null) {
            mPresenter.deleteTodoAttachment(reference);
        }
    }

    @Override
    public void onBinderDataReady(BinderTodo todo) {
        // The new to-do replaces the current one. When no binder object exists yet, a placeholder
        // that holds only the to-do's binder id is created.
        mBaseObject = todo;
        if (mBinderObject == null) {
            mBinderObject = new BinderObject();
            mBinderObject.setObjectId(mBaseObject.getBinderId());
        }
        if (mViewHolder != null) {
            mViewHolder.setBaseObject(mBaseObject);
            mViewHolder.setCanWrite(canWrite());
            mViewHolder.setActivity(getActivity());
        }

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }

        updateInputBox();
        // The keyboard opens only for writable to-dos when requested, and is posted on mHandler
        // with a 1000 ms delay.
        if (canWrite() && isShowSoftKeyboard()) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showSoftKeyBoard(true);
                }
            }, 1000);
        }
    }

    @Override
    protected long getReminderTime() {
        // This method, getPriority and getOriginalFeed dereference mBaseObject without a check, so
        // the to-do must already be loaded.
        return mBaseObject.getReminderTime();
    }

    @Override
    protected boolean getPriority() {
        return mBaseObject.isMarked();
    }

    @Override
    protected String getBinderId() {
        if (mBaseObject != null) {
            // With no to-do loaded this returns an empty string, which hasAddFile then uses as the
            // lookup key.
            return mBaseObject.getBinderId();
        }
        return "";
    }

    @Override
    protected boolean hasAddFile() {
        // Adding files is allowed by default. A chat config can turn it off, and the presenter
        // must also allow it, because all three checks are combined.
        boolean addFileEnabled = true;
        ChatControllerImpl chatController = (ChatControllerImpl) ActionListenerManager.getInstance()
                .getObject(getBinderId(), "ChatController");
        if (chatController != null && chatController.getChatConfig() != null)
            addFileEnabled = chatController.getChatConfig().isAddFileEnabled();
        return mPresenter != null && mPresenter.hasAddFile() && addFileEnabled;
    }

    public void deleteBinderTodo() {
        if (mPresenter != null) {
            mPresenter.delete();
        }
    }

    @Override
    protected BinderFeed getOriginalFeed() {
        return mBaseObject.getOriginalFeed();
    }

    @Override
    public void onAttachmentItemClick() {
        TodoAttachmentsFragment attachmentsFragment = new TodoAttachmentsFragment();
        // Request code 256 identifies results coming back from the attachments list.
        attachmentsFragment.setTargetFragment(this, 256);
        Bundle bundle = new Bundle();
        BinderTodoVO vo = new BinderTodoVO();
        // The attachments fragment gets a VO copy of the to-do, parceled under "arg_todo", rather
        // than the live object.
        vo.copyFrom(mBaseObject);
        bundle.putParcelable("arg_todo", Parcels.wrap(vo));
        UIDevice.pushFragment(getActivity(), attachmentsFragment, bundle, true, TodoAttachmentsFragment.TAG);
    }
}
