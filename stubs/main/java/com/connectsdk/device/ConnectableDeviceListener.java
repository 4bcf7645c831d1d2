// Stands in for the Connect SDK calls the app makes: a device's connection callbacks, delivered on
// the main thread.
package com.connectsdk.device;

import com.connectsdk.service.DeviceService;
import com.connectsdk.service.command.ServiceCommandError;

import java.util.List;

public interface ConnectableDeviceListener {
	/**
	 * The ConnectableDevice here never calls this method or onPairingRequired.
	 */
	void onCapabilityUpdated(ConnectableDevice device, List<String> added, List<String> removed);

	void onConnectionFailed(ConnectableDevice device, ServiceCommandError error);

	void onDeviceDisconnected(ConnectableDevice device);

	void onDeviceReady(ConnectableDevice device);

	void onPairingRequired(ConnectableDevice device, DeviceService service, DeviceService.PairingType pairingType);
}
