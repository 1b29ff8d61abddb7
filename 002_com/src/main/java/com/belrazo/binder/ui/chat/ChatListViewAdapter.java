/*
 * Turns a list of decorated binder feeds into chat rows. newView inflates a layout picked by feed
 * type and by whether the current user sent the feed, then stores a ViewHolder and the bubble
 * background on the row's tags. bindView stamps the feed onto each clickable child, fills the
 * timestamp, avatar, name and read status, and hands off to a bind method chosen by feed type.
 * Rows from one actor on one day form groups, using flags that updateTimeStamp precomputes; the
 * groups decide bubble corners and where avatars and names appear. Taps return through this
 * adapter to one registered listener, and optional chat configuration overrides colors, sharing
 * and read receipts.
 */
package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.model.entity.BinderReference;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.FlowReference;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.util.CoreFileUtil;
import com.belrazo.binder.sdk.MXUIFeatureConfig;
import com.belrazo.binder.ui.annotation.pageview.widget.PositionCommentPreview;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.app.IcalFactory;
import com.belrazo.binder.ui.base.ClickableSpanNoUnderline;
import com.belrazo.binder.ui.base.FilterableDynamicArrayAdapter;
import com.belrazo.binder.ui.bbcode.Attachment;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.branding.widget.BrandingStateButton;
import com.belrazo.binder.ui.branding.widget.BrandingStateImageView;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.customization.Branding;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.flow.VoiceFeedHolder;
import com.belrazo.binder.ui.page.sign.SignUtils;
import com.belrazo.binder.ui.share.MXSchemeHandler;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BinderCommentUtil;
import com.belrazo.binder.ui.util.BinderFeedUtil;
import com.belrazo.binder.ui.util.BinderPageUtil;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.DateFormatUtil;
import com.belrazo.binder.ui.util.DurationUtils;
import com.belrazo.binder.ui.util.EditTagUtil;
import com.belrazo.binder.ui.util.ImageRecycler;
import com.belrazo.binder.ui.util.ImageUtil;
import com.belrazo.binder.ui.util.MXImageLoader;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.vo.AudioFeedState;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.ui.widget.NameAndTimeTextView;
import com.belrazo.binder.ui.widget.RoundImageView;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import org.jsoup.helper.StringUtil;
import org.parceler.Parcels;

/**
 * Acts as both the data adapter and the click and long-click listener for every interactive child
 * it inflates, so one instance receives all row events and reads the feed back from the tapped
 * view's tag.
 */
public class ChatListViewAdapter extends FilterableDynamicArrayAdapter<DecoratedFeed> implements
        View.OnClickListener, View.OnLongClickListener {

    public static final int MAX_SHOW_AVATAR_COUNT = 3;

    /**
     * Choices for filter(): CHAT maps to the "chat" prefix, which keeps only feeds whose
     * isChatFeed() is true, and NONE maps to an empty prefix that isMatched lets every feed
     * through.
     */
    public enum FilterType {
        NONE, CHAT
    }

    public enum ChatListViewAdapterNotificationType {
        AUDIO,
        AVATAR,
        AVATAR_LONG,
        VIDEO,
        PAGE,
        EDIT_PAGE,
        EMAIL_RESOURCE,
        EMAIL_RESOURCE_SHARE,
        TODO,
        TODO_ACTIVITIES,
        NOTE,
        TODO_LONG,
        CONTAINER_LONG,
        BEGINNING_EDIT,
        BEGINNING_ADD_MEMBERS,
        BEGINNING_ADD_SERVICE,
        BEGINNING_EMAIL_TO_BINDER,
        PLAY_MEET_RECORDING,
        JOIN_MEET,
        ALL_PINNED_ITEMS,
        CANCEL_UPLOADING,
        MXBUTTON,
        SIGN,
        FLOW,
        FLOW_ATTACHMENT,
        TODO_ATTACHMENT,
        FLOW_BASE_OBJECT_PAGE,
        SHOW_CONTACT_DETAILS,
        SAVE_CONTACT,
        INITIATE_AUDIO_CALL,
        FLOW_SHOW_KEYBOARD
    }

    /**
     * Callback contract between the adapter and the screen that hosts the list; the adapter keeps
     * at most one registered instance and checks it for null before each call.
     */
    public interface ChatListViewAdapterNotification {
        void onItemClick(ChatListViewAdapterNotificationType type, DecoratedFeed feed, View v,
                Object extra);

        void onProgressbarUpdate(ProgressBar progressBar, TextView title, boolean increase);
    }

    /**
     * Log tag taken from the simple class name, shared by all warnings and errors written here.
     */
    private static final String logTag = ChatListViewAdapter.class.getSimpleName();

    /**
     * Compiled once per class load; matches the app scheme followed by "://" and a run of
     * non-whitespace characters, so a link ends at the first space or line break.
     */
    public static Pattern BELRAZO_SCHEME_PATTERN = Pattern.compile(String.format("%s://\\S*",
            MXSchemeHandler.scheme));

    /**
     * The single listener for row events; null after unregisterNotification, in which case every
     * dispatch below silently does nothing.
     */
    private ChatListViewAdapterNotification notification;
    private Context context;
    /**
     * One Boolean per adapter position saying whether a date header shows above that row. Rebuilt
     * only by updateTimeStamp, read by updateTimestamp, isGroupStart and isGroupEnd, so it must be
     * rebuilt whenever the items change or grouping will read stale entries.
     */
    private List<Boolean> timestampFlags;

    public final int AVATAR_SIZE = 20;
    /**
     * Fill color for the current user's bubbles, chosen in notifyDataSetChanged from whether the
     * provider is external; it stays 0 until that first call.
     */
    private int feedBackgroundColor = 0;
    /**
     * Stays 0 unless the chat configuration supplies a non-zero incoming background color during
     * notifyDataSetChanged.
     */
    private int incomingMessageBackgroundColor = 0;
    /**
     * Chat controller registered for this binder; null when no provider was given or nothing is
     * registered under the binder id.
     */
    protected ChatControllerImpl mChatController;
    /**
     * Optional overrides for colors, sharing and read receipts. Null when no controller was found,
     * and a value of 0 from any of its color getters means not set, so each use checks both.
     */
    private ChatConfig chatConfig;

    /**
     * Needs the chat provider for the binder id and for the feed texts used later; a null provider
     * leaves both the controller and chatConfig null.
     */
    public ChatListViewAdapter(Context context, BinderChatProvider chatProvider) {
        super(context);
        this.context = context;
        this.dataProvider = chatProvider;
        timestampFlags = new ArrayList<Boolean>();
        if (chatProvider != null) {
            // Looks the controller up in the shared listener registry by binder id under the
            // "ChatController" key and casts it to the implementation class.
            mChatController = (ChatControllerImpl)ActionListenerManager.getInstance().getObject(chatProvider.getBinderId(),
                    "ChatController");
            if (mChatController != null) {
                chatConfig = mChatController.getChatConfig();
            }
        }
    }

    /**
     * A single span instance created when the class loads and reused by bindMeet to color the
     * topic part of rescheduled and recording feeds.
     */
    private static final ForegroundColorSpan textColorSpan = new ForegroundColorSpan(
            ApplicationDelegate.getColor(R.color.mxCommon3));

    /**
     * After the base refresh, recomputes the own-bubble color so external binders get their own
     * background; bindView reads feedBackgroundColor for every own row.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if (dataProvider.isExternal()) {
            feedBackgroundColor = ApplicationDelegate.getColor(R.color.mx_chat_feed_external_bg);
        } else {
            feedBackgroundColor = ApplicationDelegate.getColor(R.color.mx_chat_feed_to_bg);
        }
        // Only a non-zero configured value replaces the stored color, so an unset configuration
        // keeps whatever value was there before.
        if (null != chatConfig && chatConfig.getIncomingChatMessageBackgroundColor() != 0) {
            incomingMessageBackgroundColor = chatConfig.getIncomingChatMessageBackgroundColor();
        }
    }

    /**
     * Replaces any earlier listener; only the most recent one receives row events.
     */
    public void registerNotification(ChatListViewAdapterNotification noti) {
        notification = noti;
    }

    /**
     * Dropping the listener stops all callbacks without affecting rendering.
     */
    public void unregisterNotification() {
        notification = null;
    }

    /**
     * Rebuilds timestampFlags from the current items. The last item's timestamp becomes the first
     * base day; the walk then goes upward toward position 0, and each item on a new day is flagged
     * and becomes the new base. For example, if the last item is on Monday, an earlier Monday item
     * gets false and a Sunday item before it gets true, with Sunday as the new base. Flags are
     * prepended, so the list ends with getCount() entries.
     */
    public void updateTimeStamp() {
        timestampFlags.clear();
        if (getCount() > 0) {
            // With Long.MAX_VALUE as base, the first real timestamp compared is almost surely on
            // another day, so it gets a header.
            long baseTimestamp = Long.MAX_VALUE;
            BinderFeed baseFeed = getItem(getCount() - 1).getOriginalFeed();
            if (baseFeed != null) {
                baseTimestamp = baseFeed.getTimestamp();
            }
            // Runs from the second-to-last item down to 0, inserting at the front so the list
            // grows toward the top of the chat.
            for (int i = getCount() - 2; i >= 0; i--) {
                DecoratedFeed feed = getItem(i);
                BinderFeed originalFeed = feed.getOriginalFeed();
                // Feeds without an original feed get no header and leave the base day unchanged.
                if (null == originalFeed || null == feed) {
                    timestampFlags.add(0, false);
                } else if (feed.getFeedType() == 16) {
                    timestampFlags.add(0, false);
                } else if (feed.getFeedType() == 14) {
                    timestampFlags.add(0, true);
                } else {
                    long curTimestamp = originalFeed.getTimestamp();
                    // Only a change of calendar day relative to the current base flags a header;
                    // repeated same-day items never do.
                    if (DateFormatUtil.isSameDay(baseTimestamp, curTimestamp)) {
                        timestampFlags.add(0, false);
                    } else {
                        baseTimestamp = curTimestamp;
                        timestampFlags.add(0, true);
                    }
                }

            }
            // A final true is put at the head, so index 0 always shows a header and the list size
            // equals getCount().
            timestampFlags.add(0, true);
        }
    }

    /**
     * Returns the item id
     */
    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so ids shift whenever items are inserted or removed above a
        // row.
        return position;
    }

    /**
     * Placeholder text put into strings where an inline icon span is later placed; the span covers
     * exactly these characters.
     */
    public static final String ICON_TAG = "[ICONTAG]";

    /**
     * Gives each feed type two view types, one per sender side, so a recycled row always has the
     * layout chosen in newView for the same side.
     */
    @Override
    public int getItemViewType(int position) {
        DecoratedFeed feed = getItem(position);
        // -1 matches AdapterView's ignore type, so such rows are not recycled.
        if (feed == null) {
            return -1;
        }
        int nSelf = 0;
        // Type 16 always uses the self layout number, because its layout has no sender side.
        if (feed.getFeedType() == 16) {
            nSelf = 0;
        } else if (feed.isMyself()) {
            nSelf = 0;
        } else {
            nSelf = 1;
        }
        // Example: a feed of type 9 from another member gives 9 * 2 + 1 = 19, and the same type
        // from the current user gives 18.
        return feed.getFeedType() * 2 + nSelf;
    }

    @Override
    public int getViewTypeCount() {
        // Feed types run from 0 to 27 in the switches here, so the largest view type is 27 * 2 + 1
        // = 55 and 56 slots cover all of them.
        return 56;
    }

    /**
     * Reads the holder and bubble background that newView stored under tag_key_2 and tag_key_1,
     * binds the parts every row shares, then dispatches on feed type and finally shapes the bubble
     * corners from the row's place in its group.
     */
    @Override
    protected void bindView(View view, Context context, int position) {
        ViewHolder holder = (ViewHolder) view.getTag(R.id.tag_key_2);
        GradientDrawable background = (GradientDrawable) view.getTag(R.id.tag_key_1);
        final DecoratedFeed feed = getItem(position);

        if (feed == null) {
            return;
        }

        // Every clickable child gets the current feed as its plain tag, because onClick and
        // onLongClick recover the feed from v.getTag(); a recycled row would otherwise report its
        // old feed.
        if (holder.pic != null) {
            holder.pic.setTag(feed);
        }
        if (holder.ivPlay != null) {
            holder.ivPlay.setTag(feed);
        }
        if (holder.layoutInfoHolder != null) {
            holder.layoutInfoHolder.setTag(feed);
        }
        if (holder.cancelButton != null) {
            holder.cancelButton.setTag(feed);
        }
        if (holder.text != null) {
            holder.text.setTag(feed);
        }
        if (holder.contentContainer != null) {
            holder.contentContainer.setTag(feed);
        }
        if (holder.replyTitle != null) {
            holder.replyTitle.setTag(feed);
        }
        if (holder.flexibleRichTextView != null) {
            holder.flexibleRichTextView.setTag(feed);
        }
        if (holder.attachmentContainer != null) {
            holder.attachmentContainer.setTag(feed);
        }
        if (holder.replyCount != null) {
            holder.replyCount.setTag(feed);
        }
        if (holder.pageIndicator != null) {
            holder.pageIndicator.setTag(feed);
        }
        if (holder.tvAddMembers != null) {
            holder.tvAddMembers.setTag(feed);
        }
        if (holder.pbUploading != null) {
            holder.pbUploading.setTag(feed);
        }
        if (holder.ivReadStatus != null) {
            holder.ivReadStatus.setTag(feed);
        }
        // Timestamp, avatar, name and read status are bound before the type-specific step, and
        // each method skips views that the row's layout lacks.
        updateTimestamp(holder, position, feed.getOriginalFeed());
        bindAvatar(holder, feed);
        bindActorName(holder, feed);
        bindReadStatus(holder, feed);
        // Set by the picture-like types below so their image follows the bubble's rounded top
        // corners.
        boolean isNeedRoundImage = false;
        switch (feed.getFeedType()) {
            // Type 0 rows are voice comments; bindContentWidth also refreshes their audio state
            // and indicators.
            case 0:
                bindContentWidth(holder, feed);
                break;
            case 1:
                bindRichTextContent(holder, feed);
                break;
            case 2:
                bindPageComment(holder, feed);
                break;
            case 3:
            // Types 3, 20, 21 and 23 all use the plain info row and share one text binder.
            case 20:
            case 21:
            case 23:
                bindInfo(holder, feed, context);
                break;
            case 5:
                bindAudio(holder, feed, context);
                isNeedRoundImage = true;
                break;
            case 6:
                bindFile(holder, feed, context);
                break;
            case 7:
                bindBookmark(holder, feed, context);
                isNeedRoundImage = true;
                break;
            case 8:
            case 12: {
                bindUpload(holder, feed, context);
                isNeedRoundImage = true;
                break;
            }
            case 9:
                bindMeet(holder, feed, context);
                break;
            case 10:
                bindEmail(holder, feed, context);
                isNeedRoundImage = true;
                break;
            case 11:
                bindTodoFeed(holder, feed, context);
                break;
            case 14:
                bindBinderInfo(holder, feed);
                break;
            case 15:
                bindPositionComment(holder, feed);
                break;
            case 17:
                bindPinned(holder, feed, context);
                break;
            case 18:
                bindTodoInfo(holder, feed, context);
                break;
            case 19:
                bindEmpty(holder, feed);
                break;
            case 22:
                bindSignatureTitle(holder, feed);
                break;
            case 24:
                bindReplyContent(holder, feed, context);
                break;
            case 25:
                bindTodoReplyFeed(holder, feed, context);
                break;
            case 26:
                bindNoteTitle(holder, feed);
                break;
            case 27:
                bindFlowFeed(holder, feed, context);
                break;
            default:
                break;
        }

        // One corner radius from resources applies to every bubble; the arrays below use it or 0
        // per corner.
        float roundRadius = this.context.getResources().getDimension(R.dimen.chat_bubble_radius);
        float[] corners = null;
        float leftTop = 0;
        float rightTop = 0;
        // Info rows, the unread line and other layouts without a bubble have a null background, so
        // corner shaping is skipped for them. GradientDrawable takes eight values: top-left,
        // top-right, bottom-right and bottom-left, each as an x and y radius.
        if (null != background) {
            if (feed.isMyself()) {
                background.setColor(feedBackgroundColor);
                // Own first bubble of a run: every corner round except bottom-right, the side
                // where the next own bubble follows.
                if (isGroupStart(position) && !isGroupEnd(position)) {
                    corners = new float[] {
                            roundRadius, roundRadius, roundRadius, roundRadius, 0, 0, roundRadius, roundRadius
                    };
                    leftTop = roundRadius;
                    rightTop = roundRadius;
                } else if (!isGroupStart(position) && !isGroupEnd(position)) {
                    corners = new float[] {
                            roundRadius, roundRadius, 0, 0, 0, 0, roundRadius, roundRadius
                    };
                    leftTop = roundRadius;
                } else if (!isGroupStart(position) && isGroupEnd(position)) {
                    corners = new float[] {
                            roundRadius, roundRadius, 0, 0, roundRadius, roundRadius, roundRadius, roundRadius
                    };
                    leftTop = roundRadius;
                } else {
                    corners = new float[] {
                            roundRadius, roundRadius, roundRadius, roundRadius, 0, 0, roundRadius, roundRadius
                    };
                    leftTop = roundRadius;
                    rightTop = roundRadius;
                }
            } else {
                // Other side mirrors the rules: its first bubble squares the bottom-left corner.
                if (isGroupStart(position) && !isGroupEnd(position)) {
                    corners = new float[] {
                            roundRadius, roundRadius, roundRadius, roundRadius, roundRadius, roundRadius, 0, 0
                    };
                    leftTop = roundRadius;
                    rightTop = roundRadius;
                } else if (!isGroupStart(position) && !isGroupEnd(position)) {
                    corners = new float[] {
                            0, 0, roundRadius, roundRadius, roundRadius, roundRadius, 0, 0
                    };
                    rightTop = roundRadius;
                } else if (!isGroupStart(position) && isGroupEnd(position)) {
                    corners = new float[] {
                            0, 0, roundRadius, roundRadius, roundRadius, roundRadius, roundRadius, roundRadius
                    };
                    rightTop = roundRadius;
                } else {
                    corners = new float[] {
                            roundRadius, roundRadius, roundRadius, roundRadius, roundRadius, roundRadius, 0, 0
                    };
                    leftTop = roundRadius;
                    rightTop = roundRadius;
                }
            }
            background.setCornerRadii(corners);
        }

        // The image container and the image take the bubble's two top radii and keep square bottom
        // corners, so a picture at the top of a bubble follows its outline.
        if (isNeedRoundImage) {
            if (holder.picContainer != null && holder.picContainer.getBackground() != null) {
                ((GradientDrawable) holder.picContainer.getBackground()).setCornerRadii(new float[] {
                        leftTop, leftTop, rightTop, rightTop, 0, 0, 0, 0
                });
            }
            ((RoundImageView) holder.pic).setRadius(leftTop, rightTop, 0, 0);
        }
    }

    /**
     * Reply rows share one layout for many reply kinds, so every optional section is hidden first
     * and the dispatch below reveals only what this reply uses.
     */
    private void bindReplyContent(ViewHolder holder, DecoratedFeed feed, Context context) {
        holder.audioContainer.setVisibility(View.GONE);
        holder.attachmentContainer.setVisibility(View.GONE);
        holder.replyComment.setVisibility(View.GONE);
        // The sending spinner shows until the feed comes back from the server.
        if (null != holder.pbSendingTo) {
            if (feed.getOriginalFeed().isServerFeed()) {
                holder.pbSendingTo.setVisibility(View.GONE);
            } else {
                holder.pbSendingTo.setVisibility(View.VISIBLE);
            }
        }
        if (null != holder.pic) {
            holder.pic.setVisibility(View.GONE);
        }

        if (holder.objectOwner != null) {
            holder.objectOwner.setVisibility(View.GONE);
        }
        if (holder.picContainer != null) {
            holder.picContainer.setVisibility(View.GONE);
        }

        if (holder.replyTitle != null) {
            holder.replyTitle.setEllipsize(TextUtils.TruncateAt.END);
        }

        if (holder.attachmentDeleteTv != null) {
            holder.attachmentDeleteTv.setVisibility(View.GONE);
        }
        if (holder.positionCommentPreview != null) {
            holder.positionCommentPreview.setVisibility(View.GONE);
        }

        BinderFeed originalFeed = feed.getOriginalFeed();

        int feedType = originalFeed.getType();

        // Dispatches on the original feed type; most cases pair a title binder for the replied-to
        // object with a body binder for the comment or attachment.
        switch (feedType) {
            // For type 102 the flow's base object type decides: 10 is handled as a comment, 70 as
            // a file, 60 as a meet and 50 as a signature; any other value leaves the row with only
            // its reset state.
            case 102: {
                BinderFlow flow = originalFeed.getFlow();
                if (flow == null) {
                    return;
                }
                int baseObjectType = flow.getBaseObjectType();
                if (baseObjectType == 10) {
                    bindCommentReply(holder, feed, context);
                } else if (baseObjectType == 70) {
                    bindFlowBaseFile(holder, feed, context);
                } else if (baseObjectType == 60) {
                    bindMeetReply(holder, feed, context);
                } else if (baseObjectType == 50) {
                    bindSignReply(holder, feed, context);
                }
                break;
            }
            // Type 260 is drawn only when the feed reports a position-comment reply; otherwise the
            // reset state remains.
            case 260:
                if (originalFeed.isPositionCommentReplyFeed()) {
                    bindPositionCommentReply(holder, feed, context);
                }
                break;
            case 630:
                bindCommentReply(holder, feed, context);
                break;
            case 632:
                bindFlowBaseFileReply(holder, feed, context);
                break;
            case 635:
                bindMeetReply(holder, feed, context);
                break;
            case 636:
                bindSignReply(holder, feed, context);
                break;
            case 637:
                bindFlowAttachmentReply(holder, feed, context);
                break;
            case 640:
            case 720:
                bindCommentAttachmentReply(holder, feed, context);
                break;
            case 641:
            case 642:
            case 721:
            case 722:
                bindFileReply(holder, feed, context);
                break;
            case 645:
                bindMeetReplyAttachment(holder, feed, context);
                break;
            case 646:
            case 726:
                bindSignAttachment(holder, feed, context);
                break;
            case 647:
                bindFlowTitleAttachment(holder, feed, context);
                break;
            case 724:
                bindTodoFlowReply(holder, feed, context);
                break;
            default:
                break;
        }
    }

    /**
     * Each of these small binders pairs a title part with a body part; the title comes from the
     * flow's base object and the body from the flow comment, the feed's own comment or the flow
     * attachment.
     */
    private void bindCommentReply(ViewHolder holder, DecoratedFeed feed, Context context) {
        bindCommentTitle(holder, feed, context);
        bindFlowComment(holder, feed);
    }

    private void bindCommentAttachmentReply(ViewHolder holder, DecoratedFeed feed, Context context) {
        bindCommentTitle(holder, feed, context);
        bindFlowAttachment(holder, feed, context);
    }

    private void bindFlowAttachmentReply(ViewHolder holder, DecoratedFeed feed, Context context) {
        bindFlowTitle(holder, feed, context);
        bindFlowComment(holder, feed);
    }

    private void bindFlowTitleAttachment(ViewHolder holder, DecoratedFeed feed, Context context) {
        bindFlowTitle(holder, feed, context);
        bindFlowAttachment(holder, feed, context);
    }

    private void bindFlowTitle(ViewHolder holder, DecoratedFeed feed, Context context) {
        if (feed == null) {
            return;
        }
        BinderFeed originalFeed = feed.getOriginalFeed();
        BinderFlow flow = originalFeed.getFlow();
        if (flow == null) {
            return;
        }
        String title = flow.getName();
        if (!TextUtils.isEmpty(title)) {
            setTodoReplyTitle(holder, title, flow.isCompleted(), context);
        }
    }

    /**
     * Titles a reply to a comment with the base comment's text, or with a bracketed localized
     * audio label when that comment is a voice comment; other base objects set no title.
     */
    private void bindCommentTitle(ViewHolder holder, DecoratedFeed feed, Context context) {
        if (feed == null) {
            return;
        }

        BinderFeed originalFeed = feed.getOriginalFeed();
        BinderFlow flow = originalFeed.getFlow();
        if (flow == null) {
            return;
        }
        EntityBase entityBase = flow.getBaseObject();
        if (entityBase instanceof BinderComment) {
            BinderComment baseComment = (BinderComment)entityBase;
            String title;
            if (baseComment.hasMedia()) {
                // flow based on voice comment
                title = "[" + ApplicationDelegate.getString(R.string.audio) + "]";
            } else {
                // flow based on text comment
                title = baseComment.getText();
            }
            setPlainReplyTitle(holder, title, false);
        }

    }

    /**
     * Body taken from the feed's own binder comment, used for meet, sign and file-based flows.
     */
    private void bindBinderComment(ViewHolder holder, DecoratedFeed feed) {
        if (feed == null) {
            return;
        }
        BinderFeed originalFeed = feed.getOriginalFeed();
        BinderComment binderComment = originalFeed.getBinderComment();
        bindCommentContent(holder, feed, binderComment);
    }

    /**
     * Body taken from the flow comment, used for comment, flow, file and position-comment replies.
     */
    private void bindFlowComment(ViewHolder holder, DecoratedFeed feed) {
        if (feed == null) {
            return;
        }

        BinderFeed originalFeed = feed.getOriginalFeed();

        BinderComment binderComment = originalFeed.getFlowComment();
        bindCommentContent(holder, feed, binderComment);
    }

    /**
     * A null comment leaves the body sections hidden as the caller reset them. Voice comments show
     * the audio container and refresh its state; text comments show a quote icon followed by the
     * text.
     */
    private void bindCommentContent(ViewHolder holder, DecoratedFeed feed,
            BinderComment binderComment) {
        if (binderComment != null) {
            if (binderComment.hasMedia()) {
                // voice comment
                if (holder.audioContainer != null) {
                    holder.audioContainer.setVisibility(View.VISIBLE);
                }
                if (holder.voiceCommentHolder != null) {
                    // The fixed-layout mode is switched on before the state update so the voice
                    // bar is measured in its reply form.
                    holder.voiceCommentHolder.setNeedFixed(true);
                    holder.voiceCommentHolder.updateAudioState(feed);
                }
            } else {
                // text comment
                String comment = BinderCommentUtil.getComment(binderComment);
                // The "[QUOTE]" placeholder sits at index 0, so the icon span covers characters 0
                // to 7 and the comment follows right after it.
                String tag = "[QUOTE]";
                String tagComment = tag + comment;
                SpannableStringBuilder builder = new SpannableStringBuilder(tagComment);
                builder.setSpan(getIconSpan(ChatIconSpanType.QUOTE), tagComment.indexOf(tag),
                        tagComment.indexOf(tag) + tag.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (holder.replyComment != null) {
                    holder.replyComment.setVisibility(View.VISIBLE);
                    // Edited comments go through EditTagUtil so the edited mark is added to the
                    // already-spanned text.
                    if (binderComment.isModified()) {
                        holder.replyComment.setText(EditTagUtil.getEditTagString(builder));
                    } else {
                        holder.replyComment.setText(builder);
                    }
                }
            }
        }

    }

    /**
     * Shows the first referenced file's name; the rest of the list is not shown. A missing
     * reference only logs a warning and leaves the attachment section as the caller set it.
     */
    private void bindFlowAttachment(ViewHolder holder, DecoratedFeed feed, Context context) {
        if (feed == null) {
            return;
        }
        BinderFeed originalFeed = feed.getOriginalFeed();
        FlowReference binderReference = originalFeed.getFlowReference();
        if (binderReference != null) {
            List<EntityBase> entityBaseList = binderReference.getFiles();
            if (entityBaseList != null && !entityBaseList.isEmpty()) {
                EntityBase refFile = entityBaseList.get(0);
                if (refFile != null) {
                    String fileName = BinderPageUtil.getPageName(refFile);
                    // When the page-based name is empty and the reference is a file, the default
                    // name of its first page is used instead.
                    if (TextUtils.isEmpty(fileName) && (refFile instanceof BinderFile)) {
                        fileName = BinderPageUtil.getDefaultFileName(((BinderFile)refFile)
                                .getFirstPage());
                    }
                    holder.attachmentContainer.setVisibility(View.VISIBLE);
                    holder.attachmentName.setText(fileName);
                }
            }
            // A deleted reference shows the deleted label and a muted color; otherwise the name
            // takes the organization's branding color.
            if (binderReference.isDeleted()) {
                holder.attachmentDeleteTv.setVisibility(View.VISIBLE);
                holder.attachmentName.setTextColor(ApplicationDelegate
                        .getColor(R.color.mxCommon5));
            } else {
                holder.attachmentDeleteTv.setVisibility(View.GONE);
                holder.attachmentName.setTextColor(OrgBranding.getInstance().getBrandingColor());
            }
        } else {
            Log.w(logTag, "setFlowAttachment: cannot get flow attachment! originalFeed={}",
                    new Object[] {originalFeed});
        }
    }

    /**
     * File-based flow with its body from the feed's own comment; the Reply variant below takes the
     * body from the flow comment.
     */
    private void bindFlowBaseFile(ViewHolder holder, DecoratedFeed feed, Context context) {
        bindFileBaseFile(holder, feed, context);
        bindBinderComment(holder, feed);
    }

    private void bindFlowBaseFileReply(ViewHolder holder, DecoratedFeed feed, Context context) {
        bindFileBaseFile(holder, feed, context);
        bindFlowComment(holder, feed);
    }

    private void bindPositionCommentReply(ViewHolder holder, DecoratedFeed feed, Context context) {
        bindPositionCommentTitle(holder, feed, context);
        bindFlowComment(holder, feed);
    }

    private void bindFileReply(ViewHolder holder, DecoratedFeed feed, Context context) {
        bindFileBaseFile(holder, feed, context);
        bindFlowAttachment(holder, feed, context);
    }

    /**
     * Titles a file reply. The base object can be a file or one of its pages, and both file and
     * first page are resolved either way. The uploader comes from the page creator, falling back
     * to the file's original resource creator, and a thumbnail is bound from the page.
     */
    private void bindFileBaseFile(ViewHolder holder, DecoratedFeed feed, Context context) {
        if (feed == null) {
            return;
        }
        BinderFeed originalFeed = feed.getOriginalFeed();
        BinderFlow flow = originalFeed.getFlow();
        if (flow == null) {
            return;
        }
        EntityBase entityBase = flow.getBaseObject();
        BinderFile file = null;
        BinderPage page = null;
        String title = "";
        // For a file base object the title is the file's name and its first page provides the
        // thumbnail.
        if (entityBase instanceof BinderFile) {
            file = (BinderFile)entityBase;
            page = file.getFirstPage();

            title = file.getName();
        } else if (entityBase instanceof BinderPage) {
            page = (BinderPage)entityBase;
            file = page.getFile();
            title = file != null ? file.getName() : "";
        }

        UserObject actor = null;
        if (page != null) {
            actor = page.getCreator();
        }
        // Uses the resource creator only when the page gave none; if there is no file at all, the
        // warning branch runs and the owner text gets whatever name UserNameUtil gives for a null
        // actor.
        if (actor == null && file != null) {
            BinderResource resource = file.getOriginalResource();
            if (resource != null) {
                actor = resource.getCreator();
            }
        } else if (file == null) {
            Log.w(logTag, "setFlowBaseFile: file not exist!");
        }
        setPlainReplyTitle(holder, title, true);

        if (holder.objectOwner != null) {
            holder.objectOwner.setVisibility(View.VISIBLE);
            String name = UserNameUtil.getActorFullName(actor);
            holder.objectOwner.setText(ApplicationDelegate.getString(R.string.Uploaded_by_, name));
        }

        // GIF handling is enabled here, so large GIFs off Wi-Fi show a play button instead of
        // loading.
        bindFileThumbnail(holder, file, page, true);
    }

    private void bindMeetReply(ViewHolder holder, DecoratedFeed feed, Context context) {
        bindMeetTitle(holder, feed, context);
        bindBinderComment(holder, feed);
    }

    private void bindMeetReplyAttachment(ViewHolder holder, DecoratedFeed feed, Context context) {
        bindMeetTitle(holder, feed, context);
        bindFlowAttachment(holder, feed, context);
    }

    /**
     * Titles a meet reply: the meet name without line breaks, prefixed by the meet icon. A missing
     * flow, a base object that is not a meet, or an empty name leaves the title as it was.
     */
    private void bindMeetTitle(ViewHolder holder, DecoratedFeed feed, Context context) {
        if (feed == null) {
            return;
        }
        BinderFeed originalFeed = feed.getOriginalFeed();
        BinderFlow flow = originalFeed.getFlow();
        if (flow == null) {
            return;
        }
        UserBinder meet = null;
        EntityBase entityBase = flow.getBaseObject();
        if (entityBase instanceof UserBinder) {
            meet = (UserBinder)entityBase;
        }
        if (meet == null) {
            return;
        }
        String title = meet.getName();
        if (!TextUtils.isEmpty(title)) {
            String tag = ICON_TAG;
            // The tag is placed at index 0 with a space before the name, so the icon span always
            // covers the first ICON_TAG.length() characters.
            title = tag + " " + title.replaceAll("\n", "");
            SpannableString spanString = new SpannableString(title);
            spanString.setSpan(getIconSpan(ChatIconSpanType.MEET), title.indexOf(tag),
                    title.indexOf(tag) + tag.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (holder.replyTitle != null) {
                if (!TextUtils.isEmpty(spanString)) {
                    holder.replyTitle.setText(spanString);
                } else {
                    holder.replyTitle.setText("");
                }
            }
        }
    }

    private void bindSignReply(ViewHolder holder, DecoratedFeed feed, Context context) {
        bindSignFlowTitle(holder, feed, context);
        bindBinderComment(holder, feed);
    }

    private void bindSignAttachment(ViewHolder holder, DecoratedFeed feed, Context context) {
        bindSignFlowTitle(holder, feed, context);
        bindFlowAttachment(holder, feed, context);
    }

    /**
     * Titles a signature reply with the signature file's name, a "Created by" line from its
     * creator and a thumbnail from its first page, without GIF handling.
     */
    private void bindSignFlowTitle(ViewHolder holder, DecoratedFeed feed, Context context) {
        if (feed == null) {
            return;
        }
        BinderFeed originalFeed = feed.getOriginalFeed();
        BinderFlow flow = originalFeed.getFlow();
        if (flow == null) {
            return;
        }
        SignatureFile signatureFile = null;
        EntityBase entityBase = flow.getBaseObject();
        if (entityBase instanceof SignatureFile) {
            signatureFile = (SignatureFile)entityBase;
        }
        if (signatureFile == null) {
            return;
        }
        String title = signatureFile.getName();
        if (!TextUtils.isEmpty(title)) {
            setPlainReplyTitle(holder, title, true);
        }

        BinderFile file = null;
        BinderPage page = null;
        file = (BinderFile)entityBase;
        page = file.getFirstPage();

        UserObject actor = null;
        actor = signatureFile.getCreator();

        if (holder.objectOwner != null) {
            holder.objectOwner.setVisibility(View.VISIBLE);
            String name = UserNameUtil.getActorFullName(actor);
            holder.objectOwner.setText(ApplicationDelegate.getString(R.string.Created_by_, name));
        }

        bindFileThumbnail(holder, file, page, false);
    }

    private void bindTodoFlowReply(ViewHolder holder, DecoratedFeed feed, Context context) {
        bindTodoTitle(holder, feed, context);
        bindFlowAttachment(holder, feed, context);
    }

    private void bindTodoTitle(ViewHolder holder, DecoratedFeed feed, Context context) {
        if (feed == null) {
            return;
        }

        BinderFeed originalFeed = feed.getOriginalFeed();
        BinderFlow flow = originalFeed.getFlow();
        if (flow == null) {
            return;
        }
        BinderTodo todo = null;

        EntityBase entityBase = flow.getBaseObject();
        if (entityBase instanceof BinderTodo) {
            todo = (BinderTodo)entityBase;
        }
        if (todo == null) {
            return;
        }
        String title = todo.getName();
        if (!TextUtils.isEmpty(title)) {
            setTodoReplyTitle(holder, title, todo.isCompleted(), context);
        }
    }

    /**
     * Titles a position-comment reply with the comment text and draws the page preview with its
     * marker, unless the page is missing or deleted, in which case only a warning is logged.
     */
    private void bindPositionCommentTitle(ViewHolder holder, DecoratedFeed feed, Context context) {
        if (feed == null) {
            return;
        }

        BinderFeed originalFeed = feed.getOriginalFeed();
        BinderFlow flow = originalFeed.getFlow();
        if (flow == null) {
            return;
        }
        BinderPositionComment positionComment = null;
        EntityBase entityBase = flow.getBaseObject();
        if (entityBase instanceof BinderPositionComment) {
            positionComment = (BinderPositionComment)entityBase;

            BinderPage page = ((BinderPositionComment)entityBase).getPage();
            String title = BinderCommentUtil.getComment(positionComment);
            if (!TextUtils.isEmpty(title)) {
                setPlainReplyTitle(holder, title, true);
            }
            if (page != null && !page.isDeleted()) {
                bindPositionPreview(holder, page, (BinderPositionComment)entityBase, feed);
            } else {
                Log.w(logTag, "setFlowBaseFile: the page that position comment based on is deleted!");
            }
        }
    }

    /**
     * Binds a pinned-item row. All optional sections are hidden first, then the pinned content
     * type picks which ones appear: 102 is a message, a web link feed is a link and 200 is a file.
     * Anything else keeps only the hidden state.
     */
    private void bindPinned(ViewHolder holder, DecoratedFeed feed, Context context) {
        if (holder == null || feed == null) {
            Log.e(logTag, "setFeedPin(), holder = " + holder + ", feed = " + feed);
            return;
        }

        BinderFeed feedObject = feed.getOriginalFeed();
        if (feedObject == null) {
            Log.e(logTag, "setFeedPin(), feedObject is null");
            return;
        }
        // The pin container and the all-items link carry the feed because their clicks are routed
        // through onClick.
        if (holder.tvAllPinnedItems != null) {
            holder.tvAllPinnedItems.setTag(feed);
        }
        if (holder.pinContainer != null) {
            holder.pinContainer.setTag(feed);
        }

        int pinFeedType = feedObject.getPinnedFeedContentType();
        if (holder.tvPinSubtitle != null) {
            holder.tvPinSubtitle.setVisibility(View.GONE);
        }
        if (holder.pinAudioContainer != null) {
            holder.pinAudioContainer.setVisibility(View.GONE);
        }
        if (holder.pinPicContainer != null) {
            holder.pinPicContainer.setVisibility(View.GONE);
        }
        if (holder.tvPinContent != null) {
            holder.tvPinContent.setVisibility(View.GONE);
        }

        // A pinned message shows either its voice player or its quoted text, followed by the
        // commenter and the update time.
        if (pinFeedType == 102) { // pinned item is a message
            if (holder.tvPinTitle != null) {
                holder.tvPinTitle.setText(R.string.Pinned_a_message);
            }

            BinderComment boardComment = feedObject.getBinderComment();
            if (boardComment != null) {
                if (boardComment.hasMedia()) { // has audio
                    if (holder.pinAudioContainer != null) {
                        holder.pinAudioContainer.setVisibility(View.VISIBLE);
                    }
                    if (holder.voiceCommentHolder != null) {
                        holder.voiceCommentHolder.updateAudioState(feed);
                    }
                } else {
                    if (holder.tvPinContent != null) {
                        holder.tvPinContent.setVisibility(View.VISIBLE);
                        // Text messages are wrapped in double quotes.
                        holder.tvPinContent.setText(String.format("\"%s\"", boardComment.getText()));
                    }
                }

                BinderMember actor = boardComment.getCommenter();
                String name = UserNameUtil.getActorFullName(actor);
                if (name == null) {
                    name = "";
                }
                // The date and time format follows the device's 12- or 24-hour setting through the
                // flag from AndroidUtils.
                String updateTime = DateUtils.formatDateTime(getContext(),
                        boardComment.getUpdatedTime(), DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_SHOW_TIME
                                | AndroidUtils.getSystemHourFormat(getContext()));
                if (holder.tvPinSubtitle != null) {
                    holder.tvPinSubtitle.setVisibility(View.VISIBLE);
                    // Name and time are joined by a middle-dot separator; a null name is shown as
                    // an empty string.
                    holder.tvPinSubtitle.setText(String.format("%s\u30fb%s", name, updateTime));
                }
            }
        } else if (BinderFeedUtil.isWebURLFeedWithFeedObject(feedObject)) { // pinned item is
            // web link
            if (holder.tvPinTitle != null) {
                holder.tvPinTitle.setText(R.string.Pinned_a_link);
            }
            if (holder.tvPinSubtitle != null) {
                holder.tvPinSubtitle.setVisibility(View.VISIBLE);
                holder.tvPinSubtitle.setText(BinderFeedUtil.getWebPageURLWithFeedObject(feedObject));
            }
        } else if (pinFeedType == 200) { // pinned item is file
            if (holder.tvPinTitle != null) {
                holder.tvPinTitle.setText(R.string.Pinned_a_file);
            }
            String fileName = null;
            BinderPage page = feedObject.getFirstPage();

            BinderResource resource = feedObject.getResource();
            if (resource != null) {
                fileName = resource.getName();
            }

            if (holder.tvPinSubtitle != null) {
                holder.tvPinSubtitle.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(fileName)) {
                    holder.tvPinSubtitle.setText(fileName);
                } else if (page != null) {
                    holder.tvPinSubtitle.setText(page.getName());
                }
            }
            if (page != null) {
                if (holder.pinPicContainer != null) {
                    holder.pinPicContainer.setVisibility(View.VISIBLE);
                }
                MXImageLoader.loadPageThumbnail(page, holder.pic);
            }
        }
    }

    /**
     * Binds the top-of-binder row with title, description, member count and invite link, but hides
     * the whole row for conversations or when no binder object is present.
     */
    private void bindBinderInfo(ViewHolder holder, DecoratedFeed feed) {
        if (holder == null || feed == null) {
            Log.e(logTag, "setFeedPin(), holder = " + holder + ", feed = " + feed);
            return;
        }

        BinderObject binder = feed.getOriginalFeed().getBinderObject();
        if (binder == null || binder.isConversation()) {
            if (holder.itemView != null) {
                holder.itemView.setVisibility(View.GONE);
            }
        } else {
            if (holder.itemView != null) {
                holder.itemView.setVisibility(View.VISIBLE);
            }

            if (holder.tvBinderTopic != null) {
                holder.tvBinderTopic.setText(BinderUtil.getDisplayTitle(feed.getOriginalFeed()));
            }
            // When the binder has no description, the provider supplies a fallback text for this
            // feed.
            String description = feed.getOriginalFeed().getBinderObject().getDescription();
            if (holder.tvDescription != null) {
                if (TextUtils.isEmpty(description)) {
                    description = getBinderDescriptionText(feed);
                }
                holder.tvDescription.setText(description);
            }
            if (holder.tvMembersCount != null) {
                // The plural resource picks its form from the member count, which is also the
                // formatted argument.
                holder.tvMembersCount.setText(context.getResources().getQuantityString(
                        R.plurals.members, binder.getMemberCount(), binder.getMemberCount()));
            }
            if (holder.tvAddMembers != null) {
                holder.tvAddMembers.setText("+ " + context.getString(R.string.Invite).toUpperCase());
            }
            // With the invite-for-all flag on, the link follows write permission. In this branch
            // the binder is never a conversation, so with the flag off the link is hidden.
            if (holder.tvAddMembers != null)
            {
                if (Flaggr.getInstance().isEnabled(R.bool.enable_invite_members_for_all))
                {
                    holder.tvAddMembers.setVisibility(binder.canWrite() ? View.VISIBLE : View.GONE);
                }
                else
                {
                    holder.tvAddMembers.setVisibility((binder != null && binder.isConversation()) ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    /**
     * Returns null for a null feed; otherwise the provider decides the text.
     */
    private String getBinderDescriptionText(DecoratedFeed feed) {
        if (feed == null)
            return null;
        return dataProvider.getBinderDescription(feed.getOriginalFeed());
    }

    private void bindTodoFeed(ViewHolder holder, DecoratedFeed feed, Context context) {
        BinderTodo todo = feed.getOriginalFeed().getTodo();
        if (todo != null) {
            setTodoFeedTitle(holder, feed, todo.getName(), todo.isCompleted());
        }
    }

    private void bindFlowFeed(ViewHolder holder, DecoratedFeed feed, Context context) {
        BinderFlow flow = feed.getOriginalFeed().getFlow();
        if (flow != null) {
            setTodoFeedTitle(holder, feed, flow.getName(), flow.isCompleted());
        }
    }

    private void setTodoFeedTitle(ViewHolder holder, DecoratedFeed feed, String todoName,
            boolean isCompleted) {
        if (feed == null || holder == null) {
            return;
        }

        if (holder.todoContainer != null) {
            holder.todoContainer.setTag(feed);
        }
        // Clears any strikethrough left on the paint of a recycled row before deciding again.
        if (holder.todoTitle != null) {
            holder.todoTitle.getPaint().setFlags(
                    holder.todoTitle.getPaint().getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }

        boolean showFlowData = false;
        int feedType = feed.getOriginalFeedType();
        boolean isCompletedFeed = false;
        String title = null;
        String tag = "[TODOICON]";
        String topic = todoName.replaceAll("\n", "");
        String info = tag + " " + topic;
        // 608 and 625 produce a completed sentence, and only these strike through the name later.
        if (feedType == 608 || feedType == 625) {
            title = context.getString(R.string.Completed_x, info);
            isCompletedFeed = true;
        } else if (feedType == 609 || feedType == 626) {
            title = context.getString(R.string.Reopened_x, info);
        } else if (feedType == 624) {
            // For 624 the assignee comes from the activity flow; no assignee means it was removed,
            // and the current user gets the assigned-to-you wording.
            BinderFlow flow = feed.getOriginalFeed().getActivityFlow();
            BinderMember assignee = flow.getAssignee();
            if (assignee == null) {
                title = ApplicationDelegate.getString(R.string.Removed_the_assignee_x,
                        info);
            } else if (assignee.isMyself()) {
                title = ApplicationDelegate.getString(R.string.Assigned_to_you,
                        info);
            } else {
                title = ApplicationDelegate.getString(R.string.Assigned_to_x_x,
                        UserNameUtil.getActorFullName(assignee), info);
            }
        } else if (feedType == 604) {
            // For 604 the assignee is the feed's affected user, following the same three cases as
            // 624.
            BinderMember assignee = feed.getOriginalFeed().getEffectedUser();
            if (assignee == null) {
                title = ApplicationDelegate.getString(R.string.Removed_the_assignee_x,
                        info);
            } else if (assignee.isMyself()) {
                title = ApplicationDelegate.getString(R.string.Assigned_to_you,
                        info);
            } else {
                title = ApplicationDelegate.getString(R.string.Assigned_to_x_x,
                        UserNameUtil.getActorFullName(assignee), info);
            }
        } else if (feedType == 650 || feedType == 651 || feedType == 652
                || feedType == 657 || feedType == 656) {
            title = ApplicationDelegate.getString(R.string.Added_a_checklist, info);
        } else if (feedType == 780) {
            title = ApplicationDelegate.getString(R.string.Updated_title_x, info);
        } else if (feedType == 781) {
            title = ApplicationDelegate.getString(R.string.Updated_description_x, info);
        } else if (feedType == 602) {
            title = ApplicationDelegate.getString(R.string.Updated_x, info);
        } else {
            if (holder.todoCheckbox != null) {
                holder.todoCheckbox.setVisibility(View.VISIBLE);
            }

            if (holder.todoTitle != null && holder.todoCheckbox != null) {
                holder.todoTitle.setText(todoName);
                // The strikethrough is applied through paint flags here, while the sentence form
                // uses a span instead.
                holder.todoTitle
                        .getPaint()
                        .setFlags(
                                isCompleted ? holder.todoTitle.getPaint().getFlags()
                                        | Paint.STRIKE_THRU_TEXT_FLAG : holder.todoTitle.getPaint()
                                        .getFlags()
                                        & ~Paint.STRIKE_THRU_TEXT_FLAG);
                if (isCompleted) {
                    holder.todoCheckbox.setImageResource(R.drawable.ic_chat_todo);
                    holder.todoCheckbox.setActivated(false);
                    holder.todoCheckbox.setEnabled(false);
                } else {
                    holder.todoCheckbox.setImageResource(R.drawable.ic_chat_todo_empty);
                    holder.todoCheckbox.setActivated(true);
                    holder.todoCheckbox.setEnabled(true);
                }
            }

            // Type 627 uses the plain form but still hides indicators.
            if (feedType != 627) {
                showFlowData = true;
            }
        }
        // A non-empty title means an activity sentence was built.
        if (!TextUtils.isEmpty(title)) {
            if (holder.todoCheckbox != null) {
                holder.todoCheckbox.setVisibility(View.GONE);
            }
            if (holder.replyAvatarContainer != null) {
                holder.replyAvatarContainer.setVisibility(View.GONE);
            }
            SpannableStringBuilder builder = new SpannableStringBuilder(title);
            // The tag's first occurrence in the formatted sentence receives the icon span.
            builder.setSpan(getIconSpan(ChatIconSpanType.TODO), title.indexOf(tag),
                    title.indexOf(tag) + tag.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            ForegroundColorSpan span = new ForegroundColorSpan(
                    ApplicationDelegate.getColor(R.color.mxCommon4));
            builder.setSpan(span, 0, title.length() - topic.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Only completed-type sentences strike through the trailing topic.
            if (isCompletedFeed) {
                StrikethroughSpan span1 = new StrikethroughSpan();
                builder.setSpan(span1, title.length() - topic.length(), title.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            builder.setSpan(new StyleSpan(Typeface.ITALIC), 0, title.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.todoTitle.setText(builder);
            holder.todoTitle.setTextColor(context.getResources().getColor(R.color.mxCommon3));
            holder.todoTitle.setMaxLines(2);
        } else {
            holder.todoTitle.setTextColor(context.getResources().getColor(R.color.chat_text_color));
            holder.todoTitle.setMaxLines(5);
        }

        // Passing null makes updateIndicators hide every indicator and stop.
        if (showFlowData) {
            updateIndicators(holder, feed);
        } else {
            updateIndicators(holder, null);
        }
    }

    private void bindTodoReplyFeed(ViewHolder holder, DecoratedFeed feed, Context context) {
        if (null != holder.pbSendingTo) {
            if (feed.getOriginalFeed().isServerFeed()) {
                holder.pbSendingTo.setVisibility(View.GONE);
            } else {
                holder.pbSendingTo.setVisibility(View.VISIBLE);
            }
        }

        if (null != holder.audioContainer) {
            holder.audioContainer.setVisibility(View.GONE);
        }
        if (null != holder.attachmentContainer) {
            holder.attachmentContainer.setVisibility(View.GONE);
        }
        if (null != holder.replyComment) {
            holder.replyComment.setVisibility(View.GONE);
        }
        if (null != holder.picContainer) {
            holder.picContainer.setVisibility(View.GONE);
        }
        if (null != holder.attachmentDeleteTv) {
            holder.attachmentDeleteTv.setVisibility(View.GONE);
        }

        BinderTodo todo = feed.getOriginalFeed().getTodo();
        BinderComment todoComment = feed.getOriginalFeed().getTodoComment();
        setTodoReplyTitle(holder, todo.getName(), todo.isCompleted(), context);

        if (feed.getOriginalFeed().getType() == 605) {
            bindTodoComment(holder, feed, todoComment);
        } else if (feed.getOriginalFeed().getType() == 606) {
            bindTodoAttachment(holder, feed);
        }
    }

    private void setTodoReplyTitle(ViewHolder holder, String title, boolean isCompleted,
            Context context) {
        if (holder.replyTitle != null) {
            if (!TextUtils.isEmpty(title)) {
                String tag = "[TODOICON]";
                String todoName = tag + " " + title.replaceAll("\n", "");
                SpannableStringBuilder builder = new SpannableStringBuilder(todoName);
                builder.setSpan(getIconSpan(ChatIconSpanType.TODO), todoName.indexOf(tag),
                        todoName.indexOf(tag) + tag.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (isCompleted) {
                    StrikethroughSpan span1 = new StrikethroughSpan();
                    builder.setSpan(span1, todoName.length() - title.length(), todoName.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                holder.replyTitle.setText(builder);
            } else {
                holder.replyTitle.setText("");
            }

        }
    }

    private void bindTodoComment(ViewHolder holder, DecoratedFeed feed, BinderComment todoComment) {
        bindCommentContent(holder, feed, todoComment);
    }

    private void bindTodoAttachment(ViewHolder holder, DecoratedFeed feed) {
        if (feed == null) {
            return;
        }
        BinderFeed originalFeed = feed.getOriginalFeed();
        BinderReference binderReference = originalFeed.getTodoReference();
        if (binderReference != null) {
            List<EntityBase> entityBaseList = binderReference.getFiles();
            if (entityBaseList != null && !entityBaseList.isEmpty()) {
                EntityBase refFile = entityBaseList.get(0);
                if (refFile != null) {
                    String fileName = BinderPageUtil.getPageName(refFile);
                    holder.attachmentContainer.setVisibility(View.VISIBLE);
                    holder.attachmentName.setText(fileName);
                }
            }
            if (binderReference.isDeleted()) {
                holder.attachmentDeleteTv.setVisibility(View.VISIBLE);
                holder.attachmentName.setTextColor(ApplicationDelegate
                        .getColor(R.color.mxCommon5));
            } else {
                holder.attachmentDeleteTv.setVisibility(View.GONE);
                holder.attachmentName.setTextColor(OrgBranding.getInstance().getBrandingColor());
            }
        }
    }

    /**
     * Binds an email row: subject, first-page picture, sender avatar, then attachments. The
     * attachment list is rebuilt from scratch on each bind, so a recycled row never keeps another
     * email's attachments.
     */
    private void bindEmail(ViewHolder holder, DecoratedFeed feed, Context context) {
        if (feed == null || holder == null) {
            return;
        }

        if (holder.text != null) {
            holder.text.setText(feed.getOriginalFeed().getEmailSubject());
        }

        bindPageContent(holder, feed);
        bindAvatar(holder, feed);

        List<BinderResource> resList = feed.getOriginalFeed().getEmailAttachments();
        if (resList == null || resList.isEmpty()) {
            clearAttachments(holder);
        } else {
            bindEmailAttachments(feed, holder);
        }
        updateIndicators(holder, feed);
    }

    /**
     * Binds a meet row. It first resets every meet sub-view to the same default state, because
     * rows are recycled across meet feed types. It handles deleted meets separately, then sets
     * text, time, repeat and icon from the original feed type.
     */
    private void bindMeet(ViewHolder holder, DecoratedFeed feed, Context context) {
        if (feed == null) {
            return;
        }

        if (holder.meetRepeat != null) {
            holder.meetRepeat.setVisibility(View.GONE);
        }

        if (holder.text != null) {
            holder.text.setVisibility(View.GONE);
            holder.text.setMaxLines(1);
            // Italic is added on top of the view's current typeface.
            holder.text.setTypeface(holder.text.getTypeface(), Typeface.ITALIC);
        }

        if (holder.title != null) {
            holder.title.setVisibility(View.GONE);
            holder.title.setTextColor(ApplicationDelegate.getColor(R.color.chat_text_color));
        }

        if (holder.playContainer != null) {
            holder.playContainer.setVisibility(View.GONE);
        }

        if (holder.meetContainer != null) {
            holder.meetContainer.setVisibility(View.VISIBLE);
        }

        if (holder.joinContainer != null) {
            holder.joinContainer.setVisibility(View.GONE);
        }

        if (holder.meetSubInfoContainer != null) {
            holder.meetSubInfoContainer.setVisibility(View.VISIBLE);
        }

        if (holder.meetCancelInfo != null) {
            holder.meetCancelInfo.setVisibility(View.GONE);
        }

        if (holder.meetScheduledTime != null) {
            holder.meetScheduledTime.setVisibility(View.GONE);
        }

        if (holder.space != null) {
            holder.space.setVisibility(View.VISIBLE);
        }

        if (holder.picSmall != null) {
            holder.picSmall.clearColorFilter();
        }

        BinderFeed originalFeed = feed.getOriginalFeed();

        String name = BinderFeedUtil.getActorFullName(originalFeed);
        String topic;

        // The live meet object is preferred for the topic; the feed's stored topic is used when
        // the meet is not available.
        UserBinder meet = originalFeed.getMeet();
        if (meet != null) {
            topic = meet.getName();
        } else {
            topic = originalFeed.getMeetTopic();
        }

        // A deleted meet shows the cancel notice and a muted topic with no indicators, then
        // returns before any type-specific handling.
        if (originalFeed.isMeetDeleted()) {
            if (holder.meetCancelInfo != null) {
                holder.meetCancelInfo.setVisibility(View.VISIBLE);
            }
            if (holder.title != null) {
                holder.title.setText(topic);
                holder.title.setTextColor(ApplicationDelegate.getColor(R.color.mxCommon5));
                holder.title.setVisibility(View.VISIBLE);
            }
            holder.picSmall.setImageResource(R.drawable.ic_meet_cancel_badge);
            holder.picSmall.setVisibility(View.GONE);
            if (holder.space != null) {
                holder.space.setVisibility(View.GONE);
            }
            updateIndicators(holder, null);
            return;
        }

        // Unlike the null-checked resets above, this line expects the meet layout to contain the
        // cancel notice.
        holder.meetCancelInfo.setVisibility(View.GONE);
        // Defaults for feed types not listed below: no sentence, time shown, small icon, no
        // indicators.
        boolean isShowText = false;
        boolean isShowTime = true;
        boolean isSmallIcon = true;
        int textId = 0;
        boolean isShowFlowData = false;
        if (originalFeed != null) {
            int type = originalFeed.getType();
            // For 802 a meet that is not currently running reads as a started sentence with
            // indicators; a running one swaps the info block for a join button and a calling line.
            if (type == 802) {
                isSmallIcon = false;
                int lastStatus = originalFeed.getLastMeetStatus();
                boolean isStarted = lastStatus == 20;
                // a meet counts as running only if it was started at or after its current start time
                if (!isStarted || (meet != null && originalFeed.getMeetStartedTime() < meet.getMeetStartTime())) {
                    if (holder.meetContainer != null) {
                        holder.meetContainer.setVisibility(View.VISIBLE);
                    }
                    if (holder.joinContainer != null) {
                        holder.joinContainer.setVisibility(View.GONE);
                    }
                    isSmallIcon = true;
                    isShowText = true;
                    isShowFlowData = true;
                    textId = R.string.Stared_x;
                } else {
                    if (holder.meetContainer != null) {
                        holder.meetContainer.setVisibility(View.GONE);
                    }
                    if (holder.joinContainer != null) {
                        holder.joinContainer.setVisibility(View.VISIBLE);
                    }
                    if (holder.actionButton != null) {
                        holder.actionButton.setMeetStyle();
                        // The join button carries the feed so onClick can send it with the
                        // JOIN_MEET event.
                        holder.actionButton.setTag(feed);
                    }
                    if (holder.subtext != null) {
                        holder.subtext.setText(ApplicationDelegate.getString(R.string.x_is_calling_to_meet, name));
                    }
                }
            } else if (type == 803) {
                isSmallIcon = true;
                isShowText = true;
                isShowFlowData = false;
                textId = R.string.Ended_x;
            } else if (type == 800) {
                isSmallIcon = false;
                isShowFlowData = true;
            } else if (type == 804) {
                isShowText = true;
                isSmallIcon = true;
                isShowTime = false;
                textId = R.string.Msg_Recording_Ready_in_Chat;
                if (holder.meetSubInfoContainer != null) {
                    holder.meetSubInfoContainer.setVisibility(View.GONE);
                }
                if (holder.playContainer != null) {
                    holder.playContainer.setVisibility(View.VISIBLE);
                    holder.playContainer.setTag(feed);
                }
                if (holder.meetRecordTv != null) {
                    if ((null != meet) && null != meet.getMeetRecordResource()) {
                        String record = meet.getMeetRecordResource().getName();
                        holder.meetRecordTv.setText(record);
                    }
                }
                if (holder.text != null) {
                    holder.text.setMaxLines(2);
                }
            } else if (type == 805) {
                isSmallIcon = true;
                isShowText = true;
                textId = R.string.Removed_x;
            } else if (type == 806) {
                isSmallIcon = true;
                isShowText = true;
                textId = R.string.Renamed_x;
            } else if (type == 801) {
                isSmallIcon = true;
                isShowText = true;
                textId = R.string.Rescheduled_x;
            }

            // The sentence form inserts " [ICONTAG] topic" into the localized template. For
            // example, a template "Renamed %s" and topic "Sync" give "Renamed  [ICONTAG] Sync",
            // and the icon span covers the tag.
            if (isShowText && holder.text != null) {
                // Emptiness is checked before the prefix is added, since afterwards the text is
                // never empty.
                boolean isTopicEmpty = TextUtils.isEmpty(topic);
                topic = " " + ICON_TAG + " " + topic;
                String info = ApplicationDelegate.getString(textId, topic);
                SpannableString spanString = new SpannableString(info);
                spanString.setSpan(getIconSpan(ChatIconSpanType.MEET),
                        info.indexOf(ICON_TAG),
                        info.indexOf(ICON_TAG) + ICON_TAG.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Rescheduled and recording sentences color everything after the icon with the
                // shared span, but only when a real topic follows.
                if ((type == 804 || type == 801) && !isTopicEmpty) {
                    spanString.setSpan(textColorSpan,
                            info.indexOf(ICON_TAG) + ICON_TAG.length(),
                            info.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                holder.text.setText(spanString);
                holder.text.setVisibility(View.VISIBLE);
            } else if (holder.title != null) {
                holder.title.setText(topic);
                holder.title.setVisibility(View.VISIBLE);
            }

            if (isShowTime) {
                if (holder.meetScheduledTime != null) {
                    holder.meetScheduledTime.setVisibility(View.VISIBLE);

                    // For started and ended meets the line shows the actual start, and for ended
                    // meets also the actual duration.
                    if (type == 802 || type == 803) {
                        // show real call time: started time and duration
                        String strStartTime = DateUtils.formatDateTime(getContext(),
                                originalFeed.getMeetStartedTime(), DateUtils.FORMAT_SHOW_DATE
                                        | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME
                                        | AndroidUtils.getSystemHourFormat(getContext()));
                        long lStartTime = originalFeed.getMeetStartedTime();
                        long lEndTime = originalFeed.getMeetEndedTime();

                        if (type == 802) {
                            holder.meetScheduledTime.setText(strStartTime);
                        } else {
                            // ended
                            long duration = lEndTime - lStartTime;
                            holder.meetScheduledTime.setText(String.format("%s - %s", strStartTime,
                                    DurationUtils.format(getContext(), duration)));
                        }

                    } else {
                        // Other types show the scheduled start. The duration comes from the meet's
                        // real start and end when the meet object exists, otherwise from the
                        // feed's scheduled times.
                        String strStartTime;
                        long lStartTime;
                        long lEndTime;

                        if (meet != null) {
                            strStartTime = DateUtils.formatDateTime(getContext(),
                                    meet.getScheduledStartTime(), DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME
                                            | AndroidUtils.getSystemHourFormat(getContext()));
                            lStartTime = BinderUtil.getMeetRealStartTime(meet);
                            lEndTime = BinderUtil.getMeetRealEndTime(meet);
                        } else {
                            strStartTime = DateUtils.formatDateTime(getContext(),
                                    originalFeed.getMeetScheduledStartTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                                            | DateUtils.FORMAT_SHOW_TIME
                                            | AndroidUtils.getSystemHourFormat(getContext()));
                            lStartTime = originalFeed.getMeetScheduledStartTime();
                            lEndTime = originalFeed.getMeetScheduledEndTime();
                        }

                        long duration = lEndTime - lStartTime;
                        holder.meetScheduledTime.setText(String.format("%s - %s", strStartTime,
                                DurationUtils.format(getContext(), duration)));
                    }
                }
            } else {
                if (holder.meetScheduledTime != null) {
                    holder.meetScheduledTime.setVisibility(View.GONE);
                }
            }

            // Repeat text is hidden first and shown only when a repeating rule is found, so a
            // recycled row does not keep an old repeat line.
            if (isShowTime) {
                if (holder.meetRepeat != null) {
                    holder.meetRepeat.setVisibility(View.GONE);

                    // for STARTED and ENDED, there are no repeat data to show.
                    if (type != 802 && type != 803) {
                        IcalFactory factory = ApplicationDelegate.getInstance().getIcalFactory();
                        if (factory != null && meet != null) {
                            // The meet's RRule is parsed by the iCal provider; a null result
                            // leaves the repeat line hidden.
                            RepeatEntity repeatEntity = factory.getProvider().fromRRule(
                                    meet.getRRule());
                            if (repeatEntity != null) {
                                String repeat = ApplicationDelegate.getString(R.string.Repeat) + " ";
                                // Only a real frequency makes the line visible; an end date alone
                                // is added to the text but does not show it.
                                if (repeatEntity.getFreqType() != RepeatEntity.FREQUENCY_TYPE_NEVER) {
                                    repeat += BinderUtil
                                            .getRepeatMeetFrequencyDescription(repeatEntity);
                                    holder.meetRepeat.setVisibility(View.VISIBLE);
                                }

                                // An end date adds a second line with abbreviated month and
                                // weekday, for example "Repeat Weekly" then "End Repeat: Fri, Mar
                                // 1, 2024" in the user's locale.
                                if (repeatEntity.getEndType() != RepeatEntity.END_TYPE_NEVER) {
                                    int dateFlag = DateUtils.FORMAT_ABBREV_MONTH
                                            | DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_SHOW_YEAR;
                                    dateFlag |= DateUtils.FORMAT_ABBREV_WEEKDAY
                                            | DateUtils.FORMAT_SHOW_WEEKDAY;
                                    String strEndRepeat = this.context
                                            .getString(R.string.End_Repeat)
                                            + ": "
                                            + DateUtils.formatDateTime(this.context, repeatEntity
                                                    .getEndDate().getTime(), dateFlag);
                                    repeat += " \n" + strEndRepeat;
                                }

                                holder.meetRepeat.setText(repeat);
                            }
                        }
                    }
                }
            } else {
                if (holder.meetRepeat != null) {
                    holder.meetRepeat.setVisibility(View.GONE);
                }
            }
        }

        // The small icon sits at the top next to multi-line text; the large meet icon is centered
        // vertically, and the time and repeat colors change with it.
        if (holder.picSmall != null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (isSmallIcon) {
                holder.picSmall.setImageResource(R.drawable.ic_flow_due_date);
                holder.picSmall.setColorFilter(ApplicationDelegate
                        .getColor(R.color.mxCommon4));
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                if (holder.meetScheduledTime != null) {
                    holder.meetScheduledTime.setTextColor(ApplicationDelegate
                            .getColor(R.color.chat_text_color));
                }
                if (holder.meetRepeat != null) {
                    holder.meetRepeat.setTextColor(ApplicationDelegate
                            .getColor(R.color.chat_text_color));
                }
            } else {
                holder.picSmall.setImageResource(R.drawable.ic_meet);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                if (holder.meetScheduledTime != null) {
                    holder.meetScheduledTime.setTextColor(ApplicationDelegate
                            .getColor(R.color.mxCommon3));
                }
                if (holder.meetRepeat != null) {
                    holder.meetRepeat.setTextColor(ApplicationDelegate
                            .getColor(R.color.mxCommon3));
                }
            }
            holder.picSmall.setLayoutParams(params);
            holder.picSmall.setVisibility(View.VISIBLE);
        }

        // Indicators are shown only for types that set isShowFlowData; the rest pass null so all
        // indicators are hidden.
        if (isShowFlowData) {
            updateIndicators(holder, feed);
        } else {
            updateIndicators(holder, null);
        }
    }

    /**
     * Binds a web bookmark row from the first page, which must be of page type 60; otherwise only
     * a warning is logged. Cover image, title, description and URL each show only when present.
     */
    private void bindBookmark(ViewHolder holder, DecoratedFeed feed, Context context) {
        if (feed == null || holder == null) {
            return;
        }

        BinderPage page = feed.getOriginalFeed().getFirstPage();
        if (page == null) {
            Log.w(logTag, "setFeedBookMark, BinderPage is null, SHOULD NOT BE HERE!");
        } else if (page.getType() != 60) {
            Log.w(logTag, "setFeedBookMark, page type({}) is not expected, SHOULD NOT BE HERE!",
                    new Object[] {Integer.valueOf(page.getType())});
        } else {
            // Tracks whether the URL is the only content; it turns false as soon as a cover, title
            // or description is shown.
            boolean hasUrlOnly = true;
            String title = BinderPageUtil.getPageName(page);
            String description = page.getDescription();
            String url = page.getUrl();
            Log.d(logTag, "setFeedBookMark, hasCover={}, title={}, description={}, url={}",
                    new Object[] {Boolean.valueOf(page.hasThumbnail()), title, description, url});

            if (!page.hasThumbnail()) {
                holder.picContainer.setVisibility(View.GONE);
            } else {
                holder.picContainer.setVisibility(View.VISIBLE);
                holder.pic.setVisibility(View.VISIBLE);

                // The cover is scaled by a ratio from ImageUtil, and the image view is resized to
                // match before loading, so the thumbnail request uses the same size as the view.
                float ratio = ImageUtil.getImageRatioForWebLinkPage((int) page.getWidth(),
                        (int) page.getHeight());
                int resizeWidth = (int) (page.getWidth() * ratio);
                int resizeHeight = (int) (page.getHeight() * ratio);
                if (holder.pic != null) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.pic
                            .getLayoutParams();
                    params.width = resizeWidth;
                    params.height = resizeHeight;
                    holder.pic.setLayoutParams(params);
                }

                MXImageLoader.loadPageThumbnail(page, holder.pic, resizeWidth, resizeHeight);
                hasUrlOnly = false;
            }
            if (TextUtils.isEmpty(title)) {
                holder.title.setVisibility(View.GONE);
            } else {
                holder.title.setVisibility(View.VISIBLE);
                holder.title.setText(title);
                hasUrlOnly = false;
            }
            if (TextUtils.isEmpty(description)) {
                holder.subtext.setVisibility(View.GONE);
            } else {
                holder.subtext.setVisibility(View.VISIBLE);
                holder.subtext.setText(description);
                hasUrlOnly = false;
            }
            if (TextUtils.isEmpty(url)) {
                Log.w(logTag, "setFeedBookMark, url is empty, SHOULD NOT BE HERE!");
                holder.weblinkUrl.setVisibility(View.GONE);
            } else {
                holder.weblinkUrl.setVisibility(View.VISIBLE);
                // A URL-only bookmark lets the link wrap and become tappable; with other content
                // it stays one ellipsized line without auto-linking.
                if (hasUrlOnly) {
                    holder.weblinkUrl.setSingleLine(false);
                    holder.weblinkUrl.setEllipsize(null);
                    holder.weblinkUrl.setAutoLinkMask(Linkify.ALL);
                } else {
                    holder.weblinkUrl.setSingleLine();
                    holder.weblinkUrl.setEllipsize(TextUtils.TruncateAt.END);
                    holder.weblinkUrl.setAutoLinkMask(0);
                }

                holder.weblinkUrl.setText(url);
            }
        }
        // Indicators are updated even when the page was missing or of an unexpected type.
        updateIndicators(holder, feed);
    }

    /**
     * File rows reuse the uploaded-file binder for owner and thumbnail, then set the file name or
     * clear it, so a recycled title never keeps an old name.
     */
    private void bindFile(ViewHolder holder, DecoratedFeed feed, Context context) {
        bindUploadedFile(holder, feed, true);
        if (holder.title != null) {
            holder.title.setTag(feed);
            String name = BinderFeedUtil.getFileName(feed.getOriginalFeed());
            if (!TextUtils.isEmpty(name))
                holder.title.setText(name);
            else
                holder.title.setText("");
        }
    }

    /**
     * Binds an audio-style picture row. The play button is hidden during upload and shows stop or
     * play from the AudioFeedState kept in the feed's tag. A sending spinner shows until the first
     * page is a server page, and play is disabled while it shows.
     */
    private void bindAudio(ViewHolder holder, DecoratedFeed feed, Context context) {
        bindPageContent(holder, feed);
        bindFileName(holder, feed, context);

        if (holder.playButton != null) {
            holder.playButton.setVisibility(feed.isFileUploading() ? View.GONE : View.VISIBLE);
            holder.playButton.setTag(feed);
        }

        // The audio state travels with the feed object, so it stays correct when the row is
        // recycled for another feed.
        Object tag = feed.getTag();
        if (tag instanceof AudioFeedState) {
            AudioFeedState audioState = (AudioFeedState)tag;
            if (holder.playButton != null) {
                if (audioState == AudioFeedState.PLAYING) {
                    holder.playButton.setImageResource(R.drawable.stop_button);
                } else {
                    holder.playButton.setImageResource(R.drawable.play_button);
                }
            }
        }

        if (holder.pbSending != null) {
            // Without a first page the row counts as still sending.
            boolean showSending = true;
            BinderPage page = feed.getOriginalFeed().getFirstPage();
            if (page != null && page.isServerPage()) {
                showSending = false;
            }
            holder.pbSending.setVisibility(showSending ? View.VISIBLE : View.GONE);
            if (holder.playButton != null) {
                holder.playButton.setEnabled(!showSending);
            }

        }

        // Cancel and upload progress appear only while the file is uploading; progress is the
        // feed's total progress cut to an int.
        if (holder.cancelButton != null) {
            holder.cancelButton.setVisibility(feed.isFileUploading() ? View.VISIBLE : View.GONE);
        }
        if (holder.pbUploading != null) {
            holder.pbUploading.setVisibility(feed.isFileUploading() ? View.VISIBLE : View.GONE);
            holder.pbUploading.setProgress((int) feed.getOriginalFeed().getTotalProgress());
        }

        updateIndicators(holder, feed);
    }

    /**
     * Email feeds (type 10) use the sender name, falling back to the sender email; other feeds use
     * the actor's full name.
     */
    private void bindActorName(ViewHolder holder, DecoratedFeed feed) {
        BinderFeed originalFeed = feed.getOriginalFeed();
        long time = originalFeed.getTimestamp();
        String name;
        if (feed.getFeedType() == 10) {
            name = feed.getOriginalFeed().getSenderName();
            if (TextUtils.isEmpty(name)) {
                name = feed.getOriginalFeed().getSenderEmail();
            }
        } else {
            name = BinderFeedUtil.getActorFullName(originalFeed);
        }
        if (holder.mNameAndTimeTextView != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.mNameAndTimeTextView
                    .getLayoutParams();

            // The name line is reset to wrap-content width on each bind, since other binders
            // measure its real width for minimum bubble widths.
            params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            holder.mNameAndTimeTextView.setLayoutParams(params);
            if (chatConfig != null && chatConfig.getSystemMessageTextColor() != 0) {
                holder.mNameAndTimeTextView.setTimeTextColor(chatConfig
                        .getSystemMessageTextColor());
            }
            // Only other members' first bubble in a group shows the name followed by " - time";
            // all other rows show the time alone.
            if (!feed.isMyself() && isGroupStart(getPosition(feed))) {
                if (chatConfig != null && chatConfig.getChatActorNameTextColor() != 0) {
                    holder.mNameAndTimeTextView
                            .setNameTextColor(chatConfig.getChatActorNameTextColor());
                }
                holder.mNameAndTimeTextView.setVisibility(View.VISIBLE);
                holder.mNameAndTimeTextView.setValues(name,
                        " - " + DateFormatUtil.formatOnlyTime(time));
            } else {
                holder.mNameAndTimeTextView.setVisibility(View.VISIBLE);
                holder.mNameAndTimeTextView.setValues("", DateFormatUtil.formatOnlyTime(time));
            }
        }
    }

    /**
     * Binds upload and video rows: sending spinner until progress is done, cancel and progress bar
     * while uploading, then the page picture with GIF handling, the file name, indicators and the
     * page-type marker.
     */
    private void bindUpload(ViewHolder holder, DecoratedFeed feed, Context context) {
        BinderFeed originalFeed = feed.getOriginalFeed();
        boolean isProgressDone = feed.isProgressDone();
        if (holder.pbSending != null) {
            holder.pbSending.setVisibility(isProgressDone ? View.GONE : View.VISIBLE);
        }

        if (holder.cancelButton != null) {
            holder.cancelButton.setVisibility(feed.isFileUploading() ? View.VISIBLE : View.GONE);
        }
        if (holder.pbUploading != null) {
            holder.pbUploading.setVisibility(feed.isFileUploading() ? View.VISIBLE : View.GONE);
            holder.pbUploading.setProgress((int) originalFeed.getTotalProgress());
        }
        bindPage(holder, feed, true);
        bindFileName(holder, feed, context);
        updateIndicators(holder, feed);

        updatePageIndicator(holder, originalFeed);

    }

    /**
     * Shows the page marker only for page feeds whose first page has page type 20; any other case
     * hides it.
     */
    private void updatePageIndicator(ViewHolder holder, BinderFeed feed) {
        if (holder.pageIndicator != null && feed != null) {
            if (isPageFeed(feed)) {
                BinderPage cpage = feed.getFirstPage();
                if (cpage == null) {
                    holder.pageIndicator.setVisibility(View.GONE);
                } else {
                    int boardPageType = cpage.getType();
                    if (boardPageType == 20) {
                        holder.pageIndicator.setVisibility(View.VISIBLE);
                    } else {
                        holder.pageIndicator.setVisibility(View.GONE);
                    }
                }
            } else {
                holder.pageIndicator.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reports whether a feed counts as a page feed for the marker. A fixed set of types is
     * excluded, type 200 is excluded when its create sub-type is 5 or 6, and every other type,
     * including unknown ones, counts.
     */
    private boolean isPageFeed(BinderFeed feedObject) {
        if (feedObject == null) {
            return false;
        }

        int feedType = feedObject.getType();
        switch (feedType) {
            case 100:
            case 101:
            case 102:
            case 250:
            case 270:
            case 271:
            case 272:
            case 500:
            case 501:
            case 502:
            case 503:
            case 504:
            case 505:
            case 506:
            case 700:
            case 701:
            case 702:
            case 703:
                return false;
            case 200: {
                int subType = BinderFeedUtil.getFeedPageCreateSubType(feedObject);
                if (5 != subType && 6 != subType) {
                    return true;
                }
                return false;
            }
            default:
                return true;
        }
    }

    /**
     * Sets the title straight from the feed's file name without an empty check.
     */
    private void bindFileName(ViewHolder holder, DecoratedFeed feed, Context context) {
        if (holder.title != null && feed != null) {
            // page and file name
            holder.title.setText(BinderFeedUtil.getFileName(feed.getOriginalFeed()));
        }
    }

    /**
     * Binds the centered info line. Deletion and cancel feeds become "actor + sentence + time"
     * with a type icon, signing completion gets a tappable file name, and everything else uses the
     * provider's text, with or without the actor name by status.
     */
    private void bindInfo(final ViewHolder holder, final DecoratedFeed feed, Context context) {
        BinderFeed originalFeed = feed.getOriginalFeed();
        if (holder.text != null && chatConfig != null && chatConfig.getSystemMessageTextColor() != 0) {
            holder.text.setTextColor(chatConfig.getSystemMessageTextColor());
        }
        // Each branch adds " - " and the time to the text.
        String time = " - " + DateFormatUtil.formatOnlyTime(feed.getOriginalFeed().getTimestamp());

        int originalFeedType = originalFeed.getType();
        String tag = ICON_TAG;
        if (originalFeedType == 603 || originalFeedType == 805
                || originalFeedType == 1201 || originalFeedType == 250
                || originalFeedType == 742 || originalFeedType == 628) {
            String info;
            ChatIconSpanType type;

            if (originalFeedType == 603) {
                type = ChatIconSpanType.TODO;
                String todoName = originalFeed.getActivityTodo().getName();
                todoName = tag + " " + todoName;
                info = ApplicationDelegate.getString(R.string.deleted, todoName);
            } else if (originalFeedType == 742 || originalFeedType == 628) {
                type = ChatIconSpanType.TODO;
                String todoName = originalFeed.getActivityFlow().getName();
                todoName = tag + " " + todoName;
                info = ApplicationDelegate.getString(R.string.deleted, todoName);
            } else if (originalFeedType == 805) {
                type = ChatIconSpanType.MEET;
                String topic = originalFeed.getMeetTopic();
                topic = tag + " " + topic;
                info = ApplicationDelegate.getString(R.string.canceled_x, topic);
            } else if (originalFeedType == 1201) {
                type = ChatIconSpanType.FILE;
                String fileName = SignUtils.getSignatureFileName(originalFeed);
                fileName = tag + " " + fileName;
                info = ApplicationDelegate.getString(R.string.deleted, fileName);
            } else {
                type = ChatIconSpanType.FILE;
                List<BinderFile> files = originalFeed.getFiles();
                List<String> names = new ArrayList<String>();
                for (BinderFile file : files) {
                    names.add(file.getName());
                }
                String name = StringUtil.join(names, " , ");
                name = tag + " " + name;
                info = ApplicationDelegate.getString(R.string.deleted, name);
            }
            // The actor name is put in front of the sentence, so the tag still appears once and
            // its first index marks the icon.
            String name = BinderFeedUtil.getActorName(originalFeed);
            info = String.format("%s %s", name, info) + time;
            final SpannableString spanString = new SpannableString(info);
            spanString.setSpan(getIconSpan(type), info.indexOf(tag),
                    info.indexOf(tag) + tag.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (holder.text != null) {
                holder.text.setText(spanString);
            }
        } else if (originalFeedType == 1200) {
            String fileName = SignUtils.getSignatureFileName(originalFeed);
            String info = ApplicationDelegate.getString(R.string.Signing_completed_,
                    tag + " " + fileName);
            ImageSpan imgSpan = getIconSpan(ChatIconSpanType.FILE);
            imgSpan.getDrawable().setColorFilter(
                    OrgBranding.getInstance().getBrandingColorFilter());

            info += time;
            SpannableString spanString = new SpannableString(info);
            spanString.setSpan(imgSpan, info.indexOf(tag), info.indexOf(tag) + tag.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ClickableSpanNoUnderline clickableSpan = new ClickableSpanNoUnderline(
                    OrgBranding.getInstance().getBrandingColor(),
                    new ClickableSpanNoUnderline.OnClickListener() {
                        @Override
                        public void onClick(View widget, ClickableSpanNoUnderline span) {
                            if (notification != null) {
                                notification.onItemClick(ChatListViewAdapterNotificationType.SIGN,
                                        feed, holder.text, null);
                            }
                        }
                    });
            // The link span starts at the first occurrence of the file name in the full sentence,
            // so it would cover an earlier match if the wording contained the same text.
            spanString.setSpan(clickableSpan, info.indexOf(fileName),
                    info.indexOf(fileName) + fileName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (holder.text != null) {
                holder.text.setText(spanString);
                // LinkMovementMethod is needed for the clickable span to receive taps.
                holder.text.setMovementMethod(LinkMovementMethod.getInstance());
            }
        } else {
            String info = dataProvider.getFeedContentText(originalFeed);
            info += time;
            int status = originalFeed.getStatus();
            // Statuses 10, 20 and 30 show the provider text alone; any other status puts the actor
            // name in front.
            switch (status) {
                case 10:
                case 20:
                case 30: {
                    if (holder.text != null) {
                        holder.text.setText(info);
                    }
                    break;
                }
                default: {
                    String name = BinderFeedUtil.getActorName(originalFeed);
                    if (holder.text != null) {
                        holder.text.setText(String.format("%s %s", name, info));
                    }
                    break;
                }
            }
        }
    }

    /**
     * 610 and 623 are due-date feeds handled by bindDueDateText; all others show the provider's
     * text with no line limit, undoing a two-line limit a recycled row may carry.
     */
    private void bindTodoInfo(ViewHolder holder, DecoratedFeed feed, Context context) {
        BinderFeed originalFeed = feed.getOriginalFeed();
        int originalFeedType = originalFeed.getType();
        if (originalFeedType == 610 || originalFeedType == 623) {
            bindDueDateText(holder, feed);
        } else {
            String info = dataProvider.getFeedContentText(originalFeed);
            if (holder.text != null) {
                holder.text.setMaxLines(Integer.MAX_VALUE);
                holder.text.setText(info);
            }
        }
    }

    private void bindDueDateText(ViewHolder holder, DecoratedFeed feed) {
        BinderFeed originalFeed = feed.getOriginalFeed();
        int originalFeedType = originalFeed.getType();
        String tag = ICON_TAG;
        ChatIconSpanType type = null;
        String name = "";
        boolean todoCompleted = false;
        long time = 0;
        int nameLen = 0;
        if (originalFeedType == 610) {
            type = ChatIconSpanType.TODO;
            String todoName = originalFeed.getActivityTodo().getName();
            name = " " + tag + " " + todoName;
            time = originalFeed.getTodoDueDate();
            todoCompleted = originalFeed.getActivityTodo().isCompleted();
            nameLen = todoName.length();
        } else {
            BinderFlow flow = originalFeed.getFlow();
            if (null != flow) {
                time = originalFeed.getDueDate();
                type = ChatIconSpanType.TODO;
                name = flow.getName();
                todoCompleted = flow.isCompleted();
                nameLen = name.length();
                if (null != type) {
                    name = " " + tag + " " + name;
                } else {
                    name = " " + name;
                }
            }
        }

        // The due date and the name are concatenated before formatting, so the name ends the
        // argument and the muted span covers info.length() - name.length() characters at the
        // start.
        String info = ApplicationDelegate.getString(R.string.due_x,
                AndroidUtils.formatDueDate(time) + name);
        SpannableString spanString = new SpannableString(info);
        if (type != null) {
            spanString.setSpan(getIconSpan(type), info.indexOf(tag), info.indexOf(tag)
                    + tag.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        ForegroundColorSpan span = new ForegroundColorSpan(
                ApplicationDelegate.getColor(R.color.mxCommon4));
        spanString.setSpan(span, 0, info.length() - name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Strikethrough covers the last nameLen characters, which is the name when the template
        // ends with its argument.
        if (todoCompleted) {
            StrikethroughSpan span1 = new StrikethroughSpan();
            spanString.setSpan(span1, info.length() - nameLen, info.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (holder.text != null) {
            holder.text.setMaxLines(2);
            holder.text.setText(spanString);
        }
    }

    /**
     * Binds a position comment: the page preview with the marker, the comment text with an edited
     * mark when changed, and indicators. A missing position comment only logs a warning and leaves
     * the row as it was.
     */
    private void bindPositionComment(ViewHolder holder, DecoratedFeed feed) {
        BinderPositionComment positionComment = feed.getOriginalFeed().getPositionComment();
        if (positionComment == null) {
            Log.w(logTag, "setFeedPositionComment: no position comment!");
            return;
        }
        BinderPage binderPage = positionComment.getPage();

        if (null != holder.pbSending) {
            if (feed.getOriginalFeed().isServerFeed()) {
                holder.pbSending.setVisibility(View.GONE);
            } else {
                holder.pbSending.setVisibility(View.VISIBLE);
            }
        }

        // The preview carries the feed because its click and long click are routed through the
        // adapter.
        holder.positionCommentPreview.setVisibility(View.VISIBLE);
        holder.positionCommentPreview.setTag(feed);
        showPositionPreview(holder, binderPage, positionComment);
        String text = BinderCommentUtil.getComment(positionComment);
        if (holder.replyComment != null) {
            holder.replyComment.setVisibility(View.VISIBLE);
            if (positionComment.isModified()) {
                holder.replyComment.setText(EditTagUtil.getEditTagString(new SpannableStringBuilder(
                        text)));
            } else {
                holder.replyComment.setText(text);
            }
        }
        updateIndicators(holder, feed);
    }

    /**
     * Page comments use the reply layout: sections are reset, then the uploaded page is the title
     * object and the page comment is the body.
     */
    private void bindPageComment(ViewHolder holder, DecoratedFeed feed) {
        if (null != holder.pbSendingTo) {
            if (feed.getOriginalFeed().isServerFeed()) {
                holder.pbSendingTo.setVisibility(View.GONE);
            } else {
                holder.pbSendingTo.setVisibility(View.VISIBLE);
            }
        }

        if (holder.audioContainer != null) {
            holder.audioContainer.setVisibility(View.GONE);
        }
        if (holder.attachmentContainer != null) {
            holder.attachmentContainer.setVisibility(View.GONE);
        }
        if (holder.replyComment != null) {
            holder.replyComment.setVisibility(View.GONE);
        }
        if (holder.picContainer != null) {
            holder.picContainer.setVisibility(View.GONE);
        }
        if (holder.objectOwner != null) {
            holder.objectOwner.setVisibility(View.GONE);
        }

        if (holder.replyTitle != null) {
            holder.replyTitle.setEllipsize(TextUtils.TruncateAt.END);
        }

        BinderComment pageComment = feed.getOriginalFeed().getPageComment();

        // The thumbnail and owner are bound before the title and body, and bindCommentContent
        // reveals only the voice or text part it needs.
        bindUploadedFile(holder, feed, true);
        String name = BinderFeedUtil.getFileName(feed.getOriginalFeed());
        setPlainReplyTitle(holder, name, true);
        bindCommentContent(holder, feed, pageComment);
    }

    /**
     * Writes the title with line breaks removed, or clears it for an empty title so a recycled row
     * never keeps an old one.
     */
    private void setPlainReplyTitle(ViewHolder holder, String title, boolean brandingColor) {
        if (holder.replyTitle != null) {
            if (!TextUtils.isEmpty(title)) {
                holder.replyTitle.setText(title.replaceAll("\n", ""));
            } else {
                holder.replyTitle.setText("");
            }
        }
    }

    private void bindContentWidth(ViewHolder holder, DecoratedFeed feed) {
        // set minWith for chart content
        BinderFeed originalFeed = feed.getOriginalFeed();
        BinderFlow flow = originalFeed.getFlow();

        if (flow != null && flow.hasTodoFlag()) {
            if (holder.contentContainer != null) {
                int width = holder.mNameAndTimeTextView.getRealWidth()
                        + UIDevice.dip2px(context, 40.0F);
                holder.contentContainer.setMinimumWidth(width);
            }
        } else {
            holder.contentContainer.setMinimumWidth(0);
        }

        if (holder.voiceCommentHolder != null) {
            holder.voiceCommentHolder.updateAudioState(feed);
        }
        updateIndicators(holder, feed);
    }

    /**
     * Binds rich text: minimum width as for voice rows but with 20dp, rich text preferred over
     * plain text, an edit marker appended for modified comments, a sending spinner until the
     * server confirms, and indicators.
     */
    private void bindRichTextContent(ViewHolder holder, DecoratedFeed feed) {
        if (holder.flexibleRichTextView == null) {
            return;
        }
        BinderFeed originalFeed = feed.getOriginalFeed();

        // set minWith for chart content
        int width;
        BinderFlow flow = originalFeed.getFlow();
        if (flow != null && flow.hasTodoFlag()) {
            if (holder.mNameAndTimeTextView != null) {
                width = holder.mNameAndTimeTextView.getRealWidth()
                        + UIDevice.dip2px(context, 20.0F);
                holder.flexibleRichTextView.setMinWidth(width);
            }
        } else {
            holder.flexibleRichTextView.setMinWidth(0);
        }

        BinderComment binderComment = originalFeed.getBinderComment();
        if (binderComment != null) {
            String text = "";
            // Rich text is used when present, plain text otherwise; a feed without a comment gets
            // an empty text.
            if (!TextUtils.isEmpty(binderComment.getRichText())) {
                text = binderComment.getRichText();
            } else {
                text = binderComment.getText();
            }
            // The edited mark is added as a marker string inside the text, unlike the reply rows,
            // which build it with EditTagUtil.
            if (binderComment.isModified()) {
                text += "~!@#_EDIT_TAG_~!@#";
            }
            holder.flexibleRichTextView.setText(text);
        } else {
            holder.flexibleRichTextView.setText("");
        }
        holder.flexibleRichTextView.setTag(feed);

        if (null != holder.pbSending) {
            // show pending
            holder.pbSending.setVisibility(originalFeed.isServerFeed() ? View.GONE : View.VISIBLE);
        }
        updateIndicators(holder, feed);
    }

    private void updateIndicators(ViewHolder holder, DecoratedFeed feed) {
        if (holder.todoIndicator != null) {
            holder.todoIndicator.setVisibility(View.GONE);
        }
        if (holder.dueDateIv != null) {
            holder.dueDateIv.setVisibility(View.GONE);
        }
        if (holder.checklistIv != null) {
            holder.checklistIv.setVisibility(View.GONE);
        }
        if (holder.assignIv != null) {
            holder.assignIv.setVisibility(View.GONE);
        }
        if (holder.priorityIv != null) {
            holder.priorityIv.setVisibility(View.GONE);
        }
        if (holder.flowBookmark != null) {
            holder.flowBookmark.setVisibility(View.GONE);
        }

        if (holder.replyAvatarContainer != null) {
            holder.replyAvatarContainer.setVisibility(View.GONE);
        }

        if (holder.avatarContainer != null) {
            holder.avatarContainer.removeAllViews();
        }
        if (feed == null) {
            return;
        }
        BinderFeed originalFeed = feed.getOriginalFeed();

        boolean todoCompleted = false;
        if (feed.getFeedType() == 11) {
            BinderTodo todo = originalFeed.getTodo();
            if (todo == null) {
                return;
            }

            if (holder.dueDateIv != null) {
                todoCompleted = todo.isCompleted();
                long dueTime = todo.getDueDate();
                if (dueTime > 0) {
                    holder.dueDateIv.setVisibility(View.VISIBLE);
                } else {
                    holder.dueDateIv.setVisibility(View.GONE);
                }
                holder.dueDateIv.setEnabled(!todoCompleted);
            }

            if (holder.assignIv != null) {
                BinderMember assignee = todo.getAssignee();
                if (assignee != null) {
                    holder.assignIv.setVisibility(View.VISIBLE);
                } else {
                    holder.assignIv.setVisibility(View.GONE);
                }
                holder.assignIv.setEnabled(!todoCompleted);
            }

            if (holder.priorityIv != null) {
                boolean isMarked = todo.isMarked();
                if (isMarked) {
                    holder.priorityIv.setVisibility(View.VISIBLE);
                } else {
                    holder.priorityIv.setVisibility(View.GONE);
                }
                holder.priorityIv.setEnabled(!todoCompleted);
            }
        } else {
            BinderFlow flow = originalFeed.getFlow();

            if (flow == null) {
                return;
            }
            todoCompleted = flow.isCompleted();
            EntityBase baseObject = flow.getBaseObject();

            if (holder.dueDateIv != null) {
                long dueTime = flow.getDueDate();

                if (0 == dueTime) {
                    if ((null != baseObject) && (baseObject instanceof BinderTodo)) {
                        dueTime = ((BinderTodo)baseObject).getDueDate();
                    }
                }

                if (dueTime > 0) {
                    holder.dueDateIv.setVisibility(View.VISIBLE);
                } else {
                    holder.dueDateIv.setVisibility(View.GONE);
                }
                holder.dueDateIv.setEnabled(!todoCompleted);
            }

            if (holder.checklistIv != null) {
                int checklistCount = flow.getChecklistCount();
                if (checklistCount > 0) {
                    holder.checklistIv.setVisibility(View.VISIBLE);
                } else {
                    holder.checklistIv.setVisibility(View.GONE);
                }
                holder.checklistIv.setEnabled(!todoCompleted);
            }

            if (holder.assignIv != null) {
                BinderMember assignee = flow.getAssignee();
                if (assignee != null) {
                    holder.assignIv.setVisibility(View.VISIBLE);
                } else {
                    holder.assignIv.setVisibility(View.GONE);
                }
                holder.assignIv.setEnabled(!todoCompleted);
            }

            if (holder.priorityIv != null) {
                boolean isMarked = flow.isMarked();
                if (isMarked) {
                    holder.priorityIv.setVisibility(View.VISIBLE);
                } else {
                    holder.priorityIv.setVisibility(View.GONE);
                }
                holder.priorityIv.setEnabled(!todoCompleted);
            }
            if (holder.todoIndicator != null) {
                if (flow.hasTodoFlag()) {
                    holder.todoIndicator.setVisibility(View.VISIBLE);
                } else {
                    holder.todoIndicator.setVisibility(View.GONE);
                }
                holder.todoIndicator.setEnabled(!todoCompleted);
            }
            if (flow.isBookmarked()) {
                if (holder.flowBookmark != null) {
                    holder.flowBookmark.setVisibility(View.VISIBLE);
                }
            } else {
                if (holder.flowBookmark != null) {
                    holder.flowBookmark.setVisibility(View.GONE);
                }
            }
        }
    }

    private void bindEmpty(ViewHolder holder, DecoratedFeed feed) {
        feed.getOriginalFeed();
    }

    /**
     * Builds an updated-note sentence with a file icon in place of "[TAGICON]" and mutes the
     * wording before the name; the title view is reset to wrap-content size.
     */
    private void bindNoteTitle(ViewHolder holder, DecoratedFeed feed) {
        String name = BinderFeedUtil.getFileName(feed.getOriginalFeed());
        String tag = "[TAGICON]";
        name = tag + " " + name.replaceAll("\n", "");
        String title = ApplicationDelegate.getString(R.string.Updated_a_note_, name);
        SpannableStringBuilder builder = new SpannableStringBuilder(title);
        builder.setSpan(getIconSpan(ChatIconSpanType.FILE), title.indexOf(tag),
                title.indexOf(tag) + tag.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ForegroundColorSpan span = new ForegroundColorSpan(
                ApplicationDelegate.getColor(R.color.mxCommon4));
        // The muted span covers the sentence minus the trailing "[TAGICON] name" text, so the icon
        // and name keep the normal color.
        builder.setSpan(span, 0, title.length() - name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.title.setText(builder);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        holder.title.setLayoutParams(params);
        holder.title.setTextColor(context.getResources().getColor(R.color.mxCommon3));
    }

    /**
     * Builds the signature sentence for feed type 1200 from the file's sign status. Other types or
     * statuses leave an empty title, in which case no spans are added.
     */
    private void bindSignatureTitle(ViewHolder holder, DecoratedFeed feed) {
        BinderFeed feedObject = feed.getOriginalFeed();
        boolean showFlowData = false;
        String title = "";
        SignatureFile file = feedObject.getSignatureFile();
        String name = SignUtils.getSignatureFileName(feedObject);
        String tag = "[TAGICON]";
        name = tag + " " + name.replaceAll("\n", "");

        switch (feedObject.getType()) {
            case 1200:
                switch (file.getSignStatus()) {
                    // Status 0 produces a signed sentence only when the feed's signee has
                    // completed.
                    case 0: {
                        BinderSignee signee = feedObject.getSignee();
                        if (signee.isCompleted()) {
                            title = ApplicationDelegate.getString(R.string.Signed_, name);
                        }
                        break;
                    }
                    // Status 20 is the file-created-for-signing sentence, and this one shows the
                    // flow indicators.
                    case 20:
                        title = ApplicationDelegate.getString(R.string.Msg_Create_File_to_Sign, name);
                        showFlowData = true;
                        break;
                    // Status 30 reads as signed when the current user signed, with indicators,
                    // otherwise as signing completed without them.
                    case 30:
                        if (feedObject.isSelfSigned()) {
                            title = ApplicationDelegate.getString(R.string.Signed_, name);
                            showFlowData = true;
                        } else {
                            title = ApplicationDelegate.getString(R.string.Signing_completed_, name);
                        }
                        break;
                    case 40:
                        title = ApplicationDelegate.getString(R.string.Declined_to_sign_, name);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        SpannableStringBuilder builder = new SpannableStringBuilder(title);
        // The spans are applied only when the tag occurs, which protects the empty-title case from
        // a -1 index.
        int tagIndex = title.indexOf(tag);
        if (tagIndex >= 0) {
            builder.setSpan(getIconSpan(ChatIconSpanType.FILE),
                    tagIndex, tagIndex + tag.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            ForegroundColorSpan span = new ForegroundColorSpan(
                    ApplicationDelegate.getColor(R.color.mxCommon4));
            builder.setSpan(span, 0, title.length() - name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        holder.title.setText(builder);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        holder.title.setLayoutParams(params);
        holder.title.setTextColor(context.getResources().getColor(R.color.mxCommon3));

        if (showFlowData) {
            updateIndicators(holder, feed);
        } else {
            updateIndicators(holder, null);
        }
    }

    /**
     * Hides the avatar on the current user's rows. Email rows show a fixed email avatar, and other
     * rows show the actor's picture or initials with a presence dot when the feature allows it.
     * The avatar is visible only on the last bubble of a group.
     */
    private void bindAvatar(ViewHolder holder, DecoratedFeed feed) {
        if (holder.avatar == null) {
            return;
        }
        if (feed.isMyself()) {
            holder.avatar.setVisibility(View.GONE);
            return;
        } else {
            holder.avatar.setTag(feed);

            if (feed.getFeedType() == 10) {
                holder.avatar.setAvatarPictureResource(R.drawable.chat_feed_email_avatar);
            } else {
                BinderFeed originalFeed = feed.getOriginalFeed();
                BinderMember binderMember = originalFeed.getActor();
                String url = null;
                if (binderMember != null) {
                    url = binderMember.getPicture();
                }

                // A null member gives a null URL, so the initials from UserNameUtil are what
                // appears.
                holder.avatar.setAvatarPicture(url, UserNameUtil.getInitials(binderMember));
                if (binderMember != null) {
                    holder.avatar.showPresence(binderMember.isOnline()
                            && MXUIFeatureConfig.hasOnLineIndicator());
                }
            }
        }
        holder.avatar.setVisibility(isGroupEnd(getPosition(feed)) ? View.VISIBLE : View.GONE);

    }

    private void bindPageContent(ViewHolder holder, DecoratedFeed feed) {
        bindPage(holder, feed, false);
    }

    /**
     * Binds the main picture of a page feed. Without a page it shows a file-type icon at natural
     * size. With a page it shows a page-count badge, sizes the image within a maximum, and loads a
     * thumbnail, or with GIF handling either plays the GIF or shows a play button.
     */
    private void bindPage(ViewHolder holder, DecoratedFeed feed, boolean gifIcon) {
        BinderFeed originalFeed = feed.getOriginalFeed();
        BinderFlow flow = originalFeed.getFlow();

        int widthMinSize = (int) context.getResources()
                .getDimension(R.dimen.page_min_width);

        // set minWith for chart content
        if (flow != null && flow.hasTodoFlag()) {
            if (holder.picContainer != null) {
                int width = holder.mNameAndTimeTextView.getRealWidth()
                        + UIDevice.dip2px(context, 40.0F);
                holder.picContainer.setMinimumWidth(width > widthMinSize ? width : widthMinSize);
            }
        } else {
            holder.picContainer.setMinimumWidth(widthMinSize);
        }

        if (holder.pageCountTv != null) {
            holder.pageCountTv.setVisibility(View.GONE);
        }
        BinderPage page = originalFeed.getFirstPage();
        if (holder.playButton != null) {
            holder.playButton.setVisibility(View.GONE);
        }

        // Type 22 signature feeds take the original signature file; other feeds take the feed's
        // file.
        BinderFile file = null;
        if (feed.getFeedType() == 22) {
            file = originalFeed.getOriginalSignatureFile();
        } else {
            file = originalFeed.getFile();
        }

        if (page == null) {
            holder.pic.setVisibility(View.VISIBLE);
            // An empty string in the image-loader tag slot marks the view as holding no loaded
            // image.
            holder.pic.setTag(R.id.glide_image_view_tag, "");

            if (holder.pic != null) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.pic
                        .getLayoutParams();
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                holder.pic.setLayoutParams(params);
            }

            BinderResource resource = originalFeed.getResource();
            // Without a file on the feed, the resource's file is used for the type icon.
            if (file == null && resource != null) {
                file = resource.getFile();
            }
            if (file != null) {
                holder.pic.setImageResource(CoreFileUtil.getFileTypeIcon(file, true));
            } else {
                holder.pic.setImageResource(R.drawable.file_type_default_large);
            }
        } else {
            int pageCount = 0;
            holder.pic.setVisibility(View.VISIBLE);
            if (file != null) {
                pageCount = file.getPageCount();
            }
            // The badge shows only for more than one page, for example "3 Pages".
            if (holder.pageCountTv != null && pageCount > 1) {
                holder.pageCountTv.setVisibility(View.VISIBLE);
                holder.pageCountTv.setText(ApplicationDelegate.getString(R.string._Pages, pageCount));
            }

            float ratio = ImageUtil.getImageRatioForFeedPage((int) page.getWidth(),
                    (int) page.getHeight());
            int resizeWidth = (int) (page.getWidth() * ratio);
            int resizeHeight = (int) (page.getHeight() * ratio);

            int maxSize = context.getResources().getDimensionPixelSize(
                    R.dimen.chat_page_max_width_h);
            // A zero width or height, for example from a page without size, falls back to a square
            // of maxSize.
            if (resizeWidth == 0 || resizeHeight == 0) {
                resizeWidth = maxSize;
                resizeHeight = maxSize;
            } else if (resizeWidth > maxSize || resizeHeight > maxSize) {
                if (resizeWidth > resizeHeight) {
                    resizeWidth = maxSize;
                    resizeHeight = (int) ((float) page.getHeight() / page.getWidth() * resizeWidth);
                } else {
                    resizeHeight = maxSize;
                    resizeWidth = (int) ((float) page.getWidth() / page.getHeight() * resizeHeight);
                }
            }
            if (holder.pic != null) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.pic
                        .getLayoutParams();
                params.width = resizeWidth;
                params.height = resizeHeight;
                holder.pic.setLayoutParams(params);
            }

            // The placeholder matches the final size, so the row does not jump when the image
            // arrives.
            Drawable placeHolder = BinderPageUtil.createWhiteboardHolder(resizeWidth, resizeHeight);

            // Large GIFs count only when the original is not already local and its resource is
            // known; small or local GIFs play at once.
            if (gifIcon && page.isGif()) {
                // large gifs (over 2 MB) are not auto played without wifi
                if (!AndroidUtils.isWifiConnected() && !page.existOriginalImage()
                        && page.getOriginalResource() != null
                        && page.getOriginalResource().getContentLength() > 2097152L) {

                    if (holder.playButton != null) {
                        holder.playButton.setVisibility(View.VISIBLE);
                        // The play button carries the page and target image under keyed tags,
                        // which the GIF branch of onClick reads.
                        holder.playButton.setTag(R.id.tag_key_1, page);
                        holder.playButton.setTag(R.id.tag_key_2, holder.pic);
                    }
                } else {
                    if (holder.playButton != null) {
                        holder.playButton.setVisibility(View.GONE);
                    }
                    BinderPageUtil.showOriginalResource(page, holder.pic,
                            placeHolder);
                }
            } else {
                MXImageLoader.loadPageThumbnail(page, holder.pic, resizeWidth, resizeHeight);
            }

        }
    }

    /**
     * Resolves the page from the feed, or from the file's first page, and the uploader from the
     * page creator or the file resource creator, then shows "Uploaded by" and the thumbnail.
     */
    private void bindUploadedFile(ViewHolder holder, DecoratedFeed feed, boolean gifIcon) {
        BinderFeed originalFeed = feed.getOriginalFeed();
        BinderPage page = originalFeed.getFirstPage();
        BinderFile file = originalFeed.getFile();
        if (null == page && file != null) {
            page = file.getFirstPage();
        }

        UserObject actor = null;
        if (page != null) {
            actor = page.getCreator();
        }
        if (actor == null && file != null) {
            BinderResource resource = file.getOriginalResource();
            if (resource != null) {
                actor = resource.getCreator();
            }
        }
        if (holder.objectOwner != null) {
            holder.objectOwner.setVisibility(View.VISIBLE);
            String name = UserNameUtil.getActorFullName(actor);
            holder.objectOwner.setText(ApplicationDelegate.getString(R.string.Uploaded_by_, name));
        }
        bindFileThumbnail(holder, file, page, gifIcon);
    }

    /**
     * Draws the page with the comment marker at its page position and coordinates, including
     * rotation. The drawing is posted to the preview view, so it runs on the UI thread after the
     * current layout pass.
     */
    private void showPositionPreview(final ViewHolder holder, final BinderPage page,
            final BinderPositionComment positionComment) {
        if (page == null || page.isDeleted()) {
            Log.e(logTag, "showPositionPreview: the page is invalid!");
            return;
        }
        String path = page.getThumbnailPath();
        if (TextUtils.isEmpty(path)) {
            // Without a thumbnail path a placeholder drawable sized to the page is turned into a
            // bitmap and used as the background.
            holder.positionCommentPreview.post(new Runnable() {
                @Override
                public void run() {
                    Drawable placeHolder = BinderPageUtil.createWhiteboardHolder(page);
                    holder.positionCommentPreview.showPositionComment(
                            AndroidUtils.toBitmap(placeHolder), positionComment.getPagePosition(),
                            (int) page.getWidth(), (int) page.getHeight(), positionComment.getX(),
                            positionComment.getY(), page.getRotation());
                }
            });
        } else {
            final String thumbPath = path;
            holder.positionCommentPreview.post(new Runnable() {
                @Override
                public void run() {
                    holder.positionCommentPreview.showPositionComment(thumbPath,
                            positionComment.getPagePosition(), (int) page.getWidth(),
                            (int) page.getHeight(), positionComment.getX(), positionComment.getY(),
                            page.getRotation());
                }
            });
        }
    }

    /**
     * The preview replaces the picture container for position-comment replies, and the preview
     * carries the feed for its clicks.
     */
    private void bindPositionPreview(ViewHolder holder, final BinderPage page,
            final BinderPositionComment positionComment, DecoratedFeed feed) {

        if (holder.playButton != null) {
            holder.playButton.setVisibility(View.GONE);
        }
        holder.positionCommentPreview.setVisibility(View.VISIBLE);
        holder.picContainer.setVisibility(View.GONE);
        holder.positionCommentPreview.setTag(feed);
        showPositionPreview(holder, page, positionComment);
    }

    /**
     * Binds the small reply thumbnail. Without a page both the container and the owner line are
     * hidden, a bookmark without a cover shows a link icon, and anything else is scaled into a
     * container kept at least chat_reply_page_min_size on each side.
     */
    private void bindFileThumbnail(ViewHolder holder, BinderFile file, BinderPage page,
            boolean gifIcon) {

        if (holder.playButton != null) {
            holder.playButton.setVisibility(View.GONE);
        }

        // The container is shown first and hidden again only in the no-page branch, so a recycled
        // row never stays hidden.
        if (holder.picContainer != null) {

            holder.picContainer.setVisibility(View.VISIBLE);
        }

        if (page == null) {
            if (holder.picContainer != null) {
                holder.picContainer.setVisibility(View.GONE);
            }

            holder.pic.setVisibility(View.GONE);
            holder.pic.setTag(R.id.glide_image_view_tag, "");

            if (holder.objectOwner != null) {
                holder.objectOwner.setVisibility(View.GONE);
            }
        } else if (page.getType() == 60 && !page.hasThumbnail()) {
            // bookmark without thumbnail
            ViewGroup.LayoutParams params = holder.picContainer.getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.picContainer.setLayoutParams(params);
            holder.pic.setImageResource(R.drawable.weblink);
            holder.pic.setTag(R.id.glide_image_view_tag, "");
        } else {
            holder.pic.setVisibility(View.VISIBLE);
            float ratio = ImageUtil.getImageRatioForReplyFeedPage((int) page.getWidth(),
                    (int) page.getHeight());
            int resizeWidth = (int) (page.getWidth() * ratio);
            int resizeHeight = (int) (page.getHeight() * ratio);

            // A zero side falls back to the small reply maximum for width and height.
            if (resizeWidth == 0 || resizeHeight == 0) {
                resizeWidth = context.getResources().getDimensionPixelSize(
                        R.dimen.chat_reply_page_max_width_s);
                resizeHeight = context.getResources().getDimensionPixelSize(
                        R.dimen.chat_reply_page_max_height_s);
            }

            if (holder.picContainer != null) {
                int size = context.getResources().getDimensionPixelSize(
                        R.dimen.chat_reply_page_min_size);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)holder.picContainer
                        .getLayoutParams();
                // Each side is raised to the minimum separately; for example, with a minimum of
                // 48, a 120x30 thumbnail gets a 120x48 container.
                params.width = resizeWidth < size ? size : resizeWidth;
                params.height = resizeHeight < size ? size : resizeHeight;
                holder.picContainer.setLayoutParams(params);
            }

            Drawable placeHolder = BinderPageUtil.createWhiteboardHolder(resizeWidth, resizeHeight);

            if (gifIcon && page.isGif()) {
                // large gifs (over 2 MB) are not auto played without wifi
                if (!AndroidUtils.isWifiConnected() && !page.existOriginalImage()
                        && page.getOriginalResource() != null
                        && page.getOriginalResource().getContentLength() > 2097152L) {

                    if (holder.playButton != null) {
                        holder.playButton.setVisibility(View.VISIBLE);
                        holder.playButton.setTag(R.id.tag_key_1, page);
                        holder.playButton.setTag(R.id.tag_key_2, holder.pic);
                    }
                } else {
                    if (holder.playButton != null) {
                        holder.playButton.setVisibility(View.GONE);
                    }
                    BinderPageUtil.showOriginalResource(page, holder.pic,
                            placeHolder);
                }
            } else {
                MXImageLoader.loadPageThumbnail(page, holder.pic, resizeWidth, resizeHeight);
            }
        }
    }

    /**
     * Shows the date header for this row from timestampFlags. Positions beyond the list, as when
     * items change before updateTimeStamp runs again, are left untouched.
     */
    private void updateTimestamp(ViewHolder holder, int position, BinderFeed feed) {
        if (holder.timestamp == null || position >= timestampFlags.size()) {
            return;
        } else {
            if (chatConfig != null && chatConfig.getSystemMessageTextColor() != 0) {
                holder.timestamp.setTextColor(chatConfig.getSystemMessageTextColor());
            }
            if (timestampFlags.get(position)) {
                long time = feed.getTimestamp();
                holder.timestamp.setText(DateFormatUtil.formatDate(time));
                holder.timestamp.setVisibility(View.VISIBLE);
            } else {
                holder.timestamp.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies the configured incoming or outgoing text color by sender side; 0 or no configuration
     * leaves the layout's color. It is called from newView, and because view types are split by
     * side, a recycled row keeps the right color.
     */
    private void applyTextColor(DecoratedFeed feed, View view) {
        int textColor = 0;
        if (null != chatConfig) {
            if (chatConfig.getIncomingChatMessageTextColor() != 0 && !feed.isMyself()) {
                textColor = chatConfig.getIncomingChatMessageTextColor();
            }
            if (chatConfig.getOutgoingChatMessageTextColor() != 0 && feed.isMyself()) {
                textColor = chatConfig.getOutgoingChatMessageTextColor();
            }
        }
        if (null != view && textColor != 0) {
            // The rich text view is checked first so its own setTextColor is used rather than the
            // TextView one.
            if (view instanceof FlexibleRichTextView) {
                ((FlexibleRichTextView)view).setTextColor(textColor);
            } else if (view instanceof TextView) {
                ((TextView)view).setTextColor(textColor);
            }
        }
    }

    /**
     * Holds every child any row layout might contain. newView fills only the fields its layout
     * has, so the rest stay null, and each binder checks a field for null unless that binder only
     * runs for layouts known to have it.
     */
    public static class ViewHolder {
        // group 0
        public ProgressBar pbSending;
        /**
         * Spinner in the reply layouts, used while a reply has not yet come back from the server.
         */
        public ProgressBar pbSendingTo;
        /**
         * Upload progress bar, shown only while a file is uploading.
         */
        public ProgressBar pbUploading;
        public FlexibleRichTextView flexibleRichTextView;
        public TextView text;
        public TextView title;
        public TextView subtext;
        public TextView meetScheduledTime;
        public TextView meetRepeat;
        public TextView meetRecordTv;
        public ViewGroup meetSubInfoContainer;
        public TextView meetCancelInfo;
        public ImageView pic;
        public ImageView picSmall;
        /**
         * Besides the row images, also read in onClick through its tag after bindView stores the
         * feed on it.
         */
        public ImageView ivPlay; // chat pin audio play button
        public TextView tvMediaLen;
        public ViewGroup layoutInfoHolder;
        public MXAvatarImageView avatar; // chat feed avatar
        public TextView timestamp;
        public ProgressBar pbAudioProgress;
        public TextView extraInfo1;
        public ImageView share;
        public ImageView note;
        /**
         * Play button for audio, video and paused GIFs; for GIFs it carries the page and image
         * under keyed tags.
         */
        public ImageView playButton;
        public ImageView pageIndicator;
        public ViewGroup attachmentContainer;

        // todo
        public LinearLayout todoContainer;
        public TextView todoTitle;
        public BrandingStateImageView todoCheckbox;

        // beginning of a binder
        public TextView tvDescription;
        public TextView tvBinderTopic;
        public TextView tvAddMembers;
        public TextView tvMembersCount;
        public View lineView;

        // meet actions button
        public BrandingStateButton actionButton; // chat meet feed join button

        // all pinned items
        public TextView tvAllPinnedItems;

        // pin container
        public LinearLayout pinContainer;
        public TextView tvPinTitle;
        public TextView tvPinSubtitle;
        public TextView tvPinContent;
        public ViewGroup pinAudioContainer;
        public ViewGroup pinPicContainer;

        public ImageView cancelButton;

        /**
         * Root of the binder-beginning row, hidden entirely for conversations.
         */
        public ViewGroup itemView;

        public NameAndTimeTextView mNameAndTimeTextView;

        // group which is relative to reply
        public TextView replyTitle;
        public TextView objectOwner;
        public TextView replyCount;
        public TextView replyComment;
        public TextView attachmentName;
        public LinearLayout audioContainer;
        /**
         * The reply-avatar row and the avatar container are emptied and hidden by updateIndicators
         * on each bind.
         */
        public LinearLayout replyAvatarContainer;
        public FrameLayout avatarContainer;
        public ImageView dueDateIv;
        public ImageView checklistIv;
        public ImageView assignIv;
        public ImageView priorityIv;
        public ViewGroup contentContainer;
        public ViewGroup playContainer;

        // group which is relative to flow/todo
        public VoiceFeedHolder voiceCommentHolder;

        public TextView pageCountTv;
        public TextView attachmentDeleteTv;
        public ViewGroup picContainer;

        public ViewGroup meetContainer;
        public ViewGroup joinContainer;
        public PositionCommentPreview positionCommentPreview;

        public View reContainer;
        public BrandingStateImageView todoIndicator;
        public ImageView flowBookmark;
        public TextView weblinkUrl;
        /**
         * Read-receipt icon, shown only on the current user's rows when read receipts are on.
         */
        public ImageView ivReadStatus;
        public Space space;

        /**
         * Releases the image views' bitmaps through ImageRecycler.
         */
        public void recycle() {
            ImageRecycler.recycle(this.pic);
            ImageRecycler.recycle(this.avatar);
        }
    }

    /**
     * Rebuilds the attachment list for an email: clears old rows, marks the feed as showing
     * attachments and adds one row per resource in list order, so the index sent with a tap
     * matches the resource's place in the list.
     */
    private void bindEmailAttachments(final DecoratedFeed feed, final ViewHolder holder) {
        if (feed == null) {
            return;
        }

        List<BinderResource> resList = feed.getOriginalFeed().getEmailAttachments();
        if (resList == null || resList.size() <= 0) {
            return;
        }

        clearAttachments(holder);
        feed.setShowingAttachment(true);
        for (int index = 0; index < resList.size(); index++) {
            BinderResource resource = resList.get(index);
            addAttachmentView(holder.attachmentContainer, resource, feed, index);
        }
    }

    /**
     * Removes all attachment rows; a missing holder or container is ignored.
     */
    private void clearAttachments(ViewHolder holder) {
        if (holder == null || holder.attachmentContainer == null) {
            return;
        }

        holder.attachmentContainer.removeAllViews();
    }

    /**
     * Inflates one attachment row matching the sender side. Tapping the name sends EMAIL_RESOURCE
     * and tapping share sends EMAIL_RESOURCE_SHARE, both with the resource index as extra.
     */
    private void addAttachmentView(ViewGroup container, BinderResource resource,
            final DecoratedFeed feed, final int index) {
        View attachmentView;
        if (feed.isMyself()) {
            attachmentView = View.inflate(container.getContext(), R.layout.row_attachment_to, null);
        } else {
            attachmentView = View
                    .inflate(container.getContext(), R.layout.row_attachment_from, null);
        }

        if (attachmentView == null) {
            return;
        }

        TextView name = (TextView)attachmentView.findViewById(R.id.tv_attachment_name);
        if (name != null) {
            name.setText(resource.getName());
            // The listeners capture this feed and index, so the row reports them even if it is
            // never rebound.
            name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyEmailResource(feed, Integer.valueOf(index));
                }
            });
        }

        ImageView share = (ImageView)attachmentView.findViewById(R.id.iv_attachment_share);
        if (share != null) {
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyEmailResourceShare(feed, Integer.valueOf(index));
                }
            });
            // Share needs the branding share option, and when a chat configuration exists also its
            // share-file setting; without a configuration branding alone decides.
            boolean hasShare = Branding.getInstance().hasShareOption();
            if (null != chatConfig) {
                hasShare = hasShare && chatConfig.isShareFileEnabled();
            }
            if (!hasShare) {
                share.setVisibility(View.GONE);
            }
        }

        container.addView(attachmentView);
    }

    /**
     * Reports a tap on an attachment name with its index; nothing happens without a listener or
     * feed.
     */
    private void notifyEmailResource(final DecoratedFeed feed, Integer index) {
        if (notification != null && feed != null) {
            notification.onItemClick(ChatListViewAdapterNotificationType.EMAIL_RESOURCE, feed,
                    null, index);
        }
    }

    /**
     * Reports a tap on an attachment's share icon with its index, under the same conditions.
     */
    private void notifyEmailResourceShare(final DecoratedFeed feed, Integer index) {
        if (notification != null && feed != null) {
            notification.onItemClick(ChatListViewAdapterNotificationType.EMAIL_RESOURCE_SHARE,
                    feed, null, index);
        }
    }

    /**
     * Maps the filter type to the prefix string the base adapter passes to isMatched.
     */
    public void filter(FilterType type) {
        switch (type) {
            case CHAT:
                super.filter("chat");
                break;
            case NONE:
            default:
                super.filter("");
                break;
        }
    }

    /**
     * Only the "chat" prefix narrows the list; any other prefix, including "", matches every feed.
     */
    @Override
    public boolean isMatched(DecoratedFeed object, String prefixString) {
        boolean matched = false;
        if (prefixString.equals("chat")) {
            matched = object.isChatFeed();
        } else {
            matched = true;
        }
        return matched;
    }

    /**
     * Returns null, so no comparator is supplied to the base adapter.
     */
    @Override
    protected Comparator<? super DecoratedFeed> getComparator() {
        return null;
    }

    /**
     * Routes taps by view id. The feed comes from the view's tag, which bindView keeps current;
     * views without a feed tag are ignored. Most branches choose a notification type that one call
     * at the end sends, while some send their own event and return.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        DecoratedFeed feed = null;
        Object tag = v.getTag();
        if (tag instanceof DecoratedFeed) {
            feed = (DecoratedFeed)v.getTag();
        } else {
            return;
        }
        // Cancel is checked before the progress check below, so an upload can be cancelled while
        // still in progress.
        if (id == R.id.iv_cancel) {
            if (notification != null) {
                notification.onItemClick(
                        ChatListViewAdapterNotificationType.CANCEL_UPLOADING, feed, v, v.getTag());
            }
            return;
        }

        // Ignore actions on incomplete feed data
        if (feed != null && !feed.isProgressDone()) {
            return;
        }

        ChatListViewAdapterNotificationType type = null;
        if (id == R.id.iv_play_btn) {
            type = ChatListViewAdapterNotificationType.AUDIO;
        } else if (id == R.id.iv_pic_src || id == R.id.iv_video_src
                || id == R.id.layout_sign_container || id == R.id.tv_file_name
                || id == R.id.layout_annotation_container) {
            // Type 250 feeds ignore picture and info-container taps.
            if (feed.getOriginalFeed().getType() == 250) {
                return;
            }
            // Signature rows open as SIGN; bookmarks and all other feeds open as PAGE.
            if ((feed.getFeedType() == 22)) {
                type = ChatListViewAdapterNotificationType.SIGN;
            } else if (feed.getFeedType() == 7) {
                type = ChatListViewAdapterNotificationType.PAGE;
            } else {
                type = ChatListViewAdapterNotificationType.PAGE;
            }
        } else if (id == R.id.layout_info_container) {
            BinderFeed originalFeed = feed.getOriginalFeed();
            if (originalFeed.getType() == 250) {
                return;
            }
            if (originalFeed.isTodoFeed()) {
                BinderTodo todo = originalFeed.getTodo();
                if (notification != null && todo != null) {
                    notification.onItemClick(ChatListViewAdapterNotificationType.TODO, feed, v,
                            todo);
                }
            } else if (feed.getFeedType() == 7) {
                type = ChatListViewAdapterNotificationType.PAGE;
            } else {
                type = ChatListViewAdapterNotificationType.FLOW;
            }
        } else if (id == R.id.avatar) {
            type = ChatListViewAdapterNotificationType.AVATAR;
        } else if (id == R.id.layout_todo_container) {
            if (feed == null || feed.isDeleted()) {
                return;
            }
            int feedType = feed.getOriginalFeedType();
            Object todo = null;
            if (feedType == 740 || feedType == 624 || feedType == 625 || feedType == 626
                    || feedType == 627 || feedType == 656 || feedType == 652
                    || feedType == 650 || feedType == 657 || feedType == 651
                    || feedType == 780 || feedType == 781) {
                todo = feed.getOriginalFeed().getFlow();
            } else {
                todo = feed.getOriginalFeed().getTodo();
            }

            if (notification != null && todo != null) {
                notification.onItemClick(ChatListViewAdapterNotificationType.TODO, feed, v, todo);
            }
            return;
        } else if (id == R.id.tv_add_members) {
            if (notification != null) {
                notification.onItemClick(
                        ChatListViewAdapterNotificationType.BEGINNING_ADD_MEMBERS, null, v, null);
            }
            return;
        } else if (id == R.id.btn_action) {
            if (notification != null) {
                notification.onItemClick(ChatListViewAdapterNotificationType.JOIN_MEET, feed, v,
                        v.getTag());
            }
            return;
        } else if (id == R.id.btn_play_layout) {
            if (notification != null) {
                notification.onItemClick(ChatListViewAdapterNotificationType.PLAY_MEET_RECORDING,
                        feed, v, v.getTag());
            }
            return;
        } else if (id == R.id.tv_all_pinned_items) {
            if (feed != null && !feed.isDeleted()) {
                if (notification != null) {
                    notification.onItemClick(ChatListViewAdapterNotificationType.ALL_PINNED_ITEMS,
                            null, v, v.getTag());
                }
            }
            return;
        } else if (id == R.id.layout_pin_container) {
            BinderFeed originalFeed = feed.getOriginalFeed();
            if (originalFeed != null
                    && originalFeed.getPinnedFeedContentType() == 200) {
                type = ChatListViewAdapterNotificationType.PAGE;
            }
        } else if (id == R.id.iv_video_play_btn) {
            BinderPage page = (BinderPage)v.getTag(R.id.tag_key_1);
            ImageView pic = (ImageView)v.getTag(R.id.tag_key_2);
            if (page != null && page.isGif()) { // play gif
                BinderPageUtil.showOriginalResource(page, pic);
                v.setVisibility(View.GONE);
                return;
            } else {
                type = ChatListViewAdapterNotificationType.VIDEO;
            }
        } else if (id == R.id.layout_talk_content || id == R.id.tv_reply_title
                || id == R.id.layout_audio_content || id == R.id.tv_annotation_title
                || id == R.id.tv_feed_reply_count || id == R.id.layout_reply_container
                || id == R.id.iv_position_base || id == R.id.iv_position_reply) {
            if (feed.getOriginalFeed().isTodoFeed()) {
                BinderTodo todo = feed.getOriginalFeed().getTodo();
                if (notification != null && todo != null) {
                    notification.onItemClick(ChatListViewAdapterNotificationType.TODO, feed, v,
                            todo);
                }
            } else {
                type = ChatListViewAdapterNotificationType.FLOW;
            }
        } else if (id == R.id.layout_meet_container) {
            if (feed != null && feed.getOriginalFeed().isMeetDeleted()) {
                return;
            }
            type = ChatListViewAdapterNotificationType.FLOW;
        } else if (id == R.id.layout_flow_attachment) {
            BinderFeed originalFeed = feed.getOriginalFeed();
            if (originalFeed.getType() == 606) {
                if (!originalFeed.getTodoReference().isDeleted()) {
                    type = ChatListViewAdapterNotificationType.TODO_ATTACHMENT;
                }
            } else {
                if (!originalFeed.getFlowReference().isDeleted()) {
                    type = ChatListViewAdapterNotificationType.FLOW_ATTACHMENT;
                }
            }
        } else if (id == R.id.iv_reply_base_object_pic_src) {
            type = ChatListViewAdapterNotificationType.FLOW_BASE_OBJECT_PAGE;
        } else if (id == R.id.iv_read_status) {
            DecoratedFeed decoratedFeed = (DecoratedFeed)v.getTag();
            BinderFeedVO feedVO = new BinderFeedVO();
            feedVO.copyFrom(decoratedFeed.getOriginalFeed());
            Bundle args = new Bundle();
            args.putParcelable("BinderFeedVO", Parcels.wrap(feedVO));
            UIDevice.showAdaptiveUI(getContext(), Navigator.getActivity(Navigator.STACK_ACTIVITY),
                    ReadReceiptsDetailFragment.class.getName(), args);
            return;
        }

        // Sends the chosen type with no extra; a null type from the branches above means no event.
        if (notification != null && feed != null && type != null) {
            notification.onItemClick(type, feed, v, null);
        }
    }

    /**
     * Long presses always return true, so the system never handles them further, even for ids that
     * send no event.
     */
    @Override
    public boolean onLongClick(View v) {
        int id = v.getId();
        DecoratedFeed feed = (DecoratedFeed)v.getTag();

        if (id == R.id.avatar) {
            if (notification != null) {
                notification.onItemClick(ChatListViewAdapterNotificationType.AVATAR_LONG, feed, v,
                        null);
            }
            return true;
        } else if (id == R.id.layout_todo_container) {
            BinderFeed originalFeed = feed.getOriginalFeed();
            if (originalFeed.getType() == 603) {
                return true;
            }

            BinderTodo todo = originalFeed.getTodo();

            if (notification != null) {
                notification.onItemClick(ChatListViewAdapterNotificationType.TODO_LONG, null, v,
                        todo);
            }
            return true;
        }

        // Content areas report CONTAINER_LONG with the feed, which the listener can use, for
        // example, for a context menu.
        if ((id == R.id.layout_info_container || id == R.id.layout_talk_content
                || id == R.id.tv_talk_content_flex || id == R.id.layout_audio_content
                || id == R.id.layout_reply_container || id == R.id.layout_meet_container
                || id == R.id.layout_reply_container || id == R.id.tv_reply_title
                || id == R.id.iv_reply_base_object_pic_src || id == R.id.iv_position_base
                || id == R.id.iv_pic_src || id == R.id.layout_flow_attachment
                || id == R.id.layout_sign_container || id == R.id.iv_position_reply)
                && notification != null) {
            notification.onItemClick(ChatListViewAdapterNotificationType.CONTAINER_LONG, feed, v,
                    null);
        }
        return true;
    }

    /**
     * Finds the item after baseFeed by identity, not equals; returns null when baseFeed is last or
     * not in the list. The scan is linear in the item count.
     */
    public DecoratedFeed getNextFeed(DecoratedFeed baseFeed) {
        DecoratedFeed feed = null;
        for (int i = 0; i < getCount(); i++) {
            feed = getItem(i);
            if (baseFeed == feed) {
                if (i == getCount() - 1) {
                    return null;
                }

                return getItem(i + 1);
            }
        }

        return null;
    }

    /**
     * Inflates the row for the feed at this position, choosing the layout by feed type and sender
     * side. It wires listeners once per view, fills the holder with the views that layout has, and
     * stores the bubble background and holder as tags for bindView.
     */
    @Override
    protected View newView(Context context, int position, ViewGroup parent, int resource) {
        View view = null;
        final DecoratedFeed feed = getItem(position);

        GradientDrawable background = null;
        final ViewHolder holder = new ViewHolder();
        switch (feed.getFeedType()) {
            // Voice comment rows: play button, content container with click and long click, a
            // voice holder wrapping the row, and the bubble from the audio content.
            case 0: {
                if (feed.isMyself()) {
                    view = View.inflate(parent.getContext(), R.layout.row_chat_audio_to, null);
                } else {
                    view = View.inflate(parent.getContext(), R.layout.row_chat_audio_from, null);
                }
                view.findViewById(R.id.iv_play_btn).setOnClickListener(this);
                holder.contentContainer = (LinearLayout)view.findViewById(R.id.layout_audio_content);
                holder.contentContainer.setOnClickListener(this);
                holder.contentContainer.setOnLongClickListener(this);
                holder.voiceCommentHolder = new VoiceFeedHolder(view);
                background = (GradientDrawable)view.findViewById(R.id.layout_audio_content)
                        .getBackground();
                holder.ivReadStatus = (ImageView)view.findViewById(R.id.iv_read_status);
                if (null != holder.ivReadStatus) {
                    holder.ivReadStatus.setOnClickListener(this);
                }
                initCommonViews(holder, view);
                initRowViews(holder, view);
                break;
            }
            // Text rows use the rich text view, limited to chat_message_max_width, with default
            // and link colors. Its own listener handles images, buttons and root taps, since link
            // clicks inside it are turned off.
            case 1: {
                if (feed.isMyself()) {
                    view = View.inflate(parent.getContext(), R.layout.row_chat_talk_to, null);
                } else {
                    view = View.inflate(parent.getContext(), R.layout.row_chat_talk_from, null);
                }
                holder.pbSending = (ProgressBar)view.findViewById(R.id.pb_sending);
                holder.flexibleRichTextView = (FlexibleRichTextView)view
                        .findViewById(R.id.tv_talk_content_flex);
                holder.flexibleRichTextView.setMaxWidth(this.context.getResources()
                        .getDimensionPixelSize(R.dimen.chat_message_max_width));
                initCommonViews(holder, view);
                holder.contentContainer = (LinearLayout)view.findViewById(R.id.layout_talk_content);
                holder.contentContainer.setOnClickListener(this);
                holder.contentContainer.setOnLongClickListener(this);
                background = (GradientDrawable)holder.contentContainer.getBackground();
                holder.flexibleRichTextView.setTextColor(this.context.getResources()
                        .getColor(R.color.chat_text_color));
                holder.flexibleRichTextView.setLinkTextColor(this.context.getResources()
                        .getColor(R.color.mxColorPrimary));
                holder.flexibleRichTextView.setButtonStyle(FlexibleRichTextView.NORMAL_STYLE);
                holder.ivReadStatus = (ImageView)view.findViewById(R.id.iv_read_status);
                if (null != holder.ivReadStatus) {
                    holder.ivReadStatus.setOnClickListener(this);
                }
                // The listener reads the feed from the text view's tag at tap time, so it stays
                // right after the row is rebound to another feed.
                FlexibleRichTextView.OnViewClickListener listener = new FlexibleRichTextView.OnViewClickListener() {
                    @Override
                    public void onImgClick(ImageView imageView) {
                        UIDevice.tapOnBBCodeImage(getContext(), imageView);
                    }

                    @Override
                    public void onAttClick(Attachment attachment) {
                    }

                    @Override
                    public void onQuoteButtonClick(View view, boolean collapsed) {
                    }

                    @Override
                    public void onMxButtonClick(View view) {
                        DecoratedFeed clickedFeed = (DecoratedFeed)holder.flexibleRichTextView.getTag();
                        if (notification != null && clickedFeed != null) {
                            // Button taps send MXBUTTON with the feed and an extra of 0.
                            notification.onItemClick(ChatListViewAdapterNotificationType.MXBUTTON,
                                    clickedFeed, view, 0);
                        }
                    }

                    @Override
                    public void onRootViewClick(View view) {
                        DecoratedFeed clickedFeed = (DecoratedFeed)holder.flexibleRichTextView.getTag();
                        // Root taps are ignored until the feed's progress is done, matching the
                        // check in onClick, and otherwise send FLOW.
                        if (clickedFeed != null && !clickedFeed.isProgressDone()) {
                            return;
                        }
                        ChatListViewAdapterNotificationType type = ChatListViewAdapterNotificationType.FLOW;
                        if (notification != null && clickedFeed != null && type != null) {
                            notification.onItemClick(type, clickedFeed, view, null);
                        }
                    }

                    @Override
                    public boolean onRootViewLongClick(View view) {
                        DecoratedFeed clickedFeed = (DecoratedFeed)holder.flexibleRichTextView.getTag();
                        if (notification != null) {
                            notification.onItemClick(ChatListViewAdapterNotificationType.CONTAINER_LONG,
                                    clickedFeed, holder.flexibleRichTextView, null);
                        }
                        return true;
                    }
                };
                // Mention highlighting and link clicking are turned off; taps go through the
                // listener above.
                holder.flexibleRichTextView.setNeedHighLightMentionMe(false);
                holder.flexibleRichTextView.setLinkClickable(false);
                holder.flexibleRichTextView.setOnViewClickListener(listener);
                holder.flexibleRichTextView.setOnLongClickListener(this);
                applyTextColor(feed, holder.flexibleRichTextView);
                initRowViews(holder, view);
                break;
            }
            case 2:
            case 24:
            case 25: {
                if (feed.isMyself()) {
                    view = View.inflate(parent.getContext(), R.layout.row_chat_flow_reply_to, null);
                } else {
                    view = View
                            .inflate(parent.getContext(), R.layout.row_chat_flow_reply_from, null);
                }

                holder.pbSendingTo = (ProgressBar)view.findViewById(R.id.pb_sending1);
                holder.pic = (ImageView)view.findViewById(R.id.iv_reply_base_object_pic_src);
                holder.pic.setOnClickListener(this);
                holder.pic.setOnLongClickListener(this);
                holder.replyTitle = (TextView)view.findViewById(R.id.tv_reply_title);
                holder.replyTitle.setOnClickListener(this);
                holder.replyTitle.setOnLongClickListener(this);
                holder.replyComment = (TextView)view.findViewById(R.id.tv_comment);
                holder.objectOwner = (TextView)view.findViewById(R.id.tv_base_object_owner);

                holder.audioContainer = (LinearLayout)view.findViewById(R.id.layout_audio);
                view.findViewById(R.id.iv_play_btn).setOnClickListener(this);

                holder.attachmentContainer = (LinearLayout)view
                        .findViewById(R.id.layout_flow_attachment);
                holder.attachmentContainer.setOnClickListener(this);
                holder.attachmentContainer.setOnLongClickListener(this);
                holder.attachmentName = (TextView)view.findViewById(R.id.tv_attachment_name);

                holder.attachmentDeleteTv = (TextView)view.findViewById(R.id.tv_delete_info);

                holder.layoutInfoHolder = (ViewGroup)view.findViewById(R.id.layout_reply_container);
                holder.layoutInfoHolder.setOnClickListener(this);
                holder.layoutInfoHolder.setOnLongClickListener(this);
                holder.voiceCommentHolder = new VoiceFeedHolder(view);
                holder.picContainer = (ViewGroup)view.findViewById(R.id.pic_container);

                holder.positionCommentPreview = (PositionCommentPreview)view
                        .findViewById(R.id.iv_position_reply);
                holder.positionCommentPreview.setOnClickListener(this);
                holder.positionCommentPreview.setOnLongClickListener(this);

                holder.ivReadStatus = (ImageView)view.findViewById(R.id.iv_read_status);
                if (null != holder.ivReadStatus) {
                    holder.ivReadStatus.setOnClickListener(this);
                }
                initCommonViews(holder, view);
                applyTextColor(feed, holder.replyComment);

                background = (GradientDrawable)view.findViewById(R.id.layout_reply_container)
                        .getBackground();
                break;
            }
            // Info rows have only the text and a timestamp; they keep a null background, so
            // bindView skips corner shaping.
            case 3:
            case 20:
            case 21:
            case 23: {
                view = View.inflate(parent.getContext(), R.layout.row_chat_info, null);
                holder.text = (TextView)view.findViewById(R.id.tv_text_info);
                holder.timestamp = (TextView)view.findViewById(R.id.tv_timer_stamp);
                break;
            }
            // Audio, upload and video feeds share the picture layout with sending and uploading
            // bars, play and cancel buttons, an info container and a page-count badge at 60%
            // opacity.
            case 5:
            case 8:
            case 12: {
                if (feed.isMyself()) {
                    view = View.inflate(parent.getContext(), R.layout.row_chat_pic_to, null);
                } else {
                    view = View.inflate(parent.getContext(), R.layout.row_chat_pic_from, null);
                }
                holder.pbSending = (ProgressBar)view.findViewById(R.id.pb_sending);
                holder.pbUploading = (ProgressBar)view.findViewById(R.id.pb_uploading);
                holder.pic = (ImageView)view.findViewById(R.id.iv_pic_src);
                holder.pic.setOnClickListener(this);
                holder.pic.setOnLongClickListener(this);
                holder.playButton = (ImageView)view.findViewById(R.id.iv_video_play_btn);
                holder.playButton.setOnClickListener(this);
                holder.cancelButton = (ImageView)view.findViewById(R.id.iv_cancel);
                if (holder.cancelButton != null) {
                    holder.cancelButton.setOnClickListener(this);
                }
                holder.layoutInfoHolder = (ViewGroup)view.findViewById(R.id.layout_info_container);
                holder.layoutInfoHolder.setOnClickListener(this);
                holder.layoutInfoHolder.setOnLongClickListener(this);
                holder.title = (TextView)view.findViewById(R.id.tv_title);
                holder.pageCountTv = (TextView)view.findViewById(R.id.tv_page_count);
                holder.pageCountTv.setAlpha(0.6f);
                holder.picContainer = (ViewGroup)view.findViewById(R.id.l_pic_container);
                holder.ivReadStatus = (ImageView)view.findViewById(R.id.iv_read_status);
                if (null != holder.ivReadStatus) {
                    holder.ivReadStatus.setOnClickListener(this);
                }

                initCommonViews(holder, view);

                background = (GradientDrawable)view.findViewById(R.id.layout_info_container)
                        .getBackground();
                initRowViews(holder, view);
                break;
            }
            // File rows use the annotation layout, where the title and container open the file.
            case 6: {
                if (feed.isMyself()) {
                    view = View
                            .inflate(parent.getContext(), R.layout.row_chat_annotation_to, null);
                } else {
                    view = View.inflate(parent.getContext(), R.layout.row_chat_annotation_from,
                            null);
                }
                holder.pic = (ImageView)view.findViewById(R.id.iv_pic_src);
                holder.title = (TextView)view.findViewById(R.id.tv_annotation_title);
                holder.title.setOnClickListener(this);
                holder.picContainer = (ViewGroup)view.findViewById(R.id.pic_container);
                holder.layoutInfoHolder = (ViewGroup)view
                        .findViewById(R.id.layout_annotation_container);
                holder.layoutInfoHolder.setOnClickListener(this);
                holder.layoutInfoHolder.setOnLongClickListener(this);
                holder.ivReadStatus = (ImageView)view.findViewById(R.id.iv_read_status);
                if (null != holder.ivReadStatus) {
                    holder.ivReadStatus.setOnClickListener(this);
                }

                initCommonViews(holder, view);
                background = (GradientDrawable)view.findViewById(R.id.layout_annotation_container)
                        .getBackground();
                break;
            }
            // Bookmark rows hold a cover, title, abstract and URL inside the info container.
            case 7: {
                if (feed.isMyself()) {
                    view = View.inflate(parent.getContext(), R.layout.row_chat_book_mark_to, null);
                } else {
                    view = View.inflate(parent.getContext(), R.layout.row_chat_book_mark_from, null);
                }
                holder.pic = (ImageView)view.findViewById(R.id.iv_pic_src);
                holder.pic.setOnClickListener(this);
                holder.pic.setOnLongClickListener(this);
                holder.picContainer = (ViewGroup)view.findViewById(R.id.l_pic_container);
                holder.title = (TextView)view.findViewById(R.id.tv_weblink_title);
                holder.subtext = (TextView)view.findViewById(R.id.tv_weblink_abstract);
                holder.weblinkUrl = (TextView)view.findViewById(R.id.tv_weblink_url);

                holder.layoutInfoHolder = (ViewGroup)view.findViewById(R.id.layout_info_container);
                holder.layoutInfoHolder.setOnClickListener(this);
                holder.layoutInfoHolder.setOnLongClickListener(this);

                holder.ivReadStatus = (ImageView)view.findViewById(R.id.iv_read_status);
                if (null != holder.ivReadStatus) {
                    holder.ivReadStatus.setOnClickListener(this);
                }

                initCommonViews(holder, view);
                initRowViews(holder, view);
                background = (GradientDrawable)view.findViewById(R.id.layout_info_container)
                        .getBackground();
                break;
            }
            // Meet rows wire the join button and the recording play layout; bindMeet switches
            // between the info and join blocks.
            case 9: {
                if (feed.isMyself()) {
                    view = View.inflate(parent.getContext(), R.layout.row_chat_meet_to, null);
                } else {
                    view = View.inflate(parent.getContext(), R.layout.row_chat_meet_from, null);
                }

                holder.layoutInfoHolder = (ViewGroup)view.findViewById(R.id.layout_meet_container);
                holder.layoutInfoHolder.setOnClickListener(this);
                holder.layoutInfoHolder.setOnLongClickListener(this);

                holder.text = (TextView)view.findViewById(R.id.tv_text_info);
                holder.title = (TextView)view.findViewById(R.id.tv_meet_topic);
                holder.subtext = (TextView)view.findViewById(R.id.tv_operation_info);
                holder.actionButton = (BrandingStateButton)view.findViewById(R.id.btn_action);
                holder.actionButton.setOnClickListener(this);

                holder.meetRepeat = (TextView)view.findViewById(R.id.tv_repeat);
                holder.meetScheduledTime = (TextView)view.findViewById(R.id.tv_scheduled_time);

                holder.meetContainer = (ViewGroup)view.findViewById(R.id.layout_meet_info);
                holder.joinContainer = (ViewGroup)view.findViewById(R.id.layout_join_meet);
                holder.picSmall = (ImageView)view.findViewById(R.id.miv_indicator);

                holder.playContainer = (LinearLayout)view.findViewById(R.id.btn_play_layout);
                holder.playContainer.setOnClickListener(this);

                holder.meetSubInfoContainer = (ViewGroup)view.findViewById(R.id.layout_meet_sub_info);
                holder.meetRecordTv = (TextView)view.findViewById(R.id.tv_record_title);
                holder.meetCancelInfo = (TextView)view.findViewById(R.id.tv_meet_cancel_info);
                holder.space = (Space)view.findViewById(R.id.space);
                holder.ivReadStatus = (ImageView)view.findViewById(R.id.iv_read_status);
                if (null != holder.ivReadStatus) {
                    holder.ivReadStatus.setOnClickListener(this);
                }

                initCommonViews(holder, view);
                initRowViews(holder, view);

                background = (GradientDrawable)view.findViewById(R.id.layout_meet_container)
                        .getBackground();
                break;
            }
            // Email rows add a container that bindEmailAttachments fills.
            case 10: {
                if (feed.isMyself()) {
                    view = View.inflate(parent.getContext(), R.layout.row_chat_email_to, null);
                } else {
                    view = View.inflate(parent.getContext(), R.layout.row_chat_email_from, null);
                }
                holder.text = (TextView)view.findViewById(R.id.tv_email);
                holder.pic = (ImageView)view.findViewById(R.id.iv_pic_src);
                holder.pic.setOnClickListener(this);
                holder.pic.setOnLongClickListener(this);
                holder.layoutInfoHolder = (ViewGroup)view.findViewById(R.id.layout_info_container);
                holder.layoutInfoHolder.setOnClickListener(this);
                holder.layoutInfoHolder.setOnLongClickListener(this);
                holder.attachmentContainer = (LinearLayout)view
                        .findViewById(R.id.layout_attachment_container);
                holder.picContainer = (ViewGroup)view.findViewById(R.id.l_pic_container);

                holder.ivReadStatus = (ImageView)view.findViewById(R.id.iv_read_status);
                if (null != holder.ivReadStatus) {
                    holder.ivReadStatus.setOnClickListener(this);
                }
                initCommonViews(holder, view);
                initRowViews(holder, view);

                background = (GradientDrawable)view.findViewById(R.id.layout_info_container)
                        .getBackground();
                break;
            }
            case 11:
            case 27: {
                if (feed.isMyself()) {
                    view = View.inflate(parent.getContext(), R.layout.row_chat_todo_to, null);
                } else {
                    view = View.inflate(parent.getContext(), R.layout.row_chat_todo_from, null);
                }

                holder.todoTitle = (TextView)view.findViewById(R.id.tv_todo_title);
                holder.todoCheckbox = (BrandingStateImageView)view
                        .findViewById(R.id.iv_todo_checkbox);
                holder.todoContainer = (LinearLayout)view.findViewById(R.id.layout_todo_container);
                if (holder.todoContainer != null) {
                    holder.todoContainer.setOnClickListener(this);
                    holder.todoContainer.setOnLongClickListener(this);
                }

                holder.ivReadStatus = (ImageView)view.findViewById(R.id.iv_read_status);
                if (null != holder.ivReadStatus) {
                    holder.ivReadStatus.setOnClickListener(this);
                }

                initCommonViews(holder, view);
                initRowViews(holder, view);

                background = (GradientDrawable)view.findViewById(R.id.layout_todo_container)
                        .getBackground();
                break;
            }
            // Type 13 rows are a bare progress bar with an empty holder and no background.
            case 13: {
                view = new ProgressBar(context);
                break;
            }
            // The binder-beginning row wires only its invite link.
            case 14: {
                view = View.inflate(parent.getContext(), R.layout.row_chat_beginning, null);

                holder.tvBinderTopic = (TextView)view.findViewById(R.id.tv_binder_topic);
                holder.tvDescription = (TextView)view.findViewById(R.id.tv_description);
                holder.tvAddMembers = (TextView)view.findViewById(R.id.tv_add_members);
                holder.tvMembersCount = (TextView)view.findViewById(R.id.tv_member_count);
                holder.tvAddMembers.setOnClickListener(this);

                holder.lineView = view.findViewById(R.id.separator);
                holder.itemView = (ViewGroup)view.findViewById(R.id.rootView);
                break;
            }
            // Position-comment rows wire the base preview and reply container and include the
            // reply-avatar views that updateIndicators clears.
            case 15: {
                if (feed.isMyself()) {
                    view = View.inflate(parent.getContext(), R.layout.row_chat_position_comment_to,
                            null);
                } else {
                    view = View.inflate(parent.getContext(),
                            R.layout.row_chat_position_comment_from, null);
                }
                holder.pbSending = (ProgressBar)view.findViewById(R.id.pb_sending);
                holder.replyComment = (TextView)view.findViewById(R.id.tv_comment);
                holder.positionCommentPreview = (PositionCommentPreview)view
                        .findViewById(R.id.iv_position_base);
                holder.positionCommentPreview.setOnClickListener(this);
                holder.positionCommentPreview.setOnLongClickListener(this);
                holder.replyAvatarContainer = (LinearLayout)view
                        .findViewById(R.id.layout_reply_avatar_container);
                holder.avatarContainer = (FrameLayout)view
                        .findViewById(R.id.layout_feed_avatar_container);
                holder.replyCount = (TextView)view.findViewById(R.id.tv_feed_reply_count);
                holder.layoutInfoHolder = (ViewGroup)view.findViewById(R.id.layout_reply_container);
                holder.layoutInfoHolder.setOnClickListener(this);
                holder.layoutInfoHolder.setOnLongClickListener(this);
                holder.ivReadStatus = (ImageView)view.findViewById(R.id.iv_read_status);
                if (null != holder.ivReadStatus) {
                    holder.ivReadStatus.setOnClickListener(this);
                }
                initCommonViews(holder, view);
                initRowViews(holder, view);
                background = (GradientDrawable)view.findViewById(R.id.layout_reply_container)
                        .getBackground();
                break;
            }
            // The unread divider has no interactive views.
            case 16: {
                view = View.inflate(parent.getContext(), R.layout.row_chat_unread_message_line,
                        null);
                break;
            }
            // Pin rows wire the all-items link, the pin container and the audio play button; the
            // timer text holds the audio duration.
            case 17: {
                if (feed.isMyself()) {
                    view = View.inflate(parent.getContext(), R.layout.row_chat_pin_to, null);
                } else {
                    view = View.inflate(parent.getContext(), R.layout.row_chat_pin_from, null);
                }

                holder.tvAllPinnedItems = (TextView)view.findViewById(R.id.tv_all_pinned_items);
                holder.tvAllPinnedItems.setOnClickListener(this);
                holder.tvPinTitle = (TextView)view.findViewById(R.id.tv_pin_title);
                holder.tvPinSubtitle = (TextView)view.findViewById(R.id.tv_pin_subtitle);
                holder.tvPinContent = (TextView)view.findViewById(R.id.tv_pin_content);
                holder.pinContainer = (LinearLayout)view.findViewById(R.id.layout_pin_container);
                holder.pinContainer.setOnClickListener(this);
                holder.pinAudioContainer = (ViewGroup)view.findViewById(R.id.layout_audio_content);
                holder.pinPicContainer = (ViewGroup)view.findViewById(R.id.pic_container);
                holder.pic = (ImageView)view.findViewById(R.id.iv_pic_src);
                holder.ivPlay = (ImageView)view.findViewById(R.id.iv_play_btn);
                holder.ivPlay.setOnClickListener(this);
                holder.text = (TextView)view.findViewById(R.id.tv_timer_conter);
                holder.pbAudioProgress = (ProgressBar)view.findViewById(R.id.pb_audio_progressing);
                holder.ivReadStatus = (ImageView)view.findViewById(R.id.iv_read_status);
                if (null != holder.ivReadStatus) {
                    holder.ivReadStatus.setOnClickListener(this);
                }

                holder.voiceCommentHolder = new VoiceFeedHolder(view);
                initCommonViews(holder, view);
                break;
            }
            case 18: {
                if (feed.isMyself()) {
                    view = View.inflate(parent.getContext(), R.layout.row_chat_info_to, null);
                } else {
                    view = View.inflate(parent.getContext(), R.layout.row_chat_info_from, null);
                }
                holder.layoutInfoHolder = (ViewGroup)view.findViewById(R.id.layout_info_container);
                holder.layoutInfoHolder.setOnClickListener(this);
                holder.layoutInfoHolder.setOnLongClickListener(this);
                holder.text = (TextView)view.findViewById(R.id.tv_text_info);
                initCommonViews(holder, view);
                applyTextColor(feed, holder.text);
                holder.ivReadStatus = (ImageView)view.findViewById(R.id.iv_read_status);
                if (null != holder.ivReadStatus) {
                    holder.ivReadStatus.setOnClickListener(this);
                }
                background = (GradientDrawable)view.findViewById(R.id.layout_info_container)
                        .getBackground();
                break;
            }
            // Call rows use their own layouts; bindEmpty binds nothing more on them.
            case 19: {
                if (feed.isMyself()) {
                    view = View.inflate(parent.getContext(), R.layout.row_uc_call_to, null);
                } else {
                    view = View.inflate(parent.getContext(), R.layout.row_uc_call_from, null);
                }
                holder.text = (TextView)view.findViewById(R.id.tv_text_info);
                holder.ivReadStatus = (ImageView)view.findViewById(R.id.iv_read_status);
                if (null != holder.ivReadStatus) {
                    holder.ivReadStatus.setOnClickListener(this);
                }
                initCommonViews(holder, view);
                background = (GradientDrawable)view.findViewById(R.id.layout_call_info_container)
                        .getBackground();
                break;
            }
            // Signature and note rows share the sign layout.
            case 22:
            case 26: {
                if (feed.isMyself()) {
                    view = View.inflate(parent.getContext(), R.layout.row_chat_sign_to, null);
                } else {
                    view = View.inflate(parent.getContext(), R.layout.row_chat_sign_from, null);
                }
                holder.title = (TextView)view.findViewById(R.id.tv_title);
                holder.layoutInfoHolder = (ViewGroup)view.findViewById(R.id.layout_sign_container);
                holder.layoutInfoHolder.setOnClickListener(this);
                holder.layoutInfoHolder.setOnLongClickListener(this);
                holder.ivReadStatus = (ImageView)view.findViewById(R.id.iv_read_status);
                if (null != holder.ivReadStatus) {
                    holder.ivReadStatus.setOnClickListener(this);
                }
                initCommonViews(holder, view);
                initRowViews(holder, view);
                background = (GradientDrawable)view.findViewById(R.id.layout_sign_container)
                        .getBackground();
                break;
            }
            // Unknown types get an empty layout, so binding only touches null-checked views.
            default: {
                view = new RelativeLayout(parent.getContext());
                break;
            }
        }

        // The background and holder go under the two keys that bindView reads back; the plain tag
        // of the row stays free.
        view.setTag(R.id.tag_key_1, background);
        view.setTag(R.id.tag_key_2, holder);
        // Registers the row with ImageRecycler under this adapter so its images can be released
        // later.
        ImageRecycler.addAdapterView(this, view);

        return view;
    }

    /**
     * Finds the avatar, timestamp and name views that most bubble layouts contain; findViewById
     * gives null for layouts without them. The avatar gets a 2px white border and click and
     * long-click listeners.
     */
    private void initCommonViews(ViewHolder holder, View view) {
        holder.avatar = (MXAvatarImageView)view.findViewById(R.id.avatar);
        if (holder.avatar != null) {
            holder.avatar.setBorder(2, getContext().getResources().getColor(R.color.white));
            holder.avatar.setOnClickListener(this);
            holder.avatar.setOnLongClickListener(this);
        }
        holder.timestamp = (TextView)view.findViewById(R.id.tv_timer_stamp);
        holder.mNameAndTimeTextView = (NameAndTimeTextView)view.findViewById(R.id.tv_actor_name);
    }

    /**
     * Finds the reply-avatar, reply-count and indicator views that updateIndicators uses; any of
     * them may be null for a layout without it.
     */
    private void initRowViews(ViewHolder holder, View view) {
        holder.replyAvatarContainer = (LinearLayout)view
                .findViewById(R.id.layout_reply_avatar_container);
        holder.avatarContainer = (FrameLayout)view.findViewById(R.id.layout_feed_avatar_container);
        holder.replyCount = (TextView)view.findViewById(R.id.tv_feed_reply_count);
        holder.priorityIv = (ImageView)view.findViewById(R.id.ic_chat_feed_priority);
        holder.dueDateIv = (ImageView)view.findViewById(R.id.ic_chat_feed_due_date);
        holder.assignIv = (ImageView)view.findViewById(R.id.ic_chat_feed_assignee);
        holder.checklistIv = (ImageView)view.findViewById(R.id.ic_chat_feed_checklist);
        holder.todoIndicator = (BrandingStateImageView)view
                .findViewById(R.id.iv_chat_todo_indicator);

        holder.flowBookmark = (ImageView)view.findViewById(R.id.iv_chat_flow_bookmark);

        if (holder.replyCount != null) {
            holder.replyCount.setOnClickListener(this);
        }
    }

    /**
     * A row ends its group when it is the last item, when the next row is an info type (3, 20 or
     * 21), when the next row has another actor, or when the next row opens a new day. It assumes
     * both rows have an actor with a user id.
     */
    private boolean isGroupEnd(int position) {
        if (position < getCount() - 1) {
            BinderFeed baseFeed = getItem(position + 1).getOriginalFeed();
            BinderFeed currentFeed = getItem(position).getOriginalFeed();
            int type = getItem(position + 1).getFeedType();

            if (type == 20 || type == 21 || type == 3) {
                return true;
            } else if (TextUtils.equals(baseFeed.getActor().getUserId(), currentFeed.getActor()
                    .getUserId()) && !timestampFlags.get(position + 1)) {
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Mirrors isGroupEnd using the previous row and this row's header flag. Positions 0 and 1
     * always count as group starts, as does any position outside the list.
     */
    private boolean isGroupStart(int position) {
        if (position > 1 && position < getCount()) {
            BinderFeed baseFeed = getItem(position - 1).getOriginalFeed();
            BinderFeed currentFeed = getItem(position).getOriginalFeed();
            int type = getItem(position - 1).getFeedType();

            if (type == 20 || type == 21 || type == 3) {
                return true;
            } else if (TextUtils.equals(baseFeed.getActor().getUserId(), currentFeed.getActor()
                    .getUserId()) && !timestampFlags.get(position)) {
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Provides the binder id, external state, descriptions and feed texts; set once in the
     * constructor.
     */
    private BinderChatProvider dataProvider;
    /**
     * The other member whose last access decides the read icon; shared across rows and compared in
     * onUserEnterBinder.
     */
    private BinderMember peerMember;

    /**
     * Recycles the cached icon bitmaps and clears the fields; a later getIconSpan call decodes
     * them again.
     */
    public void cleanup() {
        if (null != quoteIcon) {
            quoteIcon.recycle();
            quoteIcon = null;
        }
        if (null != fileIcon) {
            fileIcon.recycle();
            fileIcon = null;
        }
        if (null != meetIcon) {
            meetIcon.recycle();
            meetIcon = null;
        }
        if (null != todoIcon) {
            todoIcon.recycle();
            todoIcon = null;
        }
    }

    /**
     * Icon bitmaps decoded once on first use and shared by every span of that type until cleanup.
     */
    private Bitmap quoteIcon;
    private Bitmap fileIcon;
    private Bitmap meetIcon;
    private Bitmap todoIcon;

    /**
     * Wraps the cached bitmap for the icon type in a new ImageSpan, decoding it from resources the
     * first time. The quote icon aligns to the bottom and the others to the baseline.
     */
    private ImageSpan getIconSpan(ChatIconSpanType type) {

        ImageSpan imgSpan = null;

        switch (type) {
            case QUOTE: {
                if (null == quoteIcon) {
                    quoteIcon = BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.ic_quote_badge);
                }
                imgSpan = new ImageSpan(context, quoteIcon, DynamicDrawableSpan.ALIGN_BOTTOM);
                break;
            }
            case FILE: {
                if (null == fileIcon) {
                    fileIcon = BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.ic_chat_file);
                }
                imgSpan = new ImageSpan(context, fileIcon, DynamicDrawableSpan.ALIGN_BASELINE);
                break;
            }
            case MEET: {
                if (null == meetIcon) {
                    meetIcon = BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.ic_chat_meet);
                }
                imgSpan = new ImageSpan(context, meetIcon, DynamicDrawableSpan.ALIGN_BASELINE);
                break;
            }
            case TODO: {
                if (null == todoIcon) {
                    todoIcon = BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.ic_chat_to_do);
                }
                imgSpan = new ImageSpan(context, todoIcon, DynamicDrawableSpan.ALIGN_BASELINE);
                break;
            }
            default:
                break;
        }

        return imgSpan;
    }

    /**
     * Kinds of inline icon that getIconSpan can produce.
     */
    enum ChatIconSpanType {
        QUOTE, FILE, MEET, TODO
    }

    /**
     * Shows read or unread on the current user's rows when receipts are on. The peer is the other
     * member with the earliest access time, and the row counts as read once that time is later
     * than the feed's creation. For example, other members accessed at 100 and 50, the peer is the
     * one at 50, and a message created at 70 shows unread.
     */
    private void bindReadStatus(ViewHolder viewHolder, DecoratedFeed feed) {
        if (!isReadReceiptEnabled()) {
            return;
        }
        BinderObject bo = feed.getOriginalFeed().getBinderObject();
        if ((null == bo) || !feed.isMyself()) {
            return;
        }
        List<BinderMember> memberList = bo.getMembers();

        // The first loop takes the first other member; the second replaces it with any other
        // member who accessed earlier. With an empty list, or one holding only the current user,
        // the peer from an earlier bind stays in place.
        if ((null != memberList) && (memberList.size() > 0)) {
            for (BinderMember bindermember : memberList) {
                if (!bindermember.isMyself()) {
                    peerMember = bindermember;
                    break;
                }
            }

            for (BinderMember bm : memberList) {
                if (!bm.isMyself() && (peerMember.getAccessedTime() > bm.getAccessedTime())) {
                    peerMember = bm;
                }
            }
        }
        if (null == peerMember) {
            return;
        }

        if (null != viewHolder.ivReadStatus) {
            viewHolder.ivReadStatus.setVisibility(View.VISIBLE);
            long peerAccessedTime = peerMember.getAccessedTime();
            if (peerAccessedTime > feed.getOriginalFeed().getCreatedTime()) {
                viewHolder.ivReadStatus.setImageResource(R.drawable.read_status);
            } else {
                viewHolder.ivReadStatus.setImageResource(R.drawable.unread_status);
            }
        }
    }

    /**
     * Refreshes the list when the member who entered is the current peer, because their new access
     * time can turn rows to read.
     */
    public void onUserEnterBinder(BinderInteractor.ReadStatus readStatus) {
        if (!isReadReceiptEnabled()) {
            return;
        }
        if (null != peerMember && (peerMember.getId().equals(readStatus.member.getId()))) {
            notifyDataSetChanged();
        }
    }

    /**
     * The feature flag gives the default, and a present chat configuration always overrides it.
     */
    private boolean isReadReceiptEnabled() {
        boolean readReceiptEnabled = Flaggr.getInstance().isEnabled(R.bool.enable_read_unread_status);
        if (null != chatConfig) {
            readReceiptEnabled = chatConfig.isReadReceiptEnabled();
        }
        return readReceiptEnabled;
    }
}
