/*
 * Robolectric tests of the share menu on the now-playing screen. choose() taps the share button,
 * clicks one list item and returns whatever dialog was shown last; message() reads that dialog's
 * text and shared() reads the ACTION_SEND that was started. The first test plays station 202 and
 * checks what each item shows or sends. The second stores a default station through the menu and
 * checks that a fresh start opens it.
 */
package com.callavik.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.callavik.R;
import com.callavik.play.NowPlayingActivity;
import com.callavik.play.PlayStationMusic;
import com.callavik.util.DBAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	/** Taps share, then the menu's item. */
	private static AlertDialog choose(Device device, NowPlayingActivity nowPlaying, int item) {
		// The view is found by its id name, "shareButton", through the Device helper.
		Device.view(nowPlaying, "shareButton").performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = menu.getListView();
		shadowOf(items).performItemClick(item);
		device.pump(100);
		// This is the latest dialog of any kind, so it is only the item's own dialog when that
		// item opens one; for item 3 the caller ignores it.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The message that the dialog shows now. */
	private static String message(AlertDialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/** The text that the share target gets. */
	private static String shared(Device device) {
		// The started intent is a wrapper that carries the real ACTION_SEND in EXTRA_INTENT, so
		// the share target's text is read from the inner intent.
		Intent chooser = shadowOf(device.app).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void eachMenuItemSharesTheStationAndTheSongPlaying() throws Exception {
		Device device = new Device();
		NowPlayingActivity nowPlaying = StartTest.startWithDefault(device, "202");
		CommonActivity.defaultStation = null;
		// Waits up to 10 s for the service's player to exist, so that the song the share texts
		// name is known before the menu is used.
		assertTrue(device.waitFor(() -> StartTest.playing() != null, 10000));

		AlertDialog facebook = choose(device, nowPlaying, 0);
		assertEquals("I'm listening to Blue Evening - Ann Cole Trio\nListen live: "
				+ "http://player.streaming.example/song?from=android&share=facebook", message(facebook));
		facebook.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		device.pump(100);
		// Confirming must send exactly the text the dialog showed.
		assertEquals(message(facebook), shared(device));

		AlertDialog twitter = choose(device, nowPlaying, 2);
		assertEquals("Now playing: Blue Evening - Ann Cole Trio", message(twitter));
		// Item 2's dialog is cancelled with its negative button, so nothing is queued for the
		// email check that follows.
		twitter.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		device.pump(100);

		// Item 3 is checked only through the intent it starts: subject is the station name, and
		// the text holds the song.
		choose(device, nowPlaying, 3);
		Intent email = shadowOf(device.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Jazz Lounge", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Blue Evening - Ann Cole Trio"));

		// With an empty SongInfo the same item 0 shares the station instead: the text names only
		// the station and its link.
		nowPlaying.changeSongInfo(new com.callavik.vo.SongInfo());
		AlertDialog station = choose(device, nowPlaying, 0);
		assertEquals("I'm listening to Jazz Lounge\nListen live: http://player.streaming.example/station",
				message(station));
	}

	@Test
	public void settingTheDefaultStationMakesTheNextStartOpenItAndTheMenuLoseThatItem() throws Exception {
		Device device = new Device();
		// Station 202 is reached by picking the second result of a search for "jazz".
		SearchTest.search(device, SearchTest.openSearch(device), "jazz").get(1).performClick();
		NowPlayingActivity nowPlaying = device.followTo(NowPlayingActivity.class, 20000);

		AlertDialog ask = choose(device, nowPlaying, 1);
		assertEquals(nowPlaying.getString(R.string.set_default_station_message), message(ask));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		device.pump(100);
		assertEquals("202", DBAdapter.getInstance(device.app).getDefaultStation().getStationId());

		Device.view(nowPlaying, "shareButton").performClick();
		// Only 3 items are left: the set-default item is gone, and the first test shows there are
		// 4 when it is present (item 3 exists there).
		assertEquals(3, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
		PlayStationMusic.playStationMusic.exit();

		// A second Device starts without saveDefault, so station 202 can only come from what the
		// menu stored.
		Device next = new Device();
		CommonActivity.isTestAd = true;
		next.start();
		assertEquals("202", next.followTo(NowPlayingActivity.class, 20000).getPlayPramGetter().getStationId());
	}
}
