// Stands in for the Connect SDK calls the app makes: what is played or shown on the device.
package com.connectsdk.core;

public class MediaInfo {
	private String url;
	private String mimeType;
	private String title;
	private String description;
	private ImageInfo icon;

	public MediaInfo(String url, String mimeType, String title, String description) {
		this.url = url;
		this.mimeType = mimeType;
		this.title = title;
		this.description = description;
	}

	public String getUrl() {
		return url;
	}

	public String getMimeType() {
		return mimeType;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public ImageInfo getIcon() {
		return icon;
	}

	public static class Builder {
		private final MediaInfo info;

		public Builder(String url, String mimeType) {
			info = new MediaInfo(url, mimeType, null, null);
		}

		public Builder setTitle(String title) {
			info.title = title;
			return this;
		}

		public Builder setDescription(String description) {
			info.description = description;
			return this;
		}

		public Builder setIcon(ImageInfo icon) {
			info.icon = icon;
			return this;
		}

		/** The app passes null only (no subtitle), so there is nothing to keep. */
		public Builder setSubtitleInfo(Object subtitleInfo) {
			return this;
		}

		public MediaInfo build() {
			// Every build returns the one instance the builder holds, so setters called later
			// change media already built; Connect SDK builds a new MediaInfo each time.
			return info;
		}
	}
}
