package com.belrazo.binder.agent;

import com.belrazo.binder.board.FileEntry;
import com.belrazo.binder.board.MemberListManager;
import com.belrazo.binder.board.AgentManager;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Caches passcodes per agent id in a static list shared by all instances. An entry expires 5
 * minutes after its last access.
 */
public class PasscodeCache {

    /**
     * Stays null until the first savePasscode() on a protected agent.
     */
    private static List<PasscodeEntry> entries = null;
    private FileEntry agent;
    private MemberListManager operations = AgentManager.getInstance().getMemberListManager();

    public PasscodeCache(FileEntry agent) {
        this.agent = agent;
    }

    public boolean clearIfUnlocked() {
        // agent is dereferenced here, so it must be non-null.
        if(!agent.isPasscodeProtected())
            return false;

        String passcode = getPasscode();
        if(agent != null) {
            // With no usable passcode, addMember is called and the entry is dropped (returns
            // true). Otherwise the cached passcode is passed to inviteMember and the access time
            // is refreshed.
            if(StringUtils.isEmpty(passcode)) {
                operations.addMember(agent);
                savePasscode(null);
                return true;
            } else {
                operations.inviteMember(agent, passcode);
                touchEntry();
                return false;
            }
        } else {
            operations.addMember(agent);
            savePasscode(null);
            return true;
        }
    }

    public String getPasscode() {
        if(entries == null || agent == null || !agent.isPasscodeProtected())
            return null;

        PasscodeEntry entry = findEntry();
        if(entry == null)
            return null;

        long lastOperation = entry.getLastAccessTime();
        long now = System.currentTimeMillis();
        Logger.debug(now - lastOperation + " millsencond past since last operation");
        // 5 * 60 * 1000 = 300000 ms. An expired entry is ignored here but stays in the list.
        if(now - lastOperation > 5 * 60 * 1000) {    // 5 minute timeout
            return null;
        }

        return entry.getPasscode();
    }

    /**
     * Requires entries to be non-null, which every caller checks or ensures first. The first entry
     * whose agent id equals this agent's id wins.
     */
    public PasscodeEntry findEntry() {
        // find the entry for this agent
        String agentId = agent.getId();
        PasscodeEntry entry = null;
        for(PasscodeEntry e : entries) {
            if(e.getAgentId().equals(agentId)) {
                entry = e;
                break;
            }
        }

        return entry;
    }

    public void savePasscode(String passcode) {
        if(agent == null || !agent.isPasscodeProtected())
            return;

        if(entries == null) {
            entries = new ArrayList<>();
        }

        String agentId = agent.getId();
        PasscodeEntry entry = findEntry();

        // remove this entry
        if(StringUtils.isEmpty(passcode)) {
            if(null != entry) {
                entries.remove(entry);
            }
            return;
        }

        // Reusing an existing entry keeps its verified flag. Saving also resets the access time.
        if(null == entry) {
            entry = new PasscodeEntry();
        }
        entry.setAgentId(agentId);
        entry.setPasscode(passcode);
        entry.setLastAccessTime(System.currentTimeMillis());
        if(!entries.contains(entry)) {
            entries.add(entry);
        }
    }

    public void touchEntry() {
        if(entries == null || agent == null || !agent.isPasscodeProtected())
            return;

        PasscodeEntry entry = findEntry();
        if(entry == null)
            return;

        entry.setLastAccessTime(System.currentTimeMillis());
    }

    public void setVerified(boolean verified) {
        if(entries == null || agent == null || !agent.isPasscodeProtected())
            return;

        PasscodeEntry entry = findEntry();
        if(entry == null)
            return;

        // Replaces the entry rather than changing it in place. The access time is reset and the
        // entry moves to the end of the list.
        PasscodeEntry newEntry = new PasscodeEntry();
        newEntry.setAgentId(entry.getAgentId());
        newEntry.setLastAccessTime(System.currentTimeMillis());
        newEntry.setPasscode(entry.getPasscode());
        newEntry.setVerified(verified);

        entries.remove(entry);
        entries.add(newEntry);
    }

    public boolean isVerified() {
        if(agent == null)
            return false;

        // An unprotected agent always counts as verified. A protected agent with no entry does
        // not.
        if(!agent.isPasscodeProtected())
            return true;

        PasscodeEntry entry = entries == null ? null : findEntry();
        if(entry == null)
            return false;

        return entry.isVerified();
    }
}
