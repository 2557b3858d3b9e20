package com.fw.audio;

/** One voice message of the Audio screen. */
public class AudioModel {
	/**
	 * Plain holder with no checks: every String reads null and fromMe false until its setter runs.
	 */
	private String id;
	private String path;
	private String date;
	private String address;
	private String time;
	private boolean fromMe;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/** URL of the audio file. */
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	/** Where it was recorded; may be null. */
	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	/** Length in seconds, as text. */
	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	/** True when sent from the app, false when recorded by the device. */
	public boolean isFromMe() {
		return fromMe;
	}

	public void setFromMe(boolean fromMe) {
		this.fromMe = fromMe;
	}
}
