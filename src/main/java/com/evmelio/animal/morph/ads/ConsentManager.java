/*
 * The constructor starts the consent-info request and reports the answer through the listener. The
 * EEA flag and the status are stored in fields that canShowPersonalizedAds reads, and
 * showConsentForm replaces the status when the user closes the form.
 */
package com.evmelio.animal.morph.ads;

import android.app.Activity;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

/**
 * Asks for the consent information and tells the listener once the answer is in. Outside the EEA
 * ads may always be personalized; inside, only with the user's consent.
 */
public class ConsentManager {
	Activity activity;
	ConsentInformation info;
	/**
	 * Stays false until an answer arrives, and also after a failed request, so the user then
	 * counts as outside the EEA.
	 */
	boolean inEea = false;
	/**
	 * A failed request leaves this at UNKNOWN, and the failure callback passes it on unchanged.
	 */
	ConsentStatus status = ConsentStatus.UNKNOWN;

	public ConsentManager( Activity activity, final ConsentListener listener ) {
		this.activity = activity;
		info = ConsentInformation.getInstance( activity );
		info.requestConsentInfoUpdate( new ConsentInfoUpdateListener() {
			@Override
			public void onConsentInfoUpdated( ConsentStatus consentStatus ) {
				// An unknown location counts as inside the EEA, so personalization then needs
				// consent.
				inEea = info.isRequestLocationInEeaOrUnknown();
				status = consentStatus;
				listener.onConsentResult( true, status );
			}

			@Override
			public void onFailedToUpdateConsentInfo( String reason ) {
				listener.onConsentResult( false, status );
			}
		} );
	}

	public boolean isInEea() {
		return inEea;
	}

	/**
	 * Example: inEea true with status NON_PERSONALIZED gives false; inEea false gives true
	 * whatever the status.
	 */
	public boolean canShowPersonalizedAds() {
		return !inEea || status == ConsentStatus.PERSONALIZED;
	}

	public void showConsentForm() {
		new ConsentForm( activity, new ConsentForm.Listener() {
			@Override
			public void onConsentFormClosed( ConsentStatus consentStatus ) {
				// Stores the choice in the consent library as well as in this field, so later
				// requests see it too.
				info.setConsentStatus( consentStatus );
				status = consentStatus;
			}
		} ).show();
	}
}
