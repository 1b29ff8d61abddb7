/*
 * Immutable SessionError value holding a code and a message, built only through the static
 * getError factories because the constructor is private. The message either comes from the caller
 * or from a static code-to-text table filled once when the class loads. A message is never null: a
 * null one becomes the empty string.
 */
package com.belrazo.meetsdk.error;

import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.meetsdk.SessionError;

import java.util.HashMap;

/**
 * Session Error code & message.
 *
 */
public class SessionErrorImp implements SessionError {

    final static String TAG = SessionErrorImp.class.getSimpleName();

    /**
     * Filled once in the static block below; the shown code only reads it afterwards, in
     * getError(int).
     */
    static HashMap<Integer, String> errorMessageMap;

    static {
        errorMessageMap = new HashMap<Integer,String>();
        // Code 4 has no entry here; getError(JsonResponse) supplies its own text for that code.
        errorMessageMap.put(1, "Session invalid, you have quited session or session has been ended!");
        errorMessageMap.put(2, "Invalid parameters!");
        errorMessageMap.put(3, "Session Provider isn't initialized!");
        errorMessageMap.put(6, "Component invalid, you have quited the component or the component has already been stopped!");
        errorMessageMap.put(5, "Network Proxy error, please set proxy parameter");

        // The mapped codes fall into the runs 1 to 6, 81 to 85, 257 to 261, 513 to 517, 769 to
        // 770, 1025 to 1029 and 1281.
        errorMessageMap.put(81, "Client can't connect to Server, make sure the network is stable!");
        errorMessageMap.put(82, "Client doesn't login, please connectWithToken or UniqueId firstly!");
        errorMessageMap.put(83, "Client already have a session, end or leave the session firstly!");
        errorMessageMap.put(84, "Client already connect to a account!");
        errorMessageMap.put(85, "Anonymous user must have a session ID!");

        errorMessageMap.put(258, "ScreenShare already joined!" );
        errorMessageMap.put(257, "Screen share conference not joined!");
        errorMessageMap.put(260, "ScreenShare core has not been initialized!");
        errorMessageMap.put(261, "ScreenShare isn't in start/resume state!");

        errorMessageMap.put(515, "Input file doesn't exist!");
        errorMessageMap.put(517, "No file shared yet!");
        errorMessageMap.put(516, "Fail to upload file to server!");
        errorMessageMap.put(513, "File presenting already joined!");

        errorMessageMap.put(770, "Voip already joined!");
        errorMessageMap.put(769, "Audio conference not ready!");

        errorMessageMap.put(1027, "Video already joined!");
        errorMessageMap.put(1026, "Video component initialization failed!");
        errorMessageMap.put(1028, "Camera capture device not found!");
        errorMessageMap.put(1025, "Video conference not ready!");
        errorMessageMap.put(1029, "Video camera has not been turned on!");

        errorMessageMap.put(1281, "Chat already joined");
    }

    /**
     *
     * @param errorCode   error code
     * @param errorMessage  error message
     * @return  SessionError
     */
    public static SessionError getError(int errorCode, String errorMessage) {
        // The given message is used as is; passing null yields an empty message.
        return new SessionErrorImp(errorCode, errorMessage);
    }

    /**
     *
     * @param errorCode   error code
     * @return SessionError
     */
    public static SessionError getError(int errorCode) {
        // An unmapped code returns null from the table, which the constructor turns into "", so
        // getError(7).getErrorMessage() is empty.
        return new SessionErrorImp(errorCode, errorMessageMap.get(errorCode));
    }

    /**
     *
     * @param resp  make SessionError from JsonResponse
     * @return SessionError
     */
    public static SessionError getError(JsonResponse resp) {
        // Always uses code 4, whatever the response's own error code, with the response's toString
        // as the message.
        return new SessionErrorImp(4, resp.toString());
    }

    private int mErrorCode;
    /**
     * The empty default is kept when the constructor receives null, so getErrorMessage never
     * returns null.
     */
    private String mErrorMessage = "";

    private SessionErrorImp(int errorCode, String errorMessage) {
        mErrorCode = errorCode;
        if(errorMessage != null) mErrorMessage = errorMessage;
    }

    @Override
    public int getErrorCode() {
        return mErrorCode;
    }

    @Override
    public String getErrorMessage() {
        return mErrorMessage;
    }

    @Override
    public String toString() {
        // For getError(2) this gives "error code=[2] message=Invalid parameters!".
        return "error code=[" + mErrorCode + "] message="+mErrorMessage;
    }
}
