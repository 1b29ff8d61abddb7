package com.belrazo.binder;

import com.c.a.i;
import com.belrazo.binder.transport.ResponseCallback;
import com.belrazo.binder.util.EncodingUtils;
import com.belrazo.binder.util.Logger2;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.proto.Protocol.Attachment;
import com.belrazo.proto.Protocol.BoardRequestBuilder;
import com.belrazo.proto.Protocol.ClientInfo;
import com.belrazo.proto.Protocol.FolderInfo;
import com.belrazo.proto.Protocol.InvitationToken;
import com.belrazo.proto.Protocol.InvitationTokenType;
import com.belrazo.proto.Protocol.Item;
import com.belrazo.proto.Protocol.MessageType;
import com.belrazo.proto.Protocol.ParamType;
import com.belrazo.proto.Protocol.RequestMessage;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Besides the client reference, instances keep no state between calls, so each request method
 * builds its message from scratch on every call.
 */
public class RequestSender {

    /**
     * Used to record the user state when a request is refused, and to log URL or token-parsing
     * errors.
     */
    private static final Logger2 logger = Logger2.getLogger(RequestSender.class);

    /**
     * The client that every request method reads the user state and websocket from; it is set once
     * by the constructor and must be non-null before any request method runs.
     */
    protected BinderClient session = null;

    /**
     * Keeps the given client for all later calls; no connection or state check happens here.
     */
    public RequestSender(BinderClient client) {
        super();
        session = client;
    }

    /**
     * Update user information
     */
    public int updateUser(ClientInfo clientInfo, ResponseCallback responseCallback, Object tag) {
        // Compares against USER_STATE_ONLINE exactly, so any other state logs the state and
        // returns 10103 before a builder is even created.
        UserState state = session.getUserState();
        if (state != UserState.USER_STATE_ONLINE) {
            logger.log("user state=" + state);
            return 10103;
        }
        BoardRequestBuilder.Builder builder = BoardRequestBuilder.newBuilder();
        builder.setClientInfo(clientInfo);
        // The send arguments are, in order: message type, built board request, attachment, folder
        // info, params vector, callback and tag; unused slots get null.
        return session.getWebsocket().send(MessageType.USER_REQUEST_UPDATE, builder.build(), null,
                null, null, responseCallback, tag);
    }

    /**
     * Identical to updateUser apart from the message type; only the ClientInfo goes into the
     * builder.
     */
    public int updateUserBoardEnter(ClientInfo clientInfo, ResponseCallback responseCallback,
            Object tag) {
        UserState state = session.getUserState();
        if (state != UserState.USER_STATE_ONLINE) {
            logger.log("user state=" + state);
            return 10103;
        }
        BoardRequestBuilder.Builder builder = BoardRequestBuilder.newBuilder();
        builder.setClientInfo(clientInfo);
        return session.getWebsocket().send(MessageType.USER_REQUEST_UPDATE_USER_BOARD_ENTER,
                builder.build(), null, null, null, responseCallback, tag);
    }

    public int createBoard(RequestMessage requestMessage, ResponseCallback responseCallback,
            Object tag) {
        // Unlike the exact state comparison used elsewhere, this gate asks session.isUserOnline();
        // the state read just above is only used in the log line.
        UserState state = session.getUserState();
        if (!session.isUserOnline()) {
            logger.log("user state=" + state);
            return 10103;
        }
        BoardRequestBuilder.Builder builder = BoardRequestBuilder.newBuilder();
        builder.setRequestMessage(requestMessage);
        return session.getWebsocket().send(MessageType.BOARD_REQUEST_CREATE, builder.build(), null,
                null, null, responseCallback, tag);
    }

    /**
     * Sends the same BOARD_REQUEST_CREATE type as createBoard; the only difference is one
     * value-less Item of type BOARD_REQUEST_CREATE_AS_TEMP in the params vector.
     */
    public int createTempBoard(RequestMessage requestMessage, ResponseCallback responseCallback,
            Object tag) {
        UserState state = session.getUserState();
        if (!session.isUserOnline()) {
            logger.log("user state=" + state);
            return 10103;
        }
        BoardRequestBuilder.Builder builder = BoardRequestBuilder.newBuilder();
        builder.setRequestMessage(requestMessage);
        Vector<Item> params = new Vector<Item>();
        Item.Builder param = Item.newBuilder();
        param.setParamType(ParamType.BOARD_REQUEST_CREATE_AS_TEMP);
        params.add(param.build());
        return session.getWebsocket().send(MessageType.BOARD_REQUEST_CREATE, builder.build(), null,
                null, params, responseCallback, tag);
    }

    /**
     * Wraps the RequestMessage alone and sends it as BOARD_REQUEST_UPDATE after the isUserOnline
     * gate.
     */
    public int updateBoard(RequestMessage requestMessage, ResponseCallback responseCallback,
            Object tag) {
        UserState state = session.getUserState();
        if (!session.isUserOnline()) {
            logger.log("user state=" + state);
            return 10103;
        }
        BoardRequestBuilder.Builder builder = BoardRequestBuilder.newBuilder();
        builder.setRequestMessage(requestMessage);
        return session.getWebsocket().send(MessageType.BOARD_REQUEST_UPDATE, builder.build(), null,
                null, null, responseCallback, tag);
    }

    /**
     * Sets both ClientInfo and RequestMessage on the builder, so the duplicate request carries the
     * caller's client data alongside the board request.
     */
    public int duplicateBoard(ClientInfo clientInfo, RequestMessage requestMessage,
            ResponseCallback responseCallback, Object tag) {
        UserState state = session.getUserState();
        if (!session.isUserOnline()) {
            logger.log("user state=" + state);
            return 10103;
        }
        BoardRequestBuilder.Builder builder = BoardRequestBuilder.newBuilder();
        builder.setRequestMessage(requestMessage);
        builder.setClientInfo(clientInfo);
        return session.getWebsocket().send(MessageType.BOARD_REQUEST_DUPLICATE, builder.build(),
                null, null, null, responseCallback, tag);
    }

    /**
     * Adds up to three Items in a fixed order: the comments flag, then the start insert point,
     * then the end insert point. For example, withComments true, insertPoint "p1" and
     * insertPointEnd "" give two items, the flag and an insert-point item valued "p1", because the
     * empty end is skipped.
     */
    public int copyPages(ClientInfo clientInfo, RequestMessage requestMessage, boolean withComments,
            String insertPoint, String insertPointEnd, ResponseCallback responseCallback,
            Object tag) {
        UserState state = session.getUserState();
        if (state != UserState.USER_STATE_ONLINE) {
            logger.log("user state=" + state);
            return 10103;
        }
        BoardRequestBuilder.Builder builder = BoardRequestBuilder.newBuilder();
        builder.setClientInfo(clientInfo);
        builder.setRequestMessage(requestMessage);
        Vector<Item> params = new Vector<Item>();
        // The comments flag is a value-less Item; when withComments is false the vector can still
        // be empty but is never null.
        if (withComments) {
            Item.Builder param = Item.newBuilder();
            param.setParamType(ParamType.BOARD_REQUEST_COPY_PAGES_WITH_COMMENTS);
            params.add(param.build());
        }
        // A null or zero-length insert point adds no item, so callers cannot send an empty
        // insert-point value.
        if (insertPoint != null && insertPoint.length() > 0) {
            Item.Builder param = Item.newBuilder();
            param.setParamType(ParamType.RESOURCE_UPLOAD_RESOURCE_INSERT_POINT);
            param.setValue(insertPoint);
            params.add(param.build());
        }
        if (insertPointEnd != null && insertPointEnd.length() > 0) {
            Item.Builder param = Item.newBuilder();
            param.setParamType(ParamType.RESOURCE_UPLOAD_RESOURCE_INSERT_POINT_END);
            param.setValue(insertPointEnd);
            params.add(param.build());
        }
        return session.getWebsocket().send(MessageType.BOARD_REQUEST_COPY_PAGES, builder.build(),
                null, null, params, responseCallback, tag);
    }

    /**
     * Plain delete: only the RequestMessage is sent, with null params.
     */
    public int deleteBoard(RequestMessage requestMessage, ResponseCallback responseCallback,
            Object tag) {
        UserState state = session.getUserState();
        if (state != UserState.USER_STATE_ONLINE) {
            logger.log("user state=" + state);
            return 10103;
        }
        BoardRequestBuilder.Builder builder = BoardRequestBuilder.newBuilder();
        builder.setRequestMessage(requestMessage);
        return session.getWebsocket().send(MessageType.BOARD_REQUEST_DELETE, builder.build(), null,
                null, null, responseCallback, tag);
    }

    /**
     * The params vector is always created here, so send receives an empty vector rather than null
     * when pushNotificationOff is false.
     */
    public int deleteBoardWithOptions(RequestMessage requestMessage,
            ResponseCallback responseCallback, Object tag, boolean pushNotificationOff) {
        UserState state = session.getUserState();
        if (state != UserState.USER_STATE_ONLINE) {
            logger.log("user state=" + state);
            return 10103;
        }
        Vector<Item> params = new Vector<Item>();
        if (pushNotificationOff) {
            Item.Builder param = Item.newBuilder();
            param.setParamType(ParamType.BOARD_REQUEST_PUSH_NOTIFICATION_OFF);
            params.add(param.build());
        }
        BoardRequestBuilder.Builder builder = BoardRequestBuilder.newBuilder();
        builder.setRequestMessage(requestMessage);
        return session.getWebsocket().send(MessageType.BOARD_REQUEST_DELETE, builder.build(), null,
                null, params, responseCallback, tag);
    }

    /**
     * Plain leave: only the RequestMessage is sent, with null params.
     */
    public int leaveBoard(RequestMessage requestMessage, ResponseCallback responseCallback,
            Object tag) {
        UserState state = session.getUserState();
        if (state != UserState.USER_STATE_ONLINE) {
            logger.log("user state=" + state);
            return 10103;
        }
        BoardRequestBuilder.Builder builder = BoardRequestBuilder.newBuilder();
        builder.setRequestMessage(requestMessage);
        return session.getWebsocket().send(MessageType.BOARD_REQUEST_LEAVE, builder.build(), null,
                null, null, responseCallback, tag);
    }

    /**
     * Here params stays null unless pushNotificationOff is true, in which case it holds exactly
     * one value-less PUSH_NOTIFICATION_OFF item.
     */
    public int leaveBoardWithOptions(RequestMessage requestMessage,
            ResponseCallback responseCallback, Object tag, boolean pushNotificationOff) {
        UserState state = session.getUserState();
        if (state != UserState.USER_STATE_ONLINE) {
            logger.log("user state=" + state);
            return 10103;
        }
        Vector<Item> params = null;
        if (pushNotificationOff) {
            params = new Vector<Item>();
            Item.Builder param = Item.newBuilder();
            param.setParamType(ParamType.BOARD_REQUEST_PUSH_NOTIFICATION_OFF);
            params.add(param.build());
        }
        BoardRequestBuilder.Builder builder = BoardRequestBuilder.newBuilder();
        builder.setRequestMessage(requestMessage);
        return session.getWebsocket().send(MessageType.BOARD_REQUEST_LEAVE, builder.build(), null,
                null, params, responseCallback, tag);
    }

    /**
     * Same params handling as leaveBoardWithOptions: null when notifications stay on, a single
     * flag item when they are turned off.
     */
    public int joinBoard(RequestMessage requestMessage, ResponseCallback responseCallback,
            Object tag, boolean pushNotificationOff) {
        UserState state = session.getUserState();
        if (state != UserState.USER_STATE_ONLINE) {
            logger.log("user state=" + state);
            return 10103;
        }
        Vector<Item> params = null;
        if (pushNotificationOff) {
            params = new Vector<Item>();
            Item.Builder param = Item.newBuilder();
            param.setParamType(ParamType.BOARD_REQUEST_PUSH_NOTIFICATION_OFF);
            params.add(param.build());
        }
        BoardRequestBuilder.Builder builder = BoardRequestBuilder.newBuilder();
        builder.setRequestMessage(requestMessage);
        return session.getWebsocket().send(MessageType.BOARD_REQUEST_JOIN, builder.build(), null,
                null, params, responseCallback, tag);
    }

    /**
     * Only null skips the message item; an empty string is still sent as an INVITE_MESSAGE item
     * with an empty value. The params vector is always non-null.
     */
    public int inviteToBoard(RequestMessage requestMessage, String contextMessage,
            ResponseCallback responseCallback, Object tag) {
        UserState state = session.getUserState();
        if (state != UserState.USER_STATE_ONLINE) {
            logger.log("user state=" + state);
            return 10103;
        }
        BoardRequestBuilder.Builder builder = BoardRequestBuilder.newBuilder();
        builder.setRequestMessage(requestMessage);
        Vector<Item> params = new Vector<Item>();
        if (contextMessage != null) {
            Item.Builder param = Item.newBuilder();
            param.setParamType(ParamType.BOARD_REQUEST_INVITE_MESSAGE);
            param.setValue(contextMessage);
            params.add(param.build());
        }
        return session.getWebsocket().send(MessageType.BOARD_REQUEST_INVITE, builder.build(), null,
                null, params, responseCallback, tag);
    }

    /**
     * Items are added message first, then the push-off flag; with a null message and the flag off,
     * send receives an empty vector.
     */
    public int inviteToBoardWithNotification(RequestMessage requestMessage,
            String contextMessage, ResponseCallback responseCallback, Object tag,
            boolean pushNotificationOff) {
        UserState state = session.getUserState();
        if (state != UserState.USER_STATE_ONLINE) {
            logger.log("user state=" + state);
            return 10103;
        }
        BoardRequestBuilder.Builder builder = BoardRequestBuilder.newBuilder();
        builder.setRequestMessage(requestMessage);
        Vector<Item> params = new Vector<Item>();
        if (contextMessage != null) {
            Item.Builder param = Item.newBuilder();
            param.setParamType(ParamType.BOARD_REQUEST_INVITE_MESSAGE);
            param.setValue(contextMessage);
            params.add(param.build());
        }
        if (pushNotificationOff) {
            Item.Builder param = Item.newBuilder();
            param.setParamType(ParamType.BOARD_REQUEST_PUSH_NOTIFICATION_OFF);
            params.add(param.build());
        }
        return session.getWebsocket().send(MessageType.BOARD_REQUEST_INVITE, builder.build(), null,
                null, params, responseCallback, tag);
    }

    /**
     * Builds up to four items in a fixed order: message, push-off, email-off, add-directly. For
     * example, message "hi" with all three flags true yields four items, with only the first
     * carrying a value.
     */
    public int inviteToBoardWithOptions(RequestMessage requestMessage, String contextMessage,
            ResponseCallback responseCallback, Object tag, boolean pushNotificationOff,
            boolean emailOff, boolean addToContact) {
        UserState state = session.getUserState();
        if (state != UserState.USER_STATE_ONLINE) {
            logger.log("user state=" + state);
            return 10103;
        }
        BoardRequestBuilder.Builder builder = BoardRequestBuilder.newBuilder();
        builder.setRequestMessage(requestMessage);
        Vector<Item> params = new Vector<Item>();
        if (contextMessage != null) {
            Item.Builder param = Item.newBuilder();
            param.setParamType(ParamType.BOARD_REQUEST_INVITE_MESSAGE);
            param.setValue(contextMessage);
            params.add(param.build());
        }
        if (pushNotificationOff) {
            Item.Builder param = Item.newBuilder();
            param.setParamType(ParamType.BOARD_REQUEST_PUSH_NOTIFICATION_OFF);
            params.add(param.build());
        }
        if (emailOff) {
            Item.Builder param = Item.newBuilder();
            param.setParamType(ParamType.BOARD_REQUEST_EMAIL_OFF);
            params.add(param.build());
        }
        if (addToContact) {
            Item.Builder param = Item.newBuilder();
            param.setParamType(ParamType.BOARD_REQUEST_INVITE_ADD_DIRECTLY);
            params.add(param.build());
        }
        return session.getWebsocket().send(MessageType.BOARD_REQUEST_INVITE, builder.build(), null,
                null, params, responseCallback, tag);
    }

    /**
     * Sends only the RequestMessage; the view token itself is left to the server's reply through
     * the callback.
     */
    public int createViewToken(RequestMessage requestMessage, ResponseCallback responseCallback,
            Object tag) {
        UserState state = session.getUserState();
        if (state != UserState.USER_STATE_ONLINE) {
            logger.log("user state=" + state);
            return 10103;
        }
        BoardRequestBuilder.Builder builder = BoardRequestBuilder.newBuilder();
        builder.setRequestMessage(requestMessage);
        return session.getWebsocket().send(MessageType.BOARD_REQUEST_CREATE_VIEW_TOKEN,
                builder.build(), null, null, null, responseCallback, tag);
    }

    /**
     * The message is skipped when null or empty. Each address in emails becomes one INVITEE_EMAIL
     * item, in list order and with duplicates kept. emails is iterated directly, so it must not be
     * null; an empty list adds no address items.
     */
    public int emailViewToken(RequestMessage requestMessage, List<String> emails,
            String contextMessage, ResponseCallback responseCallback, Object tag) {
        UserState state = session.getUserState();
        if (state != UserState.USER_STATE_ONLINE) {
            logger.log("user state=" + state);
            return 10103;
        }
        BoardRequestBuilder.Builder builder = BoardRequestBuilder.newBuilder();
        builder.setRequestMessage(requestMessage);
        Vector<Item> params = new Vector<Item>();
        if (null != contextMessage && contextMessage.length() != 0) {
            Item.Builder param = Item.newBuilder();
            param.setParamType(ParamType.BOARD_REQUEST_INVITE_MESSAGE);
            param.setValue(contextMessage);
            params.add(param.build());
        }
        for (String email : emails) {
            Item.Builder param = Item.newBuilder();
            param.setParamType(ParamType.BOARD_REQUEST_INVITEE_EMAIL);
            param.setValue(email);
            params.add(param.build());
        }
        return session.getWebsocket().send(MessageType.BOARD_REQUEST_EMAIL_VIEW_TOKEN,
                builder.build(), null, null, params, responseCallback, tag);
    }

    /**
     * Only the RequestMessage is sent; the access type is whatever the caller put into it.
     */
    public int setAccessType(RequestMessage requestMessage, ResponseCallback responseCallback,
            Object tag) {

        UserState state = session.getUserState();
        if (state != UserState.USER_STATE_ONLINE) {
            logger.log("user state=" + state);
            return 10103;
        }
        BoardRequestBuilder.Builder builder = BoardRequestBuilder.newBuilder();
        builder.setRequestMessage(requestMessage);
        return session.getWebsocket().send(MessageType.BOARD_REQUEST_SET_ACCESS_TYPE,
                builder.build(), null, null, null, responseCallback, tag);
    }

    /**
     * Only the RequestMessage is sent; it must already identify the member to expel.
     */
    public int expelMember(RequestMessage requestMessage, ResponseCallback responseCallback,
            Object tag) {

        UserState state = session.getUserState();
        if (state != UserState.USER_STATE_ONLINE) {
            logger.log("user state=" + state);
            return 10103;
        }
        BoardRequestBuilder.Builder builder = BoardRequestBuilder.newBuilder();
        builder.setRequestMessage(requestMessage);
        return session.getWebsocket().send(MessageType.BOARD_REQUEST_EXPEL, builder.build(), null,
                null, null, responseCallback, tag);
    }

    /**
     * The category methods here and below differ only in message type; each carries just the
     * ClientInfo and an exact online check.
     */
    public int createUserCategory(ClientInfo clientInfo, ResponseCallback responseCallback,
            Object tag) {
        UserState state = session.getUserState();
        if (state != UserState.USER_STATE_ONLINE) {
            logger.log("user state=" + state);
            return 10103;
        }
        BoardRequestBuilder.Builder builder = BoardRequestBuilder.newBuilder();
        builder.setClientInfo(clientInfo);
        return session.getWebsocket().send(MessageType.USER_REQUEST_CATEGORY_CREATE,
                builder.build(), null, null, null, responseCallback, tag);
    }

    /**
     * Same shape as createUserCategory, sent as USER_REQUEST_CATEGORY_RENAME.
     */
    public int renameUserCategory(ClientInfo clientInfo, ResponseCallback responseCallback,
            Object tag) {
        UserState state = session.getUserState();
        if (state != UserState.USER_STATE_ONLINE) {
            logger.log("user state=" + state);
            return 10103;
        }
        BoardRequestBuilder.Builder builder = BoardRequestBuilder.newBuilder();
        builder.setClientInfo(clientInfo);
        return session.getWebsocket().send(MessageType.USER_REQUEST_CATEGORY_RENAME,
                builder.build(), null, null, null, responseCallback, tag);
    }

    /**
     * Same shape as createUserCategory, sent as USER_REQUEST_CATEGORY_DELETE.
     */
    public int deleteUserCategory(ClientInfo clientInfo, ResponseCallback responseCallback,
            Object tag) {
        UserState state = session.getUserState();
        if (state != UserState.USER_STATE_ONLINE) {
            logger.log("user state=" + state);
            return 10103;
        }
        BoardRequestBuilder.Builder builder = BoardRequestBuilder.newBuilder();
        builder.setClientInfo(clientInfo);
        return session.getWebsocket().send(MessageType.USER_REQUEST_CATEGORY_DELETE,
                builder.build(), null, null, null, responseCallback, tag);
    }

    /**
     * Same shape as createUserCategory, sent as USER_REQUEST_CATEGORY_ASSIGN.
     */
    public int assignUserCategory(ClientInfo clientInfo, ResponseCallback responseCallback,
            Object tag) {
        UserState state = session.getUserState();
        if (state != UserState.USER_STATE_ONLINE) {
            logger.log("user state=" + state);
            return 10103;
        }
        BoardRequestBuilder.Builder builder = BoardRequestBuilder.newBuilder();
        builder.setClientInfo(clientInfo);
        return session.getWebsocket().send(MessageType.USER_REQUEST_CATEGORY_ASSIGN,
                builder.build(), null, null, null, responseCallback, tag);
    }

    /**
     * Session requests use the attachment slot instead of a builder, so the second send argument
     * is null; this one is gated by isUserOnline.
     */
    public int startSession(Attachment attachment, ResponseCallback responseCallback, Object tag) {
        UserState state = session.getUserState();
        if (!session.isUserOnline()) {
            logger.log("user state=" + state);
            return 10103;
        }
        return session.getWebsocket().send(MessageType.SESSION_REQUEST_START, null, attachment,
                null, null, responseCallback, tag);
    }

    /**
     * No user-state check at all, so send is called in whatever state the client is in, and its
     * return value is passed straight back.
     */
    public int joinSession(Attachment attachment, ResponseCallback responseCallback, Object tag) {
        return session.getWebsocket().send(MessageType.SESSION_REQUEST_JOIN, null, attachment,
                null, null, responseCallback, tag);
    }

    /**
     * Like joinSession, this sends without any online check.
     */
    public int leaveSession(Attachment attachment, ResponseCallback responseCallback, Object tag) {
        return session.getWebsocket().send(MessageType.SESSION_REQUEST_LEAVE, null, attachment,
                null, null, responseCallback, tag);
    }

    /**
     * Like joinSession, this sends without any online check.
     */
    public int endSession(Attachment attachment, ResponseCallback responseCallback, Object tag) {
        return session.getWebsocket().send(MessageType.SESSION_REQUEST_END, null, attachment, null,
                null, responseCallback, tag);
    }

    /**
     * Like joinSession, this sends the attachment as BOARD_PUBLISH_ACTION without any online
     * check.
     */
    public int publishAction(Attachment attachment, ResponseCallback responseCallback, Object tag) {
        return session.getWebsocket().send(MessageType.BOARD_PUBLISH_ACTION, null, attachment,
                null, null, responseCallback, tag);
    }

    /**
     * Sends without an online check; params is always a vector, holding a single push-off item
     * only when pushNotificationOff is true.
     */
    public int inviteToSession(Attachment attachment, ResponseCallback responseCallback,
            Object tag, boolean pushNotificationOff) {
        Vector<Item> params = new Vector<Item>();
        if (pushNotificationOff) {
            Item.Builder param = Item.newBuilder();
            param.setParamType(ParamType.BOARD_REQUEST_PUSH_NOTIFICATION_OFF);
            params.add(param.build());
        }
        return session.getWebsocket().send(MessageType.SESSION_REQUEST_INVITE, null, attachment,
                null, params, responseCallback, tag);
    }

    /**
     * Sends without an online check, so it can be called repeatedly whatever the reported user
     * state.
     */
    public int keepSessionAlive(Attachment attachment, ResponseCallback responseCallback,
            Object tag) {
        return session.getWebsocket().send(MessageType.SESSION_REQUEST_KEEP_ALIVE, null,
                attachment, null, null, responseCallback, tag);
    }

    /**
     * Unlike the other session calls, this one is gated by isUserOnline before the attachment is
     * sent.
     */
    public int setSessionPresenter(Attachment attachment, ResponseCallback responseCallback,
            Object tag) {
        UserState state = session.getUserState();
        if (!session.isUserOnline()) {
            logger.log("user state=" + state);
            return 10103;
        }
        return session.getWebsocket().send(MessageType.SESSION_REQUEST_SET_PRESENTER, null,
                attachment, null, null, responseCallback, tag);
    }

    /**
     * Passes the FolderInfo alone in the fourth send slot; no builder, attachment or params are
     * used.
     */
    public int listFolder(FolderInfo folderInfo, ResponseCallback responseCallback, Object tag) {
        UserState state = session.getUserState();
        if (state != UserState.USER_STATE_ONLINE) {
            logger.log("user state=" + state);
            return 10103;
        }
        return session.getWebsocket().send(MessageType.AGENT_REQUEST_LIST_FOLDER, null, null,
                folderInfo, null, responseCallback, tag);
    }

    /**
     * Combines a built RequestMessage with the FolderInfo, using both the builder and folder slots
     * of send.
     */
    public int uploadResource(RequestMessage requestMessage, FolderInfo folderInfo,
            ResponseCallback responseCallback, Object tag) {
        UserState state = session.getUserState();
        if (state != UserState.USER_STATE_ONLINE) {
            logger.log("user state=" + state);
            return 10103;
        }
        BoardRequestBuilder.Builder builder = BoardRequestBuilder.newBuilder();
        builder.setRequestMessage(requestMessage);
        return session.getWebsocket().send(MessageType.AGENT_REQUEST_UPLOAD_RESOURCE,
                builder.build(), null, folderInfo, null, responseCallback, tag);
    }

    /**
     * Returns BOARD_DOMAIN_URL with "/resetpassword" appended, or null if that text is not a
     * well-formed URL, in which case the exception is logged. No request is sent.
     */
    public URL getResetPasswordUrl() {
        URL url = null;
        try {
            url = new URL(SDKConstant.BOARD_DOMAIN_URL + "/resetpassword");
        } catch (MalformedURLException ex) {
            logger.log(ex.getMessage(), ex);
        }
        return url;
    }

    /**
     * Carries both the RequestMessage and the ClientInfo, as copyPages does, but with no params.
     */
    public int copyResources(RequestMessage requestMessage, ClientInfo clientInfo,
            ResponseCallback responseCallback, Object tag) {
        UserState state = session.getUserState();
        if (state != UserState.USER_STATE_ONLINE) {
            logger.log("user state=" + state);
            return 10103;
        }
        BoardRequestBuilder.Builder builder = BoardRequestBuilder.newBuilder();
        builder.setClientInfo(clientInfo);
        builder.setRequestMessage(requestMessage);
        return session.getWebsocket().send(MessageType.BOARD_REQUEST_COPY_RESOURCES,
                builder.build(), null, null, null, responseCallback, tag);
    }

    /**
     * StringUtils.isEmpty decides whether the message is attached; when it is skipped params stays
     * null rather than empty.
     */
    public int inviteContact(ClientInfo clientInfo, String message,
            ResponseCallback responseCallback, Object tag) {
        UserState state = session.getUserState();
        if (state != UserState.USER_STATE_ONLINE) {
            logger.log("user state=" + state);
            return 10103;
        }
        BoardRequestBuilder.Builder builder = BoardRequestBuilder.newBuilder();
        builder.setClientInfo(clientInfo);
        Vector<Item> params = null;
        if (!StringUtils.isEmpty(message)) {
            params = new Vector<Item>();
            Item.Builder param = Item.newBuilder();
            param.setParamType(ParamType.BOARD_REQUEST_INVITE_MESSAGE);
            param.setValue(message);
            params.add(param.build());
        }
        return session.getWebsocket().send(MessageType.USER_REQUEST_CONTACT_INVITE,
                builder.build(), null, null, params, responseCallback, tag);
    }

    /**
     * Maps a token to string fields, with "type" as the key that tells callers which other keys
     * exist: board tokens give boardid and possibly email, group tokens give groupid and email,
     * contact tokens give userid and email, and view tokens give boardid.
     */
    public Map<String, String> parseInvitationToken(String token) {
        Map<String, String> result = new HashMap<String, String>();
        // A null or empty token yields an empty map, not null.
        if (StringUtils.isEmpty(token)) {
            return result;
        }

        // a token starting with 'B' is a plain board id
        if (token.charAt(0) == 'B') {
            // For example, the token "B123" returns {type=board, boardid=B123} without any
            // decoding.
            result.put("type", "board");
            result.put("boardid", token);
            return result;
        }

        // If Base64 decoding returns null, the method returns null; this is the only path that
        // does, so callers must handle both null and an empty map.
        byte[] protobuf = EncodingUtils.decodeBase64(token);
        if (null == protobuf) {
            return null;
        }
        try {
            // Each branch below fills the map only after parsing succeeds; a token whose type
            // matches none of the four branches leaves the map empty.
            InvitationToken ii = InvitationToken.Parser.parseFrom(protobuf);
            if (ii.getType() == InvitationTokenType.BOARD_INVITATION_TOKEN) {
                result.put("type", "board");
                result.put("email", ii.getEmail());
                result.put("boardid", ii.getBoardId());
            } else if (ii.getType() == InvitationTokenType.GROUP_INVITATION_TOKEN) {
                result.put("type", "group");
                result.put("email", ii.getEmail());
                result.put("groupid", ii.getGroupId());
            } else if (ii.getType() == InvitationTokenType.CONTACT_INVITATION_TOKEN) {
                result.put("type", "contact");
                result.put("email", ii.getEmail());
                result.put("userid", ii.getUserId());
            } else if (ii.getType() == InvitationTokenType.PUBLIC_VIEW_TOKEN_BOARD) {
                // Public view tokens carry no email entry, only the board id.
                result.put("type", "view");
                result.put("boardid", ii.getBoardId());
            }
        } catch (i ex) {
            // Only the message is logged; because the map is filled after the parse, a failure
            // inside parseFrom returns the still-empty map.
            logger.log(ex.getMessage());
        }
        return result;
    }

    /**
     * Wraps the RequestMessage and is gated by isUserOnline, like createBoard.
     */
    public int createPage(RequestMessage requestMessage, ResponseCallback responseCallback,
            Object tag) {
        UserState state = session.getUserState();
        if (!session.isUserOnline()) {
            logger.log("user state=" + state);
            return 10103;
        }
        BoardRequestBuilder.Builder builder = BoardRequestBuilder.newBuilder();
        builder.setRequestMessage(requestMessage);
        return session.getWebsocket().send(MessageType.BOARD_REQUEST_CREATE_PAGE, builder.build(),
                null, null, null, responseCallback, tag);
    }

    /**
     * Scheduling goes through a built RequestMessage rather than an attachment, and, unlike
     * startSession, it needs exactly USER_STATE_ONLINE.
     */
    public int scheduleSession(RequestMessage requestMessage, ResponseCallback responseCallback,
            Object tag) {
        UserState state = session.getUserState();
        if (state != UserState.USER_STATE_ONLINE) {
            logger.log("user state=" + state);
            return 10103;
        }
        BoardRequestBuilder.Builder builder = BoardRequestBuilder.newBuilder();
        builder.setRequestMessage(requestMessage);
        return session.getWebsocket().send(MessageType.SESSION_REQUEST_SCHEDULE, builder.build(),
                null, null, null, responseCallback, tag);
    }

    /**
     * Only the ClientInfo is sent; it should hold the address to look up.
     */
    public int lookupUserByEmail(ClientInfo clientInfo, ResponseCallback responseCallback,
            Object tag) {
        UserState state = session.getUserState();
        if (state != UserState.USER_STATE_ONLINE) {
            logger.log("user state=" + state);
            return 10103;
        }
        BoardRequestBuilder.Builder builder = BoardRequestBuilder.newBuilder();
        builder.setClientInfo(clientInfo);
        return session.getWebsocket().send(MessageType.USER_REQUEST_EMAIL_LOOKUP, builder.build(),
                null, null, null, responseCallback, tag);
    }

    /**
     * Sends the attachment with no builder, but unlike the session calls it requires exactly
     * USER_STATE_ONLINE.
     */
    public int readBoard(Attachment attachment, ResponseCallback responseCallback, Object tag) {
        UserState state = session.getUserState();
        if (state != UserState.USER_STATE_ONLINE) {
            logger.log("user state=" + state);
            return 10103;
        }
        return session.getWebsocket().send(MessageType.BOARD_REQUEST_READ, null, attachment, null,
                null, responseCallback, tag);
    }

    public int createTodo(RequestMessage requestMessage, ResponseCallback responseCallback,
            Object tag) {
        UserState state = session.getUserState();
        if (state != UserState.USER_STATE_ONLINE) {
            logger.log("user state=" + state);
            return 10103;
        }
        BoardRequestBuilder.Builder builder = BoardRequestBuilder.newBuilder();
        builder.setRequestMessage(requestMessage);
        return session.getWebsocket().send(MessageType.BOARD_REQUEST_CREATE_TODO, builder.build(),
                null, null, null, responseCallback, tag);
    }

    /**
     * Same shape as createTodo, sent as BOARD_REQUEST_SET_TODO_COMPLETED.
     */
    public int setTodoCompleted(RequestMessage requestMessage, ResponseCallback responseCallback,
            Object tag) {
        UserState state = session.getUserState();
        if (state != UserState.USER_STATE_ONLINE) {
            logger.log("user state=" + state);
            return 10103;
        }
        BoardRequestBuilder.Builder builder = BoardRequestBuilder.newBuilder();
        builder.setRequestMessage(requestMessage);
        return session.getWebsocket().send(MessageType.BOARD_REQUEST_SET_TODO_COMPLETED,
                builder.build(), null, null, null, responseCallback, tag);
    }

    /**
     * Same shape as createTodo, sent as BOARD_REQUEST_UPDATE_TODO.
     */
    public int updateTodo(RequestMessage requestMessage, ResponseCallback responseCallback,
            Object tag) {
        UserState state = session.getUserState();
        if (state != UserState.USER_STATE_ONLINE) {
            logger.log("user state=" + state);
            return 10103;
        }
        BoardRequestBuilder.Builder builder = BoardRequestBuilder.newBuilder();
        builder.setRequestMessage(requestMessage);
        return session.getWebsocket().send(MessageType.BOARD_REQUEST_UPDATE_TODO, builder.build(),
                null, null, null, responseCallback, tag);
    }

    public int setEditor(RequestMessage requestMessage, ResponseCallback responseCallback,
            Object tag) {
        UserState state = session.getUserState();
        if (state != UserState.USER_STATE_ONLINE) {
            logger.log("user state=" + state);
            return 10103;
        }
        BoardRequestBuilder.Builder builder = BoardRequestBuilder.newBuilder();
        builder.setRequestMessage(requestMessage);
        return session.getWebsocket().send(MessageType.BOARD_REQUEST_SET_EDITOR, builder.build(),
                null, null, null, responseCallback, tag);
    }
}
