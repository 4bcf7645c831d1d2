// Stand-in for the update checker the app calls under these hidden names (kept as found): compares the
// installed version code with the newest one, a plain integer read from the http URL in the system
// property "update.source".
package com.github.a.a;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class a_2 {

	/**
	 * The answer of a check: the failure or the success callback, on the main thread.
	 */
	public interface b {
		void a(com.github.a.a.a.a_2 error);

		void a(com.github.a.a.b.b update, Boolean updateAvailable);
	}

	public static final String SOURCE_PROPERTY = "update.source";

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private b listener;

	public a_2(Context context) {
		this.context = context;
	}

	public a_2 a(b listener) {
		this.listener = listener;
		return this;
	}

	/**
	 * Starts the check; the source is read off the main thread.
	 */
	public void a() {
		final String source = System.getProperty(SOURCE_PROPERTY);
		final int installed;
		try {
			installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			fail(com.github.a.a.a.a_2.NO_INSTALLED_VERSION);
			return;
		}
		if (source == null) {
			fail(com.github.a.a.a.a_2.NO_SOURCE);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				final int newest;
				try {
					newest = readNewest(source);
				} catch (Exception e) {
					fail(com.github.a.a.a.a_2.SOURCE_UNREADABLE);
					return;
				}
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.a(new com.github.a.a.b.b(newest), newest > installed);
						}
					}
				});
			}
		}).start();
	}

	private static int readNewest(String source) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			try {
				return Integer.parseInt(reader.readLine().trim());
			} finally {
				reader.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	private void fail(final com.github.a.a.a.a_2 error) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.a(error);
				}
			}
		});
	}
}
