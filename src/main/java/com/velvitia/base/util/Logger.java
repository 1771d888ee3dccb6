package com.velvitia.base.util;

import android.util.Log;

/**
 * Writes the app's log lines under one tag.
 */
public class Logger {
	static final String TAG = "velvitia";

	public static void debug( String msg ) {
		Log.d( TAG, msg );
	}

	public static void info( String msg ) {
		Log.i( TAG, msg );
	}

	public static void log( String msg ) {
		Log.d( TAG, msg );
	}

	public static void log( String format, Object... args ) {
		Log.d( TAG, String.format( format, args ) );
	}

	public static void logFormat( String format, Object... args ) {
		log( format, args );
	}
}
