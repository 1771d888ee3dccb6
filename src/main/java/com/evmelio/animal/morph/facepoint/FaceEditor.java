package com.evmelio.animal.morph.facepoint;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import com.velvitia.base.landmarks.FaceLandmarks;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits the face points in place, in bitmap coordinates. A tap selects a point (hitTest); a drag
 * moves it by the drag's total offset (translate) from where it stood when last applied, and
 * applyPoints keeps the result.
 */
public class FaceEditor {
	/**
	 * Outline, brows, eyes, nose and mouth, as runs of 1-based points joined in order.
	 */
	static final int[][][] PARTS = {
			{ { 1, 13 }, { 14, 16 } },
			{ { 17, 22 }, { 23, 28 } },
			{ { 31, 38 }, { 41, 48 } },
			{ { 49, 59 } },
			{ { 60, 66 }, { 73, 77 }, { 67, 72 } } };

	FaceLandmarks data;
	List<PointF> applied = new ArrayList<PointF>();
	int selected = -1;
	String dataArray = "";
	String extraArray = "";

	FaceEditor( FaceLandmarks data ) {
		this.data = data;
		applyPoints();
	}

	/**
	 * The five flags show the outline, brows, eyes, nose and mouth lines. The selected point is
	 * drawn larger and in another colour.
	 */
	void draw( Canvas c, int selectedIndex, float pointSize, boolean outline, boolean brows, boolean eyes, boolean nose, boolean mouth ) {
		Paint line = new Paint( Paint.ANTI_ALIAS_FLAG );
		line.setColor( Color.argb( 160, 255, 255, 255 ) );
		line.setStyle( Paint.Style.STROKE );
		line.setStrokeWidth( 1.5f );
		boolean[] show = { outline, brows, eyes, nose, mouth };
		for( int part = 0; part < PARTS.length; part++ ) {
			if( !show[part] ) continue;
			for( int[] run : PARTS[part] ) {
				for( int i = run[0]; i < run[1]; i++ ) {
					PointF a = data.getPoint( i ), b = data.getPoint( i + 1 );
					c.drawLine( a.x, a.y, b.x, b.y, line );
				}
			}
		}
		Paint dot = new Paint( Paint.ANTI_ALIAS_FLAG );
		for( int i = 0; i < data.points.size(); i++ ) {
			PointF p = data.points.get( i );
			dot.setColor( i == selectedIndex ? Color.RED : Color.GREEN );
			c.drawCircle( p.x, p.y, i == selectedIndex ? pointSize / 2 : pointSize / 4, dot );
		}
	}

	/**
	 * The 0-based index of the point nearest (x, y) within pointSize dp on screen at this zoom, or
	 * -1. The found index becomes the selected point.
	 */
	int hitTest( Context context, float x, float y, float zoom, float pointSize ) {
		double reach = pointSize * context.getResources().getDisplayMetrics().density / zoom;
		selected = -1;
		for( int i = 0; i < data.points.size(); i++ ) {
			PointF p = data.points.get( i );
			double d = Math.hypot( p.x - x, p.y - y );
			if( d <= reach ) {
				reach = d;
				selected = i;
			}
		}
		return selected;
	}

	/**
	 * Moves the selected point to where it was last applied plus (dx, dy).
	 */
	void translate( float dx, float dy ) {
		if( selected < 0 ) return;
		PointF from = applied.get( selected );
		data.points.get( selected ).set( from.x + dx, from.y + dy );
	}

	void update() {
		data.update();
	}

	void applyPoints() {
		applied.clear();
		for( PointF p : data.points ) applied.add( new PointF( p.x, p.y ) );
	}

	double getDistance( int a, int b ) {
		return data.getDistance( a, b );
	}

	PointF getMidpoint( int a, int b ) {
		return data.getMidpoint( a, b );
	}

	void scale( float sx, float sy ) {
		data.scale( sx, sy );
		applyPoints();
	}

	/**
	 * Turns the points about the eye centres' midpoint so that the eye line lies at the given
	 * angle, in degrees.
	 */
	void rotate( double degrees ) {
		PointF c = data.getMidpoint( 39, 40 );
		double r = Math.toRadians( degrees - data.angle );
		double cos = Math.cos( r ), sin = Math.sin( r );
		for( PointF p : data.points ) {
			float x = p.x - c.x, y = p.y - c.y;
			p.set( (float) (c.x + x * cos - y * sin), (float) (c.y + x * sin + y * cos) );
		}
		data.update();
		applyPoints();
	}

	/**
	 * Moves every point back by move.
	 */
	void offset( PointF move ) {
		for( PointF p : data.points ) p.offset( -move.x, -move.y );
		data.update();
		applyPoints();
	}

	PointF getCenter( PointF eyeL, PointF eyeR ) {
		return new PointF( (eyeL.x + eyeR.x) / 2, (eyeL.y + eyeR.y) / 2 );
	}

	/**
	 * Moves the mouth (points 60 to 77) by dist, down the face square to the eye line.
	 */
	void adjustMouth( float dist ) {
		double r = Math.toRadians( data.angle );
		float dx = (float) (-Math.sin( r ) * dist), dy = (float) (Math.cos( r ) * dist);
		for( int i = 60; i <= 77; i++ ) data.getPoint( i ).offset( dx, dy );
		data.update();
		applyPoints();
	}

	/**
	 * Writes the points (as ImageSource reads them) and the image size ("w,h").
	 */
	public void updateData() {
		dataArray = data.toData();
		extraArray = data.width + "," + data.height;
	}

	public String getDataArray() {
		return dataArray;
	}

	public String getExtraArray() {
		return extraArray;
	}
}
