package com.callavik.vo;

/**
 * The listener ping service's answer: the listener's guid and the milliseconds until the next ping.
 */
public class PingCallInfo {

	private String guid;
	private int intervalTime;

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public int getIntervalTime() {
		return intervalTime;
	}

	public void setIntervalTime(int intervalTime) {
		this.intervalTime = intervalTime;
	}
}
