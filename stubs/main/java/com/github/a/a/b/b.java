// Stand-in for the update checker's update info, under the hidden name the app calls (kept as found).
package com.github.a.a.b;

public class b {

	public final int versionCode;

	public b(int versionCode) {
		this.versionCode = versionCode;
	}
}
