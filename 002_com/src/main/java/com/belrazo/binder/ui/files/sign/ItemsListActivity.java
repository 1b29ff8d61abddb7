/*
 * Shows pending e-sign documents and active transactions for one binder, and picks the layout from
 * two counts passed in the start intent. With only one kind pending, the tab bar is hidden and
 * just that list is shown. With both pending, two tabs switch between the lists. Both lists live
 * in the same container as tagged fragments, looked up by tag each time, so switching hides one
 * and shows or creates the other instead of replacing it. The counts on the tabs can later be
 * refreshed through the view contract callbacks.
 */
package com.belrazo.binder.ui.files.sign;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MXActivity;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.transactionlist.TransListFragment;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.common.framework.R;

import org.parceler.Parcels;

public class ItemsListActivity extends MXActivity implements ItemsListContract.IView {
    /**
     * Both tab fields are set only when both counts are positive; otherwise they stay null and the
     * count-update callbacks do nothing.
     */
    private TabLayout.Tab transactionsTab;
    private TabLayout.Tab signTab;

    /**
     * The binder id is stored only when it is non-empty. The binder is stored only when it is
     * non-null, wrapped via Parceler as a UserBinderVO. Both counts are always stored, and they
     * drive the layout that onCreate chooses.
     */
    public static Intent getStartIntent(Context context, String binderId, UserBinder binder, int pendingDocumentsNum, int pendingTransactionsNum) {
        Intent intent = new Intent(context, ItemsListActivity.class);
        if (!TextUtils.isEmpty(binderId)) {
            intent.putExtra("binder_id", binderId);
        }
        if (binder != null) {
            intent.putExtra("UserBinderVO", Parcels.wrap(UserBinderVO.fromUserBinder(binder)));
        }
        intent.putExtra("pending_documents_num", pendingDocumentsNum);
        intent.putExtra("pending_transactions_num", pendingTransactionsNum);
        return intent;
    }

    /**
     * Sets the starting state for the two-tab mode: the transaction list is added or kept hidden,
     * and the e-sign list is shown, matching tab 0, which TabLayout selects when the first tab is
     * added. Fragments already present under their tags, such as those restored by the fragment
     * manager after recreation, are reused rather than added again.
     */
    private void addFragments() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment signDocListFragment = fragmentManager.findFragmentByTag("SignDocListFragment");
        Fragment transListFragment = fragmentManager.findFragmentByTag("TransListFragment");
        // only non-existing fragments should be created
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (transListFragment == null) {
            transListFragment = TransListFragment.newInstance(getIntent().getStringExtra("binder_id"));
            ft.add(R.id.fragment_container, transListFragment, "TransListFragment").hide(transListFragment);
        } else {
            ft.hide(transListFragment);
        }
        if (signDocListFragment == null) {
            // Without a UserBinderVO extra no e-sign fragment is created, so the container shows
            // nothing for that tab.
            UserBinderVO userBinder = (UserBinderVO) Parcels.unwrap(getIntent().getParcelableExtra("UserBinderVO"));
            if (userBinder != null) {
                signDocListFragment = SignDocListFragment.newInstance(userBinder.toUserBinder());
                ft.add(R.id.fragment_container, signDocListFragment, "SignDocListFragment");
            }
        } else {
            ft.show(signDocListFragment);
        }
        ft.commit();
    }

    /**
     * Hides the transaction list if present, then shows the e-sign list, creating it from the
     * intent's binder on first use. Later calls only toggle visibility, so each list keeps its
     * state across tab switches.
     */
    private void showSignDocList() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment signDocListFragment = fragmentManager.findFragmentByTag("SignDocListFragment");
        Fragment transListFragment = fragmentManager.findFragmentByTag("TransListFragment");

        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (transListFragment != null) {
            ft.hide(transListFragment);
        }
        if (signDocListFragment == null) {
            UserBinderVO userBinder = (UserBinderVO) Parcels.unwrap(getIntent().getParcelableExtra("UserBinderVO"));
            if (userBinder != null) {
                signDocListFragment = SignDocListFragment.newInstance(userBinder.toUserBinder());
                ft.add(R.id.fragment_container, signDocListFragment, "SignDocListFragment");
            }
        } else {
            ft.show(signDocListFragment);
        }

        ft.commit();
    }

    /**
     * Mirrors showSignDocList: hides the e-sign list, then shows the transaction list or creates
     * it from the intent's binder id.
     */
    private void showTransactionList() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment signDocListFragment = fragmentManager.findFragmentByTag("SignDocListFragment");
        Fragment transListFragment = fragmentManager.findFragmentByTag("TransListFragment");

        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (signDocListFragment != null) {
            ft.hide(signDocListFragment);
        }
        if (transListFragment == null) {
            transListFragment = TransListFragment.newInstance(getIntent().getStringExtra("binder_id"));
            ft.add(R.id.fragment_container, transListFragment, "TransListFragment");
        } else {
            ft.show(transListFragment);
        }

        ft.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_items_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_items_list);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout_items_list);
        // Missing extras default to 0. When both counts are 0, none of the branches below runs, so
        // no list is shown and the title and tabs stay as the layout defines them.
        int pendingDocumentsNum = getIntent().getIntExtra("pending_documents_num", 0);
        int pendingTransactionsNum = getIntent().getIntExtra("pending_transactions_num", 0);
        // Example: 3 documents and 0 transactions give the documents-to-sign title, no tabs, and
        // only the e-sign list.
        if (pendingDocumentsNum > 0 && pendingTransactionsNum == 0) {
            toolbar.setTitle(R.string.Documents_To_Sign);
            tabLayout.setVisibility(View.GONE);
            showSignDocList();
        } else if (pendingDocumentsNum == 0 && pendingTransactionsNum > 0) {
            toolbar.setTitle(R.string.Active_Transactions);
            tabLayout.setVisibility(View.GONE);
            showTransactionList();
        } else if (pendingDocumentsNum > 0 && pendingTransactionsNum > 0){
            toolbar.setTitle(R.string.Items_To_Review);
            tabLayout.setVisibility(View.VISIBLE);
            // Tab labels embed the counts through format strings; with 3 documents and 2
            // transactions, the labels are built from E_SIGN_x with 3 and TRANSACTIONS_x with 2.
            signTab = tabLayout.newTab().setText(ApplicationDelegate.getString(R.string.E_SIGN_x, pendingDocumentsNum));
            transactionsTab = tabLayout.newTab().setText(ApplicationDelegate.getString(R.string.TRANSACTIONS_x, pendingTransactionsNum));
            tabLayout.addTab(signTab, 0);
            tabLayout.addTab(transactionsTab, 1);
            // With the indicator removed on the next line, the selected tab is marked only by its
            // text taking the branding colour instead of grey.
            tabLayout.setTabTextColors(getResources().getColor(R.color.mxGrey90), OrgBranding.getInstance().getBrandingColor());
            tabLayout.setSelectedTabIndicator(null);
            // The listener is attached after the tabs are added, so the automatic selection of the
            // first tab does not fire it; addFragments sets up the initial visible list instead.
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Positions follow the insertion order above: 0 is e-sign and 1 is
                    // transactions.
                    if (tab.getPosition() == 0) { //E-sign
                        showSignDocList();
                    } else if (tab.getPosition() == 1) { // Transactions
                        showTransactionList();
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });
            addFragments();
        }
    }

    @Override
    public void onSignatureFilesUpdate(int pendingFilesCount) {
        if (signTab != null) {
            signTab.setText(ApplicationDelegate.getString(R.string.E_SIGN_x, pendingFilesCount));
        }
    }

    @Override
    public void onTransactionsUpdate(int pendingTxCount) {
        if (transactionsTab != null) {
            transactionsTab.setText(ApplicationDelegate.getString(R.string.TRANSACTIONS_x, pendingTxCount));
        }
    }
}
