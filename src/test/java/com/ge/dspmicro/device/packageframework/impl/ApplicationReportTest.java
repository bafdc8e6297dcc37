/*
 * Deploys an application on an enrolled device and expects one post to the apps log path for its
 * name and version. The watcher must then clear the watch folder but leave the installation log.
 */
package com.ge.dspmicro.device.packageframework.impl;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

public class ApplicationReportTest extends WatcherTestBase {

	@Test
	public void applicationLogIsPostedAndItsFilesRemoved() throws Exception {
		start(identity("dev-1", true));
		deploy("app-1.0", ".zip.sig", "appName=app\nversion=1.0\npackageType=application\n");
		assertPosted(DEVICE_MGMT + "dev-1/apps/app/1.0/log", "app-1.0", "app", "1.0", "dev-1");
		awaitWatchFolderEmpty();
		assertTrue("the log stays", Files.exists(LOGS.resolve("app-1.0.log")));
	}
}
