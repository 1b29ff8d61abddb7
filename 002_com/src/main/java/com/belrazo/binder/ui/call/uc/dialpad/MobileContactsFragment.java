/*
 * Shows the device's contacts in a searchable list with a fast-scroll index. When it is opened
 * with the select_callee argument, it hands one of the tapped contact's phone numbers back to the
 * caller. onCreate builds the presenter. onViewCreated wires the search box, list and index,
 * attaches this fragment as the presenter's view, and then either asks for READ_CONTACTS or has
 * the presenter read contacts at once; the presenter feeds results back through setListItems. The
 * invite path runs onInvite, then presenter.addContact, then onAddContactSuccess or
 * onAddContactFailed.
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

public class MobileContactsFragment extends MXFragment implements TextWatcher,
        View.OnClickListener, AdapterView.OnItemClickListener, SimpleBarConfigurationFactory,
        LocalContactsView, OtherContactsListAdapter.OnEventListener, Observer {
    private static final String logTag2 = MobileContactsFragment.class.getSimpleName();

    private ListView listView;
    private OtherContactsListAdapter adapter;
    private EditText searchBox;
    private LocalContactsPresenter presenter;
    private IndexFastScrollSectionView fastScrollView;
    private List<Object> cachedItems = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built with the application context rather than the activity, and initialized with the
        // loader manager before any view exists.
        presenter = new MobileContactsPresenterImpl(ApplicationDelegate.getContext());
        presenter.initialize(getLoaderManager());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Images held by the adapter are recycled before it is dropped, then the presenter is
        // cleaned up and released; both fields end null, so later callbacks that check them do
        // nothing.
        if (adapter != null) {
            ImageRecycler.recycleAdapterView(adapter);
            adapter = null;
        }

        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
    }

    @Override
    public void update(Observable observable, Object data) {

    }

    public void refresh() {
        // Only redraws the items already in the adapter; it does not reload contacts.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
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
        searchBox = (EditText) view.findViewById(R.id.search_query);
        searchBox.setHint(R.string.Search);
        searchBox.addTextChangedListener(this);

        adapter = new OtherContactsListAdapter(getActivity());
        listView = (ListView) view.findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
            }
        });
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        listView.setItemsCanFocus(true);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int lastScrollState;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                lastScrollState = scrollState;
                // Only a fling (neither idle nor touch scrolling) marks the adapter as scrolling;
                // on idle or touch scrolling the flag is cleared and the list is redrawn, so rows
                // drawn during a fling are refreshed.
                if (lastScrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        && lastScrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    MobileContactsFragment.this.adapter.setScrolling(true);
                } else {
                    MobileContactsFragment.this.adapter.setScrolling(false);
                    MobileContactsFragment.this.adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        fastScrollView = (IndexFastScrollSectionView) view.findViewById(R.id.fast_scroll_section_view);
        fastScrollView.setListview(listView);
        fastScrollView.setAdapter(adapter);
        // Hidden until setListItems receives a non-empty list.
        fastScrollView.setVisibility(View.GONE);

        presenter.onViewCreate(this);

        // When AndroidUtils.checkSelfPermission returns true, READ_CONTACTS is requested with code
        // 108 and contacts are read later in onRequestPermissionsResult; otherwise they are read
        // right away. The presenter was given this view just before, so contacts read at once can
        // be delivered to setListItems.
        if (AndroidUtils.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS)) {
            Log.i(logTag2, "Request <READ_CONTACTS> permission");
            super.requestPermissions(new String[]{Manifest
                    .permission.READ_CONTACTS}, 108);
        } else {
            presenter.readContacts();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the view is detached here; the presenter itself lives until onDestroy.
        if (presenter != null) {
            presenter.onViewDestroy();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // Must match the request code used in onViewCreated. An empty result (request
            // cancelled) or a denial reads nothing, leaving the list empty.
            case 108:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (presenter != null) {
                        presenter.readContacts();
                    }
                }
                break;
        }
    }

    @Override
    public void setListItems(List<ContactInfo<LocalContact>> list) {
        // A null or empty list is ignored. Items are appended and then sorted, so each call adds
        // to what the adapter already holds.
        if (list != null && !list.isEmpty()) {
            if (fastScrollView != null) {
                fastScrollView.setVisibility(View.VISIBLE);
            }
            adapter.addAll(list);
            adapter.sort();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The right button, labelled Close by getBarConfiguration, dismisses the adaptive UI.
        if (id == R.id.btn_left_text) {
            // left button has no action
        } else if (id == R.id.btn_right_text) {
            UIDevice.destroyAdaptiveUI(getActivity());
        }
    }

    @NonNull
    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean start) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.Mobile_Contacts);
                actionbar.showRightButtonAsNormal(R.string.Close);
            }
        };
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every keystroke replaces the adapter's filter text with the whole box content and
        // refilters; nothing happens once the adapter is gone.
        if (adapter != null) {
            adapter.setConstraint(s.toString());
            adapter.applyFilter();
        }
    }

    public void afterTextChanged(Editable s) {
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        AndroidUtils.hideSoftKeyboard(getActivity(), view);
        if (adapter == null) {
            return;
        }
        // The item is read through the AdapterView's own adapter; rows whose item is not a
        // ContactInfo are ignored.
        Object data = adapterView.getAdapter().getItem(i);
        if (!(data instanceof ContactInfo)) {
            return;
        }
        ContactInfo<?> item = (ContactInfo<?>) data;
        handleContactClick(item, view);
    }

    @Override
    public void onInvite(ContactInfo contact) {
        // Contacts without an email cannot be added and are skipped silently.
        if (contact == null) {
            return;
        }
        String email = contact.getEmail();
        if (TextUtils.isEmpty(email)) {
            return;
        }
        if (presenter != null) {
            presenter.addContact(email, contact.getDisplayName(), null);
        }
    }

    private void handleContactClick(ContactInfo<?> item, View view) {
        // Taps do nothing unless the fragment was opened with select_callee set to true.
        if (isSelectingCallee()) {
            showPhoneNumberChooser(item, view);
        }
    }

    @Override
    public void onAddContactSuccess(UserContact contact) {
        // On success a new private chat is opened with the added contact's email as its only
        // invitee, then the root view is shown.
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
        // The error code is not shown; the user is simply returned to the root view.
        UIDevice.showRootView(getActivity());
    }

    @Override
    public void onInviteeStateChanged(ContactInfo contact) {
    }

    private boolean isSelectingCallee() {
        // No arguments counts as not selecting a callee.
        if (getArguments() == null) {
            return false;
        }
        return getArguments().getBoolean("select_callee", false);
    }

    private void showPhoneNumberChooser(final ContactInfo item, final View anchor) {
        if (item == null) {
            return;
        }
        // Distinct non-empty numbers are collected in phone, work, extension order; for example
        // phone 5551 and work 5551 with no extension give one entry, so no menu is shown and 5551
        // is returned directly.
        final String phoneNumber = item.getPhoneNum();
        final String workPhoneNumber = item.getWorkPhoneNum();
        final String extPhoneNumber = item.getExtPhoneNum();
        List<String> phones = new ArrayList<>();
        if (!TextUtils.isEmpty(phoneNumber) && !phones.contains(phoneNumber)) {
            phones.add(phoneNumber);
        }
        if (!TextUtils.isEmpty(workPhoneNumber) && !phones.contains(workPhoneNumber)) {
            phones.add(workPhoneNumber);
        }
        if (!TextUtils.isEmpty(extPhoneNumber) && !phones.contains(extPhoneNumber)) {
            phones.add(extPhoneNumber);
        }
        if (phones.size() > 1) {
            // With two or more distinct numbers a popup lists them, with item ids 1 to 3 for
            // phone, work and extension.
            PopupMenu popupMenu = new PopupMenu(getContext(), anchor);
            if (!StringUtils.isEmpty(phoneNumber)) {
                popupMenu.getMenu().add(Menu.NONE, 1, 0, phoneNumber);
            }
            if (!StringUtils.isEmpty(workPhoneNumber)) {
                popupMenu.getMenu().add(Menu.NONE, 2, 0, workPhoneNumber);
            }
            if (!StringUtils.isEmpty(extPhoneNumber)) {
                popupMenu.getMenu().add(Menu.NONE, 3, 0, extPhoneNumber);
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The menu title is the number itself, so the chosen text is what gets
                    // returned.
                    MobileContactsFragment.this.returnSelectedNumber(item.getTitle().toString());
                    return true;
                }
            });
            popupMenu.show();
        } else {
            // With at most one distinct number the first non-empty field wins, in phone, work,
            // extension order; if all are empty, null is returned, which cancels the selection.
            if (!StringUtils.isEmpty(phoneNumber)) {
                returnSelectedNumber(phoneNumber);
            } else if (!StringUtils.isEmpty(workPhoneNumber)) {
                returnSelectedNumber(workPhoneNumber);
            } else if (!StringUtils.isEmpty(extPhoneNumber)) {
                returnSelectedNumber(extPhoneNumber);
            } else {
                returnSelectedNumber(null);
            }
        }
    }

    private void returnSelectedNumber(String phoneNumber) {
        // A non-empty number finishes with RESULT_OK and the number under selected_contact_number;
        // a null or empty one finishes with RESULT_CANCELED and no data.
        if (!TextUtils.isEmpty(phoneNumber)) {
            Intent result = new Intent();
            result.putExtra("selected_contact_number", phoneNumber);
            UIDevice.destroyAdaptiveUIForResult(getActivity(), Activity.RESULT_OK, result);
        } else {
            UIDevice.destroyAdaptiveUIForResult(getActivity(), Activity.RESULT_CANCELED, null);
        }
    }

    public interface OnMobileContactsListener {
        void onBack();
    }
}
