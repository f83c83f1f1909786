/*
 * Runs the flag as a libGDX live wallpaper: onCreateApplication builds the FlagWallpaper app and
 * hands it to the backend, and onCreateEngine loads shared preferences into Settings and returns a
 * FlagEngine. The engine forwards touches and visibility to the app. Visibility also drives
 * notification 1, which opens Settings, and a one-time tip toast. Static fields keep state across
 * engines, and FlagStart also sets settingsChanged.
 */
package com.pelrolix.hong_kong_british_free;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidLiveWallpaperService;

public class LWPService2 extends AndroidLiveWallpaperService implements SharedPreferences.OnSharedPreferenceChangeListener{
	
	public static boolean settingsChanged = false;	
	/**
	 * Static, so once the tip is shown outside preview it stays suppressed for the rest of the
	 * process.
	 */
	public static boolean tipShown = false;
	
	FlagWallpaper gameApp;
	
	/**
	 * Both counters are reset by each new FlagEngine.
	 */
	private static int shownCount = -1;	
	private static int refreshCount = 0;	
	
	private void refreshPreview(){
	}
	
	private void onPreviewVisible(){
	}	
	
	public class FlagEngine extends AndroidWallpaperEngine {		
		
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			// Touches come through onTouchEvent, which passes them to gameApp itself because the
			// backend's own live wallpaper touch delivery is switched off in onCreateApplication.
			setTouchEventsEnabled(true);			
			
			refreshCount = 0;
			shownCount = -1;
		}
		
		@Override
		public void onDestroy() {			
			super.onDestroy();
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);			
			
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);			
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			// gameApp is assigned only in onCreateApplication, hence the null checks here and in
			// onVisibilityChanged.
			if (gameApp != null)
				gameApp.onTouch(event);
		}

		@Override
		public void onVisibilityChanged(final boolean visible) {
			super.onVisibilityChanged(visible);
			
			if (gameApp != null){
				gameApp.setActive(visible);
			}
			
			// When hidden, or visible with notifications off, notification 1 is cancelled; the app
			// is paused only when hidden.
			if (visible && Settings.notificationOption){
				showNotification();
			}else{
				final NotificationManager notificationManager = (NotificationManager) LWPService2.this.getSystemService(NOTIFICATION_SERVICE);
				notificationManager.cancel(1);
				if (!visible && gameApp != null)
					gameApp.pause();
			}			
			
			if (isPreview() && visible){
				Log.i("FlagAds", "LWP preview visible now: refresh="+refreshCount+",shown="+shownCount);
				
				onPreviewVisible();
				
				// Checked before the increment: the first two visible previews see 0 and 1 and
				// skip refreshPreview, and the third sees 2 and calls it.
				if (refreshCount>1)
					refreshPreview();
				
				refreshCount++;								
			}	
			
			// The toast needs windControl, but tipShown is set either way once a non-preview
			// engine becomes visible; in preview the tip can repeat on each visibility change.
			if(visible && !tipShown){
				if(Settings.windControl){
					Toast.makeText(
							LWPService2.this, LWPService2.this.getString(R.string.tips), Toast.LENGTH_LONG)
							.show();
				}
				if(!isPreview())
					tipShown = true;
			}
		}
	}	
	
	@Override
	public WallpaperService.Engine onCreateEngine() {
		// Runs for each new engine: defaults are written once and preferences are loaded into
		// Settings before the engine exists.
		PreferenceManager.setDefaultValues(this,"alwp_flag3d.24122018",MODE_PRIVATE,R.xml.flagpref,false);
		final SharedPreferences prefs = getSharedPreferences(
				"alwp_flag3d.24122018", MODE_PRIVATE);
		prefs.registerOnSharedPreferenceChangeListener(this);

		Settings.loadPreferences(prefs, this,null);
			
		return new FlagEngine();		
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onCreateApplication() {
		super.onCreateApplication();		
		final AndroidApplicationConfiguration cfg = new AndroidApplicationConfiguration();
		// The backend runs without GL20, compass, wakelock, accelerometer or its own live
		// wallpaper touch forwarding.
		cfg.useGL20 = false;
		cfg.useCompass = false;
		cfg.useWakelock = false;
		cfg.useAccelerometer = false;
		cfg.getTouchEventsForLiveWallpaper = false;
				
		gameApp = new FlagWallpaper(this);
		gameApp.previewMode = true;
		
		initialize(gameApp, cfg);
	}
	
	@Override
	public void onDestroy() {
		getSharedPreferences("alwp_flag3d.24122018", MODE_PRIVATE)
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
		if (gameApp != null)
			gameApp.dispose();
		final NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(1);
	}	
	
	@Override
	public void onSharedPreferenceChanged(final SharedPreferences prefs,
			final String key) {
		// load preferences and setup application
		Settings.loadPreferences(prefs, this, key);
		settingsChanged = true;
	}
	
	/**
	 * Posts or replaces notification 1, the id cancelled elsewhere in this class; tapping it opens
	 * Settings with the "noti" extra set to 1, and auto-cancel removes it.
	 */
	public void showNotification(){
		final NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
	    CharSequence tickerText = this.getString(R.string.app_name);              // ticker-text
	    long when = System.currentTimeMillis();         // notification time
	    Context context = this.getApplicationContext();      // application Context
	    CharSequence contentTitle = this.getString(R.string.app_name);  // message title
	    CharSequence contentText = this.getString(R.string.changesettings);      // message text

	    Intent notificationIntent = new Intent(this, Settings.class);
	    notificationIntent.putExtra("noti", 1);
	    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

	    int icon = R.drawable.noti;        // icon from resources
	    notificationManager.notify( 
	    	    1,   
	    	    new NotificationCompat.Builder(context)
	    	    .setContentIntent(contentIntent)
	    	    .setSmallIcon(icon)
	    	    .setTicker(tickerText)
	    	    .setWhen(when)
	    	    .setColor(Color.BLACK)
	    	    .setAutoCancel(true) 
	    	    .setContentTitle(contentTitle) 
	    	    .setContentText(contentText) 
	    	    .build() 
	    	   ); 
    
	}
}
