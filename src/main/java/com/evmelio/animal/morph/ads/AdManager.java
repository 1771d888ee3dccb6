package com.evmelio.animal.morph.ads;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

/**
 * Puts a banner for the given ad page into the screen's ad layout, requested personalized or not
 * as the consent answer allows, and follows the activity's life.
 */
public class AdManager {
	AdView adView;

	public AdManager( Activity activity, Context context, LinearLayout container, int page, boolean personalized, boolean inEea ) {
		adView = new AdView( context, page );
		container.removeAllViews();
		container.addView( adView );
		adView.loadAd( personalized );
	}

	public void pauseAds( boolean pause ) {
		if( pause ) adView.pause();
	}

	public void resumeAds() {
		adView.resume();
	}

	public void destroyAds( boolean keepView ) {
		adView.destroy();
		if( !keepView && adView.getParent() != null ) ((LinearLayout) adView.getParent()).removeView( adView );
	}
}
