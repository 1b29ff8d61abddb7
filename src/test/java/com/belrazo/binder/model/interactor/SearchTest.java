package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.highlights.MentionMePresenterImpl;
import com.belrazo.binder.ui.search.MentionsAdapter;
import com.belrazo.binder.ui.search.MentionsPresenterImpl;
import com.belrazo.binder.ui.search.MentionsView;
import com.belrazo.binder.ui.vo.DecoratedFeed;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Global search finds a message by a word in it, and a binder by a word of its name; a
 * message marked favourite is in its sender's favourites, and in the mentions of the one it names,
 * whose search screen lists it under Mentions.
 */
public class SearchTest extends SignedInTest {

    @Test
    public void globalSearchFindsAMessageAndABinder() {
        signUp("Sue");
        BinderInteractorImpl budget = newBinder("Budget 2030");
        newBinder("Hiring");
        BinderFeedsInteractorImpl feeds = new BinderFeedsInteractorImpl();
        feeds.init(budget.getBinder(), null);
        feeds.sendTextMessage("Invoice from Acme attached", null, null, null, new Outcome<BinderFeed>());
        feeds.sendTextMessage("Lunch at noon", null, null, null, new Outcome<BinderFeed>());
        idle();

        GlobalSearchInteractorImpl search = new GlobalSearchInteractorImpl();
        Outcome<GlobalSearchInteractor.Result> found = new Outcome<>();
        search.search(new GlobalSearchInteractor.Criteria(UUID.randomUUID().toString()).keyword("acme").category("all"), found);
        GlobalSearchInteractor.Result result = done(found);
        assertEquals(1, result.getCount());
        GlobalSearchInteractor.Item hit = result.items().get(0);
        assertEquals(budget.getBinder().getObjectId(), hit.getBoardId());
        assertEquals("Invoice from Acme attached",
                ((BinderComment) hit.getEntity()).getText());

        Outcome<List<UserBinder>> binders = new Outcome<>();
        search.searchBinders("budget", 0, 10, false, binders);
        List<UserBinder> named = done(binders);
        assertEquals(1, named.size());
        assertEquals("Budget 2030", named.get(0).getName());
    }

    @Test
    public void favouritesAndMentionsListWhatWasMarkedAndMentioned() {
        String kimEmail = signUp("Kim");
        String kimId = sdk.getUserId();
        signOut();
        signUp("Sue");
        BinderInteractorImpl team = newBinder("Team");
        invite(team, kimId, 200);
        BinderFeedsInteractorImpl feeds = new BinderFeedsInteractorImpl();
        feeds.init(team.getBinder(), null);
        Outcome<BinderFeed> asked = new Outcome<>();
        feeds.sendTextMessage("Kim, review this", null, Collections.singletonList(kimId), null, asked);
        Outcome<Void> marked = new Outcome<>();
        feeds.setFavorite(done(asked), true, marked);
        done(marked);
        UserFavoritesInteractorImpl favourites = new UserFavoritesInteractorImpl();
        favourites.init(MyProfileInteractorImpl.getInstance().getCurrentUser(), null);
        Outcome<List<BinderFeed>> kept = new Outcome<>();
        favourites.subscribe(kept);
        BinderFeed favourite = done(kept).get(0);
        assertEquals("Kim, review this", favourite.getBinderComment().getText());
        assertEquals("Team", favourite.getBinderName());

        signOut();
        signIn(kimEmail);
        UserMentionsInteractorImpl mentions = new UserMentionsInteractorImpl();
        mentions.init(MyProfileInteractorImpl.getInstance().getCurrentUser(), null);
        Outcome<List<BinderFeed>> named = new Outcome<>();
        mentions.subscribe(named);
        BinderFeed mention = done(named).get(0);
        assertEquals("Kim, review this", mention.getBinderComment().getText());
        // the mentions list's row names the mention's binder, which it reads at once
        MentionMePresenterImpl rows = new MentionMePresenterImpl();
        rows.initialize(null);
        assertEquals("Team", rows.fetchUserBinder(mention.getBinderId()).getName());
        rows.cleanup();

        // the Mentions screen (search → Mentions) lists it under its day
        MentionsPresenterImpl screen = new MentionsPresenterImpl();
        final MentionsAdapter list = new MentionsAdapter();
        screen.initialize(MyProfileInteractorImpl.getInstance().getCurrentUser());
        screen.onViewCreate(new MentionsView() {
            @Override public void setListItems(Map<Date, List<DecoratedFeed>> feeds, List<Date> dates) {
                list.setAllFeeds(feeds, dates);
            }
            @Override public void showProgress() { }
            @Override public void hideProgress() { }
            @Override public void showError(String message) { }
        });
        idle();
        screen.cleanup();
        ExpandableListView shown = new ExpandableListView(RuntimeEnvironment.getApplication());
        shown.setAdapter(list);
        assertTrue(list.getGroupView(0, true, null, shown) instanceof TextView);
        View row = list.getChildView(0, 0, true, null, shown);
        assertEquals("Kim, review this", ((TextView) row.findViewById(R.id.content)).getText().toString());
    }
}
