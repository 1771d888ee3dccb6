/*
 * Shows one promoted app as a full-screen icon, loaded by ImageLoader from the path or web address
 * in the intent. A tap opens the market link with a view intent and closes this screen.
 */
package com.velvitia.base.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.velvitia.base.image.ImageLoader;

/**
 * Shows a promoted app's icon ("icon_path"); a tap opens its market link ("market_uri").
 */
public class BannerActivity extends Activity implements View.OnClickListener {
	String marketUri = null;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		marketUri = getIntent().getStringExtra( "market_uri" );
		ImageView icon = new ImageView( this );
		icon.setScaleType( ImageView.ScaleType.FIT_CENTER );
		icon.setOnClickListener( this );
		setContentView( icon );
		ImageLoader loader = new ImageLoader( this );
		// Decodes the icon at up to 512 pixels a side, instead of the loader's 200, so it stays
		// sharp full screen.
		loader.maxSize = 512;
		loader.displayImage( getIntent().getStringExtra( "icon_path" ), icon );
	}

	@Override
	public void onClick( View v ) {
		startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( marketUri ) ) );
		finish();
	}
}
