/*
 * Callbacks for a member list: sync and refresh start and finish, member events that each carry an
 * int member type and a user or board id, maps of named long values for stats, totals and counts,
 * a data-cleared signal and an error signal with no detail.
 */
package com.belrazo.binder.board;

import java.util.Map;

public interface MemberListener {

    void onSyncStarted();

    void onSyncFinished();

    void onRefreshStarted();

    void onRefreshFinished();

    void onMemberUpdated(int memberType, String userOrBoardId);

    void onMemberInvited(int memberType, String userOrBoardId);

    void onMemberJoined(int memberType, String userOrBoardId);

    void onMemberDeleted(int memberType, String userOrBoardId);

    void onMemberLeft(int memberType, String userOrBoardId);

    void onMemberSuspended(int memberType, String userOrBoardId);

    void onMemberRestored(int memberType, String userOrBoardId);

    void onMemberRemoved(int memberType, String userOrBoardId);

    void onStatsUpdated(Map<String, Long> stats);

    void onTotalsUpdated(Map<String, Long> totals);

    void onCountsUpdated(Map<String, Long> counts);

    void onDataCleared();

    void onError();

}
