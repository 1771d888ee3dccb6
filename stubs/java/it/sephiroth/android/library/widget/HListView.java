/*
 * Lays every adapter item out at once in a single row inside a horizontal scroll container.
 */
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * Stand-in for the library's horizontal list view: it lays its adapter's views out in a row,
 * rebuilding them when the adapter's data changes or its count no longer matches, reports item
 * clicks and long clicks, and keeps one checked item in single-choice mode.
 */
public class HListView extends AdapterView<ListAdapter> {
	public static final int CHOICE_MODE_SINGLE = 1;

	ListAdapter adapter;
	LinearLayout row;
	OnItemClickListener clickListener;
	OnItemLongClickListener longClickListener;
	int choiceMode = 0;
	int checked = -1;
	final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			rebuild();
		}
	};

	public HListView( Context context, AttributeSet attrs ) {
		super( context, attrs );
		row = new LinearLayout( context );
		addView( row );
	}

	public void setAdapter( ListAdapter adapter ) {
		if( this.adapter != null ) this.adapter.unregisterDataSetObserver( observer );
		this.adapter = adapter;
		if( adapter != null ) adapter.registerDataSetObserver( observer );
		rebuild();
	}

	public void setOnItemClickListener( OnItemClickListener l ) {
		clickListener = l;
	}

	public void setOnItemLongClickListener( OnItemLongClickListener l ) {
		longClickListener = l;
	}

	public void setChoiceMode( int mode ) {
		choiceMode = mode;
	}

	public void setItemChecked( int position, boolean value ) {
		if( choiceMode != CHOICE_MODE_SINGLE ) return;
		if( value ) checked = position;
		else if( checked == position ) checked = -1;
		for( int i = 0; i < row.getChildCount(); i++ ) row.getChildAt( i ).setActivated( i == checked );
	}

	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
		if( adapter != null && adapter.getCount() != row.getChildCount() ) rebuild();
		super.onMeasure( widthMeasureSpec, heightMeasureSpec );
	}

	void rebuild() {
		row.removeAllViews();
		for( int i = 0; adapter != null && i < adapter.getCount(); i++ ) {
			final int position = i;
			// This always passes null as convertView and builds every item, unlike the library,
			// which recycles views and creates only those on screen.
			final View v = adapter.getView( i, null, row );
			v.setActivated( i == checked );
			v.setOnClickListener( new OnClickListener() {
				@Override
				public void onClick( View view ) {
					if( choiceMode == CHOICE_MODE_SINGLE ) setItemChecked( position, true );
					if( clickListener != null ) clickListener.onItemClick( HListView.this, v, position, adapter.getItemId( position ) );
				}
			} );
			v.setOnLongClickListener( new OnLongClickListener() {
				@Override
				public boolean onLongClick( View view ) {
					return isLongClickable() && longClickListener != null
							&& longClickListener.onItemLongClick( HListView.this, v, position, adapter.getItemId( position ) );
				}
			} );
			row.addView( v );
		}
	}
}
