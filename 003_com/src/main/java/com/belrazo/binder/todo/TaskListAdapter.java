/*
 * Turns a list of BoardItem tasks into list rows, adding one heading row before the first locked
 * task when sections are enabled. The inherited items list feeds rebuildVisibleTasks, which hides
 * locked tasks until the heading is tapped, and rebuildSectionLabels, which records the heading's
 * adapter position and the locked count. notifyDataSetChanged runs sort2, then these two rebuilds,
 * then the base refresh. Adapter positions become visibleTasks indexes by subtracting the heading
 * rows at or before them. The row checkboxes report back through the listener interfaces, using
 * the index stored as each checkbox's tag.
 */
package com.belrazo.binder.todo;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.R;
import com.belrazo.binder.adapter.DynamicFilterAdapter;
import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.board.MemberItem;
import com.belrazo.binder.board.UserProfile;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.widget.MXAvatarImageView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

public class TaskListAdapter extends DynamicFilterAdapter<BoardItem> {

    /**
     * Called with the row's task and the checkbox's new checked state; the adapter does not change
     * the task itself.
     */
    public static interface OnCompleteChangedListener {
        public void onCompleteChanged(BoardItem task, boolean complete);
    }

    /**
     * Called with the row's task and the star checkbox's new checked state; the adapter does not
     * change the task itself.
     */
    public static interface OnStarChangedListener {
        public void onStarChanged(BoardItem task, boolean star);
    }

    /**
     * Told the visible task count only when the completed heading is tapped open.
     */
    public static interface OnCountChangedListener {
        public void onCountChanged(int count);
    }

    /**
     * Caches a heading row's views; newView stores it as the row tag and bindView reads it back.
     */
    static class LabelViewHolder {
        public View section;
        public TextView labelText;
        public CheckBox indicator;
        public LabelViewHolder(View view) {
            section = view.findViewById(R.id.task_label_section);
            labelText = (TextView)view.findViewById(R.id.task_label);
            indicator = (CheckBox) view.findViewById(R.id.task_label_indicator);
        }
    }

    /**
     * Caches a task row's views and attaches the adapter's two shared checkbox listeners once,
     * when the row is created; bindView then only updates tags and state for each position.
     */
    static class TaskViewHolder {
        public CheckBox checkBox;   //Todo check box
        public CheckBox starCheckBox;   //Todo star check box.
        public TextView titleText;  //Title
        public TextView subtitleText;   //Due time.(relative time, like 2 hours later)
        public ImageView attachmentImage;   //Attachment image
        public ImageView commentImage;   //Comment image.
        public MXAvatarImageView assignAvatar;   //Assigned resource avatar.
        public ImageView dragMoveImage; //Drag handle.
        public RelativeLayout mainLayout;//the layout of current item.

        public TaskViewHolder(View view, View.OnClickListener onCompleteClick,
                              View.OnClickListener onStarClick) {
            this.checkBox = (CheckBox)view.findViewById(R.id.task_checkbox);
            this.starCheckBox = (CheckBox)view.findViewById(R.id.task_starred_checkbox);
            this.titleText = (TextView)view.findViewById(R.id.task_title_textview);
            this.subtitleText = (TextView) view.findViewById(R.id.task_subtitle_textview);
            this.attachmentImage = (ImageView)view.findViewById(R.id.task_attachment_imageview);
            this.commentImage = (ImageView)view.findViewById(R.id.task_comment_imageview);
            this.assignAvatar = (MXAvatarImageView)view.findViewById(R.id.task_assign_placeholder);
            this.checkBox.setOnClickListener(onCompleteClick);
            this.starCheckBox.setOnClickListener(onStarClick);
            this.dragMoveImage = (ImageView) view.findViewById(R.id.drag_move_imageview);
            this.mainLayout = (RelativeLayout) view.findViewById(R.id.main_relative_layout);
        }
    }

    /**
     * The view type values are 0 and 2, so getViewTypeCount must return at least 3 for both to be
     * valid type indexes.
     */
    private static final int ITEM_TASK = 0;
    private static final int ITEM_LABEL = 2;
    private final OnCompleteChangedListener completeListener;
    private final OnStarChangedListener starListener;
    private final OnCountChangedListener countListener;
    private final LayoutInflater inflater2;
    private final Context context2;
    /**
     * Rows actually shown, rebuilt from items; a task row's adapter position minus the heading
     * rows before it indexes this list.
     */
    private final List<BoardItem> visibleTasks;
    /**
     * Maps a heading row's adapter position to its text pair. The keys iterate in ascending order,
     * which toListIndex relies on; at most one entry is ever put.
     */
    private TreeMap<Integer, Pair<String,String>> sectionLabels;
    /**
     * Number of items from the first locked task to the end; it stays 0 when sections are
     * disabled.
     */
    private int completedCount;
    private boolean sectionsEnabled;
    private int displayMode;
    private int headerCount;
    private boolean selectable;
    private boolean multiSelect;
    private boolean filtering;
    private boolean reorderable;
    /**
     * CUSTOMIZE orders tasks by their index in originalItems.
     */
    private TodoFragment.SortOrder sortOrder = TodoFragment.SortOrder.CUSTOMIZE;
    private boolean readOnly;
    /**
     * The task most recently bound by bindView.
     */
    private BoardItem currentTask = null;

    /** TRUE if completed section header was tapped, and tasks are currently visible. */
    private boolean completedExpanded;

    /** Index of current selected item position, default value -1 . **/
    private int selectedPosition = -1;

    /**Call this method to set an item selected color. **/
    public void setSelectedPosition(int position) {
        // An adapter position compared against each row in bindView; -1 matches no row. The
        // refresh below also re-sorts and rebuilds the rows.
        selectedPosition = position;
        notifyDataSetChanged();
    }

    /** Sets read-only, all UI items cannot be modified. */
    public void setReadOnly(boolean readOnly) {
        // Takes effect only at the next bind, since nothing is refreshed here.
        this.readOnly = readOnly;
    }

    /** Header tapped */
    private final View.OnClickListener selectAllListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The refresh rebuilds visibleTasks with or without the locked tasks, which changes
            // getCount; the count listener runs after the rebuild, so on expanding it sees the
            // full list size.
            completedExpanded = !completedExpanded;
            notifyDataSetChanged();
            if (completedExpanded && countListener != null) {
                countListener.onCountChanged(visibleTasks.size());
            }
        }
    };

    /** Task complete checkbox tapped. */
    private final View.OnClickListener onCompleteClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean complete = ((CompoundButton) v).isChecked();
            // The tag is the visibleTasks index set in bindView. It lines up with items because
            // sorting puts unlocked tasks first, and visibleTasks is either all of items or that
            // leading run of unlocked tasks.
            int position = (Integer) v.getTag();
            if (completeListener != null) {
                if (0 <= position && position < items.size()) {
                    completeListener.onCompleteChanged(items.get(position), complete);
                }

                // Reset selected state to default whenever one item is checked as complete.
                if (complete) {
                    // Only the field is reset; the highlight clears at the next refresh.
                    selectedPosition = -1;
                }
            }
        }
    };

    /** Task star checkbox tapped */
    private final View.OnClickListener onStarClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean star = ((CompoundButton) v).isChecked();
            int position = (Integer) v.getTag();
            if (starListener != null) {
                if (0 <= position && position < items.size()) {
                    starListener.onStarChanged(items.get(position), star);
                }
            }
        }
    };

    /**
     * Scratch Time objects shared by every comparison in taskComparator, so comparisons must not
     * overlap across threads.
     */
    private final Time tempTimeA = new Time();
    private final Time tempTimeB = new Time();

    public TaskListAdapter(Context context, boolean includeSection, int displayMode,
            OnCompleteChangedListener completeListener,
            OnStarChangedListener starListener, OnCountChangedListener countListener) {
        // The base adapter falls back to the application context when none is given.
        super(context == null ? ApplicationDelegate.getContext() : context);
        this.context2 = context == null ? ApplicationDelegate.getContext() : context;
        selectable = false;
        multiSelect = false;
        filtering = false;
        reorderable = false;
        // Uses the same resolved context as the base adapter.
        inflater2 = (LayoutInflater) context2.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        visibleTasks = new ArrayList<BoardItem>();
        sectionsEnabled = includeSection;
        this.displayMode = displayMode;
        this.completeListener = completeListener;
        this.starListener = starListener;
        this.countListener = countListener;
        completedCount = 0;
        headerCount = 0;
        sectionLabels = new TreeMap<Integer,Pair<String,String>>();
        completedExpanded = false;
        // Derives the visible rows and the heading from whatever items the base adapter already
        // holds.
        rebuildVisibleTasks();
        rebuildSectionLabels();
    }

    /** Create internal list which hides completed tasks unless the completed section is expanded. */
    public void rebuildVisibleTasks() {
        visibleTasks.clear();
        // With sections off or expanded, every item is shown, nulls included; otherwise only
        // non-null unlocked tasks.
        if (!sectionsEnabled || completedExpanded) {
            visibleTasks.addAll(items);
        } else {
            for (BoardItem task : items) {
                if (task != null && !task.isLocked()) {
                    visibleTasks.add(task);
                }
            }
        }
    }

    /**
     * Puts the completed heading at the index of the first locked task in items. For example, 5
     * items with the first locked task at index 3 give completedCount 2 and a heading at position
     * 3: rows 0-2 are tasks, 3 is the heading, and 4-5 are the locked tasks when expanded. n - i
     * counts every later item as locked, which holds because the comparator sorts locked tasks
     * last.
     */
    public void rebuildSectionLabels() {
        sectionLabels.clear();
        completedCount = 0;
        int n = sectionsEnabled? items.size() : 0;
        for (int i = 0; i < n; i++) {
            if (items.get(i).isLocked()) {
                completedCount = n - i;
                Resources resources = context2.getResources();
                String heading = resources.getQuantityString(
                        R.plurals.label_completed_tasks_heading, completedCount, completedCount);

                // Both halves hold the same heading; bindView reads only first.
                sectionLabels.put(i, new Pair<String,String>(heading, heading));
                break;
            }
        }
    }

    public int getCompletedCount() { return completedCount; }

    @Override
    public boolean matches(BoardItem task, String text) {
        // Matches when the task's getId value contains text, ignoring case; a null or empty value
        // never matches.
        String title = task.getId();
        boolean matchesText = !TextUtils.isEmpty(title)
                && title.toLowerCase().contains(text.toLowerCase());
        return matchesText;
    }

    @Override
    protected Comparator<? super BoardItem> getComparator() {
        return taskComparator;
    }

    @Override
    public int getCount() {
        // Shown tasks plus heading rows. For example, 3 unlocked and 2 locked tasks give 3 + 1 = 4
        // when collapsed and 5 + 1 = 6 when expanded.
        int labels = sectionLabels.size();
        return visibleTasks.size() + labels;
    }

    public BoardItem getTaskAt(int position) {
        // Heading positions have no task.
        if (sectionLabels.containsKey(position)) {
            return null;
        }
        return visibleTasks.get(toListIndex(position));
    }

    @Override
    public BoardItem getItem(int position) {
        return getTaskAt(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Subtracts the heading keys at or before adapterIndex, stopping at the first key beyond it.
     * With a heading at 3, position 2 maps to 2 and position 4 maps to 3. A heading position
     * itself maps one lower, so callers check for headings first.
     */
    public int toListIndex(int adapterIndex) {
        int labels = 0;
        if (sectionLabels.size() > 0) {
            for (Integer key : sectionLabels.keySet()) {
                if (key <= adapterIndex) {
                    labels++;
                } else {
                    break;
                }
            }
        }
        return adapterIndex - labels;
    }

    @Override
    public int getItemViewType(int position) {
        if (sectionLabels.containsKey(Integer.valueOf(position))) {
            return ITEM_LABEL;
        }
        return ITEM_TASK;
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int layout) {
        View view = null;
        // Picks the layout and holder from the row type at this position, so newView and bindView
        // must agree through getItemViewType.
        int itemType = getItemViewType(position);
        switch (itemType) {
            case ITEM_TASK:
                view = inflater2.inflate(R.layout.task_listitem, null);
                view.setTag(new TaskViewHolder(view, onCompleteClick, onStarClick));
                ViewRecycler.registerView(this, view);
                break;
            case ITEM_LABEL:
                view = inflater2.inflate(R.layout.task_label_listitem, parent, false);
                view.setTag(new LabelViewHolder(view));
                break;
        }
        return view;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover the largest type value, ITEM_LABEL = 2.
        return 3;
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        int itemType = getItemViewType(position);

        // Only task rows are highlighted. The transparent reset matters because recycled rows keep
        // their last background.
        if (itemType != ITEM_LABEL) {
            if (position == selectedPosition) {
                view.setBackgroundColor(context.getResources().getColor(R.color.list_cell_selected));
            } else {
                view.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        switch (itemType) {
            case ITEM_LABEL:
                LabelViewHolder labelHolder = null;
                if (view.getTag() instanceof LabelViewHolder) {
                    labelHolder = (LabelViewHolder) view.getTag();
                }
                // The heading is bound only when this position is in sectionLabels and the
                // recycled view carries a heading holder.
                if (sectionLabels.get(Integer.valueOf(position)) != null && labelHolder != null) {
                    labelHolder.labelText.setText(sectionLabels.get(Integer.valueOf(position)).first);
                    if (sectionsEnabled) {
                        // The toggle listener and the expanded indicator are set only when
                        // sections are enabled.
                        labelHolder.section.setOnClickListener(selectAllListener);
                        labelHolder.indicator.setChecked(completedExpanded);
                    }
                }
                break;

            case ITEM_TASK:
                TaskViewHolder holder = null;
                if (view.getTag() instanceof TaskViewHolder) {
                    holder = (TaskViewHolder) view.getTag();
                }
                if (holder == null) {
                    break;
                }
                currentTask = getTaskAt(position);
                if (currentTask == null) {
                    break;
                }

                // Tags both checkboxes with the visibleTasks index that the click listeners read
                // back.
                int listIndex = toListIndex(position);
                holder.checkBox.setTag(listIndex);
                holder.starCheckBox.setTag(listIndex);

                boolean complete = currentTask.isLocked();
                holder.checkBox.setChecked(complete);
                // The star is disabled for locked tasks and in read-only mode; the complete
                // checkbox is disabled only in read-only mode, so a locked task can still be
                // unchecked.
                holder.starCheckBox.setClickable(!complete);

                if (readOnly) {
                    holder.starCheckBox.setEnabled(false);
                } else {
                    holder.starCheckBox.setEnabled(!complete);
                }
                // The star's checked state mirrors isExternal.
                holder.starCheckBox.setChecked(currentTask.isExternal());
                holder.checkBox.setEnabled(!readOnly);

                String title = currentTask.getId();
                if (TextUtils.isEmpty(title)) {
                    holder.titleText.setText(R.string.Unknown);
                } else {
                    holder.titleText.setText(title);
                }

                //set the different color for locked and unlocked task title text.
                if (complete) {
                    holder.titleText.setTextColor(ApplicationDelegate.getColor2(R.color.textview_text_disabled));
                } else {
                    holder.titleText.setTextColor(ApplicationDelegate.getColor2(R.color.text_tasklist_title));
                }

                //show time if the due date is set.  Or else, just make it GONE.
                if (currentTask.getSequence() == 0) {
                    holder.subtitleText.setVisibility(View.GONE);
                } else {
                    holder.subtitleText.setVisibility(View.VISIBLE);
                }

                if (currentTask.hasUnresolvedResources()) {
                    holder.attachmentImage.setVisibility(View.GONE);
                } else {
                    holder.attachmentImage.setVisibility(View.VISIBLE);
                }

                // Show the comment icon if there are comments, otherwise hide it.
                if (currentTask.getCount() <= 0) {
                    holder.commentImage.setVisibility(View.GONE);
                } else {
                    holder.commentImage.setVisibility(View.VISIBLE);
                    // The comment icon is dimmed on locked tasks.
                    holder.commentImage.setEnabled(!complete);
                }

                long dueDate = currentTask.getSequence();

                // Only set the subtitle when a due date exists.
                if (dueDate == 0) {
                    holder.subtitleText.setVisibility(View.GONE);
                } else {
                    // Shows the due time as relative text, colored by getDueColor.
                    holder.subtitleText.setText(AndroidUtils.formatRelativeTime(ApplicationDelegate.getContext(), dueDate));
                    int color = getDueColor(dueDate);
                    holder.subtitleText.setTextColor(color);
                }

                // Shows the attachment icon when hasUnresolvedResources is true and enables it
                // only for unfinished tasks.
                if (currentTask.hasUnresolvedResources()) {
                    holder.attachmentImage.setVisibility(View.VISIBLE);
                    holder.attachmentImage.setEnabled(!complete);
                } else {
                    holder.attachmentImage.setVisibility(View.GONE);
                }

                //set assigned resource avatar icon to todo item.
                UserProfile linkedResource = currentTask.getLinkedResource();
                if (linkedResource != null) {
                    if (linkedResource.isTeamBoard()) {
                        holder.assignAvatar.setAvatarPictureResource(R.drawable.default_team_avatar);
                    } else {
                        String path = null;
                        // The path stays null without a profile image URI, leaving setAvatar only
                        // the initials.
                        if (linkedResource.getProfileImageUri() != null)
                            path = linkedResource.getProfileImageUri().getPath();

                        holder.assignAvatar.setAvatar(path, ContactItem.initialsOfUser(linkedResource));
                    }
                    holder.assignAvatar.setVisibility(View.VISIBLE);
                } else {
                    MemberItem videoUser = currentTask.getVideo();
                    if (videoUser != null) {
                        String path = null;
                        if (videoUser.getPictureUri() != null) {
                            path = videoUser.getPictureUri().getPath();
                        }
                        holder.assignAvatar.setAvatar(path, ContactItem.initialsOfEntry(videoUser));
                        holder.assignAvatar.setVisibility(View.VISIBLE);
                    } else {
                        holder.assignAvatar.setAvatarPictureResource(0);
                        holder.assignAvatar.setVisibility(View.GONE);
                    }
                }

                // Strike through the title of locked tasks.
                if (complete) {
                    // Sets or clears only the strike-through bit and keeps the other paint flags;
                    // the clear branch undoes the strike on recycled rows.
                    holder.titleText.setPaintFlags(
                            holder.titleText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    holder.titleText.setPaintFlags(
                            holder.titleText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                }

                // Locked task rows are disabled.
                view.setEnabled(!complete);
            default:
                break;
        }
    }

    private int getDueColor(long time) {
        // Red when the time is before now and not on today's date, so a time earlier today stays
        // blue. For example, yesterday is red, an hour ago today is blue, and tomorrow is blue.
        if (!DateUtils.isToday(time) && time < System.currentTimeMillis()) {
            return context2.getResources().getColor(R.color.text_overdue_red);
        }
        return context2.getResources().getColor(R.color.text_taskdetails_blue_text);
    }

    private Comparator<BoardItem> taskComparator = new Comparator<BoardItem>() {
        @Override
        public int compare(BoardItem ot1, BoardItem ot2) {
            return compareTasks(ot1, ot2);
        }

        // Unlocked tasks sort before locked ones under every order, which rebuildVisibleTasks and
        // rebuildSectionLabels depend on.
        public int compareTasks(BoardItem t1, BoardItem t2) {
            // Unfinished tasks always come first.
            if (t1.isLocked() != t2.isLocked()) {
                return t1.isLocked() ? 1 : -1;
            }
            // Sort by requested sort order; ties fall back to the creation time.
            switch (sortOrder) {
                case PRIORITY:
                    // Tasks with isExternal set (starred rows) come first, then older tasks first.
                    if (t1.isExternal() != t2.isExternal()) {
                        return t1.isExternal() ? -1 : 1;
                    }
                    return compareCreatedTime(t1, t2);
                case DUE_DATE:
                    // A zero due time sorts after any set one; for example, 0 against 500 returns
                    // 1. Two set times compare earliest first.
                    if (t1.getSequence() != t2.getSequence()) {
                        long due1 = t1.getSequence();
                        long due2 = t2.getSequence();
                        if (due1 == 0) {
                            return 1;
                        }
                        if (due2 == 0) {
                            return -1;
                        }
                        tempTimeA.set(due1);
                        tempTimeB.set(due2);
                        return Time.compare(tempTimeA, tempTimeB);
                    }
                    return compareCreatedTime(t1, t2);
                case ALPHABETICALLY:
                    // Compares getId values case-insensitively, falling back to creation time only
                    // when they are equal ignoring case.
                    if (!t1.getId().equalsIgnoreCase(t2.getId())) {
                        return t1.getId().compareToIgnoreCase(t2.getId());
                    }
                    return compareCreatedTime(t1, t2);
                case ASSIGNEE:
                    // Compares profile references, not names: a missing assignee sorts last, and
                    // distinct profiles with equal names return 0 without falling back to creation
                    // time.
                    if (t1.getLinkedResource() != t2.getLinkedResource()) {
                        if (t1.getLinkedResource() == null) {
                            return 1;
                        }
                        if (t2.getLinkedResource() == null) {
                            return -1;
                        }
                        return t1.getLinkedResource().getFullName().compareToIgnoreCase(
                                t2.getLinkedResource().getFullName());
                    }
                    return compareCreatedTime(t1, t2);
                case CUSTOMIZE:
                    // Keeps the order of originalItems, which moveTask rearranges; a task not in
                    // that list gets index -1 and sorts first among its group.
                    return originalItems.indexOf(t1) - originalItems.indexOf(t2);
                default:
                    if (t1.isExternal() != t2.isExternal()) {
                        return t1.isExternal() ? -1 : 1;
                    }
                    return compareCreatedTime(t1, t2);
            }
        }

        // Older creation times sort first.
        private int compareCreatedTime(BoardItem t1, BoardItem t2) {
            tempTimeA.set(t1.getCreatedTime());
            tempTimeB.set(t2.getCreatedTime());
            return Time.compare(tempTimeA, tempTimeB);
        }
    };

    @Override
    public void notifyDataSetChanged() {
        // Sorting must come first: both rebuilds assume locked tasks come last, and both must
        // finish before the base refresh asks for getCount.
        sort2();
        rebuildVisibleTasks();
        rebuildSectionLabels();
        super.notifyDataSetChanged();
    }

    /** tasks in this tasklist. */
    public List<BoardItem> getTasks() { return items; }

    /**
     * Returns the task shown at the position, bounded by the number of unfinished tasks.
     */
    public BoardItem getDisplayedTask(int position) {
        // Returns null once originalItems is null or the position reaches the unfinished task
        // rows' end, which also excludes heading and locked rows.
        return  originalItems != null &&
                -1 < position &&
                position < getTaskCount() ?
                getTaskAt(position)
                : null;
    }

    public void setSortOrder(TodoFragment.SortOrder sortOrder) {
        // Stores the order and refreshes at once; applySortOrder only stores it, so it takes
        // effect at the next notifyDataSetChanged.
        applySortOrder(sortOrder);
        notifyDataSetChanged();
    }

    public void applySortOrder(TodoFragment.SortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }

    public int getTaskCount() {
        // With sections enabled this gives the number of unlocked tasks. For example, 3 unlocked
        // and 2 locked give 6 - 2 - 1 = 3 when expanded and 4 - 1 = 3 when collapsed. With
        // sections off, completedCount is 0 and every row counts.
        int count = getCount();
        if (getCompletedCount() == 0) {
            return count;
        }
        if (completedExpanded) {
            return count - getCompletedCount() - 1;
        }
        return count - 1;
    }

    public void setReorderable(boolean reorderable) {
        this.reorderable = reorderable;
    }

    @Override
    public void filter(String filter) {
        if (TextUtils.isEmpty(filter)) {
            // Dragging is refused while a non-empty filter is applied.
            filtering = false;
        } else {
            filtering = true;
        }
        super.filter(filter);
    }

    public void moveTask(int from, int to) {
        // Switching to CUSTOMIZE makes the re-sort keep the new originalItems order.
        sortOrder = TodoFragment.SortOrder.CUSTOMIZE;
        if (originalItems.size() > 0 &&
                0 <= from && from < getTaskCount() &&
                0 <= to && to < getTaskCount()) {
            BoardItem task = getTaskAt(from);
            // Removes by object, then inserts at the index the task shown at to had.
            int toIndex = originalItems.indexOf(getTaskAt(to));
            // Both positions are unfinished rows before the heading, so they map straight to
            // tasks. For example, moving A from 0 to C at 2 in [A,B,C,D] takes toIndex 2, removes
            // A to give [B,C,D], and inserts to give [B,C,A,D].
            originalItems.remove(task);
            originalItems.add(toIndex, task);
            notifyDataSetChanged();
        }
    }

    public boolean isDraggable(int position) {
        // Heading rows have no task and are never draggable; task rows are draggable only when
        // unlocked, reorderable is on and no filter is applied.
        BoardItem task = getTaskAt(position);
        if (task != null) {
            return reorderable && !task.isLocked() && !filtering;
        }
        return false;
    }

}
