/*
 * Renders an animated flag live wallpaper through libGDX's GL10 pipeline: a cloth simulated in
 * native code through JNICloth is stepped each frame, and its positions and normals are copied
 * into an interleaved mesh. That mesh is drawn over a textured background plane or curved strip,
 * particle effects and a fading text line. render drives the whole sequence: a one-second splash,
 * then one-time setup (viewport, lights, effects, background, cloth), then the cloth update and
 * draw passes, each of which Settings.isPowerEffectActive can skip. Gestures, accelerometer
 * shakes, a blow level from BOService and random gusts all write the shared static windX and
 * windY, which updateCloth clamps, passes to the simulation and decays. resize and resume release
 * GPU resources so that later frames rebuild them.
 */
package com.pelrolix.hong_kong_british_free;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.backends.android.AndroidWallpaperListener;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL10;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.BitmapFont.TextBounds;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.ParticleEmitter;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;
import com.ndk.cloth.JNICloth;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public class FlagWallpaper implements ApplicationListener,
		AndroidWallpaperListener {
	PerspectiveCamera camera;
	private Context context;
	/**
	 * Read by resume: when false, every resume releases meshes, textures and the batch and reruns
	 * setup behind a fresh splash.
	 */
	public boolean previewMode;
	/**
	 * False until setup has run once; resize skips rebuilding while it is false, because setup
	 * will build everything anyway.
	 */
	boolean initialized;

	private Mesh clothMesh;
	private Mesh backgroundMesh;
	private int screenHeight;
	private int screenWidth;

	// required variables for the wave plane
	private float[] wavePositions;
	private float[] waveNormals;
	private float[] waveTexCoords;
	private float[] vertices;
	private short[] indices;

	/**
	 * The default is replaced by updateViewport, which sizes the cloth from the camera's view at z
	 * = 0.
	 */
	public float clothHeight = 10;
	public float clothWidth = 15;
	private float[] clothPositions;
	private float[] clothNormals;
	private float[] clothVertices;
	private float[] texCoords;
	private short[] clothIndices;

	private Texture backgroundTexture;
	private Texture flagTexture;
	private Texture quoteTexture;
	private long startTime;

	private GestureDetector gestureDetector;
	/**
	 * Shared wind written by gestures, the accelerometer, the blow level and updateCloth itself;
	 * updateCloth clamps it and decays it by 0.01 per frame once a second has passed since the
	 * last impulse.
	 */
	public static float windX;
	public static float windY;
	/**
	 * Set by a double tap; the next updateCloth zeroes windX and windY, clears this flag and sends
	 * no wind that frame.
	 */
	private boolean resetWind;
	private boolean breezing;
	private long lastFlingTime;
	private long lastWindChangeTime;
	/**
	 * Negative scale for the wind's z component; updateCloth multiplies it by an orientation
	 * factor, setup sets it from Settings.windForceIn in portrait, and reloadMode 1 sets it to
	 * -150.
	 */
	public static float windStrength = -0.1f;
	private boolean gustActive;
	/**
	 * Both plane sizes are replaced in updateViewport by a square whose side matches the frame at
	 * depth 20.
	 */
	public float planeHeight = 41;

	private ParticleEffect[] effects;
	private SpriteBatch batch;

	private boolean previewActive;

	public float planeWidth = 41;

	/**
	 * Height of the camera's view at z = 0 (ten units in front of the camera); drawFlag and
	 * updateViewport use it to place and size the cloth.
	 */
	private float viewHeight;
	private float viewWidth;

	/**
	 * Copy of the sprite batch's first projection, in screen pixels; drawEffects overwrites the
	 * batch projection, so drawQuote and drawSplash restore this copy.
	 */
	private Matrix4 screenProjection;
	private int currentEffect;
	/**
	 * Gates texture loading: loadFlagTexture and loadBackground return early while it is false.
	 */
	private boolean checkPassed;
	/**
	 * Index of the wrapped text line that renderQuote draws next; it returns to 0 after the last
	 * line.
	 */
	static int quoteLine;
	static int quoteLineCount;
	private BitmapFont font;
	private float frameHeight;
	private float frameWidth;

	private SensorManager sensorManager;
	private Refreshable readyCallback;

	/**
	 * Value that drawBackground actually uses; smoothOffset moves it toward offset a little each
	 * frame so that the background glides.
	 */
	private float smoothedOffset = 0.5f;
	private float savedWindX;
	private float savedWindY;
	private float savedWindZ;
	/**
	 * Cloth size last passed to JNICloth.init; resize compares it with the current cloth size to
	 * decide whether to rebuild.
	 */
	public static float lastWidth;
	public static float lastHeight;
	/**
	 * Toggled by a double tap when windControl is on; while it is true, automatic gusts are
	 * withheld and the saved wind only decays.
	 */
	public static boolean windPaused;

	private Matrix4 transformA = new Matrix4();
	private Matrix4 transformB = new Matrix4();
	/**
	 * True while the launcher reports page steps; offsetChange then drives offset, and flings only
	 * move it during preview.
	 */
	boolean offsetPositive = false;
	float offset = 0.5f;
	/**
	 * Direction (+1 or -1) requested by a vertical fling; updateCloth applies it through
	 * changeBackground, which resets it to 0.
	 */
	int pendingBgStep;
	int pendingEffectStep;
	/**
	 * Checked once per frame after all layers are drawn; captureScreenshot clears it whether it
	 * succeeds or fails.
	 */
	public static boolean captureRequested;
	/**
	 * Applied at the end of render and then reset to 0: 1 sets a strong wind and calls uninit2,
	 * and any other positive value reinitialises the cloth.
	 */
	public static int reloadMode;
	/**
	 * Filled in create from snd.ogg, snd2.ogg and snap.ogg: drawEffects plays the first two when
	 * it launches a firework, and captureScreenshot plays the third.
	 */
	Sound[] sounds = new Sound[3];
	/**
	 * Per-frame tick targets for drawQuote: once frameTick reaches frameDurations[frameIndex], the
	 * quote texture is reloaded and frameIndex moves on, wrapping at frameTotal.
	 */
	private int[] frameDurations = new int[16];
	private int frameTotal;
	private int frameIndex;
	private int frameTick;
	private int accumulatedTicks;
	private int quoteStep;
	private long quoteStartTime;
	/**
	 * Set by the worker thread started in drawQuote once the text image is written; the render
	 * thread reads it to decide when to load the texture.
	 */
	boolean quoteReady = false;
	Thread quoteThread = null;

	/**
	 * accelListener is a field initializer, so it already exists when this body registers it;
	 * registration happens only with the shake option on and a sensor service present.
	 */
	public FlagWallpaper(Context context) {
		this.quoteReady = false;
		this.quoteThread = null;
		this.context = context;
		this.gestureDetector = new GestureDetector(context,
				new FlagGestureListener());
		this.sensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		if (Settings.shakeOption && this.sensorManager != null) {
			sensorManager.registerListener(accelListener,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
		// Both magnitudes start at standard gravity, so a device at rest gives a first delta near
		// zero instead of about 9.8.
		this.smoothedAccel = 0;
		this.accelMagnitude = SensorManager.GRAVITY_EARTH;
		this.prevAccelMagnitude = SensorManager.GRAVITY_EARTH;
	}

	public FlagWallpaper(Context context, Refreshable readyCallback) {
		this(context);
		this.readyCallback = readyCallback;
	}

	/**
	 * Returns the full height seen at a given distance by a camera with the given vertical field
	 * of view: 2 * depth * tan(fov / 2), with the constant converting degrees to radians. For 90
	 * degrees at depth 10, tan 45 = 1, so the result is 20.
	 */
	private float visibleHeight(float fovDeg, float depth) {
		double halfAngle = (fovDeg / 2.0f) * 0.0174532925d;
		double distance = depth;
		double v = Math.sin(halfAngle) * distance / Math.cos(halfAngle);
		return (float) v * 2.0f;
	}

	/**
	 * Builds one (u, v) pair per cloth grid point, clothColumns columns by clothRows rows, in
	 * row-major order. Both counts must be at least 2, or the step divides by zero. With 3 columns
	 * the u values are 0, 0.5 and 1.
	 */
	private void buildTexCoords() {
		texCoords = new float[Settings.clothColumns * Settings.clothRows
				* 2];
		float u = 1.0f / (Settings.clothColumns - 1);
		float v = 1.0f / (Settings.clothRows - 1);
		int idx = 0;

		for (int j = 0; j < Settings.clothRows; j++) {
			for (int i = 0; i < Settings.clothColumns; i++) {
				texCoords[idx++] = i * u;
				texCoords[idx++] = j * v;
			}
		}
	}

	/**
	 * Splits each grid cell into two triangles, six indices per cell. With 3 columns and 3 rows
	 * there are 4 cells and 24 indices, and cell (0,0) gives triangles 0,3,1 and 1,3,4. Indices
	 * are shorts, so the grid must stay under 32768 points.
	 */
	private void buildClothIndices() {
		clothIndices = new short[(Settings.clothColumns - 1)
				* (Settings.clothRows - 1) * 6];
		int vertex = 0;

		for (int j = 0; j < Settings.clothRows - 1; j++) {
			for (int i = 0; i < Settings.clothColumns - 1; i++) {

				// First triangle: top-left, bottom-left, top-right. The second triangle reuses the
				// shared diagonal and goes top-right, bottom-left, bottom-right.
				clothIndices[vertex++] = (short) (j * Settings.clothColumns + i);
				clothIndices[vertex++] = (short) ((j + 1) * Settings.clothColumns + i);
				clothIndices[vertex++] = (short) (j * Settings.clothColumns
						+ i + 1);

				clothIndices[vertex++] = (short) (j * Settings.clothColumns
						+ i + 1);
				clothIndices[vertex++] = (short) ((j + 1) * Settings.clothColumns
						+ i);
				clothIndices[vertex++] = (short) ((j + 1) * Settings.clothColumns
						+ i + 1);
			}
		}
	}

	/**
	 * Relaunches finished firework emitters with new random settings, then draws every unfinished
	 * effect with the sprite batch. Emitters that are still running are left untouched, so bursts
	 * overlap.
	 */
	private void drawEffects(GL10 gl) {
		if (Settings.bgEffectSelected.indexOf("Firework") >= 0) {
			float[][] colors = new float[][] { new float[] { 1F, 0.5F, 0.5F },
					new float[] { 0.5F, 1F, 0.5F },
					new float[] { 0.5F, 0.5F, 1F },
					new float[] { 1F, 1F, 0.5F },
					new float[] { 1F, 0.5F, 1F },
					new float[] { 0.5F, 1F, 1F },
					new float[] { 1F, 1F, 1F } };
			for (ParticleEmitter e : this.effects[this.currentEffect]
					.getEmitters()) {
				if (!e.isComplete())
					continue;
				ParticleEmitter.GradientColorValue v = e.getTint();
				v.getColors();
				float[] color = colors[Settings.randomGenerator
						.nextInt(colors.length)];
				v.setColors(color);
				// x falls anywhere across the screen width, and y falls between 2/3 and 5/6 of the
				// screen height; with a 1200-pixel screen, y is 800 to 1000.
				e.setPosition(Settings.randomGenerator.nextInt(this.screenWidth),
						(this.screenHeight / 3)
								* (2 + 0.5f * Settings.randomGenerator
										.nextFloat()));
				// Effect density sets the particle budget: density 1 gives 80 and density 3 gives
				// 100. The minimum count is chosen between maxcount - 30 and maxcount - 1.
				int maxcount = (Settings.effectDensity - 1) * 10 + 80;
				e.setMaxParticleCount(maxcount);
				e.setMinParticleCount(Settings.randomGenerator.nextInt(30)
						+ (maxcount - 30));
				ParticleEmitter.ScaledNumericValue emi = e.getEmission();
				emi.setHighMax(maxcount);
				emi.setHighMin(maxcount);
				ParticleEmitter.ScaledNumericValue vel = e.getVelocity();
				// Four in five bursts get a slower spread (80–119 up to 160–199) and play sound 1;
				// the rest get a fast, narrow range and play sound 0. Sounds play only while
				// BGService is running.
				if (Settings.randomGenerator.nextInt(5) != 0) {
					vel.setHigh(80 + Settings.randomGenerator.nextInt(40),
							160 + Settings.randomGenerator.nextInt(40));
					if (BGService.isRunning()) {
						sounds[1].play();
					}
				} else {
					vel.setHigh(160 + Settings.randomGenerator.nextInt(40),
							160 + Settings.randomGenerator.nextInt(40));
					if (BGService.isRunning()) {
						sounds[0].play();
					}
				}
				// Particle scale grows with density: it runs from 1 to density + 2, for example 1
				// to 4 at density 2.
				e.getScale().setHigh(1,(Settings.effectDensity-1 + 3));
				e.start();
			}
		}
		gl.glDisable(GL10.GL_LIGHTING);

		// Maps a fixed 480 by 800 window (800 by 480 in landscape) centred on screen-pixel
		// coordinates onto the whole viewport. On a 1080 by 1920 screen the window starts at (300,
		// 560).
		if (this.frameHeight > this.frameWidth) {
			this.batch.getProjectionMatrix().setToOrtho2D(
					(this.screenWidth - 480) / 2,
					(this.screenHeight - 800) / 2, 480, 800);
		} else {
			this.batch.getProjectionMatrix().setToOrtho2D(
					(this.screenWidth - 800) / 2,
					(this.screenHeight - 480) / 2, 800, 480);
		}
		float delta = Gdx.graphics.getDeltaTime();
		this.batch.begin();
		this.batch.enableBlending();
		for (int i = 0; i < this.effects.length; i++) {
			if (this.effects[i].isComplete()) {
				continue;
			}
			// An effect that throws while drawing is skipped for this frame, and the others still
			// draw.
			try {
				this.effects[i].draw(this.batch, delta);
			} catch (Exception e) {
			}
		}
		this.batch.end();
	}

	/**
	 * Alternating sum of character codes (even positions add, odd positions subtract) multiplied
	 * by 333; "ab" gives (97 - 98) * 333 = -333. create compares the result with expectedHash.
	 */
	public static int computeChecksum(String pkgname) {
		int checksum = 0;

		for (int i = 0; i < pkgname.length(); i++) {
			char ch = pkgname.charAt(i);
			if (i % 2 == 0) {
				checksum += ch;
			} else {
				checksum -= ch;
			}
		}

		int weight = 333;
		return checksum * weight;
	}

	/**
	 * Returns the parsed constant, or 0 if it cannot be parsed.
	 */
	public static int expectedHash() {
		try {
			String str = "40959";
			return Integer.parseInt(str);
		} catch (Exception e) {

		}
		return 0;
	}

	/**
	 * False only for a key listed by forceKeys, compared with equals; null or unknown keys return
	 * true.
	 */
	public static boolean isNotForceKey(String key) {
		for (String k : forceKeys()) {
			if (k.equals(key)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds a new array on each call, so callers may modify the result.
	 */
	public static String[] forceKeys() {
		String[] result = { "keyforceright", "keyforceup", "keyforcein",
				"keywindyoption", "keydampfactorinv" };
		return result;
	}

	/**
	 * Decides at intervals whether an automatic gust is active. The wait threshold is redrawn
	 * between 0 and 5000 ms on every call, so a decision usually comes well before five seconds
	 * have passed.
	 */
	private void updateGust() {
		long currTime = System.currentTimeMillis();
		if (currTime - this.lastWindChangeTime < 5000.0D - Math.random() * 5000.0D) {
			return;
		}
		// windyAmount works as a probability: 0.3 turns the gust on for about 30% of decisions, 1
		// or more keeps it on, and 0 or less keeps it off.
		if (Math.random() < Settings.windyAmount) {
			this.gustActive = true;
		} else
			this.gustActive = false;
		this.lastWindChangeTime = System.currentTimeMillis();
	}

	private float smoothedAccel;
	/**
	 * Turns changes in total acceleration into shake strength and passes it to applyGust; the
	 * accuracy callback is not needed.
	 */
	private final SensorEventListener accelListener = new SensorEventListener() {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
			prevAccelMagnitude = accelMagnitude;
			accelMagnitude = (float) Math.sqrt(x * x + y * y + z * z);
			float delta = accelMagnitude - prevAccelMagnitude;
			// Leaky sum of magnitude changes: a jolt from 9.8 to 13.8 adds 4 and then fades by 10%
			// per reading, so applyGust(4) sets windX to 1.
			smoothedAccel = smoothedAccel * 0.9f + delta;
			float magnitude = Math.abs(smoothedAccel);

			applyGust(magnitude);
		}
	};

	private float accelMagnitude;
	private float prevAccelMagnitude;

	/**
	 * Steps offset by scrollAmount in the fling's direction and clamps it to [0, 1]. With
	 * scrollAmount 0.25, offset 0.5 and a positive fling velocity, the result is 0.75.
	 */
	private void adjustOffset(float f) {
		if (f < 0 && offset > 0) {
			offset = offset - Settings.scrollAmount;
		} else if (f > 0 && offset < 1) {
			offset = offset + Settings.scrollAmount;
		}
		if (offset < 0) {
			offset = 0;
		} else if (offset > 1) {
			offset = 1;
		}
	}

	/**
	 * Draws nothing when there is no background list, the selection is "-" or no texture is
	 * loaded. Lighting follows the light option because the mesh carries normals.
	 */
	private void drawBackground() {
		if (Settings.bgImageNames == null
				|| Settings.bgImageNames.length <= 0
				|| "-".equals(Settings.bgImageSelected)
				|| backgroundTexture == null)
			return;
		Gdx.gl10.glMatrixMode(GL10.GL_PROJECTION);
		Gdx.gl10.glLoadMatrixf(this.camera.combined.val, 0);
		Gdx.gl10.glMatrixMode(GL10.GL_MODELVIEW);
		Gdx.gl10.glLoadIdentity();
		Gdx.gl10.glEnable(GL10.GL_TEXTURE_2D);
		if (Settings.lightOption)
			Gdx.gl10.glEnable(GL10.GL_LIGHTING);
		else {
			Gdx.gl10.glDisable(GL10.GL_LIGHTING);
		}
		Gdx.gl10.glPushMatrix();
		// Only portrait moves the background. A flat plane slides sideways by up to half its extra
		// width, (planeWidth - frameWidth) / 2, in either direction: smoothedOffset 0 moves it
		// right by that amount and 1 moves it left.
		if (this.frameHeight > this.frameWidth) {
			if (!Settings.backgroundPanorama) {
				float shift = 0.5f - smoothedOffset;
				float translationRange = (this.planeWidth - this.frameWidth)
						/ 2.0f;
				Gdx.gl10.glTranslatef(shift * translationRange, 0.0F, 0.0F);
			} else {
				// The curved strip is pushed toward the camera by a quarter of its width and then
				// turned about the vertical axis, from -57.5 degrees at offset 0 to +57.5 degrees
				// at offset 1.
				float depthOffset = this.planeWidth / 4.0f;
				Gdx.gl10.glTranslatef(0.0F, 0.0F, depthOffset);
				float angle = (smoothedOffset - 0.5F) * 115.0F;
				Gdx.gl10.glRotatef(angle, 0.0F, 1.0F, 0.0F);
			}
		}
		this.backgroundTexture.bind();
		this.backgroundMesh.render(GL10.GL_TRIANGLES);
		Gdx.gl10.glPopMatrix();
	}

	private void drawEffectsLayer() {
		if (Settings.bgEffectNames != null && Settings.bgEffectNames.length > 0
				&& !"-".equals(Settings.bgEffectSelected)) {
			drawEffects(Gdx.gl10);
		}
	}

	/**
	 * Draws the simulated cloth with alpha blending so that transparent parts of the flag image
	 * show the layers behind it.
	 */
	private void drawFlag() {
		Gdx.gl10.glMatrixMode(GL10.GL_PROJECTION);
		Gdx.gl10.glLoadMatrixf(this.camera.combined.val, 0);
		Gdx.gl10.glMatrixMode(GL10.GL_MODELVIEW);
		Gdx.gl10.glLoadIdentity();
		if (Settings.lightOption)
			Gdx.gl10.glEnable(GL10.GL_LIGHTING);
		else {
			Gdx.gl10.glDisable(GL10.GL_LIGHTING);
		}
		Gdx.gl10.glEnable(GL10.GL_BLEND);
		Gdx.gl10.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		Gdx.gl10.glEnable(GL10.GL_TEXTURE_2D);
		Gdx.gl10.glPushMatrix();
		float xOffset;
		// Moves the cloth left by half the spare view width plus another 5% of the view width.
		xOffset = -(this.viewWidth - this.clothWidth) / 2.0f
				- ((this.viewWidth) * 0.05f);
		float yOffset = 0f;
		// A cloth that fits vertically is raised by half the spare height, less heightOffset / 25
		// of the view height. With view height 20, cloth height 12 and heightOffset 5, the result
		// is 4 - 4 = 0.
		if (this.clothHeight >= this.viewHeight) {
			yOffset = 0f;
		} else {
			yOffset = (this.viewHeight - this.clothHeight) / 2.0f;
			yOffset = yOffset
					- (Settings.heightOffset / 25.0f * this.viewHeight);
		}
		Gdx.gl10.glTranslatef(xOffset, yOffset, 0.0F);
		// The extra tilt applies only in landscape and only when the tilt option is set.
		if (Settings.flagTilt && this.frameWidth > this.frameHeight) {
			Gdx.gl10.glRotatef(-13.0F, 0.0F, 0.0F, 1.0F);
			Gdx.gl10.glRotatef(-23.0F, 1.0F, 0.0F, 0.0F);
			Gdx.gl10.glTranslatef(0.0F, 3.0F, 0.0F);
		}
		this.flagTexture.bind();
		this.clothMesh.render(GL10.GL_TRIANGLES);
		Gdx.gl10.glPopMatrix();
	}

	/**
	 * Runs a small state machine. When no image is ready, one worker thread renders the next text
	 * line to a file. When ready, the texture is (re)loaded, faded in and out over
	 * Settings.textTime, and after each period either reloaded or, for multi-line text, rendered
	 * again for the next line.
	 */
	private void drawQuote() {
		if (!Settings.textShow) {
			return;
		}
		if (!quoteReady) {
			// A null thread means no render is pending; keeping the reference stops a second
			// worker from starting on later frames.
			if (this.quoteThread == null) {
				quoteThread = new Thread(new Runnable() {
					@Override
					public void run() {
						FlagWallpaper.renderQuote(context);
						quoteReady = true;
						quoteStartTime = 0;
					}
				});
				quoteThread.start();
			}
		} else if (quoteReady) {
			long elapsed = System.currentTimeMillis() - quoteStartTime;
			// A start time of 0 comes from the worker or from a finished frame; it triggers
			// loading the newly written image and restarts the timing and tick counters.
			if (quoteStartTime == 0 || quoteTexture == null) {
				this.accumulatedTicks = 0;
				this.frameTick = 0;
				quoteStartTime = System.currentTimeMillis();
				if (quoteTexture != null)
					quoteTexture.dispose();
				quoteTexture = new Texture(Gdx.files.absolute(
						Settings.quotePath + ".png"));
				elapsed = 0;
			}
			// Fades in over the first 20% of textTime and out over the last 20%. With textTime
			// 5000, alpha is 0.5 at 500 ms and about 0.5 again at 4500 ms.
			float fadeIn = 0.2F * Settings.textTime;
			float fadeOutStart = 0.8F * Settings.textTime;
			float alpha = 1;
			if (elapsed < fadeIn) {
				alpha = 1.0F - ((long) fadeIn - elapsed) / fadeIn;
			} else if (elapsed > fadeOutStart) {
				alpha = 1.0F - (elapsed - (long) fadeOutStart)
						/ (Settings.textTime * 0.19999999F);
			}
			if (alpha < 0) {
				alpha = 0;
			} else if (alpha > 1) {
				alpha = 1;
			}
			Gdx.gl10.glDisable(GL10.GL_LIGHTING);

			// prepare batch
			this.batch.setProjectionMatrix(this.screenProjection);
			this.batch.begin();
			// Periods of 10 seconds or more are drawn fully opaque, with no fade.
			if (Settings.textTime < 10000) {
				this.batch.setColor(alpha, alpha, alpha, alpha);
			} else {
				this.batch.setColor(1, 1, 1, 1);
			}
			float desiredSize;
			float scale;
			float texWidth;
			float texHeight;
			// In portrait the image is scaled to the screen width; in landscape its height is
			// scaled to half the screen height. A 512 by 256 image on a 1080 by 1920 screen
			// becomes 1080 by 540.
			if (this.screenHeight > this.screenWidth) {
				desiredSize = this.screenWidth;
				float originalSize = this.quoteTexture.getWidth();
				scale = desiredSize / originalSize;
				texWidth = scale * this.quoteTexture.getWidth();
				texHeight = scale * this.quoteTexture.getHeight();
			} else {
				desiredSize = this.screenHeight / 2;
				float originalSize = this.quoteTexture.getHeight();
				scale = desiredSize / originalSize;
				texWidth = scale * this.quoteTexture.getWidth();
				texHeight = scale * this.quoteTexture.getHeight();
			}
			float left = (this.screenWidth - texWidth) / 2.0f;
			// textPosition spreads the spare height: 0 puts the image at the bottom and 1 at the
			// top; 0.5 on that screen gives y = 690.
			float bottom = ((this.screenHeight - texHeight) * Settings.textPosition);
			this.batch.draw(this.quoteTexture, left, bottom, texWidth,
					texHeight);
			this.batch.end();
			// After each full period the clock restarts and the tick count grows; reaching the
			// current frame's duration forces a texture reload on the next frame.
			if (elapsed > Settings.textTime) {
				this.accumulatedTicks += this.quoteStep;
				quoteStartTime = System.currentTimeMillis();
				this.frameTick++;
				if (this.frameTick == frameDurations[frameIndex]) {
					quoteStartTime = 0;
					frameIndex++;

					if (frameIndex == frameTotal) {
						frameIndex = 0;
					}
				}
				// With several lines, clearing both flags makes the next frame start a worker for
				// the next line.
				if (quoteLineCount > 1) {
					quoteReady = false;
					quoteThread = null;
				}
			}
		}
	}

	/**
	 * Reads the finished frame from GL, turns it into an upright bitmap, saves it as JPEG and
	 * opens a share chooser.
	 */
	private void captureScreenshot() {
		try {
			sounds[2].play();
			int pixelCount = this.screenWidth * this.screenHeight;
			ByteBuffer buf = ByteBuffer.allocateDirect(pixelCount * 4);
			buf.order(ByteOrder.nativeOrder());
			Gdx.gl10.glReadPixels(0, 0, this.screenWidth, this.screenHeight,
					GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buf);

			int[] pixelArray = new int[pixelCount];
			buf.asIntBuffer().get(pixelArray);
			Bitmap bitmap = Bitmap.createBitmap(this.screenWidth,
					this.screenHeight, Bitmap.Config.RGB_565);
			// GL rows start at the bottom, so reading from the last row with a negative stride
			// flips the image upright.
			int writePos = pixelCount - this.screenWidth;
			bitmap.setPixels(pixelArray, writePos, (-this.screenWidth), 0, 0,
					this.screenWidth, this.screenHeight);
			short[] rgbPixels = new short[pixelCount];
			ShortBuffer sb = ShortBuffer.wrap(rgbPixels);
			bitmap.copyPixelsToBuffer(sb);
			// swap the red and blue channels of each RGB565 pixel
			for (int i = 0; i < rgbPixels.length; i++) {
				short p = rgbPixels[i];
				// Bytes read as native-order ints arrive with red and blue in swapped positions on
				// a little-endian device, so bits 11–15 and 0–4 of each RGB565 pixel are exchanged
				// while green (bits 5–10) stays in place.
				p = (short) ((p & 63488) >> 11 | p & 2016 | (p & 31) << 11);
				rgbPixels[i] = p;
			}
			sb.rewind();
			bitmap.copyPixelsFromBuffer(sb);
			// The file goes to the root of external storage, and any earlier capture is deleted
			// before writing.
			String path = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/my_flag_capture.jpg";
			File outFile = new File(path);
			outFile.delete();
			FileOutputStream fos = new FileOutputStream(path);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
			fos.flush();
			fos.close();
			Intent sharingIntent = new Intent(
					android.content.Intent.ACTION_SEND);
			sharingIntent.setType("image/*");
			File shareFile = new File(path);
			// The URI is issued through a FileProvider whose authority is the package name plus
			// ".provider"; that provider must be declared for the share to work.
			Uri uri = FileProvider.getUriForFile(this.context, this.context.getPackageName() + ".provider", shareFile);
			sharingIntent.putExtra("android.intent.extra.STREAM", uri);
			this.context
					.startActivity(Intent.createChooser(sharingIntent, ""));
			// Cleared on both paths so that a failing capture is not retried every frame.
			captureRequested = false;
		} catch (Exception e) {
			captureRequested = false;
			e.printStackTrace();
		}
	}

	/**
	 * Moves smoothedOffset toward offset by at most 0.001 * scrollSpeed per frame. With
	 * scrollSpeed 10, going from 0.5 to 1 takes 50 frames.
	 */
	private void smoothOffset() {
		float diff = Math.abs(smoothedOffset - this.offset);
		float max_movement = 0.001F * Settings.scrollSpeed;
		if (diff > max_movement) {
			if (smoothedOffset > offset) {
				smoothedOffset -= max_movement;
			} else {
				smoothedOffset += max_movement;
			}
		} else {
			smoothedOffset = offset;
		}
	}

	/**
	 * Turns shake strength into horizontal wind: strength 2 or more, with shaking enabled, sets
	 * windX to a quarter of the strength.
	 */
	public void applyGust(float magnitude) {

		if (magnitude >= 2) {

			if (Settings.shakeOption) {

				long currTime = System.currentTimeMillis();

				// lastFlingTime is shared with flings and the blow level, so any impulse blocks
				// another for one second.
				if (currTime - FlagWallpaper.this.lastFlingTime > 1000L) {
					FlagWallpaper.windX = Math.abs(magnitude / 4);
					FlagWallpaper.windY = 0.0F;

					FlagWallpaper.this.lastFlingTime = currTime;
				}
			}

		}

	}

	public void onTouch(MotionEvent e) {
		this.gestureDetector.onTouchEvent(e);
	}

	/**
	 * Translates touch gestures into flag height, offset, layer changes and wind.
	 */
	private class FlagGestureListener extends
			GestureDetector.SimpleOnGestureListener {
		private FlagGestureListener() {
		}

		/**
		 * With raiseFlag on, mainly vertical drags change heightOffset, which drawFlag subtracts,
		 * so a larger value places the flag lower. Returns false for horizontal drags or when the
		 * limit is reached.
		 */
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			if (Settings.raiseFlag) {
				if (Math.abs(distanceX) > Math.abs(distanceY)) {
					return false;
				} else {
					// A drag across the full screen height changes heightOffset by 12.5. Changes
					// are accepted only while it is above -5 (going down) or below 20 (going up),
					// so one step can pass the limit.
					float ratio = distanceY / screenHeight;
					float heightChange = ratio * 25 / 2;
					if (heightChange < 0) {
						if (Settings.heightOffset > -5) {
							Settings.heightOffset += heightChange;
						} else {
							return false;
						}
					} else if (heightChange > 0) {
						if (Settings.heightOffset < 20) {
							Settings.heightOffset += heightChange;
						} else {
							return false;
						}
					} else {
						return false;
					}
					return true;
				}
			}
			return false;
		}

		/**
		 * Horizontal flings scroll the background and request an effect change, and vertical
		 * flings request a background change. With the finger option on, both can also add wind.
		 */
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			int direction;
			if (Math.abs(velocityX) > Math.abs(velocityY)) {
				// While the launcher reports page steps, offsetChange owns the offset, so flings
				// only move it in preview.
				if ((!FlagWallpaper.this.offsetPositive)
						|| FlagWallpaper.this.previewActive) {
					FlagWallpaper.this.adjustOffset(velocityX);
				}
				if (Settings.changeEffect) {
					direction = 0;
					if (velocityX > 0.0F) {
						direction = 1;
					} else {
						direction = -1;
					}
					FlagWallpaper.this.pendingEffectStep = direction;
				}
			} else {
				if (Settings.changeBackground) {
					direction = 0;
					if (velocityY > 0.0F) {
						direction = 1;
					} else {
						direction = -1;
					}
					FlagWallpaper.this.pendingBgStep = direction;
				}
			}

			// 3000 pixels per second gives a force of 1.
			if (Settings.fingerOption) {

				float forceX = velocityX / 3000.0F;
				float forceY = velocityY / 3000.0F;

				// Leftward force is dropped unless the flag is in landscape with all four corners
				// pinned at full size.
				if ((FlagWallpaper.this.frameHeight > FlagWallpaper.this.frameWidth
						|| !Settings.pinFourCorners
						|| Settings.flagSize < 1.0F) && forceX < 0.0F) {
					forceX = 0.0F;
				}
				// windX only grows here, so a weak fling does not cut down stronger wind that is
				// already blowing; windY is replaced.
				if (forceX > FlagWallpaper.windX) {
					FlagWallpaper.windX = forceX;
				}
				FlagWallpaper.windY = forceY;

				FlagWallpaper.this.lastFlingTime = System.currentTimeMillis();
			}

			return true;
		}

		/**
		 * With music on, a double tap starts BGService; otherwise, if wind control is on, it
		 * pauses or resumes automatic gusts. The finger option also asks updateCloth to zero the
		 * wind.
		 */
		public boolean onDoubleTap(MotionEvent e) {
			if (Settings.musicOn) {
				FlagWallpaper.this.context.startService(new Intent(
						FlagWallpaper.this.context, BGService.class));
			} else if (Settings.windControl) {
				FlagWallpaper.windPaused = (!FlagWallpaper.windPaused);
			}

			if (Settings.fingerOption) {

				FlagWallpaper.this.resetWind = true;

			}

			return true;
		}

		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
	}
	
	/**
	 * Renders one wrapped line of Settings.textContent into a 1024 by 512 image, adds a blurred
	 * shadow and writes it as quote.png in the app's private files. It advances quoteLine and
	 * records the line count for drawQuote.
	 */
	public static void renderQuote(Context context) {
		boolean tablet = Settings.hasLargeScreen(context);
		String quoteContent = Settings.textContent;
		// Text size scales 300 pixels by textSize, and the stroke width and blur radius follow
		// from it: textSize 0.2 gives 60 px, a 4 px stroke and a 6 px blur.
		int fontSize = (int) (300.0F * Settings.textSize);
		Settings.log("//// P_SIZE=" + fontSize + ", Q_SIZE="
				+ Settings.textSize);
		Typeface typeface = Typeface.DEFAULT_BOLD;
		Settings.log("//////// make title, using font:"
				+ typeface.toString());
		TextPaint baseP = new TextPaint();
		baseP.setColor(Color.WHITE);
		baseP.setStrokeWidth(fontSize / 15.0F);
		baseP.setAntiAlias(true);
		baseP.setDither(true);
		baseP.setSubpixelText(true);
		baseP.setTextSize(fontSize);
		baseP.setTypeface(typeface);
		baseP.setStyle(Style.FILL);
		baseP.setTextAlign(Paint.Align.CENTER);
		baseP.setMaskFilter(new BlurMaskFilter(fontSize / 10,
				BlurMaskFilter.Blur.OUTER));

		// Wraps the whole text at 924 px only to find the line breaks; the chosen line is laid out
		// again on its own below.
		StaticLayout measure = new StaticLayout(quoteContent, new TextPaint(baseP), 924,
				Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
		Settings.log("=============== Quote width height=" + measure.getWidth()
				+ "x" + measure.getHeight() + ", size=" + fontSize);
		// textTransparency 0 gives full opacity and 255 gives none; 51 gives 0.8.
		float alpha = (255.0F - Settings.textTransparency) / 255.0F;
		Settings.log("====trans=" + Settings.textTransparency + ", alpha text="
				+ alpha);
		int color = Settings.toColorInt(Settings.textColor[0],
				Settings.textColor[1], Settings.textColor[2], alpha);
		baseP.setColor(color);
		baseP.setStyle(!Settings.textOutline ? Style.FILL : Style.STROKE);
		baseP.setMaskFilter(null);
		// Optionally fills the glyphs with the cached flag image, tiled by a repeating shader.
		if (Settings.textFlag) {
			Bitmap tile = Settings.loadFileBitmap(context,
					Settings.getFlagCacheName(context));
			Bitmap scaledTile = Settings.scaleBitmap(tile, 128, 256);
			BitmapShader shader = new BitmapShader(scaledTile,
					Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			baseP.setShader(shader);
		}

		Settings.log("//// line count: " + measure.getLineCount());
		Settings.log("//// draw line: " + quoteLine);
		Settings.log("//// start=" + measure.getLineStart(quoteLine)
				+ ", end=" + measure.getLineEnd(quoteLine) + ", s="
				+ quoteContent);
		// Takes the text of the current line and then advances the index, wrapping to 0 after the
		// last line; with 3 lines the order is 0, 1, 2, 0.
		String line = quoteContent.substring(measure.getLineStart(quoteLine),
				measure.getLineEnd(quoteLine));
		Settings.log("//// txt: " + line);
		quoteLine += 1;
		if (quoteLine >= measure.getLineCount()) {
			quoteLine = 0;
		}
		quoteLineCount = measure.getLineCount();
		TextPaint p = new TextPaint(baseP);
		StaticLayout singleLine = new StaticLayout(line, p, 924,
				Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
		// Drawing starts at x = 512, the bitmap's centre, so the centre-aligned paint centres the
		// text horizontally; the top offset centres the line vertically.
		Bitmap bmp = Bitmap.createBitmap(1024, 512, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.drawColor(Color.TRANSPARENT);
		canvas.save();
		float textX = 512;
		float textY = (512 - singleLine.getHeight()) / 2;
		canvas.translate(textX, textY);
		singleLine.draw(canvas);
		baseP.setShader(null);
		baseP.setMaskFilter(null);
		// The shadow uses the same alpha as the text but no shader, and its outer blur draws only
		// around the glyphs.
		int shadowButtomColor = Settings.toColorInt(Settings.textShadowColor[0],
				Settings.textShadowColor[1], Settings.textShadowColor[2], alpha);
		baseP.setColor(shadowButtomColor);
		baseP.setStyle(Style.FILL);
		baseP.setMaskFilter(new BlurMaskFilter(fontSize / 10,
				BlurMaskFilter.Blur.OUTER));
		TextPaint shadowP = new TextPaint(baseP);
		StaticLayout shadowLayout = new StaticLayout(line, shadowP, 924,
				Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
		// Drawing the blurred layout four times builds up a stronger glow than a single pass.
		shadowLayout.draw(canvas);
		shadowLayout.draw(canvas);
		shadowLayout.draw(canvas);
		shadowLayout.draw(canvas);
		canvas.restore();
		FileOutputStream out = null;
		try {
			// Large screens keep the full 1024 by 512 image; other devices pass it through
			// Settings.scaleBitmap(bmp, 256, 512) first. Failures are ignored, and drawQuote then
			// loads whatever file exists.
			out = context.openFileOutput("quote.png", Context.MODE_PRIVATE);
			if (tablet) {
				bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
			} else {
				Bitmap s = Settings.scaleBitmap(bmp, 256, 512);
				s.compress(Bitmap.CompressFormat.PNG, 90, out);
				s.recycle();
			}
			bmp.recycle();
		} catch (Exception e) {
			// Ignore
		} finally {
			try {
				out.close();
			} catch (Exception ex) {
				// Ignore
			}
		}
	}
	
	/**
	 * When the wallpaper is hidden, both services and the accelerometer listener stop; when it is
	 * shown, they start again according to the options, and wind pausing is cleared.
	 */
	public void setActive(boolean active) {
		if (!active) {
			context.stopService(new Intent(context, BGService.class));
			context.stopService(new Intent(context, BOService.class));
			if (sensorManager != null) {
				sensorManager.unregisterListener(accelListener);
			}
		} else {
			if (Settings.blowOption) {
				context.startService(new Intent(context, BOService.class));
			}
			if (sensorManager != null && Settings.shakeOption) {
				sensorManager.registerListener(accelListener,
						sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
						SensorManager.SENSOR_DELAY_NORMAL);
			}
			windPaused = false;
		}
	}

	/**
	 * Always returns false, whatever context is passed.
	 */
	public static boolean isPurchased(Context paramContext) {
		return false;
	}

	/**
	 * Builds the panorama background: a 32 by 32 grid bent into a half circle around the vertical
	 * axis, so that rotating it in drawBackground turns the view.
	 */
	private void buildWaveMesh() {
		// The capacities match the grid exactly: 32 * 32 = 1024 vertices and 31 * 31 * 6 = 5766
		// indices.
		this.backgroundMesh = new Mesh(false, 1024, 5766,
				new VertexAttribute(VertexAttributes.Usage.Position, 3,
						"a_position"), new VertexAttribute(
						VertexAttributes.Usage.Normal, 3, "a_normal"),
				new VertexAttribute(VertexAttributes.Usage.TextureCoordinates,
						2, "a_textcoord"));
		int rows = 32;
		int cols = 32;
		// The radius is half the plane width in portrait and a quarter in landscape; a 40-unit
		// plane in portrait gives radius 20.
		float effectiveWidth = (this.frameHeight > this.frameWidth) ? (planeWidth / 2.0f)
				: (planeWidth / 4.0f);
		float rotationDegrees = 180.0f;
		this.wavePositions = new float[rows * cols * 3];
		int posIdx = 0;
		for (int vertRow = 0; vertRow < rows; vertRow++) {
			for (int vertCol = 0; vertCol < cols; vertCol++) {
				// Columns sweep 0 to 180 degrees. At 0 the point is at x = -r, z = 0; at 90 it is
				// at x = 0, z = -r; at 180 it is at x = +r.
				double angle = (vertCol / 31.0f) * rotationDegrees + 0.0f;
				double rad = angle * 0.017453292519943295d;
				wavePositions[posIdx++] = (float) Math.cos(rad) * -effectiveWidth;
				// Row 0 is at +planeHeight/2 and row 31 at -planeHeight/2, matching v running from
				// 0 at the top to 1 at the bottom.
				wavePositions[posIdx++] = -planeHeight * vertRow / 31.0f
						+ planeHeight / 2.0f;
				wavePositions[posIdx++] = (float) Math.sin(rad) * -effectiveWidth;
			}
		}
		this.waveNormals = new float[rows * cols * 3];
		int normIdx = 0;
		for (int col = 0; col < cols; col++) {
			for (int row = 0; row < rows; row++) {
				waveNormals[normIdx++] = 0.0f;
				waveNormals[normIdx++] = 0.0f;
				waveNormals[normIdx++] = 1.0f;
			}
		}
		this.waveTexCoords = new float[cols * rows * 2];
		int texIdx = 0;
		float uStep = 1.0f / (cols - 1);
		float vStep = 1.0f / (rows - 1);
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				waveTexCoords[texIdx++] = col * uStep;
				waveTexCoords[texIdx++] = row * vStep;
			}
		}
		// Interleaves eight floats per vertex (position, normal, texture coordinate) in the order
		// the mesh attributes declare.
		this.vertices = new float[wavePositions.length + waveNormals.length
				+ waveTexCoords.length];
		int vIdx = 0;
		int posIdxLocal = 0;
		int normIdxLocal = 0;
		int texIdxLocal = 0;
		while (vIdx < this.vertices.length) {
			vertices[vIdx++] = wavePositions[posIdxLocal++];
			vertices[vIdx++] = wavePositions[posIdxLocal++];
			vertices[vIdx++] = wavePositions[posIdxLocal++];
			vertices[vIdx++] = waveNormals[normIdxLocal++];
			vertices[vIdx++] = waveNormals[normIdxLocal++];
			vertices[vIdx++] = waveNormals[normIdxLocal++];
			vertices[vIdx++] = waveTexCoords[texIdxLocal++];
			vertices[vIdx++] = waveTexCoords[texIdxLocal++];
		}
		this.backgroundMesh.setVertices(this.vertices);
		this.indices = new short[(rows - 1) * (cols - 1) * 6];
		int indexIdx = 0;
		for (int y = 0; y < rows - 1; y++) {
			for (int x = 0; x < cols - 1; x++) {
				indices[indexIdx++] = (short) (y * cols + x);
				indices[indexIdx++] = (short) ((y + 1) * cols + x);
				indices[indexIdx++] = (short) (y * cols + x + 1);
				indices[indexIdx++] = (short) (y * cols + x + 1);
				indices[indexIdx++] = (short) ((y + 1) * cols + x);
				indices[indexIdx++] = (short) ((y + 1) * cols + x + 1);
			}
		}
		this.backgroundMesh.setIndices(this.indices);
	}

	/**
	 * Builds a flat background quad at z = -10. With the camera at z = 10 it is 20 units away, the
	 * same depth used for frameHeight, so a plane of that height fills the view vertically.
	 */
	private void buildQuad() {
		this.backgroundMesh = new Mesh(false, 4, 6,
				new VertexAttribute(VertexAttributes.Usage.Position, 3,
						"a_position"), new VertexAttribute(
						VertexAttributes.Usage.Normal, 3, "a_normal"),
				new VertexAttribute(VertexAttributes.Usage.TextureCoordinates,
						2, "a_textcoord"));
		// Texture v is 0 on the top edge and 1 on the bottom edge, so the image appears upright.
		this.vertices = new float[] {
				-planeWidth / 2.0F, planeHeight / 2.0F, -10.0F, 0.0F, 0.0F,
				1.0F, 0.0F, 0.0F, // top-left: normal, texcoord
				planeWidth / 2.0F, planeHeight / 2.0F, -10.0F, 0.0F, 0.0F,
				1.0F, 1.0F, 0.0F, // top-right
				-planeWidth / 2.0F, -planeHeight / 2.0F, -10.0F, 0.0F, 0.0F,
				1.0F, 0.0F, 1.0F, // bottom-left
				planeWidth / 2.0F, -planeHeight / 2.0F, -10.0F, 0.0F, 0.0F,
				1.0F, 1.0F, 1.0F // bottom-right
		};

		this.backgroundMesh.setVertices(this.vertices);
		this.indices = new short[] { 0, 1, 2, 2, 1, 3 };
		this.backgroundMesh.setIndices(this.indices);
	}

	/**
	 * Keeps the buffer between frames and reallocates only on the first call or after initCloth.
	 * Positions, normals and texture coordinates must describe the same vertex count, or the copy
	 * loop reads past one of them.
	 */
	private void rebuildVertices(boolean firstTime) {
		// rebuild interleaved cloth buffer (pos + normal + uv)
		if (this.clothVertices == null || firstTime) {
			this.clothVertices = new float[this.clothPositions.length
					+ this.clothNormals.length + this.texCoords.length];
		}
		int out = 0;
		int posIndex = 0;
		int texIndex = 0;
		int normIndex = 0;
		while (out < this.clothVertices.length) {
			// position
			this.clothVertices[out++] = this.clothPositions[posIndex++];
			this.clothVertices[out++] = this.clothPositions[posIndex++];
			this.clothVertices[out++] = this.clothPositions[posIndex++];
			// normal
			this.clothVertices[out++] = this.clothNormals[normIndex++];
			this.clothVertices[out++] = this.clothNormals[normIndex++];
			this.clothVertices[out++] = this.clothNormals[normIndex++];
			// texcoord
			this.clothVertices[out++] = this.texCoords[texIndex++];
			this.clothVertices[out++] = this.texCoords[texIndex++];
		}
		this.clothMesh.setVertices(this.clothVertices);
	}

	/**
	 * Cycles the background through bgImageNames, with "-" meaning no image. Stepping past either
	 * end selects "-", and from "-" a positive step selects the first image and a negative step
	 * the last. With 3 names, moving +1 from the third gives "-".
	 */
	private void changeBackground(int step) {
		int index = -1;

		if (("-").equals(Settings.bgImageSelected)) {
			if (step > 0) {
				index = 0;
			} else {
				index = Settings.bgImageNames.length - 1;
			}
		} else {
			// A selection missing from the list leaves count at the list length, so only a
			// negative step lands back inside the list.
			int count = 0;

			for (String bgImageName : Settings.bgImageNames) {
				if (bgImageName.equals(Settings.bgImageSelected)) {
					break;
				}

				count++;
			}

			index = count + step;

			if (index >= Settings.bgImageNames.length || index < 0) {
				index = -1;
			}
		}

		Settings.bgImageSelected = (index == -1) ? "-"
				: Settings.bgImageNames[index];

		if (backgroundTexture != null) {
			backgroundTexture.dispose();
		}

		// The old texture is released first, so choosing "-" leaves backgroundTexture null and
		// drawBackground skips drawing.
		if (index != -1) {
			String f = "bgimage/" + Settings.bgImageSelected;
			backgroundTexture = new Texture(Gdx.files.internal(f));
		}

		pendingBgStep = 0;
	}

	/**
	 * The grid passed to the simulation uses clothColumns columns and clothRows rows.
	 * Positions, normals, texture coordinates and indices must all be sized from these same two
	 * counts.
	 */
	private void initCloth(boolean flag) {
		// Portrait uses the configured mass; landscape uses a fixed 3.
		float mass = (this.frameHeight > this.frameWidth) ? Settings.clothMass
				: 3.0F;

		JNICloth.setmass(mass);
		JNICloth.setdamping(Settings.dampingFactor);
		JNICloth.settimestep(Settings.clothTimeStep);
		JNICloth.setiteration(Settings.clothIterations);
		JNICloth.init(this.clothWidth, this.clothHeight, Settings.clothColumns,
				Settings.clothRows);
		// Recorded so that resize can tell when the cloth size differs from the one the simulation
		// was built with.
		lastWidth = this.clothWidth;
		lastHeight = this.clothHeight;
		this.clothPositions = new float[Settings.clothColumns
				* Settings.clothRows * 3];
		this.clothNormals = new float[Settings.clothColumns
				* Settings.clothRows * 3];
		JNICloth.fillpos(this.clothPositions);
		JNICloth.fillnor(this.clothNormals);
		buildTexCoords();
		buildClothIndices();
		this.clothMesh = new Mesh(true, this.clothPositions.length / 3,
				this.clothIndices.length, new VertexAttribute(
						VertexAttributes.Usage.Position, 3, "a_position"),
				new VertexAttribute(VertexAttributes.Usage.Normal, 3,
						"a_normal"), new VertexAttribute(
						VertexAttributes.Usage.TextureCoordinates, 2,
						"a_textcoord"));
		this.clothMesh.setIndices(this.clothIndices);

		// Only setup passes true, so resize rebuilds the cloth without saving the flag image
		// again.
		if (flag) {
			Settings.saveFlagImage(this.context, true);
		}

		rebuildVertices(true);

		// Chooses between JNICloth.init3 and init2 using the same landscape, four-corner and
		// full-size test that onFling uses to allow leftward force.
		if (Settings.pinFourCorners && this.screenWidth > this.screenHeight
				&& Settings.flagSize >= 1.0F) {
			JNICloth.init3();
		} else {
			JNICloth.init2();
		}

		// A new cloth starts with no wind, and the saved gust values start at zero.
		this.breezing = false;
		windY = 0.0F;
		windX = 0.0F;
		this.savedWindZ = 0.0F;
		this.savedWindY = 0.0F;
		this.savedWindX = 0.0F;
	}

	/**
	 * Rebuilds the background mesh on every call, but reloads the texture only when it is missing
	 * or the settings have changed, and only after the startup check has passed.
	 */
	private void loadBackground() {

		// load background mesh (interleaved pos + normal + uv)
		if (Settings.backgroundPanorama) {

			buildWaveMesh();
		} else {

			buildQuad();
		}

		// reload only when the texture is missing or settings changed
		if ((this.backgroundTexture != null) && (!LWPService2.settingsChanged)) {

			return;
		}
		// Without the check, the background mesh exists but no texture is loaded, so
		// drawBackground skips the background.
		if (!this.checkPassed)
			return;

		// decide asset path to load
		if (Settings.customBackground && Settings.backgroundPath != null) {

			// The file is decoded only to confirm that it exists and can be read; if decoding
			// fails, the previous texture is kept.
			File imgFile = new File(Settings.backgroundPath);
			Bitmap bmp = null;
			if (imgFile.exists()) {

				bmp = BitmapFactory.decodeFile(Settings.backgroundPath);
			}

			if (bmp != null) {

				if (this.backgroundTexture != null) {

					this.backgroundTexture.dispose();
				}
				this.backgroundTexture = null;
				this.backgroundTexture = new Texture(Gdx.files.absolute(Settings.backgroundPath));
			}
		} else {

			String assetPath = "bgimage/" + Settings.bgImageSelected;

			if (this.backgroundTexture != null) {

				this.backgroundTexture.dispose();
			}
			this.backgroundTexture = null;
			if (!("-").equals(Settings.bgImageSelected)) {

				this.backgroundTexture = new Texture(
						Gdx.files.internal(assetPath));
			}
		}

		// set filtering
		if (this.backgroundTexture != null) {

			this.backgroundTexture.setFilter(TextureFilter.Linear,
					TextureFilter.Linear);
		}
	}

	/**
	 * Releases old effects and loads one ParticleEffect per configured name, from effect.txt in
	 * portrait or effectland.txt in landscape. Only the selected non-firework effect is scaled and
	 * started here.
	 */
	private void loadEffects() {
		if ((Settings.bgEffectNames != null)
				&& (Settings.bgEffectNames.length > 0)) {
			if (this.effects != null) {
				for (int i = 0; i < this.effects.length; i++) {
					this.effects[i].dispose();
				}
			}
			this.effects = new ParticleEffect[Settings.bgEffectNames.length];
			int selIdx = 0;
			for (int i = 0; i < this.effects.length; i++) {
				this.effects[i] = new ParticleEffect();
				if (this.frameHeight > this.frameWidth) {
					this.effects[i].load(Gdx.files.internal("bgeffect/"
							+ Settings.bgEffectNames[i] + "/effect.txt"),
							Gdx.files.internal("bgeffect/"
									+ Settings.bgEffectNames[i]));
				} else {
					this.effects[i].load(Gdx.files.internal("bgeffect/"
							+ Settings.bgEffectNames[i] + "/effectland.txt"),
							Gdx.files.internal("bgeffect/"
									+ Settings.bgEffectNames[i]));
				}
				this.effects[i].setPosition(Gdx.graphics.getWidth() / 2,
						Gdx.graphics.getHeight() / 2);
				// Effects are allowed to complete rather than loop, so drawEffects skips them once
				// all their emitters finish.
				this.effects[i].allowCompletion();
				if (Settings.bgEffectNames[i]
						.equals(Settings.bgEffectSelected)) {
					this.currentEffect = i;
					selIdx = i;
				}
			}

			// Fireworks are left stopped, because drawEffects relaunches their finished emitters
			// itself. Other effects have particle counts and emission multiplied by density;
			// density 2 doubles them.
			if (Settings.bgEffectSelected.indexOf("Firework") < 0) {
				for (ParticleEmitter e : this.effects[selIdx].getEmitters()) {
					int maxcount = e.getMaxParticleCount();
					int min = e.getMinParticleCount();
					e.setMaxParticleCount(maxcount * Settings.effectDensity);
					e.setMinParticleCount(min * Settings.effectDensity);
					ParticleEmitter.ScaledNumericValue emi = e.getEmission();
					float max = emi.getHighMax();
					float minHigh = emi.getHighMin();
					emi.setHighMax(max * Settings.effectDensity);
					emi.setHighMin(minHigh * Settings.effectDensity);
				}
				this.effects[selIdx].start();
			}
		}
	}

	/**
	 * Sets up two lights shining along +z and -z, with two-sided lighting, so that both faces of
	 * the waving cloth are lit. The draw methods enable GL_LIGHTING separately when the option is
	 * on.
	 */
	private void setupLights() {
		GL10 gl = Gdx.graphics.getGL10();
		if (gl == null) {
			return;
		}
		if (!Settings.lightOption) {
			gl.glDisable(GL10.GL_LIGHTING);
			return;
		}
		gl.glEnable(GL10.GL_LIGHT0);
		gl.glEnable(GL10.GL_LIGHT1);
		// A w value of 0 makes the light directional; the second light mirrors the first on the
		// far side.
		float[] position = { 1.0f, 1.0f, 50.0f, 0 };
		gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, position, 0);
		float[] ambient = { Settings.lightRgb[0] * Settings.lightBrightness,
				Settings.lightRgb[1] * Settings.lightBrightness,
				Settings.lightRgb[2] * Settings.lightBrightness, 0 };
		gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_AMBIENT, ambient, 0);
		float[] diffuse = { Settings.lightRgb[0], Settings.lightRgb[1],
				Settings.lightRgb[2], 0 };
		gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, diffuse, 0);
		float[] position2 = { 1.0f, 1.0f, -50.0f, 0 };
		gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_POSITION, position2, 0);
		float[] ambient2 = { Settings.lightRgb[0] * Settings.lightBrightness,
				Settings.lightRgb[1] * Settings.lightBrightness,
				Settings.lightRgb[2] * Settings.lightBrightness, 0 };
		gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_AMBIENT, ambient2, 0);
		float[] diffuse2 = { Settings.lightRgb[0], Settings.lightRgb[1],
				Settings.lightRgb[2], 0 };
		gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_DIFFUSE, diffuse2, 0);
		// Two-sided mode lights back faces using reversed normals, which the cloth needs as it
		// folds.
		gl.glLightModelf(GL10.GL_LIGHT_MODEL_TWO_SIDE, 1);
	}

	/**
	 * Draws the title and version, centred across the screen and two-thirds up it, with a credit
	 * line two text heights below. The font is loaded once and kept.
	 */
	private void drawSplash() {
		if (font == null) {
			FileHandle fileHandle = Gdx.files.internal("font/myfont.fnt");
			FileHandle imageHandle = Gdx.files.internal("font/myfont_0.png");
			font = new BitmapFont(fileHandle, imageHandle, false);

		}
		String packageName = context.getPackageName();
		String version = "";
		PackageInfo pInfo;
		try {
			pInfo = context.getPackageManager().getPackageInfo(packageName, 0);
			version = pInfo.versionName;
		} catch (Exception e) {
		}
		String title = "3D Flag" + " " + version;
		batch.setProjectionMatrix(this.screenProjection);
		batch.begin();
		font.setColor(1.0f, 1.0f, 1.0f, 1.0f);
		TextBounds bounds = font.getBounds(title);
		// If package lookup fails, the version stays empty and the title still draws.
		int position = (int) ((Gdx.graphics.getWidth() - bounds.width) / 2);
		int position_y = (int) ((Gdx.graphics.getHeight() - bounds.height) / 3 * 2);
		font.draw(batch, title, position, position_y);
		TextBounds bounds2 = font.getBounds("Presented by" + " Example Studio");
		int position2 = (int) ((Gdx.graphics.getWidth() - bounds2.width) / 2);
		int position_y2 = (int) (position_y - bounds2.height * 2);
		String credit = "Presented by Example Studio";
		font.draw(batch, credit, position2, position_y2);
		batch.end();
	}
	
	/**
	 * First-frame setup. The viewport must be computed first, because effects, background meshes
	 * and cloth size all depend on screen size and orientation.
	 */
	private void setup() {
		updateViewport();
		setupLights();
		if (Settings.bgEffectNames != null && Settings.bgEffectNames.length > 0)
			loadEffects();
		loadBackground();
		initCloth(true);
		quoteReady = false;
		quoteThread = null;
		quoteLineCount = 0;
		quoteLine = 0; 
		initialized = true; 
		if (this.readyCallback != null) {
			this.readyCallback.refresh();
		}
		
		// Portrait takes the depth wind from settings; landscape uses a fixed -0.1.
		FlagWallpaper.windStrength = FlagWallpaper.this.screenHeight > FlagWallpaper.this.screenWidth ? -Settings.windForceIn
				: -0.1f;
	}
	
	/**
	 * Loads the flag texture once, until something releases it. A cached image in the app's files
	 * directory is preferred; otherwise, or if loading throws, the asset from
	 * Settings.getFgEffectPath is used.
	 */
	private void loadFlagTexture() {
		if ((this.flagTexture != null) || (!this.checkPassed)) {
			return;
		}
		File filesDir = this.context.getFilesDir();
		File cachedImageFile = new File(filesDir.getAbsolutePath()
				+ "/"
				+ Settings.getFlagCacheName(this.context));
		try {
			if (cachedImageFile.exists()) {
				this.flagTexture = new Texture(
						Gdx.files.absolute(cachedImageFile.getAbsolutePath()));
			} else {
				this.flagTexture = new Texture(
						Gdx.files.internal(Settings.getFgEffectPath()));
			}
		} catch (Exception e) {
			this.flagTexture = new Texture(Gdx.files.internal(Settings
					.getFgEffectPath()));
		}
		if (this.flagTexture == null) {
			this.flagTexture = new Texture(Gdx.files.internal(Settings
					.getFgEffectPath()));
		}
		Texture.TextureFilter filter = Texture.TextureFilter.Linear;
		this.flagTexture.setFilter(filter, filter);
	}
	
	/**
	 * Applies pending background and effect changes, works out this frame's wind, steps the cloth
	 * simulation and copies its new shape into the mesh. Power effect 3 skips everything after the
	 * pending changes, including the simulation step.
	 */
	private void updateCloth() {
		if (pendingBgStep != 0 && !Settings.isPowerEffectActive(0)) {
			changeBackground(pendingBgStep);
		}
		if (pendingEffectStep != 0 && !Settings.isPowerEffectActive(1)) {
			switchEffect(pendingEffectStep);
		}
		if (Settings.isPowerEffectActive(3)) {
			return;
		}
		loadFlagTexture();
		// The depth factor scales windStrength: 0.01 in portrait and -1 in landscape, so in
		// landscape the default -0.1 becomes +0.1. Gravity is -0.2 in portrait and -0.4 in
		// landscape.
		float depthFactor = FlagWallpaper.this.screenHeight > FlagWallpaper.this.screenWidth ? 0.01f
				: -1.0f;
		float gravityY = FlagWallpaper.this.screenHeight > FlagWallpaper.this.screenWidth ? -0.2f
				: -0.4f;
		// Automatic mode, used when finger, shake and blow input are all off, takes wind from
		// settings during random gusts.
		if (!Settings.fingerOption
				&& !Settings.shakeOption
				&& !Settings.blowOption) {
			JNICloth.gravity(0.0f, gravityY, 0.0f);
			updateGust();
			if ((gustActive) && (!FlagWallpaper.windPaused)) {
				// The same multiplier is used in both modes: 1, 1.2 or 2.4 in portrait depending
				// on animationOption, and 1.5 in landscape.
				float multiplier = 1;
				if (FlagWallpaper.this.frameHeight > FlagWallpaper.this.frameWidth) { 	     
					if (Settings.animationOption == 1) {
						multiplier = 1.2f; 
					} else if (Settings.animationOption == 2) {
						multiplier = 2.4f;
					}
				} else {
					multiplier = 1.5f;
				}
				float windX = Settings.windForceRight;
				float windY = Settings.windForceUp;
				float windZ = Settings.windForceIn;
				// With the battery option, wind follows battery level: level 0.5 gives about 0.71
				// right and 0.36 up, and charging uses the same force as level 1.
				if (Settings.batteryOption) {
					if (Settings.batteryCharging) {
						windX = 1.4285715f;
						windY = 0.71428573f;
					} else {
						windX = Settings.batteryLevel * 20.0f / 14.0f;
						windY = Settings.batteryLevel * 10.0f / 14.0f;
					}
				}
				windX *= multiplier;
				windY *= multiplier;
				JNICloth.wind(windX, windY, FlagWallpaper.windStrength
						* depthFactor);
				savedWindX = windX;
				savedWindY = windY;
				savedWindZ = windZ;
			} else {
				// Between gusts the last gust fades by 0.01 per frame per axis while it is still
				// positive.
				if (savedWindX > 0) {
					savedWindX -= 0.01f;
				}
				if (savedWindY > 0) {
					savedWindY -= 0.01f;
				}
				JNICloth.wind(savedWindX, savedWindY, FlagWallpaper.windStrength
						* depthFactor);
			}
		} else {
			// Interactive mode: the shared wind set by gestures, shaking or blowing is clamped,
			// sent to the simulation and decayed.
			if (resetWind) {
				FlagWallpaper.windX = 0.0f;
				FlagWallpaper.windY = 0.0f;
				resetWind = false;
			} else {
				if (breezing) {
					JNICloth.wind(0.05f, 0, 0.02f);
				} else {
					if (Settings.blowOption) {
						// A blow level above 6 sets windX to a quarter of it, at most once per
						// second, sharing the rate limit with flings and shakes.
						double dbMax = BOService.getBlowLevel();
						if (dbMax > 6 && System.currentTimeMillis()-lastFlingTime > 1000) {
							FlagWallpaper.windX = Math.abs(
									(float) dbMax / 4);
							FlagWallpaper.windY = 0.0F;

							FlagWallpaper.this.lastFlingTime = System
									.currentTimeMillis();
						}
					}
					float multiplier = 1;
					if (FlagWallpaper.this.frameHeight > FlagWallpaper.this.frameWidth) {
						if (Settings.animationOption == 1) {
							multiplier = 1.2f;
						} else if (Settings.animationOption == 2) {
							multiplier = 2.4f;
						}
					} else {
						multiplier = 1.5f;
					}
					// Clamps both axes to ±maxWindForce times the multiplier; with maxWindForce 2
					// in landscape, the range is ±3.
					if (FlagWallpaper.windX > Settings.maxWindForce * multiplier) {
						FlagWallpaper.windX = Settings.maxWindForce * multiplier;
					} else if (FlagWallpaper.windX < -Settings.maxWindForce
							* multiplier) {
						FlagWallpaper.windX = -Settings.maxWindForce * multiplier;
					}
					if (FlagWallpaper.windY > Settings.maxWindForce
							* multiplier) {
						FlagWallpaper.windY = Settings.maxWindForce * multiplier;
					} else if (FlagWallpaper.windY < -Settings.maxWindForce
							* multiplier) {
						FlagWallpaper.windY = -Settings.maxWindForce * multiplier;
					}
					JNICloth.gravity(0.0f, gravityY, 0.0f);
					// The vertical component is sent negated. When there is no wind at all, a
					// small fixed depth value of 0.01 replaces the scaled one.
					float reverseWind = -FlagWallpaper.windY;
					float windStrength = (Math.abs(FlagWallpaper.windX) <= 0.0f
							&& Math.abs(FlagWallpaper.windY) <= 0.0f) ? 0.01f
							: FlagWallpaper.windStrength * depthFactor;
					JNICloth.wind(FlagWallpaper.windX, reverseWind, windStrength);
					// A second after the last impulse, each axis moves 0.01 toward zero per frame.
					if (System.currentTimeMillis() - lastFlingTime > 1000) {
						if (FlagWallpaper.windX > 0) {
							FlagWallpaper.windX -= 0.01;
						} else if (FlagWallpaper.windX < 0) {
							FlagWallpaper.windX += 0.01;
						}
						if (FlagWallpaper.windY > 0) {
							FlagWallpaper.windY -= 0.01;
						} else if (FlagWallpaper.windY < 0) {
							FlagWallpaper.windY += 0.01;
	
						}
					}
				}
			}
		}
	
		// Advances the simulation one step and reads back positions and normals into the arrays
		// sized in initCloth, then refreshes the mesh.
		JNICloth.step();
		JNICloth.fillpos(this.clothPositions);
		JNICloth.fillnor(this.clothNormals);
		rebuildVertices(false);
	}

	/**
	 * Derives the camera and all scene sizes from the screen size. With a 90-degree camera at z =
	 * 10, the view is 20 units high at z = 0 and 40 units high at z = -10.
	 */
	private void updateViewport() {
		this.screenWidth = Gdx.graphics.getWidth();
		this.screenHeight = Gdx.graphics.getHeight();
		float aspect = (float) this.screenWidth / this.screenHeight;

		if (this.camera == null) {
			this.camera = new PerspectiveCamera(90.0F, aspect, 1F);
		} else {
			this.camera.viewportWidth = aspect;
		}
		this.camera.position.z = 10;
		this.camera.far = -1000.0f;
		// The cloth lives at z = 0, ten units from the camera, so viewHeight is 20 and viewWidth
		// is 20 * aspect.
		this.viewHeight = visibleHeight(90.0f, 10.0f);
		this.viewWidth = this.viewHeight * aspect;
		float factor;
		
		if (this.screenHeight > this.screenWidth){ 
			factor = 0.25f;
		} else {
			factor = 0.1f;
		} 
		// The cloth is the view width plus 25% in portrait or 10% in landscape, times flagSize,
		// and is 2/3 as tall in portrait or 1/2 in landscape. On 1080 by 1920 at full size, that
		// gives 14.06 by 9.375.
		this.clothWidth = this.viewHeight * aspect;
		this.clothWidth += this.viewWidth * factor;

		this.clothWidth *= Settings.flagSize;
		this.clothHeight = (this.screenWidth > this.screenHeight) ? (this.clothWidth * 10.0f / 20.0f)
				: (this.clothWidth * 10.0f / 15.0f);
		// frameHeight is 40, the view height at the background depth of 20.
		this.frameHeight = visibleHeight(90.0f, 20.0f);
		this.frameWidth = this.frameHeight * aspect;
		// The background plane is square: its side is the frame height in portrait and the frame
		// width in landscape, so it overfills the view in one direction for scrolling.
		if (this.screenHeight > this.screenWidth) {
			this.planeHeight = this.frameHeight;
			this.planeWidth = this.planeHeight;
		} else {
			this.planeHeight = this.frameWidth;
			this.planeWidth = this.planeHeight;
		}
	}

	/**
	 * Runs the startup check, loads the three sounds in the index order that drawEffects and
	 * captureScreenshot expect, and starts the battery receiver. Scene building waits for the
	 * first frame after the splash.
	 */
	public void create() {
		// licence check against the package name checksum
		checkPassed = ((expectedHash() == computeChecksum(context
				.getPackageName())));

		// When the INTERNET permission is declared, checkPassed is replaced by comparing a fixed
		// string's hashCode with a fixed value, so the package-name result no longer counts.
		if (Settings.hasPermission(context, "INTERNET")) {
			checkPassed = ("1152879486")
					.equals(String.valueOf(("ca-app-pub-0000000000000000/0000000000ca-app-pub-0000000000000000/0000000000")
							.hashCode()));
		}
		initialized = false;
		startTime = System.currentTimeMillis();
		Gdx.gl10.glClearColor(0f, 0f, 0f, 1f);
		String[] snd_loc = { "snd.ogg", "snd2.ogg", "snap.ogg" };
		for (int i = 0; i < snd_loc.length; i++) {
			this.sounds[i] = Gdx.audio.newSound(Gdx.files
					.internal(snd_loc[i]));
		}
		reloadMode = 0;
		Settings
				.registerBatteryReceiver(this.context, true);
	}

	/**
	 * Releases sounds, meshes, textures and the batch and sets each to null, so that checks
	 * elsewhere see them as gone; it also stops both services and the battery receiver.
	 */
	public void dispose() {
		for (int i = 0; i < this.sounds.length; i++) {
			if (this.sounds[i] != null) {
				this.sounds[i].dispose();
			}
			this.sounds[i] = null;
		}
		if (backgroundMesh != null) {
			backgroundMesh.dispose();
			backgroundMesh = null;
		}
		if (clothMesh != null) {
			clothMesh.dispose();
			clothMesh = null;
		}
		if (flagTexture != null) {
			flagTexture.dispose();
			flagTexture = null;
		}
		if (backgroundTexture != null) {
			backgroundTexture.dispose();
			backgroundTexture = null;
		}
		if (quoteTexture != null) {
			quoteTexture.dispose();
			quoteTexture = null;
		}
		if (this.batch != null) {
			this.batch.dispose();
			this.batch = null;
		}
		this.context.stopService(new Intent(this.context,
				BGService.class));

		this.context.stopService(new Intent(this.context,
				BOService.class));

		Settings
				.registerBatteryReceiver(this.context, false);
	}

	/**
	 * When the launcher reports page steps, the background follows its offset reversed (xOffset
	 * 0.25 gives 0.75), as long as scrollAmount is not zero. When it reports no steps, flings move
	 * the background instead.
	 */
	public void offsetChange(float xOffset, float yOffset,
			float xOffsetStep, float yOffsetStep, int xPixels, int yPixels) {
		if (xOffsetStep > 0) {
			offsetPositive = true;
			if (Settings.scrollAmount != 0.0) {
				offset = (1 - xOffset);
			}
		} else {
			offsetPositive = false;
		}
	}

	/**
	 * Stops battery updates while hidden; resume registers the receiver again.
	 */
	public void pause() {
		Settings
				.registerBatteryReceiver(this.context, false);

		System.gc();
	}

	public void previewStateChange(boolean isPreview) {
		previewActive = isPreview;
	}

	/**
	 * Draws one frame. Layers go back to front (background, effects, flag, text) over a cleared
	 * colour buffer, and each layer can be turned off by its power effect. Capture comes after all
	 * drawing so that the saved image holds the full frame.
	 */
	public void render() {
		camera.update();
		camera.apply(Gdx.gl10);
		Gdx.gl10.glClear(GL10.GL_COLOR_BUFFER_BIT);
		// The batch is created lazily, and its first projection, which matches the screen in
		// pixels, is saved before drawEffects changes it.
		if (batch == null) {
			batch = new SpriteBatch();
			screenProjection = batch.getProjectionMatrix().cpy();
		}
		// For one second after start or resume, only the splash is drawn.
		if (System.currentTimeMillis() - this.startTime < 1000L) {
			drawSplash();
			Gdx.gl10.glFlush();
			return;
		}
		// Setup runs on the first frame after the splash, and again after resume clears
		// initialized.
		if (!initialized)
			setup();
		updateCloth();
		// Offset smoothing is tied to the background layer, so the background stays still while
		// power effect 0 is active.
		if (!Settings.isPowerEffectActive(0)) {
			drawBackground();
		}
		if (!Settings.isPowerEffectActive(1)) {
			drawEffectsLayer();
		}
		if (!Settings.isPowerEffectActive(3)) {
			drawFlag();
		}
		if (!Settings.isPowerEffectActive(2)) {
			drawQuote();
		}
		if (captureRequested) {
			captureScreenshot();
		}
		if (!Settings.isPowerEffectActive(0)) {
			smoothOffset();
		}
		// Applied after drawing, so the change first shows on the next frame.
		if (reloadMode > 0) {
			if (reloadMode == 1) {
				windStrength = -150.0F;
				JNICloth.uninit2();
			} else {
				windStrength = -0.1F;
				JNICloth.init(clothWidth, clothHeight, Settings.clothColumns,
						Settings.clothRows);
				JNICloth.init2();
			}
			reloadMode = 0;
		}
	}

	/**
	 * Rebuilds meshes, effects, the cloth and the background only after setup has run and either
	 * the screen size or the cloth size has changed. The GL viewport is updated on every call.
	 */
	public void resize(int width, int height) {
		boolean sizeChanged = screenWidth != width
				|| screenHeight != height;
		if (lastWidth != this.clothWidth || lastHeight != this.clothHeight) {
			sizeChanged = true;
		}
		updateViewport();
		// The cloth-size test above compares against the size before updateViewport, so a flagSize
		// change since the last init also triggers a rebuild.
		if (sizeChanged && initialized) {
			if (backgroundMesh != null) {
				backgroundMesh.dispose();
				backgroundMesh = null;
			}
			if (clothMesh != null) {
				clothMesh.dispose();
				clothMesh = null;
			}
			if (backgroundTexture != null) {
				backgroundTexture.dispose();
				backgroundTexture = null;
			}
			// Releasing the batch makes render create a new one and save a projection that matches
			// the new screen size.
			if (batch != null) {
				batch.dispose();
				batch = null;
			}
			if (Settings.bgEffectNames != null
					&& Settings.bgEffectNames.length > 0) {
				loadEffects();
			}
			initCloth(false);
			loadBackground();
		}
		Gdx.gl10.glViewport(0, 0, Gdx.graphics.getWidth(),
				Gdx.graphics.getHeight());
	}

	/**
	 * Restarts battery updates, and unless this is a preview with unchanged settings, releases all
	 * GPU resources and restarts the splash so that render runs setup again.
	 */
	public void resume() {
		Settings
				.registerBatteryReceiver(this.context, true);

		if (LWPService2.settingsChanged || !previewMode) {
			if (backgroundMesh != null) {
				backgroundMesh.dispose();
				backgroundMesh = null;
			}
			if (clothMesh != null) {
				clothMesh.dispose();
				clothMesh = null;
			}
			if (flagTexture != null) {
				flagTexture.dispose();
				flagTexture = null;
			}
			if (backgroundTexture != null) {
				backgroundTexture.dispose();
				backgroundTexture = null;
			}
			if (quoteTexture != null) {
				quoteTexture.dispose();
				quoteTexture = null;
			}
			if (this.batch != null) {
				this.batch.dispose();
				this.batch = null;
			}
			initialized = false;
			this.startTime = System.currentTimeMillis();
			// settingsChanged is cleared only when previewMode is set but no preview is currently
			// showing.
			if (!this.previewActive && previewMode) {
				LWPService2.settingsChanged = false;
			}
		}
		setupLights();
	}

	/**
	 * Cycles the selected effect the same way changeBackground cycles images, including "-" for
	 * none, and then starts the newly selected effect.
	 */
	private void switchEffect(int step) {
		if (this.effects != null) {
			// Every effect is allowed to finish its current particles instead of stopping
			// abruptly, so the old effect fades out while the new one starts.
			for (int i = 0; i < this.effects.length; i++) {
				this.effects[i].allowCompletion();
			}
			int index = -1;
			if (("-").equals(Settings.bgEffectSelected)) {
				if (step > 0)
					index = 0;
				else
					index = Settings.bgEffectNames.length - 1;
			} else {
				int count = 0;
				for (String effectName : Settings.bgEffectNames) {
					if (effectName.equals(Settings.bgEffectSelected)) {
						break;
					}
					count++;
				}
				index = count + step;
				if ((index >= Settings.bgEffectNames.length) || (index < 0))
					index = -1;
			}

			Settings.bgEffectSelected = index == -1 ? "-"
					: Settings.bgEffectNames[index];
			if (index != -1)
				this.effects[index].start();
		}
		pendingEffectStep = 0;
	}
}
