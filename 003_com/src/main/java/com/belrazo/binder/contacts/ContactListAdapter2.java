/*
 * Backs a list of contacts that can be invited, sorted alphabetically under letter headers. Each
 * recycled row keeps a ViewHolder in its tag, and binding fills it, derives the item's group from
 * the first character of its name, and shows the header only on the first row of that group. The
 * group's first character doubles as the section index, so getSectionForPosition and
 * getPositionForSection depend on groups already being stored and on items being sorted by the
 * comparator. Filtering copies the full list once, then publishes the matching subset. The row's
 * invite button hands its tagged item to the registered ItemClickListener.
 */
package com.belrazo.binder.contacts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.adapter.FilterableArrayAdapter;
import com.belrazo.binder.board.UserContactModel;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.ui.widget.MXAvatarImageView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the click listener for every row's action button, and as a SectionIndexer that maps
 * positions to group letters and back.
 */
public class ContactListAdapter2 extends FilterableArrayAdapter implements
        View.OnClickListener, SectionIndexer {
    private boolean sectionsEnabled = false;
    private ItemClickListener itemClickListener;
    private boolean selectionMode;

    /**
     * Callback for the action button; it receives the ContactItem bound to the tapped row.
     */
    interface ItemClickListener {
        void onItemClick2(ContactItem item);
    }

    public ContactListAdapter2(Context context) {
        super(context);
    }

    // "@" groups sort first, "#" groups sort last
    private Comparator<ContactItem<?>> comparator = new Comparator() {

        // For different groups, "@" on the left or "#" on the right puts item1 first, and the
        // mirror case puts item2 first; otherwise groups compare as strings and ties fall back to
        // a case-insensitive name compare. Example: groups "B" and "#" give -1, so "B" sorts ahead
        // of "#".
        public int compareItems(ContactItem<?> item1, ContactItem<?> item2) {
            boolean sameGroup = item1.getGroup().equals(item2.getGroup());
            if (!sameGroup && (item1.getGroup().equals("@") || item2.getGroup().equals("#")))
                return -1;
            if (!sameGroup && (item1.getGroup().equals("#") || item2.getGroup().equals("@")))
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

    /**
     * Sorting reads each item's stored group, which bindView overwrites, so a sort before any row
     * is bound uses whatever group the items already carry.
     */
    public void sort() {
        super.sort(comparator);
    }

    private static class ViewHolder {
        TextView catalog;
        MXAvatarImageView avatar;
        TextView title;
        TextView subtitle;
        ImageView indicator;
        CheckBox checkBox;
        public Button actionButton;

    }

    void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Bind view to data.
     */
    @Override
    protected void bindView(View view, Context context, int position) {
        ContactItem item = (ContactItem) super.getItem(position);
        ViewHolder holder = (ViewHolder) view.getTag();
        // bindContactInfo runs first and sets the generic indicator, so the switch below only
        // needs to replace it for kind 2.
        bindContactInfo(view, item);

        switch (item.getKind()) {
        case 1: {
            holder.indicator.setImageResource(R.drawable.common_contact);
            break;
        }
        case 2: {
            holder.indicator.setImageResource(R.drawable.google_contact);
            break;
        }
        default:
            break;
        }

        String sortKey = item.getName().substring(0, 1).toUpperCase();
        if (sortKey.matches("[A-Z]")) {
            item.setGroup(sortKey.toUpperCase());
        } else if (sortKey.matches("[\u4e00-\u9fa5]+")) {
            item.setGroup(ContactItem.getPinyinInitial(sortKey));
        } else {
            item.setGroup("#");
        }

        // The section is the group's first character as an int, and the header shows only on the
        // first row with that section. Example: group "A" gives 65, and if
        // getPositionForSection(65) returns 3, only row 3 shows "A".
        int section = getSectionForPosition(position);
        if (position == getPositionForSection(section)) {
            holder.catalog.setVisibility(View.VISIBLE);
            holder.catalog.setText(item.getGroup());
        } else {
            holder.catalog.setVisibility(View.GONE);
        }

    }

    private void bindContactInfo(View view, ContactItem<?> item) {
        ViewHolder holder = (ViewHolder) view.getTag();
        String name = item.getName();
        holder.title.setText(name);
        holder.subtitle.setVisibility(View.VISIBLE);

        // An empty label falls back to getFirstLabel, and whichever is shown is also the key for
        // the invitation check below.
        String subtitle = item.getLabel();
        if (TextUtils.isEmpty(subtitle)) {
            holder.subtitle.setText(item.getFirstLabel());
        } else {
            holder.subtitle.setText(subtitle);
        }

        holder.subtitle.setTextColor(Color.BLACK);

        holder.avatar.setAvatarPicture(null, ContactItem.buildInitials(name, null));
        holder.avatar.showPresence(false);
        holder.checkBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        holder.checkBox.setChecked(item.isSelected());
        holder.indicator.setImageResource(R.drawable.common_contact);

        //setup action button
        boolean isInvited = UserContactModel.getInstance().isContactExists(holder.subtitle.getText().toString());
        // The invite state comes from the subtitle text just set. In selection mode the button is
        // hidden and the checkbox takes its place.
        holder.actionButton.setVisibility(selectionMode ? View.GONE : View.VISIBLE);
        holder.actionButton.setEnabled(!isInvited);
        holder.actionButton.setText(isInvited ? R.string.Invited : R.string.Invite);
        // The tag carries the item to onClick, and it is reset on every bind because rows are
        // recycled.
        holder.actionButton.setTag(item);
    }

    @SuppressLint("InflateParams")
    @Override
    protected View newView(Context context, int position, ViewGroup parent, int viewType) {

        // Inflated without a parent, hence the lint suppression; the holder caches the lookups so
        // bindView needs no findViewById.
        View v = LayoutInflater.from(context).inflate(R.layout.non_belrazo_contact_list_item, null);
        ViewHolder holder = new ViewHolder();
        holder.catalog = (TextView) v.findViewById(R.id.catalog);
        holder.title = (TextView) v.findViewById(R.id.tv_title);
        holder.subtitle = (TextView) v.findViewById(R.id.tv_subtitle);
        holder.indicator = (ImageView) v.findViewById(R.id.iv_indicator);
        holder.avatar = (MXAvatarImageView) v.findViewById(R.id.user_avatar);
        holder.checkBox = (CheckBox) v.findViewById(R.id.checkbox);
        holder.actionButton = (Button) v.findViewById(R.id.btn_action);
        // All rows share this one listener, and onClick tells them apart by the tag set in
        // bindContactInfo.
        holder.actionButton.setOnClickListener(this);

        v.setTag(holder);

        ViewRecycler.registerView(this, v);
        return v;
    }

    @Override
    public Filter getFilter() {
        // Created on first request and reused afterwards.
        if (filter == null) {
            filter = new ContactFilter();
        }
        return filter;
    }

    private class ContactFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            FilterResults filterResults = new FilterResults();
            // The first run copies the current items under lock into originalItems, and later runs
            // filter that copy, so a narrowed result never loses the full list.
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

                // matchesQuery tests against the adapter's constraint field, not charSequence, so
                // that field must already hold the query when filtering runs.
                for (int i = 0; i < count; i++) {
                    ContactItem<?> contact = (ContactItem<?>) localList.get(i);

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
            // Replaces the visible list with the result; an empty result invalidates the data set
            // instead of only signalling a change.
            items = (List<Object>) results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

    /**
     * Case-insensitive substring match on the name, then on the label. A null item never matches,
     * and an empty constraint matches every item. Example: query "ANN" matches the name "Joanna".
     */
    protected boolean matchesQuery(ContactItem<?> item) {
        if (item == null) {
            return false;
        }

        if (TextUtils.isEmpty(constraint)) {
            return true;
        }

        String displayName = item.getName();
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


        return false;
    }

    public void setSelectionMode(boolean enabled) {
        selectionMode = enabled;
    }

    @Override
    protected boolean matchesFilter(Object item) {
        return matchesQuery((ContactItem<?>) item);
    }

    /**
     * Skips null, and skips an item already present by reference (==), not by equals. The check
     * scans the current items linearly.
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

        // Calls super.add directly because this class's add routes back into addContact.
        super.add(item);
    }

    /**
     * Sends every add through the duplicate check; an argument that is not a ContactItem fails the
     * cast.
     */
    @Override
    public void add(Object item) {
        addContact((ContactItem<?>) item);
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        if (tag instanceof ContactItem) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick2((ContactItem<?>) tag);
            }
        }
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    @Override
    public int getPositionForSection(int section) {
        ContactItem item = null;
        // Linear scan for the first index whose upper-cased group starts with the section
        // character, or -1 if none; this finds a group's start only when its rows are contiguous.
        for (int i = 0; i < super.getCount(); i++) {
            item = (ContactItem) super.getItem(i);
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
        // Returns the group's first character as its char code, so group "B" gives 66.
        return ((ContactItem) super.getItem(position)).getGroup().charAt(0);
    }

    public void setSectionsEnabled(boolean enabled) {
        this.sectionsEnabled = enabled;
    }
}
