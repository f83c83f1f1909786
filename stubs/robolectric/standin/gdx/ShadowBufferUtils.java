/*
 * Stand-in for libgdx 0.9.9's native buffer code (see README): the natives exist for x86 desktops
 * only, so Robolectric runs these Java bodies in their place on every machine.
 */
package standin.gdx;

import com.badlogic.gdx.utils.BufferUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = BufferUtils.class, isInAndroidSdk = false)
public class ShadowBufferUtils {
	@Implementation
	protected static ByteBuffer newDisposableByteBuffer(int numBytes) {
		return ByteBuffer.allocateDirect(numBytes).order(ByteOrder.nativeOrder());
	}

	/** The garbage collector frees a direct buffer. */
	@Implementation
	protected static void freeMemory(ByteBuffer buffer) {
	}

	/** numFloats floats from src[offset] to the start of dst, whatever its position and limit. */
	@Implementation
	protected static void copyJni(float[] src, Buffer dst, int numFloats, int offset) {
		dst.limit(dst.capacity());
		for (int i = 0; i < numFloats; i++) {
			if (dst instanceof FloatBuffer)
				((FloatBuffer) dst).put(i, src[offset + i]);
			else
				((ByteBuffer) dst).putFloat(i * 4, src[offset + i]);
		}
	}
}
