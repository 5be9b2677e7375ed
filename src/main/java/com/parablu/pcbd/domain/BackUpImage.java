package com.parablu.pcbd.domain;

/**
 * One stored version of a backed-up file or folder, holding only the fields the utilities use.
 */
public class BackUpImage {

	private String devicePath;

	private String fileName;

	private long size;

	private Long lastServerModifiedTime;

	public String getDevicePath() {
		return devicePath;
	}

	public void setDevicePath(String devicePath) {
		this.devicePath = devicePath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public Long getLastServerModifiedTime() {
		return lastServerModifiedTime;
	}

	public void setLastServerModifiedTime(Long lastServerModifiedTime) {
		this.lastServerModifiedTime = lastServerModifiedTime;
	}
}
