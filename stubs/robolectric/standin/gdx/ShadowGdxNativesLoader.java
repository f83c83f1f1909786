/*
 * Stand-in for libgdx 0.9.9's natives loader (see README): under Robolectric the Java bodies beside
 * this file take the natives' place, so there is nothing to load, on x86 or Arm.
 */
package standin.gdx;

import com.badlogic.gdx.utils.GdxNativesLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = GdxNativesLoader.class, isInAndroidSdk = false)
public class ShadowGdxNativesLoader {
	@Implementation
	public static void load() {
	}
}
