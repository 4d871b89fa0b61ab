/*
 * Animates a screensaver: a background bitmap fades in and out every 20 s, while two copies of a
 * spots bitmap, one turned 180 degrees, pulse in size and alpha. onMeasure picks one scale that
 * covers the view. Each onDraw derives phases from the time since the first frame, draws the three
 * layers and schedules the next frame, so drawing repeats for as long as frames keep being drawn.
 */
package com.caltaren.app.container;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.Interpolator;

import com.caltaren.brtvbox.R;

/**
 * Screensaver view with an animated background and two layers of spots
 */
public class ScreenSaverView extends View {

	private final Bitmap backgroundBitmap;
	private final Bitmap spotsBitmap;

	private final Matrix matrix;
	private final Paint paint;

	private final Interpolator backgroundInterpolator;
	private final Interpolator spotsAlphaInterpolator;
	private final Interpolator spotsScaleInterpolator;

	private long startTime;
	private float scale;

	private int frameCount;

	private static boolean started = false;

	/**
	 * The Constructor.
	 * 
	 * @param context
	 *            the context
	 */
	public ScreenSaverView(Context context) {
		super(context);

		backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.screensaver_background);
		spotsBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.screensaver_spots);
		matrix = new Matrix();
		paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

		this.setLayerType(View.LAYER_TYPE_HARDWARE, null);

		// cubic curves over the animation phase (0..1)
		backgroundInterpolator = new CubicInterpolator(0f, -3.75f, 3.75f);
		spotsAlphaInterpolator = new CubicInterpolator(0f, -2.38095f, 2.38095f);
		// The scale curve is 0 at t=0, 0.5 at t=0.5 and 1 at t=1.
		spotsScaleInterpolator = new CubicInterpolator(-2.08333f, 3.125f, -0.0416667f);
	}

	/**
	 * Evaluates a·t³+b·t²+c·t with no constant term, so an input of 0 always gives 0.
	 */
	private class CubicInterpolator implements Interpolator {
		private final float cubicCoefficient;
		private final float quadraticCoefficient;
		private final float linearCoefficient;

		public CubicInterpolator(float cubicCoefficient, float quadraticCoefficient, float linearCoefficient) {
			this.cubicCoefficient = cubicCoefficient;
			this.quadraticCoefficient = quadraticCoefficient;
			this.linearCoefficient = linearCoefficient;
		}

		@Override
		public float getInterpolation(float step) {
			// Inputs above 1 are shifted back by one, which wraps the +0.25 phase used in onDraw;
			// inputs of 2 or more are not wrapped further.
			if (step > 1) {
				step -= 1;
			}
			return cubicCoefficient * step * step * step + quadraticCoefficient * step * step + linearCoefficient * step;
		}
	}

	@Override
	public boolean isOpaque() {
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// super sets the measured size; the larger ratio is kept so the bitmap covers both sides.
		// A 1280x720 bitmap in a 1280x1024 view gives max(1.0, 1.422) = 1.422, overflowing the
		// width.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// scale for covering all screen
		scale = Math.max((float) getMeasuredWidth() / backgroundBitmap.getWidth(), (float) getMeasuredHeight() / backgroundBitmap.getHeight());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// 0 marks the start time as unset, so the first drawn frame fixes it.
		if (startTime == 0) {
			startTime = SystemClock.uptimeMillis();
		}

		long deltaTime = SystemClock.uptimeMillis() - startTime;

		// Three independent periods: 20 s for the background, and 15 s and 30 s for the two spot
		// layers. At 25,000 ms the background phase is 0.25.
		float backgroundTimeRatio = (float) (deltaTime % 20000) / 20000;
		float spotsAlphaRatio = (float) (deltaTime % 15000) / 15000;
		float spotsScaleRatio = (float) (deltaTime % 30000) / 30000;

		float pivotX = (float) backgroundBitmap.getWidth() / 2;
		float pivotY = (float) backgroundBitmap.getHeight() / 2;

		canvas.save();

		// This scale applies to all three layers, and the pivots are in unscaled background
		// coordinates, so the spots grow about the background centre.
		canvas.scale(scale, scale);

		paint.setAlpha((int) (255f * backgroundInterpolator.getInterpolation(backgroundTimeRatio)));
		matrix.reset();
		canvas.drawBitmap(backgroundBitmap, matrix, paint);

		matrix.reset();
		// First spot layer: size and alpha both follow the 15 s phase, and size runs from 1.5 to
		// 3.0 as the scale curve goes from 0 to 1.
		float spotScale = 1.5f + spotsScaleInterpolator.getInterpolation(spotsAlphaRatio) * 1.5f;
		paint.setAlpha((int) (255f * spotsAlphaInterpolator.getInterpolation(spotsAlphaRatio)));
		matrix.postScale(spotScale, spotScale, pivotX, pivotY);
		canvas.drawBitmap(spotsBitmap, matrix, paint);

		matrix.reset();
		// Second layer: the 30 s phase is shifted by a quarter cycle and wrapped by the
		// interpolator, size runs from 1 to 3, and the layer is turned 180 degrees about the same
		// centre.
		spotScale = 1f + spotsScaleInterpolator.getInterpolation(spotsScaleRatio + 0.25f) * 2f;
		paint.setAlpha((int) (255f * spotsAlphaInterpolator.getInterpolation(spotsScaleRatio + 0.25f)));
		matrix.postScale(spotScale, spotScale, pivotX, pivotY);
		matrix.postRotate(180, pivotX, pivotY);
		canvas.drawBitmap(spotsBitmap, matrix, paint);

		canvas.restore();

		// frame counter
		frameCount++;

		// From API 16, the next frame is timed to the display's animation tick; older releases
		// post a plain invalidate.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			postInvalidateOnAnimation();
		} else {
			postInvalidate();
		}
	}
}
