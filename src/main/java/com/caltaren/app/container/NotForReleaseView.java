/*
 * Draws a translucent "Demo Version" banner near the top-right corner, rotated 45 degrees. Text
 * size, text and text width are fixed in the constructor, so onDraw only moves the canvas and
 * draws.
 */
package com.caltaren.app.container;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class NotForReleaseView extends View {
	// translucent gray background (alpha 0x33)
	private Paint backgroundPaint = new Paint();

	// translucent white text (alpha 0x55)
	private Paint textPaint;

	private final float textSize;
	private final String text;
	private final float textWidth;

	public NotForReleaseView(Context context) {
		super(context);

		backgroundPaint.setColor(0x33CCCCCC);
		backgroundPaint.setStyle(Paint.Style.FILL);

		textPaint = new Paint();
		textPaint.setColor(0x55FFFFFF);

		// 28 is scaled by display density, giving 56 px at density 2.
		textSize = getResources().getDisplayMetrics().density * 28;
		textPaint.setTextSize(textSize);

		// warning text and its width
		text = "Demo Version";
		textWidth = textPaint.measureText(text);

		this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

    @Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);

    	canvas.save();

    	// Moves the origin so the unrotated text would end at the right edge, 50 px down; the
    	// rotation then turns about that point.
    	canvas.translate(getWidth() - textWidth, 50);
    	canvas.rotate(45);

    	// The band reaches 200 px past both ends of the text and spans from 30 px below the
    	// baseline to 30 px above the text height.
    	canvas.drawRect(-200, 30, textWidth + 200, -textSize - 30, backgroundPaint);

    	canvas.drawText(text, 0, 0, textPaint);
    	canvas.restore();
    }
}
