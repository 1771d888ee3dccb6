package com.velvitia.base.landmarks;

import android.graphics.PointF;

import java.util.List;

/**
 * The face points being placed on a photo, with the size of the image they lie on.
 */
public class FaceLandmarks extends FacePoints {
	public int width = 0;
	public int height = 0;

	public void parsePoints( String csv, int dx, int dy ) {
		parse( csv, dx, dy );
	}

	/**
	 * x,y pairs as the detector gives them.
	 */
	public void setPoints( int[] xy ) {
		points.clear();
		for( int i = 0; i + 1 < xy.length; i += 2 ) points.add( new PointF( xy[i], xy[i + 1] ) );
		update();
	}

	public void setPoints( List<PointF> pts, int dx, int dy ) {
		copyPoints( pts, dx, dy );
	}

	public List<PointF> getPoints() {
		return points;
	}

	public void setSize( int w, int h ) {
		width = w;
		height = h;
	}

	public void setImageSize( int w, int h ) {
		setSize( w, h );
	}

	/**
	 * From the eye centres' midpoint to the mouth's (64/67).
	 */
	public float getEyeMouthDistance() {
		PointF e = getMidpoint( 39, 40 ), m = getMidpoint( 64, 67 );
		return (float) Math.hypot( e.x - m.x, e.y - m.y );
	}

	public void copyFrom( FaceLandmarks other ) {
		copyPoints( other.points, 0, 0 );
		setSize( other.width, other.height );
	}
}
