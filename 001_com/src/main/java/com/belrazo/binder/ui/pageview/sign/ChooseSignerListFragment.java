/*
 * Lists the users who can be picked as a signer for a binder and passes the choice to a
 * ChooseSignerPresenter. onCreate builds a BinderObject from the "binder_id" argument and gives it
 * to the presenter. Once the view exists, the presenter pushes a flat list of users through
 * showUsers, which replaces the adapter's contents. Rows are disabled unless they resolve to a
 * binder member who is not a viewer, and taps on team rows are ignored. A valid pick is posted
 * through the presenter, then the adaptive UI is closed, the same as the right-hand Close button
 * does.
 */
package com.belrazo.binder.ui.pageview.sign;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Space;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.TeamMember;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MXListFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.MXAvatarImageView;

import java.util.ArrayList;
import java.util.List;

public class ChooseSignerListFragment extends MXListFragment implements View.OnClickListener,
        SimpleBarConfigurationFactory, ChooseSignerView {

    private String binderId;
    private SignerAdapter adapter;
    private BinderObject binder;

    private ChooseSignerPresenter presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must carry a "binder_id" string; the BinderObject is a new object with
        // only that id set, and the presenter reads the members from it.
        binderId = getArguments().getString("binder_id");

        binder = new BinderObject();
        binder.setObjectId(binderId);
        presenter = new ChooseSignerPresenterImpl();
        presenter.initialize(binder);
    }

    public void onDestroy() {
        super.onDestroy();
    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.choose_signer_list, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstance) {
        super.onViewCreated(v, savedInstance);
        // The adapter must exist before presenter.onViewCreate, because the presenter loads users
        // at once and calls showUsers, which writes into this adapter.
        adapter = new SignerAdapter();
        getListView().setAdapter(adapter);
        presenter.onViewCreate(this);
    }

    public SimpleBarConfiguration getBarConfiguration(boolean rootFragment) {
        return new SimpleBarConfiguration() {
            public void configure(ActionBarView actionbar) {
                actionbar.hideLeftButton();
                actionbar.showRightButtonAsNormal(R.string.Close);
                actionbar.setTitle(getString(R.string.Select_Signer).toUpperCase());
            }
        };
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // A tap on a team row does nothing; the presenter lists the team's members right after it
        // as separate rows, and they are picked individually.
        UserObject userObject = (UserObject) l.getAdapter().getItem(position);
        if (userObject instanceof BinderMember && ((BinderMember) userObject).isTeam()) {
            return;
        }
        if (userObject != null) {
            // The pick is posted through the presenter first, and only then is the selection
            // screen closed.
            presenter.postData(userObject);
            dismissAdaptiveUi();
        }
    }

    private void dismissAdaptiveUi() {
        UIDevice.destroyAdaptiveUI(getActivity());
    }


    @Override
    public void onClick(View v) {
        // btn_right_text closes the whole adaptive UI, while btn_left_text only pops this
        // fragment.
        int id = v.getId();
        if (id == R.id.btn_right_text) {
            dismissAdaptiveUi();
        } else if (id == R.id.btn_left_text) {
            UIDevice.popFragment(getActivity());
        }
    }

    @Override
    public void showUsers(List<UserObject> users) {
        // Each call replaces the whole list rather than appending, so repeated reloads from the
        // presenter do not duplicate rows.
        adapter.clearMembers();
        adapter.addMembers(users);
        adapter.notifyDataSetChanged();
    }

    /**
     * Holds one row's views; the default title and subtitle colors are captured once so bind can
     * restore them on a recycled row that had been greyed out as read-only.
     */
    private class ViewHolder {
        public MXAvatarImageView avatarView;
        public TextView titleView;
        public TextView subtitleView;
        public Space spacerView;
        public TextView statusView;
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

        public void bind(UserObject userObject) {
            String displayName = userObject.getName();
            // Team and org members are titled by their team name instead of the user's name.
            if (isTeamOrOrg(userObject)) {
                displayName = ((BinderMember)userObject).getTeamName();
            }
            StringBuffer subtitleStr = new StringBuffer(10);
            boolean isTeam = false;
            String path = userObject.getPicture();
            // BizGroupMember and TeamMember rows show their picture with the spacer visible; team
            // or org binder members get the fixed team avatar, and other binder members their own
            // picture, with the spacer gone. A user object of any other type keeps the recycled
            // avatar.
            if (isBizGroupOrTeamMember(userObject)) {
                avatarView.setAvatarPicture(path, ContactInfo.getInitials(userObject));
                spacerView.setVisibility(View.VISIBLE);
            } else {
                if (isTeamOrOrg(userObject)) {
                    isTeam = true;
                    avatarView.setAvatarPictureResource(R.drawable.mx_team_avatar);
                } else if (userObject instanceof BinderMember) {
                    avatarView.setAvatarPicture(path, ContactInfo.getInitials(userObject));
                }
                spacerView.setVisibility(View.GONE);
            }

            titleView.setText(displayName);
            // For a team or org row the subtitle is the plural team_members string for the member
            // count, for example the quantity form for 3 with 3 filled in; if the team is null the
            // subtitle is empty.
            if (isTeam) {
                if (userObject instanceof BinderMember) {
                    UserTeam userGroup = ((BinderMember) userObject).getTeam();
                    if (userGroup != null) {
                        subtitleStr.append(ApplicationDelegate.getQuantityString(
                                R.plurals.team_members, userGroup.getMemberCount(), userGroup.getMemberCount()));
                    }
                }
            } else {
                subtitleStr.append(userObject.getSubtitle());
            }
            subtitleView.setText(subtitleStr.toString());

            // A TeamMember is converted with BinderUtil.toBinderMember against this binder so the
            // same viewer and status checks apply; any other type leaves binderMember null and
            // gets no status label.
            BinderMember binderMember = null;
            if (userObject instanceof BinderMember) {
                binderMember = (BinderMember)userObject;
            } else if (userObject instanceof TeamMember) {
                binderMember = BinderUtil.toBinderMember(binder, userObject);
            }
            // Colors are reset first because the row may be recycled from a read-only row that was
            // greyed out.
            titleView.setTextColor(titleColors);
            subtitleView.setTextColor(subtitleColors);
            // The viewer check wins: a read-only member shows READ_ONLY and greyed text even if
            // its status is 10, while status 10 alone shows Pending with normal colors.
            if (binderMember != null && binderMember.isViewer()) {
                statusView.setVisibility(View.VISIBLE);
                statusView.setText(R.string.READ_ONLY);
                titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.mxCommon5));
                subtitleView.setTextColor(ContextCompat.getColor(getContext(), R.color.mxCommon5));
            } else if (binderMember != null && binderMember.getStatus() == 10) {
                statusView.setVisibility(View.VISIBLE);
                statusView.setText(R.string.Pending);
            } else {
                statusView.setVisibility(View.GONE);
            }
        }
    }

    private boolean isTeamOrOrg(UserObject userObject) {
        if (userObject instanceof BinderMember) {
            BinderMember member = (BinderMember)userObject;
            return member.isTeam() || member.isOrg();
        }
        return false;
    }

    private boolean isBizGroupOrTeamMember(UserObject userObject) {
        return userObject instanceof BizGroupMember || userObject instanceof TeamMember;
    }

    /**
     * The adapter has a single view type, and getView binds only rows whose type equals this
     * value, which every row reports.
     */
    private static int signerViewType = 1;

    private class SignerAdapter extends BaseAdapter {
        private List<UserObject> members = new ArrayList<>();

        public void clearMembers() {
            members.clear();
        }

        public void addMembers(List<UserObject> newMembers) {
            members.addAll(newMembers);
        }

        public int getCount() {
            return members.size();
        }

        public Object getItem(int i) {
            if (members == null) {
                return null;
            } else {
                return members.get(i);
            }
        }

        public int getItemViewType(int position) {
            return ChooseSignerListFragment.signerViewType;
        }

        public int getViewTypeCount() {
            return 1;
        }

        public long getItemId(int i) {
            return 0L;
        }

        public View getView(int i, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A recycled view is reused only if its tag is a ViewHolder; otherwise a new row is
            // inflated and its holder is stored in the tag for later reuse.
            if (convertView != null && convertView.getTag() instanceof ViewHolder) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(R.layout.row_signee_select_list, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }

            if (getItemViewType(i) == ChooseSignerListFragment.signerViewType) {
                UserObject userObject = (UserObject) getItem(i);
                holder.bind(userObject);
            }

            return convertView;
        }

        /**
         * Uses the same conversion as bind, so a row is enabled only when it resolves to a binder
         * member who is not a viewer; ListView delivers no clicks to disabled rows, which keeps
         * BizGroupMember rows and read-only members from being picked.
         */
        @Override
        public boolean isEnabled(int position) {
            UserObject userObject = (UserObject) getItem(position);
            BinderMember binderMember = null;
            if (userObject instanceof BinderMember) {
                binderMember = (BinderMember)userObject;
            } else if (userObject instanceof TeamMember) {
                binderMember = BinderUtil.toBinderMember(binder, userObject);
            }
            return binderMember != null && !binderMember.isViewer();
        }
    }
}
