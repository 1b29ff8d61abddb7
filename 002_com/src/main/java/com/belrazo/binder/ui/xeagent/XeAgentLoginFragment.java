/*
 * Shows the user's desktop agents in a table and lets them open one for file transfer or email a
 * link to the desktop app. The fragment builds its presenter in onCreate and hands itself over in
 * onViewCreated. The presenter then pushes the first list through setListItems and later changes
 * through the notifyItems methods. A ViewSwitcher flips between an empty page and the list
 * depending on whether any agents remain. Tapping an online agent makes XeAgentManager the current
 * transfer manager, stores the agent on it, then pushes a desktop file list fragment.
 */
package com.belrazo.binder.ui.xeagent;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewSwitcher;

import com.belrazo.binder.model.entity.XeAgent;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MvpFragment;
import com.belrazo.binder.ui.base.MvpPresenter;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.transfer.DesktopFileListFragment;
import com.belrazo.binder.ui.transfer.TransferManager;
import com.belrazo.binder.ui.util.LocalMailClient;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.uitableview.listener.OnCellClickListener;
import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;
import com.belrazo.binder.ui.widget.uitableview.view.UITableView;
import com.belrazo.common.framework.R;

import java.util.List;

public class XeAgentLoginFragment extends MvpFragment<XeAgentPresenter> implements XeAgentView, View.OnClickListener, SimpleBarConfigurationFactory, OnCellClickListener {

    private ViewSwitcher layoutSwitcher = null;
    private ComputerListAdapter computerAdapter = null;
    private UITableView computerList = null;
    private XeAgentPresenter presenter;

    /**
     * Child 0 is the empty page and child 1 the list. Before onViewCreated has found the switcher
     * this does nothing, so early calls are dropped rather than failing.
     */
    private void showSwitcherPage(boolean bShowList) {
        if (layoutSwitcher == null) {
            return;
        }
        layoutSwitcher.setDisplayedChild(bShowList ? 1 : 0);
    }

    private void destroyAdaptiveUi() {
        UIDevice.destroyAdaptiveUI(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One presenter per fragment instance, initialized with no user object; its initialize
        // registers on the event bus and starts the interactor before any view exists.
        this.presenter = new XeAgentPresenterImpl();
        this.presenter.initialize(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_agent_login,
                container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        layoutSwitcher = (ViewSwitcher) view.findViewById(R.id.layout_switcher);
        View emailDownloadLink = view.findViewById(R.id.btn_email_download_link);
        if (emailDownloadLink != null) {
            emailDownloadLink.setOnClickListener(this);
            emailDownloadLink.setVisibility(View.VISIBLE);
        }
        computerList = (UITableView) view.findViewById(R.id.lv_computers);
        if (computerList != null) {
            computerList.setOnCellClickListener(this);
            // The adapter outlives the view, so when the view is rebuilt the table is reattached
            // to the same rows instead of starting empty.
            if (computerAdapter == null) {
                computerAdapter = new ComputerListAdapter();
            }
            computerList.setAdapter(computerAdapter);
        }
        // Handing the view over starts the agent subscription, so this must come after the
        // switcher, table and adapter are set up; otherwise the first setListItems call would find
        // nothing to fill.
        if (presenter != null) {
            presenter.onViewCreate(this);
        }
    }


    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isLeft) {
        // Title bar with no left button and a Cancel text button on the right; onClick handles the
        // btn_right_text id by tearing down the adaptive UI.
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionBar) {
                actionBar.setTitle(R.string.Desktops);
                actionBar.hideLeftButton();
                actionBar.showRightButtonAsNormal(R.string.Cancel);
            }
        };
    }

    @Override
    public void onClick(View v) {
        // The email button only asks the presenter; the link comes back through
        // onShareDownloadLink, which opens the mail client.
        int nId = v.getId();
        if (nId == R.id.btn_right_text) {
            destroyAdaptiveUi();
        } else if (nId == R.id.btn_email_download_link) {
            if (presenter != null) {
                presenter.requestDownloadLink();
            }
        }
    }

    @Override
    public void onShareDownloadLink(String downloadLink) {
        String subject = getString(R.string.Download_link_for_Belrazo_Desktop_App);
        // The download link is formatted into the body string, while the subject is a fixed
        // string.
        String content = getString(R.string.Belrazo_Desktop_App_is_available_for_download_from, downloadLink);
        LocalMailClient.send(ApplicationDelegate.getContext(), null, subject, content);
    }

    @Override
    public void onCellClick(View cellView, IndexPath indexPath) {
        if (computerAdapter != null) {
            // The row index is used directly as the adapter position; a null agent ends the tap
            // with no effect.
            XeAgent agent = computerAdapter.getAgent(indexPath.getRow());
            if (agent == null) {
                return;
            }
            if (agent.isOnline()) {
                // The manager must be made current and given the agent before
                // DesktopFileListFragment is pushed, because XeAgentManager builds its AgentNetAPI
                // from the stored agent. The new fragment receives this fragment's own arguments.
                TransferManager.getInstance().setCurManager(XeAgentManager.getInstance());
                XeAgentManager.getInstance().setAuthSuccess(agent);
                UIDevice.pushFragment(getActivity(), new DesktopFileListFragment(), super.getArguments(), true);
            } else {
                UIDevice.showToastMessage(getActivity(), getString(R.string.This_computer_is_offline));
            }
        }
    }

    @Override
    public void setListItems(List<XeAgent> agents) {
        // A null list (the presenter's error path) and an empty list both show the empty page
        // without touching the adapter.
        if (agents == null || agents.isEmpty()) {
            showSwitcherPage(false);
        } else {
            showSwitcherPage(true);
            if (computerAdapter != null) {
                // Full replace: clearing first keeps a repeated delivery of the same list from
                // doubling the rows.
                computerAdapter.clear();
                computerAdapter.addAllAgent(agents);
                if (computerList != null) {
                    computerList.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void notifyItemsAdded(List<XeAgent> items) {
        if (items == null)
            return;

        // Null entries are skipped, and each remaining agent is appended to the adapter.
        for (XeAgent agent : items) {
            if (computerAdapter != null && agent != null) {
                computerAdapter.addAgent(agent);
            }
        }
        if (computerList != null) {
            computerList.notifyDataSetChanged();
        }
        // The page follows the adapter's count after the adds; for example, adding two agents to
        // an empty table gives count 2 and switches to the list.
        showSwitcherPage(computerAdapter.getCount() > 0);
    }

    @Override
    public void notifyItemsUpdated(List<XeAgent> items) {
        // Only redraws the table and rechecks the page; the adapter's contents are left as they
        // are.
        if (computerList != null) {
            computerList.notifyDataSetChanged();
        }
        showSwitcherPage(computerAdapter.getCount() > 0);
    }

    @Override
    public void notifyItemsDeleted(List<XeAgent> items) {
        if (items == null)
            return;

        for (XeAgent agent : items) {
            if (computerAdapter != null && agent != null) {
                // Each non-null agent is removed; removing the last one drops the count to 0, and
                // the next step switches back to the empty page.
                computerAdapter.removeAgent(agent);
            }
        }
        if (computerList != null) {
            computerList.notifyDataSetChanged();
        }
        showSwitcherPage(computerAdapter.getCount() > 0);
    }

}
