/*
 * Builds the playback parameters for one station from several XML web services. The constructor
 * first fetches station info; whether the station allows skipping decides the interactive or
 * non-interactive path. The interactive path makes sure a listener ID and cookie exist, which are
 * static and shared by every instance, through a login request. It then asks the relay service for
 * the next item, whose parsing fills playMediaUrl, trackId, songInfo and nextSequence. The
 * non-interactive path resolves the station's mount into a live stream URL. Later calls to
 * getNextPlayMediaUrl send the nextSequence saved from the previous response, and getAdUrl
 * overwrites playMediaUrl with an ad URL.
 */
package com.callavik.play;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.callavik.GlobalVariable;
import com.callavik.Log;
import com.callavik.http.HttpDataGetter;
import com.callavik.http.WebServiceCall;
import com.callavik.http.WebServiceXMLHandler;
import com.callavik.util.StringUtil;
import com.callavik.vo.FlvMusicInfo;
import com.callavik.vo.SongInfo;
import com.callavik.vo.SongInfoSequence;
import com.callavik.vo.StationInfo;
import com.callavik.xmlhandlers.NonInteractiveUrlSAXHandler;
import com.callavik.xmlhandlers.StationInfoSAXHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PlayPramGetter {
	
	private static final String TAG = "com.callavik.play.PlayPramGetter";
	
	/**
	 * Static, so once initListenerID sets it, later instances skip the login request.
	 */
	public static String listenerID;
	/**
	 * Holds only the name=value part of the first Set-Cookie header from the login response;
	 * static like listenerID.
	 */
	private static String cookie;
	
	private SongInfo songInfo;
	private String trackId;
	private String stationId;
	private boolean isSong = true;
	private String playMediaUrl;
	
	private StationInfo stationInfo;
	private byte[] stationImageData;
	private Bitmap stationImage;
	/**
	 * Starts at "0" for the first request; InteractiveHander replaces it with each response's
	 * SequenceID, which the next request sends as sequenceID.
	 */
	private String nextSequence = "0";
	private boolean preferHQ; 
	
	
	private Context context;
	private FlvMusicInfo flvMusicInfo;

	private SongInfoSequence songInfoSequence = null;
	/**
	 * Overwritten by getStationInfo with the station's allow-skip flag before the constructor
	 * branches on it.
	 */
	private boolean isInteractive =true;
	private Random random;

	GoogleAnalyticsTracker tracker;
	
	public PlayPramGetter(String stationId, Context inContext, boolean preferhighquality) {
		
		// These three assignments must come before getStationInfo, which reads context and
		// preferHQ to choose the stream quality.
		this.stationId = stationId;
		this.context = inContext;
		this.preferHQ = preferhighquality;
		
		stationInfo = getStationInfo(stationId);
		
		// The tracker session is started before the branch because both the error path below and
		// getNonInteractivePlayUrl report failures through it.
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.startNewSession(GlobalVariable.GOOGLE_ANALYTICS_ID, context);
		
		songInfoSequence = new SongInfoSequence(5);//cache 5 songs
		
		if(isInteractive) {//interative
			random = new Random();
			getInteractivePlayUrl();
		} else {//non-interative
			
			// With no stream URL, the failure is sent to the tracker as a page view carrying the
			// station ID, quality preference and active IP address, then raised as a
			// RuntimeException.
			if(stationInfo.getStreamURL() == null) {
				tracker.trackPageView("/errors/PlayPramGetter/?stationId="+stationId+"&preferHQ="+preferHQ+"&addr="+HttpDataGetter.getActiveIPAddress(context));
				tracker.dispatch();
				Log.i(TAG, "*************008==stationId=="+stationId);
			    throw new RuntimeException("music is not found with xml 404");
			}
			getNonInteractivePlayUrl();
		}
		
		Log.i(TAG, "*****************playMediaUrl=="+playMediaUrl);
	}
	
	public void setIsSong(boolean isSong) {
		this.isSong = isSong;
	}
	
	public boolean isSong() {
		return isSong;
	}
	
	public void setSongInfo(SongInfo songInfo) {
		this.songInfo = songInfo;
	}
	
	public String getTrackId() {
		return trackId;
	}
	
	public String getCookie() {
		return cookie;
	}
	
	public byte[] getStationImageData() {
		
		// Downloaded once and cached; if the download yields null, the next call tries again.
		if(stationImageData == null) {
			stationImageData = HttpDataGetter.getPictureDate(stationInfo.getStationImageURL());
		}
		return stationImageData;
	}
	
	public String getPlayMediaUrl() {
		return playMediaUrl;
	}
	
	public SongInfo getSongInfo() {
		return songInfo;
	}
	
	public boolean isInteractive() {
		return isInteractive;
	}
	
	public SongInfoSequence getSongInfoSequence() {
		return songInfoSequence;//5 songs
	}
	
	public StationInfo getStationInfo() {
		return stationInfo;
	}
	
	/**
	 * get play url, song info and type(isSong)
	 */
	private void getInteractivePlayUrl() {
		
		// The login runs lazily on the first interactive request; passing false allows it one
		// retry.
		if(listenerID == null) {
			initListenerID(false);
		}
		// Each request replaces songInfo, so a value given through setSongInfo lasts only until
		// the next fetch.
		songInfo = new SongInfo();
		
		String fomat;
		// The format is chosen per request, so a change in WiFi state affects the next item
		// fetched.
		if(HttpDataGetter.isWiFiActive(context) || preferHQ) {
			fomat = "MP3_128";
		} else {
			fomat = "MP3_32";
		}
		
		// A new random token goes with each request; random exists only when the constructor took
		// the interactive branch.
		int responseToken = random.nextInt();
		StringBuilder sb = new StringBuilder("http://relay.play.it/BrainRelay/BrainRelay.asmx/GetNextItemEx3");
		sb.append("?stationID="+stationId);
		sb.append("&userID="+listenerID);
		sb.append("&sequenceID="+nextSequence);
		sb.append("&timezoneOffsetMinutes=-480&secondsUntilPlay=0&error=false&source=Published");
		sb.append("&responseToken="+responseToken);
		sb.append("&distributionID=YAHOO&format=");
		sb.append(fomat);
		sb.append("&sourceID=YAHOO&targetID=YMUSICAndroid");
		
		try {
			InteractiveHander handler = new InteractiveHander();
			// The handler works by side effects: during parsing it sets playMediaUrl and
			// nextSequence on this object and collects the Key/Value metadata.
			WebServiceCall.invokeWithTimeout(sb.toString(), handler, GlobalVariable.SMALL_TIMEOUT);
			
			Map<String, String> metadataMap = handler.getMetadataMap();
			
			trackId = metadataMap.get("ID");
			String contentType = metadataMap.get("ContentType");
			
			//set song info object
			String songTitle = metadataMap.get("Line1");
			
			// A key missing from the response gives null from the map, and that null is passed to
			// StringUtil.subStr as is.
			songInfo.setSongTitle(StringUtil.subStr(songTitle, '['));
			songInfo.setArtistName(StringUtil.subStr(metadataMap.get("Line2"), '['));
			songInfo.setAlbumInfo(StringUtil.subStr(metadataMap.get("Line3"), '['));
			
			songInfo.setPictureURL(StringUtil.subStr(metadataMap.get("Image"), '['));
			songInfo.setDuration(StringUtil.subStr(metadataMap.get("Duration"), '.'));
			
			/* Check ContentType
			 * value is 'Track' for a song
			 * */
			if("Track".equals(contentType)) {//is a song
				
				songInfo.setIsSong(true);
				isSong = true;
			} else {
				songInfo.setIsSong(false);
				isSong = false;
			}
			
			Log.i(TAG, "*********initInteractiveUrl===isSong===="+isSong+"====duration=="+songInfo.getDuration());
			
		} catch (Exception e) {
			Log.e(TAG, "****initInteractiveUrlThread=="+e.getMessage(), e);
			// Every failure, parsing included, surfaces as a RuntimeException carrying only the
			// message, not the cause.
			throw new RuntimeException(e.getMessage()); 
		}
	}
	
	public void addSongInfoToSequence(SongInfo songInfo) {
		
		SongInfo lastItem = songInfoSequence.getLastItem();
		// Only consecutive duplicates, judged by equals, are skipped; an item equal to an earlier
		// but not the last entry is still added.
		if(lastItem == null || (lastItem != null && !lastItem.equals(songInfo))) {
			songInfoSequence.add(songInfo);
		} 
	}
	
	/**
	 * get the cookie and listenerID
	 */
	private void initListenerID(boolean isRetTry) {
		
		String _url = "http://playerusersvc.play.it/playerlogin.aspx";
		
		HttpURLConnection conn = null;
		InputStream in = null;
		
		ListenerIDSAXHander handler = new ListenerIDSAXHander();
		
		try {
			// Only a "Bad DNS Address" failure gets an immediate second attempt; after any other
			// failure conn stays null, and the next use of conn fails inside the outer try, which
			// leads to the retry below.
			try {
				conn = (HttpURLConnection)new URL(_url).openConnection();
			} catch(Exception e) { 
				
				if(e.getMessage() != null && e.getMessage().equals("Bad DNS Address")) {
					Log.i(TAG, "*****************initListenerID DNS retry");
					conn = (HttpURLConnection)new URL(_url).openConnection();
				} 
			} 
			Log.i(TAG, "**********initListenerID****urlStr:"+_url);
			
			long time1 = System.currentTimeMillis();
			
			// The timeouts are set before getHeaderFields, since that call is what sends the
			// request.
			conn.setConnectTimeout(GlobalVariable.SMALL_TIMEOUT);
			conn.setReadTimeout(GlobalVariable.SMALL_TIMEOUT);
			
			// With no such header the list is null, and the get below throws into the outer catch.
			List<String> setCookies = conn.getHeaderFields().get("set-cookie");
			
			long time2 = System.currentTimeMillis();
			Log.i(TAG, "get cookie time:" + (time2 - time1));
			String setCookie = setCookies.get(0);
			
			Log.i(TAG, setCookies.getClass().getName());
			// Keeps the text before the first ';', e.g. "S=abc; path=/" gives "S=abc"; a header
			// without ';' throws and takes the retry path.
			cookie = setCookie.substring(0, setCookie.indexOf(";"));
			
			in = conn.getInputStream();
			
			long time3 = System.currentTimeMillis();
			Log.i(TAG, "get inputstream time:" + (time3 - time2));
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			
			sp.parse(in, handler);
			
			long time4 = System.currentTimeMillis();
			Log.i(TAG, "parse time:" + (time4 - time3));
			
			listenerID = (String) handler.getPaserValue();
			
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			// The first failure calls this method again with isRetTry true; a failure in that call
			// throws.
			if(isRetTry) {
				throw new RuntimeException(e.getMessage()); 
			} else {
				initListenerID(true);
			} 
			
		} finally {
			// in is still null if the failure came before getInputStream.
			if(in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Captures the trimmed text of the ListenerID element; each characters call inside that
	 * element overwrites the value, so the last chunk delivered is what is kept.
	 */
	private class ListenerIDSAXHander extends WebServiceXMLHandler {
		
		short flag = 0;
		private String listenerID;

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			
			if("ListenerID".equals(localName)) {
				flag = 1;
			} 
		}
		
		@Override
		public void characters(char[] ch, int start, int length) {
			String chData = new String(ch, start, length).trim();
			if(flag == 1) {
				listenerID = chData;
			}
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) {
			// Any closing tag ends capture, including that of a child element.
			flag = 0;
		}

		@Override
		public Object getPaserValue() {
			return listenerID;
		}
	}

	/**
	 * get stream url for a non-interactive station
	 */
	private void getNonInteractivePlayUrl() {
		
		flvMusicInfo = new FlvMusicInfo();
		String _url= stationInfo.getStreamURL();
		// The mount is the text between "CALLSIGN=" (9 characters) and the next '&'; e.g.
		// "...?CALLSIGN=ABCFM&x=1" gives "ABCFM"; a URL with no '&' after it throws.
		String mount = _url.substring(_url.indexOf("CALLSIGN=")+9, _url.indexOf("&", _url.indexOf("CALLSIGN=")));
		_url = "http://playerservices.streamtheworld.com/api/livestream?version=1%2E1&mount="+mount+"&lang=en";
		Log.i("getNonInteractivePlayUrl", _url);
		NonInteractiveUrlSAXHandler handler = new NonInteractiveUrlSAXHandler();
		flvMusicInfo = (FlvMusicInfo)WebServiceCall.invokeWithTimeout(_url, handler, GlobalVariable.SMALL_TIMEOUT);
		
		if(flvMusicInfo.hasServerIP() && flvMusicInfo.getXmlStatus() == 200 && flvMusicInfo.numServerPorts() != 0 && flvMusicInfo.hasMount()) {
			playMediaUrl = "http://"+flvMusicInfo.getServerIP()+":"+flvMusicInfo.getServerPort(0)+"/"
			+ flvMusicInfo.getMount()
			+ "?streamtheworld_user=1&SRC=CBS&DIST=YAHOO&TGT="+GlobalVariable.PLAYER_NAME;
		} else {
			
			tracker.trackPageView("/errors/getNonInteractivePlayUrl/?mount="+mount+"&addr="+HttpDataGetter.getActiveIPAddress(context));
			tracker.dispatch();
			throw new RuntimeException("stream info error: no ip address"); 
		}
		
		Log.i(TAG, "************initNonInteractiveUrl****url==="+playMediaUrl);
	}
	
	/**
	 * A null or blank duration becomes "0" for maxduration; the result is not returned but written
	 * into playMediaUrl by AdUrlSAXHander during parsing, and stays unchanged if the response
	 * carries no usable ad URL.
	 */
	public void getAdUrl(String duration) {
		
		if(duration == null || duration.trim().length() == 0) duration = "0";
		
		String ad_service_url = "http://collective.andohs.net/amtmsvc/runspotv3.2/service.asmx/RunSpot?sid="+stationId+"&adformat=1&minduration=0&maxduration="+duration
				+"&sip=00000000-0000-0000-0000-000000000000&latitude=-1&longitude=-1&zip=-1&spotlevel=0&categoryID=1";
		
		AdUrlSAXHander handler = new AdUrlSAXHander();
		WebServiceCall.invokeWithTimeout(ad_service_url, handler, GlobalVariable.DEFAULT_TIMEOUT);
		
	}
	
	/**
	 * Clears playMediaUrl first, so null is returned when the response has no URL text; the
	 * request sends the nextSequence saved from the previous response.
	 */
	public String getNextPlayMediaUrl() {
		
		playMediaUrl = null;
		getInteractivePlayUrl();
		
		return playMediaUrl;
	}
	
	/**
	 * Besides returning the parsed station info, sets isInteractive as a side effect. For
	 * non-skippable stations it asks the handler, after parsing, to choose the stream URL by WiFi
	 * state or quality preference.
	 */
	public StationInfo getStationInfo(String stationId) {
		
		String _url = "http://guide.play.it/GuideWebServices/StationGuideService2.asmx/GetStationInfoByID?stationID="+stationId+"&distribution=YAHOO&target=YMUSICAndroid";
		StationInfoSAXHandler handler = new StationInfoSAXHandler();
		StationInfo stationInfo = (StationInfo)WebServiceCall.invokeWithTimeout(_url, handler, GlobalVariable.SMALL_TIMEOUT);
		
		if(!stationInfo.isAllowSkip()) {
			handler.setStationStreamURL(HttpDataGetter.isWiFiActive(context) || preferHQ);
		} 
		stationInfo.setStationId(stationId);
		
		isInteractive = stationInfo.isAllowSkip();
		
		return stationInfo;
	}
	
	/**
	 * Cached separately from stationImageData, so each of the two getters downloads the image on
	 * its own first call.
	 */
	public Bitmap getStationImage() {
		if(stationImage == null) {
			stationImage = HttpDataGetter.getPicture(stationInfo.getStationImageURL());
		}
		return stationImage;
	}
	
	public String getStationId() {
		return stationId;
	}
	
	/**
	 * After this call the getters return null for the cleared fields, and the image getters,
	 * addSongInfoToSequence and any new fetch need stationInfo or songInfoSequence again;
	 * stationImageData and songInfo are kept.
	 */
	public void release() {
		stationImage = null;
		stationInfo = null;
		flvMusicInfo = null;
		songInfoSequence = null;
	}
	
	/**
	 * Reads an ad response: adid must be parsed as nonzero before any URL element counts. High is
	 * always taken, medium only on WiFi and low only off WiFi; later elements overwrite earlier
	 * ones. E.g. with elements ordered adid=7, high, med, low, WiFi ends on med, other networks on
	 * low.
	 */
	private class AdUrlSAXHander extends WebServiceXMLHandler {

		private short flag = 0;
		private long adid;
		private StringBuffer text = new StringBuffer();
		
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			
			// The buffer is cleared at each start tag, so text from one element never runs into
			// the next.
			text.setLength(0);
			if("adid".equals(localName)) {
				flag = 1;
			} else if("adURL_high".equals(localName)) {
				flag = 2;
			} else if("adURL_med".equals(localName)) {
				flag = 3;
			} else if("adURL_low".equals(localName)) {
				flag = 4;
			}
		}
		
		@Override
		public void characters(char[] ch, int start, int length) {
			
			// The parser may hand one text in several calls: chData is the element's text so far.
			String chData = text.append(ch, start, length).toString().trim();
			if(flag == 1) {
				// Throws NumberFormatException on text that is not a number.
				adid = Long.parseLong(chData);
			} else if(flag == 2) {
				// adid stays 0 until an adid element has been read, and a 0 suppresses every URL.
				if(adid != 0) {
					playMediaUrl = chData;
				}
			} else if(flag == 3) {
				if(adid != 0 && HttpDataGetter.isWiFiActive(context)) {
					playMediaUrl = chData;
				}
			} else if(flag == 4) {
				if(adid != 0 && !HttpDataGetter.isWiFiActive(context)) {//3g
					playMediaUrl = chData;
				}
			}
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) {
			flag = 0;
		}

		@Override
		public Object getPaserValue() {
			return null;
		}
	}
	
	/**
	 * Reads the relay response: each Value is stored under the most recent Key, a repeated Key
	 * keeps its last Value, and SequenceID is written straight into the outer nextSequence.
	 */
	private class InteractiveHander extends WebServiceXMLHandler {

		private short flag = 0;
		private Map<String, String> metadataMap = new HashMap<String, String>();
		private String key;
		/**
		 * Together with flag 1, this keeps only the first URL element; a new handler is made per
		 * request, so the flag never needs resetting.
		 */
		private boolean isFindUrl = false;
		private StringBuffer sbf;
		private StringBuffer text = new StringBuffer();

		public InteractiveHander() {
		}
		
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			
			// Only the first URL element is captured. Any text may arrive in several characters
			// calls, so each element's text is appended and the URL is read in endElement.
			text.setLength(0);
			if("URL".equals(localName) && !isFindUrl) {
				flag = 1;
				isFindUrl = true;
			} else if("Key".equals(localName)) {
				flag = 2;
			} else if("Value".equals(localName)) {
				flag = 3;
			} else if("SequenceID".equals(localName)) {
				flag = 4;
			} 
		}
		
		@Override
		public void characters(char[] ch, int start, int length) {
			
			// Because text accumulates, each call stores the element's whole text so far, so the
			// last call leaves the complete value.
			String chData = text.append(ch, start, length).toString().trim();
			if(flag == 1) {
				sbf = new StringBuffer(chData);
			} else if(flag == 2) {
				key = chData;
			} else if(flag == 3) {
				// A Value that comes before any Key is stored under a null key.
				metadataMap.put(key, chData);
			} else if(flag == 4) {
				nextSequence = chData;
			}
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) {
			// An empty URL element has no text, so playMediaUrl stays null.
			if(flag == 1 && sbf != null) playMediaUrl = sbf.toString();
			flag = 0;
		}

		@Override
		public Object getPaserValue() {
			return null;
		}
		
		/**
		 * Returns the handler's own map, not a copy.
		 */
		public Map<String, String> getMetadataMap() {
			return metadataMap;
		}
	}
}
