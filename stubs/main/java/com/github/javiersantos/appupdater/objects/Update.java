// Stand-in for AppUpdater's update info: the newest version code.
package com.github.javiersantos.appupdater.objects;

public class Update {

	/**
	 * Holds only the code; the library's Update also holds the version name and release notes.
	 */
	public final int versionCode;

	public Update(int versionCode) {
		this.versionCode = versionCode;
	}
}
