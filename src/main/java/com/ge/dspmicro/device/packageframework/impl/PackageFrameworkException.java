package com.ge.dspmicro.device.packageframework.impl;

/**
 * Generic Exception class for errors within the Package Framework.
 */
public class PackageFrameworkException extends Exception {

	/**
	 * Checked exception, so callers must catch or declare it. It carries a message only, no cause.
	 */
	public PackageFrameworkException() {
		super();
	}

	public PackageFrameworkException(String message) {
		super(message);
	}
}
