package com.velvitia.base.landmarks;

/**
 * The face points of a morph image, read from the data string that the face editor writes.
 */
public class ImageSource extends FacePoints {
	public ImageSource( String data ) {
		parse( data, 0, 0 );
	}

	public ImageSource( ImageSource other ) {
		copyFrom( other );
	}

	public void copyFrom( ImageSource other ) {
		copyPoints( other.points, 0, 0 );
	}

	public double distance( int a, int b ) {
		return getDistance( a, b );
	}
}
