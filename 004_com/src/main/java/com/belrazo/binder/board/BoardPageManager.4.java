package com.belrazo.binder.board;

import com.belrazo.proto.Protocol;
import com.belrazo.binder.SDKConstant;
import com.belrazo.binder.util.StringUtils;
import java.util.List;
import java.util.Map;

// Handles server responses for board, page, member, resource and comment requests,
// and builds the board member requests.
public class BoardPageManager extends BinderFileSource {
    protected BinderListener listener = null;
    private long boardId2 = 0;
    private String token = "";


    private static final String BOARD_TAG = "BOARD";
    private static final String VIEWTOKEN_TAG = "VIEWTOKEN";
    private static final String INVITATIONTOKEN_TAG = "INVITATIONTOKEN";
    private static final String UPLOADACCESSTOKEN_TAG = "UPLOADACCESSTOKEN";
    private static final String DOWNLOADURL_TAG = "DOWNLOADURL";
    private static final String RECORDINGVIEWTOKEN_TAG = "RECORDINGVIEWTOKEN";
    private static final String SEARCH_TAG = "SEARCH";





    @Override
    public void onResponse(Protocol.DownloadCallback callback, Protocol.PageCallback pageCallback, Object tag) {
        // Replies with no tag or no callback are dropped without notifying the listener. String
        // tags that match no branch below are also ignored.
        if(tag == null || callback == null)
            return;

        if((tag instanceof String)) {
            String stag = (String)tag;
            // BOARD and SET_ISCONVERSATION call the same listener methods, so the listener cannot
            // tell these two replies apart.
            if(BOARD_TAG.equals(stag)) {
                if(callback.getCode() == Protocol.ResultCode.RESPONSE_SUCCESS) {
                    if(listener != null)
                        listener.onSyncFinished();
                } else {
                    if(listener != null)
                        listener.onError(callback.getCode().getValue(), callback.getMessage());
                }
            } else if("COPYPAGE".equals(stag)) {
                if(callback.getCode() == Protocol.ResultCode.RESPONSE_SUCCESS) {
                    if(listener != null)
                        listener.onCancelled();
                } else {
                    if(listener != null)
                        listener.onFailed(callback.getCode().getValue(), callback.getMessage());
                }
            } else if("MOVEPAGE".equals(stag)) {
                if(callback.getCode() == Protocol.ResultCode.RESPONSE_SUCCESS) {
                    // A successful move continues by deleting the pages; the listener is only told
                    // of a failed move.
                    deletePages(pageCallback);
                } else {
                    if(listener != null)
                        listener.onTimeout(callback.getCode().getValue(), callback.getMessage());
                }
            } else if("DELETEPAGEAGERMOVE".equals(stag)) {
                if(callback.getCode() == Protocol.ResultCode.RESPONSE_SUCCESS) {
                    if(listener != null)
                        listener.onPaused();
                } else {
                    if(listener != null)
                        listener.onTimeout(callback.getCode().getValue(), callback.getMessage());
                }
            } else if("BOARDMEMBER".equals(stag)) {
                if(callback.getCode() == Protocol.ResultCode.RESPONSE_SUCCESS) {
                    if(listener != null)
                        listener.onResumed();
                } else if(callback.getCode() == Protocol.ResultCode.RESPONSE_ERROR_EXCEED_LIMIT){
                    if(listener != null)
                        listener.onDenied(callback.getDetailCode().getValue(), callback.getMessage());
                } else {
                    if(listener != null)
                        listener.onDenied(callback.getCode().getValue(), callback.getMessage());
                }
            } else if(VIEWTOKEN_TAG.equals(stag)) {
                if(callback.getCode() == Protocol.ResultCode.RESPONSE_SUCCESS) {
                    handleViewTokenResponse(callback);
                } else {
                    if(listener != null)
                        listener.onUnauthorized(callback.getCode().getValue(), callback.getMessage());
                }
            } else if(RECORDINGVIEWTOKEN_TAG.equals(stag)) {
                if(callback.getCode() == Protocol.ResultCode.RESPONSE_SUCCESS) {
                    handleViewToken(callback);
                } else {
                    if(listener != null)
                        listener.onAborted(callback.getCode().getValue(), callback.getMessage());
                }
            } else if("EMAILVIEWTOKEN".equals(stag)) {
                if(callback.getCode() == Protocol.ResultCode.RESPONSE_SUCCESS) {
                    if(listener != null)
                        listener.onBusy();
                } else {
                    if(listener != null)
                        listener.onThrottled(callback.getCode().getValue(), callback.getMessage());
                }
            } else if(INVITATIONTOKEN_TAG.equals(stag)) {
                if(callback.getCode() == Protocol.ResultCode.RESPONSE_SUCCESS) {
                    handleInvitationToken(callback);
                } else {
                    if(listener != null)
                        listener.onWaiting(callback.getCode().getValue(), callback.getMessage());
                }
            } else if(UPLOADACCESSTOKEN_TAG.equals(stag)) {
                if(callback.getCode() == Protocol.ResultCode.RESPONSE_SUCCESS) {
                    handleUploadAccessToken(callback);
                } else {
                    if(listener != null)
                        listener.onGone(callback.getCode().getValue(), callback.getMessage());
                }
            } else if(DOWNLOADURL_TAG.equals(stag)) {
                if(callback.getCode() == Protocol.ResultCode.RESPONSE_SUCCESS) {
                    handleDownloadUrl(callback);
                } else {
                    if(listener != null)
                        listener.onConflict(callback.getCode().getValue(), callback.getMessage());
                }
            } else if(SEARCH_TAG.equals(stag)) {
                // The search text is read from the request params before the result is checked, so
                // both success and failure report it. It stays null when no
                // BOARD_REQUEST_SEARCH_TEXT param is present.
                String searchText = null;
                if (pageCallback.getParamCount() > 0) {
                    for (Protocol.Item item : pageCallback.getParamList()) {
                        if (item.getType() == Protocol.ParamType.BOARD_REQUEST_SEARCH_TEXT) {
                            searchText = item.getStringValue();
                            break;
                        }
                    }
                }
                if(callback.getCode() == Protocol.ResultCode.RESPONSE_SUCCESS) {
                    dispatchGroupPages(callback, searchText);
                } else {
                    if(listener != null)
                        listener.onFailedWithReason(callback.getCode().getValue(), callback.getMessage(), searchText);
                }
            } else if("COPYRESOURCE".equals(stag)) {
                if(callback.getCode() == Protocol.ResultCode.RESPONSE_SUCCESS) {
                    if(listener != null)
                        listener.onEmpty();
                } else {
                    if(listener != null)
                        listener.onWarning(callback.getCode().getValue(), callback.getMessage());
                }
            } else if("SET_ISCONVERSATION".equals(stag)) {
                if(callback.getCode() == Protocol.ResultCode.RESPONSE_SUCCESS) {
                    if(listener != null)
                        listener.onSyncFinished();
                } else {
                    if(listener != null)
                        listener.onError(callback.getCode().getValue(), callback.getMessage());
                }
            } else if ("CREATEBOARDTODO".equals(stag)) {
                if(callback.getCode() == Protocol.ResultCode.RESPONSE_SUCCESS) {
                    if (listener != null)
                        listener.onFinish2();
                } else {
                    if (listener != null) {
                        listener.onRetrying(callback.getCode().getValue(), callback.getMessage());
                    }
                }
            }
        } else {
            // Page link request: the Comment that was sent with the request comes back as the tag.
            if((tag instanceof Comment)) {
                // page link request
                Comment comment = (Comment) tag;
                if(callback.getCode() == Protocol.ResultCode.RESPONSE_SUCCESS) {
                    handlePageLink(callback, comment);
                } else {
                    forwardCommentAt(callback.getCode().getValue(), callback.getMessage(), comment);
                }
            } else if((tag instanceof FeedItem)) {
                // board resource links request
                FeedItem feedItem = (FeedItem) tag;
                if (callback.getCode() == Protocol.ResultCode.RESPONSE_SUCCESS) {
                    handleResourceLinks(callback, feedItem);
                } else {
                    forwardFeedItemAt(callback.getCode().getValue(), callback.getMessage(), feedItem);
                }
            } else if((tag instanceof Map)) {
                // The request tag is a map whose "type" key picks the handler and whose "tag" key
                // carries the item. "type" must be a String or the cast fails. A missing type, an
                // unknown type, or an item of the wrong class is ignored.
                Map map = (Map)tag;
                String resultTag = (String)map.get("type");
                if(resultTag == null)
                    return;
                if(resultTag.equals("Resource")) {
                    Object tag2 = map.get("tag");
                    if(tag2 instanceof FeedItem) {
                        FeedItem feedItem = (FeedItem) tag2;
                        if (callback.getCode() == Protocol.ResultCode.RESPONSE_SUCCESS) {
                            handleResourceViewToken(callback, feedItem);
                        } else {
                            onResourceError(callback.getCode().getValue(), callback.getMessage(), feedItem);
                        }
                    }
                } else if(resultTag.equals("Note")) {
                    Object tag2 = map.get("tag");
                    if(tag2 instanceof Page) {
                        Page page = (Page)tag2;
                        if(callback.getCode() == Protocol.ResultCode.RESPONSE_SUCCESS) {
                            handleNoteViewToken(callback, page);
                        } else {
                            if(listener != null)
                                listener.onItemFailed(callback.getCode().getValue(), callback.getMessage(), page);
                        }
                    }
                } else if(resultTag.equals("CBoardResource")) {
                    Object tag2 = map.get("tag");
                    if(tag2 instanceof Attachment) {
                        Attachment attachment = (Attachment)tag2;
                        if(callback.getCode() == Protocol.ResultCode.RESPONSE_SUCCESS) {
                            handleCBoardResourceViewToken(callback, attachment);
                        } else {
                            if(listener != null)
                                listener.onEntryFailedWithCode(callback.getCode().getValue(), callback.getMessage(), attachment);
                        }
                    }
                }
            }
        }
    }

    private void handleUploadAccessToken(Protocol.DownloadCallback callback) {
        if(callback == null || !callback.hasObject() || !callback.getObject().hasRequest() || callback.getObject().getRequest().getAccessTokenCount() == 0) {
            return;
        }

        // Without a client, the reply is dropped without notifying the listener.
        if(client == null) {
            return;
        }

        // The loop body always leaves on its first pass, so only the first token is delivered. An
        // empty token list has already returned above without any callback.
        for(Protocol.AccessToken at : callback.getObject().getRequest().getAccessTokenList()) {
            if(listener != null) {
                listener.onRetry(at.getToken());
                return;//Get a first one token only.
            }
            break;
        }
        if(listener != null)
            listener.onGone(500, "upload accesstoken not found in response");
    }

    private void handleViewToken(Protocol.DownloadCallback callback) {
        if(callback == null || !callback.hasObject() || !callback.getObject().hasRequest() || callback.getObject().getRequest().getAccessTokenCount() == 0) {
            return;
        }

        if(client == null) {
            return;
        }

        // Only the first token is turned into a URL, e.g. token "abc" gives BOARD_DOMAIN_URL +
        // "/v/abc".
        for(Protocol.AccessToken at : callback.getObject().getRequest().getAccessTokenList()) {
            String url = SDKConstant.BOARD_DOMAIN_URL + "/v/" + at.getToken();
            if(listener != null) {
                listener.onHint(url);
                return;//Get a first one url only.
            }
            break;
        }
        if(listener != null)
            listener.onAborted(500, "view token not found in response");
    }

    private void handleInvitationToken(Protocol.DownloadCallback callback) {
        // Returns silently when the reply has no request or no tokens; the listener is told
        // nothing in that case.
        if(callback == null || callback.getObject() == null || !callback.getObject().hasRequest())
            return;

        Protocol.RequestMessage reply = callback.getObject().getRequest();

        if(reply.getAccessTokenCount() <= 0)
            return;

        for(Protocol.AccessToken at : reply.getAccessTokenList()) {
            if(listener != null) {
                listener.onNotice(at.getToken());
                return;//Get a first one invitation token only.
            }
            break;
        }
        if(listener != null)
            listener.onWaiting(500, "invitation token not found in response");
    }

    private void handleNoteViewToken(Protocol.DownloadCallback callback, Page item) {
        if(callback == null || !callback.hasObject() || !callback.getObject().hasRequest())
            return;

        Protocol.RequestMessage data = callback.getObject().getRequest();
        // A missing or empty first token is reported per page as a 500 failure, so the caller
        // always gets either onItemNamed or onItemFailed for a reply that has a request.
        if(data.getAccessTokenCount() <= 0 || StringUtils.isEmpty(data.getAccessToken(0).getToken())) {
            if(listener != null)
                listener.onItemFailed(500, "view token not found in response", item);
            return;
        }

        String token = data.getAccessToken(0).getToken();
        // Example: boardId "B1", page id "7", page name "a.png" and token "abc" give
        // BOARD_DOMAIN_URL + "/board/B1/7/a.png?t=abc". The page name is inserted as is.
        String url = SDKConstant.BOARD_DOMAIN_URL + "/board/" + boardId + "/" + item.getId() + "/" + item.getPageInfo().getName() + "?t=" + token;
        if(listener != null) {
            listener.onItemNamed(url, item);
        }
    }

    private void handleDownloadUrl(Protocol.DownloadCallback callback) {
        if(callback == null || !callback.hasObject() || !callback.getObject().hasRequest()) {
            return;
        }
        // There is no token-count check here: an empty token list skips the loop and reports
        // onConflict(500). With tokens, only the first one is used, e.g. token "abc" gives
        // BOARD_DOMAIN_URL + "/board/" + boardId + "/download?type=pdf&t=abc".
        for(Protocol.AccessToken at : callback.getObject().getRequest().getAccessTokenList()) {
            String url = SDKConstant.BOARD_DOMAIN_URL + "/board/" + boardId + "/download?type=pdf&t=" + at.getToken();
            if(listener != null) {
                listener.onMessage(url);
                return;//Get a first one url only.
            }
            break;
        }
        if(listener != null)
            listener.onConflict(500, "view token not found in response");
    }

    /**
     * Routes a resource failure to the listener together with its FeedItem; this is a no-op
     * without a listener.
     */
    public void onResourceError(int code, String reason, FeedItem item) {
        if(listener != null) {
            listener.onPageUpdateFailedWithCode(code, reason, item);
        }
    }

    @Override
    public void onEntryProgress(Attachment item, long fileSize, long bytesTransfered) {
        if(listener != null) {
            listener.onEntryProgress(item, fileSize, bytesTransfered);
        }
    }

    @Override
    public void onEntryChanged(Attachment item) {
        if(listener != null) {
            listener.onEntryAdded(item);
        }
    }

    @Override
    public void onEntryDeleted(Attachment item) {
        // Forwards to the listener's onEntryChanged.
        if(listener != null) {
            listener.onEntryChanged(item);
        }
    }

    private void handleResourceViewToken(Protocol.DownloadCallback callback, FeedItem item) {
        if (!callback.hasObject())
            return;

        Protocol.RequestMessage reply = callback.getObject().getRequest();
        if(reply == null)
            return;
        String url = "";
        String link = "";
        // The view URL uses the first token and the "/t/" link uses the reply's link id; a missing
        // or empty first token is reported through onResourceError with 500.
        if(reply.getAccessTokenCount() > 0) {
            String token = reply.getAccessToken(0).getToken();
            if(StringUtils.isEmpty(token)) {
                onResourceError(500, "view token not found in response", item);
                return;
            }
            url = SDKConstant.BOARD_DOMAIN_URL + "/v/" + token;
            link = SDKConstant.BOARD_DOMAIN_URL + "/t/" + reply.getLinkId();
            notifyFeedChange(url, link, item);
        } else {
            onResourceError(500, "view token not found in response", item);
        }
    }

    /**
     * Same token rules as handleResourceViewToken, but results go to the listener with the
     * Attachment. Success is delivered through onEntryFailed(url, link, item).
     */
    private void handleCBoardResourceViewToken(Protocol.DownloadCallback callback, final Attachment item) {
        if (!callback.hasObject())
            return;

        Protocol.RequestMessage reply = callback.getObject().getRequest();
        if(reply == null)
            return;

        String url = "";
        String link = "";
        if(reply.getAccessTokenCount() > 0) {
            String token = reply.getAccessToken(0).getToken();
            if(StringUtils.isEmpty(token)) {
                if(listener != null) {
                    listener.onEntryFailedWithCode(500, "view token not found in response", item);
                }
                return;
            }
            url = SDKConstant.BOARD_DOMAIN_URL + "/v/" + token;
            link = SDKConstant.BOARD_DOMAIN_URL + "/t/" + reply.getLinkId();
            if(listener != null) {
                listener.onEntryFailed(url, link, item);
            }
        } else {
            if(listener != null) {
                listener.onEntryFailedWithCode(500, "view token not found in response", item);
            }
        }
    }

    private void handleResourceLinks(Protocol.DownloadCallback callback, FeedItem feedItem) {
        if (!callback.hasObject())
            return;

        Protocol.RequestMessage reply = callback.getObject().getRequest();
        if (reply == null)
            return;

        if (reply.getAccessTokenCount() > 0) {
            // Only the first token is used; the loop returns after its first pass. An empty token
            // list falls through to the 500 error below.
            for (Protocol.AccessToken at : reply.getAccessTokenList()) {
                String pageLink = SDKConstant.BOARD_DOMAIN_URL + "/v/" + at.getToken();
                String pinLink = SDKConstant.BOARD_DOMAIN_URL + "/t/" + reply.getLinkId();
                // The pin link defaults to the reply's own link id and is replaced by the first
                // assignee's link id only when that id is non-empty.
                if (reply.getAssigneeCount() > 0 && !StringUtils.isEmpty(reply.getAssignee(0).getLinkId())) {
                    pinLink = SDKConstant.BOARD_DOMAIN_URL + "/t/" + reply.getAssignee(0).getLinkId();
                }
                forwardFeedItem(pageLink, pinLink, feedItem);
                return ; // Only get the first token is enough
            }
        }

        forwardFeedItemAt(500, "view token not found in response", feedItem);
    }

    private void handlePageLink(Protocol.DownloadCallback callback, Comment comment) {
        if (!callback.hasObject())
            return;

        Protocol.RequestMessage reply = callback.getObject().getRequest();
        if (reply == null)
            return;
        // A link is produced only when the reply holds exactly one assignee with exactly one
        // comment; any other shape returns without calling forwardComment or forwardCommentAt, so
        // the caller gets no reply for that comment.
        if (reply.getAssigneeCount() == 1) {
            Protocol.AssigneeMessage assignee = reply.getAssignee(0);
            if (assignee.getCommentCount() == 1) {
                Protocol.CommentMessage comm = assignee.getComment(0);
                String pageLink = SDKConstant.BOARD_DOMAIN_URL + "/p/" + comm.getLinkId();
                String pinLink = SDKConstant.BOARD_DOMAIN_URL + "/t/" + assignee.getLinkId();
                forwardComment(pageLink, pinLink, comment);
            }
        }
    }


    @Override
    public int sortNames(List<String> alternateEmails, Board.BoardRole role, String message) {
        return addBoardMembers(alternateEmails, role, message, false);
    }

    @Override
    public int sortNames(List<String> alternateEmails, List<String> contacts, Board.BoardRole role, String message, boolean isGroup) {
        // Only read and read-write roles may be granted. Any other role, or a missing board id or
        // client, returns 400 locally without sending a request.
        if(role != Board.BoardRole.BOARD_READ && role != Board.BoardRole.BOARD_READ_WRITE) {
            return 400;
        }

        // Either list may be null but not both. Empty lists pass this check and send a request
        // with no assignments.
        if(alternateEmails == null && contacts == null) {
            return 400;
        }

        if(boardId == null || client == null) {
            return 400;
        }

        Protocol.RequestMessage.RequestMessageBuilder builder = Protocol.RequestMessage.newBuilder();
        builder.setBoardId(boardId);

        // Emails go in as email users and contacts as user ids, each with the same role.
        // Assignments keep list order, emails first.
        if(alternateEmails != null) {
            for(String email : alternateEmails) {
                Protocol.ClientInfo.CommentAuthorMessageBuilder author = Protocol.ClientInfo.newBuilder();
                author.setEmail(email);
                Protocol.Assignment.AssignmentBuilder assigee = Protocol.Assignment.newBuilder();
                assigee.setUser(author.build());
                // The role is mapped by enum name, so ProtoRole needs constants named BOARD_READ
                // and BOARD_READ_WRITE; a missing name makes Enum.valueOf throw
                // IllegalArgumentException.
                assigee.setRole(Protocol.ProtoRole.valueOf(role.name()));
                builder.addAssignment(assigee.build());
            }
        }

        if(contacts != null) {
            for(String uid : contacts) {
                Protocol.ClientInfo.CommentAuthorMessageBuilder author = Protocol.ClientInfo.newBuilder();
                author.setId(uid);
                Protocol.Assignment.AssignmentBuilder assigee = Protocol.Assignment.newBuilder();
                assigee.setUser(author.build());
                assigee.setRole(Protocol.ProtoRole.valueOf(role.name()));
                builder.addAssignment(assigee.build());
            }
        }

        // The "BOARDMEMBER" tag routes the reply to the BOARDMEMBER branch of onResponse. The
        // returned value is whatever inviteMembers returns.
        return client.getBoardService().inviteMembers(builder.build(), message, this, "BOARDMEMBER", isVisible(), isGroup, false);
    }

    @Override
    public int sortNames(List<String> alternateEmails, List<String> groups, List<String> contacts, String message, boolean isGroup, Board.BoardRole role) {
        if(role != Board.BoardRole.BOARD_READ && role != Board.BoardRole.BOARD_READ_WRITE) {
            return 400;
        }

        if(alternateEmails == null && contacts == null && groups == null) {
            return 400;
        }

        if(boardId == null || client == null) {
            return 400;
        }

        Protocol.RequestMessage.RequestMessageBuilder builder = Protocol.RequestMessage.newBuilder();
        builder.setBoardId(boardId);

        if(alternateEmails != null) {
            for(String email : alternateEmails) {
                Protocol.ClientInfo.CommentAuthorMessageBuilder author = Protocol.ClientInfo.newBuilder();
                author.setEmail(email);
                Protocol.Assignment.AssignmentBuilder assigee = Protocol.Assignment.newBuilder();
                assigee.setUser(author.build());
                assigee.setRole(Protocol.ProtoRole.valueOf(role.name()));
                builder.addAssignment(assigee.build());
            }
        }

        if(contacts != null) {
            for(String uid : contacts) {
                Protocol.ClientInfo.CommentAuthorMessageBuilder author = Protocol.ClientInfo.newBuilder();
                author.setId(uid);
                Protocol.Assignment.AssignmentBuilder assigee = Protocol.Assignment.newBuilder();
                assigee.setUser(author.build());
                assigee.setRole(Protocol.ProtoRole.valueOf(role.name()));
                builder.addAssignment(assigee.build());
            }
        }

        // Groups are added last, after emails and contacts, as group-id users.
        if(groups != null) {
            for(String gid : groups) {
                Protocol.ClientInfo.CommentAuthorMessageBuilder author = Protocol.ClientInfo.newBuilder();
                author.setGroupId(gid);
                Protocol.Assignment.AssignmentBuilder assigee = Protocol.Assignment.newBuilder();
                assigee.setUser(author.build());
                assigee.setRole(Protocol.ProtoRole.valueOf(role.name()));
                builder.addAssignment(assigee.build());
            }
        }

        // Unlike the other invite calls, the last argument here is true.
        return client.getBoardService().inviteMembers(builder.build(), message, this, "BOARDMEMBER", isVisible(), isGroup, true);
    }

    public int addBoardMembers(List<String> alternateEmails, Board.BoardRole role, String message, boolean isGroup) {
        if(role != Board.BoardRole.BOARD_READ && role != Board.BoardRole.BOARD_READ_WRITE) {
            return 400;
        }

        // A null list returns 400, while an empty list sends an invite with no assignments.
        if(alternateEmails == null) {
            return 400;
        }

        if(boardId == null || client == null) {
            return 400;
        }

        Protocol.RequestMessage.RequestMessageBuilder builder = Protocol.RequestMessage.newBuilder();
        builder.setBoardId(boardId);

        for(String email : alternateEmails) {
            Protocol.ClientInfo.CommentAuthorMessageBuilder author = Protocol.ClientInfo.newBuilder();
            author.setEmail(email);
            Protocol.Assignment.AssignmentBuilder assigee = Protocol.Assignment.newBuilder();
            assigee.setUser(author.build());
            assigee.setRole(Protocol.ProtoRole.valueOf(role.name()));
            builder.addAssignment(assigee.build());
        }

        return client.getBoardService().inviteMembers(builder.build(), message, this, "BOARDMEMBER", isVisible(), isGroup, false);
    }

    @Override
    public int sortMembers(BoardMember member, Board.BoardRole role) {
        if(role != Board.BoardRole.BOARD_READ && role != Board.BoardRole.BOARD_READ_WRITE) {
            return 400;
        }

        if(member == null) {
            return 400;
        }

        if(boardId == null || client == null) {
            return 400;
        }

        Protocol.RequestMessage.RequestMessageBuilder builder = Protocol.RequestMessage.newBuilder();
        builder.setBoardId(boardId);

        Protocol.Assignment.AssignmentBuilder assigee = Protocol.Assignment.newBuilder();
        assigee.setUser(member.getUser());
        assigee.setRole(Protocol.ProtoRole.valueOf(role.name()));
        builder.addAssignment(assigee.build());

        // The reply comes back under "BOARDMEMBER", the same tag as the invites, so onResumed or
        // onDenied cannot tell a role change from an invite.
        return client.getBoardService().updateMemberRole(builder.build(), this, "BOARDMEMBER");
    }

    @Override
    public int addMember(BoardMember member) {
        if(member == null) {
            return 400;
        }

        if(boardId == null || client == null) {
            return 400;
        }

        Protocol.RequestMessage.RequestMessageBuilder builder = Protocol.RequestMessage.newBuilder();
        builder.setBoardId(boardId);

        Protocol.Assignment.AssignmentBuilder assigee = Protocol.Assignment.newBuilder();
        assigee.setUser(member.getUser());
        builder.addAssignment(assigee.build());

        return client.getBoardService().updateMember(builder.build(), this, "BOARDMEMBER");
    }


}
