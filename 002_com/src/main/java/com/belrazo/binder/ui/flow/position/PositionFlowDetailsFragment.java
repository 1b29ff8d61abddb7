/*
 * Shows the details screen for one position comment: a header card built from the fragment
 * arguments, above a list of page comment feeds that can be copied, edited or deleted. Context
 * menu choices are routed by item id to clipboard copies, to the inline editor, or to delete calls
 * on the presenter. When an edit starts, mType records which kind of comment is being edited, and
 * sendEditText later reads it to send the editor text either to the position comment itself (3) or
 * to the page comment held in mEditFeed. While the base object has no id, the title, input hint
 * and keyboard switch to a new-comment state.
 */
package com.belrazo.binder.ui.flow.position;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.flow.AbsFlowDetailsFragment;
import com.belrazo.binder.ui.util.BinderCommentUtil;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.ClipboardUtil;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.common.framework.R;

import java.util.List;

public class PositionFlowDetailsFragment
        extends AbsFlowDetailsFragment<PositionFlowDetailsPresenterImpl, BinderPositionComment, PositionFlowViewHolder>
        implements PositionFlowDetailsView {

    public static final String TAG = PositionFlowDetailsFragment.class.getSimpleName();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The null check skips the background change when no adapter exists at this point.
        // Otherwise the header rows on this screen are drawn without the list item background.
        if (mAdapter != null) {
            mAdapter.setShowBg(false);
        }
    }

    @Override
    protected boolean hasActionsView() {
        return false;
    }

    @Override
    protected void updateTitle() {
        // Base class title refreshes go through refreshTitle, so they follow the same
        // new-versus-saved logic as onFlowDataReady.
        refreshTitle();
    }

    @Override
    protected PositionFlowDetailsPresenterImpl getPresenter() {
        // Each call builds a new presenter instance; it holds no state from any earlier one.
        return new PositionFlowDetailsPresenterImpl();
    }

    @Override
    public void setListData(List<BinderFeed> feeds) {
        super.setListData(feeds);
    }

    @Override
    protected PositionFlowViewHolder createHeaderViewHolder() {
        // The view is inflated with no parent and is not attached to one, so it gets no layout
        // params from a parent; the next line gives it full-width, wrap-height RecyclerView params
        // so it lays out as a list row.
        View convertView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_position_details, null, false);
        convertView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        PositionFlowViewHolder viewHolder = new PositionFlowViewHolder(getContext(), convertView, this);
        // init must run before setBaseObject, because the holder's setBaseObject reads the stored
        // bundle to decide where its page comes from.
        viewHolder.init(getArguments());
        // When the arguments carry "x", the holder gets a new empty comment. If pageId, binderId,
        // x and y are all present, the holder builds its page and default point from the arguments
        // instead of from the comment.
        if (getArguments().containsKey("x")) {
            BinderPositionComment binderPositionComment = new BinderPositionComment();
            viewHolder.setBaseObject(binderPositionComment);
        }
        return viewHolder;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Group 20 is the group onCreateBaseObjectContextMenu uses for Copy, Edit and Delete, so
        // only those items reach handleContextMenuItem; super still runs for every item.
        if (item.getGroupId() == 20) {
            handleContextMenuItem(item);
        }
        return super.onContextItemSelected(item);
    }

    private void handleContextMenuItem(MenuItem item) {
        // Ids 1014, 1015 and 1016 match the Copy, Edit and Delete items added in
        // onCreateBaseObjectContextMenu.
        switch (item.getItemId()) {
            case 1014: {
                String text = BinderCommentUtil.getComment(mBaseObject);
                ClipboardUtil.copyToClipboard(getActivity(), text);
                break;
            }
            case 1015: {
                mEditComment = mBaseObject;
                // mType 3 marks an edit of the position comment itself; sendEditText checks it to
                // route the text to updatePositionComment.
                mType = 3;
                startEditMessage();
                break;
            }
            case 1016:
                showDeleteCommentConfirmDialog();
                break;
            default:
                break;
        }
    }

    private void refreshTitle() {
        if (mActionBarView != null) {
            // A missing base object or an empty id counts as a new, unsaved comment: the title
            // reads "new comment", the hint is set and the keyboard opens. A saved comment gets
            // its page position as the title instead, so position 2 shows "2".
            if(mBaseObject == null || TextUtils.isEmpty(mBaseObject.getId())) {
                mActionBarView.setTitle(R.string.new_comment);
                if (mInputBoxHelper != null) {
                    mInputBoxHelper.setHint(R.string.Add_a_comment);
                }
                showSoftKeyBoard(true);
            } else {
                mActionBarView.setTitle(String.valueOf(mBaseObject.getPagePosition()));
            }
        }
    }

    public void updatePositionComment(String text) {
        mPresenter.updatePositionComment(text);
    }

    @Override
    protected boolean hasShowVoiceButton() {
        return false;
    }

    private void showDeleteCommentConfirmDialog() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.Delete_Conversation));
        builder.setMessage(getResources().getString(R.string.confirm_delete_position_comment));
        builder.setPositiveButton(R.string.Delete, this);
        builder.setNegativeButton(R.string.Cancel);
        // onClickPositive matches this tag to decide whether a positive click deletes the position
        // comment.
        showDialog(builder.create(), "tag_delete_position_comment");
    }

    @Override
    public void onClickPositive(AlertDialogFragment dialog) {
        super.onClickPositive(dialog);
        // Only the dialog shown by showDeleteCommentConfirmDialog deletes. Positive clicks on other dialogs reach
        // just the superclass.
        if ("tag_delete_position_comment".equals(dialog.getTag())) {
            mPresenter.deletePositionComment();
        }
    }

    private boolean isMyComment(BinderComment binderComment) {
        // A null comment yields false, so the menu then offers only Copy.
        if (binderComment != null) {
            BinderMember member = binderComment.getCommenter();
            return member.isMyself();
        }
        return false;
    }

    @Override
    protected void onCreateBaseObjectContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Add base binder object context menu
        menu.add(20, 1014, 0, getString(R.string.Copy));

        BinderComment comment = mBaseObject;

        // Edit and Delete both require the current user to be the commenter and canWrite to be
        // true.
        if (isMyComment(comment) && canWrite()) {
            // Audio comments never get Edit. The edit and delete windows come from separate expiry
            // times in mChatConfig and are checked independently, so either item can appear
            // without the other.
            if (!BinderCommentUtil.isAudioComment(comment) && BinderCommentUtil.isEditOrDeleteTimeValid(comment, BinderUtil.getCommentEditExpireTime(mChatConfig)))
                menu.add(20, 1015, 0, getString(R.string.Edit));

            if (BinderCommentUtil.isEditOrDeleteTimeValid(comment, BinderUtil.getCommentDeleteExpireTime(mChatConfig))) {
                menu.add(20, 1016, 0, getString(R.string.Delete));
            }
        }
    }

    @Override
    protected void sendEditText() {
        // mType 3 comes from the base-object Edit item. Any other value, including 4 from
        // otherMenuHandler, sends the text as a page comment update for mEditFeed.
        if (mType == 3) {
            if (mEditor == null) {
                return;
            }
            updatePositionComment(mEditor.getText().toString());
        } else {
            // This branch casts mEditor to AppCompatAutoCompleteTextView, so the editor must be of
            // that type here.
            updatePageComment(((AppCompatAutoCompleteTextView) mEditor).getText().toString());
        }
    }


    @Override
    public void onFlowDataReady(BinderFlow flow) {
        super.onFlowDataReady(flow);
        // refreshTitle runs after super, so it sees any state the base class has just set.
        refreshTitle();
    }

    public void updatePageComment(String content) {
        // Mentioned user ids are taken from the content. mEditFeed is cleared afterwards, so a
        // later call without a new edit passes null and the presenter returns without updating.
        mPresenter.updatePageComment(mEditFeed, content, getMentionedUserIds(content));
        mEditFeed = null;
    }

    @Override
    protected void otherMenuHandler(MenuItem item, DecoratedFeed feed) {
        // These actions target the page comment inside the chosen feed; ids 1017 to 1019 are the
        // feed-level Copy, Edit and Delete.
        BinderFeed binderFeed = feed.getOriginalFeed();
        BinderComment comment = binderFeed.getPageComment();
        switch (item.getItemId()) {
            case 1017: {
                String text = BinderCommentUtil.getComment(comment);
                ClipboardUtil.copyToClipboard(getActivity(), text);
                break;
            }
            case 1018: {
                mEditFeed = feed.getOriginalFeed();
                mEditComment = comment;
                // mType 4 marks a page comment edit; mEditFeed keeps the feed that
                // updatePageComment will need.
                mType = 4;
                startEditMessage();
                break;
            }
            case 1019:
                // A feature flag decides between a confirmation dialog and deleting at once
                // through deleteReplyFeedQuietly.
                if (Flaggr.getInstance().isEnabled(R.bool.enable_show_delete_message)) {
                    showDeleteReplyConfirm(feed.getOriginalFeed());
                } else {
                    deleteReplyFeedQuietly(feed.getOriginalFeed());
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void deleteReplyFeedQuietly(BinderFeed binderFeed) {
        // Nothing is checked here; the presenter returns early on a null feed or a feed with no
        // page comment.
        mPresenter.deletePageComment(binderFeed);
    }
}
