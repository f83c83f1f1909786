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

	@Implementation
	public static void mulVec(float[] mat, float[] vec) {
		mulVec(mat, vec, 0, 1, 3);
	}

	/** Each vector v = mat * (v, 1). */
	@Implementation
	public static void mulVec(float[] mat, float[] vecs, int offset, int numVecs, int stride) {
		transform(mat, vecs, offset, numVecs, stride, 1f, false);
	}

	@Implementation
	public static void prj(float[] mat, float[] vec) {
		prj(mat, vec, 0, 1, 3);
	}

	/** Each vector v = mat * (v, 1), divided by w. */
	@Implementation
	public static void prj(float[] mat, float[] vecs, int offset, int numVecs, int stride) {
		transform(mat, vecs, offset, numVecs, stride, 1f, true);
	}

	@Implementation
	public static void rot(float[] mat, float[] vec) {
		rot(mat, vec, 0, 1, 3);
	}

	/** Each vector v = the upper 3x3 of mat * v. */
	@Implementation
	public static void rot(float[] mat, float[] vecs, int offset, int numVecs, int stride) {
		transform(mat, vecs, offset, numVecs, stride, 0f, false);
	}

	private static void transform(float[] m, float[] v, int offset, int count, int stride, float w, boolean divide) {
		for (int n = 0, i = offset; n < count; n++, i += stride) {
			float x = v[i], y = v[i + 1], z = v[i + 2];
			float d = divide ? 1f / (m[3] * x + m[7] * y + m[11] * z + m[15]) : 1f;
			for (int row = 0; row < 3; row++)
				v[i + row] = (m[row] * x + m[4 + row] * y + m[8 + row] * z + m[12 + row] * w) * d;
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

	/** The determinant, by cofactor expansion along the first column. */
	@Implementation
	public static float det(float[] values) {
		float d = 0;
		for (int row = 0; row < 4; row++) {
			float[] minor = new float[9];
			int n = 0;
			for (int col = 1; col < 4; col++)
				for (int r = 0; r < 4; r++)
					if (r != row)
						minor[n++] = values[col * 4 + r];
			float m = minor[0] * (minor[4] * minor[8] - minor[7] * minor[5])
					- minor[3] * (minor[1] * minor[8] - minor[7] * minor[2])
					+ minor[6] * (minor[1] * minor[5] - minor[4] * minor[2]);
			d += (row % 2 == 0 ? 1 : -1) * values[row] * m;
		}
		return d;
	}
}
