package com.callavik.view;

/**
 * Opened when the system recreates Now Playing from saved state: runs the start checks again,
 * then restarts the station whose stationId the saved state carries.
 */
public class ReStartActivity extends SplashActivity {

	@Override
	protected void startFirstStation() {
		startStation(this, getIntent().getStringExtra("stationId"));
	}
}
