package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.AbsTodo;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserCategory;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.category.SelectCategoryBaseFragment;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.vo.ShelfInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The timeline (binders without meets) and the user's categories; a binder given a cover and duplicated from its settings. */
public class TimelineTest extends SignedInTest {

    static List<String> names(Collection<UserBinder> binders) {
        List<String> names = new ArrayList<>();
        for (UserBinder b : binders) {
            names.add(b.getName());
        }
        return names;
    }

    @Test
    public void timelineLeavesOutMeetsAndACategoryHoldsItsBinders() {
        signUp("Tia");
        Outcome<UserBinder> created = new Outcome<>();
        new UserBindersInteractorImpl().createBinder("Quarterly review", created);
        UserBinder review = done(created);
        long start = System.currentTimeMillis() + 3600_000L;
        new UserMeetsInteractorImpl().scheduleMeet("Standup", start, start + 1800_000L, "UTC", new Outcome<UserBinder>());
        idle();

        Outcome<Collection<UserBinder>> timeline = new Outcome<>();
        new UserBindersInteractorImpl().subscribe(true, timeline);
        assertEquals(Collections.singletonList("Quarterly review"), names(done(timeline)));

        UserCategoriesInteractorImpl categories = new UserCategoriesInteractorImpl();
        Outcome<UserCategory> category = new Outcome<>();
        categories.createCategory("Finance", category);
        UserCategory finance = done(category);
        Outcome<Void> assigned = new Outcome<>();
        categories.assignToCategory(review, finance, assigned);
        done(assigned);

        Outcome<List<UserBinder>> inFinance = new Outcome<>();
        categories.retrieveBinders(finance, inFinance);
        assertEquals(Collections.singletonList("Quarterly review"), names(done(inFinance)));
        Outcome<List<UserCategory>> all = new Outcome<>();
        categories.subscribeCategories(all);
        UserCategory listed = done(all).get(0);
        assertEquals("Finance", ShelfInfo.warp(listed).getTitle()); // a category the user made is no default
        assertEquals(1, listed.getBinderCount());
    }

    /** The categories screen (as the timeline opens it): a long press on a category the user made offers Rename and Delete. */
    @Test
    public void categoryRowPressedLongOffersRenameAndDelete() {
        ApplicationDelegate.getInstance().initInternalSDK();
        signUp("Cy");
        Outcome<UserCategory> category = new Outcome<>();
        new UserCategoriesInteractorImpl().createCategory("Travel", category);
        done(category);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MXStackActivity.class);
        intent.putExtra("primary_fragment_clazz", SelectCategoryBaseFragment.class.getName());
        intent.putExtra("primary_fragment_args", new Bundle());
        Activity screen = Robolectric.buildActivity(MXStackActivity.class, intent).setup().get();
        idle();
        View row = ContactsTeamsTest.withText(screen.getWindow().getDecorView(), "Travel");
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        row.performLongClick();
        idle();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertNotNull(menu);
        assertNotNull(ContactsTeamsTest.withText(menu.getWindow().getDecorView(), screen.getString(R.string.Rename)));
        assertNotNull(ContactsTeamsTest.withText(menu.getWindow().getDecorView(), screen.getString(R.string.Delete)));
    }

    @Test
    public void binderGivenACoverIsDuplicatedWithItsToDos() throws Exception {
        signUp("Dot");
        BinderInteractorImpl plans = newBinder("Plans");
        String cover = java.io.File.createTempFile("cover", ".png").getPath();
        Outcome<Void> covered = new Outcome<>();
        plans.updateThumbnail(cover, "cover.png", covered);
        done(covered);
        assertEquals(cover, plans.getBinder().getThumbnailPath());
        BinderTodoListInteractorImpl todos = new BinderTodoListInteractorImpl();
        todos.init(plans.getBinder(), null);
        todos.createTodo("Book rooms", null, null, new Outcome<BinderTodo>());
        idle();

        Outcome<UserBinder> duplicated = new Outcome<>();
        plans.duplicateBinder("Plans 2028", duplicated);
        BinderInteractorImpl copy = open(done(duplicated));
        assertEquals("Plans 2028", copy.getUserBinder().getName());
        BinderTodoListInteractorImpl copied = new BinderTodoListInteractorImpl();
        copied.init(copy.getBinder(), null);
        Outcome<List<AbsTodo>> opened = new Outcome<>();
        copied.retrieveOpenedTodoList(opened);
        assertEquals("Book rooms", done(opened).get(0).getName());
    }
}
