/*
 * Wraps the board record passed to setBoard and exposes read-only views of it. Every getter falls
 * back to 0, false or null until a board is set. getPagesSummary and getPageIds read the board's
 * permission section and return null when the board or that section is missing, so callers must
 * tell a null result apart from an empty list.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.BinderSession;
import com.belrazo.board.BoardProto.BoardInfo;
import com.belrazo.board.BoardProto.BoardInfo2;
import com.belrazo.board.BoardProto.BoardMemberInfo;
import com.belrazo.board.BoardProto.Page;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BoardSummary {

    private BoardInfo2 board = null;
    private FeedParent cache = null;
    private BinderSession client = null;

    public BoardSummary(BinderSession client) {
        this.client = client;
    }

    public void setCache(FeedParent cache) {
        this.cache = cache;
    }

    public void setBoard(BoardInfo2 board) {
        this.board = board;
    }

    /**
     * The id is the board's created time, or 0 when no board has been set.
     */
    public long getBoardId() {
        return board != null ? board.getCreatedTime() : 0;
    }

    /**
     * Returns the board's enabled flag, or false when no board is set.
     */
    public boolean isReadOnly() {
        return board != null ? board.getEnabled() : false;
    }

    public String getBoardName() {
        return board != null ? board.getTitle() : null;
    }

    // Each entry is the numeric id when assigned, otherwise the string key.
    public Map<String, List> getPagesSummary() {
        // Null here, rather than an empty map, signals that there is no permission data to
        // summarise.
        if (board == null || !board.hasPermission()) {
            return null;
        }

        List<Object> pages = new ArrayList<Object>();
        for (Page page : board.getPermission().getPagesList()) {
            // Enabled pages are skipped, as read-only groups are below. For example, pages with
            // timeouts 12 and 0, the second captioned "k", give [12, "k"].
            if (page.getEnabled()) {
                continue;
            }
            long pageId = page.getTimeout();
            String pageKey = page.getCaption();
            if (pageId > 0) {
                pages.add(pageId);
            } else {
                pages.add(pageKey);
            }
        }
        List<Object> groups = new ArrayList<Object>();
        for (BoardInfo pageGroup : board.getPermission().getPageGroupsList()) {
            if (pageGroup.getReadOnly()) {
                continue;
            }
            long groupId = pageGroup.getPageLimit();
            String groupKey = pageGroup.getLabel();
            if (groupId > 0) {
                groups.add(groupId);
            } else {
                groups.add(groupKey);
            }
        }

        // Both keys are present whenever a summary is returned, even if their lists are empty.
        Map<String, List> summary = new HashMap<String, List>();
        summary.put("pages", pages);
        summary.put("pagegroups", groups);
        return summary;
    }

    public List<Long> getPageIds() {
        if (board == null || !board.hasPermission()) {
            return null;
        }

        List<Long> pages = new ArrayList<Long>();
        // Collects each member's id in list order and keeps duplicates.
        for (BoardMemberInfo pageId : board.getPermission().getMembersList()) {
            pages.add(pageId.getId());
        }

        return pages;
    }

}
