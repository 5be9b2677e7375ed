/*
 * Plain data holder for a device record: every field has a setter and all but destCollection and
 * userName also have a getter, and no method checks or converts a value.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

/**
 * A DEVICE record, holding only the fields the utilities read or set.
 */
public class Device {

	/**
	 * MongoDB document id, held as the BSON ObjectId type.
	 */
	private ObjectId id;

	private String deviceUUID;

	private String deviceName;

	/**
	 * The creation date is held twice, as text and as a long; nothing here keeps the two in step,
	 * so a caller that sets one must set the other itself.
	 */
	private String deviceCreatedDate;

	private long deviceCreatedDateLong;

	private String destCollection;

	private String userName;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceCreatedDate() {
		return deviceCreatedDate;
	}

	public void setDeviceCreatedDate(String deviceCreatedDate) {
		this.deviceCreatedDate = deviceCreatedDate;
	}

	public long getDeviceCreatedDateLong() {
		return deviceCreatedDateLong;
	}

	public void setDeviceCreatedDateLong(long deviceCreatedDateLong) {
		this.deviceCreatedDateLong = deviceCreatedDateLong;
	}

	public void setDestCollection(String destCollection) {
		this.destCollection = destCollection;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
