// Stand-in for the Baidu location SDK's BDLocationListener: receives fixes from a LocationClient.
package com.baidu.location;

public interface BDLocationListener {
	// location is null when the phone knows no position.
	void onReceiveLocation(BDLocation location);

	// Never called by the stand-in.
	void onReceivePoi(BDLocation poiLocation);
}
