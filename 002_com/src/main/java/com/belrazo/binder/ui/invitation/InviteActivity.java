package com.belrazo.binder.ui.invitation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.TabHost;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.base.MXActivity;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.contacts.BizDirectoryFragment;
import com.belrazo.binder.ui.contacts.LocalContactsFragment;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.vo.ContactInfo;

import java.util.ArrayList;

/**
 * The invite screen (Navigator activity #3). It shows the contact pickers (directory, local
 * contacts) with the caller's arguments; each chosen contact reaches the presenter over the bus,
 * and the pickers' "Next" comes here through OnInviteListener.
 */
public class InviteActivity extends MXActivity implements InviteMembersFragment.OnInviteListener, InvitationView {

    private InvitationPresenter presenter;
    private Bundle args;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        args = getIntent().getBundleExtra(MXStackActivity.EXTRA_PRIMARY_FRAGMENT_ARGS);

        presenter = new InvitationPresenterImpl();
        // Registers the presenter on the bus, where the pickers post each chosen invitee.
        presenter.initialize(null);

        setContentView(R.layout.fragment_invite_members);
        final FragmentTabHost tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
        // Both pickers get the same arguments, so they see the same invite type.
        tabHost.addTab(tabHost.newTabSpec("directory").setIndicator("directory"),
                BizDirectoryFragment.class, args);
        tabHost.addTab(tabHost.newTabSpec("contacts").setIndicator("contacts"),
                LocalContactsFragment.class, args);
        // The picker showing puts its bar (title, Next) on this screen's action bar.
        mActionBar = (ActionBarView) findViewById(R.id.action_bar);
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                getSupportFragmentManager().executePendingTransactions();
                attachPickerBar(getSupportFragmentManager().findFragmentByTag(tabId));
            }
        });
        tabHost.post(new Runnable() {
            @Override
            public void run() {
                attachPickerBar(getSupportFragmentManager().findFragmentByTag(tabHost.getCurrentTabTag()));
            }
        });

        presenter.onViewCreate(this);
    }

    private void attachPickerBar(Fragment picker) {
        if (picker instanceof View.OnClickListener) {
            mActionBar.setOnClickListener((View.OnClickListener) picker);
        }
        if (picker instanceof SimpleBarConfigurationFactory) {
            // The host gives the bar its Next; a picker keeps it only in selection mode.
            mActionBar.showRightButtonAsNormal(R.string.Next);
            mActionBar.setActionBarConfiguration(((SimpleBarConfigurationFactory) picker).getBarConfiguration(true));
        }
    }

    @Override
    protected void onDestroy() {
        presenter.onViewDestroy();
        presenter.cleanup();
        super.onDestroy();
    }

    /**
     * Hands the chosen invitees on to the flow that opened the screen, picked by "invite_type".
     * A caller that waits for a result gets them as InviteesVO.KEY.
     */
    @Override
    public void onNextButtonClick(Bundle pickerArgs) {
        int inviteType = args == null ? 0 : args.getInt("invite_type", 0);
        switch (inviteType) {
            case 1:
                presenter.createNewBinder();
                return;
            case 5:
                presenter.inviteToLiveMeet();
                break;
            case 7:
                presenter.onScheduleMeet();
                break;
            case 9:
                presenter.onMailLink(pickerArgs);
                break;
            case 14:
                presenter.inviteToTeam();
                break;
            case 15:
                presenter.inviteToOrg();
                break;
            case 18:
                presenter.inviteToAudioCall();
                break;
            case 20:
                presenter.inviteToStartMeet();
                break;
            default: {
                Intent data = new Intent();
                data.putExtra(InviteesVO.KEY, presenter.convertToInviteesVO(true));
                setResult(Activity.RESULT_OK, data);
                finish();
                return;
            }
        }
        finish();
    }

    @Override
    public void onInviteeAdded(ContactInfo invitee) {
    }

    @Override
    public void onInviteeRemoved(ContactInfo invitee) {
    }

    @Override
    public void showNextButton(boolean show) {
    }

    @Override
    public void onTeamCreateSuccess(UserTeam team) {
        presenter.inviteMembers(team);
    }

    @Override
    public void onTeamCreateFailed(int errorCode) {
        UIDevice.showShortToast(this, R.string.Failed);
    }

    @Override
    public void onAddTeamMemberSuccess() {
        finish();
    }

    @Override
    public void onAddTeamMemberFailed(int errorCode) {
        UIDevice.showShortToast(this, R.string.Failed);
    }

    @Override
    public void navToCreateNewBinder(ArrayList<Object> invitees, InviteesVO inviteesVO) {
        Navigator.navigateToNewPrivateChat(this, inviteesVO);
        finish();
    }
}
