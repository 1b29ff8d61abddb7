/*
 * Base list adapter over meeting roster entries that supplies ordering, lookups and the audio icon
 * for each participant, and leaves view creation to subclasses. sort orders the items with
 * compareByPriority through a shared comparator. The two lookups scan the current items linearly,
 * and getVoipResIdByRoster maps a roster's channel and mute state to one of two icon sets.
 */
package com.belrazo.binder.ui.meet.participant;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.ui.common.EnhancedArrayAdapter;
import com.belrazo.meetsdk.Participant;

import java.util.Comparator;

/**
 * A base participants adapter
 */
public abstract class AbsParticipantAdapter extends EnhancedArrayAdapter<SessionRoster> {

    /**
     * Shared by all adapters; its raw compare casts both arguments to SessionRoster and delegates
     * to compareByPriority.
     */
    private static Comparator<SessionRoster> rosterComparator = new Comparator() {
        public int compareRosters(SessionRoster r1, SessionRoster r2) {
            return compareByPriority(r1, r2);
        }

        public int compare(Object r1, Object r2) {
            return this.compareRosters((SessionRoster) r1, (SessionRoster) r2);
        }
    };

    public boolean mMeetIsLocked;

    public AbsParticipantAdapter(Context context) {
        super(context);
    }

    public void setMeetIsLocked(boolean mMeetIsLocked) {
        this.mMeetIsLocked = mMeetIsLocked;
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int resourceId) {
        return null;
    }

    @Override
    protected void bindView(View view, Context context, int position) {
    }

    public void sort() {
        super.sort(rosterComparator);
    }

    /**
     * Linear scan that returns the first item whose SSRC equals the argument and skips null items;
     * returns null when nothing matches.
     */
    public SessionRoster getRosterBySSRC(long ssrc) {
        int count = super.getCount();

        for(int i = 0; i < count; ++i) {
            SessionRoster roster = super.getItem(i);
            if(roster != null) {
                long rs = roster.getSsrc();
                if(ssrc == rs) {
                    return roster;
                }
            }
        }

        return null;
    }

    /**
     * Same scan, keyed by participant id. The argument must not be null, since equals is called on
     * it; a roster with a null id simply fails to match.
     */
    public SessionRoster getRosterByParticipantId(String emailOrPrtId) {
        int count = super.getCount();

        for(int i = 0; i < count; ++i) {
            SessionRoster roster = super.getItem(i);
            if(roster != null) {
                String prtId = roster.getParticipantId();
                if(emailOrPrtId.equals(prtId)) {
                    return roster;
                }
            }
        }

        return null;
    }

    /**
     * True when getPosition finds the roster, that is, when it returns anything other than -1.
     */
    public boolean exist(SessionRoster roster) {
        return super.getPosition(roster) != -1;
    }

    /**
     * Telephony takes precedence over VoIP: a roster in the phone channel gets the phone icon
     * whatever its VoIP status. In VoIP, Mute and Unmute each get their own icon, and any other
     * status gets the same off icon as a roster in no channel. isGridRoster picks the grid icon
     * set; for example, a muted VoIP roster in the grid gets audio_state_muted.
     */
    protected int getVoipResIdByRoster(SessionRoster roster, boolean isGridRoster) {
        return roster.isInTelephonyChannel()?(isGridRoster? R.drawable.phone_state_on:R.drawable.participant_phone_on):
                (roster.isInVoipChannel()?
                        (roster.getVoipStatus() == Participant.VoipStatus.Mute?
                                (isGridRoster?R.drawable.audio_state_muted:R.drawable.participant_audio_muted):
                                (roster.getVoipStatus() == Participant.VoipStatus.Unmute?
                                        (isGridRoster?R.drawable.audio_state_unmuted:R.drawable.participant_audio_on):
                                        (isGridRoster?R.drawable.audio_state_none:R.drawable.participant_audio_off))):
                        (isGridRoster?R.drawable.audio_state_none:R.drawable.participant_audio_off));
    }

    /**
     * Order: myself first, then host, then presenter, then name by case-sensitive compareTo. Null
     * names sort after all non-null names.
     */
    static int compareByPriority(SessionRoster r1, SessionRoster r2) {
        // Each tier decides only when exactly one side has the flag. For example, a host compared
        // with a presenter, neither being myself, returns -1 at the host check.
        if(r1.isMyself() && !r2.isMyself()) {
            return -1;
        } else if(!r1.isMyself() && r2.isMyself()) {
            return 1;
        } else if(r1.isHost() && !r2.isHost()) {
            return -1;
        } else if(!r1.isHost() && r2.isHost()) {
            return 1;
        } else if(r1.isPresenter() && !r2.isPresenter()) {
            return -1;
        } else if(!r1.isPresenter() && r2.isPresenter()) {
            return 1;
        } else {
            String name1 = r1.getName();
            String name2 = r2.getName();
            // compareTo orders by UTF-16 code, so "Bob" sorts before "alice" because 'B' is 66 and
            // 'a' is 97.
            return name1 != null && name2 != null?name1.compareTo(name2):(name1 != null?-1:(name2 != null?1:0));
        }
    }
}
