/*
 * Home screen that lists saved GIFs from the history database in a horizontal list and links to
 * picture selection, information, more apps, a promo banner and an ad banner. onCreate builds
 * consent and the more-apps grid, then runs startSetup at once if storage permission is held, or
 * later from onPermissionGranted. Setup builds the list adapter and stores the app context in
 * AppState. When the processor's cascades are not ready, setup also starts a background copy of
 * sample files that raises busy and initializing. onResume reloads history unless that copy is
 * running, then toggles the empty panel. gifAdapter stays null until setup, and the list methods
 * return early or show the empty panel while it is null.
 */
package com.evmelio.animal.morph;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.ads.consent.ConsentStatus;
import com.velvitia.base.ui.ActionListener;
import com.velvitia.base.ui.MoreAppsGrid;
import com.velvitia.base.promo.PromoItem;
import com.velvitia.base.ui.BannerActivity;
import com.velvitia.base.util.DialogUtil;
import com.velvitia.base.util.FileUtil;
import com.velvitia.base.util.ShareUtil;
import com.evmelio.animal.morph.adapter.GifItem;
import com.evmelio.animal.morph.adapter.GifListAdapter;
import com.evmelio.animal.morph.ads.AdManager;
import com.evmelio.animal.morph.ads.AppState;
import com.evmelio.animal.morph.ads.ConsentListener;
import com.evmelio.animal.morph.ads.ConsentManager;
import com.evmelio.animal.morph.ads.HistoryDatabase;
import com.evmelio.animal.morph.ads.SampleFiles;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends PermissionActivity implements View.OnClickListener,ActionListener {

	/*###################
	# VARIABLES
	###################*/
	boolean busy = false;
	/**
	 * Set while sample files are being copied; item taps are ignored while it is true.
	 */
	HListView gifList = null;
	GifListAdapter gifAdapter = null;
	List<GifItem> gifItems = null;
	/**
	 * True only while WarmupTask runs; onResume skips loadHistory while it is set.
	 */
	boolean initializing = false;
	/**
	 * Holds the AdManager built on the latest consent result; onDestroy releases it.
	 */
	AdManager adBanner = null;
	ConsentManager consentManager = null;
	
	
	/*###################
	# HELPER FUNCTIONS
	###################*/

	private void initConsent(){
		consentManager = new ConsentManager(MainActivity.this,new ConsentListener(){
			@Override
			public void onConsentResult(boolean success, ConsentStatus status) {
				// Whatever success and status report, the banner is built, using the manager's own
				// personalization and EEA answers.
				showAdBanner();
			}
		});
	}

	private void setBusy(boolean busy){
		this.busy = busy;
	}
	
	/**
	 * Runs only once storage permission is held, from onCreate or from onPermissionGranted.
	 */
	private void startSetup(){
		setupListeners();
		showBannerIfNeeded();
	}
	
	
	
	
	
	private void showAdBanner(){

		LinearLayout adLayout = findViewById(R.id.main_lin_advertise);
		// AppState.adPageMain comes from the intro screen's config and is 12 when that key was
		// missing. The consent flags are read at the moment the banner is built.
		adBanner = new AdManager(MainActivity.this, MainActivity.this,adLayout, AppState.adPageMain,consentManager.canShowPersonalizedAds(),consentManager.isInEea());
	}
	
	
	
	
	
	/**
	 * Shows the history edit menu for one item. Index 0 deletes the item at
	 * position; other indexes and Cancel change nothing.
	 */
	private void showHistoryEditMenu(final int position){
		AlertDialog.Builder alertbuilder = new AlertDialog.Builder(MainActivity.this);
		alertbuilder.setTitle(R.string.app_name);
		alertbuilder.setItems(R.array.main_history_edit, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch(which){
		        case 0: // Delete
		        {

		        	deleteGif(position);
		        }
		    }
		}});
		alertbuilder.setNegativeButton(android.R.string.cancel, null);
		alertbuilder.create();
		alertbuilder.show();
	}
	
	
	private void setupMoreApps(){

		LinearLayout moreApps = findViewById(R.id.main_lin_moreapp);
		MoreAppsGrid appGrid = new MoreAppsGrid(this,this);
		appGrid.setListener(this);
	    appGrid.addAppGrid(moreApps, AppState.moreAppItems, 14, true, -1);
	    
	    // With no more-app items from the config, the header is hidden as well, so no empty
	    // section title remains.
	    if(AppState.moreAppItems.size() == 0){
	    	findViewById(R.id.main_lin_moreapp_header).setVisibility(View.GONE);
	    }
	}
	
	/**
	 * Copies the sample files off the main thread. busy and initializing are cleared on both
	 * completion and cancellation, so list taps are never left blocked and the next onResume
	 * loads the history.
	 */
	private class WarmupTask extends AsyncTask<Context, Integer, Integer>{

		@Override
		protected Integer doInBackground(Context... params) {
			// Copy Samples
			SampleFiles.copySamples(params[0]);
			return null;
		}
		
		@Override
		protected void onCancelled() {
			resetBusy();
			super.onCancelled();
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			resetBusy();
			super.onPostExecute(result);
		}
	}
	
	private void deleteGif(int position){
		if (gifAdapter == null){
			return;
		}
		// The item is looked up before any removal, since its path keys the database row, the file
		// and the adapter entry.
		GifItem gifItem = gifAdapter.getGifItem(position);
		// Delete database record
		HistoryDatabase dbManager = new HistoryDatabase(getApplicationContext());
		dbManager.open();
		dbManager.deleteSaved(gifItem.path);
		dbManager.close();
		
		// Delete storage file
		FileUtil.deleteFile(gifItem.path);
		
		// Update list UI
		gifAdapter.removeItem(gifItem.path);
		gifAdapter.notifyDataSetChanged();
		// Switches to the no-recent panel when the last item is gone.
		updateEmptyState();
	}
	

	private void setupListeners(){
		// initGifList runs first so that gifAdapter exists before onResume calls loadHistory.
		initGifList();
		findViewById(R.id.main_lin_start).setOnClickListener(this);
		findViewById(R.id.main_iv_information).setOnClickListener(this);
		findViewById(R.id.main_rel_no_recent_gif).setOnClickListener(this);
		
		// Setup AppState
		AppState.appContext = getApplicationContext();
		AppState.ensureProcessor();
		
		// When the cascades are not ready, both flags are raised before the task starts. Taps stay
		// blocked and history is not loaded until resetBusy clears them.
		if(AppState.processor.cascadesReady(getApplicationContext()) == false){
			initializing = true;
			setBusy(true);
			
			new WarmupTask().execute(getApplicationContext());
		}
		
	}
	
	
	private void openGif(int position){
		if (gifAdapter == null){
			return;
		}
		// Positions at or past the item count are ignored.
		if (position >= gifAdapter.getCount()){
			return;
		}
		
		
		GifItem gifItem = gifAdapter.getGifItem(position);
		
		File check = new File(gifItem.path);
		// A history entry whose file is gone is purged from the database and the list. The user
		// then gets an error message instead of a viewer.
		if(check.exists() == false){
			// Remove from database
			HistoryDatabase dbManager = new HistoryDatabase(getApplicationContext());
			dbManager.open();
			dbManager.deleteSaved(gifItem.path);
			dbManager.close();
			
			// Remove from UI
			gifAdapter.removeItem(gifItem.path);
			gifAdapter.notifyDataSetChanged();
			updateEmptyState();
			
			DialogUtil.showMessage(MainActivity.this, 0, R.string.error, R.string.error_file);
			return;
		}
		Intent outer;
		// From Honeycomb on, the app's own viewer gets all saved fields as extras. On older
		// versions, the file is handed through a file URI to any app that views image/gif.
		if(android.os.Build.VERSION.SDK_INT >=  android.os.Build.VERSION_CODES.HONEYCOMB){
			Intent inner = new Intent(MainActivity.this,GIFViewActivity.class);
			inner.putExtra("uid", gifItem.uid);
			inner.putExtra("path", gifItem.path);
			inner.putExtra("width", gifItem.width);
			inner.putExtra("height", gifItem.height);
			inner.putExtra("smooth", gifItem.smooth);
			inner.putExtra("date", gifItem.date);
			outer = inner;
		}else{
			Intent inner = new Intent();
			inner.setAction(android.content.Intent.ACTION_VIEW);
			inner.setDataAndType(Uri.fromFile(new File(gifItem.path)), "image/gif");
			outer = inner;
			
		}
		startActivity(outer);
	}

	
	
	private void updateEmptyState(){
		
		// A null adapter, meaning setup never ran, is treated like an empty list, so the no-recent
		// panel shows.
		if(gifAdapter == null || gifAdapter.getCount() == 0){
			findViewById(R.id.main_rel_no_recent_gif).setVisibility(View.VISIBLE);
			findViewById(R.id.main_lin_hlist).setVisibility(View.GONE);
		}else{
			findViewById(R.id.main_rel_no_recent_gif).setVisibility(View.GONE);
			findViewById(R.id.main_lin_hlist).setVisibility(View.VISIBLE);
		}
	}
	
	
	private void showBannerIfNeeded(){
		// Walks the promos in list order and opens BannerActivity for the first whose market URI
		// is not installed, then stops. At most one banner shows per setup, and an empty or fully
		// installed list shows none.
		if(AppState.promoItems.size() > 0){
			for(int i = 0;i < AppState.promoItems.size();i ++){
				PromoItem promoItem = AppState.promoItems.get(i);
				// Promote the first app that is not installed yet
				if(ShareUtil.isAppInstalled(MainActivity.this, promoItem.marketUri) == false){

					Intent intent = new Intent(MainActivity.this,BannerActivity.class);
					intent.putExtra("icon_path", promoItem.iconPath);
					intent.putExtra("market_uri", promoItem.marketUri);
					
					startActivity(intent);
					// Replaces the opening animation with a zoom in and gives this screen no exit
					// animation.
					overridePendingTransition(R.anim.anim_zoom_in,0);
					
					return;
				}
			}
		}
		
	}
	
	
	private void loadHistory(){
		// Without the storage permission the list is not set up yet; it loads on the resume after the grant.
		if (gifAdapter == null){
			return;
		}
		HistoryDatabase dbManager = new HistoryDatabase(getApplicationContext());
		dbManager.open();
		
		Cursor curSaved = dbManager.getAllSaved();

		// With no rows, the adapter is left unchanged and nothing is redrawn.
		if(curSaved.getCount() == 0){
			curSaved.close();
			dbManager.close();
			return;
		}
		// Clearing before the refill keeps a reload from duplicating entries.
		gifAdapter.clearItems();
		curSaved.moveToFirst();
		 while (curSaved.isAfterLast() == false) {
			 
			 	// Columns are read by index in the order uid, path, date, width, height, smooth.
			 	long uid = curSaved.getLong(0);
		        String path = curSaved.getString(1);
		        long date = curSaved.getLong(2);
		        int width = curSaved.getInt(3);
		        int height = curSaved.getInt(4);
		        int smooth = curSaved.getInt(5);
		        
		        
		        String msg = String.valueOf(width) + "x" + String.valueOf(height) + " ";
		        
		        // Example: width 320, height 240 and smooth 2 give "320x240 High". A smooth value
		        // outside 0 to 3 is labelled Medium.
		        switch(smooth){
			        case 0:
			        	msg+="Low";
			        	break;
			        case 1:
		        		msg+="Medium";
		        		break;
			        case 2:
		        		msg+="High";
		        		break;
			        case 3:
		        		msg+="Ultra High";
		        		break;
		        	default:
		        		msg+="Medium";
		        		break;
		        }
		        
				// uid is narrowed from long to int for the adapter.
				gifAdapter.addItem(path, msg, (int)uid,width,height,smooth,date);
		        
		        curSaved.moveToNext();
		    }
		curSaved.close();
		dbManager.close();
		gifAdapter.notifyDataSetChanged();
	}
	
	
	private void resetBusy(){
		setBusy(false);
		initializing = false;
	}
	
	
	/*###################
	# USERFUL FUNCTIONS
	###################*/

	
	
	private void openInformation(){
		Intent intent = new Intent(MainActivity.this,InformationActivity.class);
		startActivity(intent);
	}
	
	private void openPicSelect(){
		Intent intent = new Intent(MainActivity.this,PicSelectActivity.class);
		startActivity(intent);
	}
	
	
	private void initGifList(){
		gifItems = new ArrayList<GifItem>();
		gifAdapter = new GifListAdapter(MainActivity.this,R.layout.list_item_gifsave,R.id.listgif_tv,gifItems);
		
		gifList = findViewById(R.id.main_hlist_gifsave);
		gifList.setAdapter(gifAdapter);
		
		gifList.setLongClickable(true);
		gifList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				// A position at or past the item count returns false, leaving the long press
				// unconsumed. Otherwise the edit menu opens and the press is consumed.
				if (position >= gifAdapter.getCount()){
					return false;
				}
				showHistoryEditMenu(position);
				return true;
			}
		});
		gifList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Taps are dropped while sample files are being copied.
				if(busy){
					return;
				}
				
				openGif(position);
			}
		});
		
	
	}
	
	
	
	
	/*###################
	# EVENTS
	###################*/
	@Override
	public void trackEvent(String category, String action, String label) {
		// Returns without sending when no tracker is set. Every hit carries the fixed category
		// ui_action.
		if(BaseApplication.tracker == null){
		      return;
		}
		
		 BaseApplication.tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
	      .setCategory("ui_action")
	      .setAction(category)
	      .setLabel(action)
	      .build());
	}
	
	
	@Override
	void onPermissionGranted(int whichOne) {
		Log.d(TAG, "PermissionGranted");
		// A permission granted later runs the same setup that onCreate would have run.
		startSetup();
	}

	@Override
	void onPermissionDenied(int whichOne) {
		// Nothing is set up on denial, so gifAdapter stays null and onResume shows only the
		// no-recent panel.
		Log.d(TAG, "onPermissionNotGranted");
		
		
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		// The empty-history panel and the start button both open picture selection.
		case R.id.main_rel_no_recent_gif:
		case R.id.main_lin_start:

		{
			openPicSelect();
			break;
		}
		case R.id.main_iv_information:
		{
			openInformation();
			break;
		}
		}
	}
	
	 

	
	
	
	/*###################
	# ACTIVITY CALLBACKS
	###################*/	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features have to be requested before setContentView adds content, so both window
		// calls come before the layout.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_main);
		initConsent();
		
		setupMoreApps();
		
		// When this returns false, setup waits for onPermissionGranted.
		if(ensureStoragePermission()){
			startSetup();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// adBanner is null until a consent result arrives, so the check covers a screen closed
		// before then.
		if(adBanner != null){
			adBanner.destroyAds(false);
		}
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		
		// While the warm-up runs, history is not loaded; it loads on the first resume after it ends.
		if(initializing == false){
			loadHistory();
		}
		
		
		// Runs even when loading was skipped, so the panels match whatever the adapter holds.
		updateEmptyState();
		
	}
}
