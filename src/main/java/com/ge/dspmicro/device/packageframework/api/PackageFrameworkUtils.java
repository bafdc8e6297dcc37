/*
 * Deletes files for the package framework and logs localized success or error messages from the
 * shared resource bundle.
 */
package com.ge.dspmicro.device.packageframework.api;

import com.ge.dspmicro.device.packageframework.PackageFrameworkResources;

import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File utility methods for the Package Framework.
 */
public class PackageFrameworkUtils {

	private static Logger _logger = LoggerFactory.getLogger(PackageFrameworkUtils.class);
	private static PackageFrameworkResources _resources = PackageFrameworkResources.getInstance();
	
	
	
	public static void deleteFile(Path path) {
		try {
			// deleteIfExists returns false for an absent file, so nothing is logged then. Any
			// exception, such as on a non-empty directory, is logged rather than thrown.
			if (Files.deleteIfExists(path)) {
				_logger.info(_resources.getString("InstallerUtils.file.delete.success", path));
			}
			
		} catch (Exception e) {
			_logger.error(_resources.getString("InstallerUtils.file.delete.error", path), e);
		}
	}
	
}
