/*
 * Abstract base for an object that holds the state of one board session and answers index lookups
 * into its users, pages, entries, records and revisions. It stores the most recent BoardInfo3
 * through applyEntry and leaves merging, loading and every lookup to subclasses, which must also
 * supply reset.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.BinderSession;
import com.belrazo.binder.GroupSource;
import com.belrazo.board.BoardProto;

import java.util.List;

public abstract class SessionController extends BoardItem implements GroupSource.RequestCallback {

        /**
         * The last update applied by applyEntry; a subclass reads its lists back from here.
         */
        protected BoardProto.BoardInfo3 boardInfo = null;

        public SessionController(BinderSession session) {
            super(session);
        }

        /**
         * Replaces the stored info outright, with no merge or null check, so passing null clears
         * boardInfo.
         */
        protected void applyEntry(BoardProto.BoardInfo3 info) {
            this.boardInfo = info;
        }

        /**
         * Re-declared abstract over BoardItem's reset, so every concrete subclass must supply its
         * own version instead of inheriting the base one.
         */
        @Override
        public abstract void reset();

        public abstract void mergeEntry(BoardProto.BoardInfo3 info, boolean silence);

        public abstract void loadSession(SessionStateListener listener, FeedProvider store, FeedParent modelListener, String tag, List<FeedItem> list);

        /**
         * Each indexOf lookup returns an int position. What is returned for a missing item is left
         * to each subclass.
         */
        public abstract int indexOfUserById(String userId);

        public abstract int indexOfPageById(String pageId);

        public abstract int indexOfEntryId(long id);

        public abstract int indexOfItem(UserProfile userProfile);

        public abstract int indexOfRecord(MemberItem record);

        public abstract int indexOfRevision(long revision);

        public abstract PageComment findPage(String pageId);

        public abstract List<BoardSummary> listUsers();

        public abstract int getUserCount();

        public abstract void setCurrentPage(BoardProto.BoardInfo3 BoardInfo3);

        public abstract int addPages(List<PageItem> pages);

        public abstract int removeItems(List<PageGroupItem> groupItems);

        public abstract int indexOfUser(BoardSummary boardSummary);

        public abstract void removeUserById(String userId);

        public abstract void setUserScale(String userId, float scale);

        public abstract void removePage(String pageId);

        public abstract void addAnnotation(FeedItem annotation);

        public abstract void removeAnnotation(FeedItem annotation);

        public abstract List<FeedItem> listAnnotations();

    }
