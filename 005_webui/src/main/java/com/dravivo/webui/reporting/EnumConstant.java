package com.dravivo.webui.reporting;

/**
 * A value of an enumeration as a report shows it: its key, the key of its caption and the path of
 * its image, if it has one.
 */
public class EnumConstant {
	private final String key;
	private final String captionKey;
	private String imagePath;

	public EnumConstant(String key, String captionKey) {
		this.key = key;
		this.captionKey = captionKey;
	}

	public String getKey() {
		return key;
	}

	public String getCaptionKey() {
		return captionKey;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}
}
