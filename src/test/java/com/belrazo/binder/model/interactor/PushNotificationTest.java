package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.app.IntegrationActivity;
import com.belrazo.binder.ui.conversation.BinderActivity;
import com.belrazo.binder.ui.notification.MXNotificationHelper;
import com.belrazo.binder.ui.vo.UserBinderVO;

import java.util.List;

import org.junit.Test;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Job 16: a push of a new message is shown as a notification, and opening it opens the binder's chat. */
public class PushNotificationTest extends SignedInTest {

    @Test
    public void pushOfAMessageIsNotifiedAndOpensTheChat() {
        // the program's SDK start, whose user-state listener keeps who is signed in for the pushes
        ApplicationDelegate.getInstance().initInternalSDK();
        signUp("Ivy");
        String binderId = newBinder("Launch").getBinder().getObjectId();
        // the push as the remote notification service hands it on (RemoteServiceDelegate.onNotification)
        Intent push = new Intent("com.belrazo.push.intent.RECEIVE");
        push.putExtra("belrazo", "");
        push.putExtra("action_loc_key", "BCA");
        push.putExtra("board_id", binderId);
        push.putExtra("board_name", "Launch");
        push.putExtra("user_id", sdk.getUserId());
        push.putExtra("body", "Ron: the build is green");
        push.putExtra("board_feed_unread_count", "1");
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(MXNotificationHelper.preProcessMXNotification(push));

        MXNotificationHelper.handleIncomingMessage(app, push, true);
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Launch", shadowOf(shown.get(0)).getContentTitle().toString());
        assertEquals("Ron: the build is green", shadowOf(shown.get(0)).getContentText().toString());

        Intent tapped = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        IntegrationActivity opened = Robolectric.buildActivity(IntegrationActivity.class, tapped).setup().get();
        idle();
        Intent chat = shadowOf(opened).getNextStartedActivity();
        assertEquals(BinderActivity.class.getName(), chat.getComponent().getClassName());
        UserBinderVO binder = Parcels.unwrap(chat.getParcelableExtra(UserBinderVO.KEY));
        assertEquals(binderId, binder.toUserBinder().getBinderId());
    }
}
