/*
 * Binds one entry of a flow detail list to its item view and routes taps on it. The constructor
 * looks up subviews, which differ between layouts and so can be null, and wires click and
 * long-click handlers. onBindViewHolder then takes the DecoratedFeed at the given position from
 * the adapter, sets highlight, time and actor name, and picks one private binder from the
 * adapter's view type for the feed. Binding stores the DecoratedFeed in view tags, and onClick
 * reads it back to call OnFlowItemListener or to play a meeting recording. setLines and
 * setTruncateAt set state that later comment and feed-content binds apply.
 */
package com.belrazo.binder.ui.flow;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderReference;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.FlowReference;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.bbcode.Attachment;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.util.BinderCommentUtil;
import com.belrazo.binder.ui.util.BinderFeedUtil;
import com.belrazo.binder.ui.util.BinderFlowUtil;
import com.belrazo.binder.ui.util.BinderReferenceUtil;
import com.belrazo.binder.ui.util.DateFormatUtil;
import com.belrazo.binder.ui.util.ExtUtils;
import com.belrazo.binder.ui.util.FlowReferenceUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.UserAvatarUtil;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.widget.BaseViewHolder;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.ui.widget.NameAndTimeTextView;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

public class FlowItemsViewHolder extends BaseViewHolder implements View.OnClickListener {

    private static final String logTag = FlowItemsViewHolder.class.getSimpleName();

    private FlowDetailsAdapter adapter;
    private OnFlowItemListener listener;
    private NameAndTimeTextView nameAndTimeView;
    private MXAvatarImageView avatarView;
    private TextView actorNameView;
    private TextView dateTimeView;
    private ImageView playButton;
    private ProgressBar sendingProgress;
    private FlexibleRichTextView commentView;
    private ImageView operationIcon;
    private TextView infoView;
    private TextView subInfoView;
    private TextView attachmentNameView;
    private LinearLayout playLayout;
    private ImageView attachmentIcon;
    private TextView deleteInfoView;
    private ImageView externalIndicator;
    /**
     * Position whose item gets the highlight background; 0 means none, because onBindViewHolder
     * skips highlighting when this is 0.
     */
    private int highlightPosition = 0;
    /**
     * Line limit for the comment view, set by setLines; 0 leaves the view's own limit in place.
     */
    private int maxLines;
    /**
     * Ellipsis mode from setTruncateAt; null leaves the comment view's setting unchanged.
     */
    private TextUtils.TruncateAt ellipsize;

    /**
     * Handles audio-comment state for this item view; it is built in the constructor on the same
     * itemView and updated by bindVoiceFeed.
     */
    public VoiceFeedHolder mVoiceCommentHolder;

    /**
     * Receives attachment and audio taps from onClick; the feed argument is the DecoratedFeed
     * found in the tapped view's tag, or null when the view has none.
     */
    public interface OnFlowItemListener {
        public void onAttachmentClick(View view, DecoratedFeed feed);

        public void onAudioCommentClick(View view, DecoratedFeed feed);
    }

    /**
     * position becomes the highlight position, and groupType is not used here. In request flows
     * the attachment name gets no long-click forwarding and the play layout gets no click handler.
     */
    public FlowItemsViewHolder(final View itemView, OnFlowItemListener listener,
                               FlowDetailsAdapter adapter, int groupType, int position, boolean isRequestFlow) {
        super(itemView, isRequestFlow ? false : true);
        this.listener = listener;
        this.adapter = adapter;
        nameAndTimeView = (NameAndTimeTextView) itemView
                .findViewById(R.id.tv_name_and_time);
        avatarView = (MXAvatarImageView) itemView.findViewById(R.id.iv_avatar);
        externalIndicator = (ImageView) itemView
                .findViewById(R.id.external_indicator);
        actorNameView = (TextView) itemView.findViewById(R.id.tv_actor_name);
        dateTimeView = (TextView) itemView.findViewById(R.id.tv_date_time);
        commentView = (FlexibleRichTextView) itemView.findViewById(R.id.tv_comment);
        playButton = (ImageView) itemView.findViewById(R.id.iv_play_btn);
        sendingProgress = (ProgressBar) itemView.findViewById(R.id.pb_sending);
        mVoiceCommentHolder = new VoiceFeedHolder(itemView);
        operationIcon = (ImageView) itemView.findViewById(R.id.iv_operation);
        infoView = (TextView) itemView.findViewById(R.id.tv_info);
        subInfoView = (TextView) itemView.findViewById(R.id.tv_sub_info);
        deleteInfoView = (TextView) itemView.findViewById(R.id.tv_delete_info);
        attachmentIcon = (ImageView) itemView.findViewById(R.id.iv_attachment);
        attachmentNameView = (TextView) itemView.findViewById(R.id.tv_attachment_name);
        // Attachment-name, play-button and play-layout taps all go to onClick, which tells them
        // apart by view id.
        if (attachmentNameView != null) {
            attachmentNameView.setOnClickListener(this);
        }
        playLayout = (LinearLayout) itemView.findViewById(R.id.btn_play_layout);
        highlightPosition = position;
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (!isRequestFlow) {
            if (attachmentNameView != null) {
                // Long presses on the attachment name are handed to the whole item view so the
                // row's own long-click handling runs; returning true stops the event here.
                attachmentNameView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        itemView.performLongClick();
                        return true;
                    }
                });
            }

            if (playLayout != null) {
                playLayout.setOnClickListener(this);
            }
        }

        if (commentView != null) {

            // Comment text color and button style are set once here, not on each bind.
            commentView.setTextColor(ApplicationDelegate.getColor(R.color.flow_text_color_1));
            commentView.setButtonStyle(FlexibleRichTextView.NORMAL_STYLE);

            FlexibleRichTextView.OnViewClickListener commentViewListener = new FlexibleRichTextView.OnViewClickListener() {
                @Override
                public void onRootViewClick(View v) {
                }

                @Override
                public boolean onRootViewLongClick(View view) {
                    // Long presses inside the rich text are forwarded to the item view, the same
                    // way as on the attachment name.
                    itemView.performLongClick();
                    return true;
                }

                @Override
                public void onAttClick(Attachment attachment) {

                }

                @Override
                public void onMxButtonClick(View v) {

                }

                @Override
                public void onImgClick(ImageView imageView) {
                    // The image view's tag holds the image URL as a string; an empty or missing
                    // tag makes the tap do nothing.
                    String imageUrl = (String) imageView.getTag();
                    if (!TextUtils.isEmpty(imageUrl)) {
                        URL url = null;
                        try {
                            url = new URL(imageUrl);
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }
                        UIDevice.openURL(ApplicationDelegate.getContext(), url);
                    }
                }

                @Override
                public void onQuoteButtonClick(View v, boolean isClosed) {

                }
            };

            commentView.setOnViewClickListener(commentViewListener);
            // This listener covers long presses on the comment view itself, besides those its
            // rich-text content reports through onRootViewLongClick.
            commentView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    itemView.performLongClick();
                    return true;
                }
            });
        }
    }


    /**
     * Binds the actor, then shows the text from BinderFlowUtil.getTransFeedContent. maxLines and
     * ellipsize are applied first, and only when set, so otherwise the comment view keeps its
     * layout defaults.
     */
    private void bindFeedContent(BinderFeed feed) {
        bindActor(feed);
        String transFeedContent = "";
        if (commentView != null) {
            if (maxLines != 0) {
                commentView.setMaxLines(maxLines);
            }
            if (ellipsize != null) {
                commentView.setEllipsize(ellipsize);
            }
            transFeedContent = BinderFlowUtil.getTransFeedContent(feed);
            commentView.setText(transFeedContent);
        }
    }

    /**
     * Works like bindFeedContent but for a comment. A null comment still binds the actor and
     * leaves the comment text as it was.
     */
    private void bindCommentContent(BinderFeed feed, BinderComment comment) {
        bindActor(feed);
        if (commentView != null
                && comment != null) {
            if (maxLines != 0) {
                commentView.setMaxLines(maxLines);
            }
            if (ellipsize != null) {
                commentView.setEllipsize(ellipsize);
            }
            String commentText = BinderCommentUtil.getComment(comment);
            // Edited comments get a fixed marker appended to their text before it reaches the rich
            // text view.
            if (comment.isModified()) {
                commentText += "~!@#_EDIT_TAG_~!@#";
            }
            commentView.setText(commentText);
        }
    }

    /**
     * Fills avatar, initials, external indicator and name from the feed's actor. With no actor the
     * avatar picture is null, and the null actor is still passed to getInitials and
     * canShowExtIndicator.
     */
    private void bindActor(BinderFeed feed) {
        String cachedAvatar = null;
        BinderMember actor = feed.getActor();
        if (actor != null) {
            cachedAvatar = UserAvatarUtil.getCachedAvatar(actor);
        }
        if (externalIndicator != null) {
            externalIndicator.setVisibility(ExtUtils
                    .canShowExtIndicator(actor) ? View.VISIBLE
                    : View.GONE);
        }
        if (avatarView != null) {
            avatarView.setAvatarPicture(cachedAvatar, UserNameUtil.getInitials(actor));
        }
        if (actorNameView != null) {
            String actorFullName = BinderFeedUtil.getActorFullName(feed);
            actorNameView.setText(actorFullName);
        }
    }

    private void bindTime(long timestamp) {
        if (dateTimeView != null) {
            String formatTime = DateFormatUtil.formatTime(timestamp);
            dateTimeView.setText(formatTime);
        }
    }

    /**
     * Binds the actor of the wrapped feed and hands the whole DecoratedFeed to the voice holder,
     * which updates its audio state from it.
     */
    private void bindVoiceFeed(DecoratedFeed decoratedFeed) {
        BinderFeed originalFeed = decoratedFeed.getOriginalFeed();
        bindActor(originalFeed);
        if (mVoiceCommentHolder != null) {
            mVoiceCommentHolder.updateAudioState(decoratedFeed);
        }
    }

    /**
     * Plays the feed's meeting recording URL through UIDevice.playVideo; a null feed or a null URL
     * is only logged.
     */
    private void playMeetRecording(BinderFeed binderFeed) {
        if (binderFeed == null) {
            Log.e(logTag, "PLAY_MEET_RECORDING, binderFeed is null");
            return;
        }
        String recordUrl = binderFeed.getMeetRecordUrl();
        if (recordUrl != null) {
            Log.d(logTag, "PLAY_MEET_RECORDING, recordUrl: {}", recordUrl);
            UIDevice.playVideo(ApplicationDelegate.getContext(), recordUrl);
        } else {
            Log.e(logTag, "PLAY_MEET_RECORDING, recordUrl is null.");
        }
    }

    /**
     * Used for view type 105. It sets the icon, resets infoView to black, applies per-type extras,
     * then writes the operation text. Type 610 turns the text to the danger color, and type 804
     * shows the play layout that onBindViewHolder hid. Type 1200 with a declined signature shows
     * the quoted decline reason in subInfoView. A type-1200 feed without a SignatureFile returns
     * before the operation text is written.
     */
    private void bindOperation(BinderFeed feed) {
        if (feed == null) {
            return;
        }

        bindOperationIcon(feed);
        if (infoView != null) {
            // Reset on each bind so the danger color from a type-610 item does not carry over to
            // the next feed bound in this view.
            infoView.setTextColor(ApplicationDelegate.getColor(R.color.color_black));
        }
        int type = feed.getType();
        if (type == 610) {
            if (infoView != null) {
                infoView.setTextColor(ApplicationDelegate.getColor(R.color.mxColorDanger));
            }
        } else if (type == 1200) {
            SignatureFile signatureFile = feed.getSignatureFile();
            if (signatureFile == null) {
                return;
            }
            // sign status 40: the signee declined
            if (signatureFile.getSignStatus() == 40) {
                BinderSignee signee = feed.getSignee();
                if (subInfoView != null && signee != null) {
                    String content = signee.getDeclineReason();
                    // The reason is wrapped by the double_quotation string resource before
                    // display; an empty reason hides subInfoView instead.
                    if (!TextUtils.isEmpty(content)) {
                        String declineReason = ApplicationDelegate.getString(
                                R.string.double_quotation, content);
                        subInfoView.setText(declineReason);
                        subInfoView.setVisibility(View.VISIBLE);
                    } else {
                        subInfoView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (type == 804) {
            // This type is the only one that shows the layout again. onBindViewHolder hid it and
            // tagged it with the feed, so onClick can play the recording.
            if (playLayout != null)
                playLayout.setVisibility(View.VISIBLE);
        }

        String operationInfo = BinderFlowUtil.getOperationInfo(feed);
        if (infoView != null) {
            infoView.setText(operationInfo);
        }
    }


    /**
     * Used for view type 106. It writes the operation text, then binds the referenced file and the
     * actor through bindReference.
     */
    private void bindOperationInfo(BinderFeed feed) {
        if (feed == null) {
            return;
        }

        String operationInfo = BinderFlowUtil.getOperationInfo(feed);
        if (infoView != null) {
            infoView.setText(operationInfo);
        }

        bindReference(feed);
    }

    /**
     * Maps the feed type to an icon and to whether the icon takes the branding tint. Types not
     * listed leave resId at 0, and then neither the icon nor its filter is touched.
     */
    private void bindOperationIcon(BinderFeed feed) {
        int resId = 0;
        boolean needTint = false;
        int feedType = feed.getType();
        switch (feedType) {
            case 270:
            case 240:
            case 1202:
                resId = R.drawable.ic_flow_modify;
                needTint = true;
                break;
            case 602:
                resId = R.drawable.ic_flow_modify;
                needTint = true;
                break;
            case 609:
                resId = R.drawable.ic_flow_todo_reopened;
                needTint = true;
                break;
            case 608:
                resId = R.drawable.ic_flow_todo_completed;
                needTint = true;
                break;
            case 230:
            case 271:
                resId = R.drawable.ic_annotation;
                break;
            case 606:
                resId = R.drawable.ic_flow_remove_attachment;
                break;
            case 604:
                resId = R.drawable.ic_user_s;
                needTint = true;
                break;
            case 104:
            case 262:
                resId = R.drawable.ic_delete_msg;
                break;
            // Signature feeds show the signed icon unless the file's sign status is 40, which
            // switches to the declined icon.
            case 1200:
                resId = R.drawable.ic_flow_signed;
                SignatureFile signatureFile = feed.getSignatureFile();
                if (signatureFile != null
                        && signatureFile.getSignStatus() == 40) {
                    resId = R.drawable.ic_flow_declined;
                }
                break;
            case 607:
            case 610:
                resId = R.drawable.ic_calendar;
                break;
            case 800:
            case 802:
                resId = R.drawable.ic_flow_start_meeting;
                break;
            case 801:
                resId = R.drawable.ic_flow_reschedule_meeting;
                break;
            case 803:
                resId = R.drawable.ic_flow_end_meeting;
                break;
            case 804:
                resId = R.drawable.ic_flow_meeting_recording;
                break;
            case 805:
                resId = R.drawable.ic_flow_canceled_meet;
                break;
            case 806:
                resId = R.drawable.ic_flow_rename_meeting;
                break;
        }

        // A type without tint gets a null filter, which clears a branding tint left from an
        // earlier bind. Meeting types then replace whatever filter was set with the meeting
        // filter. For example, type 804 has needTint false, so it first gets null, then the meet
        // filter.
        if (operationIcon != null && resId != 0) {
            operationIcon.setImageResource(resId);
            if (operationIcon != null) {
                operationIcon.setColorFilter(needTint ? OrgBranding.getInstance()
                        .getBrandingColorFilter() : null);
            }

            // feed types 800..806 are meeting feeds
            boolean isMeetRelatedFeed = feed.getType() >= 800
                    && feed.getType() <= 806;
            if (operationIcon != null && isMeetRelatedFeed) {
                operationIcon.setColorFilter(OrgBranding.getInstance().getMeetColorFilter());
            }
        }
    }

    private void bindReference(BinderFeed feed) {
        bindActor(feed);
        EntityBase baseReference;
        boolean isDeleted = false;
        if (feed.getType() == 606) {
            baseReference = feed.getTodoReference();
            if (baseReference != null) {
                isDeleted = ((BinderReference) baseReference).isDeleted();
            }

        } else {
            baseReference = feed.getFlowReference();
            if (baseReference != null) {
                isDeleted = ((FlowReference) baseReference).isDeleted();
            }
        }
        if (baseReference != null) {
            String frName = null;
            if (baseReference instanceof FlowReference) {
                frName = FlowReferenceUtil.getFileName((FlowReference) baseReference);
            } else if (baseReference instanceof BinderReference) {
                frName = BinderReferenceUtil.getFileName((BinderReference) baseReference);
            }
            if (attachmentNameView != null && !TextUtils.isEmpty(frName)) {
                attachmentNameView.setText(frName);
            }
        }
        // Feeds already on the server show the attachment icon; others show the sending progress
        // bar in its place.
        if (feed.isServerFeed()) {
            if (attachmentIcon != null) {
                attachmentIcon.setVisibility(View.VISIBLE);
            }
            if (sendingProgress != null) {
                sendingProgress.setVisibility(View.GONE);
            }
        } else {
            if (attachmentIcon != null) {
                attachmentIcon.setVisibility(View.GONE);
            }
            if (sendingProgress != null) {
                sendingProgress.setVisibility(View.VISIBLE);
            }
        }
        // Deleted references show the delete note and a grey name; others use the branding color.
        if (isDeleted) {
            if (deleteInfoView != null) {
                deleteInfoView.setVisibility(View.VISIBLE);
            }
            attachmentNameView.setTextColor(ApplicationDelegate
                    .getColor(R.color.mxGrey20));
        } else {
            if (deleteInfoView != null) {
                deleteInfoView.setVisibility(View.GONE);
            }
            attachmentNameView.setTextColor(OrgBranding.getInstance()
                    .getBrandingColor());
        }
    }

    /**
     * groupType is used as the adapter position. For example, with highlightPosition 5 the item at
     * 5 gets flow_list_item_bg, and every other item has its background cleared, which also
     * removes a highlight left from an earlier bind of this view. With highlightPosition 0 nothing
     * is highlighted.
     */
    @Override
    public void onBindViewHolder(int groupType) {
        int position = groupType;

        if (position == highlightPosition && highlightPosition != 0) {
            itemView.setBackgroundResource(R.drawable.flow_list_item_bg);
        } else {
            itemView.setBackgroundDrawable(null);
        }

        DecoratedFeed decoratedFeed = adapter.getItem(groupType);
        // The tag lets onClick pass this feed to onAttachmentClick.
        if (attachmentNameView != null)
            attachmentNameView.setTag(decoratedFeed);

        BinderFeed feed = decoratedFeed.getOriginalFeed();
        // A DecoratedFeed with no original feed is left with only its background and tag set.
        if (feed == null) {
            return;
        }
        bindTime(feed.getTimestamp());
        if (infoView != null) {
            // Base text color, set before the type-specific binders, which may override it.
            infoView.setTextColor(ApplicationDelegate.getColor(R.color.flow_text_color_1));
        }
        if (nameAndTimeView != null) {
            String actorFullName = BinderFeedUtil.getActorFullName(feed);
            nameAndTimeView.setValues(actorFullName,
                    DateFormatUtil.formatTime(feed.getTimestamp()));

        }
        // Each view type selects one binder; types outside 102 to 107 get only time and name.
        int viewType = FlowDetailsAdapter.getDataViewType(feed);
        switch (viewType) {
            case 102:
                BinderComment bc = BinderFeedUtil.getComment(feed);
                bindCommentContent(feed, bc);
                break;
            case 103:
                bindVoiceFeed(decoratedFeed);
                break;
            case 104:
                bindReference(feed);
                break;
            case 105:
                // Hidden and tagged before bindOperation, which shows it again only for type 804.
                // subInfoView likewise stays hidden unless a decline reason is shown.
                if (playLayout != null) {
                    playLayout.setVisibility(View.GONE);
                    playLayout.setTag(decoratedFeed);
                }
                if (subInfoView != null)
                    subInfoView.setVisibility(View.GONE);
                bindOperation(feed);
                break;
            case 106:
                bindOperationInfo(feed);
                break;
            case 107:
                bindFeedContent(feed);
                break;
        }
    }

    @Override
    public void onItemClick(View v, int position) {
    }

    /**
     * Dispatches by view id. The feed comes from the tapped view's tag and is null when no
     * DecoratedFeed is there. The listeners get it as is, while the play layout needs one to play
     * a recording.
     */
    @Override
    public void onClick(View v) {
        DecoratedFeed decoratedFeed = null;
        Object tag = v.getTag();
        if (tag instanceof DecoratedFeed) {
            decoratedFeed = (DecoratedFeed) tag;
        }
        int id = v.getId();
        if (id == R.id.iv_play_btn) {
            if (listener != null) {
                listener.onAudioCommentClick(v, decoratedFeed);
            }
        } else if (id == R.id.tv_attachment_name) {
            if (listener != null) {
                listener.onAttachmentClick(v, decoratedFeed);
            }
        } else if (id == R.id.btn_play_layout) {
            if (decoratedFeed != null) {
                playMeetRecording(decoratedFeed.getOriginalFeed());
            }
        }
    }

    /**
     * Takes effect on the next comment or feed-content bind; 0 means no limit is applied.
     */
    public void setLines(int lines) {
        maxLines = lines;
    }

    /**
     * Takes effect on the next comment or feed-content bind; null leaves the view's mode as it is.
     */
    public void setTruncateAt(TextUtils.TruncateAt at) {
        ellipsize = at;
    }
}
