/*
 * Flattens binder search results into a tree-shaped list for a ListView. Rows are SearchResult
 * items linked by id and parent id. bindersSection holds every known row, including a hidden root
 * with id 2. resetRootItems clears the adapter, adds the root, and then insertChildItems walks
 * bindersSection to insert each child under its parent, going deeper into expanded rows. newView
 * inflates a layout per item type and tags it with a ViewHolder from createViewHolder. bindView
 * then fills that holder through the type's bind method. The item type's integer value also serves
 * as the ListView view type.
 */
package com.belrazo.binder.ui.search.binder;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.util.CoreFileUtil;
import com.belrazo.binder.ui.common.EnhancedArrayAdapter;
import com.belrazo.binder.ui.util.ImageRecycler;
import com.belrazo.binder.ui.util.MXImageLoader;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.UserAvatarUtil;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.vo.SearchResult;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SearchResultsAdapter extends EnhancedArrayAdapter<SearchResult> {
    private static final String TAG = SearchResultsAdapter.class.getSimpleName();

    /**
     * Invisible anchor row: it uses the null layout, and its id is the parent id for top-level
     * results.
     */
    private SearchResult binderSearchRoot;
    /**
     * Master list of rows. Adapter rows are built from it, and rows are matched against it by
     * parent id.
     */
    private List<SearchResult> bindersSection = new ArrayList<SearchResult>();

    public SearchResultsAdapter(Context context) {
        super(context);
        initRootItem();
    }

    private void initRootItem() {
        // Root gets id getBinderRootId(), that is 2, with level 0; the boolean flags are passed
        // through to SearchResult as given.
        binderSearchRoot = new SearchResult(getBinderRootId(), "", false, false, 0, 0, true);
        binderSearchRoot.itemType = SearchResult.E_SearchItemType.ItemBinderSearchRoot;
        binderSearchRoot.sectionType = SearchResult.E_SearchSectionType.SectionBinder;
    }

    private ViewHolder createViewHolder(SearchResult.E_SearchItemType itemType, View rootView) {
        ViewHolder viewHolder = new ViewHolder();

        // Set before the switch so that types with no case of their own still get a name view if
        // the layout has one.
        viewHolder.nameView = (TextView) rootView.findViewById(R.id.tv_display_name);
        switch (itemType) {
        case ItemBinderTodo:
            viewHolder.spaceView = rootView.findViewById(R.id.v_space);
            viewHolder.nameView = (TextView) rootView.findViewById(R.id.tv_display_name);
            break;
        case ItemBinderPage:
            viewHolder.spaceView = rootView.findViewById(R.id.v_space);
            viewHolder.coverView = (ImageView) rootView.findViewById(R.id.iv_page_cover);
            viewHolder.avatarView = (MXAvatarImageView) rootView.findViewById(R.id.iv_avatar);
            viewHolder.nameView = (TextView) rootView.findViewById(R.id.tv_display_name);

            // Page and file rows are indented 30dp to sit under their binder; their avatar and
            // cover start hidden, and bindPageView or bindFileView shows the cover again.
            ViewGroup.LayoutParams params = viewHolder.spaceView.getLayoutParams();
            params.width = UIDevice.dip2px(getContext(), 30);
            viewHolder.spaceView.setLayoutParams(params);
            viewHolder.avatarView.setVisibility(View.GONE);
            viewHolder.coverView.setVisibility(View.GONE);
            break;
        case ItemBinderFile:
            viewHolder.spaceView = rootView.findViewById(R.id.v_space);
            viewHolder.coverView = (ImageView) rootView.findViewById(R.id.iv_page_cover);
            viewHolder.avatarView = (MXAvatarImageView) rootView.findViewById(R.id.iv_avatar);
            viewHolder.nameView = (TextView) rootView.findViewById(R.id.tv_display_name);

            params = viewHolder.spaceView.getLayoutParams();
            params.width = UIDevice.dip2px(getContext(), 30);
            viewHolder.spaceView.setLayoutParams(params);
            viewHolder.avatarView.setVisibility(View.GONE);
            viewHolder.coverView.setVisibility(View.GONE);
            break;
        case ItemBinderFeed:
            viewHolder.spaceView = rootView.findViewById(R.id.v_space);
            viewHolder.avatarView = (MXAvatarImageView) rootView.findViewById(R.id.iv_avatar);
            viewHolder.coverView = (ImageView) rootView.findViewById(R.id.iv_page_cover);
            viewHolder.nameView = (TextView) rootView.findViewById(R.id.tv_display_name);

            break;
        case ItemBinderUser:
            viewHolder.spaceView = rootView.findViewById(R.id.v_space);
            viewHolder.avatarView = (MXAvatarImageView) rootView.findViewById(R.id.iv_avatar);
            viewHolder.nameView = (TextView) rootView.findViewById(R.id.tv_display_name);
            viewHolder.emailView = (TextView) rootView.findViewById(R.id.tv_email);

            break;
        default:
            break;
        }

        // This runs after the switch for every row with a space view but page and file rows,
        // which keep their 30dp indent.
        if (viewHolder.spaceView != null && itemType != SearchResult.E_SearchItemType.ItemBinderPage
                && itemType != SearchResult.E_SearchItemType.ItemBinderFile) {
            ViewGroup.LayoutParams params = viewHolder.spaceView.getLayoutParams();
            params.width = UIDevice.dip2px(getContext(), 5);
            viewHolder.spaceView.setLayoutParams(params);
        }

        return viewHolder;
    }

    private void bindFeedView(SearchResult item, ViewHolder holder) {
        BinderFeed feed = (BinderFeed) item.itemObject;
        // The title is set only when the feed carries a binder comment; otherwise the name view
        // keeps whatever it showed before.
        if (holder.nameView != null && feed.getBinderComment() != null) {
            holder.nameView.setText(item.getTitle());
            if (holder.nameView instanceof EditText) {
                // Highlights the first match of the search text. For example, title "meeting
                // notes" with search "notes" gives start 8 and a selection from 8 to 13.
                int start = item.getTitle().indexOf(item.searchString);
                if (start != -1) {
                    EditText v = (EditText) holder.nameView;
                    v.setSelection(start, start + item.searchString.length());
                    v.setCursorVisible(false);
                }
            }
        }
        holder.coverView.setVisibility(View.GONE);
        holder.avatarView.setVisibility(View.VISIBLE);
        // With no actor, an empty path is passed, so the avatar view gets only the result of
        // getInitials(null).
        String photoPath = "";
        BinderMember member = null;
        if (feed != null) {
            member = feed.getActor();
        }
        if (member != null) {
            photoPath = UserAvatarUtil.getCachedAvatar(member);
        }
        holder.avatarView.setAvatarPicture(photoPath, UserNameUtil.getInitials(member));
    }

    private void bindTodoView(SearchResult item, ViewHolder holder) {
        BinderTodo todo = (BinderTodo) item.itemObject;
        holder.nameView.setText(todo.getName());
    }

    private void bindPageView(SearchResult item, ViewHolder holder) {
        MXImageLoader.loadPageThumbnailForSmallIcon((BinderPage) item.itemObject, holder.coverView,
                R.drawable.search_page);
        holder.coverView.setVisibility(View.VISIBLE);
        holder.nameView.setText(item.getTitle());
    }

    private void bindFileView(SearchResult item, ViewHolder holder) {
        BinderFile file = (BinderFile) item.itemObject;
        holder.coverView.setImageResource(CoreFileUtil.getFileTypeIcon(file, false));
        holder.coverView.setVisibility(View.VISIBLE);
        holder.nameView.setText(item.getTitle());
    }

    private void bindUserView(SearchResult item, ViewHolder holder) {
        BinderMember member = (BinderMember) item.itemObject;
        holder.avatarView.setVisibility(View.VISIBLE);

        String more = UserAvatarUtil.getCachedAvatar(member);
        holder.avatarView.setAvatarPicture(more, UserNameUtil.getInitials(member));
        // Users with no first name show their email as the name, so the email can appear on both
        // lines.
        if (!TextUtils.isEmpty(member.getFirstName())) {
            holder.nameView.setText(member.getFirstName());
        } else {
            holder.nameView.setText(member.getEmail());
        }
        holder.emailView.setText(member.getEmail());
    }

    /**
     * Recursively inserts the rows of bindersSection whose parent is parentId, placing each after
     * idx and setting its level to one more than level. A row already in the adapter keeps its
     * position and is not counted. Returns the number of rows newly added, including those added
     * under expanded children. For example, root at index 0 with two absent children: they go to 1
     * and 2, and the method returns 2.
     */
    private int insertChildItems(int idx, int level, int parentId) {
        int inserted = 0;
        ++level;
        SearchResult child = null;

        for (SearchResult sr : bindersSection) {
            child = sr;

            if (child.getParent() == parentId) {
                child.setLevel(level);
                int position = getPosition(child);

                if (position == -1) {
                    ++inserted;
                    // New rows go after the parent and after any rows already inserted in this
                    // call, including descendants of earlier expanded siblings, so the order in
                    // bindersSection is kept.
                    position = idx + inserted;
                    add(position, child);
                }

                if (child.isExpanded()) {
                    // Descendants count toward inserted, so the next sibling lands after them.
                    inserted += insertChildItems(position, level, child.getId());
                }
            }
        }

        return inserted;
    }

    public SearchResult getBinderSearchRoot() {
        return binderSearchRoot;
    }

    public int getBinderRootId() {
        return 2;
    }

    public List<SearchResult> getBindersSection() {
        return bindersSection;
    }

    public void removeAll(List<SearchResult> lst) {
        for (SearchResult sr : lst) {
            remove(sr);
        }
    }

    public void resetRootItems() {
        // Rebuilds the visible list from bindersSection: clears the adapter, adds the root at
        // index 0, inserts the children, then redraws once.
        clear();
        add(binderSearchRoot);
        bindersSection.add(binderSearchRoot);
        checkToExpandBindersSection();
        notifyDataSetChanged();
    }

    public void checkToExpandBindersSection() {
        int rootIndex = getPosition(binderSearchRoot);
        insertChildItems(rootIndex, binderSearchRoot.getLevel(), binderSearchRoot.getId());
    }

    /**
     * Only reorders the arguments of the base insert, so calls read as add(position, item) like
     * List.add.
     */
    public void add(int position, SearchResult result) {
        insert(result, position);
    }

    public void clearAll() {
        // Empties both the visible rows and bindersSection, while the root object stays for the
        // next resetRootItems.
        super.clear();
        bindersSection.clear();
    }

    public int getNextId() {
        // Ids come from the current section size plus 3, so they stay above the root id of 2. With
        // only the root present, size 1 gives 4.
        return bindersSection.size() + 3;
    }

    // Orders binders by most recent activity first
    private Comparator<SearchResult> binderComparator = new Comparator<SearchResult>() {
        // Sorting is stable, so rows that compare as 0 keep their relative order.
        @Override
        public int compare(SearchResult lhs, SearchResult rhs) {
            final SearchResult.E_SearchItemType lType = lhs.itemType;
            final SearchResult.E_SearchItemType rType = rhs.itemType;
            // Items of different types are ordered by type; of same-typed items only two
            // ItemBinder rows are ordered by time.
            if (lType != rType) {
                return lType.compareTo(rType);
            }
            long lTime = 0;
            long rTime = 0;
            if (lType == SearchResult.E_SearchItemType.ItemBinder && lType == rType) {
                UserBinder lBinderData = (UserBinder) lhs.itemObject;
                UserBinder rBinderData = (UserBinder) rhs.itemObject;
                // A binder's last feed timestamp is used when positive; otherwise its updated time
                // is used.
                if (lBinderData.getLastFeedTimestamp() > 0) {
                    lTime = lBinderData.getLastFeedTimestamp();
                } else {
                    lTime = lBinderData.getUpdatedTime();
                }

                if (rBinderData.getLastFeedTimestamp() > 0) {
                    rTime = rBinderData.getLastFeedTimestamp();
                } else {
                    rTime = rBinderData.getUpdatedTime();
                }
                // The plain comparison is inverted: lTime 100 against rTime 200 gives ret -1 and
                // returns 1, so the newer rhs sorts first.
                int ret = (lTime < rTime) ? -1 : ((lTime == rTime) ? 0 : 1);
                if (ret < 0) {
                    return 1;
                } else if (ret > 0) {
                    return -1;
                }
            }
            return 0;
        }
    };

    public void sortBinderSection() {
        // Sorting changes only bindersSection; resetRootItems then rebuilds the visible rows in
        // the new order.
        Collections.sort(bindersSection, binderComparator);
        resetRootItems();
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        SearchResult item = getItem(position);
        Log.d(TAG, "bindView position=" + position + " type=" + item.itemType);

        // The holder read from the tag is the one newView attached; root and none rows fall to
        // default and are not bound.
        if (view == null) {
            return;
        }

        ViewHolder holder = (ViewHolder) view.getTag();
        switch (item.itemType) {
        case ItemBinderFeed:
            bindFeedView(item, holder);
            break;
        case ItemBinderPage:
            bindPageView(item, holder);
            break;
        case ItemBinderFile:
            bindFileView(item, holder);
            break;
        case ItemBinderTodo:
            bindTodoView(item, holder);
            break;
        case ItemBinderUser:
            bindUserView(item, holder);
            break;
        default:
            break;

        }
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int type) {
        SearchResult item = getItem(position);
        Log.d(TAG, "newView position=" + position + " type=" + item.itemType);

        View view = null;
        switch (item.itemType) {
        case ItemBinderFeed:
            // Feed, page and file rows share the detail layout; createViewHolder and the bind
            // methods set which of its views show.
            view = LayoutInflater.from(context).inflate(R.layout.layout_searchresult_binder_detail, null);
            break;
        case ItemBinderTodo:
            view = LayoutInflater.from(context).inflate(R.layout.layout_searchresult_binder_todo, null);
            break;
        case ItemBinderPage:
            view = LayoutInflater.from(context).inflate(R.layout.layout_searchresult_binder_detail, null);
            break;
        case ItemBinderFile:
            view = LayoutInflater.from(context).inflate(R.layout.layout_searchresult_binder_detail, null);
            break;
        case ItemBinderUser:
            view = LayoutInflater.from(context).inflate(R.layout.layout_searchresult_binder_user, null);
            break;
        // Root and none rows both inflate the null layout, so they take up a row without content.
        case ItemBinderSearchRoot:
            view = LayoutInflater.from(context).inflate(R.layout.layout_item_null, null);
            break;
        case ItemNone:
            view = LayoutInflater.from(context).inflate(R.layout.layout_item_null, null);
            break;
        default:
            break;
        }

        if (view != null) {
            ViewHolder holder = createViewHolder(item.itemType, view);
            // The holder rides on the view's tag, so recycled views skip the findViewById lookups
            // in bindView.
            view.setTag(holder);
            if (holder.actionIcon != null) {
                holder.actionIcon.setTag(item);
                holder.actionIcon.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        final SearchResult item = (SearchResult) v.getTag();
                        getPosition(item);
                    }
                });
            }
        }
        ImageRecycler.addAdapterView(this, view);
        return view;
    }

    @Override
    public int getViewTypeCount() {
        // Android needs every getItemViewType result to be at least 0 and below this count. The
        // count is the ItemMaxId value, so every item type used must have a smaller value.
        return SearchResult.E_SearchItemType.ItemMaxId.getVal();
    }

    @Override
    public int getItemViewType(int position) {
        SearchResult item = getItem(position);
        // The enum's integer value is the view type, so recycled views are only reused for rows of
        // the same item type.
        int type = item.itemType.getVal();

        Log.d(TAG, "getItemViewType position=" + position + " type=" + type);
        return type;
    }

    /**
     * Views inflated once per row and reused when a row is bound; fields a layout lacks stay null.
     */
    class ViewHolder {
        View spaceView;
        MXAvatarImageView avatarView;
        ImageView actionIcon;
        ImageView coverView;
        TextView nameView;
        TextView emailView;
    }
}
