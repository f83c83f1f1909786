/*
 * Hosts the flag scene in a libgdx window and hands every touch to the scene before normal
 * dispatch. The scene calls refresh from its render thread; refresh moves to the UI thread, sets
 * sceneReady and has the menu rebuilt, so the three items stay disabled until then. Menu choices
 * never call the scene directly: they set static FlagWallpaper fields (captureRequested,
 * reloadMode) for it to act on.
 */
package com.pelrolix.hong_kong_british_free;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;

/**
 * Shows the flag full screen through libgdx. Once the scene is set up, its menu captures the
 * picture, lets the flag blow away, or restores it.
 */
public class Flag3D extends AndroidApplication implements Refreshable {
	static final int MENU_CAPTURE = Menu.FIRST;
	static final int MENU_RELEASE = Menu.FIRST + 1;
	static final int MENU_RESTORE = Menu.FIRST + 2;

	FlagWallpaper gameApp;
	/**
	 * Written only inside refresh's runnable on the UI thread, and read by onPrepareOptionsMenu
	 * and onOptionsItemSelected on that same thread.
	 */
	boolean sceneReady;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final AndroidApplicationConfiguration cfg = new AndroidApplicationConfiguration();
		cfg.useGL20 = false;
		cfg.useCompass = false;
		cfg.useWakelock = false;
		cfg.useAccelerometer = false;
		cfg.getTouchEventsForLiveWallpaper = false;

		gameApp = new FlagWallpaper(this, this);
		initialize(gameApp, cfg);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The scene sees each event first; the return value still comes from normal view dispatch.
		gameApp.onTouch(event);
		return super.dispatchTouchEvent(event);
	}

	/** Called by FlagWallpaper.setup, on the render thread, once there is a scene. */
	@Override
	public void refresh() {
		// Menu calls belong on the UI thread while refresh arrives on the render thread;
		// invalidateOptionsMenu makes onPrepareOptionsMenu run again so the items turn enabled.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				sceneReady = true;
				invalidateOptionsMenu();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_CAPTURE, Menu.NONE, R.string.capture);
		menu.add(Menu.NONE, MENU_RELEASE, Menu.NONE, R.string.release);
		menu.add(Menu.NONE, MENU_RESTORE, Menu.NONE, R.string.restore);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		for (int i = 0; i < menu.size(); i++)
			menu.getItem(i).setEnabled(sceneReady);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Catches a selection made while the items are still disabled; returning false leaves it
		// unhandled.
		if (!sceneReady)
			return false;
		switch (item.getItemId()) {
		case MENU_CAPTURE:
			FlagWallpaper.captureRequested = true;
			return true;
		case MENU_RELEASE:
			// 1 asks for release, 2 for restore; the value stays set until FlagWallpaper changes
			// it.
			FlagWallpaper.reloadMode = 1;
			return true;
		case MENU_RESTORE:
			FlagWallpaper.reloadMode = 2;
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
