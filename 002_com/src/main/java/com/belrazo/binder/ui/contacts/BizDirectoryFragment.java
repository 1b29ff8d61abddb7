/*
 * Shows a business directory as a list that a presenter fills, and lets the user search, load more
 * pages and drill into directory levels. Fragment arguments choose what tapping a contact does:
 * toggle an invitee, start a direct chat, pick a phone number to return as an activity result, or
 * open a contact profile. onAttach reads the invite type and registers on the event bus, and
 * onCreate builds the presenter and adapter. onViewCreated wires the search box, the scroll state
 * and load-more, then hands this view to the presenter, which answers through updateUI and the
 * other view callbacks. onDestroyView detaches the presenter from the view and onDestroy cleans it
 * up.
 */
package com.belrazo.binder.ui.contacts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MXActivity;
import com.belrazo.binder.ui.base.MXListFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.common.MXProgressHUD;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.StackFragment;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.invitation.InviteMembersFragment;
import com.belrazo.binder.ui.profile.ContactProfileFragment;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.BizPageInfo;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.ClearableEditText;
import com.belrazo.binder.ui.widget.RefreshLayout;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.parceler.Parcels;

/**
 * Fragment view for Biz directory contact viewing function.
 *
 */
public class BizDirectoryFragment extends MXListFragment implements
        View.OnClickListener,
        MXActivity.IBackPressedListener,
        SimpleBarConfigurationFactory,
        BizDirectoryView,
        ContactsListAdapter.OnContactProfileListener {

    /**
     * Log tag, used when a list tap is refused while a progress HUD is showing.
     */
    private final static String TAG = BizDirectoryFragment.class.getSimpleName();

    private ClearableEditText searchEditText;
    private RefreshLayout refreshLayout;

    /**
     * Read from the "invite_type" argument in onAttach. Any nonzero value means invite mode, which
     * changes the title, keeps the Next button, makes rows selectable and turns taps into invitee
     * toggles.
     */
    private int inviteType;

    /**
     * Created in onCreate. Every use below is null-checked.
     */
    protected BizDirectoryPresenter mPresenter;

    /**
     * Captured when the bar configuration is applied. Until then updateTitle does nothing.
     */
    protected ActionBarView mActionbar;

    private ContactsListAdapter adapter;

    /**
     * Optional host callback. When it is set, contact profiles go to it instead of being opened
     * through UIDevice.
     */
    private OnBizDirectoryListener listener;

    public void setOnBizDirectoryListener(OnBizDirectoryListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The presenter is initialized with no argument here. It only gets the view later, in
        // onViewCreated.
        mPresenter = new BizDirectoryPresenterImpl();
        mPresenter.initialize(null);

        // The adapter is built once per fragment instance and attached to the list each time a
        // view is created. It shows pending status and hides the organization name.
        adapter = new ContactsListAdapter(getActivity(), ContactsListAdapter.FilterType.NONE, this);
        adapter.showPendingStatus(true);
        adapter.showOrgName(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in the inherited root-view field.
        mRootView = inflater.inflate(R.layout.fragment_biz_directory, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The list view must exist before setupRefreshLayout binds the refresh layout to it.
        super.onViewCreated(view, savedInstanceState);

        setupRefreshLayout(view);

        searchEditText = (ClearableEditText)view.findViewById(R.id.search_query);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Emptying the box makes the presenter drop the current search. updateUI writes
                // the page's keywords into this box, so empty keywords from the presenter also
                // reach this branch.
                if (s.length() == 0 && mPresenter != null) {
                    mPresenter.clearSearchText();
                }
            }
        });
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action runs a query. Load-more is switched off until
                // the next updateUI enables it again from the page info, and returning true
                // consumes the action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (refreshLayout != null) {
                        refreshLayout.setLoadMoreEnable(false);
                    }
                    String keywords = searchEditText.getText().toString();
                    if (mPresenter != null) {
                        mPresenter.searchUnitsAndUserByKeywords(keywords);
                    }
                    return true;
                }

                // Other editor actions are left to default handling.
                return false;
            }
        });

        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (adapter == null) {
                    return;
                }
                // The adapter is told whether the list is scrolling. On reaching idle, a refresh
                // is posted to the list's queue so the rows redraw after this callback has
                // returned.
                if (scrollState == SCROLL_STATE_IDLE) {
                    adapter.setScrolling(false);
                    getListView().post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
                else {
                    adapter.setScrolling(true);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        getListView().setAdapter(adapter);

        if (mPresenter != null) {
            // The presenter gets the view only after the adapter and listeners are in place, so
            // its first updateUI fills a fully wired list.
            mPresenter.onViewCreate(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mPresenter != null) {
            mPresenter.cleanup();
        }
    }

    @Override
    public void onDestroyView() {
        if (mPresenter != null) {
            // The presenter is detached before the views are torn down, so it stops calling into
            // this view while the views still exist.
            mPresenter.onViewDestroy();
        }

        super.onDestroyView();
    }

    private void setupRefreshLayout(View view) {
        refreshLayout = (RefreshLayout) view
                .findViewById(R.id.swipe_container);
        // The list is bound as the child the layout watches for load-more.
        refreshLayout.setChildView(getListView());
        refreshLayout.setColorSchemeResources(R.color.light_blue,
                R.color.holo_green_light, R.color.holo_orange_light,
                R.color.holo_purple);
        refreshLayout.setOnLoadListener(new RefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                if (mPresenter != null) {
                    // Load-more passes the current search text, so the next page continues the
                    // same query.
                    String keywords = searchEditText.getText().toString();
                    mPresenter.loadMore(keywords);
                }
            }
        });

        // Pull-to-refresh stays off for good. Load-more stays off until updateUI enables it.
        refreshLayout.setEnabled(false);
        refreshLayout.setLoadMoreEnable(false);
    }

    @Override
    public void onClick(View v) {
        // Handles the action bar buttons. Left goes back through the presenter. Right hides the
        // keyboard and passes this fragment's arguments to the activity's Next handler, if the
        // activity implements OnInviteListener.
        switch (v.getId()) {
            case R.id.btn_left_text:
                onBack();
                break;
            case R.id.btn_right_text:
                AndroidUtils.hideSoftKeyboard(ApplicationDelegate.getContext(), v);
                if (getActivity() instanceof InviteMembersFragment.OnInviteListener) {
                    ((InviteMembersFragment.OnInviteListener)getActivity()).onNextButtonClick(getArguments());
                }
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        inviteType = readInviteType();

        BusProvider.getInstance().register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Taps are ignored while a HUD is up, such as the call-connecting or meeting-starting
        // progress.
        if (MXProgressHUD.isShowing()) {
            Log.w(TAG, "data is loading, can not click item.");
            return;
        }

        Object data = l.getAdapter().getItem(position);
        // Rows that are not ContactInfo are ignored.
        if (!(data instanceof ContactInfo)) {
            return;
        }

        // The checks below run in a fixed order. A directory level always drills down, whatever
        // the mode. Otherwise invite mode wins over direct message, which wins over callee
        // selection, and a profile opens only when none of these apply.
        ContactInfo<?> item = (ContactInfo<?>)data;

        // type 5 is a directory level that holds further entries
        if (item.getType() == 5) {
            loadSubLevel(item);
        }
        else if (isInviteMode()) {
            toggleInvitee(item);
        }
        else if (isStartDirectMessage()) {
            startChat(item);
        }
        else if (isSelectCallee()) {
            showPhoneNumbers(item, v);
        }
        else {
            showContactProfile(item);
        }
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(final boolean isRootView) {
        return new SimpleBarConfiguration() {

            @Override
            public void configure(ActionBarView actionbar) {
                // Stored so that later updateUI calls can change the title.
                mActionbar = actionbar;

                actionbar.showDefaultBackButton(R.string.Back);

                // With a null title, updateTitle shows either the invite title or the default
                // directory title.
                updateTitle(null, isRootView);

                // The right (Next) button is kept only in invite mode.
                if (!isInviteMode()) {
                    actionbar.hideRightButton();
                }
            }
        };
    }

    /**
     * Invite mode always shows the Invite title and ignores the given one. Otherwise an empty
     * title falls back to Business Directory. The isRoot flag does not change the result.
     */
    protected void updateTitle(String title, boolean isRoot) {
        if (mActionbar == null) {
            return;
        }
        if (isInviteMode()) {
            mActionbar.setTitle(R.string.Invite);
        }
        else if (TextUtils.isEmpty(title)) {
            mActionbar.setTitle(R.string.Business_Directory);
        }
        else {
            mActionbar.setTitle(title);
        }
    }

    private boolean isInviteMode() {
        return inviteType != 0;
    }

    @Override
    public boolean onBack() {
        if (mPresenter != null) {
            mPresenter.onBackBtnPressed();
        }
        return true;
    }

    @Override
    public void popFragment() {
        // Inside a StackFragment this pops that stack. Otherwise the activity's fragment is
        // popped.
        Fragment parent = getParentFragment();
        if (parent instanceof StackFragment) {
            ((StackFragment)parent).pop();
        }
        else {
            UIDevice.popFragment(getActivity());
        }
    }

    private void showContactProfile(ContactInfo<?> c) {
        // If the contact yields no user, nothing happens. Otherwise the profile gets a
        // Parceler-wrapped entity with the user's object and item ids, with the
        // remove-from-contacts option hidden.
        UserObject user = c.toUserObject();
        if (user != null) {
            Bundle args = new Bundle();
            EntityVO value = new EntityVO();
            value.setObjectId(user.getObjectId());
            value.setItemId(user.getId());

            args.putParcelable("vo", Parcels.wrap(value));
            args.putBoolean("show_remove_from_contacts", false);

            if (listener != null) {
                listener.showBizContactProfile(args);
            } else {
                UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY),
                        ContactProfileFragment.class.getName(), args, "member_profile_fragment");
            }
        }
    }

    private int readInviteType() {
        // Without arguments the type is 0, which is not invite mode.
        if (getArguments() == null) {
            return 0;
        }
        return getArguments().getInt("invite_type", 0);
    }

    private void toggleInvitee(ContactInfo<?> item) {
        // The checked flag is flipped first, so the state read next is the new one and decides
        // whether the presenter hears added or removed.
        toggleChecked(item);
        if (mPresenter != null) {
            boolean checked = item.isChecked();
            if (checked) {
                mPresenter.notifyInviteeAdded(item);
            }
            else {
                mPresenter.notifyInviteeRemoved(item);
            }
        }
    }

    private void toggleChecked(ContactInfo<?> child) {
        if (adapter == null || child == null) {
            return;
        }
        boolean checked = child.isChecked();
        // Flips the row's checked state and redraws the list. A null adapter or item leaves it
        // untouched.
        child.setChecked(!checked);

        adapter.notifyDataSetChanged();
    }

    private void loadSubLevel(ContactInfo<?> item) {
        // Drilling into a level switches load-more off until the presenter's next updateUI.
        refreshLayout.setLoadMoreEnable(false);

        if (mPresenter != null) {
            mPresenter.getSubLevelData(item);
        }
    }

    @Override
    public void updateUI(BizPageInfo info, boolean isRoot) {
        if (info == null) {
            return;
        }

        if (adapter != null) {
            // Each update replaces the whole list. When selecting a callee, rows with no mobile,
            // work or extension number are dropped. For example, a contact with only an extension
            // number is kept, and one with all three empty is skipped.
            adapter.clear();

            List<ContactInfo<?>> originalData = (List) info.getListData();
            if (isSelectCallee()) {
                List<ContactInfo<?>> filterData = new ArrayList<>();
                for (ContactInfo<?> contactInfo : originalData) {
                    if (TextUtils.isEmpty(contactInfo.getPhoneNum()) &&
                            TextUtils.isEmpty(contactInfo.getWorkPhoneNum()) &&
                            TextUtils.isEmpty(contactInfo.getExtPhoneNum())) {
                        // skip contacts without any phone number
                        continue;
                    }

                    filterData.add(contactInfo);
                }

                adapter.addAll(filterData);
            }
            else {
                adapter.addAll(originalData);
            }

            // The page info decides whether rows are sorted, and the adapter is told which state
            // applies.
            if (info.isSort()) {
                adapter.sort();
                adapter.setIsSort(true);
            }
            else {
                adapter.setIsSort(false);
            }

            // Rows are checkable only in invite mode.
            adapter.setItemSelectable(isInviteMode());
            adapter.notifyDataSetChanged();
        }

        if (refreshLayout != null) {
            // Load-more follows the page info, and any load-more spinner is stopped.
            refreshLayout.setLoadMoreEnable(info.isLoadMoreEnable());
            refreshLayout.setLoading(false);
        }

        updateTitle(info.getTitle(), isRoot);
        // Writing the page's keywords into the search box can trigger the clear-search watcher
        // when they are empty.
        setSearchText(info.getKeywords());
    }

    @Override
    public void onChatButtonClick(ContactInfo contact) {
        // do nothing
    }

    @Override
    public void onCallButtonClick(ContactInfo contact) {
        if (mPresenter != null) {
            // The call request goes to the presenter.
            mPresenter.makeCall(contact);
        }
    }

    private void setSearchText(String keywords) {
        if (searchEditText != null) {
            searchEditText.setText(keywords);
        }
    }

    private boolean isStartDirectMessage() {
        if (getArguments() == null) {
            return false;
        }
        return getArguments().getBoolean("start_direct_message", false);
    }

    private void startChat(ContactInfo c) {
        UserObject user = c.toUserObject();
        if (user != null) {
            Bundle args = new Bundle();
            EntityVO value = new EntityVO();
            value.setObjectId(user.getObjectId());
            value.setItemId(user.getId());

            args.putParcelable("vo", Parcels.wrap(value));
            UIDevice.pushFragment(getActivity(), StartChatFragment.class, args, false, "start_chat_fragment");
        }
    }

    @Override
    public void onInviteeStateChanged(ContactInfo contact) {
        // Checkmarks are redrawn only in invite mode.
        if (inviteType != 0) {
            // invite mode
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void navigateToCall(UserObject peer) {
        Bundle args = new Bundle();
        // The peer is wrapped in a UserImpl and passed as "call_peer_user" to the audio call
        // screen.
        args.putParcelable("call_peer_user", new UserImpl(peer));
        Navigator.navigateToAudioCall(getContext(), null, args);
    }

    @Override
    public void showAudioCallProgress() {
        // While this HUD shows, onListItemClick refuses taps.
        MXProgressHUD.show(getActivity(), ApplicationDelegate.getString(R.string.Connecting));
    }

    @Override
    public void showStartMeetProgress() {
        MXProgressHUD.show(getActivity(), ApplicationDelegate.getString(R.string.Starting));
    }

    @Override
    public void showCallFailedAlert() {
        UIDevice.showCallFailedAlert(getContext());
    }

    @Override
    public void navigateToMeet() {
        Navigator.navigateToMeet(getContext(), null);
    }

    private boolean isSelectCallee() {
        if (getArguments() == null) {
            return false;
        }
        return getArguments().getBoolean("select_callee", false);
    }

    private void showPhoneNumbers(ContactInfo item, View anchor) {
        if (item == null) {
            return;
        }

        final String phoneNumber = item.getPhoneNum();
        final String workPhoneNumber = item.getWorkPhoneNum();
        final String extPhoneNumber = item.getExtPhoneNum();

        // Collects the distinct non-empty numbers in the order mobile, work, extension. For
        // example, mobile "100", work "100" and an empty extension give just ["100"].
        List<String> numbers = new ArrayList<>();
        if (!TextUtils.isEmpty(phoneNumber) && !numbers.contains(phoneNumber)) {
            numbers.add(phoneNumber);
        }
        if (!TextUtils.isEmpty(workPhoneNumber) && !numbers.contains(workPhoneNumber)) {
            numbers.add(workPhoneNumber);
        }
        if (!TextUtils.isEmpty(extPhoneNumber) && !numbers.contains(extPhoneNumber)) {
            numbers.add(extPhoneNumber);
        }

        // With two or more distinct numbers, a popup lists them, and the chosen item's title is
        // returned as the number.
        if (numbers.size() > 1) {
            PopupMenu popupMenu = new PopupMenu(getContext(), anchor);
            for (String number : numbers) {
                popupMenu.getMenu().add(Menu.NONE, Menu.NONE, Menu.NONE, number);
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    finishWithPhoneNumber(menuItem.getTitle().toString());
                    return true;
                }
            });
            popupMenu.show();
        }
        else {
            // With at most one distinct number, the first non-empty one in the same order is
            // returned. With none, null is passed, which cancels.
            if (!StringUtils.isEmpty(phoneNumber)) {
                finishWithPhoneNumber(phoneNumber);
            }
            else if (!StringUtils.isEmpty(workPhoneNumber)) {
                finishWithPhoneNumber(workPhoneNumber);
            }
            else if (!StringUtils.isEmpty(extPhoneNumber)) {
                finishWithPhoneNumber(extPhoneNumber);
            }
            else {
                finishWithPhoneNumber((String) null);
            }
        }
    }

    private void finishWithPhoneNumber(String phoneNumber) {
        // A non-empty number ends the screen with RESULT_OK and "selected_contact_number".
        // Anything else ends it with RESULT_CANCELED and no data.
        if (!TextUtils.isEmpty(phoneNumber)) {
            Intent data = new Intent();
            data.putExtra("selected_contact_number", phoneNumber);
            UIDevice.destroyAdaptiveUIForResult(getActivity(), Activity.RESULT_OK, data);
        }
        else {
            UIDevice.destroyAdaptiveUIForResult(getActivity(), Activity.RESULT_CANCELED, null);
        }
    }

    /**
     * Lets a host take over showing a contact's profile, using the same argument bundle that would
     * open ContactProfileFragment.
     */
    public interface OnBizDirectoryListener {
        void showBizContactProfile(Bundle args);
    }
}
