package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.vo.ActionData;
import com.belrazo.binder.model.vo.ActionStep;

import java.util.List;

import org.junit.Test;

/** Job 8: a transaction of two steps; its assignee sees the steps and presses a button on the first. */
public class TransactionsTest extends SignedInTest {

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
        assertEquals(Constants.TransactionStepStatus.STEP_STATUS_PENDING, steps.get(1).getStatus());
        assertEquals(Constants.TransactionStatus.TRANSACTION_STATUS_ACTIVE, transaction.getStatus());
        detail.cleanup();
    }
}
