package com.belrazo.sdk.client;

import com.belrazo.sdk.appearance.AppearanceManager;
import com.belrazo.sdk.chat.controller.ChatController;
import com.belrazo.sdk.chat.controller.FileController;
import com.belrazo.sdk.chat.controller.GlobalSearchController;
import com.belrazo.sdk.chat.controller.MentionsController;
import com.belrazo.sdk.chat.controller.MyFavoritesController;
import com.belrazo.sdk.chat.controller.MyTodosController;
import com.belrazo.sdk.chat.controller.TodoController;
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
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.sdk.common.repo.UserRepo;
import com.belrazo.sdk.meet.controller.MeetRingController;
import com.belrazo.sdk.meet.controller.MeetSessionController;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.sdk.meet.repo.MeetRepo;
import com.belrazo.sdk.notification.NotificationManager;

public interface ChatClientDelegate {

    /**
     * Create controller for chat related features, the controller will hold this chat
     * under the hood.
     *
     * @param chat
     * @return
     */
    ChatController createChatController(Chat chat);

    /**
     * The controller for todo related features. With the controller, you can get
     * todo detail, checked, assign members, etc
     *
     * @param todo
     * @return
     */
    TodoController createTodoController(Todo todo);

    /**
     * The controller for GLOBAL search, which will search everything in every chat. If user
     * just wants to search file or todos or some other singe type item, do that
     * in their repo.
     *
     * @return
     */
    GlobalSearchController createGlobalSearchController();

    /**
     * The controller for FILE related features. With the controller, you can:<br/>
     * get file detail, get file comments, delete comment, update comment, get file versions, get file versions details, delete file version, snapshot file, get file content, get thumbnails, delete file, etc.
     *
     * @param file
     * @return
     */
    FileController createFileController(File file);

    /**
     * The controller for MEET Session related features. With the controller, you can
     * know the in-meet members' status. start/pause/finish/show_chat/show_meet_list
     *
     * @param session
     * @return
     */
    MeetSessionController createMeetSessionController(MeetSession session);

    /**
     * Create chat repor, chat repo will monitor all chats and provide an listener for
     * adding/changed/deleted event. For using chat repo, user need to call
     * <code>setOnChangedListener()</code> and also call
     * <code>RepoController.loadMore()</code> to load the chats first(and then the
     * changed listener will be called).
     *
     * @return
     */
    ChatRepo createChatRepo();

    /**
     * Create category repo, category repo will monitor all categories and provide an listener for
     * adding/changed/deleted event. For using category repo, user need to call
     * <code>setOnChangedListener()</code>
     *
     * @return
     */
    CategoryRepo createCategoryRepo();

    /**
     * <p>This repo will return all files in the chosen chat/binder.</p>
     *
     * @param chat The chat object that want to find.
     * @return The new repo
     */
    FileRepo createFileRepo(Chat chat);

    /**
     * <p>This repo will return all folders in the chosen binder.</p>
     *
     * @param chat The chat object that want to find.
     * @return The new repo.
     */
    FolderRepo createFolderRepo(Chat chat);

    /**
     * To create MyToDo repo
     *
     * @return
     */
    MyTodoRepo createMyTodoRepo();

    /**
     * To create Chat Todo Repo, you can get all todos of this chat/binder
     *
     * @param chat
     * @return
     */
    TodoRepo createTodoRepo(Chat chat);

    /**
     * To create Meet Repo, can get all sessions of users
     *
     * @return
     */
    MeetRepo createMeetRepo();

    /**
     * To create the sign file repository.
     *
     * @param chat
     * @return
     */
    SignFileRepo createSignFileRepo(Chat chat);

    /**
     * Create user repo, so user can search/favorite users. For using user repo, user need to call
     * <code>setOnChangedListener()</code> and also call
     * <code>RepoController.loadMore()</code> to load users first(and the changed listener will be
     * called).
     *
     * @return
     */
    UserRepo createUserRepo();

    /**
     * Get NotificationManager in case clients need to handle the push notifications
     *
     * @return
     */
    NotificationManager getNotificationManager();

    /**
     * Get MentionsController
     *
     * @return
     */
    MentionsController getMentionsController();

    /**
     * Get FavoritesController
     *
     * @return
     */
    MyFavoritesController getMyFavoritesController();


    /**
     * Get MyTodosController
     *
     * @return
     */
    MyTodosController getMyTodosController();


    /**
     * Create MeetRingController
     *
     * @return
     */
    MeetRingController createMeetRingController();

    /**
     * Set individual audit callback
     *
     * @param auditCallback
     */
    void setAuditCallback(EventListener<AuditEvent> auditCallback);

    /**
     * Get AppearanceManager
     *
     * @return
     */
    AppearanceManager getAppearanceManager();

    /**
     * use this API to set listener of button in transaction flow
     */
    void setOnTransactionButtonListener(ActionListener<TransactionData> actionListener);
}
