/*
 * Abstract contract for editing meet boards on top of UserPresenter. A listener receives results,
 * getBoards exposes the known boards, and each schedule, update, join or invite method returns an
 * int at once. In MeetEditorImpl the final outcome reaches the listener later.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.BinderSession;

import java.util.List;

public abstract class MeetEditor extends UserPresenter {

    public MeetEditor(BinderSession session) {
        super(session);
    }

    public abstract void setListener(ChatListener listener);

    public abstract List<BoardItem3> getBoards();

    public abstract int scheduleMeet(String meetName, long startTime, long endTime, BoardItem3 binder, String description);

    public abstract int updateMeetTitle(BoardItem3 board, String title);

    public abstract int updateMeetDescription(BoardItem3 board, String description);

    public abstract int updateMeetTime(BoardItem3 board, long startTime, long endTime);

    public abstract int joinMeet(BoardItem3 board);

    public abstract int updateMeetMembers(BoardItem3 board, String topic, List<String> focusNetworkIds, List<String> emails, List<BinderGroup> groups);

}
