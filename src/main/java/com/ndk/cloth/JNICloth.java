package com.ndk.cloth;

/**
 * Cloth simulation for the flag: a columns x rows grid of particles spanning width x height, centred
 * on the origin in the plane z = 0, column 0 at x = -width/2 and row 0 at y = +height/2. Point
 * j * columns + i is column i of row j. Neighbouring points are held at their rest distance by
 * constraints; each step moves the free points by Verlet integration under gravity and the wind,
 * which pushes each face along its normal and, as the air's drag, every free point along the wind.
 */
public class JNICloth {
	private static float mass = 1f;
	private static float damping = 0.01f;
	private static float timeStep = 0.5f;
	private static int iterations = 3;

	private static int columns;
	private static int rows;
	private static float[] pos = new float[0];
	private static float[] prev = new float[0];
	private static float[] nor = new float[0];
	private static float[] force = new float[0];
	private static boolean[] pinned = new boolean[0];
	/** Pairs of point indices, and the rest length of each pair. */
	private static int[] links = new int[0];
	private static float[] restLengths = new float[0];
	private static final float[] gravity = new float[3];
	private static final float[] wind = new float[3];

	public static synchronized void setmass(float m) {
		mass = m;
	}

	public static synchronized void setdamping(float d) {
		damping = d;
	}

	public static synchronized void settimestep(float t) {
		timeStep = t;
	}

	public static synchronized void setiteration(int n) {
		iterations = n;
	}

	/** A new flat cloth with no point pinned. */
	public static synchronized void init(float width, float height, int cols, int rowCount) {
		columns = cols;
		rows = rowCount;
		int n = cols * rowCount;
		pos = new float[n * 3];
		nor = new float[n * 3];
		force = new float[n * 3];
		pinned = new boolean[n];
		for (int j = 0; j < rowCount; j++) {
			for (int i = 0; i < cols; i++) {
				int p = (j * cols + i) * 3;
				pos[p] = -width / 2 + width * i / (cols - 1);
				pos[p + 1] = height / 2 - height * j / (rowCount - 1);
			}
		}
		prev = pos.clone();
		// structural (1 apart), shear (diagonal) and bending (2 apart) links
		int[][] offsets = { { 1, 0 }, { 0, 1 }, { 1, 1 }, { 1, -1 }, { 2, 0 }, { 0, 2 } };
		int[] l = new int[n * offsets.length * 2];
		int count = 0;
		for (int j = 0; j < rowCount; j++) {
			for (int i = 0; i < cols; i++) {
				for (int[] o : offsets) {
					int i2 = i + o[0], j2 = j + o[1];
					if (i2 < cols && j2 >= 0 && j2 < rowCount) {
						l[count++] = j * cols + i;
						l[count++] = j2 * cols + i2;
					}
				}
			}
		}
		links = java.util.Arrays.copyOf(l, count);
		restLengths = new float[count / 2];
		for (int k = 0; k < restLengths.length; k++)
			restLengths[k] = distance(links[2 * k], links[2 * k + 1]);
		computeNormals();
	}

	/** Pins the pole edge, column 0. */
	public static synchronized void init2() {
		java.util.Arrays.fill(pinned, false);
		for (int j = 0; j < rows; j++)
			pinned[j * columns] = true;
	}

	/** Pins the four corners. */
	public static synchronized void init3() {
		java.util.Arrays.fill(pinned, false);
		int last = columns * rows - 1;
		pinned[0] = pinned[columns - 1] = pinned[last - columns + 1] = pinned[last] = true;
	}

	/** Frees every pin. */
	public static synchronized void uninit2() {
		java.util.Arrays.fill(pinned, false);
	}

	public static synchronized void gravity(float x, float y, float z) {
		gravity[0] = x;
		gravity[1] = y;
		gravity[2] = z;
	}

	public static synchronized void wind(float x, float y, float z) {
		wind[0] = x;
		wind[1] = y;
		wind[2] = z;
	}

	public static synchronized void step() {
		java.util.Arrays.fill(force, 0f);
		faces(true);
		float dt2 = timeStep * timeStep;
		for (int p = 0; p < pinned.length; p++) {
			if (pinned[p])
				continue;
			for (int c = 0; c < 3; c++) {
				int k = p * 3 + c;
				float current = pos[k];
				float acceleration = gravity[c] + (force[k] + wind[c]) / mass;
				pos[k] += (current - prev[k]) * (1f - damping) + acceleration * dt2;
				prev[k] = current;
			}
		}
		for (int it = 0; it < iterations; it++) {
			for (int k = 0; k < restLengths.length; k++)
				satisfy(links[2 * k], links[2 * k + 1], restLengths[k]);
		}
		computeNormals();
	}

	public static synchronized void fillpos(float[] out) {
		System.arraycopy(pos, 0, out, 0, Math.min(out.length, pos.length));
	}

	public static synchronized void fillnor(float[] out) {
		System.arraycopy(nor, 0, out, 0, Math.min(out.length, nor.length));
	}

	private static float distance(int a, int b) {
		float dx = pos[b * 3] - pos[a * 3], dy = pos[b * 3 + 1] - pos[a * 3 + 1], dz = pos[b * 3 + 2] - pos[a * 3 + 2];
		return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	/** Moves a and b along their link to its rest length; a pinned point stays. */
	private static void satisfy(int a, int b, float rest) {
		if (pinned[a] && pinned[b])
			return;
		float d = distance(a, b);
		if (d == 0f)
			return;
		float share = (d - rest) / d;
		float wa = pinned[a] ? 0f : pinned[b] ? 1f : 0.5f;
		float wb = pinned[b] ? 0f : pinned[a] ? 1f : 0.5f;
		for (int c = 0; c < 3; c++) {
			float delta = (pos[b * 3 + c] - pos[a * 3 + c]) * share;
			pos[a * 3 + c] += delta * wa;
			pos[b * 3 + c] -= delta * wb;
		}
	}

	/**
	 * Each grid cell's two faces, split as FlagWallpaper.buildClothIndices splits them: the wind
	 * pushes them, or their normals are added to their points'.
	 */
	private static void faces(boolean wind) {
		for (int j = 0; j < rows - 1; j++) {
			for (int i = 0; i < columns - 1; i++) {
				int p = j * columns + i;
				face(wind, p, p + columns, p + 1);
				face(wind, p + 1, p + columns, p + columns + 1);
			}
		}
	}

	/**
	 * The face's normal n, its length twice the face's area. With wind, the wind's part along n
	 * pushes the face, shared by its three points; else n is added to each point's normal.
	 */
	private static void face(boolean wind, int a, int b, int c) {
		float ux = pos[b * 3] - pos[a * 3], uy = pos[b * 3 + 1] - pos[a * 3 + 1], uz = pos[b * 3 + 2] - pos[a * 3 + 2];
		float vx = pos[c * 3] - pos[a * 3], vy = pos[c * 3 + 1] - pos[a * 3 + 1], vz = pos[c * 3 + 2] - pos[a * 3 + 2];
		float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
		float scale = 1f;
		float[] out = nor;
		if (wind) {
			float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
			if (length == 0f)
				return;
			scale = (nx * JNICloth.wind[0] + ny * JNICloth.wind[1] + nz * JNICloth.wind[2]) / length / 3f;
			out = force;
		}
		for (int p : new int[] { a, b, c }) {
			out[p * 3] += nx * scale;
			out[p * 3 + 1] += ny * scale;
			out[p * 3 + 2] += nz * scale;
		}
	}

	/** Each point's unit normal: the sum of its faces' normals, made unit length. */
	private static void computeNormals() {
		java.util.Arrays.fill(nor, 0f);
		faces(false);
		for (int p = 0; p < nor.length; p += 3) {
			float length = (float) Math.sqrt(nor[p] * nor[p] + nor[p + 1] * nor[p + 1] + nor[p + 2] * nor[p + 2]);
			if (length == 0f) {
				nor[p + 2] = 1f;
			} else {
				nor[p] /= length;
				nor[p + 1] /= length;
				nor[p + 2] /= length;
			}
		}
	}
}
