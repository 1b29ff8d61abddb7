/*
 * Binds a binder's chat feed items to list rows. newView inflates one layout per feed type and
 * sender side and stores three view tags: a ViewHolder, the bubble container and the container's
 * top GradientDrawable. bindView reads these back, fills in the type-specific content, then shapes
 * and tints the bubble. Row looks also depend on per-list state: mTimestampVisible, which
 * updateTimeStamp must rebuild whenever the item list changes, and the bubble colors set in
 * notifyDataSetChanged. Clickable child views carry their DecoratedFeed as a tag, and onClick and
 * onLongClick turn view ids into ChatListViewAdapterNotificationType events for the single
 * registered listener.
 */
package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.belrazo.binder.R;
import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.sdk.MXUICustomizer;
import com.belrazo.binder.sdk.MXUIFeatureConfig;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.app.BBCodePreviewFragment;
import com.belrazo.binder.ui.app.PageThumbKey;
import com.belrazo.binder.ui.base.FilterableDynamicArrayAdapter;
import com.belrazo.binder.ui.bbcode.Attachment;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.customization.Branding;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.page.sign.SignUtils;
import com.belrazo.binder.ui.share.MXSchemeHandler;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BinderFeedUtil;
import com.belrazo.binder.ui.util.BinderPageUtil;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.DateFormatUtil;
import com.belrazo.binder.ui.util.DurationUtils;
import com.belrazo.binder.ui.util.ImageRecycler;
import com.belrazo.binder.ui.util.MXImageLoader;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.vo.AudioFeedState;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.ui.widget.TodoActionContent;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * The adapter serves as the click and long-click listener for every view it wires up in newView.
 * Its handlers therefore tell sources apart by view id alone and find the row's data through the
 * DecoratedFeed stored as the view's tag during binding.
 */
public class ChatListViewAdapter extends FilterableDynamicArrayAdapter<DecoratedFeed>
        implements View.OnClickListener, View.OnLongClickListener {
    private static final String TAG = ChatListViewAdapter.class.getSimpleName();
    /**
     * Pattern given to commons-lang DateFormatUtils in both audio binders, which formats a
     * millisecond duration as a time of day: unpadded minutes, a colon and two-digit seconds.
     */
    public static final String M_SS = "m:ss";

    /**
     * Holds the child views that a row layout may contain. newView fills only the fields present
     * in the layout it inflated, so for any one feed type most fields stay null. The bind helpers
     * either null-check a field or rely on their own feed type's layout to provide it, so adding a
     * field to one layout does not make it available to other feed types.
     */
    public static class ViewHolder {
        public ProgressBar pbSending;
        public ProgressBar pbUploading;
        public FlexibleRichTextView flexibleRichTextView;
        public TextView text;
        public TextView title;
        public TextView textSmall;
        public TextView subtext;
        public TextView meetScheduledTime;
        public TextView actorName;
        public ImageView pic;
        public ImageView picSmall;
        public ImageView ivPlay;
        public TextView tvMediaLen;
        public ViewGroup layoutInfoHolder;
        public MXAvatarImageView avatar;
        public TextView timestamp;
        public ProgressBar pbAudioProgress;
        public TextView extraInfo1;
        public ImageView extraButton;
        public ImageView annotate;
        public ImageView comment;
        public ImageView share;
        public ImageView note;
        public TextView commentNumber;
        public ImageView playButton;
        public ImageView dropdownButton;
        public ImageView pageIndicator;
        public LinearLayout attachmentContainer;
        public RelativeLayout todoContainer;
        public TodoActionContent todoActionContent;
        public TextView todoTitle;
        public ImageView todoCheckbox;
        public View slideUpTip;
        public TextView messageFrom;
        public ImageView pin;
        public ImageView favorite;
        public TextView tvDescription;
        public TextView tvBinderTopic;
        public TextView tvAddMembers;
        public TextView tvMembersCount;
        public View lineView;
        public TextView todoActivities;

        public TextView actionButton;
        public TextView tvAllPinnedItems;
        public LinearLayout pinContainer;
        public TextView tvPinTitle;
        public TextView tvPinSubtitle;
        public TextView tvPinContent;
        public ViewGroup pinAudioContainer;
        public ViewGroup pinPicContainer;
        public ImageView cancelButton;
        public TextView editTag;
        public ViewGroup itemView;
        public ImageView commentIndicator;
        public ImageView ivReadStatus;

        /**
         * Only the main picture and the avatar go to ImageRecycler here; picSmall, the play icons
         * and the other image views in the holder are not passed.
         */
        public void recycle() {
            ImageRecycler.recycle(pic);
            ImageRecycler.recycle(avatar);
        }
    }

    /**
     * Callback for every user action coming from the rows. onItemClick receives the action kind,
     * the feed when one is known, the view that was touched, and an extra payload such as a
     * BinderTodo, an attachment index or the view's tag. onProgressbarUpdate hands the listener an
     * audio progress bar and its label so it can animate them; every shown call passes false for
     * stop.
     */
    public interface ChatListViewAdapterNotification {
        void onItemClick(ChatListViewAdapterNotificationType type, DecoratedFeed feed, View sender, Object extra);
        void onProgressbarUpdate(ProgressBar progressbar, TextView label, boolean stop);
    }

    /**
     * Action kinds reported through onItemClick. onClick and onLongClick choose among them from
     * the id of the touched view and, for shared containers, from the feed type.
     */
    public enum ChatListViewAdapterNotificationType {
        AUDIO, AVATAR, AVATAR_LONG, VIDEO, EXTRA, PAGE, ANNOTATE, EDIT, COMMENT, SHARE, EMAIL_RESOURCE, EMAIL_RESOURCE_SHARE, TODO, TODO_ACTIVITIES, NOTE, TODO_LONG,
        CONTAINER_LONG, BEGINNING_EDIT, BEGINNING_ADD_MEMBERS, BEGINNING_ADD_SERVICE, BEGINNING_EMAIL_TO_BINDER, SHOW_MEET_INFO, PLAY_MEET_RECORDING, JOIN_MEET,
        ALL_PINNED_ITEMS, UNFAVORITE, CANCEL_UPLOADING, MXBUTTON, SIGN
    };

    /**
     * Argument of filter(FilterType). CHAT keeps only chat feeds; every other value, including
     * NONE, removes the filter.
     */
    public enum FilterType {
        NONE, CHAT,
    }

    public static Pattern BELRAZO_SCHEME_PATTERN = Pattern.compile(String.format("%s://\\S*", MXSchemeHandler.scheme));
    private Context mContext;
    private ChatListViewAdapterNotification mNotification;
    /**
     * One visibility flag per list position for the row's date header. updateTimeStamp rebuilds
     * it, and bindTimestamp, isGroupStart and isGroupEnd read it by index, so it has to be rebuilt
     * after each change to the items or the indexes no longer match the rows.
     */
    private List<Boolean> mTimestampVisible;

    /**
     * Looked up once in the constructor. It is null when no controller is registered under the
     * binder id, and then mChatConfig is null as well and every customizable color keeps its
     * default.
     */
    protected ChatControllerImpl mChatController;
    /**
     * Optional overrides for colors and features. A color getter that returns 0 counts as unset
     * and is skipped wherever it is read.
     */
    private ChatConfig mChatConfig;
    private BinderChatProvider mDataProvider;
    /**
     * Tint for the user's own bubbles, recomputed in notifyDataSetChanged. bindView applies a tint
     * only when the value is nonzero, so 0 leaves the nine-patch in its own colors.
     */
    private int mOutgoingBubbleColor = 0;
    /**
     * Tint for other members' bubbles, taken only from the chat config. While it stays 0, bindView
     * uses the chat_msg_from_bg resource color.
     */
    private int mIncomingBubbleColor = 0;
    /**
     * The other member of a two-person conversation. bindReadStatus finds it the first time it
     * needs it and reuses it for every later row, so a membership change is not picked up
     * afterwards.
     */
    private BinderMember mPeerMember;

    /**
     * Keeps the context and provider, then fetches the object that ActionListenerManager stores
     * under the provider's binder id with the key "ChatController". The cast assumes anything
     * stored there is a ChatControllerImpl.
     */
    public ChatListViewAdapter(Context context, BinderChatProvider dataProvider) {
        super(context);
        mContext = context;
        mDataProvider = dataProvider;

        mTimestampVisible = new ArrayList<Boolean>();

        // With a null provider the lookup is skipped, so the controller and the config both stay
        // null.
        if (dataProvider != null) {
            mChatController = (ChatControllerImpl) ActionListenerManager.getInstance()
                    .getObject(dataProvider.getBinderId(), "ChatController");
            if (mChatController != null) {
                mChatConfig = mChatController.getChatConfig();
            }
        }
    }

    /**
     * Recomputes the bubble colors on every data change, after the base class has been notified.
     * For the outgoing side, an external binder uses mxColorExternal. Otherwise the org branding
     * color is used when the bubble-branding flag is on, and the default primary color when it is
     * off. Any nonzero color from the chat config then replaces the choice for its side.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        // External binders take their own color, whatever the branding flag says.
        if (mDataProvider.isExternal()) {
            mOutgoingBubbleColor = mContext.getResources().getColor(R.color.mxColorExternal);
        } else {
            if (Flaggr.getInstance().isEnabled(R.bool.enable_chat_bubble_branding)) {
                mOutgoingBubbleColor = OrgBranding.getInstance().getBrandingColor();
            } else {
                // use primary color here, instead of branding color
                mOutgoingBubbleColor = ApplicationDelegate.getColor(R.color.def_primary_color);
            }
        }

        // Config colors are applied last so that they win over both the external color and the
        // branding color. An incoming color of 0 leaves mIncomingBubbleColor at its previous
        // value.
        if (mChatConfig != null) {
            if (mChatConfig.getOutgoingChatMessageBackgroundColor() != 0)
                mOutgoingBubbleColor = mChatConfig.getOutgoingChatMessageBackgroundColor();

            if (mChatConfig.getIncomingChatMessageBackgroundColor() != 0)
                mIncomingBubbleColor = mChatConfig.getIncomingChatMessageBackgroundColor();
        }
    }

    /**
     * Only one listener is kept; a second registration replaces the first.
     */
    public void registerNotification(ChatListViewAdapterNotification noti) {
        mNotification = noti;
    }

    /**
     * After this, every click and every audio-progress callback is dropped without error, because
     * all notify paths check mNotification for null first.
     */
    public void unregisterNotification() {
        mNotification = null;
    }

    /**
     * Rebuilds mTimestampVisible by walking from the second-newest item back to the oldest,
     * comparing each with an anchor timestamp that starts at the newest item. An item more than
     * 300000 ms (five minutes) older than the anchor becomes the new anchor and writes true;
     * unread-line rows (type 16) write true; rows without an original feed write false. Each flag
     * is inserted at the front, and a final true is inserted ahead of them all, so the flag
     * decided for item i ends up at index i+1.
     */
    public void updateTimeStamp() {
        mTimestampVisible.clear();
        // An empty adapter leaves an empty list, and bindTimestamp's size check then skips every
        // row.
        if (getCount() <= 0) {
            return;
        }

        // reverse navigate all feeds and get the time stamp visibility for each feeds.
        long baseTimestamp = Long.MAX_VALUE;
        // If the newest item has no original feed, the anchor stays at Long.MAX_VALUE, so the
        // first real item examined is always far enough away to become the anchor.
        BinderFeed baseFeed = getItem(getCount() - 1).getOriginalFeed();
        if (baseFeed != null) {
            baseTimestamp = baseFeed.getTimestamp();
        }

        // Worked example with items at 0, 10 and 11 minutes. The anchor starts at 11. Item 1 is
        // one minute older, so it writes false. Item 0 is eleven minutes older, so it becomes the
        // anchor and writes true. The list is [true, false]; the final insert makes it [true,
        // true, false], so rows 0 and 1 show their time and row 2 does not.
        for (int i = getCount() - 2; i >= 0; i--) {
            DecoratedFeed feed = getItem(i);
            BinderFeed originalFeed = feed.getOriginalFeed();
            if (originalFeed == null || feed == null) {
                mTimestampVisible.add(0, Boolean.valueOf(false));
            } else if (feed.getFeedType() == 16) {
                mTimestampVisible.add(0, Boolean.valueOf(true));
            } else {
                long curTimestamp = originalFeed.getTimestamp();
                // The gap is measured to the anchor, not to the neighbouring item. A run of
                // messages one minute apart keeps the anchor fixed until one of them is more than
                // five minutes older than the anchor itself.
                if (baseTimestamp - curTimestamp > 300000) {
                    baseTimestamp = curTimestamp;
                    mTimestampVisible.add(0, Boolean.valueOf(true));
                } else {
                    mTimestampVisible.add(0, Boolean.valueOf(false));
                }
            }
        }
        // always add time info of the first feed in list.
        mTimestampVisible.add(0, Boolean.valueOf(true));
    }

    /**
     * The position doubles as the id, so an id names a slot in the list, not a particular feed,
     * and changes when items are inserted or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Packs feed type and side into one number: feedType * 2 + 1 for another member's row, and
     * feedType * 2 for the user's own rows and for unread-line rows (type 16), which share one
     * layout. For example, an incoming picture feed of type 8 gets 17 and an outgoing one gets 16.
     * A null item returns -1, the value of AdapterView.ITEM_VIEW_TYPE_IGNORE, so ListView does not
     * recycle that row's view.
     */
    @Override
    public int getItemViewType(int position) {
        DecoratedFeed feed = getItem(position);
        if (feed == null) {
            return -1;
        }
        int nSelf = 0;
        if (feed.getFeedType() == 16) {
            nSelf = 0;
        } else if (!feed.isMyself()) {
            nSelf = 1;
        }
        return feed.getFeedType() * 2 + nSelf;
    }

    /**
     * Space for 24 feed types on two sides. Feed types must stay within 0..23 so that feedType * 2
     * + 1 stays below 48.
     */
    @Override
    public int getViewTypeCount() {
        return 24 * 2;
    }

    /**
     * Reads back the holder, bubble container and top drawable that newView stored, tags the
     * commonly shared clickable views with the current feed so click handlers can find it, and
     * runs the timestamp and annotate-icon binders. It then dispatches on feed type to the
     * matching binder and finally shapes the bubble: a nine-patch chosen by the row's place in its
     * message group and tinted with its side's color, plus corner radii on the top drawable. The
     * switch must cover the same feed types as newView's, because each binder relies on the views
     * its own layout supplied.
     */
    @Override
    protected void bindView(View view, Context context, int position) {
        ViewHolder holder = (ViewHolder) view.getTag(R.id.tag_key_2);
        View contentLayout = (View) view.getTag(R.id.tag_key_1);
        GradientDrawable dTop = (GradientDrawable) view.getTag(R.id.tag_key_3);
        DecoratedFeed feed = getItem(position);
        // A null item leaves the recycled row exactly as it was.
        if (feed == null) {
            return;
        }
        // These tags are refreshed on every bind because the view may have been recycled from
        // another feed; a stale tag would send clicks to the wrong item.
        if (holder.pic != null) {
            holder.pic.setTag(feed);
        }
        if (holder.ivPlay != null) {
            holder.ivPlay.setTag(feed);
        }
        if (holder.layoutInfoHolder != null) {
            holder.layoutInfoHolder.setTag(feed);
        }
        if (holder.favorite != null) {
            holder.favorite.setTag(feed);
        }
        if (holder.cancelButton != null) {
            holder.cancelButton.setTag(feed);
        }

        if (holder.text != null) {
            holder.text.setTag(feed);
        }
        bindTimestamp(holder, position, context, feed.getOriginalFeed());

        bindAnnotateIcon(holder, feed);

        // view types match the layouts inflated in newView()
        switch (feed.getFeedType()) {
        case 9:
            bindMeetFeed(holder, feed, context);
            break;
        case 7:
            bindWebLinkFeed(holder, feed, context);
            break;
        case 5:
            bindVideoFeed(holder, feed, context);
            break;
        case 2:
            bindCommentFeed(holder, feed, context);
            break;
        case 1:
            bindTalkFeed(holder, feed);
            break;
        // System info rows of types 3, 20, 21 and 23 share one status binder and one layout with
        // no bubble.
        case 3:
        case 20:
        case 21:
        case 23:
            bindStatusInfo(holder, feed, context);
            break;
        case 8:
        case 12:
            bindPicFeed(holder, feed, context);
            break;
        case 0:
            bindAudioFeed(holder, feed);
            break;
        case 4:
            bindFileFeed(holder, feed);
            break;
        case 19:
            bindInfoFeed(holder, feed);
            break;
        case 10:
            bindEmailFeed(holder, feed, context);
            break;
        case 11:
            bindTodo(holder, feed, context);
            break;
        case 14:
            bindBinderHeader(holder, feed);
            break;
        case 15:
            if (holder.ivPlay != null) {
                holder.ivPlay.setTag(feed);
            }
            bindAudioCommentFeed(holder, feed, context);
            break;
        case 6:
            bindFileNameFeed(holder, feed, context);
            break;
        case 18:
            bindInfoText(holder, feed, context);
            break;
        case 17:
            setFeedPin2(holder, feed, context);
            break;
        case 22:
            bindSignFeed(holder, feed);
            break;
        }

        // getDimension returns pixels as a float, which is what GradientDrawable corner radii
        // expect.
        float radius = mContext.getResources().getDimension(R.dimen.chat_bubble_radius);

        // 0 means no tint. Only the outgoing side can end up at 0, when mOutgoingBubbleColor is 0;
        // the incoming side always falls back to a resource color.
        int backgroundColor = 0;
        // Rows without a bubble container skip all bubble drawing: the status rows, the binder
        // header, the unread line, the spinner row and the pin row.
        if (contentLayout != null) {
            int res;

            // Own rows use the to-side nine-patches, other members' rows the from-side ones.
            // isGroupStart and isGroupEnd are asked again in each condition, so the chosen piece
            // always reflects the current flags and actors.
            if (feed.isMyself()) {
                backgroundColor = mOutgoingBubbleColor;

                // A row that starts a group but does not end it gets the top piece. Middle rows
                // get the middle piece, and the last row of a multi-row group gets the bottom
                // piece. A single-row group is both start and end, falls through to the else
                // branch and also gets the top piece.
                if (isGroupStart(position) && !isGroupEnd(position)) {
                    res = R.drawable.chat_bubble_to_top;
                } else if (!isGroupStart(position) && !isGroupEnd(position)) {
                    res = R.drawable.chat_bubble_to_middle;
                } else if (!isGroupStart(position) && isGroupEnd(position)) {
                    res = R.drawable.chat_bubble_to_bottom;
                } else {
                    res = R.drawable.chat_bubble_to_top;
                }
            } else {
                // A nonzero incoming color from the chat config wins; otherwise the plain resource
                // color is used so incoming bubbles are always tinted.
                if (mIncomingBubbleColor != 0) {
                    backgroundColor = mIncomingBubbleColor;
                } else {
                    backgroundColor = mContext.getResources()
                            .getColor(R.color.chat_msg_from_bg);
                }

                if (isGroupStart(position) && !isGroupEnd(position)) {
                    res = R.drawable.chat_bubble_from_top;
                } else if (!isGroupStart(position) && !isGroupEnd(position)) {
                    res = R.drawable.chat_bubble_from_middle;
                } else if (!isGroupStart(position) && isGroupEnd(position)) {
                    res = R.drawable.chat_bubble_from_bottom;
                } else {
                    res = R.drawable.chat_bubble_from_top;
                }
            }

            // Each bind decodes a fresh bitmap and builds a new NinePatchDrawable, so no two rows
            // share a drawable and the color filter set on one row cannot tint another.
            NinePatchDrawable ndp = loadNinePatch(res);
            if (backgroundColor != 0) {
                // LightingColorFilter multiplies each channel and then adds. The multiply value
                // has zero RGB, so every pixel's color becomes exactly backgroundColor, while the
                // nine-patch's alpha keeps the bubble outline.
                ndp.setColorFilter(new LightingColorFilter(0xFF000000, backgroundColor));
            }
            contentLayout.setBackgroundDrawable(ndp);
        }

        // GradientDrawable corner radii come in the order top-left, top-right, bottom-right,
        // bottom-left, each as an x,y pair, so {r,r,r,r,0,0,0,0} rounds both top corners and no
        // bottom ones.
        if (dTop != null) {
            float[] radii;

            // Own rows inside or at the end of a group keep only the top-left corner rounded; a
            // group start or single row rounds both top corners.
            if (feed.isMyself()) {
                if (isGroupStart(position) && !isGroupEnd(position)) {
                    radii = new float[] {
                            radius, radius, radius, radius, 0, 0, 0, 0
                    };
                } else if (!isGroupStart(position) && !isGroupEnd(position)) {
                    radii = new float[] {
                            radius, radius, 0, 0, 0, 0, 0, 0
                    };
                } else if (!isGroupStart(position) && isGroupEnd(position)) {
                    radii = new float[] {
                            radius, radius, 0, 0, 0, 0, 0, 0
                    };
                } else {
                    radii = new float[] {
                            radius, radius, radius, radius, 0, 0, 0, 0
                    };
                }
            } else {
                // Incoming rows mirror this: inside or at the end of a group only the top-right
                // corner is rounded.
                if (isGroupStart(position) && !isGroupEnd(position)) {
                    radii = new float[] {
                            radius, radius, radius, radius, 0, 0, 0, 0
                    };
                } else if (!isGroupStart(position) && !isGroupEnd(position)) {
                    radii = new float[] {
                            0, 0, radius, radius, 0, 0, 0, 0
                    };
                } else if (!isGroupStart(position) && isGroupEnd(position)) {
                    radii = new float[] {
                            0, 0, radius, radius, 0, 0, 0, 0
                    };
                } else {
                    radii = new float[] {
                            radius, radius, radius, radius, 0, 0, 0, 0
                    };
                }
            }
            dTop.setCornerRadii(radii);
        }
    }

    /**
     * Builds the drawable from the raw resource bitmap and the nine-patch chunk embedded in it;
     * the empty Rect gives zero padding. The resource has to be a compiled nine-patch so that the
     * decoded bitmap carries a chunk.
     */
    private NinePatchDrawable loadNinePatch(int res) {
        Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), res);
        return new NinePatchDrawable(mContext.getResources(), bitmap, bitmap.getNinePatchChunk(),
                new Rect(), null);
    }

    /**
     * Binds a pinned-item row. It first hides the subtitle, audio, picture and quoted-text
     * sections, then shows only those that fit the pinned content: a comment (audio player or
     * quoted text, plus author and time), a web link (the URL as subtitle) or a created page (name
     * plus thumbnail). Hiding first matters because pin rows are recycled across different pinned
     * content types.
     */
    private void setFeedPin2(ViewHolder holder, DecoratedFeed feed, Context context) {
        if (holder == null || feed == null) {
            Log.e(TAG, "setFeedPin(), holder = " + holder + ", feed = " + feed);
            return;
        }

        BinderFeed feedObject = feed.getOriginalFeed();
        if (feedObject == null) {
            Log.e(TAG, "setFeedPin(), feedObject is null");
            return;
        }

        if (holder.tvAllPinnedItems != null) {
            holder.tvAllPinnedItems.setTag(feed);
        }
        if (holder.pinContainer != null) {
            holder.pinContainer.setTag(feed);
        }

        bindAvatar(holder, feed);
        bindActorName(holder, feed);

        // The content type of the pinned item, as opposed to this feed's own type, selects the
        // branch below.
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

        // For comment pins, a comment with media shows the audio section driven by
        // bindAudioProgress; a text comment shows its text wrapped in double quotes.
        if (pinFeedType == Constants.BinderFeedType.FEED_BOARD_COMMENT) {
            if (holder.tvPinTitle != null) {
                holder.tvPinTitle.setText(R.string.Pinned_a_message);
            }
            BinderComment boardComment = feedObject.getBinderComment();
            if (boardComment != null) {
                if (boardComment.hasMedia()) {
                    if (holder.pinAudioContainer != null) {
                        holder.pinAudioContainer.setVisibility(View.VISIBLE);
                    }
                    bindAudioProgress(holder, feed);
                }
                else {
                    if (holder.tvPinContent != null) {
                        holder.tvPinContent.setVisibility(View.VISIBLE);
                        holder.tvPinContent
                                .setText(String.format("\"%s\"", boardComment.getText()));
                    }
                }

                // A missing author name becomes an empty string, so the subtitle never shows the
                // word null.
                BinderMember actor = boardComment.getCommenter();
                String actorName = UserNameUtil.getActorFullName(actor);
                if (actorName == null) {
                    actorName = "";
                }

                // Formats the comment's update time with date and time, in 12- or 24-hour form as
                // AndroidUtils.getSystemHourFormat decides. The subtitle then joins author and
                // time with the katakana middle dot U+30FB.
                String updateTime = DateUtils.formatDateTime(getContext(),
                        boardComment.getUpdatedTime(), DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_SHOW_TIME | AndroidUtils
                                .getSystemHourFormat(getContext()));
                if (holder.tvPinSubtitle != null) {
                    holder.tvPinSubtitle.setVisibility(View.VISIBLE);
                    holder.tvPinSubtitle
                            .setText(String.format("%s\u30FB%s", actorName, updateTime));
                }
            }
        } else if (BinderFeedUtil.isWebURLFeedWithFeedObject(feedObject)) {
            if (holder.tvPinTitle != null) {
                holder.tvPinTitle.setText(R.string.Pinned_a_link);
            }
            if (holder.tvPinSubtitle != null) {
                holder.tvPinSubtitle.setVisibility(View.VISIBLE);
                holder.tvPinSubtitle
                        .setText(BinderFeedUtil.getWebPageURLWithFeedObject(feedObject));
            }
        } else if (pinFeedType == Constants.BinderFeedType.FEED_PAGES_CREATE) {
            if (holder.tvPinTitle != null) {
                holder.tvPinTitle.setText(R.string.Pinned_a_file);
            }
            BinderPage page = feedObject.getFirstPage();
            final BinderResource resource = feedObject.getResource();
            final String name;
            // The resource name is preferred; the first page's name is used only when the resource
            // or its name is missing or empty.
            if (resource != null) {
                name = resource.getName();
            } else {
                name = null;
            }
            if (holder.tvPinSubtitle != null) {
                holder.tvPinSubtitle.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(name)) {
                    holder.tvPinSubtitle.setText(name);
                } else if (page != null) {
                    holder.tvPinSubtitle.setText(page.getName());
                }
            }

            // The picture section appears only when there is a first page. Without a stored
            // thumbnail path it shows a whiteboard placeholder drawable; with one, MXImageLoader
            // loads the thumbnail.
            if (page != null) {
                if (holder.pinPicContainer != null) {
                    holder.pinPicContainer.setVisibility(View.VISIBLE);
                }
                String picPath = page.getThumbnailPath();
                if (TextUtils.isEmpty(picPath)) {
                    if (page != null) {
                        holder.pic.setImageDrawable(BinderPageUtil
                                .createWhiteboardHolder(page));
                    } else {
                        holder.pic.setVisibility(View.GONE);
                    }
                } else {
                    MXImageLoader.loadPageThumbnail(holder.pic, picPath);
                }
            }
        }
    }

    /**
     * Fills the row shown at the top of a binder: title, description, member count and invite
     * link. Conversations and feeds without a binder object hide the row through itemView instead
     * of removing it, so the list still holds a position for it.
     */
    private void bindBinderHeader(ViewHolder holder, DecoratedFeed feed){

        if(holder == null || feed == null){
            Log.e(TAG, "setFeedPin(), holder = " + holder + ", feed = " + feed);
            return;
        }

        // Only the binder object is null-checked; the feed is assumed to have an original feed.
        BinderObject binder = feed.getOriginalFeed().getBinderObject();

        // conversations have no binder header
        if(binder == null || binder.isConversation()){
            if(holder.itemView != null){
                holder.itemView.setVisibility(View.GONE);
            }
            return;
        }

        if(holder.itemView != null){
            holder.itemView.setVisibility(View.VISIBLE);
        }

        if(holder.tvBinderTopic != null){
            holder.tvBinderTopic.setText(BinderUtil.getDisplayTitle(feed.getOriginalFeed()));
        }

        // An empty description falls back to the text the data provider builds for the feed
        // through describeFeed.
        String description = feed.getOriginalFeed().getBinderObject().getDescription();
        if (holder.tvDescription != null) {
            holder.tvDescription.setText(TextUtils.isEmpty(description) ? describeFeed(feed) : description);
        }

        // getQuantityString picks the plural form from the member count and also fills the count
        // in, so 1 and 5 can use different wording.
        if(holder.tvMembersCount != null){
            holder.tvMembersCount.setText(mContext.getResources().getQuantityString(R.plurals.members,
                    binder.getMemberCount(), binder.getMemberCount()));
        }

        // The label is "+ " followed by the Invite string in upper case.
        if(holder.tvAddMembers != null){
            holder.tvAddMembers.setText("+ " + mContext.getString(R.string.Invite).toUpperCase());
        }

        // With the invite-for-all flag on, the invite link follows the binder's write permission.
        if (holder.tvAddMembers != null) {
            if (Flaggr.getInstance().isEnabled(R.bool.enable_invite_members_for_all)) {
                // anyone with write access can invite members
                holder.tvAddMembers.setVisibility(binder.canWrite() ? View.VISIBLE : View.GONE);
            } else {
                holder.tvAddMembers
                        .setVisibility(binder != null && binder.isConversation()
                                ? View.VISIBLE
                                : View.GONE);
            }
        }
    }

    /**
     * Delegates to the data provider. A null feed yields null, which TextView.setText shows as
     * empty.
     */
    private String describeFeed(DecoratedFeed feed) {
        if (feed == null) {
            return null;
        }
        return mDataProvider.getBinderDescription(feed.getOriginalFeed());
    }

    /**
     * Binds a to-do activity row. It tags the container and the activity counter with the feed and
     * dispatches on the raw feed type (600 to 610) to a helper that writes the action line and
     * subtitle. It then sets the parts all to-do rows share: the to-do name, struck through with a
     * finished checkbox when completed, the action text color by side, the activity badge, the
     * avatar and the actor line. A feed without a to-do object leaves the row unbound.
     */
    private void bindTodo(ViewHolder holder, DecoratedFeed feed, Context context) {
        if (feed == null || holder == null) {
            return;
        }

        BinderTodo todo = feed.getOriginalFeed().getTodo();
        if (todo == null) {
            return;
        }

        if (holder.todoContainer != null) {
            holder.todoContainer.setTag(feed);
        }

        if (holder.todoActivities != null) {
            holder.todoActivities.setTag(feed);
        }

        // Hidden up front; only bindTodoComment shows it again for a non-empty comment, so a
        // recycled row does not keep an indicator from an earlier comment.
        if (holder.commentIndicator != null) {
            holder.commentIndicator.setVisibility(View.GONE);
        }

        // The switch uses the original feed's type, not the decorated type 11 that chose this
        // binder. Types without a case still get the shared parts below.
        int feedType = feed.getOriginalFeed().getType();
        switch (feedType) {
        case 600:
            bindTodoAdded(holder, feed, context);
            break;
        case 602:
            bindTodoUpdated(holder, feed, context);
            break;
        case 604:
            bindTodoAssignee(holder, feed, todo, context);
            break;
        case 603:
            bindTodoDeleted(holder, feed, context);
            break;
        case 610:
            bindTodoDueAction(holder, feed, context);
            break;
        case 607:
            bindTodoDueDate(holder, feed, todo, context);
            break;
        case 606:
            bindTodoAttachment(holder, feed, context);
            break;
        case 609:
            bindTodoReopened(holder, feed, context);
            break;
        case 608:
            bindTodoCompleted(holder, feed, context);
            break;
        case 605:
            bindTodoComment(holder, feed, context);
            break;
        }

        // Both views come from the same to-do layouts, so the title and checkbox are bound
        // together.
        if (holder.todoTitle != null && holder.todoCheckbox != null) {
            holder.todoTitle.setText(todo.getName());
            // Only the strike-through bit of the existing paint flags is toggled, so other flags
            // such as anti-aliasing survive. Clearing it matters because the row may have shown a
            // completed to-do before.
            holder.todoTitle.getPaint().setFlags(todo.isCompleted() ? holder.todoTitle.getPaint()
                    .getFlags() | Paint.STRIKE_THRU_TEXT_FLAG : holder.todoTitle.getPaint()
                    .getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            if (todo.isCompleted()) {
                holder.todoCheckbox.setImageResource(R.drawable.feed_todo_checkbox_finished);
            } else {
                holder.todoCheckbox.setImageResource(R.drawable.feed_todo_checkbox);
            }
        }

        // Own rows use the branding foreground color for the action text, other members' rows the
        // normal chat text color.
        if (feed.isMyself()) {
            if (holder.todoActionContent != null) {
                holder.todoActionContent.setTextColor(OrgBranding.getInstance()
                        .getBrandingForegroundColor());
            }
        } else {
            if (holder.todoActionContent != null) {
                holder.todoActionContent.setTextColor(mContext.getResources().getColor(
                        R.color.chat_text_color));
            }
        }

        if (holder.todoActivities != null && mNotification != null) {
            int activitiesCount = todo.getActivityCount();
            if (activitiesCount > 1) {
                holder.todoActivities.setText(String.format("%s", activitiesCount));
            }
            holder.todoActivities.setVisibility(activitiesCount > 1
                    && !isTodoAddedOrDeleted(feedType) ? View.VISIBLE : View.GONE);
        }

        bindAvatar(holder, feed);
        bindActorName(holder, feed);
    }

    /**
     * True for the to-do create and delete feed types, whose rows never show the activity badge.
     */
    private boolean isTodoAddedOrDeleted(int feedType) {
        return feedType == Constants.BinderFeedType.FEED_TODO_DELETE || feedType == Constants.BinderFeedType.FEED_TODO_CREATE;
    }

    /**
     * The action line is the to-do name inserted into the _is_due format, or empty when the to-do
     * is missing. The subtitle credits the actor through the _updated_ format. Both are written
     * only when the layout has the action view.
     */
    private void bindTodoDueAction(ViewHolder holder, DecoratedFeed feed, Context context) {
        if (holder.todoActionContent != null) {
            holder.todoActionContent.setVisibility(View.VISIBLE);
            holder.todoActionContent.showSpacer(false);
            BinderTodo todo = feed.getOriginalFeed().getTodo();
            String content = "";
            if (todo != null) {
                content = context.getString(R.string._is_due, feed.getOriginalFeed().getTodo().getName());
            }
            holder.todoActionContent.setAction(content);
            if (holder.subtext != null) {
                holder.subtext.setVisibility(View.VISIBLE);
                String actorName = BinderFeedUtil.getActorFullName(feed.getOriginalFeed());
                String title = context.getString(R.string._updated_, actorName);
                holder.subtext.setText(title);
            }
        }
    }

    /**
     * Shows the reopened text, with the actor in the subtitle through the _updated_ format; the
     * checkbox and strike-through are reset by bindTodo from the to-do's completed state.
     */
    private void bindTodoReopened(ViewHolder holder, DecoratedFeed feed, Context context) {
        if (holder.todoActionContent != null) {
            holder.todoActionContent.setVisibility(View.VISIBLE);
            holder.todoActionContent.showSpacer(false);
            holder.todoActionContent.setAction(R.string.Reopened);
            if (holder.subtext != null) {
                holder.subtext.setVisibility(View.VISIBLE);
                String actorName = BinderFeedUtil.getActorFullName(feed.getOriginalFeed());
                String title = context.getString(R.string._updated_, actorName);
                holder.subtext.setText(title);
            }
        }
    }

    /**
     * Same structure as the reopen helper with the completed text; bindTodo then draws the
     * finished checkbox and strike-through.
     */
    private void bindTodoCompleted(ViewHolder holder, DecoratedFeed feed, Context context) {
        if (holder.todoActionContent != null) {
            holder.todoActionContent.setVisibility(View.VISIBLE);
            holder.todoActionContent.showSpacer(false);
            holder.todoActionContent.setAction(R.string.Completed_a_to_do);
            if (holder.subtext != null) {
                holder.subtext.setVisibility(View.VISIBLE);
                String actorName = BinderFeedUtil.getActorFullName(feed.getOriginalFeed());
                String title = context.getString(R.string._updated_, actorName);
                holder.subtext.setText(title);
            }
        }
    }

    /**
     * The subtitle naming who added the to-do appears only on other members' rows; own rows hide
     * it. Unlike most sibling helpers, the subtitle is set even when the layout has no action
     * view.
     */
    private void bindTodoAdded(ViewHolder holder, DecoratedFeed feed, Context context) {
        if (holder.todoActionContent != null) {
            holder.todoActionContent.setVisibility(View.VISIBLE);
            holder.todoActionContent.showSpacer(false);
            holder.todoActionContent.setAction(R.string.Added_a_todo);
        }
        if (holder.subtext != null) {
            if (feed.isMyself()) {
                holder.subtext.setVisibility(View.GONE);
            } else {
                holder.subtext.setVisibility(View.VISIBLE);
                String actorName = BinderFeedUtil.getActorFullName(feed.getOriginalFeed());
                String title = context.getString(R.string._added, actorName);
                holder.subtext.setText(title);
            }
        }
    }

    /**
     * Writes the delete text; the subtitle uses the same _updated_ format as the update helpers.
     */
    private void bindTodoDeleted(ViewHolder holder, DecoratedFeed feed, Context context) {
        if (holder.todoActionContent != null) {
            holder.todoActionContent.setVisibility(View.VISIBLE);
            holder.todoActionContent.showSpacer(false);
            holder.todoActionContent.setAction(R.string.Deleted_a_todo);
            if (holder.subtext != null) {
                holder.subtext.setVisibility(View.VISIBLE);
                String actorName = BinderFeedUtil.getActorFullName(feed.getOriginalFeed());
                String title = context.getString(R.string._updated_, actorName);
                holder.subtext.setText(title);
            }
        }
    }

    /**
     * Shows the comment text and the comment indicator only for a non-empty comment. The subtitle
     * uses the _commented_ format and is set even when the action view is absent.
     */
    private void bindTodoComment(ViewHolder holder, DecoratedFeed feed, Context context) {
        if (holder.todoActionContent != null) {
            holder.todoActionContent.setVisibility(View.VISIBLE);
            holder.todoActionContent.showSpacer(false);
            BinderComment todoComment = feed.getOriginalFeed().getTodoComment();
            if (todoComment != null) {
                String comment = todoComment.getText();
                if (!TextUtils.isEmpty(comment)) {
                    holder.todoActionContent.setComment(comment);
                    if (holder.commentIndicator != null) {
                        holder.commentIndicator.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        if (holder.subtext != null) {
            holder.subtext.setVisibility(View.VISIBLE);
            String actorName = BinderFeedUtil.getActorFullName(feed.getOriginalFeed());
            String title = context.getString(R.string._commented_, actorName);
            holder.subtext.setText(title);
        }
    }

    private void bindTodoDueDate(ViewHolder holder, DecoratedFeed feed, BinderTodo todo,
            Context context) {
        if (holder.todoActionContent != null) {
            holder.todoActionContent.setVisibility(View.VISIBLE);
            // A due date of 0 means no date is set and produces the removed text; any other value
            // is formatted by AndroidUtils.formatDueDate into the Due_on_ format.
            if (todo.getDueDate() == 0) {
                holder.todoActionContent.setAction(getContext().getString(
                        R.string.due_date_was_removed));
            } else {
                holder.todoActionContent.setAction(getContext().getString(
                        R.string.Due_on_,
                        AndroidUtils.formatDueDate(getContext(), todo.getDueDate())));
            }
        }
    }

    /**
     * Chooses added or deleted wording from the feed's isTodoAttachmentDeleted flag.
     */
    private void bindTodoAttachment(ViewHolder holder, DecoratedFeed feed, Context context) {
        if (holder.todoActionContent != null) {
            holder.todoActionContent.setVisibility(View.VISIBLE);
            holder.todoActionContent.showSpacer(false);
            if (feed.getOriginalFeed().isTodoAttachmentDeleted()) {
                holder.todoActionContent.setAction(R.string.Deleted_an_attachment);
            } else {
                holder.todoActionContent.setAction(R.string.Added_an_attachment);
            }
            if (holder.subtext != null) {
                holder.subtext.setVisibility(View.VISIBLE);
                String actorName = BinderFeedUtil.getActorFullName(feed.getOriginalFeed());
                String title = context.getString(R.string._updated_, actorName);
                holder.subtext.setText(title);
            }
        }
    }

    private void bindTodoUpdated(ViewHolder holder, DecoratedFeed feed, Context context) {
        if (holder.todoActionContent != null) {
            holder.todoActionContent.setVisibility(View.VISIBLE);
            holder.todoActionContent.showSpacer(false);
            holder.todoActionContent.setAction(R.string.Updated_a_todo);
            if (holder.subtext != null) {
                holder.subtext.setVisibility(View.VISIBLE);
                String actorName = BinderFeedUtil.getActorFullName(feed.getOriginalFeed());
                String title = context.getString(R.string._updated_, actorName);
                holder.subtext.setText(title);
            }
        }
    }

    /**
     * An affected user with a non-empty name produces "Assigned to" plus the name; a missing user
     * or an empty name produces the removed-assignee text.
     */
    private void bindTodoAssignee(ViewHolder holder, DecoratedFeed feed, BinderTodo todo, Context context) {
        if(holder.todoActionContent != null) {
            holder.todoActionContent.setVisibility(View.VISIBLE);
            holder.todoActionContent.showSpacer(false);
            BinderMember user = feed.getOriginalFeed().getEffectedUser();
            if (user != null) {
                String userName = UserNameUtil.getActorFullName(user);
                if (TextUtils.isEmpty(userName)) {
                    holder.todoActionContent.setAction(context
                            .getString(R.string.Removed_the_assignee));
                } else {
                    holder.todoActionContent.setAction(context.getString(R.string.Assigned_to_,
                            userName));
                }
            } else {
                holder.todoActionContent
                        .setAction(context.getString(R.string.Removed_the_assignee));
            }

            if (holder.subtext != null) {
                holder.subtext.setVisibility(View.VISIBLE);
                String actorName = BinderFeedUtil.getActorFullName(feed.getOriginalFeed());
                String title = context.getString(R.string._updated_, actorName);
                holder.subtext.setText(title);
            }
        }
    }

    /**
     * Shows the sender name (or the sender's email when the name is empty), the email subject, the
     * page picture and the avatar. It then rebuilds the attachment list: cleared when there are
     * none, otherwise replaced by one row per resource.
     */
    private void bindEmailFeed(ViewHolder holder, DecoratedFeed feed, Context context) {
        if (feed == null || holder == null) {
            return;
        }
        if (holder.actorName != null) {
            String name = feed.getOriginalFeed().getSenderName();
            if (TextUtils.isEmpty(name)) {
                name = feed.getOriginalFeed().getSenderEmail();
            }
            holder.actorName.setText(name);
        }
        if (holder.text != null) {
            holder.text.setText(feed.getOriginalFeed().getEmailSubject());
        }

        bindPicture(holder, feed);
        bindAvatar(holder, feed);

        // The container is always cleared or refilled, so a recycled email row never keeps
        // attachment rows from another email.
        List<BinderResource> resList = feed.getOriginalFeed().getEmailAttachments();
        if (resList == null || resList.isEmpty()) {
            clearAttachments(holder);
        } else {
            bindEmailAttachments(feed, holder);
        }

        bindPinFavoriteState(holder, feed);
    }

    /**
     * Resets the action button, topic, time line and play icon to hidden, then for each meet feed
     * type (800 to 806) sets the headline and decides whether to offer a join or play button and a
     * time line. The meet topic, when present, is always shown as subtext. Since every optional
     * view starts hidden, each branch only has to turn on what it needs.
     */
    private void bindMeetFeed(ViewHolder holder, DecoratedFeed feed, Context context) {
        if (feed != null) {
            bindAvatar(holder, feed);
            if (holder.actionButton != null) {
                holder.actionButton.setVisibility(View.GONE);
            }
            if (holder.subtext != null) {
                holder.subtext.setVisibility(View.GONE);
            }
            if (holder.meetScheduledTime != null) {
                holder.meetScheduledTime.setVisibility(View.GONE);
            }
            if (holder.ivPlay != null) {
                holder.ivPlay.setVisibility(View.GONE);
            }
            bindActorName(holder, feed);

            // Without an original feed only the hidden defaults, avatar, actor line and pin state
            // are applied.
            BinderFeed originalFeed = feed.getOriginalFeed();
            String actorName = "";
            if (originalFeed != null) {
                boolean bSmallTopicVisible = true;
                boolean bScheduledTimeVisible = false;
                boolean bMeetActive = false;


                int type = originalFeed.getType();

                // For a started-meet feed, last meet status 20 counts as running. A running meet
                // hides the time line, and Join Now is offered unless LiveMeetManager already
                // reports this feed's meet key as its current meet id; a meet that is not running
                // shows its start time instead.
                if (type == 802) {
                    if (holder.text != null) {
                        holder.text.setText(ApplicationDelegate.getString(R.string.Started_a_Meet));
                    }
                    boolean isStarted = originalFeed.getLastMeetStatus() == 20;
                    bScheduledTimeVisible = !isStarted;
                    bMeetActive = isStarted;

                    if (holder.actionButton != null) {
                        holder.actionButton.setTag(feed);
                        holder.actionButton.setText(R.string.Join_Now);

                        if (isStarted && !TextUtils.equals(LiveMeetManager.getInst().getMeetId(), originalFeed.getMeetKey())) {
                            holder.actionButton.setVisibility(View.VISIBLE);
                        } else {
                            holder.actionButton.setVisibility(View.GONE);
                        }
                    }
                } else if (type == 803) {
                    if (holder.text != null) {
                        holder.text.setText(ApplicationDelegate.getString(R.string.Ended_Meet));
                    }
                    bScheduledTimeVisible = true;
                } else if (type == 800) {
                    if (holder.text != null) {
                        holder.text.setText(ApplicationDelegate.getString(R.string.Scheduled_a_Meet));
                    }
                    bScheduledTimeVisible = true;
                    bMeetActive = !originalFeed.isMeetDeleted();
                } else if (type == 804) {
                    if (holder.text != null) {
                        holder.text.setText(R.string.Meet_recording_is_ready);
                    }

                    if (holder.actionButton != null) {
                        holder.actionButton.setVisibility(View.VISIBLE);
                        holder.actionButton.setTag(feed);
                        holder.actionButton.setText(mContext.getString(R.string.Play).toUpperCase());
                    }

                    if (holder.ivPlay != null) {
                        holder.ivPlay.setVisibility(View.VISIBLE);
                    }
                } else if (type == 805) {
                    if (holder.text != null) {
                        holder.text.setText(ApplicationDelegate.getString(R.string.Removed_Meet));
                    }
                } else if (type == 806) {
                    bScheduledTimeVisible = false;
                    bMeetActive = !originalFeed.isMeetDeleted();
                    if (holder.text != null) {
                        holder.text.setText(ApplicationDelegate.getString(R.string.Renamed_Meet, actorName));
                    }
                } else if (type == 801) {
                    bScheduledTimeVisible = true;
                    bMeetActive = !originalFeed.isMeetDeleted();
                    if (holder.text != null) {
                        holder.text.setText(ApplicationDelegate.getString(R.string.Rescheduled_Meet));
                    }
                }

                if (bSmallTopicVisible) {
                    String topic = originalFeed.getMeetTopic();
                    if (!TextUtils.isEmpty(topic)) {
                        if (holder.subtext != null) {
                            holder.subtext.setVisibility(View.VISIBLE);
                            holder.subtext.setText(topic);
                        }
                    }
                }

                if (bScheduledTimeVisible && holder.meetScheduledTime != null) {
                    holder.meetScheduledTime.setVisibility(View.VISIBLE);

                    // Started and ended meets use actual start and end times, taken from the meet
                    // object when present and from the feed otherwise. A started meet shows only
                    // the start; an ended one shows "start - duration". For example, a meet that
                    // ran from 10:00 to 10:45 gives an end minus start of 2,700,000 ms, which
                    // DurationUtils formats.
                    if (type == 802 || type == 803) {
                        String strStartTime;
                        long lStartTime;
                        long lEndTime;

                        UserBinder meet = originalFeed.getMeet();
                        if (meet != null) {
                            strStartTime = DateUtils.formatDateTime(getContext(),
                                    originalFeed.getMeet().getMeetStartTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                                            | DateUtils.FORMAT_SHOW_TIME
                                            | AndroidUtils.getSystemHourFormat(getContext()));
                            lStartTime = originalFeed.getMeet().getMeetStartTime();
                            lEndTime = originalFeed.getMeet().getMeetEndTime();
                        } else {
                            strStartTime = DateUtils.formatDateTime(getContext(),
                                    originalFeed.getMeetStartedTime(), DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_SHOW_YEAR
                                            | DateUtils.FORMAT_SHOW_TIME
                                            | AndroidUtils.getSystemHourFormat(getContext()));
                            lStartTime = originalFeed.getMeetStartedTime();
                            lEndTime = originalFeed.getMeetEndedTime();
                        }
                        if (type == 802) {
                            holder.meetScheduledTime.setText(strStartTime);
                        } else {
                            long duration = lEndTime - lStartTime;
                            holder.meetScheduledTime.setText(String.format("%s - %s", strStartTime, DurationUtils.format(getContext(), duration)));
                        }
                    } else {
                        // All other types use the scheduled window, from the meet object when
                        // present and from the feed otherwise, and always show "start - duration".
                        String strStartTime;
                        long lStartTime;
                        long lEndTime;

                        UserBinder meet = originalFeed.getMeet();
                        if (meet != null) {
                            strStartTime = DateUtils.formatDateTime(getContext(),
                                    originalFeed.getMeet().getScheduledStartTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                                            | DateUtils.FORMAT_SHOW_TIME
                                            | AndroidUtils.getSystemHourFormat(getContext()));
                            lStartTime = originalFeed.getMeet().getScheduledStartTime();
                            lEndTime = originalFeed.getMeet().getScheduledEndTime();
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
                        holder.meetScheduledTime.setText(String.format("%s - %s", strStartTime, DurationUtils.format(getContext(), duration)));
                    }
                }
            }

            bindPinFavoriteState(holder, feed);
        }
    }

    /**
     * Shows the page URL (empty when there is none), the comment count and the permission-gated
     * action buttons. It tags the annotate, comment, share and extra buttons so onClick can find
     * the feed.
     */
    private void bindWebLinkFeed(ViewHolder holder, DecoratedFeed feed, Context context) {
        if (feed == null || holder == null) {
            return;
        }
        bindAvatar(holder, feed);

        bindActorName(holder, feed);

        if (holder.text != null) {
            holder.text.setTag(feed);
            BinderFeed originalFeed = feed.getOriginalFeed();
            String url = BinderFeedUtil.getWebPageURLWithFeedObject(originalFeed);

            holder.text.setText(TextUtils.isEmpty(url) ? "" : url);
        }

        bindCommentCount(holder, feed);
        bindActionButtons(holder, feed.getOriginalFeed());

        if (holder.annotate != null) {
            holder.annotate.setTag(feed);
        }

        if (holder.comment != null) {
            holder.comment.setTag(feed);
        }

        if (holder.share != null) {
            holder.share.setTag(feed);
        }

        if (holder.extraButton != null) {
            holder.extraButton.setTag(feed);
        }

        bindPinFavoriteState(holder, feed);
    }

    /**
     * Binds annotation rows (type 6): page picture, avatar, file name, actor line and pin state. A
     * missing name writes an empty string, so a recycled row does not keep an old name.
     */
    private void bindFileNameFeed(ViewHolder holder, DecoratedFeed feed, Context context) {
        bindPicture(holder, feed);
        bindAvatar(holder, feed);

        if (holder.text != null) {
            holder.text.setTag(feed);
            String fileName = feed.getOriginalFeed().getFileName();
            if (!TextUtils.isEmpty(fileName)) {
                holder.text.setText(fileName);
            } else {
                holder.text.setText("");
            }
        }

        bindActorName(holder, feed);

        bindPinFavoriteState(holder, feed);
    }

    /**
     * Binds video rows: thumbnail and title, a play button hidden during upload, a note button, a
     * sending spinner until the first page is on the server, and cancel and upload progress while
     * the file uploads.
     */
    private void bindVideoFeed(ViewHolder holder, DecoratedFeed feed, Context context) {
        bindActorName(holder, feed);

        bindPicture(holder, feed);
        bindPageTitle(holder, feed, context);
        bindAvatar(holder, feed);

        // This runs after bindPicture, whose loadPagePicture hides the play button, so the value
        // set here is the final one.
        if (holder.playButton != null) {
            holder.playButton.setVisibility(feed.isFileUploading() ? View.GONE : View.VISIBLE);
            holder.playButton.setTag(feed);
        }

        // The play or stop image follows an AudioFeedState stored in the feed's general tag. Any
        // other tag value leaves the image the row last had.
        Object tag = feed.getTag();
        if (tag instanceof AudioFeedState) {
            AudioFeedState audioState = (AudioFeedState) tag;
            if (holder.playButton != null) {
                if (audioState == AudioFeedState.PLAYING) {
                    holder.playButton.setImageResource(R.drawable.stop_button);
                } else {
                    holder.playButton.setImageResource(R.drawable.play_button);
                }
            }
        }

        if (holder.annotate != null) {
            holder.annotate.setVisibility(View.GONE);
        }

        // The note button is hidden for note pages and whenever clips are forced invisible, which
        // is checked last so it wins.
        if (holder.note != null) {
            holder.note.setTag(feed);
            BinderPage page = feed.getOriginalFeed().getFirstPage();
            holder.note.setVisibility(page != null && page.getType() == Constants.BinderPageType.PAGE_TYPE_NOTE ? View.GONE
                    : View.VISIBLE);
            if (MXUICustomizer.isClipForceInvisible()) {
                holder.note.setVisibility(View.GONE);
            }
        }

        // A first page that is already on the server means sending is finished. Until then the
        // spinner shows and the play button stays disabled.
        if (holder.pbSending != null) {
            boolean isShowSending = true;
            BinderPage page = feed.getOriginalFeed().getFirstPage();
            if (page != null && page.isServerPage()) {
                isShowSending = false;
            }
            holder.pbSending.setVisibility(isShowSending ? View.VISIBLE : View.GONE);

            if (holder.playButton != null) {
                holder.playButton.setEnabled(!isShowSending);
            }
        }

        // Cancel and upload progress both follow isFileUploading, so they appear and disappear
        // together; progress is the feed's total progress truncated to int.
        if (holder.cancelButton != null) {
            holder.cancelButton.setVisibility(feed.isFileUploading() ? View.VISIBLE : View.GONE);
        }
        if (holder.pbUploading != null) {
            holder.pbUploading.setVisibility(feed.isFileUploading() ? View.VISIBLE : View.GONE);
            holder.pbUploading.setProgress((int) feed.getOriginalFeed().getTotalProgress());
        }

        bindPinFavoriteState(holder, feed);

        bindCommentCount(holder, feed);
    }

    /**
     * Writes the small line above a message. For another member's first message in a group it
     * reads "Name - time"; otherwise it is just the time. With a chat config, a nonzero actor-name
     * color is applied to exactly the name's characters (index 0 to the name's length), and a
     * nonzero system-message color recolors the whole line.
     */
    private void bindActorName(ViewHolder holder, DecoratedFeed feed) {
        if (holder.actorName != null) {
            holder.actorName.setVisibility(View.VISIBLE);

            BinderFeed originalFeed = feed.getOriginalFeed();
            String actorName = BinderFeedUtil.getActorFullName(originalFeed);
            long time = originalFeed.getTimestamp();
            String text;
            boolean showActorName = false;
            // The position comes from looking the feed up in the adapter, so grouping is judged at
            // the feed's current index.
            if (!feed.isMyself() && isGroupStart(getPosition(feed))) {
                showActorName = true;
                text = actorName + " - " + DateFormatUtil.formatOnlyTime(time);
            } else {
                text = DateFormatUtil.formatOnlyTime(time);
            }
            SpannableStringBuilder spannable = new SpannableStringBuilder(text);
            // Without a chat config the line keeps the layout's colors, and the name has no
            // separate color.
            if (mChatConfig != null) {
                if (showActorName && mChatConfig.getChatActorNameTextColor() != 0) {
                    ForegroundColorSpan span = new ForegroundColorSpan(
                            mChatConfig.getChatActorNameTextColor());
                    spannable.setSpan(span, 0, actorName.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                if (mChatConfig.getSystemMessageTextColor() != 0) {
                    holder.actorName.setTextColor(mChatConfig.getSystemMessageTextColor());
                }
            }

            holder.actorName.setText(spannable);
        }
    }

    /**
     * Binds file rows. A rename feed shows the renamed-a-file title, a generic file icon and the
     * comma-joined names of all renamed files; any other file feed shows its upload state and file
     * name. Both paths then set the actor line, replace the icon with the first page's thumbnail
     * when one exists, and bind avatar and pin state.
     */
    private void bindFileFeed(ViewHolder holder, DecoratedFeed feed) {
        BinderFeed objectFeed = feed.getOriginalFeed();
        // The rename branch hides cancel, upload progress and the extra button explicitly, because
        // the same layout is reused for uploading files.
        if (objectFeed.getType() == Constants.BinderFeedType.FEED_PAGES_RENAME) {
            holder.title.setText(mContext.getString(R.string.Renamed_a_file));
            holder.title.setVisibility(View.VISIBLE);

            if (holder.cancelButton != null) {
                holder.cancelButton.setVisibility(View.GONE);
            }
            if (holder.pbUploading != null) {
                holder.pbUploading.setVisibility(View.GONE);
            }
            if (holder.extraButton != null) {
                holder.extraButton.setVisibility(View.GONE);
            }
            if (holder.pic != null) {
                holder.pic.setImageResource(R.drawable.chat_file_unknown);
                holder.pic.setVisibility(View.VISIBLE);
            }
            if (holder.text != null) {
                holder.text.setVisibility(View.VISIBLE);
            }

            if (holder.text != null) {
                holder.text.setTag(feed);
                List<BinderFile> files = feed.getOriginalFeed().getFiles();
                List<String> names = new ArrayList<String>();

                if (files != null && !files.isEmpty()) {
                    for (BinderFile file : files) {
                        names.add(file.getName());
                    }
                }

                // For example, files a.pdf and b.doc give "a.pdf, b.doc"; no files give an empty
                // string.
                holder.text.setText(StringUtils.join(names, ", "));
            }
        } else {
            holder.title.setVisibility(View.GONE);

            // Used only for feeds already on the server; local feeds are treated as still
            // uploading whatever this flag says.
            boolean isProgressDone = feed.isProgressDone();
            if (holder.pbUploading != null) {
                // A feed not yet on the server is still uploading. Cancel and progress are shown
                // and the name is hidden, and progress is updated only for page-create sub types
                // 2, 3 and 4; sub type 4 also shows the name again.
                if (!objectFeed.isServerFeed()) {
                    if (holder.cancelButton != null) {
                        holder.cancelButton.setVisibility(View.VISIBLE);
                    }
                    holder.pbUploading.setVisibility(View.VISIBLE);
                    if (holder.pic != null) {
                        holder.pic.setImageResource(R.drawable.chat_file_upload);
                    }
                    if (holder.text != null) {
                        holder.text.setVisibility(View.GONE);
                    }

                    if (holder.extraButton != null) {
                        holder.extraButton.setVisibility(View.GONE);

                        if (holder.pbSending != null) {
                            holder.pbSending.setVisibility(View.VISIBLE);
                        }
                    }

                    int subType = BinderFeedUtil.getFeedPageCreateSubType(objectFeed);
                    if (subType == 4) {
                        if (holder.text != null) {
                            holder.text.setVisibility(View.VISIBLE);
                        }
                        holder.pbUploading.setProgress((int) objectFeed.getTotalProgress());
                    } else if (subType == 5) {
                        // no progress update for this sub type
                    } else if (subType == 2 || subType == 3) {
                        holder.pbUploading.setProgress((int) objectFeed.getTotalProgress());
                    }
                } else {
                    if (holder.pic != null) {
                        // On server feeds, isProgressDone switches between two states. While not
                        // done, the upload icon, progress bars and cancel show; once done, the
                        // generic file icon and the extra button show instead.
                        holder.pic.setImageResource(isProgressDone ? R.drawable.chat_file_unknown
                                : R.drawable.chat_file_upload);
                    }
                    if (holder.text != null) {
                        holder.text.setVisibility(View.VISIBLE);
                    }

                    if (holder.extraButton != null) {
                        holder.extraButton.setVisibility(isProgressDone ? View.VISIBLE : View.GONE);
                    }
                    holder.pbUploading.setVisibility(!isProgressDone ? View.VISIBLE : View.GONE);
                    holder.pbUploading.setProgress((int) objectFeed.getTotalProgress());
                    if(holder.pbSending != null){
                        holder.pbSending.setVisibility(!isProgressDone ? View.VISIBLE : View.GONE);
                    }
                    if (holder.cancelButton != null) {
                        holder.cancelButton.setVisibility(isProgressDone ? View.GONE
                                : View.VISIBLE);
                    }
                }
            }

            if (holder.extraButton != null) {
                holder.extraButton.setTag(feed);
            }

            if (holder.text != null) {
                holder.text.setTag(feed);
                final BinderResource boardResource = objectFeed.getResource();
                String fileName = null;
                if (boardResource != null) {
                    fileName = boardResource.getName();
                }
                // The resource name wins; the feed's own file name is the fallback.
                if (TextUtils.isEmpty(fileName)) {
                    fileName = feed.getOriginalFeed().getFileName();
                }
                holder.text.setText(fileName);
            }
        }

        bindActorName(holder, feed);

        // When a first page exists, its thumbnail in picSmall replaces the file icon. The two
        // views are always toggled together, so exactly one shows.
        if (holder.picSmall != null && holder.pic != null) {
            BinderPage page = objectFeed.getFirstPage();
            if (page != null) {
                holder.picSmall.setVisibility(View.VISIBLE);
                holder.pic.setVisibility(View.GONE);
                MXImageLoader.loadPageThumbnail(holder.picSmall, page.getThumbnailPath());
            } else {
                holder.picSmall.setVisibility(View.GONE);
                holder.pic.setVisibility(View.VISIBLE);
            }
        }

        bindAvatar(holder, feed);
        bindPinFavoriteState(holder, feed);
    }

    /**
     * Binds picture and web-page rows (types 8 and 12): sending spinner until progress is done,
     * cancel and upload progress while uploading, the picture through loadPagePicture with GIF
     * loading allowed, title, avatar, comment count, page-type badge and pin state.
     */
    private void bindPicFeed(ViewHolder holder, DecoratedFeed feed, Context context) {
        BinderFeed originalFeed = feed.getOriginalFeed();
        boolean isProgressDone = feed.isProgressDone();
        if (holder.pbSending != null) {
            holder.pbSending.setVisibility(isProgressDone ? View.GONE : View.VISIBLE);
        }

        if (holder.cancelButton != null) {
            holder.cancelButton.setVisibility(feed.isFileUploading() ? View.VISIBLE : View.GONE);
        }

        if(holder.pbUploading != null){
            holder.pbUploading.setVisibility(feed.isFileUploading() ? View.VISIBLE : View.GONE);
            holder.pbUploading.setProgress((int)originalFeed.getTotalProgress());
        }

        // The true flag lets GIF pages load their original animated resource instead of a static
        // thumbnail.
        loadPagePicture(holder, feed, true);

        bindActorName(holder, feed);
        bindPageTitle(holder, feed, context);

        bindAvatar(holder, feed);

        bindCommentCount(holder, feed);
        bindPageIndicator(holder, feed.getOriginalFeed());
        bindPinFavoriteState(holder, feed);
    }

    /**
     * Shows a small badge for whiteboard or web pages when shouldShowPageIndicator allows it. Any
     * other page type, a missing first page or a disallowed feed type hides it.
     */
    private void bindPageIndicator(ViewHolder holder, BinderFeed feed) {
        if (holder.pageIndicator == null || feed == null) {
            return;
        }

        if (shouldShowPageIndicator(feed)) {
            holder.pageIndicator.setVisibility(View.VISIBLE);

            BinderPage cpage = feed.getFirstPage();
            if (cpage == null) {
                holder.pageIndicator.setVisibility(View.GONE);
            } else {
                int boardPageType = cpage.getType();
                if (boardPageType == Constants.BinderPageType.PAGE_TYPE_WHITEBOARD) {
                    holder.pageIndicator.setImageResource(R.drawable.whiteboard_indicator);
                } else if (boardPageType == Constants.BinderPageType.PAGE_TYPE_WEB) {
                    holder.pageIndicator.setImageResource(R.drawable.note_indicator);
                } else {
                    holder.pageIndicator.setVisibility(View.GONE);
                }
            }
        } else {
            holder.pageIndicator.setVisibility(View.GONE);
        }
    }

    // Whether the feed may show a page type indicator.
    private boolean shouldShowPageIndicator(BinderFeed feedObject) {
        if (feedObject == null) {
            return false;
        }
        final int feedType = feedObject.getType();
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
        case 200:
            int subType = BinderFeedUtil.getFeedPageCreateSubType(feedObject);
            if (5 != subType && 6 != subType) {
                return true;
            }
            return false;
        default:
            return true;
        }
    }

    /**
     * Shows the page comment count when it is positive; otherwise the text is cleared and the view
     * hidden. For example, 0 hides the badge and 3 shows "3".
     */
    private void bindCommentCount(ViewHolder holder, DecoratedFeed feed) {
        if (holder.commentNumber != null) {
            int count = feed.getOriginalFeed().getPageCommentCount();
            if (count > 0) {
                holder.commentNumber.setText(String.valueOf(feed.getOriginalFeed()
                        .getPageCommentCount()));
                holder.commentNumber.setVisibility(View.VISIBLE);
            } else {
                holder.commentNumber.setText("");
                holder.commentNumber.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Chooses the text for a page row. URL pages show their web URL; other pages show the feed's
     * file name, or the Whiteboard label for an unnamed whiteboard page.
     */
    private void bindPageTitle(ViewHolder holder, DecoratedFeed feed, Context context) {
        if (holder.text == null) {
            return;
        }
        if (feed != null && feed.getOriginalFeed() != null) {
            BinderFeed originalFeed = feed.getOriginalFeed();
            BinderPage page = originalFeed.getFirstPage();
            if (page != null && page.getType() == Constants.BinderPageType.PAGE_TYPE_URL) {
                if (holder.text != null) {
                    String url = BinderFeedUtil.getWebPageURLWithFeedObject(originalFeed);
                    holder.text.setText(url);
                }
            } else {
                String fileName = feed.getOriginalFeed().getFileName();
                if (!TextUtils.isEmpty(fileName)) {
                    holder.text.setText(fileName);
                } else {
                    BinderPage firstPage = feed.getOriginalFeed().getFirstPage();
                    if (firstPage != null && firstPage.getType() == Constants.BinderPageType.PAGE_TYPE_WHITEBOARD) {
                        holder.text.setText(mContext.getString(R.string.Whiteboard));
                    }
                }
            }

        }
    }

    /**
     * Binds system lines. The data provider supplies the text. Statuses 10, 20 and 30 render as
     * "info - time"; any other status puts the actor's name in front, as "actor info - time". The
     * time is the feed's created time formatted by DateFormatUtil.formatOnlyTime.
     */
    private void bindStatusInfo(ViewHolder holder, DecoratedFeed feed, Context context) {
        BinderFeed originalFeed = feed.getOriginalFeed();
        String info = mDataProvider.getFeedContentText(originalFeed);

        // A nonzero system-message color from the config recolors the line; otherwise the layout's
        // color stays.
        if (holder.text != null && mChatConfig != null) {
            if (mChatConfig.getSystemMessageTextColor() != 0) {
                holder.text.setTextColor(mChatConfig.getSystemMessageTextColor());
            }
        }

        String time;
        int status = originalFeed.getStatus();
        switch (status) {
        case 10:
        case 20:
        case 30:
            time = DateFormatUtil.formatOnlyTime(originalFeed.getCreatedTime());
            if (holder.text != null) {
                holder.text.setText(String.format("%s - %s", info, time));
            }
            break;
        default:
            time = DateFormatUtil.formatOnlyTime(originalFeed.getCreatedTime());
            String actorName = BinderFeedUtil.getActorName(originalFeed);
            if (holder.text != null) {
                holder.text.setText(String.format("%s %s - %s", actorName, info, time));
            }
        }
    }

    /**
     * Binds type-18 info rows inside a bubble. The provider's text is the body, and the actor line
     * carries only the time except on another member's group start.
     */
    private void bindInfoText(ViewHolder holder, DecoratedFeed feed, Context context) {
        BinderFeed originalFeed = feed.getOriginalFeed();
        String info = mDataProvider.getFeedContentText(originalFeed);
        if (holder.text != null) {
            holder.text.setText(info);
        }

        // time
        bindActorName(holder, feed);
        bindAvatar(holder, feed);
        // pin and favorite state
        bindPinFavoriteState(holder, feed);
    }

    /**
     * Binds audio comments on pages. The title area is hidden for a deleted comment; then the play
     * icon, duration label and progress bar follow the feed's AudioFeedState. The layout must
     * supply the attachment container, play icon, duration label and progress bar, because these
     * are used without null checks.
     */
    private void bindAudioCommentFeed(ViewHolder holder, DecoratedFeed feed, Context context) {
        BinderComment boardComment = feed.getOriginalFeed().getPageComment();
        if (boardComment == null) {
            return;
        }

        if(boardComment.isDeleted()) {
            holder.attachmentContainer.setVisibility(View.GONE);
        }
        else {
            holder.attachmentContainer.setVisibility(View.VISIBLE);
            bindPageTitle(holder, feed, context);
        }

        // A missing state counts as NORMAL, so a freshly loaded feed shows the idle player.
        AudioFeedState audioState;
        if (feed.getAudioState() == null) {
            audioState = AudioFeedState.NORMAL;
        } else {
            audioState = feed.getAudioState();
        }

        long mediaLength = boardComment.getMediaDuration();
        if (holder.pbSending != null) {
            holder.pbSending.setVisibility(audioState == AudioFeedState.DOWNLOAD ? View.VISIBLE
                    : View.GONE);
        }

        if (audioState == AudioFeedState.NORMAL) {
            holder.ivPlay.setImageResource(R.drawable.chat_play);
            String audioLength = DateFormatUtils.format(mediaLength, M_SS);
            holder.tvMediaLen.setText(audioLength);
            ViewGroup.LayoutParams layoutParams = holder.pbAudioProgress.getLayoutParams();
            // Only the idle state resizes the bar, using the wide formula; other states keep the
            // width from the previous bind.
            layoutParams.width = getAudioBubbleWidthWide(mediaLength);
            holder.pbAudioProgress.setLayoutParams(layoutParams);
            holder.pbAudioProgress.setProgress(0);
            holder.pbAudioProgress.setTag(feed);
        } else if (audioState == AudioFeedState.DOWNLOAD) {
            holder.ivPlay.setImageResource(R.drawable.chat_play);
            String audioLength = DateFormatUtils.format(mediaLength, M_SS);
            holder.tvMediaLen.setText(audioLength);
            holder.pbAudioProgress.setProgress(0);
            holder.pbAudioProgress.setTag(feed);
        } else if (audioState == AudioFeedState.PLAYING) {
            holder.ivPlay.setImageResource(R.drawable.chat_stop);
            holder.pbAudioProgress.setTag(feed);

            if (mNotification != null) {
                mNotification.onProgressbarUpdate(holder.pbAudioProgress, holder.tvMediaLen, false);
            }
        } else if (audioState == AudioFeedState.RECORDING) {
            holder.ivPlay.setImageResource(R.drawable.chat_recording);
            holder.pbAudioProgress.setTag(feed);

            if (mNotification != null) {
                mNotification.onProgressbarUpdate(holder.pbAudioProgress, holder.tvMediaLen, false);
            }
        } else {
            // Any other state clears the icon and shows "0".
            holder.ivPlay.setImageResource(0);
            holder.tvMediaLen.setText("0");
            holder.pbAudioProgress.setProgress(0);
        }

        bindCommentCount(holder, feed);
        bindActorName(holder, feed);
        bindPicture(holder, feed);
        bindAvatar(holder, feed);

        bindPinFavoriteState(holder, feed);
    }

    /**
     * Binds page comment rows. For a deleted comment, the ViewSwitcher shows its second child, the
     * comment text is cleared, the small text reads the actor's name followed by
     * deleted-a-comment, and a small thumbnail is shown. Otherwise the first child shows the
     * comment text, title and page picture. The note button then requires write access, a page
     * that is not a note or video page, and clips not being forced invisible.
     */
    private void bindCommentFeed(ViewHolder holder, DecoratedFeed feed, Context context) {
        BinderComment boardComment = feed.getOriginalFeed().getPageComment();

        String comment = null;
        if (boardComment != null) {
            comment = boardComment.getText();
        } else {
            comment = "";
        }

        // The cast assumes every comment layout uses a ViewSwitcher as layout_info_container.
        if(boardComment != null && boardComment.isDeleted()){
            if(holder.layoutInfoHolder != null){
                ((ViewSwitcher)holder.layoutInfoHolder).setDisplayedChild(1);
            }
            if(holder.extraInfo1 != null){
                holder.extraInfo1.setText("");
            }
            if(holder.textSmall != null){
                String nameplus = BinderFeedUtil.getActorFullName(feed.getOriginalFeed());
                String title = nameplus + " " + context.getString(R.string.deleted_a_comment);
                holder.textSmall.setText(title);
            }

            bindSmallPicture(holder, feed);
        }
        else {
            if(holder.layoutInfoHolder != null){
                ((ViewSwitcher)holder.layoutInfoHolder).setDisplayedChild(0);
            }
            if (holder.extraInfo1 != null) {
                holder.extraInfo1.setText(comment);
            }
            bindPageTitle(holder, feed, context);
            loadPagePicture(holder, feed, true);
        }

        // The count, actor line, avatar, page badge and pin state are bound for deleted and live
        // comments alike.
        bindCommentCount(holder, feed);
        bindActorName(holder, feed);
        bindAvatar(holder, feed);
        bindPageIndicator(holder, feed.getOriginalFeed());
        bindPinFavoriteState(holder, feed);

        if (holder.note != null) {
            holder.note.setTag(feed);

            BinderPage page = feed.getOriginalFeed().getFirstPage();
            // A missing first page counts as eligible for the note button.
            boolean isShow = page == null
                    || !(page.getType() == Constants.BinderPageType.PAGE_TYPE_NOTE || page.getType() == Constants.BinderPageType.PAGE_TYPE_VIDEO);
            holder.note.setVisibility(mDataProvider.canWrite() && isShow ? View.VISIBLE : View.GONE);
            if (MXUICustomizer.isClipForceInvisible()) {
                holder.note.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds audio message rows; bindReadStatus adds the read icon on the user's own messages in
     * one-to-one conversations.
     */
    private void bindAudioFeed(ViewHolder holder, DecoratedFeed feed) {
        bindAvatar(holder, feed);
        bindAudioProgress(holder, feed);
        bindPinFavoriteState(holder, feed);
        bindActorName(holder, feed);
        bindReadStatus(holder, feed);
    }

    /**
     * Shared by audio message rows and pinned audio. The duration comes from the feed's binder
     * comment (0 without one), and the feed's AudioFeedState, NORMAL when unset, decides the icon,
     * the label, the bar and the spinners.
     */
    private void bindAudioProgress(ViewHolder holder, DecoratedFeed feed) {
        long mediaLength = 0;
        BinderComment comment = feed.getOriginalFeed().getBinderComment();
        if (comment != null) {
            mediaLength = comment.getMediaDuration();
        }
        BinderFeed originalFeed = feed.getOriginalFeed();
        AudioFeedState audioState;
        if (feed.getAudioState() == null) {
            audioState = AudioFeedState.NORMAL;
        } else {
            audioState = feed.getAudioState();
        }

        // The idle state hides the slide-up hint, shows the duration, sizes the bar with
        // getAudioBubbleWidth, resets progress, and shows the sending spinner only for feeds not
        // yet on the server.
        if (audioState == AudioFeedState.NORMAL) {
            if (holder.slideUpTip != null) {
                holder.slideUpTip.setVisibility(View.GONE);
            }
            holder.ivPlay.setImageResource(R.drawable.chat_play);

            String audioLength = DateFormatUtils.format(mediaLength, M_SS);
            holder.subtext.setText(audioLength);
            ViewGroup.LayoutParams layoutParams = holder.pbAudioProgress.getLayoutParams();
            layoutParams.width = getAudioBubbleWidth(mediaLength);
            holder.pbAudioProgress.setLayoutParams(layoutParams);
            holder.pbAudioProgress.setProgress(0);
            holder.pbAudioProgress.setTag(feed);
            if (holder.pbSending != null) {
                holder.pbSending.setVisibility(originalFeed.isServerFeed() ? View.GONE : View.VISIBLE);
            }
        } else if (audioState == AudioFeedState.DOWNLOAD) {
            holder.ivPlay.setImageResource(R.drawable.chat_play);
            if (holder.pbSending != null) {
                holder.pbSending.setVisibility(View.VISIBLE);
            }
            String audioLength = DateFormatUtils.format(mediaLength, M_SS);
            holder.subtext.setText(audioLength);
            holder.pbAudioProgress.setProgress(0);
            holder.pbAudioProgress.setTag(feed);
        } else if (audioState == AudioFeedState.PLAYING) {
            holder.ivPlay.setImageResource(R.drawable.chat_stop);
            if (holder.pbSending != null) {
                holder.pbSending.setVisibility(View.GONE);
            }
            holder.pbAudioProgress.setTag(feed);

            if (mNotification != null) {
                mNotification.onProgressbarUpdate(holder.pbAudioProgress, holder.subtext, false);
            }
        } else if (audioState == AudioFeedState.RECORDING) {
            if (holder.slideUpTip != null) {
                holder.slideUpTip.setVisibility(View.VISIBLE);
            }
            holder.ivPlay.setImageResource(R.drawable.chat_recording);
            if (holder.pbSending != null) {
                holder.pbSending.setVisibility(View.GONE);
            }
            holder.pbAudioProgress.setTag(feed);

            if (mNotification != null) {
                mNotification.onProgressbarUpdate(holder.pbAudioProgress, holder.subtext, false);
            }
        } else {
            // Any other state clears the icon, shows "0" and hides the spinner.
            holder.ivPlay.setImageResource(0);
            holder.subtext.setText("0");
            holder.pbAudioProgress.setProgress(0);
            if (holder.pbSending != null) {
                holder.pbSending.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The pin and favorite markers follow the original feed's flags on every bind, so recycled
     * rows never keep stale markers.
     */
    private void bindPinFavoriteState(ViewHolder holder, DecoratedFeed feed) {
        if (feed == null) {
            return;
        }

        if (holder.pin != null) {
            holder.pin.setVisibility(feed.getOriginalFeed().isPinned() ? View.VISIBLE : View.GONE);
        }
        if (holder.favorite != null) {
            holder.favorite
                    .setVisibility(feed.getOriginalFeed().isFavorite() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Binds text messages. Rich text wins over plain text; a null plain text leaves the view
     * unchanged, and a missing comment clears it. The feed tag set here is what the rich view's
     * listener reads for button taps and long presses.
     */
    private void bindTalkFeed(ViewHolder holder, DecoratedFeed feed) {
        if (holder.flexibleRichTextView == null) {
            return;
        }
        BinderComment comment = feed.getOriginalFeed().getBinderComment();
        if (comment != null) {
            if (!TextUtils.isEmpty(comment.getRichText())) {
                // use rich text content
                holder.flexibleRichTextView.setText(comment.getRichText());
            } else {
                // use original text content
                String originalText = comment.getText();
                if (originalText != null) {
                    holder.flexibleRichTextView.setText(originalText);
                }
            }
        } else {
            holder.flexibleRichTextView.setText("");
        }
        holder.flexibleRichTextView.setTag(feed);

        bindAvatar(holder, feed);
        bindActorName(holder, feed);
        bindReadStatus(holder, feed);
        // The sending spinner stays until the feed is on the server.
        if (holder.pbSending != null) {
            holder.pbSending.setVisibility(feed.getOriginalFeed().isServerFeed() ? View.GONE
                    : View.VISIBLE);
        }
        bindPinFavoriteState(holder, feed);
        // The edited tag appears only on the user's own edited messages.
        if (holder.editTag != null) {
            if (feed.isMyself() && feed.getOriginalFeed().isBinderCommentEdited()) {
                holder.editTag.setVisibility(View.VISIBLE);
            } else {
                holder.editTag.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds type-19 call rows, which show only avatar, time line and pin state; their text comes
     * from the layout.
     */
    private void bindInfoFeed(ViewHolder holder, DecoratedFeed feed) {
        feed.getOriginalFeed();
        // avatar
        bindAvatar(holder, feed);
        // time
        bindActorName(holder, feed);
        // pin and favorite state
        bindPinFavoriteState(holder, feed);
    }

    /**
     * Binds signature rows. The text for type 1200 depends on the signature file's status: 20, 30
     * (split by whether the actor signed their own document), 40, or 0 when the signee has
     * completed. Types 1201 and 1202 give the delete and rename text, and anything else leaves it
     * empty. The file name from SignUtils goes below.
     */
    private void bindSignFeed(ViewHolder holder, DecoratedFeed feed) {
        BinderFeed feedObject = feed.getOriginalFeed();
        String actionDescription = "";

        SignatureFile file = feedObject.getSignatureFile();
        String fileName = SignUtils.getSignatureFileName(feedObject);

        switch (feedObject.getType()) {
        case 1200:
            // The status switch runs only for type 1200, so the signature file must be present for
            // that type.
            switch (file.getSignStatus()) {
            case 20:
                actionDescription = ApplicationDelegate.getString(R.string.Created_a_document_to_sign);
                break;
            case 30:
                if (feedObject.isSelfSigned()) {
                    actionDescription = ApplicationDelegate.getString(R.string.Created_and_signed_a_document);
                } else {
                    actionDescription = ApplicationDelegate.getString(R.string.Signature_completed);
                }
                break;
            case 40:
                actionDescription = ApplicationDelegate.getString(R.string.Declined_to_sign_a_document);
                break;
            // Status 0 writes text only when the signee has completed; otherwise the title is
            // empty.
            case 0:
                BinderSignee signee = feedObject.getSignee();
                if (signee.isCompleted()) {
                    actionDescription = ApplicationDelegate.getString(R.string.Signed_a_document);
                }
                break;
            }
            break;
        case 1201:
            actionDescription = ApplicationDelegate.getString(R.string.Deleted_a_document);
            break;
        case 1202:
            actionDescription = ApplicationDelegate.getString(R.string.Renamed_a_document);
            break;
        }

        // Trims and upper-cases the first letter; for example, "declined" becomes "Declined".
        // Empty text is left as is, because substring(0, 1) would throw on it.
        actionDescription = actionDescription.trim();
        if (!actionDescription.isEmpty()) {
            actionDescription = actionDescription.substring(0, 1).toUpperCase()
                    + actionDescription.substring(1);
        }
        holder.title.setText(actionDescription);
        holder.text.setText(fileName);

        bindAvatar(holder, feed);
        bindActorName(holder, feed);
        bindPinFavoriteState(holder, feed);
    }

    /**
     * The user's own rows never show an avatar. Other members' rows load the actor's picture, show
     * a presence dot, and make the avatar visible only on the last row of a message group.
     */
    private void bindAvatar(ViewHolder holder, DecoratedFeed feed) {
        if (holder.avatar == null) {
            return;
        }
        if (feed.isMyself()) {
            holder.avatar.setVisibility(View.GONE);
            return;
        }

        holder.avatar.setTag(feed);
        holder.avatar.getAvatarView().setBackgroundResource(R.drawable.avatar_view_background);

        BinderFeed originalFeed = feed.getOriginalFeed();
        BinderMember user = originalFeed.getActor();
        if (user != null) {
            // The key "objectId/feedId/picture sequence" is stored under glide_tag_id before
            // loading, so a new picture sequence produces a new key for the same feed.
            String key = String.format("%s/%s/%s", feed.getOriginalFeed().getObjectId(), feed.getOriginalFeed().getId(), user.getPicture2xSequence());
            holder.avatar.setTag(R.id.glide_tag_id, key);
            MXImageLoader.loadBinderMemberAvatar(feed, holder.avatar);
        } else {
            holder.avatar.setAvatarPicture("", UserNameUtil.getInitials(null));
        }
        // The presence dot needs both the user to be online and the feature config to allow it.
        if (user != null) {
            holder.avatar.showPresence(user.isOnline() && MXUIFeatureConfig.hasOnLineIndicator());
        }

        // Only the last row of a group shows the avatar, so a run of messages from one member
        // shows it once.
        holder.avatar.setVisibility(isGroupEnd(getPosition(feed)) ? View.VISIBLE : View.GONE);
    }

    /**
     * Small thumbnail for deleted-comment rows. Without a path it shows a whiteboard placeholder,
     * or hides the view when there is no page at all.
     */
    private void bindSmallPicture(ViewHolder holder, DecoratedFeed feed) {
        BinderPage page = feed.getOriginalFeed().getFirstPage();
        String picPath = null;
        if (page != null) {
            picPath = page.getThumbnailPath();
        }

        holder.picSmall.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(picPath)) {
            if (page != null) {
                holder.picSmall.setImageDrawable(BinderPageUtil.createWhiteboardHolder(page));
            } else {
                holder.picSmall.setVisibility(View.GONE);
            }
        } else {
            MXImageLoader.loadPageThumbnail(holder.picSmall, picPath);
        }
    }

    private void bindPicture(ViewHolder holder, DecoratedFeed feed) {
        loadPagePicture(holder, feed, false);
    }

    /**
     * Sets the main picture for page-based rows; it is hidden when there is no first page. With
     * showOriginalRes, GIF pages load their original animated resource. Other pages load through
     * Glide with a PageThumbKey signature, so cached images are keyed per page thumbnail, centered
     * inside the view over a whiteboard placeholder with a cross-fade. Action buttons are then
     * gated by permission and tagged with the feed.
     */
    private void loadPagePicture(ViewHolder holder, DecoratedFeed feed, boolean showOriginalRes) {
        BinderFeed originalFeed = feed.getOriginalFeed();
        BinderPage page = originalFeed.getFirstPage();
        // Hidden first so a recycled row does not keep a play button from an earlier GIF; the GIF
        // branch turns it back on when needed.
        if (holder.playButton != null) {
            holder.playButton.setVisibility(View.GONE);
        }

        if (page == null) {
            holder.pic.setVisibility(View.GONE);
        } else {
            holder.pic.setVisibility(View.VISIBLE);

            // Always try to load GIF resource at first.
            if (showOriginalRes && page.isGif()) {
                // The play button replaces the animation only when all of these hold: no Wi-Fi,
                // the original image is not stored locally, and the original resource exceeds 2 *
                // 1024 * 1024 = 2,097,152 bytes. The page and the image view ride on the button as
                // tags, and onClick uses them to load the GIF on demand.
                if (!AndroidUtils.isWifiConnected() && !page.existOriginalImage()
                        && null != page.getOriginalResource()
                        && page.getOriginalResource().getContentLength() > 2 * 1024 * 1024) {
                    // show a play button instead if the GIF is too large.
                    if (holder.playButton != null) {
                        holder.playButton.setVisibility(View.VISIBLE);
                        holder.playButton.setTag(R.id.tag_key_1, page);
                        holder.playButton.setTag(R.id.tag_key_2, holder.pic);
                    }
                } else {
                    // reset the visibility when display the gif resource.
                    if (holder.playButton != null) {
                        holder.playButton.setVisibility(View.GONE);
                    }
                    BinderPageUtil.showOriginalResource(page, holder.pic);
                }
            } else {
                final Drawable placeholder = BinderPageUtil.createWhiteboardHolder(page);
                // The request uses the application context, so it is tied to the application's
                // lifecycle rather than an activity's.
                RequestBuilder<Drawable> builder = Glide.with(ApplicationDelegate.getContext())
                    .asDrawable()
                    .load(page);
                // the disk cache options built here are not applied to the request
                RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE);
                builder.apply(RequestOptions.signatureOf(PageThumbKey.obtain(page)).centerInside().placeholder(placeholder))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.pic);
            }
        }
        bindActionButtons(holder, originalFeed);

        if (holder.annotate != null) {
            holder.annotate.setTag(feed);
        }
        if (holder.comment != null) {
            holder.comment.setTag(feed);
        }
        if (holder.share != null) {
            holder.share.setTag(feed);
        }
        if (holder.extraButton != null) {
            holder.extraButton.setTag(feed);
        }
        if (holder.note != null) {
            holder.note.setTag(feed);
        }
    }

    /**
     * The annotate button follows the provider's per-feed annotate permission; the comment and
     * note buttons follow its general write permission.
     */
    private void bindActionButtons(ViewHolder holder, BinderFeed feed) {
        if (feed == null) {
            return;
        }
        if(holder.annotate != null){
            holder.annotate.setVisibility(mDataProvider.canAnnotate(feed) ? View.VISIBLE : View.GONE);
        }
        if(holder.comment != null){
            holder.comment.setVisibility(mDataProvider.canWrite() ? View.VISIBLE : View.GONE);
        }
        if (holder.note != null) {
            holder.note.setVisibility(mDataProvider.canWrite() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows the full date header when updateTimeStamp flagged this position. Positions at or
     * beyond the flag list's size are skipped entirely, and the view keeps its recycled state.
     */
    private void bindTimestamp(ViewHolder holder, int position, Context context, BinderFeed feed) {
        if (holder.timestamp != null && position < mTimestampVisible.size()) {
            if (mChatConfig != null && mChatConfig.getSystemMessageTextColor() != 0) {
                holder.timestamp.setTextColor(mChatConfig.getSystemMessageTextColor());
            }

            // The date shown is the row's own timestamp, formatted by DateFormatUtil.formatDate.
            if (mTimestampVisible.get(position).booleanValue()) {
                long time = feed.getTimestamp();
                holder.timestamp.setText(DateFormatUtil.formatDate(time));
                holder.timestamp.setVisibility(View.VISIBLE);
            } else {
                holder.timestamp.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies the chat config's incoming or outgoing text color according to the row's side. With
     * no config, or a color of 0, the layout's color stays.
     */
    private void applyTextColor(DecoratedFeed feed, View view) {
        int textColor = 0;
        if (mChatConfig != null) {
            // The two checks exclude each other through isMyself, so at most one color applies.
            if (mChatConfig.getIncomingChatMessageTextColor() != 0 && !feed.isMyself()) {
                textColor = mChatConfig.getIncomingChatMessageTextColor();
            }
            if (mChatConfig.getOutgoingChatMessageTextColor() != 0 && feed.isMyself()) {
                textColor = mChatConfig.getOutgoingChatMessageTextColor();
            }
        }
        if (view != null && textColor != 0) {
            if (view instanceof FlexibleRichTextView) {
                ((FlexibleRichTextView) view).setTextColor(textColor);
            } else if (view instanceof TextView) {
                ((TextView) view).setTextColor(textColor);
            }
        }
    }

    /**
     * Inflates the layout for the feed type and side (the _to layouts for own rows, _from for
     * others), looks up that layout's views into a new ViewHolder, and registers this adapter as
     * their click and long-click listener. Holder, bubble container and top GradientDrawable are
     * stored under tag_key_2, tag_key_1 and tag_key_3 for bindView. A feed type with no case gets
     * an empty RelativeLayout.
     */
    @Override
    protected View newView(Context context, int position, ViewGroup parent, int resource) {
        DecoratedFeed feed = getItem(position);
        ViewHolder holder = new ViewHolder();
        View view;

        View contentLayout = null;
        GradientDrawable dTop = null;

        switch (feed.getFeedType()) {
        case 9:
            if (feed.isMyself()) {
                view = View.inflate(parent.getContext(), R.layout.row_chat_meet_to, null);
            } else {
                view = View.inflate(parent.getContext(), R.layout.row_chat_meet_from, null);
            }

            // These lookups run without null checks, so the meet layouts must contain the
            // container, the action button and the text view whose background is cast below.
            holder.layoutInfoHolder = (ViewGroup) view.findViewById(R.id.layout_info_container);
            holder.layoutInfoHolder.setOnClickListener(this);
            holder.layoutInfoHolder.setOnLongClickListener(this);
            holder.actorName = (TextView) view.findViewById(R.id.tv_actor_name);
            holder.text = (TextView) view.findViewById(R.id.tv_text_info);
            holder.subtext = (TextView) view.findViewById(R.id.tv_sub_info);
            holder.meetScheduledTime = (TextView) view.findViewById(R.id.tv_scheduled_time);
            holder.actionButton = (TextView) view.findViewById(R.id.btn_action);
            // Starts hidden; bindMeetFeed decides per feed whether to show it.
            holder.actionButton.setVisibility(View.GONE);
            holder.actionButton.setOnClickListener(this);
            holder.ivPlay = (ImageView) view.findViewById(R.id.iv_play);

            findAvatarViews(holder, view);
            contentLayout = view.findViewById(R.id.layout_info_container);
            // The top drawable is the text view's background, which must be a GradientDrawable in
            // this layout for the cast to succeed.
            dTop = (GradientDrawable) view.findViewById(R.id.tv_text_info).getBackground();
            break;
        case 7:
            if (feed.isMyself()) {
                view = View.inflate(parent.getContext(), R.layout.row_chat_book_mark_to, null);
            } else {
                view = View.inflate(parent.getContext(), R.layout.row_chat_book_mark_from, null);
            }

            holder.text = (TextView) view.findViewById(R.id.tv_book_mark);
            if (holder.text != null) {
                holder.text.setOnClickListener(this);
                holder.text.setOnLongClickListener(this);
            }

            holder.actorName = (TextView) view.findViewById(R.id.tv_actor_name);
            holder.layoutInfoHolder = (ViewGroup) view.findViewById(R.id.layout_info_container);
            holder.layoutInfoHolder.setOnClickListener(this);
            holder.layoutInfoHolder.setOnLongClickListener(this);
            findAvatarViews(holder, view);
            contentLayout = view.findViewById(R.id.layout_info_container);
            // Own bookmark rows draw links in the branding foreground color so they stay readable
            // on the tinted bubble.
            if (feed.isMyself()) {
                holder.text.setLinkTextColor(OrgBranding.getInstance().getBrandingForegroundColor());
            }
            break;
        case 1:
            if (feed.isMyself()) {
                view = View.inflate(parent.getContext(), R.layout.row_chat_talk_to, null);
            } else {
                view = View.inflate(parent.getContext(), R.layout.row_chat_talk_from, null);
            }
            holder.pbSending = (ProgressBar) view.findViewById(R.id.pb_sending);
            holder.flexibleRichTextView = (FlexibleRichTextView) view
                    .findViewById(R.id.tv_talk_content_flex);
            holder.actorName = (TextView) view.findViewById(R.id.tv_actor_name);
            holder.editTag = (TextView) view.findViewById(R.id.tv_edit_tag);
            // Caps message width so long text wraps inside the bubble.
            holder.flexibleRichTextView.setMaxWidth(mContext.getResources().getDimensionPixelSize(
                    R.dimen.chat_message_max_width));

            findAvatarViews(holder, view);
            // The long-click listener goes on the container; the rich view reports its own long
            // presses through onRootViewLongClick.
            holder.layoutInfoHolder = (ViewGroup) view.findViewById(R.id.layout_talk_content);
            holder.layoutInfoHolder.setOnLongClickListener(this);
            contentLayout = view.findViewById(R.id.layout_talk_content);
            if (feed.isMyself()) {
                // The read-status icon is looked up only for own rows, so bindReadStatus finds it
                // null on incoming rows.
                holder.ivReadStatus = (ImageView) view.findViewById(R.id.iv_read_status);
                holder.flexibleRichTextView.setTextColor(OrgBranding.getInstance()
                        .getBrandingForegroundColor());
                holder.flexibleRichTextView.setLinkTextColor(OrgBranding.getInstance()
                        .getBrandingForegroundColor());
                holder.flexibleRichTextView.setButtonStyle(FlexibleRichTextView.FG_STYLE);
            } else {
                holder.flexibleRichTextView.setTextColor(mContext.getResources().getColor(
                        R.color.chat_text_color));
                holder.flexibleRichTextView.setLinkTextColor(mContext.getResources().getColor(
                        R.color.mxColorPrimary));
                holder.flexibleRichTextView.setButtonStyle(FlexibleRichTextView.NORMAL_STYLE);
            }

            // A tapped image opens its link when it has one; otherwise its image URL opens in a
            // BBCode preview screen. Attachment and quote taps do nothing. Button taps and long
            // presses read the feed from the rich view's tag, which bindTalkFeed refreshes on
            // every bind, so they always report the row's current feed.
            FlexibleRichTextView.OnViewClickListener listener = new FlexibleRichTextView.OnViewClickListener() {
                @Override
                public void onImgClick(ImageView view) {
                    String link = (String) view.getTag(R.id.tag_img_link);
                    if (!TextUtils.isEmpty(link)) {
                        URL url = null;
                        try {
                            url = new URL(link);
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }
                        UIDevice.openURL(mContext, url);
                    } else {
                        // The preview receives the image URL under the key "img_url".
                        String url = (String) view.getTag(R.id.tag_img_url);
                        if (!TextUtils.isEmpty(url)) {
                            Bundle args = new Bundle();
                            args.putString("img_url", url);
                            UIDevice.showAdaptiveUI(ChatListViewAdapter.this.getContext(), MXStackActivity.class,
                                    BBCodePreviewFragment.class, args);
                        }
                    }
                }

                @Override
                public void onAttClick(Attachment att) {
                }

                @Override
                public void onQuoteButtonClick(View v, boolean quoteContent) {
                }

                @Override
                public void onMxButtonClick(View v) {
                    // The listener is created once per inflated view and captures this holder; the
                    // feed itself is read from the tag at tap time.
                    DecoratedFeed feed = (DecoratedFeed) holder.flexibleRichTextView.getTag();
                    if (mNotification != null && feed != null) {
                        mNotification.onItemClick(ChatListViewAdapterNotificationType.MXBUTTON, feed, v, 0);
                    }
                }

                @Override
                public boolean onRootViewLongClick(View v) {
                    DecoratedFeed feed = (DecoratedFeed) holder.flexibleRichTextView.getTag();
                    if (mNotification != null) {
                        mNotification.onItemClick(ChatListViewAdapterNotificationType.CONTAINER_LONG, feed,
                                holder.flexibleRichTextView, null);
                    }
                    return true;
                }
            };

            holder.flexibleRichTextView.setOnClickListener(listener);

            // Config text colors are applied after the branding defaults above so they override
            // them.
            applyTextColor(feed, holder.flexibleRichTextView);
            break;
        case 2:
            if (feed.isMyself()) {
                view = View.inflate(parent.getContext(), R.layout.row_chat_comment_to, null);
            } else {
                view = View.inflate(parent.getContext(), R.layout.row_chat_comment_from, null);
            }

            // Comment rows need the picture, small picture, badge, switcher container and bottom
            // button area used by bindCommentFeed.
            holder.extraInfo1 = (TextView) view.findViewById(R.id.tv_comment);
            holder.pic = (ImageView) view.findViewById(R.id.iv_pic_src);
            holder.picSmall = (ImageView) view.findViewById(R.id.iv_pic_src_small);
            holder.pageIndicator = (ImageView) view.findViewById(R.id.page_indicator);
            holder.layoutInfoHolder = (ViewGroup) view.findViewById(R.id.layout_info_container);
            holder.layoutInfoHolder.setOnClickListener(this);
            holder.layoutInfoHolder.setOnLongClickListener(this);
            holder.attachmentContainer = (LinearLayout) view.findViewById(R.id.layout_bottom_buttons);

            findExtraButton(holder, view);
            findAnnotateButton(holder, view);
            findCommentButton(holder, view);
            findNoteButton(holder, view);

            findTextViews(holder, view);
            findAvatarViews(holder, view);

            applyTextColor(feed, holder.extraInfo1);

            contentLayout = view.findViewById(R.id.layout_info_container);
            break;
        case 5:
            if (feed.isMyself()) {
                view = View.inflate(parent.getContext(), R.layout.row_chat_video_to, null);
            } else {
                view = View.inflate(parent.getContext(), R.layout.row_chat_video_from, null);
            }
            // Video rows get both an upload bar and a sending spinner; bindVideoFeed shows them
            // under different conditions.
            holder.pbUploading = (ProgressBar) view.findViewById(R.id.pb_uploading);
            holder.pbSending = (ProgressBar) view.findViewById(R.id.pb_sending);
            holder.playButton = (ImageView) view.findViewById(R.id.iv_video_play_btn);
            holder.playButton.setOnClickListener(this);
            holder.cancelButton = (ImageView) view.findViewById(R.id.iv_cancel);
            if (holder.cancelButton != null) {
                holder.cancelButton.setOnClickListener(this);
            }
            holder.pic = (ImageView) view.findViewById(R.id.iv_video_src);
            holder.layoutInfoHolder = (ViewGroup) view.findViewById(R.id.layout_info_container);
            holder.layoutInfoHolder.setOnClickListener(this);
            holder.layoutInfoHolder.setOnLongClickListener(this);
            holder.actorName = (TextView) view.findViewById(R.id.tv_actor_name);

            findTextViews(holder, view);
            findExtraButton(holder, view);
            findAnnotateButton(holder, view);
            findCommentButton(holder, view);
            findAvatarViews(holder, view);
            contentLayout = view.findViewById(R.id.layout_info_container);
            break;
        case 8:
            if (feed.isMyself()) {
                view = View.inflate(parent.getContext(), R.layout.row_chat_pic_to, null);
            } else {
                view = View.inflate(parent.getContext(), R.layout.row_chat_pic_from, null);
            }
            holder.pbSending = (ProgressBar) view.findViewById(R.id.pb_sending);
            holder.pbUploading = (ProgressBar) view.findViewById(R.id.pb_uploading);
            holder.pic = (ImageView) view.findViewById(R.id.iv_pic_src);
            // The GIF play button is found only for type 8 rows; type 12 rows leave playButton
            // null.
            holder.playButton = (ImageView) view.findViewById(R.id.iv_gif_play_btn);
            holder.playButton.setOnClickListener(this);
            holder.cancelButton = (ImageView) view.findViewById(R.id.iv_cancel);
            if (holder.cancelButton != null) {
                holder.cancelButton.setOnClickListener(this);
            }
            holder.layoutInfoHolder = (ViewGroup) view.findViewById(R.id.layout_info_container);
            holder.layoutInfoHolder.setOnClickListener(this);
            holder.layoutInfoHolder.setOnLongClickListener(this);
            holder.pageIndicator = (ImageView) view.findViewById(R.id.page_indicator);
            findTextViews(holder, view);
            findExtraButton(holder, view);
            findAnnotateButton(holder, view);
            findCommentButton(holder, view);
            findNoteButton(holder, view);
            findAvatarViews(holder, view);
            contentLayout = view.findViewById(R.id.layout_info_container);
            break;
        // Type 12 reuses the picture layouts but leaves out the GIF play button.
        case 12:
            if (feed.isMyself()) {
                view = View.inflate(parent.getContext(), R.layout.row_chat_pic_to, null);
            } else {
                view = View.inflate(parent.getContext(), R.layout.row_chat_pic_from, null);
            }
            holder.pbSending = (ProgressBar) view.findViewById(R.id.pb_sending);
            holder.pbUploading = (ProgressBar) view.findViewById(R.id.pb_uploading);
            holder.cancelButton = (ImageView) view.findViewById(R.id.iv_cancel);
            if (holder.cancelButton != null) {
                holder.cancelButton.setOnClickListener(this);
            }
            holder.layoutInfoHolder = (ViewGroup) view.findViewById(R.id.layout_info_container);
            holder.layoutInfoHolder.setOnClickListener(this);
            holder.layoutInfoHolder.setOnLongClickListener(this);
            holder.pic = (ImageView) view.findViewById(R.id.iv_pic_src);
            holder.pageIndicator = (ImageView) view.findViewById(R.id.page_indicator);
            findTextViews(holder, view);
            findExtraButton(holder, view);
            findAnnotateButton(holder, view);
            findCommentButton(holder, view);
            findNoteButton(holder, view);
            findAvatarViews(holder, view);
            contentLayout = view.findViewById(R.id.layout_info_container);
            break;
        case 0:
            if (feed.isMyself()) {
                view = View.inflate(parent.getContext(), R.layout.row_chat_audio_to, null);
            } else {
                view = View.inflate(parent.getContext(), R.layout.row_chat_audio_from, null);
            }
            // The slide-up hint is shown only while recording.
            holder.slideUpTip = view.findViewById(R.id.tv_slide_up_to_cancel);
            holder.ivPlay = (ImageView) view.findViewById(R.id.iv_play_btn);
            holder.ivPlay.setOnClickListener(this);
            holder.pbSending = (ProgressBar) view.findViewById(R.id.pb_sending);
            holder.pbAudioProgress = (ProgressBar) view.findViewById(R.id.pb_audio_progressing);
            holder.subtext = (TextView) view.findViewById(R.id.tv_timer_counter);
            holder.actorName = (TextView) view.findViewById(R.id.tv_actor_name);
            // The audio row's bubble container is layout_audio_content rather than the usual info
            // container.
            contentLayout = view.findViewById(R.id.layout_audio_content);
            // Own rows tint the progress drawable with the branding foreground filter to stand out
            // on the tinted bubble.
            if (feed.isMyself()) {
                Drawable progressDrawable = holder.pbAudioProgress.getProgressDrawable();
                if (progressDrawable != null) {
                    progressDrawable.setColorFilter(OrgBranding.getInstance()
                            .getBrandingForegroundColorFilter());
                }
                holder.ivReadStatus = (ImageView) view.findViewById(R.id.iv_read_status);
            }
            findAvatarViews(holder, view);
            break;
        case 4:
            if (feed.isMyself()) {
                view = View.inflate(parent.getContext(), R.layout.row_chat_file_to, null);
            } else {
                view = View.inflate(parent.getContext(), R.layout.row_chat_file_from, null);
            }
            holder.pbUploading = (ProgressBar) view.findViewById(R.id.pb_uploading);
            holder.pbSending = (ProgressBar) view.findViewById(R.id.pb_sending);
            holder.cancelButton = (ImageView) view.findViewById(R.id.iv_cancel);
            if (holder.cancelButton != null) {
                holder.cancelButton.setOnClickListener(this);
            }
            holder.pic = (ImageView) view.findViewById(R.id.iv_file_icon);
            holder.picSmall = (ImageView) view.findViewById(R.id.iv_file_thumb);
            holder.text = (TextView) view.findViewById(R.id.tv_file_name);
            // title holds the rename headline and is hidden for ordinary file rows; its background
            // also provides the top drawable.
            holder.title = (TextView) view.findViewById(R.id.tv_text_info);
            holder.actorName = (TextView) view.findViewById(R.id.tv_actor_name);
            holder.layoutInfoHolder = (ViewGroup) view.findViewById(R.id.layout_info_container);
            holder.layoutInfoHolder.setOnClickListener(this);
            holder.layoutInfoHolder.setOnLongClickListener(this);
            findExtraButton(holder, view);
            findAvatarViews(holder, view);
            contentLayout = view.findViewById(R.id.layout_info_container);
            dTop = (GradientDrawable) view.findViewById(R.id.tv_text_info).getBackground();
            break;
        case 18:
            if (feed.isMyself()) {
                view = View.inflate(parent.getContext(), R.layout.row_chat_info_to, null);
            }
            else {
                view = View.inflate(parent.getContext(), R.layout.row_chat_info_from, null);
            }
            holder.text = (TextView) view.findViewById(R.id.tv_text_info);
            holder.text.setOnClickListener(this);
            holder.actorName = (TextView) view.findViewById(R.id.tv_actor_name);
            findAvatarViews(holder, view);
            applyTextColor(feed, holder.text);
            contentLayout = view.findViewById(R.id.layout_info_container);
            break;
        case 19:
            if (feed.isMyself()) {
                view = View.inflate(parent.getContext(), R.layout.row_uc_call_to, null);
            } else {
                view = View.inflate(parent.getContext(), R.layout.row_uc_call_from, null);
            }
            holder.text = (TextView) view.findViewById(R.id.tv_text_info);
            holder.actorName = (TextView) view.findViewById(R.id.tv_actor_name);
            findAvatarViews(holder, view);
            contentLayout = view.findViewById(R.id.layout_info_container);
            break;
        case 3:
        case 20:
        case 21:
        case 23:
            // Status rows have no bubble, avatar or actor line; only the text and the timestamp
            // view are looked up.
            view = View.inflate(parent.getContext(), R.layout.row_chat_info, null);
            holder.text = (TextView) view.findViewById(R.id.tv_text_info);
            holder.timestamp = (TextView) view.findViewById(R.id.tv_timer_stamp);
            break;
        case 10:
            if (feed.isMyself()) {
                view = View.inflate(parent.getContext(), R.layout.row_chat_email_to, null);
            } else {
                view = View.inflate(parent.getContext(), R.layout.row_chat_email_from, null);
            }
            holder.actorName = (TextView) view.findViewById(R.id.tv_actor_name);
            holder.text = (TextView) view.findViewById(R.id.tv_email);
            holder.pic = (ImageView) view.findViewById(R.id.iv_pic_src);
            holder.layoutInfoHolder = (ViewGroup) view.findViewById(R.id.layout_info_container);
            holder.layoutInfoHolder.setOnClickListener(this);
            holder.layoutInfoHolder.setOnLongClickListener(this);
            holder.attachmentContainer = (LinearLayout) view.findViewById(R.id.layout_attachment_container);
            findAvatarViews(holder, view);
            findExtraButton(holder, view);
            findCommentButton(holder, view);
            findNoteButton(holder, view);
            contentLayout = view.findViewById(R.id.layout_info_container);
            break;
        case 11:
            if (feed.isMyself()) {
                view = View.inflate(parent.getContext(), R.layout.row_chat_todo_to, null);
            } else {
                view = View.inflate(parent.getContext(), R.layout.row_chat_todo_from, null);
            }
            holder.commentIndicator = (ImageView) view.findViewById(R.id.iv_comment_indicator);
            holder.todoActivities = (TextView) view.findViewById(R.id.tv_todo_activities);
            holder.todoActivities.setOnClickListener(this);
            holder.todoTitle = (TextView) view.findViewById(R.id.tv_todo_title);
            holder.todoActionContent = (TodoActionContent) view.findViewById(R.id.tv_todo_comments);
            holder.actorName = (TextView) view.findViewById(R.id.tv_actor_name);
            holder.todoCheckbox = (ImageView) view.findViewById(R.id.iv_todo_checkbox);
            holder.todoContainer = (RelativeLayout) view.findViewById(R.id.layout_todo_container);
            if (holder.todoContainer != null) {
                holder.todoContainer.setOnClickListener(this);
                holder.todoContainer.setOnLongClickListener(this);
            }
            findAvatarViews(holder, view);
            contentLayout = view.findViewById(R.id.layout_todo_container);
            // For to-do rows the top drawable is the background of layout_top, not of a text view.
            dTop = (GradientDrawable) view.findViewById(R.id.layout_top).getBackground();
            break;
        case 14:
            // The header layout is the same for both sides; only the invite link is clickable.
            view = View.inflate(parent.getContext(), R.layout.row_chat_beginning, null);
            holder.tvBinderTopic = (TextView)view.findViewById(R.id.tv_binder_topic);
            holder.tvDescription = (TextView) view.findViewById(R.id.tv_description);
            holder.tvAddMembers = (TextView)view.findViewById(R.id.tv_add_members);
            holder.tvMembersCount = (TextView)view.findViewById(R.id.tv_member_count);
            holder.tvAddMembers.setOnClickListener(this);

            holder.lineView = view.findViewById(R.id.separator);
            holder.itemView = (ViewGroup)view.findViewById(R.id.rootView);
            break;
        case 15:
            if (feed.isMyself()) {
                view = View.inflate(parent.getContext(), R.layout.row_chat_audio_comment_to, null);
            } else {
                view = View.inflate(parent.getContext(), R.layout.row_chat_audio_comment_from, null);
            }
            holder.ivPlay = (ImageView) view.findViewById(R.id.iv_play_btn);
            holder.ivPlay.setOnClickListener(this);
            holder.pic = (ImageView) view.findViewById(R.id.iv_pic_src);
            holder.pbAudioProgress = (ProgressBar) view.findViewById(R.id.pb_audio_progressing);
            holder.pbSending = (ProgressBar) view.findViewById(R.id.pb_sending);
            // Audio comment rows put the duration in tvMediaLen, unlike audio messages, which use
            // subtext.
            holder.tvMediaLen = (TextView) view.findViewById(R.id.tv_timer_counter);

            holder.layoutInfoHolder = (ViewGroup) view.findViewById(R.id.layout_info_container);
            holder.layoutInfoHolder.setOnClickListener(this);
            holder.layoutInfoHolder.setOnLongClickListener(this);
            holder.attachmentContainer = (LinearLayout) view.findViewById(R.id.layout_bottom_buttons);
            findExtraButton(holder, view);
            findCommentButton(holder, view);
            findNoteButton(holder, view);
            findAnnotateButton(holder, view);

            findTextViews(holder, view);
            findAvatarViews(holder, view);
            contentLayout = view.findViewById(R.id.layout_info_container);
            break;
        case 6:
            if (feed.isMyself()) {
                view = View.inflate(parent.getContext(), R.layout.row_chat_annotation_to, null);
            } else {
                view = View.inflate(parent.getContext(), R.layout.row_chat_annotation_from, null);
            }
            holder.pic = (ImageView) view.findViewById(R.id.iv_pic_src);
            holder.title = (TextView) view.findViewById(R.id.tv_title);
            holder.layoutInfoHolder = (ViewGroup) view.findViewById(R.id.layout_info_container);
            holder.layoutInfoHolder.setOnClickListener(this);
            holder.layoutInfoHolder.setOnLongClickListener(this);
            holder.text = (TextView) view.findViewById(R.id.tv_text_info);
            holder.actorName = (TextView) view.findViewById(R.id.tv_actor_name);
            findAvatarViews(holder, view);

            contentLayout = view.findViewById(R.id.layout_info_container);
            dTop = (GradientDrawable) view.findViewById(R.id.tv_title).getBackground();
            break;
        case 16:
            // here to create UnreadUpdate view
            view = View.inflate(parent.getContext(), R.layout.row_chat_unread_message_line, null);
            GradientDrawable drawable = (GradientDrawable) view
                    .findViewById(R.id.tv_new_messages_layout).getBackground();
            drawable.setColor(OrgBranding.getInstance().getBrandingColor());
            break;
        case 13:
            // Type 13 is a bare spinner with an empty holder.
            view = new ProgressBar(context);
            break;
        case 17:
            if (feed.isMyself()) {
                view = View.inflate(parent.getContext(), R.layout.row_chat_pin_to, null);
            } else {
                view = View.inflate(parent.getContext(), R.layout.row_chat_pin_from, null);
            }

            // Pin rows keep their bubble content in pinContainer and set no contentLayout, so
            // bindView draws no bubble for them.
            holder.tvAllPinnedItems = (TextView) view.findViewById(R.id.tv_all_pinned_items);
            holder.tvAllPinnedItems.setOnClickListener(this);
            holder.tvPinTitle = (TextView) view.findViewById(R.id.tv_pin_title);
            holder.tvPinSubtitle = (TextView) view.findViewById(R.id.tv_pin_subtitle);
            holder.tvPinContent = (TextView) view.findViewById(R.id.tv_pin_content);
            holder.pinContainer = (LinearLayout) view.findViewById(R.id.layout_pin_container);
            holder.pinContainer.setOnClickListener(this);
            holder.pinAudioContainer = (ViewGroup) view.findViewById(R.id.layout_audio_content);
            holder.pinPicContainer = (ViewGroup) view.findViewById(R.id.pic_container);
            holder.pic = (ImageView)view.findViewById(R.id.iv_pic_src);
            holder.ivPlay = (ImageView) view.findViewById(R.id.iv_play_btn);
            holder.ivPlay.setOnClickListener(this);
            // In pin rows the timer label is looked up into text.
            holder.text = (TextView) view.findViewById(R.id.tv_timer_conter);
            holder.actorName = (TextView) view.findViewById(R.id.tv_actor_name);
            holder.pbAudioProgress = (ProgressBar) view.findViewById(R.id.pb_audio_progressing);

            findAvatarViews(holder, view);
            break;
        case 22:
            if (feed.isMyself()) {
                view = View.inflate(parent.getContext(), R.layout.row_chat_sign_to, null);
            } else {
                view = View.inflate(parent.getContext(), R.layout.row_chat_sign_from, null);
            }

            holder.pic = (ImageView) view.findViewById(R.id.iv_pic_src);
            holder.title = (TextView) view.findViewById(R.id.tv_title);
            holder.layoutInfoHolder = (ViewGroup) view.findViewById(R.id.layout_info_container);
            holder.layoutInfoHolder.setOnClickListener(this);
            holder.layoutInfoHolder.setOnLongClickListener(this);
            holder.text = (TextView) view.findViewById(R.id.tv_text_info);
            holder.actorName = (TextView) view.findViewById(R.id.tv_actor_name);
            findAvatarViews(holder, view);

            contentLayout = view.findViewById(R.id.layout_info_container);
            dTop = (GradientDrawable) view.findViewById(R.id.tv_title).getBackground();
            break;
        default:
            view = new RelativeLayout(parent.getContext());
        }

        // bindView reads these tags back. contentLayout and dTop may be null, and bindView then
        // skips bubble drawing.
        view.setTag(R.id.tag_key_1, contentLayout);
        view.setTag(R.id.tag_key_3, dTop);
        view.setTag(R.id.tag_key_2, holder);

        // track the row's image views for recycling
        ImageRecycler.addAdapterView(this, view);

        return view;
    }

    /**
     * Shared lookup for rows whose title sits in tv_title; small text is used only by deleted
     * comments.
     */
    private void findTextViews(ViewHolder holder, View view) {
        holder.actorName = (TextView) view.findViewById(R.id.tv_actor_name);
        holder.text = (TextView) view.findViewById(R.id.tv_title);
        holder.textSmall = (TextView) view.findViewById(R.id.tv_title_small);
    }

    /**
     * The layout must contain iv_annotate_button, because the listener is set without a null
     * check.
     */
    private void findAnnotateButton(ViewHolder holder, View view) {
        holder.annotate = (ImageView) view.findViewById(R.id.iv_annotate_button);
        holder.annotate.setOnClickListener(this);
    }

    /**
     * The layout must contain iv_comment_button; the count badge beside it may be absent.
     */
    private void findCommentButton(ViewHolder holder, View view) {
        holder.comment = (ImageView) view.findViewById(R.id.iv_comment_button);
        holder.comment.setOnClickListener(this);
        holder.commentNumber = (TextView) view.findViewById(R.id.tv_comment_number);
    }

    private void findExtraButton(ViewHolder holder, View view) {
        holder.extraButton = (ImageView) view.findViewById(R.id.iv_extra_button);
        if (holder.extraButton != null) {
            holder.extraButton.setOnClickListener(this);
        }
    }

    /**
     * Initial visibility follows the clip-force-invisible customization; the bind helpers decide
     * again later.
     */
    private void findNoteButton(ViewHolder holder, View view) {
        holder.note = (ImageView) view.findViewById(R.id.iv_note_button);
        if (holder.note != null) {
            holder.note.setOnClickListener(this);
            holder.note.setVisibility(MXUICustomizer.isClipForceInvisible() ? View.GONE
                    : View.VISIBLE);
        }
    }

    /**
     * Looks up the avatar, timestamp, actor line, pin and favorite views that most row layouts
     * share. It overwrites actorName, so an earlier lookup of the same id is simply repeated.
     */
    private void findAvatarViews(ViewHolder holder, View contentView) {
        holder.avatar = (MXAvatarImageView) contentView.findViewById(R.id.avatar);
        if (holder.avatar != null) {
            // Gives the avatar a 2-unit white border and makes it respond to taps and long
            // presses.
            holder.avatar.setBorder(2, getContext().getResources().getColor(R.color.white));
            holder.avatar.setOnClickListener(this);
            holder.avatar.setOnLongClickListener(this);
        }
        // Pin and favorite start hidden until bindPinFavoriteState decides; only favorite is
        // clickable, and it reports UNFAVORITE.
        holder.timestamp = (TextView) contentView.findViewById(R.id.tv_timer_stamp);
        holder.actorName = (TextView) contentView.findViewById(R.id.tv_actor_name);
        holder.pin = (ImageView) contentView.findViewById(R.id.iv_pin);
        if (holder.pin != null) {
            holder.pin.setVisibility(View.GONE);
        }
        holder.favorite = (ImageView) contentView.findViewById(R.id.iv_favorite);
        if (holder.favorite != null) {
            holder.favorite.setOnClickListener(this);
            holder.favorite.setVisibility(View.GONE);
        }
    }

    /**
     * Cancel taps are reported first, with the view's tag as extra, even for unfinished feeds.
     * Every other tap on a feed whose progress is not done is ignored. The remaining ids map to a
     * notification type. Branches that need a different payload (to-do, add members, meet action,
     * pinned list, favorite, GIF play) notify or act directly and return; the rest fall through to
     * the single notify at the end, which needs a listener, a feed and a type.
     */
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        DecoratedFeed feed = null;
        // Only DecoratedFeed tags are used as the feed; other tags leave feed null.
        Object tag = v.getTag();
        if (tag instanceof DecoratedFeed) {
            feed = (DecoratedFeed) v.getTag();
        }

        if (id == R.id.iv_cancel) {
            if (mNotification != null) {
                mNotification.onItemClick(ChatListViewAdapterNotificationType.CANCEL_UPLOADING, feed, v,
                        v.getTag());
            }
            return;
        }
        // Blocks opening, playing or annotating content that is still uploading or downloading.
        if (feed != null && !feed.isProgressDone()) {
            return;
        }

        ChatListViewAdapterNotificationType type = null;
        if (id == R.id.iv_play_btn) {
            type = ChatListViewAdapterNotificationType.AUDIO;
        } else if (id == R.id.iv_video_play_btn) {
            type = ChatListViewAdapterNotificationType.VIDEO;
        } else if (id == R.id.iv_pic_src || id == R.id.iv_video_src || id == R.id.tv_book_mark
                || id == R.id.tv_file_name || id == R.id.layout_info_container) {
            if (feed.getOriginalFeed().getType() == Constants.BinderFeedType.FEED_PAGES_DELETE) {
                return;
            }
            // Opening a page-delete feed does nothing. Otherwise comment rows report COMMENT, meet
            // rows SHOW_MEET_INFO, signature rows SIGN, and all other rows PAGE.
            if (feed.getFeedType() == 2) {
                type = ChatListViewAdapterNotificationType.COMMENT;
            } else if (feed.getFeedType() == 9) {
                type = ChatListViewAdapterNotificationType.SHOW_MEET_INFO;
            } else if (feed.getFeedType() == 22) {
                type = ChatListViewAdapterNotificationType.SIGN;
            } else {
                type = ChatListViewAdapterNotificationType.PAGE;
            }
        } else if (id == R.id.iv_extra_button) {
            type = ChatListViewAdapterNotificationType.EXTRA;
        } else if (id == R.id.avatar) {
            type = ChatListViewAdapterNotificationType.AVATAR;
        } else if (id == R.id.iv_annotate_button) {
            if (feed.getFeedType() == 12) {
                type = ChatListViewAdapterNotificationType.EDIT;
            } else if (feed.getFeedType() == 2
                    && feed.getOriginalFeed().getFirstPage() != null
                    && feed.getOriginalFeed().getFirstPage().getType() == Constants.BinderPageType.PAGE_TYPE_WEB) {
                type = ChatListViewAdapterNotificationType.EDIT;
            } else {
                type = ChatListViewAdapterNotificationType.ANNOTATE;
            }
        } else if (id == R.id.iv_comment_button) {
            type = ChatListViewAdapterNotificationType.COMMENT;
        } else if (id == R.id.iv_note_button) {
            type = ChatListViewAdapterNotificationType.NOTE;
        } else if (id == R.id.layout_todo_container) {
            if (feed != null && !feed.isDeleted()) {
                BinderTodo todo = feed.getOriginalFeed().getTodo();
                if (mNotification != null) {
                    mNotification.onItemClick(ChatListViewAdapterNotificationType.TODO, null, v, todo);
                }
            }
            return;
        } else if (id == R.id.tv_todo_activities) {
            if (feed != null && !feed.isDeleted()) {
                BinderTodo todo = feed.getOriginalFeed().getTodo();
                if (mNotification != null) {
                    mNotification.onItemClick(ChatListViewAdapterNotificationType.TODO_ACTIVITIES,
                            null, v, todo);
                }
            }
            return;
        }else if(id == R.id.tv_add_members){
            if (mNotification != null) {
                mNotification.onItemClick(ChatListViewAdapterNotificationType.BEGINNING_ADD_MEMBERS,
                        null, v, null);
            }
            return;

        }
        else if(id == R.id.btn_action){
            // The meet button reports JOIN_MEET for session-start feeds and PLAY_MEET_RECORDING
            // for recording-ready feeds, each with the tag as extra; other types do nothing.
            if (mNotification != null && feed != null) {
                int feedType = feed.getOriginalFeedType();
                if (feedType == Constants.BinderFeedType.FEED_SESSION_START) {
                    mNotification.onItemClick(ChatListViewAdapterNotificationType.JOIN_MEET, feed, v,
                            v.getTag());
                }
                else if (feedType == Constants.BinderFeedType.FEED_SESSION_RECORDING_READY) {
                    mNotification.onItemClick(ChatListViewAdapterNotificationType.PLAY_MEET_RECORDING, feed, v,
                            v.getTag());
                }
            }

            return;
        } else if (id == R.id.tv_all_pinned_items) {
            // The all-pinned link reports only for a live feed and passes its tag as the extra
            // instead of the feed.
            if (feed != null && !feed.isDeleted() && mNotification != null) {
                mNotification.onItemClick(ChatListViewAdapterNotificationType.ALL_PINNED_ITEMS,
                        null, v, v.getTag());
            }
            return;
        } else if (id == R.id.layout_pin_container) {
            BinderFeed originalFeed = feed.getOriginalFeed();
            if (originalFeed != null) {
                if(originalFeed.getPinnedFeedContentType() == Constants.BinderFeedType.FEED_PAGES_CREATE){
                    type = ChatListViewAdapterNotificationType.PAGE;
                }
            }

        } else if (id == R.id.iv_favorite) {
            // Favorite taps report UNFAVORITE with the tag as extra.
            if (mNotification != null) {
                mNotification.onItemClick(ChatListViewAdapterNotificationType.UNFAVORITE, feed, v,
                        v.getTag());
            }
            return;
        } else if (id == R.id.tv_text_info) {
            BinderFeed originalFeed = feed.getOriginalFeed();
            if (originalFeed != null && originalFeed.getType() == Constants.BinderFeedType.FEED_PAGES_RENAME) {
                type = ChatListViewAdapterNotificationType.PAGE;
            }
        } else if (id == R.id.iv_gif_play_btn) {
            // Hides the button and loads the original GIF into the image view that loadPagePicture
            // stored on the button; no listener is involved.
            v.setVisibility(View.GONE);
            BinderPage page = (BinderPage) v.getTag(R.id.tag_key_1);
            ImageView pic = (ImageView) v.getTag(R.id.tag_key_2);
            BinderPageUtil.showOriginalResource(page, pic);
            return;
        }

        // Any path that reached here without a type, such as a pin row with non-page content,
        // reports nothing.
        if (mNotification != null && feed != null && type != null) {
            mNotification.onItemClick(type, feed, v, null);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        final int id = v.getId();
        // Every view wired for long presses in newView is tagged with a DecoratedFeed by the
        // binders, which this cast relies on.
        DecoratedFeed feed = (DecoratedFeed) v.getTag();

        if (id == R.id.avatar) {
            if (mNotification != null) {
                mNotification.onItemClick(ChatListViewAdapterNotificationType.AVATAR_LONG, feed, v, null);
            }
        }
        else if (id == R.id.layout_todo_container) {
            if(feed.getOriginalFeed().getType() != Constants.BinderFeedType.FEED_TODO_DELETE) {
                BinderTodo todo = feed.getOriginalFeed().getTodo();
                if (mNotification != null) {
                    mNotification.onItemClick(ChatListViewAdapterNotificationType.TODO_LONG, null, v, todo);
                }
            }
        }
        else if (id == R.id.layout_info_container || id == R.id.layout_talk_content) {
            if (mNotification != null) {
                mNotification.onItemClick(ChatListViewAdapterNotificationType.CONTAINER_LONG, null, v, null);
            }
        }
        else if (id == R.id.tv_book_mark) {
            if (mNotification != null) {
                mNotification.onItemClick(ChatListViewAdapterNotificationType.CONTAINER_LONG, null, v, null);
            }
        }
        return true;
    }

    /**
     * Finds the feed by reference, not by equals, and returns the original feed of the next item.
     * It returns null when the feed is the last item or is not found.
     */
    public BinderFeed getNextFeed(BinderFeed feed) {
        for (int i = 0; i < getCount(); i++) {
            if (feed == getItem(i).getOriginalFeed()) {
                if (i == getCount() - 1) {
                    return null;
                }
                return getItem(i + 1).getOriginalFeed();
            }
        }
        return null;
    }

    /**
     * Clears the attachment container, refills it with one row per resource, and marks the
     * decorated feed as showing attachments; each row keeps its index for the listener.
     */
    private void bindEmailAttachments(final DecoratedFeed feed, ViewHolder holder) {
        if (feed == null) {
            return;
        }
        List<BinderResource> resList = feed.getOriginalFeed().getEmailAttachments();
        if (resList != null && resList.size() > 0) {
            int index = 0;
            clearAttachments(holder);
            feed.setShowingAttachment(true);
            for (index = 0; index < resList.size(); index++) {
                addAttachmentView(holder.attachmentContainer, resList.get(index), feed, index);
            }
        }
    }

    private void clearAttachments(ViewHolder holder) {
        if (holder != null && holder.attachmentContainer != null) {
            holder.attachmentContainer.removeAllViews();
        }
    }

    /**
     * Name taps report EMAIL_RESOURCE and share taps EMAIL_RESOURCE_SHARE, both with the
     * attachment's index as extra and no view.
     */
    private void addAttachmentView(ViewGroup root, BinderResource resource,
            final DecoratedFeed feed, final int index) {
        View attachment;

        // The attachment layout follows the message side, as the row layouts do.
        if (feed.isMyself()) {
            attachment = View.inflate(root.getContext(), R.layout.row_attachment_to, null);
        } else {
            attachment = View.inflate(root.getContext(), R.layout.row_attachment_from, null);
        }

        if (attachment != null) {
            TextView name = (TextView) attachment.findViewById(R.id.tv_attachment_name);
            if (name != null) {
                name.setText(resource.getName());
                name.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        notifyEmailResource(feed, index);
                    }
                });
            }
            ImageView share = (ImageView) attachment.findViewById(R.id.iv_attachment_share);
            if (share != null) {
                share.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        notifyEmailResourceShare(feed, index);
                    }
                });
                // The share icon stays only when branding offers sharing and, if a chat config
                // exists, file sharing is enabled there as well.
                boolean hasShare = Branding.getInstance().hasShareOption();
                if (mChatConfig != null) {
                    hasShare = hasShare && mChatConfig.isShareFileEnabled();
                }

                if (!hasShare) {
                    share.setVisibility(View.GONE);
                }
            }
            root.addView(attachment);
        }
    }

    private void notifyEmailResource(DecoratedFeed feed, final Integer index) {
        if (mNotification != null && feed != null) {
            mNotification.onItemClick(ChatListViewAdapterNotificationType.EMAIL_RESOURCE, feed, null, index);
        }
    }

    private void notifyEmailResourceShare(DecoratedFeed feed, final Integer index) {
        if (mNotification != null && feed != null) {
            mNotification.onItemClick(ChatListViewAdapterNotificationType.EMAIL_RESOURCE_SHARE, feed, null,
                    index);
        }
    }

    /**
     * CHAT filters with the prefix "chat", which isMatched recognizes; every other value passes
     * the empty string, which isMatched accepts for every item.
     */
    public void filter(FilterType filterType) {
        switch (filterType) {
        case CHAT:
            super.filter("chat");
            break;

        default:
            super.filter("");
            break;
        }
    }

    @Override
    public boolean isMatched(DecoratedFeed object, String prefix) {
        // Only the exact prefix "chat" narrows the list, to chat feeds; any other prefix accepts
        // everything.
        if (prefix.equals("chat")) {
            return object.isChatFeed();
        }
        return true;
    }

    /**
     * Supplies no comparator to the base adapter.
     */
    @Override
    protected Comparator<? super DecoratedFeed> getComparator() {
        return null;
    }

    /**
     * A row ends its group when it is the last row, when the next row is a system info row (types
     * 3, 20 or 21), when the next row's actor has a different user id, or when the next row shows
     * a timestamp. Example: for rows by users X, X, Y with no timestamps, row 0 is not an end
     * because row 1 has the same actor, and row 1 is an end because row 2's actor differs.
     */
    private boolean isGroupEnd(int position) {
        if (position < getCount() - 1) {
            BinderFeed baseFeed = getItem(position + 1).getOriginalFeed();
            BinderFeed currentFeed = getItem(position).getOriginalFeed();
            int feedType = getItem(position + 1).getFeedType();

            if (feedType == 20
                    || feedType == 21
                    || feedType == 3) {
                return true;
            }

            // Both rows must have actors, because their user ids are read without null checks.
            if (!TextUtils.equals(baseFeed.getActor().getUserId(), currentFeed.getActor()
                    .getUserId()) || mTimestampVisible.get(position + 1).booleanValue()) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Mirrors isGroupEnd against the previous row, using this row's own timestamp flag. Rows
     * before index 2 always count as a group start.
     */
    private boolean isGroupStart(int position) {
        if (position > 1 && position < getCount()) {
            BinderFeed baseFeed = getItem(position - 1).getOriginalFeed();
            BinderFeed currentFeed = getItem(position).getOriginalFeed();
            int feedType = getItem(position - 1).getFeedType();

            if (feedType == 20
                    || feedType == 21
                    || feedType == 3) {
                return true;
            }

            if (!TextUtils.equals(baseFeed.getActor().getUserId(), currentFeed.getActor()
                    .getUserId()) || mTimestampVisible.get(position).booleanValue()) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Width for audio message bars. Up to 10 seconds it is 30dp; beyond that it grows by the pixel
     * value of 120dp divided by 50 (integer division) per extra second. At density 2, for 30
     * seconds: 60 + (240 / 50 = 4) * 20 = 140 px.
     */
    private int getAudioBubbleWidth(long mediaLength) {
        // The cast to int comes before the division, so the millisecond length becomes whole
        // seconds with the remainder dropped, e.g. 10,999 ms counts as 10 seconds.
        int mediaSecond = (int) mediaLength / 1000;
        if (mediaSecond <= 10) {
            return UIDevice.dip2px(getContext(), 30);
        } else {
            return UIDevice.dip2px(getContext(), 30)
                    + UIDevice.dip2px(getContext(), 120) / 50 * (mediaSecond - 10);
        }
    }

    /**
     * Wider variant for audio comment bars: 75dp up to 10 seconds, then 75dp in pixels divided by
     * 50 per extra second. At density 2, for 30 seconds: 150 + (150 / 50 = 3) * 20 = 210 px.
     */
    private int getAudioBubbleWidthWide(long mediaLength) {
        int mediaSecond = (int) mediaLength / 1000;
        if (mediaSecond <= 10) {
            return UIDevice.dip2px(getContext(), 75);
        } else {
            return UIDevice.dip2px(getContext(), 75)
                    + UIDevice.dip2px(getContext(), 75) / 50 * (mediaSecond - 10);
        }
    }

    /**
     * Web-page feeds and feeds whose first page is a web page get the web annotation icon; all
     * others get the chat one.
     */
    private void bindAnnotateIcon(ViewHolder viewHolder, DecoratedFeed feed) {
        if (viewHolder.annotate != null) {
            if (feed.getFeedType() == 12) {
                viewHolder.annotate.setImageResource(R.drawable.select_annotation_web);
            } else if (feed.getOriginalFeed().getFirstPage() != null
                    && feed.getOriginalFeed().getFirstPage().getType() == Constants.BinderPageType.PAGE_TYPE_WEB) {
                viewHolder.annotate.setImageResource(R.drawable.select_annotation_web);
            } else {
                viewHolder.annotate.setImageResource(R.drawable.selector_annotation_chat);
            }
        }
    }

    /**
     * Shows read or unread on the user's own messages in a two-member conversation. The feature
     * flag must be on and, when a chat config exists, read receipts must be enabled there.
     */
    private void bindReadStatus(ViewHolder viewHolder, DecoratedFeed feed) {
        if (!Flaggr.getInstance().isEnabled(R.bool.enable_read_unread_status)) {
            return;
        }
        if (mChatConfig != null && !mChatConfig.isReadReceiptEnabled()) {
            return;
        }
        BinderObject bo = feed.getOriginalFeed().getBinderObject();
        // handle 1:1 chat only
        if (bo != null && bo.isConversation() && feed.isMyself()) {
            // get peer user, just the first one other than mine
            if (mPeerMember == null) {
                List<BinderMember> memberList = bo.getMembers();
                // Exactly two members are required to identify the peer; with any other count the
                // method returns, and the icon stays as the layout or the previous bind left it.
                if (memberList.size() == 2) {
                    for (BinderMember bm : memberList) {
                        if (!bm.isMyself()) {
                            mPeerMember = bm;
                            break;
                        }
                    }
                } else {
                    return;
                }
            }

            if (mPeerMember == null) {
                return;
            }

            // The icon is made visible only after a peer is known.
            if (viewHolder.ivReadStatus != null) {
                viewHolder.ivReadStatus.setVisibility(View.VISIBLE);
                long peerAccessedTime = mPeerMember.getAccessedTime();
                DecoratedFeed peerFeed = findPeerFeed();
                // A later message from the peer counts as proof that they read up to its creation
                // time, so the effective read time is the later of the peer's accessed time and
                // that message's creation time. Example: accessed at 100, latest peer message
                // created at 150, own message at 120; since 150 > 120, the message shows as read.
                if (peerFeed != null && peerFeed.getOriginalFeed().getCreatedTime() > peerAccessedTime) {
                    peerAccessedTime = peerFeed.getOriginalFeed().getCreatedTime();
                }
                if (peerAccessedTime > feed.getOriginalFeed().getCreatedTime()) {
                    viewHolder.ivReadStatus.setImageResource(R.drawable.read_status);
                } else {
                    viewHolder.ivReadStatus.setImageResource(R.drawable.unread_status);
                }
            }
        }
    }

    /**
     * Scans from the newest item back and returns the first item whose actor equals mPeerMember,
     * which is the peer's latest message. With no peer cached it returns null.
     */
    private DecoratedFeed findPeerFeed() {
        DecoratedFeed feed = null;
        if (mPeerMember != null) {
            for (int index = getCount() - 1; index >= 0; index--) {
                feed = getItem(index);
                if (mPeerMember.equals(feed.getOriginalFeed().getActor())) {
                    return feed;
                }
            }
        }
        return feed;
    }
}
