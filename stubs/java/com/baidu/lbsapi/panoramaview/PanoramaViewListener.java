// Stand-in for the Baidu panorama SDK's PanoramaViewListener: hears a PanoramaView's loading and moves.
package com.baidu.lbsapi.panoramaview;

public interface PanoramaViewListener {
	void onMessage(String message, int type);

	void onLoadPanoramaError(String error);

	void onLoadPanoramaEnd(String description);

	void onLoadPanoramaBegin();

	void onDescriptionLoadEnd(String description);

	void onCustomMarkerClick(String key);

	void onMoveEnd();

	void onMoveStart();
}
