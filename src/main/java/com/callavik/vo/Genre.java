/*
 * A genre's id and display name, both kept as strings.
 */
package com.callavik.vo;

public class Genre {

	private String genreId;
	private String genreName;

	public String getGenreId() {
		return genreId;
	}

	public void setGenreId(String genreId) {
		this.genreId = genreId;
	}

	public String getGenreName() {
		return genreName;
	}

	public void setGenreName(String genreName) {
		this.genreName = genreName;
	}
}
