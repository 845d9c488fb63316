/*
 * A song or ad entry that is Serializable, whose picture is fetched lazily from pictureURL and
 * then kept. The picture and its loaded flag are transient, so a deserialized copy has neither and
 * downloads again on its first getPicture. Two entries are equal when title, artist and album
 * match, null matching null; duration, pictureURL and isSong play no part.
 */
package com.callavik.vo;

import android.graphics.Bitmap;

import com.callavik.http.HttpDataGetter;

import java.io.Serializable;

/**
 * One entry of a station: a song, or an ad when isSong is false.
 */
public class SongInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String songTitle;
	private String artistName;
	private String albumInfo;
	private String pictureURL;
	private String duration;
	private boolean isSong;
	private transient Bitmap picture;
	private transient boolean isPictureLoaded;

	public String getSongTitle() {
		return songTitle;
	}

	public void setSongTitle(String songTitle) {
		this.songTitle = songTitle;
	}

	public String getArtistName() {
		return artistName;
	}

	public void setArtistName(String artistName) {
		this.artistName = artistName;
	}

	public String getAlbumInfo() {
		return albumInfo;
	}

	public void setAlbumInfo(String albumInfo) {
		this.albumInfo = albumInfo;
	}

	public void setPictureURL(String pictureURL) {
		this.pictureURL = pictureURL;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public boolean getIsSong() {
		return isSong;
	}

	public void setIsSong(boolean isSong) {
		this.isSong = isSong;
	}

	/**
	 * Downloads the picture on the first call and keeps it, also when the download fails.
	 */
	public Bitmap getPicture() {
		if (!isPictureLoaded) {
			// Set before the download, so each object tries at most once and later calls return
			// whatever that one attempt gave.
			isPictureLoaded = true;
			picture = HttpDataGetter.getPicture(pictureURL);
		}
		return picture;
	}

	/**
	 * The picture kept by getPicture, never downloaded here.
	 */
	public Bitmap getPicture2() {
		return picture;
	}

	public boolean isNull() {
		// True only when all three text fields are null or empty; an entry with just a title is
		// not null.
		return isEmpty(songTitle) && isEmpty(artistName) && isEmpty(albumInfo);
	}

	private static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SongInfo)) {
			return false;
		}
		SongInfo other = (SongInfo) o;
		return same(songTitle, other.songTitle) && same(artistName, other.artistName)
				&& same(albumInfo, other.albumInfo);
	}

	@Override
	public int hashCode() {
		// Equal objects build the same joined string, a null field giving the text null, so
		// hashCode agrees with equals.
		return (songTitle + "|" + artistName + "|" + albumInfo).hashCode();
	}
}
