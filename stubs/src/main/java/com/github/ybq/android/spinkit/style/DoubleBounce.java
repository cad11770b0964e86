/*
 * Draws two concentric red circles whose radii, as fractions of half the bounds' shorter side,
 * follow a sine over a 2000 ms cycle and always sum to one; start keeps it redrawing until stop.
 */
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * Stand-in for the spin-kit library's DoubleBounce, which no registry serves: two circles, one
 * inside the other, that grow and shrink in turn while the progress bar runs.
 */
public class DoubleBounce extends Drawable implements Animatable {

    private static final long PERIOD_MS = 2000;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean running;

    public DoubleBounce() {
        paint.setColor(0xFFE50914);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float radius = Math.min(b.width(), b.height()) / 2f;
        double phase = (SystemClock.uptimeMillis() % PERIOD_MS) * 2 * Math.PI / PERIOD_MS;
        float scale = (float) (0.5 + 0.5 * Math.sin(phase));
        paint.setAlpha(153);
        canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), radius * scale, paint);
        paint.setAlpha(153);
        canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), radius * (1 - scale), paint);
        if (running) {
            invalidateSelf();
        }
    }

    @Override
    public void start() {
        running = true;
        invalidateSelf();
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
