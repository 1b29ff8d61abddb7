package com.belrazo.binder.search;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.adapter.BaseObjectAdapter;
import com.belrazo.binder.board.BinderGroup;
import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.ContactProfile;
import com.belrazo.binder.board.FeedItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.board.UserProfile;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.ImageLoader;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.widget.RoundedImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Search result main adapter for ListView
 */
public class SearchResultAdapter extends BaseObjectAdapter<SearchItem> {
    /**
     * Receives expand-icon clicks. It may be null, in which case clicks are dropped.
     */
    private OnItemClickListener listener;
    public void setListener(OnItemClickListener listener) { this.listener = listener; }

    /**
     * Header rows created once by `createRoots()` in the constructor and reused across every
     * `reload()`. `binderSearchRoot` is used in place of the two section headers when `allSearch`
     * is false.
     */
    private SearchItem contactsRoot;
    private SearchItem bindersRoot;
    private SearchItem binderSearchRoot;

    /**
     * Passed as the first `SearchItem` constructor argument of the contacts root (1) and of both
     * binder roots (2).
     */
    private final int contactsViewType = 1;
    private final int bindersViewType = 2;

    /**
     * Chooses between the two-section layout (true) and the binder-only layout (false). It is read
     * by `reload()`, `insertBinders()` and `createViewHolder()`, so a change affects views built
     * afterwards.
     */
    private boolean allSearch = true;

    public void setAllSearch(boolean allSearch) {
        this.allSearch = allSearch;
    }

    public boolean isAllSearch() {
        return allSearch;
    }

    public int getContactsViewType() {
        return contactsViewType;
    }
    public int getBindersViewType() {
        return bindersViewType;
    }

    /**
     * Backing lists that hold every known result, whether or not it is currently shown as a row.
     * Rows are copied from them by the insert methods.
     */
    private ArrayList<SearchItem> contactItems = new ArrayList<>();
    private ArrayList<SearchItem> binderItems = new ArrayList<>();

    /**
     * Counts the three roots plus both backing lists, not the rows in the adapter. Inserting or
     * collapsing rows does not change it.
     */
    public int getItemCount() {
        return 3 + contactItems.size() + binderItems.size();
    }

    /**
     * Returns the live list, so items a caller adds here appear only after the next insert or
     * `reload()`.
     */
    public ArrayList<SearchItem> getBinderItems() {
        return binderItems;
    }

    public ArrayList<SearchItem> getContactItems() {
        return contactItems;
    }

    public SearchItem getContactsRoot() {
        return contactsRoot;
    }

    public SearchItem getBindersRoot() {
        return bindersRoot;
    }

    public SearchItem getBinderSearchRoot() { return binderSearchRoot; }

    /**
     * Copies the contacts root's children into the rows right after the root, gives them a limit
     * one above the root's, and marks the root loaded.
     */
    public void insertContacts() {
        int position = getPosition(contactsRoot);

        // Every contact row sits one level below the root, so all of them share this single value.
        int limit = contactsRoot.getLimit() + 1;
        for (SearchItem item : contactItems) {
            // Each missing contact goes directly below the root
            int index = 1;

            // Only children of the contacts root are taken. Other entries in `contactItems` stay
            // hidden.
            if (item.getPageSize() != contactsRoot.getItemId())
                continue;

            item.setLimit(limit);

            // Skipping items already present keeps a repeated call from duplicating rows.
            int pos = getPosition(item);
            // Each new contact goes into the same slot, position + 1, so the display order is the
            // reverse of the list order. With `[Zoe, Amy]`, Zoe goes in at 1 and then Amy goes in
            // at 1, giving Amy, Zoe. Combined with the descending `contactComparator`, this shows
            // names from A to Z.
            if (pos == -1) {
                insertItemAt(position + index, item);
                ++index;
            }
        }
        // The header's spinner in `bindTitle` is driven by this state, so marking it loaded hides
        // the spinner.
        contactsRoot.state = SearchItem.ItemState.ItemLoaded;
    }

    /**
     * Fills the binder tree beneath whichever root the current mode shows. In both modes the
     * root's direct children get the root's limit plus one.
     */
    public void insertBinders() {
        if (isAllSearch())
            insertSubItems(getPosition(bindersRoot), bindersRoot.getLimit(), bindersRoot.getItemId());
        else {
            insertSubItems(getPosition(binderSearchRoot), binderSearchRoot.getLimit(), binderSearchRoot.getItemId());
        }
    }

    // Inserts the children of parentId below parentPos, recursing into visible children;
    // returns the number of rows inserted.
    private int insertSubItems(int parentPos, int pageNum, int parentId) {
        // The children sit one level deeper than `pageNum`. `index` counts the rows inserted so
        // far under `parentPos`, including whole nested subtrees.
        int limit = pageNum + 1;
        int index = 0;
        for (SearchItem item : binderItems) {

            // Parent links are matched by comparing the child's `getPageSize()` to the parent's
            // `getItemId()`.
            if (item.getPageSize() != parentId)
                continue;

            item.setLimit(limit);

            // An item already shown is not inserted again and does not advance `index`. Its
            // visible children are still filled in from its current position.
            int pos = getPosition(item);
            if (pos == -1) {
                ++index;
                insertItemAt(parentPos + index, item);
                // Example: with the parent at row 2, child A (visible, with one child A1) and
                // child B, A goes to 3, A1 goes to 4 and the recursion returns 1, then B goes to
                // 5, so the method returns 3.
                pos = parentPos + index;
            }

            // The recursion only descends into expanded items. A collapsed item's subtree stays
            // out of the rows, though its limit is still set.
            if (item.isVisible())
                index += insertSubItems(pos, limit, item.getItemId());
        }
        return index;
    }

    /**
     * Used when a single binder row is expanded. Its children are placed right after its current
     * row, and their own visible children follow recursively.
     */
    public void insertChildrenOf(SearchItem item) {
        insertSubItems(getPosition(item), item.getLimit() + 1, item.getItemId());
    }

    public void insertItemAt(int index, SearchItem item) {
        insert(item, index);
    }

    /**
     * Rebuilds all rows from the backing lists. `createRoots()` must have run first, because both
     * modes dereference the root fields.
     */
    public void reload() {
        clear();

        if (isAllSearch()) {
            // The Binders header is shown with a spinner after each rebuild until its state is
            // changed elsewhere. The Contacts header is set to loaded by `insertContacts`.
            bindersRoot.state = SearchItem.ItemState.ItemLoading;
            add(contactsRoot);
            add(bindersRoot);
            // Contacts are inserted first, so their rows sit between the two headers before the
            // binder root's position is looked up.
            insertContacts();
            insertBinders();
        } else {
            add(binderSearchRoot);
            // The search root is also appended to `binderItems`, so it is sorted with that list
            // and cleaned up by `clearAll()`.
            binderItems.add(binderSearchRoot);
            insertBinders();
        }

        // The insert calls above rearrange rows. This single notification refreshes the list once
        // after all of them.
        notifyDataSetChanged();
    }

    /**
     * Empties the rows and both backing lists, and releases the `resource` of every binder item.
     * The three roots survive and are reused by the next `reload()`.
     */
    public void clearAll() {
        super.clear();
        for (SearchItem item : binderItems) {
            if (item.resource != null)
                item.resource.cleanup();
            item.resource = null;
        }
        binderItems.clear();
        contactItems.clear();
    }


    /**
     * Only reorders the backing list. The rows change at the next `reload()`, unlike
     * `sortBinders()`, which reloads itself.
     */
    public void sortContacts() {
        Collections.sort(contactItems, contactComparator);
    }

    public void sortBinders() {
        Collections.sort(binderItems, binderComparator);
        reload();
    }

    /**
     * Despite its name, this removes the given items from the displayed rows only. The backing
     * lists keep them.
     */
    public void addItems(List<SearchItem> list) {
        // Removes each of the given items from the adapter.
        for (SearchItem item : list) {

            remove(item);
        }
    }

    /**
     * Builds the three header items. The two section headers are typed `ItemNone`, so they use the
     * title layout and `bindTitle`; the search root has its own type and an empty name.
     */
    private void createRoots() {
        contactsRoot = new SearchItem(getContactsViewType(),
                getContext().getString(R.string.Contacts),
                false, false, 0, 0, true);
        contactsRoot.type = SearchItem.ItemType.ItemNone;
        contactsRoot.section = SearchItem.SectionType.SectionContact;

        bindersRoot = new SearchItem(getBindersViewType(),
                getContext().getString(R.string.Binders),
                false, true, 0, 0, true);
        bindersRoot.type = SearchItem.ItemType.ItemNone;
        bindersRoot.section = SearchItem.SectionType.SectionBinder;

        binderSearchRoot = new SearchItem(getBindersViewType(), "", false, false, 0, 0, true);
        binderSearchRoot.type = SearchItem.ItemType.ItemBinderSearchRoot;
        binderSearchRoot.section = SearchItem.SectionType.SectionBinder;
    }

    /**
     * Roots are built here so that `reload()` and the insert methods can rely on them being
     * non-null.
     */
    public SearchResultAdapter(Context context) {
        super(context);
        createRoots();
    }

    /**
     * Puts binders with the newest activity first. Any pair that is not two binders compares as
     * equal, and because `Collections.sort` is stable those items keep their existing order.
     */
    private Comparator<SearchItem> binderComparator = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            SearchItem item1 = (SearchItem) o1;
            SearchItem item2 = (SearchItem) o2;
            return compareBinders(item1, item2);
        }

        private int compareBinders(SearchItem item1, SearchItem item2) {

            if (item1.type != item2.type)
                return 0;

            if (item1.type == item2.type && item1.type == SearchItem.ItemType.ItemBinder) {
                BoardItem3 binder1 = (BoardItem3) item1.payload;
                BoardItem3 binder2 = (BoardItem3) item2.payload;
                // The last feed time is used when it is positive; otherwise the updated time is
                // used.
                long time1 = binder1.getLastFeedTime() > 0 ? binder1.getLastFeedTime() : binder1.getUpdatedTime();
                long time2 = binder2.getLastFeedTime() > 0 ? binder2.getLastFeedTime() : binder2.getUpdatedTime();
                // Larger times sort earlier. For example, a binder with last feed time 0 and
                // updated time 500 falls back to 500, so it sorts after a binder whose last feed
                // time is 900.
                if (time1 < time2) {
                    return 1;
                } else if (time1 > time2) {
                    return -1;
                }
            }
            return 0;
        }

    };

    /**
     * Orders contacts by name, descending, ignoring case. Teams are compared by group name, and
     * people by best name, falling back to email.
     */
    private Comparator<SearchItem> contactComparator = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            SearchItem item1 = (SearchItem) o1;
            SearchItem item2 = (SearchItem) o2;
            return compareContacts(item1, item2);
        }

        private int compareContacts(SearchItem item1, SearchItem item2) {

            if (item1.type != item2.type)
                return 0;

            if (item1.type == item2.type && item1.type == SearchItem.ItemType.ItemContact) {
                String s1 = null;
                String s2 = null;
                // Only pairs of the same payload class get names. A team compared with a person
                // leaves both strings null and returns 0.
                if (item1.payload instanceof BinderGroup && item2.payload instanceof BinderGroup) {
                    BinderGroup team1 = (BinderGroup) item1.payload;
                    BinderGroup team2 = (BinderGroup) item2.payload;

                    s1 = team1.getGroupName();
                    s2 = team2.getGroupName();
                } else if (item1.payload instanceof ContactProfile && item2.payload instanceof ContactProfile) {
                    ContactProfile c1 = (ContactProfile) item1.payload;
                    ContactProfile c2 = (ContactProfile) item2.payload;

                    s1 = c1.getBestName();
                    if (TextUtils.isEmpty(s1))
                        s1 = c1.getEmailAddress();
                    s2 = c2.getBestName();
                    if (TextUtils.isEmpty(s2))
                        s2 = c2.getEmailAddress();
                }
                // If either name is empty the pair counts as equal. Swapping `s2` and `s1` gives a
                // Z-to-A order, which `insertContacts` reverses on screen.
                if (!TextUtils.isEmpty(s1) && !TextUtils.isEmpty(s2))
                    return s2.compareToIgnoreCase(s1);
            }
            return 0;
        }

    };

    /**
     * Fills an existing row view from the item at `position`, using the `ViewHolder` that
     * `newView2` stored in the view's tag.
     */
    @Override
    protected void bindView2(View view, Context context, int position) {

        final SearchItem item = getItem(position);

        Log.d("MXSearchResultListAdapt", "bindView position=" + position + " type=" + item.type);

        if (view == null)
            return;

        ViewHolder viewHolder = (ViewHolder) view.getTag();
        switch (item.type) {
            case ItemNone: {
                bindTitle(item, viewHolder);
            } break;
            case ItemContact: {
                bindContact(item, viewHolder);
            } break;
            case ItemBinder: {
                bindBinder(item, viewHolder);
            } break;
            case ItemBinderFeed: {
                bindFeed(item, viewHolder);
            } break;
            case ItemBinderTodo: {
                bindTodo(item, viewHolder);
            } break;
            case ItemBinderPage: {
                bindPage(item, viewHolder);
            } break;
            case ItemBinderUser: {
                bindUser(item, viewHolder);
            } break;
            // The search root's first child is shown only when the root has finished loading and
            // is the only row in the list.
            case ItemBinderSearchRoot: {
                boolean show = false;
                if (item.isLoaded() && getCount() <= 1) {
                    show = true;
                }
                ViewGroup viewGroup = (ViewGroup) view;
                viewGroup.getChildAt(0).setVisibility(show ? View.VISIBLE : View.GONE);
            } break;
            default:
                break;
        }
    }

    /**
     * Only title layouts have a progress bar. `INVISIBLE` keeps the space of the spinner, so the
     * title does not shift when it appears.
     */
    private void bindTitle(SearchItem item, ViewHolder viewHolder) {
        viewHolder.nameView.setText(item.getName());

        if (viewHolder.loadingView != null) {
            if (item.isLoading()) {
                viewHolder.loadingView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.loadingView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * A payload that is not a `ContactProfile` is cast to `BinderGroup`, so contact rows must
     * carry one of those two types.
     */
    private void bindContact(SearchItem item, ViewHolder viewHolder) {
        ContactProfile c = null;
        BinderGroup team = null;
        if (item.payload instanceof ContactProfile)
            c = (ContactProfile) item.payload;
        else
            team = (BinderGroup)item.payload;

        viewHolder.nameView.setText(item.getName());

        if (team != null) {
            viewHolder.avatar.setAvatarPictureResource(R.drawable.default_team_avatar);

            if (team.isTeam()) {
                viewHolder.emailView.setText(R.string.Team);
            }

            // For example, a group of 5 shows the `Members` string followed by "(5)".
            String s = getContext().getString(R.string.Members) + "(" + String.valueOf(team.getMemberCount()) + ")";
            viewHolder.statusView.setText(s);
            viewHolder.statusView.setVisibility(View.VISIBLE);
        } else {
            // An empty path is passed when there is no avatar URI, and the initials are supplied
            // alongside it.
            String uri = "";
            if (c.getMediumAvatarUri() != null) {
                uri = c.getMediumAvatarUri().getPath();
            }
            viewHolder.avatar.setAvatarPicture2x(uri, ContactItem.initialsOfContact(c));

            viewHolder.emailView.setText(c.getEmailAddress());

            // Shows as "(Engineer-Sales)" for title Engineer and subtitle Sales. It is hidden only
            // when both parts are empty.
            viewHolder.statusView.setText("(" + c.getTitle() + "-" + c.getSubtitle() + ")");
            if (TextUtils.isEmpty(c.getTitle()) && TextUtils.isEmpty(c.getSubtitle())) {
                viewHolder.statusView.setVisibility(View.GONE);
            } else {
                viewHolder.statusView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Template binders show a member avatar framed in place of a cover. Other binders show their
     * thumbnail cover. The expand icon and spinner then reflect the loading and result state.
     */
    private void bindBinder(SearchItem item, ViewHolder viewHolder) {
        viewHolder.nameView.setText(item.getName());

        // Binder info mapping..
        BoardItem3 b = (BoardItem3) item.payload;
        if (b.isTemplate()) {
            String uri = "";
            // Takes the image of the first member other than the current user who has a profile
            // picture. If there is none, the owner's initials are shown.
            for (UserProfile p : b.getMembers()) {
                if (!p.isSelf()) {
                    if (p.getProfileImageUri() != null) {
                        uri = p.getProfileImageUri().getPath();
                        break;
                    }
                }
            }
            viewHolder.avatar.setAvatarPicture(uri, ContactItem.initialsOfUser(b.getOwner()));

            viewHolder.coverView.setVisibility(View.GONE);
            viewHolder.avatar.setVisibility(View.VISIBLE);
            viewHolder.avatarFrame.setVisibility(View.VISIBLE);
        } else {
            String path = b.getThumbnailUrl();
            ImageLoader.loadTeamThumbnail(viewHolder.coverView, path, b.isArchived());
            viewHolder.coverView.setVisibility(View.VISIBLE);
            viewHolder.avatar.setVisibility(View.GONE);
            viewHolder.avatarFrame.setVisibility(View.GONE);
        }

        if (viewHolder.loadingView != null) {
            viewHolder.loadingView.setVisibility(item.isLoading() ? View.VISIBLE:View.INVISIBLE);
        }
        // This block sets the loading view's visibility again, overriding the setting just above.
        // Loaded items without results hide the expand icon. While an item is loading, only the
        // spinner shows.
        if (item.isHasResults() || item.isLoaded()) {
            viewHolder.expandIcon.setVisibility(View.VISIBLE);
            viewHolder.loadingView.setVisibility(View.GONE);
            // The drawable follows the expanded state: visible items get `search_expand`,
            // collapsed ones `search_collapse`.
            if (item.isVisible()) {
                viewHolder.expandIcon.setImageResource(R.drawable.search_expand);
            } else {
                viewHolder.expandIcon.setImageResource(R.drawable.search_collapse);
            }
            if (item.isLoaded() && !item.isHasResults())
                viewHolder.expandIcon.setVisibility(View.GONE);
        } else if (item.isLoading()) {
            viewHolder.expandIcon.setVisibility(View.GONE);
            viewHolder.loadingView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.expandIcon.setVisibility(View.GONE);
            viewHolder.loadingView.setVisibility(View.GONE);
        }
        // Recycled views keep the tag from their previous row. Re-tagging here makes the click
        // handler from `newView2` act on the item now bound.
        if (viewHolder.expandIcon != null)
            viewHolder.expandIcon.setTag(item);
    }

    /**
     * Feed rows show the feed's text and an avatar from its thumbnail, with the feed user's
     * initials as a fallback. The page cover from the shared layout is hidden.
     */
    private void bindFeed(SearchItem item, ViewHolder viewHolder) {
        FeedItem feed = (FeedItem)item.payload;

        if (viewHolder.nameView != null) {
            // feed info mapping
            if (feed.getComment() != null) {
                // The name is set only for feeds that have a comment. Otherwise the view keeps
                // whatever text it had.
                viewHolder.nameView.setText(item.getName());
                if (viewHolder.nameView instanceof EditText) {
                    // Highlights the first match of the search text. With name "meeting notes" and
                    // text "notes", the cursor is 8 and the selection covers 8 to 13. A name
                    // without a match is left unselected.
                    int cursor = item.getName().indexOf(item.text);
                    if (cursor != -1) {
                        EditText editText = (EditText) viewHolder.nameView;
                        editText.setSelection(cursor, cursor + item.text.length());
                        editText.setCursorVisible(false);
                    }
                }
            }
        }
        viewHolder.pageCover.setVisibility(View.GONE);
        viewHolder.avatar.setVisibility(View.VISIBLE);

        String uri = "";
        if (feed.getThumbnailUri() != null) {
            uri = feed.getThumbnailUri().getPath();
        }
        viewHolder.avatar.setAvatarPicture(uri, ContactItem.initialsOfUser(feed.findUser()));
    }

    /**
     * Shows the user's display name, falling back to the login name when it is empty. The login
     * name is always shown as the secondary line.
     */
    private void bindUser(SearchItem item, ViewHolder viewHolder) {
        // user info mapping
        UserProfile user = (UserProfile)item.payload;

        viewHolder.avatar.setVisibility(View.VISIBLE);

        String uri = "";
        if (user.getProfileImageUri() != null) {
            uri = user.getProfileImageUri().getPath();
        }

        viewHolder.avatar.setAvatarPicture(uri, ContactItem.initialsOfUser(user));
        if (!TextUtils.isEmpty(user.getDisplayName())) {
            viewHolder.nameView.setText(user.getDisplayName());
        } else {
            viewHolder.nameView.setText(user.getUserLoginName());
        }
        viewHolder.emailView.setText(user.getUserLoginName());

    }

    private void bindTodo(SearchItem item, ViewHolder viewHolder) {
        BoardItem board = (BoardItem) item.payload;
        // board info mapping
        viewHolder.nameView.setText(board.getId());
    }

    /**
     * Page rows use the cover image with a placeholder drawable. The avatar stays hidden, as
     * `createViewHolder` left it.
     */
    private void bindPage(SearchItem item, ViewHolder viewHolder) {
        PageItem page = (PageItem) item.payload;

        // page info mapping
        String uri = page.loadThumbnail();
        ImageLoader.loadImageWithPlaceholder(viewHolder.pageCover, uri, R.drawable.search_page);
        viewHolder.pageCover.setVisibility(View.VISIBLE);
        viewHolder.nameView.setText(item.getName());

    }

    /**
     * Creates a fresh row view for the item's type. Feed and page rows share the detail layout,
     * and `createViewHolder` differs between them.
     */
    @Override
    protected View newView2(Context context, int position, ViewGroup parent, int viewType) {
        final SearchItem item = getItem(position);

        Log.d("MXSearchResultListAdapt", "newView position=" + position + " type=" + item.type);

        View newView = null;

        switch (item.type) {
            case ItemNone: {
                // Inflating with a null parent means the layout root's `layout_` attributes are
                // not applied against the list.
                newView = LayoutInflater.from(context).inflate(R.layout.layout_searchresult_title, null);
            } break;
            case ItemContact: {
                newView = LayoutInflater.from(context).inflate(R.layout.layout_searchresult_contact, null);
            } break;
            case ItemBinder: {
                newView = LayoutInflater.from(context).inflate(R.layout.layout_searchresult_binder, null);
            } break;
            case ItemBinderFeed: {
                newView = LayoutInflater.from(context).inflate(R.layout.layout_searchresult_binder_detail, null);
            } break;
            case ItemBinderTodo: {
                newView = LayoutInflater.from(context).inflate(R.layout.layout_searchresult_binder_todo, null);
            } break;
            case ItemBinderPage: {
                newView = LayoutInflater.from(context).inflate(R.layout.layout_searchresult_binder_detail, null);
            } break;
            case ItemBinderUser: {
                newView = LayoutInflater.from(context).inflate(R.layout.layout_searchresult_binder_user, null);
            } break;
            case ItemBinderSearchRoot: {
                newView = LayoutInflater.from(context).inflate(R.layout.layout_bindersearch_root, null);
            } break;
            default:
                break;
        }

        if (newView != null) {

            ViewHolder viewHolder = createViewHolder(item.type, newView);
            newView.setTag(viewHolder);

            // Only binder rows have an expand icon, so only they get a click handler.
            if (viewHolder.expandIcon != null) {
                viewHolder.expandIcon.setTag(item);
                // Listen for click of expand group icon
                viewHolder.expandIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Position of the item tagged on the expand icon
                        SearchItem itemToToggle = (SearchItem) v.getTag();
                        // The position is looked up at click time from the tag, so it follows rows
                        // inserted or removed since the view was made. It is passed on as returned
                        // by `getPosition`, even if the item is no longer in the list.
                        int groupPos = SearchResultAdapter.this.getPosition(itemToToggle);

                        if (listener != null)
                            listener.onExpandViewClicked(v, groupPos);
                    }
                });
            }
        }
        ViewRecycler.registerView(this, newView);
        return newView;
    }

    /**
     * Looks up the child views that the row type uses and sets their initial visibility. The name
     * view is looked up for every type, because the title and binder rows rely on that shared
     * lookup.
     */
    private ViewHolder createViewHolder(SearchItem.ItemType type, View view) {
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.nameView = (TextView) view.findViewById(R.id.tv_display_name);
        switch (type) {
            case ItemNone:
                viewHolder.loadingView = (ProgressBar)view.findViewById(R.id.pb_loading);
                break;
            case ItemContact:
                viewHolder.avatar = (MXAvatarImageView) view.findViewById(R.id.iv_avatar);
                viewHolder.nameView = (TextView) view.findViewById(R.id.tv_display_name);
                viewHolder.statusView = (TextView) view.findViewById(R.id.tv_status);
                viewHolder.emailView = (TextView) view.findViewById(R.id.tv_email);
                break;
            case ItemBinder:
                viewHolder.avatarFrame = view.findViewById(R.id.fl_avatar_frame);
                viewHolder.avatar = (MXAvatarImageView) view.findViewById(R.id.iv_avatar);
                viewHolder.coverView = (RoundedImageView) view.findViewById(R.id.iv_binder_cover);
                viewHolder.expandIcon = (ImageView)view.findViewById(R.id.iv_expand);
                // The expand icon and spinner start hidden, and `bindBinder` turns them on from
                // the item state.
                viewHolder.expandIcon.setVisibility(View.GONE);
                viewHolder.loadingView = (ProgressBar)view.findViewById(R.id.pb_loading);
                viewHolder.loadingView.setVisibility(View.GONE);
                break;
            case ItemBinderFeed: {
                viewHolder.spaceView = view.findViewById(R.id.v_space);
                viewHolder.avatar = (MXAvatarImageView) view.findViewById(R.id.iv_avatar);
                viewHolder.pageCover = (ImageView) view.findViewById(R.id.iv_page_cover);
                viewHolder.nameView = (TextView) view.findViewById(R.id.tv_display_name);
            } break;
            case ItemBinderTodo: {
                viewHolder.spaceView = view.findViewById(R.id.v_space);
                viewHolder.nameView = (TextView) view.findViewById(R.id.tv_display_name);
            } break;
            case ItemBinderPage: {
                viewHolder.spaceView = view.findViewById(R.id.v_space);
                viewHolder.pageCover = (ImageView) view.findViewById(R.id.iv_page_cover);
                viewHolder.avatar = (MXAvatarImageView) view.findViewById(R.id.iv_avatar);
                viewHolder.nameView = (TextView) view.findViewById(R.id.tv_display_name);

                // Page rows get a 30dp indent. The binder-only mode below replaces this with 5dp,
                // since that step runs afterwards.
                ViewGroup.LayoutParams params = viewHolder.spaceView.getLayoutParams();
                params.width = AppUtils.dpToPx(getContext(), 30.0f);
                viewHolder.spaceView.setLayoutParams(params);

                viewHolder.avatar.setVisibility(View.GONE);
                viewHolder.pageCover.setVisibility(View.GONE);
            } break;
            case ItemBinderUser: {
                viewHolder.spaceView = view.findViewById(R.id.v_space);
                viewHolder.avatar = (MXAvatarImageView) view.findViewById(R.id.iv_avatar);
                viewHolder.nameView = (TextView) view.findViewById(R.id.tv_display_name);
                viewHolder.emailView = (TextView) view.findViewById(R.id.tv_email);
            } break;
            default:
                break;
        }

        // The spacer width is fixed when the holder is built. Views created before a mode change
        // keep their old indent while they are recycled.
        if (!isAllSearch()) {
            if (viewHolder.spaceView != null) {
                ViewGroup.LayoutParams params = viewHolder.spaceView.getLayoutParams();
                params.width = AppUtils.dpToPx(getContext(), 5.0f);
                viewHolder.spaceView.setLayoutParams(params);
            }
        }

        return viewHolder;
    }

    /**
     * Caches child views per row so binding avoids repeated lookups. Fields a row type does not
     * use stay null.
     */
    class ViewHolder {
        TextView nameView;
        ProgressBar loadingView;
        MXAvatarImageView avatar;
        RoundedImageView coverView;
        TextView statusView;
        TextView emailView;
        ImageView expandIcon;
        View spaceView;
        View avatarFrame;
        ImageView pageCover;
    }

    /**
     * Android requires `getItemViewType` to return values from 0 to this count minus one, so every
     * `ItemType` used as a row must have a value below `ItemMaxId`.
     */
    @Override
    public int getViewTypeCount() {
        return SearchItem.ItemType.ItemMaxId.getValue();
    }

    /**
     * Uses the item's type value directly, so recycled views are only reused for rows of the same
     * `ItemType`, which matches `newView2`.
     */
    @Override
    public int getItemViewType(int position) {
        SearchItem item = getItem(position);
        int type = item.type.getValue();
        Log.d("MXSearchResultListAdapt", "getItemViewType position=" + position + " type=" + type);
        return type;
    }

    /**
     * Called with the clicked icon and the position of the binder row it belongs to.
     */
    public interface OnItemClickListener {
        void onExpandViewClicked(View view, int position);
    }
}
