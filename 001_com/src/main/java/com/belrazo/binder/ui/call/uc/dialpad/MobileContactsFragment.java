/*
 * Shows the device's phone contacts in a searchable list with a section fast-scroller. When opened
 * in callee-selection mode, it closes with the chosen phone number as a result. The fragment is
 * the view half of a presenter pair. onCreate builds the presenter around the loader manager, and
 * onViewCreated wires the list, attaches itself, then either requests READ_CONTACTS or asks the
 * presenter to read contacts. The presenter pushes loaded contacts back through setListItems,
 * which fills and sorts the adapter that the search box also filters.
 */
package com.belrazo.binder.ui.call.uc.dialpad;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.UserContact;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.contacts.LocalContactsPresenter;
import com.belrazo.binder.ui.contacts.LocalContactsView;
import com.belrazo.binder.ui.contacts.OtherContactsListAdapter;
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

public class MobileContactsFragment extends MXFragment implements TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener, SimpleBarConfigurationFactory, LocalContactsView, OtherContactsListAdapter.OnEventListener, Observer {
    private static final String logTag = MobileContactsFragment.class.getSimpleName();

    private ListView listView;
    private EditText searchEdit;
    /**
     * Shared by the list, the fast-scroller and the search filter, so all three always see the
     * same rows. It is null before onViewCreated and after onDestroy, which is why the callbacks
     * check it.
     */
    private MobileContactListAdapter contactAdapter;
    private IndexFastScrollSectionView fastScrollView;

    private List<Object> pendingItems = null;
    /**
     * Created in onCreate and released in onDestroy. The view is attached in onViewCreated and
     * detached in onDestroyView, so the presenter can outlive the view hierarchy.
     */
    private LocalContactsPresenter presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // contact presenter
        presenter = new MobileContactsPresenterImpl(ApplicationDelegate.getContext());
        // The presenter keeps this loader manager for readContacts, and initialize also registers
        // it on the event bus; cleanup in onDestroy undoes that registration.
        presenter.initialize(getLoaderManager());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the adapter's images and then drops the adapter. Later text or scroll callbacks
        // then see null and do nothing.
        if (contactAdapter != null) {
            ImageRecycler.recycleAdapterView(contactAdapter);
            contactAdapter = null;
        }
        // Cancels any running contact load and unregisters the presenter from the bus. Nulling it
        // makes a late permission result skip readContacts.
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
    }

    @Override
    public void update(Observable observable, Object data) {

    }

    public void refresh() {
        if (contactAdapter != null) {
            contactAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_people_list, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        searchEdit = (EditText) view.findViewById(R.id.search_query);
        searchEdit.setHint(R.string.Search);
        searchEdit.addTextChangedListener(this);

        contactAdapter = new MobileContactListAdapter(getActivity());

        listView = (ListView) view.findViewById(android.R.id.list);
        listView.setAdapter(contactAdapter);
        listView.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
            }
        });
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        listView.setItemsCanFocus(true);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int scrollState;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.scrollState = scrollState;
                // Idle and touch-scroll both count as not scrolling and force a redraw, so rows
                // bound during a fling are rebound once it ends. Only the fling state sets the
                // adapter's scrolling flag.
                if (this.scrollState == SCROLL_STATE_IDLE || this.scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    contactAdapter.setScrolling(false);
                    contactAdapter.notifyDataSetChanged();
                } else {
                    contactAdapter.setScrolling(true);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        fastScrollView = (IndexFastScrollSectionView) view.findViewById(R.id.fast_scroll_section_view);
        fastScrollView.setListview(listView);
        fastScrollView.setAdapter(contactAdapter);
        // Stays hidden until setListItems receives a non-empty list, so an empty or denied contact
        // list shows no index bar.
        fastScrollView.setVisibility(View.GONE);

        // The view must be attached before any read starts, because the presenter delivers results
        // only to a non-null view.
        presenter.onViewCreate(this);

        // A true result from this helper leads to a READ_CONTACTS request under code 108, which
        // onRequestPermissionsResult matches. Otherwise the contacts are read immediately.
        if (AndroidUtils.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS)) {
            Log.i(logTag, "Request <READ_CONTACTS> permission");
            super.requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 108);
        } else {
            presenter.readContacts();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenter != null) {
            presenter.onViewDestroy();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 108: {
                // Contacts are read only if the first result is a grant. A denial or an empty
                // results array leaves the list empty and the fast-scroller hidden.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (presenter != null) {
                        presenter.readContacts();
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    // LocalContactsView
    @Override
    public void setListItems(List<ContactInfo<LocalContact>> contacts) {
        // Null or empty deliveries are dropped. This covers the empty list the presenter returns
        // when its view or context is already gone.
        if (contacts == null || contacts.isEmpty())
            return;

        if (fastScrollView != null) {
            fastScrollView.setVisibility(View.VISIBLE);
        }

        // Items are appended and the whole adapter is then re-sorted, so a second delivery adds to
        // the rows already shown.
        contactAdapter.addAll(contacts);
        contactAdapter.sort();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_left_text) {
            // nothing to do
        } else if (id == R.id.btn_right_text) {
            // The right-hand button is the one the bar configuration labels Close, and it
            // dismisses this screen without a result.
            UIDevice.destroyAdaptiveUI(getActivity());
        }
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isRootView) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.Mobile_Contacts);
                actionbar.showRightButtonAsNormal(R.string.Close);
            }
        };
    }

    // TextWatcher
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (contactAdapter != null) {
            // Every keystroke replaces the adapter's filter string and refilters at once; clearing
            // the box passes an empty string.
            contactAdapter.setFilterString(s.toString());
            contactAdapter.filter();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The keyboard is hidden before the null and type checks, so any tap closes it. Rows whose
        // item is not a ContactInfo are then ignored.
        AndroidUtils.hideSoftKeyboard(getActivity(), view);
        if (contactAdapter == null) {
            return;
        }

        Object data = adapterView.getAdapter().getItem(position);
        if (!(data instanceof ContactInfo)) {
            return;
        }

        ContactInfo<?> item = (ContactInfo<?>) data;
        handleItemSelected(item, view);
    }

    @Override
    public void onInvite(ContactInfo contact) {
        if (contact == null) {
            return;
        }

        String email = contact.getEmail();
        if (!TextUtils.isEmpty(email) && presenter != null) {
            // Contacts without an email are not passed to the presenter.
            presenter.addContact(email, contact.getDisplayName(), null);
        }
    }

    private void handleItemSelected(ContactInfo<?> item, View view) {
        // Outside select-callee mode a tapped contact has no effect.
        if (isSelectCalleeMode()) {
            showPhoneNumberChooser(item, view);
        }
    }

    @Override
    public void onAddContactSuccess(UserContact contact) {
        // Builds an invitee set holding just this contact's email, opens a private chat with it,
        // then returns to the root view. On failure only the return to the root view happens.
        String email = contact.getEmail();

        InviteesVO inviteesVO = new InviteesVO();
        List<String> emails = new ArrayList<>();
        emails.add(email.toString());
        inviteesVO.setEmails(emails);

        Navigator.navigateToNewPrivateChat(getActivity(), inviteesVO);

        UIDevice.showRootView(getActivity());
    }

    @Override
    public void onAddContactFailed(int errorCode) {
        UIDevice.showRootView(getActivity());
    }

    @Override
    public void onInviteeStateChanged(ContactInfo contact) {

    }

    private boolean isSelectCalleeMode() {
        if (getArguments() == null) {
            return false;
        }
        // Read from the fragment arguments under select_callee; missing arguments or a missing key
        // mean false.
        return getArguments().getBoolean("select_callee", false);
    }

    private void showPhoneNumberChooser(ContactInfo item, View anchor) {
        if (item == null) {
            return;
        }

        String phoneNumber = item.getPhoneNum();
        String workPhoneNumber = item.getWorkPhoneNum();
        String extPhoneNumber = item.getExtPhoneNum();

        List<String> numbers = new ArrayList<>();
        // Collects the mobile, work and extension numbers, skipping empty ones and exact repeats.
        // For example, mobile 100, work 100 and an empty extension give a single number, so no
        // menu is shown.
        if (!TextUtils.isEmpty(phoneNumber) && !numbers.contains(phoneNumber)) {
            numbers.add(phoneNumber);
        }
        if (!TextUtils.isEmpty(workPhoneNumber) && !numbers.contains(workPhoneNumber)) {
            numbers.add(workPhoneNumber);
        }
        if (!TextUtils.isEmpty(extPhoneNumber) && !numbers.contains(extPhoneNumber)) {
            numbers.add(extPhoneNumber);
        }

        // With two or more distinct numbers the user chooses from a popup. The menu is built from
        // the three fields directly, each non-empty one getting its own item id from Menu.FIRST
        // upward.
        if (numbers.size() > 1) {
            PopupMenu popupMenu = new PopupMenu(getContext(), anchor);
            if (!StringUtils.isEmpty(phoneNumber)) {
                popupMenu.getMenu().add(Menu.NONE, Menu.FIRST, Menu.NONE, phoneNumber);
            }
            if (!StringUtils.isEmpty(workPhoneNumber)) {
                popupMenu.getMenu().add(Menu.NONE, Menu.FIRST + 1, Menu.NONE, workPhoneNumber);
            }
            if (!StringUtils.isEmpty(extPhoneNumber)) {
                popupMenu.getMenu().add(Menu.NONE, Menu.FIRST + 2, Menu.NONE, extPhoneNumber);
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The chosen item's title is the number itself, so it is returned as is.
                    returnPhoneNumber(item.getTitle().toString());
                    return true;
                }
            });
            popupMenu.show();
        } else if (!StringUtils.isEmpty(phoneNumber)) {
            returnPhoneNumber(phoneNumber);
        } else if (!StringUtils.isEmpty(workPhoneNumber)) {
            returnPhoneNumber(workPhoneNumber);
        } else if (!StringUtils.isEmpty(extPhoneNumber)) {
            returnPhoneNumber(extPhoneNumber);
        } else {
            returnPhoneNumber(null);
        }
    }

    private void returnPhoneNumber(String phoneNumber) {
        // A non-empty number closes the screen with RESULT_OK and the number under
        // selected_contact_number. Null or empty closes it with RESULT_CANCELED and no data.
        if (!TextUtils.isEmpty(phoneNumber)) {
            Intent data = new Intent();
            data.putExtra("selected_contact_number", phoneNumber);
            UIDevice.destroyAdaptiveUIForResult(getActivity(), Activity.RESULT_OK, data);
        } else {
            UIDevice.destroyAdaptiveUIForResult(getActivity(), Activity.RESULT_CANCELED, null);
        }
    }

    public interface OnMobileContactsListener {
        /**
         * the back button clicked
         */
        void onBack();
    }
}
