/*
 * Checks FlagWallpaper.renderQuote. It draws the current line of the quote text into quote.png in
 * the files directory and moves quoteLine on, wrapping back to 0 after the last line. It also
 * checks that an empty quote text is replaced by a default that is written back to the
 * preferences.
 */
package com.pelrolix.hong_kong_british_free;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** FlagWallpaper.renderQuote, as the wallpaper's worker thread runs it. */
@RunWith(RobolectricTestRunner.class)
public class QuoteTest {
	@Test
	public void rendersOneLineAtATimeAtTheScreensSize() {
		Context app = RuntimeEnvironment.getApplication();
		Wallpaper.prefs().edit().putString("keytextcontent", "HONG KONG\nFLAG").putBoolean("keytextflag", false).commit();
		Settings.loadPreferences(Wallpaper.prefs(), app, null);
		// quoteLine is static, so it is set to 0 to render the first line.
		FlagWallpaper.quoteLine = 0;

		FlagWallpaper.renderQuote(app);
		File png = new File(app.getFilesDir(), "quote.png");
		Bitmap quote = BitmapFactory.decodeFile(png.getPath());
		assertFalse(Settings.hasLargeScreen(app));
		// On a screen that is not large, the image is 512 by 256.
		assertEquals(512, quote.getWidth());
		assertEquals(256, quote.getHeight());
		assertEquals(1, FlagWallpaper.quoteLine);
		assertEquals(2, FlagWallpaper.quoteLineCount);
		int[] pixels = new int[512 * 256];
		quote.getPixels(pixels, 0, 512, 0, 0, 512, 256);
		int drawn = 0;
		for (int pixel : pixels)
			drawn += pixel >>> 24 != 0 ? 1 : 0;
		// Some pixels are painted, but fewer than a quarter of 512 * 256 = 131072 (32768), as a
		// single line of text would leave.
		assertTrue(drawn > 0 && drawn < pixels.length / 4);

		FlagWallpaper.renderQuote(app);
		// After the second and last line, quoteLine wraps to 0.
		assertEquals(0, FlagWallpaper.quoteLine);
	}

	@Test
	public void defaultTextIsILoveAndTheAppNameWithoutFlag() {
		// An empty textContent makes loadPreferences fill in the default and also store it under
		// keytextcontent.
		Settings.textContent = "";
		Settings.loadPreferences(Wallpaper.prefs(), RuntimeEnvironment.getApplication(), null);
		assertEquals("I\u2665HONG KONG", Settings.textContent);
		assertEquals("I\u2665HONG KONG", Wallpaper.prefs().getString("keytextcontent", null));
	}
}
