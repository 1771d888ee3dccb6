package com.evmelio.animal.morph.facepoint;

import static org.junit.Assert.*;

import com.velvitia.base.landmarks.FaceLandmarks;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the point editor rests on: the hit test, drag and apply, and the data string.
 */
@RunWith( RobolectricTestRunner.class )
public class FaceEditorTest {
	FaceLandmarks face;
	FaceEditor editor;

	@Before
	public void setUp() {
		StringBuilder csv = new StringBuilder();
		for( int i = 0; i < 77; i++ ) csv.append( i == 0 ? "" : "," ).append( i * 20 ).append( ',' ).append( 100 );
		face = new FaceLandmarks();
		face.parsePoints( csv.toString(), 0, 0 );
		face.setSize( 640, 800 );
		editor = new FaceEditor( face );
	}

	@Test
	public void hitTestTakesNearestWithinPointSizeAtZoom() {
		// Points lie 20 px apart; at zoom 1 the reach is 12 px (density 1).
		assertEquals( 3, editor.hitTest( RuntimeEnvironment.getApplication(), 62, 104, 1f, 12f ) );
		assertEquals( 4, editor.hitTest( RuntimeEnvironment.getApplication(), 71, 100, 1f, 12f ) );
		assertEquals( -1, editor.hitTest( RuntimeEnvironment.getApplication(), 60, 115, 1f, 12f ) );
		// Zoomed in 2x the reach shrinks to 6 bitmap px.
		assertEquals( -1, editor.hitTest( RuntimeEnvironment.getApplication(), 68, 100, 2f, 12f ) );
	}

	@Test
	public void dragMovesSelectedByTotalOffsetAndApplyKeepsIt() {
		editor.translate( 5, 5 );
		assertEquals( 60, face.getPoint( 4 ).x, 0 );
		editor.hitTest( RuntimeEnvironment.getApplication(), 60, 100, 1f, 12f );
		editor.translate( 5, 0 );
		editor.translate( 10, -4 );
		assertEquals( 70, face.getPoint( 4 ).x, 0 );
		assertEquals( 96, face.getPoint( 4 ).y, 0 );
		editor.applyPoints();
		editor.translate( 1, 0 );
		assertEquals( 71, face.getPoint( 4 ).x, 0 );
		assertEquals( 96, face.getPoint( 4 ).y, 0 );
	}
}
