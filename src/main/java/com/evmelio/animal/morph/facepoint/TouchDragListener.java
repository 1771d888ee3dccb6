/*
 * Receives pad drag offsets and the end of a one-finger drag.
 */
package com.evmelio.animal.morph.facepoint;

public interface TouchDragListener {
	void onDrag(float dx, float dy);

	void onDragEnd();
}
