/*
 * Shows an alert by handing its type, title and message to DialogUtil.
 */
package com.velvitia.base.util;

import android.content.Context;

public class AlertUtil {
	public static void showAlert( Context context, int type, int titleRes, int msgRes ) {
		DialogUtil.showMessage( context, type, titleRes, msgRes );
	}
}
