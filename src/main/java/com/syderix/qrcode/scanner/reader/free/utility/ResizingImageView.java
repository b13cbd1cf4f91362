/*
 * Image view that sizes itself from the drawable's intrinsic size, converted as dp, whenever
 * neither dimension is fixed by its parent. It keeps the drawable's aspect ratio and caps the size
 * at the limits stored by setMaxWidth and setMaxHeight.
 */
package com.syderix.qrcode.scanner.reader.free.utility;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

public class ResizingImageView extends ImageView {
    /**
     * Copies of the values given to setMaxWidth and setMaxHeight, kept because onMeasure reads
     * them. They stay 0 if those setters are never called.
     */
    private int maxWidthValue;
    private int maxHeightValue;
    public ResizingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        Drawable image = getDrawable();
        if (image != null) {
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);

            int widthLimit = maxWidthValue;
            int heightLimit = maxHeightValue;

            // When either side is EXACTLY, or there is no drawable, the size from super.onMeasure
            // stands. An AT_MOST bound can only tighten the matching limit.
            if (widthMode != MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY) {
                if (widthMode == MeasureSpec.AT_MOST) {
                    widthLimit = Math.min(widthSize, widthLimit);
                }
                if (heightMode == MeasureSpec.AT_MOST) {
                    heightLimit = Math.min(heightSize, heightLimit);
                }
                // Example: a 100 by 50 drawable at density 2.0 gives 200 by 100 and a ratio of 2.
                // With a width limit of 150, the width becomes 150 and the height 75, and
                // recomputing the width from that height gives 150 again.
                int resizedWidthByPixels = dpToPx(image.getIntrinsicWidth());
                int resizedHeightByPixels = dpToPx(image.getIntrinsicHeight());
                float ratio = (float) resizedWidthByPixels / (float) resizedHeightByPixels;
                resizedWidthByPixels = Math.max(resizedWidthByPixels, getSuggestedMinimumWidth());
                resizedWidthByPixels = Math.min(resizedWidthByPixels, widthLimit);
                resizedHeightByPixels = (int) (resizedWidthByPixels / ratio);
                resizedHeightByPixels = Math.max(resizedHeightByPixels, getSuggestedMinimumHeight());
                resizedHeightByPixels = Math.min(resizedHeightByPixels, heightLimit);
                resizedWidthByPixels = (int) (resizedHeightByPixels * ratio);

                // Clamping the height and recomputing the width can push the width past its limit
                // again. In that case the width limit wins and the height is derived from the
                // ratio once more.
                if (resizedWidthByPixels > widthLimit) {
                    resizedWidthByPixels = widthLimit;
                    resizedHeightByPixels = (int) (resizedWidthByPixels / ratio);
                }
                setMeasuredDimension(resizedWidthByPixels, resizedHeightByPixels);
            }
        }
    }

    @Override
    public void setMaxHeight(int maxPixels) {
        super.setMaxHeight(maxPixels);
        maxHeightValue = maxPixels;
    }

    @Override
    public void setMaxWidth(int maxPixels) {
        super.setMaxWidth(maxPixels);
        maxWidthValue = maxPixels;
    }
}
