/*
 * Drives FlagWallpaper one frame at a time through a Renderer made for the wallpaper's flag at 480
 * by 800, reading its private fields through ReflectionHelpers. The tests cover the splash before
 * the scene is set up, the cloth moving and its normals, the particle effect chosen in
 * preferences, the scene being set up again after a settings change, microphone level turning into
 * windX, and quote lines changing over time. FlagWallpaper.windX and FlagWallpaper.quoteLine are
 * static and so are shared between tests.
 */
package com.pelrolix.hong_kong_british_free;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.BatteryManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.Renderer;

/** FlagWallpaper's frames through the renderer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FramesTest {
	@Before
	public void calm() {
		// windX is static and blowingTurnsTheLevelIntoWind leaves it at about 2, so each test
		// begins with no wind.
		FlagWallpaper.windX = 0;
	}

	/** The flag is hidden (Settings.isPowerEffectActive(3)) while the battery is low and not charging. */
	static void lowBattery() {
		// A sticky broadcast of level 10 on a scale of 100 (10%) while discharging, together with
		// keypowerflag, meets the low-battery condition.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 10).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
		Wallpaper.prefs().edit().putBoolean("keypowerflag", true).commit();
	}

	@Test
	public void splashThenSceneThenMovingClothThenTheLicenceCheck() throws Exception {
		Wallpaper.prefs().edit().putString("keyanimationoption", "2").commit();
		Wallpaper w = new Wallpaper(false);
		Renderer r = new Renderer(w.flag, 480, 800);
		r.start();
		r.frame();
		// The first frame falls in the splash, so the scene is not set up yet.
		assertFalse(w.flag.initialized);
		// Sleeping 1050 ms lets the next frame get past the splash, as the initialized check after
		// it shows.
		Thread.sleep(1050);
		try {
			r.frame();
			fail("the flag texture is withheld by the licence check");
		} catch (NullPointerException e) {
			assertTrue(e.getMessage().contains("flagTexture"));
		}
		assertTrue(w.flag.initialized);
		float[] cloth = ReflectionHelpers.getField(w.flag, "clothPositions");
		// 38 * 31 * 3 = 3534 floats of cloth data once the scene is set up.
		assertEquals(38 * 31 * 3, cloth.length);
		assertEquals("", Settings.getFlagCacheName(w.service));
		// cloth is the same array the flag keeps, so the copy taken here lets the test see that
		// one more frame writes new values into it in place.
		float[] before = cloth.clone();
		frame(r);
		assertFalse(java.util.Arrays.equals(before, cloth));
		float[] normals = ReflectionHelpers.getField(w.flag, "clothNormals");
		// The first normal, made of the first three floats, has length 1 within 0.001.
		assertEquals(1f, (float) Math.sqrt(normals[0] * normals[0] + normals[1] * normals[1] + normals[2] * normals[2]), 1e-3f);
	}

	/** A frame past the splash: drawFlag's NullPointerException behind the licence check is expected. */
	private static void frame(Renderer r) {
		try {
			r.frame();
		} catch (NullPointerException behindTheLicenceCheck) {
		}
	}

	@Test
	public void chosenEffectHasLiveParticlesAndASceneChangeSetsTheSceneUpAgain() throws Exception {
		Wallpaper.prefs().edit().putString("keybackgroundeffect3", "2_Snow").commit();
		Wallpaper w = new Wallpaper(false);
		Renderer r = w.frames(480, 800);
		// Five frames 20 ms apart give the snow emitter time to put particles out.
		for (int i = 0; i < 5; i++) {
			frame(r);
			Thread.sleep(20);
		}
		com.badlogic.gdx.graphics.g2d.ParticleEffect[] effects = ReflectionHelpers.getField(w.flag, "effects");
		int snow = ReflectionHelpers.getField(w.flag, "currentEffect");
		// currentEffect is an index into Settings.bgEffectNames, so it must point at the name
		// stored under keybackgroundeffect3.
		assertEquals("2_Snow", Settings.bgEffectNames[snow]);
		assertTrue(effects[snow].getEmitters().get(0).getActiveCount() > 0);

		Wallpaper.prefs().edit().putString("keyanimationoption", "2").commit();
		// Committing a preference is enough to set the wallpaper's settingsChanged flag; no screen
		// is involved.
		assertTrue(LWPService2.settingsChanged);
		w.flag.resume(); // as libgdx's GL thread calls it when the wallpaper shows again
		frame(r);
		// After resume with settings changed, the next frame starts from the splash again; 1050 ms
		// later the scene is set up again with a cloth of the same size.
		assertFalse(w.flag.initialized);
		Thread.sleep(1050);
		frame(r);
		assertTrue(w.flag.initialized);
		assertEquals(38 * 31 * 3, ((float[]) ReflectionHelpers.getField(w.flag, "clothPositions")).length);
	}

	@Test
	public void blowingTurnsTheLevelIntoWind() throws Exception {
		Wallpaper.prefs().edit().putBoolean("keyblowoption", true)
				.putString("keyanimationoption", "2").commit();
		Wallpaper w = new Wallpaper(false);
		BlowTest.Microphone mic = BlowTest.Microphone.install();
		BOService service = BlowTest.start();
		// Read through the service, the microphone level must reach about 8 before the renderer is
		// made, so the first frame already sees it.
		mic.amplitude = 13045; // -8 dB: level 8
		BlowTest.awaitLevel(7.9);
		Renderer r = w.frames(480, 800);
		frame(r);
		// The level of about 8 shows up as a windX of 2 within 0.02.
		assertEquals(2f, FlagWallpaper.windX, 0.02f);
		// Stops the blow service that this test started.
		service.onDestroy();
	}

	@Test
	public void quoteFadesInAndTheNextLineIsRenderedAfterTextTime() throws Exception {
		// The flag is hidden here, so these frames are called directly rather than through
		// frame(r).
		lowBattery();
		// Two lines, and a text time of 99 that the 150 ms sleep below outlasts.
		Wallpaper.prefs().edit().putString("keytextcontent", "ONE\nTWO").putBoolean("keytextflag", false)
				.putInt("keytexttime", 99).commit();
		Wallpaper w = new Wallpaper(false);
		Renderer r = w.frames(480, 800);
		r.frame();
		w.flag.quoteThread.join();
		assertTrue(w.flag.quoteReady);
		assertEquals(1, FlagWallpaper.quoteLine);
		r.frame();
		// The frame after the quote is ready gives it a texture.
		assertNotNull(ReflectionHelpers.getField(w.flag, "quoteTexture"));
		Thread.sleep(150);
		r.frame();
		assertFalse(w.flag.quoteReady);
		assertNull(w.flag.quoteThread);
		r.frame();
		w.flag.quoteThread.join();
		assertEquals(0, FlagWallpaper.quoteLine);
	}
}
