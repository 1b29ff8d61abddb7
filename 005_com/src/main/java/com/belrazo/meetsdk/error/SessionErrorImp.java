/*
 * Turns numeric error codes and lower-layer error enums into SessionError values that carry a code
 * and a readable message. A static table, filled once when the class loads, maps each known code
 * to its message. The static getError and from*ErrorCode factories pick a code, look its message
 * up in that table, and hand both to the private constructor. Codes cluster by range: 1–5 general,
 * 258+ session, 513+ screen share, 769+ file presenting, 1025+ audio, 1281+ video, 1537 chat, 1793
 * recording.
 */
package com.belrazo.meetsdk.error;

import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.mxcb.CBProvider;
import com.belrazo.mxds.DSProvider;
import com.belrazo.mxvideo.AVProvider;

import java.util.HashMap;

public class SessionErrorImp implements SessionError {
	private int errorCode;
	private String errorMessage = "";
	/**
	 * Shared by every factory and only read after the static block has filled it, so looking up a
	 * code that has no entry returns null.
	 */
	static HashMap<Integer, String> errorMessages = new HashMap<Integer, String>();
	static {
		errorMessages.put(1, "Unknown error!");
		errorMessages.put(2,
				"Invalid parameters!");
		errorMessages
				.put(3,
						"Network Proxy connection failed. Please make sure it is valid.");
		errorMessages.put(4,
				"Connect server failed!");
		errorMessages.put(
				5,
				"The API must be called in Main Thread!");
		errorMessages.put(258,
				"Already in one session, end or leave the session firstly!");
		errorMessages.put(274,
				"Has not joined session!");
		errorMessages
				.put(259,
						"Session invalid, you have quited session or session has been ended!");
		errorMessages
				.put(260,
						"Component invalid, component has already been ended or session has been ended!");
		errorMessages.put(261,
				"Component initialization failed!");
		errorMessages.put(
				513,
				"Screen share conference is not ready!");
		errorMessages.put(
				514,
				"ScreenShare already in progress!");
		errorMessages
				.put(515,
						"No screen share in progress!");
		errorMessages.put(
				516,
				"Screen share privilege not acquired");
		errorMessages.put(517,
				"Start screen share failed!");
		errorMessages
				.put(531,
						"ScreenShare isn't in start/resume state!");
		errorMessages.put(
				518,
				"Another one is in progress!");
		errorMessages
				.put(519,
						"You are not presenter nor host!");
		errorMessages.put(520,
				"ScreenShare has been stopped!");
		errorMessages.put(769,
				"File presenting already in progress!");
		errorMessages.put(
				770,
				"File presenting privilege not acquired");
		errorMessages.put(771,
				"Input file doesn't exist!");
		errorMessages.put(
				772,
				"Fail to upload file to server!");
		errorMessages.put(784,
				"No sharing page found!");
		errorMessages.put(
				775,
				"Fail to convert file!");
		errorMessages.put(1025,
				"Audio conference not ready!");
		errorMessages.put(1026,
				"VOIP already in progress!");
		errorMessages.put(
				1027,
				"Audio recording device not found!");
		errorMessages.put(
				1028,
				"Audio playback device not found!");
		errorMessages.put(1281,
				"Video conference not ready!");
		errorMessages.put(1282,
				"Video already in progress!");
		errorMessages.put(
				1283,
				"Camera capture device not found or occupied by other application!");
		errorMessages.put(1284,
				"Video camera has not been turned on!");
		errorMessages.put(1296,
				"Has not joined video yet!");
		errorMessages.put(1537,
				"Chat already in progress!");
		errorMessages
				.put(1793,
						"Already started recording");
	}

	/**
	 * Always reports code 4 with the response's text as the message, whatever the response holds;
	 * the table text for 4 is not used.
	 */
	public static SessionError getError(JsonResponse resp) {
		return new SessionErrorImp(4, resp.toString());
	}

	public static SessionError getError(int errorCode, String errorMessage) {
		return new SessionErrorImp(errorCode, errorMessage);
	}

	public static SessionError getError(int errorCode) {
		// For a code without an entry, e.g. 9999, get returns null and the constructor leaves the
		// message empty.
		return new SessionErrorImp(errorCode, errorMessages.get(errorCode));
	}

	public static SessionError fromAVErrorCode(AVProvider.AVErrorCode code) {
		// Starts at 1 so any enum value without a case below, handled by the default branch,
		// reports the unknown-error code.
		int errorCode = 1;
		switch (code) {
		case ERR_VIDEO_NO_DEVICE:
			errorCode = 1283;
			break;
		case INVALID_PARAM:
			errorCode = 2;
			break;
		case TIMEOUT_JOINSERVER:
			// Codes 1286, 6 and 1285 have no table entry, so these errors carry an empty message.
			errorCode = 1286;
			break;
		case INTERNAL:
			errorCode = 6;
			break;
		case INTERNAL_SERVER:
			errorCode = 1285;
			break;
		case NETWORK_PROXY_FAILED:
		// Both proxy failures collapse into code 3, so callers cannot tell them apart by code.
		case NETWORK_PROXY_PASSWD:
			errorCode = 3;
			break;
		default:
			break;
		}
		return new SessionErrorImp(errorCode, errorMessages.get(errorCode));
	}

	public static SessionError fromDSErrorCode(DSProvider.DSErrorCode code) {
		int errorCode = 1;
		switch (code) {
		case INVALID_DSID:
			errorCode = 520;
			break;
		case INTERNAL_SERVER:
			errorCode = 521;
			break;
		case INVALID_PARAM:
			errorCode = 2;
			break;
		case START_DS_DENIED:
			errorCode = 518;
			break;
		case STOP_DS_DENIED:
			errorCode = 519;
			break;
		case TIMEOUT_JOINSERVER:
			errorCode = 522;
			break;
		case NETWORK_PROXY_FAILED:
		case NETWORK_PROXY_PASSWD:
			errorCode = 3;
			break;
		default:
			break;
		}
		return new SessionErrorImp(errorCode, errorMessages.get(errorCode));
	}

	public static SessionError fromCBErrorCode(CBProvider.CBErrorCode code) {
		// Only START_CB_DENIED gets its own code, 2052, which has no table entry; every other
		// value reports 1 with the unknown-error message.
		int errorCode = 1;
		switch (code) {
		case START_CB_DENIED:
			errorCode = 2052;
			break;
		default:
			break;
		}
		return new SessionErrorImp(errorCode, errorMessages.get(errorCode));
	}

	private SessionErrorImp(int error_code, String error_message) {
		this.errorCode = error_code;
		// A null message keeps the field's empty-string default, so getErrorMessage and toString
		// never expose null.
		if (error_message != null)
			this.errorMessage = error_message;
	}

	@Override
	public int getErrorCode() {
		return errorCode;
	}

	@Override
	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public String toString() {
		// For code 2 this gives "error code=[2] message=Invalid parameters!".
		return "error code=[" + errorCode + "] message=" + errorMessage;
	}

}
