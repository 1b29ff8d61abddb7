/*
 * Keeps one pending copy, move, save or snapshot operation in a process-wide singleton, so that a
 * folder picker can fill in the destination before the operation runs. Callers set the source
 * items (files, pages, a feed or a page selection) and the controller that does the work. The
 * picker then sets the destination board and folder, and one action method checks that its
 * required fields are non-null and forwards them to BoardBase or TeamGroupApi. The copy and move
 * methods call reset() once they have forwarded, which clears the shared fields for the next
 * operation. The static upload target is stored apart from the instance, and reset() does not
 * touch it.
 */
package com.belrazo.binder.browser;

import android.text.TextUtils;
import android.util.Pair;

import com.belrazo.binder.EventBus;
import com.belrazo.binder.ResultChecker;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.BoardNode;
import com.belrazo.binder.board.FeedItem;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.board.TeamGroupApi;
import com.belrazo.binder.event.Message;
import com.belrazo.binder.util.ImageUtil;

import java.util.Iterator;
import java.util.List;

/**
 * Cached the action, storage the file/files/page/pages which need to perform a specific action.
 * <p/>
 * Such as move/copy file, move/copy page, etc.
 * <p/>
 * Please call reset() after perform action to clear data.
 */
public class BoardActionManager {
    /**
     * Created on the first getInstance() call and shared by every screen, so state set on one
     * screen is what another screen's action reads.
     */
    private static BoardActionManager instance;

    /**
     * Destination board for the pending action. SelectFolderFragment also passes it to
     * refreshBoard to list its folders.
     */
    private BoardItem3 board;
    /**
     * Destination folder inside board. SelectFolderFragment.loadFolder sets it to null for the top
     * level, and the actions pass that null on as it is.
     */
    private BoardNode folder;
    /**
     * Controller of the source board. The copy, move and feed actions run through it, and
     * SelectFolderFragment sends it as the event payload before scheduling them.
     */
    private BoardBase boardController;
    private List<PageGroupItem> filesToCopy;
    /**
     * Compared with board by isSameBoard() to decide whether a move stays within one board.
     */
    private BoardItem3 targetBoard;
    private List<PageItem> selectedPages;
    private FeedItem selectedFeed;
    /**
     * Controller that SelectFolderFragment browses, creates folders with, and that
     * createScreenshotFile uses. reset() calls cleanup() on it before dropping it.
     */
    private BoardBase fileCreator;
    /**
     * Source of the selected pages for savePages(), which does not use boardController.
     */
    private TeamGroupApi pageSelection;
    private String fileName;
    private String fileType;
    private List<PageGroupItem> filesToMove;
    private List<PageItem> pagesToMove;

    private BoardActionManager() {
    }

    /**
     * Double-checked locking: the unlocked null test skips the lock once the instance exists, and
     * the second test inside the lock stops two threads that both saw null from each creating an
     * instance.
     */
    public static BoardActionManager getInstance() {
        if (instance == null) {
            synchronized (BoardActionManager.class) {
                if (instance == null) {
                    instance = new BoardActionManager();
                }
            }
        }
        return instance;
    }

    /**
     * Static, so it outlives the instance state and reset().
     */
    private static BoardItem3 uploadTarget;

    /**
     * The board that files uploaded from the desktop or an agent go to.
     */
    public static void setUploadTarget(BoardItem3 board) {
        uploadTarget = board;
    }

    public static BoardItem3 getUploadTarget() {
        return uploadTarget;
    }

    public void setFilesToCopy(List<PageGroupItem> filesToCopy) {
        this.filesToCopy = filesToCopy;
    }

    public void setSelectedPages(List<PageItem> pages) {
        this.selectedPages = pages;
    }

    public void setSelectedFeed(FeedItem feed) {
        this.selectedFeed = feed;
    }

    public void setFilesToMove(List<PageGroupItem> files) {
        this.filesToMove = files;
    }

    public void setPagesToMove(List<PageItem> pagesToMove) {
        this.pagesToMove = pagesToMove;
    }

    public void setBoardController(BoardBase boardController) {
        this.boardController = boardController;
    }

    public BoardBase getBoardController() {
        return boardController;
    }

    /**
     * Returns "" rather than null when no controller is set, so callers can use the result
     * directly as text.
     */
    public String getBoardName() {
        if (boardController == null) {
            return "";
        }
        return boardController.getBoardName();
    }

    public BoardItem3 getBoard() {
        return board == null ? null : board;
    }

    public void setBoard(BoardItem3 board) {
        this.board = board;
    }

    public BoardBase getFileCreator() {
        return fileCreator;
    }

    public void setFileCreator(BoardBase fileCreator) {
        this.fileCreator = fileCreator;
    }

    public BoardNode getFolder() {
        return folder;
    }

    public void setFolder(BoardNode folder) {
        this.folder = folder;
    }

    /**
     * Does nothing unless controller, file list and destination board are all set. A null folder
     * is still accepted and passed through.
     */
    public void copyFiles() {
        if (boardController != null && filesToCopy != null && board != null) {
            boardController.copyFiles(filesToCopy, folder, board);
            reset();
        }
    }

    public void moveFiles() {
        if (boardController != null && filesToMove != null && board != null) {
            // Passes null instead of the board when the destination is the same board. For
            // example, if board == targetBoard, the call becomes moveFiles(files, folder, null).
            boardController.moveFiles(filesToMove, folder,
                    isSameBoard() ? null : board);
            reset();
        }
    }

    public void movePages() {
        if (boardController != null && pagesToMove != null && board != null) {
            // The tag is the name of the file that owns the first page. It stays null if the list
            // is empty or no owning file is found.
            String tag = null;
            if (pagesToMove != null && !pagesToMove.isEmpty()) {
                PageItem page = pagesToMove.get(0);
                PageGroupItem file = boardController.getFileOfPage(page);
                if (file != null) {
                    tag = file.getPageGroupName();
                }
            }
            // Like moveFiles, this passes a null board when the source and destination boards
            // match.
            boardController.addPagesToFolderWithTag(pagesToMove, folder,
                    isSameBoard() ? null : board, true, false, tag);
            reset();
        }
    }

    /**
     * Removes null and desktop-share pages from the list returned by getSelectedPages() before
     * saving. If no pages remain, nothing is saved and no message is posted.
     */
    public void savePages() {
        if (pageSelection != null) {
            List<PageItem> pages = pageSelection.getSelectedPages();
            if (pages != null) {
                // Desktop share pages can't be saved
                for (Iterator<PageItem> it = pages.iterator(); it.hasNext(); ) {
                    PageItem page = it.next();
                    if (page == null || page.getPageType() == BinderTypes.PageType.PAGE_TYPE_DESKTOPSHARE) {
                        it.remove();
                    }
                }
                if (!pages.isEmpty()) {
                    if (ResultChecker.isRecoverableError(pageSelection
                            .addPagesToFolder(pages, folder, board, true, false))) {
                    }
                    // Posted once a save call has been made, whatever isRecoverableError() returned.
                    Message msg = new Message(117);
                    EventBus.getInstance().post(msg);
                }
            }
        }
    }

    /**
     * fileName serves both as the path from which ImageUtil reads width and height and as the name
     * argument to createFileWithMeta. Returns null when the name, the type or fileCreator is
     * missing.
     */
    public PageGroupItem createScreenshotFile() {
        if (!TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(fileType)
                && fileCreator != null) {
            Pair<Integer, Integer> wh = ImageUtil.getImageSize(fileName);
            // handled in SelectFolderFragment.boardFileCreated()
            return fileCreator.createFileWithMeta(fileName, null, wh.first, wh.second, fileType,
                    fileName, folder);
        }
        return null;
    }

    /**
     * Makes the same call as copyPages() but does not call reset(), so the stored selection and
     * destination remain afterwards.
     */
    public void snapPage() {
        if (boardController != null && selectedPages != null && board != null) {
            boardController.addPagesToFolder(selectedPages, folder, board, true, false);
        }
    }

    public void copyPages() {
        if (boardController != null && selectedPages != null && board != null) {
            boardController.addPagesToFolder(selectedPages, folder, board, true, false);
            reset();
        }
    }

    public void copyFeedResource() {
        if (boardController != null && selectedFeed != null && board != null) {
            boardController.postFeed(selectedFeed, folder, board);
            reset();
        }
    }

    public void setFileName(String filename) {
        fileName = filename;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public BoardItem3 getTargetBoard() {
        return targetBoard;
    }

    public void setTargetBoard(BoardItem3 targetBoard) {
        this.targetBoard = targetBoard;
    }

    public void setPageSelection(TeamGroupApi teamGroupApi) {
        this.pageSelection = teamGroupApi;
    }

    /**
     * fileCreator.cleanup() runs before the reference is cleared, so the creator is released only
     * if one was set.
     */
    public void reset() {
        board = null;
        folder = null;
        boardController = null;
        filesToCopy = null;
        targetBoard = null;
        selectedPages = null;
        selectedFeed = null;
        if (fileCreator != null) {
            fileCreator.cleanup();
            fileCreator = null;
        }
        pageSelection = null;
        fileName = null;
        fileType = null;
    }

    /**
     * Checks reference identity first, then board.isSameBoard(targetBoard). Returns false whenever
     * no destination board is set.
     */
    private boolean isSameBoard() {
        if (board != null) {
            if (board == targetBoard) {
                return true;
            }
            return board.isSameBoard(targetBoard);
        }
        return false;
    }
}
