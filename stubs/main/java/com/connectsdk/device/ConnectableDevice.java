// Stands in for the Connect SDK calls the app makes: a Roku found on the network. connect() checks
// that the device answers on its control port 8060 (GET /query/device-info).
package com.connectsdk.device;

import android.os.Handler;
import android.os.Looper;

import com.connectsdk.service.RokuService;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.command.ServiceCommandError;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConnectableDevice {
	private final String ipAddress;
	private final String friendlyName;
	private final String modelName;
	private final String modelNumber;
	private final RokuService service = new RokuService(this);
	private final List<ConnectableDeviceListener> listeners = new CopyOnWriteArrayList<ConnectableDeviceListener>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean connected = false;

	public ConnectableDevice(String ipAddress, String friendlyName, String modelName, String modelNumber) {
		this.ipAddress = ipAddress;
		this.friendlyName = friendlyName;
		this.modelName = modelName;
		this.modelNumber = modelNumber;
	}

	public void connect() {
		new Thread(new Runnable() {
			public void run() {
				IOException failure = null;
				try {
					RokuService.request("GET", "http://" + ipAddress + ":8060/query/device-info");
				} catch (IOException e) {
					failure = e;
				}
				final ServiceCommandError error = failure == null ? null : new ServiceCommandError("no answer from " + ipAddress, failure);
				mainHandler.post(new Runnable() {
					public void run() {
						connected = error == null;
						for (ConnectableDeviceListener listener : listeners) {
							if (error == null) {
								listener.onDeviceReady(ConnectableDevice.this);
							} else {
								listener.onConnectionFailed(ConnectableDevice.this, error);
							}
						}
					}
				});
			}
		}).start();
	}

	public void disconnect() {
		connected = false;
		mainHandler.post(new Runnable() {
			public void run() {
				for (ConnectableDeviceListener listener : listeners) {
					listener.onDeviceDisconnected(ConnectableDevice.this);
				}
			}
		});
	}

	public boolean isConnected() {
		return connected;
	}

	public void addListener(ConnectableDeviceListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(ConnectableDeviceListener listener) {
		listeners.remove(listener);
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public String getModelName() {
		return modelName;
	}

	public String getModelNumber() {
		return modelNumber;
	}

	/**
	 * Always the one RokuService here; Connect SDK's ConnectableDevice looks the capability up
	 * among its services and gives null when none of them has it.
	 */
	public MediaPlayer getMediaPlayer() {
		return service;
	}

	/** The picker's list shows this. */
	@Override
	public String toString() {
		return friendlyName;
	}
}
