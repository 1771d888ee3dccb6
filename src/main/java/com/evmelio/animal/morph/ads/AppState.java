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
	public static int brushMin = 12;
	public static int brushMax = 12;
	public static int brushDefault = 12;
	public static int brushStep = 12;
	public static int sessionCount = 0;
	public static List<AppItem> selectedItems = new ArrayList<AppItem>();
	public static List<String> favoriteItems = new ArrayList<String>();
	public static List<PromoItem> recentItems = new ArrayList<PromoItem>();
	public static Context appContext = null;
	public static HamProcessing processor = null;
	public static String appName = "AnimalMorph";

	public static void ensureProcessor() {
		if( processor == null ) processor = new HamProcessing();
	}

	public static String tagFor( Class<?> c ) {
		return c.getSimpleName();
	}
}
