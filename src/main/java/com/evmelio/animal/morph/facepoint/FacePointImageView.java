/*
 * An image view that guides the user through three steps for fitting face landmarks to a photo. In
 * step 0 the user pans, zooms and rotates the photo under two fixed eye circles. In step 1 the
 * user drags a mouth oval up or down. In step 2 the user pans, zooms and taps individual points
 * through a FaceEditor. onDraw and onTouchEvent dispatch on mode, nextViewMode moves forward
 * 0→1→2, and resetViewMode returns to 0. fitImageToView runs only once both the bitmap and the
 * layout bounds are known, so whichever of setImageBitmap, setFaceInfo or onLayout comes last
 * produces the first fit.
 */
package com.evmelio.animal.morph.facepoint;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.velvitia.base.landmarks.FaceLandmarks;
import com.velvitia.base.util.DebugLog;
import com.evmelio.animal.morph.HelpActivity;
import com.evmelio.animal.morph.ads.FaceConstants;
import com.evmelio.animal.morph.ads.Preferences;

public class FacePointImageView extends ImageView {
	// 0: eye placement, 1: mouth placement, 2: face point editing
	int mode = 0;

	// 10: touch down without movement yet, 1: drag, 2: pinch
	int touchmode = 0;
	/**
	 * Overlay the same size as the photo; the guides are redrawn into it through guideCanvas on
	 * every frame, then drawn through the fit matrix so they stay fixed on screen while the photo
	 * moves.
	 */
	Bitmap guideImg = null;
	Canvas guideCanvas = null;
	/**
	 * Finger angle in degrees at the start of an eye-step pinch; later rotation is measured
	 * against it.
	 */
	protected float angle = 0;
	/**
	 * Landmark copy used to pre-align the photo and predict the mouth guide; faceData is a
	 * separate copy that the FaceEditor is built from.
	 */
	FaceLandmarks faceinfo = new FaceLandmarks();

	public FaceLandmarks faceData = new FaceLandmarks();
	float faceAngle = 0;
	/**
	 * View bounds from onLayout; they stay -1 until the first layout, and until then
	 * fitImageToView returns without doing anything.
	 */
	int vLeft = -1;
	int vRight = -1;
	int vTop = -1;
	int vBottom = -1;
	Bitmap bmp = null;

	/**
	 * Fit-only transform that centers and scales the photo into the view, without any face
	 * alignment; the guide overlay is drawn through it.
	 */
	Matrix matrix = new Matrix();
	Matrix fitInvertedMatrix = new Matrix();

	public FaceEditor faceEditor = null;

	/**
	 * Image matrix applied to the photo; it is also the lock shared by drawing, touch updates and
	 * setImageBitmap.
	 */
	Matrix mCurrentMatrix = new Matrix();
	/**
	 * Snapshot taken at the start of a gesture; each move rebuilds mCurrentMatrix from it, so
	 * deltas never accumulate.
	 */
	Matrix savedMatrix = new Matrix();
	PointF start = new PointF();
	PointF mid = new PointF();
	float oldDist = 1f;
	/**
	 * Point index from the last hit test, passed to FaceEditor.draw; it is -1 at first and after
	 * resetViewMode.
	 */
	int drag = -1;
	Matrix invertedMatrix = new Matrix();
	/**
	 * 10 while a press may still be a tap, 1 once it has moved more than 10 px, 2 after a second
	 * finger; the hit test runs on release only while it is still 10.
	 */
	int pressedDrag = 0;
	FacePointHitListener hitListener = null;
	/**
	 * Vertical offset of the mouth guide in overlay pixels; dragging clamps it to ±12% of the
	 * overlay height.
	 */
	float move_y = 0;
	float last_y = 0;
	/**
	 * mCurrentMatrix as it stood when the eye step was left; resetViewMode restores it.
	 */
	Matrix saved_matrix = null;

	/**
	 * Guide positions, later mapped into photo coordinates by initPoints.
	 */
	PointF eyePoint_l = new PointF();
	PointF eyePoint_r = new PointF();
	PointF mouthPoint = new PointF();
	
	public FacePointImageView(Context context) {
		super(context);
	}

	public FacePointImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FacePointImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Returns degrees in (-180, 180]; p1=(10,10) and p2=(0,0) give 45.
	 */
	private double angleBetween(PointF p1, PointF p2) {
		return Math.atan2(p1.y - p2.y, p1.x - p2.x) * 180.0 / Math.PI;
	}

	private double pointDistance(PointF p1, PointF p2) {
		return Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));
	}

	private PointF midpoint(PointF p1, PointF p2) {
		return new PointF((p1.x + p2.x) / 2.0f, (p1.y + p2.y) / 2.0f);
	}

	/**
	 * Circles sit at 35% and 65% of the overlay width and 40% of its height, with a radius of 3.2%
	 * of the width; a width of 1000 gives centers at x 350 and 650 with radius 32.
	 */
	private void drawEyeCircles(int color, int alpha, boolean dashed) {
		if (guideImg == null || guideImg.isRecycled()) {
			return;
		}

		float radius = guideImg.getWidth() * 0.032f;

		float y = getEyeY();

		float posx = guideImg.getWidth() * 0.35f;

		Paint guidePaint = new Paint();
		guidePaint.setFilterBitmap(true);
		guidePaint.setAntiAlias(true);
		guidePaint.setDither(true);
		guidePaint.setStyle(Paint.Style.STROKE);
		guidePaint.setStrokeWidth(2.0f);
		guidePaint.setColor(color);
		guidePaint.setAlpha(alpha);
		if (dashed) {
			// 5 px dash, 5 px gap.
			PathEffect effects = new DashPathEffect(new float[] { 5, 5 }, 0);
			guidePaint.setPathEffect(effects);
		}

		guideCanvas.drawCircle(posx, y, radius, guidePaint);

		posx = guideImg.getWidth() * 0.65f;

		guideCanvas.drawCircle(posx, y, radius, guidePaint);
	}

	private void drawEye(Canvas canvas) {
		int save = canvas.save();
		// Uses the same lock as setImageBitmap, which recycles and replaces guideImg.
		synchronized (mCurrentMatrix) {
			if (guideImg != null) {

				// Uses the fit matrix rather than mCurrentMatrix, so the guides ignore the user's
				// pan, zoom and rotation.
				canvas.concat(matrix);
				// The overlay persists between frames, so it is cleared before the guides are
				// redrawn.
				guideCanvas.drawColor(0, PorterDuff.Mode.CLEAR);

				drawEyeCircles(Color.WHITE, 255, false);

				canvas.drawBitmap(guideImg, 0, 0, null);

			}
		}
		canvas.restoreToCount(save);
	}

	private float getEyeY() {
		if (guideImg != null && !guideImg.isRecycled()) {
			return guideImg.getHeight() * 0.4f;
		} else
			return 0;
	}

	/**
	 * Predicts the starting mouth offset from the landmarks. A copy is scaled by the same factor
	 * fitImageToView uses, so that the 39–40 span equals 30% of the width. The guide's default
	 * eye-to-mouth-center distance is then subtracted. With height 1000 and move_y 0 that distance
	 * is 630+35−400 = 265, so a scaled eye-mouth distance of 300 returns 35. This result is not
	 * clamped; the ±12% limit applies only while dragging.
	 */
	private float calcMouthMoveY() {
		if (guideImg != null && !guideImg.isRecycled()) {

			float fScale = (guideImg.getWidth() * 0.3f)
					/ (float) faceinfo.getDistance(39, 40);
			FaceLandmarks faceBox = new FaceLandmarks();
			faceBox.setPoints(faceinfo.getPoints(), 0, 0);
			faceBox.scale(fScale, fScale);

			float posy = guideImg.getHeight() * 0.63f + move_y
					+ (guideImg.getHeight() * 0.07f) / 2;

			float eyeLPosY = this.getEyeY();

			posy -= eyeLPosY;

			return faceBox.getEyeMouthDistance() - posy;
		} else
			return 0;
	}

	private void drawMouth(Canvas canvas) {
		int save = canvas.save();

		synchronized (mCurrentMatrix) {
			if (guideImg != null) {
				canvas.concat(matrix);
				guideCanvas.drawColor(0, PorterDuff.Mode.CLEAR);

				drawEyeCircles(Color.LTGRAY, 190, true);

				drawMouthGuide();

				canvas.drawBitmap(guideImg, 0, 0, null);

			}
		}
		canvas.restoreToCount(save);
	}

	private boolean ontouchEye(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// 10 marks a press that has not moved yet, so finger jitter under 10 px never pans.
			touchmode = 10;
			start.set(event.getX(), event.getY());
			savedMatrix.set(mCurrentMatrix);
			break;
		case MotionEvent.ACTION_UP:
			touchmode = 0;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:

			oldDist = getFingerSpacing(event);
			// A second finger closer than 10 px is ignored, which keeps newDist/oldDist from
			// growing out of bounds.
			if (oldDist > 10f && touchmode != 2) {
				savedMatrix.set(mCurrentMatrix);
				setMidpoint(mid, event);
				touchmode = 2;
				angle = getFingerAngle(event, getFingerSpacing(event));
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			touchmode = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			synchronized (mCurrentMatrix) {
				if (touchmode == 10) {
					float moveSpace = coordinateDistance(start.x, start.y,
							event.getX(), event.getY());
					if (moveSpace > 10) {
						touchmode = 1;
						// Restarting from the current point drops the first 10 px, so the photo
						// does not jump when the drag begins.
						start.set(event.getX(), event.getY());

						savedMatrix.set(mCurrentMatrix);
					}
				} else if (touchmode == 1) {
					// The photo follows at 40% of finger travel; a 100 px drag moves it 40 px.
					float nValue = 0.4f;
					mCurrentMatrix.set(savedMatrix);
					float dx = event.getX() - start.x;
					float dy = event.getY() - start.y;
					mCurrentMatrix.postTranslate(dx * nValue, dy * nValue);
				} else if (touchmode == 2) {
					float newDist = getFingerSpacing(event);
					if (newDist > 1f) {

						float button_scale_f = newDist / oldDist;
						// Zoom is damped by half: spreading the fingers from 100 to 200 px gives a
						// ratio of 2 and a scale of 1.5.
						float scalea = (button_scale_f - 1) * 0.5f + 1.0f;

						mCurrentMatrix.set(savedMatrix);
						mCurrentMatrix.postScale(scalea, scalea, mid.x, mid.y);

						float getangle = getFingerAngle(event, newDist);
						// The difference is wrapped into [-180, 180] and then quartered; a start
						// of 350° and a current 10° give 340, then -20, then -5° of rotation.
						float mode_angle = (angle - getangle);
						if (mode_angle > 180) {
							mode_angle = mode_angle - 360;
						}
						if (mode_angle < -180) {
							mode_angle = ((360) + mode_angle);
						}
						mode_angle = mode_angle * 0.25f;

						DebugLog.log("getangle : " + getangle + ", mode_angle : "
								+ mode_angle);

						mCurrentMatrix.postRotate(mode_angle, mid.x, mid.y);
					}
				}

			}
			break;
		}
		// Runs for every event, including up and pointer events, which also triggers a redraw.
		setImageMatrix(mCurrentMatrix);
		return true;
	}

	/**
	 * Points are drawn through mCurrentMatrix so they follow the photo; faceEditor must already
	 * have been set by enterFaceMode or initPoints.
	 */
	private void drawFacePoints(Canvas canvas) {
		canvas.save();
		canvas.concat(mCurrentMatrix);
		faceEditor.draw(canvas, drag, FaceConstants.POINT_SIZE, true, true, true, true,
				true);
		canvas.restore();
	}

	/**
	 * Handles only a one-finger vertical drag of the mouth guide; any second finger ends it.
	 */
	private boolean ontouchMouth(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			touchmode = 1;
			start.set(event.getX(), event.getY());
			// The drag is applied relative to the offset at press time.
			last_y = move_y;
			break;
		case MotionEvent.ACTION_UP:
			touchmode = 0;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			touchmode = 0;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			touchmode = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			synchronized (mCurrentMatrix) {
				if (touchmode == 1) {
					float dy = event.getY() - start.y;

					float nValue = 0.4f;
					float cy = dy * nValue;

					move_y = last_y + cy;

					// Clamps to ±12% of the overlay height, which is ±120 px for a height of 1000.
					if (move_y > guideImg.getHeight() * 0.12f) {
						move_y = guideImg.getHeight() * 0.12f;
					}
					if (move_y < -guideImg.getHeight() * 0.12f) {
						move_y = -guideImg.getHeight() * 0.12f;
					}
				}
			}
			break;
		}
		// Only the overlay changes, so the image matrix is left alone.
		invalidate();
		return true;
	}

	/**
	 * Pans 1:1 and pinch-zooms without rotation or damping; a press that stays within 10 px and
	 * has no second finger counts as a tap that selects a point.
	 */
	private boolean ontouchFacePoints(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			touchmode = 1;
			savedMatrix.set(mCurrentMatrix);
			start.set(event.getX(), event.getY());
			pressedDrag = 10;
			break;
		case MotionEvent.ACTION_UP:
			touchmode = 0;
			if (pressedDrag == 10) {
				float[] matrixValues = new float[9];
				mCurrentMatrix.getValues(matrixValues);
				mCurrentMatrix.invert(invertedMatrix);

				float[] pref = { event.getX(), event.getY() };
				// Maps the touch from view coordinates into photo coordinates for the hit test.
				invertedMatrix.mapPoints(pref);

				int newdrag = faceEditor.hitTest(getContext(), pref[0], pref[1],
						(matrixValues[0] + matrixValues[4]) / 2,
						FaceConstants.POINT_SIZE);
				// The listener and the redraw fire only when the selection changes, so tapping the
				// selected point again does nothing.
				if (newdrag != drag) {

					if (hitListener != null) {
						hitListener.onFacePointHit(newdrag);
					}

					invalidate();
				}
				drag = newdrag;
			}
			pressedDrag = 0;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = getFingerSpacing(event);
			if (oldDist > 10f && touchmode != 2) {
				savedMatrix.set(mCurrentMatrix);
				setMidpoint(mid, event);
				touchmode = 2;
			}
			pressedDrag = 2;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			touchmode = 0;
			pressedDrag = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			synchronized (mCurrentMatrix) {
				if (touchmode == 1) {
					mCurrentMatrix.set(savedMatrix);
					mCurrentMatrix.postTranslate(event.getX() - start.x,
							event.getY() - start.y);
				} else if (touchmode == 2) {
					float newDist = getFingerSpacing(event);
					if (newDist > 1f) {
						float button_scale_f = newDist / oldDist;

						mCurrentMatrix.set(savedMatrix);
						mCurrentMatrix.postScale(button_scale_f,
								button_scale_f, mid.x, mid.y);
					}
				}
			}
			if (pressedDrag == 10) {
				float val = coordinateDistance(start.x, start.y, event.getX(),
						event.getY());
				if (val > 10)
					pressedDrag = 1;
			}
			break;
		}
		setImageMatrix(mCurrentMatrix);
		return true;
	}

	protected float getFingerAngle(MotionEvent event, float spaceValue) {
		// acos of x/distance gives 0–180°, and the sign of y picks the half, giving 0–360°.
		// Pointer 0 straight above pointer 1 (x 0, y -10) gives 90°, straight below gives 270°.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		float radian = (float) Math.acos(x / spaceValue);
		float angle;
		if (-y > 0)
			angle = (float) Math.toDegrees(radian);
		else {
			angle = (float) Math.toDegrees((2 * Math.PI) - radian);
		}
		return angle;
	}

	protected float getFingerSpacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	public void setCallbackFacePointHit(FacePointHitListener hitListener) {
		this.hitListener = hitListener;
	}

	/**
	 * Both landmark copies are replaced, and the view refits when the bitmap and bounds are ready.
	 */
	public void setFaceInfo(FaceLandmarks face) {
		faceinfo.copyFrom(face);
		faceData.copyFrom(face);

		faceAngle = (float) faceData.angle;
		fitImageToView();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);

		// The old overlay is recycled under the same lock as drawing, so a frame never draws a
		// recycled overlay.
		synchronized (mCurrentMatrix) {
			if (guideImg != null) {
				if (!guideImg.isRecycled()) {
					guideImg.recycle();
				}
				guideImg = null;
			}
			if (bm != null) {
				this.bmp = bm;

				guideImg = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(),
						Bitmap.Config.ARGB_8888);
				guideCanvas = new Canvas(guideImg);

			}
		}

		fitImageToView();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		DebugLog.log("onLayout : " + changed + ", " + left + ", " + top + ", " + right
				+ ", " + bottom);

		// Bounds are recorded only during the eye step; later layouts keep the earlier bounds and
		// leave the current matrix untouched.
		if (mode != 0)
			return;

		if (changed) {

			vLeft = left;
			vTop = top;
			vRight = right;
			vBottom = bottom;

			fitImageToView();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		switch (mode) {
		case 0:
			drawEye(canvas);
			break;
		case 1:
			drawMouth(canvas);
			break;
		case 2:
			drawFacePoints(canvas);
			break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		switch (mode) {
		case 0:
			return ontouchEye(event);
		case 1:
			return ontouchMouth(event);
		case 2:
			return ontouchFacePoints(event);
		}
		// An unknown mode falls back to the default handling.
		return super.onTouchEvent(event);
	}

	/**
	 * Fits the photo into the view. For a 1000x800 view and a 2000x1000 bitmap, the scale is
	 * min(0.5, 0.8) = 0.5, dx = 500−1000 = −500 and dy = 400−500 = −100. The photo is translated
	 * to the view's center and then scaled about it.
	 */
	private void fitImageToView() {
		if (bmp == null || bmp.isRecycled())
			return;

		if (vLeft < 0 || vTop < 0 || vRight < 0)
			return;
		if (vBottom < 0)
			return;
		float viewWidth = vRight - vLeft;
		float viewHeight = vBottom - vTop;

		float scale = Math.min(viewWidth / bmp.getWidth(), viewHeight
				/ bmp.getHeight());

		float dx = viewWidth / 2 - bmp.getWidth() / 2.0f;
		float dy = viewHeight / 2 - bmp.getHeight() / 2.0f;

		switch (mode) {
		case 0:
		case 1:
			// Without landmarks, the image matrix is just the fit, and the method returns early.
			if (faceinfo.points.size() == 0) {

				mCurrentMatrix.reset();
				mCurrentMatrix.postTranslate(dx, dy);
				mCurrentMatrix.postScale(scale, scale, viewWidth / 2,
						viewHeight / 2);

				mCurrentMatrix.invert(fitInvertedMatrix);
				setImageMatrix(mCurrentMatrix);

				matrix.set(mCurrentMatrix);
				return;
			} else {
				matrix.reset();
				matrix.postTranslate(dx, dy);
				matrix.postScale(scale, scale, viewWidth / 2,
						viewHeight / 2);

				mCurrentMatrix.reset();

				// Moves the 39–40 midpoint to the guide center (half width, 40% height), undoes
				// the face angle, and scales so the span matches the 30% gap between the circles
				// at 35% and 65%. The fit is applied last.
				PointF fl = faceinfo.getMidpoint(39, 40);

				PointF to = new PointF(bmp.getWidth() / 2.0f, bmp.getHeight()
						* 0.4f);
				mCurrentMatrix.postTranslate(to.x - fl.x, to.y - fl.y);

				float fRot = -(float) faceinfo.angle;
				mCurrentMatrix.postRotate(fRot, to.x, to.y);

				float fScale = (float) faceinfo.getDistance(39, 40);
				fScale = bmp.getWidth() * 0.3f / fScale;
				mCurrentMatrix.postScale(fScale, fScale, to.x, to.y);

				mCurrentMatrix.postConcat(matrix);
				mCurrentMatrix.invert(fitInvertedMatrix);
			}
			break;
		case 2:
			// The editing step always starts from the plain fit, discarding any pan or zoom from
			// earlier steps.
			mCurrentMatrix.reset();
			mCurrentMatrix.postTranslate(dx, dy);
			mCurrentMatrix.postScale(scale, scale, viewWidth / 2,
					viewHeight / 2);
			savedMatrix.set(mCurrentMatrix);
			break;
		default:
			return;
		}

		setImageMatrix(mCurrentMatrix);
	}

	/**
	 * Shows the help screen once per guide step, remembered with a preference flag; c is used for
	 * the preferences and context for the Intent. Step 2 has no help.
	 */
	public void showHelpIfNeeded(Context c, Context context,
			final Activity activity) {
		Preferences pref = new Preferences(c);
		switch (mode) {
		case 0:
			if (pref.getBoolean("help_fpeye") == false) {
				Intent it = new Intent(context, HelpActivity.class);
				it.putExtra("helptype", 0);
				activity.startActivity(it);

				pref.putBoolean("help_fpeye", true);
			}
			break;
		case 1:
			if (pref.getBoolean("help_fpmouth") == false) {
				Intent it = new Intent(context, HelpActivity.class);
				it.putExtra("helptype", 1);
				activity.startActivity(it);

				pref.putBoolean("help_fpmouth", true);
			}
			break;
		default:
			break;
		}

	}

	private float coordinateDistance(float x1, float y1, float x2, float y2) {
		float dx = x1 - x2;
		float dy = y1 - y2;
		double ret = Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
		return (float) ret;
	}

	protected void setMidpoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * Skips both guide steps; the editor starts from the unadjusted landmarks.
	 */
	public void enterFaceMode() {
		faceEditor = new FaceEditor(faceData);
		mode = 2;

		this.fitImageToView();
		invalidate();
	}

	public void applyFacePoints() {
		faceEditor.applyPoints();
	}

	private void drawMouthGuide() {
		if (guideImg == null || guideImg.isRecycled()) {
			return;
		}
		if (faceinfo == null)
			return;

		Paint guidePaint = new Paint();
		guidePaint.setStyle(Paint.Style.STROKE);
		guidePaint.setColor(Color.WHITE);
		guidePaint.setStrokeWidth(2.0f);
		PathEffect effects = new DashPathEffect(new float[] { 5, 5 }, 0);
		guidePaint.setPathEffect(effects);

		float mouth_h = guideImg.getHeight() * 0.07f;
		float mouth_w = guideImg.getWidth() * 0.26f;

		RectF mouthRect = new RectF();
		mouthRect.left = (guideImg.getWidth()) / 2.0f - mouth_w / 2;
		mouthRect.top = guideImg.getHeight() * 0.63f + move_y;
		mouthRect.right = mouthRect.left + mouth_w;
		mouthRect.bottom = mouthRect.top + mouth_h;
		guideCanvas.drawOval(mouthRect, guidePaint);
		guideCanvas.drawLine(mouthRect.left, mouthRect.centerY(),
				mouthRect.right, mouthRect.centerY(), guidePaint);
	}

	/**
	 * Returns false only when already in the last step.
	 */
	public boolean nextViewMode() {
		boolean ret = true;
		switch (mode) {
		case 0:
			// Kept so that returning to the eye step restores this placement.
			saved_matrix = new Matrix();
			saved_matrix.set(mCurrentMatrix);

			move_y = calcMouthMoveY();

			mode = 1;
			break;
		case 1:
			this.initPoints();

			last_y = 0;
			move_y = 0;
			mode = 2;
			break;
		case 2:
			ret = false;
			break;
		}

		invalidate();
		return ret;
	}

	/**
	 * Turns the guide placement into landmark positions and requires guideImg. The guide points go
	 * through the fit matrix (overlay to view), then the inverse of mCurrentMatrix (view to
	 * photo), giving where the guides sit on the photo. The editor is then scaled so the 39–40
	 * span equals the eye gap, rotated by the eye-line angle, and offset by the difference of the
	 * two midpoints. Finally the mouth is adjusted by the eye-to-mouth distance minus the distance
	 * between the 31–41 and 64–67 midpoints.
	 */
	private void initPoints() {

		eyePoint_l.x = guideImg.getWidth() * 0.35f;
		eyePoint_l.y = guideImg.getHeight() * 0.4f;

		eyePoint_r.x = guideImg.getWidth() * 0.65f;
		eyePoint_r.y = guideImg.getHeight() * 0.4f;

		mouthPoint.x = guideImg.getWidth() / 2.0f;
		mouthPoint.y = guideImg.getHeight() * 0.63f + move_y
				+ (guideImg.getHeight() * 0.07f) / 2;

		float[] matrixValues = new float[6];
		matrixValues[0] = eyePoint_l.x;
		matrixValues[1] = eyePoint_l.y;
		matrixValues[2] = eyePoint_r.x;
		matrixValues[3] = eyePoint_r.y;
		matrixValues[4] = mouthPoint.x;
		matrixValues[5] = mouthPoint.y;

		Matrix inverse = new Matrix();

		mCurrentMatrix.invert(inverse);

		// Guide positions are drawn in the fit matrix; bring them into image coordinates
		Matrix xf = new Matrix();
		xf.postConcat(matrix);
		xf.postConcat(inverse);

		xf.mapPoints(matrixValues);
		eyePoint_l.x = matrixValues[0];
		eyePoint_l.y = matrixValues[1];

		eyePoint_r.x = matrixValues[2];
		eyePoint_r.y = matrixValues[3];

		mouthPoint.x = matrixValues[4];
		mouthPoint.y = matrixValues[5];

		faceEditor = new FaceEditor(faceData);
		// Must be set before fitImageToView, so that the refit below uses the editing-step plain
		// fit.
		mode = 2;

		float scale = (float) pointDistance(eyePoint_l, eyePoint_r)
				/ (float) faceEditor.getDistance(39, 40);
		faceEditor.scale(scale, scale);

		double degree = angleBetween(eyePoint_r, eyePoint_l);
		faceEditor.rotate(degree);

		PointF mm = midpoint(eyePoint_l, eyePoint_r);
		// Measured after the scale and rotation, so the offset accounts for both.
		PointF mb = faceEditor.getMidpoint(39, 40);
		PointF move = new PointF(mb.x - mm.x, mb.y - mm.y);
		faceEditor.offset(move);

		mm = faceEditor.getCenter(new PointF(eyePoint_l.x, eyePoint_l.y),
				new PointF(eyePoint_r.x, eyePoint_r.y));
		PointF mo = new PointF(mouthPoint.x, mouthPoint.y);

		mb = faceEditor.getMidpoint(31, 41);
		PointF mb2 = faceEditor.getMidpoint(64, 67);

		double distEyeMouth = pointDistance(mm, mo);
		double distNose = pointDistance(mb, mb2);

		double distDiff = distEyeMouth - distNose;
		faceEditor.adjustMouth((float) distDiff);

		this.fitImageToView();

		invalidate();

	}

	public void resetViewMode() {
		mode = 0;
		drag = -1;
		// calcMouthMoveY predicts the mouth guide from move_y 0 when the mouth step opens again.
		move_y = 0;

		// If the eye step was never left there is nothing to restore, so the photo is simply
		// refitted.
		if (saved_matrix == null) {
			fitImageToView();
		} else {
			mCurrentMatrix.set(saved_matrix);
			savedMatrix.set(saved_matrix);
			mCurrentMatrix.invert(invertedMatrix);
			setImageMatrix(mCurrentMatrix);
		}
		invalidate();
	}

	public int getCurrentViewMode() {
		return mode;
	}

	/**
	 * Converts a view-space delta into photo space by mapping both (0,0) and (dx,dy) through the
	 * inverse and taking the difference, which cancels translation; at 2x zoom a 20 px move
	 * becomes 10. It needs faceEditor to be set.
	 */
	public void moveFace(float dx, float dy) {
		mCurrentMatrix.invert(invertedMatrix);

		float[] matrixValues = { 0, 0, dx, dy };
		invertedMatrix.mapPoints(matrixValues);

		dx = matrixValues[2] - matrixValues[0];
		dy = matrixValues[3] - matrixValues[1];

		faceEditor.translate(dx, dy);
		faceEditor.update();

		invalidate();
	}

	/**
	 * Requires that a bitmap has been set.
	 */
	public void updateFaceSize() {
		faceData.setImageSize(bmp.getWidth(), bmp.getHeight());
	}

}
