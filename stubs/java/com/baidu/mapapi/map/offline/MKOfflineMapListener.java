// Stand-in for the Baidu map SDK's MKOfflineMapListener: hears offline-map events.
package com.baidu.mapapi.map.offline;

public interface MKOfflineMapListener {
	// For MKOfflineMap.TYPE_DOWNLOAD_UPDATE, state is the city id.
	void onGetOfflineMapState(int type, int state);
}
