// Stands in for the Connect SDK calls the app makes: the SSDP discovery provider, named only as the
// class literal the app registers with DiscoveryManager.registerDeviceService.
package com.connectsdk.discovery.provider;

/**
 * Has no body; the SSDP search that Connect SDK's provider runs is done by DiscoveryManager in
 * this stub.
 */
public class SSDPDiscoveryProvider {
}
