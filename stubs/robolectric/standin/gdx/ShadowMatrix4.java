/*
 * Stand-in for libgdx 0.9.9's native matrix code (see README): the natives exist for x86 desktops
 * only, so Robolectric runs these Java bodies in their place on every machine. Matrices are 4x4,
 * column major, as in Matrix4.val; vectors are x, y, z.
 */
package standin.gdx;

import com.badlogic.gdx.math.Matrix4;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Matrix4.class, isInAndroidSdk = false)
public class ShadowMatrix4 {
	/** a = a * b. */
	@Implementation
	public static void mul(float[] a, float[] b) {
		float[] r = new float[16];
		for (int col = 0; col < 4; col++)
			for (int row = 0; row < 4; row++)
				for (int k = 0; k < 4; k++)
					r[col * 4 + row] += a[k * 4 + row] * b[col * 4 + k];
		System.arraycopy(r, 0, a, 0, 16);
	}

	/** Each vector v = mat * (v, 1), divided by w. */
	@Implementation
	public static void prj(float[] m, float[] vecs, int offset, int numVecs, int stride) {
		for (int n = 0, i = offset; n < numVecs; n++, i += stride) {
			float x = vecs[i], y = vecs[i + 1], z = vecs[i + 2];
			float w = m[3] * x + m[7] * y + m[11] * z + m[15];
			for (int row = 0; row < 3; row++)
				vecs[i + row] = (m[row] * x + m[4 + row] * y + m[8 + row] * z + m[12 + row]) / w;
		}
	}

	/** The inverse in place, by Gauss-Jordan elimination; false, and values unchanged, when singular. */
	@Implementation
	public static boolean inv(float[] values) {
		double[][] a = new double[4][8];
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 4; col++)
				a[row][col] = values[col * 4 + row];
			a[row][4 + row] = 1;
		}
		for (int col = 0; col < 4; col++) {
			int pivot = col;
			for (int row = col + 1; row < 4; row++)
				if (Math.abs(a[row][col]) > Math.abs(a[pivot][col]))
					pivot = row;
			if (a[pivot][col] == 0)
				return false;
			double[] t = a[col];
			a[col] = a[pivot];
			a[pivot] = t;
			double p = a[col][col];
			for (int k = 0; k < 8; k++)
				a[col][k] /= p;
			for (int row = 0; row < 4; row++) {
				double f = a[row][col];
				if (row != col && f != 0)
					for (int k = 0; k < 8; k++)
						a[row][k] -= f * a[col][k];
			}
		}
		for (int row = 0; row < 4; row++)
			for (int col = 0; col < 4; col++)
				values[col * 4 + row] = (float) a[row][4 + col];
		return true;
	}
}
