/*
 * Loads ad settings for a preroll video and two banners over HTTP on one background thread,
 * started by the constructor. The thread sends the preroll address to
 * WebServiceCall.invokeWithTimeout with PrerollInfoSAXHandler and stores the PrerollInfo it gets
 * back. If that info has a banner config URL that passes StringUtil.isURLStr, the thread loads it
 * into leaveBannerInfo. After that it loads the static banner address into staticBannerInfo. The
 * info fields are volatile and stay null until the thread sets them, so callers polling the
 * getters must handle null.
 */
package com.callavik.play;

import android.content.Context;
import android.graphics.Bitmap;

import com.callavik.GlobalVariable;
import com.callavik.Log;
import com.callavik.http.WebServiceCall;
import com.callavik.http.WebServiceXMLHandler;
import com.callavik.util.StringUtil;
import com.callavik.vo.BannerInfo;
import com.callavik.vo.PrerollInfo;

import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 广告接口
 * 
 */
public class PrerollPramGetter{

	private static final String TAG = "com.callavik.play.PrerollPramGetter";
	private String addr;
	/**
	 * Written by the background thread and read through the getter from other threads; set to null
	 * when the call returns nothing, and left unchanged when the call throws.
	 */
	private volatile BannerInfo leaveBannerInfo;
	private volatile PrerollInfo prerollInfo;
	/**
	 * Taken from the parsed preroll info by the thread; initLeaveBanner reads it.
	 */
	private String leaveBannerConfigUrl;
	private volatile BannerInfo staticBannerInfo;
	private Bitmap leaveBannerImg;
	/**
	 * Set only when HttpPrerollCheck allows it. The thread later overwrites it with a sized form,
	 * so initStaticBanner sees that form once the thread has run.
	 */
	private String staticBannerUrl;
	private Bitmap staticBannerImg;
	
	public BannerInfo getLeaveBannerInfo() {
		return leaveBannerInfo;
	}

	public PrerollInfo getPrerollInfo() {
		return prerollInfo;
	}

	
	public BannerInfo getStaticBannerInfo() {
		return staticBannerInfo;
	}
	
	

	public Bitmap getLeaveBannerImg()
	{
		return this.leaveBannerImg;
	}
	
	public void setLeaveBannerImg(Bitmap leaveBannerImg)
	{
		this.leaveBannerImg = leaveBannerImg;
	}


	
	public Bitmap getStaticBannerImg()
	{
		return this.staticBannerImg;
	}
	
	public void setStaticBannerImg(Bitmap staticBannerImg)
	{
		this.staticBannerImg = staticBannerImg;
	}

	
	public PrerollPramGetter(String prerollAddr, String staticBanner,Context context) {
		if (prerollAddr != null) {
			Log.i(TAG,"** mid prerollAddr is: " + prerollAddr);

			addr = prerollAddr + "kw=mobile;sz=320X240;title=1";

		}
		Log.i(TAG,"*** After prerollAddr is: " + addr);
		if(HttpPrerollCheck.ifShowStaticBanner(context))
		{
			staticBannerUrl = staticBanner;
		}
		// The thread is not joined, so the object is returned before any ad data has arrived.
		InitPrerollPramThread init = new InitPrerollPramThread(this.addr);
		init.start();

	}

	
	
	/**
	 * Reuses leaveBannerConfigUrl from the thread; a null result clears leaveBannerInfo, while an
	 * exception is only logged and keeps the old value.
	 */
	public void initLeaveBanner()
	{
		BannerImgURLSAXHandler handler = new BannerImgURLSAXHandler();
		Object result;
		try {
			result = WebServiceCall.invokeWithTimeout(this.leaveBannerConfigUrl, handler, GlobalVariable.DEFAULT_TIMEOUT, true);
			if (result != null) {
				this.leaveBannerInfo = ((BannerInfo) result);
			} else {
				this.leaveBannerInfo = null;
			}

		} catch (Exception e) {
			Log.e("PrerollPramGetter.InitLeaveBannerThread" , e.getMessage(), e);
		}
	
	}
	
	
	/**
	 * Same flow as initLeaveBanner, using staticBannerUrl as it stands when called.
	 */
	public void initStaticBanner()
	{
		BannerImgURLSAXHandler handler = new BannerImgURLSAXHandler();
		Object result;
		try {
			result = WebServiceCall.invokeWithTimeout(this.staticBannerUrl, handler, GlobalVariable.DEFAULT_TIMEOUT, true);
			if (result != null) {
				this.staticBannerInfo = ((BannerInfo) result);
			} else {
				this.staticBannerInfo = null;
			}

		} catch (Exception e) {
			Log.e("PrerollPramGetter.initStaticBanner" , e.getMessage(), e);
		}
	
	}
	
	
	//**********************************************************InitPrerollPramThread
	public class InitPrerollPramThread
	extends Thread
	{

		/**
		 * Private copy of the address taken at construction; it hides the outer addr.
		 */
		private String addr;
		InputStream in                = null;
		PrerollInfoSAXHandler handler = null;
		
		public InitPrerollPramThread(String addr)
		{
			this.addr = addr;
		}

		public void run()
		{
			// The preroll step needs a URL-shaped address; the static banner step below runs
			// either way.
			if(StringUtil.isURLStr(this.addr)){
				try
				{
					// get config url
					handler = new PrerollInfoSAXHandler();
					Object result = WebServiceCall.invokeWithTimeout(this.addr, handler, GlobalVariable.DEFAULT_TIMEOUT, true);
					// A null result keeps any earlier prerollInfo.
					if (result != null) {
						prerollInfo = ((PrerollInfo) result);
					} 
					leaveBannerConfigUrl = prerollInfo.getBannerConfigUrl();
					// Exceptions are caught inside this block, so a failed preroll or leave-banner
					// load does not stop the static banner load below.
					if(StringUtil.isURLStr(leaveBannerConfigUrl))
					{
						// get banner url
						initLeaveBanner();
					}
					
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				}finally{
					handler = null;
				}
			}
			
			if(StringUtil.isURLStr(staticBannerUrl))
			{
				// get banner url
				staticBannerUrl = StringUtil.userSubString(staticBannerUrl, ';') + "sz=320x50";
				BannerImgURLSAXHandler handler = new BannerImgURLSAXHandler();
				Object result;
				try
				{
					result = WebServiceCall.invokeWithTimeout(staticBannerUrl, handler, GlobalVariable.DEFAULT_TIMEOUT, true);
					// A null result keeps any earlier staticBannerInfo.
					if (result != null) {
						staticBannerInfo = ((BannerInfo) result);
					} 
				
				} catch (Exception e) {
					Log.e("PrerollPramGetter.InitPrerollPramThread" , e.getMessage(), e);
				}
			
				
			}
		}
	
		
		
	}//--InitPrerollPramThread end
	
	
	
	
	
	public static String _advideoAddr;

	/**
	 * Receives the text of the start-tracking URL while the preroll XML is parsed.
	 */
	public static String testStr;

	/**
	 * Works as a small state machine. startElement records in flag which PrerollInfo field the
	 * coming text belongs to. A parent element (Impression, a Tracking element with a given event,
	 * or a MediaFile with a given delivery) only sets an is* marker, and the next URL element uses
	 * up that marker to choose its flag.
	 */
	private class PrerollInfoSAXHandler
	extends WebServiceXMLHandler
	{

		/**
		 * Moves from 0 to 1 once the first impression URL closes and stays there.
		 */
		short impressionFlag = 0; // 0-myadseverAddr 1-adseverAddr
		short flag = 0; // 1-impression 2-trackingStart 3-midpoint 4-complete 5-duration 6-高清视频 7-低清视频 8-BannerConfig
		
		
		private boolean isImpression       = false;
		private boolean isTrackingStart    = false;
		private boolean isTrackingMid      = false;
		private boolean isTrackingEnd      = false;
		private boolean isHighVideo        = false;
		private boolean isLowVideo         = false;
		
		
		private PrerollInfo prerollInfo = new PrerollInfo();
		/**
		 * Emptied at each startElement, so it holds only the text since the latest opening tag.
		 */
		private StringBuffer text = new StringBuffer();
		
		public PrerollInfoSAXHandler() {
			super();
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// The parser may hand one text in several calls: chData is the element's text so far.
			String chData = text.append(ch, start, length).toString().trim();

			// Setters run on every chunk with the text gathered so far, so the last chunk leaves
			// the full text in the field.
			if (flag == 1) {
				if(impressionFlag == 0)
				{
					prerollInfo.setImpressionMyadseverUrl(chData);
				}
				if(impressionFlag == 1)
				{
					prerollInfo.setImpressionAnotheradseverUrl(chData);
				}
			}

			if (flag == 2) {
				testStr = chData;
				prerollInfo.setStartUrl(chData);
			}
			
			if (flag == 3) {

				prerollInfo.setMidpointUrl(chData);
			}
			if (flag == 4) {

				prerollInfo.setCompleteUrl(chData);
			}

			if (flag == 6) {

				prerollInfo.setAdUrlHeigh(chData);

			}

			if (flag == 7) {

				prerollInfo.setAdUrlLow(chData);
			}

			if (flag == 8) {

				prerollInfo.setBannerConfigUrl(chData);
			}


		}

		@Override
		public void endElement(String uri, String localName, String name)
				throws SAXException {
			// impressionFlag becomes 1 when the first impression URL closes and never returns to 0,
			// so the next impression URL goes to the Anotheradsever field.
			if(this.flag == 1 && impressionFlag == 0)
			{
				impressionFlag = 1;
			}
			// Clearing flag keeps the whitespace between elements from overwriting the field just
			// filled.
			this.flag = 0;

		}

		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {

			text.setLength(0);
			if ("Impression".equals(localName)) {
				isImpression= true;
			}
			// The marker stays set after the first URL so a second URL can claim flag 1 as well.
			// For Impression with URL a then URL b, a goes to Myadsever, b goes to Anotheradsever,
			// and the marker is then cleared.
			if ("URL".equals(localName) && isImpression) {

				if(impressionFlag == 0)
				{
					this.flag = 1;
				}
				if(impressionFlag == 1)
				{
					this.flag = 1;
					isImpression= false;
				}
				
			}

			// Only the URL that comes after a Tracking event="start" gets flag 2; the marker is
			// cleared so later URLs are not taken.
			if ("Tracking".equals(localName)
					&& "start".equals(attributes.getValue("event"))) {
				isTrackingStart = true;

			}
			if ("URL".equals(localName) && isTrackingStart) {
				this.flag = 2;
				isTrackingStart = false;
			}
			if ("Tracking".equals(localName)
					&& "midpoint".equals(attributes.getValue("event"))) {
				isTrackingMid = true;
			}

			if ("URL".equals(localName) && isTrackingMid) {
				this.flag = 3;
				isTrackingMid= false;
			}
			if ("Tracking".equals(localName)
					&& "complete".equals(attributes.getValue("event"))) {
				isTrackingEnd = true;
			}
			if ("URL".equals(localName) && isTrackingEnd) {
				this.flag = 4;
				isTrackingEnd= false;
			}

			if ("Duration".equals(localName)) {
				this.flag = 5;

			}
			if ("MediaFile".equals(localName)
					&& "High".equals(attributes.getValue("delivery"))) {
				isHighVideo = true;
			}
			if ("URL".equals(localName) && isHighVideo) {
				this.flag = 6;
				isHighVideo = false;

			}

			if ("MediaFile".equals(localName)
					&& "Low".equals(attributes.getValue("delivery"))) {
				isLowVideo = true;
			}

			if ("URL".equals(localName) && isLowVideo) {
				this.flag = 7;
				isLowVideo = false;
			}
			
			// The text of DARTTag becomes the banner config URL that the thread loads next.
			if ("DARTTag".equals(localName)) {
				this.flag = 8;

			}


		}

		/**
		 * Returns the one PrerollInfo built while parsing; it is created with the handler, so it
		 * is never null.
		 */
		public Object getPaserValue()	{
			return prerollInfo;
		}


	}// end prerollxml handler
	
	
	/**
	 * Reads a banner XML. The text of creativead becomes the image URL and the text of
	 * creativeclickthru becomes the click URL.
	 */
	private class BannerImgURLSAXHandler extends WebServiceXMLHandler {
		private BannerInfo bannerInfo;
		private StringBuffer sbf = new StringBuffer();
		private short flag = 0;

		public BannerImgURLSAXHandler() {
			super();

		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			// Every other opening tag resets flag, so text counts only when its element opened
			// directly before its close.
			if ("creativead".equals(localName)) {
				this.flag = 1;
			} else if ("creativeclickthru".equals(localName)) {
				this.flag = 2;
			} else {
				this.flag = 0;
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			sbf.append(ch, start, length);

		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			// sbf holds all text since the previous closing tag; trimming drops the whitespace
			// around the value.
			String valStr = sbf.toString().trim();
			switch (this.flag) {
			case 1:
				// creativeadurl
				bannerInfo = new BannerInfo();
				bannerInfo.setBannerImageUrl(valStr);
				break;
			case 2:
				bannerInfo.setBannerAdUrl(valStr);
				break;
			}
			sbf.delete(0, sbf.length());
			this.flag = 0;
		}

		@Override
		public Object getPaserValue() {
			// Dropping the buffer ends the handler's use. The result is null when no creativead
			// was seen.
			this.sbf = null;

			return bannerInfo;
		}
	}
	
	
  
}// end
