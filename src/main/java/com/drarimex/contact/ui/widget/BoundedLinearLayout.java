/*
 * A LinearLayout that caps its measured width and height at optional pixel limits read from layout
 * attributes. The constructor reads both limits once. onMeasure then shrinks the size inside each
 * incoming MeasureSpec to its limit, keeps the parent's measure mode, and hands the adjusted specs
 * to LinearLayout.
 */
package com.drarimex.contact.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.drarimex.contact.R;

public class BoundedLinearLayout extends LinearLayout {

    private final int maxWidth;
    private final int maxHeight;

    public BoundedLinearLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // read attributes
        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.BoundedView);
        // A missing attribute yields 0, which onMeasure treats as no limit on that axis.
        maxWidth = attributes.getDimensionPixelSize(R.styleable.BoundedView_bounded_width, 0);
        maxHeight = attributes.getDimensionPixelSize(R.styleable.BoundedView_bounded_height, 0);
        attributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Only a positive limit smaller than the offered size applies. With maxWidth 300, an
        // offered 500 becomes a 300 spec with the same mode, while an offered 200 stays 200.
        if (0 < maxWidth && maxWidth < measuredWidth) {
            int measuredMode = MeasureSpec.getMode(widthMeasureSpec);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, measuredMode);
        }
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (0 < maxHeight && maxHeight < measuredHeight) {
            int measuredMode = MeasureSpec.getMode(heightMeasureSpec);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, measuredMode);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
