/*
 * Robolectric tests with native graphics that create MainActivity's wallpaper engine, draw it into
 * bitmaps and read single pixels. The file choice is written to shared preferences before the
 * service is set up, so the engine sees it when created. Each pixel read resizes the surface first
 * and then draws. Redraw timing is checked by advancing the main looper's clock and looking at
 * mWhen and at callbacks pending on the static mHandler.
 */
package com.pridatec.snakelivewallpaper;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
	private MainActivity service;

	/**
	 * A null file leaves the preferences as they are, so the engine plays its bundled GIF.
	 */
	private MainActivity.MEngine engine(String file) {
		if (file != null) {
			RuntimeEnvironment.getApplication().getSharedPreferences("myPrefs", 0).edit()
					.putString("get", "file").putString("file", file).commit();
		}
		service = Robolectric.setupService(MainActivity.class);
		return (MainActivity.MEngine) service.onCreateEngine();
	}

	/**
	 * The surface is resized before every draw, so each read reflects the scaling for the given
	 * width and height.
	 */
	private static int pixel(MainActivity.MEngine e, int width, int height, int x, int y) {
		e.onSurfaceChanged(e.getSurfaceHolder(), 0, width, height);
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		e.draw(new Canvas(b));
		return b.getPixel(x, y);
	}

	/**
	 * mHandler is static and shared by all engines, so this only shows whether this engine's own
	 * runnable is queued.
	 */
	private static boolean pending(MainActivity.MEngine e) {
		return MainActivity.mHandler.hasCallbacks(e.mRunnable);
	}

	private void visible(MainActivity.MEngine e, boolean visible) {
		ReflectionHelpers.setField(e, "mReportedVisible", visible);
		e.onVisibilityChanged(visible);
	}

	private static void idle(long millis) {
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void playsBundledGif() {
		MainActivity.MEngine e = engine(null);
		assertEquals(Color.GREEN, pixel(e, 30, 10, 5, 5));
		assertEquals(Color.BLACK, pixel(e, 30, 10, 15, 5));
	}

	@Test
	public void playsChosenFile() throws Exception {
		File f = File.createTempFile("pic", ".gif");
		BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		img.setRGB(0, 0, 0xFF0000);
		ImageIO.write(img, "gif", f);
		MainActivity.MEngine e = engine(f.getPath());
		assertEquals(Color.RED, pixel(e, 4, 4, 3, 3));
		assertEquals(Color.RED, pixel(e, 4, 4, 3, 3)); // no frame delays: duration 0
	}

	@Test
	public void missingFileStopsService() throws Exception {
		// Both a path that does not exist and an empty temp file make onCreateEngine return null
		// and stop the service itself.
		assertNull(engine("/no/such.gif"));
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertNull(engine(File.createTempFile("not", ".gif").getPath()));
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void scalesEachAxisToFill() {
		MainActivity.MEngine e = engine(null);
		e.onSurfaceChanged(e.getSurfaceHolder(), 0, 30, 10);
		// The engine first runs at 30x10 for 600 ms, so the 60x40 draw below has to rescale.
		idle(600);
		// Green reaches x 20 on the bottom row, and x 19 is black at the top. The green and black
		// boundary therefore sits at a third of the 60 px width, as it does at 30 px, and spans
		// the full height.
		assertEquals(Color.GREEN, pixel(e, 60, 40, 20, 39));
		assertEquals(Color.BLACK, pixel(e, 60, 40, 19, 0));
	}

	@Test
	public void redrawsEverySecondWhileVisible() {
		MainActivity.MEngine e = engine(null);
		visible(e, true);
		// The time stays 0 until a whole second has passed on the looper, then jumps to 1000.
		assertEquals(0, e.mWhen);
		idle(999);
		assertEquals(0, e.mWhen);
		idle(1);
		assertEquals(1000, e.mWhen);
		assertEquals(Color.GREEN, pixel(e, 30, 10, 25, 5));
		idle(1000);
		// Another second gives 500, not 2000, so the animation time wraps around instead of
		// growing without limit.
		assertEquals(500, e.mWhen);
		idle(300);
		// An offset change redraws at once, picking up the 300 ms that passed since the last tick.
		e.onOffsetsChanged(0, 0, 0, 0, 0, 0);
		assertEquals(800, e.mWhen);
		visible(e, false);
		assertFalse(pending(e));
		visible(e, true);
		assertTrue(pending(e));
		((MainActivity.MEngine) service.onCreateEngine()).onDestroy();
		assertTrue(pending(e));
		e.onDestroy();
		assertFalse(pending(e));
	}
}
