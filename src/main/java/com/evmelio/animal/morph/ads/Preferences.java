/*
 * Wraps one private SharedPreferences file and reads or writes single values by key.
 */
package com.evmelio.animal.morph.ads;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's key/value settings. Missing keys read as false, null or 0.
 */
public class Preferences {
	SharedPreferences prefs;

	public Preferences( Context context ) {
		prefs = context.getSharedPreferences( "morph_prefs", Context.MODE_PRIVATE );
	}

	public boolean getBoolean( String key ) {
		return prefs.getBoolean( key, false );
	}

	public void putBoolean( String key, boolean v ) {
		// apply writes to disk in the background; a read right afterwards already sees the new
		// value in memory.
		prefs.edit().putBoolean( key, v ).apply();
	}

	public String getString( String key ) {
		return prefs.getString( key, null );
	}

	public void putString( String key, String v ) {
		prefs.edit().putString( key, v ).apply();
	}

	/**
	 * This class has no putInt, so ints can only be read here.
	 */
	public int getInt( String key ) {
		return prefs.getInt( key, 0 );
	}
}
