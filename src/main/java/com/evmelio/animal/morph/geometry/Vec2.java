/*
 * An immutable 2-D point used by the triangulation.
 */
package com.evmelio.animal.morph.geometry;

public class Vec2 {
	final double x;
	final double y;

	public Vec2( double x, double y ) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Axis 0 is x, 1 is y.
	 */
	public double coord( int axis ) {
		return axis == 0 ? x : y;
	}

	/**
	 * Exact double equality, so points that differ only by rounding count as distinct.
	 */
	boolean sameAs( Vec2 o ) {
		return x == o.x && y == o.y;
	}
}
