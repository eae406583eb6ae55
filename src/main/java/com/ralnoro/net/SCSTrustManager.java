/*
 * Replaces the JVM-wide default HTTPS socket factory with one from a newly initialised SSL
 * context. tryURL then fetches a URL with those defaults and prints the response body line by
 * line.
 */
package com.ralnoro.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class SCSTrustManager {
	private SSLContext sslContext;
	private HostnameVerifier hostnameVerifier;
	
	public SCSTrustManager() throws NoSuchAlgorithmException, KeyManagementException {
		sslContext = SSLContext.getInstance("SSL");
		// Null key and trust managers make init fall back to the installed defaults.
		sslContext.init(null, null, new SecureRandom());
		
		hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
	    
		// Applies to every HttpsURLConnection opened afterwards in the JVM, not only to those made
		// here.
		HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
		// Sets back the verifier read above, so hostname checking stays as it was.
		HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
	}

	
	public void tryURL(String loc) throws IOException {
		URL url = new URL(loc);
		URLConnection connection = url.openConnection();
		BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

		String line = reader.readLine();
		// Prints until readLine returns null at the end of the stream.
		while (line != null)
		{
			System.out.println(line);
			line = reader.readLine();
		}
	}
}
