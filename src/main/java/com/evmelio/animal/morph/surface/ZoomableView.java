/*
 * Provides one-finger pan and two-finger pinch zoom by editing matrix, a transform that subclasses
 * apply when drawing. Each gesture copies matrix into savedMatrix at its start and rebuilds matrix
 * from that copy on each move, so movement is measured from the gesture's start, not added up
 * frame by frame. mode tracks the gesture: 0 none, 1 pan, 2 pinch. Moves hold matrix's lock, which
 * subclasses also use around drawing.
 */
package com.evmelio.animal.morph.surface;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ZoomableView extends View {
	int		mode = 0;
	PointF	lastTouch = new PointF();
	PointF	midPoint = new PointF();
	/**
	 * Finger distance when the pinch began.
	 */
	float	spread = 1;

	Matrix	matrix = new Matrix();
	Matrix	savedMatrix = new Matrix();

	public ZoomableView( Context context ) {
		super(context);
	}

	public ZoomableView( Context context, AttributeSet attrs ) {
		super(context, attrs);
	}

	public ZoomableView( Context context, AttributeSet attrs, int defStyle ) {
		super(context, attrs, defStyle);
	}

	protected float measureSpread( MotionEvent event ) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	protected void redraw() {
		invalidate();
	}

	protected void computeMidpoint( PointF point, MotionEvent event ) {
		point.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
	}

	@Override
	protected void onDraw( Canvas canvas ) {
		super.onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent( MotionEvent event ) {
		switch( event.getAction() & MotionEvent.ACTION_MASK ) {

		case MotionEvent.ACTION_DOWN:
			mode = 1; // pan
			savedMatrix.set(matrix);
			lastTouch.set(event.getX(), event.getY());
			break;

		case MotionEvent.ACTION_UP:
		// Lifting any finger ends the gesture; panning resumes only after a new down.
		case MotionEvent.ACTION_POINTER_UP:
			mode = 0; // none pressed
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			spread = measureSpread(event);
			// A pinch starts only when the fingers are more than 10 px apart; another pointer down
			// during a pinch keeps the first baseline.
			if( spread > 10f && mode != 2 ) {
				savedMatrix.set(matrix);
				computeMidpoint(midPoint, event);
				mode = 2; // scale
			}
			break;

		case MotionEvent.ACTION_MOVE:
			synchronized( matrix ) {
				if( mode == 1 ) {
					matrix.set(savedMatrix);
					matrix.postTranslate(event.getX() - lastTouch.x, event.getY() - lastTouch.y);
				} else if( mode == 2 ) {
					float newSpread = measureSpread(event);
					// Distances of 1 px or less, or NaN, are skipped.
					if( !(newSpread > 1.0f) ) return true;
					// E.g. fingers 200 px apart at the start and 300 now give scale 1.5 about the
					// starting midpoint.
					float s = newSpread / spread;
					matrix.set(savedMatrix);
					matrix.postScale(s, s, midPoint.x, midPoint.y);
				} else return true;

				redraw();
			}
			return true;
		}
		return true;
	}
}
