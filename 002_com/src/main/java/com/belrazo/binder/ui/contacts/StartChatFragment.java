package com.belrazo.binder.ui.contacts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.base.MvpFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.MXAvatarImageView;

import org.parceler.Parcels;

/**
 * Starts a direct message with the person in the "vo" argument: shows who it is, and the message
 * button opens the private chat with them.
 */
public class StartChatFragment extends MvpFragment<StartChatPresenter> implements StartChatView,
        SimpleBarConfigurationFactory, View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EntityVO vo = getArguments() == null ? null : (EntityVO) Parcels.unwrap(getArguments().getParcelable("vo"));
        mPresenter = new StartChatPresenterImpl();
        mPresenter.initialize(vo);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_member_profile, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.btn_message).setOnClickListener(this);
        view.findViewById(R.id.call_container).setVisibility(View.GONE);
        mPresenter.onViewCreate(this);
    }

    @Override
    public void initViews(UserObject user) {
        MXAvatarImageView avatarView = (MXAvatarImageView) mRootView.findViewById(R.id.iv_avatar);
        avatarView.setAvatarPicture2x(user.getPicture4x(), UserNameUtil.getInitials(user));
        ((TextView) mRootView.findViewById(R.id.tv_name)).setText(UserNameUtil.getDisplayName(user));
    }

    @Override
    public void startConversation(InviteesVO invitees, UserObject user) {
        hideProgress();
        Navigator.navigateToNewPrivateChat(getActivity(), invitees);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_message) {
            mPresenter.startChat();
        } else if (id == R.id.btn_left_image) {
            UIDevice.popFragment(getActivity());
        }
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isRootView) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.Profile);
                actionbar.showDefaultBackButton(R.string.Back);
                actionbar.hideRightButton();
            }
        };
    }
}
