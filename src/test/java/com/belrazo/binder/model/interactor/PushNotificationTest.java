package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.app.DirectReplyActivity;
import com.belrazo.binder.ui.app.IntegrationActivity;
import com.belrazo.binder.ui.conversation.BinderActivity;
import com.belrazo.binder.ui.notification.MXNotificationHelper;
import com.belrazo.binder.ui.notification.MXPushBaseIntentService;
import com.belrazo.binder.ui.notification.MXRemoteNotificationService;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.sdk.common.impl.NotificationManagerImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.Test;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * A push of a new message, broadcast by the remote notification service, reaches the push
 * intent service that the host named, which shows it as a notification; opening it opens the
 * binder's chat, and its reply action posts the reply in the binder.
 */
public class PushNotificationTest extends SignedInTest {

    /** The host's push intent service, as a host app declares it. */
    public static class PushService extends MXPushBaseIntentService {
        public PushService() {
            super("push");
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            super.onHandleIntent(intent);
        }
    }

    @Test
    public void pushOfAMessageIsNotifiedOpensTheChatAndIsRepliedTo() {
        // the program's SDK start, whose user-state listener keeps who is signed in for the pushes
        ApplicationDelegate.getInstance().initInternalSDK();
        signUp("Ivy");
        BinderInteractorImpl launch = newBinder("Launch");
        String binderId = launch.getBinder().getObjectId();
        Application app = RuntimeEnvironment.getApplication();

        // the host turns the built-in push on, naming its push intent service; the remote service
        // runs in its own process (android:process=":remote"), which the host here doesn't keep
        // apart, so only its start command runs
        new NotificationManagerImpl().useBuiltInPushNotification(PushService.class.getName());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(MXRemoteNotificationService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(MXRemoteNotificationService.class, start).get().onStartCommand(start, 0, 1);

        // the push as the remote service broadcasts it (RemoteServiceDelegate.onNotification)
        Intent push = new Intent("com.belrazo.push.intent.RECEIVE").setPackage(app.getPackageName());
        push.putExtra("belrazo", "");
        push.putExtra("action_loc_key", "BCA");
        push.putExtra("board_id", binderId);
        push.putExtra("board_name", "Launch");
        push.putExtra("user_id", sdk.getUserId());
        push.putExtra("body", "Ron: the build is green");
        push.putExtra("board_feed_unread_count", "1");
        assertTrue(MXNotificationHelper.preProcessMXNotification(push));
        app.sendBroadcast(push);
        idle();
        Intent handedOn = shadowOf(app).getNextStartedService();
        assertNotNull("the receiver hands the push on to the push intent service", handedOn);
        assertEquals(PushService.class.getName(), handedOn.getComponent().getClassName());
        Robolectric.buildService(PushService.class, handedOn).create().get().onHandleIntent(handedOn);

        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("Launch", shadowOf(notification).getContentTitle().toString());
        assertEquals("Ron: the build is green", shadowOf(notification).getContentText().toString());

        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        IntegrationActivity opened = Robolectric.buildActivity(IntegrationActivity.class, tapped).setup().get();
        idle();
        Intent chat = shadowOf(opened).getNextStartedActivity();
        assertEquals(BinderActivity.class.getName(), chat.getComponent().getClassName());
        UserBinderVO binder = Parcels.unwrap(chat.getParcelableExtra(UserBinderVO.KEY));
        assertEquals(binderId, binder.toUserBinder().getBinderId());

        // the reply action: its text typed in the notification is posted in the binder
        NotificationCompat.Action action = NotificationCompat.getAction(notification, 0);
        RemoteInput[] inputs = action.getRemoteInputs();
        assertEquals(MXNotificationHelper.KEY_TEXT_REPLY, inputs[0].getResultKey());
        Intent reply = shadowOf(action.getActionIntent()).getSavedIntent();
        Bundle typed = new Bundle();
        typed.putCharSequence(inputs[0].getResultKey(), "On my way");
        RemoteInput.addResultsToIntent(inputs, reply, typed);
        Robolectric.buildActivity(DirectReplyActivity.class, reply).setup();
        idle();
        BinderFeedsInteractorImpl feeds = new BinderFeedsInteractorImpl();
        feeds.init(launch.getBinder(), null);
        Outcome<Collection<BinderFeed>> all = new Outcome<>();
        feeds.subscribeAllFeeds(all);
        List<String> texts = new ArrayList<>();
        for (BinderFeed feed : done(all)) {
            texts.add(feed.getBinderComment() == null ? null : feed.getBinderComment().getText());
        }
        assertTrue(texts.toString(), texts.contains("On my way"));

        // a push that names a message by its sequence opens the chat at that message
        BinderFeed named = launch.getBinder().getLastFeed();
        Outcome<EntityBase> found = new Outcome<>();
        launch.fetchEntityBySequence("feed", named.getSequence(), found);
        assertEquals(named.getId(), done(found).getId());
    }
}
