/*
 * Lets a caller learn which face point a tap selected in the editing view.
 */
package com.evmelio.animal.morph.facepoint;

public interface FacePointHitListener {
	void onFacePointHit(int drag);
}
