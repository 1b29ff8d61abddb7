/*
 * Fetches the members of business-group teams through a BizGroupInteractor and keeps each team's
 * successful result in memory, keyed by team ID, so a later request for that team needs no new
 * fetch. fetchTeamsMembers runs fetchTeamMembers for each team and merges all returned members
 * into one map keyed by user ID.
 */
package com.belrazo.core;

import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.interactor.BizGroupInteractor;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.util.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class MEPTeamManager {

    private static final String TAG = "MEPTeamManager";

    private final BizGroupInteractor bizGroupInteractor;
    /**
     * Holds only non-null successful results, and nothing is evicted for the life of this
     * instance; errors are not stored, so a later call tries the fetch again.
     */
    private final Map<String, List<BizGroupMember>> teamMembersCache;

    public MEPTeamManager(BizGroupInteractor bizGroupInteractor) {
        this.bizGroupInteractor = bizGroupInteractor;
        this.teamMembersCache = new HashMap<>();
    }

    public void fetchTeamMembers(UserTeam team, final Interactor.Callback<List<BizGroupMember>> callback) {
        final String teamId = team.getTeamId();
        Log.d(TAG, "fetchTeamMembers(), teamId={}", teamId);
        // A cache hit calls back synchronously, before this method returns, with the same list
        // object stored earlier.
        if (teamMembersCache.containsKey(teamId)) {
            if (callback != null) {
                List<BizGroupMember> cachedMembers = teamMembersCache.get(teamId);
                callback.onCompleted(cachedMembers);
            }
            return;
        }

        bizGroupInteractor.fetchTeamMembers(team, new Interactor.Callback<List<BizGroupMember>>() {
            @Override
            public void onCompleted(List<BizGroupMember> list) {
                if (list != null) {
                    teamMembersCache.put(teamId, list);
                }
                if (callback != null) {
                    callback.onCompleted(list);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (callback != null) {
                    callback.onError(errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * Errors from single teams are swallowed: each completion or error counts the latch down, and
     * the reply that brings it to zero delivers the merged, possibly partial map. Example: three
     * teams with one failure count 3, 2, 1, 0 and report the other two teams' members. The latch
     * is never awaited.
     */
    public void fetchTeamsMembers(Collection<UserTeam> teamList, final Interactor.Callback<Map<String, UserObject>> callback) {
        Log.d(TAG, "fetchTeamsMembers(), teamList size={}", teamList.size());
        if (teamList.size() > 0) {
            final CountDownLatch latch = new CountDownLatch(teamList.size());
            final Map<String, UserObject> membersById = new HashMap<>();
            for (UserTeam team : teamList) {
                fetchTeamMembers(team, new Interactor.Callback<List<BizGroupMember>>() {
                    @Override
                    public void onCompleted(List<BizGroupMember> list) {
                        if (list != null) {
                            for (UserObject member : list) {
                                // A user in several teams appears once, as the last member object
                                // seen for that ID.
                                membersById.put(member.getUserId(), member);
                            }
                        }
                        latch.countDown();
                        if (latch.getCount() == 0) {
                            if (callback != null) {
                                callback.onCompleted(membersById);
                            }
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        latch.countDown();

                        if (latch.getCount() == 0) {
                            if (callback != null) {
                                callback.onCompleted(membersById);
                            }
                        }
                    }
                });
            }
        } else {
            // An empty collection completes at once with an empty map, since no per-team callback
            // would reach the latch.
            if (callback != null) {
                callback.onCompleted(new HashMap<String, UserObject>(0));
            }
        }
    }
}
