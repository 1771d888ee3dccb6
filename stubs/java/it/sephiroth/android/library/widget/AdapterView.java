package it.sephiroth.android.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.HorizontalScrollView;

/**
 * Stand-in for the HListView library's AdapterView (the library is not served): the listener
 * types, on a horizontal scrolling container.
 */
public abstract class AdapterView<T extends Adapter> extends HorizontalScrollView {
	public interface OnItemClickListener {
		void onItemClick( AdapterView<?> parent, View view, int position, long id );
	}

	public interface OnItemLongClickListener {
		boolean onItemLongClick( AdapterView<?> parent, View view, int position, long id );
	}

	public AdapterView( Context context, AttributeSet attrs ) {
		super( context, attrs );
	}
}
