/*
 * Reads the whole stream a subclass supplies, decodes it as UTF-8 and shows it padded inside a
 * ScrollView, so long texts scroll.
 */
package com.velvitia.base.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the text of openTextStream in a scrolling view. A null stream shows no text.
 */
public abstract class TextReaderActivity extends Activity {
	/**
	 * Called once, from onCreate. It may return null, which shows empty text.
	 */
	public abstract InputStream openTextStream();

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		TextView text = new TextView( this );
		// Turns 16 dp into pixels; at density 2 this is 32.
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		text.setPadding( pad, pad, pad, pad );
		text.setText( readText( openTextStream() ) );
		ScrollView scroll = new ScrollView( this );
		scroll.addView( text );
		setContentView( scroll );
	}

	static String readText( InputStream in ) {
		if( in == null ) return "";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		try {
			int n;
			while( (n = in.read( buf )) > 0 ) out.write( buf, 0, n );
			in.close();
			// Decoding only after the whole stream is buffered keeps intact a multi-byte character
			// that straddles two reads.
			return out.toString( "UTF-8" );
		} catch( IOException e ) {
			e.printStackTrace();
			return "";
		}
	}
}
