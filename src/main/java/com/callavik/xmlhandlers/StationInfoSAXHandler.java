package com.callavik.xmlhandlers;

import com.callavik.http.WebServiceXMLHandler;
import com.callavik.vo.StationInfo;

import org.xml.sax.Attributes;

/**
 * Reads the station guide's station info. A station without AllowSkip true is a live station,
 * whose stream URL setStationStreamURL picks from the HQ and LQ ones.
 */
public class StationInfoSAXHandler extends WebServiceXMLHandler {

	private StationInfo stationInfo = new StationInfo();
	private StringBuffer sbf = new StringBuffer();
	private String streamURLHQ;
	private String streamURLLQ;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		sbf.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		sbf.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String content = sbf.toString().trim();
		if ("StationName".equals(localName)) {
			stationInfo.setName(content);
		} else if ("StationSlogan".equals(localName)) {
			stationInfo.setStationSlogan(content);
		} else if ("Format".equals(localName)) {
			stationInfo.setFormat(content);
		} else if ("Source".equals(localName)) {
			stationInfo.setSource(content);
		} else if ("StationImageURL".equals(localName)) {
			stationInfo.setStationImageURL(content);
		} else if ("AllowSkip".equals(localName)) {
			stationInfo.setAllowSkip("true".equalsIgnoreCase(content));
		} else if ("StreamURL_HQ".equals(localName)) {
			streamURLHQ = content;
		} else if ("StreamURL_LQ".equals(localName)) {
			streamURLLQ = content;
		}
		sbf.setLength(0);
	}

	/**
	 * Gives the station the HQ stream URL when hq is true, else the LQ one.
	 */
	public void setStationStreamURL(boolean hq) {
		stationInfo.setStreamURL(hq ? streamURLHQ : streamURLLQ);
	}

	@Override
	public Object getPaserValue() {
		return stationInfo;
	}
}
