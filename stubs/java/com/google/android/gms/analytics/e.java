package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the analytics hit builders: e.a builds an event hit.
 */
public class e {
	public static class a {
		final Map<String, String> hit = new HashMap<String, String>();

		public a() {
			hit.put( "type", "event" );
		}

		/** Event category. */
		public a a( String category ) {
			hit.put( "category", category );
			return this;
		}

		/** Event action. */
		public a b( String action ) {
			hit.put( "action", action );
			return this;
		}

		/** Event label. */
		public a c( String label ) {
			hit.put( "label", label );
			return this;
		}

		public Map<String, String> a() {
			return new HashMap<String, String>( hit );
		}
	}
}
