/*
 * Checks the morph screen against a drawn face. openProcess places points on a 640x800 photo and
 * starts ProcessActivity with that result, and the tests then sample the colour at the face centre
 * of the surface's current frame. morphTo picks a list item and judges the animation by colour
 * distance from the skin tone and from the target colour. It requires a start near the photo, at
 * least one frame clearly between the two, and an end on the target. Other tests cover the
 * permission gate before the surface exists and pausing by touch and resuming with the play
 * button.
 */
package com.evmelio.animal.morph;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evmelio.animal.morph.ads.HistoryDatabase;
import com.evmelio.animal.morph.surface.ResultSurfaceView;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 13: the morph, from ProcessActivity opened on a placed face.
 */
@RunWith( RobolectricTestRunner.class )
public class ProcessTest {
	/**
	 * The tests expect this colour at the face centre while the photo is still shown.
	 */
	static final int SKIN = Color.rgb( 230, 190, 160 );

	/**
	 * ProcessActivity on a drawn 640x800 face with its placed points, the base loaded.
	 */
	static ProcessActivity openProcess() throws Exception {
		AppHost.grantStorage();
		String photo = FacePointTest.writePhoto( "face.jpg" );
		Intent placed = FacePointTest.placePoints( photo );
		Intent intent = new Intent( RuntimeEnvironment.getApplication(), ProcessActivity.class ).putExtras( placed );
		ProcessActivity pa = AppHost.launch( ProcessActivity.class, intent );
		// Returns only once the base image is ready and no work is pending.
		AppHost.idleUntil( 5000, () -> pa.surface.isBaseReady() && !pa.busy );
		return pa;
	}

	/**
	 * The colour at the face's centre of the frame now drawn.
	 */
	static int centre( ResultSurfaceView surface ) {
		Bitmap b = surface.getCurrentScreenBitmap();
		// The point 320,470 lies inside the 640x800 face; the bitmap is recycled once its pixel
		// has been read.
		int c = b.getPixel( 320, 470 );
		b.recycle();
		return c;
	}

	static int distance( int a, int b ) {
		// Sums the absolute channel differences and ignores alpha; for example, rgb(230,190,160)
		// against rgb(232,160,64) gives 2 + 30 + 96 = 128.
		return Math.abs( Color.red( a ) - Color.red( b ) ) + Math.abs( Color.green( a ) - Color.green( b ) ) + Math.abs( Color.blue( a ) - Color.blue( b ) );
	}

	static View item( ProcessActivity pa, int i ) {
		// The list's first child is the row that holds the items.
		return ((ViewGroup) pa.listView.getChildAt( 0 )).getChildAt( i );
	}

	/**
	 * Picks list item i and plays until the frame shows the target's colour at the face centre;
	 * checks that it starts from the photo and passes through frames between the two.
	 */
	static void morphTo( ProcessActivity pa, int i, int target ) throws Exception {
		item( pa, i ).performClick();
		AppHost.idleUntil( 5000, () -> !pa.busy );
		int first = centre( pa.surface );
		// The first frame after the pick must lie nearer the skin tone than the target.
		assertTrue( "starts from the photo", distance( first, SKIN ) < distance( first, target ) );
		boolean[] between = { false };
		AppHost.idleUntil( 6000, () -> {
			int c = centre( pa.surface );
			// A frame more than 40 away from both colours counts as between them; the wait ends
			// once a frame comes within 40 of the target.
			between[0] |= distance( c, SKIN ) > 40 && distance( c, target ) > 40;
			return distance( c, target ) < 40;
		} );
		assertTrue( "ends on the target", distance( centre( pa.surface ), target ) < 40 );
		assertTrue( "passes between photo and target", between[0] );
	}

	@Test
	public void morphIntoAnimalsFilterAndEarlierFace() throws Exception {
		String other = FacePointTest.writePhoto( "other.jpg" );
		HistoryDatabase db = new HistoryDatabase( RuntimeEnvironment.getApplication() ).open();
		db.saveLocal( other, FacePointTest.placePoints( other ).getStringExtra( "data_array" ), 640, 800, 2, "", true, "640,800" );
		db.close();
		ProcessActivity pa = openProcess();
		// Before any pick, the frame is the photo, within 12 of the skin tone.
		assertTrue( distance( centre( pa.surface ), SKIN ) < 12 );
		assertEquals( "Cat", ((TextView) item( pa, 0 )).getText().toString() );
		// The animal group shows four items with Cat first, and a banner sits in the advertising
		// row.
		assertEquals( 4, ((ViewGroup) pa.listView.getChildAt( 0 )).getChildCount() );
		assertTrue( ((LinearLayout) pa.findViewById( R.id.process_lin_advertise )).getChildAt( 0 ) instanceof AdView );

		// Photo type (the stored default), then face and both, each into another animal.
		morphTo( pa, 0, Color.rgb( 0xE8, 0xA0, 0x40 ) );
		// Held at the end and playing back when the next pick comes, which starts again at 0.
		AppHost.idleUntil( 1500, () -> false );
		// Each radio button sets the morph type used by the next pick.
		pa.findViewById( R.id.process_rb_face ).performClick();
		morphTo( pa, 1, Color.rgb( 0xC0, 0x38, 0x30 ) );
		pa.findViewById( R.id.process_rb_both ).performClick();
		morphTo( pa, 2, Color.rgb( 0xA0, 0x50, 0xB0 ) );
		pa.findViewById( R.id.process_rb_photo ).performClick();
		morphTo( pa, 3, Color.rgb( 0xE0, 0xD0, 0x40 ) );

		// The etc button swaps the list to another group, headed by Alien.
		pa.findViewById( R.id.process_linbtn_etc ).performClick();
		assertEquals( "Alien", ((TextView) item( pa, 0 )).getText().toString() );
		morphTo( pa, 0, Color.rgb( 0x60, 0xC0, 0x60 ) );

		// An earlier face: the other photo, with the same skin, so its frame differs only in shape.
		pa.findViewById( R.id.process_linbtn_user ).performClick();
		assertEquals( "User0", ((TextView) item( pa, 0 )).getText().toString() );
		// Picking the stored face must not close the screen, and after 300 the centre still
		// matches the skin tone.
		item( pa, 0 ).performClick();
		AppHost.idleUntil( 5000, () -> !pa.busy );
		assertFalse( pa.isFinishing() );
		AppHost.idleUntil( 300, () -> false );
		assertTrue( distance( centre( pa.surface ), SKIN ) < 12 );
	}

	@Test
	public void storagePermissionAskedThenLoadsOnGrant() throws Exception {
		Intent placed = FacePointTest.placePoints( FacePointTest.writePhoto( "face.jpg" ) );
		Intent intent = new Intent( RuntimeEnvironment.getApplication(), ProcessActivity.class ).putExtras( placed );
		ProcessActivity pa = AppHost.launch( ProcessActivity.class, intent );
		// Without the permission the surface is not built until the grant arrives.
		assertNull( pa.surface );
		AppHost.grantWhenAsked( pa );
		AppHost.idleUntil( 5000, () -> pa.surface.isBaseReady() && !pa.busy );
		assertTrue( distance( centre( pa.surface ), SKIN ) < 12 );
	}

	@Test
	public void tapPausesAndShowsToolsPlayResumes() throws Exception {
		ProcessActivity pa = openProcess();
		View toolbox = pa.findViewById( R.id.process_lin_toolbox ), list = pa.findViewById( R.id.process_lin_hlist_animal );
		item( pa, 0 ).performClick();
		AppHost.idleUntil( 5000, () -> !pa.busy );
		assertEquals( View.GONE, toolbox.getVisibility() );
		assertEquals( View.GONE, list.getVisibility() );

		long t = SystemClock.uptimeMillis();
		// A touch down on the surface pauses the animation and shows the toolbox and the list.
		pa.surface.dispatchTouchEvent( MotionEvent.obtain( t, t, MotionEvent.ACTION_DOWN, 100, 100, 0 ) );
		assertTrue( pa.surface.paused );
		assertEquals( View.VISIBLE, toolbox.getVisibility() );
		assertEquals( View.VISIBLE, list.getVisibility() );
		int still = centre( pa.surface );
		AppHost.idleUntil( 300, () -> false );
		// While paused, the frame stays the same across 300.
		assertEquals( still, centre( pa.surface ) );

		// Play resumes the animation and hides the toolbox, and the frame then changes again.
		pa.findViewById( R.id.process_linbtn_play ).performClick();
		assertFalse( pa.surface.paused );
		assertEquals( View.GONE, toolbox.getVisibility() );
		AppHost.idleUntil( 3000, () -> centre( pa.surface ) != still );
		assertNotEquals( still, centre( pa.surface ) );
	}
}
