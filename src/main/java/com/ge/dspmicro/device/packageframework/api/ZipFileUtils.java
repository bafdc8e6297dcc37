package com.ge.dspmicro.device.packageframework.api;

import com.ge.dspmicro.device.packageframework.PackageFrameworkResources;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ZIP utility methods for the Package Framework.
 */
public class ZipFileUtils {
	
	private static Logger _logger = LoggerFactory.getLogger(ZipFileUtils.class);
	private static PackageFrameworkResources _resources = PackageFrameworkResources.getInstance();
	
	
	/**
	 * Compress a file with GZIP.
	 * @param file The file to compress
	 * @return byte array containing the compressed data, or null on failure
	 */
	public static byte[] gzipFile (File file) {
		if (file == null) {
			_logger.warn("Nothing to compress. File is null.");
			return null;
		}
		// exists() is also true for a directory, which passes here and then fails on open.
		if (!file.exists()) {
			_logger.warn("Nothing to compress. file " + file + " doesn't exist.");
			return null;
		}
		
		// The whole compressed result is held in memory until returned.
		ByteArrayOutputStream boas = new ByteArrayOutputStream();
		try (FileInputStream fis = new FileInputStream(file);
				GZIPOutputStream gzop = new GZIPOutputStream(boas)) {

			byte[] buffer = new byte[1024];
			int numBytesRead;
			while ((numBytesRead = fis.read(buffer)) != -1) {
				gzop.write(buffer, 0, numBytesRead);
			}
			// Close first so the GZIP trailer is written before reading the bytes
			gzop.close();
			return boas.toByteArray();
		} catch (Exception e) {
			// Every read or compress failure, including a directory passed as the file, ends here
			// and the method returns null.
			_logger.error(_resources.getString("ZipFileUtils.gzip.error", file));
		}
		
		return null;
	}
	
}
