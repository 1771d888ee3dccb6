package com.evmelio.animal.morph.ads;

import com.google.ads.consent.ConsentStatus;

/**
 * Hears the consent answer once it is in. success is false when the answer could not be had.
 */
public interface ConsentListener {
	void onConsentResult( boolean success, ConsentStatus status );
}
