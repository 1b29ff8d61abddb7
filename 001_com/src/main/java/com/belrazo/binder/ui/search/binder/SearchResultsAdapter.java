package com.belrazo.binder.ui.search.binder;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.R;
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
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.vo.SearchResult;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SearchResultsAdapter extends EnhancedArrayAdapter<SearchResult> {
    private static final String TAG = SearchResultsAdapter.class.getSimpleName();
    /**
     * Tree rows including the root; callers add rows directly through getBindersSection. remove
     * and removeAll leave it untouched, and only clearAll empties it.
     */
    private List<SearchResult> bindersSection;
    /**
     * Root of the tree; its children are the rows whose parent id equals getBinderRootId().
     */
    private SearchResult binderSearchRoot;

    public SearchResultsAdapter(Context context) {
        super(context);
        bindersSection = new ArrayList<SearchResult>();
        initBinderSearchRoot();
    }

    public SearchResult getBinderSearchRoot() {
        return binderSearchRoot;
    }

    public int getBinderRootId() {
        // Fixed root id; getNextId starts new ids above it.
        return 2;
    }

    public List<SearchResult> getBindersSection() {
        return bindersSection;
    }

    private void initBinderSearchRoot() {
        this.binderSearchRoot = new SearchResult(getBinderRootId(), "", false , false, 0, 0, true);
        binderSearchRoot.itemType = SearchResult.E_SearchItemType.ItemBinderSearchRoot;
        binderSearchRoot.sectionType = SearchResult.E_SearchSectionType.SectionBinder;
    }

    public void removeAll(List<SearchResult> items) {
        // Removes rows from the visible list only; bindersSection keeps them, so a later expansion
        // can show them again.
        for(SearchResult item:items) {
            remove(item);
        }
    }

    public void resetRootItems() {
        // Clears only the visible list, leaving bindersSection's rows in place, then re-adds the
        // root and re-expands from it before refreshing.
        clear();
        add(binderSearchRoot);
        bindersSection.add(binderSearchRoot);
        checkToExpandBindersSection();
        notifyDataSetChanged();
    }

    public void checkToExpandBindersSection() {
        // Expansion starts at the root's current adapter position, so its children are inserted
        // directly after it.
        int curPosition = getPosition(binderSearchRoot);
        expandChildren(curPosition, binderSearchRoot.getLevel(), binderSearchRoot.getId());
    }

    public void add(int index, SearchResult item) {
        // Index-first form of insert, used by expandChildren to place rows at computed positions.
        insert(item, index);
    }

    public void clearAll() {
        // Empties both the visible list and the section, unlike clear, which empties only the
        // visible list.
        super.clear();
        bindersSection.clear();
    }

    public int getNextId() {
        return 3 + bindersSection.size();
    }

    public void sortBinderSection() {
        // The visible list is rebuilt after sorting so the new section order is what gets shown.
        Collections.sort(bindersSection, this.binderComparator);
        resetRootItems();
    }

    /**
     * Orders binder rows newest first by last feed timestamp, using updated time when that
     * timestamp is 0 or less. Rows of different types are ordered by type; rows of the same type
     * other than ItemBinder compare equal. Example: t1=100, t2=200 returns 1, so u1 sorts after u2.
     */
    private Comparator<SearchResult> binderComparator = new Comparator(){
        public int compareResults(SearchResult u1, SearchResult u2){
            if (u1.itemType != u2.itemType) {
                return u1.itemType.compareTo(u2.itemType);
            }
            if (u1.itemType == u2.itemType && u1.itemType == SearchResult.E_SearchItemType.ItemBinder) {
                UserBinder b1 = (UserBinder) u1.itemObject;
                UserBinder b2 = (UserBinder) u2.itemObject;
                long t1 = b1.getLastFeedTimestamp() > 0 ? b1.getLastFeedTimestamp() : b1.getUpdatedTime();
                long t2 = b2.getLastFeedTimestamp() > 0 ? b2.getLastFeedTimestamp() : b2.getUpdatedTime();
                if (t1 < t2) {
                    return 1;
                }
                else if (t1 > t2) {
                    return -1;
                }
            }
            return 0;
        }

        @Override
        public int compare(Object o, Object o1) {
            // Raw Comparator bridge; both arguments are cast, so the sorted list must contain only
            // SearchResult rows.
            return compareResults((SearchResult)o, (SearchResult)o1);
        }
    };

    @Override
    protected void bindView(View convertView, Context context, int position) {
        SearchResult item = getItem(position);
        Log.d(TAG, "bindView position=" + position + " type=" + item.itemType);
        // newView returns null for item types it has no layout for, so a null view is skipped
        // here.
        if (convertView == null) {
            return;
        }

        // The holder was attached by newView; since every row of one item type shares a view type,
        // a recycled view carries a holder of the matching kind.
        ViewHolder holder = (ViewHolder) convertView.getTag();
        switch(item.itemType) {
            case ItemBinderFeed:
                bindFeedView(item, holder);
                break;
            case ItemBinderTodo:
                bindTodoView(item, holder);
                break;
            case ItemBinderPage:
                bindPageView(item, holder);
                break;
            case ItemBinderFile:
                bindFileView(item, holder);
                break;
            case ItemBinderUser:
                bindUserView(item, holder);
                break;
            // Root and none rows use an empty layout and need no binding.
            default:
                break;
        }
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int resource) {
        SearchResult item = getItem(position);
        Log.d(TAG, "newView position=" + position + " type=" + item.itemType);
        View convertView = null;

        switch(item.itemType) {
            case ItemBinderFeed:
                // Feeds, pages and files share the detail layout; createViewHolder hides its
                // avatar and cover for pages and files and widens their indent.
                convertView = LayoutInflater.from(context).inflate(R.layout.layout_searchresult_binder_detail, null);
                break;
            case ItemBinderTodo:
                convertView = LayoutInflater.from(context).inflate(R.layout.layout_searchresult_binder_todo, null);
                break;
            case ItemBinderPage:
                convertView = LayoutInflater.from(context).inflate(R.layout.layout_searchresult_binder_detail, null);
                break;
            case ItemBinderFile:
                convertView = LayoutInflater.from(context).inflate(R.layout.layout_searchresult_binder_detail, null);
                break;
            case ItemBinderUser:
                convertView = LayoutInflater.from(context).inflate(R.layout.layout_searchresult_binder_user, null);
                break;
            case ItemBinderSearchRoot:
                convertView = LayoutInflater.from(context).inflate(R.layout.layout_item_null, null);
                break;
            case ItemNone:
                convertView = LayoutInflater.from(context).inflate(R.layout.layout_item_null, null);
                break;
            default:
                break;
        }

        // A holder is built and tagged only when a layout was inflated.
        if (convertView != null) {
            ViewHolder holder = createViewHolder(item.itemType, convertView);
            convertView.setTag(holder);

            if (holder.clickView != null) {
                holder.clickView.setTag(item);
                holder.clickView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        SearchResult item = (SearchResult) v.getTag();
                        int position = getPosition(item);
                    }
                });
            }

        }

        // The view is registered with ImageRecycler for this adapter before it is returned.
        ImageRecycler.addAdapterView(this, convertView);
        return convertView;
    }

    private ViewHolder createViewHolder(SearchResult.E_SearchItemType type, View convertView) {
        ViewHolder holder = new ViewHolder();
        // The display name view is looked up for every type, including those the switch does not
        // handle; the cases below look it up again.
        holder.displayNameView = (TextView) convertView.findViewById(R.id.tv_display_name);
        switch(type) {
            case ItemBinderFeed:
                holder.spaceView = convertView.findViewById(R.id.v_space);
                holder.avatarView = (MXAvatarImageView) convertView.findViewById(R.id.iv_avatar);
                holder.coverView = (ImageView) convertView.findViewById(R.id.iv_page_cover);
                holder.displayNameView = (TextView) convertView.findViewById(R.id.tv_display_name);
                break;
            case ItemBinderTodo:
                holder.spaceView = convertView.findViewById(R.id.v_space);
                holder.displayNameView = (TextView) convertView.findViewById(R.id.tv_display_name);
                break;
            case ItemBinderPage: {
                holder.spaceView = convertView.findViewById(R.id.v_space);
                holder.coverView = (ImageView) convertView.findViewById(R.id.iv_page_cover);
                holder.avatarView = (MXAvatarImageView) convertView.findViewById(R.id.iv_avatar);
                holder.displayNameView = (TextView) convertView.findViewById(R.id.tv_display_name);

                //indent pages
                ViewGroup.LayoutParams lps = holder.spaceView.getLayoutParams();
                lps.width = UIDevice.dip2px(getContext(), 30);
                holder.spaceView.setLayoutParams(lps);

                //remove feed content
                holder.avatarView.setVisibility(View.GONE);
                holder.coverView.setVisibility(View.GONE);
            }
                break;
            case ItemBinderFile: {
                holder.spaceView = convertView.findViewById(R.id.v_space);
                holder.coverView = (ImageView) convertView.findViewById(R.id.iv_page_cover);
                holder.avatarView = (MXAvatarImageView) convertView.findViewById(R.id.iv_avatar);
                holder.displayNameView = (TextView) convertView.findViewById(R.id.tv_display_name);

                //indent files
                ViewGroup.LayoutParams lps = holder.spaceView.getLayoutParams();
                lps.width = UIDevice.dip2px(getContext(), 30);
                holder.spaceView.setLayoutParams(lps);

                //remove feed content
                holder.avatarView.setVisibility(View.GONE);
                holder.coverView.setVisibility(View.GONE);
            }
                break;
            case ItemBinderUser:
                holder.spaceView = convertView.findViewById(R.id.v_space);
                holder.avatarView = (MXAvatarImageView) convertView.findViewById(R.id.iv_avatar);
                holder.displayNameView = (TextView) convertView.findViewById(R.id.tv_display_name);
                holder.emailView = (TextView) convertView.findViewById(R.id.tv_email);
                break;
            default:
                break;
        }

        // The 5 dp default is skipped for pages and files so it does not overwrite their 30 dp
        // indent set above.
        if (holder.spaceView != null && type != SearchResult.E_SearchItemType.ItemBinderPage
                && type != SearchResult.E_SearchItemType.ItemBinderFile) {
            ViewGroup.LayoutParams lps = holder.spaceView.getLayoutParams();
            lps.width = UIDevice.dip2px(getContext(), 5);
            holder.spaceView.setLayoutParams(lps);
        }

        return holder;
    }

    @Override
    public int getViewTypeCount() {
        // Android expects each getItemViewType value to lie from 0 to one less than this count, so
        // every item type's value must stay below ItemMaxId's.
        return SearchResult.E_SearchItemType.ItemMaxId.getVal();
    }

    @Override
    public int getItemViewType(int position) {
        // The item type's numeric value is used as the view type, which keeps recycled views
        // matched to the layout newView chose.
        int type = getItem(position).itemType.getVal();
        Log.d(TAG, "getItemViewType position=" + position + " type=" + type);
        return type;
    }

    private void bindFeedView(SearchResult item, ViewHolder holder) {
        BinderFeed feed = (BinderFeed) item.itemObject;
        // The title is set only when the feed has a binder comment.
        if (holder.displayNameView != null && feed.getBinderComment() != null) {
            holder.displayNameView.setText(item.getTitle());
            if (holder.displayNameView instanceof EditText) {
                // For an EditText name view the first occurrence of the search string in the title
                // is selected; no match leaves it unselected. Example: title "weekly plan" with
                // search "plan" selects 7 to 11.
                int start = item.getTitle().indexOf(item.searchString);
                if (start != -1) {
                    EditText edt = ((EditText) holder.displayNameView);
                    edt.setSelection(start, start + item.searchString.length());
                    edt.setCursorVisible(false);
                }
            }
        }
        //show feed content, hide page content
        holder.coverView.setVisibility(View.GONE);
        holder.avatarView.setVisibility(View.VISIBLE);
        // The picture path stays empty when the feed or its actor is null, and getInitials then
        // receives a null actor.
        String path = "";
        BinderMember actor = null;
        if(feed != null) {
            actor = feed.getActor();
        }
         if (actor != null) {
            path = actor.getPicture();
         }
        holder.avatarView.setAvatarPicture(path, UserNameUtil.getInitials(actor));
    }

    private void bindTodoView(SearchResult item, ViewHolder holder) {
        BinderTodo todo = (BinderTodo) item.itemObject;
        holder.displayNameView.setText(todo.getName());
    }

    private void bindPageView(SearchResult item, ViewHolder holder) {
        BinderPage page = (BinderPage) item.itemObject;
        String path = page.getThumbnailPath();
        // Passes R.drawable.search_page as the image resource alongside the page's thumbnail path.
        MXImageLoader.loadPageThumbnail(holder.coverView, path, R.drawable.search_page);
        holder.coverView.setVisibility(View.VISIBLE);
        holder.displayNameView.setText(item.getTitle());
    }

    private void bindFileView(SearchResult item, ViewHolder holder) {
        BinderFile file = (BinderFile) item.itemObject;
        // Files show a type icon chosen by CoreFileUtil rather than a thumbnail.
        holder.coverView.setImageResource(CoreFileUtil.getFileTypeIcon(file, false));
        holder.coverView.setVisibility(View.VISIBLE);
        holder.displayNameView.setText(item.getTitle());
    }

    private void bindUserView(SearchResult item, ViewHolder holder) {
        BinderMember user = (BinderMember) item.itemObject;
        holder.avatarView.setVisibility(View.VISIBLE);
        String path = ((BinderMember)user).getPicture();
        holder.avatarView.setAvatarPicture(path, UserNameUtil.getInitials(user));
        
        // The email is used as the display name when the first name is null or empty; it is also
        // shown in its own field either way.
        if (!TextUtils.isEmpty(user.getFirstName()))
            holder.displayNameView.setText(user.getFirstName());
        else
            holder.displayNameView.setText(user.getEmail());
        holder.emailView.setText(user.getEmail());
    }

    /**
     * Inserts the rows under myId into the visible list depth-first. Each child not yet shown goes
     * right after the last inserted row, and expanded children recurse from their own position;
     * the result counts the rows this call added, so later siblings land after them. A child
     * already shown is not re-inserted, though rows added beneath it are counted. Example: root at
     * 0, new children A (expanded, one new child A1) and B: A goes to 1, A1 to 2, B to 3,
     * returning 3.
     */
    private int expandChildren(int curPosition, int curLevel, int myId) {
        int nextLevel = curLevel + 1;
        int indexExpanded = 0;

        for (SearchResult item: bindersSection) {
            if (item.getParent() == myId) {
                // Each child's level is reset to its parent's level plus one on every expansion.
                item.setLevel(nextLevel);
                int pos = getPosition(item);
                if (pos == -1) {
                    indexExpanded ++ ;
                    add(curPosition + indexExpanded, item);
                    pos = curPosition + indexExpanded;
                }
                if (item.isExpanded()) {
                    indexExpanded += expandChildren(pos, nextLevel, item.getId());
                }
            }
        }

        return indexExpanded;
    }

    /**
     * Views cached per row; fields a layout type does not use stay null, and each bind method
     * touches only the fields its type sets.
     */
    class ViewHolder {
        ImageView clickView;
        MXAvatarImageView avatarView;
        ImageView coverView;
        TextView displayNameView;
        TextView emailView;
        View spaceView;
    }
}
