/*
 * Stand-in for libgdx's GL thread (see README). Robolectric has no EGL or OpenGL, so the GL thread
 * that libgdx starts never gets a surface. This plays its part for an ApplicationListener: Gdx.graphics
 * answers with a fixed size and the real time between frames, Gdx.gl and Gdx.gl10 take every GL call
 * and draw nothing (each call answers 0, false or null), and create, resize and render run as on a
 * device, each frame after the work posted to the GL thread. Gdx.app, Gdx.files, Gdx.audio and
 * Gdx.input stay those that libgdx's initialize set.
 */
package standin;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.graphics.GL10;
import com.badlogic.gdx.graphics.GLCommon;
import com.badlogic.gdx.utils.Array;

import java.lang.reflect.Field;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public final class Renderer {
	private final ApplicationListener listener;
	private final int width;
	private final int height;
	private long lastFrame;
	private float delta;
	private int frames;

	public Renderer(ApplicationListener listener, int width, int height) {
		this.listener = listener;
		this.width = width;
		this.height = height;
	}

	/** Takes the GL thread's place, then creates the listener and gives it the surface's size. */
	public void start() {
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
				new Class<?>[] { GL10.class, GLCommon.class }, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) {
						return nothing(method.getReturnType());
					}
				});
		Gdx.gl = gl;
		Gdx.gl10 = gl;
		Gdx.gl11 = null;
		Gdx.gl20 = null;
		Gdx.graphics = graphics(gl);
		lastFrame = System.nanoTime();
		listener.create();
		listener.resize(width, height);
	}

	/** One frame: what was posted to the GL thread, the time since the last frame, then render. */
	public void frame() {
		runPosted();
		long now = System.nanoTime();
		delta = (now - lastFrame) / 1e9f;
		lastFrame = now;
		frames++;
		listener.render();
	}

	/**
	 * Runs the work posted with Gdx.app.postRunnable (the wallpaper engine's offsets and preview
	 * state among it), as libgdx's GL thread does at the start of each frame.
	 */
	@SuppressWarnings("unchecked")
	public void runPosted() {
		if (Gdx.app == null)
			return;
		try {
			Class<?> type = Gdx.app.getClass();
			while (!hasField(type, "runnables"))
				type = type.getSuperclass();
			Field field = type.getDeclaredField("runnables");
			field.setAccessible(true);
			Array<Runnable> posted = (Array<Runnable>) field.get(Gdx.app);
			Array<Runnable> now = new Array<Runnable>();
			synchronized (posted) {
				now.addAll(posted);
				posted.clear();
			}
			for (Runnable runnable : now)
				runnable.run();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static boolean hasField(Class<?> type, String name) {
		for (Field field : type.getDeclaredFields())
			if (field.getName().equals(name))
				return true;
		return false;
	}

	public int frames() {
		return frames;
	}

	private Graphics graphics(final GL10 gl) {
		return (Graphics) Proxy.newProxyInstance(Graphics.class.getClassLoader(),
				new Class<?>[] { Graphics.class }, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) {
						String name = method.getName();
						if (name.equals("getWidth"))
							return width;
						if (name.equals("getHeight"))
							return height;
						if (name.equals("getDeltaTime") || name.equals("getRawDeltaTime"))
							return delta;
						if (name.equals("getFramesPerSecond"))
							return delta > 0 ? (int) (1 / delta) : 0;
						if (name.equals("getGL10") || name.equals("getGLCommon"))
							return gl;
						if (name.equals("getType"))
							return Graphics.GraphicsType.AndroidGL;
						if (name.equals("getDensity"))
							return 1f;
						return nothing(method.getReturnType());
					}
				});
	}

	private static Object nothing(Class<?> type) {
		if (type == boolean.class)
			return false;
		if (type == int.class)
			return 0;
		if (type == float.class)
			return 0f;
		if (type == long.class)
			return 0L;
		if (type == double.class)
			return 0d;
		return null;
	}
}
