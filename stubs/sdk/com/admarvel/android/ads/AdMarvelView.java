/*
 * Stand-in for the AdMarvel ad SDK's banner view, which no registry serves. It shows nothing:
 * every ad request is answered "no ad" through the listener.
 */
package com.admarvel.android.ads;

import android.content.Context;
import android.view.View;

import java.util.Map;

public class AdMarvelView extends View {

	public interface AdMarvelViewListener {
		void onClickAd(AdMarvelView adMarvelView, String url);

		void onFailedToReceiveAd(AdMarvelView adMarvelView);

		void onReceiveAd(AdMarvelView adMarvelView);

		void onRequestAd(AdMarvelView adMarvelView);
	}

	private AdMarvelViewListener listener;

	public AdMarvelView(Context context) {
		super(context);
	}

	public void setEnableClickRedirect(boolean enableClickRedirect) {
	}

	public void setListener(AdMarvelViewListener listener) {
		this.listener = listener;
	}

	public void requestNewAd(Map<String, String> targetParams) {
		if (listener != null) {
			listener.onRequestAd(this);
			listener.onFailedToReceiveAd(this);
		}
	}
}
