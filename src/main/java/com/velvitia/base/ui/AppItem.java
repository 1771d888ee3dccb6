package com.velvitia.base.ui;

/**
 * One tile of the more-apps grid.
 */
public class AppItem {
	public String title;
	public String link;
	public String iconUrl;
}
