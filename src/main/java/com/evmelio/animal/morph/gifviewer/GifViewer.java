/*
 * Plays an animated GIF file in a view. setGIF reads the whole file into memory and decodes it
 * into a Movie. fitMovieToView builds displayMatrix to center and scale the movie. onDraw picks
 * the frame from the time since the first draw, then invalidates itself so drawing keeps going.
 * The matrix is rebuilt when a GIF is set and when the layout changes, and stays untouched until
 * the view has a size and a movie exists. A touch down tells the PauseListener, if set, that
 * playback was paused.
 */
package com.evmelio.animal.morph.gifviewer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Movie;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.velvitia.base.util.Logger;
import com.evmelio.animal.morph.surface.PauseListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class GifViewer extends View {
	/**
	 * Null until a GIF decodes; onDraw draws nothing while it is null.
	 */
	Movie			movie = null;
	Movie			placeholderMovie = null;
	/**
	 * Uptime of the first drawn frame; zero means playback has not started.
	 */
	long			startTime = 0;
	Matrix			displayMatrix = new Matrix();
	PauseListener	callback = null;

	public GifViewer( Context context ) {
		super(context);
	}

	public GifViewer( Context context, AttributeSet attrs ) {
		super(context, attrs);
	}

	public GifViewer( Context context, AttributeSet attrs, int defStyle ) {
		super(context, attrs, defStyle);
	}

	private void fitMovieToView() {
		// Make sure we have a frame size and that the movie is loaded
		if( (getWidth() == 0) || (getHeight() == 0) || (movie == null) ) return;

		displayMatrix.reset();
		// Centers the movie, then scales about the view center by the smaller ratio so it fits
		// both ways; e.g. a 540x540 movie in a 1080x1920 view moves by (270, 690) and scales by 2,
		// filling the width.
		float dx = getWidth() / 2 - movie.width() / 2;
		float dy = getHeight() / 2 - movie.height() / 2;
		displayMatrix.postTranslate(dx, dy);

		float factor = Math.min((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
		displayMatrix.postScale(factor, factor, getWidth() / 2, getHeight() / 2);
	}

	private byte[] readStream( InputStream inputStream ) {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream( 1024 );
		byte[] temp = new byte[1024];
		int size = 0;
		try {
			// Copies until end of stream; an IOException ends the copy and the bytes read so far
			// are returned.
			while( (size = inputStream.read(temp)) >= 0 ) {
				byteStream.write(temp, 0, size);
			}
		} catch( IOException e ) {
		}
		
		return byteStream.toByteArray();
	}

	@Override
	protected void onDraw( Canvas canvas ) {
		super.onDraw(canvas);
		if( movie != null ) {
			canvas.save();
			canvas.concat(displayMatrix);

			long elapsed = SystemClock.uptimeMillis();
			if( startTime == 0 )
				startTime = elapsed;
			// A still image has no duration
			int duration = movie.duration();
			// Loops by taking elapsed time modulo duration, e.g. 2350 ms into a 1000 ms GIF shows
			// time 350.
			int t = duration > 0 ? (int) ((elapsed - startTime) % duration) : 0;
			movie.setTime(t);
			movie.draw(canvas, 0, 0);
			// Requests the next draw at once, so the animation keeps advancing.
			invalidate();
			canvas.restore();
		}
	}

	@Override
	protected void onLayout( boolean changed, int left, int top, int right, int bottom ) {
		super.onLayout(changed, left, top, right, bottom);
		if( changed ) fitMovieToView();
	}

	@Override
	public boolean onTouchEvent( MotionEvent event ) {
		switch( event.getAction() & MotionEvent.ACTION_MASK ) {
		case MotionEvent.ACTION_DOWN:
			// Only the down action reports a pause, and every touch is consumed.
			if( callback != null ) callback.onPausedChanged(true);
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_UP:
			break;
		}
		return true;
	}

	public void setCallback( PauseListener p ) {
		callback = p;
	}

	@SuppressLint("NewApi")
	public void setGIF( String path ) {
		// Cleared first so a failed read or decode leaves no movie to draw.
		movie = null;
		Logger.log("setGif path : " + path);
		File imagefile = new File( path );
		
		FileInputStream fis = null;  
		try {
			fis = new FileInputStream( imagefile );
			byte[] buffer = readStream( fis );
			fis.close();
			movie = Movie.decodeByteArray(buffer, 0, buffer.length);
		} catch( IOException e ) {
			e.printStackTrace();
		}

		fitMovieToView();

		if( android.os.Build.VERSION.SDK_INT >= 11 ) {
			setLayerType( View.LAYER_TYPE_SOFTWARE, null );
		}
	}
}
