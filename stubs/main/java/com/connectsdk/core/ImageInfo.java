// Stands in for the Connect SDK calls the app makes: an image (the cast poster). Its kind and size
// are what the app passes; only the URL reaches the device.
package com.connectsdk.core;

public class ImageInfo {
	public enum ImageType {
		Video_Poster
	}

	private final String url;

	/**
	 * type, width and height are dropped here; Connect SDK's ImageInfo keeps them and has getters
	 * for them.
	 */
	public ImageInfo(String url, ImageType type, int width, int height) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
}
