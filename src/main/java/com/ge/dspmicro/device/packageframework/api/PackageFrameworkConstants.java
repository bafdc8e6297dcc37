package com.ge.dspmicro.device.packageframework.api;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Constants for the Package Framework.
 */
public final class PackageFrameworkConstants {

	/**
	 * Root directory for Predix Machine
	 */
	public static final String PREDIX_MACHINE_ROOT = System.getProperty("predix.home.dir") == null ? System.getProperty("user.dir") : System.getProperty("predix.home.dir");


	/**
	 * Root data directory for Predix Machine
	 */
	public static final String PREDIX_MACHINE_DATA_ROOT = System.getProperty("predix.data.dir") == null ? System.getProperty("user.dir") : System.getProperty("predix.data.dir");
	

	/**
	 * Predix Machine AppData Package Framework folder
	 */
	public static final Path PM_PATH_APPDATA_PF = Paths.get(PREDIX_MACHINE_DATA_ROOT, "appdata", "packageframework");


	/**
	 * Predix Machine Installation Logs folder
	 */
	public static final Path PM_PATH_INSTALLATION_LOGS = Paths.get(PREDIX_MACHINE_DATA_ROOT, "logs", "installations");


	/**
	 * File extensions
	 */
	public static final String FILE_EXTENSION_LOG = ".log";	//$NON-NLS-1$
	public static final String FILE_EXTENSION_ZIP = ".zip";	//$NON-NLS-1$
	public static final String FILE_EXTENSION_GZIP = ".gz";	//$NON-NLS-1$
	/**
	 * A name ending in ".tar.gz" also ends in ".gz", so an endsWith test against
	 * FILE_EXTENSION_GZIP matches both.
	 */
	public static final String FILE_EXTENSION_TAR_GZ = ".tar.gz";	//$NON-NLS-1$
	public static final String FILE_EXTENSION_SIGNATURE = ".sig";	//$NON-NLS-1$
	public static final String FILE_EXTENSION_PROPERTIES = ".properties";	//$NON-NLS-1$


	/**
	 * Byte array buffer size for Input/Output streams
	 */
	public static final int IO_BUFFER_SIZE = 4096;
	
	
	// ++++++++++++++++++++ Device Management endpoints ++++++++++++++++++++ 
	public static final String CONFIG_DEPLOYMENT_STATUS_ENDPOINT = "/svc/device/v1/device-mgmt/device/%s/configs/%s/%s/log";
	/**
	 * Four %s slots filled in order by String.format, e.g. ("d1","x","y","r2") gives
	 * ".../device/d1/configs/x/y/revision/r2/log". The other two endpoints take three.
	 */
	public static final String REVISION_DEPLOYMENT_STATUS_ENDPOINT = "/svc/device/v1/device-mgmt/device/%s/configs/%s/%s/revision/%s/log";
	/**
	 * Same shape as CONFIG_DEPLOYMENT_STATUS_ENDPOINT, but under "apps" instead of "configs".
	 */
	public static final String APP_DEPLOYMENT_STATUS_ENDPOINT = "/svc/device/v1/device-mgmt/device/%s/apps/%s/%s/log";
}
