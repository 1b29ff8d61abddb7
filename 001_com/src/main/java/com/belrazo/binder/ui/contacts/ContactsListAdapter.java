/*
 * Shows a contact list of users, organization divisions and teams with alphabetical section
 * headers, a fast-scroll index and a text filter. ContactInfo entries are sorted by a shared
 * comparator. Divisions come first, then explicit order numbers, then sort letters and names. When
 * a row is bound, the entry's sort letter is recomputed from its display name, and
 * getSectionForPosition and getPositionForSection then decide whether that row shows a header.
 * ContactFilter builds the visible list from a snapshot of the full list, using the FilterType and
 * the typed text, and may add members found by an online search. publishResults then replaces the
 * visible items and re-sorts them.
 */
package com.belrazo.binder.ui.contacts;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.sdk.MXUIFeatureConfig;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.adapter.FilterableArrayAdapter;
import com.belrazo.binder.ui.call.ContactsSearchApi;
import com.belrazo.binder.ui.util.ImageRecycler;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.ui.widget.indexFastScrollView.utilities_fs.StringMatcher;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class ContactsListAdapter extends FilterableArrayAdapter<ContactInfo<?>>
        implements View.OnClickListener, SectionIndexer {

    private static final String TAG = ContactsListAdapter.class.getSimpleName();
    /**
     * Narrows which entries survive filtering; PHONE keeps only users with some phone number, and
     * TEAM keeps only teams.
     */
    private FilterType filterType = FilterType.NONE;
    private boolean itemSelectable;
    private boolean showPending;
    private boolean showOrgName = true;
    private OnContactProfileListener contactProfileListener;
    /**
     * While true, bind passes an empty avatar URL so no pictures are requested during a scroll;
     * initials are still shown.
     */
    private boolean scrolling = false;
    private boolean sortEnabled = true;//是否按照字母排序
    private boolean catalogEnabled = true;
    /**
     * Twenty-seven one-letter sections, A to Z and then '#', whose indexes 0 to 26 are the values
     * getSectionForPosition returns.
     */
    private String sectionLetters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#";
    /**
     * Guards the originalItems snapshot and copies of it, and is also the monitor the filter
     * thread waits on for the online search callback.
     */
    private volatile Object lock = new Object();

    public ContactsListAdapter(final Context context) {
        this(context, FilterType.NONE, null);
    }

    public ContactsListAdapter(final Context context, FilterType filterType,
                               OnContactProfileListener listener) {
        super(context);
        this.filterType = filterType;
        this.contactProfileListener = listener;
    }

    public void setCatalogEnabled(boolean catalogEnabled) {
        this.catalogEnabled = catalogEnabled;
    }

    public FilterType getFilterType() {
        return this.filterType;
    }

    public void setFilterType(FilterType type) {
        this.filterType = type;
        // Re-runs filtering at once so the visible list reflects the new type.
        super.applyFilter();
    }

    public void setItemSelectable(boolean selectable) {
        this.itemSelectable = selectable;
    }

    public void showPendingStatus(boolean show) {
        this.showPending = show;
    }

    public void showOrgName(boolean show) {
        this.showOrgName = show;
    }

    public void sort() {
        // Sorting runs before display names are cleared, so the comparator sees the names already
        // set. Afterwards every entry in both the visible and the full list has its display name
        // set to null.
        super.sort(sortComparator);
        if (items != null) {
            for (ContactInfo contactInfo : items) {
                contactInfo.setDisplayName(null);
            }
        }
        if (originalItems != null) {
            for (ContactInfo contactInfo : originalItems) {
                contactInfo.setDisplayName(null);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        ContactInfo contactInfo = getItem(position);
        int type = contactInfo.getType();
        switch (type) {
            case ContactInfo.CONTACT_TYPE_BELRAZO:
            case ContactInfo.CONTACT_TYPE_ORG_MEMBER:
                return 0;
            case ContactInfo.CONTACT_TYPE_ORG: // division
                return 1;
            default:
                return -1;
        }
    }

    @Override
    public int getViewTypeCount() {
        // Covers the two recyclable types, 0 and 1, returned by getItemViewType.
        return 2;
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        ContactInfo c = super.getItem(position);
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.bind(c, position);
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int resource) {
        View view;
        ViewHolder holder = new ViewHolder();

        ContactInfo contactInfo = (ContactInfo) getItem(position);
        int type = contactInfo.getType();
        switch (type) {
            case ContactInfo.CONTACT_TYPE_ORG: { // division
                view = LayoutInflater.from(context).
                        inflate(R.layout.people_list_division_department_item, null);
                holder.catalog = (TextView) view.findViewById(R.id.catalog);
                holder.title = (TextView) view.findViewById(R.id.tv_title);
                holder.avatar = (MXAvatarImageView) view.findViewById(R.id.user_avatar);
                holder.indicator = (ImageView) view.findViewById(R.id.iv_disclosure);
                holder.indicator.setOnClickListener(null);
            }
            break;

            case ContactInfo.CONTACT_TYPE_TEAM: { // team
                view = LayoutInflater.from(context).inflate(R.layout.team_list_item, null);
                holder.catalog = (TextView) view.findViewById(R.id.catalog);
                holder.title = (TextView) view.findViewById(R.id.tv_title);
                holder.subtitle = (TextView) view.findViewById(R.id.tv_subtitle);
                holder.indicator = (ImageView) view.findViewById(R.id.iv_indicator);
                holder.avatar = (MXAvatarImageView) view.findViewById(R.id.team_avatar);
                holder.avatar.setBorder(1, 0xffdddddd);
                holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
                holder.accessory = (ImageView) view.findViewById(R.id.iv_accessory);
            }
            break;

            default: //user
            {
                view = LayoutInflater.from(context).inflate(R.layout.people_list_item, null);
                holder.catalog = (TextView) view.findViewById(R.id.catalog);
                holder.title = (TextView) view.findViewById(R.id.tv_title);
                holder.subtitle = (TextView) view.findViewById(R.id.tv_subtitle);
                holder.avatar = (MXAvatarImageView) view.findViewById(R.id.user_avatar);
                holder.callButton = (ImageButton) view.findViewById(R.id.btn_call);
                // One listener, the adapter, serves every call button; onClick finds the contact
                // through the button's tag, which bind sets.
                holder.callButton.setOnClickListener(this);
                holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
                holder.status = (TextView) view.findViewById(R.id.tv_status);
                // The text is fixed here, and only visibility changes when the row is bound.
                holder.status.setText(R.string.Pending);
            }
            break;

        }
        ImageRecycler.addAdapterView(this, view);
        view.setTag(holder);
        return view;
    }

    public boolean isScrolling() {
        return scrolling;
    }

    public void setScrolling(boolean sc) {
        scrolling = sc;
    }

    public boolean isSort() {
        return sortEnabled;
    }

    public void setIsSort(boolean isSort) {
        sortEnabled = isSort;
    }

    @Override
    public void add(final ContactInfo<?> entity) {
        if (entity == null) {
            return;
        }
        ContactInfo c = null;
        for (int i = 0; i < getCount(); i++) {
            c = (ContactInfo) getItem(i);
            if (c == entity) {
                return;
            }
        }
        super.add(entity);
    }

    /**
     * Removes the first entry whose wrapped user object is this exact instance. The loop stops
     * there because removal shifts later positions.
     */
    public void remove(final EntityBase c) {
        if (c == null) {
            return;
        }
        for (int i = 0; i < getCount(); i++) {
            ContactInfo contact = getItem(i);
            Object userObject = contact.getUserObject();
            if (userObject == c) {
                remove(contact);
                break;
            }
        }
    }

    public static interface OnContactProfileListener {
        void onChatButtonClick(ContactInfo contact);

        void onCallButtonClick(ContactInfo contact);
    }

    private static Comparator<ContactInfo> sortComparator = new Comparator<ContactInfo>() {

        // Worked ordering: a division sorts before any non-division. Otherwise a smaller order
        // number wins. With equal order numbers, sort letter "@" goes before letters and "#" after
        // them. Letters compare as strings, and within one letter a name starting with a Chinese
        // character goes first. The last tie-break is a case-insensitive comparison of the sort
        // strings, with null treated as empty.
        @Override
        public int compare(final ContactInfo lhs, final ContactInfo rhs) {
            // divisions always come first
            if (lhs.getType() == ContactInfo.CONTACT_TYPE_ORG && rhs.getType() != ContactInfo.CONTACT_TYPE_ORG) {
                return -1;
            } else if (lhs.getType() != ContactInfo.CONTACT_TYPE_ORG && rhs.getType() == ContactInfo.CONTACT_TYPE_ORG) {
                return 1;
            }

            if (lhs.getOrderNumber() < rhs.getOrderNumber()) {
                return -1;
            } else if (lhs.getOrderNumber() > rhs.getOrderNumber()) {
                return 1;
            }

            String lhsStr = UserNameUtil.getSortString(lhs.getDisplayName());
            String rhsStr = UserNameUtil.getSortString(rhs.getDisplayName());
            // True only when both sides are special in the same way. For example, "@" against "@"
            // or "#" against "#" falls through to a name comparison. "@" against "B" fails the
            // second half and returns -1 below, and "#" against "B" returns 1.
            if ((lhs.getSortLetters().equals("@")
                    || rhs.getSortLetters().equals("#")) && (lhs.getSortLetters().equals("#")
                    || rhs.getSortLetters().equals("@"))) {
                lhsStr = lhsStr != null ? lhsStr : "";
                rhsStr = rhsStr != null ? rhsStr : "";
                return lhsStr.compareToIgnoreCase(rhsStr);
            } else if (lhs.getSortLetters().equals("@")
                    || rhs.getSortLetters().equals("#")) {
                return -1;
            } else if (lhs.getSortLetters().equals("#")
                    || rhs.getSortLetters().equals("@")) {
                return 1;
            } else {
                // Both letters are ordinary here, so for example "C" against "M" returns a
                // negative value before any name is looked at.
                final int comp = lhs.getSortLetters().compareTo(rhs.getSortLetters());
                if (comp != 0) {
                    return comp;
                }
                boolean isLhsStartWithChinese = UserNameUtil.isStartWithChinese(lhs.getDisplayName());
                boolean isRhsStartWithChinese = UserNameUtil.isStartWithChinese(rhs.getDisplayName());
                if (isLhsStartWithChinese && !isRhsStartWithChinese) {
                    return -1;
                } else if (!isLhsStartWithChinese && isRhsStartWithChinese) {
                    return 1;
                }
                lhsStr = lhsStr != null ? lhsStr : "";
                rhsStr = rhsStr != null ? rhsStr : "";
                return lhsStr.compareToIgnoreCase(rhsStr);
            }
        }
    };

    private class ViewHolder {

        /**
         * Used by the user and team layouts but absent from the division layout lookup, so
         * division rows hide it directly in bind.
         */
        TextView catalog;//分类
        TextView title;//名称
        TextView subtitle;
        MXAvatarImageView avatar;//头像
        ImageButton callButton;
        ImageView indicator;
        ImageView accessory;
        CheckBox checkBox;
        TextView status;

        public ViewHolder() {
        }


        /**
         * Fills the cached views by contact type. Section headers are handled by updateCatalog
         * only when both sorting and the catalog are enabled; otherwise the header is hidden.
         */
        public void bind(final ContactInfo contact, int position) {
            int type = contact.getType();
            switch (type) {
                case ContactInfo.CONTACT_TYPE_BELRAZO:
                case ContactInfo.CONTACT_TYPE_ORG_MEMBER: {
                    final UserObject userObject = contact.toUserObject();
                    String nickName = UserNameUtil.getDisplayName(userObject);
                    title.setText(nickName);

                    avatar.setShapeType(MXAvatarImageView.SHAPE_CIRCLE);
                    String picUrl = "";
                    if (!scrolling) {
                        picUrl = userObject.getPicture2x();
                    }
                    avatar.setAvatarPicture2x(picUrl, UserNameUtil.getInitials(userObject));
                    avatar.showPresence(userObject.isOnline() && MXUIFeatureConfig.hasOnLineIndicator());
                    // The call button shows only outside selection mode, for a user with a
                    // non-empty id who is not the current user.
                    callButton.setVisibility(!itemSelectable
                            && !StringUtils.isEmpty(userObject.getUserId()) && !userObject.isMyself() ?
                            View.VISIBLE : View.GONE);
                    // Read back by onClick to know which contact was tapped.
                    callButton.setTag(contact);
                    checkBox.setVisibility(itemSelectable ? View.VISIBLE : View.GONE);
                    checkBox.setChecked(contact.isChecked());

                    status.setVisibility(View.GONE);

                    String subtitle = null;
                    String orgName = userObject.getOrgName();
                    String jobTitle = userObject.getJobTitle();
                    // Subtitle choice, in order: "org | job" when both are present and org names
                    // are shown (for example "Sales | Lead"), then the org name, then the job
                    // title, and finally the email.
                    if (showOrgName && !TextUtils.isEmpty(orgName) && !TextUtils.isEmpty(jobTitle)) {
                        subtitle = String.format("%s | %s", orgName, jobTitle);
                    } else if (showOrgName && !TextUtils.isEmpty(orgName)) {
                        subtitle = orgName;
                    } else if (!TextUtils.isEmpty(jobTitle)) {
                        subtitle = jobTitle;
                    } else {
                        subtitle = userObject.getEmail();
                    }

                    boolean isOrgContact = (type == 4);
                    // When pending status is enabled, a pending BizGroupMember shows the Pending
                    // text instead of any subtitle chosen above.
                    if (showPending && isOrgContact) {
                        boolean pending = false;
                        if (userObject instanceof BizGroupMember) {
                            pending = ((BizGroupMember) userObject).isPending();
                        }
                        if (pending) {
                            subtitle = ApplicationDelegate.getString(R.string.Pending);
                        }
                    }

                    if (!TextUtils.isEmpty(subtitle)) {
                        this.subtitle.setVisibility(View.VISIBLE);
                        this.subtitle.setText(subtitle);
                    } else {
                        this.subtitle.setVisibility(View.GONE);
                    }
                }
                break;
                case ContactInfo.CONTACT_TYPE_ORG: {
                    title.setText(contact.getDisplayName());
                    avatar.setAvatarPictureResource(R.drawable.business_directory);
                    this.catalog.setVisibility(View.GONE);
                }
                break;
                case ContactInfo.CONTACT_TYPE_TEAM: {
                    UserTeam team = (UserTeam) contact.getUserObject();
                    String title = team.getName();
                    if (team.isOwner()) {
                        // An owned team gets " (Owned)" appended to its name, using the localized
                        // string.
                        title += " (" + ApplicationDelegate.getString(R.string.Owned) + ")";
                    }
                    this.title.setText(title);
                    this.subtitle.setText(team.getMemberCount() + " " + ApplicationDelegate.getString(R.string.Members));
                    this.avatar.setShapeType(MXAvatarImageView.SHAPE_CIRCLE);
                    this.avatar.setAvatarPictureResource(R.drawable.mx_team_avatar);
                    this.checkBox.setVisibility(itemSelectable ? View.VISIBLE : View.GONE);
                    this.checkBox.setChecked(contact.isChecked());
                    // The accessory and the check box are shown alternately, depending on
                    // selection mode.
                    this.accessory.setVisibility(itemSelectable ? View.GONE : View.VISIBLE);
                }
                break;
            }

            //设置目录
            if (sortEnabled && catalogEnabled) {
                //显示名
                String name = contact.getDisplayName();
                //显示或者隐藏目录
                updateCatalog(name, contact, position);
            } else {
                this.catalog.setVisibility(View.GONE);
            }
        }

        /**
         * Recomputes the contact's sort letter from the first character of its display name, then
         * shows a header only on the first row of that letter's section. Divisions are skipped and
         * keep whatever header state bind gave them.
         */
        private void updateCatalog(String name, ContactInfo contactInfo, int position) {
            //部门不处理目录
            if (contactInfo.getType() == ContactInfo.CONTACT_TYPE_ORG) {
                return;
            }

            //解析出目录，并且显示目录到目录栏
            if (!TextUtils.isEmpty(name)) {
                // For example, "alice" gives "A" and is kept. A CJK ideograph is mapped through
                // ContactInfo.getChineseSortLetters, and a digit or other symbol gives "#", as an
                // empty name does.
                String pinyin = name.substring(0, 1).toUpperCase();
                if (pinyin.matches("[A-Z]")) {
                    //大写A到Z
                    contactInfo.setSortLetters(pinyin.toUpperCase());
                } else if (pinyin.matches("[\u4E00-\u9FA5]+")) {
                    //汉字
                    contactInfo.setSortLetters(ContactInfo.getChineseSortLetters(pinyin));
                } else {
                    contactInfo.setSortLetters("#");
                }

            } else {
                contactInfo.setSortLetters("#");
            }

            // The header shows only when this row is the first position found for its section and
            // the entry carries no explicit order number (Float.MAX_VALUE). Ordered entries
            // therefore never get a header.
            int section = getSectionForPosition(position);
            if (position == getPositionForSection(section) && contactInfo.getOrderNumber() == Float.MAX_VALUE) {
                this.catalog.setVisibility(View.VISIBLE);
                this.catalog.setText(contactInfo.getSortLetters());
            } else {
                this.catalog.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(final View v) {
        // Only the call button is wired to this listener in newView.
        int id = v.getId();
        if (id == R.id.btn_call) {
            ContactInfo contact = (ContactInfo) v.getTag();
            if (contactProfileListener != null) {
                contactProfileListener.onCallButtonClick(contact);
            }
        }
    }

    @Override
    public Object[] getSections() {
        // Builds the 27 labels fresh on every call, one per character of sectionLetters.
        String[] sections = new String[sectionLetters.length()];
        for (int i = 0; i < sectionLetters.length(); i++) {
            sections[i] = String.valueOf(sectionLetters.charAt(i));
        }
        return sections;
    }

    @Override
    public int getPositionForSection(int section) {
        ContactInfo<?> contact = null;
        for (int i = section; i >= 0; i--) {
            for (int j = 0; j < getCount(); j++) {
                contact = super.getItem(j);
                if (contact.getType() == ContactInfo.CONTACT_TYPE_ORG) { //Division
                    continue;
                }
                String sortStr = contact.getSortLetters();
                char firstChar = sortStr.toUpperCase().charAt(0);

                if (i < sectionLetters.length() &&
                        StringMatcher.match(String.valueOf(firstChar), String.valueOf(sectionLetters.charAt(i)))
                ) {
                    return j;
                }
            }
        }
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        ContactInfo<?> contact = super.getItem(position);
        if (contact.getType() == ContactInfo.CONTACT_TYPE_ORG) { //Division
            return 0;
        }
        String sortStr = contact.getSortLetters();
        char index = sortStr.charAt(0);

        if (index < 'A' || index > 'Z') {
            return 26; // '#'
        }

        return index - 'A';
    }
    // filter -----------------------------------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public Filter getFilter() {
        // Created lazily and reused, so later filtering calls go through the same ContactFilter
        // instance.
        if (filter == null) {
            filter = new ContactFilter();
        }
        return filter;
    }

    @Override
    protected boolean matchesFilter(ContactInfo c) {
        if (c == null) {
            return false;
        }
        if (TextUtils.isEmpty(constraint)) {
            return true;
        }

        String name = c.getDisplayName();
        if (TextUtils.isEmpty(name)) {
            return false;
        }

        String prefix = constraint.toString().toLowerCase(Locale.ENGLISH);
        int location = name.toLowerCase(Locale.ENGLISH).indexOf(prefix);
        if (location != -1) {
            return true;
        }

        String email = c.getEmail();
        if (TextUtils.isEmpty(email)) {
            return false;
        }

        location = email.toLowerCase(Locale.ENGLISH).indexOf(prefix);
        if (location != -1) {
            return true;
        }

        String phoneNumber = c.getPhoneNum();
        if (!TextUtils.isEmpty(phoneNumber) && phoneNumber.indexOf(prefix) != -1) {
            return true;
        }

        return false;
    }

    private class ContactFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            // Runs off the UI thread, as Filter does, so it may block below while the online
            // search completes.
            FilterResults results = new FilterResults();

            // The full list is captured once, on the first filter. Later filters always start from
            // that copy, so entries added to items afterwards are not seen here.
            if (originalItems == null) {
                synchronized (lock) {
                    originalItems = new ArrayList<>(items);
                }
            }

            if (TextUtils.isEmpty(prefix)) {
                final ArrayList<ContactInfo<?>> list;
                synchronized (lock) {
                    // A copy taken under the lock, so the loop does not iterate the shared
                    // snapshot directly.
                    list = new ArrayList<>(originalItems);
                }
                int count = list.size();
                final ArrayList<ContactInfo<?>> newValues = new ArrayList<ContactInfo<?>>();

                for (int i = 0; i < count; i++) {
                    final ContactInfo<?> value = list.get(i);
                    // Type rule: with PHONE, a user entry is kept if any of its phone, work or
                    // extension numbers is non-empty, and non-user entries are kept as they are.
                    // With TEAM, only entries wrapping a UserTeam are kept. With NONE, everything
                    // is kept.
                    if (filterType == FilterType.PHONE && value.getUserObject() instanceof UserObject
                            ? !(TextUtils.isEmpty(value.getPhoneNum()) && TextUtils.isEmpty(value.getWorkPhoneNum()) && TextUtils.isEmpty(value.getExtPhoneNum()))
                            : !(filterType == FilterType.TEAM && !(value.getUserObject() instanceof UserTeam))) {
                        newValues.add(value);
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            } else {
                final ArrayList<ContactInfo<?>> values;
                synchronized (lock) {
                    values = new ArrayList<ContactInfo<?>>(originalItems);
                }
                final int count = values.size();
                final ArrayList<ContactInfo<?>> newValues = new ArrayList<ContactInfo<?>>();

                for (int i = 0; i < count; i++) {
                    final ContactInfo<?> value = values.get(i);
                    // Applies the same type rule as the empty-prefix branch, and additionally
                    // requires the text to match.
                    if ((filterType == FilterType.PHONE && value.getUserObject() instanceof UserObject
                            ? !(TextUtils.isEmpty(value.getPhoneNum()) && TextUtils.isEmpty(value.getWorkPhoneNum()) && TextUtils.isEmpty(value.getExtPhoneNum()))
                            : !(filterType == FilterType.TEAM && !(value.getUserObject() instanceof UserTeam)))
                            && matchesFilter(value)) {
                        newValues.add(value);
                    }
                }

                // search online
                if (!TextUtils.isEmpty(MyProfileInteractorImpl.getInstance().getOrgId())) {
                    // A one-element array so the anonymous callback can set the flag that the
                    // waiting loop reads.
                    final boolean[] done = new boolean[1];
                    // Only runs when the current profile has an organization id. The query is the
                    // lower-cased prefix.
                    ContactsSearchApi.getInstance().searchOnline(prefix.toString().toLowerCase(),
                            new Interactor.Callback<List<BizGroupMember>>() {
                                @Override
                                public void onCompleted(List<BizGroupMember> list) {
                                    onResponse(list);
                                }

                                public void onResponse(List<BizGroupMember> list) {
                                    if (null != list) {
                                        for (BizGroupMember m : list) {
                                            // Only results with an empty user id are wrapped and
                                            // appended after the local matches.
                                            if (m != null && StringUtils.isEmpty(m.getUserId())) {
                                                newValues.add(ContactInfo.wrap(m));
                                            }
                                        }
                                    }
                                    // Either callback sets the flag and wakes the waiter, so a
                                    // failed search still lets filtering finish.
                                    synchronized (lock) {
                                        done[0] = true;
                                        lock.notifyAll();
                                    }
                                }

                                @Override
                                public void onError(int errCode, String errMsg) {
                                    synchronized (lock) {
                                        done[0] = true;
                                        lock.notifyAll();
                                    }
                                }
                            });
                    // The wait loop rechecks the flag, so a callback that finishes before the wait
                    // begins is not missed. If the thread is interrupted, the stack trace is
                    // printed and the results gathered so far are returned.
                    synchronized (lock) {
                        try {
                            while (!done[0]) {
                                lock.wait();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the visible list with the filter output. A non-empty result is sorted and
            // refreshed, and an empty one invalidates the list.
            items = (List<ContactInfo<?>>) results.values;
            if (results.count > 0) {
                sort();
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

    public enum FilterType {
        NONE,
        PHONE,
        TEAM
    }

    public List<ContactInfo> getSelectedItems() {
        // Collects the checked entries among the visible items only, so entries hidden by the
        // current filter are never returned.
        List<ContactInfo> selectedItems = new ArrayList<>();
        synchronized (lock) {
            for (int i = 0; i < getCount(); i++) {
                ContactInfo contact = getItem(i);
                if (contact != null && contact.isChecked()) {
                    selectedItems.add(contact);
                }
            }
        }
        return selectedItems;
    }
}
