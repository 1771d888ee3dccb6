/*
 * Shows an information screen with three buttons: EU consent, rate the app and credits. onCreate
 * sets the layout, creates the ConsentManager and then routes all three buttons to the single
 * onClick switch. The manager's result callback shows the consent button inside the EEA and hides
 * it elsewhere. Pressing that button calls back into the same manager to show its form.
 */
package com.evmelio.animal.morph;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.google.ads.consent.ConsentStatus;
import com.evmelio.animal.morph.ads.AppState;
import com.evmelio.animal.morph.ads.ConsentListener;
import com.evmelio.animal.morph.ads.ConsentManager;

public class InformationActivity extends Activity implements View.OnClickListener {

	/*###################
	# VARIABLES
	###################*/
	ConsentManager consentManager = null;
	
	private static final String logTag = AppState.tagFor(InformationActivity.class);
	/*###################
	# HELPER FUNCTIONS
	###################*/
	private void initConsent(){
		consentManager = new ConsentManager(InformationActivity.this,new ConsentListener(){
			@Override
			public void onConsentResult(boolean success, ConsentStatus status) {
				// The consent form button is only offered inside the EEA
				if(consentManager.isInEea()){
					findViewById(R.id.infor_btn_eu_consent).setVisibility(View.VISIBLE);
				}else{
					findViewById(R.id.infor_btn_eu_consent).setVisibility(View.GONE);
				}
			}
		});
	}
	
	private void bindClickListeners(){
		findViewById(R.id.infor_btn_eu_consent).setOnClickListener(InformationActivity.this);
		findViewById(R.id.infor_btn_rateit).setOnClickListener(InformationActivity.this);
		findViewById(R.id.infor_btn_credits).setOnClickListener(InformationActivity.this);
	}
	
	
	/*###################
	# USERFUL FUNCTIONS
	###################*/
	private void showConsentForm(){
		// Reuses the manager built in initConsent, so initConsent has to run before any click can
		// reach here, as onCreate arranges.
		consentManager.showConsentForm();
	}
	
	

	/*###################
	# EVENTS
	###################*/
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.infor_btn_eu_consent:
		{
			showConsentForm();
			break;
		}
		case R.id.infor_btn_rateit:
		{
			String appPackageName = getApplicationContext().getPackageName();
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
			break;
		}
		case R.id.infor_btn_credits:
		{
			Intent intent = new Intent(InformationActivity.this,CreditActivity.class);
			startActivity(intent);
			break;
		}
		}
	}

	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_information);
		
		// initConsent runs before bindClickListeners, so consentManager is already set when the
		// consent button first becomes clickable.
		initConsent();
		bindClickListeners();
	}
}
