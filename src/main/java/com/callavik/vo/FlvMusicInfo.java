/*
 * Holds where a live stream is served as NonInteractiveUrlSAXHandler fills it: a status code, one
 * server address, the ports in the order they were added, and a mount.
 */
package com.callavik.vo;

import java.util.ArrayList;
import java.util.List;

/**
 * Where a live station's FLV stream is served: status, server address, ports and mount.
 */
public class FlvMusicInfo {

	private int xmlStatus;
	private String serverIP;
	private List<Integer> serverPorts = new ArrayList<Integer>();
	private String mount;

	public int getXmlStatus() {
		return xmlStatus;
	}

	public void setXmlStatus(int xmlStatus) {
		this.xmlStatus = xmlStatus;
	}

	public boolean hasServerIP() {
		// An empty address counts as absent, so the handler can still take a later non-empty one.
		return serverIP != null && serverIP.length() > 0;
	}

	public String getServerIP() {
		return serverIP;
	}

	public void setServerIP(String serverIP) {
		this.serverIP = serverIP;
	}

	public void addServerPort(int port) {
		serverPorts.add(port);
	}

	public int numServerPorts() {
		return serverPorts.size();
	}

	public int getServerPort(int index) {
		// Index runs from 0 to numServerPorts() - 1; any other index throws
		// IndexOutOfBoundsException.
		return serverPorts.get(index);
	}

	public boolean hasMount() {
		return mount != null && mount.length() > 0;
	}

	public String getMount() {
		return mount;
	}

	public void setMount(String mount) {
		this.mount = mount;
	}
}
