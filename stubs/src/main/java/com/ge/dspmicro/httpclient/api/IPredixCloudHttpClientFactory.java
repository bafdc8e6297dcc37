// Stand-in for the host's HTTP client factory API, which the host platform hands in: only the
// members that the package framework calls.
package com.ge.dspmicro.httpclient.api;

/**
 * Creates and releases HTTP clients for the cloud.
 */
public interface IPredixCloudHttpClientFactory {

	IHttpClient createPredixCloudHttpClient();

	void deleteHttpClient(IHttpClient httpClient);
}
