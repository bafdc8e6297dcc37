// Stand-in for the host's client identity API, which the host platform hands in: only the members
// that the package framework calls.
package com.ge.dspmicro.device.api.clientidentity;

import java.net.URL;

/**
 * This gateway's identity in the cloud.
 */
public interface IClientIdentity {

	String getDeviceId();

	boolean isEnrolled();

	URL getCloudUploadURL();
}
