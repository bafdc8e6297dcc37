package com.ge.dspmicro.device.packageframework.impl;

import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.device.packageframework.PackageFrameworkResources;
import com.ge.dspmicro.device.packageframework.api.PackageFrameworkConstants;
import com.ge.dspmicro.device.packageframework.api.PackageFrameworkUtils;
import com.ge.dspmicro.device.packageframework.api.ZipFileUtils;
import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoftwareStatusWatcher extends Thread {
	
	private static Logger _logger = LoggerFactory.getLogger(SoftwareStatusWatcher.class);
	private static PackageFrameworkResources _resources = PackageFrameworkResources.getInstance();
	
	private static Path WATCH_PATH = PackageFrameworkConstants.PM_PATH_APPDATA_PF;
	private static Path LOG_PATH = PackageFrameworkConstants.PM_PATH_INSTALLATION_LOGS;
	
	private WatchService watcher;
	private volatile boolean isShutdown = false;
	
	private IClientIdentity clientIdentity;
	private IHttpClient httpClient;

	public void setClientIdentity(IClientIdentity clientIdentity) {
		this.clientIdentity = clientIdentity;
	}

	public void setHttpClient(IHttpClient httpClient) {
		this.httpClient = httpClient;
	}
	
	public SoftwareStatusWatcher() throws IOException {
		// Ensure that the directory to watch exists,
		if (Files.notExists(WATCH_PATH)) {					
			if(_logger.isDebugEnabled()) _logger.debug(_resources.getString("SoftwareStatusWatcher.create.watch.dir", WATCH_PATH));
			File watchPathDir = WATCH_PATH.toFile();
			watchPathDir.mkdirs();
		}
		
		this.watcher = FileSystems.getDefault().newWatchService();
	}
	
	public void shutdown() {
		// The flag is set before the watcher is closed so that the loop, woken by
		// ClosedWatchServiceException, sees it and exits instead of calling take() again.
		this.isShutdown = true;
		if (this.watcher != null) {
			if(_logger.isDebugEnabled()) _logger.debug(_resources.getString("SoftwareStatusWatcher.shutting.down"));
			try {
				this.watcher.close();	//this will cause an exception in our thread that will exit and die
			} catch (Exception e) {
				_logger.error(_resources.getString("SoftwareStatusWatcher.watcher.close.error", e));
			}
			
			if(_logger.isDebugEnabled()) _logger.debug(_resources.getString("SoftwareStatusWatcher.shut.down.complete"));
		}
	}
	
	public boolean isShutdown() {
		return this.isShutdown;
	}
	
	@Override
	public void run() {
		if(_logger.isDebugEnabled()) _logger.debug(_resources.getString("SoftwareStatusWatcher.watcher.started", WATCH_PATH));
		try {
			// Registration comes before the startup scan, so files that appear during the scan
			// still produce events.
			WATCH_PATH.register(this.watcher, 
					StandardWatchEventKinds.ENTRY_CREATE);

			processWatchEvents(); //this will hang until something happens
 		} catch (IOException e) {
			_logger.error(_resources.getString("SoftwareStatusWatcher.watcher.register.error", WATCH_PATH), e);
		} catch (ClosedWatchServiceException ce){
			_logger.info(_resources.getString("SoftwareStatusWatcher.watcher.closed", WATCH_PATH));
		}
	}

	private void processWatchEvents() {
		// Signature files left over from before this thread started are handled here, because the
		// watch service only reports files created after registration.
		this.checkFilesAtStartup();
		
		while (!this.isShutdown) {
			try {
				WatchKey watchKey = this.watcher.take();
				for (WatchEvent<?> event : watchKey.pollEvents()) {
					// Events were dropped here, so the folder is scanned again for the signature
					// files that they named.
					if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
						_logger.error(_resources.getString("SoftwareStatusWatcher.watch.key.overflow.error", event));
						this.checkFilesAtStartup();
						continue;
					}
					if (event.kind() == StandardWatchEventKinds.ENTRY_CREATE) {
						Path sigPath = WATCH_PATH.resolve((Path)event.context());
						processCreateEvent(sigPath);
					} 
				}
				
				//reset the key
				boolean valid = watchKey.reset();		//makes key ready again to receive events
				// An invalid key means the directory can no longer be watched, so the thread stops
				// itself.
				if (!valid) {
					_logger.error(_resources.getString("SoftwareStatusWatcher.watch.key.invalid", WATCH_PATH));
					this.shutdown();
			    }
			} catch (InterruptedException | ClosedWatchServiceException e) {
				_logger.info(_resources.getString("SoftwareStatusWatcher.watcher.closed", WATCH_PATH));
				continue;
			}
		}
		// Set only after the loop ends, so shutdown() still finds the watcher while the loop runs.
		this.watcher = null;
	}
	
	/**
	 * Check every file already in the directory and transfer deployment logs based on properties they contain
	 * */
	private void checkFilesAtStartup() {
		// Process all existing files
		for (String file : WATCH_PATH.toFile().list()) {
			this.processCreateEvent(Paths.get(WATCH_PATH.toString(), file));			
		}
	}

	/**
	 * When a deployment ends, transfer the deployment log to the server
	 * 
	 * The data collected consists of:
	 * <ul>
	 *   <li>Installation log - read from PackageFrameworkConstants.PM_PATH_INSTALLATION_LOGS
	 *   <li>Installation execution time - a properties file next to the signature file
	 *   <li>Signature file - Contains info about the app that was installed/removed
	 * </ul>
	 *
	 * Processing starts once a signature file appears in the WATCH_PATH; the remaining files are then checked
	 * */
	private void processCreateEvent(Path sigFilePath) {
		if (isSignatureFile(sigFilePath.toFile())) {
			// The signature file may still be in transit, so it is not read until its size is
			// stable.
			String packageName = FilenameUtils.removeExtension(FilenameUtils.removeExtension(sigFilePath.getFileName().toString())); //ex: "somePack-1.0-py.sh.zip.sig" should result in "somePack-1.0-py.sh"
			
			/* Now that a signature file has been found, to ensure we aren't reading the file while it is still being written to, need to wait for the
			 * file to be written out.  To do this, wait until the files size stops growing between checks, if it does not, exit logic and don't save
			 * the log information */
			if (!this.waitForFileToTransfer(sigFilePath.toFile())) {
				_logger.error(_resources.getString("SoftwareStatusWatcher.sig.file.copy.incomplete"));
				this.cleanup(packageName);
				return;
			}
			
			//Gather up all the uncollected data
			Path executionTimePropFile = Paths.get(WATCH_PATH.toString(), packageName + PackageFrameworkConstants.FILE_EXTENSION_PROPERTIES);
			
			// Both files are read before either is checked; null means the file was missing or
			// could not be read.
			Properties executionTimeProps = this.getPropsFromPath(executionTimePropFile);
			Properties sigProps = this.getPropsFromPath(sigFilePath);
			
			if (sigProps == null) {
				_logger.error(_resources.getString("SoftwareStatusWatcher.package.missing.signature", packageName));
				this.cleanup(packageName);
				return;
			}
			
			if (executionTimeProps == null) {
				_logger.error(_resources.getString("SoftwareStatusWatcher.package.missing.execution.time", packageName));
				this.cleanup(packageName);
				return;
			}
			
			Path logFile = Paths.get(LOG_PATH.toString(), packageName + PackageFrameworkConstants.FILE_EXTENSION_LOG);
			if (!Files.exists(logFile)) {
				_logger.error(_resources.getString("SoftwareStatusWatcher.package.missing.log", packageName));
				this.cleanup(packageName);
				return;
			}
			
			/* Everything is in place, its time to assemble all of the information into a log, making sure to compress it.
			 * Then send the logs to the server and clean up */
			if (_logger.isDebugEnabled()) _logger.debug(_resources.getString("SoftwareStatusWatcher.compressing.file", logFile.toString()));
			byte[] gzippedLogFile = ZipFileUtils.gzipFile(logFile.toFile());
			if (gzippedLogFile== null) {
				_logger.error(_resources.getString("SoftwareStatusWatcher.null.compressed.log", packageName));
				this.cleanup(packageName);
				return;
			}
			
			try {
				InstalledPackageInfo packageInfo = this.assemblePackageInfo(sigProps, executionTimeProps, gzippedLogFile);
				this.postDeploymentLogs(packageInfo);
				// Cleanup runs whether or not the post succeeded, so a rejected upload or an
				// unenrolled device is never retried for this package.
				this.cleanup(packageName);
			} catch (PackageFrameworkException e) {
				_logger.error(_resources.getString("SoftwareStatusWatcher.signature.file.incomplete"), e.getLocalizedMessage());
				this.cleanup(packageName);
			}	

		} else { 
			// If its not a signature file it must not be a file we are concerned with.
			if(_logger.isDebugEnabled()) _logger.debug(_resources.getString("SoftwareStatusWatcher.file.detected", sigFilePath));
		}
	}
	
	/*
	 * This function will check the file size and sleep for a period of time while the file is being transferred
	 * do not wait more than 10 seconds
	 * */
	private boolean waitForFileToTransfer(File file) {
		int waitCnt = 0;
		// The loop always runs at least once because 1 > 0; it then stops as soon as two checks
		// one second apart return the same size. For example, 500 bytes and then 500 bytes stops
		// at waitCnt 2 and returns true. A file that is still empty after the first second also
		// passes, since 0 is not greater than 1.
		long currentSize = 1L;
		long prevSize = 0L;

		while ((currentSize > prevSize) && (waitCnt < 10)) {		
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				_logger.error(_resources.getString("SoftwareStatusWatcher.interrupted"));
			}
			prevSize = currentSize;
			currentSize = FileUtils.sizeOf(file);	/* Size of the file on disk */
			waitCnt++;
		}
		
		// Reaching ten checks counts as failure even if the size settled on the tenth check, so a
		// file must stop growing within about nine seconds.
		if (waitCnt >= 10) {
			return false;
		} else {
			return true;
		}
	}
	
	private InstalledPackageInfo assemblePackageInfo(Properties sigProps, Properties executionTimeProps, byte[] gzippedLogFile) throws PackageFrameworkException {
		InstalledPackageInfo packageInfo = new InstalledPackageInfo(); 
         
		/* If any of the signature properties are not set an error will be passed to the caller when
		 * it checks for null or empty Strings */
		packageInfo.setStartTimestamp(executionTimeProps.getProperty("startTimestamp", "0"));
		packageInfo.setEndTimestamp(executionTimeProps.getProperty("endTimestamp", "0"));
		
		packageInfo.setAppName(sigProps.getProperty("appName"));
		packageInfo.setAppVersion(sigProps.getProperty("version"));
		packageInfo.setDeviceId(clientIdentity.getDeviceId());
		
		packageInfo.setLog(gzippedLogFile);
		
		// Any value other than "configuration", including unknown ones, is treated as an
		// application; only a missing or empty type fails.
		String packageType = sigProps.getProperty("packageType");
		if (packageType == null || (packageType.isEmpty())) {
			// We don't know if this is a Configuration or Application, report errors back and exit
			
			throw new PackageFrameworkException(_resources.getString("PackageFrameworkException.missing.packagetype", packageType));
		}
			else if (packageType.equals("configuration")) {
			// This is a Configuration
			packageInfo.setPackageType(InstalledPackageInfo.PackageType.CONFIGURATION);
			// A configuration must have a non-empty revision; applications never set one.
			packageInfo.setRevision(sigProps.getProperty("revision"));  
			if(packageInfo.getRevision() == null || packageInfo.getRevision().isEmpty()) {
				throw new PackageFrameworkException(_resources.getString("PackageFrameworkException.missing.revision", packageInfo.getRevision()));   
			}
		} else {
			// Assume this is an application by setting this to the default (not configuration) 
			packageInfo.setPackageType(InstalledPackageInfo.PackageType.APPLICATION);
		}		
		
		// Use the null or empty checks to see if there are configuration errors. Any error will be passed back to the caller
		if ( isNullOrEmpty(packageInfo.getAppName(), "appName") || isNullOrEmpty(packageInfo.getAppVersion(),"version") 
				|| isNullOrEmpty(packageInfo.getDeviceId(),"deviceId")) {

			throw new PackageFrameworkException(_resources.getString("PackageFrameworkException.missing.required.info"));
		}

		return packageInfo;
	}
	
    /*
	 * Check if field is null or empty and log the appropriate error message.
 	*/
	private boolean isNullOrEmpty(String string, String propKey) {
		if(string == null) {
			_logger.error(_resources.getString("SoftwareStatusWatcher.null.field", propKey));
			return true;
		} else if (string.isEmpty()) {
			_logger.error(_resources.getString("SoftwareStatusWatcher.empty.field", propKey));
			return true;
		} else {
			return false;
		}
	}
	
	private void cleanup(String packageName) {
		Path packagePath = Paths.get(WATCH_PATH.toString(), packageName);  
		
		// The package name no longer says whether it came from a .zip.sig or a .gz.sig file, so
		// both signature names are rebuilt and deleted. The log in LOG_PATH is left in place.
		Path executionPropertiesPath = Paths.get(packagePath.toString() + PackageFrameworkConstants.FILE_EXTENSION_PROPERTIES);		
		//signature file of a zip package
		Path sigFilePath = Paths.get(packagePath.toString() + PackageFrameworkConstants.FILE_EXTENSION_ZIP + PackageFrameworkConstants.FILE_EXTENSION_SIGNATURE);
		//signature file of a container (gz) package
		Path sigFilePathDocker = Paths.get(packagePath.toString() + PackageFrameworkConstants.FILE_EXTENSION_GZIP + PackageFrameworkConstants.FILE_EXTENSION_SIGNATURE);
		
		PackageFrameworkUtils.deleteFile(executionPropertiesPath);
		PackageFrameworkUtils.deleteFile(sigFilePath);
		PackageFrameworkUtils.deleteFile(sigFilePathDocker);		
	}
	
	private boolean isSignatureFile(File file) {
		// A file that is already gone, such as one reported by both a scan and an event, is skipped.
		if (file == null || !file.isFile()) {
			return false;
		} else {
			// The match ignores case, so ".ZIP.SIG" is also a signature file.
			return (file.getName().toLowerCase().endsWith(PackageFrameworkConstants.FILE_EXTENSION_ZIP + PackageFrameworkConstants.FILE_EXTENSION_SIGNATURE)) || (file.getName().toLowerCase().endsWith(PackageFrameworkConstants.FILE_EXTENSION_GZIP + PackageFrameworkConstants.FILE_EXTENSION_SIGNATURE));
		}
	}
	
	private Properties getPropsFromPath(Path filePath) {
		try {
			// The stream is closed only when loading succeeds.
			FileInputStream fis = new FileInputStream(filePath.toFile());
			Properties props = new Properties();
			props.load(fis);
			fis.close();
			return props;
		} catch (IOException e) {
			_logger.error(_resources.getString("SoftwareStatusWatcher.properties.missing", filePath));
			return null;
		}
	}
	
	/**
	 * Attempt to post the compressed installation log and package details to the server
	 */
	private void postDeploymentLogs(InstalledPackageInfo info) {
		
		// Unenrolled devices skip the upload without any error reaching the caller.
		if(clientIdentity == null || !clientIdentity.isEnrolled()) {
			_logger.error(_resources.getString("SoftwareStatusWatcher.device.not.enrolled"));
			return;
		} 

		InstalledPackageInfo.PackageType packageType = info.getPackageType();
		String name = info.getAppName();
		String version = info.getAppVersion();
		String deviceId = info.getDeviceId();
		String startTimestamp = info.getStartTimestamp();
		String endTimestamp = info.getEndTimestamp();

		String extension;
		if(packageType.equals(InstalledPackageInfo.PackageType.CONFIGURATION)) {
			String revision = info.getRevision();
			// A revision of "0" selects the endpoint without /revision.
			if(!revision.equals("0")) {
				// Use the "/revision" endpoint for a non-zero revision, otherwise the default endpoint.

				extension = String.format(PackageFrameworkConstants.REVISION_DEPLOYMENT_STATUS_ENDPOINT, 
						deviceId, name, version, revision);

			} else {
				extension = String.format(PackageFrameworkConstants.CONFIG_DEPLOYMENT_STATUS_ENDPOINT, 
						deviceId, name, version);      
			}
		} else {
			extension = String.format(PackageFrameworkConstants.APP_DEPLOYMENT_STATUS_ENDPOINT, 
					deviceId, name, version);
		}      
		// Build the upload URI from the cloud upload URL of the client identity.
		URI uploadURI = null;
		try {
			URL uploadURL = clientIdentity.getCloudUploadURL();
			// The protocol, host and port are taken from the cloud upload URL and its path is
			// dropped; a URL without a port (-1) keeps the scheme's default port. Characters of the
			// names that a URI path can't hold, such as spaces, are percent-encoded.
			uploadURI = new URL(uploadURL.getProtocol(), uploadURL.getHost(), uploadURL.getPort(), new URI(null, null, extension, null).getRawPath()).toURI();
		} catch (MalformedURLException | URISyntaxException e){
			_logger.error(_resources.getString("SoftwareStatusWatcher.malformed.url"), e);
			return;
		}
		
		try {
			HttpEntity entity = MultipartEntityBuilder
				    .create()
				    .addTextBody("appName", name)
				    .addTextBody("appVersion", version)
				    .addTextBody("deviceId", deviceId)
				    .addTextBody("startTimestamp", startTimestamp)
				    .addTextBody("endTimestamp", endTimestamp)
				    .addPart("log", new InputStreamBody(new ByteArrayInputStream(info.getLog()),"logfile.gz"))
				    .build();

			
			if (_logger.isDebugEnabled()) _logger.debug(_resources.getString("SoftwareStatusWatcher.sending.request", deviceId));
			// The HTTP client factory is optional, so no client may be bound yet.
			if (httpClient == null) {
				_logger.error(_resources.getString("SoftwareStatusWatcher.no.http.client", uploadURI));
				return;
			}
			HttpResponseWrapper newResponse = httpClient.post(uploadURI, entity);

			if (newResponse == null) {
				_logger.error(_resources.getString("SoftwareStatusWatcher.sending.request.null.response", uploadURI));
				return;
			} else if (newResponse.getStatusCode() < 200 || newResponse.getStatusCode() >= 300) {
				_logger.error(_resources.getString("SoftwareStatusWatcher.sending.request.bad.response", uploadURI, newResponse.getReasonPhrase()));
			}
		} catch (InterruptedException e) {
			_logger.error(_resources.getString("SoftwareStatusWatcher.sending.request.fail", uploadURI), e.getMessage());
		}
	}
}
