/*
 * Adapts member items into rows of an alphabetically sectioned, filterable contact list. newView
 * inflates a row and keeps its child views in a holder stored as the view tag. bindView then fills
 * in the name, the owner subtitle, the avatar and the presence state, and shows a section letter
 * only on the first row of its letter. The letters come from sectionKey, and sort() orders items
 * with a comparator built on the same keys, so each letter's rows sit next to each other, which
 * the header logic relies on. getFilter hands out one ContactFilter, which snapshots the full list
 * the first time it runs and afterwards swaps filtered lists into items.
 */
package com.belrazo.binder.contacts;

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

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.R;
import com.belrazo.binder.adapter.FilterableArrayAdapter;
import com.belrazo.binder.board.MemberItem;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.ui.widget.MXAvatarImageView;

import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class ContactListAdapter extends FilterableArrayAdapter implements SectionIndexer {

    /**
     * When true, bindView gives the avatar an empty picture path instead of the item's thumbnail
     * path.
     */
    private boolean avatarHidden = false;

    public ContactListAdapter(Context context) {
        super(context);
    }

    /**
     * Only the first item for which isSameMember is true is removed, and nothing happens if none
     * matches. super.remove is called directly because this class's remove(Object) routes back
     * into removeItem.
     */
    public void removeItem(MemberItem item) {
        for (int i = 0; i < getCount(); i++) {
            if (item.isSameMember((MemberItem) getItem(i))) {
                super.remove(getItem(i));
                break;
            }
        }
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        final MemberItem item = (MemberItem) getItem(position);
        ContactViewHolder vh = (ContactViewHolder) view.getTag();
        String username = item.getName();
        // When matchesQuery is true, the localized label is appended in parentheses after the
        // name.
        if (item.matchesQuery()) {
            username = username + String.format(" (%s)",
                    ApplicationDelegate.getString(R.string.Me));
        }

        vh.title.setText(username);
        // Hidden first on every bind because a recycled row may still show an owner label from the
        // item it showed before.
        vh.subtitle.setVisibility(View.GONE);
        if (item.isOwner()) {
            String text = ApplicationDelegate.getString(R.string.Team_Owner);
            vh.subtitle.setVisibility(View.VISIBLE);
            vh.subtitle.setText(text);
            vh.subtitle.setTextColor(Color.BLACK);
        }

        vh.avatar.setShapeType(0);
        // Stays empty when avatars are hidden or the item has no thumbnail URI.
        String avatarPath = "";
        if (!avatarHidden) {
            URI uri = item.getThumbnailUri();
            if (uri != null) {
                avatarPath = uri.getPath();
            }
        }
        vh.avatar.setAvatarPicture(avatarPath);
        vh.avatar.setAvatarPicture2x(avatarPath, ContactItem.initialsOfEntry(item));
        vh.avatar.showPresence(item.isOnline() ? true : false);

        vh.indicator.setVisibility(View.GONE);

        bindSectionHeader(item, vh, position);
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int layout) {
        ContactViewHolder vh = new ContactViewHolder();
        // The holder is stored as the tag so that bindView can cast it back without repeating the
        // findViewById lookups.
        View view = LayoutInflater.from(context).inflate(R.layout.people_list_item, null);
        vh.sectionHeader = (TextView) view.findViewById(R.id.catalog);
        vh.title = (TextView) view.findViewById(R.id.tv_title);
        vh.subtitle = (TextView) view.findViewById(R.id.tv_subtitle);
        vh.indicator = (ImageView) view.findViewById(R.id.iv_indicator);
        vh.avatar = (MXAvatarImageView) view.findViewById(R.id.user_avatar);
        vh.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        ViewRecycler.registerView(this, view);
        view.setTag(vh);
        return view;
    }

    @Override
    public Object[] getSections() {
        // Returns null; section indices in this adapter are character codes, not positions in a
        // sections array.
        return null;
    }

    /**
     * sectionIndex is read as a character code: for 'B' (66) this scans from the top and returns
     * the first position whose name keys to B, or -1 if none does. The linear scan runs once per
     * bound row through bindSectionHeader.
     */
    @Override
    public int getPositionForSection(int sectionIndex) {
        for (int i = 0; i < super.getCount(); i++) {
            String title = ((MemberItem) super.getItem(i)).getName();
            if (sectionKey(title).toUpperCase().charAt(0) == sectionIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the code of the first key character, for example "bob" keys to "B", giving 66, and
     * "9lives" keys to "#", giving 35.
     */
    @Override
    public int getSectionForPosition(int position) {
        MemberItem item = ((MemberItem) super.getItem(position));
        String title = item.getName();
        return sectionKey(title).charAt(0);
    }

    public void sort() {
        super.sort(nameComparator);
    }

    // Index letter of a name: A-Z, the pinyin initial for a CJK character, otherwise "#".
    private String sectionKey(String name) {
        String sectionKey;
        if (TextUtils.isEmpty(name)) {
            sectionKey = "#";
        } else {
            sectionKey = name.substring(0, 1).toUpperCase();
            // Only ASCII letters pass this test, so a name such as "Émile" falls through to "#".
            if (sectionKey.matches("[A-Z]")) {
                sectionKey = sectionKey.toUpperCase();
            } else if (sectionKey.matches("[\u4E00-\u9FA5]+")) {
                sectionKey = ContactItem.getPinyinInitial(sectionKey);
            } else {
                sectionKey = "#";
            }
        }
        return sectionKey;
    }

    private void bindSectionHeader(MemberItem item, final ContactViewHolder holder,
                                   final int position) {
        // Shown only on the first row of a key. With sorted names "Adam", "Alice", "Bob", position
        // 1 maps to 'A', whose first row is 0, so its header is hidden, while position 2 maps to
        // 'B', first found at 2, so it is shown. Unsorted data would put a letter's header only on
        // its first occurrence.
        if (position == getPositionForSection(getSectionForPosition(position))) {
            holder.sectionHeader.setVisibility(View.VISIBLE);
            holder.sectionHeader.setText(sectionKey(item.getName()));
        } else {
            holder.sectionHeader.setVisibility(View.GONE);
        }
    }

    @Override
    public Filter getFilter() {
        // Created lazily and then reused, so the snapshot in originalItems outlives single filter
        // runs.
        if (filter == null) {
            filter = new ContactFilter();
        }

        return filter;
    }

    /**
     * The text compared is the adapter's constraint field. The test is a case-insensitive
     * substring search, not a prefix search, so "li" matches "Alice". An empty constraint accepts
     * every non-null item, while a nameless item is rejected once there is a constraint.
     */
    protected boolean matchesFilter(MemberItem object) {
        if (object == null) {
            return false;
        }
        if (TextUtils.isEmpty(constraint)) {
            return true;
        }

        String keyword = object.getName();
        if (TextUtils.isEmpty(keyword)) {
            return false;
        }

        String matchStr = constraint.toString().toLowerCase(Locale.ENGLISH);
        if (keyword.toLowerCase(Locale.ENGLISH).indexOf(matchStr) != -1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Names equal to "@" sort first, names keyed "#" sort last, and the rest sort by section key.
     * Items with equal keys fall back to a case-insensitive name comparison. For example "bob",
     * "#tag", "alice", "Adam" become "Adam", "alice", "bob", "#tag".
     */
    private Comparator<MemberItem> nameComparator = new Comparator<MemberItem>() {
        private int compareMembers(MemberItem item1, MemberItem item2) {
            boolean at1 = item1.getName().toLowerCase().equals("@");
            boolean at2 = "@".equals(item2.getName());
            String key1 = sectionKey(item1.getName());
            String key2 = sectionKey(item2.getName());
            boolean hash1 = key1.equals("#");
            boolean hash2 = key2.equals("#");
            if (at1 != at2) {
                return at1 ? -1 : 1;
            } else if (hash1 != hash2) {
                return hash1 ? 1 : -1;
            } else {
                int result = key1.compareTo(key2);
                if (result != 0) {
                    return result;
                } else {
                    return item1.getName().compareToIgnoreCase(item2.getName());
                }
            }
        }

        @Override
        public int compare(MemberItem object1, MemberItem object2) {
            return compareMembers(object1, object2);
        }
    };

    private static class ContactViewHolder {
        TextView sectionHeader, title, subtitle;
        ImageView indicator;
        MXAvatarImageView avatar;
        CheckBox checkBox;
    }

    public void setAvatarHidden(boolean hidden) {
        avatarHidden = hidden;
    }

    @Override
    public void remove(Object object) {
        removeItem((MemberItem) object);
    }

    @Override
    protected boolean matchesFilter(Object object) {
        return matchesFilter((MemberItem) object);
    }

    private class ContactFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults result = new FilterResults();
            // The full list is captured on the first run only, so every later run filters the
            // complete set rather than the result of the previous filter.
            if (originalItems == null) {
                synchronized (lock) {
                    originalItems = new ArrayList<Object>(items);
                }
            }

            if (TextUtils.isEmpty(constraint)) {
                ArrayList<Object> list;
                // The copy is made under the lock, and matching then iterates the private copy
                // without holding it.
                synchronized (lock) {
                    list = new ArrayList<Object>(originalItems);
                }
                result.values = list;
                result.count = list.size();
            } else {
                String prefixString = constraint.toString().toLowerCase();

                ArrayList<Object> originalValues;
                synchronized (lock) {
                    originalValues = new ArrayList<Object>(originalItems);
                }
                int count = originalValues.size();
                ArrayList<Object> newValues = new ArrayList<Object>();

                for (int i = 0; i < count; i++) {
                    final MemberItem value = (MemberItem) originalValues.get(i);

                    if (matchesFilter(value)) {
                        newValues.add(value);
                    }
                }

                result.values = newValues;
                result.count = newValues.size();
            }

            return result;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // noinspection unchecked
            items = (List) results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

}
