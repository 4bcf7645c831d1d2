// Stands in for the Connect SDK calls the app makes: the Roku control service. It talks to the
// device over Roku's HTTP control protocol (ECP) on port 8060 and launches the player channel
// 15985 with the media to play.
package com.connectsdk.service;

import android.os.Handler;
import android.os.Looper;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.command.ServiceCommandError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

public class RokuService extends DeviceService implements MediaPlayer {
	/** What a Roku can do, for the discovery's capability filters. */
	public static final List<String> CAPABILITIES = Arrays.asList("MediaPlayer.Play.Video", "MediaPlayer.Display.Image");
	private static final String PLAYER_CHANNEL = "15985";

	private final ConnectableDevice device;

	/**
	 * Built from the device here; Connect SDK's RokuService takes a service description and a
	 * service config.
	 */
	public RokuService(ConnectableDevice device) {
		this.device = device;
	}

	public void playMedia(MediaInfo mediaInfo, boolean shouldLoop, LaunchListener listener) {
		launch(mediaInfo, shouldLoop ? "true" : null, listener);
	}

	public void displayImage(MediaInfo mediaInfo, LaunchListener listener) {
		launch(mediaInfo, null, listener);
	}

	/**
	 * Launches the player channel with the media as its parameters:
	 * POST /launch/15985?url=&type=&title=&description=&poster=&loop= (empty ones left out).
	 */
	private void launch(MediaInfo info, String loop, final LaunchListener listener) {
		String query = param("url", info.getUrl()) + param("type", info.getMimeType()) + param("title", info.getTitle())
				+ param("description", info.getDescription())
				+ param("poster", info.getIcon() != null ? info.getIcon().getUrl() : null) + param("loop", loop);
		final String url = "http://" + device.getIpAddress() + ":8060/launch/" + PLAYER_CHANNEL
				+ (query.length() > 0 ? "?" + query.substring(1) : "");
		new Thread(new Runnable() {
			public void run() {
				ServiceCommandError error = null;
				try {
					request("POST", url);
				} catch (IOException e) {
					error = new ServiceCommandError("launch failed: " + url, e);
				}
				final ServiceCommandError result = error;
				if (listener != null) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							if (result == null) {
								listener.onSuccess(new MediaLaunchObject());
							} else {
								listener.onError(result);
							}
						}
					});
				}
			}
		}).start();
	}

	private static String param(String name, String value) {
		try {
			return value == null || value.length() == 0 ? "" : "&" + name + "=" + URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Sends one HTTP request and returns the body; an answer other than 2xx is an IOException. */
	public static String request(String method, String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(3000);
			conn.setReadTimeout(3000);
			conn.setRequestMethod(method);
			if (conn.getResponseCode() / 100 != 2) {
				throw new IOException(method + " " + url + ": HTTP " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) {
				body.write(buffer, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
