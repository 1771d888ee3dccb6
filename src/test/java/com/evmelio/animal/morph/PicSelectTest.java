/*
 * Runs PicSelectActivity's photo flows end to end. A camera capture or a gallery pick leads to the
 * crop screen and then the face point screen, and each result is fed back through receiveResult as
 * the system would deliver it. The flow ends in a ProcessActivity intent, which assertStored
 * checks against the face history database. Other tests cover the history grid's tap, missing-file
 * and long-press delete paths, the storage permission gate on the camera button, and the save-path
 * and history-ordering rules of FileUtil and HistoryDatabase.
 */
package com.evmelio.animal.morph;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.evmelio.animal.morph.ads.HistoryDatabase;
import com.soundcloud.android.crop.CropImageActivity;
import com.velvitia.base.ui.ExpandableGridView;
import com.velvitia.base.util.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;

/**
 * Jobs 10 and 12: a face photo from the camera or the gallery, cropped, its points placed, stored
 * in the face history and opened in ProcessActivity; then the history grid.
 */
@RunWith( RobolectricTestRunner.class )
public class PicSelectTest {
	Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// Storage is granted before each test; the permission test denies it again itself.
		AppHost.grantStorage();
	}

	/**
	 * Plays the crop screen (Done), then the face point screen (OK on each step), and hands each
	 * result back as the system does. Returns the ProcessActivity intent.
	 */
	static Intent cropAndPlace( PicSelectActivity ps ) throws Exception {
		IntentForResult crop = shadowOf( ps ).getNextStartedActivityForResult();
		// The crop screen is started for result with request code 6709, and the test launches it
		// with that same intent so the crop works on the chosen picture.
		assertEquals( 6709, crop.requestCode );
		CropImageActivity cropper = AppHost.launch( CropImageActivity.class, crop.intent );
		// Done is pressed only once the crop view has loaded, which enables the button, and no
		// save is in progress.
		AppHost.idleUntil( 5000, () -> false == cropper.isSaving() && cropper.findViewById( com.soundcloud.android.crop.R.id.btn_done ).isEnabled() );
		cropper.findViewById( com.soundcloud.android.crop.R.id.btn_done ).performClick();
		AppHost.idleUntil( 10000, cropper::isFinishing );
		// Results are not routed back automatically here, so the cropper's result code and data
		// are delivered to the picker by hand.
		shadowOf( ps ).receiveResult( crop.intent, shadowOf( cropper ).getResultCode(), shadowOf( cropper ).getResultIntent() );

		IntentForResult place = shadowOf( ps ).getNextStartedActivityForResult();
		assertEquals( 20, place.requestCode );
		// Point placement runs on the cropped file, and its result must report the 640x800 crop
		// size.
		Intent placed = FacePointTest.placePoints( place.intent.getStringExtra( "path" ) );
		assertEquals( 640, placed.getIntExtra( "width", 0 ) );
		assertEquals( 800, placed.getIntExtra( "height", 0 ) );
		shadowOf( ps ).receiveResult( place.intent, Activity.RESULT_OK, placed );
		Intent process = shadowOf( ps ).getNextStartedActivity();
		assertEquals( ProcessActivity.class.getName(), process.getComponent().getClassName() );
		// The picker finishes after it hands the face to ProcessActivity.
		assertTrue( ps.isFinishing() );
		return process;
	}

	static void writeJpeg( OutputStream os, int w, int h ) throws Exception {
		// A flat skin-toned bitmap is enough for the crop and point screens; the stream is closed
		// here, so callers need not close it.
		Bitmap b = Bitmap.createBitmap( w, h, Bitmap.Config.ARGB_8888 );
		b.eraseColor( Color.rgb( 200, 160, 130 ) );
		b.compress( Bitmap.CompressFormat.JPEG, 90, os );
		os.close();
	}

	void assertStored( Intent process ) {
		// Checks the intent extras and the stored row for the same path. Columns 3, 4, 5 and 8 are
		// matched against data_array, width, height and extra_array.
		String path = process.getStringExtra( "path" );
		assertTrue( new File( path ).exists() );
		assertEquals( 640, process.getIntExtra( "width", 0 ) );
		assertEquals( 800, process.getIntExtra( "height", 0 ) );
		assertEquals( "640,800", process.getStringExtra( "extra_array" ) );
		HistoryDatabase db = new HistoryDatabase( context ).open();
		// Kind 2 is the same value that storeFace saves with and getLocalHistory reads.
		Cursor c = db.getLocalByPath( path, 2 );
		assertTrue( c.moveToFirst() );
		assertEquals( process.getStringExtra( "data_array" ), c.getString( 3 ) );
		assertEquals( 640, c.getInt( 4 ) );
		assertEquals( 800, c.getInt( 5 ) );
		assertEquals( "640,800", c.getString( 8 ) );
		c.close();
		db.close();
	}

	@Test
	public void cameraCaptureGoesThroughCropAndPointsToProcess() throws Exception {
		PicSelectActivity ps = AppHost.launch( PicSelectActivity.class, null );
		ps.findViewById( R.id.picsel_tv_camera ).performClick();
		IntentForResult camera = shadowOf( ps ).getNextStartedActivityForResult();
		assertEquals( MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction() );
		// The camera must write to a content Uri from the app's file provider, not to a plain file
		// path.
		Uri out = camera.intent.getParcelableExtra( MediaStore.EXTRA_OUTPUT );
		assertEquals( "com.evmelio.animal.morph.provider", out.getAuthority() );
		// The camera app writes its picture through the content Uri.
		writeJpeg( context.getContentResolver().openOutputStream( out ), 1280, 1600 );
		// The camera's result carries no data, so the picture is read back from the output Uri.
		shadowOf( ps ).receiveResult( camera.intent, Activity.RESULT_OK, null );
		assertStored( cropAndPlace( ps ) );
	}

	@Test
	public void galleryPickGoesThroughCropAndPointsThenGridReopens() throws Exception {
		File picked = new File( context.getCacheDir(), "picked.jpg" );
		// Smaller than the 640x800 crop box once framed at 4:5.
		writeJpeg( new java.io.FileOutputStream( picked ), 900, 1000 );
		PicSelectActivity ps = AppHost.launch( PicSelectActivity.class, null );
		ps.findViewById( R.id.picsel_tv_gallery ).performClick();
		IntentForResult gallery = shadowOf( ps ).getNextStartedActivityForResult();
		assertEquals( Intent.ACTION_PICK, gallery.intent.getAction() );
		// The gallery result carries a file Uri in its data.
		shadowOf( ps ).receiveResult( gallery.intent, Activity.RESULT_OK, new Intent().setData( Uri.fromFile( picked ) ) );
		Intent process = cropAndPlace( ps );
		assertStored( process );

		// The grid shows the stored face; a tap opens ProcessActivity with its points.
		PicSelectActivity again = AppHost.launch( PicSelectActivity.class, null );
		ExpandableGridView grid = again.findViewById( R.id.picsel_grid_hist );
		assertEquals( 1, grid.getAdapter().getCount() );
		// Asking the adapter for view 0 builds the thumbnail, whose image then loads
		// asynchronously.
		final ImageView thumb = (ImageView) grid.getAdapter().getView( 0, null, grid );
		AppHost.idleUntil( 5000, () -> thumb.getDrawable() != null );
		assertNotNull( ((BitmapDrawable) thumb.getDrawable()).getBitmap() );
		// Tapping the stored face reopens ProcessActivity with the same path and the same points.
		grid.performItemClick( thumb, 0, 0 );
		Intent reopened = shadowOf( again ).getNextStartedActivity();
		assertEquals( process.getStringExtra( "path" ), reopened.getStringExtra( "path" ) );
		assertEquals( process.getStringExtra( "data_array" ), reopened.getStringExtra( "data_array" ) );
	}

	void storeFace( String path ) {
		HistoryDatabase db = new HistoryDatabase( context ).open();
		db.saveLocal( path, "1,2,3,4", 640, 800, 2, "", true, "640,800" );
		db.close();
	}

	@Test
	public void longPressDeletesAndMissingFileIsDropped() throws Exception {
		// Each getSaveDir call yields a new path, so the two entries differ.
		String kept = FileUtil.getSaveDir( context ), gone = FileUtil.getSaveDir( context );
		storeFace( kept );
		storeFace( gone );
		PicSelectActivity ps = AppHost.launch( PicSelectActivity.class, null );
		// The file is deleted after launch, so the grid still lists the entry until it is tapped.
		new File( gone ).delete();
		ExpandableGridView grid = ps.findViewById( R.id.picsel_grid_hist );
		// History is newest first, so the path stored last is item 0.
		assertEquals( gone, grid.getAdapter().getItem( 0 ) );
		// Tapping an entry whose file is gone starts nothing, shows an Error dialog and drops the
		// entry, which leaves one.
		grid.performItemClick( null, 0, 0 );
		assertNull( shadowOf( ps ).getNextStartedActivity() );
		assertEquals( "Error", shadowOf( ShadowAlertDialog.getLatestAlertDialog() ).getTitle().toString() );
		assertEquals( 1, grid.getAdapter().getCount() );

		// A long press opens a choice list whose first item removes the entry from both the grid
		// and the database.
		grid.getOnItemLongClickListener().onItemLongClick( grid, null, 0, 0 );
		shadowOf( ShadowAlertDialog.getLatestAlertDialog() ).clickOnItem( 0 );
		assertEquals( 0, grid.getAdapter().getCount() );
		HistoryDatabase db = new HistoryDatabase( context ).open();
		Cursor c = db.getLocalHistory( 2 );
		assertEquals( 0, c.getCount() );
		c.close();
		db.close();
	}

	@Test
	public void deniedPermissionKeepsCameraWaiting() throws Exception {
		// With storage denied before launch, the camera button has to request the permission
		// first.
		shadowOf( RuntimeEnvironment.getApplication() ).denyPermissions( Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE );
		PicSelectActivity ps = AppHost.launch( PicSelectActivity.class, null );
		ps.findViewById( R.id.picsel_tv_camera ).performClick();
		assertEquals( "android.content.pm.action.REQUEST_PERMISSIONS", shadowOf( ps ).getNextStartedActivity().getAction() );
		String[] perms = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
		ps.onRequestPermissionsResult( 109, perms, new int[]{ PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED } );
		// After a denial a dialog shows and the camera does not open. A later grant through the
		// same callback goes straight to the capture intent, so the camera request was kept
		// waiting.
		assertTrue( ShadowDialog.getLatestDialog().isShowing() );
		assertNull( shadowOf( ps ).getNextStartedActivity() );

		AppHost.grantStorage();
		ps.onRequestPermissionsResult( 109, perms, new int[]{ PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED } );
		assertEquals( MediaStore.ACTION_IMAGE_CAPTURE, shadowOf( ps ).getNextStartedActivity().getAction() );
	}

	@Test
	public void savePathsAreNewAndHistoryIsNewestFirst() throws Exception {
		String a = FileUtil.getSaveDir( context ), b = FileUtil.getSaveDir( context );
		assertNotEquals( a, b );
		// Two calls must give different paths, each inside the package's folder under Pictures.
		assertTrue( new File( a ).getParentFile().getPath().endsWith( "Pictures/com.evmelio.animal.morph" ) );
		storeFace( a );
		storeFace( b );
		// Saving a path again adds no row. Three saves of two paths leave two rows, and the
		// re-saved path moves to the front.
		storeFace( a );
		HistoryDatabase db = new HistoryDatabase( context ).open();
		Cursor c = db.getLocalHistory( 2 );
		assertEquals( 2, c.getCount() );
		c.moveToFirst();
		assertEquals( a, c.getString( 1 ) );
		c.close();
		// deleteLocal takes the path and the kind; after it, only b remains.
		db.deleteLocal( a, 2 );
		c = db.getLocalHistory( 2 );
		assertEquals( 1, c.getCount() );
		c.moveToFirst();
		assertEquals( b, c.getString( 1 ) );
		c.close();
		db.close();
	}
}
