package com.belrazo.binder;

import com.google.protobuf.InvalidProtocolBufferException;
import com.belrazo.board.BoardProto.Access;
import com.belrazo.board.BoardProto.AccountInfo;
import com.belrazo.board.BoardProto.Blob;
import com.belrazo.board.BoardProto.BoardDetails;
import com.belrazo.board.BoardProto.BoardInfo5;
import com.belrazo.board.BoardProto.BoardInfo7;
import com.belrazo.board.BoardProto.BoardOwner;
import com.belrazo.board.BoardProto.BoardStatus;
import com.belrazo.board.BoardProto.BoardStatusType;
import com.belrazo.board.BoardProto.EmailTokenType;
import com.belrazo.board.BoardProto.RequestType;
import com.belrazo.board.BoardProto.UserInfo;
import com.belrazo.binder.GroupSource.RequestCallback;
import com.belrazo.binder.util.DigestUtils;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.binder.util.TagLogger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Apart from the session reference, the class keeps no state. Each call builds fresh builders and
 * a fresh status list, so calls made through one instance don't influence each other inside this
 * class.
 */
public class BoardRequests {
    /**
     * The one logger for the class. Every rejected state check writes "user state=" plus the
     * rejected value through it, and the two local helpers log their caught exceptions here.
     */
    private static final TagLogger LOG = TagLogger.forClass(BoardRequests.class);
    /**
     * Every request method reads this field, both for the user state and for getRequests(). It is
     * set only by the constructor, and as a protected field a subclass may also reach it.
     */
    protected BinderSession session = null;

    /**
     * The given session is stored without a check. A null session shows up only later, as a
     * NullPointerException on the first method that reads its state or its requests.
     */
    public BoardRequests(BinderSession binderSession) {
        session = binderSession;
    }

    /**
     * Unlike createBoard, this method requires USER_STATE_ONLINE exactly. The user entry travels
     * in the AccountInfo user field.
     */
    public int enterUserBoard(UserInfo userInfo, RequestCallback requestCallback,
            Object obj) {
        UserState userState = session.getUserState();
        // Only USER_STATE_ONLINE passes. Any other value is logged and answered with 10103, and no
        // message is built.
        if (userState != UserState.USER_STATE_ONLINE) {
            LOG.error("user state=" + userState);
            return 10103;
        }
        AccountInfo.Builder builder = AccountInfo.newBuilder();
        builder.setUser(userInfo);
        // sendRequest takes its arguments in this order everywhere in the class: request type,
        // AccountInfo, Blob, Access, status Vector, callback, then the caller's object. Here the
        // Blob, Access and status slots are all null.
        return session.getRequests().sendRequest(
                RequestType.USER_REQUEST_UPDATE_USER_BOARD_ENTER, builder.build(), null, null,
                null, requestCallback,
                obj);
    }

    public int createBoard(BoardInfo7 boardInfo, RequestCallback callback, Object userData) {
        // The state is read only so the log line can show it. The decision itself rests on
        // isLoggedIn(), not on a comparison with USER_STATE_ONLINE as most methods here use.
        UserState state = session.getUserState();
        if (!session.isLoggedIn()) {
            LOG.error("user state=" + state);
            return 10103;
        }
        AccountInfo.Builder builder = AccountInfo.newBuilder();
        builder.setBoard(boardInfo);
        return session.getRequests().sendRequest(RequestType.BOARD_REQUEST_CREATE,
                builder.build(), null, null, null, callback, userData);
    }

    /**
     * This sends the same BOARD_REQUEST_CREATE type as createBoard. The only difference in the
     * request is a one-item status list holding BOARD_REQUEST_CREATE_AS_TEMP.
     */
    public int createTempBoard(BoardInfo7 boardInfo, RequestCallback requestCallback,
            Object userData) {
        UserState userState = session.getUserState();
        if (!session.isLoggedIn()) {
            LOG.error("user state=" + userState);
            return 10103;
        }
        AccountInfo.Builder builder = AccountInfo.newBuilder();
        builder.setBoard(boardInfo);
        // This is a raw Vector. Its elements are built BoardStatus messages, and the order they
        // are added in is the order they are sent in.
        Vector vector = new Vector();
        BoardStatus.Builder builder2 = BoardStatus.newBuilder();
        builder2.setType(BoardStatusType.BOARD_REQUEST_CREATE_AS_TEMP);
        vector.add(builder2.build());
        return session.getRequests().sendRequest(RequestType.BOARD_REQUEST_CREATE,
                builder.build(), null, null, vector, requestCallback,
                userData);
    }

    /**
     * The board is sent as given in the board field under BOARD_REQUEST_UPDATE, with no status
     * list. The login check matches createBoard's.
     */
    public int updateBoard(BoardInfo7 boardInfo, RequestCallback callback, Object userData) {
        UserState state = session.getUserState();
        if (!session.isLoggedIn()) {
            LOG.error("user state=" + state);
            return 10103;
        }
        AccountInfo.Builder builder = AccountInfo.newBuilder();
        builder.setBoard(boardInfo);
        return session.getRequests().sendRequest(RequestType.BOARD_REQUEST_UPDATE,
                builder.build(), null, null, null, callback, userData);
    }

    /**
     * This takes a BoardInfo5, named userInfo, and sends it in the AccountInfo info field, not the
     * user field.
     */
    public int updateUserBoard(BoardInfo5 userInfo, RequestCallback requestCallback,
            Object obj) {
        UserState userState = session.getUserState();
        if (!session.isLoggedIn()) {
            LOG.error("user state=" + userState);
            return 10103;
        }
        AccountInfo.Builder builder = AccountInfo.newBuilder();
        builder.setInfo(userInfo);
        return session.getRequests().sendRequest(RequestType.USER_REQUEST_UPDATE_USER_BOARD,
                builder.build(), null, null, null, requestCallback,
                obj);
    }

    /**
     * This reuses BOARD_REQUEST_UPDATE. The lone BOARD_REQUEST_SUPPRESS_FEED status is all that
     * separates it from updateBoard in the request.
     */
    public int suppressBoardFeed(BoardInfo7 boardInfo, RequestCallback requestCallback,
            Object obj) {
        UserState userState = session.getUserState();
        if (!session.isLoggedIn()) {
            LOG.error("user state=" + userState);
            return 10103;
        }
        // The status list is built before the AccountInfo. The two don't depend on each other, so
        // the order has no effect on what is sent.
        Vector vector = new Vector();
        BoardStatus.Builder builder = BoardStatus.newBuilder();
        builder.setType(BoardStatusType.BOARD_REQUEST_SUPPRESS_FEED);
        vector.add(builder.build());
        AccountInfo.Builder builder2 = AccountInfo.newBuilder();
        builder2.setBoard(boardInfo);
        return session.getRequests().sendRequest(RequestType.BOARD_REQUEST_UPDATE,
                builder2.build(), null, null, vector,
                requestCallback, obj);
    }

    /**
     * Both payload fields go into one AccountInfo: the board field holds boardInfo and the info
     * field holds the BoardInfo5.
     */
    public int duplicateBoard(BoardInfo5 userInfo, BoardInfo7 boardInfo,
            RequestCallback requestCallback, Object obj) {
        UserState userState = session.getUserState();
        if (!session.isLoggedIn()) {
            LOG.error("user state=" + userState);
            return 10103;
        }
        AccountInfo.Builder builder = AccountInfo.newBuilder();
        builder.setBoard(boardInfo);
        builder.setInfo(userInfo);
        return session.getRequests().sendRequest(RequestType.BOARD_REQUEST_DUPLICATE,
                builder.build(), null, null, null, requestCallback,
                obj);
    }

    /**
     * This delegates with notifyAnnotations fixed to true, so no WITHOUT_ANNOTATIONS status is
     * ever added, and with newFileName null. insertPointEnd comes before the callback and
     * insertPoint goes last, to match copyPagesWithOptions' parameter order. Swapping the two
     * would swap the two insert-point statuses.
     */
    public int copyPages(UserInfo userInfo, BoardInfo7 boardInfo,
            boolean withComments, String insertPoint, String insertPointEnd, RequestCallback callback,
            Object userData) {
        return copyPagesWithOptions(userInfo, boardInfo, withComments, true, null, insertPointEnd,
                callback, userData, insertPoint);
    }

    /**
     * Copies the pages of the source board (the user's board entry in userInfo, as duplicateBoard
     * takes it) into boardInfo: the copy-pages request, with copyPages' options.
     */
    public int copyBoard(BoardInfo5 userInfo, BoardInfo7 boardInfo,
            boolean withComments, String insertPoint, String insertPointEnd, RequestCallback callback,
            Object userData) {
        // There is no state check at this level. sendCopyPages makes the check after this builder
        // already holds the info field, so a rejected call just drops the builder.
        AccountInfo.Builder builder = AccountInfo.newBuilder();
        builder.setInfo(userInfo);
        return sendCopyPages(builder, boardInfo, withComments, true, null, insertPointEnd, callback,
                userData, insertPoint);
    }

    /**
     * Only the user field is filled here. The board field, the state check and every status flag
     * are left to sendCopyPages.
     */
    public int copyPagesWithOptions(UserInfo userInfo, BoardInfo7 boardInfo,
                                     boolean withComments, boolean notifyAnnotations, String newFileName,
                                     String insertPointEnd, RequestCallback callback, Object userData,
                                     String insertPoint) {
        AccountInfo.Builder builder = AccountInfo.newBuilder();
        builder.setUser(userInfo);
        return sendCopyPages(builder, boardInfo, withComments, notifyAnnotations, newFileName,
                insertPointEnd, callback, userData, insertPoint);
    }

    /**
     * The copy-pages request for the account in builder (copyPagesWithOptions and copyBoard).
     */
    private int sendCopyPages(AccountInfo.Builder builder, BoardInfo7 boardInfo,
                              boolean withComments, boolean notifyAnnotations, String newFileName,
                              String insertPointEnd, RequestCallback callback, Object userData,
                              String insertPoint) {
        // The ONLINE check sits in the shared helper, so copyPages, copyBoard and
        // copyPagesWithOptions all reject non-online sessions with 10103 in the same way.
        UserState state = session.getUserState();
        if (state != UserState.USER_STATE_ONLINE) {
            LOG.error("user state=" + state);
            return 10103;
        }
        // The board is added on top of whatever user or info field the caller already put into
        // builder, so both travel in the same AccountInfo.
        builder.setBoard(boardInfo);
        // Statuses are appended in a fixed order: comments, without-annotations, insert point,
        // insert point end, new file name. Example: withComments=true, notifyAnnotations=false,
        // insertPoint="p1", insertPointEnd=null and newFileName=null give
        // [COPY_PAGES_WITH_COMMENTS, COPY_PAGES_WITHOUT_ANNOTATIONS, INSERT_POINT "p1"]. With
        // every option off, the list is empty but still sent, not null.
        Vector boardStatusList = new Vector();
        if (withComments) {
            BoardStatus.Builder builder2 = BoardStatus.newBuilder();
            builder2.setType(BoardStatusType.BOARD_REQUEST_COPY_PAGES_WITH_COMMENTS);
            boardStatusList.add(builder2.build());
        }
        // The flag is inverted: the status is added when notifyAnnotations is false.
        if (!notifyAnnotations) {
            BoardStatus.Builder builder2 = BoardStatus.newBuilder();
            builder2.setType(BoardStatusType.BOARD_REQUEST_COPY_PAGES_WITHOUT_ANNOTATIONS);
            boardStatusList.add(builder2.build());
        }
        // Null and empty insert points are both skipped. Only a non-empty string becomes a status,
        // and that string is its message.
        if (insertPoint != null && insertPoint.length() > 0) {
            BoardStatus.Builder builder2 = BoardStatus.newBuilder();
            builder2.setType(BoardStatusType.RESOURCE_UPLOAD_RESOURCE_INSERT_POINT);
            builder2.setMessage(insertPoint);
            boardStatusList.add(builder2.build());
        }
        // The end insert point follows the same rule as the start one, and its status is always
        // placed after the start status when both are present.
        if (insertPointEnd != null && insertPointEnd.length() > 0) {
            BoardStatus.Builder builder2 = BoardStatus.newBuilder();
            builder2.setType(BoardStatusType.RESOURCE_UPLOAD_RESOURCE_INSERT_POINT_END);
            builder2.setMessage(insertPointEnd);
            boardStatusList.add(builder2.build());
        }
        // Emptiness here is judged by StringUtils.isNotEmpty instead of the inline null and length
        // test used for the insert points.
        if (StringUtils.isNotEmpty(newFileName)) {
            BoardStatus.Builder builder2 = BoardStatus.newBuilder();
            builder2.setType(BoardStatusType.BOARD_REQUEST_NEW_FILE_NAME);
            builder2.setMessage(newFileName);
            boardStatusList.add(builder2.build());
        }
        return session.getRequests().sendRequest(RequestType.BOARD_REQUEST_COPY_PAGES,
                builder.build(), null, null, boardStatusList,
                callback, userData);
    }

    /**
     * This sends a board delete with no status list. deleteBoardWithNotify is the variant that can
     * add a flag.
     */
    public int deleteBoard(BoardInfo7 boardInfo, RequestCallback requestCallback,
            Object obj) {
        UserState userState = session.getUserState();
        if (userState != UserState.USER_STATE_ONLINE) {
            LOG.error("user state=" + userState);
            return 10103;
        }
        AccountInfo.Builder builder = AccountInfo.newBuilder();
        builder.setBoard(boardInfo);
        return session.getRequests().sendRequest(RequestType.BOARD_REQUEST_DELETE,
                builder.build(), null, null, null, requestCallback,
                obj);
    }

    /**
     * This matches deleteBoard, plus one PUSH_NOTIFICATION_OFF status when notify is true.
     */
    public int deleteBoardWithNotify(BoardInfo7 boardInfo, RequestCallback callback,
                                      Object userData, boolean notify) {
        UserState state = session.getUserState();
        if (state != UserState.USER_STATE_ONLINE) {
            LOG.error("user state=" + state);
            return 10103;
        }
        // The Vector is always created, so notify=false sends an empty list. leaveBoardWithNotify
        // and joinBoard send null in that case instead.
        Vector vector = new Vector();
        if (notify) {
            BoardStatus.Builder builder = BoardStatus.newBuilder();
            builder.setType(BoardStatusType.BOARD_REQUEST_PUSH_NOTIFICATION_OFF);
            vector.add(builder.build());
        }
        AccountInfo.Builder builder2 = AccountInfo.newBuilder();
        builder2.setBoard(boardInfo);
        return session.getRequests().sendRequest(RequestType.BOARD_REQUEST_DELETE,
                builder2.build(), null, null, vector, callback, userData);
    }

    /**
     * This sends a plain leave request for the board, with no statuses.
     */
    public int leaveBoard(BoardInfo7 boardInfo, RequestCallback requestCallback, Object obj) {
        UserState userState = session.getUserState();
        if (userState != UserState.USER_STATE_ONLINE) {
            LOG.error("user state=" + userState);
            return 10103;
        }
        AccountInfo.Builder builder = AccountInfo.newBuilder();
        builder.setBoard(boardInfo);
        return session.getRequests().sendRequest(RequestType.BOARD_REQUEST_LEAVE,
                builder.build(), null, null, null, requestCallback,
                obj);
    }

    /**
     * When notify is true, the request carries a single PUSH_NOTIFICATION_OFF status. Otherwise
     * the status slot is null.
     */
    public int leaveBoardWithNotify(BoardInfo7 boardInfo, RequestCallback callback,
            Object userData, boolean notify) {
        UserState state = session.getUserState();
        if (state != UserState.USER_STATE_ONLINE) {
            LOG.error("user state=" + state);
            return 10103;
        }
        // The list starts null and is created only inside the notify branch, so nothing is
        // allocated when no flag is needed.
        Vector vector = null;
        if (notify) {
            vector = new Vector();
            BoardStatus.Builder builder = BoardStatus.newBuilder();
            builder.setType(BoardStatusType.BOARD_REQUEST_PUSH_NOTIFICATION_OFF);
            vector.add(builder.build());
        }
        AccountInfo.Builder builder2 = AccountInfo.newBuilder();
        builder2.setBoard(boardInfo);
        return session.getRequests().sendRequest(RequestType.BOARD_REQUEST_LEAVE,
                builder2.build(), null, null, vector,
                callback, userData);
    }

    /**
     * Join has no plain variant. The notify flag alone decides between a null list and a one-item
     * list holding PUSH_NOTIFICATION_OFF.
     */
    public int joinBoard(BoardInfo7 boardInfo, RequestCallback callback, Object userData,
            boolean notify) {
        UserState state = session.getUserState();
        if (state != UserState.USER_STATE_ONLINE) {
            LOG.error("user state=" + state);
            return 10103;
        }
        Vector vector = null;
        if (notify) {
            vector = new Vector();
            BoardStatus.Builder builder = BoardStatus.newBuilder();
            builder.setType(BoardStatusType.BOARD_REQUEST_PUSH_NOTIFICATION_OFF);
            vector.add(builder.build());
        }
        AccountInfo.Builder builder2 = AccountInfo.newBuilder();
        builder2.setBoard(boardInfo);
        return session.getRequests().sendRequest(RequestType.BOARD_REQUEST_JOIN,
                builder2.build(), null, null, vector, callback, userData);
    }

    /**
     * inviteGroup becomes an INVITE_MESSAGE status whenever it is non-null, so an empty string is
     * still sent as a message. sendViewTokenEmail drops empty ones.
     */
    public int inviteToBoard(BoardInfo7 boardInfo, String inviteGroup, RequestCallback callback,
            Object userData) {
        UserState state = session.getUserState();
        if (state != UserState.USER_STATE_ONLINE) {
            LOG.error("user state=" + state);
            return 10103;
        }
        AccountInfo.Builder builder = AccountInfo.newBuilder();
        builder.setBoard(boardInfo);
        // The list is always created, so with inviteGroup null an empty list is sent, not null.
        Vector vector = new Vector();
        if (inviteGroup != null) {
            BoardStatus.Builder builder2 = BoardStatus.newBuilder();
            builder2.setType(BoardStatusType.BOARD_REQUEST_INVITE_MESSAGE);
            builder2.setMessage(inviteGroup);
            vector.add(builder2.build());
        }
        return session.getRequests().sendRequest(RequestType.BOARD_REQUEST_INVITE,
                builder.build(), null, null, vector,
                callback, userData);
    }

    /**
     * This builds on inviteToBoard: the message status goes first, then PUSH_NOTIFICATION_OFF when
     * notify is true.
     */
    public int inviteToBoardWithNotify(BoardInfo7 boardInfo, String inviteGroup,
                                        RequestCallback callback, Object userData, boolean notify) {
        UserState state = session.getUserState();
        if (state != UserState.USER_STATE_ONLINE) {
            LOG.error("user state=" + state);
            return 10103;
        }
        AccountInfo.Builder builder = AccountInfo.newBuilder();
        builder.setBoard(boardInfo);
        Vector vector = new Vector();
        if (inviteGroup != null) {
            BoardStatus.Builder builder2 = BoardStatus.newBuilder();
            builder2.setType(BoardStatusType.BOARD_REQUEST_INVITE_MESSAGE);
            builder2.setMessage(inviteGroup);
            vector.add(builder2.build());
        }
        if (notify) {
            BoardStatus.Builder builder2 = BoardStatus.newBuilder();
            builder2.setType(BoardStatusType.BOARD_REQUEST_PUSH_NOTIFICATION_OFF);
            vector.add(builder2.build());
        }
        return session.getRequests().sendRequest(RequestType.BOARD_REQUEST_INVITE,
                builder.build(), null, null, vector,
                callback, userData);
    }

    /**
     * The list follows the order of the flag checks: message, notification-off, EMAIL_OFF,
     * INVITE_ADD_DIRECTLY. Example: inviteGroup=null, notify=false, disableEmail=true and
     * isBulk=true yield [EMAIL_OFF, INVITE_ADD_DIRECTLY].
     */
    public int inviteToBoardWithOptions(BoardInfo7 boardInfo, String inviteGroup,
                                         RequestCallback callback, Object userData, boolean notify,
                                         boolean disableEmail, boolean isBulk) {
        UserState state = session.getUserState();
        if (state != UserState.USER_STATE_ONLINE) {
            LOG.error("user state=" + state);
            return 10103;
        }
        AccountInfo.Builder builder = AccountInfo.newBuilder();
        builder.setBoard(boardInfo);
        Vector vector = new Vector();
        if (inviteGroup != null) {
            BoardStatus.Builder builder2 = BoardStatus.newBuilder();
            builder2.setType(BoardStatusType.BOARD_REQUEST_INVITE_MESSAGE);
            builder2.setMessage(inviteGroup);
            vector.add(builder2.build());
        }
        if (notify) {
            BoardStatus.Builder builder2 = BoardStatus.newBuilder();
            builder2.setType(BoardStatusType.BOARD_REQUEST_PUSH_NOTIFICATION_OFF);
            vector.add(builder2.build());
        }
        if (disableEmail) {
            BoardStatus.Builder builder2 = BoardStatus.newBuilder();
            builder2.setType(BoardStatusType.BOARD_REQUEST_EMAIL_OFF);
            vector.add(builder2.build());
        }
        if (isBulk) {
            BoardStatus.Builder builder2 = BoardStatus.newBuilder();
            builder2.setType(BoardStatusType.BOARD_REQUEST_INVITE_ADD_DIRECTLY);
            vector.add(builder2.build());
        }
        return session.getRequests().sendRequest(RequestType.BOARD_REQUEST_INVITE,
                builder.build(), null, null, vector,
                callback, userData);
    }

    /**
     * Only the board is sent. The token comes back through the request's response, not through
     * this method's return value, which is sendRequest's int.
     */
    public int createViewToken(BoardInfo7 boardInfo, RequestCallback requestCallback,
            Object obj) {
        UserState userState = session.getUserState();
        if (userState != UserState.USER_STATE_ONLINE) {
            LOG.error("user state=" + userState);
            return 10103;
        }
        AccountInfo.Builder builder = AccountInfo.newBuilder();
        builder.setBoard(boardInfo);
        return session.getRequests().sendRequest(RequestType.BOARD_REQUEST_CREATE_VIEW_TOKEN,
                builder.build(), null, null, null, requestCallback,
                obj);
    }

    /**
     * One request carries the optional invite message and every recipient address, each as its own
     * status under BOARD_REQUEST_EMAIL_VIEW_TOKEN.
     */
    public int sendViewTokenEmail(BoardInfo7 boardInfo, List<String> emailList, String inviteGroup,
                                   RequestCallback callback, Object userData) {
        UserState state = session.getUserState();
        if (state != UserState.USER_STATE_ONLINE) {
            LOG.error("user state=" + state);
            return 10103;
        }
        AccountInfo.Builder builder = AccountInfo.newBuilder();
        builder.setBoard(boardInfo);
        Vector vector = new Vector();
        // Both a null and an empty inviteGroup skip the message status. This is stricter than
        // inviteToBoard's null-only test.
        if (!(inviteGroup == null || inviteGroup.length() == 0)) {
            BoardStatus.Builder builder2 = BoardStatus.newBuilder();
            builder2.setType(BoardStatusType.BOARD_REQUEST_INVITE_MESSAGE);
            builder2.setMessage(inviteGroup);
            vector.add(builder2.build());
        }
        // emailList is iterated with no null check, so a null list throws NullPointerException
        // before any request. An empty list sends only the message status, if there is one. Each
        // address becomes an INVITEE_EMAIL status in list order, duplicates included. Example:
        // message "hi" with two addresses gives three statuses.
        for (String email : emailList) {
            BoardStatus.Builder builder2 = BoardStatus.newBuilder();
            builder2.setType(BoardStatusType.BOARD_REQUEST_INVITEE_EMAIL);
            builder2.setMessage(email);
            vector.add(builder2.build());
        }
        return session.getRequests().sendRequest(RequestType.BOARD_REQUEST_EMAIL_VIEW_TOKEN,
                builder.build(), null, null, vector, callback, userData);
    }

    /**
     * No status flags are added. Whatever the access change needs has to come inside boardInfo.
     */
    public int setAccessType(BoardInfo7 boardInfo, RequestCallback requestCallback,
            Object obj) {
        UserState userState = session.getUserState();
        if (userState != UserState.USER_STATE_ONLINE) {
            LOG.error("user state=" + userState);
            return 10103;
        }
        AccountInfo.Builder builder = AccountInfo.newBuilder();
        builder.setBoard(boardInfo);
        return session.getRequests().sendRequest(RequestType.BOARD_REQUEST_SET_ACCESS_TYPE,
                builder.build(), null, null, null, requestCallback,
                obj);
    }

    /**
     * As with setAccessType, the request carries only the board field. The member to remove can be
     * named only through boardInfo.
     */
    public int expelMember(BoardInfo7 boardInfo, RequestCallback requestCallback, Object obj) {
        UserState userState = session.getUserState();
        if (userState != UserState.USER_STATE_ONLINE) {
            LOG.error("user state=" + userState);
            return 10103;
        }
        AccountInfo.Builder builder = AccountInfo.newBuilder();
        builder.setBoard(boardInfo);
        return session.getRequests().sendRequest(RequestType.BOARD_REQUEST_EXPEL,
                builder.build(), null, null, null, requestCallback,
                obj);
    }

    /**
     * Search is the one request that can go out with no board at all, and that returns 400 for a
     * missing search text.
     */
    public int searchBoard(BoardInfo7 boardInfo, String searchText, int pageFrom, int pageSize,
            RequestCallback callback, Object userData) {
        UserState state = session.getUserState();
        if (state != UserState.USER_STATE_ONLINE) {
            LOG.error("user state=" + state);
            return 10103;
        }
        // A null or empty search text returns 400 without logging or sending. It runs after the
        // state check, so an offline call with empty text still gets 10103.
        if (searchText == null || searchText.length() == 0) {
            return 400;
        }
        AccountInfo.Builder builder = AccountInfo.newBuilder();
        // boardInfo is optional. With null, the AccountInfo is sent with no board field set.
        if (boardInfo != null) {
            builder.setBoard(boardInfo);
        }
        Vector vector = new Vector();
        BoardStatus.Builder builder2 = BoardStatus.newBuilder();
        builder2.setType(BoardStatusType.BOARD_REQUEST_SEARCH_TEXT);
        builder2.setMessage(searchText);
        vector.add(builder2.build());
        // Zero or negative values leave the paging status out instead of sending "0". Example:
        // pageFrom=20 and pageSize=0 send [SEARCH_TEXT, SEARCH_START "20"]. The numbers travel as
        // decimal strings from String.valueOf.
        if (pageFrom > 0) {
            BoardStatus.Builder builder3 = BoardStatus.newBuilder();
            builder3.setType(BoardStatusType.BOARD_REQUEST_SEARCH_START);
            builder3.setMessage(String.valueOf(pageFrom));
            vector.add(builder3.build());
        }
        if (pageSize > 0) {
            BoardStatus.Builder builder3 = BoardStatus.newBuilder();
            builder3.setType(BoardStatusType.BOARD_REQUEST_SEARCH_SIZE);
            builder3.setMessage(String.valueOf(pageSize));
            vector.add(builder3.build());
        }
        return session.getRequests().sendRequest(RequestType.BOARD_REQUEST_SEARCH_BOARD,
                builder.build(), null, null, vector,
                callback, userData);
    }

    /**
     * The create, rename and delete category methods differ only in request type. Each sends its
     * BoardInfo5 in the info field, and each requires ONLINE.
     */
    public int createCategory(BoardInfo5 userInfo, RequestCallback requestCallback,
            Object obj) {
        UserState userState = session.getUserState();
        if (userState != UserState.USER_STATE_ONLINE) {
            LOG.error("user state=" + userState);
            return 10103;
        }
        AccountInfo.Builder builder = AccountInfo.newBuilder();
        builder.setInfo(userInfo);
        return session.getRequests().sendRequest(RequestType.USER_REQUEST_CATEGORY_CREATE,
                builder.build(), null, null, null, requestCallback,
                obj);
    }

    /**
     * This has the same shape as createCategory. The new name can reach the request only inside
     * the BoardInfo5.
     */
    public int renameCategory(BoardInfo5 userInfo, RequestCallback requestCallback,
            Object obj) {
        UserState userState = session.getUserState();
        if (userState != UserState.USER_STATE_ONLINE) {
            LOG.error("user state=" + userState);
            return 10103;
        }
        AccountInfo.Builder builder = AccountInfo.newBuilder();
        builder.setInfo(userInfo);
        return session.getRequests().sendRequest(RequestType.USER_REQUEST_CATEGORY_RENAME,
                builder.build(), null, null, null, requestCallback,
                obj);
    }

    /**
     * This has the same shape as createCategory, with the delete request type.
     */
    public int deleteCategory(BoardInfo5 userInfo, RequestCallback requestCallback,
            Object obj) {
        UserState userState = session.getUserState();
        if (userState != UserState.USER_STATE_ONLINE) {
            LOG.error("user state=" + userState);
            return 10103;
        }
        AccountInfo.Builder builder = AccountInfo.newBuilder();
        builder.setInfo(userInfo);
        return session.getRequests().sendRequest(RequestType.USER_REQUEST_CATEGORY_DELETE,
                builder.build(), null, null, null, requestCallback,
                obj);
    }

    /**
     * Unlike the other category calls, this one takes a UserInfo and sends it in the user field.
     */
    public int assignCategory(UserInfo userInfo, RequestCallback requestCallback,
            Object obj) {
        UserState userState = session.getUserState();
        if (userState != UserState.USER_STATE_ONLINE) {
            LOG.error("user state=" + userState);
            return 10103;
        }
        AccountInfo.Builder builder = AccountInfo.newBuilder();
        builder.setUser(userInfo);
        return session.getRequests().sendRequest(RequestType.USER_REQUEST_CATEGORY_ASSIGN,
                builder.build(), null, null, null, requestCallback,
                obj);
    }

    /**
     * Session calls put their payload in the Blob slot and leave AccountInfo null. This one is
     * gated by isLoggedIn() and not by the ONLINE comparison.
     */
    public int startSession(Blob blob, RequestCallback requestCallback, Object obj) {
        UserState userState = session.getUserState();
        if (!session.isLoggedIn()) {
            LOG.error("user state=" + userState);
            return 10103;
        }
        return session.getRequests().sendRequest(RequestType.SESSION_REQUEST_START,
                null, blob, null, null, requestCallback,
                obj);
    }

    /**
     * There is no state check, unlike startSession. The request reaches sendRequest whatever state
     * the session is in.
     */
    public int joinSession(Blob blob, RequestCallback requestCallback, Object obj) {
        return session.getRequests().sendRequest(RequestType.SESSION_REQUEST_JOIN,
                null, blob, null, null, requestCallback,
                obj);
    }

    /**
     * Like joinSession, this sends unchecked, with the Blob as its only payload.
     */
    public int leaveSession(Blob blob, RequestCallback requestCallback, Object obj) {
        return session.getRequests().sendRequest(RequestType.SESSION_REQUEST_LEAVE,
                null, blob, null, null, requestCallback,
                obj);
    }

    /**
     * This sends the end request unchecked, with only the Blob.
     */
    public int endSession(Blob blob, RequestCallback requestCallback, Object obj) {
        return session.getRequests().sendRequest(RequestType.SESSION_REQUEST_END,
                null, blob, null, null, requestCallback,
                obj);
    }

    /**
     * This publishes the Blob under BOARD_PUBLISH_ACTION without any state check.
     */
    public int publishBoardAction(Blob blob, RequestCallback requestCallback, Object obj) {
        return session.getRequests().sendRequest(RequestType.BOARD_PUBLISH_ACTION,
                null, blob, null, null, requestCallback,
                obj);
    }

    /**
     * There is no state check. PUSH_NOTIFICATION_OFF is added when notify is true, and otherwise
     * an empty list, not null, is sent.
     */
    public int inviteToSession(Blob blob, RequestCallback callback, Object userData,
            boolean notify) {
        Vector vector = new Vector();
        if (notify) {
            BoardStatus.Builder builder = BoardStatus.newBuilder();
            builder.setType(BoardStatusType.BOARD_REQUEST_PUSH_NOTIFICATION_OFF);
            vector.add(builder.build());
        }
        return session.getRequests().sendRequest(RequestType.SESSION_REQUEST_INVITE,
                null, blob, null, vector,
                callback, userData);
    }

    /**
     * This sends the keep-alive unchecked, so it is still sent when the user is no longer online.
     */
    public int keepSessionAlive(Blob blob, RequestCallback requestCallback, Object obj) {
        return session.getRequests().sendRequest(RequestType.SESSION_REQUEST_KEEP_ALIVE,
                null, blob, null, null, requestCallback,
                obj);
    }

    /**
     * This uses the isLoggedIn() gate like startSession, while the other session calls between
     * them send unchecked.
     */
    public int setSessionPresenter(Blob blob, RequestCallback requestCallback, Object obj) {
        UserState userState = session.getUserState();
        if (!session.isLoggedIn()) {
            LOG.error("user state=" + userState);
            return 10103;
        }
        return session.getRequests().sendRequest(RequestType.SESSION_REQUEST_SET_PRESENTER,
                null, blob, null, null, requestCallback,
                obj);
    }

    /**
     * This is the only request here that carries an Access by itself. The AccountInfo and Blob
     * slots are null.
     */
    public int listAgentFolder(Access access, RequestCallback requestCallback, Object obj) {
        UserState userState = session.getUserState();
        if (userState != UserState.USER_STATE_ONLINE) {
            LOG.error("user state=" + userState);
            return 10103;
        }
        return session.getRequests().sendRequest(RequestType.AGENT_REQUEST_LIST_FOLDER,
                null, null, access, null, requestCallback,
                obj);
    }

    /**
     * The board and the Access travel together: the board in AccountInfo, the Access in its own
     * slot.
     */
    public int uploadAgentResource(BoardInfo7 boardInfo, Access access,
            RequestCallback requestCallback, Object obj) {
        UserState userState = session.getUserState();
        if (userState != UserState.USER_STATE_ONLINE) {
            LOG.error("user state=" + userState);
            return 10103;
        }
        AccountInfo.Builder builder = AccountInfo.newBuilder();
        builder.setBoard(boardInfo);
        return session.getRequests().sendRequest(RequestType.AGENT_REQUEST_UPLOAD_RESOURCE,
                builder.build(), null, access, null, requestCallback,
                obj);
    }

    /**
     * This builds the link by appending "/resetpassword" to SDKConstant.BOARD_DOMAIN_URL. It sends
     * no request and ignores the session state.
     */
    public URL getResetPasswordUrl() {
        URL url = null;
        try {
            url = new URL(SDKConstant.BOARD_DOMAIN_URL + "/resetpassword");
        } catch (MalformedURLException e) {
            // If URL construction fails, the exception is logged and null is returned, so callers
            // have to handle null.
            LOG.error(e.getMessage(), e);
        }
        return url;
    }

    /**
     * The user and the board both go into one AccountInfo under BOARD_REQUEST_COPY_RESOURCES.
     */
    public int copyResources(BoardInfo7 boardInfo, UserInfo userInfo,
            RequestCallback requestCallback, Object obj) {
        UserState userState = session.getUserState();
        if (userState != UserState.USER_STATE_ONLINE) {
            LOG.error("user state=" + userState);
            return 10103;
        }
        AccountInfo.Builder builder = AccountInfo.newBuilder();
        builder.setUser(userInfo);
        builder.setBoard(boardInfo);
        return session.getRequests().sendRequest(RequestType.BOARD_REQUEST_COPY_RESOURCES,
                builder.build(), null, null, null, requestCallback,
                obj);
    }

    /**
     * The account goes in the info field. The status list stays null unless
     * StringUtils.isEmpty(message) is false, in which case it holds one INVITE_MESSAGE.
     */
    public int sendContactInvite(BoardInfo5 userInfo, String message, RequestCallback callback,
            Object userData) {
        UserState state = session.getUserState();
        if (state != UserState.USER_STATE_ONLINE) {
            LOG.error("user state=" + state);
            return 10103;
        }
        AccountInfo.Builder builder = AccountInfo.newBuilder();
        builder.setInfo(userInfo);
        Vector vector = null;
        if (!StringUtils.isEmpty(message)) {
            vector = new Vector();
            BoardStatus.Builder builder2 = BoardStatus.newBuilder();
            builder2.setType(BoardStatusType.BOARD_REQUEST_INVITE_MESSAGE);
            builder2.setMessage(message);
            vector.add(builder2.build());
        }
        return session.getRequests().sendRequest(RequestType.USER_REQUEST_CONTACT_INVITE,
                builder.build(), null, null, vector, callback, userData);
    }

    /**
     * This decodes a token locally into a map keyed "type" plus id fields. There are three kinds
     * of outcome. An empty map comes back for an empty token, a protobuf parse failure or an
     * unrecognised token type. Null comes back when Base64 decoding yields null. Otherwise the map
     * is filled.
     */
    public Map<String, String> parseInvitationToken(String token) {
        Map<String, String> fields = new HashMap<>();
        if (StringUtils.isEmpty(token)) {
            return fields;
        }
        // A leading 'B' is taken as a bare board id. The whole token, 'B' included, becomes
        // boardid and no decoding happens. Example: "B42" gives {type=board, boardid=B42}.
        if (token.charAt(0) == 'B') {
            fields.put("type", "board");
            fields.put("boardid", token);
            return fields;
        }
        byte[] tokenData = DigestUtils.decodeBase64(token);
        // A null from the decoder is passed on as null, not as an empty map, so callers must test
        // for both results.
        if (tokenData == null) {
            return null;
        }
        try {
            // A parse failure jumps to the catch before any put, so the map stays empty.
            BoardDetails details = BoardDetails.PARSER.parseFrom(tokenData);
            // Each token type fills its own id key: boardid, groupid or userid. The view type
            // carries no email, and any other type leaves the map empty.
            if (details.getTokenType() == EmailTokenType.BOARD_INVITATION_TOKEN) {
                fields.put("type", "board");
                fields.put("email", details.getEmail());
                fields.put("boardid", details.getBoardId());
            } else if (details.getTokenType() == EmailTokenType.GROUP_INVITATION_TOKEN) {
                fields.put("type", "group");
                fields.put("email", details.getEmail());
                fields.put("groupid", details.getGroupId());
            } else if (details.getTokenType() == EmailTokenType.CONTACT_INVITATION_TOKEN) {
                fields.put("type", "contact");
                fields.put("email", details.getEmail());
                fields.put("userid", details.getUserId());
            } else if (details.getTokenType() == EmailTokenType.PUBLIC_VIEW_TOKEN_BOARD) {
                fields.put("type", "view");
                fields.put("boardid", details.getBoardId());
            }
        } catch (InvalidProtocolBufferException e) {
            // Only the message is logged, not the stack trace, and the empty map is still returned
            // to the caller.
            LOG.error(e.getMessage());
        }
        return fields;
    }

    /**
     * This uses the isLoggedIn() gate, like createBoard. The new page's details can come only from
     * boardInfo.
     */
    public int createPage(BoardInfo7 boardInfo, RequestCallback callback, Object userData) {
        UserState state = session.getUserState();
        if (!session.isLoggedIn()) {
            LOG.error("user state=" + state);
            return 10103;
        }
        AccountInfo.Builder builder = AccountInfo.newBuilder();
        builder.setBoard(boardInfo);
        return session.getRequests().sendRequest(RequestType.BOARD_REQUEST_CREATE_PAGE,
                builder.build(), null, null, null, callback, userData);
    }

    /**
     * The request type is a session type, but the payload is an AccountInfo board, not a Blob as
     * the other session calls use.
     */
    public int scheduleSession(BoardInfo7 boardInfo, RequestCallback callback, Object userData) {
        UserState state = session.getUserState();
        if (state != UserState.USER_STATE_ONLINE) {
            LOG.error("user state=" + state);
            return 10103;
        }
        AccountInfo.Builder builder = AccountInfo.newBuilder();
        builder.setBoard(boardInfo);
        return session.getRequests().sendRequest(RequestType.SESSION_REQUEST_SCHEDULE,
                builder.build(), null, null, null, callback, userData);
    }

    /**
     * The address to look up goes inside the BoardInfo5 in the info field. The result comes
     * through the request's response.
     */
    public int lookupEmail(BoardInfo5 userInfo, RequestCallback requestCallback,
            Object obj) {
        UserState userState = session.getUserState();
        if (userState != UserState.USER_STATE_ONLINE) {
            LOG.error("user state=" + userState);
            return 10103;
        }
        AccountInfo.Builder builder = AccountInfo.newBuilder();
        builder.setInfo(userInfo);
        return session.getRequests().sendRequest(RequestType.USER_REQUEST_EMAIL_LOOKUP,
                builder.build(), null, null, null, requestCallback,
                obj);
    }

    /**
     * A read is sent as a Blob payload with no AccountInfo, and it needs the ONLINE state.
     */
    public int readBoard(Blob blob, RequestCallback requestCallback, Object obj) {
        UserState userState = session.getUserState();
        if (userState != UserState.USER_STATE_ONLINE) {
            LOG.error("user state=" + userState);
            return 10103;
        }
        return session.getRequests().sendRequest(RequestType.BOARD_REQUEST_READ,
                null, blob, null, null, requestCallback,
                obj);
    }

    public int createTodo(BoardInfo7 boardInfo, RequestCallback callback, Object userData) {
        UserState state = session.getUserState();
        if (state != UserState.USER_STATE_ONLINE) {
            LOG.error("user state=" + state);
            return 10103;
        }
        AccountInfo.Builder builder = AccountInfo.newBuilder();
        builder.setBoard(boardInfo);
        return session.getRequests().sendRequest(RequestType.BOARD_REQUEST_CREATE_TODO,
                builder.build(), null, null, null,
                callback, userData);
    }

    public int setTodoCompleted(BoardInfo7 boardInfo, RequestCallback requestCallback,
            Object obj) {
        UserState userState = session.getUserState();
        if (userState != UserState.USER_STATE_ONLINE) {
            LOG.error("user state=" + userState);
            return 10103;
        }
        AccountInfo.Builder builder = AccountInfo.newBuilder();
        builder.setBoard(boardInfo);
        return session.getRequests().sendRequest(RequestType.BOARD_REQUEST_SET_TODO_COMPLETED,
                builder.build(), null, null, null,
                requestCallback, obj);
    }

    /**
     * This has the same shape as createTodo, with the update request type.
     */
    public int updateTodo(BoardInfo7 boardInfo, RequestCallback callback, Object userData) {
        UserState state = session.getUserState();
        if (state != UserState.USER_STATE_ONLINE) {
            LOG.error("user state=" + state);
            return 10103;
        }
        AccountInfo.Builder builder = AccountInfo.newBuilder();
        builder.setBoard(boardInfo);
        return session.getRequests().sendRequest(RequestType.BOARD_REQUEST_UPDATE_TODO,
                builder.build(), null, null, null,
                callback, userData);
    }

    /**
     * The editor methods send just the board. Which editor, and what change, can be carried only
     * inside boardInfo.
     */
    public int removeEditor(BoardInfo7 boardInfo, RequestCallback requestCallback,
            Object obj) {
        UserState userState = session.getUserState();
        if (userState != UserState.USER_STATE_ONLINE) {
            LOG.error("user state=" + userState);
            return 10103;
        }
        AccountInfo.Builder builder = AccountInfo.newBuilder();
        builder.setBoard(boardInfo);
        return session.getRequests().sendRequest(RequestType.BOARD_REQUEST_REMOVE_EDITOR,
                builder.build(), null, null, null, requestCallback,
                obj);
    }

    /**
     * This mirrors removeEditor with the set request type.
     */
    public int setEditor(BoardInfo7 boardInfo, RequestCallback requestCallback,
            Object obj) {
        UserState userState = session.getUserState();
        if (userState != UserState.USER_STATE_ONLINE) {
            LOG.error("user state=" + userState);
            return 10103;
        }
        AccountInfo.Builder builder = AccountInfo.newBuilder();
        builder.setBoard(boardInfo);
        return session.getRequests().sendRequest(RequestType.BOARD_REQUEST_SET_EDITOR,
                builder.build(), null, null, null, requestCallback,
                obj);
    }

    /**
     * Every team method sends a BoardOwner in the owner field and differs from the others only in
     * request type.
     */
    public int removeTeamMember(BoardOwner boardOwner, RequestCallback requestCallback,
            Object obj) {
        UserState userState = session.getUserState();
        if (userState != UserState.USER_STATE_ONLINE) {
            LOG.error("user state=" + userState);
            return 10103;
        }
        AccountInfo.Builder builder = AccountInfo.newBuilder();
        builder.setOwner(boardOwner);
        return session.getRequests().sendRequest(RequestType.GROUP_REQUEST_REMOVE_TEAM_MEMBER,
                builder.build(), null, null, null, requestCallback,
                obj);
    }

    /**
     * This has the same shape as removeTeamMember. The new owner can be given only inside
     * boardOwner.
     */
    public int reassignTeamOwner(BoardOwner boardOwner, RequestCallback requestCallback,
            Object obj) {
        UserState userState = session.getUserState();
        if (userState != UserState.USER_STATE_ONLINE) {
            LOG.error("user state=" + userState);
            return 10103;
        }
        AccountInfo.Builder builder = AccountInfo.newBuilder();
        builder.setOwner(boardOwner);
        return session.getRequests().sendRequest(RequestType.GROUP_REQUEST_REASSIGN_TEAM_OWNER,
                builder.build(), null, null, null, requestCallback,
                obj);
    }

    /**
     * Leaving a team sends the BoardOwner under GROUP_REQUEST_LEAVE_TEAM, with no status flags.
     */
    public int leaveTeam(BoardOwner boardOwner, RequestCallback requestCallback, Object obj) {
        UserState userState = session.getUserState();
        if (userState != UserState.USER_STATE_ONLINE) {
            LOG.error("user state=" + userState);
            return 10103;
        }
        AccountInfo.Builder builder = AccountInfo.newBuilder();
        builder.setOwner(boardOwner);
        return session.getRequests().sendRequest(RequestType.GROUP_REQUEST_LEAVE_TEAM,
                builder.build(), null, null, null, requestCallback,
                obj);
    }

    /**
     * This adds a member through the owner field only. No invite message or notification flags are
     * attached, unlike the board invites.
     */
    public int addTeamMember(BoardOwner boardOwner, RequestCallback requestCallback,
            Object obj) {
        UserState userState = session.getUserState();
        if (userState != UserState.USER_STATE_ONLINE) {
            LOG.error("user state=" + userState);
            return 10103;
        }
        AccountInfo.Builder builder = AccountInfo.newBuilder();
        builder.setOwner(boardOwner);
        return session.getRequests().sendRequest(RequestType.GROUP_REQUEST_ADD_TEAM_MEMBER,
                builder.build(), null, null, null, requestCallback,
                obj);
    }

    /**
     * This has the same shape as the other team calls, with the update request type.
     */
    public int updateTeam(BoardOwner boardOwner, RequestCallback requestCallback,
            Object obj) {
        UserState userState = session.getUserState();
        if (userState != UserState.USER_STATE_ONLINE) {
            LOG.error("user state=" + userState);
            return 10103;
        }
        AccountInfo.Builder builder = AccountInfo.newBuilder();
        builder.setOwner(boardOwner);
        return session.getRequests().sendRequest(RequestType.GROUP_REQUEST_UPDATE_TEAM,
                builder.build(), null, null, null, requestCallback,
                obj);
    }

    /**
     * Team creation also needs the ONLINE state exactly, and it sends only the owner field.
     */
    public int createTeam(BoardOwner boardOwner, RequestCallback requestCallback,
            Object obj) {
        UserState userState = session.getUserState();
        if (userState != UserState.USER_STATE_ONLINE) {
            LOG.error("user state=" + userState);
            return 10103;
        }
        AccountInfo.Builder builder = AccountInfo.newBuilder();
        builder.setOwner(boardOwner);
        return session.getRequests().sendRequest(RequestType.GROUP_REQUEST_CREATE_TEAM,
                builder.build(), null, null, null, requestCallback,
                obj);
    }

    /**
     * Team deletion takes no recursive or notify option.
     */
    public int deleteTeam(BoardOwner boardOwner, RequestCallback requestCallback,
            Object obj) {
        UserState userState = session.getUserState();
        if (userState != UserState.USER_STATE_ONLINE) {
            LOG.error("user state=" + userState);
            return 10103;
        }
        AccountInfo.Builder builder = AccountInfo.newBuilder();
        builder.setOwner(boardOwner);
        return session.getRequests().sendRequest(RequestType.GROUP_REQUEST_DELETE_TEAM,
                builder.build(), null, null, null, requestCallback,
                obj);
    }

    /**
     * Folder requests reuse the board field for their folder data, with no statuses.
     */
    public int updateFolder(BoardInfo7 boardInfo, RequestCallback requestCallback,
            Object obj) {
        UserState userState = session.getUserState();
        if (userState != UserState.USER_STATE_ONLINE) {
            LOG.error("user state=" + userState);
            return 10103;
        }
        AccountInfo.Builder builder = AccountInfo.newBuilder();
        builder.setBoard(boardInfo);
        return session.getRequests().sendRequest(RequestType.BOARD_REQUEST_UPDATE_FOLDER,
                builder.build(), null, null, null,
                requestCallback, obj);
    }

    /**
     * This has the same shape as updateFolder, with the create request type.
     */
    public int createFolder(BoardInfo7 boardInfo, RequestCallback requestCallback,
            Object obj) {
        UserState userState = session.getUserState();
        if (userState != UserState.USER_STATE_ONLINE) {
            LOG.error("user state=" + userState);
            return 10103;
        }
        AccountInfo.Builder builder = AccountInfo.newBuilder();
        builder.setBoard(boardInfo);
        return session.getRequests().sendRequest(RequestType.BOARD_REQUEST_CREATE_FOLDER,
                builder.build(), null, null, null,
                requestCallback, obj);
    }

    /**
     * When recursive is true, a DELETE_FOLDER_RECURSIVELY status is added. When it is false, a
     * null list is sent.
     */
    public int deleteFolder(BoardInfo7 boardInfo, RequestCallback callback, Object userData,
            boolean recursive) {
        UserState state = session.getUserState();
        if (state != UserState.USER_STATE_ONLINE) {
            LOG.error("user state=" + state);
            return 10103;
        }
        Vector vector = null;
        if (recursive) {
            vector = new Vector();
            BoardStatus.Builder builder = BoardStatus.newBuilder();
            builder.setType(BoardStatusType.BOARD_REQUEST_DELETE_FOLDER_RECURSIVELY);
            vector.add(builder.build());
        }
        AccountInfo.Builder builder2 = AccountInfo.newBuilder();
        builder2.setBoard(boardInfo);
        return session.getRequests().sendRequest(RequestType.BOARD_REQUEST_DELETE_FOLDER,
                builder2.build(), null, null, vector, callback,
                userData);
    }

    /**
     * The board and the user go into one AccountInfo, in the same pairing copyResources uses.
     */
    public int copyPageGroup(BoardInfo7 boardInfo, UserInfo userInfo,
            RequestCallback requestCallback, Object obj) {
        UserState userState = session.getUserState();
        if (userState != UserState.USER_STATE_ONLINE) {
            LOG.error("user state=" + userState);
            return 10103;
        }
        AccountInfo.Builder builder = AccountInfo.newBuilder();
        builder.setBoard(boardInfo);
        builder.setUser(userInfo);
        return session.getRequests().sendRequest(RequestType.BOARD_REQUEST_COPY_PAGE_GROUP,
                builder.build(), null, null, null,
                requestCallback, obj);
    }

    /**
     * Only the board field is sent. Any page-group changes must be carried inside it.
     */
    public int updatePageGroup(BoardInfo7 boardInfo, RequestCallback requestCallback,
            Object obj) {
        UserState userState = session.getUserState();
        if (userState != UserState.USER_STATE_ONLINE) {
            LOG.error("user state=" + userState);
            return 10103;
        }
        AccountInfo.Builder builder = AccountInfo.newBuilder();
        builder.setBoard(boardInfo);
        return session.getRequests().sendRequest(RequestType.BOARD_REQUEST_UPDATE_PAGE_GROUP,
                builder.build(), null, null, null,
                requestCallback, obj);
    }

    /**
     * This has the same payload shape as copyPageGroup, with the move request type.
     */
    public int movePageGroup(BoardInfo7 boardInfo, UserInfo userInfo, RequestCallback callback, Object userData) {
        UserState state = session.getUserState();
        if (state != UserState.USER_STATE_ONLINE) {
            LOG.error("user state=" + state);
            return 10103;
        }
        AccountInfo.Builder builder = AccountInfo.newBuilder();
        builder.setBoard(boardInfo);
        builder.setUser(userInfo);
        return session.getRequests().sendRequest(RequestType.BOARD_REQUEST_MOVE_PAGE_GROUP,
                builder.build(), null, null, null,
                callback, userData);
    }

    /**
     * This is the only method that fills both AccountInfo and Blob: the board in AccountInfo and
     * the session Blob beside it.
     */
    public int reclaimHost(BoardInfo7 boardInfo, Blob blob, RequestCallback requestCallback,
            Object obj) {
        UserState userState = session.getUserState();
        if (userState != UserState.USER_STATE_ONLINE) {
            LOG.error("user state=" + userState);
            return 10103;
        }
        AccountInfo.Builder builder = AccountInfo.newBuilder();
        builder.setBoard(boardInfo);
        return session.getRequests().sendRequest(RequestType.SESSION_REQUEST_RECLAIM_HOST,
                builder.build(), blob, null, null, requestCallback,
                obj);
    }
}
