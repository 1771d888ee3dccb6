/*
 * Draws a black pad with a white border and a center crosshair. While one finger is down it
 * reports each move to a TouchDragListener as the offset from the press point, and it signals the
 * end when that finger lifts.
 */
package com.evmelio.animal.morph.facepoint;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class TouchPadView extends View {
	Paint gridPaint = null;
	TouchDragListener dragListener = null;
	/**
	 * Set only on press, so every onDrag delta is cumulative from the press, not from the previous
	 * move.
	 */
	PointF lastTouch = new PointF();
	/**
	 * 1 while a single finger drags, 2 once a second finger lands, 0 when idle; only state 1
	 * reports.
	 */
	int touchState = 0;

	public TouchPadView(Context context) {
		super(context);
	}

	public TouchPadView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TouchPadView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private void initPaint() {
		gridPaint = new Paint();
		gridPaint.setStyle(Paint.Style.STROKE);
		gridPaint.setColor(Color.WHITE);
		gridPaint.setAntiAlias(true);
		gridPaint.setStrokeWidth(3.0f);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The paint is created lazily on the first draw.
		if (gridPaint == null)
			initPaint();

		synchronized (gridPaint) {
			canvas.drawColor(Color.BLACK);
			canvas.drawRect(0, 0, this.getWidth(), this.getHeight(), gridPaint);
			Path p = new Path();

			// Each crosshair arm reaches 3% of the width and 5% of the height on each side of the
			// center.
			p.moveTo(this.getWidth() / 2 - this.getWidth() * 0.03f, this.getHeight() / 2);
			p.lineTo(this.getWidth() / 2 + this.getWidth() * 0.03f, this.getHeight() / 2);

			p.moveTo(this.getWidth() / 2, this.getHeight() / 2 - this.getHeight() * 0.05f);
			p.lineTo(this.getWidth() / 2, this.getHeight() / 2 + this.getHeight() * 0.05f);
			
			canvas.drawPath(p, gridPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			lastTouch.set(event.getX(), event.getY());
			touchState = 1;
			break;
		case MotionEvent.ACTION_UP:
			if (touchState == 1 && dragListener != null) {
				dragListener.onDragEnd();
			}
		// ACTION_UP falls through to here to reset the state after signalling the end.
		case MotionEvent.ACTION_POINTER_UP:
			touchState = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			if (touchState == 1) {
				if (dragListener != null) {
					dragListener.onDrag(event.getX() - lastTouch.x, event.getY() - lastTouch.y);
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// A second finger stops reporting until the next press, and no end is signalled for
			// that drag.
			touchState = 2;
			break;
		}
		// Taking the press keeps the moves and the release coming to the pad.
		return true;
	}

	public void setCallbackOnDrag(TouchDragListener listener) {
		dragListener = listener;
	}
}
