/*
 * Signature files already in the watch folder before activation must still be reported, and then
 * removed.
 */
package com.ge.dspmicro.device.packageframework.impl;

import java.nio.file.Files;

import org.junit.Test;

public class LeftoverReportTest extends WatcherTestBase {

	@Test
	public void signatureFilesPresentAtStartAreReported() throws Exception {
		// deploy writes straight into WATCH, which cleanData does not create.
		Files.createDirectories(WATCH);
		deploy("old-1", ".zip.sig", "appName=old\nversion=1\npackageType=application\n");
		start(identity("dev-1", true));
		assertPosted(DEVICE_MGMT + "dev-1/apps/old/1/log", "old-1", "old", "1", "dev-1");
		awaitWatchFolderEmpty();
	}
}
