package com.velvitia.base.ui;

/**
 * Hears the user's actions on shared screens, such as a tap on a more-apps tile.
 */
public interface ActionListener {
	void trackEvent( String category, String action, String label );
}
