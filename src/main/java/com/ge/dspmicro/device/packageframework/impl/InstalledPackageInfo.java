/*
 * Holds one finished deployment's report: the package's name and version, the device, start and
 * end timestamps kept as strings, a revision, the package kind and the compressed log bytes. Each
 * accessor only stores or returns a reference, with no check, so any field stays null until it is
 * set.
 */
package com.ge.dspmicro.device.packageframework.impl;

/**
 * Details of a finished deployment, as reported to the cloud with its installation log.
 */
public class InstalledPackageInfo {

	/**
	 * Kind of package that was deployed.
	 */
	public enum PackageType {
		APPLICATION,
		CONFIGURATION
	}
	
	private String appName;
	private String appVersion;
	private String deviceId;
	private String startTimestamp;
	private String endTimestamp;
	private String revision;
	private PackageType packageType;
	// GZIP compressed installation log
	private byte[] log;
	
	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getStartTimestamp() {
		return startTimestamp;
	}

	public void setStartTimestamp(String startTimestamp) {
		this.startTimestamp = startTimestamp;
	}

	public String getEndTimestamp() {
		return endTimestamp;
	}

	public void setEndTimestamp(String endTimestamp) {
		this.endTimestamp = endTimestamp;
	}

	public String getRevision() {
		return revision;
	}

	public void setRevision(String revision) {
		this.revision = revision;
	}

	public PackageType getPackageType() {
		return packageType;
	}

	public void setPackageType(PackageType packageType) {
		this.packageType = packageType;
	}

	public byte[] getLog() {
		return log;
	}

	/**
	 * The caller's array is kept as it is, so later changes to it show through getLog.
	 */
	public void setLog(byte[] log) {
		this.log = log;
	}
}
