package com.velvitia.base.textview;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text, from the size the layout gives it, until the text fits its
 * width on its maximum lines.
 */
public class AutoResizeTextView extends TextView {
	static final float MIN_SIZE = 8;
	final float maxSize;

	public AutoResizeTextView( Context context, AttributeSet attrs ) {
		super( context, attrs );
		maxSize = getTextSize();
	}

	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
		int width = MeasureSpec.getSize( widthMeasureSpec ) - getCompoundPaddingLeft() - getCompoundPaddingRight();
		if( width > 0 ) {
			TextPaint paint = new TextPaint( getPaint() );
			float size = maxSize;
			float room = (float) width * Math.max( 1, getMaxLines() );
			paint.setTextSize( size );
			while( paint.measureText( getText().toString() ) > room && size > MIN_SIZE ) {
				paint.setTextSize( --size );
			}
			if( size != getTextSize() ) setTextSize( TypedValue.COMPLEX_UNIT_PX, size );
		}
		super.onMeasure( widthMeasureSpec, heightMeasureSpec );
	}
}
