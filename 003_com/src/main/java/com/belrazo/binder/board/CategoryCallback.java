package com.belrazo.binder.board;

/**
 * Result of a category request: the category it created or changed, or the error code and message.
 */
public interface CategoryCallback {

    void onSuccess(CategoryItem category);

    void onError(int errorCode, String errorMessage);
}
