package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.util.BinderFeedUtil;
import com.belrazo.binder.ui.webclip.WebClipPresenterImpl;
import com.belrazo.binder.ui.widget.NameAndTimeTextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** A message that mentions a member; the member finds it, reads it, and the sender sees it read. */
public class ChatTest extends SignedInTest {

    @Test
    public void mentionedMemberFindsTheMessageAndItsReadReceiptReachesTheSender() {
        String bobEmail = signUp("Bob");
        String bobId = sdk.getUserId();
        signOut();
        String annEmail = signUp("Ann");
        BinderInteractorImpl launch = newBinder("Launch");
        invite(launch, bobId, 200);
        BinderFeedsInteractorImpl feeds = new BinderFeedsInteractorImpl();
        feeds.init(launch.getBinder(), null);
        Outcome<BinderFeed> sent = new Outcome<>();
        feeds.sendTextMessage("Bob, please review", null, Collections.singletonList(bobId), null, sent);
        BinderFeed message = done(sent);
        signOut();

        signIn(bobEmail);
        UserBinder launchOfBob = firstBinder();
        assertTrue(launchOfBob.getUnreadFeedCount() > 0);
        assertEquals("Ann Lee said: Bob, please review", BinderFeedUtil.getLastFeedContent(launchOfBob));
        BinderMentionsInteractorImpl mentionsOfBob = new BinderMentionsInteractorImpl();
        mentionsOfBob.init(launch.getBinder(), null);
        Outcome<List<BinderFeed>> mentioned = new Outcome<>();
        mentionsOfBob.retrieveMentionFeeds(mentioned);
        List<BinderFeed> mentions = done(mentioned);
        assertEquals(1, mentions.size());
        assertEquals(message.getId(), mentions.get(0).getId());
        Outcome<Void> read = new Outcome<>();
        new UserBindersInteractorImpl().markBinderAsRead(launchOfBob, read);
        done(read);
        assertEquals(0, launchOfBob.getUnreadFeedCount());
        signOut();

        signIn(annEmail);
        Outcome<List<BinderInteractor.ReadStatus>> readBy = new Outcome<>();
        open(firstBinder()).fetchFeedStatus(message, readBy);
        List<BinderInteractor.ReadStatus> receipts = done(readBy);
        assertEquals(1, receipts.size());
        assertEquals(bobId, receipts.get(0).member.getUserId());
    }

    /** The binder's screen opens on its chat; a message typed in its input is sent and shown in the list. */
    @Test
    public void binderScreenOpensOnItsChatAndSendsWhatIsTyped() {
        ApplicationDelegate.getInstance().initInternalSDK();
        signUp("Cai");
        newBinder("Plans");
        Activity screen = binderScreen(firstBinder());
        ((TextView) screen.findViewById(R.id.et_input)).setText("Hello there");
        screen.findViewById(R.id.btn_send).performClick();
        idle();
        assertTrue(shows(screen.findViewById(R.id.lv_chat_content_list), "Hello there"));

        // a list left open and a coloured word: the message shows, the word in its colour
        ((TextView) screen.findViewById(R.id.et_input)).setText("To buy: [list][color=\"red\"]eggs[/color]");
        screen.findViewById(R.id.btn_send).performClick();
        idle();
        TextView shown = (TextView) ContactsTeamsTest.withText(screen.findViewById(R.id.lv_chat_content_list), "To buy: eggs");
        assertNotNull(shown);
        ForegroundColorSpan[] colour = ((Spanned) shown.getText()).getSpans(0, shown.length(), ForegroundColorSpan.class);
        assertEquals(1, colour.length);
        assertEquals(Color.RED, colour[0].getForegroundColor());
    }

    /** Binder → + → Web → an address → Bookmark, twice: the chat shows two bookmark rows, each with its address. */
    @Test
    public void webClipsShowAsBookmarkRowsInTheChat() {
        ApplicationDelegate.getInstance().initInternalSDK();
        signUp("Wes");
        newBinder("Links");
        UserBinder links = firstBinder();
        WebClipPresenterImpl clips = new WebClipPresenterImpl();
        clips.initialize(links);
        clips.createUrlFile("http://example.com/docs", null, "Web Page");
        clips.createUrlFile("https://www.example.org/news", null, "Web Page");
        idle();
        View chat = binderScreen(links).findViewById(R.id.lv_chat_content_list);
        assertTrue(shows(chat, "http://example.com/docs"));
        assertTrue(shows(chat, "https://www.example.org/news"));
    }

    /** A voice message of 1:15 shows 1:15 in the chat, also where the clock is half an hour off UTC. */
    @Test
    public void voiceMessageShowsItsLengthInTheChat() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            ApplicationDelegate.getInstance().initInternalSDK();
            signUp("Vic");
            BinderFeedsInteractorImpl feeds = new BinderFeedsInteractorImpl();
            feeds.init(newBinder("Talk").getBinder(), null);
            File clip = File.createTempFile("clip", ".m4a");
            Files.write(clip.toPath(), new byte[] {1, 2, 3});
            Outcome<Void> sent = new Outcome<>();
            feeds.sendVoiceMessage(feeds.createVoiceMessageFeed(null), clip.getAbsolutePath(), 75_000L, null, sent);
            done(sent);
            assertTrue(shows(binderScreen(firstBinder()).findViewById(R.id.lv_chat_content_list), "1:15"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** A bookmarked message's row reused for a name that reaches below the line: the name line grows to hold it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void reusedRowsNameLineGrowsForANameBelowTheLine() {
        NameAndTimeTextView nameLine = (NameAndTimeTextView) LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.partial_text_message_details, null).findViewById(R.id.tv_name_and_time);
        int width = View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY);
        int height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        nameLine.setValues("Ann Lee", "9:00 AM");
        nameLine.measure(width, height);
        nameLine.layout(0, 0, nameLine.getMeasuredWidth(), nameLine.getMeasuredHeight());
        int plainName = nameLine.getMeasuredHeight();
        nameLine.setValues("Jay Pry", "9:00 AM");
        nameLine.measure(width, height);
        assertTrue(nameLine.getMeasuredHeight() > plainName);
    }

    static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
