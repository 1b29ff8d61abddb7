/*
 * Keeps per-board flags, id caches and queues of pending access-time updates, all in static
 * collections, so every tracker instance shares them. Callers queue board or group ids with
 * queueAccessUpdate, and flushAccessUpdates later turns each id into a request through the
 * client's chat manager while connected. Each request carries a parameter map as its payload, and
 * onResponse reads it back to queue the id again when the server does not report success.
 * syncBoardAccess prunes the board flags against the visible members of the current board
 * snapshot.
 */
package com.belrazo.binder;

import com.belrazo.proto.Protocol.AccessGroup;
import com.belrazo.proto.Protocol.AccessGroup.AccessGroupBuilder;
import com.belrazo.proto.Protocol.BoardMember;
import com.belrazo.proto.Protocol.BoardMember.BoardMemberBuilder;
import com.belrazo.proto.Protocol.ClientInfo;
import com.belrazo.proto.Protocol.ClientInfo.CommentAuthorMessageBuilder;
import com.belrazo.proto.Protocol.DownloadCallback;
import com.belrazo.proto.Protocol.PageCallback;
import com.belrazo.proto.Protocol.ResultCode;
import com.belrazo.binder.merge.BoardSnapshot;
import com.belrazo.binder.merge.SyncMerger;
import com.belrazo.binder.transport.ResponseCallback;
import com.belrazo.binder.util.Logger2;
import com.belrazo.binder.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A helper class to update binder access time back to server.
 * 
 */
public class BoardAccessTracker implements ResponseCallback {
	private static final Logger2 LOG = Logger2.getLogger(BoardAccessTracker.class);

	private BinderClient session = null;
	
	/**
	 * Static, so a flag set through one tracker is seen by every other; keys are compared against
	 * member client ids in syncBoardAccess.
	 */
	private static ConcurrentHashMap<String, Boolean> boardFlags = new ConcurrentHashMap<String, Boolean>();
    private static ConcurrentHashMap<String, Boolean> flagCache = new ConcurrentHashMap<String, Boolean>();
	
	/**
	 * Maps a board id to the value returned by the data store lookup in cacheRemoteId, while
	 * localIds stores whatever chat id the caller passes.
	 */
	private static ConcurrentHashMap<String, String> remoteIds = new ConcurrentHashMap<String, String>();
	private static ConcurrentHashMap<String, String> localIds = new ConcurrentHashMap<String, String>();
			
	// for access timestamp
	private static Set<String> pendingGroupAccess = new HashSet<String>();
	/**
	 * Plain HashSets, guarded by synchronizing on the set itself in queueAccessUpdate and
	 * flushAccessUpdates.
	 */
	private static Set<String> pendingBoardAccess = new HashSet<String>();

	public BoardAccessTracker(BinderClient session) {
		this.session = session;
	}
	
	/**
	 * Empty or null ids are ignored, and a later call for the same id overwrites the earlier flag.
	 */
	public void setBoardFlag( boolean flag, String boardId ) {
		if( StringUtils.isEmpty( boardId ) )
			return;
		
		boardFlags.put( boardId, flag );
	}
    /**
     * Drops every flag whose id is not the client id of a visible member in the current snapshot,
     * so hidden members count as absent and lose their flags too. With no snapshot or board
     * nothing changes, and with zero members all flags are cleared.
     */
    public void syncBoardAccess() {
        BoardSnapshot snapshot = session.getSession().getBoardSnapshot();
        if( snapshot == null || snapshot.getBoard() == null )
            return;

        Map<String,BoardMember> boardUsers = new HashMap<String,BoardMember>();
        BoardMember boardMember = null;
        if( snapshot.getBoard().getMemberCount() == 0 ) {
            boardFlags.clear();
            return;
        }

        for( BoardMember member : snapshot.getBoard().getMembers() ) {
            if( member.isHidden() )
                continue;

            boardUsers.put( member.getClient().getId(), member );
        }

        List<String> deleteList = new ArrayList<String>();
        for( String id : boardFlags.keySet() ) {
            boardMember = boardUsers.get( id );
            if( boardMember == null )
                deleteList.add( id );
        }

        for( String id : deleteList )
            boardFlags.remove( id );

        deleteList.clear();
        boardUsers.clear();
    }

    /**
     * Returns false for a null id and for an id that was never flagged, because the map lookup
     * then yields null.
     */
    public boolean isBoardFlagged( String boardId ) {
		Boolean flag = false;
		
		if( boardId != null )
			flag = boardFlags.get( boardId );			
		
		if( flag != null )
			return flag.booleanValue();
		
		return false;
	}
	
	/**
	 * Check if the user is online in the current board snapshot.
	 * 
	 * @param userId - user id
	 * @return true if online, false otherwise
	 */
	public Boolean isMemberOnline( String userId ) {
		// always false if user is not connected
		if( session.getSession().getState() != UserState.USER_STATE_ONLINE )
			return false;
		
		// Searches the snapshot's user list, not the board members. The first user whose id equals
		// userId decides the result, and an unknown id gives false.
		BoardSnapshot snapshot = session.getSession().getBoardSnapshot();
		if( snapshot == null )
			return false;
				
		if( snapshot.getUsers().getCount() > 0 ) {
			for( ClientInfo client : snapshot.getUsers().getItems() ) {
				if( client.getId().equals( userId ) ) {
					return client.isOnline();					
				}
			}
		}
				
		return false;
	}
	
	/**
	 * Duplicate ids collapse in the set, so queuing the same id twice before a flush still sends
	 * one request.
	 */
	public void queueAccessUpdate( String id, boolean group ) {
		if( StringUtils.isEmpty( id ) )
			return;
		
		if( group )
			synchronized (pendingGroupAccess) {
				pendingGroupAccess.add( id );
			}
		else
			synchronized (pendingBoardAccess) {
				pendingBoardAccess.add( id );			
			}
	}
	
	/**
	 * Does nothing while disconnected, so queued ids wait for a later flush. Board access is sent
	 * before group access, and each set stays locked while it is emptied and its requests go out;
	 * board ids that cannot be sent yet are queued again.
	 */
	public void flushAccessUpdates() {
		if( !session.isConnected() )
			return;
		
		synchronized (pendingBoardAccess) {
			if( pendingBoardAccess.size() > 0 ){
				// The ids are copied and the set is cleared before sending because
				// sendUserAccessTime may queue an id again into this same set. The lock is
				// reentrant, so that call does not block this thread.
				List<String> ids = new ArrayList<String>( pendingBoardAccess );
				pendingBoardAccess.clear();
				for( String id : ids ) {
					sendUserAccessTime( id );
				}
			}			
		}
		
		synchronized(pendingGroupAccess) {
			if( pendingGroupAccess.size() > 0 ) {
				// sendGroupAccessTime never re-adds ids, so this set can be iterated directly and
				// cleared afterwards.
				for( String id : pendingGroupAccess ) {
					sendGroupAccessTime( id );
				}
				
				pendingGroupAccess.clear();
			}
		}
	}
	
	/**
	 * send user access time
	 * 
	 * @param userId
	 */
	private void sendUserAccessTime( String userId ) {
		if( userId == null || userId.length() == 0 )
			return;
		
		if( session == null )
			return;

		BoardMember boardMember = null;		
		BoardSnapshot snapshot = session.getSession().getBoardSnapshot();
		
		// Without a snapshot that has members the id cannot be matched, so it goes back to the
		// board queue for a later flush.
		if( snapshot == null || snapshot.getBoard() == null || snapshot.getBoard().getMemberCount() == 0 ) {
			queueAccessUpdate( userId, false );
			return;
		}
		
		// find board user from snapshot
		long memberId = BoardSnapshot.parseId( userId );
		// Only a positive parsed id is looked up; an id that matches no member is queued again
		// without a request.
		if( memberId > 0 )
			boardMember = SyncMerger.findBySequence(snapshot.getBoard().getMembers(), memberId );
		
		if( boardMember == null ) {
			queueAccessUpdate( userId, false );
			return;
		}
		
		// Only the member's sequence is sent, with the timestamp field set to 0.
		BoardMemberBuilder memberBuilder = BoardMember.newBuilder();
		memberBuilder.setSequence( boardMember.getSequence() );
		memberBuilder.setTimestamp( 0 );
		
		CommentAuthorMessageBuilder clientBuilder = ClientInfo.newBuilder(); 
		clientBuilder.setBoardMember( memberBuilder.build() );
						
		// This map becomes the payload handed back to onResponse, which uses its type, group and
		// value entries to queue the id again on failure.
		Map<String, Object> param = new HashMap<String, Object>();
		param.put( "type", "UpdateBoardAccessTime" );
		param.put( "group", false );
		param.put( "value", userId );
		
		session.getChatManager().sendUserRequest(clientBuilder.build(), this, param);		
	}
	
	/**
	 * send board group access time
	 * 
	 * @param boardId
	 */
	private void sendGroupAccessTime( String boardId ) {
		if( StringUtils.isEmpty( boardId ) )
			return;
		
		BoardSnapshot snapshot = session.getSession().getBoardSnapshot();		
		// Unlike a board id, a group id is dropped rather than queued again when there is no
		// snapshot or board.
		if( snapshot == null || snapshot.getBoard() == null )
			return;
		
		long currentTime = System.currentTimeMillis();		
		// For board id "42" the group sought is "Board_42", matched against existing group names
		// without regard to case.
		String groupName = "Board_" + boardId;
		AccessGroup accessGroup = null;
 
		List<AccessGroup> groups = snapshot.getBoard().getGroups();
		if( groups != null && groups.size() > 0 ) {
			for( AccessGroup group : groups ) {
				if( group.getName().equalsIgnoreCase( groupName ) ) {
					accessGroup = group;
					break;
				}
			}			
		}	
										
		AccessGroupBuilder jsonBuilder = AccessGroup.newBuilder();
		
		// A missing group gets a fresh random UUID and the name, while an existing one keeps its
		// UUID. In both cases the timestamp set next replaces any value copied from the existing
		// group with the current time in milliseconds.
		if( accessGroup == null ) {
			jsonBuilder.setUuid( UUID.randomUUID().toString() );
			jsonBuilder.setName( groupName );						
		} else {
			jsonBuilder.setUuid( accessGroup.getUuid() );			
			jsonBuilder.setTimestamp( accessGroup.getTimestamp() );
		}
					
		jsonBuilder.setTimestamp( String.valueOf( currentTime ) );
						
		CommentAuthorMessageBuilder clientBuilder = ClientInfo.newBuilder();
		clientBuilder.setAccessGroup( jsonBuilder.build() );
		
		Map<String, Object> param = new HashMap<String, Object>();
		param.put( "type", "UpdateBoardAccessTime" );
		param.put( "group", true );
		param.put( "value", boardId );
								
		session.getChatManager().sendGroupRequest(clientBuilder.build(), this, param);		
	}		
	
	/**
	 * True if the id waits in either queue, so a board id and a group id with the same value are
	 * not told apart.
	 */
	public boolean isPendingAccess( String id ) {
		if( StringUtils.isEmpty( id ) )
			return false;
					
		return pendingBoardAccess.contains(id) || pendingGroupAccess.contains(id);
	}
	
	/**
	 * The value cached is the data store's lookup of remoteId under the proxy user name, and
	 * nothing is cached when that lookup is empty.
	 */
	public void cacheRemoteId( String remoteId, String boardId ) {
		if( StringUtils.isEmpty( boardId ) || StringUtils.isEmpty( remoteId ) )
			return;
		
		String chatId = session.getDataStore().lookup( session.getProxyUserName(), remoteId );
		
		if( StringUtils.isNotEmpty( chatId ) )
			remoteIds.put( boardId, chatId );
	}
	
	/**
	 * Removes the data store entry keyed by the cached value and then drops the cache entry. Does
	 * nothing when no value was cached for the board.
	 */
	public void removeRemoteId( String boardId ) {
		if( StringUtils.isEmpty( boardId ) )
			return;
		
		String remoteId = getRemoteId(boardId);
		if( StringUtils.isNotEmpty( remoteId ) ) {
			session.getDataStore().remove( remoteId );
			remoteIds.remove( boardId );
		}
	}
	
	public String getRemoteId( String boardId ) {
		if( StringUtils.isEmpty( boardId ) )
			return null;
		
		return remoteIds.get( boardId );
	}
	
	/**
	 * Both ids must be non-empty, and an existing entry for the board is overwritten.
	 */
	public void cacheLocalId( String chatId, String boardId ) {
		if( StringUtils.isEmpty( boardId ) || StringUtils.isEmpty( chatId ) )
			return;
		
		localIds.put( boardId, chatId );
	}
	
	public String getLocalId( String boardId ) {
		if( StringUtils.isEmpty( boardId ) )
			return null;
		
		return localIds.get( boardId );
	}

	@Override
	public void onResponse(DownloadCallback response, PageCallback callback, Object payload) {
		// Only map payloads built by the send methods are handled. For those, a non-success result
		// code queues the value again in the board or group set chosen by the group entry.
		if( payload == null )
			return;

		if( payload instanceof Map<?, ?> ) {
			@SuppressWarnings("unchecked")
			Map<String,Object> paramMap = (Map<String,Object>)payload;
			String type = (String)paramMap.get("type");
			String value = (String)paramMap.get("value");
			Boolean group = (Boolean)paramMap.get("group");

			if( type.equals( "UpdateBoardAccessTime") ) {
				if( response.getResultCode() != ResultCode.RESPONSE_SUCCESS )
					queueAccessUpdate(value, group.booleanValue() );
			}
		}
	}
}
