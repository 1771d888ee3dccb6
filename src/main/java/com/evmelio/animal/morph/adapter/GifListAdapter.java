/*
 * Backs the saved-GIF history list, showing each GifItem's label. The adapter and this class share
 * one list, so addItem, removeItem and clearItems change the rows that getGifItem and the list
 * read.
 */
package com.evmelio.animal.morph.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

public class GifListAdapter extends ArrayAdapter<GifItem> {
	List<GifItem> items;

	public GifListAdapter( Context context, int layoutRes, int textViewId, List<GifItem> items ) {
		super( context, layoutRes, textViewId, items );
		this.items = items;
	}

	/**
	 * A position outside the list throws IndexOutOfBoundsException.
	 */
	public GifItem getGifItem( int position ) {
		return items.get( position );
	}

	public void addItem( String path, String label, int uid, int width, int height, int smooth, long date ) {
		GifItem item = new GifItem();
		item.path = path;
		item.label = label;
		item.uid = uid;
		item.width = width;
		item.height = height;
		item.smooth = smooth;
		item.date = date;
		items.add( item );
	}

	/**
	 * Stops at the first match, so when two items share a path only the earlier one is removed; if
	 * nothing matches, the list is unchanged.
	 */
	public void removeItem( String path ) {
		for( int i = 0; i < items.size(); i++ ) {
			if( items.get( i ).path.equals( path ) ) {
				items.remove( i );
				return;
			}
		}
	}

	public void clearItems() {
		items.clear();
	}
}
