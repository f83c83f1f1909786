package com.pelrolix.hong_kong_british_free;

import android.content.res.AssetManager;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;

/**
 * Robolectric's asset manager lists every file below a folder of the resource APK ("1_Fireworks/effect.txt");
 * a device lists the folder's own entries ("1_Fireworks"), which is what Settings.loadPreferences reads.
 */
@Implements(value = AssetManager.class, minSdk = 34, isInAndroidSdk = false)
public class ShadowAssetList extends ShadowArscAssetManager14 {
	@Implementation(minSdk = 34)
	protected static String[] nativeList(long ptr, String path) throws IOException {
		String[] all = ShadowArscAssetManager10.nativeList(ptr, path);
		if (all == null)
			return null;
		Set<String> entries = new LinkedHashSet<>();
		for (String name : all)
			entries.add(name.contains("/") ? name.substring(0, name.indexOf('/')) : name);
		return entries.toArray(new String[0]);
	}
}
