package com.belrazo.binder.board;

import com.belrazo.binder.BinderSession;
import com.belrazo.binder.SDKConstant;
import com.belrazo.binder.http.HttpCallback;
import com.belrazo.binder.http.HttpTransport;
import com.belrazo.binder.GroupSource.RequestCallback;
import com.belrazo.binder.util.DigestUtils;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.binder.util.TagLogger;
import com.belrazo.board.BoardProto.BoardInfo5;
import com.belrazo.board.BoardProto.BoardItem;
import com.belrazo.board.BoardProto.ConnectResponse;
import com.belrazo.board.BoardProto.DetailCode;
import com.belrazo.board.BoardProto.ResponseCode;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.security.SignatureException;
import java.util.Locale;
import java.util.StringTokenizer;

import org.apache.http.HttpResponse;

/**
 * Runs the account requests (register, login, token verify) through the session's account manager
 * and the app-group login over HTTP. Each request carries a tag, and outcomes reach the listener
 * according to that tag.
 */
public class LoginController extends UserProfileService implements RequestCallback, HttpCallback {
    private static final TagLogger LOG = TagLogger.forClass(LoginController.class);

    private HttpTransport transport = null;
    private BinderSession   session = null;
    private UserProfileListener listener  = null;

    public LoginController(BinderSession session) {
        this.session = session;
    }

    /**
     * The listener is wrapped in UiThreadBoardListener. A null argument keeps the previous
     * listener rather than clearing it.
     */
    @Override
    public void setListener(UserProfileListener listener) {
        if (listener != null) {
            this.listener = new UiThreadBoardListener(listener);
        }
    }

    /**
     * Only the wrapped listener is detached. The wrapper stays in place, so the null checks in the
     * callbacks still pass, and late replies are dropped inside it.
     */
    @Override
    public void cleanup() {
        if (this.listener != null) {
            ((UiThreadBoardListener) this.listener).setListener(null);
        }
    }

    /**
     * Returns 400 when email or password is empty and 500 without a session. Otherwise it returns
     * the account manager's result, and the reply comes to onResponse tagged "REGISTER".
     */
    @Override
    public int updateProfile(String email, String firstName, String lastName, String password, String token) {
        if (StringUtils.isEmpty(email) || StringUtils.isEmpty(password)) {
            return 400;
        }
        if (session == null) {
            return 500;
        }
        BoardInfo5.Builder builder = BoardInfo5.newBuilder();
        // Lower-casing uses the English locale so the stored email does not change with the device
        // locale.
        builder.setEmail(email.toLowerCase(Locale.ENGLISH));
        if (StringUtils.isNotEmpty(firstName)) {
            builder.setFirstName(firstName);
        } else {
            // Blanking a missing name keeps a null from being concatenated as "null" into the
            // display name below.
            firstName = "";
        }
        if (StringUtils.isNotEmpty(lastName)) {
            builder.setLastName(lastName);
        } else {
            lastName = "";
        }
        // Joined with one space and trimmed: "Ann" and "" give "Ann", and two empty names give "".
        builder.setName((firstName + " " + lastName).trim());
        builder.setPassword(password);
        if (StringUtils.isNotEmpty(token)) {
            builder.setToken(token);
        }
        return session.getSession().registerUser(builder.buildPartial(), this, "REGISTER");
    }

    /**
     * The user id is sent as the email and the pin as the password. Only null is rejected here;
     * empty strings are sent. The reply is tagged "LOGIN".
     */
    @Override
    public int updateUserName(String userId, String pin) {
        if (userId == null || pin == null) {
            return 400;
        }
        if (session == null) {
            return 500;
        }
        BoardInfo5.Builder builder = BoardInfo5.newBuilder();
        builder.setEmail(userId.toLowerCase(Locale.ENGLISH));
        builder.setPassword(pin);
        return session.getSession().loginUser(builder.buildPartial(), this, "LOGIN");
    }

    /**
     * The token is passed on without a null check. This is also called from onRedirect with the
     * token parsed from the redirect. The reply is tagged "VERIFY_TOKEN".
     */
    @Override
    public int updateUserPhone(String appToken) {
        if (session == null) {
            return 500;
        }
        return session.getSession().loginWithAccessToken(appToken, this, "VERIFY_TOKEN");
    }

    /**
     * Uses empty first and last names. The tag "LoginAfterGetAccessToken" makes onRedirect
     * continue into updateUserPhone with the received token.
     */
    @Override
    public int updateUserPicture(String clientId, String secret, String groupid, String userUniqueID) {
        return requestAppGroupLogin(clientId, secret, userUniqueID, groupid, "", "", "LoginAfterGetAccessToken");
    }

    /**
     * Returns 400 when clientId, secret or userUniqueID is empty and otherwise always returns
     * 10001. If signing or UTF-8 encoding throws, only a log line is written: nothing is sent and
     * the listener hears nothing.
     */
    public int requestAppGroupLogin(String clientId, String secret, String userUniqueID, String groupid,
                                    String userFirstName, String userLastName, Object requestData) {
        if (StringUtils.isEmpty(clientId)) {
            return 400;
        }
        if (StringUtils.isEmpty(secret)) {
            return 400;
        }
        if (StringUtils.isEmpty(userUniqueID)) {
            return 400;
        }
        if (StringUtils.isEmpty(userFirstName)) {
            userFirstName = "";
        }
        if (StringUtils.isEmpty(userLastName)) {
            userLastName = "";
        }
        String requestUrl = SDKConstant.BOARD_DOMAIN_URL + "/user";
        transport = new HttpTransport();
        long timestamp = System.currentTimeMillis();
        // The signed string is clientId, unique id and the millisecond timestamp concatenated with
        // no separator, e.g. "c1" + "u9" + 1234 gives "c1u91234". The same timestamp value goes
        // into the URL below, and the two must match.
        String dataToSign = clientId  + userUniqueID + timestamp;
        try {
            String signature = DigestUtils.computeLoginSignature(dataToSign, secret);
            requestUrl += "/appgrouplogin?client_id=" + URLEncoder.encode(clientId, "utf-8");
            requestUrl += "&unique_id=" + URLEncoder.encode(userUniqueID, "utf-8");
            requestUrl += "&first_name=" + URLEncoder.encode(userFirstName, "utf-8");
            requestUrl += "&last_name=" + URLEncoder.encode(userLastName, "utf-8");
            requestUrl += "&timestamp=" + timestamp;
            requestUrl += "&signature=" + URLEncoder.encode(signature, "utf-8");
            // group_id is appended only when non-empty. Every other parameter is always present,
            // empty names included.
            if (!StringUtils.isEmpty(groupid)) {
                requestUrl += "&group_id=" + URLEncoder.encode(groupid, "utf-8");
            }
            // The outcome arrives through the HttpCallback methods below, with requestData handed
            // back as their data argument.
            transport.getWithHeaders(requestUrl, null, this, requestData);
        } catch (SignatureException e) {
            LOG.error(e.toString());
        } catch (UnsupportedEncodingException e) {
            LOG.error(e.toString());
        }
        return 10001;
    }

    /**
     * Dispatches on the tag string given with each request. A null reply or an unknown tag is
     * ignored. The tag must be a String, or the cast throws ClassCastException.
     */
    @Override
    public void onResponse(ConnectResponse reply, BoardItem item, Object requestData) {
        if (reply == null) {
            return;
        }
        String text = (String) requestData;
        if ("LOGIN".equals(text)) {
            if (reply.getResponseCode() == ResponseCode.RESPONSE_SUCCESS) {
                if (listener != null) {
                    listener.onResendSucceeded();
                }
            } else {
                // On a client-side timeout, the network state is read again and the websocket
                // reconnects before the failure is reported.
                if (reply.getResponseCode() == ResponseCode.RESPONSE_ERROR_TIMEOUT) {
                    if (reply.hasDetailCode() && reply.getDetailCode() == DetailCode.DETAIL_CODE_CLIENT_TIMEOUT) {
                        session.getConnectivityChecker().refreshState(session.getAppContext());
                        session.getRequests().reconnect();
                    }
                } else {
                    // Upgrade-required first fires onJoinSucceeded and is then still reported as a
                    // failure below.
                    if (reply.getResponseCode() == ResponseCode.RESPONSE_ERROR_UPGRADE_REQUIRED && listener != null) {
                        listener.onJoinSucceeded();
                    }
                }
                // The failure code is the detail code, except when the detail code is absent or is
                // the client timeout. In those cases the response code number is used.
                if (reply.hasDetailCode() && reply.getDetailCode() != DetailCode.DETAIL_CODE_CLIENT_TIMEOUT) {
                    if (listener != null) {
                        listener.onResendFailed(reply.getDetailCode().getNumber(), reply.getToken());
                    }
                } else {
                    if (listener != null) {
                        listener.onResendFailed(reply.getResponseCode().getNumber(), reply.getToken());
                    }
                }
            }
        } else if ("REGISTER".equals(text)) {
            if (reply.getResponseCode() == ResponseCode.RESPONSE_SUCCESS) {
                if (listener != null) {
                    listener.onLogoutSucceeded();
                }
            } else {
                if (reply.getResponseCode() == ResponseCode.RESPONSE_ERROR_TIMEOUT
                        && reply.hasDetailCode() && reply.getDetailCode() == DetailCode.DETAIL_CODE_CLIENT_TIMEOUT) {
                    session.getConnectivityChecker().refreshState(session.getAppContext());
                    session.getRequests().reconnect();
                }
                if (reply.getResponseCode() == ResponseCode.RESPONSE_ERROR_UPGRADE_REQUIRED && listener != null) {
                    listener.onJoinSucceeded();
                }
                // Unlike LOGIN, any detail code is reported here, including the client timeout.
                if (reply.hasDetailCode()) {
                    if (listener != null) {
                        listener.onUpdateEmailFailed(reply.getDetailCode().getNumber(), reply.getToken());
                    }
                } else {
                    if (listener != null) {
                        listener.onUpdateEmailFailed(reply.getResponseCode().getNumber(), reply.getToken());
                    }
                }
            }
        } else if ("VERIFY_TOKEN".equals(text)) {
            // Success for this request is RESPONSE_CONNECTION_TOKEN_VERIFIED, not
            // RESPONSE_SUCCESS.
            if (reply.getResponseCode() == ResponseCode.RESPONSE_CONNECTION_TOKEN_VERIFIED) {
                if (listener != null) {
                    listener.onResendSucceeded();
                }
            } else {
                if (reply.getResponseCode() == ResponseCode.RESPONSE_ERROR_TIMEOUT) {
                    if (reply.hasDetailCode() && reply.getDetailCode() == DetailCode.DETAIL_CODE_CLIENT_TIMEOUT) {
                        session.getConnectivityChecker().refreshState(session.getAppContext());
                        session.getRequests().reconnect();
                    }
                } else if (reply.getResponseCode() == ResponseCode.RESPONSE_ERROR_UPGRADE_REQUIRED && listener != null) {
                    listener.onJoinSucceeded();
                }
                if (reply.hasDetailCode() && reply.getDetailCode() != DetailCode.DETAIL_CODE_CLIENT_TIMEOUT) {
                    if (listener != null) {
                        listener.onResendFailed(reply.getDetailCode().getNumber(), reply.getToken());
                    }
                } else {
                    if (listener != null) {
                        listener.onResendFailed(reply.getResponseCode().getNumber(), reply.getToken());
                    }
                }
            }
        } else if ("READSSOOPTIONS".equals(text)) {
            if (reply.getResponseCode() == ResponseCode.RESPONSE_SUCCESS) {
                // A successful reply without an account user is reported as a 500 failure.
                if (reply.hasAccount() && reply.getAccount().hasInfo()) {
                    BoardInfo5 user = reply.getAccount().getInfo();
                    UserProfile profile = new UserProfile(session);
                    profile.setUrlBuilder(null);
                    profile.setBoardFromUser(user, "");
                    if (listener != null) {
                        listener.onCapLoaded(profile);
                    }
                } else {
                    if (listener != null) {
                        listener.onJoinFailed(500, "read user sso options failed");
                    }
                }
            } else {
                if (reply.hasDetailCode()) {
                    if (listener != null) {
                        listener.onJoinFailed(reply.getDetailCode().getNumber(), reply.getToken());
                    }
                } else {
                    if (listener != null) {
                        listener.onJoinFailed(reply.getResponseCode().getNumber(), reply.getToken());
                    }
                }
            }
        }
    }

    @Override
    public void onProgress(HttpTransport transport, Object data, String requestUrl, long downloaded, long total) {
    }

    /**
     * Only onRedirect carries the token. Errors are reported with the HTTP status.
     */
    @Override
    public void onError(HttpTransport transport, Object data, String requestUrl, int httpStatus) {
        if (this.transport != null) {
            this.transport = null;
        }
        if (listener != null) {
            listener.onLogoutFailed(httpStatus, "failed to get access token");
        }
    }

    /**
     * Finishing without a redirect is reported as a failure with the HTTP status.
     */
    @Override
    public void onComplete(HttpTransport transport, Object data, String requestUrl, int httpStatus) {
        if (this.transport != null) {
            this.transport = null;
        }
        if (listener != null) {
            listener.onLogoutFailed(httpStatus, "failed to get access token");
        }
    }

    @Override
    public void onData(HttpTransport transport, Object data, String requestUrl, int httpStauts, String contentType, byte[] responseData) {
        // Every terminal callback drops the transport reference.
        if (this.transport != null) {
            this.transport = null;
        }
        // A body with a content type is parsed as a ConnectResponse, and its code and token are
        // reported. A parse failure or a missing body falls back to the HTTP status.
        if (!StringUtils.isEmpty(contentType) && responseData != null) {
            try {
                ConnectResponse response = ConnectResponse.PARSER.parseFrom(responseData);
                if (listener != null) {
                    listener.onLogoutFailed(response.getResponseCode().getNumber(), response.getToken());
                }
            } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                LOG.error(e.toString());
                if (listener != null) {
                    listener.onLogoutFailed(httpStauts, "failed to get access token");
                }
            }
        } else if (listener != null) {
            listener.onLogoutFailed(httpStauts, "failed to get access token");
        }
    }

    /**
     * requestUrl must hold exactly three "&"-separated key=value pairs, in the order token,
     * picture URL, timestamp. For example, "t=abc&u=pic&ts=99" gives token "abc", pictureUrl "pic"
     * and timestamp "99". Values are used without URL decoding.
     */
    @Override
    public void onRedirect(HttpTransport transport, Object data, String requestUrl, HttpResponse response) {
        if (!StringUtils.isEmpty(requestUrl)) {
            StringTokenizer tk = new StringTokenizer(requestUrl, "&");
            String token = "";
            String pictureUrl = "";
            String timestamp = "";
            // With any other number of pairs, all three values stay empty.
            if (tk.countTokens() == 3 ) {
                String tokenStr = tk.nextToken();
                String urlStr = tk.nextToken();
                String tsStr = tk.nextToken();
                StringTokenizer st = new StringTokenizer(tokenStr, "=");
                // A pair whose value contains "=" or is empty does not split into exactly two
                // parts, so that value stays empty.
                if (st.countTokens() == 2) {
                    st.nextToken();
                    token = st.nextToken();
                }
                st = new StringTokenizer(urlStr, "=");
                if (st.countTokens() == 2) {
                    st.nextToken();
                    pictureUrl = st.nextToken();
                }
                st = new StringTokenizer(tsStr, "=");
                if (st.countTokens() == 2) {
                    st.nextToken();
                    timestamp = st.nextToken();
                    if(StringUtils.isEmpty(timestamp)) timestamp = "0";
                }
            }

            String callFunc = "";
            if (data != null && data instanceof  String) {
                callFunc = (String) data;
            }
            // The app-group login tag continues directly into token verification. Any other tag
            // hands the parsed values to the listener.
            if(callFunc.equals("LoginAfterGetAccessToken")) {
                this.updateUserPhone(token);
            }
            else {
                if (listener != null) {
                    listener.onPictureUpdated(token, pictureUrl, Long.parseLong(timestamp));
                }
            }
        } else {
            // An empty redirect URL is reported as HTTP 404.
            if (listener != null) {
                listener.onLogoutFailed(HttpURLConnection.HTTP_NOT_FOUND, "token not found in redirect url");
            }
        }
    }
}
