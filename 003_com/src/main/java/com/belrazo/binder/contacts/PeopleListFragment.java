/*
 * Shows the user's contacts in a searchable list and, when an invite type is given, lets the user
 * pick contacts and typed email addresses for that invite. Contacts come from the shared
 * UserContactModel: if it is not yet enabled they are loaded in a background task, and the adapter
 * is filled once loading ends. Typing in the search box filters the adapter and swaps the optional
 * header rows: empty text shows the shortcut rows, and non-empty text shows a single row that
 * echoes the text and enables invite only for a valid email. In selection mode, picks are mirrored
 * into the InviteContactsModel for the invite type. The fragment listens on the event bus between
 * onAttach and onDetach, and it saves which header rows are showing so a recreated view can
 * restore them.
 */
package com.belrazo.binder.contacts;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.EventBus;
import com.belrazo.binder.R;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.ContactProfile;
import com.belrazo.binder.board.InviteContactsModel;
import com.belrazo.binder.board.UserContactModel;
import com.belrazo.binder.browser2.ActionBarConfig;
import com.belrazo.binder.browser2.ActionBarProvider;
import com.belrazo.binder.browser2.BaseFragment;
import com.belrazo.binder.event.Message;
import com.belrazo.binder.event.UserEvent;
import com.belrazo.binder.home.MainActivity;
import com.belrazo.binder.livemeet.MeetManager;
import com.belrazo.binder.member.ContactMemberFragment;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.SmsUtils;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.ClearableEditText;
import com.belrazo.binder.widget.ProgressHud;

import java.util.List;

public class PeopleListFragment extends BaseFragment implements TextWatcher,
        View.OnClickListener, AdapterView.OnItemClickListener, ActionBarProvider {
    /**
     * Keys for the saved-state bundle; INVITE_TYPE is also the argument key that getInviteType
     * reads.
     */
    private static final String INVITE_TYPE = "invite_type";
    private static final String ADD_FRIENDS_VIEW_ADDED = "add_friends_view_added";
    private static final String BUSINESS_DIR_VIEW_ADDED = "business_dir_view_added";
    private static final String INVITE_VIA_SMS_VIEW_ADDED = "invite_via_sms_view_added";
    private static final String TYPE_EMAIL_VIEW_ADDED = "type_email_view_added";
    private static final String TEAMS_VIEW_ADDED = "teams_view_added";
    private static final String LOCAL_CONTACT_VIEW_ADDED = "local_contact_view_added";

    /**
     * Created in onCreate and set to null in onDestroy. Bus events can still arrive between
     * onDestroy and onDetach, which is why most methods check it for null.
     */
    protected PeopleListAdapter adapter;
    private ListView listView;
    private View inviteViaSmsRow;
    private View addFriendsRow;
    private View businessDirectoryRow;
    private View localContactRow;

    /**
     * Each row below is paired with a flag that records whether it is currently a header of
     * listView, so a row is never added twice or removed when absent.
     */
    private View typeEmailRow;
    private boolean typeEmailViewAdded;
    private boolean inviteViaSmsViewAdded;
    private ClearableEditText searchBox;
    private boolean addFriendsViewAdded;
    private boolean businessDirectoryViewAdded;
    private boolean teamsViewAdded;
    private View teamsRow;
    private boolean localContactViewAdded;
    private boolean googleContactViewAdded;
    private View googleContactRow;
    /**
     * 0 means no invite and plain browsing; any other value turns on selection mode, and 5 also
     * offers the SMS invite row.
     */
    private int inviteType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On a fresh start, the shared selections are cleared so earlier picks do not show as
        // checked. On recreation, the invite type and header flags come from the bundle instead.
        if (savedInstanceState == null) {
            inviteType = getInviteType();

            UserContactModel.getInstance().clearSelections();
        } else {
            inviteType = savedInstanceState.getInt(INVITE_TYPE);
            inviteViaSmsViewAdded = savedInstanceState.getBoolean(INVITE_VIA_SMS_VIEW_ADDED);
            typeEmailViewAdded = savedInstanceState.getBoolean(TYPE_EMAIL_VIEW_ADDED);
            addFriendsViewAdded = savedInstanceState.getBoolean(ADD_FRIENDS_VIEW_ADDED);
            businessDirectoryViewAdded = savedInstanceState.getBoolean(BUSINESS_DIR_VIEW_ADDED);
            teamsViewAdded = savedInstanceState.getBoolean(TEAMS_VIEW_ADDED);
            localContactViewAdded = savedInstanceState.getBoolean(LOCAL_CONTACT_VIEW_ADDED);
            googleContactViewAdded = savedInstanceState.getBoolean(LOCAL_CONTACT_VIEW_ADDED);
        }

        // The adapter is built before any view exists so that loadContacts and
        // populateSelectedContacts have somewhere to put rows.
        adapter = new PeopleListAdapter(getActivity());
        adapter.setSelectionMode(isSelectMode());

        // Does nothing when the model is already enabled; in that case onViewCreated fills the
        // adapter through populateSelectedContacts.
        loadContacts();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            ViewRecycler.releaseViews(adapter);
            adapter = null;
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Returns 0, meaning no invite, when the fragment has no arguments or the key is missing.
     */
    protected int getInviteType() {
        if (getArguments() == null) {
            return 0;
        }
        // default is 0 for no invite type
        return getArguments().getInt(INVITE_TYPE, 0);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // onAttach runs before onCreate, so this value is read early. On recreation, onCreate then
        // replaces it with the saved one.
        inviteType = getInviteType();

        // Registration is paired with the unregister in onDetach, so the subscriber methods below
        // only run while the fragment is attached.
        EventBus.getInstance().register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        EventBus.getInstance().unregister(this);
    }

    @Subscribe
    public void onUserContactEvent(UserEvent event) {
        // The payload is cast to ContactItem for codes 4 to 6. Code 4 inserts the contact and
        // scrolls to it, 5 refreshes the list, 6 removes the contact, 7 shows a toast only for the
        // add_contact label, and 10 redraws; all other codes are ignored.
        switch (event.getCode()) {
            case 4:
                selectContactRow((ContactItem<?>) event.getPayload());
                break;
            case 5:
                refreshContactRow((ContactItem<?>) event.getPayload());
                break;
            case 6:
                updateContactRow((ContactItem<?>) event.getPayload());
                break;
            case 7:
                if ("add_contact".equals(event.getLabel())) {
                    AppUtils.showToast(ApplicationDelegate.getContext(), R.string.Invited);
                }
                break;
            case 10:
                refreshList();
                break;
        }
    }

    private void refreshContactRow(ContactItem<?> contact) {
        if (contact == null || adapter == null)
            return;

        // With an active search, the filter is applied again so the changed contact shows or hides
        // according to the query; without one, a plain redraw is enough.
        if (!TextUtils.isEmpty(adapter.getConstraint())) {
            adapter.applyFilter();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    private void updateContactRow(ContactItem<?> contact) {
        if (adapter == null)
            return;

        adapter.remove(contact);
    }

    private void selectContactRow(final ContactItem<?> contact) {
        if (adapter == null) {
            return;
        }

        // Automatic notification is switched off so that addContact and sort do not each redraw;
        // the list is refreshed once, through the filter or notifyDataSetChanged.
        adapter.setNotifyOnChange(false);
        adapter.addContact(contact);
        adapter.sort();
        if (!TextUtils.isEmpty(adapter.getConstraint())) {
            adapter.applyFilter();
        } else {
            adapter.notifyDataSetChanged();
        }
        // The scan compares by identity, not equals. For example, if the contact ends up third, i
        // stops at 2; if the filter hides it, i reaches size.
        final int size = adapter.getCount();
        int i = 0;
        // position of the contact, or the item count when it is not listed
        while (i < size && (ContactItem<?>) adapter.getItem(i) != contact) {
            i++;
        }
        final int position = i;
        if (listView != null) {
            // The selection is posted so that it runs after the list has processed the data
            // change; the inner null check guards the deferred call.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    if (listView != null) {
                        listView.setSelection(position);
                    }
                }
            });
        }
    }

    public void refreshList() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every header flag is stored so that onViewCreated and onTextChanged can rebuild the same
        // header set after recreation.
        outState.putInt(INVITE_TYPE, inviteType);
        outState.putBoolean(ADD_FRIENDS_VIEW_ADDED, addFriendsViewAdded);
        outState.putBoolean(BUSINESS_DIR_VIEW_ADDED, businessDirectoryViewAdded);
        outState.putBoolean(INVITE_VIA_SMS_VIEW_ADDED, inviteViaSmsViewAdded);
        outState.putBoolean(TYPE_EMAIL_VIEW_ADDED, typeEmailViewAdded);
        outState.putBoolean(TEAMS_VIEW_ADDED, teamsViewAdded);
        outState.putBoolean(LOCAL_CONTACT_VIEW_ADDED, localContactViewAdded);
        outState.putBoolean(LOCAL_CONTACT_VIEW_ADDED, googleContactViewAdded);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is the field inherited from BaseFragment.
        rootView = inflater.inflate(R.layout.older_fragment_people_list, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The search box reports text through its own listener and not through TextWatcher; it is
        // forwarded to onTextChanged, which only uses the text itself.
        searchBox = (ClearableEditText) view.findViewById(R.id.search_query);

        searchBox.setHint(getString(R.string.Search));
        searchBox.setOnEventListener(new ClearableEditText.OnEventListener() {
            @Override
            public void onTextChanged(String s) {
                PeopleListFragment.this.onTextChanged(s, 0, 0, s.length());
            }

            @Override
            public void onTextCleared() {

            }
        });


        LayoutInflater lif = getActivity().getLayoutInflater();

        // invite type 5 is an invite into a live meet
        if (inviteType == 5 && AppUtils.hasTelephony(ApplicationDelegate.getContext())) {
            // Inflated without a parent; it becomes a header and a click target only when it is
            // not null.
            inviteViaSmsRow = lif.inflate(R.layout.row_invite_via_sms, null);
        } else {
            inviteViaSmsRow = null;
        }

        // These rows are left null, so their header blocks here and in onTextChanged are skipped.
        businessDirectoryRow = null;

        teamsRow = null;

        googleContactRow = null;

        localContactRow = null;

        // The selectable layout has a checkbox and the plain one has a btn_invite button;
        // onTextChanged looks up whichever one matches the mode.
        if (isSelectMode()) {
            typeEmailRow = lif.inflate(R.layout.row_type_email_selectable, null);
        } else {
            typeEmailRow = lif.inflate(R.layout.row_type_email, null);
        }

        listView = (ListView) view.findViewById(android.R.id.list);

        listView.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
            }
        });

        // Long-press actions such as opening a profile are offered only when not picking contacts.
        if (!isSelectMode()) {
            super.registerForContextMenu(listView);
        }

        // Headers are added before setAdapter, because older ListView versions reject
        // addHeaderView after an adapter is set. The type-email row comes back only if the saved
        // flag says it was showing.
        if (typeEmailViewAdded && (typeEmailRow != null)) {
            listView.addHeaderView(typeEmailRow);
        }

        if (businessDirectoryRow != null) {
            businessDirectoryRow.setOnClickListener(this);
            listView.addHeaderView(businessDirectoryRow);
            businessDirectoryViewAdded = true;
        }

        if (teamsRow != null) {
            teamsRow.setOnClickListener(this);
            listView.addHeaderView(teamsRow);
            teamsViewAdded = true;
        }

        if (googleContactRow != null) {
            googleContactRow.setOnClickListener(this);
            listView.addHeaderView(googleContactRow);
            localContactViewAdded = true;
        }

        if (localContactRow != null) {
            localContactRow.setOnClickListener(this);
            listView.addHeaderView(localContactRow);
            googleContactViewAdded = true;
        }

        if (inviteViaSmsRow != null) {
            inviteViaSmsRow.setOnClickListener(this);
            listView.addHeaderView(inviteViaSmsRow);
            inviteViaSmsViewAdded = true;
        }

        // Selection mode allows many checked rows; otherwise rows just open profiles.
        if (isSelectMode()) {
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        } else {
            listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        }
        listView.setItemsCanFocus(true);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // If the model was already loaded, loadContacts skipped the work, so the list is filled
        // here; otherwise the background task fills it when it finishes.
        if (UserContactModel.getInstance().isEnabled()) {
            populateSelectedContacts();
        }

        // Avatars are hidden while the list moves and shown again with one redraw when scrolling
        // becomes idle.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int scrollState;

            public void onScrollStateChanged(AbsListView absListView, int i) {
                scrollState = i;

                if (scrollState == SCROLL_STATE_IDLE) {
                    adapter.setAvatarsHidden(false);
                    adapter.notifyDataSetChanged();
                } else {
                    adapter.setAvatarsHidden(true);
                }
            }

            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                // no-op
            }
        });

        // Contacts remembered by the invite model are marked again; selectPreviouslyChosen returns
        // at once when the model is null.
        InviteContactsModel model = ContactListHelper.getDataForType(inviteType);
        if (savedInstanceState == null) {
            if (model != null) {
                selectPreviouslyChosen(model);
            }
        } else {
            selectPreviouslyChosen(model);
        }

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        getActivity().getMenuInflater().inflate(R.menu.menu_contacts, menu);

        if (listView != null) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            // change menu title
            if (info.position >= 0 && info.position < listView.getAdapter().getCount()) {
                Object listItem = listView.getAdapter().getItem(info.position);

                if (listItem instanceof ContactItem) {
                    menu.setHeaderTitle(((ContactItem<?>) listItem).getName());
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        ContactItem<?> cb = null;

        // Same lookup as in onCreateContextMenu: cb stays null for header rows and for positions
        // out of range.
        if (listView != null && info.position >= 0 && info.position < listView.getAdapter().getCount()) {
            Object listItem = listView.getAdapter().getItem(info.position);

            if (listItem instanceof ContactItem) {
                cb = (ContactItem<?>) listItem;
            }
        }

        int itemId = item.getItemId();
        if (itemId == R.id.menu_open_profile) {
            if (cb != null) {
                openProfile(cb);
            }
        } else if (itemId == R.id.menu_delete) {
            // The delete item acts only on contacts whose data is a ContactProfile, handing it to
            // the model's refreshContact.
            if (cb != null && cb.getData() instanceof ContactProfile) {
                UserContactModel.getInstance().refreshContact((ContactProfile) cb.getData());
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Each name in the invite model is looked up in the adapter by key, marked as selected and
     * added to the model's selection. Then the selection is cleared, the list redraws and the
     * model announces all additions. Keys with no match in the adapter, for example because
     * contacts are not loaded yet, are skipped.
     */
    private void selectPreviouslyChosen(InviteContactsModel model) {
        if (model == null)
            return;


        if (model.getInviteNames().size() > 0) {
            Log.d("PeopleListFragment", "selectSelectedItems have inputEmails");
        }
        // select previously selected contacts
        for (String contactKey : model.getInviteNames()) {
            ContactItem<?> selectedContact = adapter.findByKey(contactKey);
            if (selectedContact == null)
                continue;

            selectedContact.setSelected(true);
            model.addSelected(selectedContact);
        }

        model.clearSelected();
        adapter.notifyDataSetChanged();
        model.notifyAllAdded();
    }

    /**
     * Only views given this listener in onViewCreated reach here, and the view id chooses the
     * action.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_right_text) {
            hideKeyboard();
        } else if (id == R.id.row_invite_via_sms) {
            // The host activity is finished first; the SMS is sent only if the meet manager has a
            // non-empty invite link.
            AppUtils.finishActivity(getActivity());
            String inviteLink = MeetManager.getInstance().getInviteLink();
            if (TextUtils.isEmpty(inviteLink)) return;
            SmsUtils.sendSms(ApplicationDelegate.getContext(), inviteLink);
        } else if (id == R.id.row_add_friends) {
            AndroidUtils.hideKeyboard(ApplicationDelegate.getContext(), view);
            openAddFriends();
        } else if (id == R.id.row_biz_directory) {
            AndroidUtils.hideKeyboard(ApplicationDelegate.getContext(), view);
            Fragment f = Fragment.instantiate(getActivity(), BizDirectoryFragment.class.getName());
            AppUtils.pushFragment(getActivity(), f, getArguments(), true);
        } else if (id == R.id.row_teams) {
            AndroidUtils.hideKeyboard(ApplicationDelegate.getContext(), view);
            Fragment f = Fragment.instantiate(getActivity(), TeamListFragment.class.getName());
            AppUtils.pushFragment(getActivity(), f, getArguments(), true);
        } else if (id == R.id.row_google_contact) {
            try {
                // The fragment class is loaded by name. If it is absent, the stack trace is
                // printed and nothing is pushed.
                Class clazz =
                        Class.forName("com.belrazo.binder.contacts.GoogleContactsFragment");
                AppUtils.pushFragment(getActivity(), clazz, getArguments(), true);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        } else if (id == R.id.row_local_contact) {
            AppUtils.pushFragment(getActivity(), ContactInviteFragment.class, getArguments(), true);
        }
    }

    private void openAddFriends() {

    }


    /**
     * Despite its name, this finishes the host activity; a click on btn_right_text calls it.
     */
    private void hideKeyboard() {
        AppUtils.finishActivity(getActivity());
    }

    @Override
    public ActionBarConfig getActionBarConfig(boolean forTablet) {
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionBarView) {
                actionBarView.setTitle(R.string.Contacts);

                actionBarView.hideLeftButton();
                actionBarView.showRightButtonAsNormal(R.string.Close);
            }
        };
    }


    /**
     * Flips only the item's own flag and redraws; toggleSelectionAndModel also updates the invite
     * model.
     */
    private void toggleSelection(ContactItem<?> item) {
        if (adapter != null && item != null) {
            item.setSelected(!item.isSelected());
            adapter.notifyDataSetChanged();
        }
    }

    @Subscribe
    public void processEvent(Message event) {
        // Code 157 unchecks the reply-to contact, but only in selection mode and only if the
        // adapter holds it; code 171 just redraws.
        switch (event.getWhat()) {
            case 157:
                if (inviteType == 0) {
                    break;
                }

                Object o = event.getReplyTo();
                if (o instanceof ContactItem) {
                    ContactItem<?> item = (ContactItem<?>) o;
                    // getPosition returns -1 for items the adapter does not hold, so contacts from
                    // elsewhere are left alone.
                    if (adapter != null && adapter.getPosition(item) != -1) {
                        item.setSelected(false);
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 171:
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // no-op
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        if (listView != null) {
            // empty search?
            if (TextUtils.isEmpty(charSequence)) {
                // Each row is added only if it exists and its flag says it is not already a
                // header.
                if (addFriendsRow != null && !addFriendsViewAdded) {
                    listView.addHeaderView(addFriendsRow);
                    addFriendsViewAdded = true;
                }
                if (inviteViaSmsRow != null && !inviteViaSmsViewAdded) {
                    listView.addHeaderView(inviteViaSmsRow);
                    inviteViaSmsViewAdded = true;
                }

                if ((typeEmailRow != null) && typeEmailViewAdded) {
                    listView.removeHeaderView(typeEmailRow);
                    typeEmailViewAdded = false;
                }

                if ((businessDirectoryRow != null) && !businessDirectoryViewAdded) {
                    listView.addHeaderView(businessDirectoryRow);
                    businessDirectoryViewAdded = true;
                }

                if ((teamsRow != null) && !teamsViewAdded) {
                    listView.addHeaderView(teamsRow);
                    teamsViewAdded = true;
                }

                if ((googleContactRow != null) && !localContactViewAdded) {
                    listView.addHeaderView(googleContactRow);
                    localContactViewAdded = true;
                }

                if ((localContactRow != null) && !googleContactViewAdded) {
                    listView.addHeaderView(localContactRow);
                    googleContactViewAdded = true;
                }
            } else {
                // Flags are only true for rows that were added, so removal is attempted only for
                // rows that are present.
                if (addFriendsViewAdded) {
                    listView.removeHeaderView(addFriendsRow);
                    addFriendsViewAdded = false;
                }

                if (inviteViaSmsViewAdded) {
                    listView.removeHeaderView(inviteViaSmsRow);
                    inviteViaSmsViewAdded = false;
                }

                // show the typed text in the email row
                if (typeEmailRow != null) {
                    final TextView tvTitle = (TextView) typeEmailRow.findViewById(R.id.tv_title);
                    tvTitle.setText(charSequence);

                    if (isSelectMode()) {
                        CheckBox checkbox = (CheckBox) typeEmailRow.findViewById(R.id.checkbox);

                        // The checkbox is reset on every keystroke so that a check made for
                        // earlier text does not carry over. It is enabled only when the whole text
                        // matches the email pattern, and the tag holds the text for inviteEmail.
                        checkbox.setChecked(false);
                        checkbox.setEnabled(Patterns.EMAIL_ADDRESS.matcher(charSequence).matches());
                        checkbox.setTag(charSequence);

                        // Listeners are attached when the row is about to be added again or has
                        // none. setOnClickListener replaces any earlier listener, so handlers do not
                        // stack.
                        if (!typeEmailViewAdded || !checkbox.hasOnClickListeners()) {
                            checkbox.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    inviteEmail(v);
                                }
                            });
                        }
                    } else {
                        Button btnInvite = (Button) typeEmailRow.findViewById(R.id.btn_invite);

                        // As with the checkbox, the button is enabled only for a full email match,
                        // and its tag carries the text to startPrivateChat.
                        btnInvite.setEnabled(Patterns.EMAIL_ADDRESS.matcher(charSequence).matches());
                        btnInvite.setTag(charSequence);

                        if (!typeEmailViewAdded || !btnInvite.hasOnClickListeners()) {
                            btnInvite.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    startPrivateChat(v);
                                }
                            });
                        }
                    }

                    // Added once while text is present; the flag prevents a second copy as each
                    // keystroke arrives.
                    if (!typeEmailViewAdded) {
                        listView.addHeaderView(typeEmailRow);
                        typeEmailViewAdded = true;
                    }

                    // Non-empty text leaves the type-email row as the only header, which
                    // onItemClick relies on when it treats position 0 as that row.
                    if ((businessDirectoryRow != null) && businessDirectoryViewAdded) {
                        listView.removeHeaderView(businessDirectoryRow);
                        businessDirectoryViewAdded = false;
                    }

                    if ((teamsRow != null) && teamsViewAdded) {
                        listView.removeHeaderView(teamsRow);
                        teamsViewAdded = false;
                    }

                    if ((googleContactRow != null) && localContactViewAdded) {
                        listView.removeHeaderView(googleContactRow);
                        localContactViewAdded = false;
                    }

                    if ((localContactRow != null) && googleContactViewAdded) {
                        listView.removeHeaderView(localContactRow);
                        googleContactViewAdded = false;
                    }
                }
            }
        }

        if (adapter != null) {
            // The adapter keeps the query as its constraint, so refreshContactRow and
            // selectContactRow can apply it again later.
            adapter.setConstraint(charSequence.toString());
            adapter.applyFilter();
        }

        if (isSelectMode()) {
            // Posts code 236 with the query as reply-to and arg1 true when the adapter has any
            // rows after filtering.
            Message msg = new Message(236);
            msg.setReplyTo(charSequence);
            msg.arg1 = adapter != null && !adapter.isEmpty();

            EventBus.getInstance().post(msg);
        }
    }

    /**
     * The typed address is wrapped in a string-backed ContactItem and added to the invite model.
     * The search box is then emptied and code 236 is posted with no payload. Empty tags are
     * ignored.
     */
    private void inviteEmail(View view) {
        CharSequence email = (CharSequence) view.getTag();
        if (TextUtils.isEmpty(email)) {
            return;
        }
        ContactItem<String> contactEmail = new ContactItem<>();
        contactEmail.setData(email.toString());

        InviteContactsModel model = ContactListHelper.getDataForType(inviteType);
        if (model != null) {
            model.addContact(contactEmail);
        }

        searchBox.setText("");

        Message msg = new Message(236);
        EventBus.getInstance().post(msg);
    }

    private void startPrivateChat(View view) {
        CharSequence email = (CharSequence) view.getTag();
        if (TextUtils.isEmpty(email)) {
            return;
        }
        // CLEAR_TOP brings back an existing MainActivity instead of stacking a new one; the email
        // is sent as both the peer email and the peer user id.
        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.setAction("com.belrazo.action.CREATE_PRIVATE_CHAT");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("peer_email", email);
        intent.putExtra("peer_user_id", email);
        super.startActivity(intent);
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // no-op
    }

    private void populateSelectedContacts() {
        if (adapter == null) {
            return;
        }

        // Notification is off while the contents are replaced and sorted, and the list redraws
        // once at the end. A null list from the model leaves the adapter unchanged.
        adapter.setNotifyOnChange(false);

        List contacts = UserContactModel.getInstance().getContacts();
        if (contacts != null) {
            adapter.clear();
            adapter.addAll(contacts);
            adapter.sort();

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * load initial contact list
     */
    public void loadContacts() {
        // Runs only while the model is not enabled. It shows a progress indicator, adds missing
        // contacts off the main thread, then on the main thread dismisses the indicator, marks the
        // model enabled so later screens skip the load, and fills the list.
        if (!UserContactModel.getInstance().isEnabled()) {
            ProgressHud.showEmpty(getActivity());

            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    UserContactModel.getInstance().addMissingContacts();
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    ProgressHud.dismiss2();

                    // now users are loaded into contact model
                    UserContactModel.getInstance().setEnabled(true);

                    // populate contacts into the list
                    populateSelectedContacts();
                }
            }.execute();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        AndroidUtils.hideKeyboard(getActivity(), view);

        if (adapter == null)
            return;

        // While the type-email row is showing it is the only header, so position 0 is that row.
        // Its trimmed title becomes the tag and is invited only if it is a valid email.
        if ((typeEmailViewAdded) && (position == 0) && (typeEmailRow != null)) {
            TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
            String email = tvTitle.getText().toString().trim();
            if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                tvTitle.setTag(email);
                inviteEmail(tvTitle);
            }
        } else {
            // The adapterView's own adapter is used because positions include headers; non-contact
            // rows are ignored.
            Object object = adapterView.getAdapter().getItem(position);
            if (!(object instanceof ContactItem)) {
                return;
            }

            ContactItem<?> item = (ContactItem<?>) object;
            if (isSelectMode()) {
                toggleSelectionAndModel(item);
            } else {
                openProfile(item);
            }
        }
    }

    private void openProfile(ContactItem<?> item) {
        // The chosen contact is handed over through the shared model before the member fragment is
        // started in a stack activity.
        UserContactModel.getInstance().setSelectedContact(item);
        AppUtils.startStackActivity(getActivity(), MXStackActivity.class, ContactMemberFragment.class.getName(), null);
    }

    /**
     * After the flag flips, the invite model follows it: a newly selected item is added as a
     * contact, and a deselected one is removed from the selection.
     */
    private void toggleSelectionAndModel(ContactItem<?> item) {
        toggleSelection(item);

        InviteContactsModel model = ContactListHelper.getDataForType(inviteType);
        if (model != null) {
            if (item.isSelected()) {
                model.addContact(item);
            } else {
                model.removeSelected(item);
            }
        }
    }

    private boolean isSelectMode() {
        return (inviteType != 0);
    }
}
