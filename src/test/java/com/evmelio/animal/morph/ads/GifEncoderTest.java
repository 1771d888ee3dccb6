/*
 * Encodes three frames of random noise with GifEncoder and reads the bytes back with the JDK's
 * ImageIO GIF reader. It checks the header, the loop block, the frame count, the delay of each
 * frame and sampled pixel colours. The static reader and delayOf helpers are public so that other
 * tests can inspect the GIFs they render.
 */
package com.evmelio.animal.morph.ads;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

/**
 * The encoder's rules, checked with the JDK's own GIF reader.
 */
@RunWith( RobolectricTestRunner.class )
public class GifEncoderTest {
	static final int[] COLOURS = { 0xff000000, 0xffffffff, 0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffff00, 0xff00ffff, 0xffff00ff,
			0xff808080, 0xff804000, 0xff008040, 0xff400080, 0xffc0c0c0, 0xff208020, 0xff802020, 0xff202080 };

	/**
	 * Takes the first GIF reader ImageIO offers and binds it to an in-memory stream; frames and
	 * their metadata are then read by index on demand.
	 */
	public static ImageReader reader( byte[] gif ) throws Exception {
		ImageReader r = ImageIO.getImageReadersByFormatName( "gif" ).next();
		ImageInputStream in = ImageIO.createImageInputStream( new ByteArrayInputStream( gif ) );
		r.setInput( in );
		return r;
	}

	public static int delayOf( ImageReader r, int frame ) throws Exception {
		// delayTime is in hundredths of a second, taken from the first GraphicControlExtension in
		// the frame's native metadata tree.
		IIOMetadataNode root = (IIOMetadataNode) r.getImageMetadata( frame ).getAsTree( "javax_imageio_gif_image_1.0" );
		return Integer.parseInt( ((IIOMetadataNode) root.getElementsByTagName( "GraphicControlExtension" ).item( 0 )).getAttribute( "delayTime" ) );
	}

	@Test
	public void writesLoopingGifWhosePixelsReadBack() throws Exception {
		// Noise over 16 colours fills the LZW table many times over, so clear codes are needed.
		Random random = new Random( 7 );
		// Each frame is 320x400, every pixel one of the 16 fixed colours chosen by a seeded
		// generator, so the run repeats exactly.
		Bitmap[] frames = new Bitmap[3];
		for( int f = 0; f < frames.length; f++ ) {
			frames[f] = Bitmap.createBitmap( 320, 400, Bitmap.Config.ARGB_8888 );
			for( int y = 0; y < 400; y++ )
				for( int x = 0; x < 320; x++ ) frames[f].setPixel( x, y, COLOURS[random.nextInt( COLOURS.length )] );
		}
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		GifEncoder g = new GifEncoder();
		g.start( os );
		// The test expects 9 for 88 ms and 100 for 1000 ms, so the encoder turns milliseconds into
		// hundredths by rounding (8.8 becomes 9); each delay holds for the frames added after it.
		g.setDelay( 88 );
		g.addFrame( frames[0] );
		g.addFrame( frames[1] );
		g.setDelay( 1000 );
		g.addFrame( frames[2] );
		g.finish();
		byte[] gif = os.toByteArray();

		assertEquals( "GIF89a", new String( gif, 0, 6, "US-ASCII" ) );
		assertEquals( 320, (gif[6] & 0xff) | (gif[7] & 0xff) << 8 );
		// Offset 16 follows the 6-byte signature, the 7-byte screen descriptor and a 3-byte
		// extension header, so the loop block comes straight after the screen descriptor.
		assertEquals( "NETSCAPE2.0", new String( gif, 16, 11, "US-ASCII" ) );
		assertEquals( 0, gif[30] | gif[31] );
		// 0x3b is the GIF trailer byte that ends the file.
		assertEquals( 0x3b, gif[gif.length - 1] );

		ImageReader r = reader( gif );
		assertEquals( 3, r.getNumImages( true ) );
		assertEquals( 9, delayOf( r, 0 ) );
		assertEquals( 100, delayOf( r, 2 ) );
		for( int f = 0; f < 3; f++ ) {
			BufferedImage img = r.read( f );
			assertEquals( 400, img.getHeight() );
			for( int y = 0; y < 400; y += 7 ) {
				for( int x = 0; x < 320; x += 5 ) {
					int want = frames[f].getPixel( x, y ), got = img.getRGB( x, y );
					int d = 0;
					// d sums the absolute differences of the blue, green and red bytes; a sum
					// under 40 leaves room for palette rounding while still catching wrong
					// colours.
					for( int s = 0; s < 24; s += 8 ) d += Math.abs( ((want >> s) & 0xff) - ((got >> s) & 0xff) );
					assertTrue( "frame " + f + " at " + x + "," + y, d < 40 );
				}
			}
		}
	}
}
