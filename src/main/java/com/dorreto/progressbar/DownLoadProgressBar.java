/*
 * Draws a grey track, a blue fill proportional to a 0..100 progress value and the percentage
 * centred in the bar; setProgress stores the clamped value and invalidate makes onDraw repaint
 * with it.
 */
package com.dorreto.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A flat bar that fills from the left with the progress (0..100) and shows the percentage.
 */
public class DownLoadProgressBar extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mProgress;

    public DownLoadProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setProgress(int progress) {
        // Clamping keeps the fill inside the view: 150 becomes 100 and -5 becomes 0.
        mProgress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        mPaint.setColor(Color.parseColor("#DDDDDD"));
        canvas.drawRect(0, 0, w, h, mPaint);
        mPaint.setColor(Color.parseColor("#7FB2F0"));
        // Dividing by 100f keeps the fill fractional: width 300 at 33 gives 99.0 pixels.
        canvas.drawRect(0, 0, w * mProgress / 100f, h, mPaint);
        mPaint.setColor(Color.parseColor("#333333"));
        // Text height is 60% of the bar and its baseline sits at 75% of the height, which keeps
        // the digits roughly vertically centred.
        mPaint.setTextSize(h * 0.6f);
        canvas.drawText(mProgress + "%", w / 2f, h * 0.75f, mPaint);
    }
}
