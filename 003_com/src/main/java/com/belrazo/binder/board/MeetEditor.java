package com.belrazo.binder.board;

import com.belrazo.binder.BinderSession;

import java.util.List;

public abstract class MeetEditor extends UserPresenter {

    public MeetEditor(BinderSession session) {
        super(session);
    }

    public abstract void setListener(ChatListener listener);

    public abstract List<BoardRef> getBoards();

    public abstract int scheduleMeet(String meetName, long startTime, long endTime, BoardRef binder, String description);

    public abstract int updateMeetTitle(BoardRef board, String title);

    public abstract int updateMeetDescription(BoardRef board, String description);

    public abstract int updateMeetTime(BoardRef board, long startTime, long endTime);

    public abstract int joinMeet(BoardRef board);

    public abstract int updateMeetMembers(BoardRef board, String topic, List<String> focusNetworkIds, List<String> emails, List<BinderGroup> groups);

}
