package com.callavik.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.callavik.play.NowPlayingActivity;
import com.callavik.play.PlayStationMusic;
import com.callavik.util.DBAdapter;
import com.callavik.vo.Station;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startRunsItsChecksAndPlaysTheDefaultStation() throws Exception {
		Device device = new Device();
		Station station = new Station();
		station.setStationId("201");
		station.setStationName("Classic Mix");
		DBAdapter.getInstance(device.app).saveDefaultStation(station);

		device.start();
		NowPlayingActivity nowPlaying = device.followTo(NowPlayingActivity.class, 20000);
		assertNotNull(nowPlaying);
		assertEquals("201", nowPlaying.getPlayPramGetter().getStationId());
		assertTrue(device.waitFor(() -> PlayStationMusic.playStationMusic.isPlaying(), 10000));
		System.out.println(Device.screen(nowPlaying));
		System.out.println(device.services.getRequests());
	}
}
