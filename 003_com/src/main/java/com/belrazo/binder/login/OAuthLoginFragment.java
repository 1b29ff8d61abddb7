/*
 * Shows an OAuth login page in a WebView, watches each navigation for a redirect carrying
 * "?code=", and trades that code for a token in a background task. onCreate reads the login URL
 * and client credentials from the arguments and derives the domain used to judge load errors, and
 * onViewCreated sets up the WebView and loads the page. The WebView client sends a code URL to
 * handleRedirectUrl2, which calls exchangeAuthCode. TokenExchangeTask then either finishes the
 * activity and posts the AuthResult on BusHolder's bus, or shows a retry dialog. An HTTP auth
 * challenge is held in the client until a bus message supplies the credentials.
 */
package com.belrazo.binder.login;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.EventBus;
import com.belrazo.binder.R;
import com.belrazo.binder.browser2.ActionBarConfig;
import com.belrazo.binder.browser2.ActionBarProvider;
import com.belrazo.binder.browser2.QueuedFragment;
import com.belrazo.binder.event.Message;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.util.HttpUtils;
import com.belrazo.binder.util.Logger;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.binder.util.ProxyManager;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.widget.ProgressHud;
import com.belrazo.binder.service.HttpProxyBroadcasts;

import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Map;

/**
 * OAuth Login Fragment
 */
public class OAuthLoginFragment extends QueuedFragment implements View.OnClickListener, ActionBarProvider {
    static final String TAG = OAuthLoginFragment.class.getSimpleName();

    private WebView webView;
    /**
     * Read from the arguments in onCreate; when it is empty, loadLoginPage does nothing, so no
     * page ever loads.
     */
    private String loginUrl;
    /**
     * The same redirect can reach both shouldOverrideUrlLoading and onPageStarted. This flag keeps
     * it to one token exchange. A failed token exchange resets it, so a retried login can exchange
     * its new code.
     */
    private boolean codeHandled = false;
	/**
	 * Kept as a field so processEvent can pass proxy credentials to the client that holds the
	 * pending HttpAuthHandler.
	 */
	private OAuthWebClient webClient;

	private String clientId;
	private String clientSecret;
	/**
	 * True from the start of a token exchange until onPostExecute runs; while it is set,
	 * onPageFinished leaves the progress HUD showing.
	 */
	private boolean tokenRequestPending;
	/**
	 * Host of loginUrl minus its first label, e.g. accounts.example.com gives example.com. It
	 * stays the whole loginUrl when the URL does not parse or the host has no dot.
	 */
	private String domainName;

	/**
	 * Values read from the token response, plus this fragment's client credentials. Every field
	 * stays null when no response map came back.
	 */
	public static class AuthResult{
		public String accessToken;
		public String clientId;
		public String clientSecret;
		public String scope;
		public String expiresIn;
		public String refreshToken;
		public String tokenType;
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must be non-null here. loginUrl defaults to null when its key is absent,
        // and the other two keys are read as they are spelled.
        loginUrl = getArguments().getString("auth_extra_login_url", null);
		clientId = getArguments().getString("auth_extra_client_id");
		clientSecret = getArguments().getString("auth_extra_client_secert");

		tokenRequestPending = false;
        // Cookies are cleared here, again in onViewCreated and again in onDestroy, so the login
        // page starts without cookies from an earlier session.
        HttpUtils.clearCookies(getActivity());
        
        // parse domain name from login URL to detect error
        domainName = loginUrl;
        try {
			URL url = new URL(loginUrl);
			String host = url.getHost();
			int index = host.indexOf(".");
			if(index != -1) {
				domainName = host.substring(index + 1);
			}
		} catch (MalformedURLException e) {
            e.printStackTrace();
		}

	    // Registering lets processEvent receive bus messages; onDestroy unregisters.
	    EventBus.getInstance().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_auth_login, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View paramView, Bundle paramBundle) {
        super.onViewCreated(paramView, paramBundle);
        webView = (WebView) paramView.findViewById(R.id.wvBrowser);
        HttpUtils.clearCookies(getActivity());
        // setupWebView uses webView, so it must run after the findViewById above.
        setupWebView();
    }

    @Override
    public void onDestroy() {
    	Logger.debug(TAG, "onDestroy");
        super.onDestroy();
        if (webView != null) {
            // Removing the client stops later callbacks into a destroyed fragment, such as a late
            // redirect starting a token exchange.
            webView.stopLoading();
            webView.setWebViewClient(null);
        }
        EventBus.getInstance().unregister(this);
        HttpUtils.clearCookies(getActivity());
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi", "ResourceAsColor"})
    private void setupWebView() {

		webView.setVerticalScrollBarEnabled(true);
		webView.setHorizontalScrollBarEnabled(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webClient = new OAuthWebClient();
		webView.setWebViewClient(webClient);

		loadLoginPage();
		Logger.debug(TAG, "mWebView userAgent=" + webView.getSettings().getUserAgentString());
		webView.getSettings().setUserAgentString("android");
		webView.getSettings().setDomStorageEnabled(true);

    }

	private void loadLoginPage() {
		// Used both for the first load and for every retry, from the dialog or from the refresh
		// button.
		if (!TextUtils.isEmpty(loginUrl) && webView != null) {
			webView.loadUrl(loginUrl);
			webView.goForward();
		}
	}

	@com.squareup.otto.Subscribe
	public void processEvent(Message msg) {
		// proxy credentials entered
		if (msg.getWhat() == 182) {
			if (null != webClient) {
				// arg1 and arg2 are cast to String and used as the user name and the password.
				webClient.onProxyPasswordDone((String) msg.arg1, (String) msg.arg2);
			}
		}
	}

	private class OAuthWebClient extends WebViewClient {

		/**
		 * Set by onReceivedHttpAuthRequest and kept until credentials arrive. It is null before
		 * the first challenge, which makes onProxyPasswordDone a no-op.
		 */
		private HttpAuthHandler httpAuthHandler;

		public void onProxyPasswordDone(String username, String password) {
			if (httpAuthHandler == null) {
				return;
			}
			// The page is reloaded after proceeding, and the HUD is shown again because
			// onReceivedHttpAuthRequest dismissed it.
			httpAuthHandler.proceed(username, password);
			webView.reload();
			ProgressHud.showNoMessage(getActivity(), false);
		}


		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String paramString) {
			Logger.debug(TAG, String.format("shouldOverrideUrlLoading(), url: %s", paramString));

			// A URL that contains "?code=" is taken over and not loaded. The code must be the
			// first query parameter, so "...?state=x&code=y" is not matched and loads normally.
			if (!TextUtils.isEmpty(paramString) && paramString.indexOf("?code=") != -1) {
				handleRedirectUrl2(view, paramString);
				return true;
			} else {
				return super.shouldOverrideUrlLoading(view, paramString);
			}
		}
		
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        	ProgressHud.dismiss2();
            Logger.debug(TAG, String.format("onReceivedError(), errorCode = %d, message = %s, failingUrl = %s", errorCode, description, failingUrl));
			Logger.debug(TAG, "onReceivedError(), domain name: " + domainName);
        	// A timeout or connection failure loads the same failing URL again, except for URLs
        	// that contain the substring below. Each such error starts another load.
        	if((errorCode == WebViewClient.ERROR_TIMEOUT || errorCode == WebViewClient.ERROR_CONNECT) 
        			&& !TextUtils.isEmpty(failingUrl)
        			&& failingUrl.indexOf("facebook") == -1) { // ignore facebook error
        		Logger.debug(TAG, "onReceivedError try to reload");
                view.loadUrl(failingUrl);
        	} else {
                super.onReceivedError(view, errorCode, description, failingUrl);

				String urlDomain = extractDomain(failingUrl);
				if (!TextUtils.isEmpty(failingUrl) && !TextUtils.isEmpty(domainName) && failingUrl.indexOf(domainName) != -1) {
					Logger.debug(TAG, "onReceivedError(), failingUrl=" + failingUrl);
				}

				if (!TextUtils.isEmpty(urlDomain) && !TextUtils.isEmpty(domainName) && urlDomain.indexOf(domainName) != -1) {
					Logger.debug(TAG, "onReceivedError(), urlDomain = " + urlDomain);
					showAuthFailedDialog();
				}
        	}
        }
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Logger.debug(TAG, "onPageStarted(), url: " + url);

            // Returning early keeps the HUD from showing for the redirect page itself.
            if (!TextUtils.isEmpty(url) && url.indexOf("?code=") != -1){
                handleRedirectUrl2(view, url);
                return;
            }
            super.onPageStarted(view, url, favicon);
            ProgressHud.showNoMessage(getActivity(), false);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Logger.debug(TAG, "onPageFinished(), url: " + url);
            super.onPageFinished(view, url);
			// The HUD stays up during a token exchange; onPostExecute dismisses it on failure.
			if(!tokenRequestPending) {
				ProgressHud.dismiss2();
			}
        }
        
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Logger.debug(TAG, "onReceivedSslError(), " + error);
            // Every SSL error cancels the load, whatever its kind.
            handler.cancel();
        }

		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {

			Logger.debug(TAG, "onReceivedHttpAuthRequest() host = " + host + ", realm = " + realm);
			// The handler is stored and a proxy error broadcast is sent. Credentials come back as
			// message 182 through processEvent, then onProxyPasswordDone.
			this.httpAuthHandler = handler;
			ProgressHud.dismiss2();
			HttpProxyBroadcasts.sendProxyError(getActivity());
		}

	}

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if(R.id.btn_right_text == id) { // cancel
            closeActivity();
            
        } else if(R.id.btn_left_text == id) { // refresh
        	loadLoginPage();
        }
    }
    
    private void closeActivity() {
		AppUtils.finishActivity(getActivity());
    }

	/**
     * After 3-legged authenticate, grab authentication code from the redirect
     * uri parameters
     */
    private boolean handleRedirectUrl2(WebView webview, String url) {
        Logger.debug(TAG, "handleRedirectUrl(), url = " + url);

		if (TextUtils.isEmpty(url)){
			return false;
		}


		int index;
		index = url.indexOf("?code=");
		if (index != -1) {
			// Prevent multiple handling
			if (codeHandled) {
				return true;
			}
			// Everything after "?code=" is decoded as the code, so "...?code=ab%2Bc" gives "ab+c".
			// Any later parameters would be part of the code too.
			String code = URLDecoder.decode(url.substring(index + "?code=".length()));
			codeHandled = true;

			return exchangeAuthCode(code);
		}

		index = url.indexOf("access_token");
		if (index != -1) {
			// Takes the text after "access_token", including any "=", and only logs its length.
			String accessToken = url.substring(index + "access_token".length());
			Logger.debug(TAG, "accessToken received, length=" + accessToken.length());

			return true;
		}


		showAuthFailedDialog();
        return false;
    }

	private boolean exchangeAuthCode(String code){

		String authURL = "https://api.%1$s/oauth/token?client_id=%2$s&client_secret=%3$s&grant_type=authorization_code&code=%4$s";
		String url = String.format(authURL, getApiHost(), clientId, clientSecret, code);
		new TokenExchangeTask().execute(url);
		// Setting the flag after execute is enough: the WebView callbacks that call this run on
		// the main thread, and onPostExecute can only run there after this method returns.
		tokenRequestPending = true;
		return true;
	}
    
    private void showAuthFailedDialog() {
        Logger.debug(TAG, "onAuthFailed()");
		// Uses the application context rather than the activity. Confirming reloads the login
		// page, and cancelling does nothing.
		MXAlertDialog.showConfirm(ApplicationDelegate.getContext(), null, "Fail to do oAuth,try again?", R.string.OK, new MXAlertDialog.ConfirmCallback() {
			@Override
			public void onConfirm() {
				loadLoginPage();
			}

			@Override
			public void onCancel() {

			}
		});
	}


    private void postAuthResult(AuthResult authResult) {
        Logger.debug(TAG, "onAuthDone ");
		// The event is typed 4101 and carries the AuthResult as its payload.
		BusHolder.TypedEvent evt = new BusHolder.TypedEvent(4101);
		evt.payload = authResult;
		BusHolder.getBus().post(evt);
    }

	public String getApiHost() {
		return LoginManager.getInstance().getDomain();
	}

	private String extractDomain(String url){
		if (url == null) {
			return null;
		}

		url = url.replace("https://", "");
		url = url.replace("www.", "");
		int end = url.indexOf('/');
		if (end != -1) {
			url = url.substring(0,end);
		}
		return url;
	}

	@Override
	public ActionBarConfig getActionBarConfig(boolean supportFeature) {
		// Only the title and the right button are set here. onClick treats the right button as
		// cancel, which closes the activity, and the left as refresh.
		ActionBarConfig config = new ActionBarConfig() {
			@Override
			public void configure(ActionBarView actionBar) {
				actionBar.setTitle(getString(R.string.Belrazo_OAuth));
				actionBar.showRightButtonAsNormal(android.R.string.cancel);
			}
		};
		return config;
	}



	private class TokenExchangeTask extends AsyncTask<Object, Integer, Object>{

		@Override
		protected Object doInBackground(Object... params) {
			String url = (String)params[0];

			// A proxy config is built only when ProxyManager reports an address that has a host
			// name; otherwise doGet gets null.
			HttpUtils.ProxyConfig proxyConfig = null;
			if (ProxyManager.getInstance() != null) {
				InetSocketAddress proxyAddress = ProxyManager.getInstance().getProxyAddress();
				if (proxyAddress != null && proxyAddress.getHostName() != null){
					proxyConfig = new HttpUtils.ProxyConfig();
					proxyConfig.host = proxyAddress.getHostName();
					proxyConfig.port = proxyAddress.getPort();
					proxyConfig.username = ProxyManager.getInstance().getUserName();
					proxyConfig.password = ProxyManager.getInstance().getPassword();
				}
			}
			Map<String, Object> resultValues = HttpUtils.parseResponse(HttpUtils.doGet(url, proxyConfig));
			if (null != resultValues) {

				Logger.debug(TAG, "onGetAuthCode result size=" + resultValues.size());
				String user_id = (String) resultValues.get("userid");
				String scope = (String) resultValues.get("scope");
				Logger.debug(TAG, "onGetAuthCode user_id=" + user_id + " scope="+scope);

			}

			// If parseResponse returns null, an empty AuthResult is still returned; its null
			// accessToken makes onPostExecute take the failure path.
			AuthResult authResult = new AuthResult();
			if (resultValues != null){
				authResult.accessToken = (String) resultValues.get("access_token");
				authResult.clientId = clientId;
				authResult.clientSecret = clientSecret;
				authResult.scope = (String) resultValues.get("scope");
				// String.valueOf turns a missing expires_in into the text "null" rather than null,
				// and turns a number into its digits.
				String strExpiredIn = String.valueOf(resultValues.get("expires_in"));
				authResult.expiresIn = strExpiredIn;
				authResult.refreshToken = (String) resultValues.get("refresh_token");
				authResult.tokenType = (String) resultValues.get("token_type");
			}

			return authResult;
		}

		@Override
		protected void onPostExecute(Object result) {
			// Runs on the main thread; clearing the flag lets onPageFinished dismiss the HUD
			// again.
			tokenRequestPending = false;
			AuthResult authResult = (AuthResult)result;
			// The activity is finished on success. On failure it stays open for the retry dialog,
			// and a null accessToken counts as failure.
			if (authResult.accessToken != null){
				// The activity is asked to finish before the result is posted on the bus.
				closeActivity();
				postAuthResult(authResult);
			} else {
				codeHandled = false;
				ProgressHud.dismiss2();
				showAuthFailedDialog();
			}
		}
	}

}
