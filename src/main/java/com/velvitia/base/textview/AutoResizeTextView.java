package com.velvitia.base.textview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text size until the text fits its width on its maximum lines.
 */
public class AutoResizeTextView extends TextView {
	static final float MIN_SIZE = 8;

	public AutoResizeTextView( Context context, AttributeSet attrs ) {
		super( context, attrs );
	}

	@Override
	protected void onLayout( boolean changed, int left, int top, int right, int bottom ) {
		super.onLayout( changed, left, top, right, bottom );
		int width = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
		if( width <= 0 || getText().length() == 0 ) return;
		float size = getTextSize();
		float room = width * Math.max( 1, getMaxLines() );
		while( getPaint().measureText( getText().toString() ) > room && size > MIN_SIZE ) {
			size -= 1;
			getPaint().setTextSize( size );
		}
		if( size != getTextSize() ) setTextSize( TypedValue.COMPLEX_UNIT_PX, size );
	}
}
