package com.velvitia.base.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.velvitia.base.util.BitmapUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Shows a local image file or a remote image in an ImageView, decoded off the main thread to at
 * most maxSize pixels a side. Remote images are kept in the cache folder. A recycled view shows
 * only the image it last asked for.
 */
public class ImageLoader {
	public int maxSize = 200;
	Context context;

	public ImageLoader( Context context ) {
		this.context = context;
	}

	public File getCacheFile( String url ) {
		if( url == null || url.length() == 0 ) return null;
		return new File( context.getCacheDir(), "img_" + Integer.toHexString( url.hashCode() ) );
	}

	public void displayImage( final String urlOrPath, final ImageView iv ) {
		iv.setTag( urlOrPath );
		iv.setImageDrawable( null );
		if( urlOrPath == null ) return;
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground( Void... params ) {
				String path = urlOrPath;
				if( urlOrPath.startsWith( "http" ) ) {
					File cache = getCacheFile( urlOrPath );
					if( !cache.exists() && !download( urlOrPath, cache ) ) return null;
					path = cache.getAbsolutePath();
				}
				return BitmapUtil.loadBitmap( context, path, maxSize, maxSize );
			}

			@Override
			protected void onPostExecute( Bitmap b ) {
				if( b != null && urlOrPath.equals( iv.getTag() ) ) iv.setImageBitmap( b );
			}
		}.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
	}

	static boolean download( String url, File dst ) {
		try {
			InputStream in = new URL( url ).openStream();
			OutputStream out = new FileOutputStream( dst );
			byte[] buf = new byte[8192];
			int n;
			while( (n = in.read( buf )) > 0 ) out.write( buf, 0, n );
			in.close();
			out.close();
			return true;
		} catch( Exception e ) {
			e.printStackTrace();
			return false;
		}
	}
}
