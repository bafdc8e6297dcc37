/*
 * Checks deployments that cannot be reported, or whose post fails: each must still be cleared from
 * the watch folder without stopping the report of the next package. The cases are a missing
 * properties file, log, appName or packageType, an unenrolled device, a 500 answer and no answer
 * at all.
 */
package com.ge.dspmicro.device.packageframework.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;

import java.nio.file.Files;

import org.junit.Test;

public class UnreportableDeploymentTest extends WatcherTestBase {

	private static final String APP = "appName=app\nversion=1\npackageType=application\n";

	@Test
	public void incompleteDeploymentsAreCleanedUpAndTheNextIsReported() throws Exception {
		start(identity("dev-1", true));
		deploy("no-props", ".zip.sig", APP);
		Files.delete(WATCH.resolve("no-props.properties"));
		deploy("no-log", ".zip.sig", APP);
		Files.delete(LOGS.resolve("no-log.log"));
		deploy("no-name", ".zip.sig", "version=1\npackageType=application\n");
		deploy("no-type", ".gz.sig", "appName=app\nversion=1\n");
		deploy("good", ".zip.sig", "appName=good\nversion=1\npackageType=application\n");
		// The queue keeps posts in arrival order. A post made for any of the four broken packages
		// would either be polled here and fail the URI check, or remain and fail the check below.
		assertPosted(DEVICE_MGMT + "dev-1/apps/good/1/log", "good", "good", "1", "dev-1");
		awaitWatchFolderEmpty();
		assertTrue("nothing else is posted", factory.posts.isEmpty());
	}

	@Test
	public void unenrolledDevicePostsNothing() throws Exception {
		// The identity is not enrolled, so even a complete deployment must end with an empty
		// queue.
		start(identity("dev-1", false));
		deploy("app-1", ".zip.sig", APP);
		awaitWatchFolderEmpty();
		assertTrue(factory.posts.isEmpty());
	}

	@Test
	public void refusedOrUnansweredPostsAreCleanedUpAndTheNextIsReported() throws Exception {
		// Every post in the first case gets a 500 answer, yet the files must still be cleared.
		factory.response = new HttpResponseWrapper(500, "Server Error");
		start(identity("dev-1", true));
		deploy("refused", ".zip.sig", APP);
		assertPosted(DEVICE_MGMT + "dev-1/apps/app/1/log", "refused", "app", "1", "dev-1");
		awaitWatchFolderEmpty();
		// null stands for a request that could not be sent.
		factory.response = null;
		deploy("unanswered", ".zip.sig", APP);
		assertPosted(DEVICE_MGMT + "dev-1/apps/app/1/log", "unanswered", "app", "1", "dev-1");
		awaitWatchFolderEmpty();
		factory.response = new HttpResponseWrapper(200, "OK");
		deploy("next", ".zip.sig", APP);
		assertPosted(DEVICE_MGMT + "dev-1/apps/app/1/log", "next", "app", "1", "dev-1");
		// All three posts were polled, so an empty queue shows no deployment was posted twice.
		assertEquals(0, factory.posts.size());
	}
}
