package com.pelrolix.hong_kong_british_free;

import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.Renderer;

/**
 * Starts the live wallpaper as Android's wallpaper picker would (README): Robolectric creates
 * LWPService2, asks it for its engine, creates the engine's surface, shows it and touches it; then the
 * renderer stand-in runs its frames. Each step prints what happened.
 */
@RunWith(RobolectricTestRunner.class)
public class StartWallpaper {
	@Test
	public void launch() throws Exception {
		Wallpaper w = new Wallpaper(true);
		System.out.println("engine " + w.engine.getClass().getSimpleName() + " (preview " + w.engine.isPreview()
				+ "), surface created: onCreateApplication made " + w.flag.getClass().getSimpleName());
		w.engine.onVisibilityChanged(true);
		NotificationManager notifications = (NotificationManager) w.service.getSystemService(Context.NOTIFICATION_SERVICE);
		System.out.println("visible: notifications " + notifications.getActiveNotifications().length
				+ ", toast \"" + ShadowToast.getTextOfLatestToast() + "\"");

		float offset = w.flag.offset;
		w.fling(-150, 0);
		System.out.println("fling left: scroll offset " + offset + " -> " + w.flag.offset);
		boolean paused = FlagWallpaper.windPaused;
		w.doubleTap();
		System.out.println("double tap: wind paused " + paused + " -> " + FlagWallpaper.windPaused);

		Renderer renderer = w.frames(480, 800);
		System.out.println("frame 1: splash (scene set up: " + w.flag.initialized + ")");
		try {
			renderer.frame();
			System.out.println("frame 2: drawn");
		} catch (RuntimeException e) {
			System.out.println("frame 2: scene set up: " + w.flag.initialized + "; then " + e
					+ " (the licence check in create() withheld the flag texture)");
		}
	}
}
