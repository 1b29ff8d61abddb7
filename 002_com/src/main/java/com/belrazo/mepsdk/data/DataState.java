/*
 * Wraps a request's payload with a lifecycle state and an optional error code and message. After
 * construction, only the state and the error code can change.
 */
package com.belrazo.mepsdk.data;

/**
 * Data state helper class.
 */
public class DataState<T> {
    public enum State {
        IDLE,
        REQUESTING,
        COMPLETED,
        FAILED
    }

    private T data;
    /**
     * Starts as IDLE unless a constructor supplies a state; errorCode stays 0 and errorMessage
     * stays null when none is given.
     */
    private State state = State.IDLE;
    private int errorCode;
    private String errorMessage;

    public DataState() {
    }

    public DataState(T data) {
        this.data = data;
    }

    public DataState(State state) {
        this.state = state;
    }

    public DataState(T data, State state) {
        this.data = data;
        this.state = state;
    }

    /**
     * Leaves errorMessage null by delegating with a null message; data stays null in both error
     * constructors.
     */
    public DataState(State state, int errCode) {
        this(state, errCode, null);
    }

    public DataState(State state, int errCode, String errMsg) {
        this.state = state;
        this.errorCode = errCode;
        this.errorMessage = errMsg;
    }

    public T getData() {
        return data;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
