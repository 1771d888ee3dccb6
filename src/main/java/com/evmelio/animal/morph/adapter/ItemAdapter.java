package com.evmelio.animal.morph.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Shows the entries' names. It keeps the given list, so entries added to it later show too.
 */
public class ItemAdapter extends ArrayAdapter<AnimalEntry> {
	public ItemAdapter( Context context, int layoutRes, int textViewId, List<AnimalEntry> list ) {
		super( context, layoutRes, textViewId, list );
	}

	public AnimalEntry getEntry( int position ) {
		return getItem( position );
	}
}
