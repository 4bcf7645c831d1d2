// Stands in for the Connect SDK calls the app makes: a filter that admits the devices offering
// every capability it names.
package com.connectsdk.discovery;

import java.util.Arrays;
import java.util.List;

public class CapabilityFilter {
	final List<String> capabilities;

	public CapabilityFilter(String... capabilities) {
		this.capabilities = Arrays.asList(capabilities);
	}
}
