package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the ad SDK's banner (no ad service can be had here): a plain strip that says it
 * is a stand-in banner, which ad page it is for, and whether it was requested personalized.
 */
public class AdView extends TextView {
	final int page;
	boolean personalized;

	public AdView( Context context, int page ) {
		super( context );
		this.page = page;
		setGravity( Gravity.CENTER );
		setBackgroundColor( Color.rgb( 255, 236, 160 ) );
		setTextColor( Color.BLACK );
		setPadding( 8, 16, 8, 16 );
	}

	public void loadAd( boolean personalized ) {
		this.personalized = personalized;
		setText( "Stand-in banner · page " + page + " · " + (personalized ? "personalized" : "not personalized") );
	}

	public boolean isPersonalized() {
		return personalized;
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
