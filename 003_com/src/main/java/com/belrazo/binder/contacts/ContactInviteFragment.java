/*
 * Shows the device's email contacts in a searchable list and lets the user either pick invitees or
 * start a private chat with a typed email address. A CursorLoader queries email rows, and an
 * AsyncTask hands the cursor to the shared ContactCache. Once the cache is marked loaded,
 * populateFromCache fills the adapter; onViewCreated also fills it directly when the cache was
 * loaded earlier. When inviteType is nonzero the list is selectable, and picks are mirrored into
 * the InviteContactsModel that ContactListHelper returns for that type, which can report changes
 * back through update to refresh the action bar. Typing filters the adapter and shows a header row
 * for the typed text, and EventBus events keep row selection in step with InvitedMembersView.
 */
package com.belrazo.binder.contacts;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.EventBus;
import com.belrazo.binder.R;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.ContactProfile;
import com.belrazo.binder.board.InviteContactsModel;
import com.belrazo.binder.board.UserContactModel;
import com.belrazo.binder.board.UserProfile;
import com.belrazo.binder.browser2.ActionBarConfig;
import com.belrazo.binder.browser2.ActionBarProvider;
import com.belrazo.binder.browser2.BaseFragment;
import com.belrazo.binder.event.Message;
import com.belrazo.binder.home.MainActivity;
import com.belrazo.binder.member.MemberActionHandler;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.widget.ProgressHud;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Acts as its own loader callbacks, text watcher, click listeners, action bar provider and model
 * observer, so all of these callbacks share the fields below.
 */
public class ContactInviteFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<Cursor>,
        TextWatcher, View.OnClickListener,
        AdapterView.OnItemClickListener, ContactListAdapter2.ItemClickListener,
        ActionBarProvider, Observer {

    protected ListView listView;

    protected ContactListAdapter2 adapter;

    private View headerView;
    /**
     * True while headerView is attached to listView; it is saved across recreation so
     * onViewCreated can re-attach the header before the adapter is set.
     */
    private boolean headerAdded;
    /**
     * Set by the first populateFromCache call on this instance, so cached contacts are added to
     * the adapter at most once.
     */
    private boolean populated;
    private EditText searchField;

    /**
     * Only the display name and the address column of each email data row are queried.
     */
    private static final String[] PROJECTION =
            new String[] {
                    ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Email.DATA
            };

    /**
     * Read from the "invite_type" argument. 0 gives a non-selectable list, and 11 also makes this
     * fragment observe the model and show a Skip button.
     */
    private int inviteType;
    /**
     * Holds the cache's selected count after recreation, or 0 after a fresh start with an already
     * loaded cache.
     */
    private int savedState;

    /**
     * Queries the email content URI for rows whose address is not empty; the id passed by
     * initContactLoader is 0 and args are not read.
     */
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getActivity(), ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                PROJECTION,
                ContactsContract.CommonDataKinds.Email.DATA + " NOT LIKE ''", null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        loadContacts(loader, cursor);
    }

    /**
     * Returns at once when the shared cache is already loaded, so a repeated onLoadFinished
     * delivery does not read the cursor again. Otherwise the cursor is read into ContactCache off
     * the main thread, and the hud dismissal, loaded flag and adapter fill run back on the main
     * thread in onPostExecute.
     */
    public void loadContacts(final Loader<Cursor> loader, final Cursor cursor) {
        if (ContactCache.getInstance().isLoaded()) {
            return;
        }

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                // Runs on a worker thread, so nothing in this step touches views.
                ContactCache.getInstance().loadCursor(cursor);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

                //Hide progressbar
                ProgressHud.dismiss2();

                // The flag is set only after the read has finished, so populateFromCache and later
                // isLoaded checks see a complete cache.
                ContactCache.getInstance().setLoaded(true);

                populateFromCache();
            }
        }.execute();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the loader with id 0, the one created in initContactLoader.
        getLoaderManager().destroyLoader(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inviteType = getInviteType();

        if (savedInstanceState == null) {
            if (ContactCache.getInstance().isLoaded()) {
                ContactCache.getInstance().clearSelection();
                savedState = 0;
            }
        } else {
            savedState = ContactCache.getInstance().getSelectedCount();
            headerAdded = savedInstanceState.getBoolean("type_email_view_added");
        }

        // Only type 11 observes the model; onDestroy calls deleteObservers on the same model,
        // which clears every observer it holds.
        if (inviteType == 11) {
            InviteContactsModel model = ContactListHelper.getDataForType(inviteType);

            if (model != null) {
                model.addObserver(this);
            }
        }

        adapter = new ContactListAdapter2(getActivity());
        adapter.setItemClickListener(this);
        adapter.setSelectionMode(isSelectable());

        startLoading();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The key must match the one read back in onCreate.
        outState.putBoolean("type_email_view_added", headerAdded);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Nulling the adapter makes later callbacks that check it, such as processEvent and
        // populateFromCache, return early.
        if (adapter != null) {
            ViewRecycler.releaseViews(adapter);
            adapter = null;
        }

        if (inviteType == 11) {
            InviteContactsModel model = ContactListHelper.getDataForType(inviteType);

            if (model != null) {
                model.deleteObservers();
            }
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        if (observable instanceof InviteContactsModel) {
            InviteContactsModel.ContactEvent modelEvent = (InviteContactsModel.ContactEvent) data;
            switch (modelEvent.type) {
                case 100:
                    Object contactObj = modelEvent.contact.getData();
                    if (contactObj instanceof ContactProfile || contactObj instanceof String
                            || contactObj instanceof UserProfile) {
                    }

                    refreshActionBar((InviteContactsModel) observable);
                    break;
                case 101:
                    ContactItem item = modelEvent.contact;
                    InviteContactsModel model = ContactListHelper.getDataForType(inviteType);

                    if (model != null) {
                        model.removeSelected(item);
                    }

                    refreshActionBar((InviteContactsModel) observable);
                    break;
            }
        }
    }

    /**
     * Only acts inside an MXStackActivity; the action is marked valid when the model exists and is
     * not empty.
     */
    private void refreshActionBar(InviteContactsModel model) {
        FragmentActivity activity = getActivity();
        if (activity instanceof MXStackActivity) {
            boolean valid = model != null && !model.isEmpty() ? true : false;
            MemberActionHandler.getInstance().updateActionBar(((MXStackActivity) activity).getActionBarView(), inviteType, valid);
        }
    }

    /**
     * Returns 0 when there are no arguments or no "invite_type" entry.
     */
    protected int getInviteType() {
        int type = 0;

        if (getArguments() == null) {
            return type;
        }

        type = getArguments().getInt("invite_type", 0);

        return type;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Read here as well because onAttach runs before onCreate. Registering here pairs with the
        // unregister in onDetach, so processEvent only receives events while attached.
        inviteType = getInviteType();

        // Subscribe to the event bus
        EventBus.getInstance().register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Unsubscribe from the event bus
        EventBus.getInstance().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.older_fragment_people_list, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Builds one of two header rows: a checkbox that adds the typed email as an invitee when
        // the list is selectable, or an invite button that opens a private chat otherwise. The
        // header is attached now only if it was showing before recreation; onTextChanged attaches
        // and detaches it as the query changes.
        super.onViewCreated(view, savedInstanceState);

        searchField = (EditText) view.findViewById(R.id.search_query);
        searchField.setHint(R.string.Search_or_type_email_to_invite);
        searchField.addTextChangedListener(this);

        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        if (isSelectable()) {
            headerView = layoutInflater.inflate(R.layout.row_type_email_selectable, null);
            headerView.findViewById(R.id.checkbox).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addEmailInvite(v);
                }
            });
        } else {
            headerView = layoutInflater.inflate(R.layout.row_type_email, null);
            headerView.findViewById(R.id.btn_invite).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPrivateChat(v);
                }
            });
        }

        this.listView = (ListView) view.findViewById(android.R.id.list);

        // The header is added before onActivityCreated sets the adapter, an order that older
        // ListView versions require.
        if (headerAdded && headerView != null) {
            listView.addHeaderView(headerView);
        }
        listView.setRecyclerListener(new AbsListView.RecyclerListener() {

            @Override
            public void onMovedToScrapHeap(View view) {
            }
        });
        // Only selectable lists allow several rows to be checked.
        if (isSelectable()) {
            listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        } else {
            listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
        }

        listView.setItemsCanFocus(true);
        listView.setOnItemClickListener(this);

        // When the cache was filled earlier, the list is filled right away instead of waiting for
        // the loader.
        if (ContactCache.getInstance().isLoaded()) {
            populateFromCache();
        }

        // Sections are shown only while the list flings. Both idle and touch scrolling turn them
        // off and redraw the rows.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            private int scrollState;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.scrollState = scrollState;
                if (this.scrollState != SCROLL_STATE_IDLE
                        && this.scrollState != SCROLL_STATE_TOUCH_SCROLL) {
                    adapter.setSectionsEnabled(true);
                } else {
                    adapter.setSectionsEnabled(false);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onScroll(AbsListView view, int first, int count, int total) {
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is attached here, after onViewCreated has added any saved header.
        if (listView != null) {
            listView.setAdapter(adapter);
        }
    }

    @Override
    public void onClick(View v) {
        // The left button finishes the whole activity for type 11 and pops this fragment
        // otherwise; the right button hands the invite type and arguments to MemberActionHandler.
        switch (v.getId()) {
            case R.id.btn_left_text:
                if (inviteType == 11) {
                    AppUtils.finishActivity(getActivity());
                } else {
                    AppUtils.popFragment(getActivity());
                }
                break;
            case R.id.btn_right_text:
                MemberActionHandler.getInstance().handleAction(getActivity(), getInviteType(), getArguments());
                break;
        }
    }

    @Override
    public ActionBarConfig getActionBarConfig(boolean forceUpdate) {
        // The title is chosen by invite type, and types without a case get an empty title. Type 11
        // gets a Skip left button instead of Back, and the right button is shown only for
        // selectable lists, marked valid when the model holds contacts.
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView view) {
                String title = "";
                int inviteType = getInviteType();
                switch (inviteType) {
                    case 0:
                        title = getString(R.string.Add_Contacts);
                        break;
                    case 1:
                    case 2:
                    case 12:
                    case 14:
                        title = getString(R.string.Invite);
                        break;
                    case 3:
                    case 5:
                    case 7:
                    case 8:
                        title = getString(R.string.Invite_to_Meet);
                        break;
                    case 4:
                        title = getString(R.string.Invite_to_Binder);
                        break;
                    case 10:
                        title = getString(R.string.Invite_to_Chat);
                        break;
                    case 11:
                        title = getString(R.string.Invite_Contact);
                        break;
                    case 13:
                        title = getString(R.string.Add_Team_Members);
                        break;
                }

                view.setTitle(title);
                if (inviteType == 11) {
                    view.showLeftButtonAsNormal(R.string.Skip);
                } else {
                    view.showDefaultBackButton(R.string.Back);
                }

                if (isSelectable()) {
                    InviteContactsModel model = ContactListHelper.getDataForType(inviteType);
                    boolean valid = model != null && !model.isEmpty() ? true : false;
                    MemberActionHandler.getInstance().updateActionBar(view, inviteType, valid);
                } else {
                    view.hideRightButton();
                }
            }
        };
    }

    @com.squareup.otto.Subscribe
    public void processEvent(Message event) {
        int action = event.getWhat();
        switch (action) {
            case 157:
                // an invitee was removed from the invited members view
                if (inviteType == 0) {
                    return;
                }

                Object reply = event.getReplyTo();
                if (!(reply instanceof ContactItem)) {
                    return;
                }

                ContactItem contact = (ContactItem) reply;
                // The row is deselected only when this adapter holds that contact, which keeps
                // other lists' items untouched.
                if (adapter != null && adapter.getPosition(contact) != -1) {
                    contact.setSelected(false);
                    adapter.notifyDataSetChanged();
                }
                break;

            case 171:
                if (adapter != null) {
                    // Redraws the rows without changing them.
                    adapter.notifyDataSetChanged();
                }
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(final CharSequence s, int start, int before, int count) {
        View view = listView;

        if (view != null) {
            if (TextUtils.isEmpty(s)) {
                if (headerView != null && headerAdded) {
                    listView.removeHeaderView(headerView);
                    headerAdded = false;
                }
            } else {
                if (headerView != null) {
                    TextView tv = (TextView) headerView.findViewById(R.id.tv_title);
                    tv.setText(s);

                    if (isSelectable()) {
                        CheckBox checkbox = (CheckBox) headerView.findViewById(R.id.checkbox);

                        // The checkbox is cleared on every change so an earlier check never
                        // applies to new text.
                        checkbox.setChecked(false);
                        checkbox.setEnabled(Patterns.EMAIL_ADDRESS.matcher(s).matches());
                        checkbox.setTag(s);
                    } else {
                        Button button = (Button) headerView.findViewById(R.id.btn_invite);

                        button.setEnabled(Patterns.EMAIL_ADDRESS.matcher(s).matches());
                        button.setTag(s);
                    }

                    if (!headerAdded) {
                        // ListView can refuse a header once an adapter is set; the fallback
                        // detaches the adapter, adds the header and reattaches the same adapter.
                        try {
                            listView.addHeaderView(headerView);
                            headerAdded = true;
                        } catch (IllegalStateException ise) {
                            ise.printStackTrace();

                            // detach the adapter so the header can be added
                            this.listView.setAdapter(null);
                            listView.addHeaderView(headerView);
                            this.listView.setAdapter(adapter);
                            headerAdded = true;
                        }
                    }
                }
            }
        }

        if (adapter != null) {
            adapter.setConstraint(s.toString());
            adapter.applyFilter();
        }

        if (isSelectable()) {
            Message event = new Message(236);
            event.setReplyTo(s);
            // arg1 is true when the filtered list still has rows.
            event.arg1 = adapter != null && !adapter.isEmpty();
            EventBus.getInstance().post(event);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Uses the text tagged onto the checkbox by onTextChanged as the contact's data and adds the
     * contact to the model. It then clears the search field, which re-enters onTextChanged to drop
     * the header and reset the filter. The event 236 posted after that carries no text.
     */
    private void addEmailInvite(View v) {
        CharSequence data = (CharSequence) v.getTag();

        if (!TextUtils.isEmpty(data)) {
            ContactItem<String> contact = new ContactItem<>();
            contact.setData(data.toString());

            InviteContactsModel model = ContactListHelper
                    .getDataForType(inviteType);

            if (model != null) {
                model.addContact(contact);
            }

            // clear text
            searchField.setText("");
            Message event = new Message(236);
            EventBus.getInstance().post(event);
        }
    }

    /**
     * Sends the typed text as both the peer email and the peer user id extras. CLEAR_TOP closes
     * any activities above an existing MainActivity in the task.
     */
    private void startPrivateChat(View v) {
        CharSequence data = (CharSequence) v.getTag();

        if (!TextUtils.isEmpty(data)) {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.setAction("com.belrazo.action.CREATE_PRIVATE_CHAT");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("peer_email", data);
            intent.putExtra("peer_user_id", data);

            super.startActivity(intent);
        }
    }

    /**
     * Does nothing once the cache is loaded; otherwise the hud shown here is dismissed in
     * onPostExecute of loadContacts.
     */
    public void startLoading() {
        if (!ContactCache.getInstance().isLoaded()) {
            // add progressbar
            ProgressHud.showEmpty(getActivity());

            // load the local contacts
            initContactLoader();
        }
    }

    private void initContactLoader() {
        // Id 0 matches onLoaderReset, and initLoader reuses an existing loader with that id
        // instead of creating a new one.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        AndroidUtils.hideKeyboard(getActivity(), v);

        if (adapter == null) {
            return;
        }

        Object item = parent.getAdapter().getItem(position);
        if (!(item instanceof ContactItem)) {
            return;
        }

        ContactItem contact = (ContactItem) item;
        if (isSelectable()) {
            selectContact(contact);
        } else {
            onContactChosen(contact);
        }
    }

    @Override
    public void onItemClick2(ContactItem item) {
        if (item == null) {
            return;
        }

        // contact's unique id
        String contactId = item.getLabel();
        if (TextUtils.isEmpty(contactId)) {
            return;
        }

        AppUtils.clearStack(getActivity());
        UserContactModel.getInstance().sendTextWithTag(contactId, item.getName(), null, "add_contact");
    }

    private void onContactChosen(ContactItem<?> contact) {
    }

    /**
     * The first call adds every cached contact and re-sorts; later calls keep the adapter's rows.
     * The list is notified only when something was added.
     */
    private void populateFromCache() {
        if (adapter == null || populated) {
            return;
        }
        // The flag is set before the cache is read, so an empty cache still counts as populated
        // and a later call will not retry.
        populated = true;

        boolean found = false;
        List contacts = ContactCache.getInstance().getContacts();
        if (contacts != null && !contacts.isEmpty()) {
            found = true;
            adapter.addAll(contacts);
            adapter.sort();
        }

        if (found) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Flips the row's check state first, then mirrors the new state into the model: a now-selected
     * contact is added and a now-cleared one removed.
     */
    private void selectContact(ContactItem<?> contact) {
        toggleCheckState(contact);

        InviteContactsModel model = ContactListHelper.getDataForType(inviteType);

        if (model != null) {
            boolean selectable = contact.isSelected();
            if (selectable) {
                model.addContact(contact);
            } else {
                model.removeContact(contact);
            }
        }
    }

    /**
     * Every type except 0 allows multiple selection.
     */
    private boolean isSelectable() {
        return inviteType != 0;
    }

    /**
     * Selection lives on the ContactItem itself, not in the ListView's checked state, so the whole
     * adapter is redrawn to show the change.
     */
    private void toggleCheckState(ContactItem<?> contact) {
        if (adapter == null || contact == null) {
            return;
        }

        boolean checked = contact.isSelected();
        contact.setSelected(!checked);
        adapter.notifyDataSetChanged();
    }

}
