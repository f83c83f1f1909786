/*
 * Checks the flow for drawing a flag of one's own. Toggling keyflagdraw in Settings starts
 * FlagDraw for a result with request code 200. A stroke drawn there and saved lands in the file
 * named by Settings.drawFlagName in the app's files directory. When Settings comes back to the
 * front, the option is checked, and switching it on again shows a preview of the saved drawing.
 * Leaving FlagDraw without saving leaves no file and the option unchecked.
 */
package com.pelrolix.hong_kong_british_free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Drawing on the flag: Settings' keyflagdraw, FlagDraw, and the drawing laid over the flag. */
@RunWith(RobolectricTestRunner.class)
public class FlagDrawTest {
	/**
	 * One Settings activity per test, built in openSettings; startDrawing pauses it and the tests
	 * resume it, standing for leaving the screen and coming back.
	 */
	ActivityController<Settings> settings;

	@Before
	public void openSettings() {
		// Loads the stored preferences into Settings before the screen is built, so every test
		// opens the screen from the same loaded state.
		Settings.loadPreferences(Wallpaper.prefs(), org.robolectric.RuntimeEnvironment.getApplication(), null);
		settings = Robolectric.buildActivity(Settings.class).setup();
	}

	private ActivityController<FlagDraw> startDrawing() {
		assertTrue(Ui.toggle(settings.get(), "keyflagdraw", true));
		ShadowActivity.IntentForResult draw = shadowOf(settings.get()).getNextStartedActivityForResult();
		assertEquals(200, draw.requestCode);
		// Settings goes to the background while FlagDraw is in front; no result is ever handed
		// back to it, so the state seen after resume() is what Settings works out by itself.
		settings.pause();
		return Robolectric.buildActivity(FlagDraw.class, draw.intent).setup();
	}

	private CheckBoxPreference option() {
		return (CheckBoxPreference) settings.get().findPreference("keyflagdraw");
	}

	@Test
	public void savedStrokeIsLaidOverTheFlag() {
		FlagDraw drawing = startDrawing().get();
		// The drawing surface is the first child of the drawframe layout, so touches are sent
		// straight to it.
		View canvas = ((ViewGroup) drawing.findViewById(R.id.drawframe)).getChildAt(0);
		float y = canvas.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// One stroke at half height, from the left edge (x 0) to half the width, so only the left
		// half of the saved image can hold paint.
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, y, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, canvas.getWidth() / 2f, y, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, canvas.getWidth() / 2f, y, 0));
		// Saving finishes FlagDraw with RESULT_OK.
		Ui.click(drawing, R.id.butsave);
		assertTrue(drawing.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(drawing).getResultCode());

		Bitmap saved = BitmapFactory.decodeFile(new File(drawing.getFilesDir(), Settings.drawFlagName).getPath());
		// The saved image is twice as wide as it is high, whatever the size of the on-screen
		// canvas.
		assertEquals(2 * saved.getHeight(), saved.getWidth());
		int middle = saved.getHeight() / 2;
		// Shifting a pixel right by 24 (>>> 24) leaves its alpha byte: a quarter of the way across
		// the middle row lies on the stroke, three quarters across lies past where it ended, and
		// row 2 is far above it, so only the first is painted.
		assertNotEquals(0, saved.getPixel(saved.getWidth() / 4, middle) >>> 24);
		assertEquals(0, saved.getPixel(saved.getWidth() * 3 / 4, middle) >>> 24);
		assertEquals(0, saved.getPixel(saved.getWidth() / 4, 2) >>> 24);

		settings.resume();
		assertTrue(option().isChecked());
		// With a saved drawing, switching the option off and on brings up a dialog with the
		// drawing in its preview and a use-current button; create-new starts FlagDraw again.
		Ui.toggle(settings.get(), "keyflagdraw", false);
		Ui.toggle(settings.get(), "keyflagdraw", true);
		Dialog preview = ShadowDialog.getLatestDialog();
		assertNotNull(((ImageView) preview.findViewById(R.id.preview)).getDrawable());
		assertNotNull(preview.findViewById(R.id.butusecurrent));
		preview.findViewById(R.id.butcreatenew).performClick();
		assertEquals(FlagDraw.class.getName(),
				shadowOf(settings.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void leavingWithoutSavingUnchecksTheOption() {
		FlagDraw drawing = startDrawing().get();
		// Finishing without pressing save must leave no file behind, and on resume Settings then
		// shows the option unchecked.
		drawing.finish();
		assertFalse(new File(drawing.getFilesDir(), Settings.drawFlagName).exists());
		settings.resume();
		assertFalse(option().isChecked());
	}
}
