/*
 * Tracks per-board notification-off flags, a set of board ids whose access-time update still has
 * to be sent, and two chat/board id maps, all held in static maps that every instance shares.
 * markPendingUpdate adds ids and flushPendingUpdates drains them through sendAccessTimeUpdate.
 * That method builds a single-member board update and hands it to the board service with this
 * object as the callback, so onResponse can mark a failed id again. setAccess fills the flags, and
 * pruneStaleEntries trims them against the current board's visible members. mapChatToBoard
 * resolves a stored id through LocalDataStore, and removeChatMapping drops both the stored and the
 * cached entry.
 */
package com.belrazo.binder;

import com.belrazo.binder.GroupSource.RequestCallback;
import com.belrazo.binder.storage.LocalDataStore;
import com.belrazo.binder.sync.OfflineSync;
import com.belrazo.binder.sync.RequestQueue;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.binder.util.TagLogger;
import com.belrazo.board.BoardProto.BoardInfo5;
import com.belrazo.board.BoardProto.BoardItem;
import com.belrazo.board.BoardProto.BoardMember2;
import com.belrazo.board.BoardProto.ConnectResponse;
import com.belrazo.board.BoardProto.ResponseCode;
import com.belrazo.board.BoardProto.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BoardAccessManager implements RequestCallback
{
    /**
     * Supplies the request queue, user state, connection state, local storage and board service;
     * it is set once by the constructor.
     */
    private BinderSession sessionManager = null;

    private static final TagLogger LOG = TagLogger.forClass(BoardAccessManager.class);

    /**
     * Maps board id to the notification-off flag set by setAccess. It is read by isNotificationOff and trimmed by
     * pruneStaleEntries.
     */
    private static ConcurrentHashMap<String, Boolean> accessMap = new ConcurrentHashMap<String, Boolean>();
    
    private static ConcurrentHashMap<String, Boolean> statusMap = new ConcurrentHashMap<String, Boolean>();
    
    /**
     * Chat id to the id returned by the local data store lookup; filled by mapChatToBoard, read by
     * getMappedBoardId and cleared per chat by removeChatMapping.
     */
    private static ConcurrentHashMap<String, String> chatToBoardMap = new ConcurrentHashMap<String, String>();
    /**
     * Board id to chat id, written only by mapBoardToChat and read by getMappedChatId.
     */
    private static ConcurrentHashMap<String, String> boardToChatMap = new ConcurrentHashMap<String, String>();
    
    /**
     * Board ids awaiting an access-time update. It is a plain HashSet, so the writers and the
     * flush lock on the set itself.
     */
    private static Set<String> pendingBoardIds = new HashSet<String>();

    public BoardAccessManager(BinderSession sessionManager)
    {
        this.sessionManager = sessionManager;
    }

    /**
     * A null or empty id is ignored; a later call for the same id replaces the earlier flag.
     */
    public void setAccess(boolean access, String boardID)
    {
        if (StringUtils.isEmpty(boardID))
        {
            return;
        }
        accessMap.put(boardID, access);
    }

    // Drops access entries whose board is no longer among the visible members.
    public void pruneStaleEntries()
    {
        // Without a request queue or current board nothing is pruned. An empty member list clears every entry.
        // Otherwise members are keyed by profile id, and hidden members are skipped, so their ids
        // are removed too.
        RequestQueue requestQueue = sessionManager.getSession().getRequestQueue();
        if (requestQueue == null || requestQueue.getCurrentBoard() == null)
        {
            return;
        }
        Map<String, BoardMember2> validBoards = new HashMap<String, BoardMember2>();
        
        if(requestQueue.getCurrentBoard().getEmailsCount() == 0){
            accessMap.clear();
            return;
        }
        
        for (BoardMember2 member : requestQueue.getCurrentBoard().getEmailsList())
        {
            if(member.getHidden()){
               continue;
            }
            validBoards.put(member.getProfile().getId(), member);
        }
        // Stale ids are collected first and removed in a second pass over the collected list.
        List<String> stale = new ArrayList<String>();
        for (String ID : accessMap.keySet())
        {
            BoardMember2 member =  validBoards.get(ID);
            if(member == null){
                stale.add(ID);
            }
        }
        for (String ID : stale)
        {
            accessMap.remove(ID);
        }
        stale.clear();
        validBoards.clear();
    }

    /**
     * Returns false for a null id or an id never passed to setAccess, otherwise the stored flag;
     * e.g. after setAccess(true, "b1"), isNotificationOff("b1") returns true.
     */
    public boolean isNotificationOff(String boardID)
    {
        Boolean access = Boolean.FALSE;
        if (null != boardID)
        {
            access = accessMap.get(boardID);
        }
        return access != null ? access : false;
    }
    
   /**
    * Returns false unless the user is online and a request queue exists. It then returns the
    * notify flag of the first base-info user whose title equals boardID, or false when none
    * matches.
    */
   public Boolean getMemberAccess(String boardID)
    {
        if(sessionManager.getSession().getUserState() != UserState.USER_STATE_ONLINE)
            return false;
        
        RequestQueue requestQueue = sessionManager.getSession().getRequestQueue();
        if (requestQueue == null)
        {
            return false;
        }
        
        if(requestQueue.getBaseInfo().getUsersCount() > 0){
            for (UserInfo board : requestQueue.getBaseInfo().getUsersList()) {
                if( board.getTitle().equals(boardID) ){
                    return board.getNotify();
                }
            }
        }
        
        return false;
    }

    /**
     * Because this is a set, marking the same id twice keeps one entry and sends one update on the
     * next flush.
     */
    public void markPendingUpdate(String boardID)
    {
        if (StringUtils.isEmpty(boardID))
        {
            return;
        }
        synchronized (pendingBoardIds)
        {
            pendingBoardIds.add(boardID);
        }
    }

    public void flushPendingUpdates()
    {
        // While disconnected, pending ids are kept for a later flush. The set is cleared before
        // sending; ids that cannot be sent yet, and failures coming back through onResponse, are marked again.
        if (!sessionManager.isConnected())
        {
            return;
        }
        synchronized (pendingBoardIds)
        {
            if (pendingBoardIds.size() > 0)
            {
                // The ids are copied and the set is cleared before sending, because
                // sendAccessTimeUpdate may call markPendingUpdate. The lock is reentrant, so an id
                // added again lands in the emptied set for the next flush while the loop walks the
                // copy.
                List<String> ids = new ArrayList<String>(pendingBoardIds);
                pendingBoardIds.clear();
                for (String boardID : ids)
                {
                    sendAccessTimeUpdate(boardID);
                }
            }
        }
    }

    /**
     * Returns true only while the id is still waiting for a flush; an empty id returns false.
     */
    public boolean isPendingUpdate(String chatID)
    {
        if (StringUtils.isEmpty(chatID))
        {
            return false;
        }
        return pendingBoardIds.contains(chatID);
    }
    
    /**
     * Takes boardId first and chatId second, the reverse of mapBoardToChat.
     */
    public void mapChatToBoard(String boardId, String chatId)
    {
        if (StringUtils.isEmpty(chatId) || StringUtils.isEmpty(boardId))
        {
            return;
        }
        // Stores the id the signed-in user's stored remote-id map gives for the board. An empty
        // result stores nothing.
        String fileName = new LocalDataStore(sessionManager.getLocalStorage().getRootPath()).lookup(BinderSession.getCurrentUserId(), boardId);
        if (StringUtils.isNotEmpty(fileName))
        {
            chatToBoardMap.put(chatId, fileName);
        }
    }
    
    public void removeChatMapping(String chatId)
    {
        if (StringUtils.isEmpty(chatId))
        {
            return;
        }
        // The stored mapping is dropped before the cached one. An unmapped chat does nothing.
        String fileName = getMappedBoardId(chatId);
        if (StringUtils.isNotEmpty(fileName))
        {
            new LocalDataStore(sessionManager.getLocalStorage().getRootPath()).remove(fileName);
            chatToBoardMap.remove(chatId);
        }
    }
    
    /**
     * Reads only the in-memory map and returns null for an empty id or an unmapped chat.
     */
    public String getMappedBoardId(String chatId)
    {
        if (StringUtils.isEmpty(chatId))
        {
            return null;
        }
        return chatToBoardMap.get(chatId);
    }
    
    /**
     * Takes chatId first and boardId second; an empty id on either side stores nothing.
     */
    public void mapBoardToChat(String chatId, String boardId)
    {
        if (StringUtils.isEmpty(boardId) || StringUtils.isEmpty(chatId))
        {
            return;
        }
        boardToChatMap.put(boardId, chatId);
    }
    
    public String getMappedChatId(String boardId)
    {
        if (StringUtils.isEmpty(boardId))
        {
            return null;
        }
        return boardToChatMap.get(boardId);
    }

    @Override
    public void onResponse(ConnectResponse connectResponse, BoardItem binder, Object data)
    {

        if (data == null)
        {
            return;
        }

        // Only Map payloads are handled. sendAccessTimeUpdate passes a map with the keys type,
        // value and group, and value carries the board id.
        if (data instanceof Map<?, ?>)
        {
            Map<String, Object> map = (Map<String, Object>) data;
            String type = (String) map.get("type");
            String boardID = (String) map.get("value");
            Boolean value = (Boolean) map.get("group");

            // A failed access time update is queued again for the next flush.
            if (type.equals("UpdateBoardAccessTime")
                    && connectResponse.getResponseCode() != ResponseCode.RESPONSE_SUCCESS)
            {
                markPendingUpdate(boardID);
            }
        }
    }

    private void sendAccessTimeUpdate(String boardID)
    {
        if (boardID == null || boardID.length() == 0)
        {
            return;
        }

        if (sessionManager == null)
        {
            return;
        }

        // Sends nothing, and marks the id again, when there is no queue or member list, when the board's page sequence is
        // not positive, or when no member has that sequence.
        BoardMember2 member = null;
        RequestQueue requestQueue = sessionManager.getSession().getRequestQueue();
        if (requestQueue == null || requestQueue.getCurrentBoard() == null || requestQueue.getCurrentBoard().getEmailsCount() == 0)
        {
            markPendingUpdate(boardID);
            return;
        }
        // The board's page sequence from RequestQueue. A sequence of zero or less skips the member
        // search, so member stays null.
        long index = RequestQueue.getPageSequence(boardID);        
        if (index > 0)
        {
        	member = OfflineSync.findBySequence(requestQueue.getCurrentBoard().getEmailsList(), index);
        }
        if (member == null)
        {
            markPendingUpdate(boardID);
            return;
        }
        // The update carries one member holding only the found sequence and a last-visited time of
        // 0.
        BoardMember2.Builder builder = BoardMember2.newBuilder();
        builder.setSequence(member.getSequence());
        builder.setLastVisitedAt(0L);
        BoardInfo5.Builder builder2 = BoardInfo5.newBuilder();
        builder2.addEmails(builder.build());

        // This map comes back as the data argument of onResponse, where type identifies the
        // request and value gives the board id to mark again.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("type", "UpdateBoardAccessTime");
        map.put("group", false);
        map.put("value", boardID);
        sessionManager.getBoardService().updateUserBoard(builder2.build(), this, map);
    }
}
