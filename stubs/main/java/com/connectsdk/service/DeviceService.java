// Stands in for the Connect SDK calls the app makes: the base of a device's control service and
// the pairing kinds named in ConnectableDeviceListener.onPairingRequired.
package com.connectsdk.service;

public class DeviceService {
	/**
	 * Only NONE exists here; Connect SDK also names other pairing kinds, such as PIN_CODE.
	 */
	public enum PairingType {
		NONE
	}
}
