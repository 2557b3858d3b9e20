package com.fw.gps.util;

import com.fw.gps.xinmai.R;

/** Maps a device's heading and status to its map icon and heading text. */
public class CaseData {
	// one icon per heading sector, 0 = north, clockwise by 45 degrees
	private static final int[] GREEN = {
			R.drawable.car_green_0, R.drawable.car_green_1, R.drawable.car_green_2, R.drawable.car_green_3,
			R.drawable.car_green_4, R.drawable.car_green_5, R.drawable.car_green_6, R.drawable.car_green_7 };
	private static final int[] BLUE = {
			R.drawable.car_blue_0, R.drawable.car_blue_1, R.drawable.car_blue_2, R.drawable.car_blue_3,
			R.drawable.car_blue_4, R.drawable.car_blue_5, R.drawable.car_blue_6, R.drawable.car_blue_7 };
	private static final int[] RED = {
			R.drawable.car_red_0, R.drawable.car_red_1, R.drawable.car_red_2, R.drawable.car_red_3,
			R.drawable.car_red_4, R.drawable.car_red_5, R.drawable.car_red_6, R.drawable.car_red_7 };
	private static final int[] GRAY = {
			R.drawable.car_gray_0, R.drawable.car_gray_1, R.drawable.car_gray_2, R.drawable.car_gray_3,
			R.drawable.car_gray_4, R.drawable.car_gray_5, R.drawable.car_gray_6, R.drawable.car_gray_7 };
	/**
	 * Same sector order as the icon arrays; every array must keep eight entries, or sector()
	 * indexes past the end.
	 */
	private static final int[] COURSE = { R.string.north, R.string.northeast, R.string.east,
			R.string.southeast, R.string.south, R.string.southwest, R.string.west, R.string.northwest };

	/** Heading sector 0..7 of a course in degrees; sector 0 is 337.5 to 22.5. */
	private static int sector(int course) {
		// Also folds negatives into 0..359: -90 becomes 270, and 720 becomes 0.
		course = (course % 360 + 360) % 360;
		// Adding 22 centres each sector on its direction: 22 gives 44/45 = 0, 23 gives 1, 337
		// gives 359/45 = 7, and 338 gives 8 % 8 = 0.
		return ((course + 22) / 45) % 8;
	}

	/**
	 * Drawable of the car icon: green moving (1), blue stationary (2), red arrears (4), gray
	 * otherwise (0 not enabled, 3 offline), turned to the course's sector.
	 */
	public static int returnIconInt(int course, int status) {
		int n = sector(course);
		// Any status other than 1, 2 and 4 falls through to gray, including values outside 0..4.
		switch (status) {
		case 1:
			return GREEN[n];
		case 2:
			return BLUE[n];
		case 4:
			return RED[n];
		default:
			return GRAY[n];
		}
	}

	/** String of the course's direction, north to northwest. */
	public static int returnCourse(int course) {
		return COURSE[sector(course)];
	}
}
