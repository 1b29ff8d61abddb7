/*
 * Hosts the people picker for an invite flow. The invite_type argument selects the contacts model,
 * action-bar title and buttons, and the action run on confirm. The layout is a FragmentTabHost
 * with its tab bar hidden and a single PeopleListFragment that receives this fragment's own
 * arguments. The fragment is registered on the event bus from onCreate to onDestroy, finishing its
 * activity on event 212 and showing or hiding the right action-bar button on event 236. Clicks on
 * the action bar's left and right text buttons either finish the activity or hand the invite type
 * and arguments to MemberActionHandler.
 */
package com.belrazo.binder.contacts;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.EventBus;
import com.belrazo.binder.R;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.InviteContactsModel;
import com.belrazo.binder.browser2.ActionBarConfig;
import com.belrazo.binder.browser2.ActionBarProvider;
import com.belrazo.binder.browser2.QueuedFragment;
import com.belrazo.binder.event.Message;
import com.belrazo.binder.member.MemberActionHandler;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.ui.widget.ActionBarView;

public class InviteMembersFragment extends QueuedFragment implements View.OnClickListener, ActionBarProvider {

    /**
     * Read once in onCreate; configureActionBar's switch uses it, while other paths call
     * getInviteType again.
     */
    protected int inviteType;
    /**
     * Set only when hosted by MXStackActivity; while it stays null, event 236 changes nothing.
     */
    protected ActionBarView actionBar;

    /**
     * Always launches with type 3, which configureActionBar titles "Invite to Meet" and
     * ContactListHelper maps to CreateMeetModel.
     */
    public static void launch(FragmentManager fm, Context ctx) {
        Bundle args = new Bundle();
        args.putInt("invite_type", 3);
        AppUtils.startStackActivity(ctx, MXStackActivity.class, InviteMembersFragment.class.getName(), args);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inviteType = getInviteType();

        // Must be balanced by the unregister in onDestroy, or the bus would keep delivering events
        // to a destroyed fragment.
        EventBus.getInstance().register(this);
        // clear any selection left over from a previous invite
        ContactListHelper.getDataForType(inviteType).clearSelected();

    }

    /**
     * A missing arguments bundle or key gives type 2, which resolves to the chat-creation contacts
     * model.
     */
    protected int getInviteType() {
        if (getArguments() == null) {
            return 2;
        }
        return getArguments().getInt("invite_type", 2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_invite_members, container, false);
        FragmentTabHost tabHost = (FragmentTabHost) v.findViewById(android.R.id.tabhost);
        // setup must run before addTab; tab content is placed in the realtabcontent container.
        tabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);
        // With only one tab, the tab host serves as a container for the child fragment, so its tab
        // strip stays hidden.
        tabHost.getTabWidget().setVisibility(View.GONE);

        TabHost.TabSpec addressBookTab = tabHost.newTabSpec("contacts").setIndicator("contacts");
        // Passing the same arguments lets PeopleListFragment see the same invite_type.
        tabHost.addTab(addressBookTab, PeopleListFragment.class, getArguments());
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentActivity activity = getActivity();
        if (activity instanceof MXStackActivity) {
            MXStackActivity stackActivity = (MXStackActivity) activity;
            actionBar = stackActivity.getActionBarView();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getInstance().unregister(this);
    }

    @com.squareup.otto.Subscribe
    public void processEvent(Message event) {
        switch (event.getWhat()) {
            // Event 212 closes the whole hosting activity, not just this fragment.
            case 212:
                AppUtils.finishActivity(getActivity());
                break;
            case 236:
                if (actionBar != null) {
                    boolean isEmailContactSelected = false;
                    boolean hasSelectedEmail = event.getReplyTo() != null;
                    if (hasSelectedEmail) {
                        CharSequence email = (CharSequence) event.getReplyTo();
                        boolean isCheckAll = (boolean) event.arg1;
                        isEmailContactSelected = (!TextUtils.isEmpty(email)
                                && Patterns.EMAIL_ADDRESS.matcher(email).matches() && !isCheckAll);
                    }

                    // Only types 1 and 13 react; type 13 falls through to default, which only
                    // breaks.
                    switch (getInviteType()) {
                        case 1:
                            if (isEmailContactSelected) {
                                actionBar.hideRightButton();
                            } else {
                                actionBar.showRightButtonAsNormal(R.string.Next);
                            }
                            break;
                        case 13:
                            if (isEmailContactSelected) {
                                actionBar.hideRightButton();
                            } else {
                                actionBar.showRightButtonAsNormal(R.string.Create);
                            }
                        default:
                            break;
                    }
                }
                break;
        }
    }

    /**
     * Sets the title and left button per invite type. Types 6 and 11, and any unlisted value, get
     * no change here. MemberActionHandler then adjusts the bar based on whether the type's
     * contacts model holds anything.
     */
    protected void configureActionBar(ActionBarView actionBar) {
        if (actionBar == null)
            return;
        switch (inviteType) {
            case 1:
            case 2:
                actionBar.showDefaultBackButton(R.string.Back);
                actionBar.setTitle(R.string.Invite);
                break;
            case 3:
                actionBar.setTitle(R.string.Invite_to_Meet);
                break;
            case 4:
                actionBar.showLeftButtonAsNormal(R.string.Cancel);
                actionBar.setTitle(R.string.Invite_to_Binder);
                break;
            case 5:
                actionBar.showLeftButtonAsNormal(R.string.Cancel);
                actionBar.setTitle(R.string.Invite_to_Meet);
                break;
            case 7:
                actionBar.showLeftButtonAsNormal(R.string.Cancel);
                actionBar.setTitle(R.string.Invite_to_Meet);
                break;
            case 8:
                actionBar.showLeftButtonAsNormal(R.string.Cancel);
                actionBar.setTitle(R.string.Invite_to_Meet);
                break;
            case 9:
                actionBar.showLeftButtonAsNormal(R.string.Cancel);
                actionBar.setTitle(R.string.Email_Link);
                break;
            case 10:
                actionBar.showLeftButtonAsNormal(R.string.Cancel);
                actionBar.setTitle(R.string.Invite_to_Chat);
                break;
            case 12:
            case 14:
                actionBar.showDefaultBackButton(R.string.Back);
                actionBar.setTitle(R.string.Invite);
                break;
            case 13:
                actionBar.showDefaultBackButton(R.string.Back);
                actionBar.setTitle(R.string.Invite);
                break;
        }
        InviteContactsModel contactsModel = ContactListHelper.getDataForType(getInviteType());

        // A null model, for an unmapped type, skips the handler update.
        if (contactsModel != null) {
            MemberActionHandler.getInstance().updateActionBar(actionBar, getInviteType(), !contactsModel.isEmpty());
        }
    }

    @Override
    public ActionBarConfig getActionBarConfig(boolean inActionMode) {
        // configure defers to configureActionBar, so subclasses that override it change the bar
        // this config builds.
        return new ActionBarConfig() {

            @Override
            public void configure(ActionBarView actionbar) {
                configureActionBar(actionbar);
            }
        };
    }

    @Override
    public void onClick(View v) {
        // Expects the action bar's text buttons to route their clicks here; other views are
        // ignored.
        int id = v.getId();
        if (id == R.id.btn_left_text) {
            AppUtils.finishActivity(getActivity());
        } else if (id == R.id.btn_right_text) {
            // Closes the soft keyboard before MemberActionHandler acts on the current selection.
            AndroidUtils.hideKeyboard(ApplicationDelegate.getContext(), v);
            MemberActionHandler.getInstance().handleAction(getActivity(), getInviteType(), getArguments());
        }
    }
}
