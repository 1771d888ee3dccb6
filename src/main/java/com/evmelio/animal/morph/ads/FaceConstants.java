package com.evmelio.animal.morph.ads;

public class FaceConstants {
	/**
	 * Size of a face point on screen, in dp.
	 */
	public static final float POINT_SIZE = 12f;

	/**
	 * 1-based points left out of the mesh: 70 lies on 69 in the default layout.
	 */
	static int[] excludedPoints = { 70 };
}
