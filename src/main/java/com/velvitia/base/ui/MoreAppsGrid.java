/*
 * Builds a three-column grid of app tiles inside a given LinearLayout. Each row is a horizontal
 * LinearLayout with three equal-weight cells, and each cell holds either an icon-and-title tile or
 * an empty padding cell. Before an icon is loaded through ImageLoader, its cached file is deleted
 * if it is older than seven days. Tapping a tile reports a "moreapp" event with its title and link
 * to the listener, if one is set, and shows the link in a toast.
 */
package com.velvitia.base.ui;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvitia.base.image.ImageLoader;
import com.velvitia.base.util.AppResources;
import com.velvitia.base.util.DisplayUtil;
import com.velvitia.base.util.ToastUtil;

import java.io.File;
import java.util.List;

public class MoreAppsGrid {
	Context context = null;
	Activity activity = null;
	ImageLoader imageCache = null;
	ActionListener listener = null;
	
	public MoreAppsGrid( Activity parent, Context context )
	{
		this.context = context;
		this.activity = parent;
		imageCache = new ImageLoader( context );
		// Set once here, so every icon this grid loads shares it.
		imageCache.maxSize = 96;
	}
	
    private Context getContext() {
        return context;
    }
	
    private void showToast( String text )
    {
    	ToastUtil.show( getContext(), text );
    }
    
	
	/**
	 * 표 작성
	 */
	public void addAppGrid( LinearLayout container, List<AppItem> list, int fontSize, boolean usingFontColor, int fontColor )
	{
		// There are (size + 2)/3 rows. For example, seven items give 3 rows, and the last row holds
		// one tile and two spacers.
		int rows = (list.size()+2)/3;
		for( int i=0; i<rows; i++ )
		{
			LinearLayout horizontal = new LinearLayout( getContext() );
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
			horizontal.setLayoutParams( param );
			horizontal.setOrientation( LinearLayout.HORIZONTAL );
			
			for(int j=0; j<3; j++ )
			{
				// Cells are filled row by row: row 1, column 2 is item 5.
				final int idx = i*3+j;
				if( idx < list.size() )
				{
					final AppItem item = list.get( idx );
					
					LinearLayout view = new LinearLayout( getContext() );
					// Width 0 with weight 1 splits the row equally. Spacer cells use the same, so
					// tiles in a short last row keep the width of tiles in full rows.
					LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams( 0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f );
					view.setLayoutParams( param2 );
					view.setPadding( 10, 10, 10, 10 );
					view.setGravity( Gravity.CENTER );
					view.setOrientation( LinearLayout.VERTICAL );
					view.setBackgroundResource( AppResources.Icons.selector_more_app );
					view.setClickable( true );
					// The listener field is read at click time, so a setListener call after the
					// grid is built still takes effect.
					view.setOnClickListener( new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if( listener != null ) {
								listener.trackEvent( "moreapp", item.title, item.link );
							}
							showToast( item.link );
						}
					});
					
					// cached icons older than a week (in seconds) are dropped
					final int SEVEN_DAYS = 60 * 60 * 24 * 7;
					final ImageView icon = new ImageView( getContext() );
					// The icon is a square 64 dp wide, converted to pixels.
					final int s = DisplayUtil.dpToPx(getContext(), 64);
					LinearLayout.LayoutParams iparam = new LinearLayout.LayoutParams( s, s );
					icon.setLayoutParams( iparam );
					File cacheFile = imageCache.getCacheFile( item.iconUrl );
					if( cacheFile != null && cacheFile.exists() ){
						// The age is in seconds: a file eight days old gives 691200, which is more
						// than 604800, so it is deleted before displayImage runs.
						long diff = (System.currentTimeMillis() - cacheFile.lastModified()) / 1000;
						if( diff > (SEVEN_DAYS) )
							cacheFile.delete();
					}
					imageCache.displayImage( item.iconUrl, icon );
				    	
				    	
				    final TextView label = new TextView( getContext() );
					LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
					label.setLayoutParams( lparam );
					label.setGravity( Gravity.CENTER );
					label.setText( item.title );
					// A negative fontSize keeps the TextView's default size, and fontColor is
					// applied only when usingFontColor is true.
					if( fontSize >= 0 )
						label.setTextSize( fontSize );
					if( usingFontColor )
						label.setTextColor( fontColor );
					label.setPadding( 5, 5, 5, 5 );
					
					view.addView( icon );
					view.addView( label );
					
					horizontal.addView( view );
				}
				else
				{
					// Spacer cells fill the unused columns of the last row and have no background
					// or click handling.
					LinearLayout view = new LinearLayout( getContext() );
					LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams( 0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f );
					view.setLayoutParams( param2 );
					view.setPadding( 7, 7, 7, 7 );
					view.setGravity( Gravity.CENTER );
					view.setOrientation( LinearLayout.VERTICAL );
					horizontal.addView( view );
				}
			}
			
			// Rows are appended after the container's existing children, so calling this again
			// adds a second grid.
			container.addView( horizontal );
		}
	}

	public void setListener( ActionListener li )
	{
		this.listener = li;
	}
	
}
