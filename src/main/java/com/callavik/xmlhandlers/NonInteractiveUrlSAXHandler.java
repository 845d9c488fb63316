/*
 * A SAX handler that fills one FlvMusicInfo as the parser walks the document: startElement clears
 * the text buffer, characters gathers text that may arrive in pieces, and endElement trims it and
 * stores it by tag name. getPaserValue returns that same object, complete only once parsing has
 * ended.
 */
package com.callavik.xmlhandlers;

import com.callavik.http.WebServiceXMLHandler;
import com.callavik.vo.FlvMusicInfo;

import org.xml.sax.Attributes;

/**
 * Reads the live-stream locator's answer: status code, the first server's address and ports, and
 * the mount.
 */
public class NonInteractiveUrlSAXHandler extends WebServiceXMLHandler {

	private FlvMusicInfo flvMusicInfo = new FlvMusicInfo();
	private StringBuffer sbf = new StringBuffer();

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
		if ("status-code".equals(localName)) {
			// status-code and port go through Integer.parseInt, so an empty or non-numeric value
			// throws NumberFormatException.
			flvMusicInfo.setXmlStatus(Integer.parseInt(content));
		} else if ("ip".equals(localName) && !flvMusicInfo.hasServerIP()) {
			flvMusicInfo.setServerIP(content);
		} else if ("port".equals(localName)) {
			// Every port element is appended in document order.
			flvMusicInfo.addServerPort(Integer.parseInt(content));
		} else if ("mount".equals(localName)) {
			flvMusicInfo.setMount(content);
		}
		// Cleared here too, so a parent's closing tag sees only the text after its last child, not
		// the child's text.
		sbf.setLength(0);
	}

	@Override
	public Object getPaserValue() {
		return flvMusicInfo;
	}
}
