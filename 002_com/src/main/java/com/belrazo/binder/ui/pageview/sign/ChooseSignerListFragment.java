/*
 * Lets the user pick a signer for a binder file, either an existing member or a typed email
 * address. onCreate reads the binder id and the optional file from the arguments and sets up the
 * presenter. onViewCreated wires the search box and list, then starts the presenter's load, which
 * later calls showUsers with the candidate list. Each text change filters the adapter through
 * MemberFilter and, when the flag allows it, shows an invite header row echoing the typed text. A
 * chosen member or email is handed to the presenter, and then the UI is closed. The
 * binderMemberPrivileges field is refreshed from the presenter and used both to disable rows and
 * to grey them.
 */
package com.belrazo.binder.ui.pageview.sign;

import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.Space;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.TeamMember;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.vo.BinderMemberPrivileges;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.branding.widget.BrandingTextView;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.ClearableEditText;
import com.belrazo.binder.ui.widget.MXAvatarImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.parceler.Parcels;

public class ChooseSignerListFragment extends MXFragment implements View.OnClickListener, AdapterView.OnItemClickListener, SimpleBarConfigurationFactory, ChooseSignerView {

    /**
     * Its listener drives updateSearch and the visibility of the cancel button.
     */
    private ClearableEditText searchEditText;
    private ListView listView;
    private MemberAdapter memberAdapter;
    private TextView cancelButton;
    /**
     * Tracks whether inviteView is attached as list position 0. onItemClick relies on it to tell
     * the invite row apart from adapter rows.
     */
    private boolean inviteHeaderAdded;
    /**
     * A detached row inflated once and added or removed as a list header as the search text
     * changes.
     */
    private View inviteView;

    private BinderObject binderObject;
    private String binderId;
    private SignatureFile signatureFile;

    private ChooseSignerPresenter presenter;
    /**
     * Copied from the presenter in showUsers and isEnabled, and read by ViewHolder.bind. It stays
     * null until the presenter's privilege fetch finishes, and null means no viewer is restricted.
     */
    private BinderMemberPrivileges binderMemberPrivileges;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set before creation, because getArguments() is used without a null
        // check.
        binderId = this.getArguments().getString("binder_id");
        // The file is optional. Without it signatureFile stays null and the presenter adds no
        // extra signees from a file.
        BinderFileVO binderFileVO = (BinderFileVO) Parcels.unwrap(getArguments().getParcelable("BinderFileVO"));
        if (binderFileVO != null) {
            signatureFile = binderFileVO.toSignatureFile();
        }

        // Only the id is filled in here. The presenter's interactor loads the binder by this id
        // and fills its members.
        binderObject = new BinderObject();
        binderObject.setObjectId(binderId);

        presenter = new ChooseSignerPresenterImpl();
        // initialize must run here, before onViewCreated calls presenter.onViewCreate, because
        // that call uses the interactor created in initialize.
        presenter.initialize(binderObject);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.choose_signer_list, container, false);

        // Inflated with no parent so it can be attached later through addHeaderView. The invite
        // label text is set once here, while the title is rewritten on every search change.
        inviteView = inflater.inflate(R.layout.row_type_email, null);
        BrandingTextView inviteText = (BrandingTextView) inviteView.findViewById(R.id.invite_text);
        inviteText.setText(ApplicationDelegate.getString(R.string.SelectAndInvite));

        return mRootView;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstance) {
        super.onViewCreated(v, savedInstance);
        searchEditText = (ClearableEditText) v.findViewById(R.id.search_query);

        // The same flag decides in updateSearch whether the invite header appears at all.
        if (Flaggr.getInstance().isEnabled(R.bool.enable_add_contact)) {
            searchEditText.setHint(getString(R.string.Search_or_type_email_to_invite));
        } else {
            searchEditText.setHint(getString(R.string.Search));
        }
        searchEditText.setOnEventListener(new ClearableEditText.OnEventListener() {
            @Override
            public void onTextCleared() {

            }

            @Override
            public void onTextChanged(String newText) {
                // Filtering and the header update run on every change. The cancel button is shown
                // only while there is text.
                updateSearch(newText);
                if (TextUtils.isEmpty(newText)) {
                    cancelButton.setVisibility(View.GONE);
                } else {
                    cancelButton.setVisibility(View.VISIBLE);
                }
            }
        });

        cancelButton = (TextView) v.findViewById(R.id.tx_cancel);
        cancelButton.setOnClickListener(this);

        memberAdapter = new MemberAdapter();
        listView = (ListView) v.findViewById(R.id.list);
        listView.setAdapter(memberAdapter);
        listView.setOnItemClickListener(this);
        // The file must reach the presenter before onViewCreate, since loading the list reads it
        // to append the file's signees.
        presenter.setSignatureFile(signatureFile);
        presenter.onViewCreate(this);
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isRootView) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.hideLeftButton();
                actionbar.showRightButtonAsNormal(R.string.Close);
                // The title is upper-cased in the default locale.
                actionbar.setTitle(ChooseSignerListFragment.this.getString(R.string.Select_Signer).toUpperCase());
            }
        };
    }

    /**
     * Null or empty input is ignored and the UI stays open. Otherwise the text is posted as an
     * email invite and the UI closes.
     */
    public void onSelectClick(final CharSequence email) {
        if (!TextUtils.isEmpty(email)) {
            presenter.postEmail(email.toString());
            closeFragment();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // While the header is attached, position 0 is the invite row, and its tv_title holds the
        // typed text. A click there posts the text only when it matches the email pattern. Either
        // way the method returns here, so the header is never looked up as a member.
        if (position == 0 && inviteView != null && inviteHeaderAdded) {
            final TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
            String email = tvTitle.getText().toString().trim();
            if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                tvTitle.setTag(email);
                onSelectClick(tvTitle.getText());
            }
            return;
        }
        // getItemAtPosition offsets for the header, so this reaches the right adapter entry. Team
        // rows cannot be chosen. Their members are listed as separate rows by the presenter and
        // can be picked one by one.
        UserObject userObject = (UserObject) parent.getItemAtPosition(position);
        if (userObject instanceof BinderMember && ((BinderMember) userObject).isTeam()) {
            return;
        }
        if (userObject != null) {
            presenter.postData(userObject);
            closeFragment();
        }
    }

    private void closeFragment() {
        // Used by both successful selection paths and by the Close bar button.
        UIDevice.destroyAdaptiveUI(getActivity());
    }

    private void updateSearch(String newText) {
        if (listView == null) {
            return;
        }
        // Empty text detaches the header and clears the flag, so onItemClick treats position 0 as
        // a member again.
        if (TextUtils.isEmpty(newText)) {
            if (inviteView != null) {
                listView.removeHeaderView(inviteView);
                inviteHeaderAdded = false;
            }
        } else if (inviteView != null && Flaggr.getInstance().isEnabled(R.bool.enable_add_contact)) {
            // The header mirrors the typed text. Its invite label is enabled only for a valid
            // email, and it is tagged with the text so the click handler reads the latest value at
            // click time.
            TextView tvTitle = (TextView) inviteView.findViewById(R.id.tv_title);
            tvTitle.setText(newText);
            TextView tvInvite = (TextView) inviteView.findViewById(R.id.invite_text);
            tvInvite.setEnabled(Patterns.EMAIL_ADDRESS.matcher(newText).matches());
            tvInvite.setTag(newText);
            // The listener is attached only when the header is not yet attached. Because it reads
            // the tag at click time, later text changes need no new listener.
            if (!inviteHeaderAdded) {
                tvInvite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSelectClick((CharSequence) v.getTag());
                    }
                });
            }

            // The flag prevents the same header from being added twice while the user keeps
            // typing.
            if (!inviteHeaderAdded) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    listView.addHeaderView(inviteView);
                } else {
                    // on Android 4.3 or earlier, we can't addHeaderView() after adapter has been set.
                    if (listView.getAdapter() != null) {
                        listView.setAdapter(null);
                    }
                    listView.addHeaderView(inviteView);
                    listView.setAdapter(memberAdapter);
                }
                inviteHeaderAdded = true;
            }
        }

        // Runs for empty text too, where MemberFilter brings back the full member list. Filter
        // does its matching off the main thread and publishes on the main thread.
        if (memberAdapter != null)
            memberAdapter.getFilter().filter(newText.toString());
    }

    @Override
    public void onClick(View view) {
        // Handles the bar buttons and the cancel button. Cancel empties the search and hides the
        // keyboard.
        int id = view.getId();
        if (id == R.id.btn_right_text) {
            closeFragment();
        } else if (id == R.id.btn_left_text) {
            UIDevice.popFragment(getActivity());
        } else if (id == R.id.tx_cancel) {
            searchEditText.setText(null);
            AndroidUtils.hideSoftKeyboard(getActivity(), searchEditText);
        }
    }

    @Override
    public void showUsers(List<UserObject> users) {
        // Privileges are read before the rows are rebuilt, so that binding and isEnabled see
        // current values. clear() also discards any earlier filter result, so the full list shows
        // until the filter runs again.
        binderMemberPrivileges = presenter.getBinderMemberPrivileges();
        memberAdapter.clear();
        memberAdapter.addMembers(users);
        memberAdapter.notifyDataSetChanged();

    }

    /**
     * The only view type; getViewTypeCount returns 1 to match.
     */
    private static int VIEW_TYPE_MEMBER = 0x01;

    private class MemberAdapter extends BaseAdapter implements Filterable {

        /**
         * members is the full source that filtering reads from. filteredMembers is what the list
         * shows, and publishResults replaces it.
         */
        private List<UserObject> members = new ArrayList<>();
        private List<UserObject> filteredMembers = new ArrayList<>();

        public void clear() {
            members.clear();
            filteredMembers = new ArrayList<>();
        }

        /**
         * A null list adds nothing. BinderMember entries are checked for status 10, while every
         * other UserObject type, such as team members and signee actors, is added unconditionally.
         */
        public void addMembers(List<UserObject> newMembers) {
            if (newMembers != null) {
                for (UserObject m : newMembers) {
                    if (m instanceof BinderMember) {
                        // status 10: pending members are skipped
                        if (((BinderMember) m).getStatus() != 10) {
                            members.add(m);
                            filteredMembers.add(m);
                        }
                    } else {
                        members.add(m);
                        filteredMembers.add(m);
                    }
                }
            }
        }

        @Override
        public int getCount() {
            return filteredMembers.size();
        }

        /**
         * position indexes filteredMembers, so it must be below getCount().
         */
        @Override
        public Object getItem(int position) {
            if (filteredMembers == null) {
                return null;
            }

            return filteredMembers.get(position);
        }

        @Override
        public int getItemViewType(int position) {
            return VIEW_TYPE_MEMBER;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled view is reused only if it carries a ViewHolder tag. Any other view is
            // replaced by a fresh inflation.
            if (convertView != null && convertView.getTag() instanceof ViewHolder) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(R.layout.row_signee_select_list, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }

            if (getItemViewType(position) == VIEW_TYPE_MEMBER) {
                UserObject userObject = (UserObject) getItem(position);
                holder.bind(userObject);
            }

            return convertView;
        }

        /**
         * ListView does not deliver clicks to rows its adapter reports as disabled, so this check
         * keeps read-only members from being chosen. A TeamMember is converted to a BinderMember
         * against this binder to learn its role. Other object types are always enabled. A viewer
         * is disabled only when privileges are known and deny signing; with null privileges every
         * row stays enabled.
         */
        @Override
        public boolean isEnabled(int position) {
            UserObject userObject = (UserObject) getItem(position);
            BinderMember binderMember = null;

            if (presenter != null) {
                binderMemberPrivileges = presenter.getBinderMemberPrivileges();
            }

            if (userObject instanceof BinderMember) {
                binderMember = (BinderMember) userObject;
            } else if (userObject instanceof TeamMember) {
                binderMember = BinderUtil.toBinderMember(binderObject, userObject);
            } else {
                return true;
            }
            if (binderMember != null) {
                if (binderMember.isViewer()) {
                    if (binderMemberPrivileges != null && !binderMemberPrivileges.canSignFile()) {
                        return false;
                    }
                }
            }
            return true;
        }

        @Override
        public Filter getFilter() {
            // A new Filter is created on each call. It reads members and, on publish, writes
            // filteredMembers of this adapter.
            return new MemberFilter();
        }

        private class MemberFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults result = new FilterResults();
                List<UserObject> tmpUserObjects;
                // An empty constraint returns the source list itself, not a copy.
                if (TextUtils.isEmpty(constraint)) {
                    tmpUserObjects = members;
                } else {
                    tmpUserObjects = new ArrayList<>();
                    for (UserObject userObject : members) {
                        boolean isMatched = false;
                        // A team or org row has no match test of its own. It is kept when at least
                        // one of its non-null team members matches, so searching for a member also
                        // keeps that member's team header.
                        if (isTeamOrOrg(userObject)) {
                            BinderMember binderMember = (BinderMember) userObject;
                            UserTeam userTeam = binderMember.getTeam();
                            if (userTeam != null) {
                                List<TeamMember> teamMembers = userTeam.getMembers();
                                if (teamMembers != null) {
                                    for (TeamMember t : teamMembers) {
                                        if (t == null) continue;
                                        if (isMatched(t, constraint.toString())) {
                                            isMatched = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        } else if (isMatched(userObject, constraint.toString())) {
                            isMatched = true;
                        }

                        if (isMatched) {
                            tmpUserObjects.add(userObject);
                        }
                    }
                }

                result.values = tmpUserObjects;
                result.count = tmpUserObjects.size();
                return result;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Zero results invalidate the list instead of only refreshing it.
                filteredMembers = (List<UserObject>) results.values;
                if (results.count > 0)
                    notifyDataSetChanged();
                else
                    notifyDataSetInvalidated();
            }
        }
    }

    /**
     * Matching is a substring test, tried in order on the name, then the email, both lower-cased
     * in the English locale, then the phone number unchanged. A null user never matches, and an
     * empty filter matches every non-null user. For example, "Ann" matches the name "Joanne"
     * because "joanne".indexOf("ann") is 2. An empty name returns false before the email is tried,
     * and an empty email returns false before the phone is tried.
     */
    protected boolean isMatched(final UserObject userObject, final String mFilterString) {
        if (userObject == null)
            return false;
        if (TextUtils.isEmpty(mFilterString))
            return true;

        final String name = userObject.getName();
        if (TextUtils.isEmpty(name))
            return false;

        final String prefix = mFilterString.toString().toLowerCase(Locale.ENGLISH);

        int location = name.toLowerCase(Locale.ENGLISH).indexOf(prefix);
        if (location != -1) {
            return true;
        }

        String email = userObject.getEmail();
        if (TextUtils.isEmpty(email))
            return false;
        location = email.toLowerCase(Locale.ENGLISH).indexOf(prefix);
        if (location != -1) {
            return true;
        }
        String phoneNumber = userObject.getPhoneNum();
        if (!TextUtils.isEmpty(phoneNumber)) {
            location = phoneNumber.indexOf(prefix);
            if (location != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only BinderMember rows can be teams or orgs. bind and performFiltering cast to BinderMember
     * after this check.
     */
    private boolean isTeamOrOrg(UserObject userObject) {
        if (userObject instanceof BinderMember) {
            BinderMember binderMember = (BinderMember) userObject;
            return binderMember.isTeam() || binderMember.isOrg();
        }
        return false;
    }

    /**
     * Used by bind to indent these rows with the spacer, since they are individual people
     * belonging to a group.
     */
    private boolean isBizGroupOrTeamMember(UserObject userObject) {
        if (userObject instanceof BizGroupMember || userObject instanceof TeamMember)
            return true;

        return false;
    }

    private class ViewHolder {
        public MXAvatarImageView avatarView;
        public TextView titleView;
        public TextView subtitleView;
        public Space spacerView;
        public TextView statusView;
        /**
         * The layout's own colours are saved at creation so that bind can restore them on recycled
         * rows after greying one out.
         */
        private ColorStateList titleColors;
        private ColorStateList subtitleColors;

        public ViewHolder(View convertView) {
            avatarView = (MXAvatarImageView) convertView.findViewById(R.id.iv_avatar);
            avatarView.setBorder(1, 0xFFDDDDDD);
            titleView = (TextView) convertView.findViewById(R.id.tv_title);
            subtitleView = (TextView) convertView.findViewById(R.id.tv_subtitle);
            spacerView = (Space) convertView.findViewById(R.id.spacer);
            statusView = (TextView) convertView.findViewById(R.id.tv_status);
            titleColors = titleView.getTextColors();
            subtitleColors = subtitleView.getTextColors();
        }

        public void bind(final UserObject userObject) {
            String displayName = userObject.getName();
            // Team and org rows show the team name instead of the member name.
            if (isTeamOrOrg(userObject)) {
                displayName = ((BinderMember) userObject).getTeamName();
            }

            StringBuffer subtitleStr = new StringBuffer(10);
            boolean isTeam = false;
            String path = userObject.getPicture();
            // Group and team members are tested first, so they always get picture or initials
            // avatars and the visible spacer. Other rows hide the spacer.
            if (isBizGroupOrTeamMember(userObject)) {
                avatarView.setAvatarPicture(path, ContactInfo.getInitials(userObject));
                spacerView.setVisibility(View.VISIBLE);
            } else {
                if (isTeamOrOrg(userObject)) {
                    isTeam = true;
                    avatarView.setAvatarPictureResource(R.drawable.mx_team_avatar);
                } else {
                    avatarView.setAvatarPicture(path, ContactInfo.getInitials(userObject));
                }
                spacerView.setVisibility(View.GONE);
            }

            titleView.setText(displayName);

            // A team subtitle is the pluralised member count, taken from the BinderMember's team.
            // Rows that are not teams use their own subtitle.
            if (isTeam) {
                if (userObject instanceof BinderMember) {
                    UserTeam userGroup = ((BinderMember) userObject).getTeam();
                    if (userGroup != null) {
                        subtitleStr.append(ApplicationDelegate.getQuantityString(R.plurals.team_members, userGroup.getMemberCount(), userGroup.getMemberCount()));
                    }
                }
            } else {
                subtitleStr.append(userObject.getSubtitle());
            }
            subtitleView.setText(subtitleStr.toString());

            BinderMember binderMember = null;
            if (userObject instanceof BinderMember) {
                binderMember = (BinderMember) userObject;
            } else if (userObject instanceof TeamMember) {
                binderMember = BinderUtil.toBinderMember(binderObject, userObject);
            }

            // Colours are reset before the viewer check, so a recycled greyed row does not keep
            // its grey colour.
            titleView.setTextColor(titleColors);
            subtitleView.setTextColor(subtitleColors);
            // A viewer always gets the READ_ONLY status, but is greyed only when privileges deny
            // signing, which matches isEnabled. A member with status 10 gets the Pending label.
            // Otherwise the status is hidden.
            if (binderMember != null && binderMember.isViewer()) {
                if (binderMemberPrivileges != null && !binderMemberPrivileges.canSignFile()) {
                    titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.mxCommon5));
                    subtitleView.setTextColor(ContextCompat.getColor(getContext(), R.color.mxCommon5));
                }
                statusView.setVisibility(View.VISIBLE);
                statusView.setText(R.string.READ_ONLY);
            } else if (binderMember != null && binderMember.getStatus() == 10) {
                statusView.setVisibility(View.VISIBLE);
                statusView.setText(R.string.Pending);
            } else {
                statusView.setVisibility(View.GONE);
            }
        }

    }

}
