/*
 * A details screen for a single text-message comment in a flow, built on AbsFlowDetailsFragment
 * with a TextMessageFlowDetailsPresenterImpl. It keeps the originating BinderFeed, passes it to
 * the presenter on creation, and uses it for edits and bot button actions. The base object's
 * context menu adds items in group 20 (Copy to, Copy, Edit, Delete), which onContextItemSelected
 * routes to handleContextMenuItem; Edit and Delete appear only for a writer who authored the
 * comment and while the configured expiry windows allow. The fragment also hides the to-do
 * controls, hides the reply input when a flag is off, and stops header audio playback on request.
 */
package com.belrazo.binder.ui.flow.textmessage;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;

import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.chooser.binder.ForwardBinderFragment;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.flow.AbsFlowDetailsFragment;
import com.belrazo.binder.ui.util.BinderCommentUtil;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.ClipboardUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.common.framework.R;
import com.belrazo.core.MEPCoreManager;
import com.belrazo.util.Log;

public class TextMessageFlowDetailsFragment extends AbsFlowDetailsFragment<
        TextMessageFlowDetailsPresenterImpl, BinderComment, TextMessageViewHolder>
        implements TextMessageFlowDetailsView, TextMessageViewHolder.OnMxButtonListener, TextMessageViewHolder.OnCheckedChangeListener {
    public static final String TAG = TextMessageFlowDetailsFragment.class.getSimpleName();
    /**
     * Set in onCreate from getOriginalFeed and replaceable through setFeed; onMxButtonClick does
     * nothing while it is null.
     */
    private BinderFeed feed;

    /**
     * The item ids match those added in onCreateBaseObjectContextMenu: 1001 Edit, 1002 Delete,
     * 1003 Copy, 1004 Copy to.
     */
    private void handleContextMenuItem(MenuItem item) {
        switch (item.getItemId()) {
            case 1002: {
                // With the flag on, the user must confirm first; otherwise the comment is deleted
                // through the presenter at once.
                if (Flaggr.getInstance().isEnabled(R.bool.enable_show_delete_message)) {
                    showDeleteMessageConfirmDialog();
                    break;
                }
                deleteBaseObjQuietly();
                break;
            }

            case 1001: {
                if (mBaseObject == null) {
                    break;
                }

                BinderComment comment = mBaseObject;

                TextMessageFlowEditFragment f = new TextMessageFlowEditFragment();
                // Registers this fragment as the edit fragment's target, and passes the current
                // comment text as the text to edit.
                f.setTargetFragment(this, 0);

                Bundle args = new Bundle();
                args.putString("flow_text_message", BinderCommentUtil.getComment(comment));
                args.putInt("flow_edit_type", 2);
                UIDevice.pushFragment(getActivity(), f, args, true, TextMessageFlowEditFragment.TAG);
                break;
            }

            case 1003: {
                if (mBaseObject == null) {
                    break;
                }

                BinderComment comment = mBaseObject;

                // Copy uses getNormalComment, while Edit uses getComment.
                String text = BinderCommentUtil.getNormalComment(comment);
                ClipboardUtil.copyToClipboard(getActivity(), text);
                break;
            }

            case 1004: {
                if (mBaseObject == null) {
                    break;
                }

                String text = null;
                // Rich text wins; android TextUtils.isEmpty treats null as empty, so null or ""
                // rich text falls back to the plain text.
                if (!TextUtils.isEmpty(mBaseObject.getRichText())) {
                    text = mBaseObject.getRichText();
                } else {
                    text = mBaseObject.getText();
                }
                Bundle args = new Bundle();
                // The create-binder option in the chooser follows the enable_create_binder flag.
                boolean showCreateBinder = Flaggr.getInstance().isEnabled(R.bool.enable_create_binder);
                args.putBoolean("show_create_binder", showCreateBinder);
                args.putBoolean("show_current_binder", false);
                args.putString("data", text);
                args.putInt("action_id", 179);
                UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY), ForwardBinderFragment.class.getName(), args, "forward_binder_fragment");
                break;
            }
        }
    }

    /**
     * This fragment handles both dialog buttons, and the comment's object and item ids travel in
     * the dialog extras.
     */
    private void showDeleteMessageConfirmDialog() {
        if (mBaseObject == null) {
            return;
        }

        // Display alert to get user's confirmation
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        String title = ApplicationDelegate.getString(R.string.Delete_Message);
        String msg = ApplicationDelegate.getString(R.string.Delete_this_message_and_any_associated_replies);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.Delete, this);
        builder.setNegativeButton(R.string.Cancel, this);

        Bundle bundle = new Bundle();
        bundle.putString("objectId", mBaseObject.getObjectId());
        bundle.putString("itemId", mBaseObject.getId());
        builder.setExtras(bundle);
        super.showDialog(builder.create(), "delete_base_obj_dlg");
    }

    private boolean isMyComment(BinderComment comment) {
        // Returns false for a null comment; a non-null comment must have a non-null commenter.
        if (comment != null && comment.getCommenter().isMyself()) {
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        feed = getOriginalFeed();
        // The presenter gets the feed only when both exist at creation.
        if (mPresenter != null && feed != null) {
            mPresenter.setFeed(feed);
        }
    }

    @Override
    protected TextMessageFlowDetailsPresenterImpl getPresenter() {
        // Returns a new presenter instance on each call.
        return new TextMessageFlowDetailsPresenterImpl();
    }

    @Override
    public void onDiscardRecording() {
        Log.i(TAG, "onDiscardRecording");
        if (mPresenter != null) {
            mPresenter.resetAudioFeed();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mInputBoxHelper != null) {
            mInputBoxHelper.setHint(R.string.Write_a_reply);
        }
    }

    @Override
    protected TextMessageViewHolder createHeaderViewHolder() {
        // The header holder gets this fragment as both of its listeners, plus the checked-change
        // listener that drives makeTodo.
        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_text_message_details, null, false);
        TextMessageViewHolder headerViewHolder = new TextMessageViewHolder(getContext(),
                headerView, this, this, null, null);
        headerViewHolder.setOnCheckedChangeListener(this);
        return headerViewHolder;
    }

    /**
     * Reads four view tags: type, value, url and title. bot_account_link asks the presenter for a
     * web app token, bot_postback posts back with the app's domain URL, and any other type does
     * nothing.
     */
    @Override
    public void onMxButtonClick(View btn) {
        BinderFeed feed = this.feed;
        if(feed == null){
            return;
        }
        Log.e(TAG, "MxButton:"+ btn.getTag(R.id.tag_key_1)
                +" -- "+ btn.getTag(R.id.tag_key_2));

        String type = (String) btn.getTag(R.id.tag_key_1);
        String value  = (String) btn.getTag(R.id.tag_key_2);
        String url    = (String) btn.getTag(R.id.tag_key_3);
        String title  = (String) btn.getTag(R.id.tag_key_4);
        if("bot_account_link".equals(type)){
            if(mPresenter != null){
                mPresenter.createWebAppToken(feed);
            }
        }else if( "bot_postback".equals(type)){
            if(mPresenter != null){
                mPresenter.botPostBack(feed, url, value, title, ApplicationDelegate.getInstance().getDomainUrl());
            }
        }else if( "callback".equals(type)){

        }
    }

    @Override
    protected void onCreateBaseObjectContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Audio comments get neither copy item. Copy to also requires canShareInternally, or no
        // ACL manager at all, because the flag starts as true.
        boolean allowOpenOrDownloadFileFile = !BinderCommentUtil.isAudioComment(mBaseObject);
        if (allowOpenOrDownloadFileFile){
            boolean isInternalGuest = true;
            if (MEPCoreManager.getInstance().getACLManager() != null) {
                isInternalGuest = MEPCoreManager.getInstance().getACLManager().canShareInternally();
            }
            if (isInternalGuest) {
                menu.add(20, 1004, 0, getString(R.string.Copy_to));
            }
            menu.add(20, 1003, 0, getString(R.string.Copy));
        }

        // Edit and Delete each need their own expiry window still open, and both windows come from
        // the chat config.
        long commentEditExpireTime = BinderUtil.getCommentEditExpireTime(mChatConfig);
        long commentDeleteExpireTime = BinderUtil.getCommentDeleteExpireTime(mChatConfig);
        boolean enableEdit = BinderCommentUtil.isEditOrDeleteTimeValid(mBaseObject, commentEditExpireTime);
        boolean enableDelete = BinderCommentUtil.isEditOrDeleteTimeValid(mBaseObject, commentDeleteExpireTime);
        // Users who cannot write, or who do not own the comment, get only the copy items.
        if (!canWrite()) {
            return;
        }

        if (!isMyComment(mBaseObject)) {
            return;
        }

        // Audio comments can be deleted but not edited.
        if (!BinderCommentUtil.isAudioComment(mBaseObject) && enableEdit) {
            menu.add(20, 1001, 0, getString(R.string.Edit));
        }

        if (enableDelete) {
            menu.add(20, 1002, 0, getString(R.string.Delete));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only group 20 items are handled here; the base class still sees every item, and its
        // result is returned.
        if (item.getGroupId() == 20) {
            handleContextMenuItem(item);
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected void updateInputBox() {
        // With the work-flow flag off, the reply input is hidden instead of updated.
        if (Flaggr.getInstance().isEnabled(R.bool.enable_work_flow)) {
            super.updateInputBox();
        } else {
            if (mInputLayout != null) {
                mInputLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void deleteBaseObjQuietly() {
        if (mPresenter != null) {
            mPresenter.deleteComment();
        }
    }

    public void updateBaseObjectComment(String newUserInputComment) {
        if (mPresenter != null) {
            // Sends the feed, the new text and the user ids mentioned in that text to the
            // presenter's offline update.
            mPresenter.updateCommentOffline(feed, newUserInputComment, getMentionedUserIds(newUserInputComment));
        }
    }

    @Override
    public void setFeed(BinderFeed feed) {
        this.feed = feed;
    }

    @Override
    public void onFlowDataReady(BinderFlow flow) {
        // Feed subscription starts only after the base class has handled the flow data.
        super.onFlowDataReady(flow);
        if (mPresenter != null) {
            mPresenter.subscribeFeeds();
        }
    }

    @Override
    protected void checkTodoSwitch() {
    }

    @Override
    protected void initActionViews(View view) {
        super.initActionViews(view);
        //hide the todo btn & switch by default
        if (mTodoTv != null) {
            mTodoTv.setVisibility(View.GONE);
        }

        if (mTodoSwitch != null) {
            mTodoSwitch.setVisibility(View.GONE);
        }
    }


    @Override
    public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
        // Toggling the header's checkbox marks or unmarks the message as a to-do.
        makeTodo(isChecked);
    }

    @Override
    public void tryToStopMediaPlayer() {
        super.tryToStopMediaPlayer();
        // The header holder sits at adapter position 0; it is null when that position is not laid
        // out, and it is only stopped when it is a TextMessageViewHolder.
        RecyclerView.ViewHolder viewHolder = super.mRecyclerView.findViewHolderForAdapterPosition(0);
        if (viewHolder != null && viewHolder instanceof TextMessageViewHolder) {
            ((TextMessageViewHolder) viewHolder).stop();
        }
    }
}
