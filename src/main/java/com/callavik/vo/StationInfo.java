/*
 * Holds a station as StationInfoSAXHandler fills it, plus an image downloaded on first use and
 * kept. streamURL comes from no single tag: the handler sets it from its HQ or LQ value when
 * setStationStreamURL is called, so it stays null before that call.
 */
package com.callavik.vo;

import android.graphics.Bitmap;

import com.callavik.http.HttpDataGetter;

/**
 * A station as the station guide describes it.
 */
public class StationInfo {

	private String stationId;
	private String name;
	private String stationSlogan;
	private String format;
	private String source;
	private String stationImageURL;
	private String streamURL;
	private boolean allowSkip;
	private Bitmap picture;
	/**
	 * False until the first getPicture; true from then on, even when picture is null.
	 */
	private boolean isPictureLoaded;

	public String getStationId() {
		return stationId;
	}

	public void setStationId(String stationId) {
		this.stationId = stationId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStationSlogan() {
		return stationSlogan;
	}

	public void setStationSlogan(String stationSlogan) {
		this.stationSlogan = stationSlogan;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getStationImageURL() {
		return stationImageURL;
	}

	public void setStationImageURL(String stationImageURL) {
		this.stationImageURL = stationImageURL;
	}

	public String getStreamURL() {
		return streamURL;
	}

	public void setStreamURL(String streamURL) {
		this.streamURL = streamURL;
	}

	public boolean isAllowSkip() {
		return allowSkip;
	}

	/**
	 * The handler passes true only for the text true in any letter case; any other text, or no
	 * AllowSkip tag at all, leaves false.
	 */
	public void setAllowSkip(boolean allowSkip) {
		this.allowSkip = allowSkip;
	}

	/**
	 * Downloads the station image on the first call and keeps it, also when the download fails.
	 */
	public Bitmap getPicture() {
		if (!isPictureLoaded) {
			// Set before the download, so a failed fetch is not retried and each later call
			// returns that first result.
			isPictureLoaded = true;
			picture = HttpDataGetter.getPicture(stationImageURL);
		}
		return picture;
	}

	/**
	 * The image kept by getPicture, never downloaded here.
	 */
	public Bitmap getPicture2() {
		return picture;
	}
}
