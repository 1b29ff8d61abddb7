package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;

import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.UserBinder;

import java.util.List;
import java.util.UUID;

import org.junit.Test;

/** Job 13: global search finds a message by a word in it, and a binder by a word of its name. */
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
}
