/*
 * Accepts connections on a fixed local port in an endless loop and hands each one to a new
 * HttpRequestHandler on its own thread. Before the new handler starts, the previous one is stopped
 * with exit(), so only the newest connection keeps streaming. The static PlayStationMusic must be
 * set before a player connects, and isStart turns true after the first handler starts.
 */
package com.callavik.play;

import com.callavik.GlobalVariable;
import com.callavik.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class HttpServer implements Runnable {
	private static boolean isStart = false;
	private HttpRequestHandler httpRequestHandler;
	private static PlayStationMusic playStationMusic;
	private static final String TAG = HttpServer.class.getName();

	public static boolean isStart() {
		return isStart;
	}

	public void run() {
		ServerSocket server_socket;
		try {
			final int port = GlobalVariable.LOCAL_HTTPSERVER_PORT;
			server_socket = new ServerSocket(port);
			Log.i(TAG, "httpServer running on port "
					+ server_socket.getLocalPort());
			while (true) {
				Socket socket = server_socket.accept();
				try {
					if (this.httpRequestHandler != null) {
						this.httpRequestHandler.exit();
					}
					httpRequestHandler = new HttpRequestHandler(socket,
							playStationMusic);
					Thread thread = new Thread(httpRequestHandler);
					thread.start();
					isStart = true;
					Log.i(TAG, "Http Server have started");
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				}

			}
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	public static void setPlayStationMusic(PlayStationMusic nowPlaying) {
		HttpServer.playStationMusic = nowPlaying;
	}

	public static PlayStationMusic getPlayStationMusic() {
		return HttpServer.playStationMusic;
	}
}
