/*
 * Wraps a BinderFeed for list display by deriving a view type from the feed's numeric type and
 * content, and exposes status checks for attachments, uploads and resource conversion. The
 * constructor runs setFeedType once, which sets mType and, for page, video and contact-card feeds,
 * the progressBar flag. Later calls such as isFileUploading and isProgressDone read that flag
 * together with the wrapped feed's resource status. Factory methods wrap single feeds or lists,
 * and one builds a placeholder with no feed for a loading row. Other fields hold per-row UI state
 * set by callers: timestamp visibility, a tag, attachment expansion, a cached voice comment and a
 * parsed contact card.
 */
package com.belrazo.binder.ui.vo;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.InnerBinder;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.VoiceComment;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.util.BinderFeedUtil;
import com.belrazo.binder.ui.util.MimeUtil;
import com.belrazo.common.framework.R;

import org.apache.commons.lang3.StringUtils;

import ezvcard.VCard;

import java.util.ArrayList;
import java.util.List;

public class DecoratedFeed {

    /**
     * Values stored by setTimeStamp and returned by needShowTimeStamp; UNKNOWN is the state before
     * any caller sets one.
     */
    public static final int SHOW_TIMESTAMP = 0;
    public static final int HIDE_TIMESTAMP = 1;
    public static final int UNKNOWN = -1;

    /**
     * View types chosen by setFeedType or forced through wrap(feed, type); the numbering skips 4
     * and 27.
     */
    public static final int TYPE_UNKNOWN = -1;
    public static final int TYPE_AUDIO = 0;
    public static final int TYPE_CHAT = 1;
    public static final int TYPE_PAGE_COMMENT = 2;
    public static final int TYPE_INFO = 3;
    public static final int TYPE_VIDEO = 5;
    public static final int TYPE_ANNOTATION = 6;
    public static final int TYPE_BOOKMARK = 7;
    public static final int TYPE_PAGE = 8;
    public static final int TYPE_MEET = 9;
    public static final int TYPE_EMAIL = 10;
    public static final int TYPE_TODO = 11;
    public static final int TYPE_WEB_DOC = 12;
    public static final int TYPE_DUMMY_FEED_LOADING = 13;
    public static final int TYPE_BEGINNING = 14;
    public static final int TYPE_PAGE_POSITION_COMMENT = 15;
    public static final int TYPE_UNREAD_MESSAGE_LINE = 16;
    public static final int TYPE_PIN = 17;
    public static final int TYPE_OPERATION_INFO = 18;
    public static final int TYPE_CALL = 19;
    public static final int TYPE_PENDING_INVITE = 20;
    public static final int TYPE_PENDING_REMOVE = 21;
    public static final int TYPE_SIGN = 22;
    public static final int TYPE_VIEWTOKEN = 23;
    public static final int TYPE_FLOW_REPLY = 24;
    public static final int TYPE_TODO_COMMENT = 25;
    public static final int TYPE_UPDATE_NOTE = 26;
    public static final int TYPE_VCF = 28;
    public static final int TYPE_TRANSACTION = 29;
    public static final int TYPE_MISSED_CALL = 30;
    public static final int TYPE_TRANSACTION_UPDATE = 31;

    /**
     * Public and writable, so factories and callers can replace the type setFeedType derived;
     * progressBar is not recomputed when they do.
     */
    public int mType;

    /**
     * Null only for the loading placeholder; methods that check for null return a default then, as
     * isDeleted returns true and getOriginalFeedType returns 0.
     */
    private BinderFeed feed;
    private int timeStamp = UNKNOWN;

    private Object tag = null;

    /**
     * Meaningful only while mType is TYPE_EMAIL; both accessors ignore it for every other type.
     */
    private boolean showingAttachment = false;
    /**
     * Set only inside setFeedType, for video, contact-card and plain page feeds; isFileUploading
     * and through it isProgressDone depend on it.
     */
    private boolean progressBar = false;

    private VoiceComment voiceComment;

    private VCard contactVCard;
    /**
     * Lets callers record that a parse was attempted, so a null contactVCard after parsing can be
     * told apart from not yet parsed.
     */
    private boolean vcardHasParse = false;

    /**
     * Type derivation runs here, so the feed must be assigned before setFeedType is called.
     */
    public DecoratedFeed(BinderFeed feed) {
        this.feed = feed;
        setFeedType();
    }

    private boolean isBookmarkFeed(BinderFeed feed) {
        return getFirstPageType(feed) == 60;
    }

    private boolean isWebDocFeed(BinderFeed feed) {
        return getFirstPageType(feed) == 20;
    }

    /**
     * Returns the first page's type only for feed types 200 and 240 that have a first page; every
     * other case yields 1, which matches neither the bookmark value 60 nor the web-doc value 20.
     */
    private int getFirstPageType(BinderFeed feed) {
        if (feed == null)
            return 1;

        if (200 != feed.getType() &&
                240 != feed.getType())
            return 1;

        BinderPage page = feed.getFirstPage();
        if (page == null)
            return 1;
        return page.getType();
    }

    /**
     * Used by setFeedType to send type-102 feeds whose comment carries media to TYPE_AUDIO.
     */
    private boolean hasCommentMedia() {
        if (feed == null)
            return false;
        BinderComment comment = feed.getBinderComment();
        return comment != null && comment.hasMedia();
    }

    private boolean isFlowReplyFeed() {
        return feed != null && feed.isFlowReply();
    }

    /**
     * Passing null leaves setFeedType at TYPE_UNKNOWN, and the type is then replaced; equals
     * treats all such placeholders as equal because each wraps null.
     */
    public static DecoratedFeed createDummyLoadingFeed() {
        DecoratedFeed feed = new DecoratedFeed(null);
        feed.mType = TYPE_DUMMY_FEED_LOADING;
        return feed;
    }

    private boolean isLocalFeed() {
        return  feed != null && !feed.isServerFeed();
    }

    public static DecoratedFeed wrap(BinderFeed feed) {
        return new DecoratedFeed(feed);
    }

    /**
     * The given type replaces the derived one, but progressBar keeps the value setFeedType
     * computed from the feed.
     */
    public static DecoratedFeed wrap(BinderFeed feed, int type) {
        DecoratedFeed decoratedFeed =  new DecoratedFeed(feed);
        decoratedFeed.mType = type;
        return decoratedFeed;
    }

    /**
     * A null list gives an empty list; a null element is wrapped as a feed typed TYPE_UNKNOWN.
     */
    public static List<DecoratedFeed> wrap(List<BinderFeed> list) {
        List<DecoratedFeed> decoratedFeeds = new ArrayList<>();
        if (list != null) {
            for (BinderFeed feed : list) {
                decoratedFeeds.add(DecoratedFeed.wrap(feed));
            }
        }
        return decoratedFeeds;
    }

    /**
     * Called only after hasResource is true, so the no-resource defaults inside the three checks
     * do not apply on this path.
     */
    private boolean isResourceFinished() {
        return isResourceFailed() || isResourceReady() || isResourceUnsupported();
    }

    private boolean isResourceFailed() {
        if (!hasResource()) return false;

        return getOriginalFeed().getResource().getStatus() == 40;
    }

    private boolean isResourceReady() {
        if (!hasResource()) return true;

        return getOriginalFeed().getResource().getStatus() == 30;
    }

    /**
     * Matches '.zip' anywhere in the lowercased name, e.g. 'Data.ZIP.txt' becomes 'data.zip.txt'
     * and counts; status 50 counts as well.
     */
    private boolean isResourceUnsupported() {
        if (!hasResource()) return true;

        String name = getOriginalFeed().getResource().getName().toLowerCase();
        if (name.indexOf(".zip") != -1) return true;

        if (getOriginalFeed().getResource().getStatus() == 50)
            return true;

        return false;
    }

    /**
     * Without a resource the result is the inverse of isFileUploading; with one, statuses 10, 20,
     * 30 and 40 return true.
     */
    private boolean isResourcePending() {
        if (!hasResource()) return !isFileUploading();

        int status = getOriginalFeed().getResource().getStatus();
        return status == 10 ||
                status == 20 ||
                status == 30 ||
                status == 40;
    }

    /**
     * True only for a meet feed of type 803 not sent by the current user whose inner binder lists
     * the current user as a non-owner member with status 10; a missing meet, inner binder or
     * member list gives false. The feed argument must be non-null.
     */
    public static boolean isMissedCallFeed(BinderFeed feed) {
        boolean ret = false;
        if (feed.isMeetFeed() && !feed.isSentFromMyself() && feed.getType() == 803) {
            UserBinder meet = feed.getMeet();
            if (meet != null) {
                InnerBinder innerBinder = meet.getInnerBinder();
                if (innerBinder != null) {
                    List<BinderMember> members = innerBinder.getMembers();
                    if (members != null) {
                        for (BinderMember member : members) {
                            if (member.isMyself() && !member.isOwner() && member.getStatus() == 10) {
                                ret = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return ret;
    }

    public BinderFeed getOriginalFeed() {
        return feed;
    }

    public int getFeedType() {
        return mType;
    }

    public boolean isMyself() {
        return feed != null && feed.isSentFromMyself();
    }

    public int needShowTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(int type) {
        timeStamp = type;
    }

    /**
     * Resets mType first, so calling it again re-derives the type from the current feed; a null
     * feed stays TYPE_UNKNOWN.
     */
    public void setFeedType() {
        mType = TYPE_UNKNOWN;

        if (feed == null)
            return;

        switch (feed.getType()) {
            case 100:
                // When the flag is off there is no break, so type 100 falls through and becomes
                // TYPE_INFO like the cases below it.
                if (Flaggr.getInstance().isEnabled(R.bool.enable_chat_beginning)) {
                    mType = TYPE_BEGINNING;
                    break;
                }
            case 101:
            case 104:
            case 250:
            case 270:
            case 500:
            case 501:
            case 502:
            case 503:
            case 504:
            case 505:
            case 506:
            case 603:
            case 701:
            case 703:
            case 1201:
            case 1202:
            case 1221:
                mType = TYPE_INFO;
                break;
            case 102:
                // Flow replies take priority over media: a type-102 reply with a media comment
                // still becomes TYPE_FLOW_REPLY.
                if (isFlowReplyFeed())
                    mType = TYPE_FLOW_REPLY;
                else if (hasCommentMedia())
                    mType = TYPE_AUDIO;
                else
                    mType = TYPE_CHAT;
                break;
            case 200:
            case 201:
                if (feed.getType() == 200 ||
                        feed.getType() == 201) {
                    // Page-create subtype 6 ends as TYPE_INFO before any page check, so such feeds
                    // never get a progress bar.
                    if (BinderFeedUtil.getFeedPageCreateSubType(feed) == 6) {
                        mType = TYPE_INFO;
                        break;
                    }
                }
                BinderPage page = feed.getFirstPage();
                // Checked in order: a playable first page gives TYPE_VIDEO, then a contact-card
                // file gives TYPE_VCF, then bookmark and web-doc page types, else TYPE_PAGE;
                // bookmark and web-doc are the only branches here that leave progressBar false.
                if (page != null && page.isPlayable()) {
                    mType = TYPE_VIDEO;
                    progressBar = true;
                } else if (BinderFeedUtil.isVCFFeed(feed)){
                    mType = TYPE_VCF;
                    progressBar = true;
                } else {
                    // getFirstPageType reads the page only for type 200, so a type-201 feed never
                    // matches these two checks and ends as TYPE_PAGE.
                    if (isBookmarkFeed(feed)) {
                        mType = TYPE_BOOKMARK;
                    } else if (isWebDocFeed(feed)) {
                        mType = TYPE_WEB_DOC;
                    } else {
                        mType = TYPE_PAGE;
                        progressBar = true;
                    }
                }
                break;
            case 230:
                mType = TYPE_ANNOTATION;
                break;
            case 240:
                mType = TYPE_UPDATE_NOTE;
                break;
            case 260:
                if (feed.isPositionCommentFeed()) {
                    mType = TYPE_PAGE_POSITION_COMMENT;
                } else if (feed.isPositionCommentReplyFeed()) {
                    mType = TYPE_FLOW_REPLY;
                } else {
                    mType = TYPE_PAGE_COMMENT;
                }
                break;
            case 271:
            case 272:
            case 610:
            case 700:
            case 702:
                mType = TYPE_OPERATION_INFO;
                break;
            case 300:
                mType = TYPE_EMAIL;
                break;
            case 600:
            case 601:
            case 602:
            case 604:
            case 608:
            case 609:
                mType = TYPE_TODO;
                break;
            case 605:
                mType = TYPE_TODO_COMMENT;
                break;
            case 606:
                if (feed.isTodoAttachmentDeleted()) {
                    mType = TYPE_INFO;
                } else {
                    mType = TYPE_TODO_COMMENT;
                }
                break;
            case 805:
                mType = TYPE_INFO;
                break;
            case 900:
                mType = TYPE_PIN;
                break;
            case 1000:
            case 1010:
                mType = TYPE_CALL;
                break;
            case 1100:
                mType = TYPE_PENDING_INVITE;
                break;
            case 1110:
                mType = TYPE_PENDING_REMOVE;
                break;
            case 1200:
                SignatureFile signFile = feed.getSignatureFile();
                // Sign status 30 when the current user has not signed gives TYPE_INFO; every other
                // combination, including a missing signature file, gives TYPE_SIGN.
                if (signFile != null && signFile.getSignStatus() == 30) {
                    if (!feed.isSelfSigned()) {
                        mType = TYPE_INFO;
                    } else {
                        mType = TYPE_SIGN;
                    }
                } else {
                    mType = TYPE_SIGN;
                }
                break;
            case 1210:
            case 1211:
                mType = TYPE_VIEWTOKEN;
                break;
            case 1220:
                mType = TYPE_TRANSACTION;
                break;
            case 1222:
            case 1225:
            case 1227:
               mType = TYPE_TRANSACTION_UPDATE;
               break;
            default:
                // Unlisted types become a meet or missed-call row only for meet feeds; everything
                // else stays TYPE_UNKNOWN.
                if (feed.isMeetFeed()) {
                    if (isMissedCallFeed(feed)) {
                        mType = TYPE_MISSED_CALL;
                    } else {
                        mType = TYPE_MEET;
                    }
                }
                break;
        }
    }

    public boolean hasProgressBar() {
        return progressBar;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public boolean isShowingAttachment() {
        return mType == TYPE_EMAIL ? showingAttachment : false;
    }

    public void setShowingAttachment(boolean showing) {
        // Setting it on a non-email row clears the flag instead of storing the value.
        if (mType == TYPE_EMAIL)
            showingAttachment = showing;
        else
            showingAttachment = false;
    }

    public boolean isReadOnly() {
        return false;
    }

    public boolean isFlattenedFeed() {
        if (feed == null)
            return false;
        BinderResource resource = feed.getResource();
        if (resource != null) {
            String ext = null;
            String name = resource.getName();
            if (name != null && name.length() > 0) {
               int pos = name.lastIndexOf(".");
                if (pos > -1 && pos < name.length() - 1) {
                    ext = name.substring(pos + 1);
                }
            }
            if (!MimeUtil.isImageFile(ext)) {
                MimeUtil.isSupportFiletypeInBelrazoPageResource(ext);
            }
        }
        return false;
    }

    /**
     * Needs a non-null feed. A resource with an empty name has no extension and so counts as a
     * file; otherwise the extension is lowercased and anything MimeUtil does not class as an image
     * counts.
     */
    public boolean isFileFeed() {
        BinderResource resource = feed.getResource();
        if (resource != null) {
            String name = resource.getName();
            String ext = null;
            if (!TextUtils.isEmpty(name)) {
                ext = MimeUtil.getExtension(name);
                ext = ext.toLowerCase();
            }
            if (ext == null || !MimeUtil.isImageFile(ext)) {
                return true;
            }
        }
        return false;
    }

    public boolean isBelrazoNote() {
        // Checked only for page and video rows; any other row type or a missing first page returns
        // false, and a first page of type 70 returns true.
        if (mType == TYPE_PAGE || mType == TYPE_VIDEO) {
            BinderPage page = feed.getFirstPage();
            if (page != null)
                return page.getType() == 70;
        }
        return false;
    }

    public boolean isChatFeed() {
        return mType == TYPE_CHAT;
    }

    public boolean isPageFeed() {
        return mType == TYPE_PAGE;
    }

    public int getOriginalFeedType() {
        return feed == null ? 0 : feed.getType();
    }

    /**
     * A missing feed counts as deleted; otherwise only feed type 603 does.
     */
    public boolean isDeleted() {
        return feed != null ?
                feed.getType() == 603 : true;
    }

    /**
     * A resource counts only when its id is non-empty, since StringUtils.isEmpty is true for both
     * null and empty ids.
     */
    public boolean hasResource() {
        BinderResource resource = getOriginalFeed().getResource();
        if (resource != null) {
            if (resource == null || !StringUtils.isEmpty(resource.getId())) return true;
        }

        return false;
    }

    /**
     * Server feeds are always done. A local feed with a resource is done once it has failed,
     * become ready or is unsupported; without one, isResourcePending decides, which is true unless
     * progressBar is set.
     */
    public boolean isProgressDone() {
        if (getOriginalFeed().isServerFeed()) return true;

        if (hasResource()) return isResourceFinished();

        return isResourcePending();
    }

    /**
     * True for locally created feeds whose type set progressBar; server feeds never report
     * uploading.
     */
    public boolean isFileUploading() {
        return progressBar && isLocalFeed();
    }

    /**
     * The wrapper is created once and reused while the comment has media, even if a later call
     * finds a different comment object; it is dropped as soon as the comment is missing or has no
     * media.
     */
    public VoiceComment getVoiceComment() {
        BinderComment mediaComment = BinderFeedUtil.getComment(getOriginalFeed());
        if (mediaComment != null && mediaComment.hasMedia()) {
            if (voiceComment == null) {
                voiceComment = VoiceComment.wrap(mediaComment);
            }
        } else {
            voiceComment = null;
        }
        return voiceComment;
    }

    /**
     * Statuses 10 and 20 count as converting; unlike hasResource, this does not require a
     * non-empty resource id.
     */
    public boolean isResourceConverting() {
        if (getOriginalFeed().getResource() == null) {
            return false;
        }
        int status = getOriginalFeed().getResource().getStatus();
        return status == 20 ||
                status == 10;
    }

    public boolean isResourceInvalidPassword() {
        if (getOriginalFeed().getResource() == null) {
            return false;
        }
        return getOriginalFeed().getResource().getStatus() == 80;
    }

    /**
     * Equality and hashCode follow the wrapped feed only, so mType, tag and UI flags are ignored;
     * two wrappers of the same feed with different forced types are equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || DecoratedFeed.class != other.getClass()) return false;

        final DecoratedFeed that = (DecoratedFeed) other;
        return feed == null ? that.feed == null : feed.equals(that.feed);
    }

    @Override
    public int hashCode() {
        return feed == null ? 0 : feed.hashCode();
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("DecoratedFeed{");
        sb.append("mFeed=").append(feed);
        sb.append(", mType=").append(mType);
        sb.append('}');
        return sb.toString();
    }

    public VCard getContactVCard() {
        return contactVCard;
    }

    public void setContactVCard(VCard contactVCard) {
        this.contactVCard = contactVCard;
    }

    public boolean isVCardHasParse() {
        return vcardHasParse;
    }

    public void setVCardHasParse(boolean vcardHasParse) {
        this.vcardHasParse = vcardHasParse;
    }
}
