package com.evmelio.animal.morph;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import stubs.ConfigServer;

/**
 * The host's part under Robolectric: the config stand-in server, the user's permission answer,
 * and activities built from the intents the app starts.
 */
public class AppHost {
	public static final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	public static ConfigServer startServer() throws Exception {
		return new ConfigServer( 8642, new File( "stubs/server" ) ).start();
	}

	/**
	 * The device's shared storage is mounted, and Robolectric's public folders lie under its root,
	 * as on a device. Each test has a new root, so the FileProvider's paths, which it keeps for
	 * the life of the process, are dropped too.
	 */
	public static void mountStorage() {
		ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
		ShadowEnvironment.setExternalStorageDirectory( Environment.getExternalStoragePublicDirectory( null ).toPath() );
		try {
			java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField( "sCache" );
			cache.setAccessible( true );
			((java.util.Map<?, ?>) cache.get( null )).clear();
		} catch( ReflectiveOperationException e ) {
			throw new IllegalStateException( e );
		}
	}

	public static void grantStorage() {
		mountStorage();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf( app ).grantPermissions( Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE );
	}

	/**
	 * The user grants the storage permission on the system's request screen, which covers the
	 * activity, last launched, until the answer.
	 */
	public static void grantWhenAsked( Activity a ) {
		ActivityController<?> ctl = controllers.get( controllers.size() - 1 );
		ctl.pause();
		grantStorage();
		a.onRequestPermissionsResult( shadowOf( a ).getLastRequestedPermission().requestCode,
				new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[]{ android.content.pm.PackageManager.PERMISSION_GRANTED, android.content.pm.PackageManager.PERMISSION_GRANTED } );
		ctl.resume();
	}

	public static <T extends Activity> T launch( Class<T> c, Intent intent ) {
		if( controllers.isEmpty() ) initNativeGraphics();
		mountStorage();
		ActivityController<T> ctl = Robolectric.buildActivity( c, intent ).setup();
		controllers.add( ctl );
		return ctl.get();
	}

	/**
	 * Under Robolectric the native graphics' JNI constants must first be set up on the main
	 * thread, as a device's zygote does; a first decode off it aborts the process.
	 */
	static void initNativeGraphics() {
		android.graphics.BitmapFactory.decodeFile( "stubs/server/icons/app_cards.png" );
	}

	/**
	 * Runs the main looper, its clock keeping step with real time, letting background work go on,
	 * until done says so or ms pass.
	 */
	public static void idleUntil( long ms, java.util.function.BooleanSupplier done ) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf( Looper.getMainLooper() ).idleFor( java.time.Duration.ofMillis( 20 ) );
			if( done.getAsBoolean() ) return;
			Thread.sleep( 20 );
		} while( System.currentTimeMillis() < end );
	}

	/**
	 * Waits for the next activity that from starts and builds it, or returns null.
	 */
	public static Activity follow( Activity from, long ms ) throws Exception {
		final Intent[] next = new Intent[1];
		idleUntil( ms, () -> (next[0] = shadowOf( from ).getNextStartedActivity()) != null );
		if( next[0] == null || next[0].getComponent() == null ) return null;
		Class<? extends Activity> c = Class.forName( next[0].getComponent().getClassName() ).asSubclass( Activity.class );
		return launch( c, next[0] );
	}

	public static File screenshot( Activity a, String name ) throws Exception {
		View root = a.getWindow().getDecorView();
		if( root.getWidth() == 0 ) {
			root.measure( View.MeasureSpec.makeMeasureSpec( 480, View.MeasureSpec.EXACTLY ), View.MeasureSpec.makeMeasureSpec( 800, View.MeasureSpec.EXACTLY ) );
			root.layout( 0, 0, 480, 800 );
		}
		Bitmap b = Bitmap.createBitmap( root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888 );
		root.draw( new android.graphics.Canvas( b ) );
		File dir = new File( "target/screens" );
		dir.mkdirs();
		File f = new File( dir, name + ".png" );
		FileOutputStream os = new FileOutputStream( f );
		b.compress( Bitmap.CompressFormat.PNG, 100, os );
		os.close();
		return f;
	}
}
