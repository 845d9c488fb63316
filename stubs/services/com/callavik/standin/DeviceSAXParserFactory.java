/*
 * Stand-in for the device's XML parser setting. Android's default SAX parser reports local names
 * (it processes namespaces unless told not to); the JDK's does not. The host run and the tests
 * select this factory (javax.xml.parsers.SAXParserFactory) so that the app's handlers, which
 * match on localName, read XML here as they do on a device.
 */
package com.callavik.standin;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class DeviceSAXParserFactory extends SAXParserFactory {

	private final SAXParserFactory jdkFactory = SAXParserFactory.newDefaultInstance();

	public DeviceSAXParserFactory() {
		jdkFactory.setNamespaceAware(true);
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		return jdkFactory.newSAXParser();
	}

	@Override
	public void setFeature(String name, boolean value) throws ParserConfigurationException,
			SAXNotRecognizedException, SAXNotSupportedException {
		jdkFactory.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException,
			SAXNotSupportedException {
		return jdkFactory.getFeature(name);
	}
}
