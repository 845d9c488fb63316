package com.callavik.util;

/**
 * The stream buffer between the FLV download and the local stream server. The library's default
 * of 1 KiB holds less than one FLV tag, which the server reads whole, so it gets room for many.
 */
public class CircularByteBuffer extends com.Ostermiller.util.CircularByteBuffer {

	public static final int BUFFER_SIZE = 256 * 1024;

	public CircularByteBuffer() {
		super(BUFFER_SIZE);
	}
}
