/*
 * Stand-in for libgdx 0.9.9's native buffer code (see README): the natives exist for x86 desktops
 * only, so Robolectric runs these Java bodies in their place on every machine. Offsets and counts
 * in bytes are from the start of the buffer, whatever its position and limit.
 */
package standin.gdx;

import com.badlogic.gdx.utils.BufferUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;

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

	@Implementation
	public static void clear(ByteBuffer buffer, int numBytes) {
		for (int i = 0; i < numBytes; i++)
			buffer.put(i, (byte) 0);
	}

	/** numFloats floats from src[offset] to the start of dst. */
	@Implementation
	protected static void copyJni(float[] src, Buffer dst, int numFloats, int offset) {
		copyJni(src, offset * 4, dst, 0, numFloats * 4);
	}

	@Implementation
	protected static void copyJni(byte[] src, int srcOffset, Buffer dst, int dstOffset, int numBytes) {
		write(ByteBuffer.wrap(src, srcOffset, numBytes).slice().order(ByteOrder.nativeOrder()), dst, dstOffset);
	}

	@Implementation
	protected static void copyJni(char[] src, int srcOffset, Buffer dst, int dstOffset, int numBytes) {
		write(bytes(numBytes).asCharBuffer().put(src, srcOffset / 2, numBytes / 2), dst, dstOffset);
	}

	@Implementation
	protected static void copyJni(short[] src, int srcOffset, Buffer dst, int dstOffset, int numBytes) {
		write(bytes(numBytes).asShortBuffer().put(src, srcOffset / 2, numBytes / 2), dst, dstOffset);
	}

	@Implementation
	protected static void copyJni(int[] src, int srcOffset, Buffer dst, int dstOffset, int numBytes) {
		write(bytes(numBytes).asIntBuffer().put(src, srcOffset / 4, numBytes / 4), dst, dstOffset);
	}

	@Implementation
	protected static void copyJni(long[] src, int srcOffset, Buffer dst, int dstOffset, int numBytes) {
		write(bytes(numBytes).asLongBuffer().put(src, srcOffset / 8, numBytes / 8), dst, dstOffset);
	}

	@Implementation
	protected static void copyJni(float[] src, int srcOffset, Buffer dst, int dstOffset, int numBytes) {
		write(bytes(numBytes).asFloatBuffer().put(src, srcOffset / 4, numBytes / 4), dst, dstOffset);
	}

	@Implementation
	protected static void copyJni(double[] src, int srcOffset, Buffer dst, int dstOffset, int numBytes) {
		write(bytes(numBytes).asDoubleBuffer().put(src, srcOffset / 8, numBytes / 8), dst, dstOffset);
	}

	@Implementation
	protected static void copyJni(Buffer src, int srcOffset, Buffer dst, int dstOffset, int numBytes) {
		ByteBuffer from = bytes(numBytes);
		read(src, srcOffset, from);
		write(from, dst, dstOffset);
	}

	private static ByteBuffer bytes(int numBytes) {
		return ByteBuffer.allocate(numBytes).order(ByteOrder.nativeOrder());
	}

	/** The bytes behind a view that was just filled. */
	private static void write(Buffer filled, Buffer dst, int dstOffset) {
		ByteBuffer from = filled instanceof ByteBuffer ? (ByteBuffer) filled : bytesOf(filled);
		from.rewind();
		int limit = dst.limit();
		dst.limit(dst.capacity());
		int size = elementSize(dst);
		while (from.remaining() >= size) {
			int at = (dstOffset + from.position()) / size;
			if (dst instanceof ByteBuffer)
				((ByteBuffer) dst).put(at, from.get());
			else if (dst instanceof ShortBuffer)
				((ShortBuffer) dst).put(at, from.getShort());
			else if (dst instanceof CharBuffer)
				((CharBuffer) dst).put(at, from.getChar());
			else if (dst instanceof IntBuffer)
				((IntBuffer) dst).put(at, from.getInt());
			else if (dst instanceof FloatBuffer)
				((FloatBuffer) dst).put(at, from.getFloat());
			else if (dst instanceof LongBuffer)
				((LongBuffer) dst).put(at, from.getLong());
			else
				((DoubleBuffer) dst).put(at, from.getDouble());
		}
		dst.limit(limit);
	}

	private static void read(Buffer src, int srcOffset, ByteBuffer to) {
		int limit = src.limit();
		src.limit(src.capacity());
		int size = elementSize(src);
		while (to.hasRemaining()) {
			int at = (srcOffset + to.position()) / size;
			if (src instanceof ByteBuffer)
				to.put(((ByteBuffer) src).get(at));
			else if (src instanceof ShortBuffer)
				to.putShort(((ShortBuffer) src).get(at));
			else if (src instanceof CharBuffer)
				to.putChar(((CharBuffer) src).get(at));
			else if (src instanceof IntBuffer)
				to.putInt(((IntBuffer) src).get(at));
			else if (src instanceof FloatBuffer)
				to.putFloat(((FloatBuffer) src).get(at));
			else if (src instanceof LongBuffer)
				to.putLong(((LongBuffer) src).get(at));
			else
				to.putDouble(((DoubleBuffer) src).get(at));
		}
		src.limit(limit);
	}

	private static ByteBuffer bytesOf(Buffer view) {
		ByteBuffer all = bytes(view.capacity() * elementSize(view));
		read(view, 0, all);
		return all;
	}

	private static int elementSize(Buffer buffer) {
		if (buffer instanceof ByteBuffer)
			return 1;
		if (buffer instanceof ShortBuffer || buffer instanceof CharBuffer)
			return 2;
		if (buffer instanceof IntBuffer || buffer instanceof FloatBuffer)
			return 4;
		return 8;
	}
}
