/*
 * Holds the preroll config as plain fields: the preroll and static-banner switches, site and
 * partner ids, four list sizes, and the texts, link labels and links for sharing a song or a
 * station on Facebook or Twitter. The class has no logic of its own and checks nothing, so each
 * value stays as set, with null or 0 for fields whose setter was never called.
 */
package com.callavik.vo;

/**
 * The preroll config: preroll and banner switches, list sizes and the sharing texts.
 */
public class PrerollCheckInfo {

	/**
	 * Kept as strings, not booleans, so the class gives these switches no meaning; whoever reads
	 * them compares the text.
	 */
	private String prerollSwitch;
	private String prerollWiFi;
	/**
	 * An int, unlike the string switches around it; 0 until set.
	 */
	private int prerollStation;
	private String staticBannerSwitch;
	/**
	 * Ids are strings, so their text is kept as given, leading zeros included.
	 */
	private String siteID;
	private String partnerID;
	/**
	 * The four list sizes have setters but no getters here; each is 0 until its setter runs.
	 */
	private int favStationNo;
	private int favSongNo;
	private int historyStationNo;
	private int historySongNo;
	/**
	 * Each Facebook text has its own link label and link, for songs and stations apart; the
	 * Twitter texts come alone, without label or link.
	 */
	private String facebookSong;
	private String facebookSongLinkLable;
	private String facebookSongLink;
	private String facebookStation;
	private String facebookStationLinkLable;
	private String facebookStationLink;
	private String twitterSong;
	private String twitterStation;

	public String getPrerollSwitch() {
		return prerollSwitch;
	}

	public void setPrerollSwitch(String prerollSwitch) {
		this.prerollSwitch = prerollSwitch;
	}

	public String getPrerollWiFi() {
		return prerollWiFi;
	}

	public void setPrerollWiFi(String prerollWiFi) {
		this.prerollWiFi = prerollWiFi;
	}

	public int getPrerollStation() {
		return prerollStation;
	}

	public void setPrerollStation(int prerollStation) {
		this.prerollStation = prerollStation;
	}

	public String getStaticBannerSwitch() {
		return staticBannerSwitch;
	}

	public void setStaticBannerSwitch(String staticBannerSwitch) {
		this.staticBannerSwitch = staticBannerSwitch;
	}

	public String getSiteID() {
		return siteID;
	}

	public void setSiteID(String siteID) {
		this.siteID = siteID;
	}

	public String getPartnerID() {
		return partnerID;
	}

	public void setPartnerID(String partnerID) {
		this.partnerID = partnerID;
	}

	public void setFavStationNo(int favStationNo) {
		this.favStationNo = favStationNo;
	}

	public void setFavSongNo(int favSongNo) {
		this.favSongNo = favSongNo;
	}

	public void setHistoryStationNo(int historyStationNo) {
		this.historyStationNo = historyStationNo;
	}

	public void setHistorySongNo(int historySongNo) {
		this.historySongNo = historySongNo;
	}

	public String getFacebookSong() {
		return facebookSong;
	}

	public void setFacebookSong(String facebookSong) {
		this.facebookSong = facebookSong;
	}

	public String getFacebookSongLinkLable() {
		return facebookSongLinkLable;
	}

	public void setFacebookSongLinkLable(String facebookSongLinkLable) {
		this.facebookSongLinkLable = facebookSongLinkLable;
	}

	public String getFacebookSongLink() {
		return facebookSongLink;
	}

	public void setFacebookSongLink(String facebookSongLink) {
		this.facebookSongLink = facebookSongLink;
	}

	public String getFacebookStation() {
		return facebookStation;
	}

	public void setFacebookStation(String facebookStation) {
		this.facebookStation = facebookStation;
	}

	public String getFacebookStationLinkLable() {
		return facebookStationLinkLable;
	}

	public void setFacebookStationLinkLable(String facebookStationLinkLable) {
		this.facebookStationLinkLable = facebookStationLinkLable;
	}

	public String getFacebookStationLink() {
		return facebookStationLink;
	}

	public void setFacebookStationLink(String facebookStationLink) {
		this.facebookStationLink = facebookStationLink;
	}

	public String getTwitterSong() {
		return twitterSong;
	}

	public void setTwitterSong(String twitterSong) {
		this.twitterSong = twitterSong;
	}

	public String getTwitterStation() {
		return twitterStation;
	}

	public void setTwitterStation(String twitterStation) {
		this.twitterStation = twitterStation;
	}
}
