/*
 * Receives a view's new paused state.
 */
package com.evmelio.animal.morph.surface;

public interface PauseListener {
	public void onPausedChanged( boolean state );
}
