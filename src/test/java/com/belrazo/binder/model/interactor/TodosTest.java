package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.AbsTodo;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.todo.TodoDetailActivity;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BinderFlowUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A to-do created, assigned (in My To Dos), given a due date, commented on and completed; its activity tells each; a to-do copied to another binder. */
public class TodosTest extends SignedInTest {

    @Test
    public void todoIsAssignedDatedCommentedAndCompleted() {
        signUp("Tom");
        BinderInteractorImpl binder = newBinder("Release");
        BinderTodoListInteractorImpl todos = new BinderTodoListInteractorImpl();
        todos.init(binder.getBinder(), null);
        Outcome<BinderTodo> created = new Outcome<>();
        todos.createTodo("Write notes", "for 2.0", null, created);
        BinderTodo todo = done(created);

        TodoProfileInteractorImpl profile = new TodoProfileInteractorImpl();
        profile.init(todo, null);
        BinderMember me = binder.getBinder().getMembers().get(0);
        long due = 1893456000000L;
        profile.assignTo(me, new Outcome<Void>());
        profile.setDueDate(due, new Outcome<Void>());
        Outcome<BinderComment> commented = new Outcome<>();
        profile.createComment("Draft is up", null, null, 0, commented);
        done(commented);
        MyTodoListInteractorImpl mine = new MyTodoListInteractorImpl();
        mine.init();
        Outcome<List<AbsTodo>> assigned = new Outcome<>();
        mine.retrieveTodoList(assigned);
        assertEquals(todo.getId(), done(assigned).get(0).getId());
        profile.markCompleted(true, new Outcome<Void>());
        idle();

        assertEquals("Write notes", todo.getName());
        assertEquals(me.getUserId(), todo.getAssignee().getUserId());
        assertEquals(due, todo.getDueDate());
        Outcome<List<BinderComment>> comments = new Outcome<>();
        profile.subscribeComments(comments);
        assertEquals("Draft is up", done(comments).get(0).getText());
        Outcome<List<AbsTodo>> completed = new Outcome<>();
        todos.retrieveCompletedTodoList(completed);
        assertEquals(todo.getId(), done(completed).get(0).getId());
        assertTrue(todo.isCompleted());

        Outcome<List<BinderFeed>> activities = new Outcome<>();
        profile.subscribeActivities(activities);
        List<String> lines = new ArrayList<>();
        for (BinderFeed activity : done(activities)) {
            lines.add(BinderFlowUtil.getOperationInfo(activity));
        }
        assertTrue(lines.toString(), lines.containsAll(Arrays.asList("Tom Lee assigned the to-do to you",
                "Tom Lee set the due date to " + AndroidUtils.formatDueDate(due), "Tom Lee completed the to-do")));
    }

    /** A message made a to-do is a plain message again when the to-do flag is cleared, with no name given. */
    @Test
    public void messageMadeATodoIsUnmarkedWithoutAName() {
        signUp("Tad");
        BinderInteractorImpl binder = newBinder("Release");
        BinderFeedsInteractorImpl feeds = new BinderFeedsInteractorImpl();
        feeds.init(binder.getBinder(), null);
        Outcome<BinderFeed> sent = new Outcome<>();
        feeds.sendTextMessage("Call the printer", null, null, null, sent);
        Outcome<BinderFlow> fetched = new Outcome<>();
        binder.fetchFlow(done(sent).getBinderComment(), fetched);
        BinderFlow flow = done(fetched);
        BinderFlowInteractorImpl flows = new BinderFlowInteractorImpl();
        flows.init(flow, null, null, null, null);
        Outcome<Void> marked = new Outcome<>();
        flows.makeTodo(true, "Call the printer", null, marked);
        done(marked);
        assertTrue(flow.hasTodoFlag());

        Outcome<Void> unmarked = new Outcome<>();
        flows.makeTodo(false, null, null, unmarked);
        done(unmarked);
        assertFalse(flow.hasTodoFlag());
    }

    /** The binder's screen offers its To Do tab (the organization turns to-dos on), which lists the binder's to-dos. */
    @Test
    public void binderScreenSwitchesToItsToDoTab() {
        ApplicationDelegate.getInstance().initInternalSDK();
        signUp("Tia");
        BinderTodoListInteractorImpl todos = new BinderTodoListInteractorImpl();
        todos.init(newBinder("Release").getBinder(), null);
        Outcome<BinderTodo> created = new Outcome<>();
        todos.createTodo("Write notes", "for 2.0", null, created);
        done(created);
        Activity screen = binderScreen(firstBinder());
        View tab = screen.findViewById(R.id.btn_todo);
        assertEquals(View.VISIBLE, tab.getVisibility());
        tab.performClick();
        idle();
        assertTrue(ChatTest.shows(screen.findViewById(android.R.id.list), "Write notes"));
    }

    /** A to-do's detail screen, recreated (as on a rotation), still closes when the to-do is deleted. */
    @Test
    public void recreatedTodoDetailClosesWhenTheTodoIsDeleted() {
        ApplicationDelegate.getInstance().initInternalSDK();
        signUp("Tess");
        BinderTodoListInteractorImpl todos = new BinderTodoListInteractorImpl();
        todos.init(newBinder("Release").getBinder(), null);
        Outcome<BinderTodo> created = new Outcome<>();
        todos.createTodo("Write notes", "for 2.0", null, created);
        BinderTodo todo = done(created);
        Intent intent = TodoDetailActivity.getStartIntent(RuntimeEnvironment.getApplication(), todo);
        ActivityController<TodoDetailActivity> screen = Robolectric.buildActivity(TodoDetailActivity.class, intent).setup();
        idle();
        screen.recreate();
        idle();

        TodoProfileInteractorImpl profile = new TodoProfileInteractorImpl();
        profile.init(todo, null);
        Outcome<Void> deleted = new Outcome<>();
        profile.deleteTodo(deleted);
        done(deleted);
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void todoIsCopiedToAnotherBinder() {
        signUp("Toby");
        BinderTodoListInteractorImpl drafts = new BinderTodoListInteractorImpl();
        drafts.init(newBinder("Drafts").getBinder(), null);
        Outcome<BinderTodo> created = new Outcome<>();
        drafts.createTodo("Check figures", "row 12", null, created);
        TodoProfileInteractorImpl profile = new TodoProfileInteractorImpl();
        profile.init(done(created), null);
        Outcome<UserBinder> made = new Outcome<>();
        new UserBindersInteractorImpl().createBinder("Final", made);
        UserBinder target = done(made);

        Outcome<Void> copied = new Outcome<>();
        profile.copyTodo(target, copied);
        done(copied);
        BinderTodoListInteractorImpl copies = new BinderTodoListInteractorImpl();
        copies.init(open(target).getBinder(), null);
        Outcome<List<AbsTodo>> opened = new Outcome<>();
        copies.retrieveOpenedTodoList(opened);
        assertEquals("Check figures", done(opened).get(0).getName());
    }
}
