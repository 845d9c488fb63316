/*
 * Base for SAX handlers that WebServiceCall runs, exposing the parsed result afterward.
 */
package com.callavik.http;

import org.xml.sax.helpers.DefaultHandler;

public abstract class WebServiceXMLHandler extends DefaultHandler {
    public abstract Object getPaserValue();// 得到解析后的集合数据



}
