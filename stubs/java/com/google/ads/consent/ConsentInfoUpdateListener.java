package com.google.ads.consent;

/**
 * Stand-in for the consent SDK: hears the consent information once it is in.
 */
public interface ConsentInfoUpdateListener {
	void onConsentInfoUpdated( ConsentStatus consentStatus );

	void onFailedToUpdateConsentInfo( String reason );
}
