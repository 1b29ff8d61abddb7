package com.belrazo.sdk.common.impl;

import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractorImpl;
import com.belrazo.binder.model.interactor.BinderFlowInteractor;
import com.belrazo.binder.model.interactor.BinderFlowInteractorImpl;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.BinderTodoListInteractor;
import com.belrazo.binder.model.interactor.BinderTodoListInteractorImpl;
import com.belrazo.binder.model.interactor.FileImportInteractor;
import com.belrazo.binder.model.interactor.FileImportInteractorImpl;
import com.belrazo.binder.model.interactor.LoginInteractor;
import com.belrazo.binder.model.interactor.LoginInteractorImpl;
import com.belrazo.binder.model.interactor.MemberProfileInteractor;
import com.belrazo.binder.model.interactor.MemberProfileInteractorImpl;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.MyTodoListInteractor;
import com.belrazo.binder.model.interactor.MyTodoListInteractorImpl;
import com.belrazo.binder.model.interactor.TodoProfileInteractor;
import com.belrazo.binder.model.interactor.TodoProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserBindersInteractor;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.model.interactor.UserCallLogsInteractor;
import com.belrazo.binder.model.interactor.UserCallLogsInteractorImpl;
import com.belrazo.binder.model.interactor.UserCapInteractor;
import com.belrazo.binder.model.interactor.UserCapInteractorImpl;
import com.belrazo.binder.model.interactor.UserCategoriesInteractor;
import com.belrazo.binder.model.interactor.UserCategoriesInteractorImpl;
import com.belrazo.binder.model.interactor.UserContactsInteractor;
import com.belrazo.binder.model.interactor.UserContactsInteractorImpl;
import com.belrazo.binder.model.interactor.UserMeetsInteractor;
import com.belrazo.binder.model.interactor.UserMeetsInteractorImpl;
import com.belrazo.binder.model.interactor.UserTeamsInteractor;
import com.belrazo.binder.model.interactor.UserTeamsInteractorImpl;

/**
 * InteractorFactory for producing Interactor.
 */
public class InteractorFactory {
    /**
     * Volatile so the double-checked lock in getInstance publishes a fully built factory to other
     * threads.
     */
    private static volatile InteractorFactory instance;
    private UserCategoriesInteractor userCategoriesInteractor;
    private UserCallLogsInteractorImpl userCallLogsInteractor;
    private LoginInteractorImpl loginInteractor;

    /**
     * Checks once without the lock and again inside it, so only the first callers pay for
     * synchronization and only one factory is ever created.
     */
    public static InteractorFactory getInstance() {
        if (instance == null) {
            synchronized (InteractorFactory.class) {
                if (instance == null) {
                    instance = new InteractorFactory();
                }
            }
        }
        return instance;
    }

    /**
     * Make user binders interactor.
     *
     * @return the user binders interactor
     */
    public UserBindersInteractor makeUserBindersInteractor() {
        // A new interactor on every call; callers own it and nothing is shared between them.
        return new UserBindersInteractorImpl();
    }

    /**
     * Make my todo list interactor.
     *
     * @return the my todo list interactor
     */
    public MyTodoListInteractor makeMyTodoListInteractor() {
        return new MyTodoListInteractorImpl();
    }

    public TodoProfileInteractor makeTodoProfileInteractor() {
        return new TodoProfileInteractorImpl();
    }

    /**
     * Make user meets interactor.
     *
     * @return the user meets interactor
     */
    public UserMeetsInteractor makeUserMeetsInteractor() {
        return new UserMeetsInteractorImpl();
    }

    /**
     * Make binder interactor.
     *
     * @return the binder interactor
     */
    public BinderInteractor makeBinderInteractor() {
        return new BinderInteractorImpl();
    }

    /**
     * Make binder todo list interactor.
     *
     * @return the binder todo list interactor
     */
    public BinderTodoListInteractor makeBinderTodoListInteractor() {
        return new BinderTodoListInteractorImpl();
    }

    /**
     * Make user categories interactor.
     *
     * @return the user categories interactor
     */
    public UserCategoriesInteractor makeUserCategoriesInteractor() {
        // Created on first call and reused afterwards, so every caller of this factory shares one
        // categories interactor and its state.
        if (userCategoriesInteractor == null)
            userCategoriesInteractor = new UserCategoriesInteractorImpl();
        return userCategoriesInteractor;
    }

    /**
     * Make user call log interactor.
     *
     * @return the user call log interactor
     */
    public UserCallLogsInteractor makeUserCallLogsInteractor() {
        // Created on first call and reused afterwards, so all callers share one call-log
        // interactor.
        if (userCallLogsInteractor == null)
            userCallLogsInteractor = new UserCallLogsInteractorImpl();
        return userCallLogsInteractor;
    }

    /**
     * Make binder file folder interactor.
     *
     * @return the binder file folder interactor
     */
    public BinderFileFolderInteractor makeBinderFileFolderInteractor() {
        return new BinderFileFolderInteractorImpl();
    }

    /**
     * Make user contacts interactor.
     *
     * @return the user contacts interactor
     */
    public UserContactsInteractor makeUserContactsInteractor() {
        return new UserContactsInteractorImpl();
    }

    /**
     * Make user teams interactor.
     *
     * @return the user teams interactor
     */
    public UserTeamsInteractor makeUserTeamsInteractor() {
        return new UserTeamsInteractorImpl();
    }

    /**
     * Make login interactor.
     *
     * @return the login interactor
     */
    public LoginInteractor makeLoginInteractor() {
        // Created on first call and reused afterwards, so all callers share one login interactor.
        if (loginInteractor == null) {
            loginInteractor = new LoginInteractorImpl();
        }
        return loginInteractor;
    }

    /**
     * Create my profile interactor.
     *
     * @return the my profile interactor.
     */
    public MyProfileInteractor makeMyProfileInteractor() {
        // Returns MyProfileInteractorImpl's own instance rather than a new object, so every
        // profile shares it.
        return MyProfileInteractorImpl.getInstance();
    }

    /**
     * Create member profile interactor.
     *
     * @return the member profile interactor.
     */
    public MemberProfileInteractor makeMemberProfileInteractor() {
        return new MemberProfileInteractorImpl();
    }

    /**
     * Get the instance of UserCapInteractor.
     *
     * @return the instance of UserCapInteractor.
     */
    public UserCapInteractor makeUserCapInteractor() {
        // Returns UserCapInteractorImpl's own instance rather than a new object.
        return UserCapInteractorImpl.getInstance();
    }

    /**
     * create import file interactor instance.
     *
     * @return the file import interactor
     */
    public FileImportInteractor makeFileImportInteractor() {
        // A new interactor on every call; each import must call init on its own instance before
        // uploading.
        return new FileImportInteractorImpl();
    }

    public BinderFlowInteractor makeBinderFlowInteractor() {
        return new BinderFlowInteractorImpl();
    }
}
