// Stand-in for AppUpdater's errors of a failed update check.
package com.github.javiersantos.appupdater.enums;

public enum AppUpdaterError {
	NO_SOURCE,
	NO_INSTALLED_VERSION,
	SOURCE_UNREADABLE
}
