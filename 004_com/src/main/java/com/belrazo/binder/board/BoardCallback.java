package com.belrazo.binder.board;

import java.util.List;

/**
 * What BoardManager tells the UI about the user's boards and categories, and the results of
 * its board, member, category and search requests. Failures carry the result code and message.
 */
public interface BoardCallback {
    void onBoardAdded(BoardItem board);

    void onBoardUpdated(BoardItem board);

    void onBoardDeleted(BoardItem board);

    void onBoardCreated(BoardItem board);

    void onBoardCreatedWithSource(BoardItem board, String sourceBoardName);

    void onCreateBoardFailed(int errorCode, String message);

    void onCreateBoardFailedWithSource(int errorCode, String message, String sourceBoardName);

    void onBoardCopied(BoardItem board);

    void onCopyBoardFailed(int errorCode, String message);

    void onBoardRequestSuccess();

    void onBoardRequestFailed(int errorCode, String message);

    void onMemberRequestSuccess();

    void onMemberRequestFailed(int errorCode, String message);

    void onCategoryAdded(CategoryItem category);

    void onCategoryUpdated(CategoryItem category);

    void onCategoryDeleted(CategoryItem category);

    void onCategoryChanged(CategoryItem category);

    void onCategoryNotFound(int errorCode, String message);

    void onCategoryRequestFailed(int errorCode, String message);

    void onSearchResult(List<BoardItem> boards, String keywords);

    void onSearchFailed(int errorCode, String message, String keywords);
}
