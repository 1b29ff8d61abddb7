package com.belrazo.binder;

import java.util.List;
import java.util.Vector;

import com.belrazo.binder.util.Logger2;
import com.belrazo.proto.BinderProtos.BoardRequest;
import com.belrazo.proto.BinderProtos.ClientInfo;
import com.belrazo.proto.BinderProtos.Item;
import com.belrazo.proto.BinderProtos.MessageType;
import com.belrazo.proto.BinderProtos.ParamType;
import com.belrazo.proto.BinderProtos.RequestMessage;

/**
 * Reads session, a field not declared here and so inherited from RequestSender; no method in this
 * class assigns it, they only read the user state, the active-state flag and the tick scheduler
 * from it.
 */
public class BoardRequestSender
	extends RequestSender
{
	/**
	 * Shared by all instances and used only to log the user state when a request is refused.
	 */
	private static final Logger2 log = Logger2.getLogger(BoardRequestSender.class);

	public BoardRequestSender(BinderClient ctxt)
	{
		// Nothing else is stored by this constructor, so every method depends on what the
		// superclass sets up from ctxt.
		super(ctxt);
	}

    /**
     * Sends the RequestMessage as the board payload under BOARD_REQUEST_UPDATE_BOARD with a null
     * parameter list, so no Item parameters accompany it.
     */
    public int updateBoard(RequestMessage message)
    {
        // The state is fetched only so the refusal can be logged; the decision to send rests on
        // hasActiveState, not on this value.
        UserState userState = session.getUserState();

        // This guard comes before any builder work, so a refused call has no side effect beyond
        // the debug log line.
        if (!session.hasActiveState())
        {
            log.debug("user state=" + userState);
            // The scheduler is never called on this path, so the caller sees 10102 in place of a
            // sendRequest result and must check for it.
            return 10102;
        }

        BoardRequest.Builder requestBuilder = BoardRequest.newBuilder();

        // Only the board field is set here; the user field stays unset, which is what separates
        // board requests from the user requests further down.
        requestBuilder.setBoard(message);

        BoardRequest request = requestBuilder.build();

        // The integer from sendRequest is returned unchanged, so success and error codes are
        // whatever the scheduler defines.
        return session.getTickScheduler().sendRequest(MessageType.BOARD_REQUEST_UPDATE_BOARD, request, null);
    }

    /**
     * Same pattern as updateBoard with BOARD_REQUEST_CREATE_PAGE; creating a page takes no item
     * list.
     */
    public int createPage(RequestMessage message)
    {
        UserState userState = session.getUserState();

        if (!session.hasActiveState())
        {
            log.debug("user state=" + userState);
            return 10102;
        }

        BoardRequest.Builder requestBuilder = BoardRequest.newBuilder();

        requestBuilder.setBoard(message);

        BoardRequest request = requestBuilder.build();

        return session.getTickScheduler().sendRequest(MessageType.BOARD_REQUEST_CREATE_PAGE, request, null);
    }

    /**
     * Forwards a null item list to uploadPage, which performs the active-state check, so the
     * upload carries no Item parameters.
     */
    public int uploadBlankPage(RequestMessage message)
    {
        return uploadPage(message, null);
    }

    /**
     * The item list is passed through untouched; null is accepted here, since uploadBlankPage
     * relies on it.
     */
    public int uploadPage(RequestMessage message, List<Item> itemList)
    {
        UserState userState = session.getUserState();

        if (!session.hasActiveState())
        {
            log.debug("user state=" + userState);
            return 10102;
        }

        BoardRequest.Builder requestBuilder = BoardRequest.newBuilder();

        requestBuilder.setBoard(message);

        BoardRequest request = requestBuilder.build();

        return session.getTickScheduler().sendRequest(MessageType.BOARD_REQUEST_UPLOAD_PAGE, request, itemList);
    }

    /**
     * Forwards a null item list to updatePage; the active-state check happens there.
     */
    public int updateEmptyPage(RequestMessage message)
    {
        return updatePage(message, null);
    }

    /**
     * Like uploadPage but tagged BOARD_REQUEST_UPDATE_PAGE; itemList may be null, as
     * updateEmptyPage shows.
     */
    public int updatePage(RequestMessage message, List<Item> itemList)
    {
        UserState userState = session.getUserState();

        if (!session.hasActiveState())
        {
            log.debug("user state=" + userState);
            return 10102;
        }

        BoardRequest.Builder requestBuilder = BoardRequest.newBuilder();

        requestBuilder.setBoard(message);

        BoardRequest request = requestBuilder.build();

        return session.getTickScheduler().sendRequest(MessageType.BOARD_REQUEST_UPDATE_PAGE, request, itemList);
    }

    /**
     * Unlike createPage, deleting a page takes the caller's item list and passes it straight to
     * the scheduler.
     */
    public int deletePage(RequestMessage message, List<Item> itemList)
    {
        UserState userState = session.getUserState();

        if (!session.hasActiveState())
        {
            log.debug("user state=" + userState);
            return 10102;
        }

        BoardRequest.Builder requestBuilder = BoardRequest.newBuilder();

        requestBuilder.setBoard(message);

        BoardRequest request = requestBuilder.build();

        return session.getTickScheduler().sendRequest(MessageType.BOARD_REQUEST_DELETE_PAGE, request, itemList);
    }

    /**
     * Uses the four-argument sendRequest overload, so the caller's eventually flag reaches the
     * scheduler along with the item list.
     */
    public int createPageElement(RequestMessage message, List<Item> itemList, boolean eventually)
    {
        UserState userState = session.getUserState();

        if (!session.hasActiveState())
        {
            log.debug("user state=" + userState);
            return 10102;
        }

        BoardRequest.Builder requestBuilder = BoardRequest.newBuilder();

        requestBuilder.setBoard(message);

        BoardRequest request = requestBuilder.build();

        // The element methods that take eventually use this overload; deletePageElement uses the
        // three-argument one instead.
        return session.getTickScheduler().sendRequest(MessageType.BOARD_REQUEST_CREATE_PAGE_ELEMENT, request, itemList, eventually);
    }

    /**
     * Forwards to updatePageElement with eventually fixed to false; for example, a call with items
     * A and B sends BOARD_REQUEST_UPDATE_PAGE_ELEMENT with [A, B] and false.
     */
    public int updatePageElementSilently(RequestMessage message, List<Item> itemList)
    {
        return updatePageElement(message, itemList, false);
    }

    /**
     * Builds the same board-only request as the other element methods and passes the caller's
     * eventually value on unchanged.
     */
    public int updatePageElement(RequestMessage message, List<Item> itemList, boolean eventually)
    {
        UserState userState = session.getUserState();

        if (!session.hasActiveState())
        {
            log.debug("user state=" + userState);
            return 10102;
        }

        BoardRequest.Builder requestBuilder = BoardRequest.newBuilder();

        requestBuilder.setBoard(message);

        BoardRequest request = requestBuilder.build();

        return session.getTickScheduler().sendRequest(MessageType.BOARD_REQUEST_UPDATE_PAGE_ELEMENT, request, itemList, eventually);
    }

    /**
     * Forwards a null item list to deletePageElement; the request itself is still sent under
     * BOARD_REQUEST_DELETE_PAGE_ELEMENT.
     */
    public int deleteAllPageElements(RequestMessage message)
    {
        return deletePageElement(message, null);
    }

    /**
     * Takes no eventually flag, so it calls the three-argument sendRequest overload.
     */
    public int deletePageElement(RequestMessage message, List<Item> itemList)
    {
        UserState userState = session.getUserState();

        if (!session.hasActiveState())
        {
            log.debug("user state=" + userState);
            return 10102;
        }

        BoardRequest.Builder requestBuilder = BoardRequest.newBuilder();

        requestBuilder.setBoard(message);

        BoardRequest request = requestBuilder.build();

        return session.getTickScheduler().sendRequest(MessageType.BOARD_REQUEST_DELETE_PAGE_ELEMENT, request, itemList);
    }

    /**
     * Same shape as createPageElement but tagged BOARD_REQUEST_UPLOAD_PAGE_ELEMENT.
     */
    public int uploadPageElement(RequestMessage message, List<Item> itemList, boolean eventually)
    {
        UserState userState = session.getUserState();

        if (!session.hasActiveState())
        {
            log.debug("user state=" + userState);
            return 10102;
        }

        BoardRequest.Builder requestBuilder = BoardRequest.newBuilder();

        requestBuilder.setBoard(message);

        BoardRequest request = requestBuilder.build();

        return session.getTickScheduler().sendRequest(MessageType.BOARD_REQUEST_UPLOAD_PAGE_ELEMENT, request, itemList, eventually);
    }

    /**
     * The three page-group methods differ only in MessageType and never send an item list.
     */
    public int createPageGroup(RequestMessage message)
    {
        UserState userState = session.getUserState();

        if (!session.hasActiveState())
        {
            log.debug("user state=" + userState);
            return 10102;
        }

        BoardRequest.Builder requestBuilder = BoardRequest.newBuilder();

        requestBuilder.setBoard(message);

        BoardRequest request = requestBuilder.build();

        return session.getTickScheduler().sendRequest(MessageType.BOARD_REQUEST_CREATE_PAGE_GROUP, request, null);
    }

    public int updatePageGroup(RequestMessage message)
    {
        UserState userState = session.getUserState();

        if (!session.hasActiveState())
        {
            log.debug("user state=" + userState);
            return 10102;
        }

        BoardRequest.Builder requestBuilder = BoardRequest.newBuilder();

        requestBuilder.setBoard(message);

        BoardRequest request = requestBuilder.build();

        return session.getTickScheduler().sendRequest(MessageType.BOARD_REQUEST_UPDATE_PAGE_GROUP, request, null);
    }

    public int deletePageGroup(RequestMessage message)
    {
        UserState userState = session.getUserState();

        if (!session.hasActiveState())
        {
            log.debug("user state=" + userState);
            return 10102;
        }

        BoardRequest.Builder requestBuilder = BoardRequest.newBuilder();

        requestBuilder.setBoard(message);

        BoardRequest request = requestBuilder.build();

        return session.getTickScheduler().sendRequest(MessageType.BOARD_REQUEST_DELETE_PAGE_GROUP, request, null);
    }

    /**
     * Page-comment update and delete take no push-off option, unlike uploadPageComment and
     * createPageComment below.
     */
    public int updatePageComment(RequestMessage message)
    {
        UserState userState = session.getUserState();

        if (!session.hasActiveState())
        {
            log.debug("user state=" + userState);
            return 10102;
        }

        BoardRequest.Builder requestBuilder = BoardRequest.newBuilder();

        requestBuilder.setBoard(message);

        BoardRequest request = requestBuilder.build();

        return session.getTickScheduler().sendRequest(MessageType.BOARD_REQUEST_UPDATE_PAGE_COMMENT, request, null);
    }

    public int deletePageComment(RequestMessage message)
    {
        UserState userState = session.getUserState();

        if (!session.hasActiveState())
        {
            log.debug("user state=" + userState);
            return 10102;
        }

        BoardRequest.Builder requestBuilder = BoardRequest.newBuilder();

        requestBuilder.setBoard(message);

        BoardRequest request = requestBuilder.build();

        return session.getTickScheduler().sendRequest(MessageType.BOARD_REQUEST_DELETE_PAGE_COMMENT, request, null);
    }

    /**
     * User requests put a ClientInfo into the user field instead of a RequestMessage into the
     * board field, but pass through the same active-state guard and scheduler.
     */
    public int updateUserName(ClientInfo message)
    {
        UserState userState = session.getUserState();

        if (!session.hasActiveState())
        {
            log.debug("user state=" + userState);
            return 10102;
        }

        BoardRequest.Builder requestBuilder = BoardRequest.newBuilder();

        // With setUser the board field stays unset, the reverse of the board methods above.
        requestBuilder.setUser(message);

        BoardRequest request = requestBuilder.build();

        return session.getTickScheduler().sendRequest(MessageType.USER_REQUEST_UPDATE_NAME, request, null);
    }

    public int updateUserPhone(ClientInfo message)
    {
        UserState userState = session.getUserState();

        if (!session.hasActiveState())
        {
            log.debug("user state=" + userState);
            return 10102;
        }

        BoardRequest.Builder requestBuilder = BoardRequest.newBuilder();

        requestBuilder.setUser(message);

        BoardRequest request = requestBuilder.build();

        return session.getTickScheduler().sendRequest(MessageType.USER_REQUEST_UPDATE_PHONE, request, null);
    }

    /**
     * Same pattern as updateUserName; only the MessageType, USER_REQUEST_UPDATE_PICTURES, differs.
     */
    public int updateUserPictures(ClientInfo message)
    {
        UserState userState = session.getUserState();

        if (!session.hasActiveState())
        {
            log.debug("user state=" + userState);
            return 10102;
        }

        BoardRequest.Builder requestBuilder = BoardRequest.newBuilder();

        requestBuilder.setUser(message);

        BoardRequest request = requestBuilder.build();

        return session.getTickScheduler().sendRequest(MessageType.USER_REQUEST_UPDATE_PICTURES, request, null);
    }

    /**
     * Sent under its own USER_REQUEST_UPLOAD_PROFILE_PICTURES type, with no separate file or item
     * list; any picture data must already be inside the ClientInfo.
     */
    public int uploadUserProfilePictures(ClientInfo message)
    {
        UserState userState = session.getUserState();

        if (!session.hasActiveState())
        {
            log.debug("user state=" + userState);
            return 10102;
        }

        BoardRequest.Builder requestBuilder = BoardRequest.newBuilder();

        requestBuilder.setUser(message);

        BoardRequest request = requestBuilder.build();

        return session.getTickScheduler().sendRequest(MessageType.USER_REQUEST_UPLOAD_PROFILE_PICTURES, request, null);
    }

    /**
     * Despite working on a board, this method sends a ClientInfo through setUser under
     * USER_REQUEST_UPDATE_USER_BOARD.
     */
    public int updateUserBoard(ClientInfo message)
    {
        UserState userState = session.getUserState();

        if (!session.hasActiveState())
        {
            log.debug("user state=" + userState);
            return 10102;
        }

        BoardRequest.Builder requestBuilder = BoardRequest.newBuilder();

        requestBuilder.setUser(message);

        BoardRequest request = requestBuilder.build();

        return session.getTickScheduler().sendRequest(MessageType.USER_REQUEST_UPDATE_USER_BOARD, request, null);
    }


    /**
     * The pushOff flag decides the parameter list: false sends null, true sends a one-element list
     * holding the push-notification-off item.
     */
    public int createComment(RequestMessage message, boolean pushOff)
    {
        UserState userState = session.getUserState();

        if (!session.hasActiveState())
        {
            log.debug("user state=" + userState);
            return 10102;
        }

        // This stays null unless pushOff is true, so the scheduler receives null rather than an
        // empty list in the common case.
        Vector<Item> paramsList = null;

        if(pushOff) {
            paramsList = new Vector<Item>();

            Item.Builder item = Item.newBuilder();
            // Only the name is set and no value, so the flag is carried by the item's presence
            // alone.
            item.setName(ParamType.BOARD_REQUEST_PUSH_NOTIFICATION_OFF);
            paramsList.add(item.build());
        }

        BoardRequest.Builder requestBuilder = BoardRequest.newBuilder();

        requestBuilder.setBoard(message);

        BoardRequest request = requestBuilder.build();

        return session.getTickScheduler().sendRequest(MessageType.BOARD_REQUEST_CREATE_COMMENT, request, paramsList);
    }

    /**
     * Same logic as createComment, tagged BOARD_REQUEST_UPLOAD_COMMENT.
     */
    public int uploadComment(RequestMessage message, boolean pushOff)
    {
        UserState userState = session.getUserState();

        if (!session.hasActiveState())
        {
            log.debug("user state=" + userState);
            return 10102;
        }

        Vector<Item> paramsList = null;

        if(pushOff) {
            paramsList = new Vector<Item>();

            Item.Builder item = Item.newBuilder();
            item.setName(ParamType.BOARD_REQUEST_PUSH_NOTIFICATION_OFF);
            paramsList.add(item.build());
        }

        BoardRequest.Builder requestBuilder = BoardRequest.newBuilder();

        requestBuilder.setBoard(message);

        BoardRequest request = requestBuilder.build();

        return session.getTickScheduler().sendRequest(MessageType.BOARD_REQUEST_UPLOAD_COMMENT, request, paramsList);
    }

    /**
     * The only board method that uses the two-argument sendRequest overload, so no parameter list
     * is passed at all, not even null.
     */
    public int deleteComment(RequestMessage message)
    {
        UserState userState = session.getUserState();

        if (!session.hasActiveState())
        {
            log.debug("user state=" + userState);
            return 10102;
        }

        BoardRequest.Builder requestBuilder = BoardRequest.newBuilder();

        requestBuilder.setBoard(message);

        BoardRequest request = requestBuilder.build();

        return session.getTickScheduler().sendRequest(MessageType.BOARD_REQUEST_DELETE_COMMENT, request);
    }
    
    /**
     * Same null-or-one-item parameter rule as createComment, tagged BOARD_REQUEST_UPLOAD_RESOURCE.
     */
    public int uploadResource(RequestMessage message, boolean pushOff)
    {
        UserState userState = session.getUserState();

        if (!session.hasActiveState())
        {
            log.debug("user state=" + userState);
            return 10102;
        }

        Vector<Item> paramsList = null;

        if(pushOff) {
            paramsList = new Vector<Item>();

            Item.Builder item = Item.newBuilder();
            item.setName(ParamType.BOARD_REQUEST_PUSH_NOTIFICATION_OFF);
            paramsList.add(item.build());
        }

        BoardRequest.Builder requestBuilder = BoardRequest.newBuilder();

        requestBuilder.setBoard(message);

        BoardRequest request = requestBuilder.build();

        return session.getTickScheduler().sendRequest(MessageType.BOARD_REQUEST_UPLOAD_RESOURCE, request, paramsList);
    }
    
    /**
     * Shares BOARD_REQUEST_UPLOAD_RESOURCE with uploadResource; the resource-type item with the
     * string value "cover" is what sets the two apart.
     */
    public int uploadCoverResource(RequestMessage message, boolean pushOff)
    {
        UserState userState = session.getUserState();

        if (!session.hasActiveState())
        {
            log.debug("user state=" + userState);
            return 10102;
        }

        // Allocated unconditionally because the cover item is always added; with pushOff false the
        // list has one item, with pushOff true it has two, the push-off item first.
        Vector<Item> paramsList = new Vector<Item>();

        if(pushOff) {
            Item.Builder item = Item.newBuilder();
            item.setName(ParamType.BOARD_REQUEST_PUSH_NOTIFICATION_OFF);
            paramsList.add(item.build());
        }
        // This builder is a new local; the one declared inside the if block is already out of
        // scope here.
        Item.Builder item = Item.newBuilder();
        item.setName(ParamType.RESOURCE_REQUEST_RESOURCE_TYPE);
        item.setStringValue("cover");
        paramsList.add(item.build());


        BoardRequest.Builder requestBuilder = BoardRequest.newBuilder();

        requestBuilder.setBoard(message);

        BoardRequest request = requestBuilder.build();

        return session.getTickScheduler().sendRequest(MessageType.BOARD_REQUEST_UPLOAD_RESOURCE, request, paramsList);
    }
    
    /**
     * Unlike uploadResource, the list is always allocated, so with pushOff false the scheduler
     * receives an empty list rather than null.
     */
    public int deleteResource(RequestMessage message, boolean pushOff)
    {
        UserState userState = session.getUserState();

        if (!session.hasActiveState())
        {
            log.debug("user state=" + userState);
            return 10102;
        }

        Vector<Item> paramsList = new Vector<Item>();

        if(pushOff) {

            Item.Builder item = Item.newBuilder();
            item.setName(ParamType.BOARD_REQUEST_PUSH_NOTIFICATION_OFF);
            paramsList.add(item.build());
        }

        BoardRequest.Builder requestBuilder = BoardRequest.newBuilder();

        requestBuilder.setBoard(message);

        BoardRequest request = requestBuilder.build();

        return session.getTickScheduler().sendRequest(MessageType.BOARD_REQUEST_DELETE_RESOURCE, request, paramsList);
    }
    
    /**
     * Same null-or-one-item parameter rule as createComment, tagged
     * BOARD_REQUEST_UPLOAD_PAGE_COMMENT.
     */
    public int uploadPageComment(RequestMessage message, boolean pushOff)
    {
        UserState userState = session.getUserState();

        if (!session.hasActiveState())
        {
            log.debug("user state=" + userState);
            return 10102;
        }

        Vector<Item> paramsList = null;

        if(pushOff) {
            paramsList = new Vector<Item>();

            Item.Builder item = Item.newBuilder();
            item.setName(ParamType.BOARD_REQUEST_PUSH_NOTIFICATION_OFF);
            paramsList.add(item.build());
        }

        BoardRequest.Builder requestBuilder = BoardRequest.newBuilder();

        requestBuilder.setBoard(message);

        BoardRequest request = requestBuilder.build();

        return session.getTickScheduler().sendRequest(MessageType.BOARD_REQUEST_UPLOAD_PAGE_COMMENT, request, paramsList);
    }

    /**
     * Same null-or-one-item parameter rule, tagged BOARD_REQUEST_CREATE_PAGE_COMMENT.
     */
    public int createPageComment(RequestMessage message, boolean pushOff)
    {
        UserState userState = session.getUserState();

        if (!session.hasActiveState())
        {
            log.debug("user state=" + userState);
            return 10102;
        }

        Vector<Item> paramsList = null;

        if(pushOff) {
            paramsList = new Vector<Item>();

            Item.Builder item = Item.newBuilder();
            item.setName(ParamType.BOARD_REQUEST_PUSH_NOTIFICATION_OFF);
            paramsList.add(item.build());
        }

        BoardRequest.Builder requestBuilder = BoardRequest.newBuilder();

        requestBuilder.setBoard(message);

        BoardRequest request = requestBuilder.build();

        return session.getTickScheduler().sendRequest(MessageType.BOARD_REQUEST_CREATE_PAGE_COMMENT, request, paramsList);
    }

    public int createTodo(RequestMessage message)
    {
    	UserState userState = session.getUserState();

        if (!session.hasActiveState())
        {
            log.debug("user state=" + userState);
            return 10102;
        }

        BoardRequest.Builder requestBuilder = BoardRequest.newBuilder();

        requestBuilder.setBoard(message);

        BoardRequest request = requestBuilder.build();

        return session.getTickScheduler().sendRequest(MessageType.BOARD_REQUEST_CREATE_TODO, request, null);
    }
    
    public int deleteTodo(RequestMessage message)
    {
    	UserState userState = session.getUserState();

        if (!session.hasActiveState())
        {
            log.debug("user state=" + userState);
            return 10102;
        }

        BoardRequest.Builder requestBuilder = BoardRequest.newBuilder();

        requestBuilder.setBoard(message);

        BoardRequest request = requestBuilder.build();

        return session.getTickScheduler().sendRequest(MessageType.BOARD_REQUEST_DELETE_TODO, request, null);
    }
    
    public int updateTodo(RequestMessage message)
    {
    	UserState userState = session.getUserState();

        if (!session.hasActiveState())
        {
            log.debug("user state=" + userState);
            return 10102;
        }

        BoardRequest.Builder requestBuilder = BoardRequest.newBuilder();

        requestBuilder.setBoard(message);

        BoardRequest request = requestBuilder.build();

        return session.getTickScheduler().sendRequest(MessageType.BOARD_REQUEST_UPDATE_TODO, request, null);
    }
    
    public int updateTodoReminder(RequestMessage message)
    {
    	UserState userState = session.getUserState();

        if (!session.hasActiveState())
        {
            log.debug("user state=" + userState);
            return 10102;
        }

        BoardRequest.Builder requestBuilder = BoardRequest.newBuilder();

        requestBuilder.setBoard(message);

        BoardRequest request = requestBuilder.build();

        return session.getTickScheduler().sendRequest(MessageType.BOARD_REQUEST_UPDATE_TODO_REMINDER, request, null);
    }    

    /**
     * The due date is not a separate argument, so it must be carried inside the RequestMessage.
     */
    public int setTodoDueDate(RequestMessage message)
    {
    	UserState userState = session.getUserState();

        if (!session.hasActiveState())
        {
            log.debug("user state=" + userState);
            return 10102;
        }

        BoardRequest.Builder requestBuilder = BoardRequest.newBuilder();

        requestBuilder.setBoard(message);

        BoardRequest request = requestBuilder.build();

        return session.getTickScheduler().sendRequest(MessageType.BOARD_REQUEST_SET_TODO_DUE_DATE, request, null);
    }
    
    public int createTodoComment(RequestMessage message)
    {
    	UserState userState = session.getUserState();

        if (!session.hasActiveState())
        {
            log.debug("user state=" + userState);
            return 10102;
        }

        BoardRequest.Builder requestBuilder = BoardRequest.newBuilder();

        requestBuilder.setBoard(message);

        BoardRequest request = requestBuilder.build();

        return session.getTickScheduler().sendRequest(MessageType.BOARD_REQUEST_CREATE_TODO_COMMENT, request, null);
    }
    
    /**
     * The assignee likewise travels inside the RequestMessage; nothing is added as an Item.
     */
    public int setTodoAssignee(RequestMessage message)
    {
    	UserState userState = session.getUserState();

        if (!session.hasActiveState())
        {
            log.debug("user state=" + userState);
            return 10102;
        }

        BoardRequest.Builder requestBuilder = BoardRequest.newBuilder();

        requestBuilder.setBoard(message);

        BoardRequest request = requestBuilder.build();

        return session.getTickScheduler().sendRequest(MessageType.BOARD_REQUEST_SET_TODO_ASSIGNEE, request, null);
    }
    
    /**
     * Completion state is taken from the RequestMessage as given; this method adds no flag of its
     * own.
     */
    public int setTodoCompleted(RequestMessage message)
    {
    	UserState userState = session.getUserState();

        if (!session.hasActiveState())
        {
            log.debug("user state=" + userState);
            return 10102;
        }

        BoardRequest.Builder requestBuilder = BoardRequest.newBuilder();

        requestBuilder.setBoard(message);

        BoardRequest request = requestBuilder.build();

        return session.getTickScheduler().sendRequest(MessageType.BOARD_REQUEST_SET_TODO_COMPLETED, request, null);
    }
    
    /**
     * Attachment data is not passed as an item list here, unlike the page-element upload methods.
     */
    public int updateTodoAttachment(RequestMessage message)
    {
    	UserState userState = session.getUserState();

        if (!session.hasActiveState())
        {
            log.debug("user state=" + userState);
            return 10102;
        }

        BoardRequest.Builder requestBuilder = BoardRequest.newBuilder();

        requestBuilder.setBoard(message);

        BoardRequest request = requestBuilder.build();

        return session.getTickScheduler().sendRequest(MessageType.BOARD_REQUEST_UPDATE_TODO_ATTACHMENT, request, null);
    }
}
