// Stands in for the Connect SDK calls the app makes: playing a video or showing an image on the
// device, with the answer delivered on the main thread.
package com.connectsdk.service.capability;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.service.command.ServiceCommandError;

public interface MediaPlayer {
	void playMedia(MediaInfo mediaInfo, boolean shouldLoop, LaunchListener listener);

	void displayImage(MediaInfo mediaInfo, LaunchListener listener);

	interface LaunchListener {
		void onSuccess(MediaLaunchObject object);

		void onError(ServiceCommandError error);
	}

	/**
	 * Carries nothing here; Connect SDK's carries the launch session and a media control.
	 */
	class MediaLaunchObject {
	}
}
