package com.fw.gps.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** Placeholder view type of InstrumentDisplay's dashboard; it draws nothing itself. */
public class DashboardView extends View {
	/**
	 * Only View's constructors. The AttributeSet one is the one layout inflation calls.
	 */
	public DashboardView(Context context) {
		super(context);
	}

	public DashboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
