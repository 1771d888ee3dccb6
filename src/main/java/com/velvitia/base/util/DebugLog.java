package com.velvitia.base.util;

public class DebugLog {
	public static void log( String msg ) {
		Logger.debug( msg );
	}
}
