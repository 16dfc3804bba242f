/*
 * A text view that paints a filled circle behind its text. The fill color and an inset width come
 * from theme attributes at construction, can be replaced through the setters, and are read on
 * every onDraw. onDraw draws the circle with the fill paint and then lets TextView draw the text
 * on top.
 */
package com.drarimex.contact.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.drarimex.contact.R;
import com.drarimex.contact.utils.Log;

public class CircularView extends AppCompatTextView {

    private static final String TAG = CircularView.class.getSimpleName();
    private float strokeWidth=0;
    private int strokeColor;
    private int solidColor;
    Paint strokePaint, fillPaint;

    public CircularView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CircularView, 0, 0);
        try {
            // getDimension resolves the width to pixels. A missing attribute gives 0, so the fill
            // circle then uses the full radius.
            strokeWidth = typedArray.getDimension(R.styleable.CircularView_circleStrokeWidth, 0f );
            // Both colors fall back to the black color resource when their attributes are not set.
            strokeColor = typedArray.getColor(R.styleable.CircularView_circleStrokeColor,
                    getResources().getColor(R.color.black));
            solidColor = typedArray.getColor(R.styleable.CircularView_circleSolidColor,
                    getResources().getColor(R.color.black));
        } finally {
            // Recycling in finally returns the TypedArray even if reading one of the values
            // throws.
            typedArray.recycle();
        }
        initPaints();

    }

    private void initPaints() {
        // Both paints use anti-aliasing so the circle edge is smoothed.
        fillPaint = new Paint();
        fillPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        strokePaint = new Paint();
        strokePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * Overrides View.getSolidColor, so anything in View that asks for the solid color receives the
     * configured fill color.
     */
    @Override
    public int getSolidColor() {
        return solidColor;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Log.info(TAG, "onDraw: ");
        fillPaint.setColor(solidColor);
        int h = getHeight();
        int w = getWidth();
        Log.info(TAG, "onDraw: "+w+" "+h);
        int radius;
        // The radius is half the smaller side and the centre sits in the middle of the view. For a
        // 100x60 view this gives centre (50,30), with a fill radius of 30 minus strokeWidth.
        if (h < w) {
            radius=h/2;
        }else{
            radius=w/2;
        }
        // The circle is drawn before super.onDraw so that the text lands on top of it.
        canvas.drawCircle(w/2, h/2, radius-strokeWidth, fillPaint);
        super.onDraw(canvas);
    }

    public void setSolidColor(int solidColor) {
        this.solidColor = solidColor;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    /**
     * Takes a dp value and converts it to pixels with the display density. For example, 2 at
     * density 3 becomes 6 px, which matches the pixel value the constructor reads.
     */
    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth*getContext().getResources().getDisplayMetrics().density;
    }
}
