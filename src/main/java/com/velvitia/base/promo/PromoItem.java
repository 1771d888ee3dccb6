package com.velvitia.base.promo;

/**
 * One promoted app from the config: its market link and its icon address.
 */
public class PromoItem {
	public String marketUri;
	public String iconPath;
}
