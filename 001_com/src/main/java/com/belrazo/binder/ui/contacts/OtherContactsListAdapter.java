/*
 * Lists contacts who are not members (local or Google contacts) in a filterable adapter with
 * alphabetic sections and a checkbox or invite button on each row. Rows are sorted by sort letter
 * and then by name, and each row is mapped to one of 27 sections: A to Z, then '#'. A row shows
 * the section header when it is the row that getPositionForSection returns for its section.
 * Filtering copies the items under the lock, keeps the contacts whose name or email contains the
 * typed text, and swaps in the result on publish. Tapping an invite button passes that row's
 * contact to the OnEventListener.
 */
package com.belrazo.binder.ui.contacts;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.adapter.FilterableArrayAdapter;
import com.belrazo.binder.ui.branding.widget.BrandingTextView;
import com.belrazo.binder.ui.util.ImageRecycler;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.GoogleContact;
import com.belrazo.binder.ui.vo.LocalContact;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.ui.widget.indexFastScrollView.utilities_fs.StringMatcher;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class OtherContactsListAdapter extends FilterableArrayAdapter<ContactInfo> implements View.OnClickListener, SectionIndexer {
    private boolean itemSelectable;
    private boolean scrolling = false;
    private OnEventListener listener;
    private String sectionLetters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#";

    public OtherContactsListAdapter(Context context) {
        super(context);
    }

    /**
     * Contacts with the same sort letter are ordered by display name, ignoring case. '@' goes
     * before every other letter and '#' after every other letter. Other letters are ordered by
     * String.compareTo, so "B" against "#" gives -1 and "A" against "C" gives -2.
     */
    private Comparator<ContactInfo> sortComparator = new Comparator() {

        /**
         * Compares contacts: '@' sorts first, '#' sorts last.
         */
        private int compareContacts(ContactInfo c1, ContactInfo c2) {

            if (c1.getSortLetters().equals(c2.getSortLetters())) {
                return c1.getDisplayName().compareToIgnoreCase(c2.getDisplayName());
            } else if (c1.getSortLetters().equals("@")
                    || c2.getSortLetters().equals("#")) {
                return -1;
            } else if (c1.getSortLetters().equals("#")
                    || c2.getSortLetters().equals("@")) {
                return 1;
            } else {
                int comp = c1.getSortLetters().compareTo(c2.getSortLetters());
                if (comp != 0) {
                    return comp;
                }
                return c1.getDisplayName().compareToIgnoreCase(c2.getDisplayName());
            }
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareContacts((ContactInfo) o1, (ContactInfo) o2);
        }
    };

    public void sort() {
        super.sort(sortComparator);
    }

    public void setOnEventListener(OnEventListener listener) {
        this.listener = listener;
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        ContactInfo<?> c = (ContactInfo<?>) super.getItem(position);
        ViewHolder holder = (ViewHolder) view.getTag();

        bindContactData(view, c);

        // getPositionForSection scans the list from the start, so binding a row costs a pass over
        // the items.
        int section = getSectionForPosition(position);
        if (position == getPositionForSection(section)) {
            holder.sectionHeader.setVisibility(View.VISIBLE);
            holder.sectionHeader.setText(c.getSortLetters());
        } else {
            holder.sectionHeader.setVisibility(View.GONE);
        }
    }

    private void bindContactData(View view, ContactInfo contact) {
        ViewHolder holder = (ViewHolder) view.getTag();
        String name = contact.getDisplayName();

        holder.titleView.setText(name);

        if (TextUtils.isEmpty(contact.getEmail())) {
            holder.subtitleView.setVisibility(View.GONE);
        } else {
            holder.subtitleView.setVisibility(View.VISIBLE);
            holder.subtitleView.setText(contact.getEmail());
        }
        // The avatar gets no picture, only initials made from the display name, and the presence
        // indicator is hidden.
        holder.avatarView.setAvatarPicture(null, UserNameUtil.getInitials(name, null));
        holder.avatarView.showPresence(false);

        // In selectable mode the checkbox shows and the invite button is hidden; otherwise it is
        // the other way round.
        holder.checkBox.setVisibility(itemSelectable ? View.VISIBLE : View.GONE);
        holder.checkBox.setChecked(contact.isChecked());

        // Only LocalContact and GoogleContact user objects carry an invited state; any other user
        // object counts as not invited.
        boolean invited = false;
        Object userObject = contact.getUserObject();
        if (userObject instanceof LocalContact) {
            invited = ((LocalContact) userObject).isInvited();
        } else if (userObject instanceof GoogleContact) {
            invited = ((GoogleContact) userObject).isInvited();
        }

        holder.inviteButton.setVisibility(itemSelectable ? View.GONE : View.VISIBLE);
        // An invited contact gets a disabled button that reads Invited, so it cannot be invited
        // again from this row.
        holder.inviteButton.setEnabled(!invited);
        if (invited) {
            holder.inviteButton.setText(R.string.Invited);
        } else {
            holder.inviteButton.setText("+ " + ApplicationDelegate.getString(R.string.INVITE));
        }
        // The tag lets onClick know which contact was tapped, because this adapter is the one
        // click listener for every invite button.
        holder.inviteButton.setTag(contact);
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int resource) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.non_belrazo_contact_list_item, null);

        ViewHolder holder = new ViewHolder();
        holder.sectionHeader = (TextView) view.findViewById(R.id.catalog);
        holder.titleView = (TextView) view.findViewById(R.id.tv_title);
        holder.subtitleView = (TextView) view.findViewById(R.id.tv_subtitle);
        holder.avatarView = (MXAvatarImageView) view.findViewById(R.id.user_avatar);
        holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        holder.inviteButton = (BrandingTextView) view.findViewById(R.id.invite_text);
        holder.inviteButton.setOnClickListener(this);

        view.setTag(holder);
        ImageRecycler.addAdapterView(this, view);

        return view;
    }

    @Override
    public Filter getFilter() {
        // Created on first use and reused for later calls.
        if (filter == null) {
            filter = new ContactFilter();
        }

        return filter;
    }

    public void setItemSelectable(boolean selectable) {
        itemSelectable = selectable;
    }

    /**
     * Reads the adapter's constraint field, not the prefix handed to performFiltering. The match
     * is a case-insensitive substring, not a prefix match, so "ann" matches "Joanne". The email is
     * checked only if the name does not match. A contact with an empty name is rejected without
     * checking its email.
     */
    @Override
    protected boolean matchesFilter(ContactInfo c) {
        if (c == null)
            return false;

        // When no filter just return true to include all the contacts.
        if (TextUtils.isEmpty(constraint))
            return true;

        // Check if the contact name is matched this filter or not.
        String name = c.getDisplayName();
        if (TextUtils.isEmpty(name))
            return false;

        String prefix = constraint.toString().toLowerCase(Locale.ENGLISH);
        String value = name.toLowerCase(Locale.ENGLISH);
        int index = value.indexOf(prefix);
        if (index != -1)
            return true;

        // Check if the contact email is matched this filter or not.
        name = c.getEmail();
        if (TextUtils.isEmpty(name))
            return false;

        value = name.toLowerCase(Locale.ENGLISH);
        index = value.indexOf(prefix);
        if (index != -1)
            return true;

        return false;
    }

    /**
     * Finds the first row whose email equals the given one, ignoring case under the default
     * locale. Returns null for a null email or when no row matches.
     */
    public ContactInfo<?> getItem(String email) {
        if (email == null) {
            return null;
        }
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).getEmail() != null
                    && getItem(i).getEmail().toLowerCase().equals(email.toLowerCase())) {
                return (ContactInfo<?>) getItem(i);
            }
        }
        return null;
    }

    /**
     * Duplicates are found by reference, so a different ContactInfo object holding the same
     * contact is still added. Null is ignored.
     */
    @Override
    public void add(ContactInfo info) {
        if (info == null)
            return;

        ContactInfo c = null;
        for (int i = 0; i < getCount(); i++) {
            c = getItem(i);
            if (c == info) {
                // has same user in the list
                return;
            }
        }
        super.add(info);
    }

    public interface OnEventListener {
        void onInvite(ContactInfo item);
    }

    @Override
    public void onClick(View view) {
        Object tag = view.getTag();
        // Clicks from views without a ContactInfo tag, or made while no listener is set, do
        // nothing.
        if (tag instanceof ContactInfo && listener != null) {
            listener.onInvite((ContactInfo) tag);
        }
    }

    private class ContactFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            // The first filtering run saves the current items as originalItems, and every later
            // run starts from that saved list.
            if (originalItems == null) {
                synchronized (lock) {
                    originalItems = new ArrayList<ContactInfo>(items);
                }
            }

            // An empty prefix brings back the whole original list.
            if (TextUtils.isEmpty(prefix)) {
                ArrayList<ContactInfo> list;
                synchronized (lock) {
                    list = new ArrayList<ContactInfo>(originalItems);
                }
                results.values = list;
                results.count = list.size();
            } else {
                prefix.toString().toLowerCase();

                ArrayList<ContactInfo> values;
                // The list is copied under lock so matching can run on the filter's worker thread
                // without holding the lock.
                synchronized (lock) {
                    values = new ArrayList<ContactInfo>(originalItems);
                }

                final int count = values.size();
                final ArrayList<ContactInfo> newValues = new ArrayList<ContactInfo>();

                for (int i = 0; i < count; i++) {
                    final ContactInfo value = values.get(i);
                    if (matchesFilter(value)) {
                        newValues.add(value);
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Android runs publishResults on the UI thread. A result with no rows invalidates the
            // list instead of only reporting a change.
            items = (List<ContactInfo>) results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

    @Override
    public Object[] getSections() {
        // Builds 27 one-character strings in the order of sectionLetters, so index 26 is "#".
        String[] sections = new String[sectionLetters.length()];
        for (int i = 0; i < sectionLetters.length(); i++)
            sections[i] = String.valueOf(sectionLetters.charAt(i));
        return sections;
    }

    /**
     * Starts at the requested section and walks back toward index 0. For each index it returns the
     * first row whose sort letter's first character StringMatcher matches with that section's
     * letter. At index 0 the character is matched against the digits 0 to 9 instead. If section 2
     * ('C') has no rows but 'B' does, the first 'B' row is returned. If nothing matches, the
     * result is 0.
     */
    @Override
    public int getPositionForSection(int sectionIndex) {
        ContactInfo<?> c = null;
        for (int index = sectionIndex; index >= 0; index--) {
            for (int i = 0; i < getCount(); i++) {
                c = (ContactInfo<?>) super.getItem(i);
                String sortStr = c.getSortLetters();
                char firstChar = sortStr.toUpperCase().charAt(0);
                if (index == 0) {
                    for (int n = 0; n <= 9; n++) {
                        if (StringMatcher.match(String.valueOf(firstChar), String.valueOf(n))) {
                            return i;
                        }
                    }
                } else {
                    if (StringMatcher.match(String.valueOf(firstChar),
                            String.valueOf(sectionLetters.charAt(index)))) {
                        return i;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Uppercase 'A' to 'Z' map to 0 to 25, so 'D' gives 3. Any other first character, including
     * lowercase letters and '@', maps to 26, which is "#".
     */
    public int getSectionForPosition(int position) {
        ContactInfo<?> c = (ContactInfo<?>) super.getItem(position);
        char index = c.getSortLetters().charAt(0);

        if (('A' <= index && index <= 'Z'))
            return index - 'A';
        return 26;
    }

    public boolean isScrolling() {
        return scrolling;
    }

    public void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
    }

    private static class ViewHolder {

        TextView sectionHeader;
        TextView titleView;
        TextView subtitleView;
        MXAvatarImageView avatarView;

        CheckBox checkBox;

        public BrandingTextView inviteButton;
    }

}
