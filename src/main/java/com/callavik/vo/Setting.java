package com.callavik.vo;

/**
 * The user's settings: audioFlag asks for the high-quality stream.
 */
public class Setting {

	private boolean audioFlag;

	public boolean getAudioFlag() {
		return audioFlag;
	}

	public void setAudioFlag(boolean audioFlag) {
		this.audioFlag = audioFlag;
	}
}
