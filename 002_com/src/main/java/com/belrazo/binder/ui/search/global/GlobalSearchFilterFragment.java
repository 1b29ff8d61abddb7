/*
 * Lets the user pick search filters (contacts who shared, conversations shared in, and a sent-date
 * range) and returns them to the calling activity. Starting values are read from the fragment
 * arguments under "shared_by_filter", "shared_in_filter" and "date_sent_filter". applyFilters
 * writes the current selection back under the same keys in an OK result, so arguments and result
 * make a round trip. Contacts are picked through a local broadcast and come back through the
 * presenter's event subscription into updateSharedBy, while conversations are picked in an
 * activity started for a result. Each update refreshes its label and calls updateButtonStates,
 * which enables reset when any filter is set and apply only when the selection differs from the
 * arguments.
 */
package com.belrazo.binder.ui.search.global;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.GlobalSearchInteractor;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.app.SdkIntent;
import com.belrazo.binder.ui.base.MvpFragment;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.search.selectchannel.SelectChannelFragment;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.widget.mxdatepicker.MXDatePickerDialog;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.parceler.Parcels;

public class GlobalSearchFilterFragment extends MvpFragment<GlobalSearchFilterContract$Presenter>
        implements View.OnClickListener, GlobalSearchFilterContract$View {
    public static final String TAG = GlobalSearchFilterFragment.class.getSimpleName();

    /**
     * Request code for the conversation picker; onActivityResult reads the selection only for this
     * code.
     */
    public static final int REQUEST_CODE_SELECT_CHANNEL = 301;

    /**
     * Start and end of the date filter in epoch milliseconds; the filter counts as set only when
     * both are nonzero, and 0 on both means any date.
     */
    private long dateFrom = 0;
    private long dateTo = 0;
    /**
     * Mirrors whether the date label shows a range; it is written by updateDateRangeText and
     * resetFilters and counted by updateButtonStates.
     */
    private boolean dateSelected = false;

    /**
     * Working selections, compared against the arguments by hasFilterChanged; sharedByContacts
     * must stay an ArrayList because applyFilters casts it to one.
     */
    private List<ContactInfo> sharedByContacts = new ArrayList<>();
    /**
     * Conversations are kept as UserBinder here and converted to and from UserBinderVO wherever
     * they cross into arguments, results or the picker.
     */
    private List<UserBinder> sharedInBinders = new ArrayList<>();

    private TextView resetView;
    private TextView sharedByView;
    private TextView sharedInView;
    private TextView dateSentView;

    private Button applyButton;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The presenter exists from onCreate, but it only gets the view and its event-bus
        // registration later, in onViewCreated.
        mPresenter = new GlobalSearchFilterPresenter();
        mPresenter.initialize(null);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_global_search_filter, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // The options menu is enabled only when an action bar exists, so the home arrow
                // reaches onOptionsItemSelected.
                setHasOptionsMenu(true);
            }
        }

        resetView = (TextView) view.findViewById(R.id.tv_reset);
        resetView.setOnClickListener(this);
        // Reset starts disabled; any filter restored from the arguments re-enables it through
        // updateButtonStates.
        resetView.setEnabled(false);

        applyButton = (Button) view.findViewById(R.id.btn_apply);
        applyButton.setOnClickListener(this);

        sharedByView = (TextView) view.findViewById(R.id.tv_shared_by);
        View layout_shared_by = view.findViewById(R.id.layout_shared_by);
        layout_shared_by.setOnClickListener(this);

        sharedInView = (TextView) view.findViewById(R.id.tv_shared_in);

        View layout_shared_in = view.findViewById(R.id.layout_shared_in);
        layout_shared_in.setOnClickListener(this);
        // With the binder_search argument set, the shared-in row is hidden, though a restored
        // conversation filter still fills its label.
        if (isBinderSearch()) {
            layout_shared_in.setVisibility(View.GONE);
        }

        View layout_date_sent = view.findViewById(R.id.layout_date_sent);
        layout_date_sent.setOnClickListener(this);

        dateSentView = (TextView) view.findViewById(R.id.tv_date_sent);

        // This must run after every label is looked up, because the update methods write to those
        // views.
        restoreFilters();

        // From here on, contact selections posted as events reach updateSharedBy.
        mPresenter.onViewCreate(this);
    }

    /**
     * Fills the labels and working state from the arguments. When no shared-by list is present,
     * the label falls back to the member or user default, and a missing conversation or date
     * filter leaves those labels as the layout set them.
     */
    protected void restoreFilters() {
        List<ContactInfo> sharedBy = getSharedByFilter();
        if (sharedBy != null) {
            updateSharedBy(sharedBy);
        } else {
            // restore to default:
            if (isBinderSearch()) {
                sharedByView.setText(R.string.Any_Member);
            } else {
                sharedByView.setText(R.string.Any_User);
            }
        }

        List<UserBinderVO> sharedIn = getSharedInFilter();
        if (sharedIn != null) {
            updateSharedIn(sharedIn);
        }

        GlobalSearchInteractor.DateRange dateRange = getDateRangeFilter();
        if (dateRange != null) {
            // Only the restored range is copied here; updateDateRangeText then derives the label
            // and dateSelected from it.
            dateFrom = dateRange.getFrom();
            dateTo = dateRange.getTo();
            updateDateRangeText();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Going back cancels, so the caller keeps whatever filters it had before this screen
            // opened.
            getActivity().setResult(Activity.RESULT_CANCELED);
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.layout_date_sent) {
            performSelectDateRange();
        } else if (id == R.id.layout_shared_by) {
            openInviteMembers();
        } else if (id == R.id.layout_shared_in) {
            openSelectChannel();
        } else if (id == R.id.btn_apply) {
            applyFilters();
        } else if (id == R.id.tv_reset) {
            resetFilters();
        }
    }

    /**
     * Opens the range picker preset to the current range; with no range set, both calendars start
     * at time 0.
     */
    protected void performSelectDateRange() {
        Calendar from = Calendar.getInstance(Locale.getDefault());
        from.setTimeInMillis(dateFrom);

        Calendar to = Calendar.getInstance(Locale.getDefault());
        to.setTimeInMillis(dateTo);

        showDatePicker(new MXDatePickerDialog.onMXMultipleDateSetListener() {
            @Override
            public void onDatesSet(List<Calendar> byDays, boolean isCancel) {
                // Two or more picked days become a range; fewer, or a null list, clear the filter.
                // Example: picking the 3rd through the 5th gives from = the 3rd at 00:00:00 and to
                // = the 5th at 23:59:59, so the whole last day is included.
                if (byDays != null && byDays.size() > 1) {
                    Calendar from = byDays.get(0);
                    from.set(Calendar.HOUR_OF_DAY, 0);
                    from.set(Calendar.MINUTE, 0);
                    from.set(Calendar.SECOND, 0);
                    dateFrom = from.getTimeInMillis();

                    Calendar to = byDays.get(byDays.size() - 1);
                    to.set(Calendar.HOUR_OF_DAY, 23);
                    to.set(Calendar.MINUTE, 59);
                    to.set(Calendar.SECOND, 59);
                    dateTo = to.getTimeInMillis();
                } else {
                    // clear date range
                    dateFrom = dateTo = 0;
                }

                updateDateRangeText();
            }
        }, from, to);
    }

    private void showDatePicker(MXDatePickerDialog.onMXMultipleDateSetListener listener,
            Calendar from, Calendar to) {
        // The buttons get null listeners; the chosen days reach the caller only through the
        // multiple-date listener.
        new MXDatePickerDialog.Builder(getActivity())
                .setSelectionMode(3)
                .setAccentColor(OrgBranding.getInstance().getBrandingColor())
                .setMXPositiveButton(
                        ApplicationDelegate.getString(R.string.OK).toUpperCase(), null)
                .setMXNegativeButton(
                        ApplicationDelegate.getString(R.string.Cancel).toUpperCase(), null)
                .setMXNeutralButton(
                        ApplicationDelegate.getString(R.string.Clear).toUpperCase(), null)
                .setMXTitle(ApplicationDelegate.getString(R.string.Select_Date))
                .setOnMXMultipleDateSetListener(listener)
                .setSelectedDateRange(from, to)
                .show();
    }

    private void updateDateRangeText() {

        String dateStr;

        // A range is shown only when both ends are set; otherwise the label reads any date and
        // dateSelected is cleared.
        if (dateFrom != 0 && dateTo != 0) {
            // if same year, same day
            Calendar from = Calendar.getInstance();
            from.setTimeInMillis(dateFrom);

            Calendar to = Calendar.getInstance();
            to.setTimeInMillis(dateTo);

            int formatFlags = DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_SHOW_YEAR;

            // The check compares era, year and day of year, so a range that starts and ends on the
            // same day shows one abbreviated date instead of that date repeated around a dash.
            if (from.get(Calendar.ERA) == to.get(Calendar.ERA) &&
                    from.get(Calendar.YEAR) == to.get(Calendar.YEAR) &&
                    from.get(Calendar.DAY_OF_YEAR) == to.get(Calendar.DAY_OF_YEAR)) {
                // same day: display a single date
                dateStr = DateUtils.formatDateTime(
                        ApplicationDelegate.getInstance().getApplication(),
                        dateFrom, formatFlags);

            } else {
                // different days: display as a date range
                dateStr = DateUtils.formatDateTime(
                        ApplicationDelegate.getInstance().getApplication(),
                        dateFrom, formatFlags) + " - "
                        + DateUtils.formatDateTime(ApplicationDelegate.getInstance().getApplication(),
                        dateTo, formatFlags);
            }

            dateSentView.setText(dateStr);
            dateSelected = true;

        } else {
            dateSentView.setText(R.string.Any_Date);
            dateSelected = false;
        }

        // Apply is re-evaluated after each date change, so choosing the same range as the
        // arguments leaves it disabled.
        updateButtonStates(false);
    }

    /**
     * Clears every filter on screen and in state without finishing; the empty selection is only
     * returned when apply is pressed, and apply is enabled only if the arguments held filters.
     */
    private void resetFilters() {
        dateSentView.setText(R.string.Any_Date);
        if (isBinderSearch()) {
            sharedByView.setText(R.string.Any_Member);
        } else {
            sharedByView.setText(R.string.Any_User);
        }

        sharedInView.setText(R.string.Any_Conversation);
        dateTo = dateFrom = 0;
        dateSelected = false;

        sharedByContacts.clear();
        sharedInBinders.clear();

        updateButtonStates(true);
    }

    private void updateButtonStates(boolean isReset) {
        // Counts active filters: a set date counts as one, and each contact or conversation counts
        // as one. Example: a date plus two contacts gives 3, which enables reset.
        int selectedCounts = 0;
        if (dateSelected) {
            selectedCounts += 1;
        }

        if ((selectedCounts + sharedByContacts.size() + sharedInBinders.size()) > 0) {
            // reset button is ON if any filter selected
            if (resetView != null) {
                resetView.setEnabled(true);
            }
        } else {
            if (resetView != null) {
                resetView.setEnabled(false);
            }
        }

        if (applyButton != null) {
            applyButton.setEnabled(hasFilterChanged());
        }
    }

    /**
     * Preselects the current contacts in the invite picker; a contact whose user object is not a
     * UserObject is left out of the preselection. The picker is reached by a local broadcast, and
     * its result does not return here: it arrives as an event handled by the presenter.
     */
    private void openInviteMembers() {
        Bundle metaInfo = new Bundle();
        List<EntityVO> preselectVO = new ArrayList<>();

        if (sharedByContacts != null && !sharedByContacts.isEmpty()) {
            for (ContactInfo item : sharedByContacts) {
                if (item.getUserObject() instanceof UserObject) {
                    UserObject user = (UserObject) item.getUserObject();
                    UserObjectVO userObjectVO = new UserObjectVO();
                    userObjectVO.setItemId(user.getId());
                    userObjectVO.setObjectId(user.getObjectId());
                    preselectVO.add(userObjectVO);
                }
            }
            metaInfo.putParcelable("extra_invited_members", Parcels.wrap(preselectVO));
        }

        metaInfo.putBoolean("invite_support_email", false);

        Intent intent = new Intent(SdkIntent.ACTION_INVITE_PEOPLE);

        if (isBinderSearch()) {
            // For a binder search, the binder from this fragment's arguments is passed on to the
            // picker.
            metaInfo.putParcelable("BinderObjectVO", getArguments().getParcelable("BinderObjectVO"));
            metaInfo.putBoolean("binder_search", isBinderSearch());
        }

        intent.putExtra("arg_contains_myself", true);
        intent.putExtra("invite_type", 21);
        intent.putExtras(metaInfo);

        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    @Override
    public void updateSharedBy(List<ContactInfo> contactInfos) {
        // contactInfos must not be null, because addAll runs before the null check below.
        sharedByContacts.clear();
        sharedByContacts.addAll(contactInfos);
        if (contactInfos != null && !contactInfos.isEmpty()) {
            // One contact shows its display name; more show a count. For example, three contacts
            // in a binder search format x_Members with 3.
            if (sharedByContacts.size() == 1) {
                ContactInfo contactInfo = contactInfos.get(0);
                sharedByView.setText(contactInfo.getDisplayName());
            } else {
                if (isBinderSearch()) {
                    sharedByView.setText(getString(R.string.x_Members, sharedByContacts.size()));
                } else {
                    sharedByView.setText(getString(R.string.x_Users, sharedByContacts.size()));
                }
            }
        } else {
            if (isBinderSearch()) {
                sharedByView.setText(R.string.Any_Member);
            } else {
                sharedByView.setText(R.string.Any_User);
            }
        }
        updateButtonStates(false);
    }

    /**
     * Converts the picker's VOs to UserBinder; a null or empty list resets the label to any
     * conversation.
     */
    private void updateSharedIn(List<UserBinderVO> userBinderVOS) {
        sharedInBinders.clear();
        if (userBinderVOS != null) {
            for (UserBinderVO binderVO : userBinderVOS) {
                sharedInBinders.add(binderVO.toUserBinder());
            }
        }

        if (sharedInBinders == null || sharedInBinders.isEmpty()) {
            sharedInView.setText(R.string.Any_Conversation);
        } else if (sharedInBinders.size() == 1) {
            sharedInView.setText(BinderUtil.getDisplayTitle(sharedInBinders.get(0)));
        } else {
            sharedInView.setText(getString(R.string.x_Conversations, sharedInBinders.size()));
        }

        updateButtonStates(false);
    }

    private void openSelectChannel() {
        // open channel selection with the current binders preselected
        Bundle metaInfo = new Bundle();
        List<EntityVO> preselectVO = new ArrayList<>();

        if (sharedInBinders != null && !sharedInBinders.isEmpty()) {
            for (UserBinder item : sharedInBinders) {
                UserBinderVO userBinderVO = new UserBinderVO();
                userBinderVO.setItemId(item.getId());
                userBinderVO.setObjectId(item.getObjectId());
                preselectVO.add(userBinderVO);
            }
            metaInfo.putParcelable("extra_select_channel", Parcels.wrap(preselectVO));
        }

        // The picker is started for a result through this fragment, so the selection comes back to
        // this fragment's onActivityResult with REQUEST_CODE_SELECT_CHANNEL.
        UIDevice.showAdaptiveUIForResult(getActivity(), this,
                REQUEST_CODE_SELECT_CHANNEL, MXStackActivity.class,
                SelectChannelFragment.class.getName(), metaInfo);
    }

    private void applyFilters() {
        Intent result = new Intent();

        // Only non-empty filters are written; an absent key therefore means no filter, which is
        // how the argument getters read it when this screen opens again.
        if (!sharedByContacts.isEmpty()) {
            result.putParcelableArrayListExtra("shared_by_filter", (ArrayList<ContactInfo>) sharedByContacts);
        }

        if (!sharedInBinders.isEmpty()) {
            List<UserBinderVO> userBinderVOS = new ArrayList<>(3);
            for (UserBinder item : sharedInBinders) {
                userBinderVOS.add(UserBinderVO.fromUserBinder(item));
            }
            result.putExtra("shared_in_filter", Parcels.wrap(userBinderVOS));
        }

        // The date range is returned only when both ends are set, matching how updateDateRangeText
        // decides that a range exists.
        if (dateFrom != 0 && dateTo != 0) {
            GlobalSearchInteractor.DateRange range = new GlobalSearchInteractor.DateRange(dateFrom, dateTo);
            result.putExtra("date_sent_filter", range);
        }

        getActivity().setResult(Activity.RESULT_OK, result);
        getActivity().finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker leaves the current filters untouched.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == REQUEST_CODE_SELECT_CHANNEL && data != null && data.getExtras() != null) {
            // The selection is read under the same key that openSelectChannel used for the
            // preselection.
            List<UserBinderVO> selectedChannels = Parcels.unwrap(data.getExtras().getParcelable("extra_select_channel"));
            updateSharedIn(selectedChannels);
        }
    }

    /**
     * Compares the selection with the arguments by id. Sizes are compared first, then each old id
     * is looked up in the current list, so order does not matter: old [a, b] and current [b, a]
     * count as unchanged. Duplicates are not counted, so old [a, a] and current [a, b] also count
     * as unchanged.
     */
    private boolean hasFilterChanged() {
        List<ContactInfo> oldUserInfos = getSharedByFilter();
        List<UserBinderVO> oldBinders = getSharedInFilter();
        GlobalSearchInteractor.DateRange oldDateRange = getDateRangeFilter();

        List<String> oldUserIdList = new ArrayList<>();
        List<String> currentUserIds = new ArrayList<>();

        if (oldUserInfos != null) {
            for (ContactInfo userInfo : oldUserInfos) {
                oldUserIdList.add(userInfo.getUserId());
            }
        }

        if (sharedByContacts != null) {
            for (ContactInfo userInfo : sharedByContacts) {
                currentUserIds.add(userInfo.getUserId());
            }
        }
        if (oldUserIdList.size() != currentUserIds.size()) {
            Log.d(TAG, "User size Change");
            return true;
        }
        for (String userId : oldUserIdList) {
            if (!currentUserIds.contains(userId)) {
                Log.d(TAG, "User Change");
                return true;
            }
        }

        List<String> oldBinderIdList = new ArrayList<>();
        List<String> currentBinderIds = new ArrayList<>();

        // Old conversations arrive as VOs and are converted so both sides are compared by
        // getBinderId.
        if (oldBinders != null) {
            for (UserBinderVO userBinderVO : oldBinders) {
                oldBinderIdList.add(userBinderVO.toUserBinder().getBinderId());
            }
        }

        if (sharedInBinders != null) {
            for (UserBinder userBinder : sharedInBinders) {
                currentBinderIds.add(userBinder.getBinderId());
            }
        }
        if (oldBinderIdList.size() != currentBinderIds.size()) {
            Log.d(TAG, "Binder size Change");
            return true;
        }
        for (String binderId : oldBinderIdList) {
            if (!currentBinderIds.contains(binderId)) {
                Log.d(TAG, "Binder Change");
                return true;
            }
        }

        // A missing old range is treated as 0 to 0, so a cleared range matches arguments that
        // carried no date filter.
        long oldTimeFrom = 0;
        long oldTimeTo = 0;

        if (oldDateRange != null) {
            oldTimeFrom = oldDateRange.getFrom();
            oldTimeTo = oldDateRange.getTo();
        }

        if (oldTimeFrom != dateFrom || oldTimeTo != dateTo) {
            Log.d(TAG, "Time Change");
            return true;
        }

        return false;
    }

    /**
     * Without arguments this is not a binder search, and the filter getters below return null.
     */
    private boolean isBinderSearch() {
        if (getArguments() == null) {
            return false;
        }
        return getArguments().getBoolean("binder_search");
    }

    private List<ContactInfo> getSharedByFilter() {
        if (getArguments() == null) {
            return null;
        }
        return getArguments().getParcelableArrayList("shared_by_filter");
    }

    private List<UserBinderVO> getSharedInFilter() {
        if (getArguments() == null) {
            return null;
        }
        return Parcels.unwrap(getArguments().getParcelable("shared_in_filter"));
    }

    private GlobalSearchInteractor.DateRange getDateRangeFilter() {
        if (getArguments() == null) {
            return null;
        }
        return (GlobalSearchInteractor.DateRange) getArguments().getParcelable("date_sent_filter");
    }
}
