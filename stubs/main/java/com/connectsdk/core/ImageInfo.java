// Stands in for the Connect SDK calls the app makes: an image (the cast poster) with its kind and
// size.
package com.connectsdk.core;

public class ImageInfo {
	public enum ImageType {
		Video_Poster
	}

	private final String url;
	private final ImageType type;
	private final int width;
	private final int height;

	public ImageInfo(String url, ImageType type, int width, int height) {
		this.url = url;
		this.type = type;
		this.width = width;
		this.height = height;
	}

	public String getUrl() {
		return url;
	}
}
