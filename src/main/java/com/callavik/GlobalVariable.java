/*
 * Holds app-wide constants and a few mutable static settings: the remote config base URL and the
 * file names joined to it, the local stream server address, timeouts, volume and skip limits. The
 * non-final fields are shared process-wide and can be reassigned by any caller without
 * synchronization.
 */
package com.callavik;

public class GlobalVariable {
	public static final String APP_CONFIG_URL = "https://player.streaming.example/player/mobile/android/";
	
	public static final String APP_DISTRIBUTION = "YAHOO";
	
	public static final String APP_VERSION_CHECK = "android_yahoo_version.xml";
	
	public static final String APP_SENDEMAIL_ID = "111&applicationID=11";
	
	public static final String APP_PREROLL_ADDR = "android_yahoo_preroll.config.xml";		
	public static final String APP_PREROLL_STAGING_ADDR = "android_yahoo_preroll_stage.config.xml";		

	
	public static final String LOCAL_HTTPSERVER_IP = "localhost";
	public static final int LOCAL_HTTPSERVER_PORT = 1500;
	public static final String STREAMSERVER_URL_FILE = "AudioStream";
	public static final String STREAMSERVER_URL = "http://"
		+ GlobalVariable.LOCAL_HTTPSERVER_IP + ":"
		+ GlobalVariable.LOCAL_HTTPSERVER_PORT
		+ "/" + STREAMSERVER_URL_FILE;
	
	public static int SCREEN_HEIGH;

	
	/**
	 * Both timeouts are in milliseconds, since WebServiceCall passes them to setConnectTimeout and
	 * setReadTimeout: 30 s and 20 s.
	 */
	public static final int DEFAULT_TIMEOUT = 30000;
	
	public static final int SMALL_TIMEOUT = 20000;
	
	//audio volume 
	public static int VOLUME_LEVEL = 65;
	// MAX SKIP limit
	public static short SKIP_LIMIT = 6;
	
	public static final int NOTIFICATIONID = 111;
	
	public static final String GOOGLE_ANALYTICS_ID = "UA-00000000-0";
	
	public static String PLAYER_NAME = "YMUSICAndroid";
	public static final String PLAY_TARGET = "YMUSICAndroid";
	public static String DEVICE_NAME = "Android";
}
