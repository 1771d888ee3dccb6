/*
 * Loads image files scaled into a box, writes bitmaps as JPEG, and builds new file names under the
 * public Pictures folder for GIFs, shares and images.
 */
package com.velvitia.base.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BitmapUtil {
	/**
	 * Decodes the file and scales it, up or down, to fit within maxW x maxH, keeping its shape.
	 * Null on failure.
	 */
	public static Bitmap loadBitmap( Context context, String path, int maxW, int maxH ) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass reads only the size, without decoding pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile( path, opts );
		if( opts.outWidth <= 0 || opts.outHeight <= 0 ) return null;
		// Doubles while the halved image still covers the box on both sides. For example, 1000x800
		// into 200x200 gives sample 4, which decodes to about 250x200, and scaleToFit then makes
		// it 200x160.
		int sample = 1;
		while( opts.outWidth / (sample * 2) >= maxW && opts.outHeight / (sample * 2) >= maxH ) sample *= 2;
		// Fresh options, so the second pass decodes the pixels.
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		Bitmap b = BitmapFactory.decodeFile( path, opts );
		return b == null ? null : scaleToFit( b, maxW, maxH );
	}

	public static Bitmap loadBitmap( Context context, String path, int maxW ) {
		// With no height limit the sample stays 1, and the result is scaled up or down to exactly
		// maxW wide.
		return loadBitmap( context, path, maxW, Integer.MAX_VALUE );
	}

	/**
	 * Scales up or down, keeping the shape, until the bitmap just fits within w x h.
	 */
	public static Bitmap scaleToFit( Bitmap b, int w, int h ) {
		// The smaller ratio keeps both sides inside the box, and each side is kept at least 1
		// pixel.
		float f = Math.min( (float) w / b.getWidth(), (float) h / b.getHeight() );
		int nw = Math.max( 1, Math.round( b.getWidth() * f ) );
		int nh = Math.max( 1, Math.round( b.getHeight() * f ) );
		// When the size already matches, the same bitmap comes back.
		if( nw == b.getWidth() && nh == b.getHeight() ) return b;
		return Bitmap.createScaledBitmap( b, nw, nh, true );
	}

	public static void saveBitmap( Bitmap b, String path, int quality ) {
		try {
			FileOutputStream os = new FileOutputStream( path );
			b.compress( Bitmap.CompressFormat.JPEG, quality, os );
			os.close();
		} catch( IOException e ) {
			e.printStackTrace();
		}
	}

	/**
	 * A new file path in Pictures/<appName>/, or null when the folder can't be made.
	 */
	static String makePath( String appName, String suffix, String ext ) {
		File dir = new File( Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES ), appName );
		if( !dir.exists() && !dir.mkdirs() ) return null;
		String stamp = new SimpleDateFormat( "yyyyMMdd_HHmmss", Locale.US ).format( new Date() );
		File f = new File( dir, appName + "_" + stamp + suffix + ext );
		// A clash adds _1, _2 and so on after the suffix until the name is free.
		for( int i = 1; f.exists(); i++ ) f = new File( dir, appName + "_" + stamp + suffix + "_" + i + ext );
		return f.getAbsolutePath();
	}

	public static String makeGifPath( String appName, Context context, String suffix ) {
		return makePath( appName, suffix, ".gif" );
	}

	public static String makeSharePath( String appName, Context context ) {
		return makePath( appName, "_share", ".jpg" );
	}

	public static String makeImagePath( String appName, Context context, String suffix ) {
		return makePath( appName, suffix, ".jpg" );
	}
}
