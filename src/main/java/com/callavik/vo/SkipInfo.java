/*
 * Stores one station's skip count and the time of its first skip as a long; the class holds no
 * logic, so whoever counts the skips also decides when the count starts over.
 */
package com.callavik.vo;

/**
 * The skips of one station in the current hour.
 */
public class SkipInfo {

	private int stationId;
	private int skipTimes;
	private long firstSkipTime;

	public int getStationId() {
		return stationId;
	}

	public void setStationId(int stationId) {
		this.stationId = stationId;
	}

	public int getSkipTimes() {
		return skipTimes;
	}

	public void setSkipTimes(int skipTimes) {
		this.skipTimes = skipTimes;
	}

	public long getFirstSkipTime() {
		return firstSkipTime;
	}

	public void setFirstSkipTime(long firstSkipTime) {
		this.firstSkipTime = firstSkipTime;
	}
}
