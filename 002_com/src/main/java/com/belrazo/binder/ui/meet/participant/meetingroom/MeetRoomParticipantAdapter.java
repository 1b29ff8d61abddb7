/*
 * Shows a meeting's participants in a RecyclerView as three titled sections (waiting, joined and
 * invited), built on a grouped adapter library. The flat list in sessionRosters is the source of
 * the data. Each of add, addAll, remove, removeAll and update changes that list under mLock, calls
 * groupingSessionRoster to sort it with compareRosters and rebuild groups, and then calls
 * changeDataSet. The section index sets the child view type, and onBindChildViewHolder styles each
 * row by that type: invite status for invited rows, approve and deny buttons that report to
 * WaitingUserUpdateListener, or host and presenter labels with audio and network indicators.
 */
package com.belrazo.binder.ui.meet.participant.meetingroom;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.widget.MXRosterAvatarView;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.VoipProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import com.donkingliang.groupedadapter.adapter.GroupedRecyclerViewAdapter;
import com.donkingliang.groupedadapter.holder.BaseViewHolder;
import com.belrazo.binder.ui.meet.participant.ParticipantGroupEntity;
import org.apache.commons.lang3.StringUtils;

public class MeetRoomParticipantAdapter extends GroupedRecyclerViewAdapter {

    /**
     * Marker returned by getVoipResIdByRoster when no audio icon applies, so the row hides its
     * indicator instead of loading a resource.
     */
    public static final int INVALID_RESOURCE = -1;
    /**
     * Guards every change to sessionRosters. Java monitors are reentrant, so sort can lock it
     * again while add or remove already holds it.
     */
    protected final Object                            mLock               = new Object();
    /**
     * Once groupingSessionRoster has run on a non-empty list, this holds exactly three sections in
     * the order waiting, joined, invited. The section index drives getChildViewType, so that order
     * must not change.
     */
    private List<ParticipantGroupEntity> groups = new ArrayList<>();
    /**
     * Flat, sorted list of every roster the adapter knows about. groups is rebuilt from it after
     * every change.
     */
    private List<SessionRoster> sessionRosters = new ArrayList<>();
    private WaitingUserUpdateListener waitingUserUpdateListener;


    public MeetRoomParticipantAdapter(Context context) {
        super(context);
    }

    @Override
    public int getGroupCount() {
        return groups == null ? 0 : groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A section whose children list is null counts as empty.
        List<SessionRoster> children = groups.get(groupPosition).getChildren();
        return children == null ? 0 : children.size();
    }

    @Override
    public boolean hasHeader(int groupPosition) {
        // Only sections with at least one row get a header, so an empty section shows no title at
        // all.
        if(groups.get(groupPosition).getChildren().size() <= 0)
            return false;
        else
            return true;
    }

    @Override
    public boolean hasFooter(int groupPosition) {
        return false;
    }

    @Override
    public int getHeaderLayout(int viewType) {
        return R.layout.layout_participant_type;
    }

    @Override
    public int getFooterLayout(int viewType) {
        return 0;
    }

    @Override
    public int getChildLayout(int viewType) {
        // View types 1 (waiting) and 3 (invited) share the waiting row layout. Type 2 (joined)
        // uses the full participant row. Any other type yields 0.
        if(viewType == 2) {
            return R.layout.item_meet_participant_list;
        } else if(viewType == 1) {
            return R.layout.item_meet_participant_list_waiting;
        } else if(viewType == 3) {
            return R.layout.item_meet_participant_list_waiting;
        }

        return 0;
    }



    @Override
    public int getChildViewType(int groupPosition, int childPosition) {
        // The type comes only from the section index: 0 waiting gives 1, 1 joined gives 2, 2
        // invited gives 3. Indexes past 2 fall back to the library default.
        if(groupPosition == 0) {
            return 1;
        } else if(groupPosition == 1) {
            return 2;
        } else if(groupPosition == 2) {
            return 3;
        }

        return super.getChildViewType(groupPosition, childPosition);
    }


    @Override
    public void onBindHeaderViewHolder(BaseViewHolder holder, int groupPosition) {
        ParticipantGroupEntity groupEntity = groups.get(groupPosition);

        TextView lblHeader = (TextView) holder.get(R.id.tv_header);

        // The title is set only when the header layout contains tv_header.
        if (lblHeader != null) {
            holder.setText(R.id.tv_header, groupEntity.getTitle());
        }
    }

    @Override
    public void onBindFooterViewHolder(BaseViewHolder holder, int groupPosition) {

    }

    @Override
    public void onBindChildViewHolder(BaseViewHolder holder, int groupPosition, int childPosition) {
        SessionRoster sessionRoster = groups.get(groupPosition).getChildren().get(childPosition);

        // The type is computed again here so the row styling matches the layout chosen in
        // getChildLayout.
        int viewType = getChildViewType(groupPosition, childPosition);


        if (sessionRoster != null) {


            MXRosterAvatarView avatarView = (MXRosterAvatarView) holder.get(R.id.iv_avatar);
            // A row whose layout has no avatar view is left unbound.
            if (avatarView == null) {
                return;
            }

            TextView title = (TextView) holder.get(R.id.tv_title);
            TextView subtitle = (TextView) holder.get(R.id.tv_subtitle);

            // Team rosters show a fixed team avatar and hide the subtitle. Individual rosters show
            // their picture with initials as a fallback.
            if (sessionRoster.isTeamRoster()) {
                String name = sessionRoster.getName();
                title.setText(TextUtils.isEmpty(name) ? ApplicationDelegate.getString(R.string.Unknown) : name);
                avatarView.setAvatarPictureResource(R.drawable.mx_team_avatar);
                subtitle.setVisibility(View.GONE);
            } else {
                avatarView.setAvatarPicture(sessionRoster.getAvatar2x(), ContactInfo.getInitials(sessionRoster));
                String name = sessionRoster.getName();
                if (TextUtils.isEmpty(name)) {
                    title.setText(R.string.Unknown);
                } else if (sessionRoster.isMyself()) {
                    // The current user's name gets the Me string appended in parentheses with no
                    // space, for example name plus "(label)".
                    title.setText(name + String.format("(%s)", ApplicationDelegate.getString(R.string.Me)));
                } else {
                    title.setText(name);
                }
            }

            // Invited rows are drawn at half opacity. The subtitle text follows the invite state,
            // and invited users cannot be approved or denied, so both buttons are hidden.
            if(viewType == 3) {
                avatarView.setAlpha(0.5f);
                title.setAlpha(0.5f);
                subtitle.setAlpha(0.5f);

                if(sessionRoster.getInvitedState() == SessionRoster.InviteState.WAIT_FOR_RESPONSE) {
                    subtitle.setText(ApplicationDelegate.getString(R.string.Calling_));
                } else if (sessionRoster.getInvitedState() == SessionRoster.InviteState.NO_RESPONSE) {
                    subtitle.setText(ApplicationDelegate.getString(R.string.No_Response));
                } else if (sessionRoster.getInvitedState() == SessionRoster.InviteState.LEFT) {
                    subtitle.setText(ApplicationDelegate.getString(R.string.Left));
                }

                holder.get(R.id.iv_participant_deny).setVisibility(View.GONE);
                holder.get(R.id.iv_participant_participant_approve).setVisibility(View.GONE);


            } else if(viewType == 1) {
                // Waiting rows are fully opaque, in case the recycled view was last used for an
                // invited row.
                avatarView.setAlpha(1.0f);
                title.setAlpha(1.0f);
                subtitle.setAlpha(1.0f);
                subtitle.setText(ApplicationDelegate.getString(R.string.Waiting_to_join));

                holder.get(R.id.iv_participant_deny).setVisibility(View.VISIBLE);
                // The click handler captures the roster bound in this call, and each rebind
                // replaces it. The adapter does not change its own list here, and clicks do
                // nothing while no listener is set.
                holder.get(R.id.iv_participant_deny).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(waitingUserUpdateListener != null)
                            waitingUserUpdateListener.onDenied(sessionRoster);
                    }
                });

                holder.get(R.id.iv_participant_participant_approve).setVisibility(View.VISIBLE);
                holder.get(R.id.iv_participant_participant_approve).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(waitingUserUpdateListener != null)
                            waitingUserUpdateListener.onApproved(sessionRoster);
                    }
                });
            } else {

                // Joined rows: the subtitle lists Host and/or Presenter, joined by a comma when
                // both apply, and is hidden when neither applies.
                title.setTextColor(ApplicationDelegate.getColor(R.color.mxCommon9));
                subtitle.setTextColor(ApplicationDelegate.getColor(R.color.mxCommon4));

                if (sessionRoster.isHost()) {
                    subtitle.setVisibility(View.VISIBLE);
                    if (!sessionRoster.isPresenter()) {
                        subtitle.setText(String.format("%s", ApplicationDelegate.getString(R.string.Host)));
                    } else {
                        subtitle.setText(String.format("%s, %s", ApplicationDelegate.getString(R.string.Host), ApplicationDelegate.getString(R.string.Presenter)));
                    }
                } else if (sessionRoster.isPresenter()) {
                    subtitle.setVisibility(View.VISIBLE);
                    subtitle.setText(String.format("%s", ApplicationDelegate.getString(R.string.Presenter)));
                } else {
                    subtitle.setVisibility(View.GONE);
                }


                holder.get(R.id.iv_indicator).setVisibility(View.VISIBLE);
                // A participant counts as joined to audio through either the phone channel or the
                // VoIP channel.
                boolean bAudioJoined = sessionRoster.isInTelephonyChannel() || sessionRoster.isInVoipChannel();

                int resId = getVoipResIdByRoster(sessionRoster, false);
                if (resId == INVALID_RESOURCE) {
                    ((ImageView) holder.get(R.id.iv_indicator)).setVisibility(View.INVISIBLE);
                } else {
                    ((ImageView) holder.get(R.id.iv_indicator)).setVisibility(View.VISIBLE);
                    ((ImageView) holder.get(R.id.iv_indicator)).setImageResource(resId);
                }

                // The poor-network icon shows only when the participant is on audio and
                // LiveMeetManager reports Bad quality for that participant id.
                boolean bCallQualityBad = bAudioJoined && (LiveMeetManager.getInst().getQualityByParticipantId(sessionRoster.getParticipantId()) == VoipProvider.VoipQuality.Bad);

                holder.get(R.id.iv_network_indicator).setVisibility(bCallQualityBad ? View.VISIBLE : View.GONE);
            }
        }
    }

    public List<ParticipantGroupEntity> getGroups() {
        return groups;
    }

    public void setGroups(List<ParticipantGroupEntity> groups) {
        // This replaces the list reference but does not regroup or refresh the view. The next
        // groupingSessionRoster call clears and refills whatever list was set here.
        this.groups = groups;
    }

    /**
     * Rebuilds the three sections from sessionRosterList. The field keeps the same list reference,
     * so the in-place sort also reorders the caller's list. A null or empty list leaves groups
     * empty, with no sections at all.
     */
    public void groupingSessionRoster(List<SessionRoster> sessionRosterList) {
        sessionRosters = sessionRosterList;
        sort(rosterComparator);

        groups.clear();

        List<SessionRoster> joinedRosters = new ArrayList<>();
        List<SessionRoster> waitingRosters = new ArrayList<>();
        List<SessionRoster> invitedRosters = new ArrayList<>();

        // Because the list is sorted before it is split, each section keeps compareRosters order.
        // A pending waiting status takes precedence over any invite state.
        if(sessionRosters != null && sessionRosters.size() > 0) {
            for (SessionRoster sessionRoster : sessionRosters) {
                if(sessionRoster.getWaitingStatus() == Constants.WaitingStatus.pending) {
                    waitingRosters.add(sessionRoster);
                } else if(sessionRoster.getInvitedState() == SessionRoster.InviteState.WAIT_FOR_RESPONSE
                    || sessionRoster.getInvitedState() == SessionRoster.InviteState.NO_RESPONSE
                        || sessionRoster.getInvitedState() == SessionRoster.InviteState.LEFT) {
                    invitedRosters.add(sessionRoster);
                } else if(sessionRoster.getInvitedState() == SessionRoster.InviteState.JOINED && sessionRoster.getWaitingStatus() == Constants.WaitingStatus.none) {
                    joinedRosters.add(sessionRoster);
                }
            }

            groups.add(new ParticipantGroupEntity(ApplicationDelegate.getString(R.string.Waiting), waitingRosters));
            groups.add(new ParticipantGroupEntity(ApplicationDelegate.getString(R.string.Joined), joinedRosters));
            groups.add(new ParticipantGroupEntity(ApplicationDelegate.getString(R.string.Invited), invitedRosters));
        }
    }

    public void add(SessionRoster sessionRoster) {
        synchronized (mLock) {
            // Callers that change sessionRosters outside these methods must call update to rebuild
            // the sections.
            sessionRosters.add(sessionRoster);
            groupingSessionRoster(sessionRosters);

            changeDataSet();
        }
    }

    public void addAll(List<SessionRoster> sessionRosterList) {
        synchronized (mLock) {
            this.sessionRosters.addAll(sessionRosterList);
            groupingSessionRoster(sessionRosters);

            changeDataSet();
        }
    }

    public void update() {
        synchronized (mLock) {
            groupingSessionRoster(sessionRosters);

            changeDataSet();
        }
    }

    public void remove(SessionRoster sessionRoster) {
        synchronized (mLock) {
            Iterator<SessionRoster> iterator = this.sessionRosters.iterator();

            while (iterator.hasNext()) {
                SessionRoster roster = iterator.next();

                // Removes every roster whose participant id matches, so duplicates go together.
                // This compares getParticipantId, while removeAll compares getId.
                if (roster.getParticipantId().equals(sessionRoster.getParticipantId())) {
                    iterator.remove();
                }
            }

            groupingSessionRoster(sessionRosters);

            changeDataSet();
        }
    }

    public void removeAll(List<SessionRoster> sessionRosterList) {
        synchronized (mLock) {
            // Each entry in the argument removes all rosters with an equal getId. Entries with no
            // match are ignored.
            for (SessionRoster sessionRoster : sessionRosterList) {
                Iterator<SessionRoster> iterator = this.sessionRosters.iterator();

                while (iterator.hasNext()) {
                    SessionRoster roster = iterator.next();

                    if (roster.getId().equals(sessionRoster.getId())) {
                        iterator.remove();
                    }
                }
            }

            groupingSessionRoster(sessionRosters);

            changeDataSet();
        }
    }

    public void sort(Comparator comparator) {
        synchronized (mLock) {
            // Collections.sort is stable, so rosters that compare equal keep their previous
            // relative order.
            if (sessionRosters != null)
                Collections.sort(sessionRosters, comparator);
        }
    }

    /**
     * Shared stateless comparator that delegates to compareRosters.
     */
    private static Comparator<SessionRoster> rosterComparator = new Comparator<SessionRoster>() {
        public int compareByPriority(SessionRoster roster0, SessionRoster roster1) {
            return compareRosters(roster0, roster1);
        }

        @Override
        public int compare(SessionRoster roster0, SessionRoster roster1) {
            return compareByPriority(roster0, roster1);
        }
    };

    // Orders myself first, then hosts, then presenters, then by name.
    static int compareRosters(SessionRoster r0, SessionRoster r1) {
        // Each rule applies only when the two rosters differ on that flag. For example, a host
        // presenter still sorts before a non-host presenter, because the host check comes before
        // the presenter check.
        if (r0.isMyself() && !r1.isMyself()) {
            return -1;
        } else if (!r0.isMyself() && r1.isMyself()) {
            return 1;
        } else if (r0.isHost() && !r1.isHost()) {
            return -1;
        } else if (!r0.isHost() && r1.isHost()) {
            return 1;
        } else if (r0.isPresenter() && !r1.isPresenter()) {
            return -1;
        } else if (!r0.isPresenter() && r1.isPresenter()) {
            return 1;
        } else {
            String name0 = r0.getName();
            String name1 = r1.getName();
            // Rosters without a name sort after named ones. Two unnamed rosters compare equal, so
            // their relative order is kept by the stable Collections.sort.
            return StringUtils.compare(name0, name1, false);
        }
    }

    /**
     * Linear scan that returns the first roster whose SSRC equals ssrc, or null when none matches.
     * Null entries are skipped. Unlike the mutators, this does not take mLock.
     */
    public SessionRoster getRosterBySSRC(long ssrc) {
        int count = this.sessionRosters.size();
        SessionRoster matchedRoster = null;

        for (int i = 0; i < count; ++i) {
            SessionRoster roster = this.sessionRosters.get(i);
            if (roster != null) {
                long rosterSsrc = roster.getSsrc();
                if (ssrc == rosterSsrc) {
                    matchedRoster = roster;
                    break;
                }
            }
        }

        return matchedRoster;
    }

    protected int getVoipResIdByRoster(SessionRoster roster, boolean isGrid) {
        // Phone audio is checked before VoIP audio. isGrid picks the grid icon set over the list
        // icon set, and this adapter always passes false.
        if (roster.isInTelephonyChannel()) {
            return isGrid ? R.drawable.phone_state_on : R.drawable.participant_phone_on;
        } else if (roster.isInVoipChannel()) {
            if (roster.getVoipStatus() == Participant.VoipStatus.Mute) {
                return isGrid ? R.drawable.audio_state_muted : R.drawable.participant_audio_muted;
            }

            if (roster.getVoipStatus() == Participant.VoipStatus.Unmute) {
                return isGrid ? R.drawable.audio_state_unmuted : R.drawable.participant_audio_on;
            }
        }

        // Reached when the roster is on no audio channel, or is on VoIP with a status that is
        // neither Mute nor Unmute.
        return INVALID_RESOURCE;
    }

    public SessionRoster getSessionRosterByPosition(int position) {
        // Maps a flat adapter position to a roster. Headers and footers return null.
        int type = judgeType(position);
        // 2 is the child item type
        if(type == 2) {
            int groupPosition = getGroupPositionForPosition(position);
            // The child index is relative to its section, so the roster is looked up in that
            // section's own list.
            int childePosition = getChildPositionForPosition(groupPosition, position);

            return groups.get(groupPosition).getChildren().get(childePosition);
        } else {
            return null;
        }
    }

    public void setWaitingUserUpdateListener(WaitingUserUpdateListener waitingUserUpdateListener) {
        this.waitingUserUpdateListener = waitingUserUpdateListener;
    }

    /**
     * Receives taps on the approve and deny buttons of waiting rows, with the roster bound to that
     * row.
     */
    public interface WaitingUserUpdateListener {
        void onApproved(SessionRoster roster);
        void onDenied(SessionRoster roster);
    }
}
