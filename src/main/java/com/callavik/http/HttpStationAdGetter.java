/*
 * Downloads a fixed XML list of stations with their ad IDs and stores it in the static
 * stationAdMap, keyed by station ID. getAllStationAdList hands a SAX handler to WebServiceCall,
 * which parses the response and returns the handler's map, replacing the previous map wholesale.
 * The handler notes which of three tags is open, buffers its text, and fills a StationAdInfo on
 * each closing tag. A record enters the map only when its InterstitialID closes, after its
 * StationID and BannerID.
 */
package com.callavik.http;

import com.callavik.GlobalVariable;
import com.callavik.Log;
import com.callavik.vo.StationAdInfo;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class HttpStationAdGetter {

	private static final String TAG ="com.callavik.http.HttpStationAdGetter";
	
	public  static Map<String, StationAdInfo> stationAdMap = 
		new HashMap<String, StationAdInfo>();
	
	
	public  void getAllStationAdList(){
		String _url = "http://player.streaming.example/player/mobile/admobile/RadioCom_SiteID.xml";
		HttpStationAdGetter.CatStationSAXHander msaxhandler = new CatStationSAXHander();
		// If both the attempt and WebServiceCall's one retry fail, a RuntimeException propagates
		// and the old map stays in place.
		stationAdMap = (Map<String, StationAdInfo>)WebServiceCall.invokeWithTimeout(_url, msaxhandler,GlobalVariable.DEFAULT_TIMEOUT);
	
		Log.i(TAG, "stationAdMap Size:"+stationAdMap.size());		
	}
	
	

	public class CatStationSAXHander extends WebServiceXMLHandler {
		//请求的XML中的标签对应于flag=0，1,2,3
		private short flag = 0;
		
		private Map<String, StationAdInfo> dataMap = null;
		private StationAdInfo station;
		private StringBuffer sbf = new StringBuffer();

		public CatStationSAXHander() {
			dataMap = new HashMap<String, StationAdInfo>();
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			if ("StationID".equals(localName)) {
				flag = 1;
			} else if ("BannerID".equals(localName)) {
				flag = 2;
			} else if ("InterstitialID".equals(localName)) {
				flag = 3;

			} else {
				flag = 0;

			}
		}

		@Override
		public void characters(char[] characters, int start, int length) {
			String chData = new String(characters, start, length).trim();
			// Each chunk is trimmed before it is appended, so whitespace at the parser's chunk
			// boundaries is dropped from the value.
			sbf.append(chData);
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			String content = sbf.toString();//sbf里面中存放的内容，即characters读入

			switch (flag) {
			case 1:
				station = new StationAdInfo();
				station.setStationid(content);
				break;
			case 2:
				// Relies on a StationID earlier in the document, since station is only created
				// there.
				station.setBannerid(content);
				break;
			case 3:
				station.setInterstitialid(content);
				// A repeated station ID replaces the earlier record.
				dataMap.put(station.getStationid(), station);
				break;
			default:
				break;
			}
			// Clearing after every end tag keeps text from one element out of the next field.
			sbf.delete(0, sbf.length());
			flag = 0;	
		}

		@Override
		public Object getPaserValue() {

			// The handler cannot parse again after its result is taken.
			sbf = null;
			return dataMap;
		}

	}
	
}
