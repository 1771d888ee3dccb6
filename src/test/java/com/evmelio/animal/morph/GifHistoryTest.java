package com.evmelio.animal.morph;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evmelio.animal.morph.ads.AppState;
import com.evmelio.animal.morph.ads.GifEncoder;
import com.evmelio.animal.morph.ads.HistoryDatabase;
import com.evmelio.animal.morph.ads.SampleFiles;
import com.google.android.gms.ads.AdView;
import com.velvitia.base.util.BitmapUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Jobs 2, 7 and 8: the GIF history on the main screen and the GIF viewer.
 */
@RunWith( RobolectricTestRunner.class )
public class GifHistoryTest {
	Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		AppHost.grantStorage();
	}

	/**
	 * Writes a real two-frame GIF and records it as the app does after saving one.
	 */
	String recordGif( int width, int height, int quality ) throws Exception {
		String path = BitmapUtil.makeGifPath( AppState.appName, context, "save" );
		GifEncoder g = new GifEncoder();
		FileOutputStream os = new FileOutputStream( path );
		g.start( os );
		Bitmap frame = Bitmap.createBitmap( width, height, Bitmap.Config.RGB_565 );
		frame.eraseColor( 0xff3366cc );
		g.addFrame( frame );
		frame.eraseColor( 0xffcc6633 );
		g.addFrame( frame );
		g.finish();
		os.close();
		HistoryDatabase db = new HistoryDatabase( context ).open();
		db.addGifHistory( path, width, height, quality );
		db.close();
		return path;
	}

	static View item( MainActivity main, int i ) {
		return ((ViewGroup) main.gifList.getChildAt( 0 )).getChildAt( i );
	}

	@Test
	public void listNewestFirstAndViewerWalksHistory() throws Exception {
		// A fresh install: the warm-up runs, GIFs are saved, and the main screen lists them when it resumes.
		MainActivity main = AppHost.launch( MainActivity.class, null );
		ActivityController<?> ctl = AppHost.controllers.get( AppHost.controllers.size() - 1 );
		AppHost.idleUntil( 5000, () -> !main.busy );
		String low = recordGif( 160, 200, 0 );
		recordGif( 240, 300, 1 );
		String high = recordGif( 320, 400, 2 );
		ctl.pause().stop().restart().start().resume();
		assertEquals( 3, main.gifAdapter.getCount() );
		assertEquals( "320x400 High", ((TextView) item( main, 0 )).getText().toString() );
		assertEquals( "240x300 Medium", ((TextView) item( main, 1 )).getText().toString() );
		assertEquals( "160x200 Low", ((TextView) item( main, 2 )).getText().toString() );
		assertEquals( View.GONE, main.findViewById( R.id.main_rel_no_recent_gif ).getVisibility() );
		assertEquals( View.VISIBLE, main.findViewById( R.id.main_lin_hlist ).getVisibility() );

		item( main, 1 ).performClick();
		Intent open = shadowOf( main ).getNextStartedActivity();
		assertEquals( GIFViewActivity.class.getName(), open.getComponent().getClassName() );
		assertEquals( 240, open.getIntExtra( "width", 0 ) );
		assertEquals( 1, open.getIntExtra( "smooth", -1 ) );
		assertTrue( open.getLongExtra( "date", 0 ) > 0 );

		GIFViewActivity viewer = AppHost.launch( GIFViewActivity.class, open );
		TextView info = viewer.findViewById( R.id.gifviewer_tv_info );
		assertTrue( info.getText().toString().startsWith( "240x300 Medium,  " ) );
		View prev = viewer.findViewById( R.id.gifviewer_linbtn_prev ), next = viewer.findViewById( R.id.gifviewer_linbtn_next );
		assertEquals( View.VISIBLE, prev.getVisibility() );
		next.performClick();
		assertEquals( low, viewer.currentInfo.path );
		assertTrue( info.getText().toString().startsWith( "160x200 Low" ) );
		assertEquals( View.GONE, next.getVisibility() );
		prev.performClick();
		prev.performClick();
		assertEquals( high, viewer.currentInfo.path );
		assertEquals( View.GONE, prev.getVisibility() );
		assertEquals( View.VISIBLE, next.getVisibility() );

		viewer.findViewById( R.id.gifviewer_linbtn_share ).performClick();
		Intent send = shadowOf( viewer ).getNextStartedActivity().getParcelableExtra( Intent.EXTRA_INTENT );
		assertEquals( Intent.ACTION_SEND, send.getAction() );
		assertEquals( "image/gif", send.getType() );
		Uri stream = send.getParcelableExtra( Intent.EXTRA_STREAM );
		assertEquals( "com.evmelio.animal.morph.provider", stream.getAuthority() );

		// A touch on the viewer reports a pause, which toggles the toolbox and the info bar.
		GifViewerTouch( viewer );
		assertEquals( View.GONE, viewer.findViewById( R.id.gifviewer_lin_toolbox ).getVisibility() );
		assertEquals( View.GONE, viewer.findViewById( R.id.gifviewer_lin_info ).getVisibility() );
		assertNotNull( viewer.findViewById( R.id.gifviewer_lin_toolbox ).getAnimation() );
		GifViewerTouch( viewer );
		assertEquals( View.VISIBLE, viewer.findViewById( R.id.gifviewer_lin_toolbox ).getVisibility() );

		AppHost.idleUntil( 100, () -> false );
		assertTrue( ((LinearLayout) viewer.findViewById( R.id.gifviewer_lin_advertise )).getChildAt( 0 ) instanceof AdView );
		viewer.findViewById( R.id.gifviewer_linbtn_close ).performClick();
		assertTrue( viewer.isFinishing() );
	}

	static void GifViewerTouch( GIFViewActivity viewer ) {
		long t = SystemClock.uptimeMillis();
		viewer.findViewById( R.id.gifviewer_viewer ).dispatchTouchEvent( MotionEvent.obtain( t, t, MotionEvent.ACTION_DOWN, 10, 10, 0 ) );
	}

	@Test
	public void emptyHistoryAndButtonsOpenScreens() {
		MainActivity main = AppHost.launch( MainActivity.class, null );
		View empty = main.findViewById( R.id.main_rel_no_recent_gif );
		assertEquals( View.VISIBLE, empty.getVisibility() );
		empty.performClick();
		assertEquals( PicSelectActivity.class.getName(), shadowOf( main ).getNextStartedActivity().getComponent().getClassName() );
		main.findViewById( R.id.main_lin_start ).performClick();
		assertEquals( PicSelectActivity.class.getName(), shadowOf( main ).getNextStartedActivity().getComponent().getClassName() );
		main.findViewById( R.id.main_iv_information ).performClick();
		assertEquals( InformationActivity.class.getName(), shadowOf( main ).getNextStartedActivity().getComponent().getClassName() );
	}

	@Test
	public void deleteByLongPressAndDropMissingFile() throws Exception {
		// A former run has copied the cascades, so the main screen loads its history.
		SampleFiles.copySamples( context );
		String older = recordGif( 160, 200, 0 );
		String newer = recordGif( 240, 300, 1 );
		MainActivity main = AppHost.launch( MainActivity.class, null );

		item( main, 0 ).performLongClick();
		shadowOf( ShadowAlertDialog.getLatestAlertDialog() ).clickOnItem( 0 );
		assertFalse( new File( newer ).exists() );
		assertEquals( 1, main.gifAdapter.getCount() );
		assertEquals( 1, ((ViewGroup) main.gifList.getChildAt( 0 )).getChildCount() );
		HistoryDatabase db = new HistoryDatabase( context ).open();
		Cursor c = db.getAllSaved();
		assertEquals( 1, c.getCount() );
		c.close();
		db.close();

		new File( older ).delete();
		item( main, 0 ).performClick();
		assertNull( shadowOf( main ).getNextStartedActivity() );
		assertEquals( 0, main.gifAdapter.getCount() );
		assertEquals( View.VISIBLE, main.findViewById( R.id.main_rel_no_recent_gif ).getVisibility() );
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals( "Error", shadowOf( error ).getTitle().toString() );
		db = new HistoryDatabase( context ).open();
		c = db.getAllSaved();
		assertEquals( 0, c.getCount() );
		c.close();
		db.close();

		recordGif( 160, 200, 0 );
		main = AppHost.launch( MainActivity.class, null );
		item( main, 0 ).performLongClick();
		shadowOf( ShadowAlertDialog.getLatestAlertDialog() ).clickOnItem( 0 );
		assertEquals( View.VISIBLE, main.findViewById( R.id.main_rel_no_recent_gif ).getVisibility() );
	}

	@Test
	public void neighboursAndDeleteByPath() {
		HistoryDatabase db = new HistoryDatabase( context ).open();
		db.addGifHistory( "/a.gif", 160, 200, 0 );
		db.addGifHistory( "/b.gif", 240, 300, 1 );
		db.addGifHistory( "/c.gif", 320, 400, 2 );
		Cursor all = db.getAllSaved();
		all.moveToPosition( 1 );
		int middle = (int) all.getLong( 0 );
		all.close();
		Cursor before = db.getSavedBefore( middle ), after = db.getSavedAfter( middle );
		before.moveToFirst();
		after.moveToFirst();
		assertEquals( "/a.gif", before.getString( 1 ) );
		assertEquals( "/c.gif", after.getString( 1 ) );
		assertEquals( 1, before.getCount() );
		before.close();
		after.close();

		db.deleteSaved( "/b.gif" );
		Cursor left = db.getAllSaved();
		assertEquals( 2, left.getCount() );
		left.moveToFirst();
		assertEquals( "/c.gif", left.getString( 1 ) );
		left.close();
		Cursor none = db.getSavedAfter( 999 );
		assertEquals( 0, none.getCount() );
		none.close();
		db.close();
	}
}
