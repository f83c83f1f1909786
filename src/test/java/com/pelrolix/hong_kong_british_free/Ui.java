/*
 * Test helpers that act as a user on Robolectric screens: each one performs a tap, a check box
 * change or a dialog button press, then drains the main looper so that posted work, dialogs and
 * started activities exist before the test asserts. The click helpers return the next activity
 * intent recorded on the activity, or null when the tap started none.
 */
package com.pelrolix.hong_kong_british_free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import org.robolectric.shadows.ShadowDialog;

/** A person's taps, and the screen that a tap starts. */
final class Ui {
	static Intent click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * The preference's click listener is called directly, so the preference must have one set.
	 */
	static Intent click(PreferenceActivity activity, String key) {
		Preference p = activity.findPreference(key);
		p.getOnPreferenceClickListener().onPreferenceClick(p);
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	/** A tap on a check box: its change listener may refuse the new value. */
	static boolean toggle(PreferenceActivity activity, String key, boolean value) {
		CheckBoxPreference p = (CheckBoxPreference) activity.findPreference(key);
		Preference.OnPreferenceChangeListener listener = p.getOnPreferenceChangeListener();
		// With no change listener the new value always counts as accepted; a refused value leaves
		// the check box as it was.
		boolean accepted = listener == null || listener.onPreferenceChange(p, value);
		if (accepted)
			p.setChecked(value);
		shadowOf(Looper.getMainLooper()).idle();
		return accepted;
	}

	/**
	 * The looper is drained first so a dialog shown by posted work is already the latest one; the
	 * cast fails if that dialog is not an AlertDialog.
	 */
	static AlertDialog dialog() {
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
