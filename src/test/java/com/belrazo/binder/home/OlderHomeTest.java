package com.belrazo.binder.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.belrazo.binder.board.OpenBoardTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.actionsheet.widget.ActionSheetFragment;
import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.BinderSession;
import com.belrazo.binder.R;
import com.belrazo.binder.SDKConstant;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.activity.RootStackActivity;
import com.belrazo.binder.ae.storage.CloudEntry;
import com.belrazo.binder.ae.storage.CloudFileFragment;
import com.belrazo.binder.ae.storage.CloudStorage;
import com.belrazo.binder.ae.storage.CloudStorageManager;
import com.belrazo.binder.ae.storage.ProgressListener;
import com.belrazo.binder.adapter.RowItem;
import com.belrazo.binder.adapter.RowItemAdapter;
import com.belrazo.binder.adapter.RowViews;
import com.belrazo.binder.binderlist.BinderListAdapter;
import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.BoardListenerAdapter;
import com.belrazo.binder.board.BoardNode;
import com.belrazo.binder.board.FeedItem;
import com.belrazo.binder.board.LoginController;
import com.belrazo.binder.board.UserProfile;
import com.belrazo.binder.board.UserProfileListener;
import com.belrazo.binder.browser.BoardActionManager;
import com.belrazo.binder.browser.FileBrowserState;
import com.belrazo.binder.browser.FileListAdapter;
import com.belrazo.binder.browser.SelectFilesFragment;
import com.belrazo.binder.browser.SelectFolderFragment;
import com.belrazo.binder.contacts.SharedBinderAdapter;
import com.belrazo.binder.conversation.ConversationMembersFragment;
import com.belrazo.binder.conversation.MXConversationActivity;
import com.belrazo.binder.conversation.MeetOptionFragment;
import com.belrazo.binder.landingpage.SplashActivity;
import com.belrazo.binder.livemeet.LiveMeetActivity;
import com.belrazo.binder.livemeet.MXMeetIndicatorFloatView;
import com.belrazo.binder.livemeet.MeetManager;
import com.belrazo.binder.member.MXInviteActivity;
import com.belrazo.binder.page.BasePageView;
import com.belrazo.binder.page.SvgCanvasView;
import com.belrazo.binder.pageview.PageViewActivity;
import com.belrazo.binder.service.BinderSdkManager;
import com.belrazo.binder.service.MXRemoteNotificationService;
import com.belrazo.binder.sliding.BaseSlidingFragment;
import com.belrazo.binder.task.DatePickerFragment;
import com.belrazo.binder.task.TodoActivityAdapter;
import com.belrazo.binder.task.TodoListFragment;
import com.belrazo.binder.todo.TaskActivityAdapter;
import com.belrazo.binder.todo.TodoActivity;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.widget.ProgressHud;
import com.belrazo.board.BoardProto.AccountInfo;
import com.belrazo.board.BoardProto.Activity2;
import com.belrazo.board.BoardProto.Annotation2;
import com.belrazo.board.BoardProto.Blob;
import com.belrazo.board.BoardProto.Board;
import com.belrazo.board.BoardProto.BoardEntry;
import com.belrazo.board.BoardProto.BoardFeed;
import com.belrazo.board.BoardProto.BoardInfo;
import com.belrazo.board.BoardProto.BoardInfo5;
import com.belrazo.board.BoardProto.BoardInfo7;
import com.belrazo.board.BoardProto.BoardAccess;
import com.belrazo.board.BoardProto.BoardEvent;
import com.belrazo.board.BoardProto.BoardMember2;
import com.belrazo.board.BoardProto.BoardMemberInfo2;
import com.belrazo.board.BoardProto.BoardMemberStatus;
import com.belrazo.board.BoardProto.BoardUser;
import com.belrazo.board.BoardProto.ConnectResponse;
import com.belrazo.board.BoardProto.Extra;
import com.belrazo.board.BoardProto.Image;
import com.belrazo.board.BoardProto.Invite;
import com.belrazo.board.BoardProto.Page;
import com.belrazo.board.BoardProto.SessionState;
import com.belrazo.sdk.MXChatManager;
import com.belrazo.sdk.MXRemoteNotificationActivity;
import com.belrazo.standin.board.BoardServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * From the older client's start: with a signed-in user its splash goes on to its home, whose
 * binder list shows the binders of the user's account on the board server; tapping one opens it in
 * the conversation screen (with its page listed), whose chat shows the binder's message, and a
 * message sent there shows in it too; its to-do tab lists the binder's to-dos, adds one and ticks one done (stored done on
 * the server, and done in the binder as the server's push is merged); the home's To Do tab opens the
 * binder's to-dos, where a to-do's due date picked and saved is stored on the server; its more button's settings
 * choice opens the binder's members screen, which lists each member once; its pages tab opens the binder's page
 * in the page view, where a stroke drawn with the pen is stored on the page on the server, and whose
 * Close closes it; its meet
 * button's options start a live meet, which opens the live meet screen: it shows Share, its
 * participants list the user as host, Share's Whiteboard shares a page of the meet's board, where the
 * presenter's Annotate and pen draw a stroke stored on that board, inside the whiteboard's page, and
 * Done brings back End, with the stroke shown on the page; its minimize button shrinks it to its
 * floating window; once another is host its participants offer the user, its owner, to reclaim the
 * host role; a tap on the floating window brings it back, and End ends it, on the board server too.
 * The owner of a binder
 * invites someone by email from its members screen, who the server then holds as invited. The older
 * SDK's push, as its host turns it on, posts a message's notification whose tap opens its conversation.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the push's tap first: the live meet started later stays in progress
public class OlderHomeTest {

    @Test
    public void aSignedInUsersSplashOpensHomeWhoseBinderListOpensTheirBinder() throws Exception {
        // as each of the program's own screens does on its creation, before an older one shows
        com.belrazo.binder.ui.app.ApplicationDelegate.getInstance().initInternalSDK();
        try (BoardServer server = new BoardServer()) {
            server.registerUser("ann@example.com", "s3cret", "Ann Lee");
            server.addMembership("ann@example.com", BoardMember2.newBuilder().setSequence(1).setConfirmed(true)
                    .setStatus(BoardMemberStatus.BOARD_MEMBER)
                    .setProfile(BoardInfo7.newBuilder().setName("board-7").setTitle("Launch plan").setTemplate(true)
                            .setUpdatedTime(1).setImagesCount(1).addImage(Activity2.newBuilder().setUpdateTime(1))).build());

            signIn(server);
            assertTrue(ApplicationDelegate.isSignedIn());

            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
            Intent next = shadowOf(splash).getNextStartedActivity();
            assertNotNull("the splash goes on after 2 s", next);
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

            MainActivity home = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse("home stays", home.isFinishing());
            assertNull("no empty bottom bar of the newer home", home.findViewById(R.id.bottom_bar));

            Fragment binders = home.getSupportFragmentManager().findFragmentByTag("Timeline");
            Fragment timeline = binders.getChildFragmentManager().findFragmentById(R.id.left_fragment);
            ListView list = (ListView) timeline.getView().findViewById(android.R.id.list);
            assertEquals(1, list.getAdapter().getCount());
            assertEquals("Launch plan", ((BoardItem3) list.getAdapter().getItem(0)).getBoardName());
            View row = list.getAdapter().getView(0, null, list);
            assertEquals("Launch plan", ((TextView) row.findViewById(R.id.text2)).getText().toString());

            list.performItemClick(row, 0, 0);
            Intent open = shadowOf(home).getNextStartedActivity();
            assertNotNull("tapping the binder opens it", open);
            assertEquals(MXConversationActivity.class.getName(), open.getComponent().getClassName());
            assertEquals("board-7", open.getStringExtra("boardID"));

            // the binder's chat as the board server keeps it: one message of Ann's (a chat message's
            // text is its comment's title, as createComment writes it)
            server.putBoard(BoardInfo7.newBuilder().setName("board-7").setTitle("Launch plan")
                    .addMember(BoardMemberInfo2.newBuilder().setUser(BoardInfo5.newBuilder().setTitle("user-1")))
                    .addMember(BoardMemberInfo2.newBuilder().setUser(BoardInfo5.newBuilder().setTitle("user-2")
                            .setOwnerId("Bob Ray").setAvatarUrl("bob@example.com")))
                    .addFeeds(BoardFeed.newBuilder().setType(BoardFeed.Type.FEED_BOARD_COMMENT).setSequence(1)
                            .setActor(BoardUser.newBuilder().setId("user-1").setDisplayName("Ann Lee"))
                            .setBoard(Board.newBuilder().addComments(Annotation2.newBuilder().setSequence(1)
                                    .setTitle("Kick-off at ten"))))
                    .addTodos(BoardEntry.newBuilder().setStartTime(1).setTitle("Book the room"))
                    .addTags(Page.newBuilder().setName("Agenda").setSequence(1).setTimeout(1))
                    .build());

            // the conversation screen opens on its chat, which shows the binder's message
            MXConversationActivity conversation = Robolectric.buildActivity(MXConversationActivity.class, open).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse("the conversation stays", conversation.isFinishing());
            Fragment opened = conversation.getSupportFragmentManager().findFragmentById(R.id.layout_content_container);
            Fragment chat = opened.getChildFragmentManager().findFragmentById(R.id.chat_container);
            ListView messages = (ListView) chat.getView().findViewById(R.id.lv_chat_content_list);
            await(() -> messages.getCount() > messages.getFooterViewsCount());
            View message = messages.getAdapter().getView(0, null, messages);
            assertEquals("Kick-off at ten", ((TextView) message.findViewById(R.id.tv_talk_content)).getText().toString());

            // Ann types a message and sends it: the board server keeps it, and the chat list shows it
            ((TextView) chat.getView().findViewById(R.id.et_input)).setText("See you there");
            chat.getView().findViewById(R.id.btn_send).performClick();
            await(() -> messages.getCount() - messages.getFooterViewsCount() == 2);
            View sent = messages.getAdapter().getView(1, null, messages);
            assertEquals("See you there", ((TextView) sent.findViewById(R.id.tv_talk_content)).getText().toString());

            // the conversation's to-do tab lists the board's to-do
            ((RadioGroup) opened.getView().findViewById(R.id.radio_group)).check(R.id.btn_todo);
            shadowOf(Looper.getMainLooper()).idle();
            Fragment todos = opened.getChildFragmentManager().findFragmentById(R.id.todo_list_container);
            ListView tasks = (ListView) todos.getView().findViewById(android.R.id.list);
            await(() -> tasks.getAdapter() != null && tasks.getAdapter().getCount() == 1);
            assertEquals("Book the room", ((BoardItem) tasks.getAdapter().getItem(0)).getId());

            // Ann types a to-do and adds it: the board server keeps it, and the to-do list shows it
            ((TextView) todos.getView().findViewById(R.id.et_input)).setText("Send the agenda");
            todos.getView().findViewById(R.id.btn_send).performClick();
            await(() -> tasks.getAdapter().getCount() == 2);
            assertEquals("Send the agenda", ((BoardItem) tasks.getAdapter().getItem(1)).getId());

            // Ann ticks "Book the room" done: the board server stores it done, and the binder's to-dos,
            // merged with the change the server pushes, hold it done
            View booked = tasks.getAdapter().getView(0, null, tasks);
            ((CheckBox) booked.findViewById(R.id.task_checkbox)).performClick();
            await(() -> server.getBoard("board-7").getTodos(0).getArchived());
            TodoListFragment.TodoListListener binderTodos = (TodoListFragment.TodoListListener) opened;
            await(() -> ids(binderTodos.getSortedTasks()).equals(Collections.singletonList("Book the room")));
            assertEquals(Collections.singletonList("Send the agenda"), ids(binderTodos.getPendingTasks()));

            // the home's To Do tab lists the binder, whose to-dos open on a screen of their own; there
            // a to-do's due date, picked on the Date page of its dialog and saved, is stored on the server
            ((BaseSlidingFragment.SelectionListener) home).onItemSelected(2);
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800)); // it lists them 800 ms on
            ListView byBinder = (ListView) home.getSupportFragmentManager().findFragmentByTag("Todo")
                    .getChildFragmentManager().getFragments().get(0).getView().findViewById(android.R.id.list);
            byBinder.performItemClick(byBinder.getAdapter().getView(1, null, byBinder), 1, 1); // under Assigned to me
            FragmentActivity todoScreen = Robolectric.buildActivity(TodoActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
            ListView binderTasks = (ListView) todoScreen.findViewById(R.id.todo_list_container).findViewById(android.R.id.list);
            await(() -> binderTasks.getAdapter() != null && binderTasks.getAdapter().getItem(0) != null);
            assertEquals("Send the agenda", ((BoardItem) binderTasks.getAdapter().getItem(0)).getId()); // the pending one
            binderTasks.performItemClick(binderTasks.getAdapter().getView(0, null, binderTasks), 0, 0);
            shadowOf(Looper.getMainLooper()).idle();
            todoScreen.findViewById(R.id.tv_task_due_date).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dueDate = ShadowDialog.getLatestDialog();
            assertNotNull("Date and Time tabs", dueDate.findViewById(R.id.indicator));
            ((DatePicker) dueDate.findViewById(R.id.date_picker)).updateDate(2031, Calendar.MARCH, 9);
            ((android.support.v7.app.AlertDialog) dueDate).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            await(() -> server.getBoard("board-7").getTodos(1).getPageCount() != 0);
            Calendar due = Calendar.getInstance();
            due.setTimeInMillis(server.getBoard("board-7").getTodos(1).getPageCount());
            assertEquals(Arrays.asList(2031, Calendar.MARCH, 9), Arrays.asList(due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DATE)));

            // the loaded binder of a member (no invitation pending) shows its meet and more buttons;
            // more's menu holds Invite and Settings, whose choice opens the members screen, which
            // lists the board's members as the server holds them: Ann (the signed-in user) and Bob
            assertEquals(View.VISIBLE, conversation.findViewById(R.id.btn_meet).getVisibility());
            assertEquals(View.VISIBLE, conversation.findViewById(R.id.btn_binder_more).getVisibility());
            conversation.findViewById(R.id.btn_binder_more).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            assertEquals(2, menu.getCount());
            menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, 1);
            Intent membersIntent = shadowOf(conversation).getNextStartedActivity();
            assertNotNull("the settings choice opens the members screen", membersIntent);
            assertEquals(MXStackActivity.class.getName(), membersIntent.getComponent().getClassName());
            assertEquals(ConversationMembersFragment.class.getName(), membersIntent.getStringExtra("primary_fragment_clazz"));
            FragmentActivity stack = Robolectric.buildActivity(MXStackActivity.class, membersIntent).setup().get();
            Fragment membersScreen = stack.getSupportFragmentManager().getFragments().get(0);
            ViewGroup chips = (ViewGroup) membersScreen.getView().findViewById(R.id.member_group);
            await(() -> chips.getChildCount() >= 2);
            List<String> names = new ArrayList<>();
            for (int i = 0; i < chips.getChildCount(); i++) {
                names.add(((TextView) chips.getChildAt(i).findViewById(R.id.tv_member_name)).getText().toString());
            }
            // each member once, though the screen subscribed to the board again
            Collections.sort(names);
            assertEquals(Arrays.asList("Ann Lee", "Bob Ray"), names);

            // the pages tab lists the binder's page; tapping it opens the page view, whose annotate
            // button shows the tools: with the pen, a stroke on the page draws on it, which
            // the server stores as the page's element
            ((RadioGroup) opened.getView().findViewById(R.id.radio_group)).check(R.id.btn_pages);
            Fragment pages = opened.getChildFragmentManager().findFragmentById(R.id.pages_container);
            AdapterView<?> grid = (AdapterView<?>) pages.getView().findViewById(R.id.gridview);
            grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
            Intent pageIntent = shadowOf(conversation).getNextStartedActivity();
            assertEquals(PageViewActivity.class.getName(), pageIntent.getComponent().getClassName());
            PageViewActivity pageView = Robolectric.buildActivity(PageViewActivity.class, pageIntent).setup().get();
            await(() -> page(pageView.findViewById(R.id.pager)) != null);
            assertEquals("Agenda", ((TextView) pageView.findViewById(R.id.txt_page_title)).getText().toString());
            pageView.findViewById(R.id.page_annotation).performClick();
            pageView.findViewById(R.id.annotation_draw).performClick();
            draw(page(pageView.findViewById(R.id.pager)));
            await(() -> server.getBoard("board-7").getTags(0).getItemCount() == 1);
            assertTrue(server.getBoard("board-7").getTags(0).getItem(0).getName().startsWith("<path"));
            pageView.findViewById(R.id.page_detail_close).performClick();
            assertTrue("Close closes the page view", pageView.isFinishing());

            // the binder's meet button opens the meet options, whose start button starts a live meet
            // on the board server and, once it has started, opens the live meet screen
            conversation.findViewById(R.id.btn_meet).performClick();
            Intent meetOptions = shadowOf(conversation).getNextStartedActivity();
            assertEquals(MeetOptionFragment.class.getName(), meetOptions.getStringExtra("primary_fragment_clazz"));
            FragmentActivity options = Robolectric.buildActivity(MXStackActivity.class, meetOptions).setup().get();
            options.findViewById(R.id.btn_start_meet).performClick();
            await(() -> shadowOf(options).peekNextStartedActivity() != null);
            Intent live = shadowOf(options).getNextStartedActivity();
            assertEquals(LiveMeetActivity.class.getName(), live.getComponent().getClassName());

            // the live meet that Ann started shows Share, and its participants list her as host
            LiveMeetActivity liveMeet = Robolectric.buildActivity(LiveMeetActivity.class, live).setup().get();
            assertEquals(View.VISIBLE, liveMeet.findViewById(R.id.btn_sharing).getVisibility());
            liveMeet.findViewById(R.id.btn_plist).performClick();
            FragmentActivity participants = Robolectric.buildActivity(MXStackActivity.class, shadowOf(liveMeet).getNextStartedActivity()).setup().get();
            ListView people = (ListView) participants.findViewById(android.R.id.list);
            View host = people.getAdapter().getView(0, null, people);
            assertEquals(Arrays.asList(1, "Ann Lee", "(Host, Me)"), Arrays.asList(people.getCount(),
                    ((TextView) host.findViewById(R.id.tv_title)).getText().toString(), ((TextView) host.findViewById(R.id.tv_subtitle)).getText().toString()));

            // Share -> Share Pages -> Whiteboard: a whiteboard page on the meet's board, shared in the meet
            liveMeet.findViewById(R.id.btn_sharing).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ListView shareOptions = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            shareOptions.performItemClick(shareOptions.getAdapter().getView(0, null, shareOptions), 0, 0);
            shadowOf(Looper.getMainLooper()).idle();
            AdapterView<?> apps = (AdapterView<?>) ((ViewGroup) liveMeet.getSupportFragmentManager().findFragmentByTag("add_page_dialog")
                    .getView().findViewById(R.id.vp_mainview)).getChildAt(0);
            apps.performItemClick(apps.getChildAt(1), 1, apps.getItemIdAtPosition(1)); // Whiteboard, after Note
            await(() -> MeetManager.getMeetSession().isPageSharing());
            String meetBoard = MeetManager.getMeetSession().getMeetId();
            assertEquals("Whiteboard", server.getBoard(meetBoard).getTags(0).getName());

            // the presenter's panel shows Annotate and the laser pointer, not the colours, Done or the
            // thumbnails; with Annotate's pen a stroke on the shared page reaches the meet's board on
            // the server, and Done brings back the meet's header, with End, over the page still shared
            assertEquals(Arrays.asList(true, true, false, false, false), Arrays.asList(liveMeet.findViewById(R.id.page_annotation).isShown(),
                    liveMeet.findViewById(R.id.page_detail_laser_point).isShown(), liveMeet.findViewById(R.id.color_button_group).isShown(),
                    liveMeet.findViewById(R.id.page_annotation_done).isShown(), liveMeet.findViewById(R.id.page_detail_thumbnails).isShown()));
            liveMeet.findViewById(R.id.page_annotation).performClick();
            liveMeet.findViewById(R.id.annotation_draw).performClick();
            draw(page(liveMeet.findViewById(R.id.pager)));
            await(() -> server.getBoard(meetBoard).getTags(0).getItemCount() == 1);
            liveMeet.findViewById(R.id.page_annotation_done).performClick();
            assertTrue(liveMeet.findViewById(R.id.btn_exit).isShown() && MeetManager.getMeetSession().isPageSharing());
            // the stroke starts inside the whiteboard page's bounds (the size its caller gave it) and,
            // after Done, shows among the page's drawn elements, on a page whose top shows below the panel
            Page whiteboard = server.getBoard(meetBoard).getTags(0);
            String[] start = whiteboard.getItem(0).getName().replaceAll(".* d=\"M(-?\\d+),(-?\\d+) .*", "$1 $2").split(" ");
            assertTrue(Integer.parseInt(start[0]) >= 0 && Integer.parseInt(start[0]) <= whiteboard.getOffset()
                    && Integer.parseInt(start[1]) >= 0 && Integer.parseInt(start[1]) <= whiteboard.getDuration());
            shadowOf(Looper.getMainLooper()).idle();
            SvgCanvasView drawn = find(liveMeet.findViewById(R.id.pager), SvgCanvasView.class);
            assertEquals(1, drawn.getAllSvgElements().stream().filter(element -> !element.deleted()).count());
            int[] pageTop = new int[2], rows = new int[2];
            liveMeet.findViewById(R.id.pager).getLocationInWindow(pageTop);
            liveMeet.findViewById(R.id.page_detail_main_toolbar).getLocationInWindow(rows);
            assertTrue("the page's top shows below the panel's rows", pageTop[1] >= rows[1] + liveMeet.findViewById(R.id.page_detail_main_toolbar).getHeight());

            // the live meet's minimize button shrinks it to its floating window (the older client's),
            // which shows the meet's name
            liveMeet.findViewById(R.id.btn_switch_to_floating).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ShadowWindowManagerImpl windows = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
            View floating = windows.getViews().stream().filter(MXMeetIndicatorFloatView.class::isInstance).findFirst().get();
            assertTrue(floating.isShown());
            assertFalse(((TextView) floating.findViewById(R.id.tv_meet_topic)).getText().toString().isEmpty());

            // Bob takes over as host and presenter: Ann, who started the meet, stays its owner, and her
            // participants offer her to reclaim the host role
            String key = MeetManager.getMeetSession().getSessionKey();
            server.push(ConnectResponse.newBuilder().setAccount(AccountInfo.newBuilder().setDetails(Blob.newBuilder()
                    .setSessionKey(key).setLocation(key)
                    .addRosters(Image.newBuilder().setTitle("user-1").setPermissions(BoardInfo5.newBuilder().setTitle("user-1")))
                    .addRosters(Image.newBuilder().setTitle("user-2").setLocked(true).setHidden(true)))).build());
            await(() -> !MeetManager.isHost());
            liveMeet.findViewById(R.id.btn_plist).performClick();
            participants = Robolectric.buildActivity(MXStackActivity.class, shadowOf(liveMeet).getNextStartedActivity()).setup().get();
            assertEquals(R.id.btn_reclaim_host, ((ViewSwitcher) participants.findViewById(R.id.view_switcher)).getCurrentView().getId());
            assertTrue(participants.findViewById(R.id.footer).isShown());
            participants.findViewById(R.id.btn_reclaim_host).performClick();
            await(MeetManager::isHost);

            // a tap on the floating window brings the meet back, whose End, confirmed, ends it
            floating.findViewById(R.id.layout_mask).performClick();
            LiveMeetActivity back = Robolectric.buildActivity(LiveMeetActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
            back.findViewById(R.id.btn_exit).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // End (not End and Save)
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(MeetManager.isMeetInProgress());
            assertTrue(back.isFinishing());
            await(() -> server.getSession(meetBoard).getStatus() == SessionState.SESSION_ENDED);
        }
    }

    @Test
    public void theBinderListUpdatesTheRowOfABoardThatChanges() {
        // the board's update comes as a new item of the same board: its row takes it, no second row
        BinderListAdapter adapter = new BinderListAdapter(null);
        for (String title : new String[] {"Launch plan", "Launch plan v2"}) {
            BoardItem3 board = new BoardItem3(null);
            board.setBoard(BoardInfo7.newBuilder().setName("board-7").setTitle(title).build());
            adapter.addOrUpdateBinder(board);
        }
        assertEquals(1, adapter.getCount());
    }

    @Test
    public void aRowOfTheRowListShowsItsTitle() {
        // a row the row list makes (a top row) is bound with its item's title
        com.belrazo.binder.ui.app.ApplicationDelegate.getInstance().initInternalSDK();
        FragmentActivity screen = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RowItemAdapter adapter = new RowItemAdapter(screen);
        adapter.add(new RowItem("Account", "Basic", RowViews.TOP_ROW_TYPE));
        View row = adapter.getView(0, null, new ListView(screen));
        assertEquals("Account", ((TextView) row.findViewById(R.id.tv_row_label)).getText().toString());
    }

    @Test
    public void aProfilesSharedBinderListEmptiedByASearchShowsNoneOfItsOldRows() {
        // a profile's shared binders, expanded, then set to no result: the list no longer counts their rows
        ExpandableListView list = new ExpandableListView(RuntimeEnvironment.getApplication());
        SharedBinderAdapter adapter = new SharedBinderAdapter(false);
        list.setAdapter(adapter);
        BoardItem3 board = new BoardItem3(null);
        board.setBoard(BoardInfo7.newBuilder().setName("board-7").setTitle("Launch plan").build());
        adapter.setItems(Collections.singletonList(board));
        list.expandGroup(0);
        assertEquals(2, list.getCount());
        // its binder's row is drawn in the list
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        assertEquals("Launch plan", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());
        adapter.setItems(null);
        assertEquals(1, list.getCount());
    }

    @Test
    public void theDueDatePickerOfATodoOpensWithItsWeekStart() {
        // the to-do's due date picker opens (in its calendar mode) with the week starting as in the date's calendar
        com.belrazo.binder.ui.app.ApplicationDelegate.getInstance().initInternalSDK();
        FragmentActivity screen = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Calendar date = new GregorianCalendar(2031, Calendar.MARCH, 9);
        date.setFirstDayOfWeek(Calendar.MONDAY);
        new DatePickerFragment(date, null).show(screen.getSupportFragmentManager(), "dueDatePicker");
        shadowOf(Looper.getMainLooper()).idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        assertEquals(Calendar.MONDAY, ((DatePickerDialog) picker).getDatePicker().getFirstDayOfWeek());
    }

    @Test
    public void theFilePickerOfABinderWithNoModelShowsNoProgressThatNeverEnds() {
        // a picker opened with no binder model to load (as the page view's import opens it) has
        // nothing to wait for
        com.belrazo.binder.ui.app.ApplicationDelegate.getInstance().initInternalSDK();
        FileBrowserState.getInstance().reset();
        stack(SelectFilesFragment.class, new Bundle());
        assertFalse(ProgressHud.isShowing());
    }

    @Test
    public void backInACloudFolderGoesUpAFolder() throws Exception {
        // the cloud file browser, opened alone on its stack screen as the page view's import opens
        // it, steps back up out of a folder opened in it instead of closing
        com.belrazo.binder.ui.app.ApplicationDelegate.getInstance().initInternalSDK();
        CloudEntry docs = new CloudEntry();
        docs.name = "Docs";
        docs.path = "/Docs";
        docs.folder = true;
        docs.type = CloudEntry.EntryType.ENTRY_FOLDER;
        CloudStorageManager.getInstance().setProvider(new CloudStorageManager.CloudProvider() {
            @Override public String getTitle() { return "Cloud"; }
            @Override public int getSignOutLabelRes() { return 0; }
            @Override public void signOut(android.app.Activity parentActivity) { }
            @Override public void login(android.support.v4.app.FragmentManager fragmentManager, Context context, String downloads, String requestFrom) { }
            @Override public CloudStorage createStorage(CloudFileFragment fragment) {
                return new CloudStorage() {
                    @Override public void connect() { }
                    @Override public void disconnect() { }
                    @Override public ArrayList<CloudEntry> listFolder(String path, Object userData) {
                        return new ArrayList<>("/".equals(path) ? Collections.singletonList(docs) : Collections.emptyList());
                    }
                    @Override public SyncMode getDownloadMode() { return SyncMode.Synchronous; }
                    @Override public void downloadFile(CloudEntry entry, String localPath, ProgressListener listener, Bundle extras) { }
                    @Override public SyncMode getThumbnailMode() { return SyncMode.Synchronous; }
                    @Override public void downloadThumbnail(CloudEntry entry, String localPath) { }
                };
            }
        });
        FragmentActivity screen = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AppUtils.startStackActivity(screen, RootStackActivity.class, CloudFileFragment.class.getName(), new Bundle());
        FragmentActivity stack = Robolectric.buildActivity(RootStackActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        CloudFileFragment browser = (CloudFileFragment) stack.getSupportFragmentManager().findFragmentById(R.id.layout_stack);
        ListView list = browser.getListView();
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(browser.canGoBack());
        stack.onBackPressed();
        assertFalse(stack.isFinishing());
        assertFalse(browser.canGoBack());
    }

    @Test
    public void anActivityRowOfATodoShowsWhenItHappened() {
        // an attachment added to a to-do (its feed also carries the file's size and its sequence) shows the day it
        // was added, in the to-do's activity list and in its comments screen's list alike
        com.belrazo.binder.ui.app.ApplicationDelegate.getInstance().initInternalSDK();
        FragmentActivity screen = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FeedItem activity = new FeedItem((BinderSession) null);
        activity.setFeedEntry(BoardFeed.newBuilder().setType(BoardFeed.Type.FEED_TODO_ATTACHMENT).setFileSize(2048)
                .setSequence(12).setCreatedTime(new GregorianCalendar(2031, Calendar.MARCH, 9, 12, 0).getTimeInMillis()).build());
        for (BaseAdapter rows : new BaseAdapter[] {new TaskActivityAdapter(Collections.singletonList(activity), screen),
                new TodoActivityAdapter(Collections.singletonList(activity), screen)}) {
            View row = rows.getView(0, null, new ListView(screen));
            assertTrue(((TextView) row.findViewById(R.id.tv_create_date)).getText().toString().contains("2031"));
        }
    }

    @Test
    public void aFolderNameLeftEmptyShowsNoProgressThatNeverEnds() {
        com.belrazo.binder.ui.app.ApplicationDelegate.getInstance().initInternalSDK();
        BoardActionManager.getInstance().reset();
        FragmentActivity picker = stack(SelectFolderFragment.class, new Bundle());
        // Done on the new folder's dialog with its name left empty: nothing is created or waited for
        picker.findViewById(R.id.btn_create_new_folder).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ProgressHud.isShowing());
    }

    @Test
    public void aToDosFilePickerListsTheFoldersOfItsBinder() throws Exception {
        com.belrazo.binder.ui.app.ApplicationDelegate.getInstance().initInternalSDK();
        try (BoardServer server = new BoardServer()) {
            server.registerUser("ann@example.com", "s3cret", "Ann Lee");
            signIn(server);
            server.putBoard(BoardInfo7.newBuilder().setName("board-7").setTitle("Launch plan")
                    .addReactions(Invite.newBuilder().setName(BoardInfo.newBuilder().setName("Specs"))).build());
            // the to-do's binder, open, as the to-do's screen hands it to the picker
            BinderSession session = ApplicationDelegate.getClient();
            BoardBase board = session.createBoardBase();
            BoardItem3 entry = new BoardItem3(session);
            entry.setBoard(BoardInfo7.newBuilder().setName("board-7").build());
            List<String> loads = new ArrayList<>();
            board.openBoard(new BoardListenerAdapter() {
                @Override public void onBoardLoadSuccess(boolean isCache) { loads.add("loaded"); }
            }, entry, false);
            await(() -> !loads.isEmpty());
            FileBrowserState.getInstance().setPageLoader(board);
            Bundle args = new Bundle();
            args.putString("REQUEST_FROM", "TODO");
            RecyclerView files = (RecyclerView) stack(SelectFilesFragment.class, args).findViewById(R.id.recyclerView);
            assertEquals(2, files.getAdapter().getItemCount());
            assertEquals("Specs", ((BoardNode) ((FileListAdapter) files.getAdapter()).getItem(1).getValue()).getLabel());
            FileBrowserState.getInstance().reset();
        }
    }

    @Test
    public void theOwnerOfABinderInvitesSomeoneByEmail() throws Exception {
        com.belrazo.binder.ui.app.ApplicationDelegate.getInstance().initInternalSDK();
        try (BoardServer server = new BoardServer()) {
            server.registerUser("ann@example.com", "s3cret", "Ann Lee");
            server.addMembership("ann@example.com", BoardMember2.newBuilder().setSequence(1).setConfirmed(true)
                    .setStatus(BoardMemberStatus.BOARD_MEMBER)
                    .setProfile(BoardInfo7.newBuilder().setName("board-7").setTitle("Launch plan")
                            .addLabels(BoardMemberInfo2.newBuilder().setUser(BoardInfo5.newBuilder().setId("user-1"))
                                    .setAccess(BoardAccess.BOARD_OWNER))
                            .setImagesCount(1).addImage(Activity2.newBuilder().setUpdateTime(1))).build());
            signIn(server);
            server.putBoard(BoardInfo7.newBuilder().setName("board-7").setTitle("Launch plan")
                    .addMember(BoardMemberInfo2.newBuilder().setUser(BoardInfo5.newBuilder().setTitle("user-1"))).build());

            // the binder's settings choice opens its members screen, whose invite entry opens the
            // invite screen
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
            MainActivity home = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            Fragment timeline = home.getSupportFragmentManager().findFragmentByTag("Timeline").getChildFragmentManager()
                    .findFragmentById(R.id.left_fragment);
            ListView list = (ListView) timeline.getView().findViewById(android.R.id.list);
            await(() -> list.getAdapter().getCount() == 1);
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            MXConversationActivity conversation = Robolectric.buildActivity(MXConversationActivity.class,
                    shadowOf(home).getNextStartedActivity()).setup().get();
            Fragment opened = conversation.getSupportFragmentManager().findFragmentById(R.id.layout_content_container);
            await(() -> {
                ((ActionSheetFragment.ActionSheetListener) opened).onOtherButtonClick(null, 1);
                return shadowOf(conversation).peekNextStartedActivity() != null;
            });
            FragmentActivity stack = Robolectric.buildActivity(MXStackActivity.class, shadowOf(conversation).getNextStartedActivity()).setup().get();
            ViewGroup chips = (ViewGroup) stack.findViewById(R.id.member_group);
            await(() -> chips.getChildCount() > 0);
            View invite = chips.getChildAt(chips.getChildCount() - 1);
            assertEquals("Invite", ((TextView) invite.findViewById(R.id.tv_member_name)).getText().toString());
            invite.performClick();
            Intent inviteIntent = shadowOf(stack).getNextStartedActivity();
            assertEquals(MXInviteActivity.class.getName(), inviteIntent.getComponent().getClassName());

            // Ann types an email in the people list's search field, picks the row it shows and
            // invites: the server holds the invitee as an invited member of the binder
            MXInviteActivity inviteScreen = Robolectric.buildActivity(MXInviteActivity.class, inviteIntent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            TextView search = (TextView) inviteScreen.findViewById(R.id.search_query);
            search.requestFocus();
            search.setText("cy@example.com");
            inviteScreen.findViewById(R.id.checkbox).performClick();
            inviteScreen.findViewById(R.id.btn_right_text).performClick();
            await(() -> server.getBoard("board-7").getMemberCount() == 2);
            BoardMemberInfo2 invited = server.getBoard("board-7").getMember(1);
            assertEquals("cy@example.com", invited.getUser().getAvatarUrl());
            assertEquals(BoardMemberStatus.BOARD_INVITED, invited.getRole());
            assertTrue(inviteScreen.isFinishing());
        }
    }

    /**
     * The older SDK's push as its host turns it on: the remote notification service (declared in its
     * own process) mirrors the signed-in user into a session of its own, which the board server's
     * push of a new message reaches; its notification, tapped, opens the binder's conversation.
     */
    @Test
    public void aPushOfTheOlderSdkIsNotifiedAndOpensTheConversation() throws Exception {
        com.belrazo.binder.ui.app.ApplicationDelegate.getInstance().initInternalSDK();
        try (BoardServer server = new BoardServer()) {
            server.registerUser("ann@example.com", "s3cret", "Ann Lee");
            server.addMembership("ann@example.com", BoardMember2.newBuilder().setSequence(1).setConfirmed(true)
                    .setStatus(BoardMemberStatus.BOARD_MEMBER)
                    .setProfile(BoardInfo7.newBuilder().setName("board-7").setTitle("Launch plan")
                            .setImagesCount(1).addImage(Activity2.newBuilder().setUpdateTime(1))).build());
            signIn(server);
            server.putBoard(BoardInfo7.newBuilder().setName("board-7").setTitle("Launch plan")
                    .addMember(BoardMemberInfo2.newBuilder().setUser(BoardInfo5.newBuilder().setTitle("user-1")))
                    .addFeeds(BoardFeed.newBuilder().setType(BoardFeed.Type.FEED_BOARD_COMMENT).setSequence(1)
                            .setActor(BoardUser.newBuilder().setId("user-1").setDisplayName("Ann Lee"))
                            .setBoard(Board.newBuilder().addComments(Annotation2.newBuilder().setSequence(1)
                                    .setTitle("Kick-off at ten")))).build());

            // the host turns the older SDK's push on: the service starts, finds Ann signed in and
            // signs its own session in with her token
            MXChatManager.getInstance().setRemoteNotificationType(MXChatManager.PushNotificationType.LONG_CONNECTION);
            Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertNotNull("the manifest declares the service", RuntimeEnvironment.getApplication().getPackageManager().resolveService(start, 0));
            Robolectric.buildService(MXRemoteNotificationService.class, start).create().startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

            NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            ConnectResponse push = ConnectResponse.newBuilder().setPermissions(BoardEvent.newBuilder().setExtra(Extra.newBuilder()
                    .setSubtitle("BMA").setLocale("board-7").setBody("Bob Ray").setTitle("Bob Ray: Kick-off at ten"))).build();
            // the server pushes a new message (again until the service's session is there to get it)
            await(() -> {
                try {
                    server.push(push);
                } catch (java.io.IOException e) {
                    throw new AssertionError(e);
                }
                return shadowOf(notifications).getNotification(1) != null;
            });
            // its message notification (1; the service's own, in the foreground, stands beside it)
            Notification shown = shadowOf(notifications).getNotification(1);
            assertEquals("Bob Ray: Kick-off at ten", shadowOf(shown).getContentText().toString());

            Intent tapped = shadowOf(shown.contentIntent).getSavedIntent();
            MXRemoteNotificationActivity opening = Robolectric.buildActivity(MXRemoteNotificationActivity.class, tapped).setup().get();
            Intent open = shadowOf(opening).getNextStartedActivity();
            assertEquals(MXConversationActivity.class.getName(), open.getComponent().getClassName());
            assertEquals("board-7", open.getStringExtra("boardID"));
            MXConversationActivity conversation = Robolectric.buildActivity(MXConversationActivity.class, open).setup().get();
            Fragment chat = conversation.getSupportFragmentManager().findFragmentById(R.id.layout_content_container)
                    .getChildFragmentManager().findFragmentById(R.id.chat_container);
            ListView messages = (ListView) chat.getView().findViewById(R.id.lv_chat_content_list);
            await(() -> messages.getCount() > messages.getFooterViewsCount());
            BinderSdkManager.getInstance().cleanupSdk();
        }
    }

    /** The older client's stack screen showing the fragment, as AppUtils starts it. */
    private static FragmentActivity stack(Class<?> fragment, Bundle args) {
        FragmentActivity screen = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AppUtils.startStackActivity(screen, MXStackActivity.class, fragment.getName(), args);
        FragmentActivity stack = Robolectric.buildActivity(MXStackActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return stack;
    }

    /** A stroke on the page, as a user draws with the pen. */
    private static void draw(View sheet) {
        long stroke = SystemClock.uptimeMillis();
        sheet.dispatchTouchEvent(MotionEvent.obtain(stroke, stroke, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int i = 1; i <= 10; i++) {
            sheet.dispatchTouchEvent(MotionEvent.obtain(stroke, stroke + i * 10, MotionEvent.ACTION_MOVE, 100 + i * 20, 100 + i * 10, 0));
        }
        sheet.dispatchTouchEvent(MotionEvent.obtain(stroke, stroke + 120, MotionEvent.ACTION_UP, 300, 200, 0));
    }

    /** The page's view (the sheet drawn on) in the page view's pager, once the pager shows it. */
    private static View page(View view) {
        return find(view, BasePageView.class);
    }

    /** The first view of the type in the view's tree. */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static List<String> ids(List<BoardItem> todos) {
        List<String> ids = new ArrayList<>();
        for (BoardItem todo : todos) {
            ids.add(todo.getId());
        }
        return ids;
    }

    /**
     * Sets the Application's session going again against this server and signs Ann in on the older
     * client's own sign-in model, as its sign-in screen does.
     */
    private static void signIn(BoardServer server) throws Exception {
        await(ApplicationDelegate::isSdkReady);
        ApplicationDelegate.getInstance().destroy();
        SDKConstant.BOARD_DOMAIN_WSS = server.getUrl();
        SDKConstant.BOARD_DOMAIN_URL = server.getHttpUrl();
        ApplicationDelegate.getInstance().initialize2(RuntimeEnvironment.getApplication(), new HashMap<String, String>(), true);
        await(ApplicationDelegate::isSdkReady);
        BinderSession session = ApplicationDelegate.getClient();
        await(session::isConnected);
        List<String> outcomes = new ArrayList<>();
        LoginController login = (LoginController) session.getUserProfileService();
        login.setListener(new UserProfileListener() {
            @Override public void onPictureUpdated(String pictureSmall, String pictureMedium, long time) { }
            @Override public void onLogoutSucceeded() { }
            @Override public void onLogoutFailed(int status, String errMsg) { }
            @Override public void onResendSucceeded() { outcomes.add("signed in"); }
            @Override public void onResendFailed(int status, String errMsg) { outcomes.add("failed"); }
            @Override public void onUpdateEmailFailed(int status, String errMsg) { }
            @Override public void onJoinSucceeded() { }
            @Override public void onJoinFailed(int status, String errMsg) { }
            @Override public void onCapLoaded(UserProfile profile) { }
        });
        assertEquals(10000, login.updateUserName("ann@example.com", "s3cret"));
        await(() -> !outcomes.isEmpty());
        assertEquals("signed in", outcomes.get(0));
    }
}
