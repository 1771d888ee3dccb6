/*
 * Drives the information screen under Robolectric. The consent button shows when the consent.inEea
 * system property is "true" and is gone when the property is unset, and the answer it records is
 * read by later main-screen banners through isPersonalized. The rate and credits buttons are
 * checked by the intent and the screen they lead to. Each test opens the screen through open(),
 * and mainBanner() launches a fresh MainActivity, so the banner reflects whatever consent answer
 * is stored at that moment.
 */
package com.evmelio.animal.morph;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Jobs 6 and 9: the information screen, the consent form, credits and the banners it drives.
 */
@RunWith( RobolectricTestRunner.class )
public class InformationTest {
	@After
	public void leaveEea() {
		// System properties outlive a single test in the same JVM, so leaving this set would put
		// the next test inside the EEA.
		System.clearProperty( "consent.inEea" );
	}

	InformationActivity open() throws Exception {
		InformationActivity info = AppHost.launch( InformationActivity.class, null );
		AppHost.idleUntil( 100, () -> false );
		return info;
	}

	AdView mainBanner() throws Exception {
		// Storage is granted first, because without it the main screen asks for the permission
		// before it sets up; the banner is the first child of the advertising row.
		AppHost.grantStorage();
		MainActivity main = AppHost.launch( MainActivity.class, null );
		AppHost.idleUntil( 100, () -> false );
		return (AdView) ((LinearLayout) main.findViewById( R.id.main_lin_advertise )).getChildAt( 0 );
	}

	@Test
	public void consentFormInEeaRecordsChoiceForLaterBanners() throws Exception {
		System.setProperty( "consent.inEea", "true" );
		InformationActivity info = open();
		View button = info.findViewById( R.id.infor_btn_eu_consent );
		assertEquals( View.VISIBLE, button.getVisibility() );
		// Before any answer inside the EEA, the banner starts non-personalized.
		assertFalse( mainBanner().isPersonalized() );

		button.performClick();
		AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		form.getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
		AppHost.idleUntil( 0, () -> true );
		// Accepting on the form must make the next main screen's banner personalized.
		assertTrue( mainBanner().isPersonalized() );

		button.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton( AlertDialog.BUTTON_NEGATIVE ).performClick();
		AppHost.idleUntil( 0, () -> true );
		// Refusing after a grant must switch later banners back, and the banner text says so.
		AdView ad = mainBanner();
		assertFalse( ad.isPersonalized() );
		assertTrue( ad.getText().toString().contains( "not personalized" ) );
	}

	@Test
	public void outsideEeaNoConsentButton() throws Exception {
		InformationActivity info = open();
		assertEquals( View.GONE, info.findViewById( R.id.infor_btn_eu_consent ).getVisibility() );
	}

	@Test
	public void rateOpensMarketAndCreditsShowText() throws Exception {
		InformationActivity info = open();
		info.findViewById( R.id.infor_btn_rateit ).performClick();
		Intent rate = shadowOf( info ).getNextStartedActivity();
		assertEquals( Intent.ACTION_VIEW, rate.getAction() );
		assertEquals( "market://details?id=com.evmelio.animal.morph", rate.getDataString() );

		info.findViewById( R.id.infor_btn_credits ).performClick();
		CreditActivity credits = (CreditActivity) AppHost.follow( info, 100 );
		// The credits content view holds a scroll container whose first child is the text view.
		ViewGroup scroll = (ViewGroup) ((ViewGroup) credits.findViewById( android.R.id.content )).getChildAt( 0 );
		TextView text = (TextView) scroll.getChildAt( 0 );
		assertTrue( text.getText().toString().contains( "android-crop" ) );
		assertTrue( text.getText().toString().startsWith( "Animal Morph" ) );
	}
}
