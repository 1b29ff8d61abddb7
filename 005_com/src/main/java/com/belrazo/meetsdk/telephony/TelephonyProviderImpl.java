/*
 * Reports the current user's telephony state in a live session and lists the session's dial-in
 * numbers. The joined and mute checks read the user's own roster entry from the session
 * interactor. The number list is read from a session property that holds a JSON array of two
 * parallel arrays, numbers first and locations second, which are paired by index. A missing roster
 * entry gives false or None, and a missing interactor gives an empty list.
 */
package com.belrazo.meetsdk.telephony;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.util.Log;
import com.belrazo.meetsdk.TelephonyProvider;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class TelephonyProviderImpl implements TelephonyProvider {

    // Log
    private static final String logTag = TelephonyProviderImpl.class.getSimpleName();

    // reference
    private MxBinderSdk binderSdk;
    private LiveSessionInteractor liveSessionInteractor;


    public TelephonyProviderImpl(@NonNull MxBinderSdk binderSdk,
                                 @NonNull LiveSessionInteractor mSession) {
        this.binderSdk = binderSdk;
        this.liveSessionInteractor = mSession;
    }

    @Override
    public boolean isTelephonyJoined() {
        // A missing interactor counts as not joined.
        if (this.liveSessionInteractor == null)
            return false;
        SessionRoster myRoster = (SessionRoster) this.liveSessionInteractor.getMyRoster();
        if (null != myRoster) {
            return myRoster.isInTelephonyChannel();
        } else {
            return false;
        }
    }

    @Override
    public TelephonyStatus getStatus() {
        SessionRoster myRoster = (SessionRoster) this.liveSessionInteractor.getMyRoster();
        // Muted and Unmuted apply only while the user is in the telephony channel. A missing
        // roster entry, or one outside the channel, gives None.
        if (null != myRoster && myRoster.isInTelephonyChannel()) {
            return myRoster.isTelephonyMuted() ? TelephonyStatus.Muted : TelephonyStatus.Unmuted;
        } else {
            return TelephonyStatus.None;
        }
    }

    @Override
    public java.util.List<PhoneNumberInfo> getNumbersInfo() {
        List<PhoneNumberInfo> list = new ArrayList<>();
        if (null == this.liveSessionInteractor) {
            Log.e(logTag, "getNumbersInfo: the mLiveSession is invalid!");
            return list;
        }
        try {
            // Reads the "telephone_numbers" property of the session's binder, passing null as the
            // second argument.
            String jsonStringPhoneNumbers = this.binderSdk.getPropertyStringValue(this.liveSessionInteractor.getBinderId(),
                    null, "telephone_numbers");
            Log.d(logTag, "jsonStringPhoneNumbers = " + jsonStringPhoneNumbers);
            if (jsonStringPhoneNumbers.length() > 0) {
                JSONArray jsonArrayAll = new JSONArray(jsonStringPhoneNumbers);
                // Index 0 holds the numbers and index 1 the locations, and any further elements
                // are ignored. For example, [["111","222"],["A","B"]] yields 111/A and 222/B.
                if (jsonArrayAll.length() > 1) {
                    JSONArray jsonArrayTelephoneNumbers = (JSONArray) jsonArrayAll.get(0);
                    JSONArray jsonArrayTelephoneLocations = (JSONArray) jsonArrayAll.get(1);
                    // When the two arrays differ in length, no entries are added.
                    if (jsonArrayTelephoneNumbers.length() == jsonArrayTelephoneLocations.length()) {
                        int size = jsonArrayTelephoneNumbers.length();
                        for (int i = 0; i < size; i++) {
                            PhoneNumberInfo info = new PhoneNumberInfo();
                            info.number = jsonArrayTelephoneNumbers.getString(i);
                            info.location = jsonArrayTelephoneLocations.getString(i);
                            list.add(info);
                        }
                    }
                }
            }
        } catch (JSONException er) {
            // A parse error mid-loop keeps the entries already added, so a partial list can be
            // returned.
            er.printStackTrace();
            Log.e(logTag, "getNumbersInfo: the mLiveSession is invalid!");
        }
        return list;
    }
}
