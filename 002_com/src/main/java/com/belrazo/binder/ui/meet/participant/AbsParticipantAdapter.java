/*
 * Base list adapter over SessionRoster entries for meeting participant views. It maps a roster's
 * audio state to a status icon, sorts rosters with a fixed priority order, and finds rosters by
 * SSRC or participant id with linear scans. newView returns null and bindView is empty here, so
 * subclasses supply the views. mMeetIsLocked is a plain flag held for them.
 */
package com.belrazo.binder.ui.meet.participant;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.ui.common.EnhancedArrayAdapter;
import com.belrazo.common.framework.R;
import com.belrazo.meetsdk.Participant;

import java.util.Comparator;

import org.apache.commons.lang3.StringUtils;

public abstract class AbsParticipantAdapter extends EnhancedArrayAdapter<SessionRoster> {
	
	public static final int INVALID_RESOURCE = -1;
	public boolean mMeetIsLocked;
	
	public AbsParticipantAdapter(Context context) {
        super(context);
    }

	/**
	 * VoIP state takes precedence over telephony. For example, a roster in the VoIP channel with a
	 * status other than Mute or Unmute yields INVALID_RESOURCE even if it is also on telephony.
	 * The waiting argument is not read.
	 */
	protected int getAudioStateResIdByRoster(SessionRoster roster, boolean waiting) {
		int ret = INVALID_RESOURCE;
		if (roster.isInVoipChannel()) {
			if (roster.getVoipStatus() == Participant.VoipStatus.Mute) {
				ret = R.drawable.audio_state_muted;
			} else if (roster.getVoipStatus() == Participant.VoipStatus.Unmute) {
				ret = R.drawable.audio_state_unmuted;
			}
		} else {
			if (roster.isInTelephonyChannel()) {
				if (roster.isTelephonyMuted()) {
					ret = R.drawable.phone_state_muted;
				} else {
					ret = R.drawable.phone_state_unmuted;
				}
			}
		}
		return ret;
	}

    /**
     * A single shared instance, so every sort call reuses the same comparator.
     */
    private static Comparator<SessionRoster> rosterComparator =
            new Comparator<SessionRoster>() {
				@Override
		        public int compare(SessionRoster a, SessionRoster b) {
					return compareRosters(a,b);
		        }
            };
    /**
     * Order is myself first, then hosts, then presenters, then names ascending by case-sensitive
     * String.compareTo. Null names sort after all non-null names.
     */
    static int compareRosters(SessionRoster a, SessionRoster b){

    	// Each tier decides only when exactly one side has the flag. Ties fall through, so two
    	// hosts who are neither myself nor presenters end up ordered by name.
    	if(a.isMyself() && !b.isMyself()){
    		return -1;
    	}else if (!a.isMyself() && b.isMyself()){
    		return 1;
    	}

    	if (a.isHost() && !b.isHost()){
        	return -1;
        }else if (!a.isHost() && b.isHost()){
        	return 1;
        }
        
        if(a.isPresenter() && !b.isPresenter()){
    		return -1;
    	}else if (!a.isPresenter() && b.isPresenter()){
    		return 1;
    	}

    	
        return StringUtils.compare(a.getName(), b.getName(), false);
    }

	public  void sort(){
    	sort(rosterComparator);
    }

	@Override
	protected View newView(Context context, int position, ViewGroup parent, int type) {
		return null;
	}

	@Override
	protected void bindView(View view, Context context, int position) {

	}


    /**
     * Returns the first match in adapter order, or null when none matches. Each call scans every
     * item.
     */
    public SessionRoster getRosterBySSRC(long ssrc){
    	int count, i;
    	for(i=0,count=super.getCount(); i<count; i++){
    		SessionRoster rs=super.getItem(i);
    		if(rs != null && ssrc == rs.getSsrc())
    			return rs;
    	}
    	return null;
    }

    public SessionRoster getRosterByParticipantId(String pid){
    	int count, i;
    	for(i=0,count=super.getCount(); i<count; i++){
    		SessionRoster rs=super.getItem(i);
    		// pid must be non-null, since equals is called on it. Null items are skipped.
    		if(rs != null && pid.equals(rs.getParticipantId()))
    			return rs;
    	}
    	return null;
    }
    
    public boolean exist(SessionRoster roster){
    	// Returns true only when getPosition finds the roster, because getPosition returns -1 when
    	// it is absent.
    	return getPosition(roster) != -1;
    }

	public boolean isMeetIsLocked() {
		return mMeetIsLocked;
	}

	public void setMeetIsLocked(boolean mMeetIsLocked) {
		this.mMeetIsLocked = mMeetIsLocked;
	}
}
