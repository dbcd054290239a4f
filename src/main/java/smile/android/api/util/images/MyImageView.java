/*
 * The app's image view: the AppCompat ImageView that layouts and screens use for icons and
 * avatars; ImageCache draws SVG images into it. The images are plain placeholders, so one that
 * stands for a control carries its word: the layout's content description, drawn across it.
 */
package smile.android.api.util.images;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class MyImageView extends AppCompatImageView {

    private final Paint wordPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MyImageView(Context context) {
        super(context);
    }

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** The word in white, edged in black so that it reads on any colour, at most 12sp and shrunk to the view's width. */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CharSequence word = getContentDescription();
        if (word == null || word.length() == 0) {
            return;
        }
        String text = word.toString();
        float density = getResources().getDisplayMetrics().scaledDensity;
        wordPaint.setTextAlign(Paint.Align.CENTER);
        wordPaint.setTextSize(12 * density);
        float width = wordPaint.measureText(text);
        if (width > getWidth() - 2 * density) {
            wordPaint.setTextSize(wordPaint.getTextSize() * (getWidth() - 2 * density) / width);
        }
        float x = getWidth() / 2f;
        float y = (getHeight() - wordPaint.ascent() - wordPaint.descent()) / 2f;
        wordPaint.setStyle(Paint.Style.STROKE);
        wordPaint.setStrokeWidth(2 * density);
        wordPaint.setColor(Color.BLACK);
        canvas.drawText(text, x, y, wordPaint);
        wordPaint.setStyle(Paint.Style.FILL);
        wordPaint.setColor(Color.WHITE);
        canvas.drawText(text, x, y, wordPaint);
    }
}
