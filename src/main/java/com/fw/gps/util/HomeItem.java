package com.fw.gps.util;

import android.view.View;

/** One cell of Home's menu grid; title 0 is an empty padding cell. */
public class HomeItem {
	/** Drawable of the button. */
	public int icon;
	/** String of the label. */
	public int title;
	/**
	 * Runs when the cell is tapped. icon and title are resource ids, not the drawable or text.
	 */
	public View.OnClickListener listener;
}
