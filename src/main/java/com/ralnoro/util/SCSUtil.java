package com.ralnoro.util;

import java.awt.Component;
import java.awt.EventQueue;
import java.io.InputStream;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.swing.JOptionPane;

/**
 * Helpers shared by the requests, the server and the window.
 */
public class SCSUtil {
	/**
	 * Password of the bundled key store of the launcher server.
	 */
	private static final char[] KEYSTORE_PASSWORD = "adlauncher".toCharArray();

	/**
	 * A TLS context that presents the key of the given JKS key store.
	 */
	public static SSLContext getSSLContext(InputStream keystore) throws Exception {
		KeyStore ks = KeyStore.getInstance("JKS");
		try {
			ks.load(keystore, KEYSTORE_PASSWORD);
		} finally {
			keystore.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, KEYSTORE_PASSWORD);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	/**
	 * An id is valid when it is one or more digits.
	 */
	public static boolean isValidOrderId(String id) {
		return id != null && id.matches("[0-9]+");
	}

	/**
	 * Turns a server time (yyyy-MM-dd HH:mm:ss) into the form shown to the user. "" stays "".
	 */
	public static String formatDate(String dateTime) throws ParseException {
		if (dateTime.isEmpty()) {
			return "";
		}
		return new SimpleDateFormat("MM/dd/yyyy HH:mm").format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateTime));
	}

	public static boolean questionDialog(Component parent, String title, String msg) {
		return questionDialog(parent, title, msg, "No", "Yes");
	}

	/**
	 * Asks a yes or no question in a dialog on the event thread; the calling thread waits for the
	 * answer. True when yesStr is chosen.
	 */
	public static boolean questionDialog(final Component parent, final String title, final String msg,
			final String noStr, final String yesStr) {
		final int[] answer = { JOptionPane.CLOSED_OPTION };
		try {
			EventQueue.invokeAndWait(new Runnable() {

				public void run() {
					answer[0] = JOptionPane.showOptionDialog(parent, msg, title, JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE, null, new Object[] { yesStr, noStr }, yesStr);
				}
			});
		} catch (Exception ex) {
			return false;
		}
		return answer[0] == JOptionPane.YES_OPTION;
	}
}
