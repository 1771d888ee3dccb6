/*
 * Exercises the launcher path, where IntroActivity fetches configuration from a local ConfigServer
 * and then hands over to MainActivity. It also covers the main screen's more-apps grid, its
 * promotion banner, the storage permission flow, the consent-driven banner and the first-run
 * copying of face cascade files. The config reply fills static fields on AppState, so resetState
 * sets them back to the defaults the tests compare against, and stopServer shuts down any server a
 * test started. Tests without a server check that the app falls back to those defaults, and
 * multipart sends a raw request through RequestTask against the same server.
 */
package com.evmelio.animal.morph;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evmelio.animal.morph.ads.AppState;
import com.evmelio.animal.morph.ads.HistoryDatabase;
import com.evmelio.animal.morph.ads.SampleFiles;
import com.google.android.gms.ads.AdView;
import com.velvitia.base.net.ApiRequest;
import com.velvitia.base.net.RequestTask;
import com.velvitia.base.ui.BannerActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stubs.ConfigServer;

/**
 * Jobs 1, 3, 4, 5, 6 (main screen) and 16, from the launcher as the app joins itself.
 */
@RunWith( RobolectricTestRunner.class )
public class MainScreenTest {
	ConfigServer server;

	@Before
	public void resetState() {
		// AppState fields are static, so these lines restore the defaults that
		// launchWithServerDownOpensMainWithDefaults expects and that the consent banner test reads
		// as page 12.
		AppState.adPageMain = 12;
		AppState.pbType = 0;
		AppState.moreAppItems.clear();
		AppState.promoItems.clear();
		AppState.processor = null;
		System.clearProperty( "consent.inEea" );
	}

	@After
	public void stopServer() {
		// Only the tests that start a server set this field; in every other test it stays null.
		if( server != null ) server.stop();
	}

	MainActivity launchFromIntro() throws Exception {
		IntroActivity intro = AppHost.launch( IntroActivity.class, null );
		// Waits up to 15000 for the intro to start the next activity, and requires the intro to
		// finish itself at the handover.
		MainActivity main = (MainActivity) AppHost.follow( intro, 15000 );
		assertTrue( intro.isFinishing() );
		return main;
	}

	@Test
	public void launchLoadsConfigThenOpensMain() throws Exception {
		server = AppHost.startServer();
		AppHost.grantStorage();
		MainActivity main = launchFromIntro();
		assertNotNull( main );
		// Exactly one config request is made per launch, and its body carries the app tag.
		assertEquals( 1, server.requests );
		assertTrue( server.lastBody.contains( "app_tag=gifanimal" ) );
		// These values come from the server's reply and replace the 12 and 0 set in resetState.
		assertEquals( 3, AppState.adPageMain );
		assertEquals( 6, AppState.adPageGifViewer );
		assertEquals( 1, AppState.pbType );
		assertEquals( 4, AppState.moreAppItems.size() );
		assertEquals( "Face Puzzle", AppState.moreAppItems.get( 0 ).title );
		assertEquals( "market://details?id=com.evmelio.face.puzzle", AppState.promoItems.get( 0 ).marketUri );
	}

	@Test
	public void launchWithServerDownOpensMainWithDefaults() throws Exception {
		MainActivity main = launchFromIntro();
		assertNotNull( main );
		// With no server, adPageMain keeps its 12, no more-apps items arrive, and the more-apps
		// header stays hidden.
		assertEquals( 12, AppState.adPageMain );
		assertEquals( 0, AppState.moreAppItems.size() );
		assertEquals( View.GONE, main.findViewById( R.id.main_lin_moreapp_header ).getVisibility() );
	}

	@Test
	public void moreAppsShowsTilesAndOpensMarket() throws Exception {
		server = AppHost.startServer();
		AppHost.grantStorage();
		MainActivity main = launchFromIntro();
		LinearLayout grid = main.findViewById( R.id.main_lin_moreapp );
		// Four apps give two rows of three cells.
		assertEquals( 2, grid.getChildCount() );
		// Row 0, cell 1 holds the second app; each tile keeps its icon at index 0 and its title at
		// index 1.
		final ViewGroup tile = (ViewGroup) ((ViewGroup) grid.getChildAt( 0 )).getChildAt( 1 );
		assertEquals( "Photo Booth", ((TextView) tile.getChildAt( 1 )).getText().toString() );
		// The icon loads asynchronously, so the test waits up to 10000 for a drawable before
		// checking its 96 pixel width.
		AppHost.idleUntil( 10000, () -> ((ImageView) tile.getChildAt( 0 )).getDrawable() != null );
		assertEquals( 96, ((BitmapDrawable) ((ImageView) tile.getChildAt( 0 )).getDrawable()).getBitmap().getWidth() );

		tile.performClick();
		// The tap is observed through a toast carrying the market URI, which is what the test
		// reads.
		assertEquals( "market://details?id=com.evmelio.photo.booth", ShadowToast.getTextOfLatestToast() );
	}

	@Test
	public void promotionOpensBannerWhoseTapOpensMarket() throws Exception {
		server = AppHost.startServer();
		AppHost.grantStorage();
		MainActivity main = launchFromIntro();
		// Once the config is loaded, the main screen starts a banner activity for the first
		// promotion; its icon is found by a tag equal to the promotion's icon path.
		BannerActivity banner = (BannerActivity) AppHost.follow( main, 1000 );
		assertNotNull( banner );
		final ImageView icon = (ImageView) banner.findViewById( android.R.id.content ).findViewWithTag( AppState.promoItems.get( 0 ).iconPath );
		AppHost.idleUntil( 10000, () -> icon.getDrawable() != null );
		assertNotNull( icon.getDrawable() );
		icon.performClick();
		Intent market = shadowOf( banner ).getNextStartedActivity();
		assertEquals( Intent.ACTION_VIEW, market.getAction() );
		assertEquals( "market://details?id=com.evmelio.face.puzzle", market.getDataString() );
		// A tap on the icon opens the market view and closes the banner.
		assertTrue( banner.isFinishing() );
	}

	/**
	 * A multipart request posts its fields and files; a refused reply or a file that can't be
	 * read fails it.
	 */
	@Test
	public void multipartRequestSendsFieldsAndFileOrFails() throws Exception {
		server = AppHost.startServer();
		AppHost.grantStorage();
		MainActivity main = launchFromIntro();
		File file = new File( main.getCacheDir(), "upload.txt" );
		Files.write( file.toPath(), "face data".getBytes( "UTF-8" ) );
		assertFalse( multipart( main, "/config", file.getPath() ).failed );
		// The field and the file body are matched in the raw body with CRLF separators, as the
		// multipart form format lays them out.
		assertTrue( server.lastBody.contains( "name=\"app_tag\"\r\n\r\ngifanimal\r\n" ) );
		assertTrue( server.lastBody.contains( "\r\n\r\nface data\r\n" ) );
		// /none is a path the server does not answer, and the .gone suffix names a file that does
		// not exist; both must leave the request marked failed.
		assertTrue( multipart( main, "/none", file.getPath() ).failed );
		assertTrue( multipart( main, "/config", file.getPath() + ".gone" ).failed );
	}

	static ApiRequest multipart( Activity a, String path, String file ) throws Exception {
		// A one-element array lets the anonymous request set the completion flag that the wait
		// below polls.
		final boolean[] done = { false };
		ApiRequest req = new ApiRequest( null ) {
			@Override
			public void parseResponse( JSONObject data ) {
			}

			@Override
			public void onComplete() {
				done[0] = true;
			}
		};
		req.multipart = true;
		// The request goes to the local server on port 8642 and carries one file; the wait allows
		// up to 15000 for onComplete.
		req.setUrl( "http://127.0.0.1:8642" + path );
		req.getUploadFiles().add( file );
		new RequestTask( a, "gifanimal" ).execute( req );
		AppHost.idleUntil( 15000, () -> done[0] );
		assertTrue( done[0] );
		return req;
	}

	@Test
	public void storagePermissionAskedThenSetupOnGrant() throws Exception {
		// GIFs were saved by a former run, then the permission was revoked.
		SampleFiles.copySamples( RuntimeEnvironment.getApplication() );
		HistoryDatabase db = new HistoryDatabase( RuntimeEnvironment.getApplication() ).open();
		db.addGifHistory( "/saved.gif", 240, 300, 1 );
		db.close();
		MainActivity main = AppHost.launch( MainActivity.class, null );
		// Without the permission, launch asks for it with request code 109 and leaves gifAdapter
		// unset until the grant.
		assertEquals( 109, shadowOf( main ).getLastRequestedPermission().requestCode );
		assertNull( main.gifAdapter );
		AppHost.grantWhenAsked( main );
		assertTrue( main.findViewById( R.id.main_lin_start ).hasOnClickListeners() );
		// The single history row gives one adapter entry, and the horizontal list becomes visible.
		assertEquals( 1, main.gifAdapter.getCount() );
		assertEquals( View.VISIBLE, main.findViewById( R.id.main_lin_hlist ).getVisibility() );
	}

	@Test
	public void storagePermissionDeniedShowsDialog() throws Exception {
		MainActivity main = AppHost.launch( MainActivity.class, null );
		assertEquals( "android.content.pm.action.REQUEST_PERMISSIONS", shadowOf( main ).getNextStartedActivity().getAction() );
		int[] denied = { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED };
		String[] perms = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
		// Calling the result callback directly plays the user's denial of both permissions.
		main.onRequestPermissionsResult( 109, perms, denied );
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals( "Setting", dialog.getButton( AlertDialog.BUTTON_POSITIVE ).getText().toString() );
		assertEquals( "Exit", dialog.getButton( AlertDialog.BUTTON_NEGATIVE ).getText().toString() );
		dialog.getButton( AlertDialog.BUTTON_POSITIVE ).performClick();
		AppHost.idleUntil( 0, () -> true );
		// With no rationale to show, the dialog's positive button opens the app's page in the
		// system settings.
		assertEquals( android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf( main ).getNextStartedActivity().getAction() );

		// Once the system reports that a rationale should be shown, the same denial offers Try
		// again instead, and Exit finishes the activity.
		shadowOf( RuntimeEnvironment.getApplication().getPackageManager() ).setShouldShowRequestPermissionRationale( Manifest.permission.WRITE_EXTERNAL_STORAGE, true );
		main.onRequestPermissionsResult( 109, perms, denied );
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		Button retry = dialog.getButton( AlertDialog.BUTTON_POSITIVE );
		assertEquals( "Try again", retry.getText().toString() );
		dialog.getButton( AlertDialog.BUTTON_NEGATIVE ).performClick();
		AppHost.idleUntil( 0, () -> true );
		assertTrue( main.isFinishing() );
	}

	@Test
	public void bannerFollowsConsentAnswer() throws Exception {
		AppHost.grantStorage();
		MainActivity main = AppHost.launch( MainActivity.class, null );
		AppHost.idleUntil( 100, () -> false );
		AdView ad = (AdView) ((LinearLayout) main.findViewById( R.id.main_lin_advertise )).getChildAt( 0 );
		// Outside the EEA the banner is personalized; with the property set, a fresh launch gets a
		// non-personalized banner labelled with page 12, the adPageMain value from resetState.
		assertTrue( ad.isPersonalized() );

		System.setProperty( "consent.inEea", "true" );
		main = AppHost.launch( MainActivity.class, null );
		AppHost.idleUntil( 100, () -> false );
		ad = (AdView) ((LinearLayout) main.findViewById( R.id.main_lin_advertise )).getChildAt( 0 );
		assertFalse( ad.isPersonalized() );
		assertTrue( ad.getText().toString().contains( "page 12" ) );
	}

	@Test
	public void firstRunCopiesCascadesWhileTapsWait() throws Exception {
		AppHost.grantStorage();
		File dir = RuntimeEnvironment.getApplication().getDir( "mdata", 0 );
		// The cascade files are absent before the first launch; the activity stays busy while it
		// copies them into the app's mdata directory.
		assertFalse( new File( dir, "haarcascade_frontalface_alt2.xml" ).exists() );
		final MainActivity main = AppHost.launch( MainActivity.class, null );
		AppHost.idleUntil( 5000, () -> !main.busy );
		assertFalse( main.busy );
		assertFalse( main.initializing );
		for( String name : new String[]{ "haarcascade_frontalface_alt2", "haarcascade_mcs_lefteye", "haarcascade_mcs_righteye" } ) {
			assertTrue( new File( dir, name + ".xml" ).length() > 0 );
		}
		// The processor created during setup must find all three cascades ready.
		assertTrue( AppState.processor.cascadesReady( main ) );
	}
}
