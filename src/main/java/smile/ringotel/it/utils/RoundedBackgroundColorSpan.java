/*
 * Replaces a run of text with the same text drawn over a filled rounded rectangle. getSize
 * reserves exactly the measured text width, so the background has no side padding and runs from
 * the line's top to its bottom.
 */
package smile.ringotel.it.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

import androidx.annotation.NonNull;

/** Draws its text (a contact's tag) on a rounded grey background. */
public class RoundedBackgroundColorSpan extends ReplacementSpan {
	private static final int BACKGROUND = 0xFFE0E0E0;
	private static final float RADIUS = 12f;

	@Override
	public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
		return Math.round(paint.measureText(text, start, end));
	}

	@Override
	public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
		// The paint also draws the surrounding text, so its color is saved here and restored once
		// the background is filled.
		int color = paint.getColor();
		paint.setColor(BACKGROUND);
		canvas.drawRoundRect(new RectF(x, top, x + paint.measureText(text, start, end), bottom), RADIUS, RADIUS, paint);
		paint.setColor(color);
		canvas.drawText(text, start, end, x, y, paint);
	}
}
