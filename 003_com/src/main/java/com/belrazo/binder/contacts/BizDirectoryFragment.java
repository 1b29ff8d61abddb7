/*
 * Shows a searchable directory of team profiles sorted into folders by title and subtitle, and in
 * invite mode lets the user check entries. The root instance builds the folder tree in
 * loadDirectory. Tapping a folder there pushes a new, non-tab instance that learns the folder
 * through UserContactModel's selected contact. Inside that instance, deeper folders open in place:
 * the adapter's pushed states and titleStack move together, and Back unwinds both. Checks are
 * mirrored into the InviteContactsModel that ContactListHelper returns for the invite type, and
 * EventBus messages can clear a check or force a redraw.
 */
package com.belrazo.binder.contacts;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belrazo.binder.EventBus;
import com.belrazo.binder.R;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.BinderListModel;
import com.belrazo.binder.board.ContactProfile;
import com.belrazo.binder.board.InviteContactsModel;
import com.belrazo.binder.board.UserContactModel;
import com.belrazo.binder.browser2.ActionBarConfig;
import com.belrazo.binder.browser2.ActionBarProvider;
import com.belrazo.binder.browser2.BaseListFragment;
import com.belrazo.binder.event.Message;
import com.belrazo.binder.member.ContactMemberFragment;
import com.belrazo.binder.member.MemberActionHandler;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.ClearableEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class BizDirectoryFragment extends BaseListFragment implements View.OnClickListener, ActionBarProvider {
    /**
     * Holds the rows of the current level; its pushed states record folders opened in place, and
     * Back restores them in reverse order.
     */
    private PeopleListAdapter adapter;
    /**
     * Read from the invite_type argument in onAttach; 0 means plain browsing, and any other value
     * turns on selection and invite syncing.
     */
    private int inviteType;
    /**
     * Kept in step with the adapter's pushed states: the first configure call seeds the bottom
     * entry, and each folder opened in place pushes one more.
     */
    private Stack<String> titleStack = new Stack<String>();
    /**
     * Handed in by configure and kept so titles can change on drill-down and Back; null until the
     * first configure call.
     */
    private ActionBarView titleBar;
    /**
     * True for the root directory instance; instances pushed for a folder get false and show only
     * that folder's children.
     */
    private boolean showInTab = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new PeopleListAdapter(getActivity());
        // inviteType is already set here because onAttach runs before onCreate.
        adapter.setSelectionMode(isInviteMode());

        // Saved state is read before arguments; this matters because tapping a folder at the root
        // also writes false into this fragment's own argument Bundle. With no arguments, root mode
        // is assumed.
        if (savedInstanceState != null) {
            showInTab = savedInstanceState.getBoolean("arg_bizfragment_is_in_tab", true);
        } else if (getArguments() == null) {
            showInTab = true;
        } else {
            showInTab = getArguments().getBoolean("arg_bizfragment_is_in_tab", true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("arg_bizfragment_is_in_tab", showInTab);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter is attached before loadDirectory fills it, so rows appear as soon as it
        // changes.
        super.setListAdapter(adapter);

        ClearableEditText searchQuery = (ClearableEditText) view.findViewById(R.id.search_query);
        // Each keystroke stores the text as the adapter's constraint and refilters the current
        // level.
        searchQuery.setOnEventListener(new ClearableEditText.OnEventListener() {
            @Override
            public void onTextChanged(String text) {
                if (adapter == null) {
                    return;
                }
                adapter.setConstraint(text);
                adapter.applyFilter();
            }

            @Override
            public void onTextCleared() {
                // Noop
            }
        });

        loadDirectory();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_biz_directory, container, false);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Back first unwinds folders opened in place and only leaves the fragment when none
        // remain.
        if (id == R.id.btn_left_text) {
            goBack();
        } else if (id == R.id.btn_right_text) {
            // The action goes to MemberActionHandler together with the invite type and this
            // fragment's arguments.
            MemberActionHandler.getInstance().handleAction(getActivity(), getInviteType(), getArguments());
        }
    }

    @com.squareup.otto.Subscribe
    public void processEvent(Message message) {
        switch (message.getWhat()) {
            case 157: {
                // Outside invite mode there are no checks to clear.
                if (inviteType == 0) {
                    return;
                }

                Object obj = message.getReplyTo();
                if (!(obj instanceof ContactItem))
                    return;

                ContactItem<?> item = (ContactItem<?>) obj;
                // Only an item that is one of the adapter's current rows is unchecked; items from
                // other levels are left alone.
                if (adapter == null || adapter.getPosition(item) == ListView.INVALID_POSITION) {
                    return;
                }

                item.setSelected(false);
                adapter.notifyDataSetChanged();
                break;
            }

            case 171: {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            default:
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Read here, before onCreate, so the adapter's selection mode set in onCreate sees it.
        inviteType = getInviteType();
        EventBus.getInstance().register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventBus.getInstance().unregister(this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (adapter == null)
            return;

        Object obj = l.getAdapter().getItem(position);

        // Rows that are not ContactItem instances are ignored.
        if (!(obj instanceof ContactItem))
            return;

        ContactItem<?> item = (ContactItem<?>) obj;
        // Kind 5 is a directory group that holds child entries
        if (item.getKind() == 5) {
            // At the root a folder opens as a new non-tab instance, which reads the folder back
            // from UserContactModel's selected contact for its rows and its title.
            if (showInTab) {
                Bundle args = getArguments();
                if (args == null) {
                    args = new Bundle();
                }
                // getArguments() is reused when present, so invite_type travels to the new
                // instance along with this flag.
                args.putBoolean("arg_bizfragment_is_in_tab", false);
                UserContactModel.getInstance().setSelectedContact(item);
                Fragment fragment = Fragment.instantiate(getActivity(), BizDirectoryFragment.class.getName());
                AppUtils.pushFragment(getActivity(), fragment, args, true);
                return;
            }

            // Inside a non-tab instance folders open in place, and the folder's sort key becomes
            // the new title.
            if (titleBar != null) {
                titleStack.push(item.getSortKey());
                titleBar.setTitle(item.getSortKey());
            }

            openSubGroup(item);
        } else {
            // Leaf entries are checked or unchecked in invite mode and open a contact screen
            // otherwise.
            if (isInviteMode()) {
                toggleInvite(item);
            } else {
                openContact(item);
            }
        }
    }

    private void openSubGroup(ContactItem<?> item) {
        // The current rows are saved first so goBack can restore them through resetAdapter.
        adapter.pushState();
        adapter.clear();
        adapter.addAll(item.getChildren());
        adapter.sort();
    }

    private void resetAdapter() {
        adapter.popState();
    }

    @Override
    public ActionBarConfig getActionBarConfig(boolean refresh) {
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionBar) {
                titleBar = actionBar;

                if (titleStack.isEmpty()) {
                    if (showInTab) {
                        titleStack.push(getString(R.string.Business_Directory));
                        actionBar.setTitle(R.string.Business_Directory);
                    } else {
                        // A pushed instance is titled after the folder chosen in its parent,
                        // falling back to the directory title when nothing is selected.
                        ContactItem<?> item = UserContactModel.getInstance().getSelectedContact();
                        if (item == null) {
                            titleStack.push(getString(R.string.Business_Directory));
                            actionBar.setTitle(R.string.Business_Directory);
                        } else {
                            titleStack.push(item.getSortKey());
                            actionBar.setTitle(item.getSortKey());
                        }
                    }
                } else {
                    actionBar.setTitle(titleStack.peek());
                }

                actionBar.showLeftButtonAsNormal(R.string.Back);

                // The invite button appears only at the root and is enabled once this type's
                // invite model holds at least one contact.
                if (isInviteMode() && showInTab) {
                    InviteContactsModel invite = ContactListHelper.getDataForType(getInviteType());
                    boolean isEnabled = invite != null && !invite.isEmpty();
                    MemberActionHandler.getInstance().updateActionBar(actionBar, getInviteType(), isEnabled);
                } else {
                    actionBar.hideRightButton();
                }
            }
        };
    }

    private boolean isInviteMode() {
        return inviteType != 0;
    }

    private void loadDirectory() {
        // Root mode builds the folder tree from the repository's teams; a missing or empty list
        // leaves the adapter untouched.
        if (showInTab) {
            BinderListModel repository = UserContactModel.getInstance().getRepository();
            if (repository != null) {
                List<ContactProfile> items = repository.getTeams();
                if (items != null && !items.isEmpty()) {
                    InviteContactsModel invite = ContactListHelper.getDataForType(inviteType);
                    List<ContactItem<ContactProfile>> groups = new ArrayList<ContactItem<ContactProfile>>();
                    for (ContactProfile item : items) {
                        if (item == null)
                            continue;

                        // Each profile becomes a kind 4 row named by its email address and indexed
                        // by the first letter of that name.
                        ContactItem<ContactProfile> contact = new ContactItem<ContactProfile>(item);
                        contact.setCustomName(item.getEmailAddress());
                        contact.setKind(4);
                        contact.setGroup(getIndexLetter(contact.getName()));

                        if (invite != null) {
                            // A profile already in the invite model is shown checked. The model's
                            // entry is swapped for the new row, so later toggles act on the object
                            // the list displays.
                            ContactItem<?> found = invite.findContact(item.getEmailAddress());
                            if (found != null) {
                                contact.setSelected(true);
                                // Update to new Contact and remove old one
                                invite.removeContact(found);
                                invite.addContact(contact);
                            }
                        }
                        placeContact(item, contact, groups);
                    }

                    adapter.clear();
                    adapter.addAll(groups);
                    adapter.sort();
                }
            }
        } else {
            // A pushed instance shows only the children of the folder its parent selected.
            ContactItem<?> item = UserContactModel.getInstance().getSelectedContact();
            if (item == null)
                return;

            adapter.clear();
            adapter.addAll(item.getChildren());
            adapter.sort();
        }
    }

    /**
     * A title puts the profile in a top-level folder for that title, and a subtitle adds a
     * subfolder inside it. A subtitle alone gives a top-level subtitle folder, and with neither
     * the profile stays at the top. Example: Sales and East give Sales > East > contact. Folders
     * match on kind 5 and sort key only, so a subtitle-only East shares the folder made by a title
     * East.
     */
    private void placeContact(ContactProfile item, ContactItem<ContactProfile> contact, List<ContactItem<ContactProfile>> groups) {
        List<ContactItem<ContactProfile>> targetGroup = groups;
        if (!TextUtils.isEmpty(item.getTitle())) {
            targetGroup = getFirstGroup(item, targetGroup);
            if (!TextUtils.isEmpty(item.getSubtitle())) {
                targetGroup = getTitleGroup(item, targetGroup);
            }
        } else if (!TextUtils.isEmpty(item.getSubtitle())) {
            targetGroup = getTitleGroup(item, targetGroup);
        }
        targetGroup.add(contact);
    }

    /**
     * Finds or creates the kind 5 folder keyed by the subtitle in the given list, then returns its
     * child list for the caller to add into.
     */
    private List<ContactItem<ContactProfile>> getTitleGroup(ContactProfile item, List<ContactItem<ContactProfile>> groups) {
        ContactItem<ContactProfile> group = findTitleGroup(item.getSubtitle(), groups);
        if (group == null) {
            group = new ContactItem<ContactProfile>();
            group.setKind(5);
            group.setSortKeyValue(item.getSubtitle());
            group.setGroup(getIndexLetter(item.getSubtitle()));
            groups.add(group);
        }

        return group.getChildren();
    }

    /**
     * Linear search for a kind 5 folder whose sort key equals the name; returns null when there is
     * none.
     */
    private ContactItem<ContactProfile> findTitleGroup(String title, List<ContactItem<ContactProfile>> groups) {
        for (ContactItem<ContactProfile> item : groups) {
            if (item.getKind() == 5 && item.getSortKey().equals(title))
                return item;
        }

        return null;
    }

    /**
     * Works like getTitleGroup but is keyed by the profile's title, giving the outer folder level.
     */
    private List<ContactItem<ContactProfile>> getFirstGroup(ContactProfile item, List<ContactItem<ContactProfile>> groups) {
        ContactItem<ContactProfile> group = findFirstGroup(item.getTitle(), groups);
        if (group == null) {
            group = new ContactItem<ContactProfile>();
            group.setKind(5);
            group.setSortKeyValue(item.getTitle());
            group.setGroup(getIndexLetter(item.getTitle()));
            groups.add(group);
        }

        return group.getChildren();
    }

    private ContactItem<ContactProfile> findFirstGroup(String title, List<ContactItem<ContactProfile>> groups) {
        for (ContactItem<ContactProfile> item : groups) {
            if (item.getKind() == 5 && item.getSortKey().equals(title))
                return item;
        }

        return null;
    }

    private void goBack() {
        // With no pushed adapter state this is the top of this instance, so the fragment itself is
        // popped.
        if (adapter == null || adapter.isStackEmpty()) {
            AppUtils.popFragment(getActivity());
            return;
        }

        // The parent folder's title is shown before the parent rows are restored.
        if (titleBar != null && !titleStack.isEmpty()) {
            titleStack.pop();
            String peek = titleStack.peek();
            titleBar.setTitle(peek);
        }

        resetAdapter();
    }

    private void toggleChecked(ContactItem<?> item) {
        if (adapter == null || item == null) return;

        // Flips the check in the item itself and redraws; callers sync the invite model
        // afterwards.
        item.setSelected(!item.isSelected());
        adapter.notifyDataSetChanged();
    }

    private void openContact(ContactItem<?> item) {
        // The contact is passed through UserContactModel's selected contact rather than through
        // arguments.
        UserContactModel.getInstance().setSelectedContact(item);
        AppUtils.startStackActivity(getActivity(), MXStackActivity.class, ContactMemberFragment.class.getName(), null);
    }

    private int getInviteType() {

        // Returns 0 when there are no arguments or no invite_type entry.
        if (getArguments() == null) {
            return 0;
        }

        return getArguments().getInt("invite_type", 0);
    }

    private void toggleInvite(ContactItem<?> item) {
        // The toggle comes first so the new state decides between adding to and removing from the
        // invite model.
        toggleChecked(item);

        InviteContactsModel invite = ContactListHelper.getDataForType(getInviteType());

        if (invite != null) {
            if (item.isSelected()) {
                invite.addContact(item);
            } else {
                invite.removeContact(item);
            }
        }
    }

    /**
     * Returns the section letter used for grouping, with "#" for empty names and anything not
     * covered below. Example: "alice" gives "A", and "7up" gives "#".
     */
    private String getIndexLetter(String name) {
        if (TextUtils.isEmpty(name)) {
            return "#";
        }

        String firstLetter = name.substring(0, 1).toUpperCase();
        if (firstLetter.matches("[A-Z]")) {
            return firstLetter.toUpperCase();
        }

        // A leading ideograph in the CJK range U+4E00 to U+9FA5 is indexed through
        // ContactItem.getPinyinInitial.
        if (firstLetter.matches("[\u4E00-\u9FA5]+")) {
            return ContactItem.getPinyinInitial(firstLetter);
        }

        return "#";
    }

}
