/*
 * Activation must create the watch folder, which cleanData leaves absent. The shared stop() then
 * checks that deactivation ends the watcher thread.
 */
package com.ge.dspmicro.device.packageframework.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

public class ServiceStartStopTest extends WatcherTestBase {

	@Test
	public void activateCreatesTheWatchFolderAndDeactivateEndsTheWatcher() throws Exception {
		assertFalse(Files.exists(WATCH));
		start(identity("dev-1", true));
		assertTrue(Files.isDirectory(WATCH));
		// stop() deactivates and checks that the watcher thread ends
	}
}
