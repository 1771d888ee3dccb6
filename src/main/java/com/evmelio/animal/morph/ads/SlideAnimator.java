/*
 * Shows or hides a LinearLayout with a slide animation from the app's anim resources; the two
 * public methods only choose the up or down in/out pair and pass the flag on to toggleSlide.
 */
package com.evmelio.animal.morph.ads;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.evmelio.animal.morph.R;

public class SlideAnimator {

	public static void toggleSlideUp(LinearLayout view, Context context, boolean isUp) {
		final int aIn = R.anim.anim_up_in;
		final int aOut = R.anim.anim_up_out;

		toggleSlide(view, context, isUp, aIn, aOut);
	}

	/**
	 * Acts only on a real change: showing needs the view GONE, hiding needs it VISIBLE, so an
	 * INVISIBLE view is left alone. Visibility switches at once, then the chosen animation starts
	 * on the view.
	 */
	private static void toggleSlide(LinearLayout view, Context context, boolean show, int aIn, int aOut) {
		Animation a = null;
		if (show) {
			if (view.getVisibility() != View.GONE) {
				return;
			}
			a = AnimationUtils.loadAnimation(context, aIn);
			view.setVisibility(View.VISIBLE);
		} else {
			if (view.getVisibility() != View.VISIBLE) {
				return;
			}
			a = AnimationUtils.loadAnimation(context, aOut);
			view.setVisibility(View.GONE);
		}
		view.startAnimation(a);
	}
	public static void toggleSlideDown(LinearLayout view, Context context, boolean isDown) {
		final int aIn = R.anim.anim_down_in;
		final int aOut = R.anim.anim_down_out;

		toggleSlide(view, context, isDown, aIn, aOut);
	}

}
