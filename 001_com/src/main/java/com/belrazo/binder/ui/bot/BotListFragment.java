/*
 * Shows a list of bots, and either starts a private chat with a tapped bot or lets the user check
 * several bots and return them to the caller. The fragment reads the key_chat_with_bot argument
 * once in onCreate to pick one of these two modes. It then hands each decision to a
 * BotListFragmentPresenterImpl and acts on the view callbacks it gets back. Once the view exists,
 * the presenter is given this fragment and fetches the bots, which arrive through showAllBots. In
 * selection mode each tap flips the item's checked flag and reports it to the presenter, which
 * keeps the selected list and tells the action bar whether to show Add.
 */
package com.belrazo.binder.ui.bot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.adapter.BotsListAdapter;
import com.belrazo.binder.ui.base.MXListFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.StackFragment;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.widget.ActionBarView;

import java.util.List;

/**
 * AddBot and startPrivateChatWithBot fragment
 */
public class BotListFragment extends MXListFragment implements View.OnClickListener, SimpleBarConfigurationFactory, BotListView {

    protected ActionBarView mActionbar;
    private BotListFragmentPresenter presenter;
    private BotsListAdapter adapter;
    /**
     * True when a tap should open a chat at once; false means taps toggle selection. It stays
     * false when the fragment has no arguments.
     */
    private boolean chatWithBot;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            chatWithBot = getArguments().getBoolean("key_chat_with_bot", false);
        }
        presenter = new BotListFragmentPresenterImpl();
        // The presenter must be initialized here, before onViewCreated, because onViewCreate uses
        // the interactor that initialize sets up.
        presenter.initialize(null);
        adapter = new BotsListAdapter(getActivity());
        adapter.setChatWithBot(chatWithBot);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_bot_list, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setAdapter(adapter);
        // The adapter is attached before the presenter starts fetching, so showAllBots fills an
        // adapter that is already on screen.
        presenter.onViewCreate(this);
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isRootView) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionbar) {
                // Keeps the bar so that isShowAddButton can later show or hide its right button;
                // that method needs this configure call to have run first.
                mActionbar = actionbar;
                actionbar.showDefaultBackButton(R.string.Cancel);
                mActionbar.setTitle(R.string.select_bot);
                actionbar.hideRightButton();
            }
        };
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.btn_left_text) {
            Fragment parentFragment = getParentFragment();
            if (parentFragment instanceof StackFragment) {
                ((StackFragment) parentFragment).pop();
            } else {
                // Outside a stack there is nothing to pop, so the whole adaptive screen is closed
                // instead.
                UIDevice.destroyAdaptiveUI(getActivity());
            }
        } else if (viewId == R.id.btn_right_text) {
            if (presenter != null) {
                presenter.addBot();
            }
        }
    }

    @Override
    public void showAllBots(List<BizGroupMember> bizGroupMembers) {
        adapter.clear();
        adapter.addAll(bizGroupMembers);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        Object data = l.getAdapter().getItem(position);
        // Rows whose item is not a BizGroupMember are ignored.
        if (!(data instanceof BizGroupMember)) {
            return;
        }

        if (chatWithBot) {
            if (presenter != null) {
                presenter.startChat((BizGroupMember) data);
            }
        } else {
            BizGroupMember item = (BizGroupMember) data;
            toggleSelection(item);
        }

    }

    /**
     * The flag is flipped first and then read, so the presenter sees the new state. An unchecked
     * bot that is tapped becomes checked and is added; a second tap unchecks it and removes it.
     */
    private void toggleSelection(BizGroupMember item) {
        toggleChecked(item);

        if (presenter != null) {
            boolean checked = item.isChecked();
            if (checked) {
                presenter.addSelectBizGroupMember(item);
            } else {
                presenter.removeSelectBizGroupMember(item);
            }
        }
    }

    private void toggleChecked(BizGroupMember child) {
        if (adapter != null && child != null) {

            boolean checked = child.isChecked();
            child.setChecked(!checked);

            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void isShowAddButton(boolean isShowAddButton) {
        if (isShowAddButton) {
            mActionbar.showRightButtonAsNormal(R.string.Add);
        } else {
            mActionbar.hideRightButton();
        }
    }

    @Override
    public void addBotList(InviteesVO inviteesVO) {
        Intent data = new Intent();
        data.putExtra(InviteesVO.KEY, inviteesVO);
        // Closes the screen with RESULT_OK and puts the chosen user ids under InviteesVO.KEY for
        // the caller to read.
        UIDevice.destroyAdaptiveUIForResult(getActivity(), Activity.RESULT_OK, data);
    }

    @Override
    public void navigateToChat(InviteesVO inviteesVO) {
        Navigator.navigateToNewPrivateChatWithBot(getActivity(), inviteesVO, true);
    }
}
