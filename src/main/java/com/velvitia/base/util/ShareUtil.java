package com.velvitia.base.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Hands files and text to other apps with ACTION_SEND; files go through the app's FileProvider.
 */
public class ShareUtil {
	static void sendFile( Context context, String path, String mime ) {
		Uri uri = FileProvider.getUriForFile( context, context.getPackageName() + ".provider", new File( path ) );
		Intent it = new Intent( Intent.ACTION_SEND );
		it.setType( mime );
		it.putExtra( Intent.EXTRA_STREAM, uri );
		it.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
		context.startActivity( Intent.createChooser( it, null ) );
	}

	public static void shareFile( Context context, String path ) {
		sendFile( context, path, "image/gif" );
	}

	public static void shareGif( Context context, String path ) {
		sendFile( context, path, "image/gif" );
	}

	public static void shareImage( Context context, String path ) {
		sendFile( context, path, "image/jpeg" );
	}

	public static void sendText( Context context, String text ) {
		Intent it = new Intent( Intent.ACTION_SEND );
		it.setType( "text/plain" );
		it.putExtra( Intent.EXTRA_TEXT, text );
		context.startActivity( Intent.createChooser( it, null ) );
	}

	/**
	 * Takes a package name or a market link ending in id=<package>.
	 */
	public static boolean isAppInstalled( Context context, String s ) {
		String pkg = s.contains( "id=" ) ? s.substring( s.indexOf( "id=" ) + 3 ) : s;
		try {
			context.getPackageManager().getPackageInfo( pkg, 0 );
			return true;
		} catch( PackageManager.NameNotFoundException e ) {
			return false;
		}
	}
}
