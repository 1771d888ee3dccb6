package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Stand-in for the support library's alert dialog (served only under a name the app does not
 * use): b.a builds a framework AlertDialog with the given theme.
 */
public class b {
	public static class a {
		final AlertDialog.Builder builder;

		public a( Context context, int themeRes ) {
			builder = new AlertDialog.Builder( context, themeRes );
		}

		/** Message. */
		public a a( int msgRes ) {
			builder.setMessage( msgRes );
			return this;
		}

		/** Positive button. */
		public a a( int textRes, DialogInterface.OnClickListener l ) {
			builder.setPositiveButton( textRes, l );
			return this;
		}

		/** Negative button. */
		public a b( int textRes, DialogInterface.OnClickListener l ) {
			builder.setNegativeButton( textRes, l );
			return this;
		}

		/** Cancelable. */
		public a a( boolean cancelable ) {
			builder.setCancelable( cancelable );
			return this;
		}

		/** Shows the dialog. */
		public AlertDialog c() {
			return builder.show();
		}
	}
}
