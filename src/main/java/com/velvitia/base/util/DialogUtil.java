package com.velvitia.base.util;

import android.content.Context;

public class DialogUtil {
	/**
	 * type is unused; the message box has a title and an OK button.
	 */
	public static void showMessage( Context context, int type, int titleRes, int msgRes ) {
		MessageUtil.showMessage( context, titleRes, msgRes );
	}
}
