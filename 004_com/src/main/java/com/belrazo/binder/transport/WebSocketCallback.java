package com.belrazo.binder.transport;

import com.belrazo.binder.util.TagLogger;
import com.belrazo.proto.Protocol.DownloadCallback;

/**
 * Bridges socket events to a Connection. Each handler posts its work to the reactor thread and
 * passes this instance along. Connection compares it with its current callback so it can drop
 * events from a replaced socket.
 */
public class WebSocketCallback {

	private static final TagLogger log = TagLogger.forClass(WebSocketCallback.class);

	private Connection connection = null;

	public WebSocketCallback(Connection connection) {
		this.connection = connection;
	}

	public void onConnect() {
		NamedEvent event = new NamedEvent("onConnect") {
			@Override
			public void execute() {
                connection.onConnect(Connection.ConnectionState.OPEN, WebSocketCallback.this);
			}
		};
		
		// post an event to the reactor thread to handle this event
		Reactor.getInstance().post(event);
	}
	
	public void onDisconnect() {
		NamedEvent event = new NamedEvent("onDisconnect") {
			@Override
			public void execute() {
                connection.onDisconnect(Connection.ConnectionState.ERROR, WebSocketCallback.this);
			}
		};
		
		// post an event to the reactor thread to handle this event
		Reactor.getInstance().post(event);
	}

	public void onProxyAuthorizationFailed() {
        NamedEvent event = new NamedEvent("onProxyAuthorizationFailed") {
            @Override
            public void execute() {
                connection.onProxyAuthorizationFailed(Connection.ConnectionState.ERROR, WebSocketCallback.this);
            }
        };

        // post an event to the reactor thread to handle this event
        Reactor.getInstance().post(event);
    }
	
	public void onMessage(byte[] data) {
		if (data == null) {
			return;
		}
		
		try {
			log.debug("recv response, size=" + data.length);
			// Parsing runs on the calling thread. A message that fails to parse is logged and
			// dropped, and is never posted.
			final DownloadCallback response = DownloadCallback.PARSER.parseFrom(data);
			log.debug("recv response, type=" + response.getType() + ", seq=" +
					response.getSequence() + ", code=" + response.getCode() + ", server=" +
					response.getServer());

			NamedEvent event = new NamedEvent("onReceive") {
				@Override
				public void execute() {
					// receive the response in the reactor thread
					connection.onMessageReceived(response, WebSocketCallback.this);
				}
			};

			// post an event to the reactor thread to handle this event
			Reactor.getInstance().post(event);

		} catch (com.google.protobuf.InvalidProtocolBufferException e) {
			log.error(e.toString(), e);
		} 
	}
	
	/**
	 * The pong payload is unused. Only its arrival matters, because it refreshes the receive time.
	 */
	public void onPong(String data) {
		NamedEvent event = new NamedEvent("onPong") {
	         @Override
	         public void execute() {
	            connection.onPong(WebSocketCallback.this);
	         }
		};

		// post an event to the reactor thread to handle this event
		Reactor.getInstance().post(event);
	}
}
