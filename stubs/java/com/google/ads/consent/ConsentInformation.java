package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the consent SDK's consent information. Whether the device is in the EEA is a
 * setting: the system property consent.inEea ("true" or "false", default false). The user's
 * answer is kept in the app's preferences; the update answers on the main thread.
 */
public class ConsentInformation {
	final SharedPreferences prefs;

	ConsentInformation( Context context ) {
		prefs = context.getApplicationContext().getSharedPreferences( "consent_standin", Context.MODE_PRIVATE );
	}

	public static ConsentInformation getInstance( Context context ) {
		return new ConsentInformation( context );
	}

	public void requestConsentInfoUpdate( final ConsentInfoUpdateListener listener ) {
		new Handler( Looper.getMainLooper() ).post( new Runnable() {
			@Override
			public void run() {
				listener.onConsentInfoUpdated( getConsentStatus() );
			}
		} );
	}

	public boolean isRequestLocationInEeaOrUnknown() {
		return Boolean.parseBoolean( System.getProperty( "consent.inEea", "false" ) );
	}

	public ConsentStatus getConsentStatus() {
		return ConsentStatus.valueOf( prefs.getString( "status", ConsentStatus.UNKNOWN.name() ) );
	}

	public void setConsentStatus( ConsentStatus status ) {
		prefs.edit().putString( "status", status.name() ).apply();
	}
}
