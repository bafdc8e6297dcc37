/*
 * Looks up localized messages in the "PackageFrameworkResources" resource bundle through one
 * shared, lazily created instance. getString returns the key itself when the bundle failed to load
 * or lacks the key, and logs the miss. The varargs overload runs that result through
 * MessageFormat.
 */
package com.ge.dspmicro.device.packageframework;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class to manage internationalization of this Bundle through property
 * files.
 * @see java.util.ResourceBundle
 */
public class PackageFrameworkResources {
    
	private static final String BUNDLE = "PackageFrameworkResources";	//$NON-NLS-1$
	private static Logger _logger = LoggerFactory.getLogger(PackageFrameworkResources.class);
	
	private ResourceBundle resources;
	private static PackageFrameworkResources _resource;

	/**
	 * Constructor
	 */
	protected PackageFrameworkResources() {
		try {
			this.resources = ResourceBundle.getBundle(BUNDLE);
		} catch (MissingResourceException ee) {
			_logger.error("Missing Resource Bundle " + BUNDLE, ee);
		}
	}
	
	public static PackageFrameworkResources getInstance() {
		if (_resource == null) {
			// Created on the first call. Later calls get the same instance.
			_resource = new PackageFrameworkResources();
		}
		return _resource;
	}

	public ResourceBundle getResourceBundle() {
		return resources;
	}
	
	public String getString(String key) {
		if (resources == null) {
			_logger.error("Missing Resource Bundle " + BUNDLE);
			// Returning the key keeps log messages readable even without the bundle.
			return key;
		}
		try {
			return resources.getString(key);
		} catch (MissingResourceException ee) {
			_logger.warn("Missing resource key=" + key);
			return key;
		}
	}

	public String getString(String key, Object ... args) {
		// A missing key becomes the pattern itself, so arguments are applied only where the key
		// text holds placeholders such as {0}.
		MessageFormat formatter = new MessageFormat(getString(key));
		return formatter.format(args);
	}
}
