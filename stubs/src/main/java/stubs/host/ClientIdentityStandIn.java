// Stand-in for the host's client identity service: the device's registration as it was given.
package stubs.host;

import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;

import java.net.URL;

public class ClientIdentityStandIn implements IClientIdentity {

	private final String deviceId;
	private final boolean enrolled;
	private final URL cloudUploadURL;

	public ClientIdentityStandIn(String deviceId, boolean enrolled, URL cloudUploadURL) {
		this.deviceId = deviceId;
		this.enrolled = enrolled;
		this.cloudUploadURL = cloudUploadURL;
	}

	@Override
	public String getDeviceId() {
		return deviceId;
	}

	@Override
	public boolean isEnrolled() {
		return enrolled;
	}

	@Override
	public URL getCloudUploadURL() {
		return cloudUploadURL;
	}
}
