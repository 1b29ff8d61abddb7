/*
 * Turns a list of FeedItemWrapper rows into chat list views, picking one layout per wrapper view
 * type and per side: selected wrappers get the "to" layouts and the rest get the "from" layouts.
 * newView inflates the layout, fills a ViewHolder and stores it in the view's tag. bindView reads
 * that holder back, applies the time stamp flag that updateTimeStamps computed for the position,
 * then dispatches on the view type to a bind method that fills text, icons, progress bars and the
 * avatar. Clickable children carry the wrapper in their tag, so onClick and onLongClick can map a
 * tap to a ClickAction for the ActionListener, which also supplies the board and drives audio
 * progress. updateTimeStamps has to be called again whenever the item list changes, or the stamps
 * follow stale positions.
 */
package com.belrazo.binder.chat;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.R;
import com.belrazo.binder.adapter.DynamicFilterAdapter;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.BoardResource;
import com.belrazo.binder.board.FeedItem;
import com.belrazo.binder.board.PageComment;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.board.TeamGroupInfo;
import com.belrazo.binder.board.UserProfile;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.BinderDisplayUtils;
import com.belrazo.binder.util.ImageLoader;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.ui.widget.NameAndTimeTextView;
import com.belrazo.binder.ui.widget.TodoActionContent;
import com.belrazo.board.BoardProto.BoardPage;

import java.net.URI;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

import org.kefirsf.bb.BBProcessorFactory;

/**
 * The adapter is also the single click and long-click listener for every clickable child view that
 * newView wires up, so both handlers tell the source apart by view id and find the row through the
 * view's tag.
 */
public class ChatFeedAdapter extends DynamicFilterAdapter<FeedItemWrapper> implements View.OnClickListener, View.OnLongClickListener {
    /**
     * May be null. Every use checks it first, so with no listener set, taps, long taps and audio
     * progress callbacks are dropped, and the beginning and to-do rows bind without board data.
     */
    private ActionListener listener;
    /**
     * One Boolean per adapter position, true where the row shows its time stamp. Only
     * updateTimeStamps rebuilds it. bindTimeStamp does nothing for positions at or past its size,
     * so stale flags after a data change stay in effect until the next rebuild.
     */
    private List<Boolean> timeStampFlags;
    /**
     * Text processor from the org.kefirsf.bb library, created once per adapter. bindTalk runs a
     * comment's rich text through process and renders the result with Html.fromHtml.
     */
    private org.kefirsf.bb.TextProcessor eventBus = BBProcessorFactory.getInstance().create();

    /**
     * Shows seconds with one decimal and at least one integer digit. Callers divide milliseconds
     * by 1000, so 4500 ms gives "4.5s" and 800 ms gives "0.8s".
     */
    public static final DecimalFormat DURATION_FORMAT = new DecimalFormat("#0.0s");

    /**
     * The flag list starts empty, so until updateTimeStamps runs, bindTimeStamp leaves each time
     * stamp view as it was inflated.
     */
    public ChatFeedAdapter(Context ctx) {
        super(ctx);
        timeStampFlags = new ArrayList<Boolean>();
    }

    /**
     * Holds one listener at a time; a new call replaces the previous one.
     */
    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    /**
     * After this call, clicks and audio callbacks go nowhere, and rows that read the board through
     * the listener bind without it.
     */
    public void releaseListener() {
        listener = null;
    }

    /**
     * Rebuilds timeStampFlags from the current items. It uses the value from each FeedItem's
     * getFileSize as a millisecond time and walks backward from the second-to-last position,
     * comparing each row with a reference time that starts at the last row. It inserts each result
     * at the front and then prepends a true. So position 0 always shows a stamp, and the flag
     * stored at position p > 0 is the result computed for the row at p - 1. An empty adapter
     * leaves the list empty.
     */
    public void updateTimeStamps() {
        timeStampFlags.clear();
        if (getCount() > 0) {
            // Starts at Long.MAX_VALUE so that a last row without a FeedItem still gives a
            // reference: any real time before it then counts as more than five minutes apart.
            long LastTimestamp = Long.MAX_VALUE;

            // The reference time starts as the newest position's time.
            FeedItem feed = getItem(getCount() - 1).getFeedItem();
            if (feed != null) {
                LastTimestamp = feed.getFileSize();
            }
            // A time stamp is shown where more than five minutes separate an item from the next shown one
            for (int i = getCount() - 2; i >= 0; i--) {
                // A row without a FeedItem keeps Long.MAX_VALUE, so the difference against a
                // non-negative reference is zero or negative and that row is never flagged.
                long itemTimestamp = Long.MAX_VALUE;

                feed = getItem(i).getFeedItem();
                if (feed != null) {
                    itemTimestamp = feed.getFileSize();
                }
                // Trace with row times in minutes 0, 1, 10, 11 at positions 0 to 3: the reference
                // is 11; i=2 gives 1 (false); i=1 gives 10 (true, reference becomes 1); i=0 gives
                // 1 (false). The loop builds [false, true, false] and the final insert makes
                // [true, false, true, false], so positions 0 and 2 show stamps.
                if (LastTimestamp - itemTimestamp > 1000 * 60 * 5) {
                    // The reference only moves when a flag is set, so gaps are measured from the
                    // last flagged row and not from the direct neighbour. Rows two minutes apart
                    // (11, 9, 7, 5) stay unflagged until the span reaches six minutes at the 5
                    // row.
                    LastTimestamp = itemTimestamp;
                    // Inserting at index 0 while the loop runs backward leaves the flags in
                    // ascending position order.
                    timeStampFlags.add(0, true);
                } else {
                    timeStampFlags.add(0, false);
                }

            }
            // The leading true shifts every computed flag up by one index and always gives
            // position 0 a stamp.
            timeStampFlags.add(0, true);
        }
    }

    /**
     * The id is the position itself, so ids change whenever rows are inserted or removed before a
     * given row.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Gives each view type a "to" variant and a "from" variant. The type is viewType * 2 plus 0
     * when the wrapper is selected or 1 when it is not. View type 4 therefore maps to 8 when
     * selected and 9 when not. A null wrapper is left out of recycling.
     */
    @Override
    public int getItemViewType(int position) {
        FeedItemWrapper feed = getItem(position);
        if (feed == null) {
            return IGNORE_ITEM_VIEW_TYPE;
        } else {
            int unSelectedFlag = feed.isSelected() ? 0 : 1;
            return feed.getViewType() * 2 + unSelectedFlag;
        }
    }

    /**
     * 32 covers view types 0 to 15 on both sides (16 × 2). A wrapper view type of 16 or more would
     * produce a value outside this range.
     */
    @Override
    public int getViewTypeCount() {
        return 32;
    }

    /**
     * The holder comes from the tag that newView set, so a view must always come from newView
     * before it is bound. A null wrapper returns before anything is touched, which leaves the
     * recycled contents in place.
     */
    @Override
    protected void bindView(View itemView, Context context, int position) {
        ViewHolder vh = (ViewHolder) itemView.getTag();
        FeedItemWrapper feed = getItem(position);
        if (feed == null) {
            return;
        }

        // These tags are how onClick and onLongClick find the wrapper behind a tap on the picture
        // or the info container.
        if (vh.picView != null) {
            vh.picView.setTag(feed);
        }
        if (vh.infoContainer != null) {
            vh.infoContainer.setTag(feed);
        }
        // The time stamp is set before the type switch, so it is also applied to view types that
        // have no case below.
        bindTimeStamp(vh, position, context, feed.getFeedItem());

        // View type 13, the progress row, and unknown types fall through to default, so they get
        // only the tags and the stamp. Types 8 and 12 share bindPicture; the difference shows up
        // in bindTitleText's note text and in onClick, where 12 maps the annotate button to EDIT.
        switch (feed.getViewType()) {
        case 0:
            bindAudioPlayback(vh, feed);
            break;
        case 1:
            bindTalk(vh, feed);
            break;
        case 2:
            bindComment(vh, feed, context);
            break;
        case 3:
            bindRelationship(vh, feed, context);
            break;
        case 4:
            bindFile(vh, feed);
            break;
        case 5:
            bindAudio(vh, feed, context);
            break;
        case 6:
            bindAnnotation(vh, feed, context);
            break;
        case 7:
            bindWebLink(vh, feed, context);
            break;
        case 8:
        case 12:
            bindPicture(vh, feed, context);
            break;
        case 9:
            bindGroupCall(vh, feed, context);
            break;
        case 10:
            bindEmail(vh, feed, context);
            break;
        case 11:
            bindTodo(vh, feed, context);
            break;
        case 14:
            bindBeginningRow(vh, feed);
            break;
        case 15:
            // The play button must carry the wrapper before its first tap so onClick can send
            // AUDIO with the row's wrapper.
            if (vh.playButton != null) {
                vh.playButton.setTag(feed);
            }
            bindAudioComment(vh, feed, context);
            break;
        default:
            break;
        }
    }

    /**
     * Fills the first row of the chat. If the board from the listener reports a last error, that
     * error replaces the usual beginning text, and the edit button is tagged with whichever text
     * is shown.
     */
    private void bindBeginningRow(ViewHolder vh, FeedItemWrapper feed) {
        if (null == vh || null == feed) {
            return;
        }
        BoardBase board = null;
        if (listener != null) {
            board = listener.getBoardDelegate();
        }
        String errorMessage = null;
        if (board != null) {
            errorMessage = board.getLastError();
        }
        // The error text is replaced only when it is empty. A non-empty board error stays in the
        // description, and the edit button also receives it as its tag.
        if (vh.beginningDescription != null) {
            if (TextUtils.isEmpty(errorMessage)) {
                errorMessage = beginningText(feed);
            }
            vh.beginningDescription.setText(errorMessage);
        }

        // Write access controls the separator and the add-members entry, and ownership controls
        // the edit button. Without a board entry these views keep whatever visibility an earlier
        // bind gave them.
        BoardItem3 bi3 = feed.getFeedItem().getBoardEntry();
        if (bi3 != null) {
            if (vh.separator != null) {
                vh.separator.setVisibility(bi3.canWrite() ? View.VISIBLE : View.GONE);
            }
            if (vh.addMembers != null) {
                vh.addMembers.setVisibility(bi3.canWrite() ? View.VISIBLE : View.GONE);
            }
            if (vh.editButton != null) {
                // The tag is a String, so onClick does not treat it as a wrapper: BEGINNING_EDIT
                // goes out with a null feed and this text as its extra.
                vh.editButton.setTag(errorMessage);
                vh.editButton.setVisibility(bi3.isCurrentUserOwner() ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Builds the description for the beginning row, or returns null when there is no wrapper or no
     * board entry. A template board uses the chat string and any other board uses the binder
     * string. The arguments are the board name, the owner's full name (both "" when missing) and
     * the feed time formatted by AndroidUtils.formatMessageTime.
     */
    private String beginningText(FeedItemWrapper feed) {
        BoardItem3 bi3 = null;
        String title = null;
        String owner = null;
        if (feed == null) {
            return title;
        }

        bi3 = feed.getFeedItem().getBoardEntry();
        if (bi3 == null) {
            return title;
        }

        title = BinderDisplayUtils.getBoardItemName(bi3);
        UserProfile ownerUser = bi3.getOwner();
        if (ownerUser != null) {
            owner = ownerUser.getFullName();
        }

        return ApplicationDelegate.getFormattedString((bi3.isTemplate() ? R.string.This_is_the_beginning_of_the_chat_binder : R.string.This_is_the_beginning_of_the_binder), new Object[] { TextUtils.isEmpty(title) ? "" : title, TextUtils.isEmpty(owner) ? "" : owner,
                AndroidUtils.formatMessageTime(ApplicationDelegate.getContext(), feed.getFeedItem().getFileSize(), false) });
    }

    /**
     * Binds a to-do row in three steps: a per-feed-type method sets the action line, actor line
     * and due date area; the shared to-do content shows the item; and the activity counter and
     * avatar follow. It returns early when the wrapper, the holder or the to-do item is missing,
     * so the rest can read the item without a null check.
     */
    private void bindTodo(ViewHolder vh, FeedItemWrapper feed, Context context) {
        if (feed == null || vh == null) {
            return;
        }
        BoardItem item = feed.getFeedItem().getTodo();
        if (item == null) {
            return;
        }

        // Both containers carry the wrapper so onClick and onLongClick can reach the to-do item
        // behind the row.
        if (vh.todoContainer != null) {
            vh.todoContainer.setTag(feed);
        }
        if (vh.activities != null) {
            vh.activities.setTag(feed);
        }
        // Feed types with no case leave the action and actor views as a recycled view had them.
        BinderTypes.FeedType feedType = feed.getFeedItem().getType();
        switch (feedType) {
        case FEED_TODO_ASSIGN:
            bindTodoAssign(vh, feed, item, context);
            break;
        case FEED_TODO_UPDATE:
            bindTodoUpdate(vh, feed, context);
            break;
        case FEED_TODO_ATTACHMENT:
            bindTodoAttachment(vh, feed, context);
            break;
        case FEED_TODO_DUE_DATE:
            bindTodoDueDate(vh, feed, item, context);
            break;
        case FEED_TODO_COMMENT:
            bindTodoComment(vh, feed, context);
            break;
        case FEED_TODO_DELETE:
            bindTodoDelete(vh, feed, context);
            break;
        case FEED_TODO_CREATE:
            bindTodoCreate(vh, feed, context);
            break;
        case FEED_TODO_COMPLETE:
            bindTodoComplete(vh, feed, context);
            break;
        case FEED_TODO_REOPEN:
            bindTodoReopen(vh, feed, context);
            break;
        case FEED_TODO_DUE_DATE_ARRIVE:
            bindDueArrive(vh, feed, context);
            break;
        default:
            break;
        }

        // A locked item is shown as completed. Only create and reopen rows get the checkbox
        // layout; every other type resets it, so recycled views do not keep it.
        if (vh.todoContent != null) {
            vh.todoContent.setCompleted(item.isLocked());
            if (feedType == BinderTypes.FeedType.FEED_TODO_CREATE || feedType == BinderTypes.FeedType.FEED_TODO_REOPEN) {
                vh.todoContent.applyCheckboxLayout();
            } else {
                vh.todoContent.resetCheckboxLayout();
            }
            vh.todoContent.setTodoContent(item.getId());
        }
        if (vh.activities != null) {
            if (listener != null) {
                BoardBase board = listener.getBoardDelegate();
                if (board != null) {
                    // The count comes from the board's removeTodo for this item. A count of 3 on
                    // an update row shows the plural "activities" text; a count of 1 or less hides
                    // the view and leaves its old text in place.
                    int activityCount = board.removeTodo(item);
                    if (activityCount > 1) {
                        vh.activities.setText(ApplicationDelegate.getPluralString(R.plurals.activities, activityCount, new Object[] { activityCount }));
                    }
                    // Create and delete rows hide the counter even when the count is above one.
                    vh.activities.setVisibility(activityCount > 1 && !isCreateOrDelete(feedType) ? View.VISIBLE : View.GONE);
                }
            }
        }
        bindAvatar(vh, feed);
    }

    /**
     * True only for the to-do create and delete feed types; used to hide the activity counter.
     */
    private boolean isCreateOrDelete(BinderTypes.FeedType feedType) {
        return feedType == BinderTypes.FeedType.FEED_TODO_DELETE || feedType == BinderTypes.FeedType.FEED_TODO_CREATE;
    }

    /**
     * Due-date-arrived rows show the "_is_due" action with the to-do id (empty when the item is
     * missing) and an "_updated_" actor line, and hide the due date area. The actor line is only
     * set when the action view exists.
     */
    private void bindDueArrive(ViewHolder vh, FeedItemWrapper feed, Context context) {
        if (vh.todoComments != null) {
            vh.todoComments.setVisibility(View.VISIBLE);
            vh.todoComments.showSpacer(false);
            BoardItem item = feed.getFeedItem().getTodo();
            String title = "";
            if (item != null) {
                title = context.getString(R.string._is_due, feed.getFeedItem().getTodo().getId());
            }
            vh.todoComments.setAction(title);
            if (vh.actorName != null) {
                vh.actorName.setVisibility(View.VISIBLE);
                String fromTo = BinderDisplayUtils.getFeedTitleWithMembers(feed.getFeedItem());
                String text = context.getString(R.string._updated_, fromTo);
                vh.actorName.setText(text);
            }
        }
        if (vh.dueDateContainer != null) {
            vh.dueDateContainer.setVisibility(View.GONE);
        }
        if (vh.todoContent != null) {
            vh.todoContent.setSpacerVisible(false);
        }
    }

    /**
     * Reopen rows show the Reopened action and the "_updated_" actor line, with no spacer and no
     * due date area. As in the other update-style binders, the actor line is set only inside the
     * action view check.
     */
    private void bindTodoReopen(ViewHolder vh, FeedItemWrapper feed, Context context) {
        if (vh.todoComments != null) {
            vh.todoComments.setVisibility(View.VISIBLE);
            vh.todoComments.showSpacer(false);
            vh.todoComments.setAction(R.string.Reopened);
            if (vh.actorName != null) {
                vh.actorName.setVisibility(View.VISIBLE);
                String fromTo = BinderDisplayUtils.getFeedTitleWithMembers(feed.getFeedItem());
                String text = context.getString(R.string._updated_, fromTo);
                vh.actorName.setText(text);
            }
        }
        if (vh.todoContent != null) {
            vh.todoContent.setSpacerVisible(false);
        }

        if (vh.dueDateContainer != null) {
            vh.dueDateContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Same layout as reopen, with the Completed action text.
     */
    private void bindTodoComplete(ViewHolder vh, FeedItemWrapper feed, Context context) {
        if (vh.todoComments != null) {
            vh.todoComments.setVisibility(View.VISIBLE);
            vh.todoComments.showSpacer(false);
            vh.todoComments.setAction(R.string.Completed);
            if (vh.actorName != null) {
                vh.actorName.setVisibility(View.VISIBLE);
                String fromTo = BinderDisplayUtils.getFeedTitleWithMembers(feed.getFeedItem());
                String text = context.getString(R.string._updated_, fromTo);
                vh.actorName.setText(text);
            }
        }
        if (vh.todoContent != null) {
            vh.todoContent.setSpacerVisible(false);
        }
        if (vh.dueDateContainer != null) {
            vh.dueDateContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Create rows hide the action view. On the selected side the actor line is hidden; on the
     * other side it reads "_added" with the feed title.
     */
    private void bindTodoCreate(ViewHolder vh, FeedItemWrapper feed, Context context) {
        if (vh.todoComments != null) {
            vh.todoComments.setVisibility(View.GONE);
        }
        if (vh.actorName != null) {
            if (feed.isSelected()) {
                vh.actorName.setVisibility(View.GONE);
            } else {
                vh.actorName.setVisibility(View.VISIBLE);
                String fromTo = BinderDisplayUtils.getFeedTitleWithMembers(feed.getFeedItem());
                String text = context.getString(R.string._added, fromTo);
                vh.actorName.setText(text);
            }
        }
        if (vh.todoContent != null) {
            vh.todoContent.setSpacerVisible(false);
        }
        if (vh.dueDateContainer != null) {
            vh.dueDateContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Same layout as reopen, with the Deleted action text.
     */
    private void bindTodoDelete(ViewHolder vh, FeedItemWrapper feed, Context context) {
        if (vh.todoComments != null) {
            vh.todoComments.setVisibility(View.VISIBLE);
            vh.todoComments.showSpacer(false);
            vh.todoComments.setAction(R.string.Deleted);
            if (vh.actorName != null) {
                vh.actorName.setVisibility(View.VISIBLE);
                String fromTo = BinderDisplayUtils.getFeedTitleWithMembers(feed.getFeedItem());
                String text = context.getString(R.string._updated_, fromTo);
                vh.actorName.setText(text);
            }
        }
        if (vh.todoContent != null) {
            vh.todoContent.setSpacerVisible(false);
        }

        if (vh.dueDateContainer != null) {
            vh.dueDateContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the last comment's text in double quotes, so "done" is shown as "\"done\"". An empty
     * or missing comment leaves the action view's earlier content. Unlike the other binders, the
     * actor line ("_commented_") is set even when there is no action view.
     */
    private void bindTodoComment(ViewHolder vh, FeedItemWrapper feed, Context context) {
        if (vh.todoComments != null) {
            vh.todoComments.setVisibility(View.VISIBLE);
            vh.todoComments.showSpacer(false);
            PageComment comment = feed.getFeedItem().getLastComment();
            if (comment != null) {
                String content = comment.getFileName();
                if (!TextUtils.isEmpty(content)) {
                    vh.todoComments.setComment("\"" + content + "\"");
                }
            }
        }
        if (vh.actorName != null) {
            vh.actorName.setVisibility(View.VISIBLE);
            String fromTo = BinderDisplayUtils.getFeedTitleWithMembers(feed.getFeedItem());
            String text = context.getString(R.string._commented_, fromTo);
            vh.actorName.setText(text);
        }
        if (vh.todoContent != null) {
            vh.todoContent.setSpacerVisible(false);
        }
        if (vh.dueDateContainer != null) {
            vh.dueDateContainer.setVisibility(View.GONE);
        }
    }

    /**
     * The only to-do binder that shows the spacer and the due date area. The due text formats the
     * item's getSequence value as a relative time. The action view is hidden, and the actor line
     * is set only when that view exists.
     */
    private void bindTodoDueDate(ViewHolder vh, FeedItemWrapper feed, BoardItem item, Context context) {
        if (vh.todoComments != null) {
            vh.todoComments.setVisibility(View.GONE);

            if (vh.actorName != null) {
                vh.actorName.setVisibility(View.VISIBLE);
                String fromTo = BinderDisplayUtils.getFeedTitleWithMembers(feed.getFeedItem());
                String text = context.getString(R.string._updated_, fromTo);
                vh.actorName.setText(text);
            }
        }
        if (vh.todoContent != null) {
            vh.todoContent.setSpacerVisible(true);
        }
        if (vh.dueDateContainer != null) {
            vh.dueDateContainer.setVisibility(View.VISIBLE);
        }

        if (vh.dueDate != null) {
            vh.dueDate.setText(getContext().getString(R.string.Due_on_, AndroidUtils.formatRelativeTime(ApplicationDelegate.getContext(), item.getSequence())));
        }
    }

    /**
     * Same layout as reopen, with the "Updated the attachment" action text.
     */
    private void bindTodoAttachment(ViewHolder vh, FeedItemWrapper feed, Context context) {
        if (vh.todoComments != null) {
            vh.todoComments.setVisibility(View.VISIBLE);
            vh.todoComments.showSpacer(false);
            vh.todoComments.setAction(R.string.Updated_the_attachment);
            if (vh.actorName != null) {
                vh.actorName.setVisibility(View.VISIBLE);
                String fromTo = BinderDisplayUtils.getFeedTitleWithMembers(feed.getFeedItem());
                String text = context.getString(R.string._updated_, fromTo);
                vh.actorName.setText(text);
            }
        }
        if (vh.todoContent != null) {
            vh.todoContent.setSpacerVisible(false);
        }
        if (vh.dueDateContainer != null) {
            vh.dueDateContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Same layout as reopen, with the "updated a to-do item" action text.
     */
    private void bindTodoUpdate(ViewHolder vh, FeedItemWrapper feed, Context context) {
        if (vh.todoComments != null) {
            vh.todoComments.setVisibility(View.VISIBLE);
            vh.todoComments.showSpacer(false);
            vh.todoComments.setAction(R.string.updated_a_to_do_item);
            if (vh.actorName != null) {
                vh.actorName.setVisibility(View.VISIBLE);
                String fromTo = BinderDisplayUtils.getFeedTitleWithMembers(feed.getFeedItem());
                String text = context.getString(R.string._updated_, fromTo);
                vh.actorName.setText(text);
            }
        }

        if (vh.todoContent != null) {
            vh.todoContent.setSpacerVisible(false);
        }
        if (vh.dueDateContainer != null) {
            vh.dueDateContainer.setVisibility(View.GONE);
        }
    }

    /**
     * With a first item that has a non-empty preferred name, the action reads "Assigned to" that
     * name. A missing first item or an empty name both show "Removed the assignee".
     */
    private void bindTodoAssign(ViewHolder vh, FeedItemWrapper feed, BoardItem item, Context context) {
        if (vh.todoComments != null) {
            vh.todoComments.setVisibility(View.VISIBLE);
            vh.todoComments.showSpacer(false);
            TeamGroupInfo assignee = feed.getFeedItem().getFirstItem();
            if (assignee != null) {
                String preferredName = BinderDisplayUtils.getPreferredName(assignee);
                if (TextUtils.isEmpty(preferredName)) {
                    vh.todoComments.setAction(context.getString(R.string.Removed_the_assignee));
                } else {
                    vh.todoComments.setAction(context.getString(R.string.Assigned_to_, preferredName));
                }
            } else {
                vh.todoComments.setAction(context.getString(R.string.Removed_the_assignee));
            }
            if (vh.actorName != null) {
                vh.actorName.setVisibility(View.VISIBLE);
                String fromTo = BinderDisplayUtils.getFeedTitleWithMembers(feed.getFeedItem());
                String text = context.getString(R.string._updated_, fromTo);
                vh.actorName.setText(text);
            }
        }
        if (vh.todoContent != null) {
            vh.todoContent.setSpacerVisible(false);
        }
        if (vh.dueDateContainer != null) {
            vh.dueDateContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Binds an email row: the name line, the sender line, the header picture, the avatar, and
     * either a collapsed attachment toggle or the expanded attachment rows.
     */
    private void bindEmail(ViewHolder vh, FeedItemWrapper feed, Context context) {
        if (feed == null || vh == null) {
            return;
        }

        // The email id is preferred for the name line; when it is empty, the sender is shown on
        // both lines.
        if (vh.actorName != null) {
            String text = feed.getFeedItem().getEmailId();
            if (TextUtils.isEmpty(text)) {
                text = feed.getFeedItem().getEmailFrom();
            }
            vh.actorName.setText(text);
        }
        if (vh.contentText != null) {
            vh.contentText.setText(feed.getFeedItem().getEmailFrom());
        }

        bindHeader(vh, feed);
        bindAvatar(vh, feed);

        // The layout starts hidden on every bind, and each branch below decides again whether it
        // is shown.
        if (vh.attachmentLayout != null) {
            vh.attachmentLayout.setTag(feed);
        }
        if (vh.attachmentLayout != null) {
            vh.attachmentLayout.setVisibility(View.GONE);
        }
        List<BoardResource> attachments = feed.getFeedItem().getAnnotations();
        if (attachments != null && !attachments.isEmpty()) {
            // The flag is set by tapping the attachment layout (see onClick) and also by
            // bindAttachments. Once it is set, the toggle stays hidden and one row per attachment
            // is added under the info container.
            if (feed.isEmailFlagSet()) {
                if (vh.attachmentLayout != null) {
                    vh.attachmentLayout.setVisibility(View.GONE);
                }
                bindAttachments(feed, vh);

            } else {
                if (vh.attachmentLayout != null) {
                    vh.attachmentLayout.setVisibility(View.VISIBLE);
                    // Collapsed state: the toggle is shown, and the wrapper keeps the layout view
                    // through setTag. Any attachment rows from an earlier expanded bind of this
                    // recycled view are removed.
                    feed.setTag(vh.attachmentLayout);
                }
                removeAttachmentViews(vh);
            }
        } else {
            if (vh.attachmentLayout != null) {
                vh.attachmentLayout.setVisibility(View.GONE);
            }
            // With no attachments, leftover rows from a recycled view are cleared as well.
            removeAttachmentViews(vh);
        }
    }

    /**
     * Needs both a holder and a content text view, then binds the avatar and a fixed text.
     */
    private void bindGroupCall(ViewHolder vh, FeedItemWrapper feed, Context context) {
        if (feed == null || vh == null) {
            return;
        }
        if (vh.contentText == null) {
            return;
        }
        bindAvatar(vh, feed);

        vh.contentText.setText("XXX has started a group call.");
    }

    /**
     * Text reads "<title> <added a web link>: <url>", with an empty url part when extractLinkUrl
     * finds none. The content view carries the wrapper so a tap on it produces a PAGE action.
     */
    private void bindWebLink(ViewHolder vh, FeedItemWrapper feed, Context context) {
        if (feed == null || vh == null) {
            return;
        }
        if (vh.contentText == null) {
            return;
        }
        bindAvatar(vh, feed);

        vh.contentText.setTag(feed);
        FeedItem feedItem = feed.getFeedItem();
        String url = extractLinkUrl(feedItem);
        vh.contentText.setText(String.format("%s %s: %s", BinderDisplayUtils.getFeedTitleWithMembers(feedItem),
                context.getString(R.string.added_a_web_link), TextUtils.isEmpty(url) ? "" : url));
    }

    /**
     * Returns a link only for FEED_PAGES_CREATE feeds whose first page is a URL page, and reads
     * the address from that page's getContentType. Null input and every other case return null.
     */
    public static String extractLinkUrl(FeedItem feed) {
        if (feed == null) {
            return null;
        }
        if (feed.getType() == BinderTypes.FeedType.FEED_PAGES_CREATE) {
            PageItem page = feed.getFirstPage();
            if (page.getPageType() == BinderTypes.PageType.PAGE_TYPE_URL) {
                return page.getContentType();
            }
        }
        return null;
    }

    /**
     * The header picture and avatar come first, then the text "<title> annotated a page".
     */
    private void bindAnnotation(ViewHolder vh, FeedItemWrapper feed, Context context) {
        bindHeader(vh, feed);
        bindAvatar(vh, feed);

        String displayName = BinderDisplayUtils.getFeedTitleWithMembers(feed.getFeedItem());
        String text = displayName + " " + context.getString(R.string.annotated_a_page);
        if (vh.contentText != null) {
            vh.contentText.setText(text);
        }
    }

    /**
     * Binds view type 5 (the video layouts): header, title text, avatar, then play state, buttons
     * and progress bars.
     */
    private void bindAudio(ViewHolder vh, FeedItemWrapper feed, Context context) {
        bindHeader(vh, feed);
        bindTitleText(vh, feed, context);
        bindAvatar(vh, feed);

        if (vh.videoPlayButton != null) {
            vh.videoPlayButton.setTag(feed);
        }
        // Only an AudioState payload changes the play button: PLAYING shows the stop image and
        // every other state shows play. Any other payload leaves the image as it was.
        Object payload = feed.getFeedItem().getPayload();
        if (payload instanceof AudioState) {
            AudioState state = (AudioState) payload;
            if (vh.videoPlayButton != null) {
                if (state == AudioState.PLAYING) {
                    vh.videoPlayButton.setImageResource(R.drawable.stop_button);
                } else {
                    vh.videoPlayButton.setImageResource(R.drawable.play_button);
                }
            }
        }
        // This runs after bindHeader, so it overrides whatever updateAnnotateButton enabled;
        // annotating is always off on this row type.
        if (vh.annotateButton != null) {
            vh.annotateButton.setEnabled(false);
        }
        if (vh.noteButton != null) {
            vh.noteButton.setTag(feed);
            // The note button is hidden for note pages and shown otherwise, including when there
            // is no first page.
            PageItem page = feed.getFeedItem().getFirstPage();
            vh.noteButton.setVisibility(page != null && page.getPageType() == BinderTypes.PageType.PAGE_TYPE_NOTE ? View.GONE : View.VISIBLE);
        }
        if (vh.sendingProgress != null) {
            // A row counts as still processing until its first page has a page number. The spinner
            // shows during that time and the play button is disabled. The play button is only
            // touched when the sending spinner exists.
            boolean isTranscode = true;
            if (feed.getFeedItem().getFirstPage() != null && feed.getFeedItem().getFirstPage().hasPageNumber()) {
                isTranscode = false;
            }

            vh.sendingProgress.setVisibility(isTranscode ? View.VISIBLE : View.GONE);
            if (vh.videoPlayButton != null) {
                vh.videoPlayButton.setEnabled(!isTranscode);
            }
        }

        // The progress value is truncated to an int, so 42.9 shows as 42. The bar stays visible
        // until the feed item is final.
        if (vh.uploadProgress != null) {
            double progress = feed.getFeedItem().getProgress();
            vh.uploadProgress.setVisibility(feed.getFeedItem().isFinal() ? View.GONE : View.VISIBLE);
            vh.uploadProgress.setProgress((int) progress);

        }

    }

    /**
     * Writes the feed title into the actor line; layouts without that view are skipped.
     */
    private void bindDescription(ViewHolder vh, FeedItemWrapper feed) {
        if (vh.actorName == null) {
            return;
        }

        String title = BinderDisplayUtils.getFeedTitleWithMembers(feed.getFeedItem());
        vh.actorName.setText(title);
    }

    /**
     * Binds a file row. When a duration is not yet set, the row shows the upload icon and progress
     * from the conversion status; otherwise, final rows show the file icon and the extra button,
     * and non-final rows show upload progress. Then the name text and the thumbnail follow.
     */
    private void bindFile(ViewHolder vh, FeedItemWrapper feed) {
        FeedItem f = feed.getFeedItem();
        boolean isFinal = f.isFinal();
        if (vh.uploadProgress != null) {
            // The status branches only run for layouts that have an upload bar, which newView sets
            // only for the selected file layout.
            if (!f.isDurationSet()) {
                vh.uploadProgress.setVisibility(View.VISIBLE);
                if (vh.picView != null) {
                    vh.picView.setImageResource(R.drawable.chat_file_upload);
                }
                if (vh.contentText != null) {
                    vh.contentText.setVisibility(View.GONE);
                }
                // The sending spinner is shown only when the extra button exists, because its
                // update sits inside that check.
                if (vh.extraButton != null) {
                    vh.extraButton.setVisibility(View.GONE);

                    if (vh.sendingProgress != null) {
                        vh.sendingProgress.setVisibility(View.VISIBLE);
                    }
                }

                // While the file transfers, the name text becomes visible again and progress
                // follows the item. During image transfer the progress updates but the name stays
                // hidden. Other statuses leave the bar's earlier value.
                FeedItemWrapper.FeedPagesCreateStatus status = feed.getConvertStatus();
                if (status == FeedItemWrapper.FeedPagesCreateStatus.FEED_PAGES_CREATE_FILE_TRANSFERING) {
                    if (vh.contentText != null) {
                        vh.contentText.setVisibility(View.VISIBLE);
                    }
                    vh.uploadProgress.setProgress((int) f.getProgress());
                } else if (status != FeedItemWrapper.FeedPagesCreateStatus.FEED_PAGES_CREATE_FILE_TRANSFERRED && (status == FeedItemWrapper.FeedPagesCreateStatus.FEED_PAGES_CREATE_IMAGE_TRANSFERING || status == FeedItemWrapper.FeedPagesCreateStatus.FEED_PAGES_CREATE_IMAGE_TRANSFERRED)) {
                    vh.uploadProgress.setProgress((int) f.getProgress());
                }
            } else {
                // A duration is set: final rows show the generic file icon and extra button and
                // hide both progress views; non-final rows keep the upload icon and show progress.
                if (vh.picView != null) {
                    vh.picView.setImageResource(isFinal ? R.drawable.chat_file_unknown : R.drawable.chat_file_upload);
                }
                if (vh.contentText != null) {
                    vh.contentText.setVisibility(View.VISIBLE);
                }
                if (vh.extraButton != null) {
                    vh.extraButton.setVisibility(isFinal ? View.VISIBLE : View.GONE);
                }
                vh.uploadProgress.setVisibility(isFinal ? View.GONE : View.VISIBLE);
                vh.uploadProgress.setProgress((int) f.getProgress());

                if (vh.sendingProgress != null) {
                    vh.sendingProgress.setVisibility(isFinal ? View.GONE : View.VISIBLE);
                }
            }
        }

        if (vh.extraButton != null) {
            vh.extraButton.setTag(feed);
        }
        if (vh.contentText != null) {
            vh.contentText.setTag(feed);
            BoardPage doc = f.getResourceOf();
            String title = BinderDisplayUtils.getFeedTitleWithMembers(feed.getFeedItem());
            if (TextUtils.isEmpty(title)) {
                title = "";
            }
            String name = null;
            if (doc != null) {
                name = doc.getSubtitle();
            }
            // Final rows read "<title> added a file <name>", or the nameless form when the
            // subtitle is empty. Rows still uploading show only the name, or an empty text.
            if (isFinal) {
                if (!TextUtils.isEmpty(name)) {
                    vh.contentText.setText(String.format("%s %s", title, ApplicationDelegate.getFormattedString(R.string.added_a_file_, new Object[] { name })));
                } else {
                    vh.contentText.setText(String.format("%s %s", title, ApplicationDelegate.getString(R.string.added_a_file)));
                }
            } else {
                if (!TextUtils.isEmpty(name)) {
                    vh.contentText.setText(name);
                } else {
                    vh.contentText.setText("");
                }
            }
        }

        // The thumbnail from the first page is requested after the placeholder icon, so it
        // replaces that icon whenever a first page exists.
        if (vh.picView != null) {
            PageItem page = f.getFirstPage();

            if (page != null) {
                String iconUrl = page.loadThumbnail();
                ImageLoader.loadImage(vh.picView, iconUrl);
            }
        }
        bindAvatar(vh, feed);
    }

    /**
     * Shared by view types 8 and 12. The progress views exist only in the selected layouts, so the
     * whole progress block is skipped on the other side. Final items hide both progress views.
     */
    private void bindPicture(ViewHolder vh, FeedItemWrapper feed, Context context) {
        if (vh.sendingProgress != null) {
            FeedItem f = feed.getFeedItem();

            boolean isFinal = f.isFinal();
            if (vh.sendingProgress != null) {
                vh.sendingProgress.setVisibility(isFinal ? View.GONE : View.VISIBLE);
            }
            if (vh.uploadProgress != null) {
                vh.uploadProgress.setVisibility(isFinal ? View.GONE : View.VISIBLE);
                vh.uploadProgress.setProgress((int) f.getProgress());
            }

        }
        bindHeader(vh, feed);
        // Relies on actorNameAndTime, which newView sets only for view types 8 and 12. It passes
        // the feed title with a null time.
        vh.actorNameAndTime.setValues(BinderDisplayUtils.getFeedTitleWithMembers(feed.getFeedItem()), null);
        // bindTitleText fills contentText, which these layouts map to the title view.
        bindTitleText(vh, feed, context);
        bindAvatar(vh, feed);
        bindCommentCount(vh, feed);
        bindPageIndicator(vh, feed);

        if (vh.noteButton != null) {
            vh.noteButton.setTag(feed);
        }
    }

    /**
     * Shows a whiteboard or note marker for page feeds whose first page is a whiteboard or web
     * page, and hides it in every other case, including non-page feeds and a missing first page.
     */
    private void bindPageIndicator(ViewHolder vh, FeedItemWrapper feed) {
        if (vh.pageIndicator != null && feed != null) {
            if (isPageFeed(feed.getFeedItem())) {
                vh.pageIndicator.setVisibility(View.VISIBLE);
                PageItem page = feed.getFeedItem().getFirstPage();
                if (page == null) {
                    vh.pageIndicator.setVisibility(View.GONE);
                } else {
                    BinderTypes.PageType pageType = page.getPageType();
                    if (pageType == BinderTypes.PageType.PAGE_TYPE_WHITEBOARD) {
                        vh.pageIndicator.setImageResource(R.drawable.whiteboard_indicator);
                    } else if (pageType == BinderTypes.PageType.PAGE_TYPE_WEB) {
                        vh.pageIndicator.setImageResource(R.drawable.note_indicator);
                    } else {
                        vh.pageIndicator.setVisibility(View.GONE);
                    }
                }
            } else {
                vh.pageIndicator.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Decides whether a feed is about a page. Page creation counts unless its status is file
     * transferred or convert failed. The board, relationship, folder and page delete, rename,
     * recycle and move types listed below do not count. A null item or type does not count, and
     * any other type does.
     */
    private boolean isPageFeed(FeedItem feedItem) {
        if (feedItem == null) {
            return false;
        }
        BinderTypes.FeedType feedType = feedItem.getType();
        if (feedType == null) {
            return false;
        }
        switch (feedType) {
        case FEED_PAGES_CREATE: {
            FeedItemWrapper.FeedPagesCreateStatus status = BinderDisplayUtils.getPagesCreateStatus(feedItem);
            if (FeedItemWrapper.FeedPagesCreateStatus.FEED_PAGES_CREATE_FILE_TRANSFERRED != status && FeedItemWrapper.FeedPagesCreateStatus.FEED_PAGES_CREATE_FILE_CONVERT_FAILED != status) {
                return true;
            }
            return false;
        }
        case FEED_BOARD_CREATE:
        case FEED_BOARD_NAME_CHANGE:
        case FEED_BOARD_COMMENT:
        case FEED_RELATIONSHIP_JOIN:
        case FEED_RELATIONSHIP_LEAVE:
        case FEED_RELATIONSHIP_INVITE:
        case FEED_RELATIONSHIP_DECLINE:
        case FEED_RELATIONSHIP_CANCEL:
        case FEED_RELATIONSHIP_REMOVE:
        case FEED_RELATIONSHIP_CHANGE_ROLE:
        case FEED_PAGES_DELETE:
        case FEED_FOLDER_CREATE:
        case FEED_FOLDER_RENAME:
        case FEED_FOLDER_RECYCLE:
        case FEED_FOLDER_DELETE:
        case FEED_PAGES_RENAME:
        case FEED_PAGES_RECYCLE:
        case FEED_PAGES_MOVE:
            return false;
        default:
            return true;
        }
    }

    /**
     * Shows the unread count only when it is above zero, so 0 becomes an empty text rather than
     * "0".
     */
    private void bindCommentCount(ViewHolder vh, FeedItemWrapper feed) {
        if (null != vh.commentCount) {
            if (feed.getFeedItem().getUnreadCount() > 0) {
                vh.commentCount.setText(String.valueOf(feed.getFeedItem().getUnreadCount()));
            } else {
                vh.commentCount.setText("");
            }
        }
    }

    /**
     * Writes the action text into contentText, which must exist in the layout. Comment feeds with
     * a null comment leave the view's earlier text. Page updates on view type 12 read "updated a
     * Note", and other feed types outside the create types get an empty text.
     */
    private void bindTitleText(ViewHolder vh, FeedItemWrapper feed, Context context) {
        PageItem page = null;
        if (feed.getFeedItem().getPages().size() > 0) {
            page = feed.getFeedItem().getPages().get(0);
        }
        BinderTypes.PageType pageType = null;
        if (page != null) {
            pageType = page.getPageType();
        }
        String title = BinderDisplayUtils.getFeedTitleWithMembers(feed.getFeedItem());
        BinderTypes.FeedType feedType = feed.getFeedItem().getType();
        if (feedType == BinderTypes.FeedType.FEED_PAGES_ANNOTATION) {
            vh.contentText.setText(title + " " + context.getString(R.string.annotated_a_page));
        } else if (feedType != BinderTypes.FeedType.FEED_PAGES_CREATE && feedType != BinderTypes.FeedType.FEED_PAGES_CREATE_WITH_ANNOTATION) {
            if (feedType == BinderTypes.FeedType.FEED_PAGES_COMMENT) {
                PageComment comment = feed.getFeedItem().getComment();
                if (comment != null) {
                    if (comment.hasLocalContent()) {
                        vh.contentText.setText(ApplicationDelegate.getString(R.string.added_a_voice_comment));
                    } else if (comment.isDeleted()) {
                        vh.contentText.setText(ApplicationDelegate.getString(R.string.deleted_a_comment));
                    } else {
                        vh.contentText.setText(ApplicationDelegate.getFormattedString(R.string._commented_, new Object[] { title }));
                    }
                }
            } else if (feedType == BinderTypes.FeedType.FEED_PAGES_UPDATE && feed.getViewType() == 12) {
                vh.contentText.setText(title + " " + context.getString(R.string.updated_a_Note));
            } else {
                vh.contentText.setText("");
            }
        } else {
            // For creation feeds, getResourceUrl gives the name. A note page named "notes" reads
            // "<title> <created a clip notes>", and any other page type uses the added-a-file
            // wording.
            String pageName = feed.getFeedItem().getResourceUrl();
            if (pageType == BinderTypes.PageType.PAGE_TYPE_NOTE) {
                String action;
                if (!TextUtils.isEmpty(pageName)) {
                    action = context.getString(R.string.created_a_clip_, pageName);
                } else {
                    action = context.getString(R.string.created_a_clip);
                }
                vh.contentText.setText(title + " " + action);
            } else {
                String action;
                if (!TextUtils.isEmpty(pageName)) {
                    action = ApplicationDelegate.getFormattedString(R.string.added_a_file_, new Object[] { pageName });
                } else {
                    action = ApplicationDelegate.getString(R.string.added_a_file);
                }
                vh.contentText.setText(title + " " + action);
            }
        }
    }

    /**
     * Builds a "<actor> <text>" sentence for board, member, folder and page events, using the chat
     * wording for template boards and the binder wording otherwise. Rows without a board entry
     * return before any view is touched.
     */
    private void bindRelationship(ViewHolder vh, FeedItemWrapper feed, Context context) {
        BinderTypes.FeedType feedType = feed.getFeedItem().getType();
        String text = null;
        BoardItem3 bi3 = feed.getFeedItem().getBoardEntry();
        if (bi3 == null) {
            return;
        }
        if (feedType != BinderTypes.FeedType.FEED_PAGES_CREATE && feedType != BinderTypes.FeedType.FEED_PAGES_CREATE_WITH_ANNOTATION) {
            if (feedType == BinderTypes.FeedType.FEED_RELATIONSHIP_JOIN) {
                boolean addedByOther = false;
                // When the first member is a team board or was invited, the row reads as members
                // added by someone else, and the joined names go into the text. getActorName makes
                // the matching choice for the actor part.
                List members = feed.getFeedItem().getItems();
                if (members != null && !members.isEmpty()) {
                    UserProfile first = (UserProfile) members.get(0);
                    addedByOther = first != null && (first.isTeamBoard() || first.isInvited());
                }
                if (addedByOther) {
                    List names = BinderDisplayUtils.getFeedMemberNames(feed.getFeedItem());
                    if (names != null) {
                        String joined = org.apache.commons.lang3.StringUtils.join(names, ", ");
                        if (bi3.isTemplate()) {
                            text = context.getString(R.string.added_to_this_chat, joined);
                        } else {
                            text = context.getString(R.string.added_to_this_binder, joined);
                        }
                    }
                } else if (bi3.isTemplate()) {
                    text = context.getString(R.string.joined_this_chat);
                } else {
                    text = context.getString(R.string.joined_this_binder);
                }
            } else if (feedType == BinderTypes.FeedType.FEED_RELATIONSHIP_LEAVE) {
                if (bi3.isTemplate()) {
                    text = context.getString(R.string.left_this_chat);
                } else {
                    text = context.getString(R.string.left_this_binder);
                }
            } else if (feedType == BinderTypes.FeedType.FEED_RELATIONSHIP_INVITE) {
                // Names are separated by ", ": members named A and B give "A, B". Elements must be
                // TeamGroupInfo.
                StringBuffer buffer = new StringBuffer();
                List members = feed.getFeedItem().getItems();
                if (members != null && !members.isEmpty()) {
                    for (int i = 0; i < members.size(); i++) {
                        String name = BinderDisplayUtils.getPreferredName((TeamGroupInfo) members.get(i));
                        if (buffer.length() == 0) {
                            buffer.append(name);
                        } else {
                            buffer.append(", ");
                            buffer.append(name);
                        }
                    }
                }
                if (bi3.isTemplate()) {
                    text = context.getString(R.string.invited_to_join_this_chat, buffer.toString());
                } else {
                    text = context.getString(R.string.invited_to_join_this_binder, buffer.toString());
                }
            } else if (feedType == BinderTypes.FeedType.FEED_RELATIONSHIP_DECLINE) {
                if (bi3.isTemplate()) {
                    text = context.getString(R.string.declined_to_join_this_chat);
                } else {
                    text = context.getString(R.string.declined_to_join_this_binder);
                }
            } else if (feedType == BinderTypes.FeedType.FEED_RELATIONSHIP_CANCEL) {
                text = context.getString(R.string.cancelled_the_invitation_to, getTargetName(feed.getFeedItem()));
            } else if (feedType == BinderTypes.FeedType.FEED_RELATIONSHIP_REMOVE) {
                if (bi3.isTemplate()) {
                    text = context.getString(R.string.removed_from_this_chat, getTargetName(feed.getFeedItem()));
                } else {
                    text = context.getString(R.string.removed_from_this_binder, getTargetName(feed.getFeedItem()));
                }
            } else if (feedType == BinderTypes.FeedType.FEED_RELATIONSHIP_CHANGE_ROLE) {
                // The role defaults to no access, so a first item that is missing or is not a
                // UserProfile gives the generic changed-roles text.
                BinderTypes.BoardAccess accessType = BinderTypes.BoardAccess.BOARD_NO_ACCESS;
                TeamGroupInfo member = feed.getFeedItem().getFirstItem();
                if (member != null && member instanceof UserProfile) {
                    accessType = ((UserProfile) member).getBoardAccess();
                }
                if (BinderTypes.BoardAccess.BOARD_READ == accessType) {
                    text = context.getString(R.string.changed_role_to_viewer, getTargetName(feed.getFeedItem()));
                } else if (BinderTypes.BoardAccess.BOARD_READ_WRITE == accessType) {
                    text = context.getString(R.string.changed_role_to_editor, getTargetName(feed.getFeedItem()));
                } else {
                    text = context.getString(R.string.changed_roles, getTargetName(feed.getFeedItem()));
                }
            } else if (feedType == BinderTypes.FeedType.FEED_PAGES_DELETE) {
                String pageName = feed.getFeedItem().getResourceUrl();
                if (!TextUtils.isEmpty(pageName)) {
                    text = context.getString(R.string.deleted_a_file_, pageName);
                } else {
                    text = context.getString(R.string.deleted_a_file);
                }
            } else if (feedType == BinderTypes.FeedType.FEED_BOARD_NAME_CHANGE) {
                text = context.getString(R.string.renamed_this_binder_to, feed.getFeedItem().getBoardTitle());
            } else if (feedType == BinderTypes.FeedType.FEED_BOARD_CREATE) {
                if (!bi3.isTemplate()) {
                    text = context.getString(R.string.created_this_binder);
                } else {
                    text = context.getString(R.string.has_started_a_chat_);
                }
            } else if (feedType == BinderTypes.FeedType.FEED_PAGES_UPDATE) {
                // One page or none gives "viewed a page"; two or more pass the page count to the
                // plural-style string. A null page list leaves the text null.
                List pages = feed.getFeedItem().getPages();
                if (pages != null) {
                    if (pages.size() > 1) {
                        text = context.getString(R.string.viewed_pages, pages.size());
                    } else {
                        text = context.getString(R.string.viewed_a_page);
                    }
                }
            } else if (feedType == BinderTypes.FeedType.FEED_FOLDER_CREATE) {
                String folderName = feed.getFeedItem().getLastPath();
                if (!TextUtils.isEmpty(folderName)) {
                    text = ApplicationDelegate.getFormattedString(R.string.created_a_folder_, new Object[] { folderName });
                } else {
                    text = ApplicationDelegate.getString(R.string.created_a_folder);
                }
            } else if (feedType == BinderTypes.FeedType.FEED_FOLDER_RENAME) {
                String folderName = feed.getFeedItem().getLastPath();
                if (!TextUtils.isEmpty(folderName)) {
                    text = ApplicationDelegate.getFormattedString(R.string.renamed_a_folder_to, new Object[] { folderName });
                } else {
                    text = ApplicationDelegate.getString(R.string.renamed_a_folder);
                }
            } else if (feedType == BinderTypes.FeedType.FEED_FOLDER_RECYCLE) {
                String folderName = feed.getFeedItem().getLastPath();
                if (!TextUtils.isEmpty(folderName)) {
                    text = ApplicationDelegate.getFormattedString(R.string.recycled_a_folder_, new Object[] { folderName });
                } else {
                    text = ApplicationDelegate.getFormattedString(R.string.recycled_a_folder, new Object[] { folderName });
                }
            } else if (feedType == BinderTypes.FeedType.FEED_FOLDER_DELETE) {
                String folderName = feed.getFeedItem().getLastPath();
                if (!TextUtils.isEmpty(folderName)) {
                    text = ApplicationDelegate.getFormattedString(R.string.deleted_a_folder_, new Object[] { folderName });
                } else {
                    text = ApplicationDelegate.getFormattedString(R.string.deleted_a_folder, new Object[] { folderName });
                }
            } else if (feedType == BinderTypes.FeedType.FEED_PAGES_RENAME) {
                String pageName = feed.getFeedItem().getResourceUrl();
                if (!TextUtils.isEmpty(pageName)) {
                    text = ApplicationDelegate.getFormattedString(R.string.renamed_a_file_, new Object[] { pageName });
                } else {
                    text = ApplicationDelegate.getString(R.string.renamed_a_file);
                }
            } else if (feedType == BinderTypes.FeedType.FEED_PAGES_RECYCLE) {
                String pageName = feed.getFeedItem().getResourceUrl();
                if (!TextUtils.isEmpty(pageName)) {
                    text = ApplicationDelegate.getFormattedString(R.string.recycled_a_file_, new Object[] { pageName });
                } else {
                    text = ApplicationDelegate.getString(R.string.recycled_a_file);
                }
            } else if (feedType == BinderTypes.FeedType.FEED_PAGES_MOVE) {
                String pageName = feed.getFeedItem().getResourceUrl();
                String folderPath = BinderDisplayUtils.getFolderPath(feed.getFeedItem());
                // Both the page name and a non-empty folder path give "moved <name> to <path>"; a
                // name alone gives the shorter form, and no name gives the bare text.
                if (!TextUtils.isEmpty(pageName) && folderPath != null && folderPath.length() > 0) {
                    text = ApplicationDelegate.getFormattedString(R.string.moved_a_file_to, new Object[] { pageName, folderPath.toString() });
                } else if (!TextUtils.isEmpty(pageName)) {
                    text = ApplicationDelegate.getFormattedString(R.string.moved_a_file_, new Object[] { pageName });
                } else {
                    text = ApplicationDelegate.getString(R.string.moved_a_file);
                }
            } else {
                text = "";
            }
        } else if (feed.getConvertStatus() == FeedItemWrapper.FeedPagesCreateStatus.FEED_PAGES_CREATE_FILE_CONVERT_FAILED) {
            BoardPage doc = feed.getFeedItem().getResourceOf();
            if (doc != null && !TextUtils.isEmpty(doc.getSubtitle())) {
                text = ApplicationDelegate.getFormattedString(R.string.failed_to_generate_preview_pages, new Object[] { doc.getSubtitle() });
            } else {
                text = ApplicationDelegate.getString(R.string.failed_to_generate_preview_page_for_this_file);
            }
        }
        // The actor and the text are joined with one space.
        String actor = getActorName(feed.getFeedItem());
        if (vh.contentText != null) {
            vh.contentText.setText(String.format("%s %s", actor, text));
        }
        bindAvatar(vh, feed);
    }

    /**
     * Names the member an event targets: a team's group id, otherwise the member's preferred name,
     * otherwise the feed title when there is no first item. An empty result or a null feed gives
     * "".
     */
    private String getTargetName(FeedItem feedItem) {
        if (feedItem == null) {
            return "";
        }
        TeamGroupInfo member = feedItem.getFirstItem();
        String name;
        if (member != null) {
            if (member.isTeam()) {
                name = member.getGroupId();
            } else {
                name = BinderDisplayUtils.getPreferredName(member);
            }
        } else {
            name = BinderDisplayUtils.getFeedTitleWithMembers(feedItem);
        }
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        return name;
    }

    /**
     * Chooses the subject of a relationship sentence. It returns "" for a null feed or an empty
     * name.
     */
    private String getActorName(FeedItem feedItem) {
        if (feedItem == null) {
            return "";
        }
        BinderTypes.FeedType feedType = feedItem.getType();
        String name;
        // The join case mirrors bindRelationship. When members were added by someone else, the
        // actor is the feed title and the text lists the added names. Otherwise the actor is the
        // joined members' names, separated by ", ", and the text only says they joined.
        if (feedType == BinderTypes.FeedType.FEED_RELATIONSHIP_JOIN) {
            boolean addedByOther = false;
            List members = feedItem.getItems();
            if (members != null && !members.isEmpty()) {
                UserProfile first = (UserProfile) members.get(0);
                addedByOther = first != null && (first.isTeamBoard() || first.isInvited());
            }
            if (addedByOther) {
                name = BinderDisplayUtils.getFeedTitleWithMembers(feedItem);
            } else {
                name = org.apache.commons.lang3.StringUtils.join(BinderDisplayUtils.getFeedMemberNames(feedItem), ", ");
            }
        } else if (feedType == BinderTypes.FeedType.FEED_RELATIONSHIP_LEAVE) {
            TeamGroupInfo member = feedItem.getFirstItem();
            if (member != null) {
                if (member.isTeam()) {
                    name = member.getGroupId();
                } else {
                    name = BinderDisplayUtils.getPreferredName(member);
                }
            } else {
                name = BinderDisplayUtils.getFeedTitleWithMembers(feedItem);
            }
        } else if (feedType != BinderTypes.FeedType.FEED_RELATIONSHIP_INVITE && feedType != BinderTypes.FeedType.FEED_RELATIONSHIP_DECLINE
                && feedType != BinderTypes.FeedType.FEED_RELATIONSHIP_CANCEL && feedType != BinderTypes.FeedType.FEED_RELATIONSHIP_REMOVE
                && feedType != BinderTypes.FeedType.FEED_RELATIONSHIP_CHANGE_ROLE) {
            name = BinderDisplayUtils.getFeedTitleWithMembers(feedItem);
        } else {
            // For invite, decline, cancel, remove and role changes, a team board actor found by
            // findUser is named by its team title; everyone else uses the feed title.
            UserProfile actor = feedItem.findUser();
            if (actor != null && actor.isTeamBoard()) {
                name = actor.getTeamTitle();
            } else {
                name = BinderDisplayUtils.getFeedTitleWithMembers(feedItem);
            }
        }
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        return name;
    }

    /**
     * Binds view type 15, an audio comment on a page. A null comment returns at once. A deleted
     * comment hides the bottom buttons and skips the title text, but the play state, counters,
     * header and avatar are still bound.
     */
    private void bindAudioComment(ViewHolder vh, FeedItemWrapper feed, Context context) {
        PageComment comment = feed.getFeedItem().getComment();
        if (comment == null) {
            return;
        }
        if (comment.isDeleted()) {
            vh.bottomButtons.setVisibility(View.GONE);
        } else {
            vh.bottomButtons.setVisibility(View.VISIBLE);
            bindTitleText(vh, feed, context);
        }
        long duration = comment.getLength();
        FeedItem feedItem = feed.getFeedItem();
        AudioState state;
        // A null payload counts as NORMAL, so a new row shows a play button and its length.
        if (feedItem.getPayload() == null) {
            state = AudioState.NORMAL;
        } else {
            state = (AudioState) feedItem.getPayload();
        }
        if (vh.sendingProgress != null) {
            vh.sendingProgress.setVisibility(state == AudioState.DOWNLOAD ? View.VISIBLE : View.GONE);
        }
        // NORMAL and DOWNLOAD show the same play image, length and empty progress; the only
        // difference is the spinner set above.
        if (state == AudioState.NORMAL) {
            vh.playButton.setImageResource(R.drawable.chat_play);
            String text = DURATION_FORMAT.format(duration / 1000.0F);
            vh.timerText.setText(text);
            vh.audioProgress.setProgress(0);
            vh.audioProgress.setTag(feed.getFeedItem());
        } else if (state == AudioState.DOWNLOAD) {
            vh.playButton.setImageResource(R.drawable.chat_play);
            String text = DURATION_FORMAT.format(duration / 1000.0F);
            vh.timerText.setText(text);
            vh.audioProgress.setProgress(0);
            vh.audioProgress.setTag(feed.getFeedItem());
        } else if (state == AudioState.PLAYING) {
            vh.playButton.setImageResource(R.drawable.chat_stop);
            vh.audioProgress.setTag(feed.getFeedItem());
            if (listener != null) {
                listener.onAudioAction(vh.audioProgress, vh.timerText, false);
            }
        } else if (state == AudioState.RECORDING) {
            vh.playButton.setImageResource(R.drawable.chat_recording);
            vh.audioProgress.setTag(feed.getFeedItem());
            if (listener != null) {
                listener.onAudioAction(vh.audioProgress, vh.timerText, false);
            }
        } else {
            vh.playButton.setImageResource(0);
            vh.timerText.setText("0");
            vh.audioProgress.setProgress(0);
        }
        bindCommentCount(vh, feed);
        bindDescription(vh, feed);
        bindHeader(vh, feed);
        bindAvatar(vh, feed);
        if (vh.noteButton != null) {
            vh.noteButton.setTag(feed);
        }
    }

    /**
     * Binds view type 2, a text comment on a page. A deleted comment hides the bottom buttons,
     * clears the comment text and shows "<title> deleted a comment". Otherwise the comment text
     * and the title line are shown. A missing comment takes the second path with an empty comment
     * text.
     */
    private void bindComment(ViewHolder vh, FeedItemWrapper feed, Context context) {
        PageComment comment = feed.getFeedItem().getComment();
        String content;
        if (comment != null) {
            content = comment.getFileName();
        } else {
            content = "";
        }
        if (comment != null && comment.isDeleted()) {
            vh.bottomButtons.setVisibility(View.GONE);
            if (vh.commentText != null) {
                vh.commentText.setText("");
            }
            String title = BinderDisplayUtils.getFeedTitleWithMembers(feed.getFeedItem());
            String text = title + " " + context.getString(R.string.deleted_a_comment);
            vh.contentText.setText(text);
        } else {
            vh.bottomButtons.setVisibility(View.VISIBLE);
            if (vh.commentText != null) {
                vh.commentText.setText(content);
            }
            bindTitleText(vh, feed, context);
        }
        bindCommentCount(vh, feed);
        bindDescription(vh, feed);
        bindHeader(vh, feed);
        bindAvatar(vh, feed);
        bindPageIndicator(vh, feed);
        if (vh.noteButton != null) {
            vh.noteButton.setTag(feed);
        }
    }

    /**
     * Binds view type 0, a voice message. Here picView is the play button and contentText the
     * timer, as newView maps them. The length comes from the comment and is 0 when there is none,
     * so the timer reads "0.0s".
     */
    private void bindAudioPlayback(ViewHolder vh, FeedItemWrapper feed) {
        bindAvatar(vh, feed);
        long duration = 0L;
        if (feed.getFeedItem().getComment() != null) {
            duration = feed.getFeedItem().getComment().getLength();
        }
        FeedItem feedItem = feed.getFeedItem();
        AudioState state;
        if (feedItem.getPayload() == null) {
            state = AudioState.NORMAL;
        } else {
            state = (AudioState) feed.getFeedItem().getPayload();
        }
        // In NORMAL, the sending spinner stays visible until the item has a duration, which marks
        // an upload still in progress.
        if (state == AudioState.NORMAL) {
            if (vh.recordingIndicator != null) {
                vh.recordingIndicator.setVisibility(View.GONE);
            }
            vh.picView.setImageResource(R.drawable.chat_play);
            String text = DURATION_FORMAT.format(duration / 1000.0F);
            vh.contentText.setText(text);
            vh.audioProgress.setProgress(0);
            vh.audioProgress.setTag(feed.getFeedItem());
            if (vh.sendingProgress != null) {
                vh.sendingProgress.setVisibility(feedItem.isDurationSet() ? View.GONE : View.VISIBLE);
            }
        } else if (state == AudioState.DOWNLOAD) {
            vh.picView.setImageResource(R.drawable.chat_play);
            if (vh.sendingProgress != null) {
                vh.sendingProgress.setVisibility(View.VISIBLE);
            }
            String text = DURATION_FORMAT.format(duration / 1000.0F);
            vh.contentText.setText(text);
            vh.audioProgress.setProgress(0);
            vh.audioProgress.setTag(feed.getFeedItem());
        } else if (state == AudioState.PLAYING) {
            vh.picView.setImageResource(R.drawable.chat_stop);
            if (vh.sendingProgress != null) {
                vh.sendingProgress.setVisibility(View.GONE);
            }
            vh.audioProgress.setTag(feed.getFeedItem());
            if (listener != null) {
                listener.onAudioAction(vh.audioProgress, vh.contentText, false);
            }
        } else if (state == AudioState.RECORDING) {
            if (vh.recordingIndicator != null) {
                vh.recordingIndicator.setVisibility(View.VISIBLE);
            }
            vh.picView.setImageResource(R.drawable.chat_recording);
            if (vh.sendingProgress != null) {
                vh.sendingProgress.setVisibility(View.GONE);
            }
            vh.audioProgress.setTag(feed.getFeedItem());
            if (listener != null) {
                listener.onAudioAction(vh.audioProgress, vh.contentText, false);
            }
        } else {
            vh.picView.setImageResource(0);
            vh.contentText.setText("0");
            vh.audioProgress.setProgress(0);
            if (vh.sendingProgress != null) {
                vh.sendingProgress.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds view type 1, a text message. Rich text is processed into HTML and shown as spans with
     * auto-link turned off so its own links stay. Plain text is shown with auto-link on. A missing
     * comment clears the text.
     */
    private void bindTalk(ViewHolder vh, FeedItemWrapper feed) {
        PageComment comment = feed.getFeedItem().getComment();
        if (comment != null) {
            if (comment.isRichText()) {
                String html = eventBus.process(comment.getRichText());
                vh.contentText.setAutoLinkMask(0);
                vh.contentText.setText(Html.fromHtml(html));
            } else if (vh.contentText != null) {
                // Linkify web URLs and e-mail addresses
                vh.contentText.setAutoLinkMask(3);
                vh.contentText.setText(comment.getFileName());
            }
        } else if (vh.contentText != null) {
            vh.contentText.setText("");
        }
        bindAvatar(vh, feed);
        String title = BinderDisplayUtils.getFeedTitleWithMembers(feed.getFeedItem());
        // Only the "from" layout has this view; an empty title hides it.
        if (vh.messageFrom != null) {
            if (TextUtils.isEmpty(title)) {
                vh.messageFrom.setVisibility(View.GONE);
            } else {
                vh.messageFrom.setVisibility(View.VISIBLE);
                vh.messageFrom.setText(title);
            }
        }
        // The sending spinner exists only in the "to" layout and stays visible until the item has
        // a duration.
        if (vh.sendingProgress != null) {
            vh.sendingProgress.setVisibility(feed.getFeedItem().isDurationSet() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The avatar carries the wrapper for AVATAR taps. The picture path comes from the preview URI,
     * and the initials come from the user found by the feed's name. Presence is shown only when
     * that user is found.
     */
    private void bindAvatar(ViewHolder vh, FeedItemWrapper feed) {
        if (vh.avatar == null) {
            return;
        }
        vh.avatar.setTag(feed);
        String path = null;
        URI uri = feed.getFeedItem().getPreviewUri();
        if (uri != null) {
            path = uri.getPath();
        }
        UserProfile actor = feed.getFeedItem().loadByName(feed.getFeedItem().getName());
        vh.avatar.setBackgroundResource(R.drawable.avatar_view_background);
        vh.avatar.setAvatarPicture(path, ContactItem.initialsOfUser(actor));
        if (actor != null) {
            vh.avatar.showPresence(actor.isOnlineUser());
        }
    }

    /**
     * Loads the row's page picture: the first page, or else the first of the pages list. A
     * thumbnail URL is loaded when present, the page type icon is used when it is not, and the
     * view is hidden when there is no page. Then the annotate state is updated and the action
     * buttons are tagged with the wrapper.
     */
    private void bindHeader(ViewHolder vh, FeedItemWrapper feed) {
        PageItem page = feed.getFeedItem().getFirstPage();
        if (page == null) {
            List pages = feed.getFeedItem().getPages();
            if (pages != null && !pages.isEmpty()) {
                page = (PageItem) pages.get(0);
            }
        }
        String thumbnailUrl = null;
        if (page != null) {
            thumbnailUrl = page.loadThumbnailWith(feed.getFeedItem());
        }
        vh.picView.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(thumbnailUrl)) {
            if (page != null) {
                vh.picView.setImageDrawable(BinderDisplayUtils.getPageIcon(page));
            } else {
                vh.picView.setVisibility(View.GONE);
            }
        } else {
            ImageLoader.loadImage(vh.picView, thumbnailUrl);
        }
        updateAnnotateButton(vh, feed.getFeedItem());
        if (vh.annotateButton != null) {
            vh.annotateButton.setTag(feed);
        }
        if (vh.commentButton != null) {
            vh.commentButton.setTag(feed);
        }
        if (vh.auxButton != null) {
            vh.auxButton.setTag(feed);
        }
        if (vh.extraButton != null) {
            vh.extraButton.setTag(feed);
        }
    }

    // Annotating is only possible in binders with write access and not on web link pages
    private void updateAnnotateButton(ViewHolder vh, FeedItem feedItem) {
        // Template boards and rows without a board entry leave the button as it was. With write
        // access but no pages, the state is also left unchanged.
        if (feedItem == null) {
            return;
        }
        BoardItem3 bi3 = feedItem.getBoardEntry();
        if (bi3 != null && !bi3.isTemplate()) {
            if (bi3.getUserRole() != BinderTypes.BoardAccess.BOARD_NO_ACCESS && bi3.getUserRole() != BinderTypes.BoardAccess.BOARD_READ) {
                if (vh.annotateButton != null) {
                    PageItem page = null;
                    if (feedItem.getPages().size() > 0) {
                        page = feedItem.getPages().get(0);
                    }
                    if (page != null) {
                        if (page.getPageType() == BinderTypes.PageType.PAGE_TYPE_URL) {
                            vh.annotateButton.setEnabled(false);
                        } else {
                            vh.annotateButton.setEnabled(true);
                        }
                    }
                }
            } else if (vh.annotateButton != null) {
                vh.annotateButton.setEnabled(false);
            }
        }
    }

    /**
     * Shows or hides the stamp from the flag at this position. Positions outside the flag list
     * leave the view as it was. Today's items are formatted with one flag set and older items with
     * another, and both are combined with AndroidUtils.getTimeFormatFlag.
     */
    private void bindTimeStamp(ViewHolder vh, int position, Context context, FeedItem feedItem) {
        if (vh.timeStamp != null && position < timeStampFlags.size()) {
            if (timeStampFlags.get(position)) {
                long time = feedItem.getFileSize();
                long now = System.currentTimeMillis();
                // Day numbers in local time, to tell whether the item is from today
                int itemDay = (int) ((time + TimeZone.getDefault().getRawOffset()) / 1000L / 60L / 60L / 24L);
                int today = (int) ((now + TimeZone.getDefault().getRawOffset()) / 1000L / 60L / 60L / 24L);
                String text;
                if (itemDay == today) {
                    text = DateUtils.formatDateTime(context, time, 0x101 | AndroidUtils.getTimeFormatFlag());
                } else {
                    text = DateUtils.formatDateTime(context, time, 0x115 | AndroidUtils.getTimeFormatFlag());
                }
                vh.timeStamp.setText(text);
                vh.timeStamp.setVisibility(View.VISIBLE);
            } else {
                vh.timeStamp.setVisibility(View.GONE);
            }
        }
    }

    /**
     * CHAT filters with the "chat" constraint, which matches keeps only board comments; NONE and
     * any other mode filter with "", which matches everything.
     */
    public void setFilter(FilterMode mode) {
        switch (mode) {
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
     * Filter choices that setFilter accepts.
     */
    public enum FilterMode {
        NONE, CHAT
    }

    /**
     * Callback the host implements to receive row actions, drive audio progress and provide the
     * board.
     */
    public interface ActionListener {
        /**
         * The extra argument depends on the action: the to-do item for to-do actions, the
         * attachment index for email resource actions, the edit button's text for BEGINNING_EDIT,
         * and null otherwise. Feed is null for to-do, long-press container and beginning actions.
         */
        void onAction(ClickAction action, FeedItemWrapper feed, View view, Object extra);

        /**
         * Receives the progress bar and timer of a row that is playing or recording so the host
         * can keep them updated.
         */
        void onAudioAction(ProgressBar progress, TextView timer, boolean isPlaying);

        /**
         * Board used for the beginning row's error text and for the to-do activity count; it may
         * return null.
         */
        BoardBase getBoardDelegate();
    };

    /**
     * Audio row state, read from the feed item's payload; a null payload is treated as NORMAL.
     */
    public enum AudioState {
        NORMAL, DOWNLOAD, PLAYING, RECORDING
    }

    /**
     * Actions that onClick, onLongClick and the attachment rows send to the listener.
     */
    public enum ClickAction {
        AUDIO, AVATAR, AVATAR_LONG, VIDEO, EXTRA, PAGE, ANNOTATE, EDIT, COMMENT, SHARE, EMAIL_RESOURCE, EMAIL_RESOURCE_SHARE, TODO, TODO_ACTIVITIES, NOTE, TODO_LONG, CONTAINER_LONG,
        BEGINNING_EDIT, BEGINNING_ADD_MEMBERS, BEGINNING_ADD_SERVICE, BEGINNING_EMAIL_TO_BINDER
    };

    /**
     * Holds the views newView found for one row. Views a layout does not have stay null, which is
     * why most bind methods check each field first.
     */
    public static class ViewHolder {
        /**
         * The meaning depends on the view type: the play button for voice messages, the file icon
         * for files, and the page or video picture elsewhere.
         */
        public ImageView picView;
        public TextView commentText;
        /**
         * Holds the timer for voice messages, the message for text rows, the file name for files,
         * the sender for email, and the title or info text in other layouts.
         */
        public TextView contentText;
        public TextView messageFrom;
        public TextView timerText;
        public TextView actorName;
        public NameAndTimeTextView actorNameAndTime;
        public TextView timeStamp;
        public View recordingIndicator;

        public TextView activities;
        public ProgressBar audioProgress;
        public ProgressBar sendingProgress;
        public ProgressBar uploadProgress;

        public ViewGroup infoContainer;
        public ViewGroup attachmentLayout;
        public ImageView videoPlayButton;
        public ImageView playButton;
        public ImageView extraButton;
        public ImageView annotateButton;
        public ImageView commentButton;
        public TextView commentCount;
        /**
         * In the email layout this field holds the attachment container, which
         * removeAttachmentViews uses as the boundary before the added rows.
         */
        public LinearLayout bottomButtons;
        public ImageView auxButton;
        public ImageView noteButton;
        public ImageView pageIndicator;
        public ImageView attachmentDropdown;

        public LinearLayout todoContainer;
        public TodoContent todoContent;
        public TodoActionContent todoComments;
        public View dueDateContainer;
        public TextView dueDate;

        public MXAvatarImageView avatar;

        public TextView beginningDescription;
        public ImageView editButton;
        public TextView addMembers;
        public TextView addService;
        public TextView emailToBinder;
        public View separator;
    };

    /**
     * Inflates the row for the wrapper's view type, choosing the "to" layout when the wrapper is
     * selected and "from" otherwise, and collects the views the bind methods need into a
     * ViewHolder. Email and the beginning row have one layout each, type 13 is a bare ProgressBar,
     * and unknown types get an empty RelativeLayout.
     */
    @Override
    protected View newView(Context context, int position, ViewGroup parent, int viewType) {
        FeedItemWrapper feed = getItem(position);
        ViewHolder vh = new ViewHolder();
        View view;
        switch (feed.getViewType()) {
        case 0:
            if (feed.isSelected()) {
                view = View.inflate(parent.getContext(), R.layout.row_chat_audio_to, null);
            } else {
                view = View.inflate(parent.getContext(), R.layout.row_chat_audio_from, null);
            }
            // In the voice layouts, the play button is stored as picView and the timer as
            // contentText; bindAudioPlayback relies on that mapping.
            vh.recordingIndicator = view.findViewById(R.id.tv_slide_up_to_cancel);

            vh.picView = (ImageView) view.findViewById(R.id.iv_play_btn);
            vh.picView.setOnClickListener(this);

            vh.sendingProgress = (ProgressBar) view.findViewById(R.id.pb_sending);
            vh.audioProgress = (ProgressBar) view.findViewById(R.id.pb_audio_progressing);
            vh.contentText = (TextView) view.findViewById(R.id.tv_timer_conter);

            bindAvatarView(vh, view);
            break;
        case 1:
            if (feed.isSelected()) {
                view = View.inflate(parent.getContext(), R.layout.row_chat_talk_to, null);
                vh.sendingProgress = (ProgressBar) view.findViewById(R.id.pb_sending);
                // The spinner starts hidden; bindTalk shows it again while the message has no
                // duration.
                vh.sendingProgress.setVisibility(View.GONE);
            } else {
                view = View.inflate(parent.getContext(), R.layout.row_chat_talk_from, null);
                vh.messageFrom = (TextView) view.findViewById(R.id.tv_message_from);
            }
            vh.contentText = (TextView) view.findViewById(R.id.tv_talk_content);
            // Makes links inside the text tappable, both auto-linked ones and spans from rich
            // text.
            vh.contentText.setMovementMethod(LinkMovementMethod.getInstance());
            bindAvatarView(vh, view);
            break;
        case 2:
            if (feed.isSelected()) {
                view = View.inflate(parent.getContext(), R.layout.row_chat_comment_to, null);
            } else {
                view = View.inflate(parent.getContext(), R.layout.row_chat_comment_from, null);
            }
            vh.commentText = (TextView) view.findViewById(R.id.tv_comment);
            vh.picView = (ImageView) view.findViewById(R.id.iv_pic_src);
            vh.pageIndicator = (ImageView) view.findViewById(R.id.page_indicator);
            vh.infoContainer = (ViewGroup) view.findViewById(R.id.layout_info_container);
            // Tapping the info container of a comment row sends COMMENT, because onClick checks
            // for view type 2.
            vh.infoContainer.setOnClickListener(this);
            vh.infoContainer.setOnLongClickListener(this);
            vh.bottomButtons = (LinearLayout) view.findViewById(R.id.layout_bottom_buttons);

            bindAnnotateButton(vh, view);
            bindCommentButton(vh, view);
            bindNoteButton(vh, view);
            bindActorViews(vh, view);
            bindAvatarView(vh, view);
            break;
        case 3:
            if (feed.isSelected()) {
                view = View.inflate(parent.getContext(), R.layout.row_chat_info_to, null);
            } else {
                view = View.inflate(parent.getContext(), R.layout.row_chat_info_from, null);
            }
            vh.contentText = (TextView) view.findViewById(R.id.tv_text_info);
            bindAvatarView(vh, view);
            break;

        case 4:
            if (feed.isSelected()) {
                view = View.inflate(parent.getContext(), R.layout.row_chat_file_to, null);
                // Only the selected file layout has progress views, so bindFile's upload branch
                // runs only on that side.
                vh.uploadProgress = (ProgressBar) view.findViewById(R.id.pb_uploading);
                vh.sendingProgress = (ProgressBar) view.findViewById(R.id.pb_sending);
                vh.picView = (ImageView) view.findViewById(R.id.iv_file_icon);
            } else {
                view = View.inflate(parent.getContext(), R.layout.row_chat_file_from, null);
                vh.picView = (ImageView) view.findViewById(R.id.iv_file_icon);
            }
            vh.contentText = (TextView) view.findViewById(R.id.tv_file_name);
            vh.infoContainer = (ViewGroup) view.findViewById(R.id.layout_info_container);
            vh.infoContainer.setOnClickListener(this);
            vh.infoContainer.setOnLongClickListener(this);

            bindExtraButton(vh, view);
            bindAvatarView(vh, view);
            break;

        case 5: {
            if (feed.isSelected()) {
                view = View.inflate(parent.getContext(), R.layout.row_chat_video_to, null);
                vh.uploadProgress = (ProgressBar) view.findViewById(R.id.pb_uploading);
                vh.sendingProgress = (ProgressBar) view.findViewById(R.id.pb_sending);
            } else {
                view = View.inflate(parent.getContext(), R.layout.row_chat_video_from, null);
            }
            ImageView ivVideoPlay = (ImageView) view.findViewById(R.id.iv_video_play_btn);
            ivVideoPlay.setOnClickListener(this);
            vh.videoPlayButton = ivVideoPlay;
            vh.picView = (ImageView) view.findViewById(R.id.iv_video_src);
            vh.infoContainer = (ViewGroup) view.findViewById(R.id.layout_info_container);
            vh.infoContainer.setOnClickListener(this);
            vh.infoContainer.setOnLongClickListener(this);

            bindActorViews(vh, view);
            bindExtraButton(vh, view);
            bindAnnotateButton(vh, view);
            bindCommentButton(vh, view);
            bindNoteButton(vh, view);
            bindAvatarView(vh, view);
            break;
        }
        case 6:
            if (feed.isSelected()) {
                view = View.inflate(parent.getContext(), R.layout.row_chat_annotation_to, null);
            } else {
                view = View.inflate(parent.getContext(), R.layout.row_chat_annotation_from, null);
            }
            vh.picView = (ImageView) view.findViewById(R.id.iv_pic_src);
            vh.infoContainer = (ViewGroup) view.findViewById(R.id.layout_info_container);
            vh.infoContainer.setOnClickListener(this);
            vh.infoContainer.setOnLongClickListener(this);
            vh.contentText = (TextView) view.findViewById(R.id.tv_text_info);
            bindAvatarView(vh, view);
            break;
        case 7:
            if (feed.isSelected()) {
                view = View.inflate(parent.getContext(), R.layout.row_chat_book_mark_to, null);
            } else {
                view = View.inflate(parent.getContext(), R.layout.row_chat_book_mark_from, null);
            }
            TextView tvBookMark = (TextView) view.findViewById(R.id.tv_book_mark);
            if (tvBookMark != null) {
                tvBookMark.setOnClickListener(this);
                tvBookMark.setOnLongClickListener(this);
            }
            vh.contentText = tvBookMark;
            bindAvatarView(vh, view);
            break;
        case 8:
            if (feed.isSelected()) {
                view = View.inflate(parent.getContext(), R.layout.row_chat_pic_to, null);
                vh.sendingProgress = (ProgressBar) view.findViewById(R.id.pb_sending);
                vh.uploadProgress = (ProgressBar) view.findViewById(R.id.pb_uploading);
            } else {
                view = View.inflate(parent.getContext(), R.layout.row_chat_pic_from, null);
            }
            vh.picView = (ImageView) view.findViewById(R.id.iv_pic_src);
            vh.infoContainer = (ViewGroup) view.findViewById(R.id.layout_info_container);
            vh.infoContainer.setOnClickListener(this);
            vh.infoContainer.setOnLongClickListener(this);
            vh.pageIndicator = (ImageView) view.findViewById(R.id.page_indicator);

            vh.actorNameAndTime = (NameAndTimeTextView) view.findViewById(R.id.tv_actor_name);
            vh.contentText = (TextView) view.findViewById(R.id.tv_title);
            bindExtraButton(vh, view);
            bindAnnotateButton(vh, view);
            bindCommentButton(vh, view);
            bindNoteButton(vh, view);
            bindAvatarView(vh, view);

            break;
        case 9:
            if (feed.isSelected()) {
                view = View.inflate(parent.getContext(), R.layout.row_chat_meet_to, null);
            } else {
                view = View.inflate(parent.getContext(), R.layout.row_chat_meet_from, null);
            }

            vh.contentText = (TextView) view.findViewById(R.id.tv_text_info);
            bindAvatarView(vh, view);
            break;

        case 10:
            // Email rows always use the "from" layout, whatever their selection.
            view = View.inflate(parent.getContext(), R.layout.row_chat_email_from, null);

            vh.actorName = (TextView) view.findViewById(R.id.tv_name);
            vh.contentText = (TextView) view.findViewById(R.id.tv_email);
            vh.picView = (ImageView) view.findViewById(R.id.iv_pic_src);
            vh.infoContainer = (ViewGroup) view.findViewById(R.id.layout_info_container);
            vh.infoContainer.setOnClickListener(this);
            vh.infoContainer.setOnLongClickListener(this);
            vh.attachmentDropdown = (ImageView) view.findViewById(R.id.iv_email_attachment_dropdown);
            vh.attachmentLayout = (ViewGroup) view.findViewById(R.id.layout_attachment);
            // Tapping this layout expands the attachment list through onClick.
            vh.attachmentLayout.setOnClickListener(this);
            vh.bottomButtons = (LinearLayout) view.findViewById(R.id.layout_attachment_container);
            bindAvatarView(vh, view);
            break;
        case 11:
            if (feed.isSelected()) {
                view = View.inflate(parent.getContext(), R.layout.row_chat_todo_to, null);
            } else {
                view = View.inflate(parent.getContext(), R.layout.row_chat_todo_from, null);
            }
            vh.activities = (TextView) view.findViewById(R.id.tv_todo_activities);
            vh.activities.setOnClickListener(this);
            vh.todoContent = (TodoContent) view.findViewById(R.id.layout_todo_text_content);
            vh.todoComments = (TodoActionContent) view.findViewById(R.id.tv_todo_comments);
            vh.actorName = (TextView) view.findViewById(R.id.tv_todo_title);
            vh.dueDate = (TextView) view.findViewById(R.id.tv_due_date);
            vh.dueDateContainer = view.findViewById(R.id.layout_due_date_container);

            vh.todoContainer = (LinearLayout) view.findViewById(R.id.layout_todo_container);
            if (vh.todoContainer != null) {
                vh.todoContainer.setOnClickListener(this);
                vh.todoContainer.setOnLongClickListener(this);
            }
            bindAvatarView(vh, view);
            break;
        case 12:
            if (feed.isSelected()) {
                view = View.inflate(parent.getContext(), R.layout.row_chat_pic_to, null);
                vh.sendingProgress = (ProgressBar) view.findViewById(R.id.pb_sending);
                vh.uploadProgress = (ProgressBar) view.findViewById(R.id.pb_uploading);
            } else {
                view = View.inflate(parent.getContext(), R.layout.row_chat_pic_from, null);
            }

            vh.infoContainer = (ViewGroup) view.findViewById(R.id.layout_info_container);
            vh.infoContainer.setOnClickListener(this);
            vh.infoContainer.setOnLongClickListener(this);
            vh.picView = (ImageView) view.findViewById(R.id.iv_pic_src);
            vh.pageIndicator = (ImageView) view.findViewById(R.id.page_indicator);

            vh.actorNameAndTime = (NameAndTimeTextView) view.findViewById(R.id.tv_actor_name);
            vh.contentText = (TextView) view.findViewById(R.id.tv_title);
            bindExtraButton(vh, view);
            bindAnnotateButton(vh, view);
            bindCommentButton(vh, view);
            bindNoteButton(vh, view);
            bindAvatarView(vh, view);
            break;
        case 13:
            // The loading row has no holder fields, and bindView binds nothing for type 13 beyond
            // the stamp.
            view = new ProgressBar(context);
            break;

        case 14:
            view = View.inflate(parent.getContext(), R.layout.row_chat_beginning, null);
            vh.beginningDescription = (TextView) view.findViewById(R.id.tv_description);
            vh.editButton = (ImageView) view.findViewById(R.id.iv_edit);
            vh.addMembers = (TextView) view.findViewById(R.id.tv_add_members);
            vh.addMembers.setOnClickListener(this);
            vh.addService = (TextView) view.findViewById(R.id.tv_add_service);
            vh.addService.setOnClickListener(this);
            vh.emailToBinder = (TextView) view.findViewById(R.id.tv_email_to_binder);
            vh.emailToBinder.setOnClickListener(this);

            vh.editButton.setOnClickListener(this);
            vh.separator = view.findViewById(R.id.separator);

            break;
        case 15:
            if (feed.isSelected()) {
                view = View.inflate(parent.getContext(), R.layout.row_chat_audio_comment_to, null);
            } else {
                view = View.inflate(parent.getContext(), R.layout.row_chat_audio_comment_from, null);
            }

            vh.playButton = (ImageView) view.findViewById(R.id.iv_play_btn);
            vh.playButton.setOnClickListener(this);

            vh.picView = (ImageView) view.findViewById(R.id.iv_pic_src);
            vh.audioProgress = (ProgressBar) view.findViewById(R.id.pb_audio_progressing);
            vh.sendingProgress = (ProgressBar) view.findViewById(R.id.pb_sending);

            vh.timerText = (TextView) view.findViewById(R.id.tv_timer_conter);
            vh.infoContainer = (ViewGroup) view.findViewById(R.id.layout_info_container);
            vh.infoContainer.setOnClickListener(this);
            vh.infoContainer.setOnLongClickListener(this);
            vh.bottomButtons = (LinearLayout) view.findViewById(R.id.layout_bottom_buttons);

            bindAnnotateButton(vh, view);
            bindCommentButton(vh, view);
            bindNoteButton(vh, view);
            bindActorViews(vh, view);
            bindAvatarView(vh, view);
            break;
        default:
            view = new RelativeLayout(parent.getContext());
            break;
        }
        // The holder must be in the tag before the view is returned, because bindView reads it
        // back without a check.
        view.setTag(vh);
        ViewRecycler.registerView(this, view);
        return view;
    }

    /**
     * Both fields are looked up in every layout that calls this; views a layout lacks stay null.
     */
    private void bindActorViews(ViewHolder vh, View view) {
        vh.actorName = (TextView) view.findViewById(R.id.tv_actor_name);
        vh.contentText = (TextView) view.findViewById(R.id.tv_title);
    }

    /**
     * The annotate button is assumed to exist in each layout that calls this, because the listener
     * is set without a null check.
     */
    private void bindAnnotateButton(ViewHolder vh, View view) {
        vh.annotateButton = (ImageView) view.findViewById(R.id.iv_annotate_button);
        vh.annotateButton.setOnClickListener(this);
    }

    /**
     * The comment button is set up without a null check; the count view may be missing and
     * bindCommentCount checks for that.
     */
    private void bindCommentButton(ViewHolder vh, View view) {
        vh.commentButton = (ImageView) view.findViewById(R.id.iv_comment_button);
        vh.commentButton.setOnClickListener(this);
        vh.commentCount = (TextView) view.findViewById(R.id.tv_comment_number);
    }

    /**
     * Null-safe, since not every calling layout has an extra button.
     */
    private void bindExtraButton(ViewHolder vh, View view) {
        ImageView ivExtra = (ImageView) view.findViewById(R.id.iv_extra_button);
        if (ivExtra != null) {
            ivExtra.setOnClickListener(this);
        }
        vh.extraButton = ivExtra;
    }

    /**
     * Null-safe; layouts without a note button leave the field null.
     */
    private void bindNoteButton(ViewHolder vh, View view) {
        vh.noteButton = (ImageView) view.findViewById(R.id.iv_note_button);
        if (vh.noteButton != null) {
            vh.noteButton.setOnClickListener(this);
        }
    }

    /**
     * Every layout calls this, so avatar and timeStamp may be null where the layout lacks them.
     * The avatar gets a 2-unit white border and both tap listeners.
     */
    private void bindAvatarView(ViewHolder vh, View view) {

        MXAvatarImageView avatar = (MXAvatarImageView) view.findViewById(R.id.avatar);
        if (avatar != null) {
            avatar.setBorder(2, getContext().getResources().getColor(R.color.white));
            avatar.setOnClickListener(this);
            avatar.setOnLongClickListener(this);
        }
        vh.avatar = avatar;
        vh.timeStamp = (TextView) view.findViewById(R.id.tv_timer_stamp);
    }

    /**
     * Maps a tapped child view to an action. The wrapper comes from the view's tag when it is one.
     * To-do, beginning-row and edit taps call the listener themselves and return; every other
     * mapped tap reaches the final call, which needs a listener, a wrapper and an action.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        FeedItemWrapper feed = null;
        if (view.getTag() instanceof FeedItemWrapper) {
            feed = (FeedItemWrapper) view.getTag();
        }
        ClickAction action = null;
        // Expanding email attachments: the flag is set and the list is redrawn, so the next
        // bindEmail for this row takes the expanded path.
        if (id == R.id.layout_attachment) {
            feed.setEmailFlag(true);
            notifyDataSetChanged();
            return;
        } else {
            if (id == R.id.iv_play_btn) {
                action = ClickAction.AUDIO;
            } else if (id == R.id.iv_video_play_btn) {
                action = ClickAction.VIDEO;
            } else if (id == R.id.iv_pic_src || id == R.id.iv_video_src || id == R.id.tv_book_mark || id == R.id.tv_file_name || id == R.id.layout_info_container) {
                if (feed.getViewType() == 2) {
                    action = ClickAction.COMMENT;
                } else {
                    action = ClickAction.PAGE;
                }
            } else if (id == R.id.iv_extra_button) {
                action = ClickAction.EXTRA;
            } else if (id == R.id.avatar) {
                action = ClickAction.AVATAR;
            } else if (id == R.id.iv_annotate_button) {
                // Rows of view type 12 turn the annotate button into an edit action.
                if (feed.getViewType() == 12) {
                    action = ClickAction.EDIT;
                } else {
                    action = ClickAction.ANNOTATE;
                }
            } else if (id == R.id.iv_comment_button) {
                action = ClickAction.COMMENT;
            } else if (id == R.id.iv_note_button) {
                action = ClickAction.NOTE;
            } else if (id == R.id.layout_todo_container) {
                // To-do taps send the to-do item as the extra with a null feed, and are ignored
                // for wrappers that report a deleted to-do.
                if (feed != null && !feed.isTodoDelete()) {
                    BoardItem item = feed.getFeedItem().getTodo();
                    if (listener != null) {
                        listener.onAction(ClickAction.TODO, null, view, item);
                    }
                }
                return;
            } else if (id == R.id.tv_todo_activities) {
                if (feed != null && !feed.isTodoDelete()) {
                    BoardItem item = feed.getFeedItem().getTodo();
                    if (listener != null) {
                        listener.onAction(ClickAction.TODO_ACTIVITIES, null, view, item);
                    }
                }
                return;
            } else if (id == R.id.tv_add_members) {
                if (null != listener) {
                    listener.onAction(ClickAction.BEGINNING_ADD_MEMBERS, null, view, null);
                }
                return;
            } else if (id == R.id.tv_add_service) {
                if (null != listener) {
                    listener.onAction(ClickAction.BEGINNING_ADD_SERVICE, null, view, null);
                }
                return;
            } else if (id == R.id.tv_email_to_binder) {
                if (null != listener) {
                    listener.onAction(ClickAction.BEGINNING_EMAIL_TO_BINDER, null, view, null);
                }
                return;
            } else if (id == R.id.iv_edit) {

                if (null != listener) {
                    listener.onAction(ClickAction.BEGINNING_EDIT, feed, view, view.getTag());
                }
                return;
            }

        }
        if (listener != null && feed != null && action != null) {
            listener.onAction(action, feed, view, null);
        }

    }

    /**
     * Always returns true, so a long press is consumed even when no listener is set or the id
     * matches nothing. Container and bookmark long presses send no wrapper.
     */
    @Override
    public boolean onLongClick(View view) {
        int id = view.getId();
        FeedItemWrapper feed = (FeedItemWrapper) view.getTag();
        if (id == R.id.avatar) {
            if (listener != null) {
                listener.onAction(ClickAction.AVATAR_LONG, feed, view, null);
            }
        } else if (id == R.id.layout_todo_container) {
            // Deleted to-dos ignore the long press.
            if (feed.getFeedItem().getType() != BinderTypes.FeedType.FEED_TODO_DELETE) {
                BoardItem item = feed.getFeedItem().getTodo();
                if (listener != null) {
                    listener.onAction(ClickAction.TODO_LONG, null, view, item);
                }
            }
        } else if (id == R.id.layout_info_container) {
            if (listener != null) {
                listener.onAction(ClickAction.CONTAINER_LONG, null, view, null);
            }
        } else if (id == R.id.tv_book_mark) {
            if (listener != null) {
                listener.onAction(ClickAction.CONTAINER_LONG, null, view, null);
            }
        }
        return true;
    }

    /**
     * Finds the item that follows the given FeedItem by reference, not by equals. It returns null
     * when the item is last or not in the adapter. With items A, B, C, nextFeed(B) gives C and
     * nextFeed(C) gives null.
     */
    public FeedItem nextFeed(FeedItem feedItem) {
        for (int i = 0; i < getCount(); i++) {
            if (feedItem == getItem(i).getFeedItem()) {
                if (i == getCount() - 1) {
                    return null;
                }
                return getItem(i + 1).getFeedItem();
            }
        }
        return null;
    }

    /**
     * Returns no comparator for the base adapter.
     */
    @Override
    protected Comparator<? super FeedItemWrapper> getComparator() {
        return null;
    }

    /**
     * With the "chat" constraint only board comments pass; any other constraint, "" included, lets
     * every item through.
     */
    @Override
    public boolean matches(FeedItemWrapper object, String constraint) {
        if (constraint.equals("chat")) {
            return object.isBoardComment();
        } else {
            return true;
        }
    }

    /**
     * Rebuilds the expanded attachment list. Old rows are removed first so a rebind does not add
     * them twice. The email flag is set, then one row per attachment is appended to the info
     * container, each keeping its index in the list.
     */
    private void bindAttachments(FeedItemWrapper feed, ViewHolder vh) {
        if (feed == null) {
            return;
        }
        List<BoardResource> attachments = feed.getFeedItem().getAnnotations();
        if (attachments != null && attachments.size() > 0) {
            removeAttachmentViews(vh);
            feed.setEmailFlag(true);
            for (int i = 0; i < attachments.size(); i++) {
                addAttachmentView(vh.infoContainer, attachments.get(i), feed, i);
            }
        }
    }

    // Removes the attachment rows that follow the attachment container
    private void removeAttachmentViews(ViewHolder vh) {
        // If the boundary view sits at index 2 of 5 children, the 2 views at indices 3 and 4 are
        // removed. A missing boundary (-1) or a boundary that is already the last child removes
        // nothing.
        if (vh != null && vh.infoContainer != null) {
            int start = vh.infoContainer.indexOfChild(vh.bottomButtons);
            if (start != -1) {
                int end = vh.infoContainer.getChildCount() - 1;
                if (start != end) {
                    vh.infoContainer.removeViews(start + 1, end - start);
                }
            }
        }
    }

    /**
     * Inflates one attachment row showing the resource's file name. A tap on the name opens the
     * attachment at this index and a tap on the share icon shares it, and the row is appended to
     * the given container.
     */
    private void addAttachmentView(ViewGroup container, final BoardResource brc, final FeedItemWrapper feed, final int index) {
        View view = View.inflate(container.getContext(), R.layout.row_attachment, null);
        if (view != null) {
            TextView tvAttachmentName = (TextView) view.findViewById(R.id.tv_attachment_name);
            if (tvAttachmentName != null) {
                tvAttachmentName.setText(brc.getFileName());
                tvAttachmentName.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        openEmailResource(feed, index);

                    }
                });
            }
            ImageView ivIcon = (ImageView) view.findViewById(R.id.iv_attachment_share);
            if (ivIcon != null) {
                ivIcon.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        shareEmailResource(feed, index);

                    }
                });
            }
            container.addView(view);
        }
    }

    /**
     * Sends EMAIL_RESOURCE_SHARE with the attachment index as the extra and no view.
     */
    private void shareEmailResource(FeedItemWrapper item, Integer i) {
        if (listener != null && item != null) {
            listener.onAction(ClickAction.EMAIL_RESOURCE_SHARE, item, null, i);
        }
    }

    /**
     * Sends EMAIL_RESOURCE with the attachment index as the extra and no view.
     */
    private void openEmailResource(FeedItemWrapper item, Integer i) {
        if (listener != null && item != null) {
            listener.onAction(ClickAction.EMAIL_RESOURCE, item, null, i);
        }
    }
}
