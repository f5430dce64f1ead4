/*
 * Stand-in for the security framework's URL wrapper (com.zoho.security.api.wrapper.URLWrapper),
 * outside code not served by any registry. It opens the connection with the JDK, with the settings
 * and headers it was given, and sends the post data; only the members this project calls are here.
 */
package com.zoho.security.api.wrapper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class URLWrapper {

	private final String url;
	private int readTimeout;
	private int connectTimeout;
	private String requestMethod = "GET";
	private boolean followRedirects = true;
	private boolean doInput = true;
	private boolean doOutput;
	private final List<String[]> setProperties = new ArrayList<>();
	private final List<String[]> addProperties = new ArrayList<>();
	private byte[] postData;

	/**
	 * The internal-service flag is taken for the callers' sake; this stand-in treats both alike.
	 */
	public URLWrapper(String url, boolean internal) {
		this.url = url;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public void setRequestMethod(String requestMethod) {
		this.requestMethod = requestMethod;
	}

	public void setInstanceFollowRedirects(boolean followRedirects) {
		this.followRedirects = followRedirects;
	}

	public void setDoInput(boolean doInput) {
		this.doInput = doInput;
	}

	public void setDoOutput(boolean doOutput) {
		this.doOutput = doOutput;
	}

	public void setRequestProperty(String key, String value) {
		setProperties.add(new String[] {key, value});
	}

	public void addRequestProperty(String key, String value) {
		addProperties.add(new String[] {key, value});
	}

	public void setPostData(String postData) {
		this.postData = postData.getBytes(StandardCharsets.UTF_8);
	}

	public void setPostData(byte[] postData) {
		this.postData = postData;
	}

	/**
	 * Only http and https URLs are opened.
	 */
	public HttpURLConnection openURLConnection() throws IOException {
		URL target = new URL(url);
		if (!"http".equals(target.getProtocol()) && !"https".equals(target.getProtocol())) {
			throw new IOException("Scheme not allowed: " + target.getProtocol());
		}
		HttpURLConnection connection = (HttpURLConnection) target.openConnection();
		connection.setReadTimeout(readTimeout);
		connection.setConnectTimeout(connectTimeout);
		connection.setRequestMethod(requestMethod);
		connection.setInstanceFollowRedirects(followRedirects);
		connection.setDoInput(doInput);
		connection.setDoOutput(doOutput || postData != null);
		for (String[] property : setProperties) {
			connection.setRequestProperty(property[0], property[1]);
		}
		for (String[] property : addProperties) {
			connection.addRequestProperty(property[0], property[1]);
		}
		if (postData != null) {
			try (OutputStream out = connection.getOutputStream()) {
				out.write(postData);
			}
		}
		return connection;
	}
}
