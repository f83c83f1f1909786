/*
 * Feeds BOService a square wave of chosen amplitude through Robolectric's ShadowAudioRecord source
 * and checks the level its reader thread computes. Because another thread writes the level, the
 * tests wait by sleeping or polling before asserting. The second test turns the blow preference on
 * and checks that showing the wallpaper engine starts BOService and hiding it stops a service.
 */
package com.pelrolix.hong_kong_british_free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/** BOService's blow level from the microphone, and the wallpaper that starts and stops it. */
@RunWith(RobolectricTestRunner.class)
public class BlowTest {
	/** The device's microphone: a steady tone of the given amplitude. */
	static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
		volatile short amplitude;

		static Microphone install() {
			Microphone mic = new Microphone();
			ShadowAudioRecord.setSource(mic);
			return mic;
		}

		@Override
		public int readInShortArray(short[] audioData, int offset, int size, boolean isBlocking) {
			// Alternating +a and -a makes the RMS exactly a, so the level is (20 log10(a/32768) +
			// 40) / 4: 3000 gives about -20.8 dB and level 4.8; 30000 gives about -0.77 dB and
			// level 9.8.
			for (int i = 0; i < size; i++)
				audioData[offset + i] = (short) (i % 2 == 0 ? amplitude : -amplitude);
			return size;
		}
	}

	static BOService start() {
		BOService service = Robolectric.setupService(BOService.class);
		service.onStartCommand(null, 0, 1);
		return service;
	}

	static void awaitLevel(double atLeast) throws InterruptedException {
		// Polls up to 200 times 10 ms apart, about two seconds, and returns early once the level
		// reaches atLeast; it never fails by itself, the caller's assert does.
		for (int i = 0; i < 200 && BOService.getBlowLevel() < atLeast; i++)
			Thread.sleep(10);
	}

	@Test
	public void quietStaysAtSixOrBelowBlowingGoesAboveAndStoppingReleases() throws Exception {
		Microphone mic = Microphone.install();
		BOService service = start();
		mic.amplitude = 3000; // loud speech, about -21 dB
		// Gives the reader thread time to read at least one buffer at the new amplitude.
		Thread.sleep(100);
		assertTrue(BOService.getBlowLevel() > 0);
		assertTrue(BOService.getBlowLevel() <= 6);
		mic.amplitude = 30000; // blowing, close to full scale
		awaitLevel(9);
		assertTrue(BOService.getBlowLevel() > 6);
		service.onDestroy();
		// release stops the reader thread, waiting up to a second for it, before it sets the level
		// to 0, so exactly 0 is expected.
		assertEquals(0, BOService.getBlowLevel(), 0);
	}

	@Test
	public void wallpaperStartsTheServiceWithBlowOnAndStopsItWhenHidden() {
		Wallpaper.prefs().edit().putBoolean("keyblowoption", true).commit();
		Wallpaper w = new Wallpaper(false);
		w.engine.onVisibilityChanged(true);
		// The first service the wallpaper asked to start must be BOService.
		assertEquals(BOService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedService().getComponent().getClassName());
		w.engine.onVisibilityChanged(false);
		assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
	}
}
