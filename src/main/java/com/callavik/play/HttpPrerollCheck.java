/*
 * Loads a preroll advertising configuration from one of two XML addresses, parses it into a
 * PrerollCheckInfo and uses it to decide whether a video preroll or a static banner should show.
 * check picks the staging or production copy by CommonActivity.isTestAd, fetching it only while
 * its static cache is null, and publishes it in the shared static prerollCheckInfo. The static
 * ifPlay and ifShow methods read that shared object, so they return false until a configuration
 * has been set. ifPlayADByNum also keeps a play counter in playStationNum across calls.
 */
package com.callavik.play;

import android.content.Context;

import com.callavik.Log;
import com.callavik.http.HttpDataGetter;
import com.callavik.http.WebServiceCall;
import com.callavik.http.WebServiceXMLHandler;
import com.callavik.view.CommonActivity;
import com.callavik.vo.PrerollCheckInfo;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class HttpPrerollCheck {
	/**
	 * Active configuration read by the static checks; null until check or getPrerollMeg assigns
	 * it.
	 */
	public static PrerollCheckInfo prerollCheckInfo;
	public static PrerollCheckInfo prerollCheckInfo_prod;
	public static PrerollCheckInfo prerollCheckInfo_staging;
	/**
	 * Plays counted since the last ad. The starting -1 makes the first increment give 0, which
	 * forces an ad on the first play.
	 */
	public static short playStationNum = -1;
	private static boolean isStageMode = false;
	
	/**
	 * A failed fetch throws a RuntimeException out of check and leaves prerollCheckInfo unchanged;
	 * after one successful fetch, that mode's copy is reused without further requests.
	 */
	public void check() {
		
		if (CommonActivity.isTestAd) {
			Log.i("com.callavik.play.HttpPrerollCheck", "the app mode is testing mode");
			if (prerollCheckInfo_staging == null)
				getPrerollMegStage();
			
			prerollCheckInfo = prerollCheckInfo_staging;
			
		} else {
			Log.i("com.callavik.play.HttpPrerollCheck", "the app mode is prod mode");
			if (prerollCheckInfo_prod == null)
				getPrerollMeg();
			
			prerollCheckInfo = prerollCheckInfo_prod;
        }
	}
	
    public PrerollCheckInfo getPrerollMegStage() {
    	String _url = "https://config.radio.example/mobile/android/preroll_stage.config.xml"; 
    		

        try {
        	if (prerollCheckInfo_staging == null) {
	            PrerollConfigHandler paser = new PrerollConfigHandler();
	            // Any exception from the call or the parse is rethrown as a RuntimeException
	            // carrying only the message, so the cache stays null and the next call tries
	            // again.
	            prerollCheckInfo_staging = (PrerollCheckInfo) WebServiceCall. invokeWithTimeout(_url, paser, 3000);
            }
            return prerollCheckInfo_staging;
        } catch (Exception ex) {
            Log.e("getPrerollMegStage", "******Staging*****HttpVersionCheck.getVersion=========" + ex 
            		+ "====e.message====" + ex.getMessage());
            throw new RuntimeException(ex.getMessage());
        }                  
    }
	
	public PrerollCheckInfo getPrerollMeg() {
    	String _url = "https://config.radio.example/mobile/android/preroll.config.xml"; 

        try {
        	if (prerollCheckInfo_prod == null) {
	            PrerollConfigHandler paser = new PrerollConfigHandler();
	            prerollCheckInfo_prod = (PrerollCheckInfo) WebServiceCall.invokeWithTimeout(_url, paser, 3000);
	            
        	}
        	
        	// Unlike the staging fetch, this also makes the production copy the active
        	// configuration.
        	prerollCheckInfo = prerollCheckInfo_prod;
        	
            return prerollCheckInfo;
        } catch (Exception ex) {
            Log.e("getPrerollMeg", "*******Pord****HttpVersionCheck.getVersion=========" + ex 
            		+ "====e.message====" + ex.getMessage());
            throw new RuntimeException(ex.getMessage());
        }                  
	}	
	
	/**
	 * startElement maps a known tag to a numeric flag and clears the buffer, characters writes the
	 * text gathered so far into the matching field, and endElement resets the flag so text outside
	 * those elements is dropped. Each fetch creates its own handler because it holds a single
	 * result object.
	 */
	public class PrerollConfigHandler extends WebServiceXMLHandler {

		// ===========================================================
		// Fields
		// ===========================================================

		private short flag = 0;
        private PrerollCheckInfo prerollCheckInfo = new PrerollCheckInfo();
        private StringBuffer text = new StringBuffer();
		
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// The parser may hand one text in several calls, so each call overwrites the field with
			// the element's text so far. The numeric fields throw NumberFormatException on
			// non-integer text.
			String chData = text.append(ch, start, length).toString().trim();
			
			if (flag == 1) {
				this.prerollCheckInfo.setPrerollSwitch(chData);
				
			} else if (flag == 2) {
				this.prerollCheckInfo.setPrerollWiFi(chData);
				
			} else if (flag == 3) {
				this.prerollCheckInfo.setPrerollStation(Integer.parseInt(chData));
				
			} else if (flag == 4) {
				this.prerollCheckInfo.setStaticBannerSwitch(chData);
			} else if (flag == 5) {
				this.prerollCheckInfo.setSiteID(chData);
			} else if (flag == 6) {
				this.prerollCheckInfo.setPartnerID(chData);
			} else if (flag == 11) {
				this.prerollCheckInfo.setFavStationNo(Integer.parseInt(chData));
			} else if (flag == 12) {
				this.prerollCheckInfo.setFavSongNo(Integer.parseInt(chData));
			} else if (flag == 13) {
				this.prerollCheckInfo.setHistoryStationNo(Integer.parseInt(chData));
			} else if (flag == 14) {
				this.prerollCheckInfo.setHistorySongNo(Integer.parseInt(chData));
			} else if (flag == 21) {
				this.prerollCheckInfo.setFacebookSong(chData);
			} else if (flag == 22) {
				this.prerollCheckInfo.setFacebookSongLinkLable(chData);
			} else if (flag == 23) {
				this.prerollCheckInfo.setFacebookSongLink(chData);
				
			} else if (flag == 24) {
				this.prerollCheckInfo.setFacebookStation(chData);
			} else if (flag == 25) {
				this.prerollCheckInfo.setFacebookStationLinkLable(chData);
			} else if (flag == 26) {
				this.prerollCheckInfo.setFacebookStationLink(chData);
			} else if (flag == 27) {
				this.prerollCheckInfo.setTwitterSong(chData);
			} else if (flag == 28) {
				this.prerollCheckInfo.setTwitterStation(chData);
			
			} 
			
			
		}

		@Override
		public void endElement(String uri, String localName, String name)
				throws SAXException {
			// Resetting to 0 makes characters ignore whitespace between elements.
			flag = 0;
		}
		
		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {
			// Clearing here keeps one element's text from prefixing the next. An unknown tag
			// leaves flag as it was, which is 0 after any end tag.
			text.setLength(0);
			if ("PrerollVideo_On".equals(localName)) {
				flag = 1;
			} else if ("OnlyPlayOnWiFi".equals(localName)) {
				flag = 2;
			} else if ("PrerollEveryXStations".equals(localName)) {
				flag = 3;
			} else if ("StaticBanner_On".equals(localName)) {
				flag = 4;
			} else if ("SiteID".equals(localName)) {
				flag = 5;
			} else if ("PartnerID".equals(localName)) {
				flag = 6;
			} else if ("FavStationNo".equals(localName)) {
				flag = 11;
			} else if ("FavSongNo".equals(localName)) {
				flag = 12;
			} else if ("HistoryStationNo".equals(localName)) {
				flag = 13;
			} else if ("HistorySongNo".equals(localName)) {
				flag = 14;
			} else if ("FacebookSong".equals(localName)) {
				flag = 21;
			} else if ("FacebookSongLinkLable".equals(localName)) {
				flag = 22;
			} else if ("FacebookSongLink".equals(localName)) {
				flag = 23;
				
			} else if ("FacebookStation".equals(localName)) {
				flag = 24;
			} else if ("FacebookStationLinkLable".equals(localName)) {
				flag = 25;
			} else if ("FacebookStationLink".equals(localName)) {
				flag = 26;
			} else if ("TwitterSong".equals(localName)) {
				flag = 27;
			} else if ("TwitterStation".equals(localName)) {
				flag = 28;
			}
		}

		// ===========================================================
		// Getter & Setter
		// ===========================================================

		@Override
		public Object getPaserValue() {
			return this.prerollCheckInfo;
		}

		
	}
	
	private static int changPlayNum() {
		return ++playStationNum;
	}
	
	/**
	 * With PrerollStation 3, successive calls give counter values 0, 2, 3, 4: the first plays and
	 * sets the counter to 1, the next two do not play, and the fourth plays and resets to 1, so
	 * after the first ad one ad plays every third call. prerollCheckInfo must be non-null here.
	 */
	public static boolean ifPlayADByNum() {
		boolean ifPlay = false;
		int num = changPlayNum();
		
		// A value of 1 plays on every call; resetting to 0 keeps the counter from growing.
		if (prerollCheckInfo.getPrerollStation() == 1) {
			ifPlay = true;
			playStationNum = 0;
		} else if (num == 0) {
			ifPlay = true;
			playStationNum = 1;
		} else if (num > prerollCheckInfo.getPrerollStation()) {
			ifPlay = true;
			playStationNum = 1;
		} else {
			ifPlay = false;
		}
		
		return ifPlay;
	}
	
	public static boolean ifPlayAD(Context context) {
		boolean play = false;
		
		// The switch must be exactly "true", case included; otherwise nothing plays and the
		// counter does not move.
		if (null != prerollCheckInfo && null != prerollCheckInfo.getPrerollSwitch() && prerollCheckInfo.getPrerollSwitch().equals("true")) {
			if (null != prerollCheckInfo.getPrerollWiFi() && prerollCheckInfo.getPrerollWiFi().equals("Yes")) {
				// Because && short-circuits, the counter only advances while WiFi is active when
				// the WiFi-only setting is "Yes".
				if (HttpDataGetter.isWiFiActive(context) && ifPlayADByNum())
					play = true;
			} else if (ifPlayADByNum())
				play = true;
		}
		
		return play;
	}
	
	public static boolean ifShowStaticBanner(Context context) {
		boolean staticBannerSwitch = false;
		// Returns true only when a configuration is loaded and its banner switch text is exactly
		// "true".
		if (null != prerollCheckInfo && null != prerollCheckInfo.getStaticBannerSwitch() && prerollCheckInfo.getStaticBannerSwitch().equals("true")) {
			staticBannerSwitch = true;
		}
		
		return staticBannerSwitch;
	}
		
}
