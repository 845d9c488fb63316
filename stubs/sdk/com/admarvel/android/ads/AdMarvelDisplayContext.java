/*
 * Stand-in for the AdMarvel ad SDK's account settings, which no registry serves. It keeps the ids
 * it is given; no ad is ever fetched with them.
 */
package com.admarvel.android.ads;

public class AdMarvelDisplayContext {

	private static String partnerId;
	private static String siteId;

	public static void setPartnerAndSiteId(String partnerId, String siteId) {
		AdMarvelDisplayContext.partnerId = partnerId;
		AdMarvelDisplayContext.siteId = siteId;
	}
}
