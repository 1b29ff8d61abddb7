package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.ActionData;
import com.belrazo.binder.model.vo.ActionStep;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.flow.transaction.detail.TransactionV3DetailsFragment;
import com.belrazo.binder.ui.transactionlist.TransListFragment;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.standin.core.HostBackend;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * A transaction of two steps; its assignee sees the steps and presses a button on the first.
 * A transaction that a host's server puts in a binder is listed and opens its detail, whose Approve posts the
 * button to the host's server and submits the step.
 */
public class TransactionsTest extends SignedInTest {

    /** The stack screen that the intent starts, started. */
    static MXStackActivity stack(Intent intent) {
        MXStackActivity screen = Robolectric.buildActivity(MXStackActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return screen;
    }

    static ActionStep step(BinderMember assignee, int order) {
        ActionStep step = new ActionStep();
        step.assignee = assignee;
        step.orderNumber = order;
        step.actions.add(new BinderTransaction.StepAction("approve", "primary", "Approve", "", "approved", true, true, false));
        step.actions.add(new BinderTransaction.StepAction("reject", "secondary", "Reject", "", "rejected", true, false, false));
        return step;
    }

    static List<BinderTransaction.Step> steps(BinderTransaction transaction) {
        transaction.getSteps();
        idle();
        return transaction.getSteps();
    }

    @Test
    public void assigneeActsOnTheFirstStep() {
        signUp("Eve");
        BinderInteractorImpl binder = newBinder("Purchases");
        BinderObject binderObject = binder.getBinder();
        BinderMember me = binderObject.getMembers().get(0);
        ActionData data = new ActionData();
        data.title = "Laptop order";
        data.description = "2 units";
        data.steps.add(step(me, 1));
        data.steps.add(step(me, 2));
        TransactionListInteractorImpl transactions = new TransactionListInteractorImpl();
        transactions.init(binderObject);
        transactions.createTransaction(data, new Outcome<BinderTransaction>());
        idle();

        Outcome<List<BinderTransaction>> listed = new Outcome<>();
        binder.subscribeTransactions(listed);
        BinderTransaction transaction = done(listed).get(0);
        assertEquals("Laptop order", transaction.getTitle());
        List<BinderTransaction.Step> steps = steps(transaction);
        assertEquals(2, steps.size());
        BinderTransaction.Step first = steps.get(0);
        assertEquals(me.getId(), first.getAssignee().getId());
        assertEquals("Approve", first.getActions().get(0).mText);
        assertTrue(transaction.isAssignedToMe());

        BinderTransactionInteractorImpl detail = new BinderTransactionInteractorImpl();
        detail.init(transaction, null);
        Outcome<Void> pressed = new Outcome<>();
        detail.submitStep(transaction, first, first.getActions().get(0), Constants.TransactionStepStatus.STEP_STATUS_COMPLETED, pressed);
        done(pressed);
        assertTrue(first.isFinished());
        assertTrue(first.hasActionLogs());
        assertEquals(Constants.TransactionStepStatus.STEP_STATUS_INITIAL, steps.get(1).getStatus());
        assertEquals(Constants.TransactionStatus.TRANSACTION_STATUS_ACTIVE, transaction.getStatus());
        detail.cleanup();
    }

    @Test
    public void transactionFromTheHostsServerIsListedOpensAndItsStepIsSubmitted() throws Exception {
        // the program's SDK is up before its user signs in, as the launcher's first screen brings it up
        ApplicationDelegate.getInstance().initInternalSDK();
        signUp("Hal");
        Outcome<UserBinder> created = new Outcome<>();
        new UserBindersInteractorImpl().createBinder("Orders", created);
        String binderId = done(created).getBinderId();
        HostBackend.newTransaction(binderId, "Phone order", sdk.getUserId(), "approve", "Approve", "reject", "Reject");
        HostBackend.newTransaction(binderId, "Laptop order", sdk.getUserId(), "approve", "Approve", "reject", "Reject");

        // the chat's transactions bar opens the list so
        Bundle args = new Bundle();
        args.putString("binderId", binderId);
        UIDevice.showAdaptiveUI(RuntimeEnvironment.getApplication(), Navigator.getActivity(8), TransListFragment.class, args);
        MXStackActivity listScreen = stack(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        TransListFragment list = ContactsTeamsTest.find(listScreen.getSupportFragmentManager(), TransListFragment.class);
        assertEquals(2, list.getListAdapter().getCount());
        int laptop = "Laptop order".equals(((BinderTransaction) list.getListAdapter().getItem(0)).getTitle()) ? 0 : 1;
        BinderTransaction transaction = (BinderTransaction) list.getListAdapter().getItem(laptop);
        assertEquals("Laptop order", transaction.getTitle());
        list.onListItemClick(list.getListView(), null, laptop, laptop);
        idle();
        Intent detail = shadowOf(listScreen).getNextStartedActivity();
        assertEquals(TransactionV3DetailsFragment.class.getName(), detail.getStringExtra("primary_fragment_clazz"));
        MXStackActivity detailScreen = stack(detail);
        android.view.View shown = ContactsTeamsTest.find(detailScreen.getSupportFragmentManager(), TransactionV3DetailsFragment.class).getView();
        assertTrue(ContactsTeamsTest.withText(shown, "Laptop order") != null);

        // Approve posts the button to the host's server at the transaction's callback URL, then submits the step
        HostBackend.POSTED_BUTTONS.clear();
        ContactsTeamsTest.withText(shown, "Approve").performClick();
        for (int i = 0; i < 50 && HostBackend.POSTED_BUTTONS.isEmpty(); i++) {
            Thread.sleep(100);
        }
        idle();
        JSONObject posted = HostBackend.POSTED_BUTTONS.get(0);
        assertEquals("approve", posted.getString("button_id"));
        assertEquals(String.valueOf(transaction.getSequence()), posted.getString("transaction_id"));
        assertEquals(sdk.getUserId(), posted.getJSONObject("assignee").getString("user_id"));
        assertTrue(steps(transaction).get(0).isFinished());
        assertEquals(Constants.TransactionStatus.TRANSACTION_STATUS_COMPLETED, transaction.getStatus());
        assertTrue(ContactsTeamsTest.withText(shown, "Completed") != null);
    }
}
