package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.TeamMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserContact;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.vo.InviteesVO;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/**
 * Job 12: a user added to the contacts, a team created and the contact added to it; a user found
 * in the organization's directory, a 1:1 chat started with them once, then found again and shown
 * in their profile.
 */
public class ContactsTeamsTest extends SignedInTest {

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
