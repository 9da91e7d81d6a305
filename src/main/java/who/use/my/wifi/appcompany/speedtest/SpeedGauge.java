/*
 * Draws a speed dial. setValue and setSizeoftext store a value and request a redraw, and onDraw
 * lays out the arc, scale labels, needle and readout from the view's current size each time. The
 * value is clamped to 0..100 Mbps only for the arc and the needle, while the readout text shows it
 * unclamped.
 */
package who.use.my.wifi.appcompany.speedtest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * This is the speed dial: an arc with a scale from 0 to 100 Mbps, a needle at the value and the
 * value as text. Values above the scale put the needle at its end.
 */
public class SpeedGauge extends View {

    /**
     * Angles are in degrees, clockwise from three o'clock, so a 270-degree sweep from 135 runs
     * from the lower left over the top to the lower right (405 = 45), leaving a 90-degree gap at
     * the bottom.
     */
    private static final float START_ANGLE = 135;
    private static final float SWEEP_ANGLE = 270;
    private static final int MAX_MBPS = 100;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private double value;
    private float sizeoftext;

    public SpeedGauge(Context context) {
        this(context, null);
    }

    public SpeedGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The default readout size is 20 sp converted to pixels, while setSizeoftext takes raw
        // pixels.
        sizeoftext = 20 * getResources().getDisplayMetrics().scaledDensity;
    }

    public void setSizeoftext(int sizeoftext) {
        this.sizeoftext = sizeoftext;
        invalidate();
    }

    public void setValue(double value) {
        this.value = value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // 85% of the smaller half-dimension leaves room for the stroke, and every stroke width and
        // text size below scales from this radius.
        float radius = Math.min(cx, cy) * 0.85f;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(radius / 12);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(oval, START_ANGLE, SWEEP_ANGLE, false, paint);
        paint.setColor(Color.rgb(0x15, 0x65, 0xC0));
        canvas.drawArc(oval, START_ANGLE, SWEEP_ANGLE * fraction(), false, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(radius / 8);
        for (int mbps = 0; mbps <= MAX_MBPS; mbps += 20) {
            // Labels sit every 20 Mbps at their place on the sweep, drawn at three quarters of the
            // radius; for example, 20 gives 135 + 270 * 20 / 100 = 189 degrees.
            double angle = Math.toRadians(START_ANGLE + SWEEP_ANGLE * mbps / MAX_MBPS);
            float r = radius * 0.75f;
            canvas.drawText(String.valueOf(mbps), cx + r * (float) Math.cos(angle),
                    cy + r * (float) Math.sin(angle) + paint.getTextSize() / 3, paint);
        }

        double needle = Math.toRadians(START_ANGLE + SWEEP_ANGLE * fraction());
        paint.setColor(Color.RED);
        paint.setStrokeWidth(radius / 30);
        canvas.drawLine(cx, cy, cx + radius * 0.9f * (float) Math.cos(needle),
                cy + radius * 0.9f * (float) Math.sin(needle), paint);
        canvas.drawCircle(cx, cy, radius / 15, paint);

        paint.setColor(Color.BLACK);
        paint.setTextSize(sizeoftext);
        // The readout uses two decimals in the default locale and can go beyond 100, even though
        // the needle stops at the end.
        canvas.drawText(String.format("%.2f Mbps", value), cx, cy + radius, paint);
    }

    private float fraction() {
        // Clamps the value to 0..MAX_MBPS, then divides: 150 gives 1.0, -3 gives 0 and 42.5 gives
        // 0.425.
        return (float) Math.min(Math.max(value, 0), MAX_MBPS) / MAX_MBPS;
    }
}
