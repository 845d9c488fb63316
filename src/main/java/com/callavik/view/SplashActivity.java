package com.callavik.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.callavik.R;
import com.callavik.http.HttpDataGetter;
import com.callavik.http.HttpStationAdGetter;
import com.callavik.http.HttpVersionCheck;
import com.callavik.play.HttpPrerollCheck;
import com.callavik.play.NowPlayingActivity;
import com.callavik.play.PlayStationMusic;
import com.callavik.play.PrerollPramGetter;
import com.callavik.play.VideoPlayActivity;
import com.callavik.util.DBAdapter;
import com.callavik.view.component.ExceptionDialog;
import com.callavik.vo.PrerollInfo;

import java.util.Vector;

/**
 * The launcher: starts the playback service, runs the start checks, then plays the default
 * station or opens the search screen. Opened again from the playback notification while a
 * station plays, it brings back that station's Now Playing screen.
 */
public class SplashActivity extends Activity {

	/** Set when a screen left over from an earlier start must close itself as it opens. */
	public static boolean ifReentry = false;

	/** A station start is loading and will open its screen. */
	private static boolean isLoadingStation = false;

	/** How long a station start waits for the preroll ad's description, in ms. */
	private static final int PREROLL_WAIT = 30000;

	protected Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (PlayStationMusic.playStationMusic != null && PlayStationMusic.playStationMusic.isPlaying()
				&& NowPlayingActivity.getCurrentNowPlaying() != null) {
			NowPlayingActivity.isReEntryStation = true;
			NowPlayingActivity.exitCurrentNowPlaying();
			startActivity(new Intent(this, NowPlayingActivity.class));
			finish();
			return;
		}
		// Opened again while an earlier start still loads: the screen that start opens closes itself.
		ifReentry = isLoadingStation;
		ImageView splash = new ImageView(this);
		splash.setImageResource(R.drawable.splash);
		setContentView(splash);
		startService(new Intent(this, PlayStationMusic.class));
		runChecks();
	}

	private void runChecks() {
		new Thread() {
			public void run() {
				try {
					final Vector<String> version = new HttpVersionCheck().getVersionInfo();
					new HttpPrerollCheck().check();
					new HttpStationAdGetter().getAllStationAdList();
					DBAdapter dbAdapter = DBAdapter.getInstance(SplashActivity.this);
					CommonActivity.setting = dbAdapter.getSetting();
					CommonActivity.defaultStation = dbAdapter.getDefaultStation();
					HttpDataGetter.initFavStationsId(SplashActivity.this);
					handler.post(new Runnable() {
						public void run() {
							checkVersion(version);
						}
					});
				} catch (final RuntimeException e) {
					handler.post(new Runnable() {
						public void run() {
							new ExceptionDialog(SplashActivity.this, e.getMessage()) {
								@Override
								public void retry() {
									runChecks();
								}
							}.show();
						}
					});
				}
			}
		}.start();
	}

	/**
	 * version holds the version checked for, its priority, the action, the newest version and
	 * its link. A newer version than this app's is told once, with its link.
	 */
	private void checkVersion(Vector<String> version) {
		if (version.size() > 4 && isNewer(version.get(3), getVersionName())) {
			new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon)
					.setMessage(getString(R.string.np_dialog_msg) + "\n" + version.get(4))
					.setPositiveButton(R.string.np_dialog_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							startFirstStation();
						}
					}).setCancelable(false).show();
		} else {
			startFirstStation();
		}
	}

	private String getVersionName() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "0";
		}
	}

	/**
	 * Compares dotted version numbers part by part: "1.10" is newer than "1.9".
	 */
	static boolean isNewer(String version, String current) {
		String[] a = version.trim().split("\\.");
		String[] b = current.trim().split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? Integer.parseInt(a[i]) : 0;
			int y = i < b.length ? Integer.parseInt(b[i]) : 0;
			if (x != y) {
				return x > y;
			}
		}
		return false;
	}

	/**
	 * The default station, or the search screen when none is set.
	 */
	protected void startFirstStation() {
		if (CommonActivity.defaultStation != null) {
			startStation(this, CommonActivity.defaultStation.getStationId());
		} else {
			startActivity(new Intent(this, SearchActivity.class));
			finish();
		}
	}

	/**
	 * Starts a station for every screen that starts one: stops the one playing, loads the new
	 * one off the UI thread, plays the preroll ad when one is due, then opens Now Playing. A
	 * failure shows its coded message, and Try Again starts the station again.
	 */
	public static void startStation(final Activity context, final String stationId) {
		NowPlayingActivity.exitCurrentNowPlaying();
		if (PlayStationMusic.playStationMusic != null) {
			PlayStationMusic.playStationMusic.exit();
		}
		NowPlayingActivity.isReEntryStation = false;
		isLoadingStation = true;
		final ProgressDialog loadingDialog = ProgressDialog.show(context, "", "Loading...", true, false);
		final Handler handler = new Handler();
		new Thread() {
			public void run() {
				try {
					NowPlayingActivity.createPlayStationMusic(stationId, context);
					PrerollInfo prerollInfo = null;
					if (HttpPrerollCheck.ifPlayAD(context)) {
						String prerollURL = context.getString(R.string.prerollDefaultURL);
						PrerollPramGetter prerollPramGetter = new PrerollPramGetter(prerollURL, prerollURL, context);
						for (int waited = 0; prerollPramGetter.getPrerollInfo() == null && waited < PREROLL_WAIT; waited += 100) {
							Thread.sleep(100);
						}
						prerollInfo = prerollPramGetter.getPrerollInfo();
					}
					final Intent intent = new Intent();
					if (prerollInfo != null && prerollInfo.getAdVideoUrl(context) != null) {
						intent.setClass(context, VideoPlayActivity.class).putExtra("prerollInfo", prerollInfo);
					} else {
						intent.setClass(context, NowPlayingActivity.class);
					}
					handler.post(new Runnable() {
						public void run() {
							isLoadingStation = false;
							loadingDialog.dismiss();
							context.startActivity(intent);
							// Splash and restart screens are only steps on the way.
							if (!(context instanceof CommonActivity)) {
								context.finish();
							}
						}
					});
				} catch (final Exception e) {
					handler.post(new Runnable() {
						public void run() {
							isLoadingStation = false;
							ifReentry = false;
							loadingDialog.dismiss();
							new ExceptionDialog(context, e.getMessage()) {
								@Override
								public void retry() {
									startStation(context, stationId);
								}
							}.show();
						}
					});
				}
			}
		}.start();
	}
}
