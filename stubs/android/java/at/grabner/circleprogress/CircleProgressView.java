// Stand-in for the circle progress library, which no registry serves: only what the app calls.
package at.grabner.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A circle whose arc shows value out of maxValue, with a text in its middle.
 */
public class CircleProgressView extends View {

    public interface OnProgressChangedListener {
        void onProgressChanged(float value);
    }

    private float maxValue = 100f;
    private float value;
    private String text;
    private TextMode textMode = TextMode.TEXT;
    private OnProgressChangedListener listener;

    /**
     * One step of the circle's own run: one unit up, once a second, until maxValue.
     */
    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            if (value < maxValue) {
                setValue(Math.min(value + 1, maxValue));
                postDelayed(this, 1000);
            }
        }
    };

    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF circleBounds = new RectF();

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(10 * density);
        rimPaint.setColor(Color.LTGRAY);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(10 * density);
        barPaint.setStrokeCap(Paint.Cap.ROUND);
        barPaint.setColor(Color.rgb(0x21, 0x96, 0xF3));
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(18 * density);
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }

    public void setValue(float value) {
        this.value = value;
        invalidate();
        if (listener != null)
            listener.onProgressChanged(value);
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public void setTextMode(TextMode textMode) {
        this.textMode = textMode;
        invalidate();
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Starts the circle's own run: the value climbs from where it is to maxValue, one unit a
     * second (maxValue 120 fills the circle in two minutes).
     */
    public void c() {
        removeCallbacks(step);
        postDelayed(step, 1000);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(step);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = rimPaint.getStrokeWidth();
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2 + inset;
        float top = (getHeight() - size) / 2 + inset;
        circleBounds.set(left, top, left + size - 2 * inset, top + size - 2 * inset);
        canvas.drawArc(circleBounds, 0, 360, false, rimPaint);
        if (maxValue > 0)
            canvas.drawArc(circleBounds, -90, 360 * Math.min(value, maxValue) / maxValue, false, barPaint);
        if (textMode == TextMode.TEXT && text != null)
            canvas.drawText(text, getWidth() / 2f, getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }
}
