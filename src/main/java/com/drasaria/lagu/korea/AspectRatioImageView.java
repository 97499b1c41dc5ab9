/*
 * Sizes an image view from its drawable's intrinsic aspect ratio. The constructor reads flags, an
 * optional ancestor id and two ratios from XML attributes once. onMeasure then takes the space
 * offered by the parent minus padding and can shrink it to a fraction of a matching ancestor's
 * size. It derives the missing dimension, or both, from the drawable's width-to-height proportion
 * and passes exact specs to ImageView. With no drawable, no flags set or no usable intrinsic size,
 * measuring falls back to ImageView's default.
 */
package com.drasaria.lagu.korea;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An extension of the ImageView that honors the aspect-ratio of its Drawable.
 * <p/>
 * Additional attributes are defined by this View to control the Height and
 * Width directly.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean measureHeightFromWidth;
    private final boolean measureWidthFromHeight;
    /**
     * Id of an ancestor whose size caps the viewport; -1 means none, and the lookup also needs at
     * least one ratio other than 1.0.
     */
    private final int referenceViewId;
    /**
     * Fractions of the reference ancestor's width and height allowed for this view's content, both
     * defaulting to 1.0.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);
        // Bit 0 of aspectFlags enables height-from-width and bit 1 enables
        // width-from-height. A value of 3 sets both, which fits the drawable inside the viewport.
        measureHeightFromWidth = (a
                .getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 1) == 1;
        measureWidthFromHeight = (a
                .getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 2) == 2;
        referenceViewId = a.getResourceId(
                R.styleable.AspectRatioImageView_referenceView, -1);
        widthRatio = a
                .getFloat(R.styleable.AspectRatioImageView_widthRatio,
                        1.0f);
        heightRatio = a
                .getFloat(R.styleable.AspectRatioImageView_heightRatio,
                        1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        @SuppressWarnings("unused")
        final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        @SuppressWarnings("unused")
        final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        @SuppressWarnings("unused")
        final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        @SuppressWarnings("unused")
        final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        final int lpadding = getPaddingLeft();
        final int rpadding = getPaddingRight();
        final int tpadding = getPaddingTop();
        final int bpadding = getPaddingBottom();

        final int hpadding = lpadding + rpadding;
        final int vpadding = tpadding + bpadding;

        // The available content area is the size each spec offers minus padding, whatever the spec
        // mode.
        double viewPortWidth = MeasureSpec.getSize(widthMeasureSpec)
                - hpadding;
        double viewPortHeight = MeasureSpec.getSize(heightMeasureSpec)
                - vpadding;

        if (referenceViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View referenceView = null;
            double referenceWidth;
            double referenceHeight;
            // Walks up the parent chain until a view with referenceViewId is found; the loop ends
            // at the first parent that is not a View, so a missing ancestor leaves the viewport
            // unchanged.
            ViewParent current = getParent();
            while ((referenceView = current instanceof View ? (View) current : null) != null) {
                if (referenceView.getId() == referenceViewId) {
                    final ViewGroup.LayoutParams rlp = referenceView.getLayoutParams();
                    if (rlp != null) {
                        // A positive layout width is a fixed pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so those fall back to the ancestor's already
                        // measured width.
                        if (rlp.width > 0) {
                            referenceWidth = rlp.width;
                        } else {
                            referenceWidth = referenceView.getMeasuredWidth();
                        }
                        // Scaled by the ratio, then padding removed. Example: measured width 400,
                        // widthRatio 0.5 and padding 20 give 180.
                        referenceWidth = referenceWidth * widthRatio
                                - hpadding;
                        if (rlp.height > 0) {
                            referenceHeight = rlp.height;
                            referenceHeight = referenceHeight * heightRatio
                                    - vpadding;
                        } else {
                            referenceHeight = referenceView.getMeasuredHeight();
                            referenceHeight = referenceHeight * heightRatio
                                    - vpadding;
                        }
                        // The reference size only ever shrinks the viewport: with viewport 300 and
                        // reference 180 the viewport becomes 180, and a non-positive reference is
                        // ignored.
                        if (referenceWidth > 0 && viewPortWidth > referenceWidth)
                            viewPortWidth = referenceWidth;
                        if (referenceHeight > 0
                                && viewPortHeight > referenceHeight)
                            viewPortHeight = referenceHeight;
                    }
                    break;
                } else {
                    current = referenceView.getParent();
                    continue;
                }
            }
        }

        double iw;
        double ih;

        Drawable d = getDrawable();

        if (d != null) {

            if (measureHeightFromWidth && measureWidthFromHeight) {
                iw = d.getIntrinsicWidth();
                ih = d.getIntrinsicHeight();
                if (iw > 0 && ih > 0) {
                    // Calculate appropriate width; ensure not too wide
                    iw = viewPortWidth / iw;
                    ih = viewPortHeight / ih;

                    // Fit inside by letting the smaller scale factor win. Example: viewport
                    // 300x200 and drawable 100x50 give factors 3 and 4, so the multiplier is 3 and
                    // the content is 300x150.
                    double multiplier = Math.min(Math.abs(iw), Math.abs(ih));

                    iw = d.getIntrinsicWidth();
                    ih = d.getIntrinsicHeight();
                    // Adding .5 before the int cast rounds non-negative values to the nearest
                    // pixel; padding is added back and EXACTLY forces this size on ImageView.
                    int measuredWidth = (int) (iw * multiplier + .5);
                    int measuredHeight = (int) (ih * multiplier + .5);

                    super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth
                            + hpadding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(measuredHeight
                                    + vpadding, MeasureSpec.EXACTLY));
                } else {
                    // A drawable with no intrinsic size, reported as -1 or 0, leaves nothing to
                    // scale, so default ImageView measuring applies.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (measureHeightFromWidth) {
                // Use ImageView Drawable to calculate height

                iw = d.getIntrinsicWidth();
                if (iw > 0) {
                    ih = d.getIntrinsicHeight();
                    // Height follows the viewport width at the drawable's proportion: width 300
                    // and drawable 100x50 give 150, then vertical padding is added; the width spec
                    // passes through untouched.
                    ih = viewPortWidth * ih / iw;
                    super.onMeasure(widthMeasureSpec, MeasureSpec
                            .makeMeasureSpec(
                                    (int) (ih + .5)
                                            + vpadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (measureWidthFromHeight) {
                // Use Drawable to calculate width

                ih = d.getIntrinsicHeight();
                if (ih > 0) {
                    iw = d.getIntrinsicWidth();
                    // Mirror case: height 200 and drawable 100x50 give width 400 plus horizontal
                    // padding, keeping the incoming height spec.
                    iw = viewPortHeight * iw / ih;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(
                            (int) (iw + .5)
                                    + hpadding, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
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
