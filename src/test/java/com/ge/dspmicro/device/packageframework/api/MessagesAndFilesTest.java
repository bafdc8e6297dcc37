/*
 * Checks message lookup and two file helpers on edge cases. A known key formats its argument into
 * the text, and an unknown key comes back as the key itself. Gzipping null or a missing file gives
 * null, and deleting a missing file must return without throwing.
 */
package com.ge.dspmicro.device.packageframework.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.ge.dspmicro.device.packageframework.PackageFrameworkResources;

import java.io.File;
import java.nio.file.Paths;

import org.junit.Test;

public class MessagesAndFilesTest {

	@Test
	public void messagesAndFileCalls() {
		PackageFrameworkResources resources = PackageFrameworkResources.getInstance();
		assertEquals("Deleted /a/b", resources.getString("InstallerUtils.file.delete.success", "/a/b"));
		assertEquals("No such.key", resources.getString("No such.key"));

		assertNull(ZipFileUtils.gzipFile(null));
		assertNull(ZipFileUtils.gzipFile(new File("target/no-such-file.log")));

		PackageFrameworkUtils.deleteFile(Paths.get("target", "no-such-file.log"));
		assertFalse(new File("target/no-such-file.log").exists());
	}
}
