/*
 * A plain holder for one station row of a list, with id, name and slogan all strings; without
 * equals, two rows compare by identity.
 */
package com.callavik.vo;

/**
 * A station row of a list: id, name and slogan.
 */
public class Station {

	private String stationId;
	private String stationName;
	private String stationSlogan;

	public String getStationId() {
		return stationId;
	}

	public void setStationId(String stationId) {
		this.stationId = stationId;
	}

	public String getStationName() {
		return stationName;
	}

	public void setStationName(String stationName) {
		this.stationName = stationName;
	}

	public String getStationSlogan() {
		return stationSlogan;
	}

	public void setStationSlogan(String stationSlogan) {
		this.stationSlogan = stationSlogan;
	}
}
