package com.evmelio.animal.morph;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evmelio.animal.morph.facepoint.FacePointImageView;
import com.google.android.gms.ads.AdView;
import com.velvitia.base.landmarks.ImageSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Job 11: placing the face points, from FacePointActivity as PicSelectActivity opens it.
 */
@RunWith( RobolectricTestRunner.class )
public class FacePointTest {
	/**
	 * A 640x800 JPEG of a drawn face.
	 */
	static String writePhoto( String name ) throws Exception {
		Bitmap b = Bitmap.createBitmap( 640, 800, Bitmap.Config.ARGB_8888 );
		Canvas c = new Canvas( b );
		c.drawColor( Color.rgb( 90, 120, 160 ) );
		Paint p = new Paint( Paint.ANTI_ALIAS_FLAG );
		p.setColor( Color.rgb( 230, 190, 160 ) );
		c.drawOval( 150, 200, 490, 700, p );
		p.setColor( Color.DKGRAY );
		c.drawCircle( 245, 390, 20, p );
		c.drawCircle( 400, 395, 20, p );
		p.setColor( Color.rgb( 180, 60, 60 ) );
		c.drawOval( 260, 540, 380, 580, p );
		File f = new File( RuntimeEnvironment.getApplication().getCacheDir(), name );
		FileOutputStream os = new FileOutputStream( f );
		b.compress( Bitmap.CompressFormat.JPEG, 92, os );
		os.close();
		return f.getAbsolutePath();
	}

	/**
	 * The points placed for the photo with OK on each step, as FacePointActivity returns them.
	 */
	static Intent placePoints( String photo ) throws Exception {
		Intent intent = new Intent( RuntimeEnvironment.getApplication(), FacePointActivity.class ).putExtra( "path", photo );
		FacePointActivity fp = AppHost.launch( FacePointActivity.class, intent );
		AppHost.idleUntil( 5000, () -> !fp.loading );
		for( int i = 0; i < 3; i++ ) fp.findViewById( R.id.facepoint_linbtn_ok ).performClick();
		return shadowOf( fp ).getResultIntent();
	}

	static void touch( View v, int action, float x, float y ) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent( MotionEvent.obtain( t, t, action, x, y, 0 ) );
	}

	String startedHelp( Activity a ) {
		Intent it = shadowOf( a ).getNextStartedActivity();
		return it == null ? null : it.getComponent().getShortClassName() + ":" + it.getIntExtra( "helptype", -1 );
	}

	@Test
	public void placePointsStepByStepAndReturnThem() throws Exception {
		String photo = writePhoto( "crop.jpg" );
		Intent intent = new Intent( RuntimeEnvironment.getApplication(), FacePointActivity.class ).putExtra( "path", photo );
		FacePointActivity fp = AppHost.launch( FacePointActivity.class, intent );
		final FacePointImageView iv = fp.findViewById( R.id.facepoint_iv );
		AppHost.idleUntil( 5000, () -> !fp.loading );
		assertFalse( fp.faceDetected );
		// Default points, laid out for 480x640, scaled to the 640x800 photo.
		assertEquals( 183 * 4 / 3f, iv.faceData.getPoint( 39 ).x, 0.01 );
		assertEquals( ".HelpActivity:0", startedHelp( fp ) );
		assertEquals( "Eyes", ((TextView) fp.findViewById( R.id.facepoint_tv_top_title )).getText().toString() );
		assertTrue( ((LinearLayout) fp.findViewById( R.id.facepoint_lin_advertise )).getChildAt( 0 ) instanceof AdView );

		View ok = fp.findViewById( R.id.facepoint_linbtn_ok ), cancel = fp.findViewById( R.id.facepoint_linbtn_cancel );
		ok.performClick();
		assertEquals( 1, iv.getCurrentViewMode() );
		assertEquals( ".HelpActivity:1", startedHelp( fp ) );
		cancel.performClick();
		assertEquals( 0, iv.getCurrentViewMode() );
		assertNull( startedHelp( fp ) );
		fp.findViewById( R.id.facepoint_iv_top_help ).performClick();
		assertEquals( ".HelpActivity:0", startedHelp( fp ) );

		ok.performClick();
		ok.performClick();
		assertEquals( 2, iv.getCurrentViewMode() );
		assertEquals( "Face points", ((TextView) fp.findViewById( R.id.facepoint_tv_top_title )).getText().toString() );

		// A tap on point 49 (index 48) selects it and brings up the touchpad, also after Back
		// and OK through the steps again.
		View pad = fp.findViewById( R.id.facepoint_touchpad );
		Matrix m = null;
		PointF target = null;
		for( int pass = 0; pass < 2; pass++ ) {
			if( pass == 1 ) {
				cancel.performClick();
				assertEquals( View.GONE, pad.getVisibility() );
				ok.performClick();
				ok.performClick();
			}
			m = iv.getImageMatrix();
			target = new PointF( iv.faceData.getPoint( 49 ).x, iv.faceData.getPoint( 49 ).y );
			float[] screen = { target.x, target.y };
			m.mapPoints( screen );
			touch( iv, MotionEvent.ACTION_DOWN, screen[0], screen[1] );
			touch( iv, MotionEvent.ACTION_UP, screen[0], screen[1] );
			assertEquals( View.VISIBLE, pad.getVisibility() );
		}

		// A drag of 20 screen px right on the touchpad, handed on by the screen, moves the point
		// 20 / zoom bitmap px.
		float[] values = new float[9];
		m.getValues( values );
		float zoom = values[Matrix.MSCALE_X];
		AppHost.idleUntil( 0, () -> true );
		View frame = (View) pad.getParent();
		float x = pad.getLeft() + 50, y = pad.getTop() + 50;
		touch( frame, MotionEvent.ACTION_DOWN, x, y );
		touch( frame, MotionEvent.ACTION_MOVE, x + 10, y );
		touch( frame, MotionEvent.ACTION_MOVE, x + 20, y );
		touch( frame, MotionEvent.ACTION_UP, x + 20, y );
		assertEquals( target.x + 20 / zoom, iv.faceData.getPoint( 49 ).x, 0.01 );

		ok.performClick();
		assertTrue( fp.isFinishing() );
		assertEquals( Activity.RESULT_OK, shadowOf( fp ).getResultCode() );
		Intent result = shadowOf( fp ).getResultIntent();
		assertEquals( photo, result.getStringExtra( "path" ) );
		assertEquals( 640, result.getIntExtra( "width", 0 ) );
		assertEquals( 800, result.getIntExtra( "height", 0 ) );
		assertEquals( "640,800", result.getStringExtra( "extra_array" ) );
		ImageSource returned = new ImageSource( result.getStringExtra( "data_array" ) );
		assertEquals( 77, returned.points.size() );
		assertEquals( target.x + 20 / zoom, returned.getPoint( 49 ).x, 0.01 );
		assertEquals( target.y, returned.getPoint( 49 ).y, 0.01 );
	}

	@Test
	public void closedWhileDetectingShowsNothing() throws Exception {
		String photo = writePhoto( "crop3.jpg" );
		// The detection waits behind this task until the screen is gone.
		java.util.concurrent.CountDownLatch hold = new java.util.concurrent.CountDownLatch( 1 );
		android.os.AsyncTask.execute( () -> {
			try {
				hold.await();
			} catch( InterruptedException e ) {
			}
		} );
		Intent intent = new Intent( RuntimeEnvironment.getApplication(), FacePointActivity.class ).putExtra( "path", photo );
		FacePointActivity fp = AppHost.launch( FacePointActivity.class, intent );
		AppHost.controllers.get( AppHost.controllers.size() - 1 ).pause().stop().destroy();
		hold.countDown();
		AppHost.idleUntil( 1000, () -> false );
		assertNull( startedHelp( fp ) );
	}

	@Test
	public void cancelStepsBackThenLeaves() throws Exception {
		String photo = writePhoto( "crop2.jpg" );
		Intent intent = new Intent( RuntimeEnvironment.getApplication(), FacePointActivity.class ).putExtra( "path", photo );
		FacePointActivity fp = AppHost.launch( FacePointActivity.class, intent );
		AppHost.idleUntil( 5000, () -> !fp.loading );
		FacePointImageView iv = fp.findViewById( R.id.facepoint_iv );
		View ok = fp.findViewById( R.id.facepoint_linbtn_ok ), cancel = fp.findViewById( R.id.facepoint_linbtn_cancel );
		ok.performClick();
		ok.performClick();
		fp.findViewById( R.id.facepoint_touchpad ).setVisibility( View.VISIBLE );
		cancel.performClick();
		assertEquals( 0, iv.getCurrentViewMode() );
		assertEquals( View.GONE, fp.findViewById( R.id.facepoint_touchpad ).getVisibility() );
		cancel.performClick();
		assertEquals( Activity.RESULT_CANCELED, shadowOf( fp ).getResultCode() );
	}
}
