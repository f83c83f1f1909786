/*
 * Exercises the Settings screen through Robolectric, each test opening it after the stored
 * preferences were loaded into the static Settings values. It covers the lists built from assets,
 * custom flags and backgrounds from a photo (with picking, cropping and scaling), the colour
 * pickers, links, the changelog, toggles that disable one another, autoopen modes that finish the
 * screen, and the language option. Activities started for a result are read with started() and
 * answered with result(), which also runs the main looper so the work the screen posts in reply is
 * done before the checks.
 */
package com.pelrolix.hong_kong_british_free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.yalantis.ucrop.UCrop;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Locale;

/** The settings screen's jobs, opened as the launcher opens it (after FlagStart loaded Settings). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * The running test application; files and cache directories come from it.
	 */
	final Context app = RuntimeEnvironment.getApplication();
	/**
	 * The screen opened last, set by open(Intent) and used by the helpers below.
	 */
	Settings settings;

	@Before
	public void loaded() {
		// English is the default so list entries come out in English and the language option is
		// hidden.
		Locale.setDefault(Locale.ENGLISH);
		Settings.loadPreferences(Wallpaper.prefs(), app, null);
	}

	private Settings open(Intent intent) {
		return settings = Robolectric.buildActivity(Settings.class, intent).setup().get();
	}

	private Settings open() {
		return open(new Intent(app, Settings.class));
	}

	private void grantStorage() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	/** A picked or cropped photo: a JPEG file of the given size. */
	private Uri photo(String name, int width, int height) throws Exception {
		// The JPEG goes in the cache directory and is handed over as a file URI, the way a picker
		// or cropper would return it.
		File file = new File(app.getCacheDir(), name);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return Uri.fromFile(file);
	}

	private ShadowActivity.IntentForResult started() {
		return shadowOf(settings).getNextStartedActivityForResult();
	}

	private void result(ShadowActivity.IntentForResult request, Intent data) {
		shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, data);
		// Running the main looper makes work posted by onActivityResult finish before the test
		// checks files or dialogs.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static int[] size(File file) {
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
		return new int[] { bitmap.getWidth(), bitmap.getHeight() };
	}

	private boolean checked(String key) {
		return ((CheckBoxPreference) settings.findPreference(key)).isChecked();
	}

	@Test
	public void listsFromTheAssetsAndTheirChoices() {
		open();
		// Every preference here must exist, whether it comes from the layout or is added from
		// assets.
		for (String key : new String[] { "generaloptions", "flagoptions", "sceneoptions", "windoptions", "keyhomepage",
				"keyversion", "keyrateapp", "keyselectphoto", "keyprivacy", "keylightrgb", "keytextcolor",
				"keytextshadowcolor", "keymusicon", "keyselectmusic", "keyflagcustom", "keyflagdraw",
				"keycustombackground", "keyflagtorn", "keyfingeroption", "keyshakeoption", "keyforceright",
				"keyforceup", "keywindyoption", "prefmain", "promoteapp" })
			assertNotNull(key, settings.findPreference(key));
		ListPreference background = (ListPreference) settings.findPreference("keybackgroundoption3");
		assertEquals(Arrays.asList("None", "Night sky", "Sunset"), Arrays.asList(background.getEntries()));
		// The None entry of the background list has the value "-".
		assertEquals("-", background.getEntryValues()[0]);
		assertEquals(Arrays.asList("None", "Fireworks", "Snow"),
				Arrays.asList(((ListPreference) settings.findPreference("keybackgroundeffect3")).getEntries()));
		ListPreference texture = (ListPreference) settings.findPreference("keyflagtexturetype");
		assertEquals(Arrays.asList("Hong kong", "Union jack"), Arrays.asList(texture.getEntries()));
		assertEquals(Arrays.asList("None", "Emblem"),
				Arrays.asList(((ListPreference) settings.findPreference("keyflagtextureaddon")).getEntries()));

		((CheckBoxPreference) settings.findPreference("keycustombackground")).setChecked(true);
		// Choosing a built-in background is accepted and unchecks the custom background, and
		// reloading keybackgroundoption3 makes it the selected image.
		assertTrue(background.getOnPreferenceChangeListener().onPreferenceChange(background, "02_sunset.png"));
		background.setValue("02_sunset.png");
		assertFalse(checked("keycustombackground"));
		Settings.loadPreferences(Wallpaper.prefs(), app, "keybackgroundoption3");
		assertEquals("02_sunset.png", Settings.bgImageSelected);

		((CheckBoxPreference) settings.findPreference("keyflagcustom")).setChecked(true);
		// Choosing a built-in flag texture likewise unchecks the custom flag.
		assertTrue(texture.getOnPreferenceChangeListener().onPreferenceChange(texture, "02_union_jack.png"));
		assertFalse(checked("keyflagcustom"));
	}

	@Test
	public void customFlagAsksForStorageAndARefusalUnchecks() {
		open();
		// Without storage permission the toggle is accepted but asks for READ_EXTERNAL_STORAGE
		// first.
		assertTrue(Ui.toggle(settings, "keyflagcustom", true));
		ShadowActivity.PermissionsRequest asked = shadowOf(settings).getLastRequestedPermission();
		assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
		settings.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] { PackageManager.PERMISSION_DENIED });
		// A refusal unchecks the option. The permission request is the only activity started, so
		// no photo picker follows.
		assertFalse(checked("keyflagcustom"));
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, started().intent.getAction());
		assertNull(started());
	}

	@Test
	public void customFlagPickCancelledUnchecksAndTheLauncherOffersToCreateOne() {
		grantStorage();
		FlagStart launcher = Robolectric.setupActivity(FlagStart.class);
		open();
		Ui.toggle(settings, "keyflagcustom", true);
		assertTrue(Settings.customFlag);
		// Cancelling the photo pick unchecks the option and clears Settings.customFlag, so the
		// launcher offers to create a flag again.
		shadowOf(settings).receiveResult(started().intent, Activity.RESULT_CANCELED, null);
		assertFalse(checked("keyflagcustom"));
		assertFalse(Settings.customFlag);
		launcher.findViewById(R.id.but_app).performClick();
		assertEquals(launcher.getString(R.string.createflagbut), Ui.dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText());
	}

	@Test
	public void customFlagFromAPhotoStretchedOrCropped() throws Exception {
		grantStorage();
		open();
		Ui.toggle(settings, "keyflagcustom", true);
		ShadowActivity.IntentForResult pick = started();
		// The custom flag's photo pick uses request code 100 and accepts any image type.
		assertEquals(100, pick.requestCode);
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals("image/*", pick.intent.getType());

		Intent picked = new Intent().setData(photo("photo.jpg", 300, 200));
		result(pick, picked);
		AlertDialog crop = Ui.dialog();
		// Refusing to crop stretches the 300 by 200 photo to 1024 by 512, keeping the flag's 2:1
		// shape.
		Ui.press(crop, AlertDialog.BUTTON_NEGATIVE);
		File flag = new File(app.getFilesDir(), Settings.customFlagName);
		assertArrayEquals(new int[] { 1024, 512 }, size(flag));

		// The same pick is answered again; this time cropping is accepted, so the cropper starts
		// with request code 101 and a 2:1 aspect.
		result(pick, picked);
		Ui.press(Ui.dialog(), AlertDialog.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult cropping = started();
		assertEquals(101, cropping.requestCode);
		assertEquals("com.yalantis.ucrop.UCropActivity", cropping.intent.getComponent().getClassName());
		assertEquals(2f, cropping.intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0), 0f);
		assertEquals(1f, cropping.intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0), 0f);
		result(cropping, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, photo("cropped.jpg", 1200, 600)));
		// The 1200 by 600 cropped photo is stored as 512 by 256.
		assertArrayEquals(new int[] { 512, 256 }, size(flag));

		// with a custom flag, switching the option on shows it first
		Ui.toggle(settings, "keyflagcustom", false);
		Ui.toggle(settings, "keyflagcustom", true);
		// With a custom flag saved, switching the option on shows it first, and create-new starts
		// a new pick with code 100.
		Dialog current = ShadowDialog.getLatestDialog();
		assertNotNull(current.findViewById(R.id.butusecurrent));
		current.findViewById(R.id.butcreatenew).performClick();
		assertEquals(100, started().requestCode);
	}

	@Test
	public void customBackgroundPickedCroppedSquareAndSaved() throws Exception {
		grantStorage();
		open();
		Ui.click(settings, "keyselectphoto");
		ShadowActivity.IntentForResult pick = started();
		// The background pick uses request code 0 and makes the temporary file before the picker
		// starts; the crop that follows uses code 1 with a square aspect.
		assertEquals(0, pick.requestCode);
		assertTrue(new File(Settings.backgroundTmpPath).exists());
		result(pick, new Intent().setData(photo("wide.jpg", 400, 300)));
		ShadowActivity.IntentForResult cropping = started();
		assertEquals(1, cropping.requestCode);
		assertEquals(1f, cropping.intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0), 0f);
		result(cropping, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, photo("square.jpg", 1500, 1500)));
		// A 1500 by 1500 crop is stored as a 1024 by 1024 bg.jpg.
		assertArrayEquals(new int[] { 1024, 1024 }, size(new File(app.getFilesDir(), "bg.jpg")));
	}

	@Test
	public void coloursOpenThePickerWithTheCurrentColourAndOkStoresIt() {
		open();
		// Each colour picker opens on the current colour, so pressing OK without a change stores
		// that colour as an int under its key.
		Settings.lightRgb = Settings.toFloatArray(0xffff0000);
		Settings.textColor = Settings.toFloatArray(0xff00ff00);
		Settings.textShadowColor = Settings.toFloatArray(0xff0000ff);
		int[] expected = { 0xffff0000, 0xff00ff00, 0xff0000ff };
		String[] keys = { "keylightrgb", "keytextcolor", "keytextshadowcolor" };
		for (int i = 0; i < 3; i++) {
			Ui.click(settings, keys[i]);
			Ui.press(Ui.dialog(), AlertDialog.BUTTON_POSITIVE);
			assertEquals(keys[i], expected[i], Wallpaper.prefs().getInt(keys[i], 0));
		}
		Settings.loadPreferences(Wallpaper.prefs(), app, "keytextcolor");
		// Reloading keytextcolor turns 0xff00ff00 back into four floats in the order red, green,
		// blue, alpha, each byte divided by 255: 0, 1, 0, 1.
		assertArrayEquals(new float[] { 0, 1, 0, 1 }, Settings.textColor, 1e-6f);
	}

	@Test
	public void linksOpenTheirPages() {
		open();
		// Each link preference starts an activity that views its page.
		assertEquals("http://www.bannerpage.example/", Ui.click(settings, "keyhomepage").getDataString());
		assertEquals("https://bannerpage.example/privacy-policy/", Ui.click(settings, "keyprivacy").getDataString());
		Intent rate = Ui.click(settings, "keyrateapp");
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=com.pelrolix.hong_kong_british_free", rate.getDataString());
	}

	@Test
	public void versionAndItsChangelogShownOncePerVersion() {
		// Opening the screen shows the changelog dialog once; after a pause and resume no new
		// dialog appears, while clicking keyversion shows a fresh one.
		ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class).setup();
		settings = controller.get();
		assertTrue(settings.findPreference("keyversion").getTitle().toString().endsWith(" 1.0"));
		Dialog first = ShadowDialog.getLatestDialog();
		assertTrue(first.isShowing());
		first.dismiss();
		controller.pause().resume();
		assertSame(first, ShadowDialog.getLatestDialog());
		Ui.click(settings, "keyversion");
		assertNotSame(first, ShadowDialog.getLatestDialog());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void batteryFingerAndShakeTogglesGreyTheWind() {
		open();
		// Finger control disables the wind direction options, and turning it off enables them
		// again.
		Ui.toggle(settings, "keyfingeroption", true);
		assertFalse(settings.findPreference("keyforceright").isEnabled());
		Ui.toggle(settings, "keyfingeroption", false);
		assertTrue(settings.findPreference("keywindyoption").isEnabled());
		Ui.toggle(settings, "keyshakeoption", true);
		// The battery option unchecks shake and disables finger control and wind force; turning it
		// off enables them again.
		Ui.toggle(settings, "keybatteryoption", true);
		assertFalse(checked("keyshakeoption"));
		assertFalse(settings.findPreference("keyfingeroption").isEnabled());
		assertFalse(settings.findPreference("keyforceup").isEnabled());
		Ui.toggle(settings, "keybatteryoption", false);
		assertTrue(settings.findPreference("keyshakeoption").isEnabled());
		assertTrue(settings.findPreference("keyforceup").isEnabled());
	}

	@Test
	public void flagAndTextKeysTellTheWallpaperAndTheTornFlagWarns() {
		open();
		LWPService2.settingsChanged = false;
		// Turning on the torn flag tells the wallpaper and shows a warning.
		Ui.toggle(settings, "keyflagtorn", true);
		assertTrue(LWPService2.settingsChanged);
		assertTrue(Ui.dialog().isShowing());
		assertEquals(settings.getString(R.string.flagtornwarn), shadowOf(Ui.dialog()).getMessage().toString());
		LWPService2.settingsChanged = false;
		// A plain preference write tells the wallpaper too, as long as the screen is open.
		Wallpaper.prefs().edit().putString("keytextcontent", "HELLO").commit();
		assertTrue(LWPService2.settingsChanged);
	}

	@Test
	public void languageToggleOnlyForListedLanguagesAndItRestarts() {
		// The language option exists only for some default locales: it is absent in English and
		// present in German. Turning it off finishes Settings and starts it again.
		assertNull(open().findPreference("keylanguage"));
		Locale.setDefault(Locale.GERMAN);
		open();
		Ui.toggle(settings, "keylanguage", false);
		assertTrue(settings.isFinishing());
		assertEquals(Settings.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		Locale.setDefault(Locale.ENGLISH);
	}

	@Test
	public void recommendedAppsFromAdIniOpenTheirLinks() {
		open();
		PreferenceCategory apps = (PreferenceCategory) settings.findPreference("promoteapp");
		// Two recommended apps, each with a title, an icon and a store link.
		assertEquals(2, apps.getPreferenceCount());
		Preference first = apps.getPreference(0);
		assertEquals("Night Sky Live Wallpaper", first.getTitle().toString());
		assertNotNull(first.getIcon());
		first.getOnPreferenceClickListener().onPreferenceClick(first);
		assertEquals("market://details?id=com.example.nightsky", shadowOf(settings).getNextStartedActivity().getDataString());
	}

	@Test
	public void autoopenOneChoosesMusicAndClosesOnceItIsChosen() throws Exception {
		grantStorage();
		// autoopen "1" starts the music chooser at once with request code 300.
		open(new Intent(app, Settings.class).putExtra("autoopen", "1"));
		ShadowActivity.IntentForResult music = started();
		assertEquals(300, music.requestCode);
		try (FileOutputStream out = app.openFileOutput(Settings.musicFileName, 0)) {
			out.write("/sdcard/Music/anthem.ogg".getBytes());
		}
		// Even on a cancelled result, the stored music file makes Settings check music and finish.
		shadowOf(settings).receiveResult(music.intent, Activity.RESULT_CANCELED, null); // as SetMusic gives it
		assertTrue(checked("keymusicon"));
		assertTrue(settings.isFinishing());
	}

	@Test
	public void autoopenTwoPicksAFlagAndClosesOnceItIsMade() throws Exception {
		grantStorage();
		// autoopen "2" starts the flag photo pick; once the stretched flag is saved, the option is
		// checked and the screen finishes.
		open(new Intent(app, Settings.class).putExtra("autoopen", "2"));
		ShadowActivity.IntentForResult pick = started();
		assertEquals(100, pick.requestCode);
		result(pick, new Intent().setData(photo("photo.jpg", 300, 200)));
		Ui.press(Ui.dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(checked("keyflagcustom"));
		assertTrue(settings.isFinishing());
	}
}
