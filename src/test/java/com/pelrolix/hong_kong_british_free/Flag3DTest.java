/*
 * Opens Flag3D as the launcher does: clicks FlagStart's app button, presses the dialog's neutral
 * button and builds the activity from the intent that started. The first test drives the menu
 * before and after refresh. The second runs frames through a Renderer until the scene is ready,
 * asks for a capture, and checks the written JPEG and the share chooser.
 */
package com.pelrolix.hong_kong_british_free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.Menu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.io.File;

import standin.Renderer;

/** Flag3D opened from the launcher's button: its menu, and the capture through its frames. */
@RunWith(RobolectricTestRunner.class)
public class Flag3DTest {
	Flag3D flag3d;

	@Before
	public void openFromTheLauncher() {
		// These statics outlive any activity in the same JVM, so each test starts from cleared
		// values.
		FlagWallpaper.captureRequested = false;
		FlagWallpaper.reloadMode = 0;
		FlagStart start = Robolectric.setupActivity(FlagStart.class);
		Ui.click(start, R.id.but_app);
		Ui.press(Ui.dialog(), AlertDialog.BUTTON_NEUTRAL);
		Intent intent = shadowOf(start).getNextStartedActivity();
		flag3d = Robolectric.buildActivity(Flag3D.class, intent).setup().get();
	}

	@Test
	public void refreshEnablesCaptureReleaseAndRestore() {
		Menu menu = new RoboMenu(flag3d);
		flag3d.onCreateOptionsMenu(menu);
		flag3d.onPrepareOptionsMenu(menu);
		// sceneReady is still false, so prepare disables every item and a selection returns false
		// without setting captureRequested.
		assertFalse(menu.findItem(Flag3D.MENU_CAPTURE).isEnabled());
		assertFalse(flag3d.onOptionsItemSelected(menu.findItem(Flag3D.MENU_CAPTURE)));
		assertFalse(FlagWallpaper.captureRequested);

		// On the main thread runOnUiThread runs the runnable at once, so the next prepare already
		// sees sceneReady true.
		flag3d.refresh();
		flag3d.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(Flag3D.MENU_RESTORE).isEnabled());
		assertTrue(flag3d.onOptionsItemSelected(menu.findItem(Flag3D.MENU_CAPTURE)));
		assertTrue(FlagWallpaper.captureRequested);
		flag3d.onOptionsItemSelected(menu.findItem(Flag3D.MENU_RELEASE));
		assertEquals(1, FlagWallpaper.reloadMode);
		flag3d.onOptionsItemSelected(menu.findItem(Flag3D.MENU_RESTORE));
		assertEquals(2, FlagWallpaper.reloadMode);
	}

	@Test
	public void captureWritesTheFrameAndSharesIt() throws Exception {
		FramesTest.lowBattery();
		Renderer r = new Renderer(flag3d.gameApp, 480, 800);
		r.start();
		// The first frame is the splash; after sleeping past its second, the next frame sets up
		// the scene, which calls refresh.
		r.frame();
		Thread.sleep(1050);
		r.frame();
		assertTrue(flag3d.sceneReady);
		Menu menu = new RoboMenu(flag3d);
		flag3d.onCreateOptionsMenu(menu);
		flag3d.onOptionsItemSelected(menu.findItem(Flag3D.MENU_CAPTURE));
		// The frame after the request carries out the capture and clears captureRequested.
		r.frame();
		assertFalse(FlagWallpaper.captureRequested);
		File jpeg = new File(Environment.getExternalStorageDirectory(), "my_flag_capture.jpg");
		assertTrue(jpeg.length() > 0);
		Intent chooser = shadowOf(flag3d).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The share intent sits inside the chooser as EXTRA_INTENT; its EXTRA_STREAM must be a
		// content URI from the app's provider.
		Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", shared.getScheme());
		assertEquals("com.pelrolix.hong_kong_british_free.provider", shared.getAuthority());
	}
}
