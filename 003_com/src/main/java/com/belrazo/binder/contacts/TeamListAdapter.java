/*
 * Shows team groups, each wrapped in a ContactItem, as rows with a title, an optional checkbox, a
 * section letter and a horizontal strip of member avatars. newView builds a row and gives its
 * HListView a dedicated TeamMemberAdapter. bindView fills that adapter with the group's members
 * and records the row position in it, so a tap on any avatar can report its team through
 * OnTeamClickListener. Section keys, sorting and filtering work on the group name, using the same
 * sectionKey, first-row header and snapshot-filter approach as the contact list.
 */
package com.belrazo.binder.contacts;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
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
import com.belrazo.binder.adapter.BaseObjectAdapter;
import com.belrazo.binder.adapter.FilterableArrayAdapter;
import com.belrazo.binder.board.BinderGroup;
import com.belrazo.binder.board.MemberItem;
import com.belrazo.binder.board.TeamController;
import com.belrazo.binder.board.TeamGroupManager;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.ui.widget.MXAvatarImageView;

import it.sephiroth.android.library.widget.AbsHListView;
import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class TeamListAdapter extends FilterableArrayAdapter implements SectionIndexer {
    private static final String TAG = TeamListAdapter.class.getSimpleName();

    /**
     * Read on each bind, so a change only shows once the rows are bound again.
     */
    private boolean showCheckBox;

    /**
     * May be null, in which case avatar taps are ignored.
     */
    private OnTeamClickListener teamClickListener;

    public void setTeamClickListener(OnTeamClickListener teamClickListener) {
        this.teamClickListener = teamClickListener;
    }

    public TeamListAdapter(Context context) {
        super(context);
    }

    /**
     * Skips the item when any current item wraps data equal to it, which takes a linear scan.
     * super.add is used because this class's add(Object) delegates here.
     */
    public void addItem(ContactItem<?> item) {
        for (int i = 0; i < getCount(); i++) {
            if (((ContactItem<?>) getItem(i)).getData().equals(item.getData())) {
                Log.d(TAG, "add: has the item");
                return;
            }
        }
        super.add(item);
    }

    /**
     * Returns the first position whose wrapped data equals the group, or -1 when there is none.
     */
    public int indexOfTeam(BinderGroup binderGroup) {
        for (int i = 0; i < getCount(); i++) {
            if (((ContactItem<?>) getItem(i)).getData().equals(binderGroup)) {
                Log.d(TAG, "add: has the item");
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        final TeamViewHolder vh = (TeamViewHolder) view.getTag();
        ContactItem<?> item = (ContactItem<?>) getItem(position);
        String title = ((BinderGroup) item.getData()).getGroupName();
        // Teams owned by the current user get a localized label in parentheses after the name.
        if (((BinderGroup) item.getData()).isCurrentUserOwner()) {
            title += " (" + ApplicationDelegate.getString(R.string.Owned) + ")";
        }
        vh.title.setText(title);

        TeamController controller = new TeamGroupManager(ApplicationDelegate.getClient());
        controller.attachListener(null, (BinderGroup) item.getData());

        vh.avatar.setShapeType(0);
        vh.avatar.setAvatarPictureResource(R.drawable.default_team_avatar);

        // Set on every bind so recycled rows follow the current flag and selection state.
        vh.checkBox.setVisibility(showCheckBox ? View.VISIBLE : View.GONE);
        vh.checkBox.setChecked(item.isSelected());

        bindSectionHeader((BinderGroup) item.getData(), vh, position);

        List<MemberItem> memberList = ((BinderGroup) item.getData()).getMembers();
        TeamMemberAdapter memberAdapter = (TeamMemberAdapter) vh.memberList.getAdapter();
        // Set before the refill so that an avatar tap on this recycled row reports the team it now
        // shows.
        memberAdapter.setTeamPosition(position);
        // Cleared first so that members from the row's previous team do not stay in the strip.
        memberAdapter.clear();
        memberAdapter.addAll(memberList);
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int layout) {
        TeamViewHolder vh = new TeamViewHolder();
        View view = LayoutInflater.from(context).inflate(R.layout.team_list_item, null);
        vh.sectionHeader = (TextView) view.findViewById(R.id.catalog);
        vh.title = (TextView) view.findViewById(R.id.tv_title);
        vh.indicator = (ImageView) view.findViewById(R.id.iv_indicator);
        vh.avatar = (MXAvatarImageView) view.findViewById(R.id.team_avatar);
        vh.avatar.setBorder(1, 0xFFDDDDDD);
        vh.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        vh.memberList = (HListView) view.findViewById(R.id.gv_member_avatars);
        // Each row owns one member adapter, created here and refilled on every bind.
        TeamMemberAdapter memberAdapter = new TeamMemberAdapter(context);
        vh.memberList.setAdapter(memberAdapter);
        vh.memberList.setFocusable(false);
        vh.memberList.setClickable(false);
        // The position comes from the strip's adapter at click time, not from a captured value, so
        // it follows whatever team the row was last bound to.
        vh.memberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (teamClickListener != null) {
                    teamClickListener.onTeamSelected(((TeamMemberAdapter) parent.getAdapter())
                            .getTeamPosition());
                }
            }
        });
        ViewRecycler.registerView(this, view);
        view.setTag(vh);
        return view;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    /**
     * Same character-code scheme as the contact list: for 'D' (68) this returns the first row
     * whose group name keys to D, or -1.
     */
    @Override
    public int getPositionForSection(int sectionIndex) {
        for (int i = 0; i < super.getCount(); i++) {
            String title = ((BinderGroup) ((ContactItem<?>) super.getItem(i)).getData()).getGroupName();
            if (sectionKey(title).toUpperCase().charAt(0) == sectionIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the code of the group name's first key character, for example "Design" gives 'D',
     * 68.
     */
    @Override
    public int getSectionForPosition(int position) {
        ContactItem<?> item = ((ContactItem<?>) super.getItem(position));
        String title = ((BinderGroup) item.getData()).getGroupName();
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

    private void bindSectionHeader(BinderGroup binderGroup, final TeamViewHolder holder,
                                   final int position) {
        // The header shows only where this row is the first with its key, so the items have to be
        // sorted for each letter to appear once.
        if (position == getPositionForSection(getSectionForPosition(position))) {
            holder.sectionHeader.setVisibility(View.VISIBLE);
            holder.sectionHeader.setText(sectionKey(binderGroup.getGroupName()));
        } else {
            holder.sectionHeader.setVisibility(View.GONE);
        }
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new TeamFilter();
        }

        return filter;
    }

    /**
     * Case-insensitive substring test on the group name against the adapter's constraint field. An
     * empty constraint accepts every non-null item, and a group with an empty name is rejected
     * once there is a constraint.
     */
    protected boolean matchesFilter(ContactItem<?> object) {
        if (object == null) {
            return false;
        }
        if (TextUtils.isEmpty(constraint)) {
            return true;
        }

        String keyword = ((BinderGroup) object.getData()).getGroupName();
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

    private Comparator<ContactItem<?>> nameComparator = new Comparator<ContactItem<?>>() {
        // Rank 0 for "@" names, rank 2 for names keyed "#" and rank 1 for the rest, so "Sales", "9
        // Team", "Alpha" sort as "Alpha", "Sales", "9 Team".
        private int rank(ContactItem<?> item) {
            String name = ((BinderGroup) item.getData()).getGroupName();
            String key = sectionKey(name);
            if (name.toLowerCase().equals("@") || key.equals("@")) {
                return 0;
            }
            return key.equals("#") ? 2 : 1;
        }

        private int compareItems(ContactItem<?> item1, ContactItem<?> item2) {
            int rank1 = rank(item1);
            int rank2 = rank(item2);
            if (rank1 != rank2) {
                return rank1 < rank2 ? -1 : 1;
            } else {
                // Within a rank, items order by section key, then by case-insensitive group name.
                int result = sectionKey(((BinderGroup) item1.getData()).getGroupName())
                        .compareTo(sectionKey(((BinderGroup) item2.getData()).getGroupName()));
                if (result != 0) {
                    return result;
                } else {
                    return ((BinderGroup) item1.getData()).getGroupName()
                            .compareToIgnoreCase(((BinderGroup) item2.getData()).getGroupName());
                }
            }
        }

        @Override
        public int compare(ContactItem<?> object1, ContactItem<?> object2) {
            return compareItems(object1, object2);
        }
    };

    private static class TeamViewHolder {
        TextView sectionHeader, title;
        ImageView indicator;
        MXAvatarImageView avatar;
        CheckBox checkBox;

        HListView memberList;
    }

    public interface OnTeamClickListener {
        /**
         * pos is the row position that bindView last stored in the tapped row's member adapter.
         */
        void onTeamSelected(int pos);
    }

    public void setShowCheckBox(boolean showCheckBox) {
        this.showCheckBox = showCheckBox;
    }

    /**
     * Removes only the first item whose wrapped data equals the group.
     */
    public void removeTeam(BinderGroup binderGroup) {
        for (int i = 0; i < getCount(); i++) {
            if (((ContactItem<?>) getItem(i)).getData().equals(binderGroup)) {
                super.remove(getItem(i));
                break;
            }
        }
    }

    private class TeamFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults result = new FilterResults();
            // The full list is captured once, so later runs always filter the complete set.
            if (originalItems == null) {
                synchronized (lock) {
                    originalItems = new ArrayList<Object>(items);
                }
            }

            if (TextUtils.isEmpty(constraint)) {
                ArrayList<Object> list;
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
                    final ContactItem<?> value = (ContactItem<?>) originalValues.get(i);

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

    private class TeamMemberAdapter extends BaseObjectAdapter<MemberItem> {
        /**
         * The adapter row index of the team this strip shows, refreshed by every bindView.
         */
        private int teamPosition;

        public TeamMemberAdapter(Context context) {
            super(context);
        }

        @Override
        protected void bindView2(View view, Context context, int position) {
            MemberItem memberItem = getItem(position);
            // Empty when the member has no picture URI, and the member's initials are passed along
            // with the path.
            String avatarPath = "";
            URI uri = memberItem.getPictureUri();
            if (uri != null) {
                avatarPath = uri.getPath();
            }
            ((MXAvatarImageView) view).setAvatarPicture(avatarPath, ContactItem.initialsOfEntry(memberItem));
        }

        @Override
        protected View newView2(Context context, int position, ViewGroup parent, int layout) {
            MXAvatarImageView avatarIV = new MXAvatarImageView(context);
            // 40dp square avatars, with HListView layout params to match the strip they sit in.
            avatarIV.setLayoutParams(new AbsHListView.LayoutParams(AppUtils.dpToPx(context, 40.0F),
                    AppUtils.dpToPx(context, 40.0F)));
            return avatarIV;
        }

        public void setTeamPosition(int position) {
            this.teamPosition = position;
        }

        public int getTeamPosition() {
            return teamPosition;
        }
    }

    @Override
    public void add(Object object) {
        // Routed through addItem, so adding a group that is already present does nothing.
        addItem((ContactItem<?>) object);
    }

    @Override
    protected boolean matchesFilter(Object object) {
        return matchesFilter((ContactItem<?>) object);
    }
}
