// Stand-in for the Baidu panorama SDK's PanoramaView: a plain view that keeps position and heading and reports loads.
package com.baidu.lbsapi.panoramaview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

// Draws sky over ground with a heading mark; each setPanorama is reported as begun and ended, on the main thread.
public class PanoramaView extends View {
	public enum ImageDefinition {
		ImageDefinitionMiddle
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private PanoramaViewListener listener;
	private double longitude;
	private double latitude;
	private float heading;

	public PanoramaView(Context context) {
		this(context, null);
	}

	public PanoramaView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// Links to neighbouring panoramas and image quality do not apply to the stand-in.
	public void setShowTopoLink(boolean show) {
	}

	public void setPanoramaImageLevel(ImageDefinition level) {
	}

	public void setPanoramaViewListener(PanoramaViewListener listener) {
		this.listener = listener;
	}

	public void setPanorama(double longitude, double latitude) {
		this.longitude = longitude;
		this.latitude = latitude;
		invalidate();
		final String description = "{\"x\":" + longitude + ",\"y\":" + latitude + "}";
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener == null)
					return;
				listener.onLoadPanoramaBegin();
				listener.onLoadPanoramaEnd(description);
			}
		});
	}

	// Degrees clockwise from north.
	public void setPanoramaHeading(float heading) {
		this.heading = heading;
		invalidate();
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void destroy() {
		handler.removeCallbacksAndMessages(null);
		listener = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		paint.setColor(0xFF9CC8EE);
		canvas.drawRect(0, 0, w, h / 2f, paint);
		paint.setColor(0xFF9A9486);
		canvas.drawRect(0, h / 2f, w, h, paint);
		// A mark on the horizon that moves with the heading, one view width per 360 degrees.
		float x = w / 2f - (heading / 360f) * w;
		x = ((x % w) + w) % w;
		paint.setColor(0xFFFFFFFF);
		canvas.drawRect(x - 2, h / 2f - 20, x + 2, h / 2f + 20, paint);
	}
}
