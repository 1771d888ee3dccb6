/*
 * A triangle of three shared Vec2 corners, with the in-circumcircle test that the triangulation
 * uses to choose which triangles a new point replaces.
 */
package com.evmelio.animal.morph.geometry;

public class Triangle {
	final Vec2[] v;

	public Triangle( Vec2 a, Vec2 b, Vec2 c ) {
		v = new Vec2[]{ a, b, c };
	}

	/**
	 * Returns a new array holding the same corner objects.
	 */
	public Vec2[] toArray( Vec2[] a ) {
		return v.clone();
	}

	/**
	 * Compares by reference, so an equal but separate Vec2 does not count.
	 */
	boolean has( Vec2 p ) {
		return v[0] == p || v[1] == p || v[2] == p;
	}

	/**
	 * True when p lies strictly inside the circle through the three corners.
	 */
	boolean circumcircleContains( Vec2 p ) {
		double ax = v[0].x - p.x, ay = v[0].y - p.y;
		double bx = v[1].x - p.x, by = v[1].y - p.y;
		double cx = v[2].x - p.x, cy = v[2].y - p.y;
		double det = (ax * ax + ay * ay) * (bx * cy - cx * by)
				- (bx * bx + by * by) * (ax * cy - cx * ay)
				+ (cx * cx + cy * cy) * (ax * by - bx * ay);
		double orient = (v[1].x - v[0].x) * (v[2].y - v[0].y) - (v[2].x - v[0].x) * (v[1].y - v[0].y);
		// Taking det's sign relative to the orientation makes the test work for either corner
		// order; a point on the circle gives det 0 and counts as outside.
		return orient > 0 ? det > 0 : det < 0;
	}
}
