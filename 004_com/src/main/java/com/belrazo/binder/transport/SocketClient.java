/*
 * Client-side entry point that owns a ConnectionHolder and sends requests over it. Its connections
 * are built by createConnection, whose receiveResponse also forwards subscription data to the
 * binder's notification manager. A request becomes a Transaction with a fresh random sequence,
 * which is posted to the reactor thread and has its timeout started. The methods return numeric
 * codes, such as 10001 once a request is handed off.
 */
package com.belrazo.binder.transport;

import com.belrazo.binder.BinderClient;
import com.belrazo.binder.util.Logger2;
import com.belrazo.protocol.messages.Attachment;
import com.belrazo.protocol.messages.BoardRequestBuilder;
import com.belrazo.protocol.messages.ClientInfo;
import com.belrazo.protocol.messages.DownloadCallback;
import com.belrazo.protocol.messages.FolderInfo;
import com.belrazo.protocol.messages.Item;
import com.belrazo.protocol.messages.MessageType;
import com.belrazo.protocol.messages.PageCallback;
import com.belrazo.protocol.messages.RequestMessage;
import com.belrazo.protocol.messages.ResultCode;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SocketClient {

	private static final Logger2 log = Logger2.getLogger(SocketClient.class);

	private ConnectionHolder connection = null;

	private BinderClient binder = null;
	
	protected SocketClient() {}

	public SocketClient(BinderClient binder) {
		this(binder, 60000);

		// Build each message type once in advance; the results are discarded.
		ClientInfo ci = ClientInfo.newBuilder().build();
		
		RequestMessage rm = RequestMessage.newBuilder().build();
		BoardRequestBuilder br = BoardRequestBuilder.newBuilder()
		        .setClientInfo(ci)
		        .setRequestMessage(rm)
		        .build();
		
		PageCallback.newBuilder().setBoardRequest(br).build();
		DownloadCallback.newBuilder().build();
	}

	
    public SocketClient (BinderClient binder, long timeout) {
        this.binder = binder;
        // An anonymous holder, so the holder's createConnection yields this client's connection.
        // binder is assigned first because the holder calls createConnection in its own
        // constructor.
        connection = new ConnectionHolder(timeout) {
            @Override
            protected Connection createConnection() {
                return SocketClient.this.createConnection();
            }
        };
    }

    public void setVerbose(boolean verbose) {

    }

	public void restartConnection() {
        if(connection != null) {
            connection.restartConnection();
        }
	}

    public int setUserToken(String id, String token) {
        if(connection != null) {
            connection.setUserToken(id, token);
        }
        // 10001 is returned whether or not a connection exists.
        return 10001;
    }

    public int setAccessToken(String at) {
	    // A null or empty token returns 401 and leaves the connection untouched.
	    if(at == null || at.length() == 0) {
	        return 401;
        }

        if(connection != null) {
            connection.setAccessToken(at);
        }
        return 10001;
    }

    public Connection createConnection() {
        // Gets the binder, so reconnect checks connectivity and setAccessToken can read isSubOff.
        return new Connection(binder) {
            @Override
            public void receiveResponse(DownloadCallback response, WebSocketCallback callback) {
                // The base handling runs first: it sets the connected state, completes
                // transactions, and returns early for subscription data, which is then passed on
                // here.
                super.receiveResponse(response, callback);

                //Handle Subscription callback here
                if (response.getCode() == ResultCode.RESPONSE_SUBSCRIPTION_DATA) {
                    if(binder != null)
                        binder.getNotificationManager().onSubscriptionData(response);
                }
            }
        };
    }

    public void connect(final String url, final Map<String, String> headers, final ResponseCallback callback) {
        connection.connect(url, headers, callback);
    }

	public void setHeaders(Map<String, String> headers) {
	    // Changes only the headers used on the next reconnect.
	    connection.getConnection().setHeaders(headers);
    }

	public void cleanup() {
        connection.close();
	}

    public void addListener(ConnectionListener listener) {
        this.connection.addListener(listener);
    }

    public void removeListener(ConnectionListener listener) {
        this.connection.removeListener(listener);
    }

	protected int sendTransaction(Transaction transaction) {
		// Not connected: returns 10201, and nothing is posted or timed.
		if (!connection.getConnection().isConnected()) {
			return 10201;
		}

		// handle in reactor thread
        connection.executeTransaction(transaction);

        // The timeout starts now, before the reactor has run the transaction.
        transaction.startTimeout();

        return 10001;
	}

	public int sendRequest(final PageCallback request,
			final ResponseCallback callback, final Object bindData) {
		Transaction ta = new Transaction(connection, request, callback, bindData);
		return sendTransaction(ta);
	}

	// type is required; request, attachment, folder info and items are optional
	public int sendUserRequest(MessageType type, BoardRequestBuilder request,
                               Attachment attachment, FolderInfo folderInfo, List<Item> items,
			                   ResponseCallback callback, Object bindData) {
		PageCallback.RequestBuilder pm = PageCallback.newBuilder();
		// A random UUID sequence lets Connection match the reply to this request's transaction.
		pm.setType(type).setSequence(UUID.randomUUID().toString());

		if (request != null) {
			pm.setBoardRequest(request);
		}

		if (attachment != null) {
			pm.setAttachment(attachment);
		}
		
		if (folderInfo != null) {
			pm.setFolderInfo(folderInfo);
		}
		
		if (items != null) {
			pm.addAllItems(items);
		}
		
		return sendRequest(pm.build(), callback, bindData);
	}
}
