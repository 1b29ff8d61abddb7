/*
 * Starts authentication requests and turns their asynchronous replies into AuthCallback events.
 * register, login and verifyToken build protocol requests and hand them to the client session with
 * a string tag; onResponse later switches on that tag to choose which callbacks to fire. App-group
 * login instead signs the client id, unique id and timestamp with HMAC-SHA256 and sends an HTTP
 * request. The HTTP callbacks report token failures, or parse tokens out of a redirect URL. The
 * wrapped listener is the one piece of state that the request methods and every reply path share.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.BinderClient;
import com.belrazo.binder.SDKConstant;
import com.belrazo.binder.http.HttpCallback;
import com.belrazo.binder.http.HttpRequest;
import com.belrazo.binder.transport.ResponseCallback;
import com.belrazo.binder.util.EncodingUtils;
import com.belrazo.binder.util.Logger2;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.protocol.Protocol;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SignatureException;
import java.util.Locale;
import java.util.StringTokenizer;

import org.apache.http.HttpResponse;

/**
 * 
 * This class is used to manage the current user session.
 * 
 */
public class AuthServiceImpl extends AuthService implements ResponseCallback, HttpCallback {

    private final static Logger2 log = Logger2.getLogger(AuthServiceImpl.class);

    /**
     * Replaced by each app-group login and set back to null by the HTTP failure callbacks.
     */
    private HttpRequest       http_request = null;
    /**
     * Supplies the session and the websocket; the request methods return 500 when it is null.
     */
    private BinderClient        sdk = null;
    /**
     * Stays null until setAuthListener receives a non-null listener, so every dispatch below
     * checks it first.
     */
    private AuthCallback listener = null;
    
    public AuthServiceImpl(BinderClient sdk) {
        super();
        this.sdk = sdk;
    }

    /**
     * The listener is wrapped in MainThreadEventCallback before it is stored. Passing null keeps
     * the previous wrapper rather than clearing it.
     */
    @Override
    public void setAuthListener(AuthCallback listener) {
        if (listener != null) {
            this.listener = new MainThreadEventCallback(listener);
        }
    }
    
    /**
     * Keeps the wrapper but sets its delegate to null, so later replies reach no caller. The cast
     * holds because setAuthListener is the only place that assigns this field.
     */
    @Override
    public void release() {
        if (listener != null) {
            ((MainThreadEventCallback)listener).setDelegate((AuthCallback)null);
        }
    }
    
    /**
     * This method is used to register a user for session.
     * @param email: user email
     * @param first_name: user first name
     * @param last_name: user last name
     * @param password: user password
     */
    @Override
    public int register(String email, String first_name, String last_name, String password) {
        // A null argument returns 400. This check runs before the client check, so a missing
        // argument gives 400 even when there is no client.
        if (email == null || first_name == null || last_name == null || password == null) {
            return 400;
        }

        if (sdk == null) {
            return 500;
        }

        Protocol.ClientInfo.CommentAuthorMessageBuilder userInfo = Protocol.ClientInfo.newBuilder();
        // Lower-casing with Locale.ENGLISH keeps the result independent of the device locale;
        // under a Turkish locale, "I" would otherwise become a dotless i.
        userInfo.setEmail(email.toLowerCase(Locale.ENGLISH));
        userInfo.setFirstName(first_name);
        userInfo.setLastName(last_name);
        // The display name joins the two parts with one space; "Ann" and "Lee" give "Ann Lee".
        userInfo.setName(first_name + " " + last_name);
        userInfo.setPassword(password);

        // The "REGISTER" tag is what onResponse matches to route the reply to onRegisterSuccess or
        // onRegisterFailed.
        return sdk.getSession().register(userInfo.build(), this, "REGISTER");
    }
    
    /**
     * This method is used to login a user for session.
     * @param email: user email
     * @param password: user password
     */
    @Override
    public int login(String email, String password) {
        if (email == null || password == null) {
            return 400;
        }

        if (sdk == null) {
            return 500;
        }

        Protocol.ClientInfo.CommentAuthorMessageBuilder userInfo = Protocol.ClientInfo.newBuilder();
        // Lower-cased the same way as in register, so a login with different capitals still sends
        // the same email.
        userInfo.setEmail(email.toLowerCase(Locale.ENGLISH));
        userInfo.setPassword(password);

        // The "LOGIN" tag routes the reply to onLoginSuccess2 or onLoginFailed2.
        return sdk.getSession().login(userInfo.build(), this, "LOGIN");
    }
    
    /**
     * This method is used to verify an access token for session.
     * @param token: user access token
     */
    @Override
    public int verifyToken(String token) {
        if (sdk == null) {
            return 500;
        }
        
        // The token is passed as given, with no null or empty check. The "VERIFY_TOKEN" reply
        // counts as success only on RESPONSE_CONNECTION_TOKEN_VERIFIED.
        return sdk.getSession().verifyToken(token, this, "VERIFY_TOKEN");
    }

    /**
     * This method is used to login an App group user for session.
     * @param client_id: app client id
     * @param client_secret: app client secret
     * @param firm_id: firm id
     * @param unique_id: app group unique id
     */
    @Override
    public int loginAppGroupUser(String client_id, String client_secret, String firm_id, String unique_id) {
        // requestAppGroupLogin takes unique_id before firm_id, so these two arguments are swapped
        // here on purpose. The names are sent empty. The "LoginAfterGetAccessToken" tag makes
        // onRedirect verify the access token instead of reporting the tokens.
        return requestAppGroupLogin(client_id, client_secret, unique_id, firm_id, "", "", "LoginAfterGetAccessToken");
    }

    /**
     * Checks the inputs, builds a signed query URL and sends it. Past validation it returns 10001
     * on every path, including the paths where an exception stops the send and no callback
     * follows.
     */
    public int requestAppGroupLogin(String client_id, String secret, String unique_id, String firm_id, String first_name, String last_name, Object requestTag) {
        
        // Validate parameters
        if (StringUtils.isEmpty(client_id)) {
            // client_id, secret and unique_id are required and give 400 when null or empty.
            // firm_id is optional.
            return 400;
        }
        
        if (StringUtils.isEmpty(secret)) {
            return 400;
        }
        
        if (StringUtils.isEmpty(unique_id)) {
            return 400;
        }
        
        // Missing names become "" so that URLEncoder.encode below gets a string and not null.
        if (StringUtils.isEmpty(first_name)) {
            first_name = "";
        }
        
        if (StringUtils.isEmpty(last_name)) {
            last_name = "";
        }
        
        String url = SDKConstant.BOARD_DOMAIN_URL + "/user";
        http_request = new HttpRequest();
        
        // The digest joins client id, unique id and millisecond timestamp with no separators.
        // Client "c1", unique id "u9" and timestamp 1000 give "c1u91000". The server must rebuild
        // this exact string to check the signature.
        long timestamp = System.currentTimeMillis();
        String digest = client_id + unique_id + timestamp;
        try {

            // The secret is used only as the HMAC key and never appears in the URL.
            String signature = EncodingUtils.hmacSha256(digest, secret);
            // Each value is URL-encoded as UTF-8. The timestamp is numeric, so it is appended
            // without encoding.
            String request_string = url + "/appgrouplogin" + "?client_id=" + URLEncoder.encode(client_id, "utf-8")
                    + "&" + "unique_id=" + URLEncoder.encode(unique_id, "utf-8")
                    + "&" + "first_name=" + URLEncoder.encode(first_name, "utf-8")
                    + "&" + "last_name=" + URLEncoder.encode(last_name, "utf-8")
                    + "&" + "timestamp=" + timestamp
                    + "&" + "signature=" + URLEncoder.encode(signature, "utf-8");
            
            // group_id is appended only when a firm id was given.
            if(!StringUtils.isEmpty(firm_id)) {
                request_string += "&group_id="  + URLEncoder.encode(firm_id, "utf-8");
            }
            
            // The body is null. This object receives the HTTP callbacks, and requestTag comes back
            // as their tag argument.
            http_request.send(request_string, null, this, requestTag);

        } catch (SignatureException e) {
            // Exceptions are only logged; the listener is not told, and the method still returns
            // 10001.
            log.info(e.toString());
            
            // fall through
        } catch (UnsupportedEncodingException e) {
            log.info(e.toString());
            
            // fall through
        }
        
        return 10001;
    }
    
    /***************************************
     * implements ResponseCallback
     * @see com.belrazo.binder.transport.ResponseCallback
     *  -onResponse
     ***************************************/
    @Override
    public void onResponse(Protocol.DownloadCallback response, Protocol.PageCallback request,
            Object tag) {
        // A null response is dropped without any callback.
        if (response == null) {
            return;
        }
        // Every tag this class gives the session is a String, so the cast holds for these
        // requests.
        String action = (String)tag;
        if ("LOGIN".equals(action)) {
            if (response.getCode() == Protocol.ResultCode.RESPONSE_SUCCESS) {
                if (listener != null) {
                    listener.onLoginSuccess2();
                }
            } else {
                if (response.getCode() == Protocol.ResultCode.RESPONSE_ERROR_TIMEOUT) {
                    // On a timeout a logout request is sent over the websocket. Control then still
                    // reaches the failure report below.
                    sdk.getWebsocket().sendRequest(Protocol.MessageType.USER_REQUEST_LOGOUT, null, null, null, null, null, null);
                } else if (response.getCode() == Protocol.ResultCode.RESPONSE_ERROR_UPGRADE_REQUIRED) {
                    if (listener != null) {
                        // An upgrade-required reply fires onUpgradeRequired and then still reports
                        // a login failure.
                        listener.onUpgradeRequired();
                    }
                } 
                // The detail code is reported when the reply has one; otherwise the numeric value
                // of the result code is reported.
                if (response.hasDetailCode()) {
                    if (listener != null) {
                        listener.onLoginFailed2(response.getDetailCode().getValue(), response.getMessage());
                    }
                } else {
                    if (listener != null) {
                        listener.onLoginFailed2(response.getCode().getValue(), response.getMessage());
                    }
                }
            }
        } else if ("REGISTER".equals(action)) {
            if (response.getCode() == Protocol.ResultCode.RESPONSE_SUCCESS) {
                if (listener != null) {
                    listener.onRegisterSuccess();
                }
            } else {
                if (response.getCode() == Protocol.ResultCode.RESPONSE_ERROR_TIMEOUT) {
                    sdk.getWebsocket().sendRequest(Protocol.MessageType.USER_REQUEST_LOGOUT, null, null, null, null, null, null);
                } else if (response.getCode() == Protocol.ResultCode.RESPONSE_ERROR_UPGRADE_REQUIRED) {
                    if (listener != null) {
                        listener.onUpgradeRequired();
                    }
                }
                if (response.hasDetailCode()) {
                    if (listener != null) {
                        listener.onRegisterFailed(response.getDetailCode().getValue(), response.getMessage());
                    }
                } else {
                    if (listener != null) {
                        listener.onRegisterFailed(response.getCode().getValue(), response.getMessage());
                    }
                }
            }
        } else if ("VERIFY_TOKEN".equals(action)) {
            // Token verification succeeds on RESPONSE_CONNECTION_TOKEN_VERIFIED, not on
            // RESPONSE_SUCCESS, and is reported as a login success.
            if (response.getCode() == Protocol.ResultCode.RESPONSE_CONNECTION_TOKEN_VERIFIED) {
                if (listener != null) {
                    listener.onLoginSuccess2();
                }
            } else {
                if (response.getCode() == Protocol.ResultCode.RESPONSE_ERROR_TIMEOUT) {
                    sdk.getWebsocket().sendRequest(Protocol.MessageType.USER_REQUEST_LOGOUT, null, null, null, null, null, null);
                } else if (response.getCode() == Protocol.ResultCode.RESPONSE_ERROR_UPGRADE_REQUIRED) {
                    if (listener != null) {
                        listener.onUpgradeRequired();
                    }
                }
                if (response.hasDetailCode()) {
                    if (listener != null) {
                        listener.onLoginFailed2(response.getDetailCode().getValue(), response.getMessage());
                    }
                } else {
                    if (listener != null) {
                        listener.onLoginFailed2(response.getCode().getValue(), response.getMessage());
                    }
                }
            }
        } else if ("READSSOOPTIONS".equals(action)) {
            if (response.getCode() == Protocol.ResultCode.RESPONSE_SUCCESS) {
                // A success reply with no data or no user is still reported as a failure, with
                // code 500.
                if (response.hasData() && response.getData().hasUser()) {
                    Protocol.ClientInfo user = response.getData().getUser();
                    BoardMember sso_options = new BoardMember(sdk);
                    // The wrapping BoardMember gets no object listener, so it serves only as a
                    // value passed to the callback.
                    sso_options.setObjectListener((ObjectListener)null);
                    sso_options.setUser(user, "");
     
                    if (listener != null) {
                        listener.onSsoOptionsLoaded(sso_options);
                    }
     
                } else {
                    if (listener != null) {
                        listener.onSsoOptionsFailed(500, "read user sso options failed");
                    }
                }
            } else {
                // SSO failures skip the timeout and upgrade handling that the other actions use.
                if (response.hasDetailCode()) {
                    if (listener != null) {
                        listener.onSsoOptionsFailed(response.getDetailCode().getValue(), response.getMessage());
                    }
                } else {
                    if (listener != null) {
                        listener.onSsoOptionsFailed(response.getCode().getValue(), response.getMessage());
                    }
                }
            }
        }
    }// end onResponse

    /**************************************
     *  Implements HttpCallback
     *   @see com.belrazo.binder.http.HttpCallback
     * ************************************/
    @Override
    public void onProgress(HttpRequest request, Object tag, String url,
            long current, long total) {

    }

    /**
     * Any HTTP failure ends the app-group request. It is reported as a token failure carrying the
     * HTTP status code.
     */
    @Override
    public void onRequestFailed(HttpRequest request, Object tag, String url,
            int statusCode) {
        if (this.http_request != null) {
            this.http_request = null;
        }
        
        if (listener != null) {
            listener.onTokenFailed(statusCode, "failed to get access token");
        }
    }

    @Override
    public void onConnectionFailed(HttpRequest request, Object tag, String url,
            int statusCode) {
        if (this.http_request != null) {
            this.http_request = null;
        }
    
        if (listener != null) {
            listener.onTokenFailed(statusCode, "failed to get access token");
        }
        
    }

    @Override
    public void onErrorResponse(HttpRequest request, Object tag, String url,
            int statusCode, String statusLine, byte[] body) {
        if (this.http_request != null) {
            this.http_request = null;
        }
    
        // When the server sent a status line and a body, the body is parsed as a protocol reply
        // and its own code and message are reported.
        if (!StringUtils.isEmpty(statusLine) && body != null) {
            try {
                Protocol.DownloadCallback listResponse = Protocol.DownloadCallback.PARSER
                        .b(body);
                if (listener != null) {
                    listener.onTokenFailed(listResponse.getCode().getValue(), listResponse.getMessage());
                }
            } catch (com.c.a.i e) {
                log.info(e.toString());
            
                if (listener != null) {
                    listener.onTokenFailed(statusCode, "failed to get access token");
                }
            }
        }
        else {
            if (listener != null) {
                listener.onTokenFailed(statusCode, "failed to get access token");
            }
        }
        
    }

    /**
     * Expects the redirect URL to hold exactly three &-separated key=value pairs, in the order
     * access token, refresh token, expiry. Only position matters; the keys are never checked. For
     * "k1=A&k2=B&k3=60" the result is access "A", refresh "B" and expiry "60".
     */
    @Override
    public void onRedirect(HttpRequest request, Object tag, String url,
            HttpResponse response) {
        if (!StringUtils.isEmpty(url)) {
            StringTokenizer tokens = new StringTokenizer(url, "&");
            String access_token = "";
            String refresh_token = "";
            String expires_time = "";
            
            // check token number
            if (tokens.countTokens() == 3) {
                String token1 = tokens.nextToken();
                String token2 = tokens.nextToken();
                String token3 = tokens.nextToken();
                
                // check access token
                StringTokenizer items1 = new StringTokenizer(token1, "=");
                // A pair that does not split into exactly two parts leaves its value empty.
                // StringTokenizer skips empty tokens, so "k=" yields a single token.
                if (items1.countTokens() == 2) {
                    items1.nextToken();
                    access_token = items1.nextToken();
                }
                
                // check refresh token
                StringTokenizer items2 = new StringTokenizer(token2, "=");
                if (items2.countTokens() == 2) {
                    items2.nextToken();
                    refresh_token = items2.nextToken();
                }
                
                // check expires time
                StringTokenizer items3 = new StringTokenizer(token3, "=");
                if (items3.countTokens() == 2) {
                    items3.nextToken();
                    expires_time = items3.nextToken();
                    if (StringUtils.isEmpty(expires_time)) {
                        expires_time = "0";
                    }
                }
            }
            
            String action = "";
            // A missing or non-String tag leaves the action empty, which selects the
            // token-reporting path.
            if (tag != null && tag instanceof String) {
                action = (String)tag;
            }
            
            if (action.equals("LoginAfterGetAccessToken")) {
                // The app-group flow verifies the access token even if parsing left it empty. The
                // outcome then arrives in onResponse under "VERIFY_TOKEN".
                verifyToken(access_token);
            } else {
                if (listener != null) {
                    // A missing expiry is reported as 404. An expiry that is not numeric makes
                    // Long.parseLong throw.
                    if (StringUtils.isEmpty(expires_time)) {
                        listener.onTokenFailed(404, "token not found in redirect url");
                    } else {
                        listener.onTokenReceived(access_token, refresh_token, Long.parseLong(expires_time));
                    }
                }
            }
            
        } else {
            // An empty redirect URL is reported as 404.
            if (listener != null) {
                listener.onTokenFailed(404, "token not found in redirect url");
            }
        }
    }

}
