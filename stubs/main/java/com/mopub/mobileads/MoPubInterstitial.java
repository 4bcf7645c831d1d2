// Stand-in for the MoPub SDK interstitial: no ad service is reached; load reports loaded, show reports shown then dismissed.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class MoPubInterstitial {

	public interface InterstitialAdListener {
		void onInterstitialLoaded(MoPubInterstitial interstitial);
		void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);
		void onInterstitialShown(MoPubInterstitial interstitial);
		void onInterstitialClicked(MoPubInterstitial interstitial);
		void onInterstitialDismissed(MoPubInterstitial interstitial);
	}

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private InterstitialAdListener listener;
	private boolean loaded;

	/**
	 * The activity and ad unit are ignored; MoPub uses them to request and show a full-screen ad.
	 */
	public MoPubInterstitial(Activity activity, String adUnitId) {
	}

	public void setInterstitialAdListener(InterstitialAdListener listener) {
		this.listener = listener;
	}

	/**
	 * Always reports loaded here; MoPub's load can end in onInterstitialFailed.
	 */
	public void load() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				loaded = true;
				if (listener != null) {
					listener.onInterstitialLoaded(MoPubInterstitial.this);
				}
			}
		});
	}

	/**
	 * Answers false when nothing is loaded. A loaded ad is used up.
	 */
	public boolean show() {
		if (!loaded) {
			return false;
		}
		loaded = false;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onInterstitialShown(MoPubInterstitial.this);
				}
				if (listener != null) {
					listener.onInterstitialDismissed(MoPubInterstitial.this);
				}
			}
		});
		return true;
	}

	public void destroy() {
		mainHandler.removeCallbacksAndMessages(null);
		listener = null;
		loaded = false;
	}
}
