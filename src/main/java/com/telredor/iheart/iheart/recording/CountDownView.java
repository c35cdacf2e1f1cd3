/*
 * Countdown view: setTime stores the seconds left and invalidates the view. onDraw draws nothing
 * while seconds is negative; otherwise it draws an arc whose sweep is seconds/30 of a full turn
 * and the rounded seconds centred inside it.
 */
package com.telredor.iheart.iheart.recording;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.telredor.iheart.iheart.R;

/**
 * Shows the seconds left of a recording as a number inside a ring that empties over the 30 s of a
 * recording; setTime(-1) clears it.
 */
public class CountDownView extends View {
    /**
     * -1 keeps the view blank until the first setTime with a value of zero or more.
     */
    private float seconds = -1f;
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint digits = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CountDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(8f);
        ring.setColor(ContextCompat.getColor(context, R.color.graphLine));
        digits.setColor(ContextCompat.getColor(context, R.color.graphLine));
        digits.setTextAlign(Paint.Align.CENTER);
    }

    public void setTime(float seconds) {
        this.seconds = seconds;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (seconds < 0) return;
        // The 8 px stroke width is taken off the smaller side so the ring fits inside the view.
        float size = Math.min(getWidth(), getHeight()) - ring.getStrokeWidth();
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // The arc starts at the top (-90°) and sweeps clockwise. For example, 15 s gives 180°, a
        // half ring, and 0 s gives no arc.
        canvas.drawArc(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2, -90f, 360f * seconds / 30f, false, ring);
        digits.setTextSize(size / 2.5f);
        // Shifting by half of descent plus ascent centres the digits vertically on cy. Math.round
        // shows 14.6 as 15.
        canvas.drawText(String.valueOf(Math.round(seconds)), cx, cy - (digits.descent() + digits.ascent()) / 2, digits);
    }
}
