/*
 * Adapts board tasks for a list that shows open tasks first and, when completed tasks are hidden,
 * one header row before the completed ones. It works on the inherited items and originalItems.
 * notifyDataSetChanged runs sort2, copies the shown tasks into visibleItems and recomputes the
 * header map, so changes to sort mode, order or the completed toggle go through it. List positions
 * count the header row while data indices do not, and toDataIndex converts between them. Checkbox
 * and star clicks go to the check and star listeners, and toggling the header reports the new
 * visible count to the count listener.
 */
package com.belrazo.binder.task;

import android.content.Context;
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
import com.belrazo.binder.board.UserProfile;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.util.BoardTitleFormatter;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.widget.MXAvatarImageView;

import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

public class TodoListAdapter extends DynamicFilterAdapter<BoardItem> {
    /**
     * Local classes
     *
     */

    static class TaskViewHolder {
        public CheckBox checkBox;
        public TextView titleView;
        public TextView subtitleView;
        public ImageView commentIcon;
        public ImageView attachmentIcon;
        public MXAvatarImageView assigneeAvatar;
        public ImageView dragHandle;
        public RelativeLayout rowLayout;
        public CheckBox starCheckBox;

        /**
         * Looks up the row's views once and installs the shared click listeners, so bindView only
         * changes content and tags. checkBox and starCheckBox are used without null checks, so the
         * layout must contain those ids.
         */
        public TaskViewHolder(View base, View.OnClickListener checkListener, View.OnClickListener starClickListener) {
            checkBox = (CheckBox) base.findViewById(R.id.task_checkbox);
            starCheckBox = (CheckBox) base.findViewById(R.id.task_starred_checkbox);
            titleView = (TextView) base.findViewById(R.id.task_title_textview);
            subtitleView = (TextView) base.findViewById(R.id.task_subtitle_textview);
            attachmentIcon = (ImageView) base.findViewById(R.id.task_attachment_imageview);
            commentIcon = (ImageView) base.findViewById(R.id.task_comment_imageview);
            assigneeAvatar = (MXAvatarImageView) base.findViewById(R.id.task_assign_placeholder);

            checkBox.setOnClickListener(checkListener);
            starCheckBox.setOnClickListener(starClickListener);
            dragHandle = (ImageView) base.findViewById(R.id.drag_move_imageview);
            rowLayout = (RelativeLayout) base.findViewById(R.id.main_relative_layout);
        }
    }

    /**
     * Views of the completed-section header row; its section view toggles showing completed tasks
     * when hideCompleted is set.
     */
    static class LabelViewHolder {
        public TextView labelTitle;
        public CheckBox labelCheckBox;
        public View labelSection;

        public LabelViewHolder(View base) {
            labelSection = base.findViewById(R.id.task_label_section);
            labelTitle = (TextView) base.findViewById(R.id.task_label);
            labelCheckBox = (CheckBox) base.findViewById(R.id.task_label_indicator);
        }
    }

    public interface CheckChangeListener {
        void onCheckChanged(BoardItem item, boolean checked);
    }

    public interface StarChangeListener {
        void onStarChanged(BoardItem item, boolean starred);
    }



    private int lastPosition;
    private boolean ready, pending;
    /**
     * Maps a list position to its header text pair; both halves hold the same string and only
     * first is shown. TreeMap keeps keys ascending, which lets toDataIndex stop at the first key
     * past the position.
     */
    private TreeMap<Integer, Pair<String, String>> sectionHeaders;
    /**
     * Tasks actually shown, without header rows; rebuildVisible refills it from items.
     */
    private final List<BoardItem> visibleItems;
    private final CheckChangeListener taskCheckListener;
    private final StarChangeListener starListener;
    private final Context context;
    private final LayoutInflater inflater;
    private int layoutMode;
    private int completedCount;
    /**
     * Set at construction. When true, completed tasks sit behind a header and appear only after
     * showCompleted is toggled on.
     */
    private boolean hideCompleted;
    /**
     * CUSTOMIZE orders rows by their index in originalItems. moveItem switches back to this mode.
     */
    private TodoListFragment.SortOrder sortMode = TodoListFragment.SortOrder.CUSTOMIZE;
    /**
     * True while a non-empty filter is applied; canDrag refuses drags then.
     */
    private boolean filterActive = false;
    private boolean reorderable = false;

    /**
     * Task of the row bound last; every task-row bindView call replaces it.
     */
    private BoardItem currentItem = null;

    private final CountListener countListener;
    private boolean showCompleted = false;

    @SuppressWarnings("deprecation")
    public TodoListAdapter(Context context, boolean hideCompleted, int layoutMode,
                           CheckChangeListener checkListener, StarChangeListener starListener,
                           CountListener countListener) {
        // A null context falls back to the application context, for both the superclass and the
        // inflater.
        super(context != null ? context : (ApplicationDelegate.getContext()));
        this.context = context != null ? context : ApplicationDelegate.getContext();
        pending = ready = false;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        visibleItems = new ArrayList<>();
        this.hideCompleted = hideCompleted;
        this.layoutMode = layoutMode;
        this.taskCheckListener = checkListener;
        this.starListener = starListener;
        this.countListener = countListener;
        completedCount = 0;
        lastPosition = 0;
        sectionHeaders = new TreeMap<>();

        // Built here so getCount and positions are valid before the first notifyDataSetChanged.
        rebuildVisible();
        rebuildHeaders();
    }

    /**
     * Rebuilds visibleItems from items. When hideCompleted is off or showCompleted is set, every
     * entry is copied unfiltered; otherwise null and completed entries are dropped.
     */
    public void rebuildVisible() {
        visibleItems.clear();
        if (!hideCompleted || showCompleted) {
            visibleItems.addAll(items);
        } else {
            for (BoardItem item : items) {
                if(item == null) continue;
                if (!item.isLocked()) {
                    visibleItems.add(item);
                }
            }
        }
    }

    /**
     * Finds the first locked task in items and puts the header at that index, counting it and
     * every later task as completed. This relies on locked tasks sitting last, as sortComparator
     * orders them. Example: [A, B, C done, D done] puts the header at position 2 with
     * completedCount 2 as the plural quantity. With hideCompleted off the loop runs zero times, so
     * there is no header and completedCount stays 0.
     */
    public void rebuildHeaders() {
        String heading;

        sectionHeaders.clear();
        completedCount = 0;

        int count = 0;
        if (hideCompleted) {
            count = items.size();
        }

        for (int i = 0; i < count; i++) {
            BoardItem item = items.get(i);
            if (item.isLocked()) { // First completed item starts the completed section
                completedCount = count - i; // Number of items from here to the end
                heading = context.getResources().getQuantityString(
                        R.plurals.label_completed_tasks_heading, completedCount,
                        completedCount);
                sectionHeaders.put(i, new Pair<String, String>(heading, heading));
                return;
            }
        }

        // Didn't find anything complete
    }

    @Override
    public void notifyDataSetChanged() {
        // sort2 runs first, so visibleItems and the header index are both computed from the order
        // it leaves in items, before the list is told to redraw.
        sort2();
        rebuildVisible();
        rebuildHeaders();
        super.notifyDataSetChanged();
    }

    /**
     * setSortMode redraws. applySortMode only stores the mode, which takes effect at the next
     * notifyDataSetChanged.
     */
    public void setSortMode(TodoListFragment.SortOrder mode) {
        applySortMode(mode);
        notifyDataSetChanged();
    }

    public void applySortMode(TodoListFragment.SortOrder mode) {
        sortMode = mode;
    }

    /**
     * Returns the number of open task rows. Example with hideCompleted, two open and two done
     * tasks: hidden, getCount is 2 + 1 header = 3, giving 2; shown, getCount is 4 + 1 = 5, and 5 -
     * 2 - 1 also gives 2. With no completed tasks there is no header and getCount is returned as
     * is.
     */
    public int getVisibleCount() {
        int count = getCompletedCount();
        if (count == 0) {
            return getCount();
        }
        if(showCompleted){
            return getCount() - getCompletedCount() - 1; // Don't count header view
        }
        return getCount()-1;
    }

    @Override
    public void filter(String filter) {
        if (TextUtils.isEmpty(filter)) {
            filterActive = false;
        } else {
            filterActive = true;
        }
        super.filter(filter);
    }

    public int getCompletedCount() {
        return completedCount;
    }

    /**
     * Matches on getId as a case-insensitive substring, and an empty id never matches. Example: id
     * "Buy milk" matches filter "MILK".
     */
    public boolean matches(BoardItem item, String filter) {
        String title = item.getId();

        boolean result = false;
        if (!TextUtils.isEmpty(title)) {
            result = title.toLowerCase().contains(filter.toLowerCase());
        }

        return result;
    }

    @Override
    protected Comparator<? super BoardItem> getComparator() {
        return sortComparator;
    }

    /**
     * Reuses scratchTimeA and scratchTimeB for every comparison instead of allocating Time
     * objects, so two comparisons must not run at the same time.
     */
    private Comparator<BoardItem> sortComparator = new Comparator<BoardItem>() {
        public int compareItems(BoardItem lhs, BoardItem rhs) {
            // Completed items always sort after open ones
            if (lhs.isLocked() != rhs.isLocked()) {
                if (lhs.isLocked()) {
                    return 1;
                } else {
                    return -1;
                }
            }

            switch (sortMode) {
                case CUSTOMIZE:
                    // An item missing from originalItems gets index -1 and therefore sorts before
                    // all listed items.
                    return (originalItems.indexOf(lhs) - originalItems.indexOf(rhs));

                // Starred (isExternal) tasks come first, then created time decides; the default
                // branch uses the same rule.
                case PRIORITY:
                    if (lhs.isExternal() != rhs.isExternal()) {
                        if (lhs.isExternal()) {
                            return -1;
                        }

                        return 1;
                    }

                    return compareByTime(lhs, rhs);

                case DUE_DATE:
                    // getSequence is used as a due time in milliseconds, and zero means no due
                    // date and sorts last. Example: sequences 0 and 5000 return 1, placing the
                    // dated task first. Equal sequences fall back to created time.
                    if (lhs.getSequence() != rhs.getSequence()) {
                        long dueDateA = lhs.getSequence();
                        long dueDateB = rhs.getSequence();

                        if (dueDateA == 0) {
                            return 1;
                        }
                        if (dueDateB == 0) {
                            return -1;
                        }

                        scratchTimeA.set(dueDateA);
                        scratchTimeB.set(dueDateB);

                        return Time.compare(scratchTimeA, scratchTimeB);
                    }
                    return compareByTime(lhs, rhs);

                case ALPHABETICALLY:
                    // Titles equal apart from case fall back to created time, so "abc" and "ABC"
                    // are ordered by age.
                    if (!lhs.getId().equalsIgnoreCase(rhs.getId())) {
                        return lhs.getId().compareToIgnoreCase(rhs.getId());
                    }
                    return compareByTime(lhs, rhs);

                case ASSIGNEE:
                    // Reference inequality decides whether names are compared, and unassigned
                    // tasks go last. Two distinct assignees with equal full names compare as 0
                    // with no created-time tiebreak.
                    if (lhs.getLinkedResource() != rhs.getLinkedResource()) {
                        if (lhs.getLinkedResource() == null) {
                            return 1;
                        }

                        if (rhs.getLinkedResource() == null) {
                            return -1;
                        }

                        return lhs.getLinkedResource().getFullName().compareTo(rhs.getLinkedResource().getFullName());
                    }
                    return compareByTime(lhs, rhs);

                default:
                    if (lhs.isExternal() != rhs.isExternal()) {
                        if (lhs.isExternal()) {
                            return -1;
                        }

                        return 1;
                    }

                    return compareByTime(lhs, rhs);
            }
        }

        // Time.compare puts the earlier created time first.
        private int compareByTime(BoardItem lhs, BoardItem rhs) {
            scratchTimeA.set(lhs.getCreatedTime());
            scratchTimeB.set(rhs.getCreatedTime());

            return Time.compare(scratchTimeA, scratchTimeB);
        }

        @Override
        public int compare(BoardItem lhs, BoardItem rhs) {
            return compareItems(lhs, rhs);
        }
    };

    @Override
    public int getCount() {
        // Row count includes header rows, of which rebuildHeaders adds at most one.
        return visibleItems.size() + sectionHeaders.size();
    }

    public BoardItem getItemAt(int position) {
        BoardItem item;

        // Header rows have no task, so they return null, and canDrag relies on that to refuse
        // them.
        if (sectionHeaders.containsKey(position)) {
            item = null;
        } else {
            item = visibleItems.get(toDataIndex(position));
        }

        return item;
    }

    @Override
    public BoardItem getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public int getItemViewType(int position) {
        if (sectionHeaders.containsKey(position)) {
            return 2;
        }
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // The types in use are 0 for tasks and 2 for the header. Android requires every type to be
        // below this count, so 3 is the smallest valid value.
        return 3;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Example with a header at position 2: position 1 stays 1, and position 3 becomes data index
     * 2.
     */
    public int toDataIndex(int position) {
        int idx = position;

        if (sectionHeaders.size() > 0) {
            Iterator<Integer> itr = sectionHeaders.keySet().iterator();

            // Subtract 1 for every header placed at or before the given position,
            // since header rows have no entry in the data list
            int offset = 0;
            while (itr.hasNext()) {
                int i = itr.next();
                if (i <= position) {
                    offset++;
                } else {
                    break;
                }
            }

            idx -= offset;
        }

        return idx;
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        switch (getItemViewType(position)) {
            case 0:
                TaskViewHolder taskHolder = null;

                if (view.getTag() instanceof TaskViewHolder) {
                    taskHolder = (TaskViewHolder) view.getTag();
                }

                if (taskHolder == null) {

                    return;
                }

                currentItem = getItemAt(position);
                if (currentItem != null) {
                    // Both checkboxes carry the data index, which their click listeners read back.
                    int dataPosition = toDataIndex(position);
                    taskHolder.checkBox.setTag(Integer.valueOf(dataPosition));
                    taskHolder.starCheckBox.setTag(Integer.valueOf(dataPosition));
                    // Locked tasks show checked, greyed and struck through, and their star cannot
                    // be clicked.
                    boolean checked = currentItem.isLocked();
                    taskHolder.checkBox.setChecked(checked);
                    taskHolder.starCheckBox.setClickable(!checked);
                    taskHolder.starCheckBox.setEnabled(!checked);
                    taskHolder.starCheckBox.setChecked(currentItem.isExternal());

                    String titleStr = currentItem.getId();

                    if (TextUtils.isEmpty(titleStr)) {
                        taskHolder.titleView.setText(R.string.Unknown);
                    } else {
                        taskHolder.titleView.setText(titleStr);
                    }

                    if (checked) {
                        taskHolder.titleView.setTextColor(ApplicationDelegate.getColor2(R.color.textview_text_disabled));
                    } else {
                        taskHolder.titleView.setTextColor(ApplicationDelegate.getColor2(R.color.text_tasklist_title));
                    }

                    if (currentItem.getSequence() == 0) {
                        taskHolder.subtitleView.setVisibility(View.GONE);
                    } else {
                        taskHolder.subtitleView.setVisibility(View.VISIBLE);
                    }

                    if(currentItem.hasUnresolvedResources()) {
                        taskHolder.attachmentIcon.setVisibility(View.GONE);
                    } else {
                        taskHolder.attachmentIcon.setVisibility(View.VISIBLE);
                    }
                    if (currentItem.getCount() > 0) {
                        taskHolder.commentIcon.setVisibility(View.VISIBLE);
                        taskHolder.commentIcon.setEnabled(!checked);
                    } else {
                        taskHolder.commentIcon.setVisibility(View.GONE);
                    }

                    // A due value of 0 hides the subtitle. Otherwise it shows the formatted date,
                    // colored by colorForDueDate.
                    long due = currentItem.getSequence();
                    if (due == 0) {
                        taskHolder.subtitleView.setVisibility(View.GONE);
                    } else {
                        String dateStr = BoardTitleFormatter.formatDate(due);
                        taskHolder.subtitleView.setText(dateStr);
                        taskHolder.subtitleView.setTextColor(colorForDueDate(due));
                    }

                    // This is the later of the two attachmentIcon visibility settings in this
                    // method, so it decides what the row shows.
                    if(currentItem.hasUnresolvedResources()) {
                        taskHolder.attachmentIcon.setVisibility(View.VISIBLE);
                        taskHolder.attachmentIcon.setEnabled(!checked);
                    } else {
                        taskHolder.attachmentIcon.setVisibility(View.GONE);
                    }

                    UserProfile assignee = currentItem.getLinkedResource();
                    if (assignee != null) {
                        taskHolder.assigneeAvatar.setVisibility(View.VISIBLE);
                        String path = null;
                        // Without a profile image the avatar gets a null path plus initials from
                        // ContactItem.
                        URI avatarURL = assignee.getProfileImageUri();
                        if (avatarURL != null) {
                            path = avatarURL.getPath();
                        }
                        taskHolder.assigneeAvatar.setAvatar(path, ContactItem.initialsOfUser(assignee));
                    } else {
                        taskHolder.assigneeAvatar.setVisibility(View.GONE);
                    }

                    // The strike-through flag is cleared for open tasks as well as set for locked
                    // ones, since a recycled view may carry it from an earlier row.
                    if (!checked) {
                        taskHolder.titleView.setPaintFlags(taskHolder.titleView.getPaintFlags()
                                & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    } else {
                        taskHolder.titleView.setPaintFlags(taskHolder.titleView.getPaintFlags()
                                | Paint.STRIKE_THRU_TEXT_FLAG);
                    }

                    view.setEnabled(!checked);

                }
                break;
            case 2:
                LabelViewHolder labelHolder = null;

                if (view.getTag() instanceof LabelViewHolder) {
                    labelHolder = (LabelViewHolder) view.getTag();
                }

                Pair<String, String> heading = null;
                // Header text comes from sectionHeaders. The toggle click and indicator are wired
                // only when hideCompleted is set, and the indicator mirrors showCompleted.
                if (sectionHeaders.get(position) != null && labelHolder != null) {
                    heading = sectionHeaders.get(position);
                    labelHolder.labelTitle.setText(heading.first);

                    if (hideCompleted) { // Set the click listeners
                        labelHolder.labelSection.setOnClickListener(completedToggleClick);
                        labelHolder.labelCheckBox.setChecked(showCompleted);
                    }
                }

        }


    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int viewtype) {
        View view = null;

        // Task rows are inflated without a parent and registered with ViewRecycler; header rows
        // inflate against the parent without attaching.
        switch (getItemViewType(position)) {
            case 0:
                view = inflater.inflate(R.layout.task_listitem, null);
                view.setTag(new TaskViewHolder(view, onTaskCheckClick, onStarClick));
                ViewRecycler.registerView(this, view);
                break;
            case 2:
                view = inflater.inflate(R.layout.task_label_listitem, parent, false);
                view.setTag(new LabelViewHolder(view));
                break;
        }

        return view;
    }

    private final View.OnClickListener onTaskCheckClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CompoundButton cb = (CompoundButton) v;
            boolean checked = cb.isChecked();

            // The tag is the data index set in bindView. It is bounds-checked against items, and
            // the task taken from items is passed with the box's new state.
            int position = (int) (Integer) v.getTag();

            if (taskCheckListener != null && position >= 0 && position < items.size()) {
                taskCheckListener.onCheckChanged(items.get(position), checked);
            }

        }
    };

    private final View.OnClickListener onStarClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CompoundButton cb = (CompoundButton) v;
            boolean checked = cb.isChecked();

            // Same lookup as the check listener, reporting the star's new state.
            int position = (int) (Integer) v.getTag();

            if (starListener != null && position >= 0 && position < items.size()) {
                starListener.onStarChanged(items.get(position), checked);
            }

        }
    };

    private final View.OnClickListener completedToggleClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Flipping showCompleted changes what rebuildVisible copies. The new visibleItems size
            // is reported only when completed tasks become shown.
            showCompleted = !showCompleted;
            // Redraw the UI
            notifyDataSetChanged();
            // Report the new number of visible tasks
            if (showCompleted && countListener != null) {
                countListener.onCountChanged(visibleItems.size());
            }
        }

    };

    private int colorForDueDate(long due) {
        // Overdue means earlier than now and not today. Example: a task due earlier today stays
        // blue, and one due yesterday turns red.
        boolean highlight = !DateUtils.isToday(due) && due < System.currentTimeMillis();
        return highlight ? context.getResources().getColor(R.color.text_overdue_red)
                : context.getResources().getColor(R.color.text_taskdetails_blue_text);
    }
    /**
     *
     * Local instance variables
     *
     */

    private final Time scratchTimeA = new Time();
    /**
     * Scratch objects for sortComparator, reset by set before each use.
     */
    private final Time scratchTimeB = new Time();

    public interface CountListener {
        public void onCountChanged(int count);
    }

    /**
     * Only task rows can be dragged, and only when reordering is on, the task is not locked and no
     * filter is active; header rows return false.
     */
    public boolean canDrag(int position) {
        BoardItem item = getItemAt(position);

        if (item != null) {
            return reorderable && !item.isLocked() && !filterActive;
        }

        return false;
    }

    public void setReorderable(boolean drag) {
        reorderable = drag;
    }

    public void moveItem(int fromPosition, int toPosition) {
        // The mode is set even when the bounds check below rejects the move.
        sortMode = TodoListFragment.SortOrder.CUSTOMIZE;

        // Both positions must be below getVisibleCount, which limits moves to open task rows ahead
        // of the header.
        if (originalItems.size() > 0 && fromPosition >= 0 && fromPosition < getVisibleCount()
                && toPosition >= 0 && toPosition < getVisibleCount()) {
            BoardItem item = getItemAt(fromPosition);
            // The target index is taken before removal and is an index in originalItems, not a
            // list position.
            int toIndex = originalItems.indexOf(getItemAt(toPosition));
            originalItems.remove(item);
            // The item takes the target's index in the list after removal. Example: [A,B,C]
            // moving A onto C gives [B,C,A].
            originalItems.add(toIndex, item);
        } else
            return;
        notifyDataSetChanged();
    }

    /**
     * Same bounds as moveItem, so only open task rows return an item and every other position
     * gives null.
     */
    public BoardItem getCustomItem(int position) {
        if (originalItems != null && -1 < position && position < getVisibleCount()) {
            return getItemAt(position);
        }

        return null;
    }

    /**
     * Returns the live items list itself.
     */
    public List<BoardItem> getItems(){
        return items;
    }

    /**
     * Untyped entry point that casts to BoardItem and defers to matches.
     */
    public boolean matchesFilter(Object item, String filter) {
        return matches((BoardItem)item, filter);
    }

}
