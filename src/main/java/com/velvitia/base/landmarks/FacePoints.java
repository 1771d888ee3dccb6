package com.velvitia.base.landmarks;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * The 77 face points, numbered from 1 as getPoint counts them: 1-16 the outline, 17-28 the brows,
 * 31-38 and 41-48 the eye rings around the eye centres 39 and 40 (35 and 45 the outer corners),
 * 49-59 the nose and 60-77 the mouth. angle (degrees) and anchor follow the eye centres.
 */
public abstract class FacePoints {
	public List<PointF> points = new ArrayList<PointF>();
	public double angle = 0;
	public PointF anchor = new PointF();

	/**
	 * Reads comma-separated x,y pairs, moved by (dx, dy).
	 */
	protected void parse( String csv, float dx, float dy ) {
		points.clear();
		String[] v = csv.split( "," );
		for( int i = 0; i + 1 < v.length; i += 2 ) {
			points.add( new PointF( Float.parseFloat( v[i].trim() ) + dx, Float.parseFloat( v[i + 1].trim() ) + dy ) );
		}
		update();
	}

	protected void copyPoints( List<PointF> from, float dx, float dy ) {
		ArrayList<PointF> copy = new ArrayList<PointF>();
		for( PointF p : from ) copy.add( new PointF( p.x + dx, p.y + dy ) );
		points = copy;
		update();
	}

	/**
	 * Recomputes angle and anchor after the points change.
	 */
	public void update() {
		if( points.size() < 40 ) return;
		PointF l = getPoint( 39 ), r = getPoint( 40 );
		angle = Math.toDegrees( Math.atan2( r.y - l.y, r.x - l.x ) );
		anchor = getMidpoint( 39, 40 );
	}

	public PointF getPoint( int n ) {
		return points.get( n - 1 );
	}

	public double getDistance( int a, int b ) {
		PointF p = getPoint( a ), q = getPoint( b );
		return Math.hypot( p.x - q.x, p.y - q.y );
	}

	public PointF getMidpoint( int a, int b ) {
		PointF p = getPoint( a ), q = getPoint( b );
		return new PointF( (p.x + q.x) / 2, (p.y + q.y) / 2 );
	}

	public void scale( float sx, float sy ) {
		for( PointF p : points ) p.set( p.x * sx, p.y * sy );
		update();
	}

	/**
	 * The points as comma-separated x,y pairs, as parse reads them.
	 */
	public String toData() {
		StringBuilder sb = new StringBuilder();
		for( PointF p : points ) {
			if( sb.length() > 0 ) sb.append( ',' );
			sb.append( p.x ).append( ',' ).append( p.y );
		}
		return sb.toString();
	}
}
