package com.velvitia.base.util;

import com.evmelio.animal.morph.R;

/**
 * Resources of the app that the shared helpers draw with.
 */
public class AppResources {
	public static class Icons {
		public static int selector_more_app = R.drawable.selector_more_app;
	}
}
