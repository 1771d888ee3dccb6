package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Stand-in for the consent SDK's form: a dialog that asks whether ads may be personalized and
 * hands the choice to the listener.
 */
public class ConsentForm {
	public interface Listener {
		void onConsentFormClosed( ConsentStatus status );
	}

	final Context context;
	final Listener listener;

	public ConsentForm( Context context, Listener listener ) {
		this.context = context;
		this.listener = listener;
	}

	public void show() {
		new AlertDialog.Builder( context )
				.setTitle( "Ads" )
				.setMessage( "May the ads you see be chosen from your use of apps?" )
				.setPositiveButton( "Personalized", new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog, int which ) {
						listener.onConsentFormClosed( ConsentStatus.PERSONALIZED );
					}
				} )
				.setNegativeButton( "Not personalized", new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog, int which ) {
						listener.onConsentFormClosed( ConsentStatus.NON_PERSONALIZED );
					}
				} )
				.show();
	}
}
