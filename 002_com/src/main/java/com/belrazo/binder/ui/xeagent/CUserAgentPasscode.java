/*
 * Holds one passcode cache record per agent: the agentId, the passcode, the millisecond time it
 * was last stored or used, and whether the last listing with it succeeded.
 * CUserAgentPasscodeController creates these records and is the only code shown reading or
 * changing them.
 */
package com.belrazo.binder.ui.xeagent;

/**
 * CUserAgentPasscode holds a cached passcode of an agent.
 */
public class CUserAgentPasscode {
    private String agentId;
    private String passcode;
    private long timestamp;
    private boolean correctPasscode;

    public boolean isCorrectPasscode() {
        return correctPasscode;
    }

    public void setCorrectPasscode(boolean correctPasscode) {
        this.correctPasscode = correctPasscode;
    }

    public String getAgentId() {
        return agentId;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public String getPasscode() {
        return passcode;
    }

    public void setPasscode(String passcode) {
        this.passcode = passcode;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
