/*
 * Keeps one key's account state plus a queue of outgoing requests. baseState holds the merged
 * incoming state, and its items list is the queue; currentState is baseState rebuilt by
 * mergeState, with each queued request (and in side mode each pendingState item) replayed onto
 * info and board. On success applyRequest, enqueue, dequeue and setSideMode swap in a rebuilt
 * currentState and write the changes into the caller's delta via mergeDelta. takeNext hands out
 * the head, one at a time under inFlight. reset must run first, as the builders start null; it and
 * applyRequest fill static sequence maps shared by all instances.
 */
package com.belrazo.binder.sync;

import com.belrazo.binder.util.TagLogger;
import com.belrazo.board.BoardProto.AccountInfo;
import com.belrazo.board.BoardProto.AccountInfo.PresenceSnapshot;
import com.belrazo.board.BoardProto.Annotation2;
import com.belrazo.board.BoardProto.BoardInfo;
import com.belrazo.board.BoardProto.BoardInfo5;
import com.belrazo.board.BoardProto.BoardInfo7;
import com.belrazo.board.BoardProto.BoardItem;
import com.belrazo.board.BoardProto.BoardMember2;
import com.belrazo.board.BoardProto.BoardMemberInfo3;
import com.belrazo.board.BoardProto.BoardOwner;
import com.belrazo.board.BoardProto.Page;
import com.belrazo.board.BoardProto.RequestType;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class RequestQueue {
    private static final TagLogger log = TagLogger.forClass(RequestQueue.class);

    /**
     * Used only in log messages and by getKey; the queue logic never reads it.
     */
    private String key;

    /** merged incoming state plus the queued requests */
    private AccountInfo.Builder baseState;

    /** base state with the queued requests applied */
    private AccountInfo.Builder currentState;

    /** requests queued while in side mode */
    private AccountInfo.Builder pendingState;
    /**
     * Set when takeNext hands out the head, cleared by dequeue or removeFirst on a match and by
     * rollback always; while set, takeNext returns null and hasPending false, so only one request
     * is outstanding at a time.
     */
    private boolean inFlight = false;
    /**
     * Side mode: enqueue adds to pendingState instead of the queue, and mergeState also replays
     * those items. Queue size, takeNext and dequeue read only baseState items, so side-mode
     * requests are never handed out.
     */
    private boolean useSecondary = false;

    /** sequences and timestamps by id, shared by all queues */
    private static ConcurrentHashMap<String, Long> pageSequences = new ConcurrentHashMap<>();
    /**
     * Filled from owner board entries keyed by member id, holding each entry's timestamp;
     * pageSequences is keyed by profile title and holds member sequences. Neither map is ever
     * cleared, so keys from earlier resets stay.
     */
    private static ConcurrentHashMap<String, Long> commentSequences = new ConcurrentHashMap<>();

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Reads currentState, so queued requests are already applied offline; like the other getters
     * it needs reset to have run first.
     */
    public BoardInfo5 getCurrentBoard() {
        return currentState.getInfo();
    }

    public BoardInfo7 getBinder() {
        return currentState.getBoard();
    }

    public BoardInfo getBoardInfo() {
        return currentState.getBoardInfo();
    }

    /**
     * Read from baseState because mergeState never copies access into currentState, which
     * therefore carries none.
     */
    public AccountInfo.PresenceSnapshot getBaseInfo() {
        return baseState.getAccess();
    }

    /**
     * Cloning first keeps later changes to baseState out of the returned message.
     */
    public AccountInfo getBaseRequest() {
        return baseState.clone().build();
    }

    /**
     * Reset queue according to the state snapshot.
     */
    public void reset(AccountInfo req) {
        baseState = AccountInfo.newBuilder().mergeFrom(req);
        // currentState is derived, never merged into directly: the items in req's items list are
        // replayed onto its info and board.
        currentState = AccountInfo.newBuilder();
        mergeState(currentState, baseState);
        // Side-mode items are dropped; useSecondary keeps its value, so side mode stays on across
        // a reset.
        pendingState = AccountInfo.newBuilder();

        /** reset list of page sequence */
        if (baseState.getInfo().getEmailsCount() > 0) {
            for (BoardMember2 boardMember : baseState.getInfo().getEmailsList()) {
                // Members without a non-empty profile title are skipped; a later member with the
                // same title overwrites an earlier one.
                if (boardMember.getProfile() != null
                        && boardMember.getProfile().getTitle() != null
                        && boardMember.getProfile().getTitle().length() > 0) {
                    pageSequences.put(boardMember.getProfile().getTitle(), boardMember.getSequence());
                }
            }
        }

        /** reset list of comment sequence */
        if (baseState.getOwner().getBoardCount2() > 0) {
            for (BoardMemberInfo3 boardMember : baseState.getOwner().getBoardList()) {
                // Same rule for owner entries: an empty member id is skipped and the last
                // timestamp seen for an id wins.
                if (boardMember.getMember() != null
                        && boardMember.getMember().getId() != null
                        && boardMember.getMember().getId().length() > 0) {
                    commentSequences.put(boardMember.getMember().getId(), boardMember.getTimestamp());
                }
            }
        }
    }

    /**
     * Folds an incoming message into baseState and fills delta. Returns false if req has none of
     * info, owner, access or member. With an empty queue and no side-mode pending items the delta
     * is what the merge calls produced. With items queued or pending, info and member in delta are
     * replaced by a diff of the rebuilt currentState, because those requests sit on top of the
     * incoming data.
     */
    public boolean applyRequest(AccountInfo req, AccountInfo.Builder delta) {
        // Cleared as soon as any of info, owner, access or board is present; each present part is
        // merged on its own.
        boolean unchanged = true;

        if (req.hasInfo()) {
            BoardInfo5.Builder before = BoardInfo5.newBuilder().mergeFrom(baseState.getInfo());
            BoardInfo5.Builder after = BoardInfo5.newBuilder();

            // before starts as a copy of the base info and is written back to baseState; after
            // becomes the info of delta.
            OfflineSync.mergeUser(req.getInfo(), before, after);
            unchanged = false;
            baseState.setInfo(before.build());
            delta.setInfo(after.build());

            /** update page sequences */
            if (delta.getInfo().getEmailsCount() > 0) {
                // Only entries in the merged result after update the map, not every member of the
                // new base info.
                for (BoardMember2 boardMember : delta.getInfo().getEmailsList()) {
                    if (boardMember.getProfile() != null
                            && boardMember.getProfile().getTitle() != null
                            && boardMember.getProfile().getTitle().length() > 0) {
                        pageSequences.put(boardMember.getProfile().getTitle(), boardMember.getSequence());
                    }
                }
            }
        }

        if (req.hasOwner()) {
            BoardOwner.Builder before = BoardOwner.newBuilder();
            before.mergeFrom(baseState.getOwner());

            BoardOwner.Builder after = BoardOwner.newBuilder();
            OfflineSync.mergeGroup(req.getOwner(), before, after);
            unchanged = false;
            baseState.setOwner(before.build());
            delta.setOwner(after.build());

            /** update comment timestamp */
            if (delta.getOwner().getBoardCount2() > 0) {
                for (BoardMemberInfo3 boardMember : delta.getOwner().getBoardList()) {
                    if (boardMember.getMember() != null
                            && boardMember.getMember().getId() != null
                            && boardMember.getMember().getId().length() > 0) {
                        commentSequences.put(boardMember.getMember().getId(), boardMember.getTimestamp());
                    }
                }
            }
        }

        // Access is merged into baseState only; currentState never carries it, so getBaseInfo
        // reads it from baseState.
        if (req.hasAccess()) {
            PresenceSnapshot.Builder before = PresenceSnapshot.newBuilder();
            before.mergeFrom(baseState.getAccess());

            PresenceSnapshot.Builder after = PresenceSnapshot.newBuilder();
            OfflineSync.mergeContacts(req.getAccess(), before, after);
            unchanged = false;
            baseState.setAccess(before.build());
            delta.setAccess(after.build());
        }

        if (req.hasBoard()) {
            BoardInfo7.Builder before = BoardInfo7.newBuilder();
            before.mergeFrom(baseState.getBoard());

            BoardInfo7.Builder after = BoardInfo7.newBuilder();
            OfflineSync.mergeBoard(req.getBoard(), before, after);
            unchanged = false;
            baseState.setBoard(before.build());
            delta.setBoard(after.build());
        }

        // Returns before rebuilding, so currentState and delta are left untouched.
        if (unchanged) {
            log.error("object has neither user nor board, key=" + key);
            return false;
        }

        // incremental update to state
        AccountInfo.Builder lastState = currentState;
        // The old builder is kept as lastState for mergeDelta; a fresh one is built instead of
        // editing it in place so the two can be compared.
        currentState = AccountInfo.newBuilder();

        mergeState(currentState, baseState);

        // Example: with two queued uploads the new base info is not what the client sees, so the
        // merge output in delta is dropped and replaced by the change between the old and new
        // offline views. With an empty queue and side mode off, delta keeps the merge output and
        // the call returns true.
        if (getQueueSize() > 0 || (useSecondary && pendingState.getItemsCount() > 0)) {
            delta.clearInfo();
            delta.clearBoard();

            // Owner and access get no offline replay, so their merge output stays valid in delta
            // and alone makes the result true.
            return mergeDelta(lastState, currentState, delta) || req.hasOwner() || req.hasAccess();
        } else {
            return true;
        }
    }

    /**
     * Re-construct virtual (offline) properties to board state snapshot.
     */
    public void mergeState(AccountInfo.Builder out, AccountInfo.Builder in) {
        // Only parts present in in are written; out receives no items and no access.
        if (in.hasInfo()) {
            BoardInfo5.Builder after = BoardInfo5.newBuilder().mergeFrom(in.getInfo());

            // Queued items are replayed in queue order, then side-mode items, so a pending request
            // lands on top of the queued ones.
            for (BoardItem req : in.getItemsList()) {
                OfflineSync.applyOfflineBoardRequest(req, after);
            }

            /** requests queued in side mode */
            if (useSecondary)
                for (BoardItem req : pendingState.getItemsList())
                    OfflineSync.applyOfflineBoardRequest(req, after);

            out.setInfo(after.build());
        }

        if (in.hasBoard()) {
            // Board gets the same replay as info, using a board builder.
            BoardInfo7.Builder after = BoardInfo7.newBuilder().mergeFrom(in.getBoard());

            for (BoardItem req : in.getItemsList()) {
                OfflineSync.applyOfflineBoardRequest(req, after);
            }

            /** requests queued in side mode */
            if (useSecondary)
                for (BoardItem req : pendingState.getItemsList())
                    OfflineSync.applyOfflineBoardRequest(req, after);

            out.setBoard(after.build());
        }

        // Owner is copied as is, with no request replayed onto it.
        if (in.hasOwner()) {
            BoardOwner.Builder after = BoardOwner.newBuilder();
            after.mergeFrom(in.getOwner());
            out.setOwner(after.build());
        }
    }

    // incremental update to state
    public boolean mergeDelta(AccountInfo.Builder lastState, AccountInfo.Builder currentState, AccountInfo.Builder delta) {
        // Compares only info and board, so owner changes are never reported here. A delta field is
        // set only when its diff reports a change; otherwise delta keeps what the caller put
        // there, and the result is false if neither changed.
        boolean changed = false;
        if (currentState.hasInfo()) {
            // diffUser gets the old info and the new info as a builder; whatever output holds
            // afterwards goes into delta.
            BoardInfo5.Builder output = BoardInfo5.newBuilder().mergeFrom(currentState.getInfo());
            if (OfflineSync.diffUser(lastState.getInfo(), output)) {
                delta.setInfo(output.build());
                changed = true;
            }
        }

        if (currentState.hasBoard()) {
            BoardInfo7.Builder output = BoardInfo7.newBuilder().mergeFrom(currentState.getBoard());
            if (OfflineSync.diffBoard(lastState.getBoard(), output)) {
                delta.setBoard(output.build());
                changed = true;
            }
        }

        return changed;
    }

    /**
     * Queue incoming request and return incremental update.
     */
    public boolean enqueue(BoardItem req, AccountInfo.Builder delta) {
        // Each delete kind cancels a still-queued upload or create for the same client uuid.
        // Example: with queue [upload page P, edit X], a delete of P removes the upload, giving
        // [edit X, delete P]; the delete itself is still queued below.
        if (req.getType() == RequestType.BOARD_REQUEST_DELETE_PAGE) {
            // Stays null unless the header has exactly one member; equals(null) is then false and
            // nothing is removed.
            String clientUuid = null;
            if (req.getHeader().getBoard().getMemberCount() == 1) {
                clientUuid = req.getHeader().getBoard().getMember(0).getCaption();
            }

            int i = 0;
            // Only baseState is searched, not pendingState, and only the first match is removed.
            for (i = 0; i < baseState.getItemsCount(); i++) {
                BoardItem item = baseState.getItems(i);
                if (item.getType() == RequestType.BOARD_REQUEST_UPLOAD_PAGE
                        && item.getHeader().getBoard().getMemberCount() == 1) {
                    if (item.getHeader().getBoard().getMember(0).getCaption().equals(clientUuid)) {
                        log.error("remove queued page upload request as page are removed, clientUuid=" + clientUuid);
                        baseState.removeItems(i);
                        break;
                    }
                }
            }
        }

        if (req.getType() == RequestType.BOARD_REQUEST_DELETE_COMMENT) {
            String clientUuid = null;
            // Comments match on the single text entry, against both upload and create comment
            // requests.
            if (req.getHeader().getBoard().getTextCount() == 1) {
                clientUuid = req.getHeader().getBoard().getText(0).getClientUuid();
            }

            int i = 0;
            for (i = 0; i < baseState.getItemsCount(); i++) {
                BoardItem item = baseState.getItems(i);
                if ((item.getType() == RequestType.BOARD_REQUEST_UPLOAD_COMMENT || item.getType() == RequestType.BOARD_REQUEST_CREATE_COMMENT)
                        && item.getHeader().getBoard().getTextCount() == 1) {
                    if (item.getHeader().getBoard().getText(0).getClientUuid().equals(clientUuid)) {
                        log.error("remove queued comment upload request as comment are removed, clientUuid=" + clientUuid);
                        baseState.removeItems(i);
                        break;
                    }
                }
            }
        }

        if (req.getType() == RequestType.BOARD_REQUEST_DELETE_TODO) {
            String clientUuid = null;
            if (req.getHeader().getBoard().getStrokeCount() == 1) {
                clientUuid = req.getHeader().getBoard().getStroke(0).getClientUuid();
            }

            int i = 0;
            for (i = 0; i < baseState.getItemsCount(); i++) {
                BoardItem item = baseState.getItems(i);
                if ((item.getType() == RequestType.BOARD_REQUEST_CREATE_TODO)
                        && item.getHeader().getBoard().getStrokeCount() == 1) {
                    if (item.getHeader().getBoard().getStroke(0).getClientUuid().equals(clientUuid)) {
                        log.error("remove queued todo upload request as todo are removed, clientUuid=" + clientUuid);
                        baseState.removeItems(i);
                        break;
                    }
                }
            }
        }

        if (req.getType() == RequestType.BOARD_REQUEST_DELETE_PAGE_COMMENT) {
            String clientUuid = null;
            // Page comments match on the first member's single layer, against upload and create
            // page comment requests.
            if (req.getHeader().getBoard().getMemberCount() > 0) {
                if (req.getHeader().getBoard().getMember(0).getLayerCount() == 1) {
                    clientUuid = req.getHeader().getBoard().getMember(0).getLayer(0).getClientUuid();
                }
            }

            int i = 0;
            for (i = 0; i < baseState.getItemsCount(); i++) {
                BoardItem item = baseState.getItems(i);
                if ((item.getType() == RequestType.BOARD_REQUEST_UPLOAD_PAGE_COMMENT || item.getType() == RequestType.BOARD_REQUEST_CREATE_PAGE_COMMENT)
                        && item.getHeader().getBoard().getMemberCount() > 0) {
                    if (item.getHeader().getBoard().getMember(0).getLayerCount() == 1) {
                        if (item.getHeader().getBoard().getMember(0).getLayer(0).getClientUuid().equals(clientUuid)) {
                            log.error("remove queued page comment upload request as page comment are removed, clientUuid=" + clientUuid);
                            baseState.removeItems(i);
                            break;
                        }
                    }
                }
            }
        }

        if (req.getType() == RequestType.BOARD_REQUEST_DELETE_TODO_COMMENT) {
            String clientUuid = null;
            if (req.getHeader().getBoard().getStrokeCount() > 0) {
                if (req.getHeader().getBoard().getStroke(0).getCommentsCount() == 1) {
                    clientUuid = req.getHeader().getBoard().getStroke(0).getComments(0).getClientUuid();
                }
            }

            int i = 0;
            for (i = 0; i < baseState.getItemsCount(); i++) {
                BoardItem item = baseState.getItems(i);
                if (item.getType() == RequestType.BOARD_REQUEST_CREATE_TODO_COMMENT
                        && item.getHeader().getBoard().getStrokeCount() > 0) {
                    if (item.getHeader().getBoard().getStroke(0).getCommentsCount() == 1) {
                        if (item.getHeader().getBoard().getStroke(0).getComments(0).getClientUuid().equals(clientUuid)) {
                            log.error("remove queued todo comment upload request as todo comment are removed, clientUuid=" + clientUuid);
                            baseState.removeItems(i);
                            break;
                        }
                    }
                }
            }
        }

        // Side-mode requests skip the queue, so setSideMode discards them when it switches.
        if (useSecondary)
            pendingState.addItems(req);
        else
            baseState.addItems(req);

        // incremental update to state
        AccountInfo.Builder lastState = currentState;
        // Returns true only if the rebuilt info or board changed; a request that touches neither
        // leaves delta unchanged.
        currentState = AccountInfo.newBuilder();

        mergeState(currentState, baseState);

        // return incremental update
        return mergeDelta(lastState, currentState, delta);
    }

    public int getQueueSize() {
        // Includes the in-flight head, which stays queued until dequeue or removeFirst; side-mode
        // items are not counted.
        return baseState.getItemsCount();
    }

    public boolean isInFlight() {
        return inFlight;
    }

    /**
     * Returns a copy of a page comment delete with each comment's sequence filled in from
     * baseState's member. The page and the comment are matched by their client uuids. Entries
     * with no match are left as they are, and if none match, req is returned unchanged.
     * Content is kept, so dequeue still matches the copy against the queue head.
     */
    private BoardItem resolveDeletePageComment(BoardItem req) {
        if (req == null)
            return null;

        if (req.getType() == RequestType.BOARD_REQUEST_DELETE_PAGE_COMMENT) {
            boolean sequenceResolved = false;

            AccountInfo.Builder decoder = AccountInfo.newBuilder();
            // The header is itself an AccountInfo; a builder copy is edited so req itself is not
            // changed.
            decoder.mergeFrom(req.getHeader());

            BoardInfo7.Builder diff = BoardInfo7.newBuilder();
            diff.mergeFrom(decoder.getBoard());

            // Lookups use baseState's board without the queued requests replayed, so pages or
            // comments that exist only through still-queued requests are not found.
            BoardInfo7 current = baseState.getBoard();
            for (int pageIndex = 0; pageIndex < diff.getTagsCount(); pageIndex++) {
                Page.Builder pageDiff = Page.newBuilder();
                pageDiff.mergeFrom(diff.getTags(pageIndex));

                String pageClientUuid = pageDiff.getClientUuid();
                Page currentPage = OfflineSync.findByClientUuid(current.getTagsList(), pageClientUuid);
                if (currentPage == null) {
                    log.error("offline delete page comment with non-exiting page clientuuid=" + pageClientUuid);
                    continue;
                }

                // Example: the header has page P with one comment C, and baseState's page P holds
                // C at sequence 42; the copy's comment C gets sequence 42.
                for (int i = 0; i < pageDiff.getLayerCount(); i++) {
                    Annotation2.Builder entryBuilder = Annotation2.newBuilder();
                    entryBuilder.mergeFrom(pageDiff.getLayer(i));

                    String commentClientUuid = entryBuilder.getClientUuid();
                    Annotation2 comment = OfflineSync.findByClientUuid(currentPage.getLayerList(), commentClientUuid);
                    if (comment == null) {
                        log.error("offline delete page comment with no sequence, clientuuid=" + commentClientUuid);
                        continue;
                    }

                    log.debug("offline delete page comment with sequence=" + comment.getSequence() + ", clientuuid=" + commentClientUuid);
                    // replace the sequence here
                    entryBuilder.setSequence(comment.getSequence());
                    sequenceResolved = true;
                    pageDiff.setLayer(i, entryBuilder.build());
                }

                // Pages are written back even when unchanged, but the copy is only used if some
                // comment resolved.
                diff.setTags(pageIndex, pageDiff.build());
            }

            if (sequenceResolved) {
                decoder.setBoard(diff.build());

                BoardItem.Builder itemBuilder = BoardItem.newBuilder();
                itemBuilder.mergeFrom(req);
                itemBuilder.setHeader(decoder.build());
                return itemBuilder.build();
            }
        }

        return req;
    }

    public BoardItem takeNext() {
        // Returns null while a request is out, so at most one is in flight.
        if (inFlight)
            return null;

        if (baseState.getItemsCount() > 0) {
            // The head is not removed here; it stays queued until dequeue or removeFirst matches
            // it. The returned item may be a resolved copy, not the stored one.
            inFlight = true;

            // resolve comment sequences before handing out the request
            return resolveDeletePageComment(baseState.getItems(0));
        }

        return null;
    }

    public boolean hasPending() {
        // Stays false while a request is in flight, even with items queued.
        if (inFlight)
            return false;

        if (baseState.getItemsCount() > 0) {
            return true;
        }

        return false;
    }

    public boolean rollback(BoardItem req) {
        // Cleared whether or not req matches, and nothing is removed, so the next takeNext hands
        // out the same head again. The result only says whether req matched the head.
        inFlight = false;

        if (baseState.getItemsCount() > 0) {
            BoardItem firstOne = baseState.getItems(0);
            if (req.getContent() != null && req.getContent().equals(firstOne.getContent())) {
                return true;
            } else {
                log.error("first queue item sequence=" + firstOne.getContent() + ", sequence_to_rollback=" + req.getContent());
            }
        } else {
            log.error("empty queue item, sequence_to_rollback=" + req.getContent());
        }

        return false;
    }

    /**
     * True only when editable is set and true and viewCount is set and at least the fixed
     * threshold; null gives false.
     */
    public static boolean isSupported(BoardInfo7 bi7) {
        if(bi7 == null) {
            return false;
        }

        return bi7.hasEditable() && bi7.getEditable() && bi7.hasViewCount() && bi7.getViewCount() >= 1375286400000L;
    }

    public boolean dequeue(BoardItem req, AccountInfo.Builder delta) {
        if (baseState.getItemsCount() > 0) {
            BoardItem firstOne = baseState.getItems(0);

            // Only the head is matched, by content. On a mismatch nothing is removed and inFlight
            // stays set, so takeNext keeps returning null until a match or a rollback.
            if (req.getContent() != null && req.getContent().equals(firstOne.getContent())) {
                baseState.removeItems(0);
                inFlight = false;

                // incremental update to state
                AccountInfo.Builder lastState = currentState;
                currentState = AccountInfo.newBuilder();

                // The result is the diff outcome, so removing the head can still return false when
                // the offline view does not change.
                mergeState(currentState, baseState);

                // return incremental update
                return mergeDelta(lastState, currentState, delta);
            } else {
                log.error("first queue item sequence=" + firstOne.getContent() + ", sequence_to_remove=" + req.getContent());
            }
        } else {
            log.error("empty queue item, sequence_to_remove=" + req.getContent());
        }

        return false;
    }

    public boolean removeFirst(BoardItem request) {
        // A null request or null content returns false without touching the queue or inFlight.
        if (request == null || request.getContent() == null)
            return false;

        List<BoardItem> list = baseState.getItemsList();
        if (list != null && list.size() > 0) {
            BoardItem oldest = list.get(0);

            if (request.getContent().equals(oldest.getContent())) {
                // Here currentState is not rebuilt and no delta is reported, so the offline view
                // still holds the removed request until the next rebuilding call.
                baseState.removeItems(0);
                inFlight = false;

                return true;
            } else {
                log.error("first queue item sequence=" + oldest.getContent() + ", sequence to remove=" + request.getContent());
            }
        } else {
            log.error("empty queue item, sequence to remove=" + request.getContent());
        }

        return false;
    }

    public String getKey() {
        return key;
    }

    public BoardOwner getCurrentChat() {
        // Owner gets no offline replay, so this equals baseState's owner as of the last rebuild.
        return currentState.getOwner();
    }

    public boolean setSideMode(boolean on, AccountInfo.Builder delta) {
        // Setting the current value is a no-op returning false.
        if (useSecondary == on) {
            return false;
        }

        useSecondary = on;
        // Cleared on every switch, so pendingState is empty whenever side mode is off, and leaving
        // side mode discards pending requests rather than queueing them. Example: with three
        // side-mode items pending, switching off drops them and delta shows the view without their
        // effects.
        pendingState.clearItems();

        AccountInfo.Builder lastState = currentState;
        currentState = AccountInfo.newBuilder();

        mergeState(currentState, baseState);

        return mergeDelta(lastState, currentState, delta);
    }

    public static long getPageSequence(String binderId) {
        // Returns 0 for a null or empty id and for an id never recorded; the id is looked up among
        // profile titles.
        if (binderId == null || binderId.isEmpty() || pageSequences == null)
            return 0;

        Long timestamp = pageSequences.get(binderId);
        return timestamp == null? 0: timestamp;
    }

    public static long getCommentSequence(String binderId) {
        // Looks up member ids from owner board entries; the value is that entry's timestamp, or 0
        // if unknown.
        if (binderId == null || binderId.isEmpty())
            return 0;

        Long timestamp = commentSequences.get(binderId);
        return timestamp == null? 0: timestamp;
    }
} // class
