/*
 * Robolectric tests of Now Playing, each building a fresh Device and reaching a station through
 * the StartTest helpers startWithDefault, saveDefault and playing. They cover interactive and live
 * playback, the preroll video, skip limits stored through DBAdapter, favourites, the play button,
 * Wi-Fi loss, failure dialogs, the banner and the video screen's call listener. Most assertions
 * poll with device.waitFor and a timeout in milliseconds. They then read the screen text from
 * Device.screen or the recorded requests through device.asked. Tests that start a second station
 * first call exit on the static PlayStationMusic.playStationMusic.
 */
package com.callavik.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.callavik.http.HttpDataGetter;
import com.callavik.play.NowPlayingActivity;
import com.callavik.play.PlayStationMusic;
import com.callavik.play.VideoPlayActivity;
import com.callavik.util.DBAdapter;
import com.callavik.vo.SkipInfo;
import com.callavik.vo.Station;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

	@Test
	public void anInteractiveStationPlaysItsFirstSongAndTheNextAfterASkip() throws Exception {
		Device device = new Device();
		NowPlayingActivity nowPlaying = StartTest.startWithDefault(device, "201");
		// Waits up to 10 s for a MediaPlayer to exist, then checks the title and artist that the
		// local service returned for station 201.
		assertTrue(device.waitFor(() -> StartTest.playing() != null, 10000));
		assertEquals("Highway Song", nowPlaying.songInfo.getSongTitle());
		assertEquals("Route Nine & Friends", nowPlaying.songInfo.getArtistName());

		Device.view(nowPlaying, "skipButton").performClick();
		// Waits up to 25 s for a different title; the null check covers the moment when songInfo
		// is being replaced.
		assertTrue(device.waitFor(() -> nowPlaying.songInfo != null
				&& !"Highway Song".equals(nowPlaying.songInfo.getSongTitle()), 25000));
		// After one skip the screen shows skip_5. Together with the skip-limit test below, the
		// icon number is the six allowed skips minus those used.
		assertTrue(Device.screen(nowPlaying).contains("np_controller_skip_5"));
		// The skip must also be reported to the lt endpoint for station 201 within 5 s.
		assertTrue(device.waitFor(() -> device.asked("lt.andomedia.com/lt?stationId=201"), 5000));
		assertNotNull(new HttpDataGetter().getNewListener(nowPlaying.stationInfo, 1).getGuid());

		// the relay's next item is an ad spot; leaving during it reports the spot and releases its player
		assertTrue(device.waitFor(() -> Device.screen(nowPlaying).contains("Text \"Thanks for listening\"")
				&& StartTest.playing() != null, 20000));
		// The player is captured before exit so its state can be checked after exit has released
		// it.
		android.media.MediaPlayer spot = StartTest.playing();
		PlayStationMusic.playStationMusic.exit();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(spot).getState());
		// Leaving during the ad spot must report it with trackId=ad-40009 within 5 s.
		assertTrue(device.waitFor(() -> device.asked("trackId=ad-40009&"), 5000));
	}

	@Test
	public void aLiveStationStreamsThroughPort1500AndShowsItsSongsAndAdBreaks() throws Exception {
		Device device = new Device();
		NowPlayingActivity nowPlaying = StartTest.startWithDefault(device, "101");
		long[] read = new long[1];
		// Reads the port 1500 stream on its own thread. The test waits for that thread to end and
		// then requires at least 120000 bytes read.
		Thread player = device.readLocalStream(120000, read);

		assertTrue(device.waitFor(() -> Device.screen(nowPlaying).contains("Text \"Stone Road\""), 15000));
		assertTrue(Device.screen(nowPlaying).contains("Text \"Quarry\""));
		assertTrue(device.waitFor(() -> Device.screen(nowPlaying).contains("Text \"Thanks for listening\""), 20000));
		assertTrue(device.waitFor(() -> !player.isAlive(), 20000));
		assertTrue(read[0] >= 120000);
		// A live station asks the livestream API for the S101_LQ mount of station 101.
		assertTrue(device.asked("/api/livestream?version=1%2E1&mount=S101_LQ"));
	}

	@Test
	public void thePrerollVideoPlaysAndHitsItsTrackingUrlsThenNowPlayingOpens() throws Exception {
		Device device = new Device();
		// The default is only saved here; device.start then runs the real start flow, which shows
		// the preroll video before Now Playing.
		StartTest.saveDefault(device, "202");
		device.start();

		assertNotNull(device.followTo(VideoPlayActivity.class, 20000));
		NowPlayingActivity nowPlaying = device.followTo(NowPlayingActivity.class, 20000);
		assertNotNull(nowPlaying);
		for (String event : new String[] { "impression?server=1", "impression?server=2", "/start", "/midpoint",
				"/complete" }) {
			// Every tracking event, from both impressions to complete, must appear among the
			// recorded requests, next to a request to the preroll tracking host.
			assertTrue(event, device.asked("track.ads.example/preroll/") && device.asked(event));
		}
		assertEquals("202", nowPlaying.getPlayPramGetter().getStationId());
	}

	@Test
	public void skipsAreCountedPerStationAndStopAtSix() throws Exception {
		Device device = new Device();
		SkipInfo skipInfo = new SkipInfo();
		// Seeding 5 skips for station 201 at the current time leaves one skip, so the screen shows
		// skip_1 at start.
		skipInfo.setStationId(201);
		skipInfo.setSkipTimes(5);
		skipInfo.setFirstSkipTime(System.currentTimeMillis());
		DBAdapter.getInstance(device.app).saveOrUpdateSkipInfo(skipInfo);
		NowPlayingActivity nowPlaying = StartTest.startWithDefault(device, "201");
		assertTrue(device.waitFor(() -> StartTest.playing() != null, 10000));
		assertTrue(Device.screen(nowPlaying).contains("np_controller_skip_1"));

		Device.view(nowPlaying, "skipButton").performClick();
		assertTrue(device.waitFor(() -> PlayStationMusic.playStationMusic.getSkipTimes() == 6, 5000));
		assertTrue(device.waitFor(() -> Device.screen(nowPlaying).contains("np_controller_skip_0"), 10000));
		// A condition that is never true just pumps for 3 s; its false result is ignored.
		device.waitFor(() -> false, 3000);
		Device.view(nowPlaying, "skipButton").performClick();
		// With 6 skips used, another press shows a "No Skips Remaining" dialog instead of
		// skipping.
		assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith(
				"No Skips Remaining"));
		PlayStationMusic.playStationMusic.exit();
		// The count is stored per station: 201 keeps 6, and station 202 has no record at all.
		assertEquals(6, DBAdapter.getInstance(device.app).getSkipInfoByStationId("201").getSkipTimes());
		assertEquals(null, DBAdapter.getInstance(device.app).getSkipInfoByStationId("202"));
	}

	@Test
	public void theFavoriteStarSavesTheStationAndTheListRowShowsIt() throws Exception {
		Device device = new Device();
		NowPlayingActivity nowPlaying = StartTest.startWithDefault(device, "202");
		// One press saves 202 in the database and in the static FAV_STATIONS_ID, and swaps the
		// star to top_np_fav_added after a 100 ms pump.
		Device.view(nowPlaying, "topFavoriteBtn").performClick();
		device.pump(100);

		assertTrue(DBAdapter.getInstance(device.app).isStationExistFavorite("202"));
		assertTrue(HttpDataGetter.FAV_STATIONS_ID.contains("202"));
		assertTrue(Device.screen(nowPlaying).contains("top_np_fav_added"));
		Station station = new Station();
		station.setStationId("202");
		station.setStationName("Jazz Lounge");
		assertTrue(Device.screen(device.launch(SearchActivity.class, null)).contains("Search"));
		com.callavik.view.component.ListStationButton row = new com.callavik.view.component.ListStationButton(
				nowPlaying, station, 0);
		// Layout gives the row a 320 by 50 size so that draw has bounds; the canvas description
		// then shows the list_star_over image for a favourite.
		row.layout(0, 0, 320, 50);
		android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(320, 50,
				android.graphics.Bitmap.Config.ARGB_8888));
		row.draw(canvas);
		assertTrue(shadowOf(canvas).getDescription().contains("list_star_over"));

		// A second press on the star removes the station from favourites again.
		Device.view(nowPlaying, "topFavoriteBtn").performClick();
		assertFalse(DBAdapter.getInstance(device.app).isStationExistFavorite("202"));
	}

	@Test
	public void playPausesAnInteractiveStationAndStopsALiveOne() throws Exception {
		Device device = new Device();
		NowPlayingActivity nowPlaying = StartTest.startWithDefault(device, "202");
		assertTrue(device.waitFor(() -> StartTest.playing() != null && StartTest.playing().isPlaying(), 10000));
		// On interactive station 202, the play button pauses and resumes the same MediaPlayer,
		// showing np_play while paused and np_pause while playing.
		Device.view(nowPlaying, "playButton").performClick();
		assertFalse(StartTest.playing().isPlaying());
		assertTrue(Device.screen(nowPlaying).contains("drawable/np_play"));
		Device.view(nowPlaying, "playButton").performClick();
		assertTrue(StartTest.playing().isPlaying());
		assertTrue(Device.screen(nowPlaying).contains("drawable/np_pause"));
		PlayStationMusic.playStationMusic.exit();

		NowPlayingActivity live = StartTest.startWithDefault(new Device(), "102");
		// A live station shows a stop icon instead of pause.
		assertTrue(Device.screen(live).contains("drawable/np_stop"));
	}

	@Test
	public void lostWiFiHoldsPlaybackUntilTheUserContinues() throws Exception {
		Device device = new Device();
		NowPlayingActivity nowPlaying = StartTest.startWithDefault(device, "202");
		assertTrue(device.waitFor(() -> StartTest.playing() != null && StartTest.playing().isPlaying(), 10000));
		// a second Now Playing screen, whose binding has not connected yet, hears the scan too
		Robolectric.buildActivity(NowPlayingActivity.class).create();
		// No Wi-Fi network is set, so a scan-results broadcast pauses playback and shows the
		// Wi-Fi-down dialog with an ignore button.
		device.app.sendBroadcast(new android.content.Intent(android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		device.pump(100);

		assertFalse(StartTest.playing().isPlaying());
		android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(nowPlaying.getString(com.callavik.R.string.wifidown_dialog_title), shadowOf(dialog).getTitle());
		assertNotNull(dialog.findViewById(com.callavik.R.id.ignoreButton));
		// The positive button resumes playback and sets both static HttpDataGetter flags,
		// isSelectWifiProxy and notWifiIsContinue.
		dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		device.pump(100);
		assertTrue(StartTest.playing().isPlaying());
		assertTrue(HttpDataGetter.isSelectWifiProxy && HttpDataGetter.notWifiIsContinue);
		PlayStationMusic.playStationMusic.exit();

		// a live station whose stream is not read yet: Wi-Fi lost, then back
		Device live = new Device();
		StartTest.startWithDefault(live, "102");
		assertTrue(live.waitFor(() -> StartTest.playing() != null && StartTest.playing().isPlaying(), 10000));
		live.app.sendBroadcast(new android.content.Intent(android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		live.pump(100);
		assertFalse(StartTest.playing().isPlaying());
		// Marking Wi-Fi connected and broadcasting again resumes the live player without any
		// dialog button being pressed.
		shadowOf(live.app.getSystemService(android.net.ConnectivityManager.class)).setNetworkInfo(
				android.net.ConnectivityManager.TYPE_WIFI, org.robolectric.shadows.ShadowNetworkInfo.newInstance(
						android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0,
						true, android.net.NetworkInfo.State.CONNECTED));
		live.app.sendBroadcast(new android.content.Intent(android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		live.pump(100);
		assertTrue(StartTest.playing().isPlaying());
	}

	@Test
	public void aStationFailureDialogLeavesTheStation() throws Exception {
		Device device = new Device();
		NowPlayingActivity nowPlaying = StartTest.startWithDefault(device, "202");
		// The exception dialog shows the given text as its message, unchanged.
		nowPlaying.createExceptionDialog("The stream was lost");
		device.pump(100);
		assertEquals("The stream was lost", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));

		// Message 0 to stationNotPlayHandler raises the load-failure dialog. Its positive button
		// finishes the screen and sets the player's exit state.
		nowPlaying.stationNotPlayHandler.sendEmptyMessage(0);
		device.pump(100);
		android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(String.valueOf(shadowOf(dialog).getMessage()).startsWith("There was a problem loading the station"));

		dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		device.pump(100);
		assertTrue(nowPlaying.isFinishing());
		assertTrue(PlayStationMusic.playStationMusic.isExit());
	}

	@Test
	public void theBannerShowsWhenItsSwitchIsOn() throws Exception {
		Device device = new Device();
		// Starting directly on station 202 adds no banner, while the full start through
		// device.start does.
		assertFalse(hasBanner(StartTest.startWithDefault(device, "202")));
		PlayStationMusic.playStationMusic.exit();

		Device prod = new Device();
		StartTest.saveDefault(prod, "202");
		prod.start();
		assertTrue(hasBanner(prod.followTo(NowPlayingActivity.class, 20000)));
	}

	@Test
	public void theVideoScreenStopsListeningForCallsWhenItCloses() throws Exception {
		Device device = new Device();
		android.content.Intent intent = new android.content.Intent(device.app, VideoPlayActivity.class).putExtra(
				"prerollInfo", new com.callavik.vo.PrerollInfo());
		// The call-state listener count must be the same before create and after destroy, so
		// whatever create registers, destroy removes.
		int before = callListeners(device);
		Robolectric.buildActivity(VideoPlayActivity.class, intent).create().destroy();
		assertEquals(before, callListeners(device));
	}

	private static int callListeners(Device device) throws Exception {
		// getListenersForFlags is a private shadow method, reached by reflection with
		// setAccessible, and asked for the LISTEN_CALL_STATE listeners.
		java.lang.reflect.Method m = org.robolectric.shadows.ShadowTelephonyManager.class.getDeclaredMethod(
				"getListenersForFlags", int.class);
		m.setAccessible(true);
		int n = 0;
		// The result is only treated as an Iterable, so the listeners are counted by walking it.
		for (Object listener : (Iterable<?>) m.invoke(shadowOf(device.app.getSystemService(
				android.telephony.TelephonyManager.class)), android.telephony.PhoneStateListener.LISTEN_CALL_STATE)) {
			n++;
		}
		return n;
	}

	private static boolean hasBanner(NowPlayingActivity nowPlaying) {
		// Only direct children of mainLayout are checked; an AdMarvelView nested deeper would not
		// count.
		android.view.ViewGroup main = (android.view.ViewGroup) Device.view(nowPlaying, "mainLayout");
		for (int i = 0; i < main.getChildCount(); i++) {
			if (main.getChildAt(i) instanceof com.admarvel.android.ads.AdMarvelView) {
				return true;
			}
		}
		return false;
	}
}
