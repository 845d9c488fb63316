/*
 * Serves a remote audio stream to a local player over a one-shot HTTP connection. The constructor
 * takes stream settings from the PlayStationMusic's parameter getter. run() starts a download
 * thread that copies the remote stream into a circular byte buffer, then answers the request by
 * relaying the buffer's other end to the socket. In non-interactive mode the relayed data is split
 * into length-prefixed chunks, and short chunks carry now-playing or ad text that is turned into
 * broadcasts on separate threads. The volatile flags isKilled, isPlaying and gaptime are shared
 * with exit(), pause(), play() and the download thread, which stop, pause or pace the relay loop.
 */
package com.callavik.play;

import android.content.Intent;

import com.callavik.Log;
import com.callavik.util.CircularByteBuffer;
import com.callavik.util.LogUtil;
import com.callavik.util.StringUtil;
import com.callavik.vo.SongInfo;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.StringTokenizer;

public class HttpRequestHandler implements Runnable {
	final static String CRLF = "\r\n";
	private static final String TAG = HttpRequestHandler.class.getName();
	/**
	 * Static, so once a not-found stream has been reported, later handlers skip the report until
	 * something sets it back to false.
	 */
	public static boolean isShowException = false;
	private Socket socket;
	private OutputStream output;
	private BufferedReader br;
	private volatile boolean isKilled = false;
	private volatile boolean isPlaying = true;
	/**
	 * Sleep between polls of the relay loop in milliseconds; play() sets 10 and pause() sets 50.
	 */
	private volatile int gaptime = 10;
	/**
	 * Number of bytes the non-interactive loop reads next; getNextLen() recomputes it from the
	 * last two bytes of each chunk.
	 */
	private int flvHeadTagSize = 17;
	private String streamURL;
	private DownloaDataThread downloaDataThread;
	/**
	 * Counts empty polls toward showing the buffering indicator; the non-interactive loop also
	 * lowers it whenever data arrives, so a steady stream earns extra headroom.
	 */
	private int bufferTimes = 0;
	private boolean isBuffering = false;
	private PlayPramGetter playPramGetter;
	private PlayStationMusic playStationMusic;
	private NowPlayingActivity nowPlayingActivity;
	/**
	 * Whether the last metadata chunk was a song, so that only the first ad after a song is
	 * broadcast.
	 */
	private boolean beforeSongIsMUS;
	/**
	 * Last song accepted by disposeSong(), used to drop repeats of the same metadata.
	 */
	private SongInfo beforSongInfo;
	private CircularByteBuffer downloadBuf;
	private boolean isIntractive;

	public HttpRequestHandler(Socket socket, PlayStationMusic playStationMusic)
			throws Exception {
		this.playStationMusic = playStationMusic;
		this.downloadBuf = new CircularByteBuffer();
		this.playPramGetter = playStationMusic.getPlayPramGetter();
		// Without a parameter getter the socket is never stored and streamURL stays null, so run()
		// does nothing.
		if (this.playPramGetter != null) {
			this.isIntractive = this.playPramGetter.isInteractive();
			this.streamURL = this.playPramGetter.getPlayMediaUrl();
			Log.i(TAG,"streamURL:"+this.streamURL);
			this.socket = socket;
			this.output = socket.getOutputStream();
			this.br = new BufferedReader(new InputStreamReader(
					socket.getInputStream()));
			playStationMusic.setHttpRequestHandler(this);

		}
	}

	/**
	 * Stops the relay loop and the download thread, then releases the buffer ends, the reader, the
	 * writer and the socket; each close has its own try, so one failure does not skip the rest.
	 */
	public void exit() {
		this.isKilled = true;
		if (this.downloadBuf != null && this.downloadBuf.getOutputStream() != null) {
			try {
				this.downloadBuf.getOutputStream().close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (this.downloadBuf != null && this.downloadBuf.getInputStream() != null) {
			try {
				this.downloadBuf.getInputStream().close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (downloaDataThread != null) {
			downloaDataThread.abort();
		}
		if (this.output != null) {
			try {
				this.output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (this.br != null) {
			try {
				this.br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (this.socket != null && !this.socket.isClosed()) {
			try {
				this.socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void run() {
		try {
			if (this.streamURL != null) {
				Log.i(TAG, "downloaDataThread is start....");
				// The download starts before the request is read, so data can collect in the
				// buffer while the player sends its headers.
				this.downloaDataThread = new DownloaDataThread(this.streamURL);
				this.downloaDataThread.start();
				this.processRequest();
			}
		} catch (Exception e) {
			Log.i(TAG, "downloaDataThread Exception..:" + e.getMessage());
			e.printStackTrace();
			this.exit();
		}
	}

	private void processRequest() throws Exception {
		// A null name, returned after an I/O error while reading headers, falls through to the 404
		// branch.
		String fileName = getFileName(br);
		Log.i(TAG, "processRequest socket Response:" + fileName);
		String contentTypeLine, contentLengthLine, entityBody;
		// Only the path /AudioStream gets audio: an HTTP/1.0 header with a fixed large
		// Content-Length, then a body that runs until the relay loop ends.
		if (fileName != null && fileName.equals("/AudioStream")) {
			contentTypeLine = "Content-type:audio/mpeg" + CRLF;
			contentLengthLine = "Content-Length:1113578000" + CRLF;
			String statusLine = "HTTP/1.0 200 OK" + CRLF;
			output.write(statusLine.getBytes());
			output.write(contentTypeLine.getBytes());
			output.write(contentLengthLine.getBytes());
			output.write(CRLF.getBytes());

			output.flush();
			Log.i(TAG, "processRequest output flush:");
			InputStream inputStream = this.downloadBuf.getInputStream();
			// Blocks in the chosen loop until isKilled is set by exit() or by the download thread.
			if (isIntractive) {
				processIntractive(inputStream);
			} else {
				processNoIntractive(inputStream);
			}
		} else {
			contentTypeLine = "Content-type:text/html" + CRLF;
			entityBody = "<HTML>"
					+ "<HEAD><TITLE>404 Not Found</TITLE></HEAD>"
					+ "<BODY>404 Not Found" + "<br>usage:http://yourHostName:port"
					+ "/fileName.html" + "</BODY></HTML>";
			contentLengthLine = "Content-Length:" + entityBody.getBytes().length + CRLF;
			String statusLine = "HTTP/1.0 404 Not Found" + CRLF;
			output.write(statusLine.getBytes());
			output.write(contentTypeLine.getBytes());
			output.write(contentLengthLine.getBytes());
			output.write(CRLF.getBytes());
			output.write(entityBody.getBytes());
		}
		// Reached after the loop ends; close errors are only logged because the connection is
		// finished either way.
		try {
			output.close();
			br.close();
			socket.close();
		} catch (Exception e) {
			Log.e(TAG, "processRequest Exception:" + e.getMessage());
		}
		
	}

	/**
	 * Relays length-prefixed chunks: each read asks for flvHeadTagSize bytes, and the last two
	 * bytes of the chunk give the size of the next read. Chunks under 1200 bytes are parsed as
	 * UTF-8 text for NowPlaying or Ads markers and never reach the player; larger ones are written
	 * to the socket.
	 */
	private void processNoIntractive(InputStream inputStream)
			throws IOException {
		this.nowPlayingActivity = playStationMusic.getView();

		Log.i(TAG, "processNoIntractive:" + isKilled + isPlaying
				+ inputStream.available() + this.flvHeadTagSize);
		byte[] buf = new byte[2048];
		byte[] pasuBuf = new byte[2];
		while (!isKilled) {
			if (isPlaying) {
				if (inputStream.available() > this.flvHeadTagSize) {
					// Each chunk read lowers bufferTimes by 15, down to -3000. Starting from 0
					// that floor is reached after 200 chunks, and then 3601 empty polls, at least
					// 36 seconds of 10 ms sleeps, must pass before the indicator shows.
					if (bufferTimes > (-3000)) {
						bufferTimes -= 15;
					}
					// The indicator is hidden only once the player reports that it is prepared.
					if (isBuffering && playStationMusic.isPrepared()) {
						isBuffering = false;
						playStationMusic.bufferingDisAppear();
					}
					if (flvHeadTagSize > buf.length) {
						buf = new byte[flvHeadTagSize];
					}
					int numread = inputStream.read(buf, 0, flvHeadTagSize);
					// Worked example: if the chunk ends with bytes 0x01 0x02, the next read asks
					// for 258 + 15 = 273 bytes, and buf is enlarged to that size before the read.
					this.flvHeadTagSize = getNextLen(buf, flvHeadTagSize);
					// End of stream ends the relay and, back in processRequest, the connection.
					if (numread <= 0) {
						return;
					}
					if (numread < 1200) {
						try {
							String songInfoStr = new String(buf, 0, numread, "utf-8");
							if (songInfoStr.indexOf("NowPlaying") > -1) {
								disposeSong(songInfoStr);
							} else if (songInfoStr.indexOf("Ads") > -1) {
								disposeAd();
							}
						} catch (Exception e) {
							Log.i(TAG,
									"processNoIntractive Exception:"
											+ e.getMessage());
						}
					} else {
						output.write(buf, 0, numread);
					}
				} else {
					// bufferTimes stays below 1000 and is reset to 0 when the indicator appears,
					// so the count starts over for the next stall.
					if (!isBuffering && bufferTimes < 1000) {
						bufferTimes++;
						if (bufferTimes > 600) {
							Log.i(TAG, "bufferingAppear" + bufferTimes
									+ "--------" + isBuffering + "===isPlaying=="
									+ isPlaying);
							if (!isBuffering) {
								this.playStationMusic.bufferingAppear();
								bufferTimes = 0;
								isBuffering = true;
							}

						}
					}
				}
				sleep(gaptime);
			} else {
				// While paused, two zero bytes are written every gaptime, 50 ms after pause(), and
				// the stream data stays in the buffer.
				this.output.write(pasuBuf, 0, 2);
				sleep(gaptime);
			}
		}
	}

	/**
	 * Copies the buffer to the socket unchanged, up to 2048 bytes per read, with no metadata
	 * parsing. Each read resets bufferTimes, and more than 800 empty polls in a row show the
	 * buffering indicator.
	 */
	private void processIntractive(InputStream inputStream) throws IOException {
		this.nowPlayingActivity = this.playStationMusic.getView();
		byte[] buf = new byte[2048];
		while (!this.isKilled) {
			// While paused, this loop neither reads nor writes.
			if (this.isPlaying) {
				if (inputStream.available() > this.flvHeadTagSize) {
					bufferTimes = 0;
					if (isBuffering) {
						isBuffering = false;
						playStationMusic.bufferingDisAppear();
					}
					int numread = inputStream.read(buf);
					output.write(buf, 0, numread);
				} else {
					bufferTimes++;
					if (bufferTimes > 800 && !isBuffering) {
						playStationMusic.bufferingAppear();
						Log.i(TAG, "bufferingAppear" + bufferTimes);
						bufferTimes = 0;
						isBuffering = true;
					}
				}
				sleep(gaptime);
			}

		}
	}

	/**
	 * An interruption is only logged, so it cannot stop the relay loops; only isKilled does.
	 */
	private void sleep(long gaptime) {
		try {
			Thread.sleep(gaptime);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	// Next read length: big-endian 16-bit value in the last two bytes of the current chunk, plus 15.
	private int getNextLen(byte[] buf, int oldLen) {
		byte bit2 = buf[oldLen - 1];
		byte bit1 = buf[oldLen - 2];
		int ans = 0;
		ans += (bit2 & 0xFF) << 0;
		ans += (bit1 & 0xFF) << 8;
		return ans + 15;
	}

	/**
	 * A repeat of the previous song changes nothing. Otherwise the song is broadcast only when it
	 * is not empty and differs from the last item of the shared song sequence; when it matches
	 * that item, the item becomes the remembered song.
	 */
	private void disposeSong(String songInfoStr) {
		SongInfo songInfo = this.getSongInfo(songInfoStr);
		this.beforeSongIsMUS = true;
		if (this.beforSongInfo != null && this.beforSongInfo.equals(songInfo)) {
			this.beforSongInfo = songInfo;
		} else {
			SongInfo lastItem = NowPlayingActivity.playPramGetter
					.getSongInfoSequence().getLastItem();
			if (!songInfo.equals(lastItem) && !songInfo.isNull()) {
				FlvChangSongInfoThread thread = new FlvChangSongInfoThread(
						this.nowPlayingActivity, songInfo);
				thread.start();
				beforSongInfo = songInfo;
			} else {
				if (lastItem != null) {
					beforSongInfo = lastItem;
				}
			}
		}
	}

	/**
	 * Marks the shared parameters as not a song on every ad chunk, but broadcasts the ad break
	 * only for the first ad after a song.
	 */
	private void disposeAd() {
		NowPlayingActivity.playPramGetter.setIsSong(false);
		if (this.beforeSongIsMUS) {
			FlvChangSongInfoThread thread = new FlvChangSongInfoThread(
					this.nowPlayingActivity, null);
			thread.start();
			this.beforeSongIsMUS = false;
		}
	}

	/**
	 * Each field is the text starting three characters past its key and ending where the following
	 * key begins, trimmed: Album ends at Artist, Artist at BreakAdId, IMGURL at Label and Title at
	 * Type. A missing key makes indexOf return -1, so substring throws, and processNoIntractive
	 * catches and logs that.
	 */
	public SongInfo getSongInfo(String infoStr) {
		SongInfo songInfo = new SongInfo();

		String albumKey = "Album";
		String artistKey = "Artist";
		String buyKey = "BreakAdId";
		String imageUrlKey = "IMGURL";
		String lableKey = "Label";
		String titleKey = "Title";
		String typeKey = "Type";

		String album = infoStr
				.substring(
						infoStr.indexOf(albumKey) + albumKey.length() + 3,
						infoStr.indexOf(artistKey, infoStr.indexOf(albumKey)))
				.trim();
		String artist = infoStr
				.substring(
						infoStr.indexOf(artistKey) + artistKey.length() + 3,
						infoStr.indexOf(buyKey, infoStr.indexOf(artistKey)))
				.trim();
		String imageUrl = infoStr
				.substring(
						infoStr.indexOf(imageUrlKey) + imageUrlKey.length() + 3,
						infoStr.indexOf(lableKey, infoStr.indexOf(imageUrlKey)))
				.trim();
		String title = infoStr
				.substring(
						infoStr.indexOf(titleKey) + titleKey.length() + 3,
						infoStr.indexOf(typeKey, infoStr.indexOf(titleKey)))
				.trim();
		songInfo.setAlbumInfo(StringUtil.subStr(album, '['));
		songInfo.setArtistName(artist);
		songInfo.setPictureURL(imageUrl);
		songInfo.setSongTitle(title);
		songInfo.setIsSong(true);
		
		Log.i(TAG, "getSongInfo377:" + songInfo.getAlbumInfo()+":"+songInfo.getSongTitle());
		return songInfo;
	}

	/**
	 * Reads header lines until a blank line or a GET request line and returns the second token of
	 * that line, the requested path; an IOException yields null.
	 */
	private String getFileName(BufferedReader br) {
		String fileName = null;
		try {
			while (true) {
				String headerLine = br.readLine();
				Log.i(TAG, " getFileName:" + headerLine);
				if (headerLine.equals(CRLF) || headerLine.equals(""))
					break;
				StringTokenizer s = new StringTokenizer(headerLine);
				String token = s.nextToken();
				if (token.equals("GET")) {
					fileName = s.nextToken();
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return fileName;
	}

	/**
	 * Builds the player broadcast, with the given action under the extra key "action".
	 */
	public Intent intent(String inAction) {
		return new Intent(PlayStationMusic.kMessagePlayer).putExtra("action", inAction);
	}

	/**
	 * Only flags the relay loop; the socket stays open, and the loop handles output while paused.
	 */
	public void pause() {
		this.isPlaying = false;
		this.gaptime = 50;
	}

	public synchronized void play() {
		this.isPlaying = true;
		this.gaptime = 10;
	}

	public void setBuffering(boolean isBuffering) {
		this.isBuffering = isBuffering;
	}

	/**
	 * Producer side of the buffer: reads the remote stream in 512-byte blocks and writes them to
	 * the output end of the buffer, which the relay loop reads.
	 */
	private class DownloaDataThread extends Thread {
		private String streamURL;
		private HttpURLConnection cn;
		protected volatile boolean isKillDownload;
		protected InputStream inputStream;
		private OutputStream out;

		public DownloaDataThread(String streamURL) {
			this.streamURL = streamURL;
			this.out = downloadBuf.getOutputStream();
		}

		private void download() {
			try {
				cn = (HttpURLConnection) (new URL(this.streamURL))
						.openConnection();
				Log.i(TAG, "http length:=" + cn.getContentLength());
				Log.i(TAG, "http getResponseCode:=" + cn.getResponseCode());

				Log.i(TAG, "http getDoInput:=" + cn.getDoInput());

				this.inputStream = cn.getInputStream();

				byte[] buf = new byte[512];
				while (!isKillDownload) {
					int readLen = this.inputStream.read(buf);
					if (readLen == -1) {
						// the stream ended: the serving loop stops too
						isKilled = true;
						break;
					}
					this.out.write(buf, 0, readLen);
				}
				Log.i(TAG, "DownloaDataThread is killed----");
			} catch (FileNotFoundException e) {
				Log.i(TAG, e.getMessage(), e);
				Log.i(TAG, "11111111111:"+isShowException+"---------"+nowPlayingActivity);
				if (!isShowException && nowPlayingActivity != null) {
					isShowException = true;
					playStationMusic.notPlayingExit();
					nowPlayingActivity.stationNotPlayHandler.sendEmptyMessage(0);
					playStationMusic.exitPlaying();
				}
				return;
			} catch (Exception e) {
				Log.i(TAG, " download Exception" + e.getMessage(), e);
				isKilled = true;
				return;
			} finally {
				// Runs on every path, so the connection is released however download() ends.
				abort();
			}
		}

		public void run() {
			this.download();
		}

		/**
		 * Called from exit() on another thread and from download() itself; the flag stops the read
		 * loop at its next check, and closing the stream and disconnecting release the connection.
		 */
		public void abort() {
			Log.i(TAG, "abort()");
			isKillDownload = true;
			if (this.inputStream != null) {
				try {
					this.inputStream.close();
				} catch (IOException e) {
					Log.i(TAG, "IOException()" + e.getMessage());

					e.printStackTrace();
				}
			}
			if (this.cn != null) {
				this.cn.disconnect();
				this.cn = null;
			}
		}
	}

	public void setNowPlayingActivity(NowPlayingActivity nowPlayingActivity) {
		this.nowPlayingActivity = nowPlayingActivity;
	}

	/**
	 * Sends the song-change broadcast off the relay thread. A song is stored in the shared
	 * parameters and the stored copy is sent; a null song sends an empty SongInfo instead.
	 */
	private class FlvChangSongInfoThread extends Thread {
		private NowPlayingActivity nowplayingAcitvity;
		private SongInfo songInfo;

		public FlvChangSongInfoThread(NowPlayingActivity nowplayingAcitvity,
				SongInfo songInfo) {
			this.nowplayingAcitvity = nowplayingAcitvity;
			this.songInfo = songInfo;
		}

		public void run() {
			try {

				if (this.songInfo != null) {
					playPramGetter.setIsSong(true);
					playPramGetter.setSongInfo(this.songInfo);
					this.songInfo.setIsSong(true);
					playStationMusic.sendBroadcast(intent("changeSongInfo").putExtra("songInfo",
							playPramGetter.getSongInfo()));
					LogUtil.d(this, "run", "send message song title:"
							+ playPramGetter.getSongInfo().getSongTitle());
				} else {
					// An ad break reaches Now Playing as a non-song entry.
					playPramGetter.setIsSong(false);
					this.songInfo = new SongInfo();
					playStationMusic.sendBroadcast(intent("changeSongInfo").putExtra(
							"songInfo", this.songInfo));
					LogUtil.d(this, "run", "send message: ad break");
				}
			} catch (Exception e) {
				Log.e(TAG, "FlvChangSongInfoThread" + e.getMessage());
			}
		}
	}
}
