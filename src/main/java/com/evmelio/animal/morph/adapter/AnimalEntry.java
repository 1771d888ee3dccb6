package com.evmelio.animal.morph.adapter;

/**
 * One morph target of the list: an animal, a filter, or an earlier face (path).
 */
public class AnimalEntry {
	public String name;
	public int type;
	public String path;

	@Override
	public String toString() {
		return name;
	}
}
