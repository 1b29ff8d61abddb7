package com.belrazo.sdk.client.impl;

import android.content.Context;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.sdk.chat.controller.ChatController;
import com.belrazo.sdk.chat.controller.ChatSearchController;
import com.belrazo.sdk.chat.controller.FileController;
import com.belrazo.sdk.chat.controller.GlobalSearchController;
import com.belrazo.sdk.chat.controller.MentionsController;
import com.belrazo.sdk.chat.controller.MyFavoritesController;
import com.belrazo.sdk.chat.controller.MyTodosController;
import com.belrazo.sdk.chat.controller.TodoController;
import com.belrazo.sdk.chat.impl.CategoryRepoImpl;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.chat.impl.ChatRepoImpl;
import com.belrazo.sdk.chat.impl.ChatSearchControllerImpl;
import com.belrazo.sdk.chat.impl.FileControllerImpl;
import com.belrazo.sdk.chat.impl.FileRepoImpl;
import com.belrazo.sdk.chat.impl.FolderRepoImpl;
import com.belrazo.sdk.chat.impl.GlobalSearchControllerImpl;
import com.belrazo.sdk.chat.impl.MentionsControllerImpl;
import com.belrazo.sdk.chat.impl.MyFavoritesControllerImpl;
import com.belrazo.sdk.chat.impl.MyTodoRepoImpl;
import com.belrazo.sdk.chat.impl.MyTodosControllerImpl;
import com.belrazo.sdk.chat.impl.SignFileRepoImpl;
import com.belrazo.sdk.chat.impl.TodoControllerImpl;
import com.belrazo.sdk.chat.impl.TodoRepoImpl;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.File;
import com.belrazo.sdk.chat.model.Todo;
import com.belrazo.sdk.chat.repo.CategoryRepo;
import com.belrazo.sdk.chat.repo.ChatRepo;
import com.belrazo.sdk.chat.repo.FileRepo;
import com.belrazo.sdk.chat.repo.FolderRepo;
import com.belrazo.sdk.chat.repo.MyTodoRepo;
import com.belrazo.sdk.chat.repo.SignFileRepo;
import com.belrazo.sdk.chat.repo.TodoRepo;
import com.belrazo.sdk.client.ChatClientDelegate;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.impl.NotificationManagerImpl;
import com.belrazo.sdk.common.impl.UserRepoImpl;
import com.belrazo.sdk.common.repo.UserRepo;
import com.belrazo.sdk.meet.controller.MeetSessionController;
import com.belrazo.sdk.meet.impl.MeetRepoImpl;
import com.belrazo.sdk.meet.impl.MeetSessionControllerImpl;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.sdk.meet.repo.MeetRepo;
import com.belrazo.sdk.notification.NotificationManager;

import org.apache.commons.lang3.StringUtils;

public class ChatClientDelegateImpl implements ChatClientDelegate {
    public static final String TAG = ChatClientDelegateImpl.class.getSimpleName();
    /**
     * Created on the first getNotificationManager call and then kept. It is only read and written
     * under the class lock.
     */
    private NotificationManagerImpl notificationManager;

    /**
     * Built eagerly when the class loads. The private constructor leaves getInstance as the only
     * way to obtain the delegate.
     */
    private static final ChatClientDelegateImpl instance = new ChatClientDelegateImpl();
    /**
     * When non-empty, baseDomain takes precedence over the https/wss pair in
     * getNotificationManager. The pair is used only when baseDomain is null or empty.
     */
    private String baseDomain;
    private String httpsDomain;
    private String wssDomain;

    private ChatClientDelegateImpl(){
    }

    public static ChatClientDelegateImpl getInstance() {
        return instance;
    }

    /**
     * Each create method returns a fresh object per call, so two calls with the same chat give two
     * independent repos or controllers.
     */
    @Override
    public ChatRepo createChatRepo() {
        return new ChatRepoImpl();
    }

    @Override
    public CategoryRepo createCategoryRepo() {
        return new CategoryRepoImpl();
    }

    @Override
    public FileRepo createFileRepo(Chat chat) {
        return new FileRepoImpl(chat);
    }

    @Override
    public FolderRepo createFolderRepo(Chat chat) {
        return new FolderRepoImpl(chat);
    }

    @Override
    public MyTodoRepo createMyTodoRepo() {
        return new MyTodoRepoImpl();
    }

    @Override
    public TodoRepo createTodoRepo(Chat chat) {
        return new TodoRepoImpl(chat);
    }

    @Override
    public MeetRepo createMeetRepo() {
        return new MeetRepoImpl();
    }

    @Override
    public SignFileRepo createSignFileRepo(Chat chat) {
        return new SignFileRepoImpl(chat);
    }

    @Override
    public UserRepo createUserRepo() {
        return new UserRepoImpl();
    }

    @Override
    public ChatController createChatController(Chat chat) {
        return new ChatControllerImpl(chat);
    }

    @Override
    public TodoController createTodoController(Todo todo) {
        return new TodoControllerImpl(todo);
    }

    @Override
    public GlobalSearchController createGlobalSearchController() {
        return new GlobalSearchControllerImpl();
    }

    public ChatSearchController createChatSearchController(Chat chat) {
        return new ChatSearchControllerImpl(chat);
    }

    @Override
    public FileController createFileController(File file) {
        return  new FileControllerImpl(file);
    }

    @Override
    public MeetSessionController createMeetSessionController(MeetSession meetSession) {
        // The lookup key is the live meet id from LiveMeetManager, not the meetSession argument. A
        // controller already registered for the running meet is therefore returned even if a
        // different session is passed.
        String meetId = LiveMeetManager.getInst().getMeetId();
        MeetSessionControllerImpl c = (MeetSessionControllerImpl) ActionListenerManager.getInstance().getObject(meetId, "MeetSessionController");
        if (c != null) {
            // A reused controller runs checkup before it is handed out, and the argument is
            // ignored in that case.
            c.checkup();
            return c;
        }
        // No controller is registered under that meet id, so a new one is built around the given
        // session.
        return new MeetSessionControllerImpl(meetSession);
    }

    @Override
    public NotificationManager getNotificationManager() {
        // Locking on the class object makes creation and domain syncing one step, so concurrent
        // callers share one manager with consistent domains.
        synchronized (ChatClientDelegateImpl.class) {
            if (notificationManager == null) {
                notificationManager = new NotificationManagerImpl();
            }
            // Example: with baseDomain "x" set and the manager holding "y", only "x" is pushed.
            // With baseDomain empty, an https or wss value that differs from the manager's sends
            // both values together, even if one of them is null.
            if (!StringUtils.isEmpty(getBaseDomain())) {
                if (!StringUtils.equals(notificationManager.getBaseDomain(), getBaseDomain())) {
                    notificationManager.setBaseDomain(getBaseDomain());
                }
            } else if (!StringUtils.equals(notificationManager.getHttpsDomain(), httpsDomain)
                    || !StringUtils.equals(notificationManager.getWssDomain(), wssDomain)) {
                notificationManager.setDomain(httpsDomain, wssDomain);
            }
        }
        return notificationManager;
    }

    @Override
    public MentionsController getMentionsController() {
        return new MentionsControllerImpl();
    }

    @Override
    public MyFavoritesController getMyFavoritesController() {
        return new MyFavoritesControllerImpl();
    }

    @Override
    public MyTodosController getMyTodosController() {
        return new MyTodosControllerImpl();
    }

    private String getBaseDomain() {
        return baseDomain;
    }

    /**
     * Restarts the remote service when the base domain changes while it is running.
     */
    public void setBaseDomain( String newBaseDomain) {
        // The service restarts only when it is already running and the domain changed. Calling
        // with the current value just stores it, and the field is updated either way.
        if (isRemoteServiceRunning(ApplicationDelegate.getContext()) && !newBaseDomain.equals(baseDomain)) {
            ApplicationDelegate.startRemoteService(ApplicationDelegate.getContext(), null, newBaseDomain, null, null);
        }
        baseDomain = newBaseDomain;
    }

    public void setDomain( String newHttpsDomain, String newWssDomain) {
        // A change in either URL triggers the restart, which passes null for the base-domain slot
        // and the new pair last. Both fields are stored even when the service is not running.
        if (isRemoteServiceRunning(ApplicationDelegate.getContext()) && (!newHttpsDomain.equals(httpsDomain) || !newWssDomain.equals(wssDomain))) {
            ApplicationDelegate.startRemoteService(ApplicationDelegate.getContext(), null, null, newHttpsDomain, newWssDomain);
        }
        httpsDomain = newHttpsDomain;
        wssDomain = newWssDomain;
    }
    private boolean isRemoteServiceRunning(Context an_Context) {
        return AndroidUtils.isRemoteServiceRunning(an_Context);
    }
}
