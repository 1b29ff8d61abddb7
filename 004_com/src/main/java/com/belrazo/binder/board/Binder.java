package com.belrazo.binder.board;

import com.belrazo.binder.BinderClient;
import com.belrazo.binder.progress.ProgressListener;
import com.belrazo.binder.transport.ResponseCallback;

import java.util.List;

/**
 * The binder
 */
public abstract class Binder extends BinderModel implements ResponseCallback,BoardResolver,ProgressListener {
    public Binder(BinderClient app) {
        super(app);
    }

    public abstract void reload(BoardCallback listener);

    public abstract List<CategoryItem> getCategories();

    public abstract List<BoardItem> getBoardsInCategory(CategoryItem category);

    public abstract int countBoardsInCategory(CategoryItem category);

    public abstract List<BoardItem> getAllBoards();

    public abstract CategoryItem getCategoryOf(BoardItem board);

    public abstract int createBoard(String name);

    public abstract int createBoardWithSource(String name, String source);

    public abstract int createBoardForMe(String name);

    public abstract int renameBoard(BoardItem board, String newName);

    public abstract int duplicateBoard(BoardItem board, String name);

    public abstract int uploadBoardCover(BoardItem board, String path);

    public abstract int setBoardFavorite(BoardItem board);

    public abstract int deleteBoard(BoardItem board);

    public abstract int leaveBoard(BoardItem board);

    public abstract int addBoardMembersWithRole(BoardItem board, BinderTypes.BoardAccess role, List<String> userIds, List<String> emails, boolean sendNotifications, String message);

    public abstract int addBoardMembersByEmail(String binderId, BinderTypes.BoardAccess role, List<String> userIds, List<String> emails, List<String> extraEmails, String message, boolean requirePro);

    public abstract int createCategory(String name);

    public abstract int renameCategory(CategoryItem category, String newName);

    public abstract int deleteCategory(CategoryItem category);

    public abstract int moveBoardToCategory(BoardItem board, CategoryItem category);

    public abstract int addBoardMemberByEmail(String email);

    public abstract int removeBoardMemberByEmail(String email);

}
