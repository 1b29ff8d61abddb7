/*
 * Fills the dial-in screen and builds the string that the view dials. initialize stores call info
 * in which element 0 is matched against a number's location and element 1 against the number
 * itself. onViewCreate uses that info to pick which call-in number to show, so initialize has to
 * run first for a preselection to take effect. The view reference is held between onViewCreate and
 * onViewDestroy, and onSelectPhoneNumber dials only while it is set.
 */
package com.belrazo.binder.ui.meet.telephony;

import android.net.Uri;

import com.belrazo.binder.model.entity.PhoneNumberInfo;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.meetsdk.MxSession;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.List;

public class DialInPresenterImpl implements DialInPresenter {
    private static final String logTag = DialInPresenterImpl.class.getSimpleName();
    private DialInView view;
    private String[] callInfo;

    @Override
    public void initialize(String[] callInfo) {
        this.callInfo = callInfo;
    }

    @Override
    public void cleanup() {

    }

    @Override
    public void onViewCreate(DialInView v) {
        view = v;
        List<PhoneNumberInfo> numbers = LiveMeetManager.getInst().getTelephonyCallinNumbers();
        if(!numbers.isEmpty()) {
            // -1 means no match yet. If neither pass matches, or the call info is null or empty,
            // the first listed number is shown.
            int idx = -1;
            if(callInfo!=null && callInfo.length>0) {
                // Look up by number first, then fall back to location
                int i = 0;
                for (PhoneNumberInfo number : numbers) {
                    // The length check lets a one-element array skip the number pass and go
                    // straight to the location match.
                    if (callInfo.length > 1 && StringUtils.equals(number.number, callInfo[1])) {
                        idx = i;
                        break;
                    }
                    i++;
                }
                if(idx==-1) {
                    i =0;
                    for (PhoneNumberInfo number : numbers) {
                        if (StringUtils.equals(number.location, callInfo[0])) {
                            idx = i;
                            break;
                        }
                        i++;
                    }
                }
            }

            if(idx==-1) {
                idx=0;
            }
            view.setLocationNumber(numbers.get(idx).location, numbers.get(idx).number);
        }
        view.setMeetId(LiveMeetManager.getInst().getMeetId());
        if(LiveMeetManager.getInst().getMyRoster()!=null) {
            view.setParticipantNumber(String.valueOf(LiveMeetManager.getInst().getMyRoster().getParticipantNum()));
        }
    }

    @Override
    public void onViewDestroy() {
        view = null;
    }

    @Override
    public void onSelectPhoneNumber(String number) {
        String dest;
        // Uri.encode turns "#" into "%23" so that it survives as part of a tel URI.
        String encodedHash = Uri.encode("#");
        StringBuilder sb = new StringBuilder();
        // Each comma is a dial pause. For number "100", meet id "42" and participant number 7, the
        // result is "100,,,42%23,,7%23". Without a roster, the part after the meet id is left off.
        sb.append(number)
                .append(",,,")
                .append(LiveMeetManager.getInst().getMeetId())
                .append(encodedHash);
        if (LiveMeetManager.getInst().getMyRoster() != null) {
            sb.append(",,")
                    .append(LiveMeetManager.getInst().getMyRoster().getParticipantNum())
                    .append(encodedHash);
        }
        dest = sb.toString();
        Log.d(logTag, "Call " + dest);
        if (view != null) {
            view.dial(dest);
        }
    }
}
