/*
 * Serves as the launcher screen: it hides the title and status bars, can force English, loads
 * shared preferences into Settings and wires four buttons. They open the live wallpaper picker,
 * the flag viewer, settings and the list of other flag apps. Starting the viewer, the picker or
 * the flag list sets launchedActivity, which the next onResume turns into one interstitial
 * request. Preference edits are reloaded into Settings and flagged to the wallpaper service
 * through LWPService2.settingsChanged.
 */
package com.pelrolix.hong_kong_british_free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.Locale;

public class FlagStart extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {	
	/**
	 * Set only when starting an ad-triggering activity and cleared by onResume; the settings
	 * button and the dialog fallbacks leave it unchanged.
	 */
	boolean launchedActivity;
	AdManager adManager;
	AdView adView;
	
	/**
	 * Shown when no custom flag is set: the positive button opens Settings with the string extra
	 * "autoopen" set to "2", and the neutral one opens Flag3D and is the only choice here that
	 * sets launchedActivity.
	 */
	private void showCreateFlagDialog() {
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle(getString(R.string.createflag));
		dialog.setMessage(getString(R.string.createflagmsg));
		
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.createflagbut),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						final Intent intent = new Intent(FlagStart.this,
								Settings.class);
						intent.putExtra("autoopen", "2");
						startActivity(intent);
					}
				});
		dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.defflagbut),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						final Intent intent = new Intent(FlagStart.this,
								Flag3D.class);
						startActivity(intent);
						launchedActivity = true;
					}
				});	
		dialog.show();	
	}
	
	public void setupButtons() {	
				
		final Button but_wall = (Button) findViewById(R.id.but_wall);
		but_wall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				Intent intent = null;
				try{
					// From Jelly Bean on, the intent names LWPService2 as its component so this
					// wallpaper's preview opens directly; older versions get a help dialog
					// carrying the generic chooser intent.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
						intent = new Intent("android.service.wallpaper.CHANGE_LIVE_WALLPAPER");
						final String pkg = LWPService2.class.getPackage().getName();
						final String cls = LWPService2.class.getCanonicalName();
						intent.putExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT", new ComponentName(pkg,cls));
						startActivity(intent);		
						launchedActivity = true;
					}else{
						Settings.showAppDialog(FlagStart.this, 
								getString(R.string.setlwphelp)+" "+getString(R.string.app_name), 
								new Intent("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER"), true, true);		
					}
				}catch(Exception e){
					// Reached when starting the picker throws, for example when no activity
					// handles it; if the chooser dialog also throws, an error dialog with no
					// intent is shown.
					try{
						Settings.showAppDialog(FlagStart.this, 
								getString(R.string.setlwphelp)+" "+getString(R.string.app_name), 
								new Intent("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER"), true, true);
					}catch(Exception e2){
						Settings.showAppDialog(FlagStart.this, getString(R.string.lwperror), null, false, false);
					}
				}
			}
		});
		
		final Button but_app = (Button) findViewById(R.id.but_app);
		but_app.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Settings.customFlag==false){
					showCreateFlagDialog();
				}else{
					final Intent intent = new Intent(FlagStart.this,
							Flag3D.class);
					startActivity(intent);	
					launchedActivity = true;
				}
			}
		});
		
		final Button but_setting = (Button) findViewById(R.id.but_setting);
		but_setting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(FlagStart.this,
					Settings.class);
				startActivity(intent);
			}
		});		

		final Button but_allflag = (Button) findViewById(R.id.but_allflag);
		but_allflag.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(FlagStart.this,
					FlagListPref.class);
				startActivity(intent);	
				launchedActivity = true;
			}
		});
		
		final TextView title = (TextView) findViewById(R.id.title);
		title.setText(title.getText().toString().toUpperCase());
				
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);				
		
		// hide title bar and status bar
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	                         WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	    
	    // With the language option off, the resource configuration is switched to English before
	    // the layout is inflated, so this screen's strings resolve from the English resources.
	    if(!Settings.languageOption){	    	
	    	Resources res = getResources();
	        DisplayMetrics dm = res.getDisplayMetrics();
	        Configuration conf = res.getConfiguration();
	        conf.locale = new Locale("en");
	        res.updateConfiguration(conf, dm);
	    }
	    
		setContentView(R.layout.flagstart);
		
		// fill in default values for preferences that are not set yet
		PreferenceManager.setDefaultValues(this, "alwp_flag3d.24122018", MODE_PRIVATE, R.xml.flagpref, false);
		
		// The listener is registered on the same named file the defaults were written to; this
		// first load passes a null key, while later change callbacks pass the changed key.
		final SharedPreferences prefs = getSharedPreferences(
				"alwp_flag3d.24122018", MODE_PRIVATE);
		prefs.registerOnSharedPreferenceChangeListener(this);
		Settings.loadPreferences(prefs, this, null);

		setupButtons();
				
		adManager = new AdManager(this);
		adView = adManager.loadBanner((AdView)findViewById(R.id.adView));
		
		launchedActivity = false;
	}
	
	@Override
	public void onDestroy() {
		if (adView != null) 			
	          adView.destroy();		
		// Unregisters from the file registered in onCreate so the destroyed activity gets no more
		// change callbacks.
		getSharedPreferences("alwp_flag3d.24122018", MODE_PRIVATE)
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		if (adView != null) 
	          adView.pause();
	    super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) 
	          adView.resume();
		
		// Gives one interstitial request per return from a launched activity; clearing the flag
		// stops a later resume, such as after the screen turns back on, from repeating it.
		if (launchedActivity){			
			adManager.showInterstitialRepeatable(true);
			launchedActivity = false;
		}
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences prefs,
			final String key) {
		// load preferences and setup application
		Settings.loadPreferences(prefs, this, key);
		// Sets the static flag on LWPService2, which that service's own listener also sets on any
		// change.
		LWPService2.settingsChanged = true;
	}	
}
