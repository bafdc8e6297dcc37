/*
 * Activates with an identity but no client factory, then binds a new identity and the factory
 * while the watcher runs. The next post must use the later identity, and unbinding the factory
 * must hand back the very client it made.
 */
package com.ge.dspmicro.device.packageframework.impl;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class LateBindingTest extends WatcherTestBase {

	@Test
	public void servicesBoundAfterActivationReachTheWatcher() throws Exception {
		service.setClientIdentity(identity("dev-early", true));
		service.activate(null);
		awaitIdle();
		// With no client yet, the deployment is cleaned up and the watcher lives on.
		deploy("early-1", ".zip.sig", "appName=early\nversion=1\npackageType=application\n");
		awaitWatchFolderEmpty();
		service.setClientIdentity(identity("dev-late", true));
		service.setPredixHttpClientFactory(factory);
		deploy("late-1", ".zip.sig", "appName=late\nversion=1\npackageType=application\n");
		assertPosted(DEVICE_MGMT + "dev-late/apps/late/1/log", "late-1", "late", "1", "dev-late");

		service.unsetPredixHttpClientFactory(factory);
		// created is set only when the service asks the factory for a client, so a non-null value
		// shows one was made.
		assertNotNull(factory.created);
		assertSame("the client is released through its factory", factory.created, factory.deleted);
	}
}
