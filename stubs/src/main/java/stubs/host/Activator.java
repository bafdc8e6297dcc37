// Stand-in for the host platform: registers the stand-ins of its client identity and cloud HTTP
// client factory services, and starts the stand-in of the cloud's device-management service.
package stubs.host;

import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;

import java.net.URL;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Reads the device's registration from the system properties stub.device.id (default device-1),
 * stub.device.enrolled (default true) and stub.cloud.url (default http://localhost:8080).
 */
public class Activator implements BundleActivator {

	private CloudStandIn cloud;

	@Override
	public void start(BundleContext context) throws Exception {
		URL cloudURL = new URL(System.getProperty("stub.cloud.url", "http://localhost:8080"));
		cloud = new CloudStandIn(cloudURL);
		context.registerService(IPredixCloudHttpClientFactory.class, new CloudHttpClientFactoryStandIn(), null);
		context.registerService(IClientIdentity.class, new ClientIdentityStandIn(
				System.getProperty("stub.device.id", "device-1"),
				Boolean.parseBoolean(System.getProperty("stub.device.enrolled", "true")),
				cloudURL), null);
	}

	@Override
	public void stop(BundleContext context) {
		cloud.stop();
	}
}
