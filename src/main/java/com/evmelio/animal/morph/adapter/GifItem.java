package com.evmelio.animal.morph.adapter;

/**
 * One saved GIF of the history list; label is what the list shows.
 */
public class GifItem {
	public String path;
	public String label;
	public int uid;
	public int width;
	public int height;
	public int smooth;
	public long date;

	@Override
	public String toString() {
		return label;
	}
}
