package com.velvitia.base.util;

import com.velvitia.base.promo.PromoItem;
import com.velvitia.base.ui.AppItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * Reads the config reply. Each parse replaces the list's contents; a missing key leaves it empty.
 * The keys are "apps" (title, link, icon), "list" (strings) and "promos" (market_uri, icon).
 */
public class JsonUtil {
	public static int getInt( JSONObject o, String key, int def ) {
		return o.optInt( key, def );
	}

	public static void parseAppList( JSONObject o, List<AppItem> out ) {
		out.clear();
		JSONArray arr = o.optJSONArray( "apps" );
		for( int i = 0; arr != null && i < arr.length(); i++ ) {
			JSONObject a = arr.optJSONObject( i );
			AppItem item = new AppItem();
			item.title = a.optString( "title" );
			item.link = a.optString( "link" );
			item.iconUrl = a.optString( "icon" );
			out.add( item );
		}
	}

	public static void parseList( JSONObject o, List<String> out ) {
		out.clear();
		JSONArray arr = o.optJSONArray( "list" );
		for( int i = 0; arr != null && i < arr.length(); i++ ) {
			out.add( arr.optString( i ) );
		}
	}

	public static void parsePromoList( JSONObject o, List<PromoItem> out ) {
		out.clear();
		JSONArray arr = o.optJSONArray( "promos" );
		for( int i = 0; arr != null && i < arr.length(); i++ ) {
			JSONObject a = arr.optJSONObject( i );
			PromoItem item = new PromoItem();
			item.marketUri = a.optString( "market_uri" );
			item.iconPath = a.optString( "icon" );
			out.add( item );
		}
	}
}
