/*
 * Measures an ImageView so its drawable fills the space offered while keeping the drawable's
 * width-to-height proportion. The constructor reads from styled attributes which dimensions to
 * adjust, an optional ancestor ID and two scale ratios. onMeasure caps the available content size
 * by the scaled size of that ancestor, if found, then turns the drawable's intrinsic size into
 * exact measure specs. Without a drawable, without an adjustment flag, or with a non-positive
 * intrinsic size, it falls back to the default measurement.
 */
package com.cymelia.gsdcysdvcytccft;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that resizes its Drawable so that it fits the available area,
 * while maintaining the Drawable's aspect ratio. If the ImageView is wrapped inside
 * another View, you may specify the wrapper's ID with the 'parentId' attribute,
 * which can be used to avoid the Drawable exceeding the wrapper's bounds.
 */
public class AspectRatioImageView extends ImageView {

    /**
     * Bit flags from one attribute: bit 1 sets adjustWidth and bit 2 sets adjustHeight, so a value
     * of 3 sets both.
     */
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    /**
     * -1 means no ancestor is named, which skips the ancestor search.
     */
    private final int parentId;
    /**
     * Multiplies the ancestor's width before it caps the content width; 1 by default.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The numeric indexes read below are positions in the R.styleable.AspectRatioImageView
        // array.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        adjustWidth = (attributes.getInt(0, 0) & 1) == 1;
        adjustHeight = (attributes.getInt(0, 0) & 2) == 2;

        parentId = attributes.getResourceId(2, -1);

        widthRatio = attributes.getFloat(3, 1);
        heightRatio = attributes.getFloat(1, 1);

        // Must come after every read, since the TypedArray cannot be used once recycled.
        attributes.recycle();
    }

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int innerWidth = getPaddingLeft() + getPaddingRight();
        int innerHeight = getPaddingTop() + getPaddingBottom();

        // Content space available, with padding removed from the size the parent offers.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - innerWidth;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - innerHeight;
        // With both ratios at 1 the ancestor is never consulted, even when parentId is set.
        if ((parentId != -1) && ((widthRatio != 1) || (heightRatio != 1))) {
            View ancestor;
            ViewParent parent = this.getParent();
            while (parent != null) {
                ancestor = (View) parent;
                if (ancestor.getId() == parentId) {
                    ViewGroup.LayoutParams layoutParams = ancestor.getLayoutParams();
                    if (layoutParams != null) {
                        // A positive layout width is used directly; MATCH_PARENT or WRAP_CONTENT
                        // (negative) falls back to the measured width. Example: width 400, ratio
                        // 0.5, padding 20 gives 180.
                        double parentWidth = (layoutParams.width > 0) ? (((layoutParams.width * widthRatio) - innerWidth)) :
                                (((ancestor.getMeasuredWidth() * widthRatio)) - innerWidth);
                        double parentHeight = (layoutParams.height > 0) ? (((layoutParams.height * heightRatio) - innerHeight)) :
                                (((ancestor.getMeasuredHeight() * heightRatio) - innerHeight));
                        // Never exceed the wrapper's scaled bounds.
                        maxHeight = ((parentHeight > 0.0) && (maxHeight > parentHeight)) ? parentHeight : maxHeight;
                        maxWidth = ((parentWidth > 0.0) && (maxWidth > parentWidth)) ? parentWidth : maxWidth;
                    }
                    // Stops at the first ancestor whose ID matches, whether or not it has layout
                    // params.
                    break;
                }
                parent = parent.getParent();
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (adjustWidth && adjustHeight) {
                double width = (double) drawable.getIntrinsicWidth();
                double height = (double) drawable.getIntrinsicHeight();
                if ((width > 0) && (height > 0)) {
                    // The smaller scale keeps both sides inside the bounds. Example: bounds
                    // 300x300, drawable 600x400 gives min(0.5, 0.75) = 0.5, so 300x200 plus
                    // padding.
                    double scale = Math.min(Math.abs(maxWidth / width), Math.abs(maxHeight / height));
                    // Adding 0.5 before the int cast rounds to the nearest pixel.
                    int imageWidth = (int)((width * scale) + 0.5) + innerWidth;
                    int imageHeight = (int)((height * scale) + 0.5) + innerHeight;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                double width = (double) (drawable.getIntrinsicWidth());
                if (width > 0) {
                    // Keeps the width spec and derives an exact height from maxWidth. Example:
                    // maxWidth 300, drawable 600x400 gives 200 plus vertical padding.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)((maxWidth * ((double) drawable.getIntrinsicHeight()) / width) + 0.5) + innerHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                double height = (double) drawable.getIntrinsicHeight();
                if (height > 0) {
                    // Mirror of the width case: the exact width is maxHeight times the drawable's
                    // width-to-height ratio, plus horizontal padding.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)((maxHeight * ((double) drawable.getIntrinsicWidth()) / height) + 0.5) + innerWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
