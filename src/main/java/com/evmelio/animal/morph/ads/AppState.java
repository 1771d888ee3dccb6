/*
 * Holds static values shared across the app: the ad page ids, lists filled from the config, the
 * application context and one image processor that is built lazily.
 */
package com.evmelio.animal.morph.ads;

import android.content.Context;

import com.evmelio.animal.morph.HamProcessing;
import com.velvitia.base.promo.PromoItem;
import com.velvitia.base.ui.AppItem;

import java.util.ArrayList;
import java.util.List;

/**
 * App-wide state. The config from the server lands here; until it does, these defaults stand.
 */
public class AppState {
	public static int adPageMain = 12;
	public static int adPageFacePoint = 12;
	public static int adPageProcess = 12;
	public static int adPageGifViewer = 12;
	public static int pbType = 0;
	public static List<AppItem> moreAppItems = new ArrayList<AppItem>();
	public static List<String> listItems = new ArrayList<String>();
	public static List<PromoItem> promoItems = new ArrayList<PromoItem>();
	/**
	 * Null until it is set; the catalogs read resources through it, so it must be set before they
	 * run.
	 */
	public static Context appContext = null;
	public static HamProcessing processor = null;
	public static String appName = "AnimalMorph";

	/**
	 * Creates the processor on the first call only; later calls keep that same instance.
	 */
	public static void ensureProcessor() {
		if( processor == null ) processor = new HamProcessing();
	}

	/**
	 * Uses the simple name, so classes with the same name in different packages share a tag.
	 */
	public static String tagFor( Class<?> c ) {
		return c.getSimpleName();
	}
}
