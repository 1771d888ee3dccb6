package com.evmelio.animal.morph;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ConfigServer;

/**
 * The start: runs the manifest's launcher activity in Robolectric, the app's host here. It starts
 * the config stand-in server, grants the storage permission as a user would, launches
 * IntroActivity, follows each activity the app starts, and prints and draws each screen
 * (target/screens/). Run with: mvn -q test -Dtest=StartApp
 */
@RunWith( RobolectricTestRunner.class )
public class StartApp {
	@Test
	public void start() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		ConfigServer server = AppHost.startServer();
		try {
			AppHost.grantStorage();
			Activity screen = AppHost.launch( IntroActivity.class, null );
			for( int i = 1; screen != null; i++ ) {
				AppHost.idleUntil( 1500, () -> false );
				String name = i + "_" + screen.getClass().getSimpleName();
				System.out.println( "Screen " + name + " -> " + AppHost.screenshot( screen, name ) );
				screen = AppHost.follow( screen, 15000 );
			}
		} finally {
			server.stop();
		}
	}
}
