/*
 * Loads the current flag texture, or falls back to Settings.textureWidth x textureHeight when
 * loading returns null, and makes an empty stroke bitmap of the same size. Touches on the view are
 * scaled from view pixels to bitmap pixels and drawn onto that bitmap in yellow with round caps.
 * Saving compresses only the stroke bitmap, sets RESULT_OK when that works, and finishes the
 * activity either way.
 */
package com.pelrolix.hong_kong_british_free;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.io.FileOutputStream;

/**
 * A finger draws strokes over the current flag. Save writes the strokes alone, transparent
 * elsewhere, in the flag's proportions, as the private PNG Settings.drawFlagName.
 */
public class FlagDraw extends Activity {
	private Bitmap flag;
	private Bitmap strokes;
	private Canvas strokeCanvas;
	private final Paint paint = new Paint();
	private float lastX, lastY;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.flagdraw);
		flag = Settings.loadFlagTexture(this);
		int width = flag != null ? flag.getWidth() : Settings.textureWidth;
		int height = flag != null ? flag.getHeight() : Settings.textureHeight;
		strokes = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		strokeCanvas = new Canvas(strokes);
		paint.setColor(Color.YELLOW);
		paint.setAntiAlias(true);
		// Stroke width scales with the texture: a 400 pixel wide bitmap gives a 10 pixel line.
		paint.setStrokeWidth(width / 40f);
		paint.setStrokeCap(Paint.Cap.ROUND);

		((FrameLayout) findViewById(R.id.drawframe)).addView(new DrawingView(this));
		findViewById(R.id.butsave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	private void save() {
		FileOutputStream fos = null;
		try {
			// MODE_PRIVATE replaces any earlier file of the same name.
			fos = openFileOutput(Settings.drawFlagName, Context.MODE_PRIVATE);
			strokes.compress(Bitmap.CompressFormat.PNG, 100, fos);
			// Reached only when opening and compressing both succeeded, so a failure finishes with
			// the activity's default result.
			setResult(RESULT_OK);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// fos is still null when openFileOutput throws; the empty catch absorbs what close
				// then throws.
				fos.close();
			} catch (Exception e) {
			}
		}
		// Runs on both the success and the failure path.
		finish();
	}

	/** Shows the flag with the strokes over it, both stretched to the view. */
	private class DrawingView extends View {
		DrawingView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			Rect bounds = new Rect(0, 0, getWidth(), getHeight());
			if (flag != null)
				canvas.drawBitmap(flag, null, bounds, null);
			canvas.drawBitmap(strokes, null, bounds, null);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Maps view coordinates to bitmap coordinates: x 240 in a 480 wide view on a 400 wide
			// bitmap lands at 200. Math.max keeps a view of zero size from dividing by zero.
			float x = event.getX() * strokes.getWidth() / Math.max(getWidth(), 1);
			float y = event.getY() * strokes.getHeight() / Math.max(getHeight(), 1);
			// DOWN starts a stroke with a dot; every other action, UP included, draws a line from
			// the previous event's point, which is why lastX and lastY are kept.
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				strokeCanvas.drawPoint(x, y, paint);
			else
				strokeCanvas.drawLine(lastX, lastY, x, y, paint);
			lastX = x;
			lastY = y;
			invalidate();
			// Returning true keeps the move and up events of this gesture coming to this view.
			return true;
		}
	}
}
