/*
 * Checks the launcher screen FlagStart and the screens it leads to. It covers where each button
 * goes, the dialog that offers to make a flag until one exists, a preference write that reaches
 * Settings and the wallpaper, keylanguage forcing English, the FlagListPref list of other flags
 * with their store links, and the banner ad with and without a network. Started intents are read
 * back from Robolectric's record of started activities, through Ui.click and shadowOf.
 */
package com.pelrolix.hong_kong_british_free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Locale;

/** FlagStart, FlagListPref and the ads on them. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	@Test
	public void buttonsStartTheirScreens() {
		FlagStart start = Robolectric.setupActivity(FlagStart.class);
		assertEquals("HONG KONG FLAG", ((TextView) start.findViewById(R.id.title)).getText().toString());

		Intent wall = Ui.click(start, R.id.but_wall);
		// The wallpaper button asks the system to set a live wallpaper, naming this package's
		// LWPService2 as the component to preview.
		assertEquals("android.service.wallpaper.CHANGE_LIVE_WALLPAPER", wall.getAction());
		assertEquals(new ComponentName(start.getPackageName(), LWPService2.class.getName()),
				wall.getParcelableExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT"));
		assertEquals(Settings.class.getName(), Ui.click(start, R.id.but_setting).getComponent().getClassName());
		assertEquals(FlagListPref.class.getName(), Ui.click(start, R.id.but_allflag).getComponent().getClassName());
		// Any of the buttons sets launchedActivity; the pause and resume that follow clear it
		// again.
		assertTrue(start.launchedActivity);
		// back from a launched screen: one interstitial is asked for, which the ad-unit check leaves unloaded
		start.onPause();
		start.onResume();
		assertFalse(start.launchedActivity);
		assertFalse(start.adManager.showInterstitial());
	}

	@Test
	public void flagButtonOffersToCreateAFlagUntilThereIsOne() {
		FlagStart start = Robolectric.setupActivity(FlagStart.class);
		// With no custom flag, the flag button starts nothing and shows a dialog instead.
		assertNull(Ui.click(start, R.id.but_app));
		AlertDialog dialog = Ui.dialog();
		assertEquals(start.getString(R.string.createflagbut), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		Ui.press(dialog, AlertDialog.BUTTON_POSITIVE);
		Intent create = shadowOf(start).getNextStartedActivity();
		assertEquals(Settings.class.getName(), create.getComponent().getClassName());
		// autoopen "2" makes Settings go straight to picking a photo for the flag, as SettingsTest
		// checks.
		assertEquals("2", create.getStringExtra("autoopen"));
		Ui.press(dialog, AlertDialog.BUTTON_NEUTRAL);
		// The neutral button opens Flag3D without making a flag.
		assertEquals(Flag3D.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());

		// a preference change reloads Settings and tells the wallpaper
		LWPService2.settingsChanged = false;
		// A write to the shared preferences file alone is enough for Settings.customFlag to
		// follow. After that, the flag button opens Flag3D directly.
		start.getSharedPreferences("alwp_flag3d.24122018", 0).edit().putBoolean("keyflagcustom", true).commit();
		assertTrue(Settings.customFlag);
		assertTrue(LWPService2.settingsChanged);
		assertEquals(Flag3D.class.getName(), Ui.click(start, R.id.but_app).getComponent().getClassName());
	}

	@Test
	public void languageOffShowsEnglish() {
		// The default locale is set for the whole JVM, so it is put back to English at the end of
		// the test.
		Locale.setDefault(Locale.FRENCH);
		Context app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = app.getSharedPreferences("alwp_flag3d.24122018", 0);
		prefs.edit().putBoolean("keylanguage", false).commit();
		Settings.loadPreferences(prefs, app, null);
		FlagStart start = Robolectric.setupActivity(FlagStart.class);
		// With keylanguage off, FlagStart's resources use English even though the default locale
		// is French.
		assertEquals("en", start.getResources().getConfiguration().locale.getLanguage());
		Locale.setDefault(Locale.ENGLISH);
	}

	@Test
	public void otherFlagsListedAndOneOpensItsStorePage() {
		FlagListPref list = Robolectric.setupActivity(FlagListPref.class);
		PreferenceScreen screen = (PreferenceScreen) list.findPreference("flaglistpref");
		PreferenceCategory flags = (PreferenceCategory) screen.getPreference(0);
		// Four other flags, listed in a fixed order from United Kingdom to Japan.
		assertEquals(4, flags.getPreferenceCount());
		assertEquals("United Kingdom Flag", flags.getPreference(0).getTitle().toString());
		assertEquals("Japan Flag", flags.getPreference(3).getTitle().toString());

		flags.getPreference(0).getOnPreferenceClickListener().onPreferenceClick(flags.getPreference(0));
		AlertDialog ask = Ui.dialog();
		// Clicking an entry only asks first; the store opens after the positive button.
		assertNull(shadowOf(list).getNextStartedActivity());
		Ui.press(ask, AlertDialog.BUTTON_POSITIVE);
		Intent market = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		// The store page is opened by package id through a market URI.
		assertEquals("market://details?id=com.pelrolix.united_kingdom_free", market.getDataString());
	}

	@Test
	public void bannerCollapsesWithoutNetworkAndStaysUnloadedWithIt() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Robolectric starts with an active network: the banner stays visible, yet SetMusic's
		// adView field stays null.
		ActivityController<SetMusic> withNetwork = Robolectric.buildActivity(SetMusic.class).setup();
		AdView banner = (AdView) withNetwork.get().findViewById(R.id.adView);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertNull(withNetwork.get().adView);

		// With no active network the banner view is set to GONE, and a new AdManager has no
		// interstitial to show.
		shadowOf(cm).setActiveNetworkInfo(null);
		SetMusic offline = Robolectric.setupActivity(SetMusic.class);
		assertEquals(View.GONE, offline.findViewById(R.id.adView).getVisibility());
		assertFalse(new AdManager(offline).showInterstitial());
	}
}
