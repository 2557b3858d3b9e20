// Stand-in for the Baidu location SDK's LocationClientOption: the settings of a LocationClient.
package com.baidu.location;

public class LocationClientOption {
	// Milliseconds between fixes; below 1000, one fix per start.
	int scanSpan;

	// The stand-in reads Android's last known position whatever the GPS and coordinate settings.
	public void setOpenGps(boolean openGps) {
	}

	public void setCoorType(String coorType) {
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}
}
