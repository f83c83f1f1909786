package com.pelrolix.hong_kong_british_free;

import android.app.NotificationManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.Renderer;

/**
 * Starts the live wallpaper as Android's wallpaper picker would (README): Robolectric creates
 * LWPService2, asks it for its engine, creates the engine's surface, shows it and touches it; where
 * libgdx's natives load, the renderer stand-in runs its frames. Each step prints what happened.
 */
@RunWith(RobolectricTestRunner.class)
public class StartWallpaper {
	@Test
	public void launch() throws Exception {
		boolean natives = Renderer.loadNatives();
		System.out.println("libgdx natives: " + (natives ? "loaded" : "none for this machine, loading disabled"));
		LWPService2 service = Robolectric.setupService(LWPService2.class);
		LWPService2.FlagEngine engine = (LWPService2.FlagEngine) service.onCreateEngine();
		engine.onCreate(engine.getSurfaceHolder());
		System.out.println("engine: " + engine.getClass().getSimpleName() + " (preview " + engine.isPreview() + ")");
		engine.onSurfaceCreated(engine.getSurfaceHolder());
		System.out.println("surface created: onCreateApplication made " + service.gameApp.getClass().getSimpleName());
		engine.onVisibilityChanged(true);
		ShadowLooper.idleMainLooper();
		NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		System.out.println("visible: notifications " + notifications.getActiveNotifications().length
				+ ", toast \"" + ShadowToast.getTextOfLatestToast() + "\"");

		long t = SystemClock.uptimeMillis();
		float offset = service.gameApp.offset;
		touch(engine, t, MotionEvent.ACTION_DOWN, 400, 400);
		touch(engine, t + 20, MotionEvent.ACTION_MOVE, 250, 400);
		touch(engine, t + 40, MotionEvent.ACTION_UP, 100, 400);
		System.out.println("fling left: scroll offset " + offset + " -> " + service.gameApp.offset);
		boolean paused = FlagWallpaper.windPaused;
		ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
		t = SystemClock.uptimeMillis();
		touch(engine, t, MotionEvent.ACTION_DOWN, 200, 300);
		touch(engine, t + 50, MotionEvent.ACTION_UP, 200, 300);
		touch(engine, t + 150, MotionEvent.ACTION_DOWN, 200, 300);
		touch(engine, t + 200, MotionEvent.ACTION_UP, 200, 300);
		System.out.println("double tap: wind paused " + paused + " -> " + FlagWallpaper.windPaused);

		if (!natives) {
			System.out.println("frames: libgdx's natives (x86 only) are needed to draw; none run here");
			return;
		}
		Renderer renderer = new Renderer(service.gameApp, 480, 800);
		renderer.start();
		renderer.frame();
		System.out.println("frame 1: splash (scene set up: " + service.gameApp.initialized + ")");
		Thread.sleep(1100);
		try {
			renderer.frame();
			System.out.println("frame 2: drawn");
		} catch (RuntimeException e) {
			System.out.println("frame 2: scene set up: " + service.gameApp.initialized + "; then " + e
					+ " (the licence check in create() withheld the flag texture)");
		}
	}

	static void touch(LWPService2.FlagEngine engine, long time, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
		engine.onTouchEvent(event);
		event.recycle();
	}
}
