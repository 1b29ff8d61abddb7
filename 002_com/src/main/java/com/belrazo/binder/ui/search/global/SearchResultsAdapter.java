/*
 * Shows global search results as one flat, scrollable list built from two backing lists, one for
 * contacts and one for binders, under two fixed header rows. Binder results form a tree: each
 * entry records a parent id, and expanded entries have their children inserted right after them.
 * resetRootItems rebuilds the visible list from the two backing lists, and the sort methods call
 * it after reordering. newView inflates a layout and attaches a ViewHolder for each result type,
 * and bindView fills that holder. The expand icon's tag carries the bound item, so clicks are
 * reported to the listener by the item's current position.
 */
package com.belrazo.binder.ui.search.global;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.TeamMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserContact;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.util.CoreFileUtil;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.common.EnhancedArrayAdapter;
import com.belrazo.binder.ui.util.ImageRecycler;
import com.belrazo.binder.ui.util.MXImageLoader;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.UserAvatarUtil;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.SearchResult;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.common.framework.R;
import com.belrazo.mepsdk.helper.MXCoverViewHelper;
import com.belrazo.mepsdk.util.MEPUIUtil;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SearchResultsAdapter extends EnhancedArrayAdapter<SearchResult> {
    private static final String TAG = SearchResultsAdapter.class.getSimpleName();
    /**
     * Backing lists the caller fills through the getters; the visible list is rebuilt from them
     * and never replaces them.
     */
    private List<SearchResult> contactsSection = new ArrayList<SearchResult>();
    private List<SearchResult> bindersSection = new ArrayList<SearchResult>();

    /**
     * Header rows that are always re-added first by resetRootItems; their ids 1 and 2 are what
     * section entries use as parent ids.
     */
    private SearchResult contactsRoot;
    private SearchResult bindersRoot;

    /**
     * Receives expand-icon clicks; when it is null, clicks are ignored.
     */
    private OnItemViewsClickListener onItemViewsClickListener;

    /**
     * Sorts binders newest first. Results of differing types are ordered by type, and
     * Collections.sort is stable, so non-binder entries of one type keep their relative order.
     */
    private Comparator<SearchResult> bindersComparator = new Comparator<SearchResult>() {
        @Override
        public int compare(SearchResult result1, SearchResult result2) {
            // Enum compareTo orders by declaration order, so mixed types are grouped by the order
            // of E_SearchItemType.
            if (result1.itemType != result2.itemType) {
                return result1.itemType.compareTo(result2.itemType);
            }
            if (result1.itemType == result2.itemType && result1.itemType == SearchResult.E_SearchItemType.ItemBinder) {
                long time1 = 0;
                long time2 = 0;
                UserBinder binder1 = (UserBinder) result1.itemObject;
                UserBinder binder2 = (UserBinder) result2.itemObject;
                // A binder with no positive last-feed timestamp falls back to its updated time, so
                // binders without feeds still sort by recency.
                if (binder1.getLastFeedTimestamp() > 0) {
                    time1 = binder1.getLastFeedTimestamp();
                } else {
                    time1 = binder1.getUpdatedTime();
                }
                if (binder2.getLastFeedTimestamp() > 0) {
                    time2 = binder2.getLastFeedTimestamp();
                } else {
                    time2 = binder2.getUpdatedTime();
                }
                // Descending order: for times 200 and 100 this returns -1, so the 200 binder comes
                // first.
                if (time1 < time2) {
                    return 1;
                } else if (time1 > time2) {
                    return -1;
                } else
                    return 0;
            } else
                return 0;
        }
    };

    /**
     * Orders contact rows of the same object kind by display name; any pair of differing kinds or
     * types compares equal, so the stable sort keeps their order.
     */
    private Comparator<SearchResult> contactsComparator = new Comparator<SearchResult>() {
        @Override
        public int compare(SearchResult result1, SearchResult result2) {
            if (result1.itemType != result2.itemType) {
                return 0;
            }
            if (result1.itemType == result2.itemType && result1.itemType == SearchResult.E_SearchItemType.ItemContact) {
                String name1 = null;
                String name2 = null;
                // Both objects must be the same kind; a team compared with a contact leaves both
                // names null and falls through to 0.
                if (result1.itemObject instanceof UserTeam && result2.itemObject instanceof UserTeam) {
                    UserTeam team1 = (UserTeam) result1.itemObject;
                    UserTeam team2 = (UserTeam) result2.itemObject;
                    name1 = team1.getName();
                    name2 = team2.getName();
                } else if (result1.itemObject instanceof UserContact && result2.itemObject instanceof UserContact) {
                    UserContact contact1 = (UserContact) result1.itemObject;
                    UserContact contact2 = (UserContact) result2.itemObject;
                    name1 = contact1.getName();
                    // Contacts and team members with no name are ordered by email instead.
                    if (TextUtils.isEmpty(name1)) {
                        name1 = contact1.getEmail();
                    }
                    name2 = contact2.getName();
                    if (TextUtils.isEmpty(name2)) {
                        name2 = contact2.getEmail();
                    }
                } else if (result1.itemObject instanceof TeamMember && result2.itemObject instanceof TeamMember) {
                    TeamMember contact1 = (TeamMember) result1.itemObject;
                    TeamMember contact2 = (TeamMember) result2.itemObject;
                    name1 = contact1.getName();
                    if (TextUtils.isEmpty(name1)) {
                        name1 = contact1.getEmail();
                    }
                    name2 = contact2.getName();
                    if (TextUtils.isEmpty(name2)) {
                        name2 = contact2.getEmail();
                    }
                }

                // Arguments are reversed, so the order is descending ignoring case: for "alice"
                // and "Bob" the result is positive, placing Bob first; an empty name on either
                // side compares equal.
                if (!TextUtils.isEmpty(name1) && !TextUtils.isEmpty(name2)) {
                    return name2.compareToIgnoreCase(name1);
                } else {
                    return 0;
                }
            } else
                return 0;
        }
    };

    /**
     * The root rows are built here but not added to the visible list until resetRootItems runs.
     */
    public SearchResultsAdapter(Context context) {
        super(context);
        initRootItems();
    }

    /**
     * Inserts the binder entries whose parent is parentId directly after the parent row and
     * recurses into expanded ones, returning how many rows it inserted. Rows already shown are
     * left in place and not counted. Example: with the parent at 5, the first child goes to 6
     * (count 1); if it is expanded with two new children, they go to 7 and 8 (count 3), and the
     * next sibling goes to 5+3+1 = 9.
     */
    private int expandChildren(int parentPosition, int level, int parentId) {
        level++;
        int count = 0;
        for (SearchResult searchResult : bindersSection) {
            if (searchResult.getParent() == parentId) {
                searchResult.setLevel(level);
                int position = getPosition(searchResult);
                // A position of -1 marks a row not yet in the visible list; after insertion the
                // child sits at parentPosition + count.
                if (position == -1) {
                    add(parentPosition + count + 1, searchResult);
                    count++;
                    position = parentPosition + count;
                }
                // For a row that was already shown, recursion starts from its existing position.
                if (searchResult.isExpanded()) {
                    count += expandChildren(position, level, searchResult.getId());
                }
            }
        }
        return count;
    }

    /**
     * Both roots get type ItemNone, so they inflate the empty layout and bind nothing; their
     * section type tags which tree each heads.
     */
    private void initRootItems() {
        contactsRoot = new SearchResult(getContactRootId(), getContext().getString(R.string.Contacts), false, false, 0, 0, true);
        contactsRoot.itemType = SearchResult.E_SearchItemType.ItemNone;
        contactsRoot.sectionType = SearchResult.E_SearchSectionType.SectionContact;

        bindersRoot = new SearchResult(getBinderRootId(), getContext().getString(R.string.Binders), false, true, 0, 0, true);
        bindersRoot.itemType = SearchResult.E_SearchItemType.ItemNone;
        bindersRoot.sectionType = SearchResult.E_SearchSectionType.SectionBinder;
    }

    /**
     * Fills a contact row for a plain contact, a team, or another user object such as a team
     * member.
     */
    private void bindContactItem(SearchResult item, ViewHolder holder) {
        UserContact contact = null;
        UserObject userObject = null;
        UserTeam team = null;
        // UserContact is tested first, so it takes this branch even if it also matches a later
        // type.
        if (item.itemObject instanceof UserContact) {
            contact = (UserContact) item.itemObject;
        } else if (item.itemObject instanceof UserTeam) {
            team = (UserTeam) item.itemObject;
        } else if (item.itemObject instanceof UserObject) {
            userObject = (UserObject) item.itemObject;
        }

        holder.displayNameView.setText(item.getTitle());
        // Team rows use a fixed team avatar, show the "Team" label in the email line and show the
        // member count as status.
        if (team != null) {
            holder.avatarView.setAvatarPictureResource(R.drawable.mx_team_avatar);
            holder.emailView.setText(R.string.Team);
            String strMember = ApplicationDelegate.getString(R.string.Members_x, team.getMemberCount());
            holder.statusView.setText(strMember);
            holder.statusView.setVisibility(View.VISIBLE);
        } else if (contact != null) {
            String picture = UserAvatarUtil.getCachedAvatar2x(contact);
            final String initials = UserNameUtil.getInitials(contact);
            holder.avatarView.setAvatarPicture2x(picture, initials);
            holder.emailView.setText(contact.getEmail());
            holder.statusView.setText(ApplicationDelegate.getString(R.string.contact_status_format, contact.getDivision(), contact.getDepartment()));
            // Status is hidden only when both division and department are empty; with one of them
            // set, the formatted text still shows.
            if (TextUtils.isEmpty(contact.getDivision()) && TextUtils.isEmpty(contact.getDepartment())) {
                holder.statusView.setVisibility(View.GONE);
            } else {
                holder.statusView.setVisibility(View.VISIBLE);
            }
        } else if (userObject != null) {
            String picture = UserAvatarUtil.getCachedAvatar2x(userObject);
            final String initials = UserNameUtil.getInitials(userObject);
            holder.avatarView.setAvatarPicture2x(picture, initials);
            holder.emailView.setText(userObject.getEmail());
            if (userObject instanceof TeamMember) {
                String teamName = ((TeamMember) userObject).getTeamName();
                holder.statusView.setText(ApplicationDelegate.getString(R.string.parentheses, teamName));
                if (!TextUtils.isEmpty(teamName)) {
                    holder.statusView.setVisibility(View.VISIBLE);
                } else {
                    holder.statusView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Binder rows show the cover, an optional external badge, and either the expand/collapse icon
     * or a spinner, depending on load state.
     */
    private void bindBinderItem(SearchResult item, ViewHolder holder) {
        holder.displayNameView.setText(item.getTitle());
        UserBinder binder = (UserBinder) item.itemObject;
        if (holder.coverView != null) {
            MXCoverViewHelper.loadCover(holder.coverView, binder);
        }
        if (holder.clientBadgeView != null) {
            holder.clientBadgeView.setVisibility(MEPUIUtil.canShowExternalBadge(binder) ? View.VISIBLE : View.GONE);
        }
        // Ready and loaded rows show the icon, whose drawable follows the expanded flag.
        if (item.isReadyToLoad() || item.isLoaded()) {
            holder.expandIcon.setVisibility(View.VISIBLE);
            holder.loadingView.setVisibility(View.GONE);
            if (item.isExpanded()) {
                holder.expandIcon.setImageResource(R.drawable.search_expand);
            } else {
                holder.expandIcon.setImageResource(R.drawable.search_collapse);
            }
            // A loaded binder with no children has nothing to expand, so its icon is hidden again.
            if (item.isLoaded() && !item.isHasChild()) {
                holder.expandIcon.setVisibility(View.GONE);
            }
        } else if (item.isLoading()) {
            holder.expandIcon.setVisibility(View.GONE);
            holder.loadingView.setVisibility(View.VISIBLE);
        } else {
            holder.expandIcon.setVisibility(View.GONE);
            holder.loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Feed rows share the detail layout with page and file rows, so this re-hides the page cover
     * and shows the avatar that createViewHolder may have set differently.
     */
    private void bindFeedItem(SearchResult item, ViewHolder holder) {
        BinderFeed feed = (BinderFeed) item.itemObject;
        if (holder.displayNameView != null) {
            // The title is set only for feeds carrying a comment; otherwise the recycled view
            // keeps whatever text it held.
            if (feed.getBinderComment() != null) {
                holder.displayNameView.setText(item.getTitle());
                if (holder.displayNameView instanceof EditText) {
                    // Highlights the first case-sensitive match of the search string: for title
                    // "meeting notes" and search "notes", the index is 8 and the selection spans 8
                    // to 13.
                    int index = item.getTitle().indexOf(item.searchString);
                    if (index != -1) {
                        ((EditText) holder.displayNameView).setSelection(index, index + item.searchString.length());
                        ((EditText) holder.displayNameView).setCursorVisible(false);
                    }
                }
            }
        }
        holder.pageCoverView.setVisibility(View.GONE);
        holder.avatarView.setVisibility(View.VISIBLE);

        // The avatar comes from the feed's actor when one exists; initials are still requested
        // when the actor is null.
        BinderMember bm = null;
        if (feed != null) {
            bm = feed.getActor();
        }
        String cachedAvatar = "";
        if (bm != null) {
            cachedAvatar = UserAvatarUtil.getCachedAvatar(bm);
        }
        holder.avatarView.setAvatarPicture(cachedAvatar, ContactInfo.getInitials(bm));
    }

    /**
     * Member rows show first name when present, falling back to email, with email also shown
     * beneath.
     */
    private void bindUserItem(SearchResult item, ViewHolder holder) {
        BinderMember user = (BinderMember) item.itemObject;
        holder.avatarView.setVisibility(View.VISIBLE);
        String picture = UserAvatarUtil.getCachedAvatar(user);
        holder.avatarView.setAvatarPicture(picture, ContactInfo.getInitials(user));
        if (!TextUtils.isEmpty(user.getFirstName())) {
            holder.displayNameView.setText(user.getFirstName());
        } else {
            holder.displayNameView.setText(user.getEmail());
        }
        holder.emailView.setText(user.getEmail());
    }

    /**
     * Page rows show a page thumbnail, using search_page as the small-icon fallback.
     */
    private void bindPageItem(SearchResult item, ViewHolder holder) {
        BinderPage page = (BinderPage) item.itemObject;
        MXImageLoader.loadPageThumbnailForSmallIcon(page, holder.pageCoverView, R.drawable.search_page);
        holder.pageCoverView.setVisibility(View.VISIBLE);
        holder.displayNameView.setText(item.getTitle());
    }

    /**
     * File rows show a static icon picked from the file's type.
     */
    private void bindFileItem(SearchResult item, ViewHolder holder) {
        BinderFile file = (BinderFile) item.itemObject;
        holder.pageCoverView.setImageResource(CoreFileUtil.getFileTypeIcon(file, false));
        holder.pageCoverView.setVisibility(View.VISIBLE);
        holder.displayNameView.setText(item.getTitle());
    }

    private void bindTodoItem(SearchResult item, ViewHolder holder) {
        BinderTodo todo = (BinderTodo) item.itemObject;
        holder.displayNameView.setText(todo.getName());
    }

    /**
     * Looks up only the views each type's layout is used with; fields for other types stay null,
     * and bindView depends on that null check for the expand icon.
     */
    private ViewHolder createViewHolder(SearchResult.E_SearchItemType type, View view) {
        ViewHolder holder = new ViewHolder();
        holder.displayNameView = (TextView) view.findViewById(R.id.tv_display_name);
        switch (type) {
            case ItemNone:
                break;

            case ItemContact:
                holder.avatarView = (MXAvatarImageView) view.findViewById(R.id.iv_avatar);
                holder.displayNameView = (TextView) view.findViewById(R.id.tv_display_name);
                holder.statusView = (TextView) view.findViewById(R.id.tv_status);
                holder.emailView = (TextView) view.findViewById(R.id.tv_email);
                break;

            case ItemBinder:
                holder.coverView = (MXCoverView) view.findViewById(R.id.avatar_container);
                holder.expandIcon = (ImageView) view.findViewById(R.id.iv_expand);
                // Expand icon and spinner start hidden until bindBinderItem decides which to show
                // from the load state.
                holder.expandIcon.setVisibility(View.GONE);
                holder.loadingView = (ProgressBar) view.findViewById(R.id.pb_loading);
                holder.loadingView.setVisibility(View.GONE);
                holder.clientBadgeView = (ImageView) view.findViewById(R.id.iv_client_badge);
                break;

            case ItemBinderFeed:
                holder.spaceView = view.findViewById(R.id.v_space);
                holder.avatarView = (MXAvatarImageView) view.findViewById(R.id.iv_avatar);
                holder.pageCoverView = (ImageView) view.findViewById(R.id.iv_page_cover);
                holder.displayNameView = (TextView) view.findViewById(R.id.tv_display_name);
                break;

            case ItemBinderTodo:
                holder.spaceView = view.findViewById(R.id.v_space);
                holder.displayNameView = (TextView) view.findViewById(R.id.tv_display_name);
                break;

            case ItemBinderPage:
                holder.spaceView = view.findViewById(R.id.v_space);
                holder.pageCoverView = (ImageView) view.findViewById(R.id.iv_page_cover);
                holder.avatarView = (MXAvatarImageView) view.findViewById(R.id.iv_avatar);
                holder.displayNameView = (TextView) view.findViewById(R.id.tv_display_name);
                // Page and file rows indent by a 30dp spacer and hide both images until their bind
                // method shows the page cover.
                ViewGroup.LayoutParams params = holder.spaceView.getLayoutParams();
                params.width = UIDevice.dip2px(this.getContext(), 30.0F);
                holder.spaceView.setLayoutParams(params);
                holder.avatarView.setVisibility(View.GONE);
                holder.pageCoverView.setVisibility(View.GONE);
                break;

            case ItemBinderFile:
                holder.spaceView = view.findViewById(R.id.v_space);
                holder.pageCoverView = (ImageView) view.findViewById(R.id.iv_page_cover);
                holder.avatarView = (MXAvatarImageView) view.findViewById(R.id.iv_avatar);
                holder.displayNameView = (TextView) view.findViewById(R.id.tv_display_name);
                ViewGroup.LayoutParams params1 = holder.spaceView.getLayoutParams();
                params1.width = UIDevice.dip2px(this.getContext(), 30.0F);
                holder.spaceView.setLayoutParams(params1);
                holder.avatarView.setVisibility(View.GONE);
                holder.pageCoverView.setVisibility(View.GONE);
                break;

            case ItemBinderUser:
                holder.spaceView = view.findViewById(R.id.v_space);
                holder.avatarView = (MXAvatarImageView) view.findViewById(R.id.iv_avatar);
                holder.displayNameView = (TextView) view.findViewById(R.id.tv_display_name);
                holder.emailView = (TextView) view.findViewById(R.id.tv_email);
                break;

            default:
                break;
        }
        return holder;
    }

    /**
     * Reports a tap on a binder row's expand icon with the row's current list position.
     */
    public interface OnItemViewsClickListener {
        void onExpandViewClicked(View view, int position);
    }

    public void setOnItemViewsClickListener(OnItemViewsClickListener listener) {
        this.onItemViewsClickListener = listener;
    }

    public int getContactRootId() {
        return 1;
    }

    public int getBinderRootId() {
        return 2;
    }

    /**
     * Ids 1 and 2 belong to the roots, so ids start at 3: with 4 contacts and 5 binder entries
     * stored, this returns 12.
     */
    public int getNextId() {
        return contactsSection.size() + 3 + bindersSection.size();
    }

    /**
     * Returns the live list, so callers add results straight into it before calling a sort or
     * expand method.
     */
    public List<SearchResult> getBindersSection() {
        return bindersSection;
    }

    public List<SearchResult> getContactsSection() {
        return contactsSection;
    }

    public SearchResult getContactsRoot() {
        return contactsRoot;
    }

    public SearchResult getBindersRoot() {
        return bindersRoot;
    }

    /**
     * Counts only direct children, and only in the binders section.
     */
    public int getChildCount(int parentId) {
        int count = 0;
        for (SearchResult searchResult : bindersSection) {
            if (searchResult.getParent() == parentId) {
                count++;
            }
        }
        return count;
    }

    /**
     * Appends the direct children of the contacts root to the end of the visible list, skipping
     * ones already shown, then marks the contacts root as loaded.
     */
    public void checkToExpandContactsSection() {
        int parentLevel = contactsRoot.getLevel();
        int level = parentLevel + 1;
        for (SearchResult searchResult : contactsSection) {
            if (searchResult.getParent() == contactsRoot.getId()) {
                searchResult.setLevel(level);
                int position = getPosition(searchResult);
                if (position == -1) {
                    add(searchResult);
                }
            }
        }
        contactsRoot.itemStatus = SearchResult.E_SearchItemStatus.ItemLoaded;
    }

    /**
     * Appends the direct children of the binders root to the end of the visible list without
     * recursing into expanded entries or changing the root's status.
     */
    public void expandRoot() {
        int parentLevel = bindersRoot.getLevel();
        int rootId = bindersRoot.getId();
        int level = parentLevel + 1;
        for (SearchResult searchResult : bindersSection) {
            if (searchResult.getParent() == rootId) {
                searchResult.setLevel(level);
                int position = getPosition(searchResult);
                if (position == -1) {
                    add(searchResult);
                }
            }
        }
    }

    /**
     * Inserts the whole expanded binder tree right after the binders root row.
     */
    public void checkToExpandBindersSection() {
        int parentLevel = bindersRoot.getLevel();
        int parentId = bindersRoot.getId();
        int parentPosition = getPosition(bindersRoot);
        expandChildren(parentPosition, parentLevel, parentId);
    }

    /**
     * Inserts the children of one binder row right after it, recursing into those that are
     * expanded.
     */
    public void checkToExpandBinderSectionItem(SearchResult parentResult) {
        int parentLevel = parentResult.getLevel();
        int parentId = parentResult.getId();
        int parentPosition = getPosition(parentResult);
        expandChildren(parentPosition, parentLevel + 1, parentId);
    }

    /**
     * Removes rows from the visible list only; the backing section lists are untouched.
     */
    public void removeAll(List<SearchResult> searchResultList) {
        for (SearchResult searchResult : searchResultList) {
            remove(searchResult);
        }
    }

    /**
     * Rebuilds the visible list from the section lists. Contacts are appended after both roots,
     * and binder children are then inserted after the binders root, so the order becomes contacts
     * root, binders root, binder tree, contacts.
     */
    public void resetRootItems() {

        this.clear();

        // The binders root is set to loading before each rebuild; nothing in this method marks it
        // loaded.
        bindersRoot.itemStatus = SearchResult.E_SearchItemStatus.ItemLoading;
        this.add(contactsRoot);
        this.add(bindersRoot);

        checkToExpandContactsSection();
        checkToExpandBindersSection();
        notifyDataSetChanged();
    }

    /**
     * Swaps the argument order to match insert(item, position).
     */
    public void add(int position, SearchResult searchResult) {
        insert(searchResult, position);
    }

    /**
     * Unlike resetRootItems, this also empties both section lists and does not re-add the roots or
     * notify.
     */
    public void clearAll() {
        super.clear();
        bindersSection.clear();
        contactsSection.clear();
    }

    /**
     * Fills a view made by newView for this position; the holder is read from the view tag set
     * there.
     */
    @Override
    protected void bindView(View view, Context context, int pos) {
        SearchResult item = this.getItem(pos);
        Log.d(TAG, "bindView position=" + pos + " type=" + item.itemType);
        if (view == null) {
            return;
        }
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder.expandIcon != null) {
            // Tagging the expand icon with the current item lets the shared click listener find
            // the right row after views are reused.
            holder.expandIcon.setTag(item);
        }
        switch (item.itemType) {
            case ItemNone:
                break;

            case ItemContact:
                bindContactItem(item, holder);
                break;

            case ItemBinder:
                bindBinderItem(item, holder);
                break;

            case ItemBinderFeed:
                bindFeedItem(item, holder);
                break;

            case ItemBinderTodo:
                bindTodoItem(item, holder);
                break;

            case ItemBinderPage:
                bindPageItem(item, holder);
                break;

            case ItemBinderFile:
                bindFileItem(item, holder);
                break;

            case ItemBinderUser:
                bindUserItem(item, holder);
                break;

            default:
                break;
        }
    }

    /**
     * Sorting changes only the backing list; resetRootItems then rebuilds and refreshes the
     * visible list.
     */
    public void sortContactSection() {
        Collections.sort(contactsSection, contactsComparator);
        resetRootItems();
    }

    public void sortBinderSection() {
        Collections.sort(bindersSection, bindersComparator);
        resetRootItems();
    }

    /**
     * Picks the layout from the item's type and attaches a holder; types with no case leave the
     * view null, and no holder is created for them.
     */
    @Override
    protected View newView(Context context, int pos, ViewGroup parent, int type) {
        SearchResult item = this.getItem(pos);
        Log.d(TAG, "newView position=" + pos + " type=" + item.itemType);

        View view = null;
        switch (item.itemType) {
            case ItemNone:
                view = LayoutInflater.from(context).inflate(R.layout.layout_item_null, null);
                break;

            case ItemContact:
                view = LayoutInflater.from(context).inflate(
                        R.layout.layout_searchresult_contact, null);
                break;

            case ItemBinder:
                view = LayoutInflater.from(context).inflate(
                        R.layout.layout_searchresult_binder, null);
                break;

            case ItemBinderFeed:
                view = LayoutInflater.from(context).inflate(
                        R.layout.layout_searchresult_binder_detail, null);
                break;

            case ItemBinderTodo:
                view = LayoutInflater.from(context).inflate(
                        R.layout.layout_searchresult_binder_todo, null);
                break;

            case ItemBinderPage:
                view = LayoutInflater.from(context).inflate(
                        R.layout.layout_searchresult_binder_detail, null);
                break;

            case ItemBinderFile:
                view = LayoutInflater.from(context).inflate(
                        R.layout.layout_searchresult_binder_detail, null);
                break;

            case ItemBinderUser:
                view = LayoutInflater.from(context).inflate(
                        R.layout.layout_searchresult_binder_user, null);
                break;

            // Search root rows reuse the empty layout, like ItemNone.
            case ItemBinderSearchRoot:
                view = LayoutInflater.from(context).inflate(R.layout.layout_item_null, null);
                break;

            default:
                break;
        }

        if (view != null) {
            ViewHolder holder = createViewHolder(item.itemType, view);
            view.setTag(holder);
            if (holder.expandIcon != null) {
                holder.expandIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is looked up at click time, since rows shift as children
                        // are inserted or removed; a row no longer shown gives a negative position
                        // and is not reported.
                        SearchResult srcItem = (SearchResult) v.getTag();
                        int position = getPosition(srcItem);
                        if (onItemViewsClickListener != null && position >= 0) {
                            onItemViewsClickListener.onExpandViewClicked(v, position);
                        }
                    }
                });
            }
        }
        ImageRecycler.addAdapterView(this, view);
        return view;
    }

    /**
     * The view type count comes from ItemMaxId, so every itemType value used by getItemViewType
     * must be below it, as the adapter contract requires.
     */
    @Override
    public int getViewTypeCount() {
        return SearchResult.E_SearchItemType.ItemMaxId.getVal();
    }

    @Override
    public int getItemViewType(int position) {
        SearchResult item = this.getItem(position);
        int type = item.itemType.getVal();
        Log.d(TAG, "getItemViewType position=" + position + " type=" + type);
        return type;
    }

    /**
     * Cache of a row's child views, stored as the row's tag; which fields are set depends on the
     * item type.
     */
    class ViewHolder {
        MXAvatarImageView avatarView;
        MXCoverView coverView;
        ImageView expandIcon;
        View spaceView;
        ImageView pageCoverView;
        TextView displayNameView;
        TextView statusView;
        TextView emailView;
        ProgressBar loadingView;
        ImageView clientBadgeView;
    }
}
