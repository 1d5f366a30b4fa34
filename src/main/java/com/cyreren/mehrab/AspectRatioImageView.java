/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio. The constructor reads XML
 * attributes once into final fields: which dimensions to adjust, an optional ancestor view id, and
 * width and height ratios. onMeasure first takes the available content box from the measure specs
 * and may shrink it to a fraction of that ancestor's size. It then derives the adjusted dimension
 * or dimensions from the drawable's proportions and passes exact specs to ImageView's own
 * measuring.
 */
package com.cyreren.mehrab;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * Set from the adjust attribute's bit flags; with neither flag set, onMeasure leaves measuring
     * to ImageView with the specs it was given.
     */
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int parentViewId;
    /**
     * Fractions of the ancestor's width and height used as caps; both default to 1, and when both
     * are 1 the ancestor is not looked up at all.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
                defStyle, 0);

        // Bit 0 adjusts the width, bit 1 the height
        int adjust = a.getInt(R.styleable.AspectRatioImageView_adjust, 0);
        adjustWidth = (adjust & 0x01) == 1;
        adjustHeight = (adjust & 0x02) == 0x02;
        // NO_ID means no ancestor cap; onMeasure checks for this value.
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

        // The TypedArray must be recycled after reading; every value needed later has already been
        // copied into the final fields.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int hPadding = getPaddingLeft() + getPaddingRight();
        final int vPadding = getPaddingTop() + getPaddingBottom();
        // Content size available from the specs, with padding excluded; the adjusted dimensions
        // are computed against these values and the padding is added back afterwards.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

        if (parentViewId != View.NO_ID && (widthRatio != 1D || heightRatio != 1D)) {
            View parent = (View) this.getParent();

            // Walks up from the direct parent until a view whose id is parentViewId is found, and
            // stops at the first match.
            while (parent != null) {
                if (parent.getId() == parentViewId) {
                    ViewGroup.LayoutParams params = parent.getLayoutParams();

                    if (params != null) {
                        // A positive layout width is an explicit pixel size, while MATCH_PARENT
                        // and WRAP_CONTENT are negative constants, so the ancestor's last measured
                        // width is used instead. For example, a width of 1000 with widthRatio 0.5
                        // and 20 px of horizontal padding gives a cap of 480.
                        double pWidth = params.width > 0 ? params.width :
                            parent.getMeasuredWidth();
                        double pHeight = 0D;
                        pWidth = pWidth * widthRatio - hPadding;

                        if (params.height > 0)
                            pHeight = params.height * heightRatio - vPadding;
                        else
                            pHeight = parent.getMeasuredHeight() * heightRatio - vPadding;

                        // A cap only ever tightens the limit, and a non-positive result, such as
                        // one from an ancestor not measured yet, is ignored.
                        if (pWidth > 0 && maxWidth > pWidth)
                            maxWidth = pWidth;

                        if (pHeight > 0 && maxHeight > pHeight)
                            maxHeight = pHeight;
                    }

                    break;
                } else
                    parent = (View) parent.getParent();
            }
        }

        final Drawable drawable = getDrawable();

        if (drawable != null) {
            if (adjustWidth && adjustHeight) {
                double dwidth = drawable.getIntrinsicWidth();
                double dheight = drawable.getIntrinsicHeight();

                // Uses the smaller scale so the image fits both limits: a 200x100 drawable in a
                // 480x300 box gives min(2.4, 3.0) = 2.4, so 480x240 plus padding.
                if (dwidth > 0 && dheight > 0) {
                    double multiplier = Math.min(Math.abs(maxWidth / dwidth),
                            Math.abs(maxHeight / dheight));
                    // Adding 0.5 before the int cast rounds to the nearest pixel.
                    double measuredWidth = (int) (dwidth * multiplier + 0.5) + hPadding;
                    double measuredHeight = (int) (dheight * multiplier + 0.5) + vPadding;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (measuredWidth), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (measuredHeight), MeasureSpec.EXACTLY)
                        );
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (adjustWidth) {
                double dwidth = drawable.getIntrinsicWidth();
                double dheight = drawable.getIntrinsicHeight();

                // Drawables with no intrinsic size report -1, so this guard falls back to default
                // measuring and keeps dwidth out of the division below.
                if (dwidth > 0) {
                    double measuredWidth = 0;
                    double measuredHeight = 0;

                    measuredWidth = maxWidth;
                    // The width spec is passed on unchanged and only the height is forced: with
                    // maxWidth 480 and a 200x100 drawable, the height becomes 240 plus vertical
                    // padding.
                    measuredHeight = (int) (((measuredWidth * dheight) / dwidth) + 0.5) + vPadding;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                            (int) measuredHeight, MeasureSpec.EXACTLY
                        ));
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (adjustHeight) {
                double dwidth = drawable.getIntrinsicWidth();
                double dheight = drawable.getIntrinsicHeight();

                if (dheight > 0) {
                    double measuredWidth = 0;
                    double measuredHeight = 0;

                    measuredHeight = maxHeight;
                    // Mirror of the width case: the width follows from maxHeight and the
                    // drawable's proportions, while the height spec stays as given.
                    measuredWidth = (int) (((measuredHeight * dwidth) / dheight) + 0.5) + hPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(
                            (int) measuredWidth, MeasureSpec.EXACTLY
                        ), heightMeasureSpec);
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
