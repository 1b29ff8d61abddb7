/*
 * Binds chat feed entries to list row views. newView picks a layout from each FeedItem's numeric
 * type and, for most types, from isFlagged. It caches the looked-up child views in a ViewHolder
 * stored as the row's tag, and bindView fills that holder through one bind method per type.
 * Clickable child views carry the FeedItem as their tag, so onClick and onLongClick can turn a tap
 * into a ClickAction sent to the registered Listener, which also supplies the session and drives
 * audio progress. timeSeparators decides which rows show a timestamp, so updateTimeSeparators must
 * run after the item list changes and before rows are bound.
 */
package com.belrazo.binder.chat;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.AppContext;
import com.belrazo.binder.R;
import com.belrazo.binder.ThemeConstants;
import com.belrazo.binder.adapter.BinderListAdapter;
import com.belrazo.binder.board.Attachment;
import com.belrazo.binder.board.BinderFeed;
import com.belrazo.binder.board.BinderFileSource;
import com.belrazo.binder.board.BinderTypes.BoardRole;
import com.belrazo.binder.board.BinderTypes.FeedType;
import com.belrazo.binder.board.BinderTypes.PageType;
import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.board.BoardMember;
import com.belrazo.binder.board.Comment;
import com.belrazo.binder.board.Page;
import com.belrazo.binder.board.TodoItem;
import com.belrazo.binder.contacts.ContactHelper;
import com.belrazo.binder.util.BoardTitleFormatter;
import com.belrazo.binder.util.DeviceUtils;
import com.belrazo.binder.util.ImageLoader;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.widget.MXAvatarImageView;
import com.belrazo.core.model.FileResource;

import java.net.URI;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

/**
 * The adapter itself is the click and long-click listener for every interactive child view it
 * inflates, so one onClick/onLongClick pair tells taps apart by view id and reads the FeedItem
 * from the view's tag.
 */
public class ChatAdapter extends BinderListAdapter<FeedItem> implements View.OnClickListener,
        View.OnLongClickListener {
    /**
     * Fetched once in the constructor; bindLink passes rich-text messages through its a method and
     * parses the result as HTML.
     */
    private org.c.a.e emoticonParser;
    /**
     * May be null, both at first and after clearListener. Every use is guarded, so rows still bind
     * with default text and clicks send nothing while it is absent.
     */
    private Listener listener;
    /**
     * One flag per adapter position saying whether that row shows its timestamp. Only
     * updateTimeSeparators rebuilds it; bindTimeStamp reads it and ignores positions past its end.
     */
    private List<Boolean> timeSeparators;

    public enum ClickAction {
        AUDIO,
        AVATAR,
        AVATAR_LONG,
        VIDEO,
        EXTRA,
        PAGE,
        ANNOTATE,
        EDIT,
        COMMENT,
        SHARE,
        EMAIL_RESOURCE,
        EMAIL_RESOURCE_SHARE,
        TODO,
        NOTE,
        TODO_LONG,
        CONTAINER_LONG,
        BEGINNING_EDIT,
        BEGINNING_ADD_MEMBERS
    }

    /**
     * Stored as a feed's getData() value. bindAudioState casts it and treats null as NORMAL;
     * bindVideo only checks it for PLAYING.
     */
    public enum AudioState {
        NORMAL,
        DOWNLOAD,
        PLAYING,
        RECORDING
    }

    /**
     * Callback target for row actions, audio progress and the current session; the adapter asks it
     * for the session again on each bind instead of caching it.
     */
    public interface Listener {
        public void onItemAction(ClickAction action, FeedItem item, View view, Object extra);

        /**
         * Called while binding a PLAYING or RECORDING audio row, so the owner can drive that row's
         * progress bar and timer text; this adapter always passes false for navigateToAudio.
         */
        public void bindAudioPlayer(ProgressBar pb_timer, TextView tv_timer, boolean navigateToAudio);

        /**
         * May return null; each caller here checks for that and falls back to defaults such as the
         * generated beginning text or the plain "added a page" caption.
         */
        public BinderFileSource getSession();
    }

    public ChatAdapter(Context ctx) {
        super(ctx);
        // Obtained once per adapter, so binding a text row reuses the same parser instance.
        emoticonParser = org.c.a.a_2.a().b();
        timeSeparators = new ArrayList<Boolean>();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * After this call clicks produce no actions, audio rows no longer hand their views to a
     * player, and session-based text falls back to its defaults.
     */
    public void clearListener() {
        this.listener = null;
    }

    /**
     * Flags the rows that start a new time block. Example with timestamps 0, 100000 and 500000 ms
     * at positions 0, 1 and 2: the reference starts at 500000; item 1 is 400000 ms older, which
     * gives true and moves the reference to 100000; item 0 is 100000 ms older, which gives false.
     * The result is [true, false, true].
     */
    public void updateTimeSeparators() {
        timeSeparators.clear();
        if (getCount() > 0) {
            // An item without a feed counts as Long.MAX_VALUE. A later comparison against it is
            // then never positive, while comparing MAX_VALUE against a real timestamp always
            // exceeds the limit.
            long thisTime = Long.MAX_VALUE;
            long previousTime = Long.MAX_VALUE;
            FeedItem feedItem = getItem(getCount() - 1);
            BinderFeed feed = feedItem.getFeed();
            if (feed != null) {
                thisTime = feed.getTimestamp();
            }
            previousTime = thisTime;
            // Walks from the second-to-last item toward the first and inserts each flag at the
            // front. After the final insert at index 0, position p holds the flag computed for
            // item p-1, and the list length equals getCount().
            for (int i = getCount() - 2; i >= 0; i--) {
                long tempTime = Long.MAX_VALUE;
                FeedItem tempFeedItem = getItem(i);
                BinderFeed tempFeed = tempFeedItem.getFeed();
                if (tempFeed != null) {
                    tempTime = tempFeed.getTimestamp();
                }
                // Inactive for 5 min
                if (previousTime - tempTime > 300000L) {
                    // The reference time moves only when a separator is placed. A run of messages
                    // each less than 5 minutes apart therefore still gets a separator once the
                    // total gap from the last reference passes 300000 ms.
                    previousTime = tempTime;
                    timeSeparators.add(0, true);
                } else {
                    timeSeparators.add(0, false);
                }
            }
            // always display the first item
            timeSeparators.add(0, true);
        }
    }

    /**
     * Ids are positions, so an item's id changes whenever items before it are added or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Encodes the layout type and the flag in one number: type*2, plus 0 when flagged and 1
     * otherwise. A flagged file (type 4) gives 8 and an unflagged one gives 9. A null item gives
     * -1.
     */
    @Override
    public int getItemViewType(int position) {
        FeedItem item = getItem(position);
        if (item == null) {
            return -1;
        }
        int type = item.getType();
        int to = item.isFlagged() ? 0 : 1;
        return type * 2 + to;
    }

    /**
     * Must be larger than any value getItemViewType returns. The highest type with a layout, 14,
     * yields 28 or 29, both below 30.
     */
    @Override
    public int getViewTypeCount() {
        return 30;
    }

    /**
     * Reads back the holder that newView stored as the view's tag, so the view must have been
     * created for this item's view type. Type 13 and unknown types get only the timestamp step,
     * since no case below matches them.
     */
    @Override
    protected void bindView(View view, Context context, int position) {
        ViewHolder holder = (ViewHolder) view.getTag();
        FeedItem item = getItem(position);
        if (item == null) {
            return;
        }
        // Tagging the icon and the info container before the type-specific binder lets onClick and
        // onLongClick recover the item from those views.
        if (holder.icon != null) {
            holder.icon.setTag(item);
        }
        if (holder.infoContainer != null) {
            holder.infoContainer.setTag(item);
        }
        // Runs for every row type; rows whose layout has no timer view return early inside
        // bindTimeStamp.
        bindTimeStamp(holder, position, context, item.getFeed());
        int type = item.getType();
        switch (type) {
            case 0: // audio
                bindAudioState(holder, item);
                break;
            case 1: // text message
                bindLink(holder, item);
                break;
            case 2: // comment
                bindComment(holder, item, context);
                break;
            case 3: // relationship and board events
                bindRelationship(holder, item, context);
                break;
            case 4: // file
                bindFile(holder, item);
                break;
            case 5: // video
                bindVideo(holder, item, context);
                break;
            case 6: // annotation
                bindAnnotation(holder, item, context);
                break;
            case 7: // web link
                bindWebLink(holder, item, context);
                break;
            case 8: // picture
            case 12: // note
                bindPicture(holder, item, context);
                break;
            case 9: // group call
                bindGroupCall(holder, item, context);
                break;
            case 10: // email
                bindEmail(holder, item, context);
                break;
            case 11: // to-do
                bindTodo(holder, item, context);
                break;
            case 14: // beginning of the binder
                bindStatus(holder, item);
                break;
            default:
                break;
        }
    }

    /**
     * Fills the beginning-of-binder row: the description text, plus the edit controls shown
     * according to the board's permissions taken from the feed.
     */
    private void bindStatus(ViewHolder holder, FeedItem item) {
        if (holder == null || item == null) {
            return;
        }
        BinderFileSource session = null;
        if (listener != null) {
            session = listener.getSession();
        }
        String status = null;
        if (session != null) {
            status = session.getStatus();
        }
        if (holder.description != null) {
            // The session's status text takes precedence; the generated beginning text is used
            // only when the status is null or empty.
            if (TextUtils.isEmpty(status)) {
                status = buildBeginningText(item);
            }
            holder.description.setText(status);
        }
        // The separator and add-members link appear only when the board can be edited; the edit
        // button appears only for the board owner.
        BoardItem board = item.getFeed().createBoardItem();
        if (board != null) {
            if (holder.separator != null) {
                holder.separator.setVisibility(board.canEdit() ? View.VISIBLE : View.GONE);
            }
            if (holder.addMembers != null) {
                holder.addMembers.setVisibility(board.canEdit() ? View.VISIBLE : View.GONE);
            }
            if (holder.editButton != null) {
                // The status string becomes the edit button's tag, and onClick passes it on as the
                // extra of BEGINNING_EDIT.
                holder.editButton.setTag(status);
                holder.editButton.setVisibility(board.isOwner() ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Returns null when there is no item or board. Otherwise it fills a string resource with the
     * board name, the owner name and the date formatted from the feed timestamp, using empty
     * strings for missing names. Chat boards use a different resource from ordinary binders.
     */
    private String buildBeginningText(FeedItem item) {
        if (item == null) {
            return null;
        }
        BoardItem board = item.getFeed().createBoardItem();
        if (board == null) {
            return null;
        }
        String boardName = BoardTitleFormatter.getBoardDisplayName(board);
        BoardMember owner = board.getOwner();
        String ownerName = null;
        if (owner != null) {
            ownerName = owner.getName();
        }
        int resId = board.isChat() ? R.string.This_is_the_beginning_of_the_chat_binder
                : R.string.This_is_the_beginning_of_the_binder;
        String date = DeviceUtils.formatDate(AppContext.getContext(), item.getFeed().getTimestamp(), false);
        return AppContext.getString(
                resId,
                new Object[] {!TextUtils.isEmpty(boardName) ? boardName : "",
                        !TextUtils.isEmpty(ownerName) ? ownerName : "", date });
    }

    private void bindTodo(ViewHolder holder, FeedItem item, Context c) {

        if (item == null || holder == null) {
            return;
        }

        TodoItem todo = item.getFeed().getTodo();
        if (todo == null) {
            return;
        }
        if (holder.todoContainer != null) {
            holder.todoContainer.setTag(item);
        }
        FeedType type = item.getFeed().getFeedType();
        switch (type) {
            case FEED_TODO_ASSIGN:
                bindTodoAssign(holder, item, todo, c);
                break;
            case FEED_TODO_COMPLETE:
                bindTodoComplete(holder, item, c);
                break;
            case FEED_TODO_COMMENT:
                bindTodoComment(holder, item, c);
                break;
            case FEED_TODO_CREATE:
                bindTodoCreate(holder, item, c);
                break;
            case FEED_TODO_DELETE:
                bindTodoDelete(holder, item, c);
                break;
            case FEED_TODO_DUE_DATE:
                bindTodoDueDate(holder, item, todo, c);
                break;
            case FEED_TODO_DUE_DATE_ARRIVE:
                bindTodoDueDateArrive(holder, item, c);
                break;
            case FEED_TODO_REOPEN:
                bindTodoReopen(holder, item, c);
                break;
            case FEED_TODO_ATTACHMENT:
                bindTodoAttachment(holder, item, c);
                break;
            case FEED_TODO_UPDATE:
                bindTodoUpdate(holder, item, c);
                break;
            default:
                break;
        }

        if (holder.todoContent != null) {
            holder.todoContent.setCompleted(todo.isCompleted());
            if (type == FeedType.FEED_TODO_CREATE || type == FeedType.FEED_TODO_REOPEN) {
                holder.todoContent.applyActiveStyle();
            } else {
                holder.todoContent.applyInactiveStyle();
            }
            holder.todoContent.setTodoContent(todo.getName());
        }

        if (holder.activities != null && listener != null) {
            BinderFileSource session = listener.getSession();
            if (session != null) {
                // The activity count comes from the session and the label text is only rewritten
                // when the count is above 1. Example: 3 on a comment event shows the plural text
                // for 3, while 3 on a create or delete event, or any count of 1 or less, hides the
                // label.
                int size = session.getTodoActivityCount(todo);
                if (size > 1) {
                    holder.activities.setText(AppContext.getQuantityString(R.plurals.activities, size,
                            new Object[] {size}));
                }

                holder.activities
                        .setVisibility((size > 1 && !isCreateOrDelete(type)) ? View.VISIBLE
                                : View.GONE);
            }

        }

        bindAvatar(holder, item);

    }

    /**
     * Create and delete events never show the activity count, whatever the session reports.
     */
    private boolean isCreateOrDelete(FeedType type) {
        return type == FeedType.FEED_TODO_DELETE || type == FeedType.FEED_TODO_CREATE;
    }

    private void bindTodoDueDateArrive(ViewHolder holder, FeedItem item, Context c) {

        if (holder.todoAction != null) {
            holder.todoAction.setVisibility(View.VISIBLE);
            holder.todoAction.setSpacerVisible(false);
            TodoItem todoItem = item.getFeed().getTodo();
            String actionStr = "";
            if (todoItem != null) {
                actionStr = c.getString(R.string._is_due, item.getFeed().getTodo().getName());
            }
            holder.todoAction.setAction(actionStr);

            if (holder.title != null) {
                holder.title.setVisibility(View.VISIBLE);
                String actor = BoardTitleFormatter.getActorDisplayName(item.getFeed());
                String title = c.getString(R.string._updated_, actor);
                holder.title.setText(title);
            }
        }

        if (holder.dueDateContainer != null) {
            holder.dueDateContainer.setVisibility(View.GONE);
        }

        if (holder.todoContent != null) {
            holder.todoContent.setSpacerVisible(false);
        }

    }

    /**
     * The action names the assignee taken from the feed's target member. Without a target member
     * no action text is set, though the action view is still made visible.
     */
    private void bindTodoAssign(ViewHolder holder, FeedItem item, TodoItem todo, Context c) {
        if (holder.todoAction != null) {
            holder.todoAction.setVisibility(View.VISIBLE);
            holder.todoAction.setSpacerVisible(false);
            BoardMember boardMember = item.getFeed().getTargetMember();
            if (boardMember != null) {
                String member = BoardTitleFormatter.getMemberDisplayName(boardMember);
                // The display name of the target member fills the Assigned_to_ resource.
                String actionStr = c.getString(R.string.Assigned_to_, member);
                holder.todoAction.setAction(actionStr);
            }
            if (holder.title != null) {
                holder.title.setVisibility(View.VISIBLE);
                String actor = BoardTitleFormatter.getActorDisplayName(item.getFeed());
                String title = c.getString(R.string._updated_, actor);
                holder.title.setText(title);
            }
        }
        if (holder.todoContent != null) {
            holder.todoContent.setSpacerVisible(false);
        }
        if (holder.dueDateContainer != null) {
            holder.dueDateContainer.setVisibility(View.GONE);
        }

    }

    /**
     * Fixed Reopened action under the actor's "updated" title, with the content spacer off and the
     * due-date area hidden.
     */
    private void bindTodoReopen(ViewHolder holder, FeedItem item, Context c) {
        if (holder.todoAction != null) {
            holder.todoAction.setVisibility(View.VISIBLE);
            holder.todoAction.setSpacerVisible(false);
            holder.todoAction.setAction(R.string.Reopened);

            if (holder.title != null) {
                holder.title.setVisibility(View.VISIBLE);
                String actor = BoardTitleFormatter.getActorDisplayName(item.getFeed());
                String title = c.getString(R.string._updated_, actor);
                holder.title.setText(title);
            }
        }
        if (holder.todoContent != null) {
            holder.todoContent.setSpacerVisible(false);
        }
        if (holder.dueDateContainer != null) {
            holder.dueDateContainer.setVisibility(View.GONE);
        }

    }

    /**
     * Fixed Completed action under the actor's "updated" title; the completed look itself comes
     * from setCompleted in bindTodo.
     */
    private void bindTodoComplete(ViewHolder holder, FeedItem item, Context c) {
        if (holder.todoAction != null) {
            holder.todoAction.setVisibility(View.VISIBLE);
            holder.todoAction.setSpacerVisible(false);
            holder.todoAction.setAction(R.string.Completed);

            if (holder.title != null) {
                holder.title.setVisibility(View.VISIBLE);
                String actor = BoardTitleFormatter.getActorDisplayName(item.getFeed());
                String title = c.getString(R.string._updated_, actor);
                holder.title.setText(title);
            }
        }
        if (holder.todoContent != null) {
            holder.todoContent.setSpacerVisible(false);
        }
        if (holder.dueDateContainer != null) {
            holder.dueDateContainer.setVisibility(View.GONE);
        }

    }

    /**
     * Hides the action line. The "added" title appears only on unflagged rows, and flagged rows
     * hide the title view.
     */
    private void bindTodoCreate(ViewHolder holder, FeedItem item, Context c) {

        if (holder.todoAction != null) {
            holder.todoAction.setVisibility(View.GONE);
        }
        if (holder.title != null) {
            if (item.isFlagged()) {
                holder.title.setVisibility(View.GONE);
            } else {
                holder.title.setVisibility(View.VISIBLE);
                String actor = BoardTitleFormatter.getActorDisplayName(item.getFeed());
                String title = c.getString(R.string._added, actor);
                holder.title.setText(title);
            }
        }
        if (holder.todoContent != null) {
            holder.todoContent.setSpacerVisible(false);
        }
        if (holder.dueDateContainer != null) {
            holder.dueDateContainer.setVisibility(View.GONE);
        }

    }

    private void bindTodoDelete(ViewHolder holder, FeedItem item, Context c) {

        if (holder.todoAction != null) {
            holder.todoAction.setVisibility(View.VISIBLE);
            holder.todoAction.setSpacerVisible(false);
            holder.todoAction.setAction(R.string.Delete);

            if (holder.title != null) {
                holder.title.setVisibility(View.VISIBLE);
                String actor = BoardTitleFormatter.getActorDisplayName(item.getFeed());
                String title = c.getString(R.string._updated_, actor);
                holder.title.setText(title);
            }
        }

        if (holder.todoContent != null) {
            holder.todoContent.setSpacerVisible(false);
        }
        if (holder.dueDateContainer != null) {
            holder.dueDateContainer.setVisibility(View.GONE);
        }

    }

    /**
     * Shows the comment text as the action only when it is non-empty. Unlike the other events, the
     * title is set even without an action view, and it uses the "commented" wording.
     */
    private void bindTodoComment(ViewHolder holder, FeedItem item, Context c) {

        if (holder.todoAction != null) {
            holder.todoAction.setVisibility(View.VISIBLE);
            holder.todoAction.setSpacerVisible(false);
            Comment comment = item.getFeed().getTodoComment();
            if (comment != null) {
                String commentText = comment.getText();
                if (!TextUtils.isEmpty(commentText)) {
                    holder.todoAction.setComment(commentText);
                }
            }
        }

        if (holder.title != null) {
            holder.title.setVisibility(View.VISIBLE);
            String actor = BoardTitleFormatter.getActorDisplayName(item.getFeed());
            String title = c.getString(R.string._commented_, actor);
            holder.title.setText(title);
        }

        if (holder.todoContent != null) {
            holder.todoContent.setSpacerVisible(false);
        }
        if (holder.dueDateContainer != null) {
            holder.dueDateContainer.setVisibility(View.GONE);
        }

    }

    private void bindTodoDueDate(ViewHolder holder, FeedItem item, TodoItem todo, Context c) {

        if (holder.todoAction != null) {
            holder.todoAction.setVisibility(View.GONE);
            if (holder.title != null) {
                holder.title.setVisibility(View.VISIBLE);
                String actor = BoardTitleFormatter.getActorDisplayName(item.getFeed());
                String title = c.getString(R.string._updated_, actor);
                holder.title.setText(title);
            }
        }

        if (holder.todoContent != null) {
            holder.todoContent.setSpacerVisible(true);
        }
        if (holder.dueDateContainer != null) {
            holder.dueDateContainer.setVisibility(View.VISIBLE);
        }
        if (holder.dueDate != null) {
            holder.dueDate
                    .setText(getAdapterContext().getString(R.string.Due_on_,
                            BoardTitleFormatter.formatDueDate(todo.getDueDate())));
        }

    }

    /**
     * Fixed Updated_the_attachment action under the actor's "updated" title.
     */
    private void bindTodoAttachment(ViewHolder holder, FeedItem item, Context c) {

        if (holder.todoAction != null) {
            holder.todoAction.setVisibility(View.VISIBLE);
            holder.todoAction.setSpacerVisible(false);
            holder.todoAction.setAction(R.string.Updated_the_attachment);

            if (holder.title != null) {
                holder.title.setVisibility(View.VISIBLE);
                String actor = BoardTitleFormatter.getActorDisplayName(item.getFeed());
                String title = c.getString(R.string._updated_, actor);
                holder.title.setText(title);
            }
        }
        if (holder.todoContent != null) {
            holder.todoContent.setSpacerVisible(false);
        }
        if (holder.dueDateContainer != null) {
            holder.dueDateContainer.setVisibility(View.GONE);
        }

    }

    /**
     * Generic update event with a fixed action under the actor's "updated" title.
     */
    private void bindTodoUpdate(ViewHolder holder, FeedItem item, Context c) {

        if (holder.todoAction != null) {
            holder.todoAction.setVisibility(View.VISIBLE);
            holder.todoAction.setSpacerVisible(false);
            holder.todoAction.setAction(R.string.updated_a_to_do_item);

            if (holder.title != null) {
                holder.title.setVisibility(View.VISIBLE);
                String actor = BoardTitleFormatter.getActorDisplayName(item.getFeed());
                String title = c.getString(R.string._updated_, actor);
                holder.title.setText(title);
            }
        }
        if (holder.todoContent != null) {
            holder.todoContent.setSpacerVisible(false);
        }
        if (holder.dueDateContainer != null) {
            holder.dueDateContainer.setVisibility(View.GONE);
        }

    }

    /**
     * Puts only the actor's display name into the title view; rows without a title view are
     * skipped.
     */
    private void bindText(ViewHolder holder, FeedItem item) {
        if (holder.title == null)
            return;

        String text = BoardTitleFormatter.getActorDisplayName(item.getFeed());
        holder.title.setText(text);
    }

    /**
     * Shows a file message: while unsynced it shows upload state and progress, once synced the
     * file icon, name and extra button.
     */
    private void bindFile(ViewHolder holder, FeedItem item) {
        BinderFeed feed = item.getFeed();

        // Only the flagged file layout has a progress bar and an icon. Unflagged rows therefore
        // skip the whole upload block.
        if (holder.progress != null) {
            // While unsynced, the content and extra button are hidden and an upload icon is shown.
            // The create state then decides whether the name reappears and whether the progress
            // value is updated.
            if (!feed.isSynced()) {
                holder.progress.setVisibility(View.VISIBLE);
                if (holder.icon != null) {
                    holder.icon.setImageResource(R.drawable.chat_file_upload);
                }
                if (holder.content != null) {
                    holder.content.setVisibility(View.GONE);
                }
                if (holder.extraButton != null) {
                    holder.extraButton.setVisibility(View.GONE);
                }

                FeedItem.CreateState state = item.getCreateState();
                if (state == FeedItem.CreateState.FEED_PAGES_CREATE_FILE_TRANSFERING) {
                    if (holder.content != null) {
                        holder.content.setVisibility(View.VISIBLE);
                    }
                    // Progress is truncated to int for the bar; only the file-transfer state also
                    // brings the name back.
                    holder.progress.setProgress((int) feed.getProgress());
                } else if (state == FeedItem.CreateState.FEED_PAGES_CREATE_IMAGE_TRANSFERING
                        || state == FeedItem.CreateState.FEED_PAGES_CREATE_IMAGE_TRANSFERRED) {
                    // The image transfer states update the bar but leave the name hidden.
                    holder.progress.setProgress((int) feed.getProgress());
                }
            } else {
                if (holder.icon != null) {
                    holder.icon.setImageResource(R.drawable.chat_file_unknown);
                }
                if (holder.content != null) {
                    holder.content.setVisibility(View.VISIBLE);
                }
                if (holder.extraButton != null) {
                    holder.extraButton.setVisibility(View.VISIBLE);
                }
                holder.progress.setVisibility(View.GONE);
            }
        }

        if (holder.extraButton != null) {
            holder.extraButton.setTag(item);
        }

        if (holder.content != null) {
            holder.content.setTag(item);
            // The name is written only when it is non-empty. A feed with no file resource clears
            // the text.
            FileResource binditem = feed.getFileResource();
            if (binditem != null) {
                String desc = binditem.getName();
                if (!TextUtils.isEmpty(desc)) {
                    holder.content.setText(desc);
                }
            } else {
                holder.content.setText("");
            }
        }

        bindAvatar(holder, item);

    }

    /**
     * Shared by pictures and notes (types 8 and 12). A progress bar exists only on flagged layouts
     * and is shown while unsynced. Then the thumbnail, actor name, page caption, avatar, comment
     * count and page-type badge are bound in turn.
     */
    private void bindPicture(ViewHolder holder, FeedItem item, Context c) {
        if (holder.progress != null) {
            BinderFeed feed = item.getFeed();
            if (!feed.isSynced()) {
                holder.progress.setVisibility(View.VISIBLE);
                holder.progress.setProgress((int) feed.getProgress());
            } else {
                holder.progress.setVisibility(View.GONE);
            }
        }

        bindMedia(holder, item);
        bindText(holder, item); // bind the title for the media
        bindPageInfo(holder, item, c);
        bindAvatar(holder, item);
        bindCommentCount(holder, item);
        bindIndicator(holder, item);
        if (holder.noteButton != null) {
            holder.noteButton.setTag(item);
        }
    }

    /**
     * The checks run in order, so a note (type 12) shows the note badge even if it is also a
     * whiteboard page. Anything that matches none of the checks hides the badge.
     */
    private void bindIndicator(ViewHolder holder, FeedItem item) {
        if (holder.pageIndicator != null && item != null) {
            if (item.getType() == 12) {
                holder.pageIndicator.setImageResource(R.drawable.note_indicator);
                holder.pageIndicator.setVisibility(View.VISIBLE);
            } else if (item.isWhiteboardPage()) {
                holder.pageIndicator.setImageResource(R.drawable.whiteboard_indicator);
                holder.pageIndicator.setVisibility(View.VISIBLE);
            } else if (item.getType() == 7) {
                holder.pageIndicator.setImageResource(R.drawable.web_indicator);
                holder.pageIndicator.setVisibility(View.VISIBLE);
            } else {
                holder.pageIndicator.setVisibility(View.GONE);
            }
        }

    }

    /**
     * A count of zero or less shows empty text rather than "0".
     */
    private void bindCommentCount(ViewHolder holder, FeedItem item) {
        if (holder.commentCount != null) {
            if (item.getFeed().getItemCount() > 0) {
                holder.commentCount.setText(String.valueOf(item.getFeed().getItemCount()));
            } else {
                holder.commentCount.setText("");
            }
        }
    }

    /**
     * Picks the caption written to holder.content from the feed type. Example: a single untitled
     * page that is not from a file, whose feed sits at session index 4, is captioned with the Page
     * string formatted with 5. Two or more created pages give "<actor> added N pages".
     */
    private void bindPageInfo(ViewHolder holder, FeedItem item, Context c) {
        Page page = null;
        // Only the first page decides the page type used below.
        if (item.getFeed().getPages().size() > 0) {
            page = item.getFeed().getPages().get(0);
        }

        PageType type = null;
        if (page != null) {
            type = page.getPageType();
        }
        String name = BoardTitleFormatter.getActorDisplayName(item.getFeed());
        if (item.getFeed().getFeedType() == FeedType.FEED_PAGES_ANNOTATION) {
            holder.content.setText(name + " " + c.getString(R.string.annotated_a_page));
        } else {
            if (item.getFeed().getFeedType() == FeedType.FEED_PAGES_CREATE
                    || item.getFeed().getFeedType() == FeedType.FEED_PAGES_CREATE_WITH_ANNOTATION) {
                if (type == PageType.PAGE_TYPE_NOTE) {
                    holder.content.setText(name + " " + c.getString(R.string.created_a_Belrazo_Clip));
                } else {
                    // Two or more pages get a count; a single page gets a specific title when one
                    // can be found.
                    if (item.getFeed().getPages().size() > 1) { // added the multiple pages
                        holder.content.setText(name
                                + " "
                                + c.getString(R.string.added_pages, item.getFeed().getPages()
                                        .size()));
                    } else {
                        String title = name + " " + c.getString(R.string.added_a_page);
                        // The file path or the page title replaces the generic "added a page" text
                        // only when there is a page, a listener and a session.
                        if (page != null && listener != null && listener.getSession() != null) {
                            if (page.isFromFile()) {
                                title = listener.getSession().resolvePath(page.getFilePath());
                            } else {
                                String str = page.getTitle();
                                if (TextUtils.isEmpty(str)) {
                                    str = c.getString(R.string.Page,
                                            listener.getSession().indexOfFeed(item.getFeed()) + 1);
                                }
                                title = str;
                            }
                        }
                        holder.content.setText(title);
                    }
                }
            } else if (item.getFeed().getFeedType() == FeedType.FEED_PAGES_COMMENT) {
                holder.content.setText(name + " " + c.getString(R.string.commented_on_a_page));
            } else if (item.getFeed().getFeedType() == FeedType.FEED_PAGES_UPDATE
                    && item.getType() == 12) {
                holder.content.setText(name + " " + c.getString(R.string.updated_a_Note));
            } else {
                holder.content.setText("");
            }
        }
    }

    /**
     * Builds "<subject> <event phrase>" for membership and board events. The subject comes from
     * getRelationshipText; the phrase comes from the feed type and whether the board is a chat.
     * Returns before touching the row when the feed yields no board.
     */
    private void bindRelationship(ViewHolder holder, FeedItem item, Context c) {
        FeedType type = item.getFeed().getFeedType();
        String update = null;
        BoardItem boardItem = item.getFeed().createBoardItem();
        if (boardItem == null) {
            return;
        }
        if (type == FeedType.FEED_RELATIONSHIP_JOIN) {
            if (boardItem.isChat()) {
                update = c.getString(R.string.joined_this_chat);
            } else {
                update = c.getString(R.string.joined_this_binder);
            }
        } else if (type == FeedType.FEED_RELATIONSHIP_LEAVE) {
            if (boardItem.isChat()) {
                update = c.getString(R.string.left_this_chat);
            } else {
                update = c.getString(R.string.left_this_binder);
            }
        } else if (type == FeedType.FEED_RELATIONSHIP_INVITE) {
            // Invitees are joined with ", " in list order, so members A, B and C give "A, B, C";
            // an empty or null list gives an empty name string.
            StringBuffer names = new StringBuffer();
            List<BoardMember> list = item.getFeed().getMembers();
            if (list != null && !list.isEmpty()) {
                for (int i = 0; i < list.size(); i++) {
                    String name = BoardTitleFormatter.getMemberDisplayName(list.get(i));
                    if (names.length() == 0) {
                        names.append(name);
                    } else {
                        names.append(", ");
                        names.append(name);
                    }
                }
            }

            if (boardItem.isChat()) {
                update = c.getString(R.string.invited_to_join_this_chat, names.toString());
            } else {
                update = c.getString(R.string.invited_to_join_this_binder, names.toString());
            }
        } else if (type == FeedType.FEED_RELATIONSHIP_DECLINE) {
            if (boardItem.isChat()) {
                update = c.getString(R.string.declined_to_join_this_chat);
            } else {
                update = c.getString(R.string.declined_to_join_this_binder);
            }
        } else if (type == FeedType.FEED_RELATIONSHIP_CANCEL) {
            update = c.getString(R.string.cancelled_the_invitation_to, getActorName(item.getFeed()));
        } else if (type == FeedType.FEED_RELATIONSHIP_REMOVE) {
            if (boardItem.isChat()) {
                update = c.getString(R.string.removed_from_this_chat, getActorName(item.getFeed()));
            } else {
                update = c.getString(R.string.removed_from_this_binder, getActorName(item.getFeed()));
            }
        } else if (type == FeedType.FEED_RELATIONSHIP_CHANGE_ROLE) {
            // Without a target member the role stays BOARD_NO_ACCESS, which leads to the generic
            // changed-roles text.
            BoardRole role = BoardRole.BOARD_NO_ACCESS;
            BoardMember boardMember = item.getFeed().getTargetMember();
            if (boardMember != null) {
                role = boardMember.getRole();
            }
            if (BoardRole.BOARD_READ == role) {
                update = c
                        .getString(R.string.changed_role_to_viewer, getActorName(item.getFeed()));
            } else if (BoardRole.BOARD_READ_WRITE == role) {
                update = c
                        .getString(R.string.changed_role_to_editor, getActorName(item.getFeed()));
            } else {
                update = c.getString(R.string.changed_roles, getActorName(item.getFeed()));
            }
        } else if (type == FeedType.FEED_PAGES_DELETE) {
            update = "";
            List<Page> pages = item.getFeed().getPages();
            if (pages != null) {
                // Deleting two or more pages gives a count. One page, or an empty list, gives the
                // singular text; a null list leaves the phrase empty.
                if (pages.size() > 1) {
                    update = c.getString(R.string.removed_pages, pages.size());
                } else {
                    update = c.getString(R.string.removed_a_page);
                }
            }
        } else if (type == FeedType.FEED_BOARD_NAME_CHANGE) {
            update = c.getString(R.string.renamed_this_binder_to, item.getFeed().getNewBoardName());
        } else if (type == FeedType.FEED_BOARD_CREATE) {
            if (!boardItem.isChat()) {
                update = c.getString(R.string.created_this_binder);
            } else {
                update = c.getString(R.string.has_started_a_chat_);
            }
        } else if (type == FeedType.FEED_PAGES_UPDATE) {
            List<Page> pages = item.getFeed().getPages();
            if (pages != null) {
                if (pages.size() > 1) {
                    update = c.getString(R.string.viewed_pages, pages.size());
                } else {
                    update = c.getString(R.string.viewed_a_page);
                }
            }
        } else {
            update = "";
        }
        // The two parts are joined with one space, so an empty phrase leaves a trailing space
        // after the subject.
        String actorName = getRelationshipText(item.getFeed());
        if (holder.content != null) {
            holder.content.setText(String.format("%s %s", actorName, update));
        }
        bindAvatar(holder, item);
    }

    /**
     * Names the member the event is about: the target member's email when that member is
     * email-only, otherwise the target's display name, falling back to the actor. Never returns
     * null, since empty results become "".
     */
    private String getActorName(BinderFeed feedItem) {
        String actorName = "";
        if (feedItem == null) {
            return actorName;
        }

        BoardMember boardMember = feedItem.getTargetMember();
        if (boardMember != null) {
            if (boardMember.isEmailOnly()) {
                actorName = boardMember.getEmail();
            } else {
                actorName = BoardTitleFormatter.getMemberDisplayName(boardMember);
            }
        } else {
            actorName = BoardTitleFormatter.getActorDisplayName(feedItem);
        }
        if (TextUtils.isEmpty(actorName)) {
            actorName = "";
        }
        return actorName;
    }

    /**
     * Chooses the subject of a relationship sentence by feed type. Join events list the joined
     * members, leave events name the target member, and the other membership events name the
     * actor. Never returns null.
     */
    private String getRelationshipText(BinderFeed boardFeedItem) {
        String text = "";
        if (boardFeedItem == null) {
            return text;
        }
        FeedType type = boardFeedItem.getFeedType();
        if (type == FeedType.FEED_RELATIONSHIP_JOIN) {
            // Join events pass the joined member names and a ", " separator to org.a.b.b.d.a and
            // use its result as the subject.
            text = org.a.b.b.d.a(BoardTitleFormatter.getJoinedMemberNames(boardFeedItem), ", ");
        } else if (type == FeedType.FEED_RELATIONSHIP_LEAVE) {
            BoardMember boardMember = boardFeedItem.getTargetMember();
            if (boardMember != null) {
                if (boardMember.isEmailOnly()) {
                    text = boardMember.getEmail();
                } else {
                    text = BoardTitleFormatter.getMemberDisplayName(boardMember);
                }
            } else {
                text = BoardTitleFormatter.getActorDisplayName(boardFeedItem);
            }
        } else if (type == FeedType.FEED_RELATIONSHIP_INVITE
                || type == FeedType.FEED_RELATIONSHIP_DECLINE
                || type == FeedType.FEED_RELATIONSHIP_CANCEL
                || type == FeedType.FEED_RELATIONSHIP_REMOVE
                || type == FeedType.FEED_RELATIONSHIP_CHANGE_ROLE) {
            // These events name the actor, using the email for an email-only actor.
            BoardMember boardMember = boardFeedItem.getActor();
            if (boardMember != null && boardMember.isEmailOnly()) {
                text = boardMember.getEmail();
            } else {
                text = BoardTitleFormatter.getActorDisplayName(boardFeedItem);
            }
        } else {
            text = BoardTitleFormatter.getActorDisplayName(boardFeedItem);
        }
        if (TextUtils.isEmpty(text)) {
            text = "";
        }
        return text;
    }

    /**
     * Deleted comments hide the bottom button bar, clear the comment text and show "<actor>
     * deleted a comment". Live comments show the bar, the text and the page caption. Both cases
     * then bind the count, title, thumbnail and avatar.
     */
    private void bindComment(ViewHolder holder, FeedItem item, Context c) {
        Comment commentItem = item.getFeed().getComment();
        String commentText = "";
        if (commentItem != null) {
            commentText = commentItem.getText();
        }

        // The flag holds the comment's deleted state; a missing comment counts as not deleted.
        boolean sameID = commentItem == null ? false : commentItem.isDeleted();

        if (sameID) {
            holder.bottomButtons.setVisibility(View.GONE);
            if (holder.commentText != null) {
                holder.commentText.setText("");
            }
            String name = BoardTitleFormatter.getActorDisplayName(item.getFeed());
            String title = name + " " + c.getString(R.string.deleted_a_comment);
            holder.content.setText(title);
        } else {
            holder.bottomButtons.setVisibility(View.VISIBLE);
            if (holder.commentText != null) {
                holder.commentText.setText(commentText);
            }
            bindPageInfo(holder, item, c);
        }
        bindCommentCount(holder, item);
        bindText(holder, item); // bind the title
        bindMedia(holder, item);
        bindAvatar(holder, item);
        if (holder.noteButton != null) {
            holder.noteButton.setTag(item);
        }
    }

    /**
     * Sets the play/stop/record icon, loading spinner and timer text from the AudioState stored in
     * the feed's data.
     */
    private void bindAudioState(ViewHolder holder, FeedItem item) {
        bindAvatar(holder, item);
        long duration = 0;
        if (item.getFeed().getCommentItem() != null) {
            duration = item.getFeed().getCommentItem().getDuration();
        }
        AudioState state;
        // No stored data means no playback state has been set, which is treated as NORMAL.
        if (item.getFeed().getData() == null) {
            state = AudioState.NORMAL;
        } else {
            state = (AudioState) item.getFeed().getData();
        }

        if (state == AudioState.NORMAL) {
            if (holder.slideCancel != null) {
                holder.slideCancel.setVisibility(View.GONE);
            }
            holder.icon.setImageResource(R.drawable.chat_play);
            holder.audioLoading.setVisibility(View.GONE);
            // The duration in milliseconds is shown as seconds with at least two integer digits
            // and one decimal: 5000 becomes "05.0" and 12300 becomes "12.3".
            String time = new DecimalFormat("00.0").format(duration / (float) 1000);
            holder.content.setText(time);
            holder.progress.setProgress(0);
            // The progress bar is tagged with the feed in every AudioState branch.
            holder.progress.setTag(item.getFeed());
        } else if (state == AudioState.DOWNLOAD) {
            holder.icon.setImageResource(R.drawable.chat_play);
            holder.audioLoading.setVisibility(View.VISIBLE);
            String time = new DecimalFormat("00.0").format(duration / (float) 1000);
            holder.content.setText(time);
            holder.progress.setProgress(0);
            holder.progress.setTag(item.getFeed());
        } else if (state == AudioState.PLAYING) {
            holder.icon.setImageResource(R.drawable.chat_stop);
            holder.audioLoading.setVisibility(View.GONE);
            holder.progress.setTag(item.getFeed());

            if (listener != null) {
                // Playback and recording give the bar and timer view to the listener instead of
                // setting their values here; without a listener they keep whatever they showed
                // before.
                listener.bindAudioPlayer(holder.progress, holder.content, false);
            }
        } else if (state == AudioState.RECORDING) {
            if (holder.slideCancel != null) {
                holder.slideCancel.setVisibility(View.VISIBLE);
            }
            holder.icon.setImageResource(R.drawable.chat_recording);
            holder.audioLoading.setVisibility(View.GONE);
            holder.progress.setTag(item.getFeed());

            if (listener != null) {
                listener.bindAudioPlayer(holder.progress, holder.content, false);
            }

        } else {
            holder.icon.setImageResource(0);
            holder.content.setText("0");
            holder.progress.setProgress(0);
            holder.audioLoading.setVisibility(View.GONE);
        }
    }

    /**
     * Rich-text messages go through emoticonParser.a and Html.fromHtml; plain messages are
     * auto-linked. The sender line and the sending spinner appear only in the layouts that contain
     * them.
     */
    private void bindLink(ViewHolder holder, FeedItem item) {
        Comment link = item.getFeed().getCommentItem();
        if (link != null) {
            if (link.isRichText()) {
                String text = emoticonParser.a(link.getRichText());

                // Auto-linking is switched off for HTML so that links come from the parsed markup.
                // The plain branch sets the mask back on, because a recycled view may still carry
                // either mask.
                holder.content.setAutoLinkMask(0);
                holder.content.setText(Html.fromHtml(text));
            } else {
                if (holder.content != null) {
                    holder.content.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
                    holder.content.setText(link.getText());
                }
            }
        } else {
            if (holder.content != null) {
                holder.content.setText("");
            }
        }
        bindAvatar(holder, item);

        // Only the unflagged talk layout has the sender view. An empty sender hides it.
        String from = item.getFeed().getMessageFrom();
        if (holder.fromMessage != null) {
            if (TextUtils.isEmpty(from)) {
                holder.fromMessage.setVisibility(View.GONE);
            } else {
                holder.fromMessage.setVisibility(View.VISIBLE);
                holder.fromMessage.setText(from);
            }
        }

        // Only the flagged talk layout has this spinner; it stays visible until the message is
        // synced.
        if (holder.talkLoading != null) {
            if (!item.getFeed().isSynced()) {
                holder.talkLoading.setVisibility(View.VISIBLE);
            } else {
                holder.talkLoading.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The path comes from the feed's avatar URI and is null when there is none. The label and
     * presence come from the member whose name matches the feed's user name; presence is set only
     * when that member is found.
     */
    private void bindAvatar(ViewHolder holder, FeedItem item) {
        if (holder.avatar == null) {
            return;
        }

        holder.avatar.setTag(item);

        String path = null;

        URI uri = item.getFeed().getAvatarUri();
        if (uri != null) {
            path = uri.getPath();
        }

        BoardMember boardMember = item.getFeed().findMemberByName(item.getFeed().getUserName());
        holder.avatar.getAvatarView().setBackgroundResource(R.drawable.avatar_view_background);
        holder.avatar.setAvatar(path, ContactHelper.getAvatarLabel(boardMember));
        if (boardMember != null) {
            holder.avatar.setPresence(boardMember.getPresence());
        }
    }

    /**
     * Loads the thumbnail of the first page that has one, or the page-type icon otherwise. It then
     * applies permissions and tags the action buttons with the item so onClick can find it.
     */
    private void bindMedia(ViewHolder holder, FeedItem item) {
        String iconPath = null;
        // use the first page that has a thumbnail
        Page iconPage = null;
        if (item.getFeed().getPages().size() > 0) {
            List<Page> pages = item.getFeed().getPages();
            if (pages != null && pages.size() > 0) {
                // When no page has a thumbnail, the loop ends with iconPage on the last page, and
                // that page's type icon is used.
                for (Page page : pages) {
                    iconPage = page;
                    iconPath = page.getThumbnailPath(item.getFeed());
                    if (iconPath != null) {
                        break;
                    }
                }
            }

            if (holder.icon != null) {
                if (!TextUtils.isEmpty(iconPath)) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Decodes only the image header, which fills outWidth and outHeight without
                    // allocating a bitmap. An unreadable file reports -1 and so counts as small.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(iconPath, options);
                    int w = options.outWidth, h = options.outHeight;
                    // An image smaller than the theme thumbnail size in both width and height is
                    // loaded directly; if either dimension reaches its limit the scaled loader is
                    // used.
                    if (w < ThemeConstants.thumbnailSize[0] && h < ThemeConstants.thumbnailSize[1]) {
                        ImageLoader.loadImage(holder.icon, iconPath, false);
                    } else {
                        ImageLoader.loadScaledImage(holder.icon, iconPath);
                    }
                } else {
                    // default icon based on the page type
                    if (iconPage != null) {
                        Drawable drawable = BoardTitleFormatter.getPageIcon(iconPage);
                        holder.icon.setImageDrawable(drawable);
                    }
                }
            }
        }

        // Permissions and button tags are applied even when the feed has no pages.
        bindPermissions(holder, item.getFeed());

        if (holder.annotateButton != null) {
            holder.annotateButton.setTag(item);
        }
        if (holder.commentButton != null) {
            holder.commentButton.setTag(item);
        }
        if (holder.moreButton != null) {
            holder.moreButton.setTag(item);
        }
        if (holder.extraButton != null) {
            holder.extraButton.setTag(item);
        }
    }

    /**
     * Only non-chat boards change the annotate button. No access or read-only access disables it;
     * otherwise it is enabled unless the first page is a web or URL page.
     */
    private void bindPermissions(ViewHolder holder, BinderFeed feed) {
        if (feed == null) {
            return;
        }
        BoardItem item = null;
        item = feed.createBoardItem();
        if (item == null || item.isChat()) {
            return;
        }

        if (item.getAccessLevel() == BoardRole.BOARD_NO_ACCESS
                || item.getAccessLevel() == BoardRole.BOARD_READ) {
            if (holder.annotateButton != null) {
                holder.annotateButton.setEnabled(false);
            }
        } else {
            if (holder.annotateButton != null) {
                Page page = null;
                if (feed.getPages().size() > 0) {
                    page = feed.getPages().get(0);
                }

                // Without pages the button's enabled state is left as it was.
                if (page != null) {
                    if (page.getPageType() != PageType.PAGE_TYPE_WEB
                            && page.getPageType() != PageType.PAGE_TYPE_URL)
                        holder.annotateButton.setEnabled(true);
                    else
                        holder.annotateButton.setEnabled(false);
                }

            }
        }
    }

    /**
     * Shows the formatted time on rows flagged in timeSeparators and hides the timer on the
     * others.
     */
    private void bindTimeStamp(ViewHolder holder, int position, Context c,
            BinderFeed feed) {
        if (holder.timer == null) {
            return;
        }
        // Positions beyond the list, as when items were added without calling
        // updateTimeSeparators, leave the timer's visibility as it was.
        if (position < timeSeparators.size()) {
            if (timeSeparators.get(position)) {
                long time = (long) feed.getTimestamp();

                long systemTime = System.currentTimeMillis();
                // Both values are whole days since the epoch in the local time zone: local
                // milliseconds / 86,400,000.
                // For example 90,000,000 ms is day 1. On the same day only the time is shown;
                // otherwise date, year and time are shown.
                int from = (int) ((time + TimeZone.getDefault().getOffset(time)) / 1000L / 60 / 60 / 24);
                int to = (int) ((systemTime + TimeZone.getDefault().getOffset(systemTime)) / 1000L / 60 / 60 / 24);

                String prefix = "";
                if (from == to) {
                    prefix = (String) DateUtils.formatDateTime(c, time, DateUtils.FORMAT_SHOW_TIME
                            | DateUtils.FORMAT_CAP_AMPM | DeviceUtils.getTimeFormatFlags());
                } else {
                    prefix = (String) DateUtils.formatDateTime(c, time,
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                                    | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_CAP_AMPM
                                    | DeviceUtils.getTimeFormatFlags());
                }
                holder.timer.setText(prefix);
                holder.timer.setVisibility(View.VISIBLE);
            } else {
                holder.timer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected Comparator<? super FeedItem> getComparator() {
        return null;
    }

    /**
     * Inflates the layout for the item at this position and caches its child views in a new
     * ViewHolder. Listeners are attached here once per view, while tags are refreshed on every
     * bind.
     */
    @Override
    protected View newView(Context context, int position, ViewGroup parent, int type) {
        FeedItem fi = getItem(position);
        ViewHolder holder = new ViewHolder();
        View view = null;
        LayoutInflater inflater = null;
        ImageView icon = null;
        TextView content = null;
        TextView commentText = null;
        ViewGroup infoContainer = null;
        LinearLayout todoContainer = null;

        // The layout follows the item type and, for most types, isFlagged picks the _to or _from
        // variant. Email always uses the _from layout. Type 13 is a bare ProgressBar and unknown
        // types an empty RelativeLayout; both keep an empty holder.
        switch (fi.getType()) {
            case 0: // audio
                if (fi.isFlagged()) {
                    inflater = LayoutInflater.from(parent.getContext());
                    view = inflater.inflate(R.layout.row_chat_audio_to, null);
                } else {
                    inflater = LayoutInflater.from(parent.getContext());
                    view = inflater.inflate(R.layout.row_chat_audio_from, null);
                }
                holder.slideCancel = view.findViewById(R.id.tv_slide_up_to_cancel);
                icon = (ImageView) view.findViewById(R.id.iv_play_btn);
                icon.setOnClickListener(this);
                holder.icon = icon;
                holder.audioLoading = (ProgressBar) view.findViewById(R.id.pb_audio_loading);
                holder.progress = (ProgressBar) view.findViewById(R.id.pb_audio_progressing);
                content = (TextView) view.findViewById(R.id.tv_timer_conter);
                holder.content = content;
                findAvatarView(holder, view);
                break;
            case 1: // text message
                if (fi.isFlagged()) {
                    inflater = LayoutInflater.from(parent.getContext());
                    view = inflater.inflate(R.layout.row_chat_talk_to, null);
                    // Only the flagged talk layout has the sending spinner; it starts hidden and
                    // bindLink shows it while the message is unsynced.
                    holder.talkLoading = (ProgressBar) view.findViewById(R.id.pb_loading);
                    holder.talkLoading.setVisibility(View.GONE);
                } else {
                    inflater = LayoutInflater.from(parent.getContext());
                    view = inflater.inflate(R.layout.row_chat_talk_from, null);
                    holder.fromMessage = (TextView) view.findViewById(R.id.tv_message_from);
                }
                holder.content = (TextView) view.findViewById(R.id.tv_talk_content);
                // The movement method makes links in the message text respond to taps.
                holder.content.setMovementMethod(LinkMovementMethod.getInstance());
                findAvatarView(holder, view);
                break;
            case 4: // file
                if (fi.isFlagged()) {
                    inflater = LayoutInflater.from(parent.getContext());
                    view = inflater.inflate(R.layout.row_chat_file_to, null);
                    // Only the flagged file layout fills progress and icon, and bindFile relies on
                    // that to skip upload state for unflagged rows.
                    holder.progress = (ProgressBar) view.findViewById(R.id.pb_upload);
                    icon = (ImageView) view.findViewById(R.id.iv_file_icon);
                    holder.icon = icon;
                } else {
                    inflater = LayoutInflater.from(parent.getContext());
                    view = inflater.inflate(R.layout.row_chat_file_from, null);
                }
                content = (TextView) view.findViewById(R.id.tv_file_name);
                infoContainer = (ViewGroup) view.findViewById(R.id.layout_info_container);
                // to handler click event in the parent view
                infoContainer.setOnClickListener(this);
                infoContainer.setOnLongClickListener(this);
                holder.content = content;
                holder.infoContainer = infoContainer;
                findExtraButton(holder, view);
                findAvatarView(holder, view);
                break;
            case 8: // picture
            case 12: // note
                if (fi.isFlagged()) {
                    inflater = LayoutInflater.from(parent.getContext());
                    view = inflater.inflate(R.layout.row_chat_pic_to, null);
                    // Only the flagged picture layout has an upload bar, so bindPicture shows
                    // progress on those rows alone.
                    holder.progress = (ProgressBar) view.findViewById(R.id.pb_upload);
                } else {
                    inflater = LayoutInflater.from(parent.getContext());
                    view = inflater.inflate(R.layout.row_chat_pic_from, null);
                }
                icon = (ImageView) view.findViewById(R.id.iv_pic_src);
                infoContainer = (ViewGroup) view.findViewById(R.id.layout_info_container);
                // to handler click event in the parent view
                infoContainer.setOnClickListener(this);
                infoContainer.setOnLongClickListener(this);
                holder.icon = icon;
                holder.infoContainer = infoContainer;

                holder.pageIndicator = (ImageView) view.findViewById(R.id.page_indicator);

                findNameViews(holder, view);
                findExtraButton(holder, view);
                findAnnotateButton(holder, view);
                findCommentButton(holder, view);
                findNoteButton(holder, view);
                findAvatarView(holder, view);
                break;
            case 5: // video
                if (fi.isFlagged()) {
                    inflater = LayoutInflater.from(parent.getContext());
                    view = inflater.inflate(R.layout.row_chat_video_to, null);
                } else {
                    inflater = LayoutInflater.from(parent.getContext());
                    view = inflater.inflate(R.layout.row_chat_video_from, null);
                }
                ImageView playButton = (ImageView) view.findViewById(R.id.iv_video_play_btn);
                playButton.setOnClickListener(this);
                holder.playButton = playButton;
                icon = (ImageView) view.findViewById(R.id.iv_video_src);
                infoContainer = (ViewGroup) view.findViewById(R.id.layout_info_container);
                // to handler click event in the parent view
                infoContainer.setOnClickListener(this);
                infoContainer.setOnLongClickListener(this);
                holder.icon = icon;
                holder.infoContainer = infoContainer;

                findNameViews(holder, view);
                findExtraButton(holder, view);
                findAnnotateButton(holder, view);
                findCommentButton(holder, view);
                findNoteButton(holder, view);
                findAvatarView(holder, view);
                break;
            case 9: // group call
                if (fi.isFlagged()) {
                    inflater = LayoutInflater.from(parent.getContext());
                    view = inflater.inflate(R.layout.row_chat_meet_to, null);
                } else {
                    inflater = LayoutInflater.from(parent.getContext());
                    view = inflater.inflate(R.layout.row_chat_meet_from, null);
                }
                holder.content = (TextView) view.findViewById(R.id.tv_text_info);
                findAvatarView(holder, view);
                break;
            case 10: // email
                inflater = LayoutInflater.from(parent.getContext());
                view = inflater.inflate(R.layout.row_chat_email_from, null);
                holder.title = (TextView) view.findViewById(R.id.tv_name);
                holder.content = (TextView) view.findViewById(R.id.tv_email);
                holder.icon = (ImageView) view.findViewById(R.id.iv_pic_src);
                holder.infoContainer = (ViewGroup) view.findViewById(R.id.layout_info_container);
                holder.infoContainer.setOnClickListener(this);
                holder.infoContainer.setOnLongClickListener(this);
                ImageView dropdown = (ImageView) view
                        .findViewById(R.id.iv_email_attachment_dropdown);
                if (dropdown != null) {
                    dropdown.setOnClickListener(this);
                }
                // dropdown may be null. When present, tapping it marks the email read, and the
                // next bind then lists attachments inline.
                holder.dropdown = dropdown;
                holder.attachmentLayout = (ViewGroup) view.findViewById(R.id.layout_attachment);
                holder.bottomButtons = (LinearLayout) view.findViewById(R.id.layout_attachment_container);
                findAvatarView(holder, view);
                break;
            case 2: // comment
                if (fi.isFlagged()) {
                    inflater = LayoutInflater.from(parent.getContext());
                    view = inflater.inflate(R.layout.row_chat_comment_to, null);
                } else {
                    inflater = LayoutInflater.from(parent.getContext());
                    view = inflater.inflate(R.layout.row_chat_comment_from, null);
                }
                commentText = (TextView) view.findViewById(R.id.tv_comment);
                icon = (ImageView) view.findViewById(R.id.iv_pic_src);
                infoContainer = (ViewGroup) view.findViewById(R.id.layout_info_container);
                // to handler click event in the parent view
                infoContainer.setOnClickListener(this);
                infoContainer.setOnLongClickListener(this);
                holder.icon = icon;
                holder.commentText = commentText;
                holder.infoContainer = infoContainer;
                // This bar is what bindComment hides for deleted comments.
                holder.bottomButtons = (LinearLayout) view.findViewById(R.id.layout_bottom_buttons);

                findAnnotateButton(holder, view);
                findCommentButton(holder, view);
                findNoteButton(holder, view);
                findNameViews(holder, view);

                findAvatarView(holder, view);
                break;
            case 3: // relationship and board events
                if (fi.isFlagged()) {
                    inflater = LayoutInflater.from(parent.getContext());
                    view = inflater.inflate(R.layout.row_chat_info_to, null);
                } else {
                    inflater = LayoutInflater.from(parent.getContext());
                    view = inflater.inflate(R.layout.row_chat_info_from, null);
                }
                content = (TextView) view.findViewById(R.id.tv_text_info);
                holder.content = content;
                findAvatarView(holder, view);
                break;
            case 14: // beginning of the binder
                // The beginning row has no avatar or timer view, so bindTimeStamp returns early
                // for it.
                view = View.inflate(parent.getContext(), R.layout.row_chat_beginning, null);
                holder.description = (TextView) view.findViewById(R.id.tv_description);
                holder.editButton = (ImageView) view.findViewById(R.id.iv_edit);
                holder.addMembers = (TextView) view.findViewById(R.id.tv_add_members);
                // Clicks on edit and add-members are told apart by id in onClick.
                holder.editButton.setOnClickListener(ChatAdapter.this);
                holder.addMembers.setOnClickListener(ChatAdapter.this);
                holder.separator = view.findViewById(R.id.separator);
                break;
            case 13:
                // use native progress bar
                view = new ProgressBar(context);
                break;
            case 7: // web link
                if (fi.isFlagged()) {
                    inflater = LayoutInflater.from(parent.getContext());
                    view = inflater.inflate(R.layout.row_chat_book_mark_to, null);
                } else {
                    inflater = LayoutInflater.from(parent.getContext());
                    view = inflater.inflate(R.layout.row_chat_book_mark_from, null);
                }
                content = (TextView) view.findViewById(R.id.tv_book_mark);
                if (content != null) {
                    content.setOnClickListener(this);
                }
                holder.content = content;
                findAvatarView(holder, view);
                break;
            case 6: // annotation
                if (fi.isFlagged()) {
                    inflater = LayoutInflater.from(parent.getContext());
                    view = inflater.inflate(R.layout.row_chat_annotation_to, null);
                } else {
                    inflater = LayoutInflater.from(parent.getContext());
                    view = inflater.inflate(R.layout.row_chat_annotation_from, null);
                }
                icon = (ImageView) view.findViewById(R.id.iv_pic_src);
                infoContainer = (ViewGroup) view.findViewById(R.id.layout_info_container);
                // to handler click event in the parent view
                infoContainer.setOnClickListener(this);
                infoContainer.setOnLongClickListener(this);
                holder.icon = icon;
                holder.infoContainer = infoContainer;
                holder.content = (TextView) view.findViewById(R.id.tv_text_info);
                findAvatarView(holder, view);
                break;
            case 11: // to-do
                if (fi.isFlagged()) {
                    inflater = LayoutInflater.from(parent.getContext());
                    view = inflater.inflate(R.layout.row_chat_todo_to, null);
                } else {
                    inflater = LayoutInflater.from(parent.getContext());
                    view = inflater.inflate(R.layout.row_chat_todo_from, null);
                }
                holder.activities = (TextView) view.findViewById(R.id.tv_todo_activities);
                holder.todoContent = (TodoContent) view
                        .findViewById(R.id.layout_todo_text_content);
                holder.todoAction = (TodoActionContent) view.findViewById(R.id.tv_todo_comments);
                holder.title = (TextView) view.findViewById(R.id.tv_todo_title);
                holder.dueDate = (TextView) view.findViewById(R.id.tv_due_date);
                holder.dueDateContainer = (RelativeLayout) view
                        .findViewById(R.id.layout_due_date_container);
                todoContainer = (LinearLayout) view.findViewById(R.id.layout_todo_container);

                if (todoContainer != null) {
                    todoContainer.setOnClickListener(this);
                    todoContainer.setOnLongClickListener(this);
                    holder.todoContainer = todoContainer;
                }

                findAvatarView(holder, view);
                break;
            default:
                view = new RelativeLayout(parent.getContext());
                break;
        }
        // bindView reads this holder back from the view's tag on every bind.
        view.setTag(holder);
        // The new view is registered with ViewRecycler under this adapter.
        ViewRecycler.addViewRef(this, view);
        return view;
    }

    /**
     * title receives the actor-name view and content the page-title view, the same fields that
     * bindText and bindPageInfo write.
     */
    private void findNameViews(ViewHolder holder, View view) {
        holder.title = (TextView) view.findViewById(R.id.tv_actor_name);
        holder.content = (TextView) view.findViewById(R.id.tv_title);
    }

    /**
     * The layout must contain iv_annotate_button, since the listener is attached without a null
     * check.
     */
    private void findAnnotateButton(ViewHolder holder, View view) {
        ImageView annotateButton = (ImageView) view.findViewById(R.id.iv_annotate_button);
        annotateButton.setOnClickListener(this);
        holder.annotateButton = annotateButton;
    }

    /**
     * The layout must contain iv_comment_button; the comment-count view may be absent, and
     * bindCommentCount checks for that.
     */
    private void findCommentButton(ViewHolder holder, View view) {
        ImageView commentButton = (ImageView) view.findViewById(R.id.iv_comment_button);
        commentButton.setOnClickListener(this);
        holder.commentButton = commentButton;
        holder.commentCount = (TextView) view.findViewById(R.id.tv_comment_number);
    }

    /**
     * The extra button is optional; holder.extraButton stays null when the layout lacks it.
     */
    private void findExtraButton(ViewHolder holder, View view) {
        ImageView extraButton = (ImageView) view.findViewById(R.id.iv_extra_button);
        if (extraButton != null) {
            extraButton.setOnClickListener(this);
        }
        holder.extraButton = extraButton;
    }

    /**
     * The note button is optional; binders check for null before tagging it.
     */
    private void findNoteButton(ViewHolder holder, View view) {
        ImageView noteButton = (ImageView) view.findViewById(R.id.iv_note_button);
        if (noteButton != null) {
            noteButton.setOnClickListener(this);
        }
        holder.noteButton = noteButton;
    }

    /**
     * Each layout that calls this also gets its timer view here. Layouts without R.id.avatar leave
     * holder.avatar null, and bindAvatar then does nothing.
     */
    private void findAvatarView(ViewHolder holder, View view) {
        MXAvatarImageView avatar = (MXAvatarImageView) view.findViewById(R.id.avatar);
        if (avatar != null) {
            // White border of width 2 around the avatar.
            avatar.setBorder(2, getAdapterContext().getResources().getColor(R.color.white));
            avatar.setOnClickListener(this);
            avatar.setOnLongClickListener(this);
        }
        holder.avatar = avatar;
        holder.timer = (TextView) view.findViewById(R.id.tv_timer_stamp);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        ClickAction action = null;
        FeedItem feedItem = null;
        // Only FeedItem tags are used. The edit button carries a status string, so feedItem stays
        // null for it.
        if (v.getTag() instanceof FeedItem) {
            feedItem = (FeedItem) v.getTag();
        }

        // Marks the email read and refreshes the list, so the next bindEmail lists its attachments
        // inline.
        if (id == R.id.iv_email_attachment_dropdown) {
            feedItem.setEmailRead(true);
            notifyDataSetChanged();
        } else if (id == R.id.iv_play_btn) {
            action = ClickAction.AUDIO;
        } else if (id == R.id.iv_video_play_btn) {
            action = ClickAction.VIDEO;
        } else if (id == R.id.iv_pic_src || id == R.id.iv_video_src || id == R.id.tv_book_mark
                || id == R.id.tv_file_name || id == R.id.layout_info_container) {
            // Taps on media and info areas map by item type: comments give COMMENT, annotations
            // give ANNOTATE, everything else gives PAGE.
            if (feedItem.getType() == 2) {
                action = ClickAction.COMMENT;
            } else if (feedItem.getType() == 6) {
                action = ClickAction.ANNOTATE;
            } else {
                action = ClickAction.PAGE;
            }
        } else if (id == R.id.iv_extra_button) {
            action = ClickAction.EXTRA;
        } else if (id == R.id.avatar) {
            action = ClickAction.AVATAR;
        } else if (id == R.id.iv_annotate_button) {
            // On a note (type 12) the annotate button means EDIT.
            if (feedItem.getType() == 12) {
                action = ClickAction.EDIT;
            } else {
                action = ClickAction.ANNOTATE;
            }
        } else if (id == R.id.iv_comment_button) {
            action = ClickAction.COMMENT;
        } else if (id == R.id.iv_note_button) {
            action = ClickAction.NOTE;
        } else if (id == R.id.layout_todo_container) {
            if (feedItem.getFeed().getFeedType() == FeedType.FEED_TODO_DELETE) {
                return;
            }
            TodoItem todo = feedItem.getFeed().getTodo();
            if (listener != null) {
                listener.onItemAction(ClickAction.TODO, null, v, todo);
            }
            return;
        } else if (id == R.id.tv_add_members) {
            if (listener != null) {
                listener.onItemAction(ClickAction.BEGINNING_ADD_MEMBERS, null, v, null);
            }
            return;
        } else if (id == R.id.iv_edit) {
            if (listener != null) {
                listener.onItemAction(ClickAction.BEGINNING_EDIT, feedItem, v, v.getTag());
            }
            return;
        }

        // A generic action is sent only when there is a listener, a FeedItem tag and an id that
        // mapped to an action.
        if (listener != null && feedItem != null && action != null) {
            listener.onItemAction(action, feedItem, v, null);
        }
    }

    /**
     * Always returns true, so every long press is consumed, even one that sends nothing.
     */
    @Override
    public boolean onLongClick(View v) {
        int id = v.getId();
        // Casts the tag directly; bindAvatar, bindView and bindTodo tag every view given this
        // listener with a FeedItem.
        FeedItem feedItem = (FeedItem) v.getTag();

        if (id == R.id.avatar) {
            if (listener != null) {
                listener.onItemAction(ClickAction.AVATAR_LONG, feedItem, v, null);
            }
        } else if (id == R.id.layout_todo_container) {
            if (feedItem.getFeed().getFeedType() == FeedType.FEED_TODO_DELETE) {
                return true;
            }
            TodoItem todo = feedItem.getFeed().getTodo();
            if (listener != null) {
                listener.onItemAction(ClickAction.TODO_LONG, null, v, todo);
            }
        } else if (id == R.id.layout_info_container) {
            if (listener != null) {
                // Long presses on the info container send no item.
                listener.onItemAction(ClickAction.CONTAINER_LONG, null, v, null);
            }
        }
        return true;
    }

    /**
     * Cached child views for one row. newView fills only the fields that exist in the chosen
     * layout, so every binder must expect nulls.
     */
    public static class ViewHolder {
        public TodoActionContent todoAction;
        public TodoContent todoContent;
        public RelativeLayout dueDateContainer;
        public TextView dueDate;
        public ImageView icon;
        public TextView content;
        public ProgressBar progress;
        public ViewGroup infoContainer;
        public MXAvatarImageView avatar;
        public TextView timer;
        public TextView fromMessage;
        public ImageView moreButton;
        public ProgressBar audioLoading;
        public TextView title;
        public ImageView dropdown;
        public ImageView playButton;
        public ImageView commentButton;
        public ImageView annotateButton;
        public ImageView extraButton;
        public ImageView noteButton;
        public TextView commentCount;
        public TextView commentText;
        public View slideCancel;
        public ProgressBar talkLoading;
        public ImageView pageIndicator;
        public ViewGroup attachmentLayout;
        public LinearLayout bottomButtons;
        public LinearLayout todoContainer;
        public TextView activities;

        public TextView description;
        public ImageView editButton;
        public TextView addMembers;
        public View separator;
    }

    /**
     * Finds the feed by reference identity, not equals, and returns the feed at the next position.
     * Returns null when the feed is absent or is the last one. Runs in time linear in the item
     * count.
     */
    public BinderFeed getNextFeedItem(BinderFeed feed) {

        for (int i = 0; i < getCount(); i++) {
            if (feed == getItem(i).getFeed()) {
                if (i == getCount() - 1) {
                    return null;
                }
                return getItem(i + 1).getFeed();
            }
        }
        return null;
    }

    /**
     * Selects which keyword applyFilter passes to the base filter.
     */
    public enum FilterType {
        NONE, CHAT,
    }

    /*
     * Add/Removes attached files from email
     */

    private void bindAttachments(FeedItem item, ViewHolder viewholder) {
        // Rebuilds the email's attachment rows inside infoContainer. Old rows after bottomButtons
        // are removed, the item is marked read, and one row per attachment is appended in list
        // order with its index. A null or empty list changes nothing.
        if (item == null) {
            return;
        }
        List<Attachment> attachments = item.getFeed().getAttachments();
        if (attachments != null && attachments.size() > 0) {
            // Clearing first keeps repeated binds of a recycled row from piling up duplicate
            // attachment rows.
            clearAttachments(viewholder);
            item.setEmailRead(true);
            for (int i = 0; i < attachments.size(); i++) {
                addAttachmentView(viewholder.infoContainer, attachments.get(i), item, i);
            }
        }
    }

    /**
     * Removes every child of infoContainer after bottomButtons. Example: with bottomButtons at
     * index 3 of 6 children, endIndex is 5 and two views starting at index 4 are removed.
     */
    private void clearAttachments(ViewHolder holder) {
        if (holder == null || holder.infoContainer == null) {
            return;
        }
        int startIndex = holder.infoContainer.indexOfChild(holder.bottomButtons);
        int endIndex = -1;
        // When bottomButtons is not a direct child of the container nothing is removed, and when
        // it is already the last child there is nothing after it.
        if (startIndex != -1) {
            endIndex = holder.infoContainer.getChildCount() - 1;
            if (startIndex != endIndex) {
                // remove the attachment views
                holder.infoContainer.removeViews(startIndex + 1, endIndex - startIndex);
            }
        }
    }

    /**
     * The name and share listeners capture the item and its index. A tap on a row therefore
     * reports the attachment's position in the feed's list, not the view's position in the
     * container.
     */
    private void addAttachmentView(ViewGroup container, Attachment attach, final FeedItem item,
            final int index) {
        View view = View.inflate(container.getContext(), R.layout.row_attachment, null);
        if (view == null) {
            return;
        }
        TextView nameTextView = (TextView) view.findViewById(R.id.tv_attachment_name);
        if (nameTextView != null) {
            nameTextView.setText(attach.getName());
            nameTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyEmailResource(item, index);
                }
            });
        }

        ImageView shareTextView = (ImageView) view.findViewById(R.id.iv_attachment_share);
        if (shareTextView != null) {
            shareTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyEmailResourceShare(item, index);
                }
            });
        }

        container.addView(view);
    }

    /**
     * The boxed index becomes the listener's extra, and the view argument is null.
     */
    private void notifyEmailResourceShare(FeedItem item, Integer index) {
        if (listener != null && item != null) {
            listener.onItemAction(ClickAction.EMAIL_RESOURCE_SHARE, item, null, index);
        }
    }

    /**
     * Same call shape as the share variant, with EMAIL_RESOURCE as the action.
     */
    private void notifyEmailResource(FeedItem item, Integer index) {
        if (listener != null && item != null) {
            listener.onItemAction(ClickAction.EMAIL_RESOURCE, item, null, index);
        }
    }

    /**
     * Shows the sender and subject, then either the summary area (unread) or the inline attachment
     * rows (read).
     */
    private void bindEmail(ViewHolder holder, FeedItem item, Context context) {
        if (item == null || holder == null) {
            return;
        }

        if (holder.title != null) {
            // The sender falls back to the from-address when the name is empty.
            String from = item.getFeed().getFromName();
            if (TextUtils.isEmpty(from)) {
                from = item.getFeed().getFromEmail();
            }
            holder.title.setText(from);
        }

        if (holder.content != null) {
            holder.content.setText(item.getFeed().getEmailSubject());
        }

        bindMedia(holder, item);
        bindAvatar(holder, item);

        if (holder.dropdown != null) {
            holder.dropdown.setTag(item);
        }

        if (holder.attachmentLayout != null) {
            holder.attachmentLayout.setVisibility(View.GONE);
        }

        List<Attachment> attachments = item.getFeed().getAttachments();
        if (attachments != null && !attachments.isEmpty()) {
            // Read emails list attachments inline through bindAttachments. Unread ones show the
            // summary area filled by FeedItem.addAttachmentView and drop any inline rows.
            if (item.isEmailRead()) {
                if (holder.attachmentLayout != null) {
                    holder.attachmentLayout.setVisibility(View.GONE);
                }
                bindAttachments(item, holder);
            } else {
                if (holder.attachmentLayout != null) {
                    holder.attachmentLayout.setVisibility(View.VISIBLE);
                    item.addAttachmentView(holder.attachmentLayout);
                }
                clearAttachments(holder);// remove attached files
            }
        } else {
            if (holder.attachmentLayout != null) {
                holder.attachmentLayout.setVisibility(View.GONE);
            }
            // Emails without attachments hide the summary area and remove any inline rows left
            // from an earlier bind of this view.
            clearAttachments(holder);// remove attached files
        }
    }

    /**
     * Binds the avatar and a fixed text; returns early when there is no item, holder or content
     * view.
     */
    private void bindGroupCall(ViewHolder holder, FeedItem item, Context context) {
        if (item == null || holder == null || holder.content == null) {
            return;
        }
        bindAvatar(holder, item);
        holder.content.setText("XXX has started a group call.");
    }

    /**
     * The content reads "<actor> <added a web link>: <url>", with an empty URL part when
     * getWebLinkUrl finds none. The content view is tagged so a tap on it yields a PAGE action.
     */
    private void bindWebLink(ViewHolder holder, FeedItem item, Context context) {
        if (item == null || holder == null || holder.content == null) {
            return;
        }
        bindAvatar(holder, item);

        holder.content.setTag(item);
        BinderFeed feed = item.getFeed();
        String link = getWebLinkUrl(feed);
        holder.content.setText(String.format("%s %s: %s", BoardTitleFormatter.getActorDisplayName(feed),
                context.getString(R.string.added_a_web_link), TextUtils.isEmpty(link) ? "" : link));
    }

    /**
     * Returns a URL only for page-creation feeds whose first page is of URL type; every other feed
     * yields null.
     */
    private String getWebLinkUrl(BinderFeed feed) {
        if (feed == null) {
            return null;
        }
        String link = null;
        if (feed.getFeedType() == FeedType.FEED_PAGES_CREATE) {
            Page page = feed.getFirstPage();
            if (page.getPageType() == PageType.PAGE_TYPE_URL) {
                link = page.getUrl();
            }
        }
        return link;
    }

    /**
     * Binds the thumbnail and avatar, and captions the row as "<actor> annotated a page".
     */
    private void bindAnnotation(ViewHolder holder, FeedItem item, Context context) {
        bindMedia(holder, item);
        bindAvatar(holder, item);

        String title = BoardTitleFormatter.getActorDisplayName(item.getFeed());
        title += " " + context.getString(R.string.annotated_a_page);
        if (holder.content != null) {
            holder.content.setText(title);
        }
    }

    /**
     * Binds the thumbnail, caption and avatar, sets the play/stop icon from the stored AudioState,
     * and turns off annotation.
     */
    private void bindVideo(ViewHolder holder, FeedItem item, Context context) {
        bindMedia(holder, item);
        bindPageInfo(holder, item, context);
        bindAvatar(holder, item);
        if (holder.playButton != null) {
            holder.playButton.setTag(item);
        }

        Object obj = item.getFeed().getData();

        // Data that is not an AudioState leaves the play button image as it was.
        if (obj instanceof AudioState) {
            AudioState state = (AudioState) obj;
            if (holder.playButton != null) {
                if (state == AudioState.PLAYING) {
                    holder.playButton.setImageResource(R.drawable.stop_button);
                } else {
                    holder.playButton.setImageResource(R.drawable.play_button);
                }
            }
        }

        // Disabled after bindMedia, which overrides any enabling by bindPermissions, so video rows
        // never allow annotation.
        if (holder.annotateButton != null) {
            holder.annotateButton.setEnabled(false);
        }

        if (holder.noteButton != null) {
            holder.noteButton.setTag(item);
            Page page = item.getFeed().getFirstPage();
            // The note button is hidden when the first page is itself a note.
            if (page != null && page.getPageType() == PageType.PAGE_TYPE_NOTE) {
                holder.noteButton.setVisibility(View.GONE);
            } else {
                holder.noteButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * CHAT passes the "chat" keyword to the base filter; every other type passes an empty keyword,
     * which matchesFilter accepts for every item.
     */
    public void applyFilter(FilterType type) {
        switch (type) {
            case CHAT:
                super.filter("chat");
                break;
            default:
                super.filter("");
                break;
        }
    }

    /*
     * With the "chat" keyword only notice items are kept; any other keyword keeps all items.
     */
    @Override
    public boolean matchesFilter(FeedItem t, String val) {
        if (val.equals("chat")) {
            return (t).isNotice();
        }
        return true;
    }
}
