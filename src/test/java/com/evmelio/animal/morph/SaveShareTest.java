package com.evmelio.animal.morph;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.evmelio.animal.morph.ads.GifEncoderTest;
import com.evmelio.animal.morph.ads.HistoryDatabase;
import com.evmelio.animal.morph.ads.SampleFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageReader;

/**
 * Jobs 14 and 15: saving and sharing the picture and the GIF from ProcessActivity's share box.
 */
@RunWith( RobolectricTestRunner.class )
public class SaveShareTest {
	static ProcessActivity morphing() throws Exception {
		ProcessActivity pa = ProcessTest.openProcess();
		ProcessTest.item( pa, 0 ).performClick();
		AppHost.idleUntil( 5000, () -> !pa.busy );
		AppHost.idleUntil( 400, () -> false );
		pa.findViewById( R.id.process_linbtn_share ).performClick();
		return pa;
	}

	static Intent sent( ProcessActivity pa ) {
		Intent chooser = shadowOf( pa ).getNextStartedActivity();
		return chooser.getParcelableExtra( Intent.EXTRA_INTENT );
	}

	@Test
	public void savePictureWritesFrameWithWatermarkAndSharePictureSendsIt() throws Exception {
		ProcessActivity pa = morphing();
		pa.findViewById( R.id.process_linbtn_s_save_pic ).performClick();
		Intent scan = shadowOf( RuntimeEnvironment.getApplication() ).getBroadcastIntents().get( 0 );
		assertEquals( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction() );
		File saved = new File( scan.getData().getPath() );
		assertTrue( saved.getParent().endsWith( "Pictures/AnimalMorph" ) );
		Bitmap jpeg = BitmapFactory.decodeFile( saved.getPath() );
		assertEquals( 640, jpeg.getWidth() );
		assertEquals( 830, jpeg.getHeight() );
		// The 30 px strip under the frame is black, with the white watermark text at its right.
		assertTrue( Color.red( jpeg.getPixel( 20, 815 ) ) < 30 );
		boolean text = false;
		for( int x = 400; x < 630; x++ ) text |= Color.red( jpeg.getPixel( x, 815 ) ) > 200;
		assertTrue( text );
		assertTrue( ProcessTest.distance( jpeg.getPixel( 320, 100 ), Color.BLACK ) > 30 );

		pa.findViewById( R.id.process_linbtn_s_share_pic ).performClick();
		Intent send = sent( pa );
		assertEquals( Intent.ACTION_SEND, send.getAction() );
		assertEquals( "image/jpeg", send.getType() );
		Uri stream = send.getParcelableExtra( Intent.EXTRA_STREAM );
		try( java.io.InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream( stream ) ) {
			assertEquals( 0xff, in.read() );
		}
	}

	/**
	 * Opens the options dialog through share GIF, picks size, quality and reverse, and waits for
	 * the render. Returns the saved file's frames.
	 */
	static ImageReader renderGif( ProcessActivity pa, int size, int quality, boolean reverse ) throws Exception {
		pa.findViewById( R.id.process_linbtn_s_share_gif ).performClick();
		AppHost.idleUntil( 0, () -> true );
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		((Spinner) options.findViewById( R.id.dialog_spin_res )).setSelection( size );
		((Spinner) options.findViewById( R.id.dialog_spin_quality )).setSelection( quality );
		((CheckBox) options.findViewById( R.id.dialog_cb_reverse )).setChecked( reverse );
		options.getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
		AppHost.idleUntil( 60000, () -> pa.saved );
		assertTrue( pa.saved );
		return GifEncoderTest.reader( Files.readAllBytes( new File( pa.saveOptions.path ).toPath() ) );
	}

	@Test
	public void saveGifAtTwoSettingsThenShare() throws Exception {
		SampleFiles.copySamples( RuntimeEnvironment.getApplication() );
		ProcessActivity pa = morphing();
		// Low: step 0.09 gives 12 forward frames, the held end frame, 12 back and the held start.
		ImageReader r = renderGif( pa, 0, 0, true );
		assertEquals( 26, r.getNumImages( true ) );
		assertEquals( 160, r.getWidth( 0 ) );
		assertEquals( 200, r.getHeight( 0 ) );
		assertEquals( 12, GifEncoderTest.delayOf( r, 0 ) );
		assertEquals( 100, GifEncoderTest.delayOf( r, 12 ) );
		assertEquals( 100, GifEncoderTest.delayOf( r, 25 ) );

		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue( done.isShowing() );
		done.getButton( AlertDialog.BUTTON_NEGATIVE ).performClick();
		AppHost.idleUntil( 0, () -> true );
		Intent send = sent( pa );
		assertEquals( "image/gif", send.getType() );
		done.dismiss();

		// Share GIF, once saved, sends the same file without rendering again, also after the
		// options were opened and cancelled.
		pa.findViewById( R.id.process_linbtn_s_save_gif ).performClick();
		AppHost.idleUntil( 0, () -> true );
		ShadowAlertDialog.getLatestAlertDialog().getButton( AlertDialog.BUTTON_NEGATIVE ).performClick();
		pa.findViewById( R.id.process_linbtn_s_share_gif ).performClick();
		assertEquals( send.getParcelableExtra( Intent.EXTRA_STREAM ), sent( pa ).getParcelableExtra( Intent.EXTRA_STREAM ) );

		// A new pick needs a new render. Medium without reverse: 15 frames and the held end.
		ProcessTest.item( pa, 1 ).performClick();
		AppHost.idleUntil( 5000, () -> !pa.busy );
		r = renderGif( pa, 1, 1, false );
		assertEquals( 16, r.getNumImages( true ) );
		assertEquals( 240, r.getWidth( 0 ) );
		assertEquals( 9, GifEncoderTest.delayOf( r, 0 ) );

		// Each save is in the GIF history, newest first, as the main screen and viewer read it.
		HistoryDatabase db = new HistoryDatabase( RuntimeEnvironment.getApplication() ).open();
		Cursor c = db.getAllSaved();
		assertEquals( 2, c.getCount() );
		c.moveToFirst();
		assertEquals( pa.saveOptions.path, c.getString( 1 ) );
		assertEquals( 240, c.getInt( 3 ) );
		assertEquals( 1, c.getInt( 5 ) );
		c.close();

		// A GIF that can't be written (its folder is a file now) shows an error, is not recorded,
		// and share GIF asks for a new render.
		File folder = new File( pa.saveOptions.path ).getParentFile(), aside = new File( folder.getPath() + "_aside" );
		assertTrue( folder.renameTo( aside ) );
		assertTrue( folder.createNewFile() );
		pa.findViewById( R.id.process_linbtn_s_save_gif ).performClick();
		AppHost.idleUntil( 0, () -> true );
		ShadowAlertDialog.getLatestAlertDialog().getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
		AppHost.idleUntil( 60000, () -> !pa.busy );
		assertFalse( pa.busy );
		assertFalse( pa.saved );
		assertEquals( "Error", ShadowToast.getTextOfLatestToast() );
		assertEquals( 2, db.getAllSaved().getCount() );
		db.close();
	}
}
