/*
 * Backs the meeting participant grid with SessionRoster items plus the shared INVITE_BUTTON
 * sentinel, which the constructor adds. The comparator keeps that sentinel last when sort() is
 * called. newView inflates a cell, stores its child views in a ViewHolder as the view tag and
 * fixes its height. bindView reads that tag and fills the cell in one of three ways: the invite
 * cell, a team roster, or an individual participant with invite, audio, presenter and network
 * state. The SSRC and participant-id lookups scan the items while holding a private lock.
 */
package com.belrazo.binder.ui.meet;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.common.AppDefs;
import com.belrazo.binder.ui.common.EnhancedArrayAdapter;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.ImageRecycler;
import com.belrazo.binder.ui.util.MXImageLoader;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.meetsdk.VoipProvider;

import java.util.Comparator;

public class ParticipantsGridAdapter extends EnhancedArrayAdapter<SessionRoster> {

	// Invite button last; then myself, host, presenter first; then by name
	private static Comparator<SessionRoster> comparator = new Comparator<SessionRoster>() {

		@Override
		public int compare(SessionRoster roster0, SessionRoster roster1) {
			// The sentinel is matched by reference, so only INVITE_BUTTON itself counts. When both
			// arguments are the sentinel, the later checks decide the order.
			if (roster0 == INVITE_BUTTON && roster1 != INVITE_BUTTON) {
				return 1;
			} else if (roster0 != INVITE_BUTTON && roster1 == INVITE_BUTTON) {
				return -1;
			} else if (roster0.isMyself() && !roster1.isMyself()) {
				return -1;
			} else if (!roster0.isMyself() && roster1.isMyself()) {
				return 1;
			} else if (roster0.isHost() && !roster1.isHost()) {
				return -1;
			} else if (!roster0.isHost() && roster1.isHost()) {
				return 1;
			} else if (roster0.isPresenter() && !roster1.isPresenter()) {
				return -1;
			} else if (!roster0.isPresenter() && roster1.isPresenter()) {
				return 1;
			} else {
				// Names are compared with String.compareTo, which is case-sensitive; a null name
				// sorts after any non-null name.
				String name0 = roster0.getName();
				String name1 = roster1.getName();
				if (name0 != null && name1 != null)
					return name0.compareTo(name1);
				else
					return name0 != null ? -1 : (name1 != null ? 1 : 0);
			}
		}
	};
	
	public ParticipantsGridAdapter(Context context) {
		super(context);
		// super.add puts the invite cell in place before any participant, so a new grid holds
		// exactly one item.
		super.add(INVITE_BUTTON);
	}
	
	public void sort() {
		// Call this after adding or changing rosters; the adapter does not reorder its items by
		// itself.
		super.sort(comparator);
	}
	
	public boolean exist(SessionRoster sr) {
		// A position of -1 means the roster was not found.
		return (super.getPosition(sr) != -1);
	}
	
	/**
	 * Only the two lookup methods below take this lock.
	 */
	private Object lock = new Object();
	/**
	 * Scans from index 0 and returns the first non-null item whose SSRC equals the argument, or
	 * null when none matches.
	 */
	public SessionRoster getRosterBySSRC(long ssrc) {
		synchronized (lock) {
			int count = super.getCount();
			for (int i = 0; i < count; i++) {
				SessionRoster sr = super.getItem(i);
				if (null != sr) {
					long current = sr.getSsrc();
					if (ssrc == current)
						return sr;
				}
			}		
			return null;
		}
	}
	
	public SessionRoster getRosterByParticipantId(String participantId) {
		synchronized(lock) {
			int count = super.getCount();
			for (int i = 0; i < count; i++) {
				SessionRoster sr = super.getItem(i);
				if (null != sr) {
					String current = sr.getParticipantId();
					// equals is called on the argument, so participantId must not be null. Items
					// whose own id is null never match.
					if (participantId.equals(current))
						return sr;
				}
			}
		}
		return null;
	}
	
	// Placeholder item shown as the "invite attendees" cell
	public static final SessionRoster INVITE_BUTTON = new SessionRoster(null, null, null);
	
	/**
	 * Holds the child views of one inflated cell, so bindView can reach them without looking them
	 * up again.
	 */
	private static class ViewHolder {
		public View bottomBar;
		public ImageView avatar;
		public TextView  username;
		public TextView  subtitle;
		public ImageView audioState;
		public ImageView indicator;
		public View networkIndicator;
		public TextView  responseState;
	}

	@Override
	protected void bindView(View view, Context context, int position) {
		SessionRoster roster = super.getItem(position);		
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		
		// Hides every status view, so the invite cell shows only its label and the invite image.
		if (roster == INVITE_BUTTON) {
			viewHolder.bottomBar.setBackgroundColor(Color.TRANSPARENT);
			viewHolder.username.setText(R.string.Invite_Attendees);
			viewHolder.subtitle.setVisibility(View.GONE);
			viewHolder.audioState.setVisibility(View.GONE);
			viewHolder.indicator.setVisibility(View.GONE);
			MXImageLoader.loadResource(viewHolder.avatar, R.drawable.liveshare_invite_attendee);
			viewHolder.responseState.setVisibility(View.GONE);
			viewHolder.networkIndicator.setVisibility(View.GONE);
			
		} else {			
			viewHolder.bottomBar.setBackgroundColor(ApplicationDelegate.getColor(R.color.translucent_black));
			// A team roster gets an empty name, so TextUtils.isEmpty sends it to the Unknown
			// label.
			String name = (roster.isTeamRoster()? "" : roster.getName());
			if (TextUtils.isEmpty(name)) {
				viewHolder.username.setText(R.string.Unknown);
				
			} else {
				// The combined case must come first, because the single host or myself branches
				// would otherwise take it. A host who is also myself gets a subtitle of "(" + Host
				// + ", " + Me + ")".
				if (roster.isHost() && roster.isMyself()) {
					viewHolder.username.setText(name);
					viewHolder.subtitle.setText(String.format("(%s, %s)", ApplicationDelegate.getString(R.string.Host), ApplicationDelegate.getString(R.string.Me))); 
					viewHolder.subtitle.setVisibility(View.VISIBLE);
					
				} else if (roster.isHost()) {
					viewHolder.username.setText(name);
					viewHolder.subtitle.setText(String.format("(%s)", ApplicationDelegate.getString(R.string.Host)));
					viewHolder.subtitle.setVisibility(View.VISIBLE);
					
				} else if (roster.isMyself()) {
					viewHolder.username.setText(name);
					viewHolder.subtitle.setText(String.format("(%s)", ApplicationDelegate.getString(R.string.Me)));
					viewHolder.subtitle.setVisibility(View.VISIBLE);
					
				} else {
					viewHolder.username.setText(name);
					viewHolder.subtitle.setVisibility(View.GONE);
				}
			}
			
			// A team roster shows only the team avatar. It also hides the subtitle that may have
			// been made visible just above.
			if (roster.isTeamRoster()) {
				MXImageLoader.loadResource(viewHolder.avatar, R.drawable.meet_team_avatar);
				viewHolder.subtitle.setVisibility(View.GONE);
				viewHolder.audioState.setVisibility(View.GONE);
				viewHolder.indicator.setVisibility(View.GONE);
				viewHolder.responseState.setVisibility(View.GONE);
				viewHolder.networkIndicator.setVisibility(View.GONE);
				
			} else {			
				SessionRoster.InviteState state = roster.getInvitedState(); 
				boolean bAudioJoined = false;
				// Invited people who have not joined get the absent avatar and a response text.
				// Audio is INVISIBLE rather than GONE, so it keeps its layout space, and
				// bAudioJoined stays false.
				if ((state == SessionRoster.InviteState.WAIT_FOR_RESPONSE)) {
					MXImageLoader.loadResource(viewHolder.avatar, R.drawable.liveshare_participant_absented);
					viewHolder.audioState.setVisibility(View.INVISIBLE);
					viewHolder.responseState.setVisibility(View.VISIBLE);
					viewHolder.responseState.setText(R.string.Waiting_to_join);
				} else if (state == SessionRoster.InviteState.NO_RESPONSE) {
					MXImageLoader.loadResource(viewHolder.avatar, R.drawable.liveshare_participant_absented);
					viewHolder.audioState.setVisibility(View.INVISIBLE);
					viewHolder.responseState.setVisibility(View.VISIBLE);
					viewHolder.responseState.setText(R.string.No_Response);
				} else { 
					String path = roster.getAvatar4x();
					MXImageLoader.loadRosterAvatar(viewHolder.avatar, path);
					viewHolder.audioState.setVisibility(View.VISIBLE);
					// Telephony is checked before VoIP, so a roster in both channels shows the
					// phone icon.
					if (roster.isInTelephonyChannel()) {
						bAudioJoined = true;
						viewHolder.audioState.setImageResource(R.drawable.phone_state_on);
					} else if (roster.isInVoipChannel()) {
						bAudioJoined = true;
						if (roster.isVoipMuted())
							viewHolder.audioState.setImageResource(R.drawable.audio_state_muted);
						else
							viewHolder.audioState.setImageResource(R.drawable.audio_state_unmuted);
					} else {
						bAudioJoined = false;
						viewHolder.audioState.setImageResource(R.drawable.audio_state_none);
					}
					viewHolder.responseState.setVisibility(View.GONE);
				}
				
				boolean bShowIndicator = roster.isPresenter();
				viewHolder.indicator.setVisibility(bShowIndicator ? View.VISIBLE : View.INVISIBLE);
				// Resource 0 clears the image when the roster is not the presenter.
				viewHolder.indicator.setImageResource(bShowIndicator ? R.drawable.meet_presenter_indicator : 0);
				
				// Network warning only for joined audio with bad quality
				boolean hideNetworkIndicator = false;
				// Quality is looked up per participant id on every bind. For example, a
				// VoIP-joined roster with quality Bad shows the warning. A roster not joined to
				// audio hides it whatever its quality.
				VoipProvider.VoipQuality quality = LiveMeetManager.getInst().getQualityByParticipantId(roster.getParticipantId());
				if (!bAudioJoined || quality != VoipProvider.VoipQuality.Bad)
					hideNetworkIndicator = true;
				
				viewHolder.networkIndicator.setVisibility(hideNetworkIndicator?View.GONE:View.VISIBLE);
			}			
		}
	}

	@Override
	protected View newView(Context context, int position, ViewGroup parent, int viewMode) {
		ViewHolder holder = new ViewHolder();		
		// The view is inflated without a parent, so it gets no layout params here; setItemHeight
		// supplies them below.
		View view = LayoutInflater.from(context).inflate(R.layout.row_participant_grid, null);
		holder.bottomBar = view.findViewById(R.id.bottom_bar);
		
		holder.avatar = (ImageView)view.findViewById(R.id.iv_avatar);
		holder.audioState = (ImageView)view.findViewById(R.id.iv_audio_state);
		holder.username = (TextView)view.findViewById(R.id.tv_username);
		holder.subtitle = (TextView)view.findViewById(R.id.tv_subtitle);
		holder.indicator = (ImageView)view.findViewById(R.id.iv_indicator);
		holder.networkIndicator = view.findViewById(R.id.iv_network_indicator);
		holder.responseState = (TextView)view.findViewById(R.id.tv_response_state);
		view.setTag(holder);
		
		ImageRecycler.addAdapterView(this, view);
		setItemHeight(context, view);
		return view;
	}

	/**
	 * Element 1 of the tablet or phone cell-size array is scaled by screen density and truncated
	 * to int. For example, 120 at density 1.5 gives 180 px. Width always matches the parent.
	 */
	private void setItemHeight(Context context, View convertView) {
		float density = UIDevice.getDensity(context);
		
		int height;
		if( AndroidUtils.isTablet( context ) ) {
			height = (int) (AppDefs.MEET_GRID_VIEW_CELL_SIZE_TABLET[1] * density);
		} else {
			height = (int) (AppDefs.MEET_GRID_VIEW_CELL_SIZE_PHONE[1] * density);
		}
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, height);
		convertView.setLayoutParams(params);
	}
	
	
}
