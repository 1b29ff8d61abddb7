package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.TeamMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserContact;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.contacts.ContactsFragment;
import com.belrazo.binder.ui.conversation.BinderActivity;
import com.belrazo.binder.ui.home.MainActivity;
import com.belrazo.binder.ui.teams.TeamsFragment;
import com.belrazo.binder.ui.teams.profile.TeamProfileFragment;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.standin.core.HostBackend;

import java.util.ArrayList;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * A user added to the contacts, a team created and the contact added to it; a user found
 * in the organization's directory, a 1:1 chat started with them once, then found again and shown
 * in their profile; from the home, a contact's chat opens, the teams open on a phone, listing a
 * team that the administrator made, whose profile opens, and a search of the contacts lists the
 * matching contact only.
 */
public class ContactsTeamsTest extends SignedInTest {

    /** The signed-in user's home, as the splash starts it. */
    static ActivityController<MainActivity> home() {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        shadowOf(home.get()).clearNextStartedActivities();
        return home;
    }

    /** The home's tab fragment of that class, its tab shown. */
    static <T extends Fragment> T tab(MainActivity home, Class<T> clazz) {
        ViewPager tabs = home.findViewById(R.id.tabContent);
        for (int i = 0; i < tabs.getAdapter().getCount(); i++) {
            tabs.setCurrentItem(i);
            idle();
            T found = find(home.getSupportFragmentManager(), clazz);
            if (found != null) {
                return found;
            }
        }
        throw new AssertionError("no tab shows " + clazz.getSimpleName());
    }

    static <T extends Fragment> T find(FragmentManager fragments, Class<T> clazz) {
        for (Fragment f : fragments.getFragments()) {
            T found = clazz.isInstance(f) ? clazz.cast(f) : f == null ? null : find(f.getChildFragmentManager(), clazz);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The view showing that text, in the tree or among its lists' header rows. */
    static View withText(View view, CharSequence text) {
        if (view instanceof TextView && text.toString().contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ListView && ((ListView) view).getAdapter() instanceof HeaderViewListAdapter) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getHeaderViewsCount(); i++) {
                View found = withText(list.getAdapter().getView(i, null, list), text);
                if (found != null) {
                    return found;
                }
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void aContactsMessageButtonOpensTheChatThroughTheHome() throws Exception {
        ApplicationDelegate.getInstance().initInternalSDK(); // the program starts its SDK before sign-up, else the home starts a new core
        signUp("Kim");
        String kimId = sdk.getUserId();
        signOut();
        signUp("Leo");
        ActivityController<MainActivity> home = home();
        // the intents below carry FLAG_ACTIVITY_CLEAR_TOP: only a single-top home gets them in onNewIntent
        ActivityInfo info = home.get().getPackageManager().getActivityInfo(home.get().getComponentName(), 0);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode);
        InviteesVO kim = new InviteesVO();
        kim.setUserIds(new ArrayList<>(Collections.singletonList(kimId)));
        Navigator.navigateToNewPrivateChat(home.get(), kim);
        home.newIntent(shadowOf(home.get()).getNextStartedActivity());
        idle();
        Intent openBinder = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(MainActivity.ACTION_OPEN_BINDER, openBinder.getAction());
        home.newIntent(openBinder);
        idle();
        assertEquals(BinderActivity.class.getName(), shadowOf(home.get()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, open(firstBinder()).getBinder().getMembers().size());
    }

    /** A team that the administrator makes, with the user in it, is listed under Teams, and its row opens its profile. */
    @Test
    public void teamsRowOpensTheTeamsOnAPhone() {
        ApplicationDelegate.getInstance().initInternalSDK();
        signUp("Ann");
        String annId = sdk.getUserId();
        signOut();
        signUp("Ned");
        ActivityController<MainActivity> home = home();
        HostBackend.newTeam("Ops", annId, sdk.getUserId());
        ContactsFragment contacts = tab(home.get(), ContactsFragment.class);
        View row = withText(contacts.getView(), home.get().getString(R.string.Teams));
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        idle();
        Intent teams = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(MXStackActivity.class.getName(), teams.getComponent().getClassName());
        assertEquals(TeamsFragment.class.getName(), teams.getStringExtra("primary_fragment_clazz"));
        Activity screen = Robolectric.buildActivity(MXStackActivity.class, teams).setup().get();
        idle();
        ListView list = screen.findViewById(android.R.id.list);
        View ops = withText(list, "Ops");
        list.performItemClick(ops, list.getPositionForView(ops), 0);
        idle();
        Intent profile = shadowOf(screen).getNextStartedActivity();
        assertEquals(TeamProfileFragment.class.getName(), profile.getStringExtra("primary_fragment_clazz"));
        Activity team = Robolectric.buildActivity(MXStackActivity.class, profile).setup().get();
        idle();
        assertNotNull(withText(team.getWindow().getDecorView(), "Ann Lee"));
    }

    @Test
    public void contactIsListedAndJoinsANewTeam() {
        signUp("Kim");
        String kimId = sdk.getUserId();
        signOut();
        signUp("Leo");
        UserContactsInteractorImpl contacts = new UserContactsInteractorImpl();
        contacts.init(sdk, null);
        Outcome<UserContact> added = new Outcome<>();
        contacts.addContactWithUserId(kimId, added);
        done(added);
        Outcome<Collection<UserContact>> listed = new Outcome<>();
        contacts.retrieveContacts(listed);
        assertEquals("Kim Lee", done(listed).iterator().next().getName());

        UserTeamsInteractorImpl teams = new UserTeamsInteractorImpl();
        Outcome<UserTeam> created = new Outcome<>();
        teams.createTeam("Ops", created);
        UserTeam ops = done(created);
        TeamProfileInteractorImpl team = new TeamProfileInteractorImpl();
        team.init(ops, null);
        InviteesVO invitees = new InviteesVO();
        invitees.setUserIds(Collections.singletonList(kimId));
        Outcome<Void> joined = new Outcome<>();
        team.addMembers(invitees, joined);
        done(joined);

        Outcome<List<TeamMember>> members = new Outcome<>();
        team.subscribeTeamMembers(members);
        Set<String> names = new HashSet<>();
        for (TeamMember m : done(members)) {
            names.add(m.getName());
        }
        assertEquals(new HashSet<>(Arrays.asList("Kim Lee", "Leo Lee")), names);
        Outcome<Collection<UserTeam>> mine = new Outcome<>();
        teams.retrieveTeams(mine);
        assertEquals("Ops", done(mine).iterator().next().getName());
    }

    /** The names that the contacts list shows below its header rows, once its filter has published. */
    static List<String> listed(ListView list, int count) throws InterruptedException {
        idleUntil(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() == count); // the filter's own thread
        List<String> names = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            names.add(((ContactInfo<?>) list.getAdapter().getItem(i)).getDisplayName());
        }
        return names;
    }

    @Test
    public void contactsSearchListsTheMatchingContactAndHidesTheOthers() throws Exception {
        ApplicationDelegate.getInstance().initInternalSDK();
        List<String> ids = new ArrayList<>();
        for (String name : Arrays.asList("Eve", "Kim")) {
            signUp(name);
            ids.add(sdk.getUserId());
            signOut();
        }
        signUp("Leo");
        UserContactsInteractorImpl contacts = new UserContactsInteractorImpl();
        contacts.init(sdk, null);
        for (String id : ids) {
            Outcome<UserContact> added = new Outcome<>();
            contacts.addContactWithUserId(id, added);
            done(added);
        }
        MainActivity home = home().get();
        View contactsTab = withText(home.getWindow().getDecorView(), home.getString(R.string.Contacts));
        while (!contactsTab.isClickable()) {
            contactsTab = (View) contactsTab.getParent();
        }
        contactsTab.performClick();
        idle();
        View screen = find(home.getSupportFragmentManager(), ContactsFragment.class).getView();
        ListView list = screen.findViewById(android.R.id.list);
        assertEquals(Arrays.asList("Eve Lee", "Kim Lee"), listed(list, 2));
        EditText search = screen.findViewById(R.id.search_query);
        search.requestFocus();
        search.append("Eve");
        assertEquals(Collections.singletonList("Eve Lee"), listed(list, 1));
        search.append("zzz");
        assertEquals(Collections.emptyList(), listed(list, 0));
    }

    @Test
    public void chatWithAUserFoundInTheDirectoryIsStartedOnceAndShared() {
        String kimEmail = signUp("Kim");
        String kimId = sdk.getUserId();
        signOut();
        signUp("Leo");
        Outcome<List<BizGroupMember>> found = new Outcome<>();
        new BizGroupInteractorImpl().searchGroupMembers(null, kimEmail, 0, 20, found);
        BizGroupMember kim = done(found).get(0);
        assertEquals(kimId, kim.getUserId());
        InviteesVO invitees = new InviteesVO();
        invitees.setUserIds(Arrays.asList(kimId, sdk.getUserId()));
        UserBindersInteractorImpl binders = new UserBindersInteractorImpl();
        Outcome<List<UserBinder>> none = new Outcome<>();
        binders.retrieveConversations(invitees, none);
        assertTrue(done(none).isEmpty());
        Outcome<UserBinder> started = new Outcome<>();
        binders.startConversation(invitees, started);
        UserBinder chat = done(started);

        Outcome<List<UserBinder>> again = new Outcome<>();
        binders.retrieveConversations(invitees, again);
        assertEquals(Collections.singletonList(chat), done(again));
        MemberProfileInteractorImpl profile = new MemberProfileInteractorImpl();
        profile.init(sdk, kim);
        Outcome<List<UserBinder>> shared = new Outcome<>();
        profile.fetchSharedBinders(shared);
        assertEquals(Collections.singletonList(chat), done(shared));
    }
}
