/*
 * Adapts a UserObject to the SDK's User by copying its profile fields into final fields at
 * construction, so the getters return that snapshot rather than the entity's current values. Two
 * methods go back to the server: fetchAvatar when no picture is cached, and getSharedChats, which
 * queries binders shared with this user and turns the non-meet ones into ChatImpl objects.
 * Equality and hashing follow the wrapped UserObject. Parceling keeps only its id and object id,
 * from which the Creator rebuilds a minimal UserObject.
 */
package com.belrazo.sdk.common.impl;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MemberProfileInteractor;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.model.User;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UserImpl implements User {
    private static final String logTag = UserImpl.class.getSimpleName();
    private final UserObject userObject;
    private final String uniqueId;
    private final String orgId;
    private final String firstName;
    private final String lastName;
    private final String email;
    private final String jobTitle;
    private final String picture;
    private final boolean online;
    private final boolean myself;

    /**
     * userObject is dereferenced right away, so it must not be null; TeamMember and UserContact
     * instances are also passed in here.
     */
    public UserImpl(UserObject userObject) {
        this.userObject = userObject;
        this.uniqueId = userObject.getUniqueId();
        this.orgId = userObject.getOrgId();
        this.firstName = userObject.getFirstName();
        this.lastName = userObject.getLastName();
        this.picture = userObject.getPicture();
        this.myself = userObject.isMyself();
        this.email = userObject.getEmail();
        this.jobTitle = userObject.getJobTitle();
        this.online = userObject.isOnline();
    }

    @Override
    public String getOrgId() {
        return orgId;
    }

    @Override
    public String getUniqueId() {
        return uniqueId;
    }

    @Override
    public String getFirstName() {
        return firstName;
    }

    @Override
    public String getLastName() {
        return lastName;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public String getTitle() {
        return jobTitle;
    }

    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean isMyself() {
        return myself;
    }

    @Override
    public void fetchAvatar(ApiCallback<String> apiCallback) {
        // A non-empty cached picture is returned synchronously with no server call; a null or
        // empty picture falls through to MethodWrapper with the object id and the id.
        if (!TextUtils.isEmpty(picture)) {
            Log.i(logTag, "fetchAvatar(), fetch avatar directly.");
            apiCallback.onCompleted(picture);
        } else {
            Log.i(logTag, "fetchAvatar(), fetch avatar from server.");
            MethodWrapper.fetchAvatar(userObject.getObjectId(), userObject.getId(), apiCallback);
        }
    }

    @Override
    public void getSharedChats(@NonNull final ApiCallback<List<Chat>> apiCallback) {
        Log.i(logTag, "getSharedChats() called with callback = {}", apiCallback);
        // A new interactor is made for each call and is initialized with the binder SDK and this
        // user's entity before the query is issued.
        final MemberProfileInteractor memberProfileInteractor = InteractorFactory.getInstance().makeMemberProfileInteractor();
        memberProfileInteractor.init(SdkFactory.getBinderSdk(), getUserObject());
        memberProfileInteractor.retrieveSharedBinders(new Interactor.Callback<List<UserBinder>>() {
            @Override
            public void onCompleted(List<UserBinder> entities) {
                Log.i(logTag, "getSharedChats() done with result size = {}", entities.size());
                // The interactor is released as soon as results arrive; the chat list is then
                // built from the entities already delivered.
                memberProfileInteractor.cleanup();
                final List<Chat> chatList = new ArrayList<>();
                for (UserBinder userBinder : entities) {
                    // Null entries and meet binders are skipped, so the result can be shorter than
                    // entities; for example, 3 binders of which one is a meet give 2 chats.
                    if (userBinder != null && !userBinder.isMeet()) {
                        chatList.add(new ChatImpl(userBinder));
                    }
                }
                apiCallback.onCompleted(chatList);
            }

            @Override
            public void onError(int err, String message) {
                Log.e(logTag, "getSharedChats() called failed with errorCode = {}, errorMsg = {}", err, message);
                // The raw code is converted to an SDK code, and the message is taken from that
                // converted code.
                int ErrCode = ErrorCodeUtils.convertToSDKErrorCode(err);
                String ErrMsg = ErrorCodeUtils.convertToSDKErrorMessage(ErrCode);
                apiCallback.onError(ErrCode, ErrMsg);
            }
        });
    }

    public UserObject getUserObject() {
        return userObject;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        UserImpl user = (UserImpl) o;

        // Two wrappers are equal when their UserObjects are, whatever the copied fields hold;
        // hashCode uses the same object, so the two stay consistent.
        return userObject.equals(user.userObject);
    }

    @Override
    public int hashCode() {
        return userObject.hashCode();
    }

    @Override
    public String toString() {
        return "User{" +
                "mUniqueID='" + uniqueId + '\'' +
                ", mOrgID='" + orgId + '\'' +
                ", mFirstName='" + firstName + '\'' +
                ", mLastName='" + lastName + '\'' +
                ", mEmail='" + email + '\'' +
                ", mTitle='" + jobTitle + '\'' +
                ", mLastName='" + lastName + '\'' +
                ", mIsOnline='" + online + '\'' +
                ", isMyself='" + myself + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the id and the object id go into the parcel, so the restored user's other fields
        // come from the bare UserObject built in createFromParcel.
        dest.writeString(userObject.getId());
        dest.writeString(userObject.getObjectId());
    }

    public static final Parcelable.Creator<UserImpl> CREATOR = new Parcelable.Creator<UserImpl>() {

        @Override
        public UserImpl createFromParcel(Parcel source) {
            String id = source.readString();
            String objectId = source.readString();

            UserObject userObject = new UserObject();
            userObject.setId(id);
            userObject.setObjectId(objectId);
            return new UserImpl(userObject);
        }

        @Override
        public UserImpl[] newArray(int size) {
            return new UserImpl[size];
        }
    };
}
