/*
 * Sizes an ImageView so that it follows the drawable's intrinsic aspect ratio, scaling the width,
 * the height or both to fit the space the parent offers. That space can be further capped by a
 * fraction of a named ancestor's size. The constructor reads the layout attributes once into final
 * fields. onMeasure then narrows the content limits, picks a branch by which sides may adjust, and
 * passes EXACTLY specs to ImageView.onMeasure.
 */
package com.mivorio.dev546104.app964280;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean adjustWidth, adjustHeight;
    /**
     * Holds -1 when no relativeTo attribute is given, which turns off the ancestor cap.
     */
    private final int relativeToId;
    /**
     * Both ratios default to 1, and when both are 1 the ancestor cap is skipped even if
     * relativeToId is set.
     */
    private final double widthRatio, heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.AspectRatioImageView, defStyle, 0);
        // The adjust attribute is a bit set: bit 1 adjusts width and bit 2 adjusts height. A value
        // of 3 sets both, which fits the drawable inside the available box.
        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        relativeToId = a.getResourceId(R.styleable.AspectRatioImageView_relativeTo, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        // The TypedArray must not be read after recycle, so every attribute is copied into a field
        // first.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measureWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        int measureHeightMode = MeasureSpec.getMode(heightMeasureSpec);
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

        int paddedWidth = getPaddingLeft() + getPaddingRight();
        int paddedHeight = getPaddingTop() + getPaddingBottom();

        // These limits leave out padding, so they can go negative when the padding exceeds the
        // spec size.
        double maxContentWidth = MeasureSpec.getSize(widthMeasureSpec) - paddedWidth;
        double maxContentHeight = MeasureSpec.getSize(heightMeasureSpec) - paddedHeight;

        // if a view is given limit the contents width and height to the width and height of that view
        if (relativeToId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            // Walks the ancestors nearest first and stops at the first one whose id matches.
            for (View p = (View) getParent(); p != null; p = (View) p.getParent()) {

                if (p.getId() == relativeToId) {

                    ViewGroup.LayoutParams layoutParams = p.getLayoutParams();
                    if (layoutParams != null) {

                        // A positive layout width is preferred, while MATCH_PARENT or WRAP_CONTENT
                        // (both negative) fall back to the ancestor's measured width. For example,
                        // a 400 px ancestor with widthRatio 0.5 and 20 px of padding gives a cap
                        // of 180.
                        double relativeViewWidth = layoutParams.width > 0 ? layoutParams.width
                                : p.getMeasuredWidth();
                        double relativeViewWidthMax = relativeViewWidth * widthRatio - paddedWidth;

                        double relativeViewHeight = layoutParams.height > 0 ? layoutParams.height
                                : p.getMeasuredHeight();
                        double relativeViewHeightMax = relativeViewHeight * heightRatio - paddedHeight;

                        // The cap only ever shrinks the limit, and a cap of zero or less is
                        // ignored.
                        if (relativeViewWidthMax > 0 && maxContentWidth > relativeViewWidthMax)
                            maxContentWidth = relativeViewWidthMax;

                        if (relativeViewHeightMax > 0 && maxContentHeight > relativeViewHeightMax)
                            maxContentHeight = relativeViewHeightMax;
                    }
                    break;
                }
            }
        }


        Drawable d = getDrawable();
        if (d != null) {
            if (adjustWidth && adjustHeight) {
                double drawableWidth = d.getIntrinsicWidth();
                double drawableHeight = d.getIntrinsicHeight();

                // Intrinsic sizes are -1 for drawables that have none, and such drawables fall
                // back to the plain ImageView measure.
                if ((drawableWidth > 0) && (drawableHeight > 0)) {
                    // The smaller scale makes the drawable fit both limits. For limits of 300x300
                    // and a 100x50 drawable, the scales are 3 and 6, so 3 is used and the content
                    // is 300x150. Math.abs keeps the scale non-negative when padding has pushed a
                    // limit below zero.
                    double contentScale = Math.min(Math.abs(maxContentWidth / drawableWidth), Math
                            .abs(maxContentHeight / drawableHeight));

                    // Adding 0.5 before the int cast rounds non-negative sizes to the nearest
                    // pixel.
                    int pixelWidth = (int) (drawableWidth * contentScale + 0.5);
                    int pixelHeight = (int) (drawableHeight * contentScale + 0.5);

                    super
                            .onMeasure(
                                    MeasureSpec.makeMeasureSpec(pixelWidth + paddedWidth, MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec(pixelHeight + paddedHeight,
                                            MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                double drawableWidth = d.getIntrinsicWidth();

                if (drawableWidth > 0) {
                    double drawableHeight = d.getIntrinsicHeight();

                    // the height follows from the available width and the drawable's aspect ratio
                    double requiredDrawableHeight = drawableHeight * maxContentWidth / drawableWidth;

                    // With a 200 px width limit and a 100x50 drawable, the height is 50*200/100 =
                    // 100. The width spec is passed on unchanged.
                    int pixelHeight = (int) (requiredDrawableHeight + 0.5);

                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(pixelHeight + paddedHeight,
                            MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

            } else if (adjustHeight) {
                double drawableHeight = d.getIntrinsicHeight();

                if (drawableHeight > 0) {
                    double drawableWidth = d.getIntrinsicWidth();

                    // Mirrors the width case: with a 90 px height limit and a 100x50 drawable, the
                    // width is 100*90/50 = 180.
                    double requiredDrawableWidth = drawableWidth * maxContentHeight / drawableHeight;

                    int pixelWidth = (int) (requiredDrawableWidth + 0.5);

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(pixelWidth + paddedWidth, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // An adjust value of 0 measures like a plain ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
