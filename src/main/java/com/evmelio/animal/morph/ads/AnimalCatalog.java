/*
 * Builds morph images and list entries from resource arrays read by index: the points array gives
 * a face-point string and the images array a drawable. Entries are added in the names array's
 * order, so when the list starts empty an entry's position matches its array index.
 */
package com.evmelio.animal.morph.ads;

import android.content.Context;
import android.content.res.TypedArray;

import com.evmelio.animal.morph.R;
import com.evmelio.animal.morph.adapter.AnimalEntry;
import com.velvitia.base.landmarks.ImageSource;

import java.util.List;

/**
 * The animals to morph into (res/values/catalog.xml): a name, an image and its face points, in a
 * 640x800 frame.
 */
public class AnimalCatalog {
	public static MorphImage createAnimal( Context ctx, int index, int width, int height ) {
		return create( ctx, R.array.animal_points, R.array.animal_images, index );
	}

	public static void addAnimals( List<AnimalEntry> list ) {
		addEntries( list, R.array.animal_names );
	}

	/**
	 * An index with no image resource reads as id 0. The TypedArray is recycled right after the
	 * single read because only that one id is needed.
	 */
	static MorphImage create( Context ctx, int pointsRes, int imagesRes, int index ) {
		String[] points = ctx.getResources().getStringArray( pointsRes );
		TypedArray images = ctx.getResources().obtainTypedArray( imagesRes );
		int image = images.getResourceId( index, 0 );
		images.recycle();
		MorphImage mi = new MorphImage( new ImageSource( points[index] ), 640, 800 );
		mi.loadFromResource( ctx, image );
		return mi;
	}

	/**
	 * Reads names through AppState.appContext rather than a passed context, so that context must
	 * be set first. Each entry gets only a name, leaving type 0 and path null.
	 */
	static void addEntries( List<AnimalEntry> list, int namesRes ) {
		for( String name : AppState.appContext.getResources().getStringArray( namesRes ) ) {
			AnimalEntry e = new AnimalEntry();
			e.name = name;
			list.add( e );
		}
	}
}
