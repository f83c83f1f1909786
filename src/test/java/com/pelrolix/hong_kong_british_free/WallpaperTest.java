/*
 * Robolectric tests that build a Wallpaper, drive its engine and gestures, and check what reaches
 * the shared static state of LWPService2, FlagWallpaper and Settings. Preferences are committed
 * before the Wallpaper is built, or afterwards to trigger its change listener. Sensor and battery
 * events go through Robolectric's shadow managers, and posted GL work is run with
 * standin.Renderer.
 */
package com.pelrolix.hong_kong_british_free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import standin.Renderer;

/** LWPService2 from the picker's start: visibility, preferences, touches, shake, battery, offsets. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
	final Context app = RuntimeEnvironment.getApplication();

	/**
	 * These statics outlive each test, so they are reset here to keep one test's tip, wind or
	 * height from leaking into the next.
	 */
	@Before
	public void reset() {
		LWPService2.tipShown = false;
		FlagWallpaper.windPaused = false;
		FlagWallpaper.windX = 0;
		Settings.heightOffset = 0;
	}

	@Test
	public void visibleShowsNotificationAndTipHiddenCancels() {
		Wallpaper.prefs().edit().putBoolean("keynotificationoption", true).putBoolean("keywindctrloption", true).commit();
		Wallpaper w = new Wallpaper(false);
		// Turning visible with the notification option on posts notification 1 and shows the tip
		// toast once.
		w.engine.onVisibilityChanged(true);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(1);
		assertEquals(app.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(app.getString(R.string.changesettings), n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(R.drawable.noti, n.getSmallIcon().getResId());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Settings.class.getName(), open.getComponent().getClassName());
		// The notification opens Settings with extra "noti" set to 1; the default of 0 would show
		// that the extra was missing.
		assertEquals(1, open.getIntExtra("noti", 0));
		assertEquals(app.getString(R.string.tips), ShadowToast.getTextOfLatestToast());
		assertTrue(LWPService2.tipShown);

		// Hiding the engine cancels the same notification id.
		w.engine.onVisibilityChanged(false);
		assertNull(shadowOf(nm).getNotification(1));
	}

	@Test
	public void previewTipIsShownButNotRemembered() {
		Wallpaper w = new Wallpaper(true);
		w.engine.onVisibilityChanged(true);
		assertEquals(app.getString(R.string.tips), ShadowToast.getTextOfLatestToast());
		// A preview shows the tip but leaves the flag false, so the first real start still shows
		// it.
		assertFalse(LWPService2.tipShown);
	}

	@Test
	public void preferenceChangeReloadsSettings() {
		Wallpaper w = new Wallpaper(false);
		// The flag is cleared after construction, so the assertion shows that the commit below set
		// it through the preference listener.
		LWPService2.settingsChanged = false;
		Wallpaper.prefs().edit().putBoolean("keyfingeroption", true).commit();
		assertTrue(Settings.fingerOption);
		assertTrue(LWPService2.settingsChanged);
	}

	@Test
	public void flingsScrollAndAskForAnotherEffectOrBackground() {
		Wallpaper.prefs().edit().putBoolean("keychangeeffect", true).putBoolean("keychangebackground", true)
				.putBoolean("keyfingeroption", true).commit();
		Wallpaper w = new Wallpaper(false);
		// Horizontal flings move the offset a quarter each way, to 0.25 and then back to 0.5, and
		// record the effect step's sign; a rightward fling also gives the wind a positive push.
		w.fling(-150, 0);
		assertEquals(0.25f, w.flag.offset, 1e-6f);
		assertEquals(-1, w.flag.pendingEffectStep);
		w.fling(150, 0);
		assertEquals(0.5f, w.flag.offset, 1e-6f);
		assertEquals(1, w.flag.pendingEffectStep);
		assertTrue(FlagWallpaper.windX > 0);
		// Vertical flings change the background step instead: positive velocity gives 1 and
		// negative gives -1.
		w.fling(0, 150);
		assertEquals(1, w.flag.pendingBgStep);
		w.fling(0, -150);
		assertEquals(-1, w.flag.pendingBgStep);
	}

	@Test
	public void doubleTapStartsMusicOrPausesTheWind() {
		Wallpaper w = new Wallpaper(false);
		// With music off, a double tap pauses the wind and starts no service.
		w.doubleTap();
		assertTrue(FlagWallpaper.windPaused);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		// Once music is on, the same gesture starts BGService.
		Wallpaper.prefs().edit().putBoolean("keymusicon", true).commit();
		w.doubleTap();
		assertTrue(FlagWallpaper.windPaused);
		assertEquals(BGService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void verticalDragOnTheSizedWallpaperRaisesTheFlag() throws Exception {
		Wallpaper w = new Wallpaper(false);
		// The drag's height change is scaled by the screen height given here, so the frames must
		// be sized before the stroke.
		w.frames(480, 800);
		w.stroke(100, 240, 600, 240, 500, 240, 400, 240, 400, 240, 400);
		// 200 px up on an 800 px screen: 200 / 800 * 12.5
		assertEquals(3.125f, Settings.heightOffset, 1e-4f);
	}

	@Test
	public void shakeSetsTheWind() {
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(accelerometer);
		Wallpaper.prefs().edit().putBoolean("keyshakeoption", true).commit();
		Wallpaper w = new Wallpaper(false);
		// The engine is made visible before any sensor events are sent.
		w.engine.onVisibilityChanged(true);
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] { 0, 0, 9.80665f }).build());
		// Gravity alone on z gives no wind; an extra 12 above gravity gives windX 3.
		assertEquals(0f, FlagWallpaper.windX, 0f);
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] { 0, 0, 21.80665f }).build());
		assertEquals(3f, FlagWallpaper.windX, 1e-4f);
	}

	@Test
	public void batteryIsReadFromTheStickyBroadcastAndFollowed() {
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 10)
				.putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
		// Because the broadcast is sticky, resume can read it without any receiver having caught
		// it: level 10 over scale 100 gives 0.1.
		app.sendStickyBroadcast(battery);
		Wallpaper.prefs().edit().putBoolean("keybatteryoption", true).putBoolean("keypowerflag", true).commit();
		Wallpaper w = new Wallpaper(false);
		w.flag.resume();
		assertEquals(0.1f, Settings.batteryLevel, 1e-6f);
		assertFalse(Settings.batteryCharging);
		// At 10% and discharging, power effect 3 is active and effect 2 is not.
		assertTrue(Settings.isPowerEffectActive(3));
		assertFalse(Settings.isPowerEffectActive(2));

		w.engine.onVisibilityChanged(true); // with the notification off, the battery is still followed
		// The same intent is sent again with its status changed to charging, and idling the looper
		// delivers it to the engine's receiver.
		app.sendBroadcast(battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Settings.batteryCharging);
		assertFalse(Settings.isPowerEffectActive(3));
	}

	@Test
	public void engineOffsetsAndPreviewStateReachTheFlag() {
		Wallpaper w = new Wallpaper(false);
		// The engine only posts the offsets; they reach the flag when runPosted does the GL
		// thread's work.
		w.engine.onOffsetsChanged(0.25f, 0f, 0.25f, 0f, 0, 0);
		new Renderer(w.flag, 480, 800).runPosted();
		assertEquals(0.75f, w.flag.offset, 1e-6f);
		// with the launcher giving offsets, a fling outside preview no longer scrolls
		w.fling(-150, 0);
		assertEquals(0.75f, w.flag.offset, 1e-6f);

		Wallpaper p = new Wallpaper(true);
		p.engine.onOffsetsChanged(0.25f, 0f, 0.25f, 0f, 0, 0);
		new Renderer(p.flag, 480, 800).runPosted();
		p.fling(-150, 0);
		// In preview, a leftward fling still moves the offset a quarter, from 0.75 to 0.5.
		assertEquals(0.5f, p.flag.offset, 1e-6f);
	}
}
