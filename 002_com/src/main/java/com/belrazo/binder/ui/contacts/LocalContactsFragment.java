/*
 * Lists the device's address-book contacts in a searchable list with an index scroller, used to
 * pick invitees, to return a chosen phone number, or to start a private chat with a typed email.
 * onCreate reads the invite type from the arguments and builds the presenter. onViewCreated wires
 * the views, registers this view with the presenter and then either asks for READ_CONTACTS or has
 * the presenter read contacts. The presenter answers through setListItems, onInviteeStateChanged
 * and the add-contact callbacks. The invite type decides whether rows are selectable and which
 * action-bar title and buttons appear.
 */
package com.belrazo.binder.ui.contacts;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.UserContact;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.branding.widget.BrandingTextView;
import com.belrazo.binder.ui.call.uc.dialpad.MobileContactsPresenterImpl;
import com.belrazo.binder.ui.common.AppDefs;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.StackFragment;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.invitation.InviteMembersFragment;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.ImageRecycler;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.LocalContact;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.indexFastScrollView.IndexFastScrollSectionView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.lang3.StringUtils;
import org.parceler.Parcels;

/**
 * Acts as the search field's text watcher, the list's click handler, the action-bar click and
 * configuration source, and the view the presenter drives.
 */
@SuppressWarnings("rawtypes")
public
class LocalContactsFragment extends MXFragment implements TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener, SimpleBarConfigurationFactory, LocalContactsView, OtherContactsListAdapter.OnEventListener, Observer {
    /**
     * Log tag for the permission request message.
     */
    private static final String TAG = LocalContactsFragment.class.getSimpleName();
    /**
     * Cached from the arguments in onCreate. Zero means browse mode and any other value means
     * selection mode. Value 11 swaps Back for Skip, and value 15 preloads already-invited members.
     */
    private int inviteType;

    private ListView listView;
    private EditText searchEditText;
    private OtherContactsListAdapter adapter;

    private LocalContactsPresenter presenter;
    private View emailHeaderView;
    /**
     * Tracks whether emailHeaderView is attached to the list, so the header is added at most once
     * and removed only when present.
     */
    private boolean emailHeaderAdded;
    private IndexFastScrollSectionView indexScrollView;

    /**
     * Stays null unless the invite type is 15, so markAlreadyInvited does nothing for other types.
     */
    private List<Object> invitedMembers = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.inviteType = getInviteType();
        // Type 15 carries the members invited so far, so their rows can start checked when
        // contacts arrive.
        if (inviteType == 15) {
            // get the already invited ones
            Parcelable parcelable = super.getArguments().getParcelable("extra_invited_members");
            // Unchecked cast: markAlreadyInvited later skips any element that is not a
            // LocalContact.
            invitedMembers = (List<Object>) Parcels.unwrap(parcelable);
        }

        presenter = new MobileContactsPresenterImpl(ApplicationDelegate.getContext());
        // The presenter is initialised with the loader manager here, before onViewCreated calls
        // onViewCreate and readContacts on it.
        presenter.initialize(getLoaderManager());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("type_email_view_added", this.emailHeaderAdded);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (adapter != null) {
            // The adapter's images are recycled and the reference is cleared, so refresh and the
            // null checks elsewhere become no-ops after destroy.
            ImageRecycler.recycleAdapterView(adapter);
            adapter = null;
        }
    }

    @Override
    public void update(Observable observable, Object data) {
    }

    /**
     * Returns 0 when there are no arguments or no invite_type key, which puts the fragment in
     * browse mode.
     */
    protected int getInviteType() {
        if (getArguments() == null) {
            return 0;
        }

        return getArguments().getInt("invite_type", 0);
    }

    public void refresh() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_people_list, container, false);
        // The email header row exists only when adding contacts is enabled. When it is null,
        // onTextChanged and onItemClick skip all header handling.
        if (Flaggr.getInstance().isEnabled(R.bool.enable_add_contact)) {
            emailHeaderView = inflater.inflate(R.layout.row_type_email, null);
            ((BrandingTextView) emailHeaderView.findViewById(R.id.invite_text)).setText("+ " + ApplicationDelegate.getString(R.string.INVITE));
        }

        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        searchEditText = (EditText) view.findViewById(R.id.search_query);
        if (!Flaggr.getInstance().isEnabled(R.bool.enable_add_contact)) {
            searchEditText.setHint(R.string.Search);
        } else {
            searchEditText.setHint(R.string.Search_or_type_email_to_invite);
        }

        searchEditText.addTextChangedListener(this);

        adapter = new OtherContactsListAdapter(getActivity());
        adapter.setOnEventListener(this);
        // Rows are checkable only in selection mode, which is any non-zero invite type.
        adapter.setItemSelectable(isSelectionMode());

        listView = (ListView) view.findViewById(android.R.id.list);

        listView.setAdapter(adapter);
        listView.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
            }
        });

        if (isSelectionMode()) {
            listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        } else {
            listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        }

        listView.setItemsCanFocus(true);
        listView.setOnItemClickListener(this);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int lastScrollState;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                lastScrollState = scrollState;
                // A fling falls to default and only marks the adapter as scrolling. Coming to rest
                // or dragging by touch clears the flag and redraws the rows.
                switch (scrollState) {
                    case SCROLL_STATE_IDLE:
                    case SCROLL_STATE_TOUCH_SCROLL:
                        adapter.setScrolling(false);
                        adapter.notifyDataSetChanged();
                        break;
                    default:
                        adapter.setScrolling(true);
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        indexScrollView = (IndexFastScrollSectionView) view.findViewById(R.id.fast_scroll_section_view);
        indexScrollView.setListview(listView);
        indexScrollView.setAdapter(adapter);
        // The index stays hidden until setListItems receives a non-empty list.
        indexScrollView.setVisibility(View.GONE);

        // The view is registered with the presenter before contacts are read, so its callbacks
        // have a target.
        presenter.onViewCreate(this);

        // The permission is requested when checkSelfPermission returns true. Otherwise contacts
        // are read at once. After a request, reading resumes in onRequestPermissionsResult.
        if (AndroidUtils.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS)) {
            Log.i(TAG, "Request <READ_CONTACTS> permission");
            String[] permissions = new String[]{Manifest.permission.READ_CONTACTS};
            super.requestPermissions(permissions, AppDefs.REQUEST_CODE_READ_CONTACTS_PERMISSION);
        } else {
            presenter.readContacts();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case AppDefs.REQUEST_CODE_READ_CONTACTS_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Only a grant triggers a read. A denial or cancellation leaves the list empty
                    // and the index hidden.
                    if (presenter != null)
                        presenter.readContacts();
                }
                break;
            }
        }
    }

    @Override
    public void setListItems(List<ContactInfo<LocalContact>> localContacts) {
        // A null or empty list changes nothing and leaves the index hidden.
        if (localContacts != null && !localContacts.isEmpty()) {
            if (indexScrollView != null) {
                indexScrollView.setVisibility(View.VISIBLE);
            }

            // Rows are pre-checked before they reach the adapter, so the first draw already shows
            // invited members.
            for (ContactInfo contact : localContacts) {
                markAlreadyInvited(contact);
            }
            adapter.addAll(localContacts);
            adapter.sort();
        }
    }

    @Override
    public void onClick(View v) {
        int resId = v.getId();
        // Invite type 11 shows a Skip button in getBarConfiguration, and here that button tears
        // down the adaptive UI instead of going back.
        if (resId == R.id.btn_left_text) {
            if (inviteType == 11) {
                UIDevice.destroyAdaptiveUI(getActivity());
            } else {
                onBack();
            }
        } else if (resId == R.id.btn_right_text) {
            AndroidUtils.hideSoftKeyboard(ApplicationDelegate.getContext(), v);
            // The Next action is forwarded with this fragment's arguments only when the host
            // activity implements the invite listener. Otherwise the click does nothing.
            if (getActivity() instanceof InviteMembersFragment.OnInviteListener) {
                InviteMembersFragment.OnInviteListener onInviteListener = (InviteMembersFragment.OnInviteListener) getActivity();
                onInviteListener.onNextButtonClick(getArguments());
            }

        }
    }

    protected void onBack() {
        // Inside a StackFragment the fragment pops itself from that stack. Otherwise the
        // activity's fragment stack is popped.
        Fragment fragment = getParentFragment();
        if (fragment instanceof StackFragment) {
            ((StackFragment) fragment).pop();
        } else {
            UIDevice.popFragment(getActivity());
        }
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean rootView) {
        return new SimpleBarConfiguration() {

            @Override
            public void configure(ActionBarView actionbar) {
                // Stays empty for invite types not listed below, such as 6 or 9, so the bar shows
                // no title.
                String titleStr = "";
                int inviteType = getInviteType();
                switch (inviteType) {
                    case 0:
                        titleStr = getString(R.string.Add_Contacts);
                        break;
                    case 1:
                    case 2:
                    case 12:
                    case 14:
                        titleStr = getString(R.string.Invite);
                        break;
                    case 3:
                    case 5:
                    case 7:
                    case 8:
                        titleStr = getString(R.string.Invite_to_Meet);
                        break;
                    case 4:
                        titleStr = getString(R.string.Invite_to_Binder);
                        break;
                    case 10:
                        titleStr = getString(R.string.Invite_to_Chat);
                        break;
                    case 11:
                        titleStr = getString(R.string.Invite_Contact_by_Email);
                        break;
                    case 13:
                        titleStr = getString(R.string.Add_Team_Members);
                        break;
                    case 15:
                        titleStr = getString(R.string.Invite);
                        break;
                    default:
                        break;
                }

                actionbar.setTitle(titleStr);
                if (inviteType == 11) {
                    actionbar.showLeftButtonAsNormal(R.string.Skip);
                } else {
                    actionbar.showDefaultBackButton(R.string.Back);
                }

                // Browse mode (type 0) has no Next button. Selection modes keep the right button,
                // whose click onClick handles.
                if (!isSelectionMode())
                    actionbar.hideRightButton();
            }
        };
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(final CharSequence s, int start, int before, int count) {
        if (listView != null) {
            // Clearing the search detaches the email header, so the list shows contacts only.
            if (TextUtils.isEmpty(s)) {
                if (emailHeaderView != null && emailHeaderAdded) {
                    listView.removeHeaderView(emailHeaderView);
                    emailHeaderAdded = false;
                }
            } else if (emailHeaderView != null) {
                TextView tvTitle = (TextView) emailHeaderView.findViewById(R.id.tv_title);
                // The typed text is mirrored into the header row's title.
                tvTitle.setText(s);

                TextView tvInvite = (TextView) emailHeaderView.findViewById(R.id.invite_text);

                // The invite button is enabled only when the whole text matches an email pattern.
                // Typing "ann" shows the row with the button disabled. The text is also stored as
                // the button's tag, and the click handlers read it from there.
                tvInvite.setEnabled(Patterns.EMAIL_ADDRESS.matcher(s).matches());
                tvInvite.setTag(s);

                // The same header view is reused each time, so its click listener is attached only
                // when the header is about to be attached.
                if (!emailHeaderAdded) {
                    tvInvite.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // In selection mode the typed email becomes an invitee. In browse mode
                            // a private chat is opened with it.
                            if (isSelectionMode()) {
                                inviteByEmail(v);
                            } else {
                                startPrivateChatWithEmail(v);
                            }
                        }
                    });
                }

                if (!emailHeaderAdded) {
                    try {
                        listView.addHeaderView(emailHeaderView);
                        emailHeaderAdded = true;
                    } catch (IllegalStateException e) {
                        // Adding a header can fail once an adapter is set; detach the adapter and retry.
                        e.printStackTrace();
                        listView.setAdapter(null);
                        listView.addHeaderView(emailHeaderView);
                        listView.setAdapter(adapter);
                        emailHeaderAdded = true;
                    }
                }
            }
        }

        if (adapter != null) {
            // The constraint is set on every change, including a change to empty text, so the
            // contact filter always follows the search box.
            adapter.setConstraint(s.toString());
            adapter.applyFilter();
        }

        if (isSelectionMode()) {
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    private void inviteByEmail(View v) {
        // The text comes from the view's tag, set either in onTextChanged or in onItemClick.
        CharSequence text = (CharSequence) v.getTag();
        if (!TextUtils.isEmpty(text)) {
            if (presenter != null) {
                LocalContact contact = new LocalContact();
                // The typed text serves as both name and email for the ad hoc contact.
                contact.setName(text.toString());
                contact.setEmail(text.toString());
                ContactInfo<LocalContact> localContact = ContactInfo.wrap(contact);
                presenter.notifyInviteeAdded(localContact);
            }

            // Clearing the search runs onTextChanged with empty text, which removes the email
            // header and resets the filter. This happens even when there is no presenter.
            searchEditText.setText("");
        }
    }

    private void startPrivateChatWithEmail(View v) {
        CharSequence text = (CharSequence) v.getTag();
        if (!TextUtils.isEmpty(text)) {
            InviteesVO contactsVO = new InviteesVO();
            List<String> emailList = new ArrayList<>();
            // The chat is started with exactly one email address.
            emailList.add(text.toString());
            contactsVO.setEmails(emailList);


            Navigator.navigateToNewPrivateChat(getActivity(), contactsVO);
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, View view, int position, long id) {
        AndroidUtils.hideSoftKeyboard(getActivity(), view);

        if (adapter == null)
            return;

        // The email header is the only header the list adds, so when it is attached it occupies
        // position 0.
        if (position == 0 && emailHeaderView != null && emailHeaderAdded) {
            // The typed-email header row was clicked.
            TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
            // The email is read from the clicked row's title and trimmed. It is copied into the
            // tag so inviteByEmail and startPrivateChatWithEmail get it the same way as from the
            // invite button. Text that is not a valid address is ignored.
            String email = tvTitle.getText().toString().trim();
            if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                tvTitle.setTag(email);
                if (isSelectionMode()) {
                    inviteByEmail(tvTitle);
                } else {
                    startPrivateChatWithEmail(tvTitle);
                }
            }

            return;
        }

        // The item is taken from the adapter the ListView reports, so positions account for the
        // header row. Items that are not contacts are ignored.
        Object object = adapterView.getAdapter().getItem(position);
        if (!(object instanceof ContactInfo)) {
            return;
        }

        ContactInfo<?> info = (ContactInfo<?>) object;

        if (isSelectionMode()) {
            onContactSelected(info);
        } else {
            // In browse mode a click acts only when select_callee is set. Otherwise tapping a row
            // does nothing.
            handleCalleeClick(info, view);
        }
    }

    @Override
    public void onInvite(ContactInfo info) {
        if (info == null)
            return;

        String email = info.getEmail();
        if (!TextUtils.isEmpty(email) && presenter != null) {
            // The contact is added by email. The presenter reports back through
            // onAddContactSuccess or onAddContactFailed, and contacts without an email are
            // skipped.
            presenter.addContact(email, info.getDisplayName(), null);
        }
    }

    private void handleCalleeClick(ContactInfo<?> info, View v) {
        if (isCalleeSelect()) {
            showPhoneNumberMenu(info, v);
        }
    }

    private void onContactSelected(ContactInfo info) {
        // The row is toggled first, so the state read next is the new one. That state decides
        // whether the presenter is told the invitee was added or removed.
        toggleChecked(info);

        if (presenter != null) {
            boolean checked = info.isChecked();
            if (checked) {
                presenter.notifyInviteeAdded(info);
            } else {
                presenter.notifyInviteeRemoved(info);
            }
        }
    }

    private boolean isSelectionMode() {
        return (inviteType != 0);
    }

    private void toggleChecked(ContactInfo contactInfo) {
        if (adapter == null || contactInfo == null)
            return;

        boolean checked = contactInfo.isChecked();
        contactInfo.setChecked(!checked);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onAddContactSuccess(UserContact contact) {
        String email = contact.getEmail();
        // On success a private chat opens with the new contact's email, then the root view is
        // shown. On failure only the root view is shown.
        InviteesVO contactsVO = new InviteesVO();
        List<String> emailList = new ArrayList<>();
        emailList.add(email.toString());
        contactsVO.setEmails(emailList);

        Navigator.navigateToNewPrivateChat(getActivity(), contactsVO);
        UIDevice.showRootView(getActivity());
    }

    @Override
    public void onAddContactFailed(int code) {
        UIDevice.showRootView(getActivity());
    }

    @Override
    public void onInviteeStateChanged(ContactInfo contactInfo) {
        // Browse mode has no checked state, so presenter updates are ignored.
        if (inviteType == 0 || adapter == null) {
            return;
        }

        int count = adapter.getCount();
        // The scan stops at the first row whose LocalContact email equals the changed invitee's
        // email, and copies its checked state. The list is redrawn even when no row matches.
        for (int i = 0; i < count; i++) {
            Object userObject = contactInfo.getUserObject();
            Object userClass = adapter.getItem(i).getUserObject();

            if (userObject instanceof LocalContact && userClass instanceof LocalContact) {
                if (((LocalContact) userObject).getEmail().equals(((LocalContact) userClass).getEmail())) {
                    adapter.getItem(i).setChecked(contactInfo.isChecked());
                    break;
                }
            }
        }

        adapter.notifyDataSetChanged();
    }

    @SuppressWarnings("unchecked")
    private void markAlreadyInvited(ContactInfo<?> info) {
        if (invitedMembers != null) {
            // Every invited member is compared, and a match only ever sets the row to checked,
            // never unchecks it. The row's user object is cast to LocalContact without a check.
            for (Object invitedMember : invitedMembers) {
                if (invitedMember instanceof LocalContact) {
                    if (((LocalContact) info.getUserObject()).getEmail().equals(((LocalContact) invitedMember).getEmail())) {
                        info.setChecked(true);
                    }
                }
            }
        }
    }

    private boolean isCalleeSelect() {
        // Returns false when there are no arguments or no select_callee flag.
        if (getArguments() == null)
            return false;

        return getArguments().getBoolean("select_callee", false);
    }

    private void showPhoneNumberMenu(final ContactInfo info, final View v) {
        if (info == null)
            return;

        // Collect the contact's distinct phone numbers
        String phoneNum = info.getPhoneNum();
        String workPhoneNum = info.getWorkPhoneNum();
        String extPhoneNum = info.getExtPhoneNum();

        List<String> phoneList = new ArrayList<>();
        // Builds a list of the distinct non-empty numbers. With phone "111", no work number and
        // extension "222", the list holds two entries, so a menu is shown with items 1 and 3.
        if (!TextUtils.isEmpty(phoneNum) && !phoneList.contains(phoneNum)) {
            phoneList.add(phoneNum);
        }

        if (!TextUtils.isEmpty(workPhoneNum) && !phoneList.contains(workPhoneNum)) {
            phoneList.add(workPhoneNum);
        }

        if (!TextUtils.isEmpty(extPhoneNum) && !phoneList.contains(extPhoneNum)) {
            phoneList.add(extPhoneNum);
        }

        // Two or more distinct numbers show a popup. With exactly one, the mobile number and then
        // the work number are returned directly. If phone and work are both "111", the list has
        // one entry and "111" is returned.
        if (phoneList.size() > 1) {
            PopupMenu popMenu = new PopupMenu(getContext(), v);
            popMenu.getMenu().add(0, 1, 0, phoneNum);
            if (!StringUtils.isEmpty(workPhoneNum))
                popMenu.getMenu().add(0, 2, 0, workPhoneNum);
            if (!StringUtils.isEmpty(extPhoneNum))
                popMenu.getMenu().add(0, 3, 0, extPhoneNum);
            popMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The menu item's title is the number text itself, so it is passed back
                    // unchanged.
                    String phoneNumber = item.getTitle().toString();
                    returnSelectedNumber(phoneNumber);

                    return true;
                }
            });
            popMenu.show();
        } else if (!StringUtils.isEmpty(phoneNum)) {
            returnSelectedNumber(phoneNum);
        } else if (!StringUtils.isEmpty(workPhoneNum)) {
            returnSelectedNumber(workPhoneNum);
        } else {
            returnSelectedNumber((String) null);
        }
    }

    private void returnSelectedNumber(String selectedNumber) {
        // A non-empty number closes the adaptive UI with RESULT_OK and the number in
        // selected_contact_number. Empty or null closes it with RESULT_CANCELED and no data.
        if (!TextUtils.isEmpty(selectedNumber)) {
            Intent data = new Intent();
            data.putExtra("selected_contact_number", selectedNumber);
            UIDevice.destroyAdaptiveUIForResult(getActivity(), Activity.RESULT_OK, data);
        } else {
            UIDevice.destroyAdaptiveUIForResult(getActivity(), Activity.RESULT_CANCELED, null);
        }
    }

    /**
     * Declares a one-method back callback for a host of this list.
     */
    public interface OnMobileContactsListener {
        void onBack();
    }
}
