/*
 * Drives the app end to end under Robolectric from the command line, against the local test
 * services. It can save a default station first, then starts the app. If a search screen appears,
 * it types a keyword and taps a result row, and taps a second row when the first tap only opened a
 * sub-list. It then follows screens until Now Playing opens, watches it, presses each requested
 * control in turn, and prints the bytes read from the local audio stream and every request the
 * services received. All output goes through show, which drops repeats by comparing with
 * lastShown, so any step may call it freely.
 */
package com.callavik.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.callavik.play.NowPlayingActivity;
import com.callavik.play.PlayStationMusic;
import com.callavik.util.DBAdapter;
import com.callavik.vo.Station;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host run (README's start command): the app on Robolectric, fed by the stand-in services.
 * Input from system properties: station (an id to play as the default station) or keyword and row
 * (search, then tap that row, counted from 0), buttons (comma list of skip, play, fav, share:N,
 * back, and ok or cancel for the dialog showing) and listen (seconds to watch Now Playing after each step).
 */
@RunWith(RobolectricTestRunner.class)
public class HostRun {

	private Device device;
	/**
	 * One-element array so the thread started by readLocalStream can hand its byte count back to
	 * this method; it is only read for non-interactive stations.
	 */
	private final long[] streamed = new long[1];
	/**
	 * Text of the last printed screen; it is null until the first print, so the first show always
	 * prints.
	 */
	private String lastShown;

	@Test
	public void run() throws Exception {
		device = new Device();
		System.out.println("== stand-in radio services on 127.0.0.1:" + device.services.getPort());
		String station = System.getProperty("station");
		// Saving a default station with only its id set, before start, makes the start flow go to
		// that station instead of the search screen.
		if (station != null) {
			Station defaultStation = new Station();
			defaultStation.setStationId(station);
			DBAdapter.getInstance(device.app).saveDefaultStation(defaultStation);
		}
		show(device.start());
		// When the followed screen is not a SearchActivity, for example when a default station was
		// saved, the whole search block is skipped.
		Activity screen = device.follow(20000);
		show(screen);
		if (screen instanceof SearchActivity) {
			((EditText) find(screen, EditText.class).get(0)).setText(System.getProperty("keyword", "rock"));
			// The first Button found in the view tree is taken as the search button; the 2000 ms
			// pump lets the results arrive before they are printed.
			click(find(screen, Button.class).get(0));
			device.pump(2000);
			show(screen);
			List<View> rows = rows(screen);
			// The row index defaults to the last row, so with three rows and no row property index
			// 2 is tapped; an index outside the list throws.
			View row = rows.get(Integer.parseInt(System.getProperty("row", String.valueOf(rows.size() - 1))));
			click(row);
			// A city or genre row replaces the list instead of opening a station, so after a pause
			// the first row of the new list is tapped.
			if (!(row instanceof com.callavik.view.component.ListStationButton)) {
				device.pump(2000);
				show(screen);
				click(rows(screen).get(0));
			}
		}
		// A null from follow means no further screen opened; the run then prints the last screen
		// and ends early.
		while (!(device.current instanceof NowPlayingActivity)) {
			Activity next = device.follow(20000);
			if (next == null) {
				show(device.current);
				System.out.println("== no Now Playing screen opened");
				return;
			}
			show(next);
			device.pump(1000);
		}
		NowPlayingActivity nowPlaying = (NowPlayingActivity) device.current;
		// Seconds become milliseconds, so the default 6 gives 6000 ms, which watch splits into
		// three 2000 ms pumps.
		long listen = Long.getLong("listen", 6) * 1000;
		if (!nowPlaying.getPlayPramGetter().isInteractive()) {
			// Only non-interactive stations stream through the local port; a Long.MAX_VALUE limit
			// keeps the byte count growing for the rest of the run.
			device.readLocalStream(Long.MAX_VALUE, streamed);
		}
		watch(nowPlaying, listen);
		// An empty property splits into one empty string, which the length check skips; each entry
		// is trimmed before it is pressed.
		for (String button : System.getProperty("buttons", "").split(",")) {
			if (button.length() > 0) {
				press(nowPlaying, button.trim());
				watch(nowPlaying, listen);
			}
		}
		if (!nowPlaying.getPlayPramGetter().isInteractive()) {
			System.out.println("== the player read " + streamed[0] + " bytes from localhost:1500/AudioStream");
		}
		System.out.println("== the stand-in was asked:");
		for (String request : device.services.getRequests()) {
			System.out.println("   " + request);
		}
		// Exit comes last, after the request log is printed, so everything the app asked during
		// the run is listed.
		PlayStationMusic.playStationMusic.exit();
	}

	/**
	 * Pumps in 2000 ms slices and prints after each, rounding up to whole slices: 5000 ms runs
	 * slices at 0, 2000 and 4000. A zero or negative ms pumps nothing.
	 */
	private void watch(NowPlayingActivity nowPlaying, long ms) {
		for (long t = 0; t < ms; t += 2000) {
			device.pump(2000);
			show(nowPlaying);
		}
	}

	/**
	 * Each entry is "name" or "name:N". The names ok and cancel need an AlertDialog to be the
	 * latest dialog. With ":N", item N of the list menu that opens is clicked, so share:1 picks
	 * the second item. Any started activity is printed at the end.
	 */
	private void press(NowPlayingActivity nowPlaying, String button) throws Exception {
		System.out.println("== press " + button);
		String[] parts = button.split(":");
		if (parts[0].equals("ok") || parts[0].equals("cancel")) {
			click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(parts[0].equals("ok")
					? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE));
		} else {
			// Maps a name to a NowPlayingActivity field read by Device.view; any unrecognised name
			// falls through to backBtn.
			String field = parts[0].equals("skip") ? "skipButton" : parts[0].equals("play") ? "playButton"
					: parts[0].equals("fav") ? "topFavoriteBtn" : parts[0].equals("share") ? "shareButton" : "backBtn";
			click(Device.view(nowPlaying, field));
		}
		device.pump(500);
		if (parts.length > 1) {
			// The menu opened by the press is taken to be the latest dialog and must be an
			// AlertDialog with a list.
			Dialog menu = ShadowDialog.getLatestDialog();
			ListView items = ((AlertDialog) menu).getListView();
			org.robolectric.Shadows.shadowOf(items).performItemClick(Integer.parseInt(parts[1]));
			device.pump(500);
		}
		android.content.Intent opened = org.robolectric.Shadows.shadowOf(device.app).getNextStartedActivity();
		if (opened != null) {
			// A chooser-style intent wraps the real one in EXTRA_INTENT, so the inner intent and
			// its extras are printed when present.
			android.content.Intent sent = opened.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
			System.out.println("== the app hands on: " + (sent != null ? sent : opened) + " "
					+ (sent != null ? sent.getExtras() : ""));
		}
	}

	private void click(View view) {
		// The tap is printed before it runs, so the log shows it ahead of whatever screen it leads
		// to.
		System.out.println("== tap " + describe(view));
		view.performClick();
	}

	private static List<View> rows(Activity screen) {
		List<View> rows = new ArrayList<View>();
		for (View v : find(screen, View.class)) {
			// A row is any view whose class simple name starts with "List", which matches the
			// ListButton, ListGenreButton and ListStationButton rows that describe names.
			if (v.getClass().getSimpleName().startsWith("List")) {
				rows.add(v);
			}
		}
		return rows;
	}

	private static List<View> find(Activity screen, Class<? extends View> type) {
		List<View> found = new ArrayList<View>();
		// Searches from the decor view, so dialogs in separate windows are not included.
		collect(screen.getWindow().getDecorView(), type, found);
		return found;
	}

	private static void collect(View view, Class<? extends View> type, List<View> found) {
		// Depth-first, with the parent added before its children, so results follow layout order,
		// which is what the row index and get(0) rely on.
		if (type.isInstance(view)) {
			found.add(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), type, found);
			}
		}
	}

	private static String describe(View view) {
		// The station and genre rows are checked before ListButton. Button is a TextView, so
		// buttons print their label, and any other view falls back to its class name.
		if (view instanceof com.callavik.view.component.ListStationButton) {
			return "station " + ((com.callavik.view.component.ListStationButton) view).getStation().getStationName();
		} else if (view instanceof com.callavik.view.component.ListGenreButton) {
			return "genre " + ((com.callavik.view.component.ListGenreButton) view).getGenre().getGenreName();
		} else if (view instanceof com.callavik.view.component.ListButton) {
			return "city " + ((com.callavik.view.component.ListButton) view).getLabel();
		} else if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		return view.getClass().getSimpleName();
	}

	/** Prints what the screen shows, when that changed since the last print. */
	private void show(Activity screen) {
		StringBuilder shown = new StringBuilder("== " + screen.getClass().getSimpleName()
				+ (screen.isFinishing() ? " (closing)" : ""));
		for (View row : rows(screen)) {
			shown.append("\n   row: ").append(describe(row));
		}
		// Device.screen output is indented under the header so that multi-line text stays grouped
		// with this screen.
		shown.append("\n   ").append(Device.screen(screen).replace("\n", "\n   "));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only a dialog that is still showing is reported. One without a message view, such as a
		// list menu opened by press, prints as menu.
		if (dialog instanceof AlertDialog && dialog.isShowing()) {
			TextView message = (TextView) dialog.findViewById(android.R.id.message);
			shown.append("\n   dialog: ").append(message != null ? message.getText() : "menu");
		}
		// Unchanged screens are not printed again, which keeps watch's repeated calls quiet while
		// nothing changes.
		if (!shown.toString().equals(lastShown)) {
			System.out.println(shown);
			lastShown = shown.toString();
		}
	}
}
