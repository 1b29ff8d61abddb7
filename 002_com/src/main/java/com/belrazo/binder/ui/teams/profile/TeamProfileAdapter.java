/*
 * Turns a list of TeamMember entries into people_list_item rows, each showing a name, a role tag,
 * an avatar, an external indicator, a call button, a subtitle and an alphabetic section header.
 * sort() groups members by a first-letter bucket. Each row then shows its header only if it is the
 * first row in that bucket. Filtering copies the full list into originalItems once and swaps items
 * for the matching subset. While the caller has set the scrolling flag, avatars are bound without
 * picture URLs. Call-button taps pass the row's member to the listener.
 */
package com.belrazo.binder.ui.teams.profile;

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
import com.belrazo.binder.model.entity.TeamMember;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.sdk.MXUIFeatureConfig;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.adapter.FilterableArrayAdapter;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.util.ImageRecycler;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.widget.MXAvatarImageView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class TeamProfileAdapter extends FilterableArrayAdapter<TeamMember> implements
        SectionIndexer {

    public interface OnTeamMemberActionListner {
        void onCallBtnClicked(final TeamMember member);
    }

    /**
     * May be null; the call-button click handler checks it before forwarding.
     */
    private OnTeamMemberActionListner listener;
    /**
     * While true, bindView passes a null picture URL, so avatars show only initials; setScrolling
     * changes it.
     */
    private boolean scrolling = false;

    public TeamProfileAdapter(Context context, OnTeamMemberActionListner listner) {
        super(context);
        listener = listner;
    }

    /**
     * Removes by reference identity, so an equal but distinct instance stays in the list. It stops
     * after the first hit because super.remove shifts the indices the loop walks.
     */
    @Override
    public void remove(TeamMember object) {
        for (int i = 0; i < getCount(); i++) {
            if (object == getItem(i)) {
                super.remove(getItem(i));
                break;
            }
        }
    }

    @Override
    protected void bindView(View view, final Context context, int position) {
        final TeamMember user = getItem(position);
        final ViewHolder holder = (ViewHolder) view.getTag();
        String name = user.getName();
        // Rows for members without a name show their email as the title.
        if (TextUtils.isEmpty(name)) {
            name = user.getEmail();
        }
        // Owner and self gives two labels, exactly one of them gives one label, and neither hides
        // the tag. Every branch sets visibility explicitly because recycled rows keep the previous
        // member's state.
        if (user.isMyself() && user.isOwner()) {
            holder.roleView.setVisibility(View.VISIBLE);
            holder.roleView.setText(String.format("(%s,%s)", ApplicationDelegate.getString(R.string.Team_Owner),
                    ApplicationDelegate.getString(R.string.Me)));
        } else if (user.isOwner() || user.isMyself()) {
            holder.roleView.setVisibility(View.VISIBLE);
            holder.roleView.setText(String.format("(%s)", user.isMyself() ?
                            ApplicationDelegate.getString(R.string.Me) :
                            ApplicationDelegate.getString(R.string.Team_Owner))
            );
        } else {
            holder.roleView.setVisibility(View.GONE);
        }


        holder.titleView.setText(name);
        holder.statusView.setVisibility(View.GONE);
        holder.avatarView.setShapeType(0);

        // Left null while scrolling so the avatar falls back to the initials from UserNameUtil.
        String pictureURL = null;
        if (!scrolling) {
            pictureURL = user.getPicture2x();
        }
        holder.avatarView.setAvatarPicture2x(pictureURL, UserNameUtil.getInitials(user));

        holder.avatarView.showPresence(user.isOnline() && MXUIFeatureConfig.hasOnLineIndicator());

        // The layout may lack this view. It is shown only when the current user is an org member,
        // the enable_external_indicator flag is on, and the member's org id differs from the
        // current user's.
        if (holder.externalIndicator != null) {
            holder.externalIndicator.setVisibility(MyProfileInteractorImpl.getInstance().isOrgMember() && Flaggr.getInstance().isEnabled(R.bool.enable_external_indicator) && !user.getOrgId().equals(MyProfileInteractorImpl.getInstance().getOrgId()) ? View.VISIBLE : View.GONE);
        }

        // The tag carries the member to the single click listener created in newView, so a
        // recycled row always reports its current member. The call button is hidden on the user's
        // own row.
        holder.callButton.setTag(user);
        holder.callButton.setVisibility(user.isMyself() ? View.GONE : View.VISIBLE);

        bindSectionHeader(user, holder, position);

        String orgName = user.getOrgName();
        String jobTitle = user.getJobTitle();

        // Precedence is "org | title", then org alone, then title alone, then email. For example,
        // org "Ops" with title "Lead" gives "Ops | Lead".
        String orgTitle = orgName;
        if (!TextUtils.isEmpty(orgName) && !TextUtils.isEmpty(jobTitle)) {
            orgTitle = String.format("%s | %s", orgName, jobTitle);
        } else if (!TextUtils.isEmpty(orgName)) {
            orgTitle = orgName;
        } else if (!TextUtils.isEmpty(jobTitle)) {
            orgTitle = jobTitle;
        } else {
            orgTitle = user.getEmail();
        }

        // Only an empty email in the last branch leaves this empty, which hides the subtitle.
        if (!TextUtils.isEmpty(orgTitle)) {
            holder.subtitleView.setVisibility(View.VISIBLE);
            holder.subtitleView.setText(orgTitle);
        } else {
            holder.subtitleView.setVisibility(View.GONE);
        }
    }

    @Override
    protected View newView(Context context, int cursor, ViewGroup parent, int position) {
        ViewHolder holder = new ViewHolder();
        View view = LayoutInflater.from(context).inflate(R.layout.people_list_item, null);

        holder.sectionView = (TextView) view.findViewById(R.id.catalog);

        holder.titleView = (TextView) view.findViewById(R.id.tv_title);
        holder.roleView = (TextView) view.findViewById(R.id.tv_title_role);
        holder.subtitleView = (TextView) view.findViewById(R.id.tv_subtitle);
        holder.avatarView = (MXAvatarImageView) view.findViewById(R.id.user_avatar);
        holder.externalIndicator = (ImageView) view.findViewById(R.id.external_indicator);
        holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        holder.statusView = (TextView) view.findViewById(R.id.tv_status);
        holder.statusView.setVisibility(View.GONE);
        holder.callButton = (ImageButton) view.findViewById(R.id.btn_call);
        // Created once per row view; it reads the member back from the tag that bindView sets.
        holder.callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TeamMember teamMember = (TeamMember) v.getTag();
                if (listener != null) {
                    listener.onCallBtnClicked(teamMember);
                }
            }
        });
        ImageRecycler.addAdapterView(this, view);
        // bindView casts this tag back to ViewHolder, so every bound view must come from newView.
        view.setTag(holder);
        return view;
    }

    private static class ViewHolder {
        TextView titleView;
        TextView roleView;
        TextView subtitleView;
        MXAvatarImageView avatarView;
        ImageView externalIndicator;
        CheckBox checkBox;
        ImageButton callButton;
        TextView statusView;
        TextView sectionView;
    }

    /**
     * Sections here are character codes, not array indices, and no label array is supplied.
     */
    @Override
    public Object[] getSections() {
        return null;
    }

    /**
     * Linear scan for the first row whose upper-cased sort letter has the given character code,
     * returning -1 if none matches. For example, section 66 ('B') returns the first member whose
     * name starts with b or B. bindSectionHeader calls this for every bound row.
     */
    @Override
    public int getPositionForSection(int section) {
        TeamMember user = null;
        for (int i = 0; i < super.getCount(); i++) {
            user = super.getItem(i);
            String sortStr = getSortLetter(user.getName());
            char firstChar = sortStr.toUpperCase().charAt(0);
            if (firstChar == section) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The section is the character code of the sort letter. For example, "bob" gives 66 and an
     * empty name gives '#' (35).
     */
    @Override
    public int getSectionForPosition(int position) {
        TeamMember user = super.getItem(position);
        return getSortLetter(user.getName()).charAt(0);
    }

    /**
     * Names exactly "@" come first and the "#" bucket goes last; other members compare by sort
     * letter only. For example, "zoe" against "3x" gives "Z" against "#" and returns -1, so zoe
     * sorts earlier. Two members with the same letter compare as 0.
     */
    private Comparator<TeamMember> sortComparator = new Comparator<TeamMember>() {
        @Override
        public int compare(TeamMember f1, TeamMember f2) {
            if (f1.getName().toLowerCase().equals("@")) {
                return -1;
            }
            String letter2 = getSortLetter(f2.getName());
            String letter1 = getSortLetter(f1.getName());
            if (letter2.equals("#") && !letter1.equals("#")) {
                return -1;
            }
            if (letter1.equals("#") && !letter2.equals("#")) {
                return 1;
            }
            if (letter2.equals("@")) {
                return 1;
            }
            int ret = letter1.compareTo(letter2);

            if (ret != 0) {
                return ret;
            }
            return letter1.compareToIgnoreCase(letter2);
        }
    };

    /**
     * Headers assume members of one bucket are adjacent; without sorting, a letter's header
     * appears only at its first occurrence.
     */
    public void sort() {
        super.sort(sortComparator);
    }

    /**
     * A null or empty name gives "#". A first character in A–Z (after upper-casing) gives that
     * letter. A first character in the CJK range U+4E00–U+9FA5 goes to UserNameUtil. Anything
     * else, such as digits or "É" from "élan", gives "#". substring(0, 1) takes one UTF-16 unit,
     * so a name starting with a surrogate pair also lands in "#".
     */
    private String getSortLetter(String name) {

        if (TextUtils.isEmpty(name)) {
            return "#";
        }
        String sortString = name.substring(0, 1).toUpperCase();
        if (sortString.matches("[A-Z]")) {
            return sortString.toUpperCase();
        } else if (sortString.matches("[\u4E00-\u9FA5]+")) {
            return UserNameUtil.getChineseSortLetters(sortString);
        } else {
            return "#";
        }
    }

    private void bindSectionHeader(TeamMember user, ViewHolder holder,
                                   int position) {
        // Set section header if needed
        int section = getSectionForPosition(position);
        // The header shows only on the first row of its bucket. For example, sorted [Amy, Ann,
        // Bob] shows "A" on row 0 and "B" on row 2.
        if (position == getPositionForSection(section)) {
            holder.sectionView.setVisibility(View.VISIBLE);
            holder.sectionView.setText(getSortLetter(user.getName()));
        } else {
            holder.sectionView.setVisibility(View.GONE);
        }
    }

    @Override
    public Filter getFilter() {
        // Created lazily on first request and reused for every later call.
        if (filter == null) {
            filter = new TeamMemberFilter();
        }
        return filter;
    }


    @Override
    protected boolean matchesFilter(TeamMember item) {
        if (item == null)
            return false;
        if (TextUtils.isEmpty(constraint))
            return true; // All items are matched by empty string

        String name = item.getName();
        if (TextUtils.isEmpty(name))
            return false;
        // The match is a case-insensitive substring test using English locale rules, not a prefix
        // test. For example, "AN" matches "Joanna", and a member with an empty name never matches
        // a non-empty constraint.
        String prefix = constraint.toString().toLowerCase(Locale.ENGLISH);
        int index = name.toLowerCase(Locale.ENGLISH).indexOf(prefix);
        if (index != -1)
            return true;
        return false;
    }

    private class TeamMemberFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();
            // The snapshot is taken on the first filter pass, so every later pass filters the full
            // list rather than the last result. Filter.performFiltering runs on a worker thread,
            // hence copying under lock.
            if (originalItems == null) {
                synchronized (lock) {
                    originalItems = new ArrayList<TeamMember>(items);
                }
            }

            // An empty prefix restores a fresh copy of the full snapshot.
            if (TextUtils.isEmpty(prefix)) {
                ArrayList<TeamMember> list;
                synchronized (lock) {
                    list = new ArrayList<TeamMember>(originalItems);
                }

                results.values = list;
                results.count = list.size();
            } else {
                String lower = prefix.toString().toLowerCase();
                ArrayList<TeamMember> values;
                synchronized (lock) {
                    values = new ArrayList<TeamMember>(originalItems);
                }

                final int count = values.size();
                final ArrayList<TeamMember> newValues = new ArrayList<TeamMember>();

                for (int i = 0; i < count; i++) {
                    final TeamMember value = values.get(i);
                    // matchesFilter compares against constraint, not against the prefix passed
                    // here.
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
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread. A non-empty result refreshes the rows, while an empty one
            // invalidates the data set.
            items = (List<TeamMember>) results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

    /**
     * Affects only rows bound afterwards; rows already shown keep their avatar until they are
     * rebound.
     */
    public void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
    }

    public boolean isScrolling() {
        return scrolling;
    }
}
