/*
 * Tests the search screen, which the start flow opens when no default station is saved. The static
 * helpers openSearch and search are package-visible so other tests can reuse them. search types a
 * keyword, taps searchButton and waits until the children of listLayout change. The tests check
 * the kinds and order of result rows, the empty-keyword message, how a genre row drills down into
 * its stations, and how a station row opens Now Playing while the search screen stays open.
 */
package com.callavik.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.callavik.R;
import com.callavik.play.NowPlayingActivity;
import com.callavik.view.component.ListButton;
import com.callavik.view.component.ListGenreButton;
import com.callavik.view.component.ListStationButton;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	/** The search screen that the start opens when no default station is set. */
	static SearchActivity openSearch(Device device) {
		// isTestAd is set before start so it is already in effect while the start flow runs.
		CommonActivity.isTestAd = true;
		device.start();
		return device.followTo(SearchActivity.class, 20000);
	}

	static List<View> search(Device device, SearchActivity search, String keyword) {
		List<View> before = rows(search);
		((EditText) Device.view(search, "keywordText")).setText(keyword);
		Device.view(search, "searchButton").performClick();
		// Views compare by identity, so this waits for new row views. A search whose rows stay the
		// same views simply returns after the 10 s timeout.
		device.waitFor(() -> !rows(search).equals(before), 10000);
		return rows(search);
	}

	private static List<View> rows(SearchActivity search) {
		ViewGroup list = (ViewGroup) Device.view(search, "listLayout");
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(list.getChildAt(i));
		}
		return rows;
	}

	@Test
	public void aKeywordListsItsGenresCitiesAndStations() throws Exception {
		Device device = new Device();
		// The keyword bo gives exactly two rows: the city Boston first, then the station Rock 101.
		List<View> rows = search(device, openSearch(device), "bo");

		assertEquals("Boston", ((ListButton) rows.get(0)).getRelationObj());
		assertEquals("Rock 101", ((ListStationButton) rows.get(1)).getStation().getStationName());
		assertEquals(2, rows.size());
		rows = search(device, (SearchActivity) device.current, "jazz");
		assertEquals("Jazz", ((ListGenreButton) rows.get(0)).getGenre().getGenreName());
		assertEquals("202", ((ListStationButton) rows.get(1)).getStation().getStationId());
	}

	@Test
	public void anEmptyKeywordShowsTheMessageAndSearchesNothing() throws Exception {
		Device device = new Device();
		SearchActivity search = openSearch(device);
		// A blank keyword of spaces counts as empty: the message dialog appears and, even after a
		// 200 ms pump, no new request is made.
		int asked = device.services.getRequests().size();
		((EditText) Device.view(search, "keywordText")).setText("  ");
		Device.view(search, "searchButton").performClick();

		assertEquals(search.getString(R.string.search_isnull_msg),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		device.pump(200);
		assertEquals(asked, device.services.getRequests().size());
	}

	@Test
	public void aGenreRowListsItsStations() throws Exception {
		Device device = new Device();
		SearchActivity search = openSearch(device);
		List<View> rows = search(device, search, "rock");
		assertTrue(rows.get(0) instanceof ListGenreButton);
		// Tapping the Rock genre row replaces the list with its two stations, 101 then 201,
		// fetched with GetStationsByGenre for genre 1.
		rows.get(0).performClick();
		assertTrue(device.waitFor(() -> rows(search).size() == 2 && !(rows(search).get(0) instanceof ListGenreButton),
				10000));

		assertEquals("101", ((ListStationButton) rows(search).get(0)).getStation().getStationId());
		assertEquals("201", ((ListStationButton) rows(search).get(1)).getStation().getStationId());
		assertTrue(device.asked("GetStationsByGenre?genreID=1"));
	}

	@Test
	public void aStationRowOpensNowPlayingOnThatStation() throws Exception {
		Device device = new Device();
		SearchActivity search = openSearch(device);
		// The second jazz row is station 202, Jazz Lounge; opening it leaves the search screen
		// running under Now Playing.
		search(device, search, "jazz").get(1).performClick();
		NowPlayingActivity nowPlaying = device.followTo(NowPlayingActivity.class, 20000);

		assertNotNull(nowPlaying);
		assertEquals("Jazz Lounge", nowPlaying.stationInfo.getName());
		assertFalse(search.isFinishing());
		Device.view(nowPlaying, "searchBtn").performClick();
		assertEquals(SearchActivity.class.getName(),
				shadowOf(device.app).getNextStartedActivity().getComponent().getClassName());
	}
}
