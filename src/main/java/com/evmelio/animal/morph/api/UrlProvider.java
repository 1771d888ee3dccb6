package com.evmelio.animal.morph.api;

import com.evmelio.animal.morph.R;
import com.evmelio.animal.morph.ads.AppState;

/**
 * Addresses of the app's server calls, under the server address setting (R.string.server_url).
 */
public class UrlProvider {
	public enum Endpoint {
		GET_HEADER( "/config" );

		final String path;

		Endpoint( String path ) {
			this.path = path;
		}
	}

	public static String urlFor( Endpoint e ) {
		return AppState.appContext.getString( R.string.server_url ) + e.path;
	}
}
