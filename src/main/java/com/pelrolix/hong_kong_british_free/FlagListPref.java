/*
 * Builds a preferences screen listing sibling flag apps read from a bundled asset, one entry per
 * line, and offers to open a store page for the one tapped. onCreate inflates the XML screen,
 * appends a category and fills it from the asset. Each entry's click listener derives a package id
 * from this app's own package name and passes it to showDownloadDialog. The banner loaded at the
 * end follows the activity's pause, resume and destroy calls.
 */
package com.pelrolix.hong_kong_british_free;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FlagListPref extends PreferenceActivity {
	private AdView adView;	

	/**
	 * Only the OK button fires the ACTION_VIEW intent; cancelling or dismissing starts nothing.
	 */
	private void showDownloadDialog(String title, final String url)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage(getString(R.string.downloadwarn2)+" ["+title+"]")
			.setTitle(R.string.download)
			.setCancelable(true)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int id) {					
					final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int id) {
					
				}
			});						
		final AlertDialog alert = alertDialogBuilder.create();		
		alert.show();		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.flaglistpref);
		this.setContentView(R.layout.moreflag);
		
		// add the other flag apps listed in the assets
		final PreferenceScreen prefScreen = (PreferenceScreen) this.findPreference("flaglistpref");
		final PreferenceCategory otherFlagsCategory = new PreferenceCategory(this);
		otherFlagsCategory.setTitle(R.string.moreotherflag);		
		prefScreen.addPreference(otherFlagsCategory);
		
		final AssetManager mgr = getAssets();
		InputStream inputStream = null;
		BufferedReader reader = null;
		try {
			// Lines are read as suffix=label, e.g. "canada=Canada" gives an entry titled "Canada
			// Flag". A line without "=" makes indexOf return -1, so substring throws and the empty
			// catch ends the loop, keeping the entries already added.
			inputStream = mgr.open("morelist/country/pkglist.txt");
			reader = new BufferedReader(new InputStreamReader(inputStream));			
			String line;
			while ((line = reader.readLine()) != null) {				
				int delimmeterIndex = line.indexOf("=");
				final String suffix = line.substring(0, delimmeterIndex);
				final String label = line.substring(delimmeterIndex+1);
				
				final Preference preference = new Preference(this);
				preference.setTitle(label+" Flag");
				otherFlagsCategory.addPreference(preference);
				preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					
					@Override
					public boolean onPreferenceClick(Preference preference) {
						String myPackageName = FlagListPref.this.getPackageName();
						// Swaps the last package segment: for
						// "com.pelrolix.hong_kong_british_free" and suffix "canada" the id becomes
						// "com.pelrolix.canada_free".
						int pos = myPackageName.lastIndexOf(".");
						final String packageName = myPackageName.substring(0, pos) + "." + suffix;
						
						String url = packageName+"_free";
						showDownloadDialog(label+" Flag", "market://details?id="+url);
						// Returning false leaves the default preference click handling in place.
						return false;
					}
				});
			}			
		} catch (final Exception e) {			
		}
		finally{						
			// If the asset failed to open, both fields are still null and the exceptions from
			// close are swallowed; separate try blocks let the stream close even when closing the
			// reader fails.
			try{
				reader.close();
			}catch(final Exception e){
			}
			try {
				inputStream.close();
			} catch (final Exception e) {
			}			
		}

		// add ads to this activity
		final AdManager adManager = new AdManager(this);
		adView = adManager.loadBanner((AdView)this.findViewById(R.id.adView));			

	}
	
	@Override
	protected void onDestroy() {
		// The banner is paused before the superclass call and resumed after it.
		if (adView != null)
			adView.destroy();		
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		if (adView != null)
			adView.pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (adView != null)
			adView.resume();
	}
}
