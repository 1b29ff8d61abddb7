package com.belrazo.sdk.common.impl;

import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractorImpl;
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
 * Process-wide singleton that hands out binder-model interactors behind their interfaces. Most
 * make methods return a fresh instance on each call, so each caller owns its copy. The login,
 * call-log and category interactors are created on first request and cached in fields, so all
 * callers share one of each. The my-profile and user-cap interactors come from those classes' own
 * getInstance, so they are shared as well but are not held by this factory.
 */
public class InteractorFactory {
    /**
     * Being volatile lets the double-checked lock in getInstance publish a fully constructed
     * factory to other threads.
     */
    private static volatile InteractorFactory instance = null;

    /**
     * Filled on the first makeLoginInteractor call and reused for the life of the factory; the two
     * fields below follow the same pattern.
     */
    private LoginInteractorImpl loginInteractor;
    private UserCallLogsInteractorImpl userCallLogsInteractor;
    private UserCategoriesInteractor userCategoriesInteractor;

    public static InteractorFactory getInstance() {
        // The outer check skips the lock once the instance exists. The inner check, under the
        // lock, stops two threads that both saw null from each creating a factory.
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
     * A new object on every call; two callers get two distinct interactors.
     */
    public UserBindersInteractor makeUserBindersInteractor() {
        return new UserBindersInteractorImpl();
    }

    public MyTodoListInteractor makeMyTodoListInteractor() {
        return new MyTodoListInteractorImpl();
    }

    public TodoProfileInteractor makeTodoProfileInteractor() {
        return new TodoProfileInteractorImpl();
    }

    public UserMeetsInteractor makeUserMeetsInteractor() {
        return new UserMeetsInteractorImpl();
    }

    public BinderInteractor makeBinderInteractor() {
        return new BinderInteractorImpl();
    }

    public BinderTodoListInteractor makeBinderTodoListInteractor() {
        return new BinderTodoListInteractorImpl();
    }

    /**
     * Created on the first call, then the same object is returned, so every caller shares one
     * categories interactor.
     */
    public UserCategoriesInteractor makeUserCategoriesInteractor() {
        if (userCategoriesInteractor == null) {
            userCategoriesInteractor = new UserCategoriesInteractorImpl();
        }
        return userCategoriesInteractor;
    }

    /**
     * The same lazy caching as the categories interactor: created once, then returned to every
     * caller.
     */
    public UserCallLogsInteractor makeUserCallLogsInteractor() {
        if (userCallLogsInteractor == null) {
            userCallLogsInteractor = new UserCallLogsInteractorImpl();
        }
        return userCallLogsInteractor;
    }

    public BinderFileFolderInteractor makeBinderFileFolderInteractor() {
        return new BinderFileFolderInteractorImpl();
    }

    public UserContactsInteractor makeUserContactsInteractor() {
        return new UserContactsInteractorImpl();
    }

    public UserTeamsInteractor makeUserTeamsInteractor() {
        return new UserTeamsInteractorImpl();
    }

    /**
     * Returns the cached LoginInteractorImpl through its interface, creating it on the first call.
     */
    public LoginInteractor makeLoginInteractor() {
        if (loginInteractor == null) {
            loginInteractor = new LoginInteractorImpl();
        }
        return loginInteractor;
    }

    /**
     * Uses MyProfileInteractorImpl's own singleton instead of constructing one here.
     */
    public MyProfileInteractor makeMyProfileInteractor() {
        return MyProfileInteractorImpl.getInstance();
    }

    public MemberProfileInteractor makeMemberProfileInteractor() {
        return new MemberProfileInteractorImpl();
    }

    /**
     * Likewise hands back UserCapInteractorImpl's shared instance.
     */
    public UserCapInteractor makeUserCapInteractor() {
        return UserCapInteractorImpl.getInstance();
    }

    /**
     * A fresh interactor on each call; importFileToChat in MethodWrapper initialises one per
     * upload.
     */
    public FileImportInteractor makeFileImportInteractor() {
        return new FileImportInteractorImpl();
    }

}
