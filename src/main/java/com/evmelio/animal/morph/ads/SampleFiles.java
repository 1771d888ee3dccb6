package com.evmelio.animal.morph.ads;

import android.content.Context;

/**
 * The data files the face detector reads, copied into the app's data on first run.
 */
public class SampleFiles {
	public static void copySamples( Context context ) {
		AppState.ensureProcessor();
		if( !AppState.processor.cascadesReady( context ) ) AppState.processor.copyCascades( context );
	}
}
