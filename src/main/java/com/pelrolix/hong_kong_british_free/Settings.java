/*
 * Holds the settings that the flag animation reads as public static fields, fills them from
 * SharedPreferences, and runs the preference screen that edits them. loadPreferences with a null
 * key scans the asset folders, reads every option and repairs stale selections; with a key it
 * refreshes only that option. The activity builds its list entries from those asset scans, so the
 * static name arrays must be filled before onCreate runs. Picking a custom flag or background
 * follows a chain of storage permission, system picker, optional UCrop crop, then a file saved in
 * private storage. Flag-affecting changes set LWPService2.settingsChanged so the renderer reloads.
 */
package com.pelrolix.hong_kong_british_free;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.badlogic.gdx.Gdx;
import com.google.android.gms.ads.AdView;
import com.third.party.IconPreference;
import com.yalantis.ucrop.UCrop;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * The activity also listens to its own shared preferences: onCreate registers it and onDestroy
 * unregisters it, so the same instance gets every key change made on this screen.
 */
public class Settings extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	private boolean hasFlagText;

	/**
	 * Seeded from the clock at class load, so each process start gives a different sequence.
	 */
	public static Random randomGenerator = new Random(
	        System.currentTimeMillis());

	/**
	 * Replaced by loadPreferences as (10 - slider) / 100; the default slider value of 5 gives
	 * 0.05.
	 */
	public static float dampingFactor = 1f / 20f;
	public static float clothTimeStep = 1f / 4f;

	/**
	 * loadPreferences sets this to 3 whenever it reloads the animation quality option.
	 */
	public static int clothIterations = 10;
	public static float clothMass = 3f;
	public static float maxWindForce = 1f;
	/**
	 * Quality level parsed from a list string; loadPreferences maps 0 to a 25x20 cloth grid, 1 to
	 * 30x24, and any other value to 38x31.
	 */
	public static int animationOption = 1;
	public static int clothColumns = 15;
	public static int clothRows = 10;
	public static boolean flagTranslucent = false;
	/**
	 * Opacity in tenths; saveFlagImage turns it into a pixel alpha of level*10*255/100, so 9 gives
	 * 229 and 10 gives 255.
	 */
	public static int opacityLevel = 9;
	/**
	 * Computed as 20 minus the height slider, so the default slider value of 20 gives 0.
	 */
	public static float heightOffset = 0;

	public static boolean musicOn = false;
	private static boolean hasFbgAsset;
	public static int selectedIndex = 0;
	/**
	 * Name of a private file whose first line readMusicFile returns; an empty or missing line
	 * means no music has been chosen.
	 */
	public static String musicFileName = "bgmusic.txt";

	public static boolean customFlag = false;
	public static boolean drawFlag = false;
	public static boolean raiseFlag = true;
	/**
	 * The four flag file names below live in the app's files directory; onCreate fills the
	 * matching path fields, which stay null until it runs.
	 */
	public static String customFlagTmpName = "ownflagtmp.jpg";
	public static String customFlagName = "ownflag.jpg";
	public static String customFlagTmpPath = null;
	public static String customFlagPath = null;
    public static String drawFlagName = "drawflag.png";
    public static String drawFlagPath = null;

	/**
	 * Asset file names under "bgimage", filled only by a full load in loadPreferences; onCreate
	 * turns them into list entries.
	 */
	public static String[] bgImageNames = null;
	/**
	 * Holds an asset file name or "-", the value of the "None" list entry.
	 */
	public static String bgImageSelected = "";
	public static boolean changeBackground = false;
	/**
	 * Derived from the scroll slider as 1 / (7 - slider): the default 3 gives 1/4, and 0 turns
	 * scrolling off.
	 */
	public static float scrollAmount = 1f / 4f;
	/**
	 * Slider value plus one, so the default 4 gives 5.
	 */
	public static int scrollSpeed = 5;
	public static boolean backgroundPanorama = true;

	/**
	 * Asset names under "bgeffect"; as with the images, "-" in the selection means none.
	 */
	public static String[] bgEffectNames = null;
	public static String bgEffectSelected = "";
	public static boolean changeEffect = false;
	
	/**
	 * Slider value plus one, so it starts at 1.
	 */
	public static int effectDensity = 1;

	/**
	 * Asset names under "fgeffect", the flag textures. More than 100 entries changes how
	 * getBasePackage and the list labels treat them.
	 */
	public static String[] fgEffectNames = null;
	public static String fgEffectSelected = "";

	/**
	 * Asset names under "fgimage", multiplied over the flag texture by saveFlagImage unless the
	 * selection is "-".
	 */
	public static String[] fgImageNames = null;
	public static String fgImageSelected = "";

	/**
	 * When set, saveFlagImage also clears the alpha of pixels where the "t.png" mask is
	 * transparent.
	 */
	public static boolean flagTorn = false;
	/**
	 * Slider 4 gives 1, and each step moves it by 0.1, so 0 gives 0.6.
	 */
	public static float flagSize = 1f;
	public static boolean pinFourCorners = false;
	public static boolean flagTilt = true;

	public static boolean windControl = true;
	public static boolean batteryOption = false;
	public static boolean fingerOption = false;
	public static boolean shakeOption = false;
	public static boolean blowOption = false;
	/**
	 * The three wind forces are slider values divided by 14; the right force defaults to 10/14,
	 * about 0.71.
	 */
	public static float windForceRight = 1f / 2f;
	public static float windForceUp = 1f / 5f;
	/**
	 * Grows with the cube of the slider: with f = slider + 1 it is f/14 * f*f/4, so the default
	 * slider 1 gives 2/14, about 0.14.
	 */
	public static float windForceIn = 0f;
	/**
	 * Slider value divided by 10; the default 6 gives 0.6.
	 */
	public static float windyAmount = 1f / 2f;

	public static boolean languageOption = true;
	public static boolean lightOption = true;
	/**
	 * Slider percent divided by 100; the default 75 gives 0.75.
	 */
	public static float lightBrightness = 3f / 4f;

	public static boolean notificationOption = true;
	public static String backgroundTmpPath = null;
	public static String backgroundPath = null;
	public static boolean customBackground = false;
	/**
	 * Cap on background texture size; onCreate lowers it to 1024 on screens that are not large,
	 * and onBackgroundCropped saves 2048-pixel backgrounds only when it stays at 2048.
	 */
	public static int maxTextureSize = 2048;
	/**
	 * Target size of an unscaled custom flag, used as decode bounds by handleSelectedImage and as
	 * the exact output size by saveFlagTexture.
	 */
	public static int textureWidth = 1024;
	public static int textureHeight = 512;
	/**
	 * RGBA components in the 0..1 range, as produced by toFloatArray.
	 */
	public static float[] lightRgb = { 0, 0, 0, 1 };
	public static String quotePath = null;
	public static String quoteInfoPath = null;

	// text options
	public static boolean textShow = true;
	/**
	 * Set only on a single-key reload of the text content, size or colours, never on a full load.
	 */
	public static boolean textChanged = false;
	public static String textContent = "";
	/**
	 * Slider percent divided by 100; the default 25 gives 0.25.
	 */
	public static float textSize = 3f / 4f;
	public static float textPosition = 3f / 4f;
	/**
	 * Computed as (100 - slider) * 100, so the default slider 70 gives 3000.
	 */
	public static float textTime = 3000f;
	/**
	 * The three text colours are RGBA in 0..1; toColorInt packs them back when they serve as
	 * SharedPreferences defaults or seed the colour picker.
	 */
	public static float[] textColor = { 0.8f, 0.8f, 0.8f, 1f };
	public static float[] textBorderColor = { 0.5f, 0.5f, 0.5f, 1f };
	public static float[] textShadowColor = { 1, 1, 1, 1f };
	public static boolean textBlink = true;
	public static boolean textOutline = false;
	public static int textTransparency = 50;
	public static boolean textFlag = true;
	// battery-sensitive options
	public static boolean powerBackground = false;
	public static boolean powerBackgroundEffect = false;
	public static boolean powerFlag = false;
	public static boolean powerText = false;
	/**
	 * Battery percentage threshold; isPowerEffectActive compares it, divided by 100, with
	 * batteryLevel.
	 */
	public static int powerLevel = 20;
	public static boolean extraOption = false;

	/**
	 * Static so it survives new instances; onCreate passes it to AdManager and then flips it, so
	 * each new screen gets the opposite value from the last.
	 */
	private static boolean adToggle = true;

	private AdManager adManager;
	private AdView adView;
	/**
	 * Set when the activity was opened with the "autoopen" extra, so the matching result handler
	 * finishes the activity instead of showing an interstitial.
	 */
	private boolean finishWhenDone;

	/**
	 * Matched by substring against the system language code in onCreate; the language checkbox is
	 * removed when nothing matches.
	 */
	private String[] supportedLanguages = { "ar", "de", "es", "fr", "it", "ja",
			"ko", "pt", "ru", "zh", "vi", "id", "in", "th", "tr" };

	private static boolean batteryWarningShown;
	/**
	 * Charge as a fraction, level divided by scale; 45 of 100 gives 0.45.
	 */
	public static float batteryLevel;
	/**
	 * True for both the charging and the full battery status.
	 */
	public static boolean batteryCharging;
	/**
	 * The receiver last created by registerBatteryReceiver; kept so a later call can unregister
	 * it.
	 */
	public static BroadcastReceiver batteryReceiver;

	/**
	 * Packs 0..1 components into an ARGB int by scaling each to 0..255 and truncating; r=0.8,
	 * g=0.8, b=0.8, a=1 gives 0xFFCCCCCC. toFloatArray reverses it.
	 */
	public static int toColorInt(float r, float g, float b, float a) {
		return ((int) (r * 255.0f)) << 16 | ((int) (a * 255.0f)) << 24
				| ((int) (g * 255.0f)) << 8 | ((int) (b * 255.0f)) << 0;
	}

	/**
	 * Picks a power-of-any-integer decode factor from the bounds already read into options. It
	 * divides the shorter side by the matching requested side and rounds; a 4000x3000 image with a
	 * 1024x512 request gives round(3000/512) = 6. Images that fit both limits keep a factor of 1.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			// scale by the ratio of the shorter side
			final float ratio;
			if (width > height) {
				ratio = (float) height / (float) reqHeight;
			} else {
				ratio = (float) width / (float) reqWidth;
			}

			inSampleSize = Math.round(ratio);
		}

		return inSampleSize;
	}

	/**
	 * The height comes before the width here, the reverse of most Android calls, so scaleBitmap(b,
	 * 256, 512) gives a 512-wide, 256-high bitmap. Both axes scale on their own, so the aspect
	 * ratio is not kept.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, int wantedHeight,
			int wantedWidth) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Matrix matrix = new Matrix();
		matrix.postScale((float) wantedWidth / width, (float) wantedHeight / height);
		return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
	}

	/**
	 * Two-pass decode: the first pass reads only the bounds so calculateInSampleSize can choose a
	 * factor, and the second pass decodes the pixels at that reduced size. The result is near, not
	 * exactly, the requested size.
	 */
	private static Bitmap decodeScaledFile(String path, int reqWidth,
			int reqHeight) {

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth,
				reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);

	}

	/**
	 * Gives the package name without the "_free" suffix; names without it are returned unchanged.
	 * With more than 100 flag textures it instead keeps everything up to the last dot and appends
	 * the selected texture's name, lower-cased and without its extension. For "a.b.x_free" in the
	 * normal case this gives "a.b.x".
	 */
	public static String getBasePackage(Context context) {
		String cname = context.getPackageName();
		if (!cname.endsWith("_free"))
			return cname;

		String re = "";
        if ((fgEffectNames != null) && (fgEffectNames.length > 100)) {
            // Needs fgEffectSelected to contain a dot, which holds for asset file names with an
            // extension.
            String n = fgEffectSelected.substring(0, fgEffectSelected.lastIndexOf("."));
            re = cname.substring(0, cname.lastIndexOf(".") + 1) + n.toLowerCase();
        } else {
            re = cname.substring(0, cname.lastIndexOf("_free"));
        }
		return re;
	}

	/**
	 * Same dialog as showDialogWithMessage, with the app name as its title.
	 */
	public static void showAppDialog(final Activity activity, String message,
			final Intent intent, boolean showCancel, final boolean killOnNull) {
		showDialogWithMessage(activity,
				activity.getString(R.string.app_name), message, intent,
				showCancel, killOnNull);
	}

	/**
	 * With showCancel the dialog has OK and Cancel and can be dismissed; without it there is a
	 * single OK and back cannot close it. OK starts the intent when one is given and finishes the
	 * activity when killOnNull is set.
	 */
	public static void showDialogWithMessage(final Activity activity,
			String title, String message, final Intent intent,
			boolean showCancel, final boolean killOnNull) {
		AlertDialog dialog = new AlertDialog.Builder(activity).create();
		dialog.setMessage(message);
		dialog.setTitle(title);
		if (showCancel) {
			dialog.setButton(DialogInterface.BUTTON_POSITIVE,
					activity.getString(android.R.string.ok),
					new Dialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (intent != null)
								activity.startActivity(intent);

							if (killOnNull)
								activity.finish();
						}
					});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
					activity.getString(android.R.string.cancel),
					new Dialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// do nothing
						}
					});
		} else {
			dialog.setCancelable(false);
			dialog.setButton(activity.getString(android.R.string.ok),
					new Dialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (intent != null)
								activity.startActivity(intent);

							if (killOnNull)
								activity.finish();
						}
					});
		}
		dialog.show();
	}

	/**
	 * A null changedKey means a full load: the asset folders are listed, every option is read,
	 * stale selections are repaired and file paths are set. A non-null key refreshes only the
	 * field tied to that key, and selection checks and paths are left alone.
	 */
	public static void loadPreferences(SharedPreferences sp, Context cxt,
			String changedKey) {
		// if loading asset, scan for available images
		if (changedKey == null) {
			// Each folder is listed in its own try so a failure leaves only that array as it was
			// and the rest still load.
			AssetManager am = cxt.getAssets();

			try {
				bgImageNames = am.list("bgimage");
			} catch (Exception e) {
				// nothing

			}
			try {
				bgEffectNames = am.list("bgeffect");
			} catch (Exception e) {
				// nothing

			}
			try {
				fgEffectNames = am.list("fgeffect");
			} catch (Exception e) {
				// nothing

			}

			try {
				fgImageNames = am.list("fgimage");
			} catch (Exception e) {
				// nothing

			}
			cxt.getPackageName();
		}

		// For a single changed key, nothing is applied when FlagWallpaper.isPurchased is true and
		// FlagWallpaper.isNotForceKey is false for that key.
		if (changedKey != null && FlagWallpaper.isPurchased(cxt)
				&& !FlagWallpaper.isNotForceKey(changedKey))
			return;

		if (changedKey == null || "keynotificationoption".equals(changedKey)) {
			notificationOption = sp
					.getBoolean("keynotificationoption", false);
		}
		if (changedKey == null || "keylanguage".equals(changedKey)) {
			languageOption = sp.getBoolean("keylanguage", true);
		}
		if (changedKey == null || "keyflagcustom".equals(changedKey)) {
			customFlag = sp.getBoolean("keyflagcustom", false);
		}

		if (changedKey == null || "keyflagdraw".equals(changedKey)) {
			drawFlag = sp.getBoolean("keyflagdraw", false);
		}
		if (changedKey == null || "keyflagsize".equals(changedKey)) {
			// Example: a stored 2 gives 1 - (4 - 2) / 10 = 0.8.
			flagSize = 1f - (4f - sp.getInt("keyflagsize", 4)) / 10f;
		}
		if (changedKey == null || "keypin4corner".equals(changedKey)) {
			pinFourCorners = sp.getBoolean("keypin4corner", false);
		}
		if (changedKey == null || "keyflagtilt".equals(changedKey)) {
			flagTilt = sp.getBoolean("keyflagtilt", true);
		}

		if (changedKey == null || "keychangebackground".equals(changedKey)) {
			changeBackground = sp.getBoolean("keychangebackground", false);
		}
		if (changedKey == null || "keychangeeffect".equals(changedKey)) {
			changeEffect = sp.getBoolean("keychangeeffect", false);
		}
		if (changedKey == null || "keyscrollamount2".equals(changedKey)) {
			int sa = sp.getInt("keyscrollamount2", 3);
			if (sa == 0)
				scrollAmount = 0;
			else
				scrollAmount = 1f / (8 - sa - 1);
		}
		if (changedKey == null || "keyscrollspeed".equals(changedKey)) {
			scrollSpeed = sp.getInt("keyscrollspeed", 4) + 1;
		}
		if (changedKey == null || "keybackgroundpanorama".endsWith(changedKey)) {
			backgroundPanorama = sp.getBoolean("keybackgroundpanorama", false);
		}
		if (changedKey == null || "keyopacitylevel2".equals(changedKey)) {
			// Stored as a string by a list preference, so it is parsed; a value that is not a
			// number throws out of this method.
			opacityLevel = Integer.parseInt(sp.getString("keyopacitylevel2",
					"9"));
		}

		if (changedKey == null || "flag_translucent".equals(changedKey)) {
			flagTranslucent = sp.getBoolean("flag_translucent", true);
		}

		if (changedKey == null || "keymusicon".equals(changedKey)) {
			musicOn = sp.getBoolean("keymusicon", false);
		}

		if (changedKey == null || "keylightoption".equals(changedKey)) {
			lightOption = sp.getBoolean("keylightoption", true);
		}
		if (changedKey == null || "keylightrgb".equals(changedKey)) {
			// The default 0xffffffff unpacks to opaque white.
			lightRgb = toFloatArray(sp.getInt("keylightrgb", 0xffffffff));
		}
		if (changedKey == null || "keylightbright".equals(changedKey)) {
			lightBrightness = sp.getInt("keylightbright", 75) / 100f;
		}
		if (changedKey == null || "keybackgroundoption3".equals(changedKey)) {
			// The default is the first background asset, so this read expects bgImageNames to be
			// non-null and non-empty.
			bgImageSelected = sp.getString("keybackgroundoption3",
					bgImageNames[0]);
		}
		if (changedKey == null || "keybackgroundeffect3".equals(changedKey)) {
			bgEffectSelected = sp.getString("keybackgroundeffect3", "");
		}
		
		if (changedKey == null || "keybackgroundeffectcount".equals(changedKey)) {
			effectDensity = sp.getInt("keybackgroundeffectcount", 0) + 1;
		}
		if (changedKey == null || "keyflagtexturetype".equals(changedKey)) {
			fgEffectSelected = sp.getString("keyflagtexturetype", "");
		}
		if (changedKey == null || "keyflagtextureaddon".equals(changedKey)) {
			fgImageSelected = sp.getString("keyflagtextureaddon", "");
		}
		if (changedKey == null || "keyflagtorn".equals(changedKey)) {
			flagTorn = sp.getBoolean("keyflagtorn", false);
		}
		if (changedKey == null || "keycustombackground".equals(changedKey)) {
			customBackground = sp.getBoolean("keycustombackground", false);
		}
		if (changedKey == null || "keyanimationoption".equals(changedKey)) {
			// The default "1" picks the middle 30x24 grid.
			animationOption = Integer.parseInt(sp.getString(
					"keyanimationoption", "1"));

			if (animationOption == 0) {
				clothColumns = 25;
				clothRows = 20;
			} else if (animationOption == 1) {
				clothColumns = 30;
				clothRows = 24;
			} else {
				clothColumns = 38;
				clothRows = 31;
			}
			clothIterations = 3;
		}

		if (changedKey == null || "keydampfactorinv".equals(changedKey)) {
			// Slider 5 gives 0.05 and slider 0 gives 0.10, so a higher slider means less damping.
			dampingFactor = (10 - sp.getInt("keydampfactorinv", 5)) / 100f;
		}
		if (changedKey == null || "keywindctrloption".equals(changedKey)) {
			// The current field value is the default, so a missing key keeps whatever was set
			// before.
			windControl = sp.getBoolean("keywindctrloption", windControl);
		}
		if (changedKey == null || "keybatteryoption".equals(changedKey)) {
			batteryOption = sp.getBoolean("keybatteryoption", false);
		}

		if (changedKey == null || "keyfingeroption".equals(changedKey)) {
			fingerOption = sp.getBoolean("keyfingeroption", false);
			// Finger, shake and blow input each zero FlagWallpaper's wind components when turned
			// on, so the new input starts from still air.
			if (fingerOption) {
				FlagWallpaper.windX = 0f;
				FlagWallpaper.windY = 0f;
			}
		}
		if (changedKey == null || "keyshakeoption".equals(changedKey)) {
			shakeOption = sp.getBoolean("keyshakeoption", false);
			if (shakeOption) {
				FlagWallpaper.windX = 0f;
				FlagWallpaper.windY = 0f;
			}
		}
		if (changedKey == null || "keyblowoption".equals(changedKey)) {
			blowOption = sp.getBoolean("keyblowoption", false);
			if (blowOption) {
				FlagWallpaper.windX = 0f;
				FlagWallpaper.windY = 0f;
			}
		}

		if (changedKey == null || "keyforceright".equals(changedKey)) {
			windForceRight = sp.getInt("keyforceright", 10) / 14f;
		}
		if (changedKey == null || "keyforceup".equals(changedKey)) {
			windForceUp = sp.getInt("keyforceup", 4) / 14f;
		}
		if (changedKey == null || "keyforcein".equals(changedKey)) {
			int fi = sp.getInt("keyforcein", 1) + 1;
			// fi*fi is integer math before the float divide; stored 2 gives fi = 3 and 3/14 * 9/4,
			// about 0.48.
			windForceIn = fi / 14f * (fi * fi / 4f);
		}
		if (changedKey == null || "keywindyoption".equals(changedKey)) {
			windyAmount = sp.getInt("keywindyoption", 6) / 10f;
		}
		if (changedKey == null || "keyraiseoption".equals(changedKey)) {
			raiseFlag = sp.getBoolean("keyraiseoption", raiseFlag);
		}
		if (changedKey == null || "keyheightoption3".equals(changedKey)) {
			// A stored 15 gives an offset of 5.
			heightOffset = 20 - sp.getInt("keyheightoption3", 20);
		}

		if (changedKey == null || "keytextshow".equals(changedKey)) {
			textShow = sp.getBoolean("keytextshow", true);
		}
		if (changedKey == null || "keytextflag".equals(changedKey)) {
			textFlag = sp.getBoolean("keytextflag", true);
		}
		if (changedKey == null || "keytextblink".equals(changedKey)) {
			textBlink = sp.getBoolean("keytextblink", true);
		}
		if (changedKey == null || "keytextoutline".equals(changedKey)) {
			textOutline = sp.getBoolean("keytextoutline", false);
		}
		if (changedKey == null || "keytexttrans".equals(changedKey)) {
			textTransparency = sp.getInt("keytexttrans", 50);
		}
		if (changedKey == null || "keytextcontent".equals(changedKey)) {
			textContent = sp.getString("keytextcontent", "");
			// Only single-key changes mark the text as changed; a full load leaves the flag alone.
			if (changedKey != null)
				textChanged = true;
		}
		if (changedKey == null || "keytextsize".equals(changedKey)) {
			textSize = sp.getInt("keytextsize", 25) / 100f;
			if (changedKey != null)
				textChanged = true;
		}
		if (changedKey == null || "keytextposition".equals(changedKey)) {
			textPosition = sp.getInt("keytextposition", 25) / 100f;
		}
		if (changedKey == null || "keytexttime".equals(changedKey)) {
			// A stored 40 gives (100 - 40) * 100 = 6000.
			textTime = (100 - sp.getInt("keytexttime", 70)) * 100;
		}
		if (changedKey == null || "keytextcolor".equals(changedKey)) {
			// The current colour, packed by toColorInt, is the default, so a missing key keeps the
			// value already held.
			textColor = toFloatArray(sp.getInt("keytextcolor",
					toColorInt(textColor[0], textColor[1], textColor[2],
							textColor[3])));
			if (changedKey != null)
				textChanged = true;
		}
		if (changedKey == null || "keytextbordercolor".equals(changedKey)) {
			textBorderColor = toFloatArray(sp.getInt("keytextbordercolor",
					toColorInt(textBorderColor[0], textBorderColor[1],
							textBorderColor[2], textBorderColor[3])));
			if (changedKey != null)
				textChanged = true;
		}
		if (changedKey == null || "keytextshadowcolor".equals(changedKey)) {
			textShadowColor = toFloatArray(sp.getInt("keytextshadowcolor",
					toColorInt(textShadowColor[0], textShadowColor[1],
							textShadowColor[2], textShadowColor[3])));
			if (changedKey != null)
				textChanged = true;
		}

		if (changedKey == null || "keypowerbg".equals(changedKey)) {
			powerBackground = sp.getBoolean("keypowerbg", false);
		}
		if (changedKey == null || "keypowerbgeffect".equals(changedKey)) {
			powerBackgroundEffect = sp.getBoolean("keypowerbgeffect", false);
		}
		if (changedKey == null || "keypowertext".equals(changedKey)) {
			powerText = sp.getBoolean("keypowertext", false);
		}
		if (changedKey == null || "keypowerflag".equals(changedKey)) {
			powerFlag = sp.getBoolean("keypowerflag", false);
		}
		if (changedKey == null || "keypowerlevel".equals(changedKey)) {
			powerLevel = sp.getInt("keypowerlevel", 20);
		}

		log("wind_x=" + windForceRight);
		log("wind_y=" + windForceUp);
		log("wind_z=" + windForceIn);
		log("flag size=" + flagSize);

		// Repair selections that no longer match an asset, for example after the asset set
		// changed.
		if (changedKey == null) {
			// fall back to defaults when a stored selection no longer exists
			if (fgEffectNames != null && fgEffectNames.length > 0) {
				int i = 0;
				boolean ok = false;
				if (fgEffectSelected != null
						&& fgEffectSelected.length() != 0) {
					for (i = 0; i < fgEffectNames.length; i++) {
						if (fgEffectSelected.equals(fgEffectNames[i])) {
							ok = true;
							break;
						}
					}
				}
				// Falls back to the first texture, or to the first whose lower-cased name contains
				// "european_union" when one exists.
				if (!ok) {
					fgEffectSelected = fgEffectNames[0];
					for (i = 0; i < fgEffectNames.length; i++) {
						if (fgEffectNames[i].toLowerCase().indexOf(
								"european_union") >= 0) {
							fgEffectSelected = fgEffectNames[i];
							break;
						}
					}
				}
			}

			boolean ok = false;
			int i = 0;
			if (bgImageSelected != null && bgImageSelected.length() != 0) {
				for (i = 0; i < bgImageNames.length; i++) {
					if (bgImageSelected.equals(bgImageNames[i])) {
						ok = true;
						break;
					}
				}
			}
			// "-" is kept because it is the "None" choice and never appears in the asset list.
			if (!ok && !"-".equals(bgImageSelected))
				bgImageSelected = bgImageNames[0];

			ok = false;
			if (bgEffectSelected != null && bgEffectSelected.length() != 0) {

				for (i = 0; i < bgEffectNames.length; i++) {
					if (bgEffectSelected.equals(bgEffectNames[i])) {
						ok = true;
						break;
					}
				}
			}
			if (!ok && !"-".equals(bgEffectSelected))
				bgEffectSelected = bgEffectNames[0];

			// Probes for the "fbg.txt" asset; onCreate reads hasFbgAsset when deciding which
			// background entries are starred and whether the custom background is allowed.
			try {
				AssetManager am = cxt.getAssets();
				am.open("fbg.txt");
				hasFbgAsset = true;
			} catch (Exception e) {
				hasFbgAsset = true;
			}

			// Default Text Content title
			if (textContent == null || textContent.length() == 0) {
				if (textContent == null || textContent.length() == 0) {
					textContent = "I\u2665"
							+ cxt.getString(R.string.app_name)
									.replace("Flag", "").trim().toUpperCase();
					if (textContent.contains("PIRATE"))
						textContent = " ";
				}
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("keytextcontent", textContent);
				editor.commit();
			}

			customBackground = sp.getBoolean("keycustombackground", false);
			// Paths of files in the private files directory that other classes read through these
			// statics.
			File fdir = cxt.getFilesDir();
			File backgroundTmpFile = new File(fdir, "bgtmp.jpg");
			File backgroundFile = new File(fdir, "bg.jpg");
			File quoteFile = new File(fdir, "quote");
			File quoteInfoFile = new File(fdir, "quote_info.txt");
			backgroundTmpPath = backgroundTmpFile.getAbsolutePath();
			backgroundPath = backgroundFile.getAbsolutePath();
			quotePath = quoteFile.getAbsolutePath();
			quoteInfoPath = quoteInfoFile.getAbsolutePath();
		}

		applyChanges();
	}

	public static void log(String s) {
	}

	/**
	 * The result arrives in onRequestPermissionsResult with the same id.
	 */
	private void requestPermission(String permission, int id) {
		ActivityCompat.requestPermissions(this, new String[] { permission }, id);
	}

	/**
	 * The OK button runs the real request, so the system prompt appears only after the user has
	 * read the explanation.
	 */
	private void showPermissionRationale(String title, String message,
			final String permission, final int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						requestPermission(permission, id);
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Shows the changelog asset named after the installed version name. The first time a version
	 * runs, the asset is copied into private storage; later the copy is read back. With newRelease
	 * true the dialog appears only when the copy was just made, so it shows once per version on
	 * resume; with false it shows whenever text was found.
	 */
	private void showChangelog(boolean newRelease) {
		AssetManager am = getAssets();
		StringBuffer buffer = new StringBuffer();
		byte[] b = new byte[2056];
		String ver = "";
		boolean newFile = false;
		boolean cached = false;
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			// a cached copy means this version's changelog was loaded before
			try {
				// Reading the cached copy succeeds only after an earlier call copied the asset, so
				// success means this version has been seen.
				ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				fis = openFileInput(ver + ".txt");
				int n;
				while ((n = fis.read(b)) > 0) {
					buffer.append(new String(b, 0, n));
				}
				fis.close();
				cached = true;
			} catch (Exception e) {
			}

			if (!cached) {
				// copy the changelog from the assets into the cache
				try {
					InputStream is = am.open(ver + ".txt");
					fos = openFileOutput(ver + ".txt", Context.MODE_PRIVATE);
					int n;
					while ((n = is.read(b)) > 0) {
						fos.write(b, 0, n);
						buffer.append(new String(b, 0, n));
					}
					is.close();
					fos.close();
				} catch (Exception e) {
				}
				// Set even when the asset is missing; the empty buffer then keeps the dialog from
				// showing.
				newFile = true;
			}
		} finally {
			try {
				fis.close();
			} catch (Exception e) {
			}
			try {
				fos.close();
			} catch (Exception e) {
			}
		}

		// on resume, only show the changelog the first time for a version
		if (buffer.length() > 0
				&& (newRelease && newFile || !newRelease)) {
			final AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setTitle("3D Flag " + ver);
			TextView tv = new TextView(this);
			SpannableString s = new SpannableString(buffer.toString());
			Linkify.addLinks(s, Linkify.ALL);
			tv.setText(s);
			tv.setMovementMethod(ScrollingMovementMethod.getInstance());

			tv.setMovementMethod(LinkMovementMethod.getInstance());
			tv.setPadding(20, 20, 20, 20);
			tv.setVerticalScrollBarEnabled(true);

			ScrollView sv = new ScrollView(this);
			sv.addView(tv, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT));
			dialog.setView(sv);

			dialog.setButton(DialogInterface.BUTTON_POSITIVE,
					getString(android.R.string.ok),
					new Dialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			dialog.show();
		}

	}

	/**
	 * Checks the permissions requested in the manifest, not whether they were granted, and matches
	 * by substring, so "CAMERA" matches any entry that contains it. Any failure, including a
	 * package with no requested permissions, gives false.
	 */
	public static boolean hasPermission(Context context, String perm) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_PERMISSIONS);
			String[] permissions = packageInfo.requestedPermissions;
			for (String permission : permissions) {
				if (permission.indexOf(perm) >= 0)
					return true;
			}
		} catch (Exception ex) {
		}
		return false;
	}

	/**
	 * Builds the flag texture that the renderer loads from private storage and caches it as a PNG.
	 * When the cache file exists and forceRefresh is false, it only closes the stream and returns
	 * true. Otherwise it composes base texture, drawing overlay, opacity, optional tearing and
	 * add-on image, writes the result, and returns false when any step throws. It reads
	 * Gdx.graphics, so libGDX graphics must already be set up.
	 */
	public static boolean saveFlagImage(Context context, boolean forceRefresh) {
		String fname = getFlagCacheName(context);
		FileInputStream fi = null;
		try {
			fi = context.openFileInput(fname);
		} catch (Exception e) {
		}

		if (fi == null || forceRefresh) {
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				AssetManager am = context.getAssets();

				Bitmap flagBitmap = loadFlagTexture(context);
				// On screens under 1000 pixels in both directions the texture is reduced to
				// 512x256.
				if (Gdx.graphics.getWidth() < 1000
						&& Gdx.graphics.getHeight() < 1000)
					flagBitmap = scaleBitmap(flagBitmap, 256, 512);

				int sx = flagBitmap.getWidth();
				int sy = flagBitmap.getHeight();

				// The source is copied onto a mutable ARGB bitmap so the drawing overlay can be
				// painted on it and its pixels read back.
				Bitmap output = Bitmap.createBitmap(sx, sy, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(output);
				canvas.drawBitmap(flagBitmap, 0, 0, null);
				flagBitmap.recycle();
				flagBitmap = null;
				try {
					is = am.open("t.png");
					// The optional "t.png" mask is scaled to the texture size so both pixel arrays
					// share one index; with no mask flagBitmap stays null and the second loop
					// below is used.
					flagBitmap = BitmapFactory.decodeStream(is);
					if (flagBitmap.getWidth() != sx || flagBitmap.getHeight() != sy) {
						flagBitmap = scaleBitmap(flagBitmap, sy, sx);
					}
				} catch (Exception e) {
					// no mask file
				}

				// draw if have a custom image
				if (drawFlag) {
					File f = new File(drawFlagPath);
					if (f.exists()) {
						FileInputStream drawIs = null;
						try {
							drawIs = context.openFileInput(drawFlagName);
							Bitmap drawBmp = BitmapFactory.decodeStream(drawIs);
							canvas.drawBitmap(drawBmp, new Rect(0, 0, drawBmp.getWidth(), drawBmp.getHeight()),
									new Rect(0, 0, output.getWidth(), output.getHeight()), null);
							drawBmp.recycle();
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							try {
								drawIs.close();
							} catch (Exception e) {
							}
						}
					}
				}				

				// Both pixel arrays are row-major, so a pixel sits at tx + ty * sx.
				int bl = sx * sy;
				int tex[] = new int[bl];
				output.getPixels(tex, 0, sx, 0, 0, sx, sy);
				int tex2[] = null;
				Bitmap output2 = Bitmap.createBitmap(sx, sy, Bitmap.Config.ARGB_8888);
				if (flagBitmap != null) {
					tex2 = new int[bl];
					flagBitmap.getPixels(tex2, 0, sx, 0, 0, sx, sy);

					for (int ty = 0; ty < sy; ty++) {
						for (int tx = 0; tx < sx; tx++) {
							int t1 = tx + ty * sx;
							// The shift sign-extends, so opaque pixels give negative values, but
							// only the zero test matters here.
							int ts1 = (tex[t1] & 0xff000000) >> 24;
							int ts2 = (tex2[t1] & 0xff000000) >> 24;
							// A pixel becomes fully transparent when the texture is transparent
							// there, or when tearing is on and the mask is transparent; every
							// other pixel gets the opacity alpha, 229 for level 9.
							if (ts1 == 0 || flagTorn && ts2 == 0) {
								tex[t1] = tex[t1] & 0xffffff;
							} else
								tex[t1] = tex[t1] & 0xffffff | (opacityLevel * 10 * 255 / 100 << 24);
						}
					}

				} else {
					for (int ty = 0; ty < sy; ty++) {
						for (int tx = 0; tx < sx; tx++) {
							int t1 = tx + ty * sx;
							if ((tex[t1] & 0xff000000) >> 24 == 0) {
								tex[t1] = tex[t1] & 0xffffff;
							} else {
								tex[t1] = tex[t1] & 0xffffff | (opacityLevel * 10 * 255 / 100 << 24);
							}
						}
					}
				}
				output2.setPixels(tex, 0, sx, 0, 0, sx, sy);
				// add add-on image
				if (!fgImageSelected.equals("-")) {
					try {
						InputStream is2 = am.open("fgimage/"
								+ fgImageSelected);
						Bitmap bm2 = BitmapFactory.decodeStream(is2);
						is2.close();

						Paint paint = new Paint();
						paint.setXfermode(new PorterDuffXfermode(
								PorterDuff.Mode.MULTIPLY));
						Canvas canvas2 = new Canvas(output2);
						canvas2.drawBitmap(bm2,
								new Rect(0, 0, bm2.getWidth(), bm2
										.getHeight()),
								new Rect(0, 0, output2.getWidth(), output2
										.getHeight()), paint);
					} catch (Exception e) {
						// do nothing, means no flag add-on image
					}
				}
				output = output2;

				fos = context.openFileOutput(fname,
						Context.MODE_PRIVATE);
				// PNG is lossless, so the quality argument has no effect, and the alpha channel is
				// kept.
				output.compress(Bitmap.CompressFormat.PNG, 80, fos);

				return true;
			} catch (Exception e) {
				return false;
			} finally {
				try {
					is.close();
				} catch (Exception e) {
				}
				try {
					fos.close();
				} catch (Exception e) {
				}
				try {
					fi.close();
				} catch (Exception e) {
				}
			}
		}
		try {
			fi.close();
		} catch (Exception e) {
		}
		return true;
	}

	/**
	 * Large means a side over 1024 pixels, so 1280x720 is large while 1024x600 is not.
	 */
	public static boolean isLargeScreen(Point p) {
		if (p.x > 1024 || p.y > 1024)
			return true;
		return false;		
	}

	/**
	 * Returns {r, g, b, a} in 0..1. The alpha is masked after the shift because the signed shift
	 * would otherwise make it negative; 0xFF336699 gives {0.2, 0.4, 0.6, 1}.
	 */
	public static float[] toFloatArray(int color) {
		return new float[] {
				((float) ((color & 0x00ff0000) >> 16)) / 255.0f,
				((float) ((color & 0x0000ff00) >> 8)) / 255.0f,
				((float) ((color & 0x000000ff) >> 0)) / 255.0f,
				((float) (((color & 0xff000000) >> 24) & 0x000000ff)) / 255.0f };
	}


	/**
	 * Returns null when the asset is missing or cannot be decoded, which loadPromoAds uses to end
	 * its loop.
	 */
	public static Bitmap loadAssetBitmap(Context context, String filename) {
		AssetManager am = context.getAssets();
		InputStream in = null;
		try {
			in = am.open(filename);
			return BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			return null;
		} finally {
			try {
				in.close();
			} catch (Exception e2) {
			}
		}
	}

	/**
	 * Returns the first line of the music file, "" when the file cannot be opened, or null when
	 * the file is empty.
	 */
	public static String readMusicFile(Context context) {
		String re = "";
		InputStream is = null;
		try {
			is = context.openFileInput(musicFileName);
			if (is == null)
				return re;
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader reader = new BufferedReader(isr);

			re = reader.readLine();
		} catch (Exception e) {
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
		return re;
	}

	/**
	 * Unregisters the receiver when register is false or when no battery-driven option is on.
	 * Otherwise it registers a new receiver for battery changes and also reads the sticky battery
	 * intent at once, so batteryLevel and batteryCharging hold values before the first broadcast
	 * arrives.
	 */
	public static void registerBatteryReceiver(final Context context,
			boolean register) {
		if (!batteryOption && !powerBackground && !powerFlag
				&& !powerBackgroundEffect && !powerText || !register) {
			try {
				if (batteryReceiver != null)
					context.unregisterReceiver(batteryReceiver);
			} catch (Exception e) {
			}
		} else {
			batteryReceiver = new BroadcastReceiver() {
				int level = -1;
				int scale = -1;
				int temp = -1;
				int voltage = -1;
				int status = -1;

				@Override
				public void onReceive(Context context, Intent intent) {
					level = intent
							.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
					scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE,
							-1);
					temp = intent.getIntExtra(
							BatteryManager.EXTRA_TEMPERATURE, -1);
					voltage = intent.getIntExtra(
							BatteryManager.EXTRA_VOLTAGE, -1);

					status = intent
							.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
					batteryCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
							|| status == BatteryManager.BATTERY_STATUS_FULL;

					// A level of 45 with a scale of 100 gives 0.45.
					batteryLevel = level / (float) scale;
				}
			};
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
			context.registerReceiver(batteryReceiver, intentFilter);

			// Sticky version

			Intent intent = context.getApplicationContext()
					.registerReceiver(null,
							new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			int temp = intent.getIntExtra(
					BatteryManager.EXTRA_TEMPERATURE, -1);
			int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE,
					-1);
			int status = intent
					.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			batteryCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
					|| status == BatteryManager.BATTERY_STATUS_FULL;
			batteryLevel = level / (float) scale;
		}
	}

	/**
	 * The label animation state: animationRunnable shows each of animatedTexts on animatedButton
	 * in turn, wrapping animationIndex back to 0 after the last.
	 */
	Button animatedButton;
	String[] animatedTexts = new String[] { "", "", "" };
	int animationIndex;
	boolean animationEnabled = true;

	/**
	 * Reposts itself every 1500 ms, each time sliding in the next text over 1000 ms. onResume
	 * starts it and onPause stops it; it does nothing while no button is set.
	 */
	private final Runnable animationRunnable = new Runnable() {
		@Override
		public void run() {

			if (animatedButton == null)
				return;
			animatedButton.setText(animatedTexts[animationIndex++]);
			if (animationIndex == animatedTexts.length)
				animationIndex = 0;

			Animation animation = AnimationUtils.loadAnimation(Settings.this,
					R.anim.slide_in_up);
			animation.setDuration(1000);

			animatedButton.setAnimation(animation);
			animation.start();

			handler.postDelayed(this, 1500);
		}
	};

	private final Handler handler = new Handler();

	/**
	 * Permission request codes, echoed back in onRequestPermissionsResult; they differ from the
	 * activity result codes 0, 1, 100, 101, 200 and 300 used with startActivityForResult.
	 */
	private final int requestPhoto = 1001;
	private final int requestFlag = 1002;
	private final int requestMusic = 1003;
	private final int requestMic = 1004;

	/**
	 * True unchecks and disables the finger, shake and blow checkboxes, the case where battery
	 * wind drives the flag; false only re-enables them and leaves them unchecked. A preference
	 * that is not on the screen ends the method through the catch.
	 */
	private void setFingerShakeBlowEnabled(boolean enabled) {
		try {
			if (enabled) {
				CheckBoxPreference cb = (CheckBoxPreference) findPreference("keyfingeroption");
				cb.setChecked(false);
				cb.setEnabled(false);

				cb = (CheckBoxPreference) findPreference("keyshakeoption");
				cb.setChecked(false);
				cb.setEnabled(false);

				cb = (CheckBoxPreference) findPreference("keyblowoption");
				cb.setChecked(false);
				cb.setEnabled(false);

			} else {
				CheckBoxPreference cb = (CheckBoxPreference) findPreference("keyfingeroption");
				cb.setEnabled(true);
				cb = (CheckBoxPreference) findPreference("keyshakeoption");
				cb.setEnabled(true);
				cb = (CheckBoxPreference) findPreference("keyblowoption");
				cb.setEnabled(true);
			}
		} catch (Exception e) {
		}
	}

	
	/**
	 * Returns false while charging or while the level is at or above the threshold; with
	 * powerLevel 20 and a level of 0.15 it then returns the option chosen by effectIndex.
	 */
	public static boolean isPowerEffectActive(int effectIndex) {
		if (batteryCharging)
			return false;

		if (batteryLevel >= powerLevel / 100f)
			return false;

		// 0 - background
		// 1 - background effect
		// 2 - text
		// 3 - flag
		if (effectIndex == 0)
			return powerBackground;
		if (effectIndex == 1)
			return powerBackgroundEffect;
		if (effectIndex == 2)
			return powerText;
		if (effectIndex == 3)
			return powerFlag;

		return false;
	}

	/**
	 * Decodes in RGB_565, which drops alpha and halves memory; returns null when the file is
	 * missing or cannot be decoded.
	 */
	public static Bitmap loadFileBitmap(Context context, String filename) {
		InputStream in = null;
		try {
			in = context.openFileInput(filename);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			return BitmapFactory.decodeStream(in, null, options);
		} catch (Exception e) {
			return null;
		} finally {
			try {
				in.close();
			} catch (Exception e2) {
			}
		}
	}

	/**
	 * Asset path of the selected flag texture, or "texture.png" when nothing is selected.
	 */
	public static String getFgEffectPath() {
		if (fgEffectSelected != null && fgEffectSelected.length() > 0)
			return "fgeffect/" + fgEffectSelected;
		else
			return "texture.png";
	}

	/**
	 * The cache name depends on a checksum of the package name matching
	 * FlagWallpaper.expectedHash; on a mismatch it returns "".
	 */
	public static String getFlagCacheName(Context context) {
		if (FlagWallpaper.expectedHash() != FlagWallpaper.computeChecksum(context.getPackageName())) {
			return "";
		} else
			return "flagcachetxt.png";

	}

	
	/**
	 * Every picker here needs storage read access. With access granted the picker for id opens at
	 * once; otherwise the request or an explanation comes first and onRequestPermissionsResult
	 * opens the picker later.
	 */
	private void checkPermissionAndRun(final int id) {
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(
							this,
							android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
				showPermissionRationale("Permission Needed",
						"Permission require to access phone storage.",
						android.Manifest.permission.READ_EXTERNAL_STORAGE, id);

			} else {
				requestPermission(
						android.Manifest.permission.READ_EXTERNAL_STORAGE, id);
			}

		} else {
			if (id == requestPhoto)
				openBackgroundPicker();
			else if (id == requestMusic)
				openMusicPicker();
			else if (id == requestFlag)
				openImagePicker();
		}
	}

	/**
	 * Enables or disables the manual wind sliders; onCreate and onSharedPreferenceChanged turn
	 * them off while a battery, finger, shake or blow option drives the wind.
	 */
	private void setWindOptionsEnabled(boolean enabled) {
		try {
			if (!enabled) {
				Preference p = findPreference("keyforceright");
				p.setEnabled(false);

				p = findPreference("keyforceup");
				p.setEnabled(false);

				p = findPreference("keywindyoption");
				p.setEnabled(false);

			} else {
				Preference p = findPreference("keyforceright");
				p.setEnabled(true);

				p = findPreference("keyforceup");
				p.setEnabled(true);

				p = findPreference("keywindyoption");
				p.setEnabled(true);
			}
		} catch (Exception e) {
		}
	}

	
	/**
	 * Picks the flag source in this order: the saved custom image when customFlag is set, then the
	 * selected texture asset with the first texture as fallback, then "texture.png". Returns null
	 * when nothing can be opened or decoded.
	 */
	public static Bitmap loadFlagTexture(Context context) {
		InputStream is = null;
		try {
			AssetManager am = context.getAssets();

			if (customFlag) {
				is = context.openFileInput(customFlagName);
			} else if (fgEffectSelected != null
					&& fgEffectSelected.length() > 0) {
				try {
					is = am.open("fgeffect/" + fgEffectSelected);
				} catch (Exception e) {
					is = am.open("fgeffect/" + fgEffectNames[0]);
				}
			} else {
				is = am.open("texture.png");
			}
			return BitmapFactory.decodeStream(is);
		} catch (Exception e) {
			return null;
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
	}

	public static void applyChanges() {
	}

	public static Point getScreenSize(Context context) {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
		        .getDefaultDisplay();
		Point size = new Point();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			display.getRealSize(size);
		} else {
			display.getSize(size);
		}
		return size;
	}

	public static boolean hasLargeScreen(Context context) {
		Point size = getScreenSize(context);
		return isLargeScreen(size);		
	}

	//
	// ---------------------------- UTILITY FUNCTIONS
	// ---------------------------------------


	private void showCustomFlagDialog() {
		// With an existing drawing, shows a 256x128 preview of it laid over the current flag and
		// lets the user keep it or draw a new one; with no drawing, opens FlagDraw directly with
		// request code 200.
		File file = new File(drawFlagPath);
		if (file.exists()) {
			final Dialog dialog = new Dialog(Settings.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.customimage_dialog);
			ImageView iv = ((ImageView) dialog.findViewById(R.id.preview));
            Bitmap bm = scaleBitmap(BitmapFactory.decodeFile(drawFlagPath), 128, 256);
            Bitmap bmFlag = scaleBitmap(loadFlagTexture(Settings.this), 128, 256);
            // A mutable copy is needed because a Canvas cannot draw onto the immutable scaled
            // bitmap.
            Bitmap bitmap = bmFlag.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(bm, 0, 0, null);
            iv.setImageBitmap(bitmap);
            // shows the drawing over the current flag
            bmFlag.recycle();
            bm.recycle();

			Button b = (Button) dialog.findViewById(R.id.butusecurrent);
			b.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			b = (Button) dialog.findViewById(R.id.butcreatenew);
			b.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(Settings.this, FlagDraw.class);
					startActivityForResult(intent, 200);
					dialog.dismiss();
				}
			});
			dialog.setCancelable(false);
			dialog.show();
		} else {
			Intent intent = new Intent(Settings.this, FlagDraw.class);
			startActivityForResult(intent, 200);
		}
	}


	/**
	 * Same keep-or-replace dialog for the custom flag photo; replacing goes through the storage
	 * permission check to the image picker.
	 */
	private void showCustomFlagChooser() {
		File file = new File(customFlagPath);
		if (file.exists()) {
			final Dialog dialog = new Dialog(Settings.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.customimage_dialog);
			((ImageView) dialog.findViewById(R.id.preview))
					.setImageBitmap(scaleBitmap(BitmapFactory.decodeFile(customFlagPath), 128, 256));

			Button b = (Button) dialog.findViewById(R.id.butusecurrent);
			b.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			b = (Button) dialog.findViewById(R.id.butcreatenew);
			b.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					checkPermissionAndRun(requestFlag);
				}
			});
			dialog.setCancelable(false);
			dialog.show();
		} else {
			checkPermissionAndRun(requestFlag);
		}
	}

	/**
	 * Same keep-or-replace dialog for the custom background with a square 256x256 preview;
	 * replacing leads to the background picker.
	 */
	private void showBackgroundChooser() {
		File file = new File(backgroundPath);
		if (file.exists()) {
			final Dialog dialog = new Dialog(Settings.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.customimage_dialog);
			((ImageView) dialog.findViewById(R.id.preview))
					.setImageBitmap(scaleBitmap(
							BitmapFactory.decodeFile(backgroundPath), 256,
							256));

			Button b = (Button) dialog.findViewById(R.id.butusecurrent);
			b.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			b = (Button) dialog.findViewById(R.id.butcreatenew);
			b.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					checkPermissionAndRun(requestPhoto);
				}
			});
			dialog.setCancelable(false);
			dialog.show();
		} else {
			checkPermissionAndRun(requestPhoto);
		}
	}

	/**
	 * Shows a toast when the microphone permission is already granted; otherwise asks, and a
	 * refusal unchecks the blow option in onRequestPermissionsResult.
	 */
	private void checkMicPermission() {
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.RECORD_AUDIO)) {
				showPermissionRationale("Permission Needed",
						"Permission require to access phone mic for blow function.",
						android.Manifest.permission.RECORD_AUDIO, requestMic);

			} else {
				requestPermission(android.Manifest.permission.RECORD_AUDIO,
						requestMic);
			}

		} else {
			Toast.makeText(this, "Permission already granted!",
					Toast.LENGTH_SHORT).show();

		}

	}

	private void openMusicPicker() {
		// SetMusic reports back with request code 300, where the music file is re-read.
		Intent intent = new Intent(this, SetMusic.class);
		startActivityForResult(intent, 300);
	}


	/**
	 * The chosen image returns with request code 100, where the user decides whether to crop.
	 */
	private void openImagePicker() {
		Intent pickPhoto = new Intent(Intent.ACTION_PICK);
		pickPhoto.setType("image/*");
		startActivityForResult(pickPhoto, 100);
	}

	/**
	 * Creates the empty temporary background file first, so a files directory that cannot be
	 * written is reported before the picker opens. The picked image returns with request code 0.
	 */
	private void openBackgroundPicker() {
		try {
			File f = new File(backgroundTmpPath);
			f.createNewFile();
			if (!f.exists()) {
				Toast.makeText(this,
						R.string.createbackgrounderror, Toast.LENGTH_LONG).show();
				return;

			}
		} catch (Exception ex) {
			Toast.makeText(this, R.string.createbackgrounderror, Toast.LENGTH_LONG).show();
			return;
		}

		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, 0);
	}
	

	/**
	 * Reads numbered entries from the "ad/ad.ini" asset and adds a clickable preference for each
	 * that opens its URL. Numbering starts at 0 and stops at the first index missing a title, URL
	 * or loadable icon. When none were added, the whole category is removed.
	 */
	private void loadPromoAds() {
		AssetManager am = getAssets();
		InputStream is = null;
		int i = 0;
		PreferenceCategory ppc = (PreferenceCategory) findPreference("promoteapp");
		ppc.setTitle("Brightwave Recommended App");
		try {
			is = am.open("ad/ad.ini");
			Properties p = new Properties();
			p.load(is);
			while (true) {
				final String title = p.getProperty("ad.title." + i);
				final String url = p.getProperty("ad.url." + i);
				Bitmap icon = loadAssetBitmap(this, "ad/" + p.getProperty("ad.icon." + i));
				if (title == null || url == null || icon == null)
					break;

				IconPreference appPreference = new IconPreference(this);
				appPreference.setTitle(title);
				appPreference.setIcon(new BitmapDrawable(icon));
				appPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri
								.parse(url)));
						return true;
					}
				});

				ppc.addPreference(appPreference);
				i++;
			}

		} catch (Exception ex) {
		} finally {
			try {
				is.close();
			} catch (Exception ex) {
			}
			PreferenceScreen ps = (PreferenceScreen) findPreference("prefmain");
			if (i == 0)
				ps.removePreference(ppc);
		}
	}

	/**
	 * When FlagWallpaper.isPurchased is true, disables every preference named by
	 * FlagWallpaper.forceKeys that is on this screen.
	 */
	public void disablePremiumPrefs() {
		if (!FlagWallpaper.isPurchased(this))
			return;
		String keys[] = FlagWallpaper.forceKeys();
		for (int i = 0; i < keys.length; i++) {
			Preference p = findPreference(keys[i]);
			if (p != null)
				p.setEnabled(false);
		}
	}

	/**
	 * OK moves on to the microphone permission check; Cancel unchecks the blow option.
	 */
	public void showBlowWarning(final Context context, String title, int iconId,
			String message) {
		AlertDialog dialog = new AlertDialog.Builder(context).create();

		dialog.setMessage(message);
		dialog.setTitle(title);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE,
				context.getString(android.R.string.ok),
				new Dialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						checkMicPermission();

					}
				});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				context.getString(android.R.string.cancel),
				new Dialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						CheckBoxPreference cb = (CheckBoxPreference) findPreference("keyblowoption");
						cb.setChecked(false);
					}
				});
		dialog.show();
	}

	/**
	 * Saves the UCrop result as the custom flag at a 2:1 size of 512x256, or 1024x512 when the
	 * crop is at least 1024 wide and the screen is large. Afterwards it unchecks the custom flag
	 * option if the file is still missing; otherwise it marks the settings as changed for the
	 * renderer.
	 */
	public void onFlagCropped(Intent data) {
		final Uri resultUri = UCrop.getOutput(data);
		if (resultUri != null) {
			try {
				String filePath = resultUri.getPath();
				Bitmap cropBitmap = BitmapFactory.decodeFile(filePath);
				if (cropBitmap != null) {
					int res = 512;
					if (cropBitmap.getWidth() >= 1024 && hasLargeScreen(this))
						res = 1024;
					log("temp texture resolution: " + cropBitmap.getWidth() + "x" + cropBitmap.getHeight()
							+ ", size=" + res);

					Bitmap scaledBitmap = scaleBitmap(cropBitmap, res / 2, res);
					FileOutputStream fos = openFileOutput(customFlagName, Context.MODE_PRIVATE);
					scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
					fos.close();
					scaledBitmap.recycle();
				}
				cropBitmap.recycle();
			} catch (Exception ex) {
			}

			if (!new File(customFlagPath).exists()) {
				CheckBoxPreference cbp = (CheckBoxPreference) findPreference("keyflagcustom");
				if (cbp != null)
					cbp.setChecked(false);

			} else {
				LWPService2.settingsChanged = true;
			}
		}
	}

	/**
	 * Starts UCrop on the picked image: id 1 crops a square background into backgroundTmpPath, and
	 * any other id crops a 2:1 flag into customFlagTmpPath. The result returns with id as its
	 * request code. It returns silently when no readable file lies behind the URI.
	 */
	public void startCrop(Intent data, int id) {
		if (data == null)
			return;
		try {
			String outPath = id == 1 ? backgroundTmpPath : customFlagTmpPath;
			Uri src = data.getData();
			Uri dst = Uri.fromFile(new File(outPath));
			String path = src.getPath();

			// Content URIs rarely give a real file path, so the MediaStore DATA column is queried
			// for one instead.
			if (path == null || !new File(path).exists()) {
				String[] filePathColumn = { MediaStore.Images.Media.DATA };

				// Get the cursor
				Cursor cursor = getContentResolver().query(src,
						filePathColumn, null, null, null);
				// Move to first row
				cursor.moveToFirst();

				int columnIndex = cursor
						.getColumnIndex(filePathColumn[0]);
				path = columnIndex < 0 ? null : cursor.getString(columnIndex);
				cursor.close();
			}
			if (path == null || !new File(path).exists())
				return;

			LinearLayout root = (LinearLayout) findViewById(R.id.settingsroot);

			float ratio = (id == 1) ? 1f : 2f;
			UCrop.Options options = new UCrop.Options();
			options.setToolbarColor(root.getDrawingCacheBackgroundColor());
			UCrop.of(src, dst)
					.withAspectRatio(ratio, 1f).withOptions(options)
					.start(Settings.this, id);

		} catch (Exception ex) {
		}
	}

	/**
	 * Saves the picked image at a reduced size into the temporary flag file, then either crops it
	 * (request 101) or scales it straight to the flag texture. A file path that cannot be resolved
	 * shows an error toast and stops.
	 */
	public void handleSelectedImage(Intent data, boolean crop) {
		FileOutputStream fos = null;
		try {
			if (data == null) {
				return;
			}
			String filePath = null;
			Uri src = data.getData();

			filePath = src.getPath();

			if (filePath == null || !new File(filePath).exists()) {
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver().query(src,
						filePathColumn, null, null, null);
				cursor.moveToFirst();
				int columnIndex = cursor
						.getColumnIndex(filePathColumn[0]);
				filePath = columnIndex < 0 ? null : cursor.getString(columnIndex);
				cursor.close();
			}
			if (filePath == null || !new File(filePath).exists()) {
				Toast.makeText(Settings.this,
						R.string.selectphotoerror,
						Toast.LENGTH_LONG).show();
				return;
			}

			fos = openFileOutput(customFlagTmpName, Context.MODE_PRIVATE);
			decodeScaledFile(filePath, textureWidth, textureHeight)
					.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			fos.close();
			if (crop) {
				startCrop(data, 101);
			} else {
				saveFlagTexture();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				fos.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Saves the cropped background as a square of 1024 pixels, or 2048 when the crop is at least
	 * 2048 wide and maxTextureSize allows it. A background file still missing afterwards unchecks
	 * the custom background option; otherwise the renderer is told to reload.
	 */
	public void onBackgroundCropped(Intent data) {

		Uri resultUri = UCrop.getOutput(data);
		if (resultUri != null) {
			try {
				String filePath = resultUri.getPath();
				Bitmap cropBitmap = BitmapFactory.decodeFile(filePath);
				if (cropBitmap != null) {
					int res = 1024;
					if (cropBitmap.getWidth() >= 2048 && maxTextureSize >= 2048)
						res = 2048;

					log("temp texture resolution: " + cropBitmap.getWidth() + "x" + cropBitmap.getHeight()
							+ ", size=" + res);

					Bitmap scaledBitmap = scaleBitmap(cropBitmap, res, res);
					FileOutputStream fos = openFileOutput("bg.jpg",
							Context.MODE_PRIVATE);
					scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
					fos.close();
					scaledBitmap.recycle();
				}
				cropBitmap.recycle();
			} catch (Exception ex) {
			}
			if (!new File(backgroundPath).exists()) {
				CheckBoxPreference cbp = (CheckBoxPreference) findPreference("keycustombackground");
				if (cbp != null)
					cbp.setChecked(false);

			} else {
				LWPService2.settingsChanged = true;
			}
		}
	}

	/**
	 * Scales the temporary flag to exactly textureWidth x textureHeight, 1024x512 by default,
	 * without keeping its aspect ratio, and saves it as the custom flag JPEG. Returns false if any
	 * step throws.
	 */
	public boolean saveFlagTexture() {
		FileOutputStream fos = null;
		try {
			Bitmap b = BitmapFactory.decodeFile(customFlagTmpPath);
			b = scaleBitmap(b, textureHeight, textureWidth);
			fos = openFileOutput(customFlagName, Context.MODE_PRIVATE);
			b.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			fos.close();
			b.recycle();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				fos.close();
			} catch (Exception e) {
			}
		}
	}

	//
	// ---------------------------- ACTIVITY EVENTS
	// ---------------------------------------


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		log("onactivityresult reqcode=" + requestCode + ", result=" + resultCode);

		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		// Music chooser result: the checkbox is checked only when a music file is now set; an
		// "autoopen" launch then closes the activity.
		case 300:// music file
			String musicFile = readMusicFile(Settings.this);
			if (musicFile != null && musicFile.length() > 0) {
				CheckBoxPreference cb = (CheckBoxPreference) findPreference("keymusicon");
				cb.setChecked(true);
			}
			if (finishWhenDone)
				finish();
			else
				adManager.showInterstitial();

			break;
		// Background picker result: success goes on to cropping, and anything else unchecks the
		// option so it does not stay on without an image.
		case 0:
			if (resultCode == RESULT_OK) {
				startCrop(data, 1);
			} else {
				CheckBoxPreference cb = (CheckBoxPreference) findPreference("keycustombackground");
				cb.setChecked(false);
			}
			break;
		// Background crop result.
		case 1:
			if (resultCode == RESULT_OK) {
				onBackgroundCropped(data);
				adManager.showInterstitial();
			} else {
				CheckBoxPreference cb = (CheckBoxPreference) findPreference("keycustombackground");
				cb.setChecked(false);
			}
			break;
		// Flag crop result; an "autoopen" launch checks the custom flag option and closes the
		// activity.
		case 101:
			if (resultCode == RESULT_OK) {
				onFlagCropped(data);
				if (finishWhenDone) {
					CheckBoxPreference cb = (CheckBoxPreference) findPreference("keyflagcustom");
					cb.setChecked(true);
					finish();
				} else {
					adManager.showInterstitial();
				}
			} else {
				CheckBoxPreference cb = (CheckBoxPreference) findPreference("keyflagcustom");
				cb.setChecked(false);
			}
			break;
		// Flag picker result: asks whether to crop before saving; the dialog cannot be dismissed,
		// so one of the two paths always runs.
		case 100:// image file
			if (resultCode == RESULT_OK) {
				AlertDialog dialog = new AlertDialog.Builder(this).create();
				dialog.setMessage(getString(R.string.customcrop));
				final Intent idata = data;
				dialog.setButton(DialogInterface.BUTTON_POSITIVE,
						getString(android.R.string.yes),
						new Dialog.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								handleSelectedImage(idata, true);
							}
						});
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
						getString(android.R.string.no),
						new Dialog.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								handleSelectedImage(idata, false);

								if (finishWhenDone) {
									CheckBoxPreference cb = (CheckBoxPreference) findPreference("keyflagcustom");
									cb.setChecked(true);
									finish();
								} else {
									adManager.showInterstitial();
								}
							}
						});
				dialog.setCancelable(false);
				dialog.show();
			} else {
				CheckBoxPreference cb = (CheckBoxPreference) findPreference("keyflagcustom");
				cb.setChecked(false);
			}
			break;
		}

	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Resolved once so every store dialog below shares the same target package.
		final String basePackage = getBasePackage(this);

		// apply language settings
		final Resources res = getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		// Picks the system locale or English from languageOption before any preference text is
		// inflated, so the screen comes up in that language.
		conf.locale = languageOption ? Locale.getDefault() : new Locale("en");
		res.updateConfiguration(conf, dm);

		if (!hasLargeScreen(this)) {
			maxTextureSize = 1024;
		}

		// The file name must be set before the listener is registered and the XML preferences are
		// added, so both use this file rather than the default one.
		getPreferenceManager().setSharedPreferencesName("alwp_flag3d.24122018");

		getPreferenceManager().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
		addPreferencesFromResource(R.xml.flagpref);
		
		setContentView(R.layout.settings);

		NotificationManager myNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears the notification with id 1 when settings open.
		myNotificationManager.cancel(1);

		// The presence of the "flag.txt" asset stops flag textures from being starred later in
		// this method.
		InputStream is = null;
		try {
			AssetManager am = getAssets();
			is = am.open("flag.txt");
			hasFlagText = true;
		} catch (Exception e) {
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
		// Sets the file paths every picker and save step uses, so those methods work only after
		// onCreate.
		File fdir = getFilesDir();
		File tmpFile = new File(fdir, "bgtmp.jpg");
		File file = new File(fdir, "bg.jpg");
		backgroundTmpPath = tmpFile.getAbsolutePath();
		backgroundPath = file.getAbsolutePath();
		tmpFile = new File(fdir, customFlagTmpName);
		file = new File(fdir, customFlagName);
		customFlagTmpPath = tmpFile.getAbsolutePath();
		customFlagPath = file.getAbsolutePath();
        file = new File(fdir, drawFlagName);
        drawFlagPath = file.getAbsolutePath();

		findPreference("keyhomepage").setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri
								.parse("http://www.bannerpage.example/")));
						return false;
					}
				});

		Preference p = findPreference("keyversion");
		try {
			p.setTitle(p.getTitle()
					+ " "
					+ getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (Exception e) {
		}
		p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showChangelog(false);
				return false;
			}
		});

		findPreference("keyrateapp").setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						String url = getPackageName();
						startActivity(new Intent(Intent.ACTION_VIEW, Uri
								.parse("market://details?id="
										+ url)));
						return false;
					}
				});
		findPreference("keyselectphoto").setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						checkPermissionAndRun(requestPhoto);
						return false;
					}
				});

		p = findPreference("keydonateversion");
		if (p != null) {
			if (!FlagWallpaper.isPurchased(this)) {
				PreferenceCategory ppc = (PreferenceCategory) findPreference("generaloptions");
				ppc.removePreference(p);
			} else {
				p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri
								.parse("market://details?id="
								        + basePackage)));

						return false;
					}
				});
			}
		}

		findPreference("keyprivacy").setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri
								.parse("https://bannerpage.example/privacy-policy/")));
						return true;
					}
				});

		findPreference("keylightrgb").setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						new AmbilWarnaDialog(Settings.this, toColorInt(
								lightRgb[0], lightRgb[1], lightRgb[2],
								lightRgb[3]), new AmbilWarnaDialog.OnAmbilWarnaListener() {
							@Override
							public void onCancel(
									AmbilWarnaDialog dialog) {
							}

							@Override
							public void onOk(
									AmbilWarnaDialog dialog, int color) {
								lightRgb = toFloatArray(color);

								SharedPreferences.Editor editor = findPreference(
										"keylightrgb").getEditor();
								editor.putInt("keylightrgb", color);
								editor.commit();
							}
						}).show();
						return false;
					}
				});

		findPreference("keytextcolor").setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						new AmbilWarnaDialog(Settings.this, toColorInt(
								textColor[0], textColor[1], textColor[2],
								textColor[3]), new AmbilWarnaDialog.OnAmbilWarnaListener() {
							@Override
							public void onCancel(
									AmbilWarnaDialog dialog) {
							}

							@Override
							public void onOk(
									AmbilWarnaDialog dialog, int color) {
								textColor = toFloatArray(color);

								SharedPreferences.Editor editor = findPreference(
										"keytextcolor").getEditor();
								editor.putInt("keytextcolor", color);
								editor.commit();
							}
						}).show();
						return false;
					}
				});

		findPreference("keytextshadowcolor")
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						new AmbilWarnaDialog(Settings.this, toColorInt(
								textShadowColor[0], textShadowColor[1],
								textShadowColor[2], textShadowColor[3]),
								new AmbilWarnaDialog.OnAmbilWarnaListener() {
									@Override
									public void onCancel(
											AmbilWarnaDialog dialog) {
									}

									@Override
									public void onOk(
											AmbilWarnaDialog dialog, int color) {
										textShadowColor = toFloatArray(color);

										SharedPreferences.Editor editor = findPreference(
												"keytextshadowcolor").getEditor();
										editor.putInt("keytextshadowcolor",
												color);
										editor.commit();
									}

								}).show();
						return false;
					}
				});

		// Turning music on without a chosen file is refused and opens the chooser; the request 300
		// result checks the box once a file exists.
		CheckBoxPreference cbp = (CheckBoxPreference) findPreference("keymusicon");
		cbp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				if ((Boolean) newValue) {
					String musicFile = readMusicFile(Settings.this);
					if (musicFile == null || musicFile.length() == 0) {
						checkPermissionAndRun(requestMusic);
						return false;
					}
				}

				return true;
			}
		});
		findPreference("keyselectmusic").setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						checkPermissionAndRun(requestMusic);
						return false;
					}
				});
		// Turning blow on first shows a battery warning that leads to the microphone permission.
		cbp = (CheckBoxPreference) findPreference("keyblowoption");
		cbp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {

				if (!batteryWarningShown) {
					boolean val = (Boolean) newValue;
					if (val) {

						showBlowWarning(
								Settings.this,
								getString(R.string.warning),
								R.drawable.icon,
								getString(R.string.batterywarning));
					}
				}
				return true;
			}
		});

		// the blow option is disabled and hidden
		cbp.setEnabled(false);

		PreferenceCategory ppc = (PreferenceCategory) findPreference("windoptions");
		ppc.removePreference(cbp);

		// keyflagcustom: while FlagWallpaper.isPurchased is true, the change is refused and a
		// store dialog is shown; otherwise turning it on opens the flag chooser.
		cbp = (CheckBoxPreference) findPreference("keyflagcustom");
		cbp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {

				if (FlagWallpaper.isPurchased(Settings.this)) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri
							.parse("market://details?id="
							        + basePackage));
					showAppDialog(
							Settings.this,
							getString(R.string.donatedownload),
							intent, true, false);
					return false;
				} else {
					boolean val = (Boolean) newValue;

					if (val) {
						showCustomFlagChooser();
					}
					return true;
				}
			}
		});
		
		cbp = (CheckBoxPreference) findPreference("keyflagdraw");
		cbp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean val = (Boolean) newValue;
                if (val) {
                    showCustomFlagDialog();
                }
                return true;
            }
        });

		// Refused when FlagWallpaper.isPurchased is true and the "fbg.txt" asset is absent;
		// otherwise turning it on opens the background chooser.
		cbp = (CheckBoxPreference) findPreference("keycustombackground");
		cbp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {

				if (FlagWallpaper.isPurchased(Settings.this) && !hasFbgAsset) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri
							.parse("market://details?id="
							        + basePackage));
					showAppDialog(
							Settings.this,
							getString(R.string.donatedownload),
							intent, true, false);
					return false;
				} else {
					boolean val = (Boolean) newValue;

					if (val) {
						showBackgroundChooser();
					}
					return true;
				}
			}
		});

		// Turning tearing on shows a warning that cannot be dismissed with back, but the change is
		// still accepted.
		cbp = (CheckBoxPreference) findPreference("keyflagtorn");
		cbp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				boolean b = (Boolean) newValue;
				if (b) {
					showDialogWithMessage(Settings.this,
							getString(R.string.flagtorntitle),
							getString(R.string.flagtornwarn), null, false,
							false);

				}

				return true;

			}
		});

		// Substring matching lets language codes such as "zh" match; the checkbox is removed when
		// the system language is not in the list.
		final String systemLanguage = Locale.getDefault().getLanguage()
				.toLowerCase();
		boolean systemLanguageSupported = false;
		for (String s : supportedLanguages) {
			if (systemLanguage.indexOf(s) >= 0) {
				systemLanguageSupported = true;
				break;
			}
		}
		if (!systemLanguageSupported) {
			Preference keyLangSetting = findPreference("keylanguage");
			PreferenceCategory ppcLangSetting = (PreferenceCategory) findPreference("generaloptions");
			ppcLangSetting.removePreference(keyLangSetting);
		} else {
			cbp = (CheckBoxPreference) findPreference("keylanguage");
			cbp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {
					// Restarting the activity makes onCreate apply the new locale choice.
					Intent intent = getIntent();
					finish();
					startActivity(intent);
					return true;
				}
			});
		}

		// Labels come from file names: the extension and everything up to the first underscore are
		// dropped, underscores become spaces, and the first letter is upper-cased, so
		// "03_city_night.jpg" shows as "City night". The extra first entry "None" has the value
		// "-".
		ListPreference lp = (ListPreference) findPreference("keybackgroundoption3");

		if (bgImageNames != null && bgImageNames.length > 0) {
			lp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {
					// Starred entries carry an empty value; choosing one is refused and offers the
					// store, and any real choice unchecks the custom background.
					boolean ok = ((String) newValue).length() > 0;
					if (!ok) {
						Intent intent = new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("market://details?id="
								        + basePackage));
						showAppDialog(
								Settings.this,
								getString(R.string.donatedownload),
								intent, true, false);
					} else {
						CheckBoxPreference p2 = (CheckBoxPreference) findPreference("keycustombackground");
						p2.setChecked(false);
					}
					return ok;
				}
			});

			CharSequence entries[] = new CharSequence[bgImageNames.length + 1];
			CharSequence entryValues[] = new CharSequence[bgImageNames.length + 1];

			entries[0] = "None";
			entryValues[0] = "-";
			for (int i = 0; i < bgImageNames.length; i++) {
				entryValues[i + 1] = bgImageNames[i];
				String s = bgImageNames[i];
				s = s.substring(0, s.lastIndexOf("."));
				s = s.substring(s.indexOf("_") + 1);
				s = s.replace("_", " ");
				entries[i + 1] = s.substring(0, 1).toUpperCase() + s.substring(1);
				// With 12 images the value array has 13 slots, so indexes above 13 / 3 + 1 = 5,
				// that is 6 through 11, are starred.
				if (!hasFbgAsset && FlagWallpaper.isPurchased(this) && bgImageNames.length > 10
						&& i > entryValues.length / 3 + 1) {
					entries[i + 1] = "\u2605" + entries[i + 1];
					entryValues[i + 1] = "";
				}
			}
			lp.setEntries(entries);
			lp.setEntryValues(entryValues);
		} else {
			PreferenceCategory ppc2 = (PreferenceCategory) findPreference("sceneoptions");
			ppc2.removePreference(lp);

		}

		lp = (ListPreference) findPreference("keybackgroundeffect3");
		if (bgEffectNames != null && bgEffectNames.length > 0) {

			lp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {
					boolean ok = ((String) newValue).length() > 0;
					if (!ok) {
						Intent intent = new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("market://details?id="
								        + basePackage));
						showAppDialog(
								Settings.this,
								getString(R.string.donatedownload),
								intent, true, false);
					}
					return ok;
				}
			});

			CharSequence entries[] = new CharSequence[bgEffectNames.length + 1];
			CharSequence entryValues[] = new CharSequence[bgEffectNames.length + 1];

			entries[0] = "None";
			entryValues[0] = "-";
			for (int i = 0; i < bgEffectNames.length; i++) {
				entryValues[i + 1] = bgEffectNames[i];
				String s = bgEffectNames[i];
				s = s.substring(s.indexOf("_") + 1);
				s = s.replace("_", " ");
				entries[i + 1] = s.substring(0, 1).toUpperCase() + s.substring(1);
				// When FlagWallpaper.isPurchased is true, every effect except the first and the
				// last two is starred.
				if (FlagWallpaper.isPurchased(this) && i != 0 && i != bgEffectNames.length - 2 && i != bgEffectNames.length - 1) {
					entries[i + 1] = "\u2605" + entries[i + 1];
					entryValues[i + 1] = "";
				}
			}
			lp.setEntries(entries);
			lp.setEntryValues(entryValues);
		} else {
			PreferenceCategory ppc2 = (PreferenceCategory) findPreference("sceneoptions");
			ppc2.removePreference(lp);
		}

		lp = (ListPreference) findPreference("keyflagtexturetype");
		// This list needs at least two textures and has no "None" entry; a real choice unchecks
		// the custom flag.
		if (fgEffectNames != null && fgEffectNames.length > 1) {

			lp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {
					boolean ok = ((String) newValue).length() > 0;
					if (!ok) {
						Intent intent = new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("market://details?id="
								        + basePackage));
						showAppDialog(
								Settings.this,
								getString(R.string.donatedownload),
								intent, true, false);
					} else {
						CheckBoxPreference p2 = (CheckBoxPreference) findPreference("keyflagcustom");
						p2.setChecked(false);
					}
					return ok;
				}
			});

			CharSequence entries[] = new CharSequence[fgEffectNames.length];
			CharSequence entryValues[] = new CharSequence[fgEffectNames.length];
			for (int i = 0; i < fgEffectNames.length; i++) {
				entryValues[i] = fgEffectNames[i];
				String s = fgEffectNames[i];
				s = s.substring(0, s.lastIndexOf("."));
				// With 100 or more textures the prefix before the first underscore is kept in the
				// label, and no texture is starred.
				if (fgEffectNames.length < 100) {
					s = s.substring(s.indexOf("_") + 1);
				}
				s = s.replace("_", " ");
				entries[i] = s.substring(0, 1).toUpperCase() + s.substring(1);

				if (FlagWallpaper.isPurchased(this) && i > 0
						&& fgEffectNames.length < 100 && !hasFlagText) {
					entries[i] = "\u2605" + entries[i];
					entryValues[i] = "";
				}
			}
			lp.setEntries(entries);
			lp.setEntryValues(entryValues);
		} else {
			PreferenceCategory ppc2 = (PreferenceCategory) findPreference("flagoptions");
			ppc2.removePreference(lp);
		}

		lp = (ListPreference) findPreference("keyflagtextureaddon");
		if (fgImageNames != null && fgImageNames.length > 0) {
			lp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {
					boolean ok = ((String) newValue).length() > 0;
					if (!ok) {
						Intent intent = new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("market://details?id="
								        + basePackage));
						showAppDialog(
								Settings.this,
								getString(R.string.donatedownload),
								intent, true, false);
					}
					return ok;
				}
			});

			CharSequence entries[] = new CharSequence[fgImageNames.length + 1];
			CharSequence entryValues[] = new CharSequence[fgImageNames.length + 1];
			entries[0] = "None";
			entryValues[0] = "-";
			for (int i = 0; i < fgImageNames.length; i++) {
				entryValues[i + 1] = fgImageNames[i];
				String s = fgImageNames[i];
				s = s.substring(0, s.lastIndexOf("."));
				s = s.substring(s.indexOf("_") + 1);
				s = s.replace("_", " ");
				entries[i + 1] = s.substring(0, 1).toUpperCase() + s.substring(1);
			}
			lp.setEntries(entries);
			lp.setEntryValues(entryValues);
		} else {
			PreferenceCategory ppc2 = (PreferenceCategory) findPreference("flagoptions");
			ppc2.removePreference(lp);
		}

		// Manual wind sliders start disabled when any external wind source is already stored as
		// on.
		boolean externalWind = (getPreferenceManager().getSharedPreferences()
				.getBoolean("keybatteryoption", false))
				|| (getPreferenceManager().getSharedPreferences()
						.getBoolean("keyfingeroption", false))
				|| (getPreferenceManager().getSharedPreferences()
						.getBoolean("keyshakeoption", false))
				|| (getPreferenceManager().getSharedPreferences()
						.getBoolean("keyblowoption", false));

		setWindOptionsEnabled(!externalWind);
		try {
			loadPromoAds();
		} catch (Exception ex) {
		}
		disablePremiumPrefs();

		// Each new screen gets the opposite toggle value from the last one.
		adManager = new AdManager(this, adToggle);
		adToggle = !adToggle;

		adView = adManager.loadBanner((AdView) findViewById(R.id.adView));

		finishWhenDone = false;
		// autoload other options if requested through the intent
		String actionNumber = getIntent().getStringExtra("autoopen");

		if ("1".equals(actionNumber)) {
			checkPermissionAndRun(requestMusic);
			finishWhenDone = true;
		} else if ("2".equals(actionNumber)) {
			checkPermissionAndRun(requestFlag);
			finishWhenDone = true;
		}
	}

	/**
	 * Unregisters the preference listener added in onCreate.
	 */
	@Override
	protected void onDestroy() {
		if (adView != null)
			adView.destroy();

		getPreferenceManager().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	/**
	 * Stops the label animation so it does not keep reposting while paused.
	 */
	@Override
	protected void onPause() {
		if (adView != null)
			adView.pause();

		if (animatedButton != null)
			handler.removeCallbacks(animationRunnable);
		super.onPause();
	}

	/**
	 * Grants continue to the picker for that request code; refusals uncheck the option that
	 * started the request. A granted microphone needs nothing more.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case requestPhoto:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				openBackgroundPicker();
			} else {
				CheckBoxPreference cb = (CheckBoxPreference) findPreference("keycustombackground");
				cb.setChecked(false);
			}
			break;
		case requestMusic:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				openMusicPicker();
			} else {
				CheckBoxPreference cb = (CheckBoxPreference) findPreference("keymusicon");
				cb.setChecked(false);
			}
			break;
		case requestFlag:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				openImagePicker();
			} else {
				CheckBoxPreference cb = (CheckBoxPreference) findPreference("keyflagcustom");
				cb.setChecked(false);
			}
			break;
		case requestMic:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			} else {
				CheckBoxPreference cb = (CheckBoxPreference) findPreference("keyblowoption");
				cb.setChecked(false);
			}
			break;
		}
	}

	/**
	 * Restarts the label animation, unchecks the draw option when the drawing file is gone, and
	 * shows the changelog only when this version's copy was just made.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (animatedButton != null)
			handler.postDelayed(animationRunnable, 100);

		if (!new File(drawFlagPath).exists()) {
		    CheckBoxPreference p = (CheckBoxPreference) findPreference("keyflagdraw");
		    p.setChecked(false);
		}
		
		if (adView != null)
			adView.resume();
		showChangelog(true);
	}

	/**
	 * Shows an interstitial for every change except the four options that open choosers. Battery
	 * wind swaps finger, shake and blow against the manual sliders only while
	 * FlagWallpaper.isPurchased is false. Finger, shake and blow disable the sliders while any of
	 * them is on. Keys that change the flag texture or text mark the renderer for a reload; these
	 * are reached only through the else-if chain.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		log("Settings:onrefchanged, key=" + key);

		if (!"keycustombackground".equals(key) && !"keyflagcustom".equals(key)
		        && !"keyflagdraw".equals(key) && !"keymusicon".equals(key)
                && adManager != null)
			adManager.showInterstitial();

		if ("keybatteryoption".equals(key)) {
			boolean batteryEnabled = sharedPreferences.getBoolean("keybatteryoption", false);
			if (!FlagWallpaper.isPurchased(this)) {
				setFingerShakeBlowEnabled(batteryEnabled);
				setWindOptionsEnabled(!batteryEnabled);
			}
		} else if ("keyfingeroption".equals(key) || "keyshakeoption".equals(key) || "keyblowoption".equals(key)) {
			boolean externalWind = sharedPreferences.getBoolean("keyfingeroption", false)
					|| sharedPreferences.getBoolean("keyshakeoption", false)
					|| sharedPreferences.getBoolean("keyblowoption", false);
			setWindOptionsEnabled(!externalWind);
		}

		// save flag setting changes
		else if ("keyflagtexturetype".equals(key)
				|| "keyopacitylevel2".equals(key) || "keyflagtorn".equals(key)
				|| "keycustombackground".equals(key)
				|| "keyflagcustom".equals(key)
		        || "keyflagdraw".equals(key)
				|| "keytextsize".equals(key) || "keytextcolor".equals(key)
				|| "keytextbordercolor".equals(key)
				|| "keytextshadowcolor".equals(key)
				|| "keytextcontent".equals(key)) {
			LWPService2.settingsChanged = true;
		}
	}
}
