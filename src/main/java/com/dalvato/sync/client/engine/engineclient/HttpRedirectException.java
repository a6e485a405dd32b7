package com.dalvato.sync.client.engine.engineclient;

/**
 * The server answered with a redirection (type 24); the message is the new URL.
 */
public class HttpRedirectException extends SyncException {

	private static final long serialVersionUID = 1L;

	public HttpRedirectException(int a_ErrorType, String a_Url) {
		super(a_ErrorType, a_Url);
	}

	public String getUrl() {
		return getMessage();
	}
}
