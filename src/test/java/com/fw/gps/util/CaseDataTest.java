/*
 * Checks how CaseData maps a course in degrees to a compass direction, and a course together with
 * a status to a car icon. The sector edges are tested on both sides: 22 is north and 23 is
 * northeast, 337 is northwest and 338 is north. A course of 360 wraps to north and -90 wraps to
 * west.
 */
package com.fw.gps.util;

import static org.junit.Assert.assertEquals;

import com.fw.gps.xinmai.R;

import org.junit.Test;

public class CaseDataTest {
	@Test
	public void headingSectorsPickTheDirectionAndStatusPicksTheColour() {
		int[] courses = { 0, 22, 23, 67, 68, 180, 337, 338, 359, 360, -90 };
		int[] directions = { R.string.north, R.string.north, R.string.northeast, R.string.northeast, R.string.east,
				R.string.south, R.string.northwest, R.string.north, R.string.north, R.string.north, R.string.west };
		for (int i = 0; i < courses.length; i++)
			assertEquals("course " + courses[i], directions[i], CaseData.returnCourse(courses[i]));
		// The status picks the colour: 1 green, 2 blue, 4 red, and 0, 3 and 9 gray. The course
		// picks one of eight 45° steps, so 90 gives 2 and 359 wraps to 0.
		assertEquals(R.drawable.car_green_2, CaseData.returnIconInt(90, 1));
		assertEquals(R.drawable.car_blue_0, CaseData.returnIconInt(359, 2));
		assertEquals(R.drawable.car_red_4, CaseData.returnIconInt(180, 4));
		assertEquals(R.drawable.car_gray_7, CaseData.returnIconInt(315, 3));
		assertEquals(R.drawable.car_gray_1, CaseData.returnIconInt(45, 0));
		assertEquals(R.drawable.car_gray_6, CaseData.returnIconInt(270, 9));
	}
}
