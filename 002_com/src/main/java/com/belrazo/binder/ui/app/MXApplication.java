package com.belrazo.binder.ui.app;

import com.belrazo.binder.ActivityHost;
import com.belrazo.binder.UserState;
import com.belrazo.binder.conversation.ChatFragment;
import com.belrazo.binder.conversation.MXConversationActivity;
import com.belrazo.binder.livemeet.LiveMeetActivity;
import com.belrazo.binder.livemeet.LiveShareFragment;
import com.belrazo.binder.livemeet.MeetManager;
import com.belrazo.binder.pageview.PageViewLauncher;
import com.belrazo.binder.pageview.PageViewTouchHandler;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.sdk.ChatClient;

/**
 * The program's Application: sets the SDK going, as ChatClient's javadoc shows, then hands the
 * program's own server and version settings to ApplicationDelegate and initializes it, as the
 * SDK's link does with its own, so that the screens can show before anyone signs in. Its base,
 * the older client's ActivityHost, sets that client's session and models going first; the older
 * screens' page, chat and meet-share fragment classes are set, and their meet manager set going,
 * as the chat SDK's entry does.
 */
public class MXApplication extends ActivityHost {
    @Override
    public void onCreate() {
        super.onCreate();
        PageViewLauncher.setFragmentClass(PageViewTouchHandler.class);
        MXConversationActivity.setFragmentClass(ChatFragment.class);
        LiveMeetActivity.setSharingFragmentClass(LiveShareFragment.class);
        try {
            MeetManager.init(this);
        } catch (Exception e) {
            // only a missing Application is refused
        }
        ChatClient.initialize(this);

        ApplicationDelegate.getInstance().setBizServerFactory(new DefaultBizServerFactory());
        ApplicationDelegate.getInstance().setVersionFactory(new DefaultVersionFactory());
        // In a remote-service process the delegate is not initialized.
        if (!AndroidUtils.isRemoteService(this)) {
            ApplicationDelegate.getInstance().initialize();
        }
    }

    @Override
    public void onSDKInitDone() {
    }

    @Override
    public void onUserStateChanged(UserState userState) {
    }

    @Override
    public void onAppStateChanged(boolean isAppInBackground) {
    }
}
