/*
 * Shows a conversation screen's header, with back, search and call buttons, a binder cover, a
 * title, a member count and an external badge, tinted from org branding, and routes their clicks.
 * updateViews refreshes the header from the inherited mUserBinder, and each view is null-checked
 * so calls made before onViewCreated binds them do nothing. The call button opens a popup whose
 * "meet now" item runs a precondition check and an audio-permission check before asking the
 * presenter to start a call. The back button hands the click to a customizer listener, finishes
 * the activity, or toggles an expanded state reported to a host callback. Icepick saves that state
 * and restores it in onCreate.
 */
package com.belrazo.binder.ui.conversation;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.sdk.MXUICustomizer;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.common.AppDefs;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.Scheme;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.util.MXTypefaceUtils;
import com.belrazo.binder.ui.widget.BinderCoverContainer;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.util.Log;

import icepick.Icepick;
import icepick.State;

public class DefaultBinderFragment extends BinderFragment {
    private ImageButton backButton;

    private RelativeLayout titleLayout;
    private BinderCoverContainer coverContainer;
    private TextView titleView;
    private TextView membersCountView;
    private ImageButton callButton;
    private ImageView externalIcon;

    /**
     * Set by the host. When it is null and no customizer listener exists, the back button finishes
     * the activity instead of toggling.
     */
    private ChatPageFragmentLeftBtnCallback leftBtnCallback;
    /**
     * Tracks whether the chat pane is expanded. It drives both the toggle direction in
     * handleBackClick and the tablet back-button icon, and it survives recreation through Icepick.
     */
    @State
    boolean mIsExpanded;

    /**
     * Built lazily on the first call-button click, reused after that, and cleared in onDestroy.
     */
    private PopupWindow meetPopupWindow;

    /**
     * Lets a host sync the expanded state, and on tablets the back-button icon, without a click.
     */
    public void setLeftBtnState(boolean expand) {
        mIsExpanded = expand;
        updateExpandIcon();
    }

    public void setLeftBtnClickedListener(ChatPageFragmentLeftBtnCallback listener) {
        leftBtnCallback = listener;
    }

    @Override
    public void initView() {
        super.initView();
        updateViews();
    }

    /**
     * The title and cover are always refreshed. The member count is hidden for conversations and
     * shown for other binders, and the external badge appears only when a binder is present and
     * marked external.
     */
    @Override
    public void updateViews() {
        super.updateViews();

        updateTitle();
        updateBinderCover();
        if (mUserBinder != null) {
            if (mUserBinder.isConversation()) {
                if (membersCountView != null) {
                    membersCountView.setVisibility(View.GONE);
                }
            } else {
                updateMembersCount(mUserBinder.getMemberCount());
            }
        }

        if (externalIcon != null) {
            externalIcon.setVisibility(
                    mUserBinder != null && mUserBinder.isExternal() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void updateCallButton(boolean enable) {
        if (callButton != null) {
            callButton.setVisibility(enable ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void updateMembersCount(int memberCount) {
        if (membersCountView != null) {
            membersCountView.setVisibility(View.VISIBLE);
            // The count serves both to pick the plural form and as the format argument, so 3
            // selects the form for 3 and fills in 3.
            membersCountView.setText(getResources().getQuantityString(R.plurals.members, memberCount, memberCount));
        }
    }

    public void updateBinderCover() {
        if (coverContainer != null) {
            coverContainer.showBorder(false);
            coverContainer.showCover(mUserBinder);
        }
    }

    @Override
    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    public void showBinderSetting(boolean show) {
        if (titleLayout != null) {
            // A null listener makes the title bar inert, so tapping it no longer opens binder
            // settings.
            titleLayout.setOnClickListener(show ? this : null);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Icepick.restoreInstanceState(this, savedInstanceState);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // On tablets, or when the fragment is embedded through the SDK, the layout is inflated
        // through an inflater cloned with the MXTheme style rather than under the host activity's
        // theme alone.
        if (AndroidUtils.isTablet(getActivity()) || isFragmentUsedBySDK()) {
            Context contextTheme = new ContextThemeWrapper(getActivity(), R.style.MXTheme);
            LayoutInflater themeInflater = inflater.cloneInContext(contextTheme);
            mRootView = themeInflater.inflate(R.layout.fragment_binder_default, container, false);
        } else {
            mRootView = inflater.inflate(R.layout.fragment_binder_default, container, false);
        }

        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleLayout = (RelativeLayout) view.findViewById(R.id.layout_title);

        callButton = (ImageButton) view.findViewById(R.id.btn_call);
        callButton.setOnClickListener(this);

        ImageButton btnSearch = (ImageButton) view.findViewById(R.id.btn_search);
        btnSearch.setOnClickListener(this);

        titleView = (TextView) view.findViewById(R.id.tv_title);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setHorizontallyScrolling(true);
        MXTypefaceUtils.applyBoldFont(getContext(), titleView);

        titleView.setLines(1);

        if (AndroidUtils.isTablet(getActivity())) {
            titleView.setGravity(Gravity.CENTER);
        }

        backButton = (ImageButton) view.findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
        coverContainer = (BinderCoverContainer) view.findViewById(R.id.binder_cover);

        externalIcon = (ImageView) view.findViewById(R.id.iv_external);
        membersCountView = (TextView) view.findViewById(R.id.tv_members_count);

        ImageView arrowRight = (ImageView) view.findViewById(R.id.iv_arrow_right);
        // With nav customization, the bar, icons and title use the nav background and foreground
        // colors. Otherwise the branding foreground color becomes the bar background, the icons
        // get the branding filter, and the title color is left as the layout sets it.
        if (OrgBranding.getInstance().isNavCustomizeEnabled()) {
            view.findViewById(R.id.action_bar).setBackgroundColor(OrgBranding.getInstance().getNavBgColor());
            backButton.setColorFilter(OrgBranding.getInstance().getNavFgColorFilter());
            titleView.setTextColor(OrgBranding.getInstance().getNavFgColor());
            btnSearch.setColorFilter(OrgBranding.getInstance().getNavFgColorFilter());
            callButton.setColorFilter(OrgBranding.getInstance().getNavFgColorFilter());
            arrowRight.setColorFilter(OrgBranding.getInstance().getNavFgColorFilter());
        } else {
            view.findViewById(R.id.action_bar).setBackgroundColor(
                    OrgBranding.getInstance().getBrandingForegroundColor());
            backButton.setColorFilter(OrgBranding.getInstance().getBrandingColorFilter());
            btnSearch.setColorFilter(OrgBranding.getInstance().getBrandingColorFilter());
            callButton.setColorFilter(OrgBranding.getInstance().getBrandingColorFilter());
            arrowRight.setColorFilter(OrgBranding.getInstance().getBrandingColorFilter());
        }
        // Runs after backButton is bound, because setBackButtonImage skips the icon while the
        // button is null.
        updateExpandIcon();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // Reached after checkAndStartAudioCall requested microphone access. On a grant the
            // whole call flow is retried, preconditions included, while a denial or an empty
            // result does nothing.
            case AppDefs.REQUEST_CODE_RECORD_AUDIO_PERMISSION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkAndStartAudioCall(callButton);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (R.id.btn_back == id) {
            handleBackClick(view);
        } else if (R.id.layout_title == id) {
            AndroidUtils.hideSoftKeyboard(view.getContext(), view);
            openBinderSettings();
        } else if (R.id.btn_search == id) {
            openBinderSearch();
        } else if (R.id.btn_call == id) {
            // The popup is built once and reused. If the helper returns null nothing is shown, and
            // while it is open the window behind is dimmed to half alpha.
            if (null == meetPopupWindow) {
                meetPopupWindow = AndroidUtils.getMeetPopupWindows(getActivity(), false, this);
            }
            if (meetPopupWindow != null) {
                AndroidUtils.backgroundAlpha(getActivity(), 0.5f);
                meetPopupWindow.showAsDropDown(view);
            }
        } else if (R.id.item_meet_now == id) {
            Log.d("binder_fragment", "sip call");
            if (meetPopupWindow != null) {
                meetPopupWindow.dismiss();
            }
            checkAndStartAudioCall(view);
        } else if (R.id.item_schedule_meet == id) {
            if (meetPopupWindow != null) {
                meetPopupWindow.dismiss();
            }
            onScheduleMeetPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        meetPopupWindow = null;
    }

    /**
     * Outcomes are tried in order. First, a customizer listener takes over entirely and receives a
     * new View built on the activity. Next, on a phone outside the SDK, or when no callback is
     * set, the activity finishes. Otherwise the click toggles mIsExpanded and tells
     * leftBtnCallback which way it went. For example, with mIsExpanded false on a tablet with a
     * callback, onLeftBtnClickedExpand is called, the collapse icon is shown and mIsExpanded
     * becomes true.
     */
    private void handleBackClick(View view) {
        View.OnClickListener listener = MXUICustomizer.getOnChatExpandButtonListener();
        AndroidUtils.hideSoftKeyboard(view.getContext(), view);

        if (listener != null) {
            listener.onClick(new View(getActivity()));
        } else if ((AndroidUtils.isPhone(getActivity()) && !isFragmentUsedBySDK())
                || (listener == null && leftBtnCallback == null)) {
            AndroidUtils.hideSoftKeyboard(view.getContext(), view);
            String userAgent = ApplicationDelegate.getInstance().getBizServerFactory().getProvider().getUserAgent();

            // The timeline is opened before finishing only for this one user agent; any other
            // agent just finishes.
            if ("Belrazo Android".equals(userAgent)) {
                Navigator.navigateToTimeline(getContext(), null);
            }
            getActivity().finish();
        } else {
            if (mIsExpanded) {
                if (leftBtnCallback != null) {
                    leftBtnCallback.onLeftBtnClickedCollapse();
                }
                if (AndroidUtils.isTablet(getActivity())) {
                    setBackButtonImage(R.drawable.pages_thumb_expand);
                }
                mIsExpanded = false;
            } else {
                if (leftBtnCallback != null) {
                    leftBtnCallback.onLeftBtnClickedExpand();
                }
                if (AndroidUtils.isTablet(getActivity())) {
                    setBackButtonImage(R.drawable.pages_thumb_collapse);
                }
                mIsExpanded = true;
            }
        }
    }

    private void setBackButtonImage(int resourceId) {
        // Skips the call when the button is not bound yet or the id is not positive.
        if (backButton != null && resourceId > 0) {
            backButton.setImageResource(resourceId);
        }
    }

    /**
     * Only tablets change the icon. Outside the SDK it is always the collapse icon, while inside
     * the SDK it shows collapse when expanded and expand when not, matching what handleBackClick
     * sets after each toggle.
     */
    private void updateExpandIcon() {
        if (AndroidUtils.isTablet(getActivity())) {
            if (!isFragmentUsedBySDK()) {
                setBackButtonImage(R.drawable.pages_thumb_collapse);
            } else {
                if (mIsExpanded) {
                    setBackButtonImage(R.drawable.pages_thumb_collapse);
                } else {
                    setBackButtonImage(R.drawable.pages_thumb_expand);
                }
            }
        }
    }

    private void updateTitle() {
        if (mUserBinder == null || titleView == null) {
            return;
        }

        String title = BinderUtil.getDisplayTitle(mUserBinder);

        titleView.setText(title);
    }

    @Override
    public void setBinderCover(String path) {
        if (coverContainer != null) {
            coverContainer.showBorder(false);
            // The raw path is wrapped into a file-scheme string before parsing, so the thumbnail
            // is loaded from a local file.
            coverContainer.showThumbnail(Uri.parse(Scheme.FILE.wrap(path)));
        }
    }

    private void checkAndStartAudioCall(View v) {
        // Any precondition error reported by the meet manager ends the attempt silently.
        SessionError err = LiveMeetManager.getInst().checkMeetPreconditions(null);
        if (err != null) {
            return;
        }
        // A false result ends this attempt. A grant later delivered to onRequestPermissionsResult
        // with the same request code starts the flow over.
        if (!AndroidUtils.requestAudioRecordPermission(getActivity(), this, AppDefs.REQUEST_CODE_RECORD_AUDIO_PERMISSION)) {
            return;
        }
        // Without a presenter nothing starts, even after both checks pass.
        if (mPresenter != null) {
            mPresenter.startAudioCall();
        }
    }

    /**
     * Implemented by the host to learn which way a back-button toggle went. It is consulted only
     * when it is set, no customizer listener exists, and the screen is not a phone outside the
     * SDK.
     */
    public interface ChatPageFragmentLeftBtnCallback {

        /**
         * when user clicked the chat page fragment when it is expanding, this method will be
         * called.
         */
        void onLeftBtnClickedExpand();

        /**
         * when user clicked the chat page fragment when it is collapsing, this method will be
         * called.
         */
        void onLeftBtnClickedCollapse();
    }

}
