// Stands in for the Connect SDK calls the app makes: finds Roku devices by SSDP. It sends an
// M-SEARCH for "roku:ecp" to 239.255.255.250:1900, or to the host:port in the system property
// connectsdk.ssdp.address, reads each reply's LOCATION and fetches the device description there.
package com.connectsdk.discovery;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.provider.SSDPDiscoveryProvider;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.RokuService;
import com.connectsdk.service.command.ServiceCommandError;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

public class DiscoveryManager {
	private static DiscoveryManager instance;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<DiscoveryManagerListener> listeners = new ArrayList<DiscoveryManagerListener>();
	private final Map<String, ConnectableDevice> compatibleDevices = new LinkedHashMap<String, ConnectableDevice>();
	private List<CapabilityFilter> filters = new ArrayList<CapabilityFilter>();
	private boolean rokuRegistered = false;
	private DatagramSocket socket;

	public static void init(Context context) {
		if (instance == null) {
			instance = new DiscoveryManager();
		}
	}

	public static DiscoveryManager getInstance() {
		return instance;
	}

	public static void destroy() {
		if (instance != null) {
			instance.stop();
			instance = null;
		}
	}

	public void setCapabilityFilters(CapabilityFilter... filters) {
		this.filters = Arrays.asList(filters);
	}

	public void addListener(DiscoveryManagerListener listener) {
		listeners.add(listener);
	}

	/** Roku over SSDP is the only pair this replacement can search for. */
	public void registerDeviceService(Class<? extends DeviceService> deviceClass, Class<?> discoveryClass) {
		// Any other pair is ignored without error, while Connect SDK registers whatever service
		// class and discovery provider it is given.
		if (deviceClass == RokuService.class && discoveryClass == SSDPDiscoveryProvider.class) {
			rokuRegistered = true;
		}
	}

	/** Searches again every 3 seconds until stop(). */
	public void start() {
		if (socket != null || !rokuRegistered) {
			return;
		}
		try {
			socket = new DatagramSocket();
		} catch (SocketException e) {
			failed(e);
			return;
		}
		final DatagramSocket searchSocket = socket;
		Thread search = new Thread(new Runnable() {
			public void run() {
				search(searchSocket);
			}
		});
		search.setDaemon(true);
		search.start();
	}

	public void stop() {
		if (socket != null) {
			socket.close();
			socket = null;
		}
	}

	public Map<String, ConnectableDevice> getCompatibleDevices() {
		return compatibleDevices;
	}

	/** A round that fails is reported, then the search goes on with the next round, as after a timed-out one. */
	private void search(DatagramSocket searchSocket) {
		Set<String> seen = new HashSet<String>();
		byte[] buffer = new byte[2048];
		while (!searchSocket.isClosed()) {
			try {
				String address = System.getProperty("connectsdk.ssdp.address", "239.255.255.250:1900");
				int colon = address.lastIndexOf(':');
				byte[] message = ("M-SEARCH * HTTP/1.1\r\nHOST: " + address + "\r\nMAN: \"ssdp:discover\"\r\nMX: 3\r\nST: roku:ecp\r\n\r\n").getBytes("US-ASCII");
				DatagramPacket request = new DatagramPacket(message, message.length,
						InetAddress.getByName(address.substring(0, colon)), Integer.parseInt(address.substring(colon + 1)));
				searchSocket.setSoTimeout(3000);
				searchSocket.send(request);
				try {
					while (true) {
						DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
						searchSocket.receive(reply);
						String location = header(new String(reply.getData(), 0, reply.getLength(), "US-ASCII"), "LOCATION");
						if (location != null && !seen.contains(location)) {
							try {
								found(describe(location));
								seen.add(location);
							} catch (Exception e) {
								// A device that does not describe itself is asked again on the next search.
							}
						}
					}
				} catch (SocketTimeoutException e) {
					// Searches again.
				}
			} catch (Exception e) {
				if (!searchSocket.isClosed()) {
					failed(e);
					try {
						Thread.sleep(3000);
					} catch (InterruptedException stopped) {
						return;
					}
				}
			}
		}
	}

	private static String header(String reply, String name) {
		for (String line : reply.split("\r\n")) {
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
				return line.substring(colon + 1).trim();
			}
		}
		return null;
	}

	/** Reads friendlyName, modelName and modelNumber from the description XML at the LOCATION. */
	private static ConnectableDevice describe(String location) throws Exception {
		String xml = RokuService.request("GET", location);
		Document description = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		return new ConnectableDevice(new URL(location).getHost(), text(description, "friendlyName"),
				text(description, "modelName"), text(description, "modelNumber"));
	}

	private static String text(Document document, String tag) {
		NodeList nodes = document.getElementsByTagName(tag);
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : null;
	}

	private void found(final ConnectableDevice device) {
		mainHandler.post(new Runnable() {
			public void run() {
				if (!compatible()) {
					return;
				}
				// Devices are only ever added here; unlike Connect SDK, this stub never removes a
				// device that stops answering and never calls onDeviceUpdated.
				compatibleDevices.put(device.getIpAddress(), device);
				for (DiscoveryManagerListener listener : new ArrayList<DiscoveryManagerListener>(listeners)) {
					listener.onDeviceAdded(DiscoveryManager.this, device);
				}
			}
		});
	}

	/** A Roku passes when there is no filter or one filter asks only for what a Roku can do. */
	private boolean compatible() {
		for (CapabilityFilter filter : filters) {
			// Every found device is taken to be a Roku, so it is tested against RokuService's
			// fixed list and not against its own services, as Connect SDK does.
			if (RokuService.CAPABILITIES.containsAll(filter.capabilities)) {
				return true;
			}
		}
		return filters.isEmpty();
	}

	private void failed(final Exception e) {
		mainHandler.post(new Runnable() {
			public void run() {
				for (DiscoveryManagerListener listener : new ArrayList<DiscoveryManagerListener>(listeners)) {
					listener.onDiscoveryFailed(DiscoveryManager.this, new ServiceCommandError("discovery failed", e));
				}
			}
		});
	}
}
