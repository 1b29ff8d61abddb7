/*
 * Shows a list of user flows that a presenter fills and updates through the TrackingListView
 * callbacks, and turns row clicks into navigation, signing, assignment, due-date and
 * voice-playback actions. onCreate builds the presenter, onViewCreated builds the adapter and then
 * attaches this view to the presenter, onDestroyView detaches it and onDestroy cleans it up. The
 * binderFlow field holds the target of a pending assignee or due-date action and is saved across
 * recreation. Rows the presenter reports as deleted can be cached and dropped once scrolling
 * stops. While the fragment is resumed, a proximity sensor switches voice playback between
 * earpiece and speaker.
 */
package com.belrazo.binder.ui.trackinglist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.TeamMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserFlow;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.files.sign.DeclineSignReasonFragment;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.flow.FlowDetailsAdapter;
import com.belrazo.binder.ui.flow.FlowItemsViewHolder;
import com.belrazo.binder.ui.flow.VoiceFeedHelper;
import com.belrazo.binder.ui.flow.todo.TodoDatePickerDialog;
import com.belrazo.binder.ui.highlights.HighLightsFragment;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.todo.detail.assignee.SelectAssigneeFragment;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.vo.TeamMemberVO;
import com.belrazo.binder.ui.widget.EmptyRecyclerView;
import com.belrazo.core.audio.MediaPlayerHelper;
import com.belrazo.util.Log;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.parceler.Parcels;

/**
 * Serves as the presenter's view, the row adapter's click and play-state listener, the voice
 * helper's listener, the date picker's custom-button listener and the proximity sensor listener.
 */
public class TrackingListFragment extends MXFragment implements SensorEventListener, View.OnClickListener, FlowDetailsAdapter.FlowDetailsAdapterNotification,
        VoiceFeedHelper.OnVoiceCommentListener, TodoDatePickerDialog.OnCustomButtonListener, TrackingListView {
    private static final String TAG = TrackingListFragment.class.getSimpleName();
    private EmptyRecyclerView recyclerView;
    private TrackingListAdapter adapter;
    private TrackingListPresenterImpl presenter;
    /**
     * Flow that the next assignee result or due-date pick applies to. showAssigneeList and
     * showDatePicker set it, and onActivityResult and the date callbacks read it, so it must
     * survive recreation through onSaveInstanceState and onCreate.
     */
    private BinderFlow binderFlow;
    public static final String FLOW_DUE_DATE_DLG = "FLOW_DUE_DATE_DLG";
    /**
     * Created anew in each onResume, so it is null before the first resume; playAudio checks for
     * that.
     */
    private VoiceFeedHelper voiceFeedHelper;
    /**
     * Row whose voice comment is playing. An AUDIO click sets it and onPlayCompleted clears it;
     * onPlayStateChanged uses it to find the row to redraw.
     */
    private UserFlow currentAudioFlow;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View highlightsEmptyView;
    private View bookmarkEmptyView;
    private LinearLayout newActivitiesLayout;
    private SensorManager sensorManager;
    /**
     * Static, so one value is shared by every instance. 0 picks the highlights empty view and
     * allows the new-activities banner; any other value picks the bookmark empty view and keeps
     * the banner hidden.
     */
    public static int sFilterType = 0;

    /**
     * Creates a new instance of this fragment.
     *
     * @return A new instance of fragment TrackingListFragment.
     */
    public static TrackingListFragment newInstance() {
        return new TrackingListFragment();
    }

    public TrackingListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for the whole fragment lifetime because the sensor listener is registered in
        // onResume and unregistered in onPause.
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        presenter = new TrackingListPresenterImpl();
        // The presenter exists before any view; it only gets this view later in onViewCreated.
        presenter.initialize(null);
        if (savedInstanceState != null) {
            // Restores the flow saved under "binderFlow", so a picker result that arrives after
            // the fragment is recreated still has a target flow.
            final BinderFlowVO vo = Parcels.unwrap(savedInstanceState.getParcelable("binderFlow"));
            if (vo != null) {
                this.binderFlow = vo.toBinderFlow();
            }
        }
    }

    @Override
    public void showFileWasDeletedError() {
        Log.i(TAG, "showFileWasDeletedError");
    }

    @Override
    public void showGenericError() {
        Log.i(TAG, "showGenericError");
        Toast.makeText(getContext(), R.string.Something_went_wrong_Please_try_again, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showChecklist(BinderFlow binderFlow, boolean editable) {
        Log.i(TAG, "showChecklist: binderFlow={}", binderFlow);
        if (binderFlow == null) {
            return;
        }
    }

    @Override
    public void showAssigneeList(final UserFlow flow) {
        if (flow != null) {
            binderFlow = flow.getFlow();
            if (binderFlow != null) {
                final EntityBase baseObject = binderFlow.getBaseObject();
                if (baseObject != null) {
                    final Bundle args = new Bundle();
                    args.putString("todo_id", baseObject.getId());
                    args.putString("todo_object_id", flow.getBinderId());
                    args.putString("binder_id", flow.getBinderId());
                    UIDevice.showAdaptiveUIForResult(getActivity(), this,
                            100, Navigator.getActivity(Navigator.STACK_ACTIVITY),
                            SelectAssigneeFragment.class.getName(), args);
                }
            }
        }
    }

    @Override
    public void hideRefreshIndicator() {
        // Presenter callbacks can arrive after the fragment is detached; without an activity there
        // is nothing to update.
        if (getActivity() == null) {
            return;
        }

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void showFlowDeletedAlert() {
        // The alert is shown only while the parent highlights screen is visible. Dismissing it
        // reloads the whole list, which drops the deleted flows.
        if (isFragmentUserVisible()) {
            MXAlertDialog.showAlert(
                    getContext(),
                    getString(R.string.Msg_flows_deleted),
                    new MXAlertDialog.OnAlertDialogListener() {
                        @Override
                        public void onCancelled() {
                            refreshAll();
                        }
                    }
            );
        }
    }

    @Override
    public void showAttachmentDeletedAlert() {
        UIDevice.showShortToast(getContext(), R.string.Msg_attachment_deleted);
    }

    @Override
    public void openAttachmentList(BinderFeed feed, UserFlow flow) {
        // Only the first attached file is opened, and only if it is a page or a file. Its object
        // id is set to the binder id before the type check. The BinderObject and BinderFlow passed
        // to navigation carry only ids.
        if (feed == null || flow == null) {
            return;
        }

        List<EntityBase> files = feed.getAttachedFiles();
        if (files == null || files.isEmpty()) {
            return;
        }

        EntityBase entity = files.get(0);

        BinderObject binderObject = new BinderObject();
        binderObject.setObjectId(flow.getBinderId());
        entity.setObjectId(flow.getBinderId());

        if (!(entity instanceof BinderPage) && !(entity instanceof BinderFile)) {
            return;
        }

        BinderFlow binderFlow = new BinderFlow();
        binderFlow.setId(flow.getFlow().getId());
        binderFlow.setObjectId(flow.getBinderId());
        Navigator.navigateToAttachmentsPageView(getContext(), binderObject, binderFlow, entity);
    }

    @Override
    public void openFlow(UserFlow flow, boolean autoShowKeyboard) {
        Navigator.navigateToFlow(getContext(), flow.getFlow(), autoShowKeyboard, false, true);
    }

    @Override
    public void onTodoCompleted(BinderTodo base) {
        if (getActivity() == null || !isFragmentUserVisible()) {
            return;
        }

        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        final int firstVisiblePos = layoutManager.findFirstVisibleItemPosition();
        final int lastVisiblePos = layoutManager.findLastVisibleItemPosition();

        // Position -1 means nothing is laid out, so there are no rows to scan.
        if (firstVisiblePos == -1 || firstVisiblePos > lastVisiblePos) {
            return;
        }

        for(int pos = firstVisiblePos; pos <= lastVisiblePos; pos++) {
            final UserFlow flow = adapter.getItem(pos);
            if (flow != null) {
                EntityBase todo = adapter.getBaseObject(flow.getId());
                if (todo != null && TextUtils.equals(todo.getId(), base.getId())) {
                    RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(pos);
                    return;
                }
            }
        }
    }

    @Override
    public void onPlayStateChanged(DecoratedFeed feed) {
        // Only a visible row of currentAudioFlow is redrawn. getChildAt counts attached children
        // from the first visible one, so the child index is pos minus the first visible position:
        // with first visible 3 and pos 5, the index is 2. Within that row, the nested details
        // adapter gives the feed's position in activitiesLayout, whose item holder updates its
        // voice-comment state.
        if (recyclerView != null) {
            final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                final int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
                final int lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();

                final int pos = adapter.getItemPosition(currentAudioFlow);
                if (pos >= 0 && pos >= firstVisibleItemPosition && pos <= lastVisibleItemPosition) {
                    final View view = recyclerView.getChildAt(pos - firstVisibleItemPosition);
                    final ViewHolder holder = (ViewHolder) recyclerView.getChildViewHolder(view);
                    final int itemPos = holder.detailsAdapter.getPositionByDecoratedFeed(feed);
                    final FlowItemsViewHolder itemHolder = (FlowItemsViewHolder) holder.activitiesLayout.getViewHolderAt(itemPos);
                    if (itemHolder != null) {
                        itemHolder.mVoiceCommentHolder.updateAudioState(feed);
                    }
                }
            }
        }
    }

    @Override
    public void onPlayCompleted(DecoratedFeed feed) {
        // Later state changes no longer match this row until the next AUDIO click sets the field
        // again.
        currentAudioFlow = null;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_tracking_list, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The adapter is rebuilt on every view creation because onDestroyView drops the old views.
        adapter = new TrackingListAdapter(presenter, this, this, presenter);
        recyclerView = (EmptyRecyclerView) view.findViewById(R.id.recyclerView);
        // This listener passes the scrolling state to the adapter and removes deleted rows once
        // scrolling stops. onDestroyView removes it.
        recyclerView.addOnScrollListener(scrollListener);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshAll();
            }
        });
        swipeRefreshLayout.setColorSchemeResources(R.color.light_blue,
                R.color.holo_green_light,
                R.color.holo_orange_light,
                R.color.holo_purple);

        highlightsEmptyView = view.findViewById(R.id.highlights_empty);
        bookmarkEmptyView = view.findViewById(R.id.bookMark_empty);

        newActivitiesLayout = (LinearLayout) view.findViewById(R.id.new_activities_layout);
        newActivitiesLayout.setOnClickListener(this);
        // Assumes the layout gives this banner a GradientDrawable background. It is tinted with
        // the organisation branding colour when the chat-bubble branding flag is on, and with the
        // default primary colour otherwise.
        GradientDrawable background = (GradientDrawable) newActivitiesLayout.getBackground();
        int color = Flaggr.getInstance().isEnabled(R.bool.enable_chat_bubble_branding) ? OrgBranding.getInstance()
                .getBrandingColor() : ApplicationDelegate.getColor(R.color.def_primary_color);
        background.setColor(color);

        // Attaching the view last means presenter callbacks such as setListItems find the adapter
        // and views already set up.
        if (presenter != null) {
            presenter.onViewCreate(this);
        }
    }

    @Override
    public void onItemClick(FlowDetailsAdapter.FlowDetailsAdapterNotificationType type, DecoratedFeed feed, View view, Object param) {
        // For each of the four types, param is the clicked row's UserFlow. AUDIO stores it before
        // playing so that onPlayStateChanged can find the row.
        switch (type) {
            case AUDIO: {
                currentAudioFlow = (UserFlow) param;
                playAudio(feed);
                break;
            }

            case ATTACHMENT: {
                handleAttachmentClick(feed, (UserFlow) param);
                break;
            }

            case DECLINE_SIGN: {
                showDeclineSignReason((UserFlow) param);
                break;
            }

            case SIGN: {
                signFlow((UserFlow) param);
                break;
            }

        }
    }

    /**
     * Checks the network first. A flow in the adapter's deleted cache gets the deleted alert
     * instead of the sign screen. The base object is cast to SignatureFile, and its object id is
     * set to the binder id before the sign screen opens.
     */
    private void signFlow(UserFlow userFlow) {
        if (!AndroidUtils.checkNetwork(ApplicationDelegate.getContext())) {
            return;
        }

        if (adapter.isItemDeleted(userFlow)) {
            showFlowDeletedAlert();
            return;
        }

        if (userFlow != null) {
            final BinderObject binderObject = new BinderObject();
            binderObject.setObjectId(userFlow.getBinderId());

            SignatureFile signatureFile = null;

            final BinderFlow flow = userFlow.getFlow();
            if (flow != null) {
                signatureFile = (SignatureFile) flow.getBaseObject();
                if (signatureFile != null) {
                    signatureFile.setObjectId(userFlow.getBinderId());
                }
            }

            if (binderObject != null && signatureFile != null) {
                Navigator.navigateToSignAtFile(ApplicationDelegate.getContext(), binderObject, signatureFile, false);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 125 is the request code passed to the decline-reason screen in showDeclineSignReason. It
        // returns the reason, the signature file and a wrapped BinderObjectVO under the same keys
        // that were sent.
        if (requestCode == 125) {
            if (resultCode == Activity.RESULT_OK) {
                String reason = data.getStringExtra("KEY_DECLINE_REASON");
                SignatureFile signatureFile = data.getParcelableExtra("KEY_SIGN_FILE");
                BinderObjectVO binderObjectVO = Parcels.unwrap(data.getParcelableExtra("BinderObjectVO"));
                if (presenter != null && binderObjectVO != null && signatureFile != null) {
                    presenter.declineSign(binderObjectVO.toBinderObject(), signatureFile, reason);
                }
            }
        } else if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    Object object = Parcels.unwrap(data.getParcelableExtra("vo"));
                    if (object instanceof BinderMemberVO) {
                        BinderMember member = ((BinderMemberVO) object).toBinderMember();
                        if (presenter != null && binderFlow != null) {
                            presenter.assignTo(binderFlow, member);
                        }
                    } else if (object instanceof TeamMemberVO) {
                        TeamMember member = ((TeamMemberVO) object).toTeamMember();
                        if (presenter != null) {
                            presenter.assignTo(binderFlow, member);
                        }
                    }
                } else if (presenter != null) {
                    presenter.assignTo(binderFlow, null);
                }
            }
        }
    }

    /**
     * Runs the same network and deleted-flow checks as signFlow, then opens the reason screen for
     * result code 125. The bundle keys match the ones onActivityResult reads back.
     */
    private void showDeclineSignReason(UserFlow userFlow) {
        Log.i(TAG, "onDeclineSignClick: userFlow={}", userFlow);
        if (!AndroidUtils.checkNetwork(getContext())) {
            return;
        }

        if (adapter.isItemDeleted(userFlow)) {
            showFlowDeletedAlert();
            return;
        }

        if (userFlow != null) {
            BinderObject binderObject = new BinderObject();
            binderObject.setObjectId(userFlow.getBinderId());

            SignatureFile signatureFile = null;

            BinderFlow flow = userFlow.getFlow();
            if (flow != null) {
                signatureFile = (SignatureFile) flow.getBaseObject();
                if (signatureFile != null) {
                    signatureFile.setObjectId(userFlow.getBinderId());
                }
            }

            if (signatureFile != null) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("KEY_SIGN_FILE", signatureFile);
                BinderObjectVO binderObjectVO = new BinderObjectVO();
                binderObjectVO.copyFrom(binderObject);
                bundle.putParcelable("BinderObjectVO", Parcels.wrap(binderObjectVO));

                UIDevice.showAdaptiveUIForResult(getActivity(), this,
                        125, Navigator.getActivity(Navigator.STACK_ACTIVITY),
                        DeclineSignReasonFragment.class.getName(), bundle);
            }

        }
    }

    private void handleAttachmentClick(DecoratedFeed feed, UserFlow flow) {
        Log.i(TAG, "onAttachmentClick: feed={}, flow={}", feed, flow);
        if (feed == null || flow == null) {
            return;
        }

        if (presenter != null) {
            // Passes the underlying feed of the decorated feed so the presenter works with the
            // model object.
            presenter.checkAttachmentExist(feed.getOriginalFeed(), flow);
        }
    }

    private void playAudio(DecoratedFeed audioFeed) {
        if (voiceFeedHelper != null) {
            voiceFeedHelper.play(audioFeed);
        }
    }

    @Override
    public void setListItems(List<UserFlow> items) {
        // The empty view is chosen from the current filter before items arrive, and the adapter
        // gets the filter before addAll.
        if (adapter != null) {
            updateEmptyView();

            adapter.setFilterType(sFilterType);
            adapter.addAll(items);
        }
    }

    @Override
    public void notifyUserFlowsRemoved(List<UserFlow> userFlows, boolean updateNow) {
        Log.i(TAG, "notifyUserFlowsRemoved");
        if (adapter != null) {
            // With updateNow the rows are removed and the whole list is redrawn. Otherwise they
            // are only marked deleted: clicks on them show the deleted alert, and
            // removeDeletedItemsInView drops them once scrolling stops.
            if (updateNow) {
                adapter.removeAll(userFlows);
                adapter.notifyDataSetChanged();
            } else {
                adapter.cacheDeletedFlows(userFlows);
            }
        }
    }

    @Override
    public void notifyUserFlowsCreated(List<UserFlow> userFlows) {
    }

    @Override
    public void notifyUserFlowsUpdated(List<UserFlow> userFlows) {
        Log.i(TAG, "notifyUserFlowsUpdated: mIsUserVisibleHint={}", isFragmentUserVisible());
        // Updates are skipped while the highlights screen is hidden. Otherwise only rows inside
        // the visible range are rebound; others are just logged.
        if (adapter != null && isFragmentUserVisible() && userFlows != null) {
            for (UserFlow userFlow : userFlows) {
                int pos = adapter.getItemPosition(userFlow);
                final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                if (pos < layoutManager.findFirstVisibleItemPosition() || pos > layoutManager.findLastVisibleItemPosition()) {
                    Log.d(TAG, "notifyUserFlowsUpdated: position={}, not visible", pos);
                } else {
                    adapter.notifyItemChanged(pos);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved as a parcelable VO so that onCreate can restore the pending action's target.
        if (binderFlow != null) {
            BinderFlowVO vo = new BinderFlowVO();
            vo.copyFrom(binderFlow);
            outState.putParcelable("binderFlow", Parcels.wrap(vo));
        }
    }
    @Override
    public void showDatePicker(final BinderFlow binderFlow) {
        Log.d(TAG, "onDueDateClicked");
        if (binderFlow == null) {
            return;
        }
        // The field, not the parameter, is read when a date is picked, so the pick applies to
        // whichever flow is stored at that moment.
        this.binderFlow = binderFlow;

        TodoDatePickerDialog dpd = new TodoDatePickerDialog();

        final Calendar calendar = Calendar.getInstance();
        // A due date of 0 or less counts as unset, and the picker opens on today. An existing due
        // date starts the picker there and turns on the custom button, which clears the date
        // through onCustomButtonClick.
        if (binderFlow.getDueDate() > 0) {
            calendar.setTimeInMillis(binderFlow.getDueDate());

            Bundle arg = new Bundle();
            arg.putBoolean("showCustomButton", true);
            dpd.setArguments(arg);
        }
        dpd.setOnCustomButtonListener(this);
        dpd.initialize(
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                        // Only the date fields change, so the time of day comes from the existing
                        // due date or from the moment the dialog was built.
                        calendar.set(year, monthOfYear, dayOfMonth);
                        if (presenter != null) {
                            presenter.setDueDate(TrackingListFragment.this.binderFlow, calendar.getTimeInMillis());
                        }
                    }
                },
                calendar.get(Calendar.YEAR), // Initial year selection
                calendar.get(Calendar.MONTH), // Initial month selection
                calendar.get(Calendar.DAY_OF_MONTH) // Initial day selection
        );
        Calendar minDate = Calendar.getInstance();
        minDate.setTime(new Date());
        // Today is the earliest date that can be picked.
        dpd.setMinDate(minDate);
        // The tag comes back as dlgTag in onCustomButtonClick, which is how that click is tied to
        // this dialog.
        dpd.show(getActivity().getFragmentManager(), FLOW_DUE_DATE_DLG);
    }

    @Override
    public void onCustomButtonClick(String dlgTag, View v) {
        Log.i(TAG, "onCustomButtonClick: tag={}", dlgTag);
        if (FLOW_DUE_DATE_DLG.equals(dlgTag)) {
            if (presenter != null) {
                // 0 is the value showDatePicker treats as no due date, so this clears it.
                presenter.setDueDate(binderFlow, 0L);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // The presenter is detached before the views go away, so it stops calling into views that
        // are being destroyed.
        if (presenter != null) {
            presenter.onViewDestroy();
        }

        if (recyclerView != null) {
            recyclerView.removeOnScrollListener(scrollListener);
        }

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Both helpers are cleaned up and set to null; later callbacks check for null before using
        // them.
        if (voiceFeedHelper != null) {
            voiceFeedHelper.cleanup();
            voiceFeedHelper = null;
        }

        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
    }

    public void refreshAll() {
        // Removing the empty view means the cleared list shows no placeholder until setListItems
        // calls updateEmptyView again.
        if (recyclerView != null) {
            recyclerView.setEmptyView(null);
            recyclerView.scrollToPosition(0);
        }

        if (adapter != null) {
            adapter.clear();
        }

        if (presenter != null) {
            presenter.reload();
        }

        showNewActivitiesLayout(false);
    }

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // The adapter is told whenever scrolling starts or stops. Deleted rows are removed
            // only when the list is idle, so rows don't disappear mid-scroll.
            if (adapter != null) {
                boolean isScrolling = newState != RecyclerView.SCROLL_STATE_IDLE;
                adapter.setScrolling(isScrolling);

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    removeDeletedItemsInView();
                }
            }
        }
    };

    private void removeDeletedItemsInView() {
        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        final int firstVisiblePos = layoutManager.findFirstVisibleItemPosition();
        final int lastVisiblePos = layoutManager.findLastVisibleItemPosition();
        // Keyed by adapter position; 5 is only the starting capacity. Example: with rows 2 to 6
        // visible and row 4 deleted, the array holds {4: flow}.
        final SparseArray<UserFlow> deletedItems = new SparseArray<>(5);

        if (firstVisiblePos == -1 || firstVisiblePos > lastVisiblePos) {
            return;
        }

        for(int pos = firstVisiblePos; pos <= lastVisiblePos; pos++) {
            final UserFlow flow = adapter.getItem(pos);
            if (adapter.isItemDeleted(flow)) {
                deletedItems.put(pos, flow);
            }
        }

        adapter.removeDeletedItems(deletedItems);
    }

    private boolean isFragmentUserVisible() {
        // False when there is no parent fragment. When there is one, it is cast to
        // HighLightsFragment, whose visibility decides the result.
        return (getParentFragment() != null) && ((HighLightsFragment) getParentFragment()).isUserVisible();
    }

    public static void setFilterType(int filterType) {
        // Affects every instance, and takes effect at the next setListItems or
        // showNewActivitiesLayout call.
        sFilterType = filterType;
    }

    private void updateEmptyView() {
        // Each filter attaches its own empty view to the list and hides the other one, so at most
        // one placeholder shows.
        if (sFilterType == 0) {
            if (recyclerView != null) {
                recyclerView.setEmptyView(highlightsEmptyView);
            }

            if (bookmarkEmptyView != null) {
                bookmarkEmptyView.setVisibility(View.GONE);
            }
        } else {
            if (recyclerView != null) {
                recyclerView.setEmptyView(bookmarkEmptyView);
            }

            if (highlightsEmptyView != null) {
                highlightsEmptyView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void openBinder(UserBinder binder, BinderFlow binderFlow) {
        Navigator.navigateToBinder(getActivity(), binder, binderFlow);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.new_activities_layout) {
            refreshAll();
        }
    }

    @Override
    public void showNewActivitiesLayout(boolean isShow) {
        // The banner appears only under filter 0; any other filter, or isShow false, hides it.
        if (isShow && sFilterType == 0) {
            if (newActivitiesLayout != null) {
                newActivitiesLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (newActivitiesLayout != null) {
                newActivitiesLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        voiceFeedHelper = new VoiceFeedHelper(this);

        // Registered at UI rate and removed in onPause, so proximity readings arrive only while
        // the fragment is resumed.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void onPause() {
        super.onPause();
        sensorManager.unregisterListener(this);
        // Stops the shared player so audio does not keep playing after the screen leaves the
        // foreground.
        MediaPlayerHelper.getInstance(ApplicationDelegate.getContext()).stop();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        MediaPlayerHelper player = MediaPlayerHelper.getInstance(ApplicationDelegate.getContext());
        // With a headset plugged in, or while this user is in a live meet's VoIP channel, the
        // audio route is left unchanged.
        if (player.isHeadSetIn()) {
            return;
        }

        if (LiveMeetManager.getInst().isMeetInProgress()) {
            if (LiveMeetManager.getInst().getMyRoster().isInVoipChannel()) {
                return;
            }
        }
        float[] its = event.values;
        switch (event.sensor.getType()) {
            case Sensor.TYPE_PROXIMITY:
                // A reading of exactly 0.0 moves audio to the earpiece, but only while the player
                // is playing. Any other reading switches back to the speaker.
                if (its[0] == 0.0) {
                    if (player.isPlaying()) {
                        player.chaneToEarpiece();
                    }
                } else {
                    player.changeToSpeaker();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

}
