/*
 * Shows meeting participants as square grid cells, plus an optional "invite attendees" cell that
 * is represented by a single shared sentinel roster. The constructor may add the sentinel, and
 * sort() keeps it after all real participants. getItemViewType maps the sentinel to type 0 and
 * every other roster to type 1. newView inflates the matching layout, caches its children in a
 * holder stored as the view tag, and sizes the cell. bindView then fills that holder from the
 * roster's name, roles, invite state, avatar and voice quality.
 */
package com.belrazo.binder.ui.meet.participant;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.sdk.MXUIFeatureConfig;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.ImageRecycler;
import com.belrazo.binder.ui.util.MXImageLoader;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.meetsdk.VoipProvider;

import java.util.Comparator;

public class ParticipantsGridAdapter extends
		AbsParticipantAdapter {

	/**
	 * Cached child views of one cell. For invite cells newView sets only avatar and subtitle and
	 * leaves the rest null, so the type-0 branch of bindView must touch only those two.
	 */
	private static class ParticipantViewHolder {
		public ImageView avatar;
		public ImageView indicator;
		public TextView username;
		public ImageView audioState;
		public TextView subtitle;
		public View bottomBar;
		public TextView responseState;
		public View avatarBg;
		public View networkIndicator;
		
	}
	
	// Keeps the invite button after all participants
	private static Comparator<SessionRoster> rosterComparator = new Comparator<SessionRoster>() {

		@Override
		public int compare(SessionRoster lhs, SessionRoster rhs) {
			// Forces the invite sentinel to sort after every real roster. Two sentinel arguments
			// fall through to compareByPriority, so the order stays consistent.
			if(lhs == INVITE_BUTTON){
				if(rhs == INVITE_BUTTON)
					return compareByPriority(lhs, rhs);
				else
					return 1;
			}else {
				if(rhs == INVITE_BUTTON)
					return -1;
				else {
					return compareByPriority(lhs, rhs);
				}
			}	
		}
	}; 
	
	/**
	 * Recognised everywhere by reference (==), never by its contents, so its null constructor data
	 * never reaches the roster branch of bindView.
	 */
	public static final SessionRoster INVITE_BUTTON = new SessionRoster(null, null, null){
		@Override
		public long getSsrc(){
			return -1;
		}
	};
	
	public ParticipantsGridAdapter(Context context) {
		super(context);
		// Host status is read once here, so a later change of role does not add or remove the
		// invite cell for this adapter.
		boolean isHost = LiveMeetManager.getInst().isHost();
		// Because && binds tighter than ||, this reads (invite flag for hosts && host) || (invite
		// flag for attendees && not host). Each role is gated by its own feature flag.
		if(MXUIFeatureConfig.hasInviteParticipant() && isHost ||
				MXUIFeatureConfig.hasInviteForAttendee() && !isHost)
			super.add(INVITE_BUTTON);
	}
	
	@Override
	public void sort() {
		// Uses the comparator above, so after every re-sort the sentinel lands in the last
		// position.
		sort(rosterComparator);
	}
	
	@Override
	protected void bindView(View convertView, Context context, int position) {
		SessionRoster roster = super.getItem(position);
		// Relies on newView having tagged the view with a holder of the same type. With two view
		// types, the list only passes back a recycled view built for this position's type.
		ParticipantViewHolder holder = (ParticipantViewHolder)convertView.getTag();
		
		int viewType = getItemViewType(position);
		if(viewType == 0) {
			holder.avatar.setColorFilter(OrgBranding.getInstance().getMeetColorFilter());
			MXImageLoader.loadResource(holder.avatar, R.drawable.liveshare_invite_attendee);
			holder.subtitle.setTextColor(OrgBranding.getInstance().getMeetColor());
			holder.subtitle.setText(R.string.Invite_Attendees);
		} else{
			
			// Styling is reapplied on every bind, not once in newView, because recycled cells may
			// carry values from an earlier roster.
			convertView.setBackgroundResource(R.drawable.bg_attendee_panel);
			holder.avatar.setColorFilter(null);
			holder.bottomBar.setBackgroundColor(ApplicationDelegate.getColor(R.color.translucent_black));
			holder.username.setTextColor(ApplicationDelegate.getColor(R.color.mxCommon8));
			
			String name = roster.getName();
			if (TextUtils.isEmpty(name)) {
				holder.username.setText(R.string.Unknown);
			} else {
				// Label rules: self with a role shows "name(Me)" plus the role, or "Host,
				// Presenter" when both apply. Other hosts and presenters show their role, self
				// without a role shows "(Me)" with the subtitle hidden but still taking up space,
				// and everyone else shows "Joined". Example: self as host but not presenter gives
				// "name(Me)" / "Host".
				if ((roster.isPresenter() || roster.isHost())
						&& roster.isMyself()) {
					holder.username.setText(name
							+ "("
							+ ApplicationDelegate.getString(R.string.Me) + ")");
					if (roster.isHost() && roster.isPresenter()) {
						holder.subtitle.setText(String.format("%s, %s",
								ApplicationDelegate.getString(R.string.Host),
								ApplicationDelegate
										.getString(R.string.Presenter)));
					} else {
						holder.subtitle
								.setText(String.format("%s",
										ApplicationDelegate
												.getString(roster.isHost() ? R.string.Host
														: R.string.Presenter)));
					}
					holder.subtitle.setVisibility(View.VISIBLE);
				} else if (roster.isHost()) {
					holder.username.setText(name);
					if (!roster.isPresenter()) {
						holder.subtitle.setText(String.format("%s",
								ApplicationDelegate.getString(R.string.Host)));
					} else {
						holder.subtitle.setText(String.format("%s, %s",
								ApplicationDelegate.getString(R.string.Host),
								ApplicationDelegate
										.getString(R.string.Presenter)));
					}
					holder.subtitle.setVisibility(View.VISIBLE);
				} else if (roster.isPresenter()) {
					holder.username.setText(name);
					holder.subtitle
							.setText(String.format("%s", ApplicationDelegate
									.getString(R.string.Presenter)));
					holder.subtitle.setVisibility(View.VISIBLE);
				} else if (roster.isMyself()) {
					holder.username.setText(name
							+ String.format("(%s)", ApplicationDelegate
									.getString(R.string.Me)));
					holder.subtitle.setVisibility(View.INVISIBLE);
				} else {
					holder.username.setText(name);
					holder.subtitle.setText(ApplicationDelegate
							.getString(R.string.Joined));
					holder.subtitle.setVisibility(View.VISIBLE);
				}
			}
			
			//Team roster view
			if(roster.isTeamRoster()) {
				holder.avatar.setPadding(0, 0, 0, 0);
				holder.avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
				MXImageLoader.loadResource(holder.avatar, R.drawable.meet_team_avatar);
				holder.subtitle.setVisibility(View.GONE);
				holder.audioState.setVisibility(View.INVISIBLE);
				holder.indicator.setVisibility(View.INVISIBLE);
				holder.responseState.setVisibility(View.GONE);
				holder.networkIndicator.setVisibility(View.GONE);
				holder.avatarBg.setVisibility(View.GONE);
				return;
			}
		
			// Shown by default here and then hidden again below, depending on invite state and
			// voice icon.
			holder.audioState.setVisibility(View.VISIBLE);
			
			SessionRoster.InviteState state = roster.getInvitedState();
			boolean bAudioJoined = false;
	
			// Without an avatar URL, the placeholder is drawn centred and uncropped, with bottom
			// padding. With a URL, the image is cropped to fill and the default avatar serves as
			// its placeholder.
			if(TextUtils.isEmpty(roster.getAvatar4x())){
				holder.avatar.setPadding(0, 0, 0, ApplicationDelegate.getDimen(R.dimen.margin_padding_35));
				holder.avatar.setScaleType(ImageView.ScaleType.CENTER);
				MXImageLoader.loadRosterAvatar(holder.avatar, 
						R.drawable.livemeet_participant_absented,
						roster.getAvatar4x());
			}else{
				holder.avatar.setPadding(0, 0, 0, 0);
				holder.avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
				MXImageLoader.loadRosterAvatar(holder.avatar, 
						R.drawable.livemeet_default_avatar,
						roster.getAvatar4x());
			}
			
			// While calling, the avatar background is shown and the audio icon hidden. For no
			// response or left, the close icon replaces the audio icon. Any other state keeps the
			// subtitle from the label block.
			if(state == SessionRoster.InviteState.WAIT_FOR_RESPONSE) {
				holder.avatarBg.setVisibility(View.VISIBLE);
				holder.audioState.setVisibility(View.INVISIBLE);
				holder.subtitle.setText(R.string.Calling_);
			}else if(state == SessionRoster.InviteState.NO_RESPONSE || state == SessionRoster.InviteState.LEFT) {
				holder.avatarBg.setVisibility(View.VISIBLE);
				holder.audioState.setImageResource(R.drawable.livemeet_close);
				if(state == SessionRoster.InviteState.NO_RESPONSE)
					holder.subtitle.setText(R.string.No_Response);
				else
					holder.subtitle.setText(R.string.Left);
					
			}else{
				holder.avatarBg.setVisibility(View.GONE);
				// A result of -1 means no voice icon applies, so the icon is hidden rather than
				// loaded.
				if(getVoipResIdByRoster(roster, true) != -1){
					holder.audioState.setVisibility(View.VISIBLE);
					holder.audioState.setImageResource(getVoipResIdByRoster(roster, true));
				}else{
					holder.audioState.setVisibility(View.INVISIBLE);
				}
				// Set only in this branch, so the network warning never appears for rosters that
				// are being called, gave no response or have left.
				bAudioJoined = roster.isInTelephonyChannel() || roster.isInVoipChannel();
				holder.responseState.setVisibility(View.GONE);
			}
	
			boolean bShowIndicator = roster.isPresenter();
			holder.indicator.setVisibility(bShowIndicator ? View.VISIBLE : View.INVISIBLE);
			// The presenter dot is tinted with the meeting colour even while invisible, so it is
			// already coloured if the cell is later rebound as presenter.
			GradientDrawable gd = (GradientDrawable)holder.indicator.getDrawable();
			if(gd != null)
				gd.setColor(OrgBranding.getInstance().getMeetColor());
			
			VoipProvider.VoipQuality quality = LiveMeetManager.getInst().getQualityByParticipantId(roster.getParticipantId());
			// The warning needs both conditions. A bad quality reading for someone not in the
			// telephony or VoIP channel is ignored.
			boolean bShowNetworkIndicator = bAudioJoined && quality == VoipProvider.VoipQuality.Bad;
			holder.networkIndicator.setVisibility(bShowNetworkIndicator ? View.VISIBLE: View.GONE);
		}
			
			
	}

	@Override
	protected View newView(Context context, int position, ViewGroup parent,
			int resource) {
		ParticipantViewHolder holder = new ParticipantViewHolder();
		View v = null;
		
		int viewType = getItemViewType(position);
		if(viewType == 0) {
			// Inflating with a null parent drops the root layout params from the XML.
			// setItemLayoutSize supplies AbsListView params afterwards.
			v = LayoutInflater.from(context).inflate(R.layout.row_participant_invite, null);
			holder.avatar = (ImageView)v.findViewById(R.id.iv_avatar);
			holder.subtitle = (TextView)v.findViewById(R.id.tv_subtitle);
		} else{
			v = LayoutInflater.from(context).inflate(R.layout.row_participant_grid, null);
			holder.bottomBar = v.findViewById(R.id.bottom_bar);
			holder.avatar = (ImageView)v.findViewById(R.id.iv_avatar);
			holder.audioState = (ImageView)v.findViewById(R.id.iv_audio_state);
			holder.username = (TextView)v.findViewById(R.id.tv_username);
			holder.subtitle = (TextView)v.findViewById(R.id.tv_subtitle);
			holder.indicator = (ImageView)v.findViewById(R.id.iv_indicator);
			holder.networkIndicator = v.findViewById(R.id.iv_network_indicator);
			holder.responseState = (TextView)v.findViewById(R.id.tv_response_state);
			holder.avatarBg = v.findViewById(R.id.iv_avatar_bg);
		}
		
		v.setTag(holder);
		// Registers the cell with this adapter in ImageRecycler, so its images are tracked per
		// adapter.
		ImageRecycler.addAdapterView(this, v);
		
		setItemLayoutSize(context, v);
		return v;
	}
	
	@Override
	public int getViewTypeCount() {
		// Must match the two values getItemViewType returns, 0 for the sentinel and 1 for rosters,
		// or recycled views could be bound with the wrong holder.
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		SessionRoster roster = super.getItem(position);
		if(roster == INVITE_BUTTON)
			return 0;
		else
			return 1;
	}
	
	// Square cells: a third of the short side on tablets, half on phones
	private void setItemLayoutSize(Context context, View itemView) {
		// Uses the application context's configuration, not the passed context. In landscape the
		// height is the short side, hence heightPixels. Example: a portrait phone 1080 px wide at
		// density 3 gives 1080/2 − 30 = 510, so the cell is 510×510.
		int width = 0;
		if (AndroidUtils.isTablet(context)) {
			if(ApplicationDelegate.getContext().getResources().getConfiguration().orientation == 
					Configuration.ORIENTATION_LANDSCAPE)
				width = ApplicationDelegate.getContext().getResources().getDisplayMetrics().heightPixels / 3
				- UIDevice.dip2px(ApplicationDelegate.getContext(), 10);
			else
				width = ApplicationDelegate.getContext().getResources().getDisplayMetrics().widthPixels / 3
				- UIDevice.dip2px(ApplicationDelegate.getContext(), 10);
		} else {
			if(ApplicationDelegate.getContext().getResources().getConfiguration().orientation == 
					Configuration.ORIENTATION_LANDSCAPE)
				width = ApplicationDelegate.getContext().getResources().getDisplayMetrics().heightPixels / 2
				- UIDevice.dip2px(ApplicationDelegate.getContext(), 10);
			else
				width = ApplicationDelegate.getContext().getResources().getDisplayMetrics().widthPixels / 2
						- UIDevice.dip2px(ApplicationDelegate.getContext(), 10);
			
		}
		// Width is used for both dimensions, which keeps every cell square.
		itemView.setLayoutParams(new AbsListView.LayoutParams(width, width));
	}
	
}
