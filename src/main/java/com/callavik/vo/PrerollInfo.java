/*
 * A preroll video ad that can pass between Android components as a Parcelable: writeToParcel
 * writes its eight URL strings in one fixed order, and the private Parcel constructor that CREATOR
 * calls reads them back in that same order. getAdVideoUrl chooses between the high and the low
 * video by the network state at the moment of the call.
 */
package com.callavik.vo;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.callavik.http.HttpDataGetter;

/**
 * A preroll video ad: its tracking URLs, its high and low video and its banner config.
 */
public class PrerollInfo implements Parcelable {

	private String impressionMyadseverUrl;
	private String impressionAnotheradseverUrl;
	private String startUrl;
	private String midpointUrl;
	private String completeUrl;
	private String adUrlHeigh;
	private String adUrlLow;
	private String bannerConfigUrl;

	public PrerollInfo() {
	}

	/**
	 * Reads must match writeToParcel field for field; a field added at a different position in one
	 * of them would shift every later value into the wrong field.
	 */
	private PrerollInfo(Parcel in) {
		impressionMyadseverUrl = in.readString();
		impressionAnotheradseverUrl = in.readString();
		startUrl = in.readString();
		midpointUrl = in.readString();
		completeUrl = in.readString();
		adUrlHeigh = in.readString();
		adUrlLow = in.readString();
		bannerConfigUrl = in.readString();
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(impressionMyadseverUrl);
		out.writeString(impressionAnotheradseverUrl);
		out.writeString(startUrl);
		out.writeString(midpointUrl);
		out.writeString(completeUrl);
		out.writeString(adUrlHeigh);
		out.writeString(adUrlLow);
		out.writeString(bannerConfigUrl);
	}

	public int describeContents() {
		// 0 because the contents are only strings, with no file descriptors.
		return 0;
	}

	public static final Parcelable.Creator<PrerollInfo> CREATOR = new Parcelable.Creator<PrerollInfo>() {
		public PrerollInfo createFromParcel(Parcel in) {
			return new PrerollInfo(in);
		}

		public PrerollInfo[] newArray(int size) {
			return new PrerollInfo[size];
		}
	};

	/**
	 * The high-quality video on Wi-Fi, the low one otherwise.
	 */
	public String getAdVideoUrl(Context context) {
		// Decided on every call, so the same object can give a different URL once the network
		// changes; either URL is null if its setter was never called.
		return HttpDataGetter.isWiFiActive(context) ? adUrlHeigh : adUrlLow;
	}

	public String getImpressionMyadseverUrl() {
		return impressionMyadseverUrl;
	}

	public void setImpressionMyadseverUrl(String impressionMyadseverUrl) {
		this.impressionMyadseverUrl = impressionMyadseverUrl;
	}

	public String getImpressionAnotheradseverUrl() {
		return impressionAnotheradseverUrl;
	}

	public void setImpressionAnotheradseverUrl(String impressionAnotheradseverUrl) {
		this.impressionAnotheradseverUrl = impressionAnotheradseverUrl;
	}

	public String getStartUrl() {
		return startUrl;
	}

	public void setStartUrl(String startUrl) {
		this.startUrl = startUrl;
	}

	public String getMidpointUrl() {
		return midpointUrl;
	}

	public void setMidpointUrl(String midpointUrl) {
		this.midpointUrl = midpointUrl;
	}

	public String getCompleteUrl() {
		return completeUrl;
	}

	public void setCompleteUrl(String completeUrl) {
		this.completeUrl = completeUrl;
	}

	public void setAdUrlHeigh(String adUrlHeigh) {
		this.adUrlHeigh = adUrlHeigh;
	}

	public void setAdUrlLow(String adUrlLow) {
		this.adUrlLow = adUrlLow;
	}

	public String getBannerConfigUrl() {
		return bannerConfigUrl;
	}

	public void setBannerConfigUrl(String bannerConfigUrl) {
		this.bannerConfigUrl = bannerConfigUrl;
	}
}
