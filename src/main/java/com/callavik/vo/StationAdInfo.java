/*
 * Holds a station's id with its banner and interstitial ad ids, all strings; the interstitial id
 * has a setter but no getter.
 */
package com.callavik.vo;

/**
 * The ad ids of one station.
 */
public class StationAdInfo {

	private String stationid;
	private String bannerid;
	private String interstitialid;

	public String getStationid() {
		return stationid;
	}

	public void setStationid(String stationid) {
		this.stationid = stationid;
	}

	public String getBannerid() {
		return bannerid;
	}

	public void setBannerid(String bannerid) {
		this.bannerid = bannerid;
	}

	public void setInterstitialid(String interstitialid) {
		this.interstitialid = interstitialid;
	}
}
