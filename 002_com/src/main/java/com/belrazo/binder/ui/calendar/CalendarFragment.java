package com.belrazo.binder.ui.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;

import com.gavin.com.library.PowerfulStickyDecoration;
import com.gavin.com.library.listener.PowerGroupListener;
import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.LazyFragment;
import com.belrazo.binder.ui.common.AppDefs;
import com.belrazo.binder.ui.common.MXProgressHUD;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.flow.meet.MeetFlowDetailsFragment;
import com.belrazo.binder.ui.home.MainActivity;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.CalendarListItem;
import com.belrazo.binder.ui.vo.MeetListChildItem;
import com.belrazo.binder.ui.vo.MeetListHeaderItem;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.CalendarView;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.util.Log;

import icepick.Icepick;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.parceler.Parcels;

public class CalendarFragment extends LazyFragment implements View.OnClickListener,
    CalendarFragmentView, CalendarView.CalendarViewEventListener, CalendarView.ViewHolderInterface {
    private static final String TAG = CalendarFragment.class.getSimpleName();

    private ActionBarView actionBar;
    private CalendarView<CalendarListItem> calendarView;
    private RecyclerView meetListView;
    private CalendarPresenter presenter;
    private boolean calendarLaidOut = false;
    private boolean meetListLaidOut = false;
    private boolean calendarTouched = false;
    private boolean meetListTouched = false;
    private PopupWindow popupWindow;
    private int calendarVisibleCount = 0;
    private int calendarItemWidth = 0;
    private int calendarItemHeight = 0;
    private MeetListAdapter meetListAdapter;
    private int firstVisibleMeetPosition = 0;
    private PowerfulStickyDecoration stickyDecoration;
    private RecyclerView.AdapterDataObserver adapterDataObserver;
    private View emptyView;

    public static CalendarFragment newInstance() {
        Bundle args = new Bundle();
        args.putBoolean("intent_boolean_lazyLoad", true);
        CalendarFragment fragment = new CalendarFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate, so it outlives view recreation. onDestroyView only detaches the
        // view, and onDestroy cleans up.
        presenter = new CalendarPresenterImpl();
        presenter.initialize(null);
        Icepick.restoreInstanceState(this, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.cleanup();
        }
    }

    @Override
    public void onDestroyView() {
        if (presenter != null) {
            presenter.onViewDestroy();
        }
        popupWindow = null;
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    /**
     * It's a Lazy Loading Fragment, so the views are initialized lazily.
     */
    @Override
    protected void onCreateViewLazy(Bundle savedInstanceState) {
        super.onCreateViewLazy(savedInstanceState);
        super.setContentView(R.layout.fragment_meet_list);

        setupCalendarAndMeetList();
    }

    /**
     * Initialize all of views here.
     */
    private void setupCalendarAndMeetList() {
        actionBar = (ActionBarView) super.findViewById(R.id.navigation_bar);
        // show_back is optional; newInstance does not set it, so by default the left button is
        // hidden.
        if(getArguments() != null && getArguments().getBoolean("show_back")) {
            actionBar.showDefaultBackButton(R.string.Back);
        } else {
            actionBar.hideLeftButton();
        }
        actionBar.showRightButton();
        actionBar.showRightButtonAsImage(R.drawable.ic_phone_call);
        actionBar.setRightImageButtonPadding(UIDevice.dip2px(getContext(), 10));
        actionBar.setOnClickListener(this);

        calendarView = (CalendarView<CalendarListItem>) findViewById(R.id.list_calendar);
        calendarView.setViewHolderInterface(this);
        calendarView.setListener(this);

        emptyView = findViewById(R.id.empty);

        ViewTreeObserver mViewTreeObserver = calendarView.getViewTreeObserver();
        mViewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // This fires on every layout pass. calendarLaidOut limits it to the first pass
                // after setListItems resets the flag. It is set even when no target tag exists, so
                // later scroll requests are not blocked.
                if (!calendarLaidOut) {
                    calendarLaidOut = true;
                    Object tag = calendarView.getTag();
                    if (tag == null) {
                        return;
                    }
                    int scrollPos = (int) tag;
                    int firstItemPosition = calendarView.getFirstItemPosition();
                    int lastItemPosition = calendarView.getLastItemPosition();

                    // If the target is already within the visible range, it animates there.
                    // Otherwise it jumps, so a distant day does not take a long animated scroll.
                    if (scrollPos >= firstItemPosition && scrollPos <= lastItemPosition) {
                        Log.d(TAG, "onGlobalLayout smoothScrollToPosition pos = " + scrollPos);
                        calendarView.smoothScrollToPosition(scrollPos);
                    } else {
                        Log.d(TAG, "onGlobalLayout scrollToPosition pos = " + scrollPos);
                        calendarView.scrollToPosition(scrollPos);
                    }
                }
            }
        });

        meetListView = (RecyclerView) findViewById(R.id.list_meet);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        meetListView.setLayoutManager(mLayoutManager);

        // Returning false leaves the event to the RecyclerView so it still scrolls. The flags mark
        // the meet list as the list the user is driving, so onHeaderSelect forwards positions to
        // the presenter and onItemSelect ignores the calendar's echo.
        meetListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                meetListTouched = true;
                calendarTouched = false;
                return false;
            }
        });

        meetListView.setOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (meetListAdapter != null) {
                        meetListAdapter.notifyDataSetChanged();
                    }
                }
            }
        });

        meetListAdapter = new MeetListAdapter(getActivity(), this);

        meetListView.setAdapter(meetListAdapter);

        // Runs only when scrolling settles. It reports the first visible position only when that
        // position changed. onHeaderSelect still forwards it only if the user touched the meet
        // list.
        meetListView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                    if (layoutManager instanceof LinearLayoutManager) {
                        LinearLayoutManager linearManager = (LinearLayoutManager) layoutManager;
                        int firstItemPosition = linearManager.findFirstVisibleItemPosition();
                        if (firstItemPosition != firstVisibleMeetPosition) {
                            firstVisibleMeetPosition = firstItemPosition;
                            onHeaderSelect(firstVisibleMeetPosition);
                        }
                    }
                }
            }
        });

        // Re-evaluates the empty view whenever the adapter's contents change, are inserted or are
        // removed. Visibility follows the adapter's showEmpty().
        adapterDataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                updateEmptyView();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                updateEmptyView();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                updateEmptyView();
            }
        };
        meetListAdapter.registerAdapterDataObserver(adapterDataObserver);

        // Attached only after the adapter, listeners and observer exist, so the first data
        // callbacks land on ready views.
        if (presenter != null) presenter.onViewCreate(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The presenter's timer runs only while the fragment is resumed.
        if (presenter != null) presenter.startTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (presenter != null) presenter.stopTimer();
    }


    @Override
    public void showScheduleError(int errCode) {
    }

    @Override
    public void setMeetListData(final List<MeetListChildItem> meets, int position) {
        // The old decoration is removed before a new one is built for this list. Otherwise group
        // headers would be drawn once per call.
        if (stickyDecoration != null) {
            meetListView.removeItemDecoration(stickyDecoration);
        }
        stickyDecoration = PowerfulStickyDecoration.Builder
                .init(new PowerGroupListener() {
                    @Override
                    public String getGroupName(int position) {
                        // The listener reads the meets list captured for this call. Positions past
                        // its end get no group name and no header view.
                        if (meets.size() > position) {
                            return meets.get(position).getDay();
                        }
                        return null;
                    }

                    @Override
                    public View getGroupView(int position) {
                        if (meets.size() > position) {
                            int width = meetListView.getWidth();
                            View view = getActivity().getLayoutInflater().inflate(R.layout.mx_meet_list_item_header, null, false);
                            MeetListHeaderViewBinder headerViewBinder = new MeetListHeaderViewBinder(getActivity());
                            MeetListChildItem meet = meets.get(position);
                            headerViewBinder.bindView(meetListAdapter, headerViewBinder.provideViewHolder(view), position,
                                    new MeetListHeaderItem(meet.getDate(), meet.getUserBinder() != null));
                            return view;
                        } else {
                            return null;
                        }
                    }
                })
                .setGroupHeight(UIDevice.dip2px(getActivity(), 30))
                .build();
        meetListView.addItemDecoration(stickyDecoration);
        meetListAdapter.setDatas(meets);
        meetListAdapter.notifyDataSetChanged();
        meetListView.setTag(Integer.valueOf(position));
        // Every call adds another layout listener, and none is removed. All of them share
        // meetListLaidOut, so only the first one to run after the reset applies the tagged
        // position.
        ViewTreeObserver mViewTreeObserver = meetListView.getViewTreeObserver();
        mViewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!meetListLaidOut) {
                    LinearLayoutManager mLayoutManager = (LinearLayoutManager) meetListView.getLayoutManager();
                    // The tag was boxed from an int just above, so this unboxing matches it.
                    int pos = (int) meetListView.getTag();
                    mLayoutManager.scrollToPositionWithOffset(pos, 0);
                    meetListLaidOut = true;
                }
            }
        });
        // Reset after the listener is registered, so the next layout applies the new position.
        // scrollToMeetPosition is ignored until that has happened.
        meetListLaidOut = false;
    }

    @Override
    public void refreshMeetList() {
        if (meetListAdapter != null) {
            meetListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void notifyItemsAdded(List<UserBinder> items) {

    }

    @Override
    public void notifyItemsUpdated(List<UserBinder> items) {
        if (calendarView != null) {
            calendarView.notifyDataSetChanged();
        }

        if (meetListAdapter != null) {
            meetListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void notifyItemsDeleted(List<UserBinder> items) {

    }

    @Override
    public void setListItems(final List<CalendarListItem> listDays, int position) {
        Log.d(TAG, "setListItems listDays = " + listDays.size() + " / position = " + position);
        // The tag carries the target position to the layout listener. It is set before the post,
        // so it is already in place when the new data lays out.
        calendarView.setTag(position);
        calendarView.post(new Runnable() {
            @Override
            public void run() {
                // Pad the end so the last real day can still scroll into place
                for (int i = 0; i < getCalendarVisibleCount() - 1; i++) {
                    listDays.add(new CalendarListItem(true));
                }
                calendarView.setDatas(listDays);
                // Cleared after the new data is set, so the next layout pass scrolls to the tagged
                // position. Until then, scrollToCalendarPosition and
                // smoothScrollToCalendarPosition are ignored.
                calendarLaidOut = false;
            }
        });
    }

    /**
     * This is integer division, so a 360 px strip with 48 px items gives 7. The value is cached
     * only once it is non-zero, so a 0 from an unmeasured view is retried on the next call.
     */
    private int getCalendarVisibleCount() {
        if (calendarVisibleCount == 0 && isAdded()) {
            int width = calendarView.getWidth();
            int itemWidth = getResources().getDimensionPixelSize(R.dimen.calendar_list_item_width);
            calendarVisibleCount = width / itemWidth;
        }
        return calendarVisibleCount;
    }

    /**
     * Spreads the strip width over the whole visible items: 360 / 7 gives 51 px each, so no
     * partial item shows. With a count of 0, one item takes the full width.
     */
    private int getCalendarItemWidth() {
        if (calendarItemWidth == 0 && isAdded()) {
            int rootWidth = calendarView.getWidth();
            if (getCalendarVisibleCount() != 0) {
                calendarItemWidth = (rootWidth / getCalendarVisibleCount());
            } else {
                calendarItemWidth = rootWidth;
            }
        }
        return calendarItemWidth;
    }

    /**
     * Read once from resources and cached. It stays 0 and is re-read while the fragment is not
     * added.
     */
    private int getCalendarItemHeight() {
        if (calendarItemHeight == 0 && isAdded()) {
            calendarItemHeight = getResources().getDimensionPixelSize(R.dimen.calendar_list_item_height);
        }
        return calendarItemHeight;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.meet_list_item_root_layout == id) {
            onMeetListItemClick((UserBinder) v.getTag());
        } else if (R.id.btn_action == id) {
            handleAction((MeetListChildViewHolder.Action) v.getTag());
        } else if (R.id.tv_play == id || R.id.iv_play == id) {
            playRecording((MeetListChildViewHolder.Action) v.getTag());
        } else if (R.id.btn_reject == id) {
            UserBinder meet = (UserBinder) v.getTag();
            InviteesVO invitees = new InviteesVO();
            // The decline is addressed to the binder owner: by email when one is present,
            // otherwise by user id. With no owner, the invitees stay empty.
            BinderMember host = meet.getInnerBinder().getOwner();
            if (host != null) {
                if (!TextUtils.isEmpty(host.getEmail())) {
                    List<String> emails = new ArrayList<String>();
                    String email = host.getEmail();
                    emails.add(email);
                    invitees.setEmails(emails);
                } else {
                    List<String> userIds = new ArrayList<>();
                    userIds.add(host.getUserId());
                    invitees.setUserIds(userIds);
                }
            }

            if (presenter != null) presenter.declineMeet(meet, invitees);

        } else if (R.id.btn_right_image == id) {
            // Built on first use and reused afterwards. onDestroyView clears it, so a recreated
            // view builds a new one.
            if (popupWindow == null) {
                popupWindow = AndroidUtils.getMeetPopupWindows(getActivity(), true, this);
            }

            if (popupWindow != null) {
                // Dims the activity background to 50% while the menu shows.
                AndroidUtils.backgroundAlpha(getActivity(), 0.5f);
                popupWindow.showAsDropDown(v);
            }
        } else if (R.id.item_meet_now == id) {
            if (popupWindow != null)
                popupWindow.dismiss();
            showMeetNow();
        } else if (R.id.item_schedule_meet == id) {
            if (popupWindow != null)
                popupWindow.dismiss();
            showScheduleMeet();
        } else if (R.id.item_join_meet == id) {
            if (popupWindow != null)
                popupWindow.dismiss();
            showJoinMeet();
        } else if (id == R.id.btn_left_text) {
            getActivity().finish();
        }
    }

    public void onMeetListItemClick(UserBinder userBinder) {
        BinderUtil.showMeetDetail(getActivity(), this, userBinder);
    }

    @Override
    public void navigateToFlow(BinderFlow flow, Bundle args) {
        if (flow != null) {
            Navigator.navigateToFlow(getActivity(), flow, args);
        } else {
            // With no flow, the meet detail fragment opens with the same args.
            UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY),
                    MeetFlowDetailsFragment.class.getName(), args, MeetFlowDetailsFragment.TAG);
        }
    }

    @Override
    public void navigateToCall(BinderMember peer) {
        Bundle args = new Bundle();
        args.putParcelable("call_peer_user", new UserImpl(peer));
        Navigator.navigateToAudioCall(getContext(), null, args);
    }

    @Override
    public void showCallFailedAlert() {
        UIDevice.showCallFailedAlert(getContext());
    }

    private void showJoinMeet() {
        Bundle args = new Bundle();
        args.putInt(MeetJoinFragment.ARG_MEET_TYPE, 2);
        UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY),
                MeetJoinFragment.class.getName(), args, MeetJoinFragment.TAG);
    }

    private void showScheduleMeet() {
        Bundle args = new Bundle();
        args.putLong("schedule_time", getCurrentDate().getTime());
        UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY),
                ScheduleMeetFragment.class.getName(), args);
    }

    private void showMeetNow() {
        Bundle args = new Bundle();
        args.putInt(MeetJoinFragment.ARG_MEET_TYPE, 1);
        UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY),
                MeetJoinFragment.class.getName(), args, MeetJoinFragment.TAG);
    }

    private void handleAction(MeetListChildViewHolder.Action tag) {
        if (tag == null) {
            return;
        }

        // Action 0 starts a scheduled meet. Action 1 joins: UC meets go through the audio-call
        // path, and others join as a normal meet. Action 2 only calls exitFloating.
        switch (tag.actionId) {
            case 0:
                if (presenter != null) {
                    presenter.startScheduledMeet(tag.meet);
                }
                break;
            case 1:
                UserBinder userBinder = tag.meet;
                if (userBinder != null) {
                    if (userBinder.isUCMeet()) {
                        startOrJoinCall(userBinder);
                    } else {
                        BinderUtil.joinNormalMeet(getActivity(), tag.meet);
                    }
                }
                break;
            case 2:
                UIDevice.exitFloating();
                break;
            default:
                break;
        }
    }

    private void playRecording(MeetListChildViewHolder.Action tag) {
        // A missing tag, meet, recording resource or URL does nothing.
        if (tag == null || tag.meet == null) {
            return;
        }

        BinderResource rec = tag.meet.getMeetRecordResource();
        if (rec == null) {
            return;
        }

        String uri = rec.getUrl();
        if(!TextUtils.isEmpty(uri)) {
            UIDevice.playVideo(ApplicationDelegate.getContext(), uri);
        }
    }

    @Override
    public Date getCurrentDate() {
        // Without a presenter, this falls back to the current time.
        if (presenter != null) {
            return presenter.getCurrentDate();
        }
        return new Date();
    }

    @Override
    public void navigateToMeet(String id) {
        Bundle args = new Bundle();
        Navigator.navigateToMeet(getContext(), args);
    }

    @Override
    public void onDeclineMeetSuccess(InviteesVO invitees) {
        String message = getActivity().getString(R.string.do_you_want_to_leave_a_message_for_the_host);
        MainActivity.showLeaveMessageDialog(getActivity(), message, invitees);
    }

    /**
     * Both flags are cleared, so the scrolls the presenter triggers for today are not reported
     * back as user selections.
     */
    public void switchToToday() {
        meetListTouched = false;
        calendarTouched = false;
        if (presenter != null) presenter.switchToToday();
    }

    @Override
    public BaseViewHolder getViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.mx_calendar_list_item_2, parent, false);
        // Marks the calendar as the list the user is driving before scrolling. The resulting
        // onItemSelect is then forwarded to the presenter.
        return new CalendarViewHolder(getActivity(), view, getCalendarItemWidth(), getCalendarItemHeight(), new CalendarViewHolder.OnItemClickListener() {
            @Override
            public void onItemSelected(View view, int position) {
                if (calendarView != null) {
                    meetListTouched = false;
                    calendarTouched = true;
                    calendarView.smoothScrollToPosition(position);
                }
            }
        });
    }

    @Override
    public void onItemSelect(int position) {
        // Forwards only while the user is driving the calendar. Scrolls the presenter starts after
        // a meet-list move must not be sent back, or the two lists would keep re-positioning each
        // other.
        if (presenter != null && calendarTouched) {
            Log.d(TAG, "onItemSelect position = " + position);
            presenter.setCalendarListPosition(position, calendarTouched);
        }
    }

    @Override
    public void onTouch(View v, MotionEvent event) {
        meetListTouched = false;
        calendarTouched = true;
    }

    @Override
    public void scrollToMeetPosition(int position) {
        // Before the first layout following new data, the layout listener owns the initial scroll,
        // so requests are dropped here.
        if (meetListView != null && meetListLaidOut) {
            Log.d(TAG, "scrollToMeetPosition position = " + position);
            LinearLayoutManager layoutManager = (LinearLayoutManager) meetListView.getLayoutManager();
            layoutManager.scrollToPositionWithOffset(position, 0);
        }
    }

    public void onHeaderSelect(int position) {
        // Forwards only while the user is driving the meet list, for the same reason as
        // onItemSelect.
        if (presenter != null && meetListTouched) {
            Log.d(TAG, "onHeaderSelect position = " + position);
            presenter.setMeetListPosition(position, meetListTouched);
        }
    }

    @Override
    public void scrollToCalendarPosition(int positions) {
        // Dropped until the calendar has done its first layout after new data; the layout listener
        // handles that scroll.
        if (calendarView != null && calendarLaidOut) {
            Log.d(TAG, "scrollToCalendarPosition position = " + positions);
            calendarView.scrollToPosition(positions);
        }
    }

    @Override
    public void smoothScrollToCalendarPosition(int position) {
        if (calendarView != null && calendarLaidOut) {
            Log.d(TAG, "smoothScrollToPosition position = " + position);
            calendarView.smoothScrollToPosition(position);
        }
    }

    @Override
    public void setTitle(String title) {
        if (actionBar != null) actionBar.setTitle(title);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(TAG, "onAttach");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "onDetach");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only request 133 with RESULT_OK. The join flag defaults to false, in which case
        // the returned meet is started as a scheduled meet instead of joined.
        if (requestCode == AppDefs.REQUEST_CODE_START_JOIN_MEET &&
                resultCode == Activity.RESULT_OK) {
            Bundle bundle = data.getExtras();
            boolean isJoinMeet = data.getBooleanExtra("join_meer_flag", false);
            if (presenter != null) {
                UserBinderVO userBinderVO = Parcels.unwrap(bundle.getParcelable("arg_meet_from_calendar"));
                if (userBinderVO != null) {
                    if (isJoinMeet) {
                        UserBinder userBinder = userBinderVO.toUserBinder();
                        // UC meets go through the phone-in-use check before the audio call. Other
                        // meets are joined through the presenter.
                        if (userBinder.isUCMeet()) {
                            startOrJoinCall(userBinder);
                        } else {
                            presenter.joinMeet(userBinderVO.toUserBinder());
                        }
                    } else {
                        presenter.startScheduledMeet(userBinderVO.toUserBinder());
                    }
                }
            }
        }
    }

    @Override
    public void showStartMeetProgress() {
        MXProgressHUD.show(getActivity(), ApplicationDelegate.getString(R.string.Starting));
    }

    @Override
    public void showAudioCallProgress() {
        MXProgressHUD.show(getActivity(), ApplicationDelegate.getString(R.string.Connecting));
    }

    private void updateEmptyView() {
        if (emptyView != null && meetListAdapter != null) {
            boolean emptyViewVisible = meetListAdapter.showEmpty();
            emptyView.setVisibility(emptyViewVisible ? View.VISIBLE : View.GONE);
        }
    }

    private void startOrJoinCall(UserBinder userBinder) {
        // While a system phone call is active, an alert is shown and the presenter is never asked
        // to join.
        if (AndroidUtils.isPhoneInUse(ApplicationDelegate.getContext())) {
            Log.w(TAG, "startOrJoinCall: in system phone call, cannot start/join call");
            MXAlertDialog.showAlert(ApplicationDelegate.getContext(), ApplicationDelegate.getString(R.string.Unable_to_access_microphone), null);
            return;
        }
        presenter.joinAudioCall(userBinder);
    }

    @Override
    public void navigateToAudioCall(UserBinder userBinder) {
        if(userBinder != null) {
            Bundle args = new Bundle();
            User peer = new UserImpl(userBinder.getOwner());
            args.putParcelable("call_peer_user", peer);
            Navigator.navigateToAudioCall(getContext(), new MeetImpl(userBinder), args);
        }
    }
}
