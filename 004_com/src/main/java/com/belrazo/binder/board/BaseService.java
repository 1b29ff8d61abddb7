package com.belrazo.binder.board;

/**
 * Base of a handler that BinderClient creates for its caller. release detaches the caller's
 * listener, so callbacks that arrive later go nowhere.
 */
public abstract class BaseService {

    public abstract void release();
}
