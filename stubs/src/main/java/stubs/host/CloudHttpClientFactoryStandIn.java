// Stand-in for the host's cloud HTTP client factory service: its clients send the request for
// real with Apache HttpClient.
package stubs.host;

import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class CloudHttpClientFactoryStandIn implements IPredixCloudHttpClientFactory {

	@Override
	public IHttpClient createPredixCloudHttpClient() {
		return new Client(HttpClients.createDefault());
	}

	@Override
	public void deleteHttpClient(IHttpClient httpClient) {
		try {
			((Client) httpClient).client.close();
		} catch (IOException e) {
			System.err.println("Closing the HTTP client failed: " + e);
		}
	}

	private static class Client implements IHttpClient {

		private final CloseableHttpClient client;

		Client(CloseableHttpClient client) {
			this.client = client;
		}

		/**
		 * Null when the request cannot be sent.
		 */
		@Override
		public HttpResponseWrapper post(URI uri, HttpEntity entity) {
			HttpPost request = new HttpPost(uri);
			request.setEntity(entity);
			try (CloseableHttpResponse response = client.execute(request)) {
				EntityUtils.consume(response.getEntity());
				StatusLine status = response.getStatusLine();
				return new HttpResponseWrapper(status.getStatusCode(), status.getReasonPhrase());
			} catch (IOException e) {
				System.err.println("POST " + uri + " failed: " + e);
				return null;
			}
		}
	}
}
