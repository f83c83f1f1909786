package com.pelrolix.hong_kong_british_free;

import android.service.wallpaper.WallpaperService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Plays the wallpaper picker's part for an engine that Robolectric creates: on a device the picker
 * attaches the engine and tells it whether it shows a preview; here that answer is this field.
 */
@Implements(WallpaperService.Engine.class)
public class ShadowWallpaperEngine {
	public static boolean preview = true;

	@Implementation
	public boolean isPreview() {
		return preview;
	}
}
