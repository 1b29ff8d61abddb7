/*
 * Manages a process-wide passcode cache, a static list with one record per agentId shared by every
 * controller, and applies those passcodes to an XeAgentInteractor. A cached passcode is readable
 * only for 300000 ms (five minutes) after its timestamp, and setAgentTimeStampCurrent restarts
 * that window each time the passcode is used. updatePasscodeState records whether the server
 * accepted the passcode, and isPasscodeValid reports that result. Agents that are not
 * password-protected never get a record.
 */
package com.belrazo.binder.ui.xeagent;

import com.belrazo.binder.model.entity.XeAgent;
import com.belrazo.binder.model.interactor.XeAgentInteractor;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The controller to manage the passcode for user agent
 */
public class CUserAgentPasscodeController {
    private final static String TAG = "CUserAgentPasscodeController";
    private XeAgent agent;
    /**
     * Because it is static, passcodes outlive any one controller or screen. The list is null until
     * the first setAgentPasscode call creates it.
     */
    private static List<CUserAgentPasscode> passcodeCache;
    private XeAgentInteractor interactor;

    public CUserAgentPasscodeController(XeAgent agent, XeAgentInteractor interactor) {
        this.agent = agent;
        this.interactor = interactor;
    }

    /* check if current passcode has expired */
    public boolean checkIfPasscodeExpired() {
        // A missing or expired passcode is cleared from both the interactor and the cache, and the
        // method returns true. A usable one is reapplied to the interactor and its window
        // restarted.
        if (!agent.isPasswordProtected()) {
            return false;
        }

        String passcode = getAgentPasscode();
        if (null != agent) {
            if (StringUtils.isEmpty(passcode)) {
                // clear the passcode
                interactor.clearPasscode(agent);
                // Passing null removes this agent's record.
                setAgentPasscode(null);
                return true;
            } else {
                interactor.setPasscode(agent, passcode);
                setAgentTimeStampCurrent();
                return false;
            }
        } else {
            interactor.clearPasscode(agent);
            setAgentPasscode(null);
            return true;
        }
    }

    /* get the user agent's passcode. Returns null if the passcode has expired. */
    public String getAgentPasscode() {
        // Example: a record stamped at 1,000,000 and read at 1,300,001 gives 300001 > 300000, so
        // null is returned; read at 1,300,000 it is still returned. An expired record stays in the
        // list; only the read returns null.
        if (null == passcodeCache || null == agent) {
            return null;
        }

        if (!agent.isPasswordProtected()) {
            return null;
        }

        CUserAgentPasscode pcode = getAgentPasscodeObj();

        if (null == pcode) {
            return null;
        }

        long lastTime = pcode.getTimestamp();
        long nowTime = System.currentTimeMillis();

        Log.d(TAG, nowTime - lastTime + " millsencond past since last operation");
        if (nowTime - lastTime > 300000) {
            return null;
        }


        return pcode.getPasscode();
    }

    public CUserAgentPasscode getAgentPasscodeObj() {
        // Finds the record by agentId with a linear search. Callers check that passcodeCache is
        // non-null first, because it is iterated directly here.
        String agentId = agent.getAgentId();
        for (CUserAgentPasscode pass : passcodeCache) {
            if (pass.getAgentId().equals(agentId)) {
                return pass;
            }
        }
        return null;
    }

    /* save user agent's passcode */
    public void setAgentPasscode(String passcode) {
        // A null or empty passcode removes the agent's record. Otherwise the existing record is
        // updated, or a new one is added, and its time is stamped either way. The correct flag is
        // left alone, so a new record starts false until updatePasscodeState runs.
        if (null == agent || !agent.isPasswordProtected()) {
            return;
        }

        if (null == passcodeCache) {
            passcodeCache = new ArrayList<>();
        }

        String agentId = agent.getAgentId();
        CUserAgentPasscode pcode = getAgentPasscodeObj();

        if (StringUtils.isEmpty(passcode)) {
            if (null != pcode) {
                passcodeCache.remove(pcode);
            }
            return;
        }

        boolean isNew = false;
        if (null == pcode) {
            pcode = new CUserAgentPasscode();
            isNew = true;
        }

        pcode.setAgentId(agentId);
        pcode.setPasscode(passcode);
        pcode.setTimestamp(System.currentTimeMillis());
        if (isNew) {
            passcodeCache.add(pcode);
        }
    }

    /**
     * Does nothing when the agent has no record, so it never creates one.
     */
    public void setAgentTimeStampCurrent() {
        if ((null == passcodeCache) || (null == agent) || !agent.isPasswordProtected()) {
            return;
        }

        CUserAgentPasscode pcode = getAgentPasscodeObj();
        if (null == pcode) {
            return;
        }

        pcode.setTimestamp(System.currentTimeMillis());
    }

    public void updatePasscodeState(boolean isCorrect) {
        if (null == passcodeCache || null == agent || !agent.isPasswordProtected()) {
            return;
        }

        CUserAgentPasscode pcode = getAgentPasscodeObj();

        if (null == pcode) {
            return;
        }

        // The record is replaced by a fresh copy rather than changed in place. The copy gets a new
        // timestamp, so marking it right or wrong also restarts the five-minute window, and it
        // moves to the end of the list.
        CUserAgentPasscode pcode2 = new CUserAgentPasscode();
        pcode2.setAgentId(pcode.getAgentId());
        pcode2.setTimestamp(System.currentTimeMillis());
        pcode2.setPasscode(pcode.getPasscode());
        pcode2.setCorrectPasscode(isCorrect);
        passcodeCache.remove(pcode);
        passcodeCache.add(pcode2);
    }

    /**
     * An unprotected agent counts as valid, but only once the cache exists. Otherwise the result
     * is the last server outcome stored by updatePasscodeState.
     */
    public boolean isPasscodeValid() {
        if (null == passcodeCache || null == agent) {
            return false;
        }

        if (!agent.isPasswordProtected()) {
            return true;
        }

        CUserAgentPasscode pcode = getAgentPasscodeObj();
        if (null == pcode) {
            return false;
        }

        return pcode.isCorrectPasscode();
    }
}
