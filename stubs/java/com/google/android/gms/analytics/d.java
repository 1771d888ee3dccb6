package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for the analytics service (no analytics library is served): it hands out trackers
 * that record each hit to the log. Only the members the app calls.
 */
public class d {
	static d instance;
	int dispatchSeconds;

	public static d a( Context context ) {
		if( instance == null ) instance = new d();
		return instance;
	}

	/** Sets the dispatch period in seconds. */
	public void b( int seconds ) {
		dispatchSeconds = seconds;
	}

	/** A tracker for the given configuration resource. */
	public h a( int configRes ) {
		return new h( configRes );
	}
}
