package com.ralnoro.net;

import com.ralnoro.net.request.AdRequest;
import com.ralnoro.net.request.CheckoutRequest;
import com.ralnoro.ui.AdLauncherIOBase;
import com.ralnoro.util.SCSUtil;

import java.net.InetSocketAddress;

import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

/**
 * TLS WebSocket server on port 12302 that takes ad ids and queues a checkout for each valid one.
 */
public class AdLauncherServer extends WebSocketServer {
	private final AdLauncherIOBase ioManager;

	public AdLauncherServer(AdLauncherIOBase ioManager) throws Exception {
		super(new InetSocketAddress(12302));

		SSLContext ctx = SCSUtil.getSSLContext(this.getClass().getResourceAsStream("/com/ralnoro/net/cert/keystore.jks"));

		setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ctx));

		this.ioManager = ioManager;
	}

	@Override
	public void onOpen(WebSocket ws, ClientHandshake ch) {
		ioManager.infoLog("new connection");
	}

	@Override
	public void onClose(WebSocket ws, int code, String reason, boolean remote) {
		ioManager.infoLog("connection closed");
	}

	@Override
	public void onMessage(WebSocket ws, String message) {
		// Each text message is taken as exactly one ad id.
		String adId = message;

		if(SCSUtil.isValidOrderId(adId)) {
			ioManager.infoLog("received request to checkout " + adId);
			
			ioManager.getQueueManager().addToQueue(new CheckoutRequest(adId, AdRequest.IdType.ADID, ioManager));
			// The id is echoed back only after it is queued; an invalid id gets no reply, only a
			// log line.
			ws.send(adId);
		}
		else {
			ioManager.infoLog("received invalid ad id " + adId);
		}
	}

	@Override
	public void onError(WebSocket ws, Exception ex) {
		ioManager.errorLog(ex.getMessage());
	}

}
