package com.evmelio.animal.morph.ads;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Writes an animated GIF89a that loops forever. The screen takes the first frame's size; each frame
 * gets its own 256-colour palette from ColorQuantizer and LZW-coded pixels.
 */
public class GifEncoder {
	OutputStream out;
	int width;
	int height;
	int delay = 0;
	boolean first = true;

	public void start( OutputStream os ) throws IOException {
		out = os;
		first = true;
		out.write( "GIF89a".getBytes( "US-ASCII" ) );
	}

	/**
	 * Delay of the frames added from now on, in milliseconds.
	 */
	public void setDelay( int ms ) {
		delay = Math.round( ms / 10f );
	}

	public void addFrame( Bitmap bmp ) throws IOException {
		if( first ) {
			width = bmp.getWidth();
			height = bmp.getHeight();
			writeShort( width );
			writeShort( height );
			out.write( new byte[]{ 0, 0, 0 } );
			// Netscape extension: loop forever.
			out.write( new byte[]{ 0x21, (byte) 0xff, 11 } );
			out.write( "NETSCAPE2.0".getBytes( "US-ASCII" ) );
			out.write( new byte[]{ 3, 1, 0, 0, 0 } );
			first = false;
		}
		int n = width * height;
		int[] argb = new int[n];
		bmp.getPixels( argb, 0, width, 0, 0, width, height );
		byte[] bgr = new byte[n * 3];
		for( int i = 0; i < n; i++ ) {
			bgr[3 * i] = (byte) argb[i];
			bgr[3 * i + 1] = (byte) (argb[i] >> 8);
			bgr[3 * i + 2] = (byte) (argb[i] >> 16);
		}
		ColorQuantizer q = new ColorQuantizer( bgr, bgr.length, 10 );
		byte[] map = q.process();
		byte[] index = new byte[n];
		for( int i = 0; i < n; i++ ) {
			index[i] = (byte) q.findNearest( bgr[3 * i] & 0xff, bgr[3 * i + 1] & 0xff, bgr[3 * i + 2] & 0xff );
		}
		out.write( new byte[]{ 0x21, (byte) 0xf9, 4, 0 } );
		writeShort( delay );
		out.write( new byte[]{ 0, 0, 0x2c, 0, 0, 0, 0 } );
		writeShort( width );
		writeShort( height );
		// A local colour table of 256 entries, stored as r, g, b.
		out.write( 0x87 );
		for( int i = 0; i < 256; i++ ) {
			out.write( map[3 * i + 2] );
			out.write( map[3 * i + 1] );
			out.write( map[3 * i] );
		}
		writePixels( index );
	}

	public void finish() throws IOException {
		out.write( 0x3b );
		out.flush();
	}

	void writeShort( int v ) throws IOException {
		out.write( v & 0xff );
		out.write( (v >> 8) & 0xff );
	}

	// LZW state: codes of codeSize bits are packed from the low bit up into 255-byte sub-blocks.
	byte[] block = new byte[255];
	int blockLen;
	int bits;
	int bitCount;
	int codeSize;

	void writePixels( byte[] index ) throws IOException {
		final int clear = 256, end = 257;
		out.write( 8 );
		blockLen = 0;
		bits = 0;
		bitCount = 0;
		codeSize = 9;
		HashMap<Integer, Integer> dict = new HashMap<Integer, Integer>();
		int next = 258;
		writeCode( clear );
		int prefix = index[0] & 0xff;
		for( int i = 1; i < index.length; i++ ) {
			int k = index[i] & 0xff;
			Integer code = dict.get( (prefix << 8) | k );
			if( code != null ) {
				prefix = code;
				continue;
			}
			writeCode( prefix );
			if( next < 4096 ) {
				dict.put( (prefix << 8) | k, next++ );
				// The reader widens its codes one entry later than the table grows.
				if( next > (1 << codeSize) && codeSize < 12 ) codeSize++;
			} else {
				writeCode( clear );
				dict.clear();
				next = 258;
				codeSize = 9;
			}
			prefix = k;
		}
		writeCode( prefix );
		writeCode( end );
		if( bitCount > 0 ) writeByte( bits & 0xff );
		if( blockLen > 0 ) {
			out.write( blockLen );
			out.write( block, 0, blockLen );
		}
		out.write( 0 );
	}

	void writeCode( int code ) throws IOException {
		bits |= code << bitCount;
		bitCount += codeSize;
		while( bitCount >= 8 ) {
			writeByte( bits & 0xff );
			bits >>>= 8;
			bitCount -= 8;
		}
	}

	void writeByte( int b ) throws IOException {
		block[blockLen++] = (byte) b;
		if( blockLen == 255 ) {
			out.write( 255 );
			out.write( block, 0, 255 );
			blockLen = 0;
		}
	}
}
