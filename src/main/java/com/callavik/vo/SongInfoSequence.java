package com.callavik.vo;

import java.util.LinkedList;

/**
 * The last songs of a station, oldest first, with a cursor for swiping through them. Adding a
 * song drops the oldest past the size and puts the cursor on the new one.
 */
public class SongInfoSequence {

	private final int size;
	private final LinkedList<SongInfo> songs = new LinkedList<SongInfo>();
	private int cursor = -1;

	public SongInfoSequence(int size) {
		this.size = size;
	}

	public synchronized void add(SongInfo songInfo) {
		songs.addLast(songInfo);
		if (songs.size() > size) {
			songs.removeFirst();
		}
		cursor = songs.size() - 1;
	}

	public synchronized SongInfo getLastItem() {
		return songs.isEmpty() ? null : songs.getLast();
	}

	public synchronized boolean hasNext() {
		return cursor < songs.size() - 1;
	}

	public synchronized SongInfo next() {
		return songs.get(++cursor);
	}

	public synchronized boolean hasPrevious() {
		return cursor > 0;
	}

	public synchronized SongInfo previous() {
		return songs.get(--cursor);
	}
}
