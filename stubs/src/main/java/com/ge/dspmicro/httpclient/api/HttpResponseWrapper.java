// Stand-in for the host's HTTP answer class, which the host platform hands in: only the members
// that the package framework calls.
package com.ge.dspmicro.httpclient.api;

/**
 * The status of an HTTP answer.
 */
public class HttpResponseWrapper {

	private final int statusCode;
	private final String reasonPhrase;

	public HttpResponseWrapper(int statusCode, String reasonPhrase) {
		this.statusCode = statusCode;
		this.reasonPhrase = reasonPhrase;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getReasonPhrase() {
		return reasonPhrase;
	}
}
