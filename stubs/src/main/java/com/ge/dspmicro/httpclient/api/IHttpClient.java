// Stand-in for the host's HTTP client API, which the host platform hands in: only the members
// that the package framework calls.
package com.ge.dspmicro.httpclient.api;

import java.net.URI;

import org.apache.http.HttpEntity;

/**
 * An HTTP client for the cloud.
 */
public interface IHttpClient {

	/**
	 * POST the entity to the URI.
	 * @return the answer, or null when the request could not be sent
	 */
	HttpResponseWrapper post(URI uri, HttpEntity entity) throws InterruptedException;
}
