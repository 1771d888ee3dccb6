package com.evmelio.animal.morph.geometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A Delaunay triangulation built by inserting points one by one into a super triangle that encloses
 * them all (Bowyer-Watson). A point equal to one already inserted is ignored.
 */
public class Triangulation implements Iterable<Triangle> {
	List<Triangle> triangles = new ArrayList<Triangle>();
	List<Vec2> inserted = new ArrayList<Vec2>();

	public Triangulation( Triangle superTriangle ) {
		triangles.add( superTriangle );
	}

	public void insert( Vec2 p ) {
		for( Vec2 q : inserted ) {
			if( q.sameAs( p ) ) return;
		}
		inserted.add( p );
		List<Triangle> bad = new ArrayList<Triangle>();
		for( Triangle t : triangles ) {
			if( t.circumcircleContains( p ) ) bad.add( t );
		}
		// The boundary of the hole: edges that belong to exactly one removed triangle.
		List<Vec2[]> edges = new ArrayList<Vec2[]>();
		for( Triangle t : bad ) {
			for( int i = 0; i < 3; i++ ) {
				Vec2 a = t.v[i], b = t.v[(i + 1) % 3];
				boolean shared = false;
				for( Triangle o : bad ) {
					if( o != t && o.has( a ) && o.has( b ) ) shared = true;
				}
				if( !shared ) edges.add( new Vec2[]{ a, b } );
			}
		}
		triangles.removeAll( bad );
		for( Vec2[] e : edges ) triangles.add( new Triangle( e[0], e[1], p ) );
	}

	@Override
	public Iterator<Triangle> iterator() {
		return triangles.iterator();
	}
}
