package com.fw.gps.model;

/** One position of a device, as the tracking and history screens parse it. */
public class Location {
	/**
	 * Public fields with no checks. Numbers a parser leaves unset stay 0, which reads as LBS for
	 * isGPS and not enabled for intStatus.
	 */
	public int deviceid;
	public String name;
	/** "yyyy-MM-dd HH:mm:ss". */
	public String time;
	public double lat;
	public double lng;
	/** Heading in degrees, as text. */
	public String course;
	/** km/h. */
	public double speed;
	public boolean isStop;
	/** 0 LBS, 1 GPS, 2 WIFI, 4 BeiDou, 5 GLONASS. */
	public int isGPS;
	/** Minutes stopped, or null. */
	public String StopTime;
	/** Minutes offline, or null. */
	public String OfflineTime;
	/** 0 not enabled, 1 moving, 2 stationary, 3 offline, 4 arrears. */
	public int intStatus;
	public String strStatus;
	public String ICCID;
	public String VIN;
	public String work;
	public int model;
}
