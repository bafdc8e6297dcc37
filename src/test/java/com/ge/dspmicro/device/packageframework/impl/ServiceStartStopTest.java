package com.ge.dspmicro.device.packageframework.impl;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class ServiceStartStopTest extends WatcherTestBase {

	@Test
	public void activateCreatesTheWatchFolderAndDeactivateEndsTheWatcher() throws Exception {
		FileUtils.deleteDirectory(WATCH.getParent().toFile());
		start(identity("dev-1", true));
		assertTrue(Files.isDirectory(WATCH));
		// stop() deactivates and checks that the watcher thread ends
	}
}
