/*
 * Checks of the rules behind the screens, mostly by calling static helpers directly: preroll
 * frequency and Wi-Fi gating, banner switch spelling, string cutting, version order, song history,
 * error codes, retry on failure, preroll ad parsing, layout offset at hdpi, pressed-button drawing
 * and the local stream server's 404. Tests that need network data or a running station build a new
 * Device and use its local services.
 */
package com.callavik.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Paint;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.callavik.http.WebServiceCall;
import com.callavik.play.HttpPrerollCheck;
import com.callavik.play.NowPlayingActivity;
import com.callavik.play.PrerollPramGetter;
import com.callavik.util.StringUtil;
import com.callavik.R;
import com.callavik.view.component.CommonImageTextButton;
import com.callavik.view.component.ExceptionDialog;
import com.callavik.vo.PrerollCheckInfo;
import com.callavik.vo.PrerollInfo;
import com.callavik.vo.SongInfo;
import com.callavik.vo.SongInfoSequence;
import com.callavik.xmlhandlers.StationInfoSAXHandler;

import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	/**
	 * The banner switch is set to "True" with a capital T, which ifShowStaticBanner rejects until
	 * it is changed to "true".
	 */
	private static PrerollCheckInfo config(String wifiOnly, int everyX) {
		PrerollCheckInfo info = new PrerollCheckInfo();
		info.setPrerollSwitch("true");
		info.setPrerollWiFi(wifiOnly);
		info.setPrerollStation(everyX);
		info.setStaticBannerSwitch("True");
		return info;
	}

	@Test
	public void thePrerollPlaysEveryXStationsOnlyOnWiFiWhenAskedAndTheBannerWantsExactlyTrue() throws Exception {
		Device device = new Device();
		HttpPrerollCheck.prerollCheckInfo = config("No", 3);
		StringBuilder plays = new StringBuilder();
		// With one play every 3 stations, seven calls play on the 1st, 4th and 7th, giving
		// A--A--A.
		for (int i = 0; i < 7; i++) {
			plays.append(HttpPrerollCheck.ifPlayAD(device.app) ? 'A' : '-');
		}
		assertEquals("A--A--A", plays.toString());

		HttpPrerollCheck.prerollCheckInfo = config("Yes", 1);
		// With Wi-Fi required and no Wi-Fi network info, no preroll plays even at one per station;
		// marking Wi-Fi connected lets it play.
		assertFalse(HttpPrerollCheck.ifPlayAD(device.app));
		shadowOf(device.app.getSystemService(android.net.ConnectivityManager.class)).setNetworkInfo(
				android.net.ConnectivityManager.TYPE_WIFI, org.robolectric.shadows.ShadowNetworkInfo.newInstance(
						android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0,
						true, android.net.NetworkInfo.State.CONNECTED));
		assertTrue(HttpPrerollCheck.ifPlayAD(device.app));

		assertFalse(HttpPrerollCheck.ifShowStaticBanner(device.app));
		HttpPrerollCheck.prerollCheckInfo.setStaticBannerSwitch("true");
		assertTrue(HttpPrerollCheck.ifShowStaticBanner(device.app));
	}

	@Test
	public void stringRulesCutWhereTheCallersNeed() {
		// subStr cuts before the first given character and drops the space before it, returns
		// input without that character whole, and maps null to null.
		assertEquals("Static", StringUtil.subStr("Static [Remastered]", '['));
		assertEquals("212", StringUtil.subStr("212.3", '.'));
		assertEquals("Miles", StringUtil.subStr("Miles", '['));
		assertNull(StringUtil.subStr(null, '['));
		// userSubString keeps everything up to and including the last ';', so "a;b;kw=1" keeps
		// "a;b;" and a size part can be appended.
		assertEquals("http://ad.example/a;b;sz=320x50", StringUtil.userSubString("http://ad.example/a;b;kw=1", ';')
				+ "sz=320x50");
		assertTrue(StringUtil.isURLStr("https://x.example/"));
		assertFalse(StringUtil.isURLStr("ftp://x.example/"));
		assertFalse(StringUtil.isURLStr(null));
		Paint paint = new Paint();
		String cut = StringUtil.limitedDisplayStr("A very long song title indeed", 10, paint);
		// A 10 px width forces a shorter string ending in "..." that measures at most 10 px; text
		// that fits comes back unchanged.
		assertTrue(cut, cut.length() < 29 && cut.endsWith("...") && paint.measureText(cut) <= 10);
		assertEquals("Short", StringUtil.limitedDisplayStr("Short", 200, paint));
		assertEquals("", StringUtil.limitedDisplayStr2(null, 200, paint));
	}

	@Test
	public void onlyANewerVersionIsTold() {
		// Version parts are compared as numbers, so 1.10 beats 1.9, and 2 beats 1.9.9. Equal
		// versions and an older version are not newer.
		assertTrue(SplashActivity.isNewer("1.10", "1.9"));
		assertTrue(SplashActivity.isNewer("2", "1.9.9"));
		assertFalse(SplashActivity.isNewer("1.0", "1.0"));
		assertFalse(SplashActivity.isNewer("1.0", "1.0.1"));
	}

	@Test
	public void theSongSequenceKeepsTheLastFiveAndSwipesThroughThem() {
		// With room for 5 songs, adding six drops Song 1 and leaves the cursor on Song 6.
		SongInfoSequence sequence = new SongInfoSequence(5);
		for (int i = 1; i <= 6; i++) {
			SongInfo song = new SongInfo();
			song.setSongTitle("Song " + i);
			sequence.add(song);
		}
		assertEquals("Song 6", sequence.getLastItem().getSongTitle());
		assertFalse(sequence.hasNext());
		StringBuilder back = new StringBuilder();
		while (sequence.hasPrevious()) {
			// Index 5 of "Song N" is its digit, so walking back gives 5, 4, 3, 2; next from Song 2
			// returns Song 3.
			back.append(sequence.previous().getSongTitle().charAt(5));
		}
		assertEquals("5432", back.toString());
		assertEquals("Song 3", sequence.next().getSongTitle());
	}

	@Test
	public void exceptionDialogsNameTheirCodes() {
		// Known texts map to codes 005, 008 and 009, null maps to 006, and any other text gets 099
		// followed by "message:" and the text.
		String[][] cases = { { "music is not found", "(005)" }, { "music is not found with xml 404", "(008)" },
				{ "stream info error: no ip address", "(009)" }, { null, "(006)" }, { "boom", "(099) message:boom" } };
		for (String[] c : cases) {
			new ExceptionDialog(org.robolectric.RuntimeEnvironment.getApplication(), c[0]) {
				@Override
				public void retry() {
				}
			}.show();
			assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).endsWith(c[1]));
		}
	}

	@Test
	public void aFailedCallIsTriedOnceMoreThenReported() throws Exception {
		Device device = new Device();
		int asked = device.services.getRequests().size();
		String url = "http://127.0.0.1:" + device.services.getPort() + "/S999_HQ";
		try {
			WebServiceCall.invokeWithTimeout(url, new StationInfoSAXHandler(), 2000);
			throw new AssertionError("no failure");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("S999_HQ"));
		}
		// One failing URL costs exactly two requests, the first try and one retry, before a
		// RuntimeException naming the URL is thrown.
		assertEquals(asked + 2, device.services.getRequests().size());
	}

	@Test
	public void eachImpressionUrlOfThePrerollAdKeepsItsField() throws Exception {
		Device device = new Device();
		PrerollPramGetter getter = new PrerollPramGetter("http://ad.preroll.example/pfadx/radio.android/preroll;", null,
				device.app);
		// The getter fills its PrerollInfo in the background, so the test polls for up to 10 s.
		assertTrue(device.waitFor(() -> getter.getPrerollInfo() != null, 10000));
		PrerollInfo info = getter.getPrerollInfo();
		assertTrue(info.getImpressionMyadseverUrl().endsWith("/impression?server=1"));
		assertTrue(info.getImpressionAnotheradseverUrl().endsWith("/impression?server=2"));
		assertTrue(info.getAdVideoUrl(device.app).endsWith("_low.mp4"));
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void theSongTextSits230dpBelowTheImageTop() throws Exception {
		Device device = new Device();
		NowPlayingActivity nowPlaying = StartTest.startWithDefault(device, "202");
		View image = null;
		View text = null;
		AbsoluteLayout main = (AbsoluteLayout) Device.view(nowPlaying, "mainLayout");
		for (int i = 0; i < main.getChildCount(); i++) {
			String name = main.getChildAt(i).getClass().getSimpleName();
			image = name.equals("SongImageView") ? main.getChildAt(i) : image;
			text = name.equals("SongInfoView") ? main.getChildAt(i) : text;
		}
		assertEquals(1.5f, CommonActivity.density, 0f);
		assertEquals(((AbsoluteLayout.LayoutParams) image.getLayoutParams()).y + 345,
				((AbsoluteLayout.LayoutParams) text.getLayoutParams()).y);
	}

	@Test
	public void anImageTextButtonShowsItsFocusImageWhilePressed() {
		android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
		CommonImageTextButton button = new CommonImageTextButton(app, android.graphics.BitmapFactory.decodeResource(
				app.getResources(), R.drawable.np_play), android.graphics.BitmapFactory.decodeResource(app.getResources(),
				R.drawable.np_play_over), "Play");
		// Being pressed makes draw use the focus bitmap np_play_over instead of the normal one.
		button.setPressed(true);
		android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(60, 60,
				android.graphics.Bitmap.Config.ARGB_8888));
		button.draw(canvas);
		assertTrue(shadowOf(canvas).getDescription().contains("drawable/np_play_over"));
	}

	@Test
	public void theLocalStreamServerAnswersOtherPathsWithA404() throws Exception {
		Device device = new Device();
		StartTest.startWithDefault(device, "101");
		// Starting live station 101 opens the local stream server on port 1500, which answers an
		// unknown path with a 404 and closes the connection, ending readAllBytes.
		try (Socket socket = new Socket("localhost", 1500)) {
			socket.getOutputStream().write("GET /other HTTP/1.0\r\n\r\n".getBytes());
			InputStream in = socket.getInputStream();
			// ISO-8859-1 maps each byte to one char, so the body string's length equals the byte
			// count that Content-Length must state.
			String answer = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
			String[] parts = answer.split("\r\n\r\n", 2);
			assertTrue(parts[0].startsWith("HTTP/1.0 404 Not Found\r\n"));
			assertTrue(parts[0].contains("\r\nContent-type:text/html\r\n"));
			assertTrue(parts[0].contains("\r\nContent-Length:" + parts[1].length()));
		}
	}
}
