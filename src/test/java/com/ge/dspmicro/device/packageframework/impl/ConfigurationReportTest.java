/*
 * Checks how configuration reports are addressed. Revision 7 adds a revision segment to the
 * configs log path, and revision 0 leaves it out. A configuration with no revision is only
 * cleared, with no post.
 */
package com.ge.dspmicro.device.packageframework.impl;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConfigurationReportTest extends WatcherTestBase {

	@Test
	public void configurationLogIsPostedByRevision() throws Exception {
		start(identity("dev-1", true));
		deploy("cfg-r", ".gz.sig", "appName=cfg\nversion=2\npackageType=configuration\nrevision=7\n");
		assertPosted(DEVICE_MGMT + "dev-1/configs/cfg/2/revision/7/log", "cfg-r", "cfg", "2", "dev-1");
		deploy("cfg-0", ".zip.sig", "appName=cfg\nversion=3\npackageType=configuration\nrevision=0\n");
		assertPosted(DEVICE_MGMT + "dev-1/configs/cfg/3/log", "cfg-0", "cfg", "3", "dev-1");
		deploy("cfg-none", ".zip.sig", "appName=cfg\nversion=4\npackageType=configuration\n");
		awaitWatchFolderEmpty();
		// The two earlier posts were already taken off the queue by assertPosted, so an empty
		// queue means the third deployment made none.
		assertTrue("nothing is posted without a revision", factory.posts.isEmpty());
	}
}
