// Stand-in for the PiracyChecker licence check: the licence server cannot be reached, so every check refuses.
package com.github.javiersantos.piracychecker;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.javiersantos.piracychecker.enums.PiracyCheckerCallback;
import com.github.javiersantos.piracychecker.enums.PiracyCheckerError;

public class PiracyChecker {

	private PiracyCheckerCallback callback;

	public PiracyChecker(Context context) {
	}

	/**
	 * Both enable calls ignore their argument, while the library checks the Google Play licence
	 * and the signing certificate with them.
	 */
	public PiracyChecker enableGooglePlayLicensing(String licenseKeyBase64) {
		return this;
	}

	public PiracyChecker enableSigningCertificate(String signature) {
		return this;
	}

	public PiracyChecker callback(PiracyCheckerCallback callback) {
		this.callback = callback;
		return this;
	}

	/**
	 * Answers dontAllow on the main thread, always.
	 */
	public void start() {
		final PiracyCheckerCallback answer = callback;
		if (answer == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				answer.dontAllow(PiracyCheckerError.NOT_LICENSED);
			}
		});
	}
}
