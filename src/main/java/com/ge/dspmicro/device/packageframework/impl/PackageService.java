/*
 * Declarative Services component, activated immediately and ignoring configuration, that owns a
 * SoftwareStatusWatcher and feeds it a client identity and an HTTP client. Reference callbacks may
 * run before or after activation. They store values in fields, and activate copies those into a
 * new watcher before starting it. Setter calls arriving later push new values into the running
 * watcher. deactivate shuts the watcher down and drops it.
 */
package com.ge.dspmicro.device.packageframework.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.device.packageframework.PackageFrameworkResources;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;

import java.io.IOException;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component (
	name			= PackageService.SERVICE_PID,
	immediate		= true,
	configurationPolicy	= ConfigurationPolicy.ignore
)
public class PackageService {
	
	private static Logger _logger = LoggerFactory.getLogger(PackageService.class);
	private static PackageFrameworkResources _resources = PackageFrameworkResources.getInstance();
	
	// Persistent ID for this component's configurations.
	protected static final String SERVICE_PID = "com.ge.dspmicro.device.packageframework";
	
	private SoftwareStatusWatcher watcher;
	
	// Unique identity of this cloud gateway, etc.
	private IClientIdentity clientIdentity;
	
	// HTTP Client service used by the status watcher
	private IPredixCloudHttpClientFactory predixHttpClientFactory;
	private IHttpClient httpClient;
	
	
	/**
	 * DS activate component callback
	 */
	@Activate
	public void activate(ComponentContext ctx) throws IOException {
		_logger.info("Starting package framework service.");
		
		try {
			// A new watcher is made on each activation, so earlier-bound values reach it only
			// through the two setter calls that follow.
			watcher = new SoftwareStatusWatcher();
			
			watcher.setClientIdentity(clientIdentity);
			watcher.setHttpClient(httpClient);
			// Both setters run before start so the watcher begins with whatever the references
			// supplied. The HTTP client reference is optional, so it may still be null here.
			watcher.start();
			
		} catch (IOException e) {
			_logger.error(_resources.getString("PackageService.watcher.create.error"), e);
			// Rethrowing makes activation fail instead of leaving the component running without a
			// watcher.
			throw e;
		}
	}

	/**
	 * DS de-activate component callback
	 */
	@Deactivate
	public void deactivate(ComponentContext ctx) {
		if (watcher != null) {
			watcher.shutdown();
			// With the field null, setter callbacks arriving after deactivation skip the watcher.
			watcher = null;
		}
	}
	
	/**
	 * The cloud gateway registration service that provides this gateway's cloud identity.
	 * @param clientIdentity
	 */
	@Reference
	public void setClientIdentity(IClientIdentity clientIdentity) {
		if (clientIdentity==null) {
			// A null identity is only logged; it is still stored and forwarded.
			_logger.error( _resources.getString("PackageService.null.cloud.identity") );
		}
		this.clientIdentity = clientIdentity;
		if (this.watcher != null) {
			this.watcher.setClientIdentity(this.clientIdentity);
		}
	}
	public void unsetClientIdentity(IClientIdentity clientIdentity) {
		this.clientIdentity = null;
	}
	
	/**
	 * Optional factory used to create the HTTP client for the status watcher.
	 * @param predixHttpClientFactory
	 */
	@Reference (type = '?')
	public void setPredixHttpClientFactory(
			IPredixCloudHttpClientFactory predixHttpClientFactory) throws ConfigurationException {
		if (predixHttpClientFactory==null) {
			_logger.error( _resources.getString("PackageService.null.http.client") );
			// On a null factory nothing is stored, so any earlier factory and client stay in
			// place.
			return;
		}
		this.predixHttpClientFactory = predixHttpClientFactory;
		this.httpClient = this.predixHttpClientFactory.createPredixCloudHttpClient();
		
		if (this.watcher != null) {
			this.watcher.setHttpClient(this.httpClient);
		}
	}
	
	public void unsetPredixHttpClientFactory(IPredixCloudHttpClientFactory predixHttpClientFactory) {
		// The client goes back to the stored factory that created it. The factory field itself
		// stays set.
		if (this.httpClient != null) {
			// Release the HTTP client created by the factory
			if (this.predixHttpClientFactory!=null)
				this.predixHttpClientFactory.deleteHttpClient(this.httpClient);
			this.httpClient = null;
		}
	}
}
