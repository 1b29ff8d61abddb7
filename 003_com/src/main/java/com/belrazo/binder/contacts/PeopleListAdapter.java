/*
 * Backs a directory list that mixes people (kinds 3 and 4) and divisions (kind 5), each kind with
 * its own row layout and view type. Rows sort by group and then by name, and bindView derives each
 * row's group letter from the person's name or the division's sort key, showing a letter header on
 * the first row of each group. Filtering copies the full list once and publishes the items that
 * match by name, label or secondary sort key. pushState and popState keep a stack of list
 * snapshots so the contents can be replaced and later restored, last in, first out.
 */
package com.belrazo.binder.contacts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.adapter.FilterableArrayAdapter;
import com.belrazo.binder.board.ContactProfile;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.ui.widget.MXAvatarImageView;

import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

/**
 * Sections are the first characters of item groups, as char codes.
 */
public class PeopleListAdapter extends FilterableArrayAdapter implements SectionIndexer {
    /**
     * When true, person rows get an empty avatar path, so only their initials are passed to the
     * avatar view.
     */
    private boolean avatarsHidden = false;
    /**
     * Each entry is a copy of the item list taken by pushState.
     */
    private Stack<List<ContactItem<?>>> historyStack = new Stack<List<ContactItem<?>>>();
    private boolean selectionMode;

    public PeopleListAdapter(Context context) {
        super(context);
    }

    // "@" groups sort first, "#" groups sort last
    private Comparator<ContactItem<?>> comparator = new Comparator() {

        // Items in the same group compare by name, ignoring case. Otherwise "@" goes first, "#"
        // goes last, and other groups compare as strings. Example: "@" against "Z" gives -1, and
        // "C" against "A" gives a positive value, so "A" rows come first.
        public int compareItems(ContactItem<?> item1, ContactItem<?> item2) {
            if (item1.getGroup().equals(item2.getGroup()))
                return item1.getName().compareToIgnoreCase(item2.getName());
            if (item1.getGroup().equals("@") || item2.getGroup().equals("#"))
                return -1;
            if (item1.getGroup().equals("#") || item2.getGroup().equals("@"))
                return 1;

            int grpCompare = item1.getGroup().compareTo(item2.getGroup());
            if (grpCompare != 0) {
                return grpCompare;
            }
            return item1.getName().compareToIgnoreCase(item2.getName());
        }

        @Override
        public int compare(Object object1, Object object2) {
            return compareItems((ContactItem<?>) object1, (ContactItem<?>) object2);
        }
    };

    public void sort() {
        super.sort(comparator);
    }

    @Override
    public int getItemViewType(int position) {
        // People map to type 0 and divisions to type 1, so a division row is never recycled as a
        // person row, whose holder would lack subtitle and checkbox. Any other kind returns -1,
        // AdapterView.ITEM_VIEW_TYPE_IGNORE, so its views are not recycled.
        int kind = ((ContactItem<?>) getItem(position)).getKind();

        switch (kind) {
        case 3:
        case 4:
            return 0;
        case 5:
            return 1;
        }

        return -1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Bind view to data.
     */
    @Override
    protected void bindView(View view, Context context, int position) {
        ContactItem<?> item = (ContactItem<?>) super.getItem(position);

        ViewHolder holder = (ViewHolder) view.getTag();
        // The header letter comes from the name for people and from the sort key for divisions;
        // other kinds stay unbound.
        switch (item.getKind()) {
        case 3:
        case 4: {
            bindPerson(view, item);
            bindCatalog(item.getName(), item, holder, position);
            break;
        }
        case 5: {
            bindDivision(view, item);
            bindCatalog(item.getSortKey(), item, holder, position);
            break;
        }
        default:
            break;
        }

    }

    private void bindCatalog(String info, ContactItem<?> item, ViewHolder holder, int position) {
        // Expects non-empty text. Example: "engineering" gives "E" and group "E", while a leading
        // digit or symbol gives "#". The group is written back into the item so the section
        // lookups below see it.
        String sortKey = info.substring(0, 1).toUpperCase();
        if (sortKey.matches("[A-Z]")) {
            item.setGroup(sortKey.toUpperCase());
        } else if (sortKey.matches("[\u4e00-\u9fa5]+")) {
            item.setGroup(ContactItem.getPinyinInitial(sortKey));
        } else {
            item.setGroup("#");
        }

        // The header shows only when this row is the first with its group's first character, e.g.
        // the first "E" row.
        int section = getSectionForPosition(position);
        if (position == getPositionForSection(section)) {
            holder.catalog.setVisibility(View.VISIBLE);
            holder.catalog.setText(item.getGroup());
        } else {
            holder.catalog.setVisibility(View.GONE);
        }

    }

    /**
     * Division rows fill only the title and a fixed avatar, because their layout has no subtitle
     * or checkbox.
     */
    private void bindDivision(View view, ContactItem<?> item) {
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.title.setText(item.getSortKey());
        holder.avatar.setAvatarPictureResource(R.drawable.business_directory);
    }

    private void bindPerson(View view, ContactItem<?> item) {
        // Assumes that kinds 3 and 4 carry a ContactProfile as their data.
        ContactProfile user = (ContactProfile) item.getData();
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.title.setText(ContactItem.nameOfContact(user));
        holder.subtitle.setVisibility(View.VISIBLE);
        holder.subtitle.setText(user.getEmailAddress());
        holder.subtitle.setTextColor(Color.BLACK);

        // The avatar path stays empty when avatars are hidden or the profile has no medium avatar
        // URI, and the initials are passed with it either way.
        String avatar = "";
        holder.avatar.setShapeType(0);
        if (!avatarsHidden) {
            URI uri = user.getMediumAvatarUri();
            avatar = uri == null ? "" : uri.getPath();
        }

        holder.avatar.setAvatarPicture2x(avatar, ContactItem.initialsOfContact(user));
        holder.avatar.showPresence(user.isAvailable());
        holder.checkBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        holder.checkBox.setChecked(item.isSelected());

        holder.indicator.setImageResource(R.drawable.section_belrazo_contacts);
    }

    @SuppressLint("InflateParams")
    @Override
    protected View newView(Context context, int position, ViewGroup parent, int viewType) {
        View view = null;
        ViewHolder holder = new ViewHolder();

        ContactItem<?> item = (ContactItem<?>) getItem(position);
        int kind = item.getKind();

        // The layout and the holder fields filled depend on kind; division rows leave subtitle and
        // checkBox null, and their disclosure icon has its click listener cleared.
        if (kind == 5) {
            view = LayoutInflater.from(context)
                    .inflate(R.layout.people_list_division_department_item, null);
            holder.catalog = (TextView) view.findViewById(R.id.catalog);
            holder.title = (TextView) view.findViewById(R.id.tv_title);
            holder.avatar = (MXAvatarImageView) view.findViewById(R.id.user_avatar);
            holder.indicator = (ImageView) view.findViewById(R.id.iv_disclosure);
            holder.indicator.setOnClickListener(null);

        } else {

            view = LayoutInflater.from(context).inflate(R.layout.people_list_item, null);
            holder.catalog = (TextView) view.findViewById(R.id.catalog);
            holder.title = (TextView) view.findViewById(R.id.tv_title);
            holder.subtitle = (TextView) view.findViewById(R.id.tv_subtitle);
            holder.indicator = (ImageView) view.findViewById(R.id.iv_indicator);
            holder.avatar = (MXAvatarImageView) view.findViewById(R.id.user_avatar);
            holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        }

        ViewRecycler.registerView(this, view);
        view.setTag(holder);
        return view;
    }

    public void setSelectionMode(boolean enabled) {
        selectionMode = enabled;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new PeopleFilter();
        }
        return filter;
    }

    private class PeopleFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            FilterResults filterResults = new FilterResults();
            // Copies the full list once, under lock, so later filters start from every item, not
            // from the last result.
            if (originalItems == null) {
                synchronized (lock) {
                    originalItems = new ArrayList<Object>(items);
                }
            }
            if (TextUtils.isEmpty(charSequence)) {
                ArrayList<Object> localList;
                synchronized (lock) {
                    localList = new ArrayList<Object>(originalItems);
                }
                filterResults.values = localList;
                filterResults.count = localList.size();
            } else {
                String prefixString = charSequence.toString().toLowerCase();
                ArrayList<Object> localList;
                synchronized (lock) {
                    localList = new ArrayList<Object>(originalItems);
                }
                final int count = localList.size();
                final ArrayList<ContactItem<?>> resultList = new ArrayList<ContactItem<?>>();

                for (int i = 0; i < count; i++) {
                    ContactItem<?> contact = (ContactItem<?>) localList.get(i);

                    // matchesQuery reads the adapter's constraint field, so that field must hold
                    // the query by now.
                    if (matchesQuery(contact)) {
                        resultList.add(contact);
                    }
                }
                filterResults.values = resultList;
                filterResults.count = resultList.size();
            }

            return filterResults;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Swaps in the result; an empty result invalidates the data set.
            items = (List<Object>) results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

    /**
     * Divisions are matched on their sort key and people on their name, then both on the label,
     * case-insensitively. Example: query "Sales" matches the division sort key "North Sales". An
     * empty constraint matches every non-null item.
     */
    protected boolean matchesQuery(ContactItem<?> item) {
        if (item == null) {
            return false;
        }

        if (TextUtils.isEmpty(constraint)) {
            return true;
        }

        String displayName = null;
        if (item.getKind() == 5) {
            displayName = item.getSortKey();
        } else {
            displayName = item.getName();
        }

        if (TextUtils.isEmpty(displayName)) {
            return false;
        }

        String lowerCaseQuery = constraint.toString().toLowerCase(Locale.ENGLISH);
        String lowerCaseDisplayName = displayName.toLowerCase(Locale.ENGLISH);

        if (lowerCaseDisplayName.indexOf(lowerCaseQuery) != -1) {
            return true;
        }

        String phone = item.getLabel();
        if (TextUtils.isEmpty(phone)) {
            return false;
        }

        String lowerCasePhone = phone.toLowerCase(Locale.ENGLISH);
        if (lowerCasePhone.indexOf(lowerCaseQuery) != -1) {
            return true;
        }

        String rawId = item.getSecondarySortKey();
        // The secondary key is not lowercased before the test, so it matches only where its stored
        // text equals the lowercased query.
        if (!TextUtils.isEmpty(rawId) && rawId.indexOf(lowerCaseQuery) != -1) {
            return true;
        }

        return false;
    }

    /**
     * Returns the first current item whose label equals the key, ignoring case, and null for a
     * null key or no match.
     */
    public ContactItem<?> findByKey(String key) {
        if (key == null) {
            return null;
        }
        for (int i = 0; i < getCount(); i++) {
            if (((ContactItem<?>) getItem(i)).getLabel().toLowerCase()
                    .equals(key.toLowerCase())) {
                return (ContactItem<?>) getItem(i);
            }
        }
        return null;
    }

    /**
     * Ignores null and any item already present by reference (==), found by a linear scan over the
     * current items.
     */
    public void addContact(ContactItem<?> item) {

        if (item == null) {
            return;
        }

        ContactItem<?> dupItem = null;
        for (int i = 0; i < getCount(); i++) {
            dupItem = (ContactItem<?>) getItem(i);
            if (dupItem == item) {
                return;
            }

        }

        // Calls super.add because add in this class routes back here.
        super.add(item);
    }

    @Override
    public void add(Object item) {
        addContact((ContactItem<?>) item);
    }

    @Override
    protected boolean matchesFilter(Object item) {
        return matchesQuery((ContactItem<?>) item);
    }

    private static class ViewHolder {
        TextView catalog;
        MXAvatarImageView avatar;
        TextView title;
        TextView subtitle;
        ImageView indicator;
        CheckBox checkBox;
    }

    @Override
    public Object[] getSections() {

        return null;
    }

    @Override
    public int getPositionForSection(int section) {
        ContactItem<?> item = null;
        // Returns the first index whose group starts with the section character, or -1; this finds
        // a group's start only when its rows are contiguous.
        for (int i = 0; i < super.getCount(); i++) {
            item = (ContactItem<?>) super.getItem(i);
            String catalog = item.getGroup().toUpperCase();
            char firstChar = catalog.charAt(0);
            if (firstChar == section) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Group "D" gives section 68, its char code.
        return ((ContactItem<?>) super.getItem(position)).getGroup().charAt(0);
    }

    public void setAvatarsHidden(boolean avatarsHidden) {
        this.avatarsHidden = avatarsHidden;
    }

    /**
     * Copies the current item references into a new list, so later changes to items leave the
     * snapshot as it was.
     */
    @SuppressWarnings("unchecked")
    public void pushState() {
        if (historyStack != null) {
            List<ContactItem<?>> contactList = new ArrayList<ContactItem<?>>();
            contactList.addAll(items);
            historyStack.push(contactList);
        }
    }

    /**
     * Does nothing on an empty stack; otherwise clears the list and restores the most recent
     * snapshot through the superclass methods.
     */
    public void popState() {
        if (historyStack != null && !historyStack.isEmpty()) {
            super.clear();
            List<ContactItem<?>> values = historyStack.pop();
            super.addAll(values);
        }
    }

    public boolean isStackEmpty() {
        // Reports true when the stack is absent or holds no snapshots.
        if (historyStack != null) {
            return historyStack.isEmpty();
        }
        return true;
    }
}
