/*
 * Shares one static view model instance across callers. getInstance rebinds it whenever the
 * binder's object id differs, and the getters read channel status and invited time from the bound
 * binder. Callers count themselves in with subscribe and out through onCleared. When the count
 * reaches zero, the binder and the static instance are dropped and the next getInstance builds a
 * fresh one.
 */
package com.belrazo.binder.ui.chat;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.databinding.ObservableBoolean;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.ui.util.BinderUtil;

public class ChatClientPendingViewModel extends ViewModel {

    private MutableLiveData<Integer> info;
    private int subscriberCount = 0;
    private BinderObject binderObject = null;

    private static ChatClientPendingViewModel instance;
    private ObservableBoolean suspended = new ObservableBoolean();

    private ChatClientPendingViewModel(BinderObject binderObject) {
        bindObject(binderObject);
    }

    /**
     * A null binder never matches, so it always rebinds. Rebinding resets info and the count to 0
     * but keeps suspended. LiveData.setValue inside bindObject requires the main thread.
     */
    public static synchronized ChatClientPendingViewModel getInstance(BinderObject binderObject) {
        if (instance == null) {
            instance = new ChatClientPendingViewModel(binderObject);
        } else {
            // rebind the shared instance to a different binder
            if (!instance.isSameObject(binderObject)) {
                instance.bindObject(binderObject);
            }
        }
        return instance;
    }

    private void bindObject(BinderObject binderObject) {
        this.binderObject = binderObject;
        if (info == null) {
            info = new MutableLiveData<>();
        }
        info.setValue(0);
        subscriberCount = 0;
    }

    private boolean isSameObject(BinderObject binderObject) {
        if (binderObject == null || this.binderObject == null) {
            return false;
        }
        return TextUtils.equals(binderObject.getObjectId(), this.binderObject.getObjectId());
    }

    public MutableLiveData<Integer> getInfo() {
        if (info == null) {
            info = new MutableLiveData<>();
        }
        return info;
    }

    @Override
    public void onCleared() {
        // Example: two subscribe calls then two clears go 2→1, kept, then 1→0, released; extra
        // clears clamp at 0.
        if (--subscriberCount <= 0) {
            subscriberCount = 0;
            binderObject = null;
            instance = null;
        }
    }

    public void subscribe() {
        subscriberCount++;
    }

    public int getChannelStatus() {
        // Returns -1 here, and getClientInvitedTime returns 0, while no binder is bound.
        int channelStatus = -1;
        if (binderObject != null) {
            channelStatus = BinderUtil.getChannelStatus(binderObject);
        }
        return channelStatus;
    }

    public boolean isSuspended() {
        return suspended.get();
    }

    public void setSuspended(boolean suspended) {
        this.suspended.set(suspended);
    }

    public long getClientInvitedTime() {
        long clientInvitedTime = 0;
        if (binderObject != null) {
            clientInvitedTime = BinderUtil.getClientInvitedTime(binderObject);
        }
        return clientInvitedTime;
    }
}
