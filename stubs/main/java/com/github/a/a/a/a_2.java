// Stand-in for the update checker's errors, under the hidden name the app calls (kept as found).
package com.github.a.a.a;

public enum a_2 {
	NO_SOURCE,
	NO_INSTALLED_VERSION,
	SOURCE_UNREADABLE
}
