package com.velvitia.base.util;

import android.app.AlertDialog;
import android.content.Context;

/**
 * A plain message box with a title, a message and an OK button.
 */
public class MessageUtil {
	public static void showMessage( Context context, int titleRes, int msgRes ) {
		new AlertDialog.Builder( context ).setTitle( titleRes ).setMessage( msgRes )
				.setPositiveButton( android.R.string.ok, null ).show();
	}
}
