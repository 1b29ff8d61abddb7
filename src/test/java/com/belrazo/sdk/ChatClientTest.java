package com.belrazo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractorImpl;
import com.belrazo.binder.model.interactor.BinderTodoListInteractorImpl;
import com.belrazo.binder.model.interactor.FileImportInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.TodoProfileInteractorImpl;
import com.belrazo.sdk.chat.controller.TodoController;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.sdk.chat.impl.TodoImpl;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.File;
import com.belrazo.sdk.chat.model.Folder;
import com.belrazo.sdk.chat.model.ShareData;
import com.belrazo.sdk.chat.model.SignFile;
import com.belrazo.sdk.chat.repo.ChatRepo;
import com.belrazo.sdk.chat.repo.FileRepo;
import com.belrazo.sdk.chat.repo.FolderRepo;
import com.belrazo.sdk.client.ChatClientDelegate;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.BaseRepo;
import com.belrazo.standin.core.HostBackend;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A host app sets the SDK going, links its user with an access token from its own server
 * (stubs/: the core's stand-in), creates a group chat through the delegate's chat repo, finds it
 * in the repo's list and by id, lists the files and folders at its root (hearing of a file added
 * after) and its sign files, and unlinks.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatClientTest {

    /** Keeps what an SDK (or interactor) callback was given. */
    static class Outcome<T> implements ApiCallback<T>, Interactor.Callback<T> {
        boolean completed;
        T value;
        int errorCode;
        String errorMessage;

        @Override
        public void onCompleted(T result) {
            completed = true;
            value = result;
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            this.errorCode = errorCode;
            errorMessage = errorMsg;
        }
    }

    private static <T> T done(Outcome<T> outcome) {
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("failed: " + outcome.errorCode + " " + outcome.errorMessage, outcome.completed);
        return outcome.value;
    }

    /** Links a new user named first, after unlinking any user that a test before left linked. */
    private static ChatClientDelegate linkNewUser(String first) {
        if (ChatClient.isLinked()) {
            Outcome<Void> signedOut = new Outcome<>();
            ChatClient.unlink(signedOut);
            done(signedOut);
        }
        ChatClient.initialize(RuntimeEnvironment.getApplication());
        Outcome<ChatClientDelegate> linked = new Outcome<>();
        ChatClient.linkWithAccessToken(HostBackend.newUserAccessToken(first.toLowerCase(java.util.Locale.ENGLISH) + "." + UUID.randomUUID() + "@example.com", first, "Lee"),
                "chat.example.com", linked);
        return done(linked);
    }

    @Test
    public void hostLinksCreatesAGroupChatFindsItAndUnlinks() {
        // A test before this one in the same JVM may have left its user signed in.
        if (ChatClient.isLinked()) {
            Outcome<Void> signedOut = new Outcome<>();
            ChatClient.unlink(signedOut);
            done(signedOut);
        }
        ChatClient.initialize(RuntimeEnvironment.getApplication());
        String accessToken = HostBackend.newUserAccessToken("ann." + UUID.randomUUID() + "@example.com", "Ann", "Lee");

        // The 3-argument form hands its first String to the login as the access token and its
        // second to the server factory as the base domain.
        Outcome<ChatClientDelegate> linked = new Outcome<>();
        ChatClient.linkWithAccessToken(accessToken, "chat.example.com", linked);
        ChatClientDelegate delegate = done(linked);
        assertTrue(ChatClient.isLinked());
        assertNotNull(ChatClient.getClientDelegate());

        ChatRepo chats = delegate.createChatRepo();
        Outcome<Chat> created = new Outcome<>();
        chats.createGroupChat("Launch", created);
        Chat launch = done(created);
        assertEquals("Launch", launch.getTopic());
        assertFalse(launch.isIndividualChat());

        boolean listed = false;
        for (Chat chat : chats.getList()) {
            listed |= chat.getId().equals(launch.getId());
        }
        assertTrue(listed);
        assertEquals("Launch", chats.getChatById(launch.getId()).getTopic());

        // the chat's root (a null folder) as another member filled it: a folder and a whiteboard
        BinderObject binder = ((ChatImpl) launch).getUserBinder().getInnerBinder();
        BinderFileFolderInteractorImpl members = new BinderFileFolderInteractorImpl();
        members.init(binder, null, null);
        Outcome<BinderFolder> specs = new Outcome<>();
        members.createFolder("Specs", null, specs);
        done(specs);
        FileImportInteractorImpl importer = new FileImportInteractorImpl();
        importer.init(binder);
        Outcome<BinderFile> sketch = new Outcome<>();
        importer.createWhiteboardFile(null, 0, 0, "Sketch", false, sketch);
        done(sketch);
        Outcome<List<Folder>> folders = new Outcome<>();
        delegate.createFolderRepo(launch).fetchFolders(null, folders);
        assertEquals("Specs", done(folders).get(0).getName());
        Outcome<List<File>> files = new Outcome<>();
        FileRepo fileRepo = delegate.createFileRepo(launch);
        final List<File> added = new ArrayList<>();
        fileRepo.setOnChangedListener(new BaseRepo.OnRepoChangedListener<File>() {
            @Override
            public void onCreated(List<File> list) {
                added.addAll(list);
            }

            @Override
            public void onUpdated(List<File> list) {
            }

            @Override
            public void onDeleted(List<File> list) {
            }
        });
        fileRepo.fetchFiles(null, files);
        assertEquals("Sketch", done(files).get(0).getName());
        // a whiteboard another member adds after the listing reaches the host's change listener
        Outcome<BinderFile> plan = new Outcome<>();
        importer.createWhiteboardFile(null, 0, 0, "Plan", false, plan);
        done(plan);
        assertEquals(1, added.size());
        assertEquals("Plan", added.get(0).getName());
        // its sign files, listed with no change listener set
        Outcome<List<SignFile>> signFiles = new Outcome<>();
        delegate.createSignFileRepo(launch).fetchSignFiles(signFiles);
        assertTrue(done(signFiles).isEmpty());

        Outcome<Void> unlinked = new Outcome<>();
        ChatClient.unlink(unlinked);
        done(unlinked);
        assertFalse(ChatClient.isLinked());
        assertEquals(null, ChatClient.getClientDelegate());
    }

    /** A folder that another member removed before the host shares it: the host hears the SDK's own error. */
    @Test
    public void sharingARemovedFolderFailsWithTheSdkError() {
        ChatClientDelegate delegate = linkNewUser("Bea");
        Outcome<Chat> created = new Outcome<>();
        delegate.createChatRepo().createGroupChat("Specs", created);
        Chat chat = done(created);
        BinderFileFolderInteractorImpl members = new BinderFileFolderInteractorImpl();
        members.init(((ChatImpl) chat).getUserBinder().getInnerBinder(), null, null);
        Outcome<BinderFolder> drafts = new Outcome<>();
        members.createFolder("Drafts", null, drafts);
        done(drafts);
        FolderRepo folderRepo = delegate.createFolderRepo(chat);
        Outcome<List<Folder>> folders = new Outcome<>();
        folderRepo.fetchFolders(null, folders);
        List<Folder> listed = done(folders);
        Outcome<Void> removed = new Outcome<>();
        members.deleteFolder(drafts.value, true, removed);
        done(removed);

        Outcome<ShareData> shared = new Outcome<>();
        folderRepo.shareFolders(listed, shared);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shared.completed);
        assertEquals(7, shared.errorCode);
        assertEquals("Some object related with the request is invalid", shared.errorMessage);
    }

    /** A to-do's detail that the host shows closes when the to-do is deleted, and the host's action listener hears of it. */
    @Test
    public void closingATodoDetailTellsTheHostsListener() {
        ChatClientDelegate delegate = linkNewUser("Cy");
        Outcome<Chat> created = new Outcome<>();
        delegate.createChatRepo().createGroupChat("Release", created);
        BinderTodoListInteractorImpl todos = new BinderTodoListInteractorImpl();
        todos.init(((ChatImpl) done(created)).getUserBinder().getInnerBinder(), null);
        Outcome<BinderTodo> todo = new Outcome<>();
        todos.createTodo("Write notes", "for 2.0", null, todo);
        done(todo);
        final boolean[] closed = {false};
        Fragment detail = delegate.createTodoController(new TodoImpl(todo.value)).createTodoDetailFragment(
                new TodoController.TodoDetailActionListener() {
                    @Override
                    public void onClose() {
                        closed[0] = true;
                    }
                });
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, detail).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        TodoProfileInteractorImpl profile = new TodoProfileInteractorImpl();
        profile.init(todo.value, null);
        Outcome<Void> deleted = new Outcome<>();
        profile.deleteTodo(deleted);
        done(deleted);
        assertTrue(closed[0]);
    }
}
