/*
 * Keeps the client-side record of which boards and groups a binder session is subscribed to, and
 * turns subscribe and unsubscribe calls into requests sent through the session. The session's
 * request sender holds the per-board queues and their listeners. Subscribe requests carry a
 * CallbackHolder whose data is either a PendingItem or the marker string SUBSCRIBESESSIONONLY;
 * onResponse unwraps it, and handleSubscribeResponse updates or creates the queue, records group
 * and org state and notifies listeners. handleEvent applies pushed account updates, while
 * syncGroups, refreshGroups and clearGroups reconcile subscribedGroupIds with the group list of
 * the user's own board. The id sets, current board and org fields are mutable state shared by all
 * methods, with no locking.
 */
package com.belrazo.binder;

import com.belrazo.binder.GroupSource.CallbackHolder;
import com.belrazo.binder.GroupSource.RequestCallback;
import com.belrazo.binder.board.BinderGroup;
import com.belrazo.binder.board.FeedParent;
import com.belrazo.binder.sync.QueueListener;
import com.belrazo.binder.sync.RequestQueue;
import com.belrazo.binder.sync.ResultListener;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.binder.util.TagLogger;
import com.belrazo.board.BoardProto;
import com.belrazo.board.BoardProto.AccountInfo;
import com.belrazo.board.BoardProto.BoardInfo;
import com.belrazo.board.BoardProto.BoardInfo5;
import com.belrazo.board.BoardProto.BoardInfo7;
import com.belrazo.board.BoardProto.BoardItem;
import com.belrazo.board.BoardProto.Blob;
import com.belrazo.board.BoardProto.BoardOwner;
import com.belrazo.board.BoardProto.ConnectResponse;
import com.belrazo.board.BoardProto.GroupType;
import com.belrazo.board.BoardProto.RequestType;
import com.belrazo.board.BoardProto.ResponseCode;
import com.belrazo.board.BoardProto.BoardPageList2;
import com.belrazo.board.BoardProto.UserInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Tracks the board and group subscriptions of a binder session.
 */
public class BoardSubscriptionManager implements RequestCallback {
    /** the logger */
    private final static TagLogger logger = TagLogger
            .forClass(BoardSubscriptionManager.class);

    /** the binder session */
    private BinderSession session = null;

    /**
     * Board ids this manager has asked to subscribe. An id leaves the set only when
     * unsubscribeBoard finds that no listener is left in the request sender.
     */
    private Set<String> subscribedBoardIds = new HashSet<String>();

    /**
     * Board metadata set by attachBoard and cleared by detachBoard. subscribeBoard copies its
     * title, duration and topic into the request when its title matches the board id, ignoring
     * case.
     */
    private Blob.Builder currentBoard = null;

    /**
     * Group names whose subscribe response succeeded. subscribeGroup skips names already here, and
     * syncGroups compares the user's group list against this set.
     */
    private Set<String> subscribedGroupIds = new HashSet<String>();

    /**
     * Listeners called by notifyTeamListeners; kept apart from the per-board subscribers held by
     * the request sender.
     */
    private Set<QueueListener> listeners = new HashSet<QueueListener>();

    /**
     * Name of the org group. It is set from a successful selected subscribe response or by
     * refreshGroups, and reset by clearGroups.
     */
    private String orgId = null;
    /**
     * Snapshot of the org group. getOrgGroup prefers the live chat from the request sender's queue
     * and falls back to this.
     */
    private BoardOwner orgGroup = null;


    /**
     * @param session
     *            the binder session
     */
    public BoardSubscriptionManager(BinderSession session) {
        this.session = session;
    }

    /**
     * subscribe to one board, the result is reported through 'item'
     *
     * @param board
     *            the board id to subscribe
     * @param item
     *            the listener informed of the sync, see {@link QueueListener}
     * @return the queue of the board, may be null
     */
    public RequestQueue subscribeBoard(final String board,
            final QueueListener item) {
        if (board == null || board.length() == 0) {
            logger.error("subscribe to empty board");
            return null;
        }
        boolean displayed = false;
        if (subscribedBoardIds.contains(board)) {
            logger.debug("re-subscribe to board " + board);
        } else {
            logger.debug("subscribe to board " + board);
        }

        // Recorded even when offline, so a later unsubscribeBoard still finds the id.
        subscribedBoardIds.add(board);

        // The local subscription comes first. Its returned queue decides which of the three
        // branches below runs, and it is what the caller gets back.
        RequestQueue queue = session.getRequestSender()
                .subscribe(board, item);

        if (session.isUserOnline()) {
            BoardInfo.Builder binderBuilder = BoardInfo.newBuilder();
            binderBuilder.setName(board);
            // A cached queue supplies the expiry the client already holds and marks the pending
            // item true; with no queue, expiry 0 is sent and the item is built with false.
            if (queue != null) {
                binderBuilder.setExpiresAt(queue.getBinder().getExpiresAt());
                displayed = true;
            } else {
                binderBuilder.setExpiresAt(0);
            }

            // The pending item travels inside the CallbackHolder and returns as the payload in
            // handleSubscribeResponse, which reads its title and listener from it.
            PendingItem info = new PendingItem(board, displayed, item);

            AccountInfo.Builder acctBuilder = AccountInfo.newBuilder();
            acctBuilder.setBoardInfo(binderBuilder.build());
            Blob.Builder meta = getCurrentBoard();
            Blob blob = null;
            // The blob is sent only when the attached board is this same board, e.g. current title
            // "Team" matches board "team".
            if ((meta != null) && meta.getTitle().equalsIgnoreCase(board)) {
                blob = Blob.newBuilder()
                        .setTitle(board).setDuration(meta.getDuration())
                        .setTopic(meta.getTopic())
                        .build();
            }

            CallbackHolder payLoad = new CallbackHolder(null, info);

            // Passing this as the callback routes the server's reply to onResponse.
            session.getRequests()
                    .sendRequest(RequestType.BOARD_REQUEST_SUBSCRIBE,
                            acctBuilder.build(), blob, null, null,
                            this, payLoad);
        } else if (queue == null) {
            // Offline with nothing cached: a disconnected error response is built locally, so the
            // listener still hears of the failure through onStateReceived.
            ConnectResponse.Builder builder = ConnectResponse
                    .newBuilder();
            builder.setResponseCode(ResponseCode.RESPONSE_ERROR_DISCONNECTED);
            builder.setMessage("USER_STATE_ONLINE required");
            if (item != null) {
                item.onStateReceived(board, builder.build());
            }
        } else if (item != null) {
            // Offline with a cached queue: the listener is told the sync finished but receives a
            // null queue, while the caller still gets the queue as the return value.
            item.onQueueSynced(board, (RequestQueue) null);
        }

        return queue;
    }

    /**
     * Makes meta the current board and registers rl under its topic. When logged in, it then sends
     * a subscribe request with no account info and only the blob. The marker payload makes
     * handleSubscribeResponse do nothing but forward the reply's detail blob to location
     * listeners.
     */
    public void enterBoard(Blob.Builder meta, ResultListener rl) {
        attachBoard(meta, rl);

        // subscribe to the session only
        if (session.isLoggedIn()) {
            CallbackHolder payload = new CallbackHolder(null,
                    "SUBSCRIBESESSIONONLY");
            session.getRequests().sendRequest(BoardProto.RequestType.BOARD_REQUEST_SUBSCRIBE,
                    null, meta.build(), null, null,
                    this, payload);
        }

    }

    public void unsubscribeBoard(String board, QueueListener item) {
        if (board == null) {
            logger.error("empty board id");
            return;
        }
        // The local unsubscribe runs even for ids not in subscribedBoardIds. Its result tells
        // whether other listeners still hold the board.
        boolean hasListeners = session.getRequestSender()
                .unsubscribe(board, item);

        if (subscribedBoardIds.contains(board)) {
            if (hasListeners) {
                logger.debug("unsubscribe board " + board
                        + " but has other subscribers");
            } else {
                logger.debug("unsubscribe board " + board);
                subscribedBoardIds.remove(board);
            }

            // The server is told only once the last local listener is gone. The request has no
            // callback, so no reply handling follows.
            if (!hasListeners) {
                BoardInfo.Builder boardInfoBuilder = BoardInfo.newBuilder();
                boardInfoBuilder.setName(board);

                AccountInfo.Builder acctBuilder = AccountInfo.newBuilder();
                acctBuilder.setBoardInfo(boardInfoBuilder.build());
                session.getRequests()
                        .sendRequest(RequestType.BOARD_REQUEST_UNSUBSCRIBE,
                                acctBuilder.build(), null, null, null, null, null);
            }
        } else {
            logger.error("unsubscribe " + board
                    + " which is not subscribed yet ");
        }
    }

    /**
     * Replaces any previous current board. rl is keyed by the topic of meta, so detachBoard must
     * get a meta with the same topic to remove it.
     */
    public void attachBoard(Blob.Builder meta,
            ResultListener rl) {
        session.getRequestSender().addListener(meta.getTopic(),
                rl);
        currentBoard = meta;
    }

    /**
     * Clears the current board whatever meta is passed, even if it differs from the attached one.
     */
    public void detachBoard(Blob.Builder meta,
            ResultListener rl) {
        session.getRequestSender().removeListener(meta.getTopic(),
                rl);
        currentBoard = null;
    }

    /**
     * Applies a pushed ConnectResponse. In the account part, only one of info, owner and board is
     * applied, checked in that order. The access list and the details blob are handled regardless
     * of that choice, and a permissions extra goes to onPushReceived.
     */
    public void handleEvent(ConnectResponse evt) {
        if (evt == null) {
            return;
        }
        if (evt.hasAccount()) {
            AccountInfo info = evt.getAccount();
            if (info.hasAccess() && (info.getAccess().getUsersCount() > 0)) {

                // Maps each user's title to its notify value, so the session gets all presence
                // changes of one event in a single call.
                Map access = new HashMap();
                for (UserInfo binder : info.getAccess().getUsersList()) {
                    access.put(binder.getTitle(), binder.getNotify());
                }
                session.onPresenceChanged(access);
            }

            if (info.hasInfo()) {
               BoardInfo5 boardInfo = info.getInfo();
                if (boardInfo.hasTitle()) {
                    session.getRequestSender()
                            .partialUpdate(boardInfo.getTitle(), info);
                    // A non-empty group list in the update triggers syncGroups to reconcile group
                    // subscriptions with the new list.
                    if ((boardInfo.getGroupsList() != null)
                            && (boardInfo.getGroupsList().size() > 0)) {
                        syncGroups();
                    }
                }
            } else if (info.hasOwner()) {
                BoardProto.BoardOwner owner = info.getOwner();
                // push incoming message to queue
                session.getRequestSender()
                        .partialUpdate(owner.getName(), info);
                // Owner updates also reach the team listeners after the queue is updated, subject
                // to the team-type check in notifyTeamListeners.
                notifyTeamListeners(info, owner.getName());
            } else if (info.hasBoard()) {
                BoardInfo7 member = info.getBoard();
                if (member.hasName()) {
                    session.getRequestSender()
                            .partialUpdate(member.getName(), info);
                }
            }

            // A details blob with a location is delivered to the request sender's listeners keyed
            // by that location.
            if (info.hasDetails()) {
               Blob meta = info.getDetails();
                if (meta.hasLocation()) {
                    session.getRequestSender()
                            .notifyListeners(meta.getLocation(), meta);
                }
            }
        }

        if (evt.hasPermissions()) {
            BoardProto.BoardEvent permission = evt.getPermissions();
            if (permission.hasExtra()) {
                session.onPushReceived(permission.getExtra());
            }
        }
    }

    /**
     * handles the response of a subscribe request, updates the queues and
     * forwards the result to the listeners
     *
     * @param resp
     *            the response from server after subscribe to a board
     * @param item
     *            the request that was sent
     * @param paylload
     *            the payload data
     */
    public void handleSubscribeResponse(ConnectResponse resp,
            BoardProto.BoardItem item, Object paylload) {
        if ((resp == null) || (paylload == null)) {
            return;
        }

        // Of string payloads, only the marker from enterBoard is acted on; any other string
        // returns with no effect.
        if (paylload instanceof String) {
            String message = (String) paylload;
            if (message.equals("SUBSCRIBESESSIONONLY")) {
                if (resp.hasAccount()) {
                    Blob current = null;
                    if (resp.getAccount().hasDetails()) {
                        current = resp.getAccount().getDetails();
                        if ((current != null) && current.hasLocation()) {
                            session.getRequestSender()
                                    .notifyListeners(current.getLocation(), current);
                        }
                    }
                }
            }
            return;
        }

        // Any other payload is taken to be a PendingItem, as built by subscribeBoard and
        // subscribeGroup.
        PendingItem state = (PendingItem) paylload;
        if (resp
                .getResponseCode() != ResponseCode.RESPONSE_SUCCESS) {
            // On failure, the listener gets the raw response. Re-subscribing a selected item
            // happens only when it has a listener; subscribeGroup builds items without one, so its
            // failed requests return here with no further action.
            if (state.getItem() != null) {
                state.getItem().onStateReceived(state.getTitle(), resp);
                if (state.isSelected()) {
                    subscribeGroup(state.getTitle());
                }
            }
            return;
        }

        // An existing queue is merged with the reply. Otherwise fullUpdate builds the queue and it
        // is looked up again, since fullUpdate returns nothing.
        RequestQueue queue = session.getRequestSender().getObject(
                state.getTitle());
        if (queue != null) {
            session.getRequestSender().partialUpdate(state.getTitle(),
                    resp.getAccount());
        } else {
            session.getRequestSender().fullUpdate(state.getTitle(),
                    resp.getAccount());

            queue = session.getRequestSender().getObject(state.getTitle());
        }

        // Selected items come from subscribeGroup. The group is recorded only now, on success, and
        // a chat of org type becomes the org group.
        if (state.isSelected()) {
            if(queue.getCurrentChat().getGroupType() == GroupType.GROUP_TYPE_ORG) {
                orgGroup = queue.getCurrentChat();
                orgId = orgGroup.getName();
            }
            subscribedGroupIds.add(state.getTitle());
        }

        if (resp.getAccount().hasDetails()) {
            BoardProto.Blob exist = resp.getAccount()
                    .getDetails();
            if ((exist != null) && exist.hasLocation()) {
                session.getRequestSender().notifyListeners(
                        exist.getLocation(), exist);
            }
        }

        // onQueueUpdated goes to the requester only when the item is not shared, while
        // onQueueSynced below goes to everyone.
        if (!state.isShared() && state.getItem() != null) {
            state.getItem().onQueueUpdated(state.getTitle(), queue);
        }

        // forward them
        Set<QueueListener> sharedBoardlistenres = session.getRequestSender().getSubscribers(state.getTitle());
        // Every other subscriber of the board gets onQueueSynced first. The requester is skipped
        // in the loop and called last, so it is notified once even if it is also a registered
        // subscriber.
        if(sharedBoardlistenres != null) {
            Iterator<QueueListener> listeners = sharedBoardlistenres.iterator();
            while (listeners.hasNext()) {
                QueueListener iter = listeners.next();
                if ((state.getItem() != null) && (state.getItem() == iter)) {
                    // exclude the requesting listener
                    continue;
                }
                iter.onQueueSynced(state.getTitle(), queue);
            }
        }

        if (state.getItem() != null) {
            state.getItem().onQueueSynced(state.getTitle(), queue);
        }
    }

    /**
     * Every request sent with this as callback carries a CallbackHolder. Null data, as sent by
     * unsubscribeGroup, is ignored. After local handling, the holder's own callback, if any,
     * receives the same response with the unwrapped data; each holder built in this class has a
     * null callback.
     */
    @Override
    public void onResponse(ConnectResponse response, BoardItem request,
            Object data) {
        if (data == null) {
            return;
        }
        CallbackHolder holder = (CallbackHolder) data;
        handleSubscribeResponse(response, request, holder.getData());
        // forward them
        if (holder.getCallback() != null) {
            holder.getCallback().onResponse(response,
                    request, holder.getData());
        }
    }

    public void setBoardEntry(boolean val,
            RequestQueue entry) {
        session.getRequestSender().refreshObject(val, entry);
    }

    /**
     * HashSet order is unspecified, so "first" is whichever id the set yields. The result is null
     * if the request sender holds no queue for that id.
     */
    public RequestQueue getFirstSubscribedBoard() {
        if (subscribedBoardIds.size() == 0) {
            return null;
        }
        for (String title : subscribedBoardIds) {
            return session.getRequestSender().getObject(title);
        }
        return null;
    }

    public Blob.Builder getCurrentBoard() {
        return currentBoard;
    }

    /**
     * Local-only subscribe. It sends no server request and leaves subscribedBoardIds unchanged,
     * and requires a logged-in session and a non-null id.
     */
    public RequestQueue subscribeBoardLocal(String id, QueueListener item) {
        if (!session.isLoggedIn()
                || (id == null)) {
            logger.error("user statue="
                    + session.getUserState() + ", board id=" + id);
            return null;
        }

        return session.getRequestSender().subscribe(id, item);
    }

    /**
     * Local counterpart of unsubscribeBoard: no server request is sent and subscribedBoardIds is
     * unchanged.
     */
    public void releaseBoard(String title, QueueListener item) {
        if ((title == null) || (item == null)) {
            return;
        }
        session.getRequestSender().unsubscribe(title, item);
    }

    public void removeListener(QueueListener item) {
        if((item != null)){
            listeners.remove(item);
        }
    }


    /**
     * The set ignores duplicate listeners, and null is ignored.
     */
    public void addListener(QueueListener item) {
        if((item != null)){
            listeners.add(item);
        }
    }

    /**
     * Sends a group subscribe request. The name is recorded only when the response succeeds, so a
     * second call before then sends another request.
     */
    public void subscribeGroup(String name) {

        if(name == null){
            return;
        }
        if (subscribedGroupIds.contains(name) || !session.isLoggedIn()) {
            return;
        }

        RequestQueue queue = session.getRequestSender().getObject(name);

        BoardOwner.Builder ownerBuilder = BoardOwner.newBuilder();
        ownerBuilder.setName(name);
        boolean hasGroup = false;
        // A cached queue supplies the group's size limit and marks the pending item true;
        // otherwise the limit is 0.
        if (queue != null) {
            ownerBuilder.setSizeLimit(queue.getCurrentChat().getSizeLimit());
            hasGroup = true;
        } else {
            ownerBuilder.setSizeLimit(0);
        }

        PendingItem info = new PendingItem(name, hasGroup, null);
        // The selected flag routes the reply into the group bookkeeping of
        // handleSubscribeResponse.
        info.setSelected(true);
        AccountInfo.Builder acctBuilder = AccountInfo
                .newBuilder();
        acctBuilder.setOwner(ownerBuilder.build());

        CallbackHolder payLoad = new CallbackHolder(null, info);

        session.getRequests().sendRequest(RequestType.GROUP_REQUEST_SUBSCRIBE, acctBuilder.build(),
                null, null, null, this, payLoad);
    }

    /**
     * Acts only on recorded groups. It removes the name and unloads the local queue even when
     * logged out, but tells the server only when logged in. The payload is null, so onResponse
     * ignores the reply.
     */
    public void unsubscribeGroup(String name){
        if(name == null) return;
        if(subscribedGroupIds.contains(name)){
            subscribedGroupIds.remove(name);
            session.getRequestSender().unloadObject(name);
            if (session.isLoggedIn()) {
                BoardOwner.Builder builder = BoardOwner.newBuilder();
                builder.setName(name);

                AccountInfo.Builder acctBuilder = AccountInfo.newBuilder();
                acctBuilder.setOwner(builder.build());
                session.getRequests().sendRequest(RequestType.GROUP_REQUEST_UNSUBSCRIBE,
                        acctBuilder.build(), null, null, null, this, null);
            }
        }
    }


    /**
     * Calls listeners added through addListener. A cached queue whose chat is not team type stops
     * the call; with no cached queue the type is unknown, and listeners are still called.
     */
    public void notifyTeamListeners(AccountInfo info, String groupName) {
       if(groupName == null) return;
        RequestQueue queue = session.getRequestSender().getObject(groupName);

        if (queue != null) {
            GroupType type = queue.getCurrentChat().getGroupType();
            if(type != GroupType.GROUP_TYPE_TEAM){
                return;
            }
        }

        for (QueueListener listener : listeners) {
            listener.onRequestReceived(groupName, info);
        }

    }


    /**
     * Reconciles group subscriptions with the group list on the user's own queue, using each
     * group's muted flag. Example: with old set {A} and a list where A is muted and B is unmuted,
     * A is unsubscribed and B is subscribed. Recorded groups missing from the list are left alone.
     */
    public void syncGroups() {

        RequestQueue current = session.getSession().getRequestQueue();
        if (current == null
                || current.getCurrentBoard() == null) {
            return;
        }
        // The copy fixes the membership test at the state before the loop, because
        // unsubscribeGroup removes names from subscribedGroupIds during it.
        Set<String> oldList = new HashSet<String>();
        for(String name : subscribedGroupIds){
            oldList.add(name);
        }
        if (current.getCurrentBoard()
                .getGroupsCount() > 0) {
            for (BoardPageList2 group : current.getCurrentBoard().getGroupsList()) {
                String name = group.getChat().getName();
                boolean existInPersonalLog = group.getMuted();

                // Pending org invitations are reported to the session as BinderGroup status changes
                // and are never subscribed here.
                if (!existInPersonalLog
                        && (group.getChat().getGroupType() == GroupType.GROUP_TYPE_ORG)
                        && (group.getRole() == BoardProto.GroupRole.GROUP_INVITED)) {
                    BinderGroup b = new BinderGroup(session);
                    b.setLinkResolver((FeedParent) null);
                    b.setGroup(group);
                    session.onGroupStatusChanged(b);
                } else if (oldList.contains(name)) {
                    if(existInPersonalLog){
                        unsubscribeGroup(name);
                    }
                } else {
                    if(!existInPersonalLog){
                        subscribeGroup(name);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds group state from the user's queue, looked up by user id. Clearing the set first
     * means subscribeGroup skips no name. Muted and non-member groups are skipped, and invited org
     * groups are reported. With subs false, scanning stops at the first member org group: for
     * [team X, org O, Y], all members, orgId becomes O and Y is never read. With subs true, all
     * three are subscribed.
     */
    public void refreshGroups(boolean subs) {

        subscribedGroupIds.clear();
        RequestQueue current = session.getRequestSender().getObject(
                session.getSession().getUserId());

        if (current == null) {
            return;
        }

        if (current.getCurrentBoard()
                .getGroupsCount() > 0) {
            for (BoardPageList2 group : current.getCurrentBoard()
                    .getGroupsList()) {
                if (group.getMuted()) {
                    continue;
                }

                String name = group.getChat().getName();

                // pending invitation to an org
                if ((group.getChat().getGroupType() == GroupType.GROUP_TYPE_ORG)
                        && (group.getRole() == BoardProto.GroupRole.GROUP_INVITED)) {
                    BinderGroup b = new BinderGroup(session);
                    b.setLinkResolver((FeedParent) null);
                    b.setGroup(group);
                    session.onGroupStatusChanged(b);
                    continue;
                } else if (group.getRole() != BoardProto.GroupRole.GROUP_MEMBER) {
                    continue;
                } else if (group.getChat().getGroupType() == GroupType.GROUP_TYPE_ORG) {
                    orgId = name;
                    if(!subs) {
                        break;
                    }
                }
                if (subs) {
                    subscribeGroup(name);
                }
            }
        }

        // orgId is not reset in this method, so it may remain from earlier. orgGroup is replaced
        // only when a queue for it is cached.
        if(StringUtils.isNotEmpty(orgId)) {
            RequestQueue orgQueue = session.getRequestSender().getObject(orgId);
            if(orgQueue != null) {
                orgGroup = orgQueue.getCurrentChat();
            }
        }
    }


    /**
     * Unsubscribes each unmuted group in the current list, where unsubscribeGroup acts only on
     * recorded names. It then clears the set, so recorded groups absent from the list are dropped
     * locally without a server request.
     */
    public void clearGroups() {
        orgGroup = null;
        orgId = null;
        RequestQueue current = session.getSession().getRequestQueue();
        if(current != null) {
            for (BoardPageList2 group : current.getCurrentBoard()
                    .getGroupsList()) {
                if (group.getMuted()) {
                    continue;
                }

                String name = group.getChat().getName();
                unsubscribeGroup(name);
            }
        }
        subscribedGroupIds.clear();
    }


    /**
     * Returns the cached chat for the name, or null for an empty name or when no queue is held.
     */
    public BoardOwner getGroupInfo(String name) {

        if(StringUtils.isEmpty(name))
            return null;

        RequestQueue current = session.getRequestSender().getObject(name);

        if (current != null) {
            return current.getCurrentChat();
        }
        return null;
    }

    /**
     * Prefers the chat from the live queue, which reflects later updates, over the snapshot stored
     * at subscribe or refresh time.
     */
    public BoardOwner getOrgGroup() {
        if (orgId != null) {
            // check if we have subscription with full info from queue
            RequestQueue current = session.getRequestSender().getObject(orgId);
            if (current != null) {
                return current.getCurrentChat();
            }
        }
        return orgGroup;
    }

    /**
     * May be set by refreshGroups even while getOrgGroup returns null, when no queue for the org
     * is cached.
     */
    public String getOrgId() {
        return orgId;
    }
}
