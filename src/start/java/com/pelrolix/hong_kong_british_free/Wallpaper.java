package com.pelrolix.hong_kong_british_free;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.Renderer;

/** The wallpaper as the picker starts it: LWPService2, its engine and the engine's surface; touches on it. */
final class Wallpaper {
	final LWPService2 service;
	final LWPService2.FlagEngine engine;
	final FlagWallpaper flag;

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("alwp_flag3d.24122018", 0);
	}

	Wallpaper(boolean preview) {
		ShadowWallpaperEngine.preview = preview;
		service = Robolectric.setupService(LWPService2.class);
		engine = (LWPService2.FlagEngine) service.onCreateEngine();
		engine.onCreate(engine.getSurfaceHolder());
		engine.onSurfaceCreated(engine.getSurfaceHolder());
		flag = service.gameApp;
	}

	/** A finger put down at the first point, moved through the others stepMillis apart, then lifted. */
	void stroke(int stepMillis, float... xy) {
		long down = SystemClock.uptimeMillis();
		int last = xy.length / 2 - 1;
		for (int i = 0; i <= last; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == last ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent e = MotionEvent.obtain(down, down + stepMillis * i, action, xy[2 * i], xy[2 * i + 1], 0);
			engine.onTouchEvent(e);
			e.recycle();
		}
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
	}

	/** A quick swipe from the middle: dx, dy on in 20 ms. */
	void fling(float dx, float dy) {
		stroke(10, 240, 400, 240 + dx / 2, 400 + dy / 2, 240 + dx, 400 + dy);
	}

	void doubleTap() {
		long t = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP };
		for (int i = 0; i < 4; i++) {
			long down = t + (i / 2) * 100;
			MotionEvent e = MotionEvent.obtain(down, t + 50 * i, actions[i], 200, 300, 0);
			engine.onTouchEvent(e);
			e.recycle();
		}
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
	}

	/** The renderer stand-in's first frame (the splash), then one after the splash's second. */
	Renderer frames(int width, int height) throws InterruptedException {
		Renderer renderer = new Renderer(flag, width, height);
		renderer.start();
		renderer.frame();
		Thread.sleep(1050);
		return renderer;
	}
}
