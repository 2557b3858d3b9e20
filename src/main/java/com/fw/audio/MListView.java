package com.fw.audio;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView with pull to refresh: a downward drag of more than PULL pixels while the list is at
 * its top fires toRefresh() once, and not again until onRefreshFinished().
 */
public class MListView extends ListView {

	public interface OnRefreshListener {
		void toRefresh();
	}

	/**
	 * Raw pixels, not scaled for screen density.
	 */
	private static final int PULL = 60;
	private OnRefreshListener listener;
	private boolean refreshing;
	/**
	 * -1 means no drag is tracked; distance only counts from an ACTION_DOWN.
	 */
	private float startY = -1;

	public MListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	public void onRefreshFinished() {
		refreshing = false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (startY >= 0 && ev.getY() - startY > PULL && getFirstVisiblePosition() == 0
					&& !refreshing && listener != null) {
				refreshing = true;
				// Clearing startY ends this gesture, so one long drag fires at most once, even if
				// onRefreshFinished comes before the finger lifts.
				startY = -1;
				listener.toRefresh();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			startY = -1;
			break;
		}
		// Every event still reaches the ListView, so scrolling and clicks keep working during a
		// pull.
		return super.dispatchTouchEvent(ev);
	}
}
