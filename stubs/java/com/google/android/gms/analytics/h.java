package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in analytics tracker: each hit sent is logged under "analytics" and kept in hits.
 */
public class h {
	public final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
	final int configRes;
	boolean exceptionReporting, advertisingId, autoActivityTracking;

	h( int configRes ) {
		this.configRes = configRes;
	}

	public void a( boolean enable ) {
		exceptionReporting = enable;
	}

	public void b( boolean enable ) {
		autoActivityTracking = enable;
	}

	public void c( boolean enable ) {
		advertisingId = enable;
	}

	/** Sends one hit. */
	public void a( Map<String, String> hit ) {
		hits.add( hit );
		Log.i( "analytics", "hit " + hit );
	}
}
