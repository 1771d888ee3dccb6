/*
 * Runs a morph screen: the base image path, its landmark data and its size come from the launching
 * intent. The base is loaded into a ResultSurfaceView on a background task, and the user picks a
 * morph target from one horizontal list that shows animals, filters or user history faces,
 * depending on listMode. Load and GIF render tasks report back on the main thread through
 * onLoadFinished and onSaveFinished. A Handler drives animation frames (message 1), single redraws
 * (0) and progress text (2). Views, handler and surface are built only once storage permission is
 * available, and the base image loads in onResume while the surface reports it is not ready.
 */
package com.evmelio.animal.morph;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.consent.ConsentStatus;
import com.velvitia.base.landmarks.ImageSource;
import com.velvitia.base.util.BitmapUtil;
import com.velvitia.base.util.FileUtil;
import com.velvitia.base.util.Logger;
import com.velvitia.base.util.ShareUtil;
import com.evmelio.animal.morph.adapter.AnimalEntry;
import com.evmelio.animal.morph.adapter.ItemAdapter;
import com.evmelio.animal.morph.ads.AdManager;
import com.evmelio.animal.morph.ads.AnimalCatalog;
import com.evmelio.animal.morph.ads.AppState;
import com.evmelio.animal.morph.ads.ConsentListener;
import com.evmelio.animal.morph.ads.ConsentManager;
import com.evmelio.animal.morph.ads.FilterCatalog;
import com.evmelio.animal.morph.ads.GifEncoder;
import com.evmelio.animal.morph.ads.HistoryDatabase;
import com.evmelio.animal.morph.ads.MorphImage;
import com.evmelio.animal.morph.ads.Preferences;
import com.evmelio.animal.morph.ads.SlideAnimator;
import com.evmelio.animal.morph.surface.PauseListener;
import com.evmelio.animal.morph.surface.ResultSurfaceView;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ProcessActivity  extends PermissionActivity implements
        View.OnClickListener, PauseListener{
	
	/**
	 * Base image path from the "path" extra; loadUserList also uses it to leave the current image
	 * out of the user list.
	 */
	String imagePath = null;
	/**
	 * Landmark data string for the base image, wrapped in an ImageSource by BaseLoadTask.
	 */
	String dataArray = null;
	int width = 0;
	int height = 0;
	/**
	 * Only checked for presence in onCreate; a missing value closes the activity.
	 */
	String extraArray = null;
	/**
	 * True while the progress overlay is shown; setProgressVisible is the only place that changes
	 * it, and list clicks and buttons are ignored while it is set.
	 */
	boolean busy = false;
	MorphImage baseInfo = null;
	MorphImage animalInfo = null;
	ResultSurfaceView surface = null;
	Handler handler = null;
	HListView listView = null;
	ItemAdapter animalAdapter = null;
	ItemAdapter etcAdapter = null;
	ItemAdapter userAdapter = null;
	/**
	 * Set on the first list pick; until then, pausing the animation does not bring back the
	 * toolbox or the list.
	 */
	boolean itemTouched = false;
	/**
	 * True only after a GIF render succeeds and false again on any new morph pick, so the share
	 * GIF button reuses saveOptions.path only for the current morph.
	 */
	boolean saved = false;
	/**
	 * The running GIF render, kept so onDestroy can cancel it; onSaveFinished clears it.
	 */
	RenderTask saveTask = null;
	int listMode = 0;  //0:animal mode, 1:etc filter mode, 2:user mode

	SaveOptions saveOptions = new SaveOptions();
	AdManager adBanner = null;
	ConsentManager consent = null;

	/**
	 * Render settings handed to RenderTask. The one instance is reused, so choices made in the
	 * save dialog become the defaults the next time it opens; the defaults are 240x300, medium
	 * quality, with the reverse pass on.
	 */
	static class SaveOptions{
		public String path = "";
		public int width = 240;
		public int height = 300;
		public int quality = 1; // 0:low, 2:high, otherwise:medium
		public boolean reverse = true;
	}

	/**
	 * background task loading the base image
	 */
	class BaseLoadTask extends AsyncTask<String, Void, Integer> {

		/**
		 * load morph base object
		 * @param basePath : base image path
		 */
		protected Integer loadBase(String... basePath) {
			// Returning 0 makes onLoadFinished close the activity with a load error.
			if (basePath[0] == null)
				return 0;
			
			if (surface == null)
				return 0;
			
			// Built and loaded on the background thread, at the size passed in the intent, before
			// the surface gets it.
			ImageSource file = new ImageSource(dataArray);
			baseInfo = new MorphImage(file, imagePath, width, height);
			baseInfo.loadFromFile(ProcessActivity.this);

			surface.setMorphInfoBase(baseInfo);
			
			return 1;
		}

		protected void onBaseLoadResult(Integer result) {
			onLoadFinished(result);
			super.onPostExecute(result);
		}

		@Override
		protected Integer doInBackground(String... paths) {
			return loadBase(paths);
		}

		@Override
		protected void onCancelled() {
			// A cancelled load is treated as a failed one, so the activity closes.
			onLoadFinished(0);
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Integer result) {
			onBaseLoadResult(result);
		}
	}
	
	/**
	 * background task loading the morph target
	 */
	class MorphLoadTask extends AsyncTask<Integer, Void, Integer> {

		/**
		 * load morph target object
		 * @param indexes : item index
		 */
		protected Integer morph(Integer... indexes) {
			int index = indexes[0];
			
			// With no surface, the task reports success so the activity stays open, and nothing is
			// loaded.
			if (surface == null)
				return 1;
			
			// The previous target is released before a new one is built, so only one target is
			// held at a time.
			surface.releaseTarget();
			animalInfo = null;

			// listMode picks the source: 1 is a filter, 2 is a user history entry loaded by
			// loadUserMorph, and anything else is an animal.
			switch(listMode){
				case 1:  animalInfo = FilterCatalog.createFilter(ProcessActivity.this, index, width, height); break;
				case 2:  animalInfo = loadUserMorph(index);  break;
				default: animalInfo = AnimalCatalog.createAnimal(ProcessActivity.this, index, width, height);  break;
			}

			// A null target, such as a user entry whose file or history row is gone, returns 0,
			// and onLoadFinished then closes the activity.
			if (animalInfo == null)
				return 0;
			
			surface.setMorphInfoAnimal(animalInfo);
			
			// Starts the frame loop in initHandler after 30 ms. The Handler was made on the main
			// thread, so the frames run there even though this is posted from the background.
			handler.sendEmptyMessageDelayed(1, 30);
			
			return 1;
		}

		protected void onMorphResult(Integer result) {
			onLoadFinished(result);
			super.onPostExecute(result);
		}

		@Override
		protected Integer doInBackground(Integer... index) {
			return morph(index);
		}

		@Override
		protected void onCancelled() {
			onLoadFinished(0);
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Integer result) {
			onMorphResult(result);
		}
	}
	
	/**
	 * Renders one GIF frame. It clears the 640x800 work canvas, draws the morph at progress p,
	 * scales the result into the output-size canvas, then draws the watermark over it.
	 */
	private void drawFrame(double p, Canvas surfaceCanvas, Canvas bmpCanvas,
                           Bitmap bmpSurface, Rect srcRect, Rect destRect,
                           Paint paint, Paint paintText){

		  surfaceCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		  // At the endpoints (p at or beyond 0 or 1) drawProgress is used; every value strictly
		  // between them uses drawAnimated.
		  if(p >= 1 || p <= 0.)
			  surface.drawProgress(surfaceCanvas, p);
		  else
			  surface.drawAnimated(surfaceCanvas, p);

		  bmpCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		  bmpCanvas.drawBitmap(bmpSurface, srcRect, destRect, null);
		  
		  surface.drawWatermark(bmpCanvas, destRect, paint, paintText);
	}

	/**
	 * background task rendering the GIF file
	 */
	class RenderTask extends AsyncTask<SaveOptions, Void, Integer> {
		protected Integer render(SaveOptions... options) {
			if (surface == null)
				return 0;

			SaveOptions op = options[0];
			// The step sets the spacing of frames in p. Quality 0 gives frames at p = 0, 0.09, …
			// 0.99, about twelve per pass; quality 2 gives far more frames with 0.042.
			double step = 0.09;
			if(op.quality == 0) step = 0.09;
			else if(op.quality == 2) step = 0.042;
			else step = 0.0667;
			// The per-frame delay scales with the step. For a duration of 2000 at medium quality,
			// (int)(2000*0.7*0.0667) = 93.
			double delay = surface.duration*0.7*step;

			// Resets the progress text to 0 % before the first frame.
			handler.sendMessage(handler.obtainMessage(2, 0, 0));
			
			Paint paint = new Paint();
			Paint paintT = new Paint();  paintT.setColor(Color.WHITE);  paintT.setTextSize(22);  paintT.setTextAlign(Paint.Align.RIGHT); paintT.setAntiAlias(true);
			paint.setColor(Color.BLACK);  paint.setAlpha(90);

			GifEncoder g = new GifEncoder();
			// The surface draws into a fixed 640x800 buffer. Every output size the dialog offers
			// (160x200, 240x300, 320x400) keeps the same 4:5 ratio, so scaling does not distort
			// it.
			Bitmap bmp = Bitmap.createBitmap(640, 800, Bitmap.Config.ARGB_8888);		
			Canvas c0 = new Canvas(bmp);
			Bitmap bmp2 = Bitmap.createBitmap(op.width, op.height, Bitmap.Config.RGB_565);				
			Canvas c = new Canvas(bmp2);
			
			FileOutputStream os = null;
			try{ 
				os = new FileOutputStream(op.path); 
				g.start(os);
				g.setDelay((int)delay);
				
				Rect src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
				Rect dest = new Rect(0, 0, bmp2.getWidth(), bmp2.getHeight());
				
				double p = 0;
				
				// Forward pass from 0 toward 1. Progress is p*100, capped at 100, and halved when
				// a reverse pass follows. For example, p = 0.18 shows 18, or 9 with reverse.
				while(p <= 1){
					if(isCancelled())
						break;
					drawFrame(p, c0, c, bmp, src, dest, paint, paintT);
					g.addFrame(bmp2);
					p += step;
					int n2 = (int)(p*100);
					if(n2>100) n2 = 100;
					if(op.reverse) n2/=2;
					handler.sendMessage(handler.obtainMessage(2, n2, 0));    //0~100 or 0~50
				}
				
				// Adds a frame at exactly p = 1 held for 1000, since the stepped loop can stop
				// short of 1. The normal delay is restored afterwards for any later frames.
				if(!isCancelled()){
					p = 1.;
					g.setDelay(1000);
					drawFrame(p, c0, c, bmp, src, dest, paint, paintT);
					g.addFrame(bmp2);
					g.setDelay((int)delay);
				}
				
				// The reverse pass starts again at p = 1 and maps progress into 50–100. For
				// example, p = 0.4 gives (int)(100-40) = 60, halved to 30, plus 50 = 80.
				if(op.reverse){
					p = 1;
					while(p >= 0){
						if(isCancelled())
							break;
						drawFrame(p, c0, c, bmp, src, dest, paint, paintT);
						g.addFrame(bmp2);
						p -= step;
						int n2 = (int)(100-p*100);
						if(n2>100) n2 = 100;
						n2/=2;   n2+=50;
						handler.sendMessage(handler.obtainMessage(2, n2, 0));    //50~100
					}
					// The last frame, at p = 0, is held for 1000; nothing follows it, so the delay
					// is not restored.
					if(!isCancelled()){
						g.setDelay(1000);
						p = 0.;
						drawFrame(p, c0, c, bmp, src, dest, paint, paintT);
						g.addFrame(bmp2);
					}
				}
				// A cancelled render still reaches this point and finishes the file. AsyncTask
				// then calls onCancelled instead of onPostExecute, so onSaveFinished does not run.
				g.finish();
				os.flush();
				os.close();

			} catch(IOException e){
				e.printStackTrace();
				try{ if(os != null) os.close(); } catch(IOException e2){ }
				// Returning 0 makes onSaveFinished show an error toast and leave saved false.
				return 0;
			} finally {
				// Both bitmaps are recycled on success and on failure, after the last frame is
				// encoded.
				bmp2.recycle();
				bmp.recycle();
			}
			return 1;
		}
		
		protected void onRenderResult(Integer result) {
			onSaveFinished(result);
			super.onPostExecute(result);
		}

		@Override
		protected Integer doInBackground(SaveOptions... savePath) {
			return render(savePath);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Integer result) {
			onRenderResult(result);
		}
	}

	private void setLayoutEnabled(int viewId, boolean enabled){
		SlideAnimator.toggleSlideDown(findViewById(viewId), getApplicationContext(), enabled);
	}

	private void finishWithError(String reason){
		Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
		// The caller receives RESULT_CANCELED when the activity closes this way.
		setResult(RESULT_CANCELED);
		finish();
	}

	private void setLayoutVisible(int viewId, boolean visible){
		SlideAnimator.toggleSlideUp(findViewById(viewId), getApplicationContext(), visible);
	}

	private void shareFile(String path){
		ShareUtil.shareGif(ProcessActivity.this, path);
	}

	/**
	 * Showing the overlay always resets its text to the wait message; handler message 2 then
	 * replaces it with percentages during a render.
	 */
	private void setProgressVisible(boolean visible){
		busy = visible;
		if(busy){
			findViewById(R.id.process_lin_progress).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.process_tv_progress)).setText(R.string.please_wait);
		}
		else{
			findViewById(R.id.process_lin_progress).setVisibility(View.GONE);
		}
	}

	/**
	 * select animal index
	 * @param position : index
	 */
	private void selectMorph(int position){
		// The position is checked against the adapter of the current listMode. MorphLoadTask reads
		// listMode again on its own thread, so the same mode must still be active when it runs.
		ItemAdapter shown = listMode == 1 ? etcAdapter : listMode == 2 ? userAdapter : animalAdapter;
		if(position < 0 || position >= shown.getCount())
			return;
		// A new target makes any earlier GIF stale, so sharing must render again.
		saved = false;
		setProgressVisible(true);
		new MorphLoadTask().execute(position);
		hideTools();
	}

	/**
	 * init handler
	 */
	private void initHandler(){
		
		// Created on the main thread, so every message is handled there, including those posted
		// from background tasks.
		handler = new Handler(new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				switch(msg.what){
					case 0:
						if(surface == null) return true;
						surface.updateFrame();
						break;
					case 1:
						if(surface == null) return true;
						long t0 = System.currentTimeMillis();
						surface.updateFrame();
						long dt = System.currentTimeMillis()-t0;
						// Aims for one frame every 30 ms, with a minimum wait of 4. If updateFrame
						// took 12 ms, the wait is 18; if it took 28, then 28+4 > 30 and the wait
						// is 4.
						if(dt + 4 > 30) dt = 4; else dt = 30-dt; 
						if(dt < 4) dt = 4;
						// A new pick starts another loop while this one runs, so any other pending
						// frame goes and a single loop is left.
						handler.removeMessages(1);
						// The loop stops once the surface is paused; onPausedChanged(false) starts
						// it again.
						if(surface.paused == false)
							handler.sendEmptyMessageDelayed(1, dt);
						break;
					case 2:
						TextView textview = findViewById(R.id.process_tv_progress);
						textview.setText(String.valueOf(msg.arg1) + " %");
						break;
				}
				return true;
			}
		});
	}

	/**
	 * update toolButtons
	 */
	private void updateToolButtons(int viewId){
		// Highlights one of the three mode buttons and resets the other two. Any other id leaves
		// all three unchanged. The animal and etc branches fall through to reset the user button.
		if(viewId == R.id.process_linbtn_animal){
			findViewById(R.id.process_linbtn_animal).setBackgroundResource(R.drawable.selector_process_toolbtn_select);
			findViewById(R.id.process_linbtn_etc).setBackgroundResource(R.drawable.selector_process_toolbtn);
		} else if(viewId == R.id.process_linbtn_etc){
			findViewById(R.id.process_linbtn_animal).setBackgroundResource(R.drawable.selector_process_toolbtn);
			findViewById(R.id.process_linbtn_etc).setBackgroundResource(R.drawable.selector_process_toolbtn_select);
		} else if(viewId == R.id.process_linbtn_user){
			findViewById(R.id.process_linbtn_animal).setBackgroundResource(R.drawable.selector_process_toolbtn);
			findViewById(R.id.process_linbtn_etc).setBackgroundResource(R.drawable.selector_process_toolbtn);
			findViewById(R.id.process_linbtn_user).setBackgroundResource(R.drawable.selector_process_toolbtn_select);
			return;
		} else {
			return;
		}
		findViewById(R.id.process_linbtn_user).setBackgroundResource(R.drawable.selector_process_toolbtn);
	}

	/**
	 * init HListView
	 */
	private void initAnimalList(){
		ArrayList<AnimalEntry> animalList = new ArrayList<AnimalEntry>();
		animalAdapter = new ItemAdapter(ProcessActivity.this, R.layout.list_item_filter, R.id.listfilter_tv, animalList);
		// One list view is shared by all three modes; onClick swaps its adapter when the mode
		// changes.
		listView = findViewById(R.id.process_hlist_animal);
		listView.setAdapter(animalAdapter);
		listView.setChoiceMode(HListView.CHOICE_MODE_SINGLE);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent,
                          View view, int position, long id) {
				// Clicks are dropped while a task runs or before the surface exists.
				if(busy) return;
				if(surface == null) return;
				if(itemTouched == false) itemTouched = true;    

				selectMorph(position);
				view.setSelected(true);
			}
		});
		
		AnimalCatalog.addAnimals(animalList);
	}

	private void ensureEtcList(){
		// Built once, on the first switch to filter mode, and reused after that.
		if(etcAdapter == null){
			ArrayList<AnimalEntry> list = new ArrayList<AnimalEntry>();
			etcAdapter = new ItemAdapter(ProcessActivity.this, R.layout.list_item_filter, R.id.listfilter_tv, list);
			FilterCatalog.addFilters(list);
		}
	}

	private MorphImage loadUserMorph(int index){
		// Rejects a missing adapter and out-of-range indexes before touching the database.
		if(userAdapter==null) return null;
		if(index >= userAdapter.getCount()) return null;
		if(index < 0) return null;

		AnimalEntry entry = userAdapter.getEntry(index);
		if(entry.path == null) return null;
		if(entry.path.length() == 0) return null;

		HistoryDatabase db = new HistoryDatabase(getApplicationContext());
		db.open();
		// Uses the same history type as loadUserList, so every entry listed there can be
		// looked up here. Column 3 supplies the landmark data for ImageSource.
		Cursor cursor = db.getLocalByPath(entry.path, PicSelectActivity.HISTORY_FACE);
		String src = null ,wref;
		if(cursor.moveToFirst()){
			/* 3 */ src = cursor.getString(3);
			/* 8 */  wref = cursor.getString(8);
		}
		cursor.close();
		db.close();
		// No matching history row means there is no landmark data, so no target is built.
		if(src == null) return null;

		// The file may have been deleted since the list was built.
		if(!FileUtil.exists(entry.path)) return null;

		ImageSource file = new ImageSource(src);
		MorphImage mi = new MorphImage(file, entry.path, width, height);
		mi.loadFromFile(this);
		return mi;
	}

	private void loadUserList(){
		// Built once per activity, so history added after the first switch to user mode is not
		// shown.
		if(userAdapter == null){
			List<AnimalEntry> list = new ArrayList<AnimalEntry>();
			userAdapter = new ItemAdapter(ProcessActivity.this, R.layout.list_item_filter, R.id.listfilter_tv, list);

			HistoryDatabase db = new HistoryDatabase(this.getApplicationContext());
			db.open();
			Cursor cursor = db.getLocalHistory(PicSelectActivity.HISTORY_FACE);
			int c = cursor.getCount();
			// With no history the adapter stays empty, and selectMorph then ignores every
			// position.
			if(c == 0){
				cursor.close();
				db.close();
				return;
			}
			// Walks the cursor from its last row to its first, so the list shows rows in the
			// reverse of cursor order. Names count only the entries kept: User0, User1 and so on.
			cursor.moveToLast();  
			int i=0;
			while (cursor.isBeforeFirst() == false) {
				/* 0 */ long _id = cursor.getLong(0);
				/* 1 */ String path = cursor.getString(1);  //path
				/* 2 */ long time = cursor.getLong(2);
				/* 3 */ String src = cursor.getString(3);
				/* 4 */ int w = cursor.getInt(4);
				/* 5 */ int h = cursor.getInt(5);

				// Skips empty paths, the image being edited, and files that no longer exist.
				if(path != null && path.length() > 0 && !(path.equals(imagePath))) {
					if(FileUtil.exists(path)){
						AnimalEntry entry = new AnimalEntry();
						entry.name = "User" + String.valueOf(i);
						entry.type = 0;
						entry.path = path;
						list.add(entry);
						i++;
					}
				}
				cursor.moveToPrevious();
			}
			cursor.close();
			db.close();
		}
	}

	/**
	 * init GUIs
	 */
	private void bindViews(){
		surface = findViewById(R.id.process_surface);
		// The surface reports pause changes back through onPausedChanged.
		surface.setCallback(this);
		// bind button
		findViewById(R.id.process_linbtn_play).setOnClickListener(this);
		findViewById(R.id.process_linbtn_animal).setOnClickListener(this);
		findViewById(R.id.process_linbtn_etc).setOnClickListener(this);
		findViewById(R.id.process_linbtn_user).setOnClickListener(this);
		findViewById(R.id.process_linbtn_share).setOnClickListener(this);
		findViewById(R.id.process_linbtn_s_cancel).setOnClickListener(this);
		findViewById(R.id.process_linbtn_s_save_pic).setOnClickListener(this);
		findViewById(R.id.process_linbtn_s_share_pic).setOnClickListener(this);
		findViewById(R.id.process_linbtn_s_save_gif).setOnClickListener(this);
		findViewById(R.id.process_linbtn_s_share_gif).setOnClickListener(this);

		// Stored choice 1 checks the face button, which sets morph type 2. Choice 2 checks the
		// both button, which sets type 1. Any other value checks photo, which sets type 0.
		int type = new Preferences(getApplicationContext()).getInt("morph_type");
		RadioButton rbtnP = findViewById(R.id.process_rb_photo);
		rbtnP.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(surface != null && isChecked){
					surface.setMorphType(0);
				}
			}
		});

		RadioButton rbtnF = findViewById(R.id.process_rb_face);
		rbtnF.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(surface != null && isChecked){
					surface.setMorphType(2);
				}
			}
		});
		
		RadioButton rbtnB = findViewById(R.id.process_rb_both);
		rbtnB.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(surface != null && isChecked){
					surface.setMorphType(1);
				}
			}
		});
		
		// Listeners are attached before this, so a check made here reaches the surface through
		// them.
		switch (type) {
		case 1:
			rbtnF.setChecked(true);
			break;
		case 2:
			rbtnB.setChecked(true);
			break;
		default:
			rbtnP.setChecked(true);
			break;
		}
		
		updateToolButtons(R.id.process_linbtn_animal);
	}
	
	/**
	 * A failed load closes the activity. A successful one asks the handler for a single redraw;
	 * the handler can still be null if views were never built.
	 */
	private void onLoadFinished(int result){
		setProgressVisible(false);
		if(result == 0){
			finishWithError("Error : Load image");
		}
		else{
			if(handler!=null)
				handler.sendEmptyMessage(0);
		}
	}

	/**
	 * Copies the base image to a temp file, sends the landmark data and the copy's path as text,
	 * then asks the media scanner to index the copy.
	 */
	private void debugSend(){
		String path = FileUtil.makeFilePath(this, "ANIMAL_TMP.jpg");
		if(path==null) Toast.makeText(this, "Error!!! debug send msg", Toast.LENGTH_SHORT).show();

		File f = new File(imagePath);
		File fC = new File(path);
		try {
			FileUtil.copy(f, fC);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		// send info of the copied image
		ShareUtil.sendText(this, dataArray+" / "+path);
		this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(fC)));
	}

	/**
	 * Only a positive status records the GIF in history and marks it saved. The share GIF button
	 * then reuses the file instead of rendering it again. A failed render shows an error.
	 */
	private void onSaveFinished(int status){
		// Cleared first, so onDestroy does not try to cancel a finished task.
		saveTask = null;
		setProgressVisible(false);
		if(status > 0){
			HistoryDatabase db = new HistoryDatabase(getApplicationContext());
			db.open();
			// Records the GIF with the size and quality it was rendered at.
			db.addGifHistory(saveOptions.path, saveOptions.width, saveOptions.height, saveOptions.quality);
			db.close();
			saved = true;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(true);
			builder.setTitle(R.string.complete_save);
			builder.setMessage("Path : " + saveOptions.path);
			builder.setNegativeButton(R.string.share, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					shareFile(saveOptions.path);
				}
			});
			builder.setPositiveButton(android.R.string.ok, null);
			builder.create();
			builder.show();
		}
		else{
			saved = false;
			Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
		}
	}

	private void showGifSaveDialog() {
		final String path = BitmapUtil.makeGifPath(AppState.appName, this, "save");
		// The output path is made when the dialog opens and taken on Save, and the chosen size and
		// quality are kept in saveOptions for the next time it opens.
		LayoutInflater inflater = LayoutInflater.from(this);
		View layout = inflater.inflate(R.layout.dialog_gif_save, null);
		final Spinner sR = layout.findViewById(R.id.dialog_spin_res);
		final Spinner sQ = layout.findViewById(R.id.dialog_spin_quality);
		final CheckBox cb = layout.findViewById(R.id.dialog_cb_reverse);
		// Maps the stored width to a spinner position: 160 gives 0, 320 gives 2, and 240 or any
		// other width gives 1.
		switch(saveOptions.width){
			case 160: sR.setSelection(0); break;
			default:
			case 240: sR.setSelection(1); break;
			case 320: sR.setSelection(2); break;	
		}
		switch(saveOptions.quality){
			case 0: sQ.setSelection(0); break;
			default:
			case 1: sQ.setSelection(1); break;
			case 2: sQ.setSelection(2); break;	
		}
		cb.setChecked(saveOptions.reverse);
		
		// The positive button has no listener here. It gets one in onShow, once the button exists,
		// and that listener dismisses the dialog itself before starting the render.
		final AlertDialog dialog = (new AlertDialog.Builder(this)).setView(layout).setCancelable(true)
				.setTitle(R.string.gif_save_option).setIcon(R.drawable.ic_launcher)
				.setPositiveButton(R.string.gif_save, null)
				.setNegativeButton(android.R.string.cancel, null).create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogA) {
				((AlertDialog) dialogA).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.dismiss();
						saveOptions.path = path;
						switch(sR.getSelectedItemPosition()){
							// Every choice keeps the 4:5 ratio of the 640x800 render buffer.
							case 0: saveOptions.width=160; saveOptions.height=200; break;
							case 1: default:  saveOptions.width=240; saveOptions.height=300; break;
							case 2: saveOptions.width=320; saveOptions.height=400; break;
						}
						// Spinner positions 0, 1 and 2 are used directly as the quality levels
						// that RenderTask reads.
						saveOptions.quality=sQ.getSelectedItemPosition();
						saveOptions.reverse=cb.isChecked();
						// The busy flag goes up before the task starts, so no other button can act
						// during the render.
						setProgressVisible(true);
						saveTask = new RenderTask();
						saveTask.execute(saveOptions);						
					}
				});
			}
		});
		dialog.show();

	}

	private void hideTools(){
		setLayoutVisible(R.id.process_lin_toolbox, false);
		setLayoutVisible(R.id.process_lin_sharebox, false);
		setLayoutEnabled(R.id.process_lin_hlist_animal, false);
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_process);
        // check values
        Intent intent = getIntent();
        dataArray = intent.getStringExtra("data_array");
        imagePath = intent.getStringExtra("path");

        width = intent.getIntExtra("width", 0);
        height = intent.getIntExtra("height", 0);
        extraArray = intent.getStringExtra("extra_array");
        // Any missing extra or a zero size closes the activity before any view, handler or task
        // exists.
        if(dataArray == null || imagePath == null || width == 0 || height == 0 || extraArray == null){
            finishWithError("Data error : please try again!");
            return;
        }

        // Ads are not built here; initAds runs only when the consent result arrives.
        initConsent();

        // When permission is not yet held, views are built later in onPermissionGranted.
        if(ensureStoragePermission())
            initViews();
    }

    @Override
    void onPermissionDenied(int requestCode){
    }

    @Override
    void onPermissionGranted(int requestCode){
        initViews();
    }

    private void initViews(){
        // The surface must be bound before the handler and list. The radio listeners use it, and
        // list clicks start tasks that post to the handler.
        bindViews();
        initHandler();
        initAnimalList();
    }

	@Override
	protected void onDestroy() {
		Logger.log("onDestroy-----------------------------------");

		// Cancels with interruption. Its result is then delivered to onCancelled, which does
		// nothing further, so no dialog opens on a destroyed activity.
		if(saveTask != null){
			saveTask.cancel(true);
			saveTask = null;
			Logger.log("AsyncGIFSave cancelled!-------------------------------");
		}

		// Drops all pending frames and progress updates, so none run after destruction.
		if(handler != null)
			handler.removeCallbacksAndMessages(null);

		if(adBanner != null)
			adBanner.destroyAds(false);

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Before the storage permission is granted there is no handler or surface yet.
		if(handler != null)
			onPausedChanged(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Loads the base on the first resume, and again on any later resume while the surface
		// still lacks it; the overlay stays up until onLoadFinished.
		if(surface!=null)
			if(surface.isBaseReady() == false){
				setProgressVisible(true);
				new BaseLoadTask().execute(imagePath);
			}
	}

	@Override
	public void onPausedChanged(boolean paused) {
		// Pausing stops the frame loop. The toolbox and list slide back only after a first pick,
		// and only while the share box is hidden.
		if(paused){
			handler.removeMessages(1);
			if(itemTouched){
				if(findViewById(R.id.process_lin_sharebox).getVisibility() == View.GONE){
					setLayoutVisible(R.id.process_lin_toolbox, true);
					setLayoutEnabled(R.id.process_lin_hlist_animal, true);
				}
			}
		}
		else{
			// Resuming hides the tools and restarts the frame loop after 10 ms.
			hideTools();
			handler.sendEmptyMessageDelayed(1, 10);
		}
	}

	/**
	 * Returns null when busy, when there is no surface, or when no path can be made or the
	 * screenshot fails; the share button then does nothing.
	 */
	public String getPicturePath(){
		if(busy) return null;
		if(surface == null) return null;
		final String path = BitmapUtil.makeSharePath(AppState.appName, this);
		if(path == null) return null;
		if(surface.saveScreenshot(path) == false) return null;
		return path;
	}

	public void savePicture(){
		if(busy) return;
		if(surface == null) return;
		final String path = BitmapUtil.makeImagePath(AppState.appName, this, "_save");
		// Only a successful screenshot is announced and sent to the media scanner; a failure is
		// silent.
		if(surface.saveScreenshot(path)){
			Toast.makeText(getBaseContext(), "Saved : " + path, Toast.LENGTH_SHORT).show();
			File f = new File(path);
			this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(f)));
		}
	}

	@Override
	public void onClick(View v) {
		// While a task runs, every button is ignored.
		if(busy)
			return;
		HListView lv = null;
		ItemAdapter ia = null;
		switch (v.getId()) {
			case R.id.process_linbtn_etc:
				// Checking item 0 and then unchecking it leaves no item selected before the
				// adapter is swapped.
				listView.setItemChecked(0, true);
				listView.setItemChecked(0, false);
				listMode = 1;
				ensureEtcList();
				lv = listView;  ia = etcAdapter;
				break;
			case R.id.process_linbtn_user:
				listView.setItemChecked(0, true);
				listView.setItemChecked(0, false);
				listMode = 2;
				loadUserList();
				lv = listView;  ia = userAdapter;
				break;
			case R.id.process_linbtn_animal:
				listView.setItemChecked(0, true);
				listView.setItemChecked(0, false);
				listMode = 0;
				lv = listView;  ia = animalAdapter;
				break;
			case R.id.process_linbtn_play:
				if(surface != null){
					surface.setPaused(false);
				}
				return;
			case R.id.process_linbtn_share:
				hideTools();
				setLayoutVisible(R.id.process_lin_sharebox, true);
				return;
			case R.id.process_linbtn_s_cancel:
				hideTools();
				setLayoutVisible(R.id.process_lin_toolbox, true);
				setLayoutEnabled(R.id.process_lin_hlist_animal, true);
				return;
			case R.id.process_linbtn_s_save_pic:
				savePicture();
				return;
			case R.id.process_linbtn_s_share_pic:
				String imgPath = getPicturePath();
				if(imgPath != null)
					ShareUtil.shareImage(ProcessActivity.this, imgPath);
				return;
			case R.id.process_linbtn_s_save_gif:
				showGifSaveDialog();
				return;
			case R.id.process_linbtn_s_share_gif:
				// Without a saved GIF for the current morph, sharing first opens the save dialog;
				// the finished dialog then offers sharing.
				if(saved == false){
					showGifSaveDialog();
					return;
				}
				shareFile(saveOptions.path);
				return;
			case R.id.process_linbtn_debug_send:
				debugSend();
				return;
			
			default:
				return;
		}

		// Only the three mode buttons reach this point; every other case has returned.
		lv.setAdapter(ia);
		lv.invalidate();
		updateToolButtons(v.getId());
	}

	private void initConsent(){
		// The callback builds the ad banner only once the consent state is known.
		consent = new ConsentManager(this, new ConsentListener() {
			@Override
			public void onConsentResult(boolean hasConsent, ConsentStatus consentStatus) {
				initAds();
			}
		});
	}
	private void initAds(){
		LinearLayout adLayout = findViewById(R.id.process_lin_advertise);
		// Passes the consent flags so the banner can choose personalized ads and apply EEA
		// handling.
		adBanner = new AdManager(this, this, adLayout, AppState.adPageProcess,
				consent.canShowPersonalizedAds(),
				consent.isInEea());
	}

}
