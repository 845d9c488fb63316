package com.callavik.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.callavik.GlobalVariable;
import com.callavik.Log;
import com.callavik.R;
import com.callavik.util.DBAdapter;
import com.callavik.vo.PingCallInfo;
import com.callavik.vo.StationInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Collections;
import java.util.Properties;
import java.util.Vector;

/**
 * Connections, network state, pictures, the listener ping service and the favorite station ids.
 */
public class HttpDataGetter {

	private static final String TAG = "com.callavik.http.HttpDataGetter";

	/** Filled by the version check. */
	public static String NETWORK_WIFI;
	public static String NETWORK_NONWIFI;
	public static String CONTENT_IP;
	public static String GUIDE_IP;

	/** Set once the user has answered the Wi-Fi down dialog. */
	public static boolean isSelectWifiProxy = false;
	public static boolean notWifiIsContinue = false;

	/** The ids of the favorite stations, loaded from the database by initFavStationsId. */
	public static Vector<String> FAV_STATIONS_ID;

	public static void initFavStationsId(Context context) {
		FAV_STATIONS_ID = DBAdapter.getInstance(context).getFavStationsId();
	}

	public static HttpURLConnection getURLConnection(String urlStr) throws IOException {
		return (HttpURLConnection) new URL(urlStr).openConnection();
	}

	public static boolean isWiFiActive(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnected();
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * The bytes at urlStr, or null when they can't be had.
	 */
	public static byte[] getPictureDate(String urlStr) {
		if (urlStr == null) {
			return null;
		}
		HttpURLConnection conn = null;
		try {
			conn = getURLConnection(urlStr);
			conn.setConnectTimeout(GlobalVariable.SMALL_TIMEOUT);
			conn.setReadTimeout(GlobalVariable.SMALL_TIMEOUT);
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			Log.e(TAG, "getPictureDate " + urlStr + ": " + e.getMessage());
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public static Bitmap getPicture(String urlStr) {
		byte[] data = getPictureDate(urlStr);
		return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	public static Bitmap reSizePicture(Bitmap bitmap, int width, int height) {
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * The default art of a station's source, size pixels square.
	 */
	public static Bitmap getSourceDefaultImage(Context context, String source, int size) {
		int resId = R.drawable.np_yahoo_icon;
		if ("CBS".equals(source)) {
			resId = R.drawable.np_cbs_icon;
		} else if ("AOL".equals(source)) {
			resId = R.drawable.np_aol_icon;
		}
		return reSizePicture(BitmapFactory.decodeResource(context.getResources(), resId), size, size);
	}

	/**
	 * The device's first IPv4 address that is not a loopback one, or null.
	 */
	public static String getActiveIPAddress(Context context) {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
					if (!addr.isLoopbackAddress() && addr.getAddress().length == 4) {
						return addr.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Hits a tracking URL; a failure is only logged.
	 */
	public static void callWebServiceURL(String urlStr) {
		try {
			WebServiceCall.invokeNoRetWithTimeout(urlStr, GlobalVariable.SMALL_TIMEOUT, false, null);
		} catch (Exception e) {
			Log.e(TAG, "callWebServiceURL " + urlStr + ": " + e.getMessage());
		}
	}

	/**
	 * Pings the listener service. Its answer has the lines guid=... and interval=... (ms); null
	 * when the ping fails.
	 */
	public static PingCallInfo pingBackURL(String urlStr) {
		try {
			Properties answer = new Properties();
			answer.load(new StringReader((String) WebServiceCall.invokeWithTimeout(urlStr, null,
					GlobalVariable.SMALL_TIMEOUT)));
			PingCallInfo info = new PingCallInfo();
			info.setGuid(answer.getProperty("guid"));
			info.setIntervalTime(Integer.parseInt(answer.getProperty("interval", "0").trim()));
			return info;
		} catch (Exception e) {
			Log.e(TAG, "pingBackURL " + urlStr + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * Registers a new listener of the station with the ping service. When the ping fails, an
	 * answer with no guid that asks again after SMALL_TIMEOUT.
	 */
	public PingCallInfo getNewListener(StationInfo stationInfo, int random) {
		PingCallInfo info = pingBackURL("http://lt.andomedia.com/lt?stationId=" + stationInfo.getStationId() + "&cb="
				+ random);
		if (info == null) {
			info = new PingCallInfo();
			info.setIntervalTime(GlobalVariable.SMALL_TIMEOUT);
		}
		return info;
	}
}
