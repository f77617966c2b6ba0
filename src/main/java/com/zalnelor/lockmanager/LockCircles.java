/*
 * Custom view that draws a row of four filled circles showing how many PIN digits have been typed.
 * The circles turn green for progress, red for a wrong code and back to the base colour on reset.
 * Each circle has its own Paint; click, incorrect and reset change those colours and call
 * invalidate so that draw repaints them.
 */
package com.zalnelor.lockmanager;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

public class LockCircles extends View {

    /**
     * Constants
     */
    public static class Color {
        public static final int TRANSPARENT = android.graphics.Color.TRANSPARENT;
        /**
         * ARGB colour strings: the first byte is alpha, so all three fill colours are translucent.
         */
        public static final int BASE = android.graphics.Color.parseColor("#28ffffff");
        public static final int RED = android.graphics.Color.parseColor("#60ff0000");
        public static final int GREEN = android.graphics.Color.parseColor("#4000ff00");
    }

    /**
     * Paints for the circles from left to right; only their colours change after construction.
     */
    private Paint paint1;
    private Paint paint2;
    private Paint paint3;
    private Paint paint4;

    /**
     * Kept only so dpToPx can read the display density.
     */
    private Context context;

    public LockCircles(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;

        paint1 = new Paint();
        paint1.setColor(Color.BASE);
        paint1.setStyle(Paint.Style.FILL);

        paint2 = new Paint();
        paint2.setColor(Color.BASE);
        paint2.setStyle(Paint.Style.FILL);

        paint3 = new Paint();
        paint3.setColor(Color.BASE);
        paint3.setStyle(Paint.Style.FILL);

        paint4 = new Paint();
        paint4.setColor(Color.BASE);
        paint4.setStyle(Paint.Style.FILL);
    }

    public LockCircles(Context context) {
        super(context);
        this.context = context;

        paint1 = new Paint();
        paint1.setColor(Color.BASE);
        paint1.setStyle(Paint.Style.FILL);

        paint2 = new Paint();
        paint2.setColor(Color.BASE);
        paint2.setStyle(Paint.Style.FILL);

        paint3 = new Paint();
        paint3.setColor(Color.BASE);
        paint3.setStyle(Paint.Style.FILL);

        paint4 = new Paint();
        paint4.setColor(Color.BASE);
        paint4.setStyle(Paint.Style.FILL);
    }

    /**
     * Converts dp to pixels as dp × densityDpi / 160, truncated to an int. Example: at 480 dpi, 20
     * dp becomes 60 px.
     */
    private int dpToPx(int valueInDp) {
        Resources r = context.getResources();
        DisplayMetrics metrics = r.getDisplayMetrics();
        float px = valueInDp * (metrics.densityDpi / 160f);
        return (int) px;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Circles sit 30 dp and 90 dp either side of the centre, so centres are 60 dp apart and,
        // with a 20 dp radius, leave 20 dp gaps. Example: width 1080 px at 480 dpi gives centres
        // at 270, 450, 630 and 810 px, radius 60 px, 75 px from the top.
        int width = canvas.getWidth();
        int top = dpToPx(25);
        int radius = dpToPx(20);

        canvas.drawColor(Color.TRANSPARENT);
        canvas.drawCircle((width / 2 - dpToPx(30)) - dpToPx(60), top, radius, paint1);
        canvas.drawCircle((width / 2 - dpToPx(30)), top, radius, paint2);
        canvas.drawCircle((width / 2 + dpToPx(30)), top, radius, paint3);
        canvas.drawCircle((width / 2 + dpToPx(30)) + dpToPx(60), top, radius, paint4);
    }

    /**
     * Fills the first index circles green and the rest base. Any index other than 1 to 3 leaves
     * the circles unchanged, so the fourth circle never turns green here.
     */
    public void click(int index) {
        if (index == 1) {
            paint1.setColor(Color.GREEN);
            paint2.setColor(Color.BASE);
            paint3.setColor(Color.BASE);
            paint4.setColor(Color.BASE);
            invalidate();
        } else if (index == 2) {
            paint1.setColor(Color.GREEN);
            paint2.setColor(Color.GREEN);
            paint3.setColor(Color.BASE);
            paint4.setColor(Color.BASE);
            invalidate();
        } else if (index == 3) {
            paint1.setColor(Color.GREEN);
            paint2.setColor(Color.GREEN);
            paint3.setColor(Color.GREEN);
            paint4.setColor(Color.BASE);
            invalidate();
        }
    }

    /**
     * Marks all four circles red; LockManager's timer clears them later through reset.
     */
    public void incorrect() {
        paint1.setColor(Color.RED);
        paint2.setColor(Color.RED);
        paint3.setColor(Color.RED);
        paint4.setColor(Color.RED);
        invalidate();
    }

    public void reset() {
        paint1.setColor(Color.BASE);
        paint2.setColor(Color.BASE);
        paint3.setColor(Color.BASE);
        paint4.setColor(Color.BASE);
        invalidate();
    }

}
