package com.callavik.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.callavik.http.HttpVersionCheck;
import com.callavik.play.NowPlayingActivity;
import com.callavik.play.PlayStationMusic;
import com.callavik.util.DBAdapter;
import com.callavik.vo.Station;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** Starts the app with stationId as its default station; staging ads, which want Wi-Fi: no preroll. */
	static NowPlayingActivity startWithDefault(Device device, String stationId) {
		// The id must be stored before start(), because the start reads the default station from
		// the database.
		saveDefault(device, stationId);
		CommonActivity.isTestAd = true;
		device.start();
		// Waits up to 20 s for the start to reach the now-playing screen and returns that
		// activity.
		return device.followTo(NowPlayingActivity.class, 20000);
	}

	/** The default station, as the share menu saves it. */
	static void saveDefault(Device device, String stationId) {
		Station station = new Station();
		// Only the id is set; all other fields stay as a new Station leaves them.
		station.setStationId(stationId);
		DBAdapter.getInstance(device.app).saveDefaultStation(station);
	}

	@Test
	public void startRunsItsChecksAndPlaysTheDefaultStation() throws Exception {
		Device device = new Device();
		NowPlayingActivity nowPlaying = startWithDefault(device, "201");

		assertTrue(device.asked("GET https://player.streaming.example/player/mobile/android/android_yahoo_version.xml"));
		assertEquals("https://player.streaming.example/player/mobile/android/download?os=android&from=1.0",
				new HttpVersionCheck().getVersionInfo().get(4));
		// The stage preroll config is fetched, not the prod one, because isTestAd is set.
		assertTrue(device.asked("preroll_stage.config.xml"));
		assertTrue(device.asked("RadioCom_SiteID.xml"));
		assertEquals("201", nowPlaying.getPlayPramGetter().getStationId());
		assertTrue(device.waitFor(() -> PlayStationMusic.playStationMusic.isPlaying(), 10000));
		// "Highway Song" is a track of station 201's playlist, so its title on screen shows the
		// metadata reached the UI.
		assertTrue(Device.screen(nowPlaying).contains("Text \"Highway Song\""));
	}

	@Test
	public void aStationThatFailsToLoadShowsItsCodeAndTryAgainStartsItAgain() throws Exception {
		Device device = new Device();
		saveDefault(device, "999");
		device.start();
		assertTrue(device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("(008)"), 20000));

		// Counts the requests made so far; the first request after the tap, at index asked, must
		// be the lookup of 999 again.
		int asked = device.services.getRequests().size();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(device.waitFor(() -> device.services.getRequests().size() > asked, 10000));
		assertTrue(device.services.getRequests().get(asked).contains("GetStationInfoByID?stationID=999"));
	}

	@Test
	public void theNotificationBringsBackThePlayingStation() throws Exception {
		Device device = new Device();
		NowPlayingActivity first = startWithDefault(device, "201");
		assertTrue(device.waitFor(() -> PlayStationMusic.playStationMusic.isPlaying(), 10000));

		// The notification's tap intent is read from the service's last foreground notification
		// and must target SplashActivity.
		Notification notification = shadowOf(device.service).getLastForegroundNotification();
		Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(SplashActivity.class.getName(), tapped.getComponent().getClassName());
		device.launch(SplashActivity.class, tapped);
		NowPlayingActivity back = device.followTo(NowPlayingActivity.class, 5000);

		assertNotNull(back);
		// Coming back this way marks a re-entry and finishes the first now-playing screen rather
		// than keeping two.
		assertTrue(NowPlayingActivity.isReEntryStation);
		assertTrue(first.isFinishing());
		assertEquals("201", back.getPlayPramGetter().getStationId());
		assertTrue(Device.screen(back).contains("Text \"Highway Song\""));
	}

	@Test
	public void aRestoredNowPlayingRestartsItsStation() throws Exception {
		Device device = new Device();
		CommonActivity.isTestAd = true;
		Bundle saved = new Bundle();
		saved.putString("stationId", "202");
		// Creating with a saved state holding stationId makes the activity finish itself and start
		// ReStartActivity, which must lead back to station 202.
		NowPlayingActivity restored = Robolectric.buildActivity(NowPlayingActivity.class).create(saved).get();

		assertTrue(restored.isFinishing());
		Intent restart = shadowOf(device.app).getNextStartedActivity();
		assertEquals(ReStartActivity.class.getName(), restart.getComponent().getClassName());
		device.launch(ReStartActivity.class, restart);
		NowPlayingActivity nowPlaying = device.followTo(NowPlayingActivity.class, 20000);
		assertEquals("202", nowPlaying.getPlayPramGetter().getStationId());
	}

	@Test
	public void aRestoredSearchScreenRunsTheStartAgain() throws Exception {
		Device device = new Device();
		// A restored search screen finishes and hands over to SplashActivity within 1 s; the full
		// start then opens a new search screen.
		SearchActivity restored = Robolectric.buildActivity(SearchActivity.class).create(new Bundle()).get();

		assertTrue(restored.isFinishing());
		assertTrue(device.follow(1000) instanceof SplashActivity);
		assertNotNull(device.followTo(SearchActivity.class, 20000));
	}

	@Test
	public void aServiceMadeAgainAfterTheLastOneEndedIsTheOneBound() throws Exception {
		new Device();
		// The first service is created and destroyed; the binder of the second one must return
		// that second instance, not the ended one.
		Robolectric.buildService(PlayStationMusic.class).create().destroy();
		PlayStationMusic again = Robolectric.buildService(PlayStationMusic.class).create().get();
		assertSame(again, ((PlayStationMusic.MyBinder) again.onBind(null)).getService());
	}

	@Test
	public void aPhoneCallMutesThePlayingStation() throws Exception {
		Device device = new Device();
		startWithDefault(device, "201");
		assertTrue(device.waitFor(() -> playing() != null, 10000));
		// The shadow is taken before the call, so the volumes read later belong to this same
		// player.
		ShadowMediaPlayer player = shadowOf(playing());
		TelephonyManager telephony = (TelephonyManager) device.app.getSystemService(Context.TELEPHONY_SERVICE);

		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		device.pump(100);
		assertTrue(PlayStationMusic.playStationMusic.isPhoneCalling());
		// Ringing sets the volume to 0 and marks a call; going idle clears the mark and restores
		// the volume to 1.
		assertEquals(0f, player.getLeftVolume(), 0f);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		device.pump(100);
		assertFalse(PlayStationMusic.playStationMusic.isPhoneCalling());
		assertEquals(1f, player.getLeftVolume(), 0f);
	}

	@Test
	public void aScreenLeftOverFromAnEarlierStartClosesItself() throws Exception {
		Device device = new Device();
		SearchActivity search = SearchTest.openSearch(device);
		// Starting a station from search and then launching the splash screen plainly counts as a
		// re-entry; the now-playing screen that follows must close itself and clear the flag.
		SplashActivity.startStation(search, "202");
		device.launch(SplashActivity.class, new Intent(device.app, SplashActivity.class));
		assertTrue(SplashActivity.ifReentry);

		NowPlayingActivity leftOver = device.followTo(NowPlayingActivity.class, 20000);
		assertTrue(leftOver.isFinishing());
		assertFalse(SplashActivity.ifReentry);
	}

	@Test
	public void aFailedStartLeavesTheNextStationPlaying() throws Exception {
		Device device = new Device();
		SearchActivity search = SearchTest.openSearch(device);
		// Station 999 fails with a dialog; starting 201 afterwards must give a now-playing screen
		// that stays open.
		SplashActivity.startStation(search, "999");
		device.launch(SplashActivity.class, new Intent(device.app, SplashActivity.class));
		assertTrue(device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000));

		SplashActivity.startStation(search, "201");
		NowPlayingActivity nowPlaying = device.followTo(NowPlayingActivity.class, 20000);
		assertFalse(nowPlaying.isFinishing());
	}

	/** The service's player of the track playing now. */
	static MediaPlayer playing() {
		try {
			// Reads the running service's private "player" field by reflection; callers poll it
			// until it is not null. A missing or inaccessible field becomes a RuntimeException.
			Field f = PlayStationMusic.class.getDeclaredField("player");
			f.setAccessible(true);
			return (MediaPlayer) f.get(PlayStationMusic.playStationMusic);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}
