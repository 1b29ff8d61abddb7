/*
 * Shows a member's profile, or the user's own, and starts chats, meets, audio calls and phone
 * calls with that member. onCreate unwraps an EntityVO from the "vo" argument into a UserObject
 * and hands it to a MemberProfilePresenterImpl. onViewCreated binds and brands the views, then
 * attaches itself to the presenter, which calls back through MemberProfileView methods such as
 * showMemberProfile, showSharedBinders and the navigateTo methods. Clicks are routed to the
 * presenter, to a PBX call or to the system dialer. When a permission is missing, the call request
 * is parked in pendingPeer and pendingPhoneNumber and resumed in onRequestPermissionsResult.
 */
package com.belrazo.binder.ui.profile;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.sdk.MXUIFeatureConfig;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.call.uc.PBXCallManager;
import com.belrazo.binder.ui.common.MXProgressHUD;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.ClipboardUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.util.Log;

import java.util.List;

import org.parceler.Parcels;

/**
 * This fragment class is used to show Member Profile page
 */
public abstract class MemberProfileFragment extends MXFragment
        implements View.OnClickListener, SimpleBarConfigurationFactory, MemberProfileView {
    public static final String TAG = "member_profile_fragment";

    /**
     * Request codes for the two permission requests; onRequestPermissionsResult switches on them
     * to decide which deferred action to resume, so the two values must stay distinct.
     */
    private final static int CODE_PERMISSIONS_RECORD_AUDIO = 104;
    private final static int CODE_PERMISSIONS_CALL_PHONE = 114;

    /**
     * Created in onCreate and set to null in onDestroy, which is why every use below checks it for
     * null first.
     */
    protected MemberProfilePresenter mPresenter;

    private MXAvatarImageView avatarView;
    private TextView nameText;
    private TextView statusText;
    private TextView emailText;
    private View phoneHolder;
    private TextView phoneText;
    private View chatContainer;
    private View callContainer;
    private View workPhoneHolder;
    private View extPhoneHolder;
    private View emailHolder;
    private View unitsHolder;
    private TextView unitsText;
    private TextView workPhoneText;
    private TextView extPhoneText;
    private TextView removeFromContactsText;
    private AppCompatButton messageButton;
    private AppCompatButton callButton;
    private View actionLayout;
    private View sharedBindersHolder;
    private TextView sharedBinderCountText;
    private ImageView bigAvatarView;

    /**
     * Null when the fragment was created without a "vo" argument; the user-specific click handlers
     * check for this before acting.
     */
    private UserObject userObject;
    /**
     * A PBX call waiting for the record-audio grant, set by startPBXCall. startCall clears both
     * fields, so a later grant resumes a meet instead of a stale PBX call.
     */
    private String pendingPhoneNumber;
    private UserObject pendingPeer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EntityVO vo = null;
        if (getArguments() != null) {
            // Parceler unwraps the EntityVO stored under "vo"; openSharedBinders builds the same
            // kind of bundle for the next screen.
            vo = Parcels.unwrap(getArguments().getParcelable("vo"));
        }

        userObject = createUserObject(vo);
        mPresenter = new MemberProfilePresenterImpl();
        // The presenter gets the user now, but the view is only attached later in onViewCreated,
        // once the widgets exist.
        mPresenter.initialize(userObject);
    }

    /**
     * Builds the user from the VO's object id and item id. Subclasses can override this; a null VO
     * gives a null user.
     */
    protected UserObject createUserObject(EntityVO vo) {
        if (vo != null) {
            return new UserObject(vo.getObjectId(), vo.getItemId());
        }
        return null;
    }

    /**
     * Subclasses can override this to report true; the base class returns false.
     */
    protected boolean isRemoveFromContactsVisible() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Not attached to the container, because the fragment manager adds the view. mRootView is
        // the base-class field used for every findViewById below.
        mRootView = inflater.inflate(R.layout.fragment_member_profile, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        callContainer = mRootView.findViewById(R.id.call_container);
        // setBackgroundTint recolours the container's existing background drawable in place. The
        // call area takes the meet colour and the chat area takes the branding colour.
        setBackgroundTint(callContainer, OrgBranding.getInstance().getMeetColor());

        chatContainer = mRootView.findViewById(R.id.chat_container);
        setBackgroundTint(chatContainer, OrgBranding.getInstance().getBrandingColor());

        avatarView = (MXAvatarImageView) mRootView.findViewById(R.id.iv_avatar);
        bigAvatarView = (ImageView) view.findViewById(R.id.iv_big_avatar);
        nameText = (TextView) mRootView.findViewById(R.id.tv_name);
        statusText = (TextView) mRootView.findViewById(R.id.tv_status);
        emailText = (TextView) mRootView.findViewById(R.id.tv_email);
        // A sample mailto intent tests whether any installed app can view email links. Only then
        // are addresses in emailText auto-linked and clickable; otherwise they show as plain text.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("mailto:xxxxxxxxxx@xxxxxxx.xxx"));
        if (UIDevice.isIntentAvailable(getActivity(), intent)) {
            emailText.setLinksClickable(true);
            emailText.setAutoLinkMask(Linkify.EMAIL_ADDRESSES);
            emailText.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            emailText.setLinksClickable(false);
        }
        emailHolder = mRootView.findViewById(R.id.email_holder);
        phoneHolder = mRootView.findViewById(R.id.phone_holder);
        phoneHolder.setOnClickListener(this);
        // Context-menu ids 101, 102 and 103 match the cases in onContextItemSelected. A long press
        // on each phone row offers Copy for that row's number.
        registerCopyMenu(phoneHolder, 101);
        workPhoneHolder = mRootView.findViewById(R.id.work_phone_holder);
        workPhoneHolder.setOnClickListener(this);
        registerCopyMenu(workPhoneHolder, 102);
        extPhoneHolder = mRootView.findViewById(R.id.ext_phone_holder);
        extPhoneHolder.setOnClickListener(this);
        registerCopyMenu(extPhoneHolder, 103);
        unitsHolder = mRootView.findViewById(R.id.units_holder);
        unitsText = (TextView) mRootView.findViewById(R.id.tv_units);
        phoneText = (TextView) mRootView.findViewById(R.id.tv_phone);
        workPhoneText = (TextView) mRootView.findViewById(R.id.tv_work_phone);
        extPhoneText = (TextView) mRootView.findViewById(R.id.tv_ext_phone);
        removeFromContactsText = (TextView) mRootView.findViewById(R.id.tv_remove_from_contacts);
        // Hidden by default; a caller can show it through setDeleteFromContantsVisibility and wire
        // it through setDeleteFromContactsClickListener.
        removeFromContactsText.setVisibility(View.GONE);
        sharedBinderCountText = (TextView) mRootView.findViewById(R.id.tv_shared_binder_count);
        callButton = (AppCompatButton) mRootView.findViewById(R.id.btn_call);
        callButton.setText(ApplicationDelegate.getString(R.string.Meet));
        // The text colour selector is built from the meet foreground colour and mxCommon5. The
        // button's drawables are tinted with the same pair so icon and label match.
        callButton.setTextColor(AndroidUtils.createTextColorSelector(
                OrgBranding.getInstance().getMeetForegroundColor(),
                ContextCompat.getColor(getContext(), R.color.mxCommon5)));
        tintButtonDrawables(callButton, OrgBranding.getInstance().getMeetForegroundColor());
        callButton.setOnClickListener(this);

        messageButton = (AppCompatButton) mRootView.findViewById(R.id.btn_message);
        messageButton.setTextColor(AndroidUtils.createTextColorSelector(
                OrgBranding.getInstance().getBrandingForegroundColor(),
                ContextCompat.getColor(getContext(), R.color.mxCommon5)));
        tintButtonDrawables(messageButton, OrgBranding.getInstance().getBrandingForegroundColor());
        messageButton.setOnClickListener(this);
        actionLayout = mRootView.findViewById(R.id.contact_profile_action_layout);
        // On the user's own profile the whole action row is hidden.
        if (userObject != null && userObject.isMyself()) {
            actionLayout.setVisibility(View.GONE);
        }

        sharedBindersHolder = mRootView.findViewById(R.id.rl_shared_binders);
        sharedBindersHolder.setOnClickListener(this);

        // Attached last, after every widget field is bound, because presenter callbacks such as
        // showMemberProfile write straight to these fields.
        if (mPresenter != null) {
            mPresenter.onViewCreate(this);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Copies whatever text the matching phone view currently shows; any other menu id is left
        // to the base class.
        switch (item.getItemId()) {
            case 101:
                ClipboardUtil.copyToClipboard(getContext(), phoneText.getText());
                break;
            case 102:
                ClipboardUtil.copyToClipboard(getContext(), workPhoneText.getText());
                break;
            case 103:
                ClipboardUtil.copyToClipboard(getContext(), extPhoneText.getText());
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return false;
    }

    /**
     * @inheritDoc
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        if (mPresenter != null) {
            // The presenter is detached before the base class tears the view down, so it stops
            // calling back into widgets that are going away.
            mPresenter.onViewDestroy();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (mPresenter != null) {
            // Cleaned up once and then dropped; all later presenter calls in this class are
            // skipped by their null checks.
            mPresenter.cleanup();
            mPresenter = null;
        }
        super.onDestroy();
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isRootView) {
        // A plain bar with the Profile title, a default back button and no right button.
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.Profile);
                actionbar.showDefaultBackButton(R.string.Back);
                actionbar.hideRightButton();
            }
        };
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id. The three close ids all end in onClose.
        int id = v.getId();
        if (R.id.btn_left_image == id) {
            onClose();
        } else if (R.id.btn_right_text == id) {
            onClose();
        } else if (R.id.btn_left_text == id) {
            onClose();
        } else if (R.id.btn_message == id) {
            if (mPresenter != null) {
                mPresenter.startChat();
            }
        } else if (R.id.btn_meet == id) {
            SessionError err;
            // A non-null SessionError means a meet cannot start right now, and the click is
            // dropped without feedback here.
            if ((err = LiveMeetManager.getInst().checkMeetPreconditions(null)) != null) {
                return;
            }
            if (mPresenter != null) {
                mPresenter.startMeet(false);
            }
        } else if (R.id.phone_holder == id) {
            // Tapping the phone row does nothing on the user's own profile or when no user was
            // given.
            if (userObject != null && !userObject.isMyself()) {
                makePhoneCall();
            }
        } else if (R.id.btn_call == id) {
            startCall(v);
        } else if (R.id.work_phone_holder == id) {
            if (userObject != null && !userObject.isMyself()) {
                // When SIP calling is enabled for this user, the work number goes through
                // startPBXCall with the user as peer. Otherwise it falls back to the system dialer
                // through dialNumber.
                if (PBXCallManager.getInstance().isSIPCallEnabled(userObject)) {
                    startPBXCall(userObject, userObject.getWorkPhoneNum());
                } else {
                    dialNumber(userObject.getWorkPhoneNum());
                }
            }
        } else if (R.id.ext_phone_holder == id) {
            if (userObject != null && !userObject.isMyself()) {
                // Same choice as for the work phone, using the extension number.
                if (PBXCallManager.getInstance().isSIPCallEnabled(userObject)) {
                    startPBXCall(userObject, userObject.getExtPhoneNum());
                } else {
                    dialNumber(userObject.getExtPhoneNum());
                }
            }
        } else if (R.id.rl_shared_binders == id) {
            openSharedBinders();
        }
    }

    /**
     * Passes the same "vo" shape that onCreate reads, built from the user's object id and id, to
     * SharedBindersFragment under the "shared_binders_fragment" tag.
     */
    private void openSharedBinders() {
        if (userObject != null) {
            Bundle params = new Bundle();
            EntityVO vo = new EntityVO();
            vo.setObjectId(userObject.getObjectId());
            vo.setItemId(userObject.getId());
            params.putParcelable("vo", Parcels.wrap(vo));
            UIDevice.showAdaptiveUI(getActivity(), Navigator.getActivity(Navigator.STACK_ACTIVITY), SharedBindersFragment.class.getName(),
                    params, "shared_binders_fragment");
        }
    }

    /**
     * Steps run in a fixed order: null user, meet preconditions, audio permission, then
     * startMeet(true). Example: tapping Call without the microphone grant makes
     * requestAudioRecordPermission return false, the pending fields are cleared and the method
     * returns. On grant, pendingPhoneNumber is empty, so onRequestPermissionsResult calls
     * startCall again, which now reaches the presenter.
     */
    private void startCall(View v) {
        if (userObject == null) {
            Log.w(TAG, "clickOnCall: mUserObject is null!");
            return;
        }

        SessionError err;
        if ((err = LiveMeetManager.getInst().checkMeetPreconditions(null)) != null) {
            return;
        }

        if (!AndroidUtils.requestAudioRecordPermission(getActivity(), this,
                CODE_PERMISSIONS_RECORD_AUDIO)) {
            pendingPhoneNumber = null;
            pendingPeer = null;
            return;
        }
        if (mPresenter != null) {
            mPresenter.startMeet(true);
        }
    }

    /**
     * Takes a View visibility constant such as View.VISIBLE or View.GONE. It does nothing before
     * onViewCreated has bound the text view.
     */
    public void setDeleteFromContantsVisibility(int visible) {
        if (removeFromContactsText != null) {
            removeFromContactsText.setVisibility(visible);
        }
    }

    public void setDeleteFromContactsClickListener(View.OnClickListener listener) {

        // A null listener is ignored, so this cannot clear a listener that was set earlier.
        if (removeFromContactsText != null && listener != null) {
            removeFromContactsText.setOnClickListener(listener);
        }
    }

    @Override
    public void showMemberProfile(final UserObject user) {
        // The user must be non-null here, since its fields are read directly.
        setAvatar(user);
        showDisplayName(UserNameUtil.getDisplayName(user), user.isDisabled());
        setOrgAndTitle(user.getOrgName(), user.getJobTitle());

        // if this is me, hide the call & chat button.
        setCallAndChatVisible(user.isMyself());

        // A disabled member disables both buttons. Otherwise only the call button is gated,
        // enabled when the member has a non-empty user id; the message button's state is left as
        // it is.
        if (user.isDisabled()) {
            messageButton.setEnabled(false);
            callButton.setEnabled(false);
        } else {
            boolean bMeetEnabled = !TextUtils.isEmpty(user.getUserId());
            if (callButton != null) {
                callButton.setEnabled(bMeetEnabled);
            }
        }

        showEmail(user.getEmail());
        setPhoneNumber(user.getPhoneNum());
        setWorkPhoneNumber(user.getWorkPhoneNum());

        // The extension row appears only when the member's org id is non-empty and equal to the
        // current user's org, and SIP is configured. Example: a colleague in the same org without
        // SIP configured gets a hidden extension row.
        if (!TextUtils.isEmpty(user.getOrgId())
                && TextUtils.equals(user.getOrgId(), MyProfileInteractorImpl.getInstance().getOrgId())
                && MyProfileInteractorImpl.getInstance().isSIPConfigured()) {
            setExtPhoneNumber(user.getExtPhoneNum());
        } else if (extPhoneHolder != null) {
            extPhoneHolder.setVisibility(View.GONE);
        }
        // The presence dot needs both the member to be online and the feature flag to be on.
        setOnlineIndicator(user.isOnline() && MXUIFeatureConfig.hasOnLineIndicator());
        setContactType(user.getType());
    }

    @Override
    public void onRemoveSuccess() {
        // After the member is removed the page closes itself.
        onClose();
    }

    @Override
    public void onLookupEmailSuccess(boolean exists) {
        showEmailVerified(exists);
    }

    @Override
    public void onLookupEmailFailed(int error) {
        // A failed lookup is passed on the same way as a positive one, with true.
        showEmailVerified(true);
    }

    @Override
    public void showSharedBinders(List<UserBinder> binders) {
        if (sharedBindersHolder != null) {
            sharedBindersHolder.setVisibility(binders != null && !binders.isEmpty() ? View.VISIBLE : View.GONE);
        }
        if (sharedBinderCountText != null) {
            sharedBinderCountText.setText("" + (binders == null ? 0 : binders.size()));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case CODE_PERMISSIONS_RECORD_AUDIO:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A saved number means a PBX call was waiting. It resumes with the saved peer
                    // and number, and both are then cleared so the call is not repeated; otherwise
                    // the meet call is retried.
                    if (!TextUtils.isEmpty(pendingPhoneNumber)) {
                        startPBXCall(pendingPeer, pendingPhoneNumber);
                        pendingPhoneNumber = null;
                        pendingPeer = null;
                    } else {
                        startCall(callButton);
                    }
                }
                break;
            case CODE_PERMISSIONS_CALL_PHONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // On a CALL_PHONE grant, makePhoneCall runs again.
                    makePhoneCall();
                }
                break;
        }
    }

    /**
     * true hides both the call and chat containers; false shows them.
     */
    private void setCallAndChatVisible(boolean bNoVisible) {
        callContainer.setVisibility(bNoVisible ? View.GONE : View.VISIBLE);
        chatContainer.setVisibility(bNoVisible ? View.GONE : View.VISIBLE);
    }

    /**
     * Needs a non-null userObject. With SIP configured, the mobile number goes through
     * startPBXCall with no peer, so the call screen gets only the number; without SIP, it goes to
     * the system dialer.
     */
    private void makePhoneCall() {
        if (MyProfileInteractorImpl.getInstance().isSIPConfigured()) {
            startPBXCall((UserObject) null, userObject.getPhoneNum());
        } else {
            Log.w(TAG, "onMakeAPhoneCall: SIP disabled!");
            dialNumber(userObject.getPhoneNum());
        }
    }

    /**
     * Close Fragment
     */
    protected void onClose() {
        // Closes the page by tearing down the adaptive UI on the host activity; onRemoveSuccess
        // uses it as well.
        UIDevice.destroyAdaptiveUI(getActivity());
    }

    /**
     * The picture URL feeds both the small avatar, which falls back to initials, and the big
     * avatar. The big one changes only when a URL exists, and its background is cleared so the
     * image shows alone. A null user clears both picture and initials.
     */
    private void setAvatar(UserObject user) {
        if (avatarView == null) return;
        if (user == null) {
            avatarView.setAvatarPicture2x(null, null);
        } else {
            String avatar = user.getPicture4x();
            if (TextUtils.isEmpty(avatar)) {
                avatarView.setAvatarPicture2x(null, UserNameUtil.getInitials(user));
            } else {
                avatarView.setAvatarPicture2x(avatar, UserNameUtil.getInitials(user));
                bigAvatarView.setBackgroundDrawable(null);
                bigAvatarView.setImageURI(Uri.parse(avatar));
            }
        }
    }

    /**
     * A disabled member's name is greyed with mxCommon5 and passed as the argument to the
     * R.string.disabled format.
     */
    private void showDisplayName(String nickName, boolean isdisable) {
        if (null != nameText) {
            if (isdisable) {
                nameText.setTextColor(ApplicationDelegate.getColor(R.color.mxCommon5));
                nameText.setText(getResources().getString(R.string.disabled, nickName));
            } else {
                nameText.setText(nickName);
            }
        }
    }

    private void setOrgAndTitle(String org, String title) {
        if (statusText == null) {
            return;
        }
        final String orgAndTitle;
        // Example: org "Sales" and title "Lead" give "Sales | Lead", only the org gives "Sales",
        // and neither hides the line.
        if (TextUtils.isEmpty(org) && TextUtils.isEmpty(title)) {
            statusText.setVisibility(View.GONE);
        } else {
            if (!TextUtils.isEmpty(org) && !TextUtils.isEmpty(title)) {
                orgAndTitle = String.format("%s | %s", org, title);
            } else if (!TextUtils.isEmpty(org)) {
                orgAndTitle = String.format("%s", org);
            } else {
                orgAndTitle = String.format("%s", title);
            }
            statusText.setText(orgAndTitle);
            statusText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Protected so subclasses can change it. An empty or null address hides the whole email row.
     */
    protected void showEmail(String email) {
        if (emailHolder == null) {
            return;
        }

        if (TextUtils.isEmpty(email)) {
            emailHolder.setVisibility(View.GONE);
        } else {
            emailHolder.setVisibility(View.VISIBLE);
            emailText.setText(email);
        }
    }

    /**
     * Same pattern for each phone setter: an empty number hides its row, otherwise the row is
     * shown with the number.
     */
    private void setPhoneNumber(String phoneNumber) {
        if (phoneHolder == null) {
            return;
        }

        if (TextUtils.isEmpty(phoneNumber)) {
            phoneHolder.setVisibility(View.GONE);
        } else {
            phoneHolder.setVisibility(View.VISIBLE);
            phoneText.setText(phoneNumber);
        }
    }

    private void setWorkPhoneNumber(String phoneNumber) {
        if (workPhoneHolder == null) {
            return;
        }

        if (TextUtils.isEmpty(phoneNumber)) {
            workPhoneHolder.setVisibility(View.GONE);
        } else {
            workPhoneHolder.setVisibility(View.VISIBLE);
            workPhoneText.setText(phoneNumber);
        }
    }

    /**
     * Only called when showMemberProfile's org and SIP check passes; otherwise the row is hidden
     * there.
     */
    private void setExtPhoneNumber(String phoneNumber) {
        if (extPhoneHolder == null) {
            return;
        }

        if (TextUtils.isEmpty(phoneNumber)) {
            extPhoneHolder.setVisibility(View.GONE);
        } else {
            extPhoneHolder.setVisibility(View.VISIBLE);
            extPhoneText.setText(phoneNumber);
        }
    }

    /**
     * Shows or hides the presence marker on the small avatar.
     */
    private void setOnlineIndicator(boolean isOnline) {
        if (avatarView != null) {
            avatarView.showPresence(isOnline);
        }
    }

    private void setContactType(int contactType) {
    }

    private void showEmailVerified(boolean veryfied) {
    }


    @Override
    public void navigateToChat(InviteesVO inviteesVO, UserObject peer) {
        // Opens a new private chat with the invitees built by the presenter.
        Navigator.navigateToNewPrivateChat(getActivity(), inviteesVO);
    }

    @Override
    public void navigateToCall(UserObject peer) {
        Bundle args = new Bundle();
        // The peer is wrapped in UserImpl under "call_peer_user", the same key navigateToPBXCall
        // uses.
        args.putParcelable("call_peer_user", new UserImpl(peer));
        Navigator.navigateToAudioCall(getContext(), null, args);
    }

    @Override
    public void navigateToMeet() {
        Navigator.navigateToMeet(getContext(), null);
    }

    /**
     * Has the same precondition and permission gates as startCall. When the grant is missing, it
     * stores the peer and number so onRequestPermissionsResult can resume exactly this call.
     * Example: tapping the work phone without the microphone grant saves the user and work number,
     * and the grant replays startPBXCall with them.
     */
    private void startPBXCall(UserObject peer, String phoneNumber) {
        SessionError err;
        if ((err = LiveMeetManager.getInst().checkMeetPreconditions(null)) != null) {
            return;
        }

        if (!AndroidUtils.requestAudioRecordPermission(getActivity(), this,
                CODE_PERMISSIONS_RECORD_AUDIO)) {
            pendingPeer = peer;
            pendingPhoneNumber = phoneNumber;
            return;
        }
        Log.i(TAG, "makeCall(), peer={}, number={}", peer, phoneNumber);
        if (mPresenter != null) {
            mPresenter.startPBXCall(peer, phoneNumber);
        }
    }


    @Override
    public void navigateToPBXCall(UserObject peer, String peerNumber) {
        Bundle args = new Bundle();
        // Each extra is added only when present. The makePhoneCall path with SIP produces a bundle
        // holding just the number.
        if (peer != null) {
            args.putParcelable("call_peer_user", new UserImpl(peer));
        }
        if (!TextUtils.isEmpty(peerNumber)) {
            args.putString("call_peer_number", peerNumber);
        }
        Navigator.navigateToPBXCall(getContext(), null, args);
    }

    @Override
    public void showCallFailedAlert() {
        // Reports a failed call to the user through a shared alert.
        UIDevice.showCallFailedAlert(getContext());
    }

    @Override
    public void showUnits(String units) {
        Log.i(TAG, "showUnits() called with: units = {}", units);
        // An empty value leaves the units row as it is; only a non-empty value shows it and sets
        // the text.
        if (!TextUtils.isEmpty(units)) {
            unitsHolder.setVisibility(View.VISIBLE);
            if (unitsText != null) {
                unitsText.setText(units);
            }
        }
    }

    private void dialNumber(String num) {
        // With CALL_PHONE granted, ACTION_CALL on a tel: URI of the trimmed number places the call
        // directly. Without it, the permission is requested under CODE_PERMISSIONS_CALL_PHONE.
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED) {
            // make the phone call.
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + num.trim()));
            startActivity(intent);
        } else {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.CALL_PHONE},
                    CODE_PERMISSIONS_CALL_PHONE);
        }
    }

    private void registerCopyMenu(View view, final int itemId) {
        // Setting a context-menu listener also makes the view long-clickable. The single Copy item
        // carries the given id back to onContextItemSelected.
        view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menu.add(Menu.NONE, itemId, Menu.NONE, R.string.Copy);
            }
        });
    }

    @Override
    public void showStartMeetProgress() {
        // Shows a blocking progress indicator labelled Starting while a meet is being set up.
        MXProgressHUD.show(getActivity(), ApplicationDelegate.getString(R.string.Starting));
    }

    @Override
    public void showAudioCallProgress() {
        // Shows the same indicator labelled Connecting while an audio call is being set up.
        MXProgressHUD.show(getActivity(), ApplicationDelegate.getString(R.string.Connecting));
    }

    private void setBackgroundTint(final View view, @ColorInt int tint) {
        // Handles shape, gradient and plain colour backgrounds by changing their colour directly.
        // A background of any other drawable type keeps its original colour.
        Drawable drawable = view.getBackground();
        if (drawable instanceof ShapeDrawable) {
            ((ShapeDrawable) drawable).getPaint().setColor(tint);
        } else if (drawable instanceof GradientDrawable) {
            ((GradientDrawable) drawable).setColor(tint);
        } else if (drawable instanceof ColorDrawable) {
            ((ColorDrawable) drawable).setColor(tint);
        }
    }

    private void tintButtonDrawables(final Button btn, @ColorInt int tint) {
        // The compound drawables come in left, top, right, bottom order, and each non-null one is
        // tinted.
        Drawable[] drawables = btn.getCompoundDrawables();
        if (drawables != null) {
            // normal enabled/focused/selected color
            int commonColor = tint;
            // other
            int otherColor = ContextCompat.getColor(getContext(), R.color.mxCommon5);
            // State lists match the first entry that fits, so the enabled entry must come first
            // and the empty set serves as the fallback. Enabled shows the tint; every other state
            // shows mxCommon5.
            ColorStateList colors = new ColorStateList(new int[][]{
                    new int[]{android.R.attr.state_enabled},
                    new int[]{}
            }, new int[]{
                    commonColor,
                    otherColor
            });
            if (drawables != null && drawables.length > 0 && drawables[0] != null) {
                AndroidUtils.tint(drawables[0], colors);
            }
            if (drawables != null && drawables.length > 1 && drawables[1] != null) {
                AndroidUtils.tint(drawables[1], colors);
            }
            if (drawables != null && drawables.length > 2 && drawables[2] != null) {
                AndroidUtils.tint(drawables[2], colors);
            }
            if (drawables != null && drawables.length > 3 && drawables[3] != null) {
                AndroidUtils.tint(drawables[3], colors);
            }
        }
    }
}
