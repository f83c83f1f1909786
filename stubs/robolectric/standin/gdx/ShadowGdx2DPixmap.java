/*
 * Stand-in for libgdx 0.9.9's native image code (see README): the natives exist for x86 desktops
 * only, so Robolectric runs these Java bodies in their place on every machine. Images are decoded by
 * Android's BitmapFactory into RGBA8888 pixels (RGB888 where the image has no alpha); those two are
 * the formats asked for here.
 */
package standin.gdx;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.badlogic.gdx.graphics.g2d.Gdx2DPixmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Gdx2DPixmap.class, isInAndroidSdk = false)
public class ShadowGdx2DPixmap {
	private static long lastHandle;
	private static String failure = "";

	@Implementation
	protected static synchronized ByteBuffer load(long[] nativeData, byte[] buffer, int offset, int len, int requestedFormat) {
		Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, offset, len);
		if (bitmap == null) {
			failure = "the image could not be decoded";
			return null;
		}
		int format = requestedFormat != 0 ? requestedFormat
				: bitmap.hasAlpha() ? Gdx2DPixmap.GDX2D_FORMAT_RGBA8888 : Gdx2DPixmap.GDX2D_FORMAT_RGB888;
		if (format != Gdx2DPixmap.GDX2D_FORMAT_RGBA8888 && format != Gdx2DPixmap.GDX2D_FORMAT_RGB888) {
			failure = "pixel format " + format + " is not supported here";
			return null;
		}
		int bytesPerPixel = format == Gdx2DPixmap.GDX2D_FORMAT_RGBA8888 ? 4 : 3;
		ByteBuffer pixels = ByteBuffer.allocateDirect(bitmap.getWidth() * bitmap.getHeight() * bytesPerPixel)
				.order(ByteOrder.nativeOrder());
		nativeData[0] = ++lastHandle;
		nativeData[1] = bitmap.getWidth();
		nativeData[2] = bitmap.getHeight();
		nativeData[3] = format;
		for (int y = 0; y < bitmap.getHeight(); y++) {
			for (int x = 0; x < bitmap.getWidth(); x++) {
				int argb = bitmap.getPixel(x, y);
				int at = (y * bitmap.getWidth() + x) * bytesPerPixel;
				pixels.put(at, (byte) (argb >> 16));
				pixels.put(at + 1, (byte) (argb >> 8));
				pixels.put(at + 2, (byte) argb);
				if (bytesPerPixel == 4)
					pixels.put(at + 3, (byte) (argb >>> 24));
			}
		}
		return pixels;
	}

	/** The garbage collector frees the pixels. */
	@Implementation
	protected static void free(long handle) {
	}

	/** Blending and scaling apply to drawing between pixmaps, which nothing here does. */
	@Implementation
	public static void setBlend(int blend) {
	}

	@Implementation
	public static void setScale(int scale) {
	}

	@Implementation
	public static synchronized String getFailureReason() {
		return failure;
	}
}
