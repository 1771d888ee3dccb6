/*
 * Splash screen that loads remote configuration before the main screen opens. onCreate starts one
 * request. Its parse step copies ad page numbers, app lists, promo items and a type flag into the
 * static AppState. Its completion step starts MainActivity and finishes this screen, so back does
 * not return here.
 */
package com.evmelio.animal.morph;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velvitia.base.net.ApiRequest;
import com.velvitia.base.net.RequestTask;
import com.velvitia.base.util.JsonUtil;
import com.evmelio.animal.morph.ads.AppState;
import com.evmelio.animal.morph.api.UrlProvider;

import org.json.JSONObject;

public class IntroActivity extends Activity {

	/**
	 * onComplete opens the main screen whether or not parseResponse ran, so AppState keeps its
	 * earlier values when no data arrives.
	 */
	private void fetchConfig(){
		ApiRequest apiConfig = new ApiRequest(null){
			@Override
			public void parseResponse(JSONObject object) {
				// Each ad page value falls back to 12 when its key is missing.
				AppState.adPageMain = JsonUtil.getInt(object,"adpage_1",12);
				AppState.adPageFacePoint = JsonUtil.getInt(object,"adpage_2",12);
				AppState.adPageProcess = JsonUtil.getInt(object,"adpage_3",12);
				AppState.adPageGifViewer = JsonUtil.getInt(object,"adpage_4",12);

				JsonUtil.parseAppList(object, AppState.moreAppItems);
				JsonUtil.parseList(object, AppState.listItems);
				// The key is read exactly as spelled, pb_tpye, and defaults to 0.
				AppState.pbType = JsonUtil.getInt(object, "pb_tpye", 0);
				JsonUtil.parsePromoList(object, AppState.promoItems);
			}
			
			@Override
			public void onComplete() {
				openMainActivity();
			}
		};
		
		apiConfig.setUrl(UrlProvider.urlFor(UrlProvider.Endpoint.GET_HEADER));
		new RequestTask(IntroActivity.this,"gifanimal").execute(apiConfig);
	}
	
	
	private void openMainActivity(){
		startActivity(new Intent(IntroActivity.this, MainActivity.class));
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intro);
		
		fetchConfig();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// After the default back handling, the whole process is ended, so a request still running
		// never gets to open the main screen.
		android.os.Process.killProcess(android.os.Process.myPid());
		
	}
	
	
}
