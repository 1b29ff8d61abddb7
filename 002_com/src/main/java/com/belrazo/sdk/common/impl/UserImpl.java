/*
 * Wraps a UserObject as a User whose getters return values copied once in the constructor, so they
 * show the object's state at wrap time. fetchAvatar answers from the cached picture when there is
 * one and otherwise asks the server using the wrapped object's two ids. getSharedChats runs a
 * member-profile interactor and turns the binders it returns into ChatImpl instances. Equality and
 * hashing defer to the wrapped UserObject. Parceling writes only the id and object id, so a user
 * rebuilt from a parcel carries just those two values.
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

    private static final String TAG = UserImpl.class.getSimpleName();

    /**
     * Kept alongside the copied fields because the ids, equality and the interactor setup all read
     * from it.
     */
    private final UserObject userObject;

    private final String uniqueId;
    private final String orgId;
    private final String firstName;
    private final String lastName;
    private final String email;
    private final String title;
    private final String picture;

    private final boolean online;
    private final boolean myself;

    /**
     * Copies the fields eagerly, so the getters below never call back into userObj.
     */
    public UserImpl(UserObject userObj) {
        userObject = userObj;

        uniqueId = userObj.getUniqueId();
        orgId = userObj.getOrgId();
        firstName = userObj.getFirstName();
        lastName = userObj.getLastName();
        picture = userObj.getPicture();
        myself = userObj.isMyself();
        email = userObj.getEmail();
        title = userObj.getJobTitle();
        online = userObj.isOnline();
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
        return title;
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
        // A null or empty picture both fall through to the server fetch.
        if (!TextUtils.isEmpty(picture)) {
            Log.i(TAG, "fetchAvatar(), fetch avatar directly.");
            apiCallback.onCompleted(picture);
        } else {
            Log.i(TAG, "fetchAvatar(), fetch avatar from server.");
            // Passes the object id and id, the same pair that writeToParcel preserves, so the
            // server path still works for a user rebuilt from a parcel.
            MethodWrapper.fetchAvatar(userObject.getObjectId(),
                    userObject.getId(), apiCallback);
        }
    }

    @Override
    public void getSharedChats(@NonNull ApiCallback<List<Chat>> apiCallback) {
        Log.i(TAG, "getSharedChats() called with callback = {}", apiCallback);
        final MemberProfileInteractor memberProfileInteractor =
                InteractorFactory.getInstance().makeMemberProfileInteractor();

        // init binds the interactor to this user and must run before fetchSharedBinders.
        memberProfileInteractor.init(SdkFactory.getBinderSdk(),
                getUserObject());

        memberProfileInteractor.fetchSharedBinders(new Interactor.Callback<List<UserBinder>>() {
            @Override
            public void onCompleted(List<UserBinder> response) {
                Log.i(TAG, "getSharedChats() done with result size = {}", response.size());
                // Releases the interactor as soon as the results arrive, before they are
                // converted.
                memberProfileInteractor.cleanup();
                List<Chat> chatList = new ArrayList<>();
                for (UserBinder binder : response) {
                    // Skips null entries and meet binders: for example, three binders where one is
                    // a meet give a list of two chats.
                    if (binder != null && !binder.isMeet()) {
                        chatList.add(new ChatImpl(binder));
                    }
                }

                apiCallback.onCompleted(chatList);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "getSharedChats() called failed with errorCode = {}, errorMsg = {}",
                        errorCode, errorMsg);

                // Converts the code first because the message is looked up from the converted
                // code, not the raw one.
                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                errorMsg = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                apiCallback.onError(errorCode, errorMsg);
            }
        });

    }

    public UserObject getUserObject(){
        return userObject;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        UserImpl user = (UserImpl) o;
        // Two instances are equal exactly when their wrapped objects are, whatever the copied
        // fields hold.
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
                ", mTitle='" + title + '\'' +
                ", mLastName='" + lastName + '\'' +
                ", mIsOnline='" + online + '\'' +
                ", isMyself='" + myself + '\'' +
                '}';
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // The write order, id then object id, must match the read order in createFromParcel.
        dest.writeString(userObject.getId());
        dest.writeString(userObject.getObjectId());
    }

    public static final Parcelable.Creator<UserImpl> CREATOR = new Parcelable.Creator<UserImpl>() {
        @Override
        public UserImpl createFromParcel(Parcel source) {
            String id = source.readString();
            String objectId = source.readString();
            // The rebuilt UserObject has only the two ids set, so names, email, picture and flags
            // come from a fresh UserObject.
            UserObject userObject = new UserObject();
            userObject.setId(id);
            userObject.setObjectId(objectId);

            return new UserImpl(userObject);
        }

        @Override
        public UserImpl[] newArray(int size) {
            // Required by Parcelable.Creator for building typed arrays.
            return new UserImpl[size];
        }
    };
}
