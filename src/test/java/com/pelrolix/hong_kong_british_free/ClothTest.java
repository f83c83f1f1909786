/*
 * Drives JNICloth on a 6 x 5 grid spanning 15 x 10 and checks that pinned points hold while free
 * ones move. Results are read back through fillpos and fillnor into arrays indexed with at(column,
 * row). JNICloth keeps all its state in static fields, so newCloth sets the parameters and builds
 * a fresh flat, unpinned cloth before every test.
 */
package com.pelrolix.hong_kong_british_free;

import static org.junit.Assert.*;

import com.ndk.cloth.JNICloth;

import org.junit.Before;
import org.junit.Test;

/** The cloth, driven in FlagWallpaper's order: set*, init, init2 or init3, gravity, wind, step, fill*. */
public class ClothTest {
	static final int COLS = 6, ROWS = 5;
	/**
	 * A copy of the flat cloth before any step, the reference pinned points are compared with.
	 */
	final float[] start = new float[COLS * ROWS * 3];
	final float[] pos = new float[COLS * ROWS * 3];
	final float[] nor = new float[COLS * ROWS * 3];

	@Before
	public void newCloth() {
		JNICloth.setmass(3f);
		JNICloth.setdamping(0.05f);
		JNICloth.settimestep(0.25f);
		JNICloth.setiteration(3);
		JNICloth.init(15f, 10f, COLS, ROWS);
		JNICloth.fillpos(start);
	}

	private void run(int steps) {
		JNICloth.gravity(0f, -0.2f, 0f);
		JNICloth.wind(0f, 0f, 1f);
		for (int i = 0; i < steps; i++)
			JNICloth.step();
		JNICloth.fillpos(pos);
		JNICloth.fillnor(nor);
	}

	private static int at(int column, int row) {
		// Point (column, row) is point row * COLS + column; at(5, 4) = (4 * 6 + 5) * 3 = 87.
		return (row * COLS + column) * 3;
	}

	@Test
	public void poleEdgeHoldsWhileTheRestFallsAndMovesDownwind() {
		// Row 0, column 0 sits at (-width/2, +height/2); at(5, 4) is the opposite corner.
		assertArrayEquals(new float[] { -7.5f, 5f, 0f }, java.util.Arrays.copyOfRange(start, 0, 3), 1e-5f);
		assertArrayEquals(new float[] { 7.5f, -5f, 0f }, java.util.Arrays.copyOfRange(start, at(5, 4), at(5, 4) + 3), 1e-5f);
		JNICloth.init2();
		run(40);
		for (int row = 0; row < ROWS; row++)
			for (int c = 0; c < 3; c++)
				assertEquals(start[at(0, row) + c], pos[at(0, row) + c], 1e-6f);
		int fly = at(5, 0);
		// Gravity pulls the free fly corner down, and wind (0, 0, 1) carries it to positive z.
		assertTrue(pos[fly + 1] < start[fly + 1]);
		assertTrue(pos[fly + 2] > 0.1f);
		for (int p = 0; p < nor.length; p += 3)
			assertEquals(1f, (float) Math.sqrt(nor[p] * nor[p] + nor[p + 1] * nor[p + 1] + nor[p + 2] * nor[p + 2]), 1e-4f);
	}

	/** The fly corners' x on the default grid (30 x 24) after the pole edge hung 600 steps in the wind (windX, windX / 5, -0.01). */
	private static float[] flyCornersX(float windX) {
		JNICloth.init(15f, 10f, 30, 24);
		JNICloth.init2();
		JNICloth.gravity(0f, -0.2f, 0f);
		JNICloth.wind(windX, windX / 5, -0.01f);
		for (int i = 0; i < 600; i++)
			JNICloth.step();
		float[] grid = new float[30 * 24 * 3];
		JNICloth.fillpos(grid);
		// Points 29 and 23 * 30 + 29 are the top and bottom of the last column; only their x is
		// returned.
		return new float[] { grid[29 * 3], grid[(23 * 30 + 29) * 3] };
	}

	@Test
	public void windAlongXCarriesTheFlyEdgeOutFromThePole() {
		for (float x : flyCornersX(1.2f))
			assertTrue(x > 4f);
		// With no wind along x the cloth hangs down from the pole, so the fly edge stays near the
		// pole's x of -7.5.
		for (float x : flyCornersX(0f))
			assertTrue(x < -4f);
	}

	@Test
	public void fourCornersHoldAndUninit2FreesEveryPin() {
		JNICloth.init3();
		run(40);
		for (int corner : new int[] { at(0, 0), at(5, 0), at(0, 4), at(5, 4) })
			assertEquals(start[corner + 1], pos[corner + 1], 1e-6f);
		// Column 0, row 2 is mid left edge, free under init3, so the wind carries it off the
		// plane.
		assertTrue(pos[at(0, 2) + 2] > 0.1f);

		JNICloth.init(15f, 10f, COLS, ROWS);
		JNICloth.init2();
		JNICloth.uninit2();
		run(10);
		// Point 0 is the pole's top; with its pin cleared it falls.
		assertTrue(pos[1] < start[1]);
	}
}
