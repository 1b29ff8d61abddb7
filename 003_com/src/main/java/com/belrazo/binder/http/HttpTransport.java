/*
 * Runs HTTP requests on a shared cached thread pool against one shared HttpClient and reports
 * results through HttpCallback. Public methods queue a Runnable (a LocalFilePostTask, a
 * ProtobufPostTask or an inline task) and return 0 once it is queued or -1 if queuing threw; the
 * request's real outcome only reaches the callback. Worker tasks call executePost, executeGet or
 * executeGetToStream, which run the request synchronously on the pool thread. Client and pool are
 * static, so proxy settings and shutdown affect every instance, and getHttpClient must have run,
 * as the constructor ensures, before any execute method uses the client.
 */
package com.belrazo.binder.http;

import com.belrazo.binder.websocket.ProxyConfig;
import com.belrazo.binder.storage.LocalStorage;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.binder.util.TagLogger;
import com.belrazo.board.BoardProto.BoardItem;
import com.belrazo.board.BoardProto.ResponseCode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HttpTransport {
	/**
	 * Package-visible so the task and entity classes in this package log under this class's tag.
	 */
	final static TagLogger LOG = TagLogger.forClass(HttpTransport.class);

	/**
	 * Shared by all instances; shutdownExecutor sets it to null and getHttpClient recreates it.
	 */
	private static ExecutorService executor = Executors.newCachedThreadPool();
	private static DefaultHttpClient httpClient =null;
	
	/**
	 * Building a transport guarantees the static client exists, since the execute methods use
	 * httpClient without a null check; it also recreates the pool after a shutdown.
	 */
	public HttpTransport() {
		//init httpclient if it is not created
		getHttpClient();
	}
	/**
	 * After this, queuing methods return -1 (execute on a null pool throws and is caught) until
	 * getHttpClient runs again, for example through a new HttpTransport.
	 */
	public synchronized static void shutdownExecutor() {
		if (executor != null) {
			executor.shutdown();
			executor = null;
		}
	}
	
	/**
	 * With no client yet, a freshly built one has no proxy anyway; otherwise the default proxy
	 * route and all stored credentials, not just proxy ones, are removed.
	 */
	public synchronized static void disableProxy() {
		LOG.debug("PROXY: disable httpconnection proxy");
	    if(httpClient == null) {
		   	httpClient = getHttpClient();
	    } else {
			httpClient.getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
			httpClient.getCredentialsProvider().clear();
	    }
	}
	
    /**
     * Synchronized so concurrent first calls build only one client and one pool.
     */
    public synchronized static DefaultHttpClient getHttpClient() {
    	if(executor == null) { //re-create executor if executor is shutdown
    		executor = Executors.newCachedThreadPool();
    	}
    	if(httpClient == null) { //create http client if it does not exist yet
	        try {
		        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

		        HttpParams params = new BasicHttpParams();
		        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
				HttpProtocolParams.setUserAgent(params, System.getProperty("http.agent"));
				// Both timeouts are 60000 ms: 60 s to connect and 60 s of read inactivity on the
				// socket.
				int timeoutConnection = 60000;
				HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
				int timeoutSocket = 60000;
				HttpConnectionParams.setSoTimeout(params, timeoutSocket);

		        SchemeRegistry registry = new SchemeRegistry();
		        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		        registry.register(new Scheme("https", sf, 443));

		        // A thread-safe pooled connection manager lets the pool's worker threads use this
		        // single client at the same time.
		        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
	            httpClient = new DefaultHttpClient(ccm, params);
	        } catch (Exception e) {
	        	LOG.error(e.toString(), e);

	            httpClient = new DefaultHttpClient();
	        }
    	}
        
        return httpClient;
    }

    //execute post should not called by the ui thread
	int executePost(HttpPost post, HttpCallback callback, Object tag)
	{
		// Returns 0 once the body has been read and handed to onData, -1 after an error was
		// reported. On 302 the callback gets onRedirect and then still onData for the same
		// response.
		HttpResponse response = null;

		try {
			response = httpClient.execute(post);
			int statusCode = response.getStatusLine().getStatusCode();
			
			if(statusCode == HttpStatus.SC_MOVED_TEMPORARILY
				&& callback != null)
				callback.onRedirect(this, tag, null, response);
			
			HttpEntity entity = response.getEntity();
			if(entity == null) {
				LOG.error("response entity is null");
				if(callback != null) {
					callback.onError(this, tag, null, statusCode);
				}
				return -1;
			}

			String contentType = null;
			Header h = response.getFirstHeader("Content-Type");
			if(h != null) {
				// Keeps only the media type: "text/html; charset=UTF-8" becomes "text/html".
				contentType = h.getValue().split(";")[0].trim();
			}
			byte[] data = null;
			// Reading the whole entity into memory also consumes it, so the connection can go back
			// to the pool.
			data = EntityUtils.toByteArray(entity);
			
			LOG.debug("http post completed");

			if(callback != null) {
				callback.onData(this, tag, null, statusCode, contentType, data);
			}

		} catch (IOException e) {
			// Network failures are reported with the disconnected response code, so the value
			// passed to onError here is not an HTTP status.
			LOG.error(e.getMessage(), e);
			
			if(callback != null) {
				callback.onError(this, tag, null,
						ResponseCode.RESPONSE_ERROR_DISCONNECTED.getNumber());
			}
			return -1;
		}

		return 0;
	}

	//execute get should not called by the ui thread
	private int executeGet(HttpGet get, HttpCallback callback, Object tag)
	{
		// Returns 0 only for a 2xx response with a body, delivered via onData. A 2xx without an
		// entity goes to onError, a 302 to onRedirect with its Location (empty string when
		// absent), and any other status to onData with that status and possibly null data; all of
		// these return -1.
		HttpResponse response = null;

		try {
			response = httpClient.execute(get);
			int statusCode = response.getStatusLine().getStatusCode();
			byte[] data = null;
			HttpEntity entity = response.getEntity();
			if(entity != null) {
				data = EntityUtils.toByteArray(entity);
			}
			
			String contentType = null;
			Header h = response.getFirstHeader("Content-Type");
			if(h != null)
				contentType = h.getValue().split(";")[0].trim();

			if(statusCode >= HttpStatus.SC_OK && statusCode <= 299) {
				if(data == null) { 
					LOG.error("response entity is null");
					if(callback != null) {
						callback.onError(this, tag, null, statusCode);
					}
					return -1;
				}
				
				if(callback != null)
					callback.onData(this, tag, null, statusCode, contentType, data);
			} else if(statusCode == HttpStatus.SC_MOVED_TEMPORARILY) {
				String location = "";
				h = response.getFirstHeader("Location");
				if(h != null)
					location = h.getValue();
				
				if(callback != null)
					callback.onRedirect(this, tag, location, response);
				return -1;
			} else {
				if(callback != null)
					callback.onData(this, tag, null, statusCode, contentType, data);
				return -1;
			}

		} catch (IOException e) {
			LOG.error(e.getMessage(), e);
			
			if(callback != null) {
				callback.onError(this, tag, null,
						ResponseCode.RESPONSE_ERROR_DISCONNECTED.getNumber());
			}
			return -1;
		}

		return 0;
	}

	/**
	 * Streams a 2xx body into os, firing onProgress after each chunk and onComplete at the end,
	 * and returns 0; returns -1 after any onError. os is flushed but not closed, which is left to
	 * the caller.
	 */
	private int executeGetToStream(HttpGet get, OutputStream os, HttpCallback callback, Object tag)
	{
		HttpResponse response = null;

		try {
			response = httpClient.execute(get);
			int statusCode = response.getStatusLine().getStatusCode();
			if(statusCode < HttpStatus.SC_OK || statusCode > 299) {
				LOG.error("response returns code " + statusCode);
				if(response.getEntity() != null) {
					// Consuming the unused body lets the pooled connection be reused.
					response.getEntity().consumeContent();
				}
				if(callback != null) {
					callback.onError(this, tag, null, statusCode);
				}
				return -1;
			}

			HttpEntity entity = response.getEntity();
			if(entity == null) {
				LOG.error("response entity is null");
				if(callback != null) {
					callback.onError(this, tag, null, statusCode);
				}
				return -1;
			}

			// Negative when the server sends no length, so onProgress totals can be negative.
			long contentLength = entity.getContentLength();

			
			long progress = 0;
			byte[] tmp = new byte[256*1024];
			InputStream is = entity.getContent();
			int numOfBytes= 0;
			// Reads at most 256 KiB per call; a 600 KiB body could report progress 262144, 524288,
			// then 614400. The loop stops on -1 at end of stream and also on a 0-byte read.
			do {
				numOfBytes = is.read(tmp);
				if (numOfBytes > 0) {
					os.write(tmp, 0, numOfBytes);
					progress += numOfBytes;
					LOG.debug("http get on progress, " + progress + " of " + contentLength);
					if(callback != null) {
						callback.onProgress(this, tag, null, progress, contentLength);
					}
				}
			} while (numOfBytes > 0);
			os.flush();
			
			LOG.debug("http get completed");
			if(callback != null) {
				callback.onComplete(this, tag, null, statusCode);
			}

		} catch (IOException e) {
			LOG.error(e.getMessage(), e);
			
			if(callback != null) {
				callback.onError(this, tag, null,
						ResponseCode.RESPONSE_ERROR_DISCONNECTED.getNumber());
			}
			return -1;
		}

		return 0;
	}

	/**
	 * ckName is sent as the request's cookie header by LocalFilePostTask.
	 */
	public int postLocalFile(final String url, final String path,
			final String ckName, final HttpCallback callback, final Object tag) {

		try {
			executor.execute(new LocalFilePostTask(this, tag, path, callback,
					url, ckName));
			return 0;
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}

		return -1;
	}

	public int postProtobuf(final String url, final BoardItem request,
			final Map<String, String> files, final String cookie,
			final HttpCallback callback, final Object tag) {

		try {
			executor.execute(new ProtobufPostTask(this, callback, tag, request,
					files, url, cookie));

			return 0;
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}

		return -1;
	}

	/**
	 * Writes the response body to the stream LocalStorage opens for storage; the Accept header is
	 * only added together with a cookie.
	 */
	public int downloadToStream(final String url,
			final String storage,
			final String cookie,
			final HttpCallback callback,
			final Object tag)
	{
		try {
			executor.execute(new Runnable() {
				@Override
				public void run() {

					LOG.debug("url=" + url);

					HttpGet get = new HttpGet(url);
					if(cookie != null) {
						get.addHeader("cookie", cookie);
				        get.addHeader("Accept", "application/x-protobuf");
					}

					OutputStream os = LocalStorage.openOutputStream(storage);
					if(os != null) {
						
						// The task owns the stream and closes it after the download, whether it
						// succeeded or not.
						executeGetToStream(get, os, callback, tag);
						
						try { 
							os.close(); 
						} catch (Exception x) { 
							LOG.error(x.getMessage()); 
						}
					} else {
						// A stream that could not be opened is reported as HTTP 400 although no
						// request was sent.
						LOG.error("local output stream is null");

						if(callback != null) {
							callback.onError(HttpTransport.this,
									tag, null, HttpStatus.SC_BAD_REQUEST);
						}
					}
				}
			});

			return 0;
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
		return -1;
	}
	
	/**
	 * Caller headers are added first, then Accept; addHeader appends, so a caller-supplied Accept
	 * is sent alongside the protobuf one.
	 */
	public int getWithHeaders(final String url, final Map<String, String> headers,
			final HttpCallback callback, final Object tag)
	{
		try {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					LOG.debug("url=" + url);

					HttpGet get = new HttpGet(url);

					if(headers != null) {
						for(Map.Entry<String, String> entry: headers.entrySet())
						{
							get.addHeader(entry.getKey(), entry.getValue());
						}
					}

			        get.addHeader("Accept", "application/x-protobuf");
			        
			        HttpParams params = new BasicHttpParams();
			        // Automatic redirect following is off for this request, so a 302 reaches
			        // executeGet and is reported through onRedirect with its Location.
			        params.setParameter(ClientPNames.HANDLE_REDIRECTS, false);
			        get.setParams(params);

					executeGet(get, callback, tag);
				}
			});

			return 0;
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
		
		
		return -1;
	}

	/**
	 * Applies ProxyConfig.host and ProxyConfig.port to the shared client. Both a non-empty host and a port of
	 * at least 1 are required; otherwise the client is left unchanged.
	 */
	public static void enableProxy() {
		// Building the client here also recreates a shut-down pool.
		if(httpClient == null) { //recreate httpclient
	    	httpClient = getHttpClient();
		}
		
	    if(!StringUtils.isEmpty(ProxyConfig.host) && (ProxyConfig.port >= 1)) {
	    	
	    	LOG.debug("PROXY:enabled http connection proxy");

	    	if(!StringUtils.isEmpty(ProxyConfig.username)) {
	    		// Credentials are scoped to the proxy's host and port and are only set when a
	    		// username is configured.
	    		httpClient.getCredentialsProvider().setCredentials(new AuthScope(ProxyConfig.host, ProxyConfig.port),
	    				new UsernamePasswordCredentials(ProxyConfig.username, ProxyConfig.password));
	    	}
			HttpHost proxy = new HttpHost(ProxyConfig.host, ProxyConfig.port);
			// Routes every later request of the shared client through the proxy, for all transport
			// instances.
			httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
			
	    } else {
	    	LOG.error("incomplement parameters, host, port cannot be empty");
	    }

	}
}
