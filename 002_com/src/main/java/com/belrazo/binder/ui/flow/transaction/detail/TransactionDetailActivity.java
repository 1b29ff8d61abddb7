/*
 * Shows the detail of one transaction, identified by a binder id and a transaction id from the
 * intent. A presenter is created and bound to this activity in onCreate, then loadTransaction asks
 * it to resolve the transaction. The presenter calls back with either a transaction or a flow, and
 * each is shown as a single detail fragment in the stack container. New intents re-run the same
 * load, which is skipped when they name the transaction already loaded.
 */
package com.belrazo.binder.ui.flow.transaction.detail;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.UserBinderTransaction;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.common.framework.R;

import java.util.Objects;

public class TransactionDetailActivity extends MXStackActivity implements TransactionDetailContract.View {
    private String binderId;
    private String transactionId;
    private TransactionDetailContract.Presenter presenter;

    /**
     * From an Application context there is no task to join, so NEW_TASK is required. From an
     * activity, CLEAR_TOP removes any activities above an existing instance of this activity.
     */
    public static Intent getStartIntent(Context context, String binderId, String transactionId) {
        Intent intent = new Intent(context, TransactionDetailActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        intent.putExtra("binder_id", binderId);
        intent.putExtra("transaction_id", transactionId);
        return intent;
    }

    /**
     * Empty or missing ids close the screen. Ids equal to the ones last loaded are ignored, so a
     * repeated intent does not reload. The ids are recorded only after the load request is made.
     */
    private void loadTransaction() {
        Intent intent = getIntent();
        String binderId = intent == null ? null : intent.getStringExtra("binder_id");
        String transactionId = intent == null ? null : intent.getStringExtra("transaction_id");

        if (TextUtils.isEmpty(binderId) || TextUtils.isEmpty(transactionId)) {
            finish();
            return;
        }

        if (Objects.equals(binderId, this.binderId) && Objects.equals(transactionId, this.transactionId)) {
            return;
        }

        if (presenter != null) {
            presenter.loadData(binderId, transactionId);
        }

        this.binderId = binderId;
        this.transactionId = transactionId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The presenter must hold this view before loadTransaction runs, so that its callbacks can
        // open a fragment.
        presenter = new TransactionDetailContract.Presenter();
        presenter.initialize(null);
        presenter.onViewCreate(this);

        loadTransaction();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets loadTransaction read the new extras through getIntent.
        setIntent(intent);

        loadTransaction();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            // Releases the presenter's binder interactor if one was created.
            presenter.cleanup();
        }
    }

    @Override
    public void openTransactionV3Detail(UserBinderTransaction transaction) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentById(R.id.layout_stack);
        if (f == null) {
            f = TransactionV3DetailsFragment.newInstance(transaction);
            getSupportFragmentManager().beginTransaction().add(R.id.layout_stack, f).commit();
        } else {
            f = TransactionV3DetailsFragment.newInstance(transaction);
            getSupportFragmentManager().beginTransaction().replace(R.id.layout_stack, f).commit();
        }
    }

    @Override
    public void openTransactionV2Detail(BinderFlow flow) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentById(R.id.layout_stack);
        if (f == null) {
            f = TransactionV3DetailsFragment.newInstance(flow);
            getSupportFragmentManager().beginTransaction().add(R.id.layout_stack, f).commit();
        } else {
            f = TransactionV3DetailsFragment.newInstance(flow);
            getSupportFragmentManager().beginTransaction().replace(R.id.layout_stack, f).commit();
        }
    }
}
