package com.belrazo.sdk.chat.impl;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.model.interactor.UserBindersInteractor;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.repo.ChatRepo;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.BaseRepo;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.impl.UserBinderUtils;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatRepoImpl implements ChatRepo {
    private static final String logTag = ChatRepoImpl.class.getSimpleName();
    private UserBindersInteractor userBindersInteractor;
    public ChatRepoImpl() {
    }

    @Override
    public void setOnChangedListener(final BaseRepo.OnRepoChangedListener<Chat> listener) {
        Log.d(logTag, "setOnChangedListener() called with: OnRepoChangedListener = {}", listener);
        if(listener != null) {
            if(userBindersInteractor == null) {
                userBindersInteractor = InteractorFactory.getInstance().makeUserBindersInteractor();
            }
            userBindersInteractor.setOnUserBinderCallback(new UserBindersInteractor.OnUserBinderCallback() {
                @Override
                public void onUserBindersCreated(List<UserBinder> userBinders) {
                    List<Chat> createdChats = new ArrayList<>();
                    for (UserBinder userBinder : userBinders) {
                        if (!userBinder.isMeet()) {
                            createdChats.add(new ChatImpl(userBinder));
                        }
                    }
                    if(createdChats.size() > 0)
                        listener.onCreated(createdChats);
                }

                @Override
                public void onUserBindersUpdated(List<UserBinder> userBinders) {
                    List<Chat> updatedChats = new ArrayList<>();
                    for (UserBinder userBinder : userBinders) {
                        if (!userBinder.isMeet()) {
                            updatedChats.add(new ChatImpl(userBinder));
                        }
                    }
                    if(updatedChats.size() > 0)
                        listener.onUpdated(updatedChats);
                }

                @Override
                public void onUserBindersDeleted(List<UserBinder> userBinders) {
                    List<Chat> deletedChats = new ArrayList<>();
                    for (UserBinder userBinder : userBinders) {
                        if (!userBinder.isMeet()) {
                            deletedChats.add(new ChatImpl(userBinder));
                        }
                    }
                    if(deletedChats.size() > 0)
                        listener.onDeleted(deletedChats);
                }
            });
            userBindersInteractor.subscribe(false, null);

        } else {
            if(userBindersInteractor != null) {
                userBindersInteractor.unsubscribe();
            }
        }
    }

    @Override
    public List<Chat> getList() {
        Log.d(logTag, "getChats() called");
        List<Chat> chats = new ArrayList<>();
        List<UserBinder> userBinders = UserBinderUtils.getAllUserBinders();
        for(UserBinder userBinder : userBinders) {
            if (userBinder != null && !userBinder.isMeet()) {
                chats.add(new ChatImpl(userBinder));
            }
        }
        Log.d(logTag, "getChats() returned: " + chats);
        return chats;
    }

    @Override
    public void cleanup() {
        if(userBindersInteractor != null){
            userBindersInteractor.unsubscribe();
            userBindersInteractor = null;
        }
    }

    @Override
    public void createGroupChat(String topic, final ApiCallback<Chat> apiCallback) {
        Log.d(logTag, "createGroupChat() called with: topic = {}, apiCallback = {}", topic, apiCallback);
        InteractorFactory.getInstance().makeUserBindersInteractor().createBinder(topic, new Interactor.Callback<UserBinder>() {
            public void onSuccess(UserBinder userBinder) {
                Chat chat = new ChatImpl(userBinder);
                Log.d(logTag, "createGroupChat: success with chat = {}", chat);
                apiCallback.onCompleted(chat);
            }

            @Override
            public void onCompleted(UserBinder res) {
                onSuccess(res);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(logTag, "createGroupChat: onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                apiCallback.onError(errorCode, errorMessage);
            }
        });
    }

    @Override
    public void startIndividualChat(final String uniqueId, final String orgId, final ApiCallback<Chat> apiCallback) {
        Log.d(logTag, "startIndividualChat() called with: uniqueId = {}, orgId = {}, apiCallback = {}", uniqueId, orgId, apiCallback);
        MyProfileInteractor profileInteractor = InteractorFactory.getInstance().makeMyProfileInteractor();
        final String myUniqueId = profileInteractor.getCurrentUser().getUniqueId();
        final String myOrgId = profileInteractor.getOrgId();

        final InviteesVO inviteesVO = new InviteesVO();
        Map<String, List<String>> orgUniqueIds = new HashMap<>();
        List<String> mapUniqueIds = new ArrayList<>();
        List<String> uniqueIds = new ArrayList<>();
        if(!TextUtils.isEmpty(orgId)){
            mapUniqueIds.add(uniqueId);
            orgUniqueIds.put(orgId, mapUniqueIds);
        } else {
            uniqueIds.add(uniqueId);
        }
        if(!TextUtils.isEmpty(myOrgId)){
            if(TextUtils.equals(orgId, myOrgId)){
                mapUniqueIds.add(myUniqueId);
                orgUniqueIds.put(myOrgId, mapUniqueIds);
            } else {
                List<String> myUniqueIds = new ArrayList<>();
                myUniqueIds.add(myUniqueId);
                orgUniqueIds.put(myOrgId, myUniqueIds);
            }
        } else {
            uniqueIds.add(myUniqueId);
        }
        if(!orgUniqueIds.isEmpty()){
            inviteesVO.setOrgIds(orgUniqueIds);
        }
        if(!uniqueIds.isEmpty()){
            inviteesVO.setUniqueIds(uniqueIds);
        }
        InteractorFactory.getInstance().makeUserBindersInteractor().retrieveConversations(inviteesVO, new Interactor.Callback<List<UserBinder>>() {
            public void onSuccess(List<UserBinder> userBinders) {
                if(!userBinders.isEmpty()){
                    UserBinder existChat = userBinders.get(0);
                    Chat chat = new ChatImpl(existChat);
                    Log.d(logTag, "startIndividualChat: success with chat = {}", chat);
                    apiCallback.onCompleted(chat);
                } else {
                    InteractorFactory.getInstance().makeUserBindersInteractor().startConversation(inviteesVO, true, new Interactor.Callback<UserBinder>() {
                        public void onSuccess(UserBinder userBinder) {
                            Chat chat = new ChatImpl(userBinder);
                            Log.d(logTag, "startIndividualChat: success with chat = {}", chat);
                            apiCallback.onCompleted(chat);
                        }

                        @Override
                        public void onCompleted(UserBinder res) {
                            onSuccess(res);
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            Log.e(logTag, "startIndividualChat: onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                            errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                            errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                            apiCallback.onError(errorCode, errorMessage);
                        }
                    });
                }
            }

            @Override
            public void onCompleted(List<UserBinder>res) {
                onSuccess(res);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(logTag, "startIndividualChat: retrieveConversations onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                apiCallback.onError(errorCode, errorMessage);
            }
        });
    }

    @Override
    public void declineChat(Chat chat, final ApiCallback<Void> apiCallback) {
        Log.d(logTag, "declineChat() called with chat = {}. callback = {}", chat.getId(), apiCallback);
        UserBinder userBinder = ((ChatImpl)chat).getUserBinder();
        InteractorFactory.getInstance().makeUserBindersInteractor().declineBinder(userBinder, new Interactor.Callback<Void>() {
            public void onSuccess(Void aVoid) {
                Log.d(logTag, "declineChat() success!");
                apiCallback.onCompleted(null);
            }

            @Override
            public void onCompleted(Void res) {
                onSuccess(res);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(logTag, "declineChat() failed with errorCode = {}, errorMessage = {}", errorCode, errorMessage);
                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                apiCallback.onError(errorCode, errorMessage);
            }
        });

    }

    @Override
    public void acceptChat(Chat chat, final ApiCallback<Void> apiCallback) {
        Log.d(logTag, "acceptChat() called with chat = {}. callback = {}", chat.getId(), apiCallback);
        UserBinder userBinder = ((ChatImpl)chat).getUserBinder();
        InteractorFactory.getInstance().makeUserBindersInteractor().acceptBinder(userBinder, new Interactor.Callback<Void>() {
            public void onSuccess(Void aVoid) {
                Log.d(logTag, "acceptChat() success!");
                apiCallback.onCompleted(null);
            }

            @Override
            public void onCompleted(Void res) {
                onSuccess(res);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(logTag, "acceptChat() failed with errorCode = {}, errorMessage = {}", errorCode, errorMessage);
                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                apiCallback.onError(errorCode, errorMessage);
            }
        });
    }

    @Override
    public Chat getChatById(String chatId) {
        UserBinder userBinder = UserBinderUtils.getUserBinder(chatId);
        if (userBinder == null) {
            return null;
        } else {
            return new ChatImpl(userBinder);
        }
    }

    @Override
    public void deleteOrLeaveChat(Chat chat, final ApiCallback<Void> apiCallback) {
        Log.d(logTag, "deleteOrLeaveChat() called with: chat = {}, apiCallback = {}", chat, apiCallback);
        UserBinder userBinder = ((ChatImpl)chat).getUserBinder();
        InteractorFactory.getInstance().makeUserBindersInteractor().deleteBinder(userBinder, new Interactor.Callback<Void>() {
            public void onSuccess(Void aVoid) {
                Log.d(logTag, "deleteOrLeaveChat: success");
                apiCallback.onCompleted(null);
            }

            @Override
            public void onCompleted(Void res) {
                onSuccess(res);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(logTag, "deleteOrLeaveChat: onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                apiCallback.onError(errorCode, errorMessage);
            }
        });
    }
}
