/*
 * Shows a morph from a base MorphImage into a target MorphImage. Each frame is drawn into an
 * offscreen bitmap sized to the base, then shown through the pan and zoom matrix inherited from
 * ZoomableView. Callers set the base with setMorphInfoBase before the target with
 * setMorphInfoAnimal, which reads the base mesh, then call updateFrame for each frame; it advances
 * the animation and invalidates the view. Progress runs 0 to 1 over duration ms, holds holdTime ms
 * at the end, then runs back, repeating until paused. The matrix object is the lock shared by
 * drawing, layout, the setters and releaseTarget.
 */
package com.evmelio.animal.morph.surface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.velvitia.base.util.BitmapUtil;
import com.velvitia.base.util.Logger;
import com.velvitia.base.landmarks.ImageSource;
import com.evmelio.animal.morph.R;
import com.evmelio.animal.morph.ads.MorphImage;

public class ResultSurfaceView extends ZoomableView {
	MorphTransform	morphTransform = null;
	MorphImage		baseMorph = null;
	MorphImage		targetMorph = null;

	Matrix			inverseMatrix = new Matrix();
	Bitmap			resultBitmap = null;
	Canvas			resultCanvas = null;

	Paint			basePaint = null;
	Paint			targetPaint = null;

	/**
	 * 0 shows the base bitmap still; 1 animates.
	 */
	int				displayState = 0;
	/**
	 * True while progress runs from 1 back toward 0.
	 */
	boolean			reversed = false;
	double			progress = 0.0;
	PauseListener	callback = null;
	public double	duration = 1900.0;
	/**
	 * Milliseconds to rest at each end before reversing.
	 */
	long			holdTime = 1000;
	long			startTime = 0;
	public boolean	paused = false;
	boolean			holding = false;
	long			holdStart = 0;
	Paint			bitmapPaint = null;
	/**
	 * 0 selects mesh blending, any other value the matrix path; 1 and 2 also differ inside
	 * drawMatrixFrame and drawProgress.
	 */
	int				morphType = 1;

	/**
	 * Interpolates a transform between two landmark frames: scale is base distance(35, 45) over
	 * target distance(35, 45), rotation is the angle difference, and the anchors give the
	 * translation.
	 */
	class MorphTransform {
		public double	scale;
		public PointF	startPoint;
		public PointF	endPoint;
		public double	rotation;
		public Matrix	tempMatrix = new Matrix();

		public MorphTransform( ImageSource base, ImageSource target ) {
			scale = base.distance(35, 45) / target.distance(35, 45);
			startPoint = base.anchor;
			endPoint = target.anchor;
			rotation = base.angle - target.angle;
		}

		/**
		 * Returns the shared tempMatrix, which the next call overwrites.
		 */
		public Matrix getMatrix( double t ) {
			computeMatrix(tempMatrix, t);
			return tempMatrix;
		}

		public void computeMatrix( Matrix into, double t ) {
			into.reset();
			double dx = (startPoint.x - endPoint.x) * t;
			double dy = (startPoint.y - endPoint.y) * t;
			double scaleNow = 1.0 + (scale - 1.0) * t;
			double rotationNow = rotation * t;
			// At t = 0 this is the identity; at t = 1 it moves endPoint onto startPoint and
			// applies full scale and rotation about it. With scale 2 and rotation 20, t = 0.5
			// gives scale 1.5 and 10 degrees about the half-moved point.
			into.postTranslate((float) dx, (float) dy);
			into.postScale((float) scaleNow, (float) scaleNow, (float) (endPoint.x + dx), (float) (endPoint.y + dy));
			into.postRotate((float) rotationNow, (float) (endPoint.x + dx), (float) (endPoint.y + dy));
		}
	}

	public ResultSurfaceView( Context context ) {
		super(context);
	}

	public ResultSurfaceView( Context context, AttributeSet attrs ) {
		super(context, attrs);
	}

	public ResultSurfaceView( Context context, AttributeSet attrs, int defStyle ) {
		super(context, attrs, defStyle);
	}

	/**
	 * Runs when an end is reached: flips direction, starts a hold and draws the end frame at the
	 * exact end value.
	 */
	private void startAnimation( double newProgress ) {
		reversed = !reversed;
		holding = true;
		holdStart = System.currentTimeMillis();
		progress = newProgress;
		drawProgress(resultCanvas, progress);
	}

	private void drawMorphFrame( Canvas canvas, MorphImage base, MorphImage target, double t, Paint basePaint, Paint overlayPaint ) {
		float[] baseVertices = base.blendVertices(target, t);
		canvas.drawVertices(Canvas.VertexMode.TRIANGLES, baseVertices.length, baseVertices, 0, base.vertices, 0, null, 0, null, 0, 0, basePaint);

		// At t of 0.05 or less only the base mesh is drawn.
		if( t > 0.05 ) {
			// Fade in the target image warped back toward the base
			float[] overlayVertices = target.blendVertices(base, 1.0 - t);
			// Alpha ramps from 0 at t = 0.05 to 255 at 0.95, e.g. t = 0.5 gives 127; past 0.95 it
			// is capped.
			int alpha = (int)(255.0 * ((t - 0.05) / (0.95 - 0.05)));

			if( alpha > 255 ) {
				alpha = 255;
			}

			overlayPaint.setAlpha(alpha);
			canvas.drawVertices(Canvas.VertexMode.TRIANGLES, overlayVertices.length, overlayVertices, 0, target.vertices, 0, null, 0, null, 0, 0, overlayPaint);
		}
	}

	private void drawMatrixFrame( Canvas canvas, MorphImage base, MorphImage target, double t, Paint basePaint, Paint overlayPaint ) {
		Matrix endMatrix = new Matrix();
		Matrix nowMatrix = new Matrix();
		Matrix inverse = new Matrix();

		// endMatrix is the full transform and nowMatrix the one at t; the inverse of nowMatrix is
		// applied only for morphType 1.
		morphTransform.computeMatrix(endMatrix, 1.0);
		morphTransform.computeMatrix(nowMatrix, t);
		nowMatrix.invert(inverse);

		canvas.drawColor( Color.BLACK );
		canvas.save();
		
		if( morphType == 1 ) {
			canvas.concat(inverse);
		}

		float[] baseVertices = baseMorph.blendWithMatrix(targetMorph, endMatrix, t);
		canvas.drawVertices(Canvas.VertexMode.TRIANGLES, baseVertices.length, baseVertices, 0, baseMorph.vertices, 0, null, 0, null, 0, 0, basePaint);
		float[] overlayVertices = targetMorph.blendInverse(baseMorph, endMatrix, 1.0 - t);
		// Here t can be 0.05 or less, so alpha is clamped both ways; t = 0 gives -14, raised to 0.
		int alpha = (int)(255.0 * ((t - 0.05) / (0.95 - 0.05)));

		if( alpha > 255 ) {
			alpha = 255;
		} 
		if( alpha < 0 ) {
			alpha = 0;
		}

		// The overlay mesh is drawn under the full end transform, on top of any inverse applied
		// above.
		canvas.concat(endMatrix);
		overlayPaint.setAlpha(alpha);
		canvas.drawVertices(Canvas.VertexMode.TRIANGLES, overlayVertices.length, overlayVertices, 0, targetMorph.vertices, 0, null, 0, null, 0, 0, overlayPaint);
		canvas.restore();
	}

	/**
	 * Centers the base bitmap and scales it to fit, e.g. a 400x600 base in a 1080x1920 view scales
	 * by min(2.7, 3.2) = 2.7. It also stores inverseMatrix and copies into savedMatrix, so later
	 * gestures start from the fit.
	 */
	private void fitBaseToView() {
		if( (getWidth() == 0) || (getHeight() == 0) || (baseMorph == null) ) return;
		if( baseMorph.bitmap == null ) return;
		matrix.reset();
		float dx = getWidth() / 2 - baseMorph.bitmap.getWidth() / 2;
		float dy = getHeight() / 2 - baseMorph.bitmap.getHeight() / 2;
		matrix.postTranslate(dx, dy);

		float factor = Math.min((float) getWidth() / baseMorph.bitmap.getWidth(), (float) getHeight() / baseMorph.bitmap.getHeight());
		matrix.postScale(factor, factor, getWidth() / 2, getHeight() / 2);
		matrix.invert(inverseMatrix);
		savedMatrix.set(matrix);
	}

	// matrix morph 사용
	private void animateTransform() {
		if( targetMorph == null || targetMorph.bitmap == null ) return;
		if( morphTransform == null ) return;
		if( paused ) return;

		// During a hold the end frame is redrawn; once holdTime passes, startTime restarts the
		// clock for the next pass.
		if( holding ) {
			if( (System.currentTimeMillis() - holdStart) > holdTime ) {
				holding = false;
				holdStart = 0;
				startTime = System.currentTimeMillis();
			} else {
				drawProgress(resultCanvas, progress);
				return;
			}
		}

		if( reversed == true ) {
			// Backward pass: with duration 1900, 950 ms in gives 1 - 0.5 = 0.5, and reaching 0
			// starts a hold.
			progress = 1.0 - ((System.currentTimeMillis() - startTime) / duration);
			if( progress <= 0.0 ) {
				startAnimation(0.0);
				return;
			}
		} else {
			// Forward pass: 950 ms in gives 0.5; reaching 1 starts a hold.
			progress = (System.currentTimeMillis() - startTime) / duration;
			if( progress >= 1.0 ) {
				startAnimation(1.0);
				return;
			}
		}
		drawMatrixFrame(resultCanvas, baseMorph, targetMorph, progress, basePaint, targetPaint);
	}

	// morph 사용
	private void animateBlend() {
		// Same timing as animateTransform, but it needs no MorphTransform and draws with
		// drawMorphFrame.
		if( targetMorph == null || targetMorph.bitmap == null ) return;
		if( paused ) return;

		if( holding ) {
			if( (System.currentTimeMillis() - holdStart) > holdTime ) {
				holding = false;
				holdStart = 0;
				startTime = System.currentTimeMillis();
			} else {
				drawProgress(resultCanvas, progress);
				return;
			}
		}

		if( reversed == true ) {
			progress = 1.0 - ((System.currentTimeMillis() - startTime) / duration);
			if( progress <= 0.0 ) {
				startAnimation(0.0);
				return;
			}
		} else {
			progress = (System.currentTimeMillis() - startTime) / duration;
			if( progress >= 1.0 ) {
				startAnimation(1.0);
				return;
			}
		}
		drawMorphFrame(resultCanvas, baseMorph, targetMorph, progress, basePaint, targetPaint);
	}

	private void setDisplayState( int newState ) {
		displayState = newState;
		switch( displayState ) {
		case 0: // static base image
			break;
		case 1: // animate blend
			paused = false;
			// Entering state 1 unpauses and restarts the clock.
			startTime = System.currentTimeMillis();
			break;
		}
	}

	public void drawProgress( Canvas canvas, double t ){
		// Draws a still end frame. For morphType 2 with a transform, t >= 1 shows the fully warped
		// base plus the target bitmap under the end matrix, and lower t shows the plain base.
		// Other types show the target bitmap at t >= 1 and the base otherwise.
		if( morphType == 2 ) {
			if( morphTransform != null ) {
				if( t >= 1.0 ) {
					Matrix endMatrix = morphTransform.getMatrix(1.0);
					float[] baseVertices = baseMorph.blendWithMatrix(targetMorph, endMatrix, 1.0);
					canvas.drawVertices(Canvas.VertexMode.TRIANGLES, baseVertices.length, baseVertices, 0, baseMorph.vertices, 0, null, 0, null, 0, 0, basePaint);
					canvas.save();
					canvas.concat(endMatrix);
					canvas.drawBitmap( targetMorph.bitmap, 0, 0, bitmapPaint );
					canvas.restore();
				} else {
					canvas.drawBitmap( baseMorph.bitmap, 0, 0, bitmapPaint );
				}
			}
		}
		else {
			MorphImage morph = (t >= 1.0) ? targetMorph : baseMorph;
			canvas.drawBitmap( morph.bitmap, 0, 0, bitmapPaint );
		}
	}

	public void drawWatermark(Canvas canvas, Rect size, Paint pat, Paint tPaint) {
		int height = 0;
		float txtSize = 0;
		// Band height and text size grow in steps with image height; e.g. 250 px gives a 15 px
		// band and 11 px text.
		if (size.height() <= 200) {
			height = 12;
			txtSize = 8.5f;
		} else if (size.height() <= 300) {
			height = 15;
			txtSize = 11f;
		} else if (size.height() <= 400) {
			height = 18;
			txtSize = 13f;
		} else {
			height = 30;
			txtSize = 22f;
		}

		tPaint.setTextSize(txtSize);

		Rect rec = new Rect(0, size.height()-height, size.width(), size.height());
		canvas.drawRect(rec, pat);

		// Subtracting half of descent plus ascent centers the text on the band's middle.
		canvas.drawText(getResources().getString(R.string.app_share_name), size.width() - size.width() / 50,
				(size.height() - height/2) - ((tPaint.descent() + tPaint.ascent()) / 2), tPaint);
	}

	public void setPaused( boolean newState ) {
		if( paused == newState ) return; // do nothing if the state hasn't actually changed
		paused = newState;
		if( paused == false ) {
			if( reversed ) {
				// On resume startTime is set back so the next frame computes the same progress.
				// Forward at 0.4 with duration 1900 gives now - 760; reversed at 0.4 gives now -
				// 1140. Both yield 0.4 again.
				startTime = (long) (System.currentTimeMillis() - ((1.0 - progress) * duration));
			} else {
				startTime = (long) (System.currentTimeMillis() - (progress * duration));
			}
		}
		// The listener hears only real changes.
		if( callback != null ) callback.onPausedChanged(paused);
	}

	public boolean saveScreenshot( String fileName ) {
		// Returns false when there is no result bitmap or the copy ran out of memory; the copy is
		// recycled after saving.
		Bitmap screen = getCurrentScreenBitmap();
		if( screen == null ) return false;
		BitmapUtil.saveBitmap(screen, fileName, 90);
		screen.recycle();
		return true;
	}

	/**
	 * Draws one frame at t into the given canvas without changing progress, direction or hold
	 * state.
	 */
	public void drawAnimated( Canvas canvas, double t ) {
		if( morphType == 0 ) {
			drawMorphFrame(canvas, baseMorph, targetMorph, t, basePaint, targetPaint);
		} else {
			drawMatrixFrame(canvas, baseMorph, targetMorph, t, basePaint, targetPaint);
		}
	}

	public boolean isBaseReady() {
		return baseMorph != null && baseMorph.bitmap != null && !baseMorph.bitmap.isRecycled();
	}

	public void updateFrame() {
		if( baseMorph == null || baseMorph.bitmap == null || resultBitmap == null ) return;
		if( resultBitmap.isRecycled() ) return;

		// Holds the lock that releaseTarget takes, so a target being replaced off the main thread
		// is never drawn half released.
		synchronized( matrix ) {
			switch( displayState ) {
			case 0:/* static base image */
				resultCanvas.drawBitmap( baseMorph.bitmap, 0, 0, bitmapPaint );
				break;

			case 1: {/* animate blend */
				if( morphType == 0 ) {
					animateBlend();
				} else {
					animateTransform();
				}
				break;
			}
			}
		}
		
		// Invalidation comes after the lock is released; onDraw takes the same lock.
		invalidate();
	}

	public void releaseTarget() {
		if( targetMorph == null || targetMorph.bitmap == null ) return;
		synchronized( matrix ) {
			targetMorph.release();
			targetMorph = null;
		}
	}

	public Bitmap getCurrentScreenBitmap() {
		if( resultBitmap == null ) return null;
		matrix.invert(inverseMatrix);
		try {
			// The copy is 30 px taller. The strip below the frame stays black and holds the app
			// name, right-aligned 10 px from the edge and centered 15 px above the bottom, the
			// strip's middle.
			Bitmap result = Bitmap.createBitmap( resultBitmap.getWidth(), resultBitmap.getHeight() + 30, Bitmap.Config.ARGB_8888 );
			Canvas c = new Canvas( result );
			c.drawColor(Color.BLACK);
			c.drawBitmap( resultBitmap, 0, 0, null );

			Paint watermarkPaint = new Paint();
			float txtSize = 22f;

			watermarkPaint.setTextSize(txtSize);
			watermarkPaint.setColor(Color.WHITE);
			watermarkPaint.setTextAlign( Paint.Align.RIGHT );
			watermarkPaint.setAntiAlias(true);

			c.drawText(getResources().getString(R.string.app_share_name), result.getWidth() - 10, 
					(result.getHeight() - 15) - ((watermarkPaint.descent() + watermarkPaint.ascent()) / 2), watermarkPaint);
			return result;
		} catch( OutOfMemoryError e ) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onLayout( boolean changed, int left, int top, int right, int bottom ) {
		super.onLayout(changed, left, top, right, bottom);
		// The base may load before the first layout, so the fit is made again once the size is known.
		if( changed ) {
			synchronized( matrix ) {
				fitBaseToView();
			}
		}
	}

	@Override
	protected void onDraw( Canvas canvas ) {
		super.onDraw(canvas);
		synchronized( matrix ) {
			// Cleared to transparent each time so pans leave no trails.
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			if( resultBitmap != null && !resultBitmap.isRecycled() ) {
				canvas.save();
				canvas.concat(matrix);
				canvas.drawBitmap( resultBitmap, 0, 0, null );
				canvas.restore();
			}
		}
	}

	@Override
	public boolean onTouchEvent( MotionEvent event ) {
		// Does not call ZoomableView's handler, so this view neither pans nor zooms; a down touch
		// only pauses.
		switch( event.getAction() & MotionEvent.ACTION_MASK ) {
		case MotionEvent.ACTION_DOWN:
			setPaused(true);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_UP:
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		}
		return true;
	}

	public void setCallback( PauseListener callback ) {
		this.callback = callback;
	}

	public void setMorphInfoAnimal( MorphImage info ) {
		synchronized( matrix ) {
			targetMorph = info;
			// Needs the base set first, since the transform reads baseMorph.mesh.
			morphTransform = new MorphTransform( baseMorph.mesh, targetMorph.mesh );
			targetPaint = new Paint();
			BitmapShader overlayShader = new BitmapShader( targetMorph.bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT );
			targetPaint.setShader(overlayShader);
			progress = 0.0;
			reversed = false;
			holding = false;
			setDisplayState(1);
			// paused is set directly, so the listener is not told.
			paused = false;
		}
	}

	public void setMorphInfoBase( MorphImage info ) {
		synchronized( matrix ) {
			baseMorph = info;

			if( resultBitmap != null ) {
				// The old result bitmap is recycled before a new one sized to the base replaces
				// it.
				if( !resultBitmap.isRecycled() ) resultBitmap.recycle();
				resultBitmap = null;
			}

			resultBitmap = Bitmap.createBitmap(baseMorph.bitmap.getWidth(), baseMorph.bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			resultCanvas = new Canvas(resultBitmap);
			basePaint = new Paint();
			BitmapShader baseShader = new BitmapShader( baseMorph.bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT );
			basePaint.setShader(baseShader);
			// A new base shows as a still image until a target arrives.
			setDisplayState(0);
			bitmapPaint = new Paint();
			bitmapPaint.setFilterBitmap(true);
			bitmapPaint.setDither(true);
			fitBaseToView();
		}
	}

	public void setMorphType( int type ) {
		// Under the lock so updateFrame never starts a frame in one type and finishes it in
		// another.
		synchronized( matrix ) {
			morphType = type;
		}
		Logger.logFormat("resultSurfaceView : setMorphType : %d", type);
	}
}
