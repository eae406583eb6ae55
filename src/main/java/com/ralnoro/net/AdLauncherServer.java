/*
 * Runs a TLS WebSocket server on local port 12302 that receives ad ids and queues a checkout for
 * each valid one. The constructor builds an SSL context from a keystore bundled on the classpath.
 * It installs a factory that wraps every accepted channel in a server-mode engine limited to TLS
 * 1.2. Incoming text is checked with SCSUtil.isValidOrderId. Valid ids go to the queue manager of
 * the shared ioManager and are echoed back; invalid ones are only logged.
 */
package com.ralnoro.net;

import com.ralnoro.net.request.AdRequest;
import com.ralnoro.net.request.CheckoutRequest;
import com.ralnoro.ui.AdLauncherIOBase;
import com.ralnoro.util.SCSUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.java_websocket.SSLSocketChannel2;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

public class AdLauncherServer extends WebSocketServer {
	private final AdLauncherIOBase ioManager;

	public AdLauncherServer(AdLauncherIOBase ioManager) throws Exception {
		super(new InetSocketAddress(12302));

		SSLContext ctx = SCSUtil.getSSLContext(this.getClass().getResourceAsStream("/com/ralnoro/net/cert/keystore.jks"));

		setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ctx) {
			@Override
			public ByteChannel wrapChannel(SocketChannel channel, SelectionKey key) throws IOException {
				// This library version reads nothing after a TLS 1.3 handshake, so it offers TLS 1.2.
				SSLEngine engine = sslcontext.createSSLEngine();
				// Server mode makes the engine answer the client's handshake instead of starting
				// one.
				engine.setUseClientMode(false);
				engine.setEnabledProtocols(new String[] { "TLSv1.2" });
				return new SSLSocketChannel2(channel, engine, exec, key);
			}
		});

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
	public void onMessage(WebSocket ws, String adId) {
		if(SCSUtil.isValidOrderId(adId)) {
			ioManager.infoLog("received request to checkout " + adId);
			
			// Queued before the echo, so an echoed id tells the client its request is already in
			// the queue.
			ioManager.getQueueManager().addToQueue(new CheckoutRequest(adId, AdRequest.IdType.ADID, ioManager));
			ws.send(adId);
		}
		else {
			// No reply is sent for an invalid id, so the client hears nothing back.
			ioManager.infoLog("received invalid ad id " + adId);
		}
	}

	@Override
	public void onError(WebSocket ws, Exception ex) {
		// Errors are only logged; closing the connection is left to the library.
		ioManager.errorLog(ex.getMessage());
	}

}
