/*
 * Builds MorphImage meshes at 640x800 from the first animal_points entry and checks that the
 * triangles tile the image and that blendVertices moves vertices between two meshes. The mesh
 * helper gives each image a blank bitmap before buildMesh.
 */
package com.evmelio.animal.morph.ads;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.velvitia.base.landmarks.ImageSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/**
 * The rules the morph rests on: the mesh covers the image with each point once, and the blend.
 */
@RunWith( RobolectricTestRunner.class )
public class MorphMeshTest {
	static MorphImage mesh( String points ) {
		MorphImage mi = new MorphImage( new ImageSource( points ), 640, 800 );
		mi.bitmap = Bitmap.createBitmap( 640, 800, Bitmap.Config.ARGB_8888 );
		mi.buildMesh();
		return mi;
	}

	static String catPoints() {
		return RuntimeEnvironment.getApplication().getResources().getStringArray( com.evmelio.animal.morph.R.array.animal_points )[0];
	}

	@Test
	public void triangulationCoversImageWithEveryPointOnce() {
		MorphImage mi = mesh( catPoints() );
		float[] v = mi.vertices;
		double area = 0;
		Set<String> triangles = new HashSet<String>();
		for( int t = 0; t < v.length; t += 6 ) {
			// vertices holds six floats per triangle (x,y for each corner); this is half the cross
			// product of two edges, signed by winding, so its absolute value is taken below.
			double a = ((v[t + 2] - v[t]) * (v[t + 5] - v[t + 1]) - (v[t + 4] - v[t]) * (v[t + 3] - v[t + 1])) / 2;
			assertTrue( "no flat triangle", Math.abs( a ) > 0 );
			area += Math.abs( a );
			float[][] c = { { v[t], v[t + 1] }, { v[t + 2], v[t + 3] }, { v[t + 4], v[t + 5] } };
			// Sorting the corners makes the key independent of their order, so the same triangle
			// in any winding counts as a repeat.
			java.util.Arrays.sort( c, ( p, q ) -> p[0] != q[0] ? Float.compare( p[0], q[0] ) : Float.compare( p[1], q[1] ) );
			assertTrue( "no triangle twice", triangles.add( java.util.Arrays.deepToString( c ) ) );
		}
		// With no flat or repeated triangle, a summed area of 640*800 within 1 shows the triangles
		// cover the image.
		assertEquals( 640 * 800, area, 1 );
		// Every point is a vertex of the mesh; 70 lies on 69 and shares its vertices.
		for( int i = 1; i <= 77; i++ ) assertFalse( "point " + i, mi.vertexLinks.get( i - 1 ).indices.isEmpty() );
		assertEquals( mi.vertexLinks.get( 68 ).indices, mi.vertexLinks.get( 69 ).indices );
	}

	@Test
	public void blendAtZeroKeepsAndAtOneReachesTarget() {
		// Point 70 moved off 69, so that each vertex belongs to one point.
		ImageSource src = new ImageSource( catPoints() );
		src.points.get( 69 ).offset( 0, 6 );
		MorphImage base = mesh( src.toData() );
		MorphImage target = mesh( RuntimeEnvironment.getApplication().getResources().getStringArray( com.evmelio.animal.morph.R.array.filter_points )[0] );
		// A fractional shift of the first target point makes the (int) truncation in the expected
		// values below matter.
		target.baseMesh.points.get( 0 ).offset( 0.6f, -0.6f );

		float[] same = base.blendVertices( target, 0 );
		assertArrayEquals( base.vertices, same, 0 );
		// Even at 0 the blend gives a new array rather than the base's own vertices.
		assertNotSame( base.vertices, same );

		float[] end = base.blendVertices( target, 1 );
		for( int i = 1; i <= 77; i++ ) {
			PointF s = base.baseMesh.getPoint( i ), p = target.baseMesh.getPoint( i );
			for( int idx : base.vertexLinks.get( i - 1 ).indices ) {
				// The expected vertex is the start plus the offset truncated toward zero: an
				// offset of 3.6 adds 3, and -3.6 adds -3.
				assertEquals( s.x + (int) (p.x - s.x), end[2 * idx], 0 );
				assertEquals( s.y + (int) (p.y - s.y), end[2 * idx + 1], 0 );
			}
		}
	}
}
