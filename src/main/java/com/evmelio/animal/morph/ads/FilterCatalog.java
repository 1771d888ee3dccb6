package com.evmelio.animal.morph.ads;

import android.content.Context;

import com.evmelio.animal.morph.R;
import com.evmelio.animal.morph.adapter.AnimalEntry;

import java.util.List;

/**
 * The filters (fantasy faces) to morph into, kept like the animals.
 */
public class FilterCatalog {
	public static MorphImage createFilter( Context ctx, int index, int width, int height ) {
		return AnimalCatalog.create( ctx, R.array.filter_points, R.array.filter_images, index );
	}

	public static void addFilters( List<AnimalEntry> list ) {
		AnimalCatalog.addEntries( list, R.array.filter_names );
	}
}
