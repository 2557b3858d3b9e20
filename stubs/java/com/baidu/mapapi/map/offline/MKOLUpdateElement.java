// Stand-in for the Baidu map SDK's MKOLUpdateElement: the download state of one city's offline map.
package com.baidu.mapapi.map.offline;

public class MKOLUpdateElement {
	public int cityID;
	public String cityName;
	// Percent downloaded, 0..100.
	public int ratio;
	// 1 downloading, 3 paused, 4 finished.
	public int status;
	// True when a newer package exists; never in the stand-in.
	public boolean update;
}
