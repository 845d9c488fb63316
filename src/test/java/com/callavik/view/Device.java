package com.callavik.view;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.callavik.GlobalVariable;
import com.callavik.http.HttpDataGetter;
import com.callavik.http.HttpStationAdGetter;
import com.callavik.play.HttpPrerollCheck;
import com.callavik.play.NowPlayingActivity;
import com.callavik.play.PlayPramGetter;
import com.callavik.play.PlayStationMusic;
import com.callavik.standin.RadioServices;
import com.callavik.util.EventLock;

import java.io.InputStream;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Does the device's part for the host run and the tests: starts the activities and the service
 * that the app asks for, connects bindService to the real service, lets time pass on the main
 * thread, and reads the local stream as the device's player would.
 */
public class Device {

	public static final int SONG_MILLIS = 8000;
	public static final int VIDEO_MILLIS = 2000;

	public final RadioServices services;
	public final Application app;
	public PlayStationMusic service;
	public Activity current;

	public Device() throws Exception {
		services = RadioServices.start();
		app = RuntimeEnvironment.getApplication();
		resetApp();
		if (Boolean.getBoolean("app.debug")) {
			com.callavik.Log.setDebug(android.util.Log.VERBOSE);
			org.robolectric.shadows.ShadowLog.stream = System.out;
		}
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(dataSource.toString()
				.contains(".mp4") ? VIDEO_MILLIS : SONG_MILLIS, 200));
	}

	/** A new process: the app's statics as they are at its start. */
	private static void resetApp() {
		if (PlayStationMusic.playStationMusic != null) {
			PlayStationMusic.playStationMusic.exit();
		}
		PlayStationMusic.playStationMusic = null;
		com.callavik.play.HttpRequestHandler.isShowException = false;
		PlayStationMusic.playPramGetter = null;
		NowPlayingActivity.playPramGetter = null;
		NowPlayingActivity.isReEntryStation = false;
		NowPlayingActivity.isPlaying = true;
		PlayPramGetter.listenerID = null;
		HttpPrerollCheck.prerollCheckInfo = null;
		HttpPrerollCheck.prerollCheckInfo_prod = null;
		HttpPrerollCheck.prerollCheckInfo_staging = null;
		HttpPrerollCheck.playStationNum = -1;
		HttpStationAdGetter.stationAdMap.clear();
		HttpDataGetter.FAV_STATIONS_ID = null;
		HttpDataGetter.isSelectWifiProxy = false;
		CommonActivity.setting = null;
		CommonActivity.defaultStation = null;
		CommonActivity.isTestAd = false;
		SplashActivity.ifReentry = false;
		ScreenManager.getScreenManager().popAllActivity();
		EventLock.free();
		GlobalVariable.SKIP_LIMIT = 6;
	}

	/** Lets ms pass, the main thread working as it goes. */
	public void pump(long ms) {
		for (long t = 0; t < ms; t += 20) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			sleep(20);
		}
	}

	/** Pumps until the condition holds; false after timeoutMs. */
	public boolean waitFor(BooleanSupplier condition, long timeoutMs) {
		for (long t = 0; t < timeoutMs; t += 20) {
			if (condition.getAsBoolean()) {
				return true;
			}
			pump(20);
		}
		return condition.getAsBoolean();
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	public <T extends Activity> T launch(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
		// a service started in onCreate is up before the main thread's next message
		createStartedService();
		current = controller.start().postCreate(null).resume().visible().get();
		createSurfaces(current.getWindow().getDecorView());
		return controller.get();
	}

	/** The display gives each video view its surface. */
	private static void createSurfaces(View view) {
		if (view instanceof SurfaceView) {
			ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
				callback.surfaceCreated(holder);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				createSurfaces(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	/** Creates the service that the app started, and hands its binder to bindService. */
	private void createStartedService() {
		Intent started = shadowOf(app).getNextStartedService();
		if (started != null && service == null) {
			service = Robolectric.buildService(PlayStationMusic.class, started).create().get();
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayStationMusic.class),
					service.onBind(started));
		}
	}

	/** Starts the app from its launcher. */
	public SplashActivity start() {
		return launch(SplashActivity.class, new Intent(app, SplashActivity.class));
	}

	/**
	 * Waits until the app asks for another screen, and opens it; null when it asks for none within
	 * timeoutMs.
	 */
	public Activity follow(long timeoutMs) {
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, timeoutMs);
		if (next[0] == null || next[0].getComponent() == null) {
			return null;
		}
		try {
			return launch(Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Follows screens until one of the type opens. */
	public <T extends Activity> T followTo(Class<T> type, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		Activity a = current;
		while (!type.isInstance(a) && System.currentTimeMillis() < end) {
			a = follow(end - System.currentTimeMillis());
		}
		return type.isInstance(a) ? type.cast(a) : null;
	}

	/** A view that a screen keeps in a private field, as a finger finds it on the screen. */
	public static View view(Activity activity, String field) {
		for (Class<?> type = activity.getClass(); type != null; type = type.getSuperclass()) {
			try {
				java.lang.reflect.Field f = type.getDeclaredField(field);
				f.setAccessible(true);
				return (View) f.get(activity);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		throw new IllegalArgumentException(field);
	}

	/** True once the stand-in was asked for a URL that holds part. */
	public boolean asked(String part) {
		for (String request : services.getRequests()) {
			if (request.contains(part)) {
				return true;
			}
		}
		return false;
	}

	/** What the screen shows: the text and the images drawn by its views. */
	public static String screen(Activity activity) {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		StringBuilder shown = new StringBuilder(shadowOf(canvas).getDescription());
		for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
			shown.append("\nText \"").append(shadowOf(canvas).getDrawnTextEvent(i).text).append('"');
		}
		return shown.toString();
	}

	/**
	 * Reads the local stream server as the device's player does, on a thread of its own: connects
	 * to port 1500, asks for /AudioStream and counts into read[0] the audio bytes that come, until
	 * count bytes have come or the stream ends.
	 */
	public Thread readLocalStream(final long count, final long[] read) {
		Thread player = new Thread() {
			public void run() {
				try (Socket socket = new Socket("localhost", 1500)) {
					socket.getOutputStream().write("GET /AudioStream HTTP/1.0\r\n\r\n".getBytes());
					InputStream in = socket.getInputStream();
					byte[] buf = new byte[4096];
					int len;
					while (read[0] < count && (len = in.read(buf)) > 0) {
						read[0] += len;
					}
				} catch (Exception e) {
					// the stream ended
				}
			}
		};
		player.start();
		return player;
	}
}
