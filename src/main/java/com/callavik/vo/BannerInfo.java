package com.callavik.vo;

/**
 * A banner ad: its image and where a click leads.
 */
public class BannerInfo {

	private String bannerImageUrl;
	private String bannerAdUrl;

	public void setBannerImageUrl(String bannerImageUrl) {
		this.bannerImageUrl = bannerImageUrl;
	}

	public void setBannerAdUrl(String bannerAdUrl) {
		this.bannerAdUrl = bannerAdUrl;
	}
}
