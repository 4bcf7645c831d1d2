// Stand-in for the AppUpdater library's update check: compares the installed version code with the
// newest one, a plain integer read from the http URL in the system property "update.source".
package com.github.javiersantos.appupdater;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.github.javiersantos.appupdater.enums.AppUpdaterError;
import com.github.javiersantos.appupdater.objects.Update;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class AppUpdaterUtils {

	/**
	 * The answer of a check: the failure or the success callback, on the main thread.
	 */
	public interface UpdateListener {
		void onFailed(AppUpdaterError error);

		void onSuccess(Update update, Boolean isUpdateAvailable);
	}

	public static final String SOURCE_PROPERTY = "update.source";

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private UpdateListener listener;

	public AppUpdaterUtils(Context context) {
		this.context = context;
	}

	public AppUpdaterUtils withListener(UpdateListener listener) {
		this.listener = listener;
		return this;
	}

	/**
	 * Starts the check; the source is read off the main thread.
	 */
	public void start() {
		// The source is this system property; the library instead checks Google Play or a source
		// chosen with setUpdateFrom.
		final String source = System.getProperty(SOURCE_PROPERTY);
		final int installed;
		try {
			installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			fail(AppUpdaterError.NO_INSTALLED_VERSION);
			return;
		}
		if (source == null) {
			fail(AppUpdaterError.NO_SOURCE);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				final int newest;
				try {
					newest = readNewest(source);
				} catch (Exception e) {
					fail(AppUpdaterError.SOURCE_UNREADABLE);
					return;
				}
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.onSuccess(new Update(newest), newest > installed);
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

	private void fail(final AppUpdaterError error) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onFailed(error);
				}
			}
		});
	}
}
