/*
 * Binds meets held as BoardItems into list rows and orders them by start time when sort is called.
 * Each row shows the meet name, host, start time of day, and a duration and participant summary.
 * At most one action button is shown, and its ActionTag tells the shared click listener which
 * action to run; the reject button's tag is the meet itself. newView builds a ViewHolder for each
 * new row, and bindView resets the button state on every bind because rows are reused.
 */
package com.belrazo.binder.meet;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.AppContext;
import com.belrazo.binder.R;
import com.belrazo.binder.adapter.FilterableListAdapter;
import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.board.BoardMember;
import com.belrazo.binder.livemeet.LiveMeetManager;
import com.belrazo.binder.util.BoardTitleFormatter;
import com.belrazo.binder.util.DurationFormatter2;

import java.util.ArrayList;
import java.util.Comparator;

public class MeetListAdapter extends FilterableListAdapter<BoardItem> {
	private final View.OnClickListener clickListener;

	public static class ActionTag {

		public int action; // 0: start, 1: join, 2: accept, 3: play, 4: return

		public BoardItem meet;

	}

	private static class ViewHolder {

		public ImageView indicator;

		public TextView subtitleText;

		public TextView titleText;

		public TextView timeText;

		public TextView detailText;

		public Button actionButton;

		public ImageButton rejectButton;
	}

	public MeetListAdapter(Context context, View.OnClickListener clickListener) {
		super(context, new ArrayList<BoardItem>());
		this.clickListener = clickListener;

	}

	/**
	 * Sorts by start time, or by getSessionDuration when the start is 0. For example, a has start
	 * 0 and duration 5000 and b starts at 3000, so the keys are 5000 and 3000 and a sorts after b.
	 * Explicit comparisons avoid casting a long difference to int.
	 */
	private Comparator<BoardItem> comparator = new Comparator<BoardItem>() {

		@Override
		public int compare(BoardItem lhs, BoardItem rhs) {
			return compareByStart(lhs, rhs);
		}

		private int compareByStart(BoardItem a, BoardItem b) {
			long at = a.getSessionStartTime();
			if (at == 0) {
				at = a.getSessionDuration();
			}
			long bt = b.getSessionStartTime();
			if (bt == 0) {
				bt = b.getSessionDuration();
			}
			return at < bt ? -1 : (at == bt ? 0 : 1);
		}

	};

	public void sort() {
		super.sortWith(comparator);
	}

	@Override
	protected void bindView(View view, Context context, int position) {
		ViewHolder vh = (ViewHolder) view.getTag();
		final BoardItem meet = super.getItem(position);
		if (meet.isSessionStarted() || BoardTitleFormatter.hasNotEnded(meet)) {
			view.setBackgroundColor(Color.TRANSPARENT);
		}

		vh.subtitleText.setText(meet.getBoardName());
		vh.titleText.setText(
				AppContext.getString(R.string.Host_, formatHost(meet.getOwner())));

		// A zero start falls back to getSessionDuration, and only the time of day is shown.
		long ms = meet.getSessionStartTime();
		if (ms == 0) {
			ms = meet.getSessionDuration();
		}

		vh.timeText.setText(DateUtils.formatDateTime(AppContext.getContext(), ms, DateUtils.FORMAT_SHOW_TIME));

		int color = AppContext.getColor(R.color.belrazo_darkgray);
		vh.indicator.setImageResource(R.drawable.meetlist_indicator_gray);
		// Started or not-yet-ended meets get the orange color and indicator; all others keep the
		// dark gray set just above.
		if(meet.isSessionStarted() || BoardTitleFormatter.hasNotEnded(meet)) {
			vh.indicator.setImageResource(R.drawable.meetlist_indicator);
			color = AppContext.getColor(R.color.orange2);
		}
		vh.subtitleText.setTextColor(color);
		vh.timeText.setTextColor(color);

		vh.detailText.setText(formatSubtitle(meet));

		// Both buttons are hidden and the button's background and text color are reset, because
		// the Play branch changes them and the view may be reused.
		vh.actionButton.setVisibility(View.GONE);
		vh.rejectButton.setVisibility(View.GONE);
		vh.actionButton.setBackgroundResource(R.drawable.topiclist_approve_background);
		vh.actionButton.setTextColor(Color.WHITE);
		// The branches are checked in this order, so the first that matches wins: starting soon
		// (Return if the live meet is already active, else Join), upcoming (Start), pending invite
		// (Accept plus reject), then a recording (Play).
		if(BoardTitleFormatter.isStartingSoon(meet)) {
			vh.actionButton.setVisibility(View.VISIBLE);
			ActionTag tag = new ActionTag();
			tag.meet = meet;
			vh.actionButton.setTag(tag);
			if (LiveMeetManager.isActive(meet.getSessionName())) {
				tag.action = 4;
				vh.actionButton.setText(R.string.Return);

			} else {
				tag.action = 1;
				vh.actionButton.setText(R.string.Join);
			}

		} else if(BoardTitleFormatter.isUpcomingMeeting(meet)){
			vh.actionButton.setVisibility(View.VISIBLE);
			vh.actionButton.setText(R.string.Start);
			ActionTag tag = new ActionTag();
			tag.action = 0;
			tag.meet = meet;
			vh.actionButton.setTag(tag);

		} else if(BoardTitleFormatter.isPendingInvite(meet)){
			vh.actionButton.setVisibility(View.VISIBLE);
			vh.actionButton.setText(R.string.Accept);
			ActionTag tag = new ActionTag();
			tag.action = 2;
			tag.meet = meet;
			vh.actionButton.setTag(tag);
			vh.rejectButton.setVisibility(View.VISIBLE);
			// The reject button carries the BoardItem rather than an ActionTag, so the listener
			// has to tell the two apart by the tag's type.
			vh.rejectButton.setTag(meet);
		} else if (null != meet.getCategoryItem()) {
			vh.actionButton.setVisibility(View.VISIBLE);
			vh.actionButton.setText(R.string.Play);
			vh.actionButton.setBackgroundResource(R.drawable.play_button_gray);
			vh.actionButton.setTextColor(Color.BLACK);

			ActionTag tag = new ActionTag();
			tag.action = 3;
			tag.meet = meet;
			vh.actionButton.setTag(tag);
		}
	}

	/**
	 * Returns an empty string for a missing host or an empty name, so the Host string is never
	 * filled with null.
	 */
	private String formatHost(BoardMember host) {
		if (host == null) {
			return "";
		}
		String name = host.getName();
		if (TextUtils.isEmpty(name)) {
			return "";
		}
		return name;
	}

	@Override
	protected View newView(Context context, int position, ViewGroup parent, int type) {

		View view = LayoutInflater.from(context).inflate(R.layout.row_meet_list, null);

		ViewHolder vh = new ViewHolder();

		vh.indicator = (ImageView)view.findViewById(R.id.iv_indicator);
		vh.subtitleText = (TextView) view.findViewById(R.id.text2);
		vh.titleText = (TextView) view.findViewById(R.id.text);
		vh.timeText = (TextView) view.findViewById(R.id.time);
		vh.detailText = (TextView)view.findViewById(R.id.tv_subtitle);
		vh.actionButton = (Button) view.findViewById(R.id.btn_action);
		vh.actionButton.setOnClickListener(clickListener);
		vh.rejectButton = (ImageButton) view.findViewById(R.id.btn_reject);
		vh.rejectButton.setOnClickListener(clickListener);
		//重新设置字体
		a.a.a.a.g.b(context, vh.subtitleText, "fonts/ProximaNova-Reg.otf");
		a.a.a.a.g.b(context, vh.titleText, "fonts/ProximaNova-Reg.otf");
		a.a.a.a.g.b(context, vh.timeText,"fonts/ProximaNova-Reg.otf");
		a.a.a.a.g.b(context, vh.detailText,"fonts/ProximaNova-Reg.otf");

		view.setTag(vh);

		return view;
	}

	/**
	 * A started meet shows Now. Otherwise it shows end minus start as a duration, and if either
	 * time is 0 both fall back together to getSessionDuration and getSessionParticipants.
	 */
	private String formatSubtitle(BoardItem meet) {

		if (meet == null) {
			return "";
		}

		String subtitle = "";

		if(meet.isSessionStarted()) {
			subtitle = AppContext.getString(R.string.Now);
		} else {
			long start = meet.getSessionStartTime();
			long end = meet.getSessionEndTime();
			if (0 == start || 0 == end) {
				start = meet.getSessionDuration();
				end = meet.getSessionParticipants();
			}
			subtitle = DurationFormatter2.format(AppContext.getContext(), end - start);
		}

		// getFileCount is used as the participant count: above 1 takes the plural string, exactly
		// 1 the singular, and 0 or less adds nothing. For example, 3 gives the duration, a bullet,
		// and then the 3-participants text.
		int count = (int) meet.getFileCount();

		if (count > 1) {
			subtitle = String.format("%s  \u2022  %s",
					subtitle,
					AppContext.getString(R.string.Percent_Participants, count));
		} else if (count == 1) {
			subtitle = String.format("%s  \u2022  %s",
					subtitle,
					AppContext.getString(R.string.Percent_Participant, count));
		}

		return subtitle;
	}

}
