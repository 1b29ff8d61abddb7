package com.belrazo.sdk.client.impl;

import android.content.Context;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.sdk.LinkConfig;
import com.belrazo.sdk.appearance.AppearanceManager;
import com.belrazo.sdk.appearance.impl.AppearanceManagerImpl;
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
import com.belrazo.sdk.chat.model.AuditEvent;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.File;
import com.belrazo.sdk.chat.model.Todo;
import com.belrazo.sdk.chat.model.TransactionData;
import com.belrazo.sdk.chat.repo.CategoryRepo;
import com.belrazo.sdk.chat.repo.ChatRepo;
import com.belrazo.sdk.chat.repo.FileRepo;
import com.belrazo.sdk.chat.repo.FolderRepo;
import com.belrazo.sdk.chat.repo.MyTodoRepo;
import com.belrazo.sdk.chat.repo.SignFileRepo;
import com.belrazo.sdk.chat.repo.TodoRepo;
import com.belrazo.sdk.client.ChatClientDelegate;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.impl.NotificationManagerImpl;
import com.belrazo.sdk.common.impl.UserRepoImpl;
import com.belrazo.sdk.common.repo.UserRepo;
import com.belrazo.sdk.meet.controller.MeetRingController;
import com.belrazo.sdk.meet.controller.MeetSessionController;
import com.belrazo.sdk.meet.impl.MeetRepoImpl;
import com.belrazo.sdk.meet.impl.MeetRingControllerImpl;
import com.belrazo.sdk.meet.impl.MeetSessionControllerImpl;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.sdk.meet.repo.MeetRepo;
import com.belrazo.sdk.notification.NotificationManager;

import org.apache.commons.lang3.StringUtils;

public class ChatClientDelegateImpl implements ChatClientDelegate {

    public final static String TAG = ChatClientDelegateImpl.class.getSimpleName();

    /**
     * Created eagerly when the class loads. Together with the private constructor, this makes
     * getInstance the only way to obtain a delegate, so every caller shares the fields below.
     */
    private static final ChatClientDelegateImpl instance = new ChatClientDelegateImpl();
    private EventListener<AuditEvent> auditListener;
    private NotificationManagerImpl notificationManager;
    private LinkConfig linkConfig;
    private ActionListener<TransactionData> onTransactionButtonListener;
    private AppearanceManagerImpl appearanceManager;
    /**
     * The server address is held in one of two forms: baseDomain alone, or httpsDomain with
     * wssDomain. Wherever both are read, a non-empty baseDomain wins and the pair is ignored.
     */
    private String baseDomain;
    private String httpsDomain;
    private String wssDomain;

    private ChatClientDelegateImpl() {
    }

    public static ChatClientDelegateImpl getInstance() {
        return instance;
    }

    private boolean isRemoteServiceRunning(Context context) {
        return AndroidUtils.isRemoteServiceRunning(context);
    }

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
        return new FileControllerImpl(file);
    }

    @Override
    public MeetSessionController createMeetSessionController(MeetSession meet) {
        // Looks up an object stored in ActionListenerManager under the current live meet id and a
        // fixed key. When one exists, it is checked up and returned as is, so the meet argument
        // goes unused; otherwise a new controller is built for the given meet. The stored object
        // must be a MeetSessionControllerImpl, or the cast throws ClassCastException.
        final MeetSessionControllerImpl controller = (MeetSessionControllerImpl) ActionListenerManager.getInstance().getObject(LiveMeetManager.getInst().getMeetId(), "MeetSessionController");
        if (controller != null) {
            controller.checkup();
            return controller;
        }
        return new MeetSessionControllerImpl(meet);
    }

    @Override
    public NotificationManager getNotificationManager() {
        // Locks the class object, the same lock getAppearanceManager uses, so the lazy creation
        // and the domain sync below run as one step for concurrent callers.
        synchronized (ChatClientDelegateImpl.class) {
            if (notificationManager == null) {
                notificationManager = new NotificationManagerImpl();
            }

            if (!StringUtils.isEmpty(getBaseDomain())) {
                if (!StringUtils.equals(notificationManager.getBaseDomain(), getBaseDomain())) {
                    notificationManager.setBaseDomain(getBaseDomain());
                }
            } else {
                if (!StringUtils.equals(notificationManager.getHttpsDomain(), httpsDomain) ||
                        !StringUtils.equals(notificationManager.getWssDomain(), wssDomain)) {
                    notificationManager.setDomain(httpsDomain, wssDomain);
                }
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

    @Override
    public MeetRingController createMeetRingController() {
        return new MeetRingControllerImpl();
    }

    @Override
    public void setAuditCallback(EventListener<AuditEvent> auditListener) {
        // Replaces any earlier listener. getAuditEventListener returns whichever was set last, or
        // null if none was.
        this.auditListener = auditListener;
    }

    @Override
    public AppearanceManager getAppearanceManager() {
        synchronized (ChatClientDelegateImpl.class) {
            if (appearanceManager == null) {
                appearanceManager = new AppearanceManagerImpl();
            }
        }
        return appearanceManager;
    }

    public EventListener<AuditEvent> getAuditEventListener() {
        return this.auditListener;
    }

    public String getBaseDomain() {
        return baseDomain;
    }

    public void setBaseDomain(String baseDomain) {
        // A running remote service is started again with the new base domain, but only when it
        // differs from the current one; the https and wss arguments are passed as null. The
        // argument must be non-null here, since equals is called on it.
        if (isRemoteServiceRunning(ApplicationDelegate.getContext())) {
            if (!baseDomain.equals(this.baseDomain)) {
                ApplicationDelegate.startRemoteService(ApplicationDelegate.getContext(), null,
                        baseDomain, null, null);
            }
        }
        // Stored whether or not the service runs, and only after the comparison above, so that the
        // comparison still sees the old value.
        this.baseDomain = baseDomain;
    }

    public void setDomain(String httpsDomain, String wssDomain) {
        if (isRemoteServiceRunning(ApplicationDelegate.getContext())) {
            // A change in either address restarts the running service with both; the base domain
            // argument is passed as null. Both arguments must be non-null while the service runs.
            if (!httpsDomain.equals(this.httpsDomain) ||
                    !wssDomain.equals(this.wssDomain)) {
                ApplicationDelegate.startRemoteService(ApplicationDelegate.getContext(), null,
                        null, httpsDomain, wssDomain);
            }
        }
        this.httpsDomain = httpsDomain;
        this.wssDomain = wssDomain;
    }

    public String getHttpsDomain() {
        return httpsDomain;
    }

    public String getWssDomain() {
        return wssDomain;
    }

    public LinkConfig getLinkConfig() {
        return linkConfig;
    }

    public void setLinkConfig(LinkConfig linkConfig) {
        this.linkConfig = linkConfig;
    }

    public String getResetPasswordUrl() {
        if (!StringUtils.isEmpty(baseDomain)) {
            return String.format("https://%s/forgetpass", baseDomain);
        } else if (!StringUtils.isEmpty(httpsDomain)) {
            return httpsDomain.endsWith("/") ? String.format("%sforgetpass", httpsDomain) :
                    String.format("%s/forgetpass", httpsDomain);
        }
        // Reached when both baseDomain and httpsDomain are null or empty.
        throw new IllegalArgumentException("You need set base domain or https domain.");
    }

    public ActionListener<TransactionData> getOnTransactionButtonListener() {
        return onTransactionButtonListener;
    }

    @Override
    public void setOnTransactionButtonListener(ActionListener<TransactionData> onTransactionButtonListener) {
        // Only stored here; getOnTransactionButtonListener hands it back to whoever reads it.
        this.onTransactionButtonListener = onTransactionButtonListener;
    }
}
