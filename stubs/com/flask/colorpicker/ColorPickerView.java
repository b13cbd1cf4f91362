// Stand-in for the colour-wheel picker library com.flask.colorpicker (not served):
// the wheel view, drawn in code; a touch picks the nearest colour dot.
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A wheel of colour dots in rings around the centre: the angle gives the hue and the ring the
 * saturation, from white in the centre to full colour at the rim. All dots share one lightness.
 */
public class ColorPickerView extends View {

    /**
     * FLOWER dots grow from the centre to the rim; CIRCLE dots are all one size.
     */
    public enum WHEEL_TYPE {
        FLOWER,
        CIRCLE
    }

    private final WHEEL_TYPE wheelType;
    private final int density;
    private final float[] dotHue;
    private final float[] dotSaturation;
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float hue;
    private float saturation;
    private float lightness;
    private OnColorChangedListener onColorChangedListener;
    private OnColorSelectedListener onColorSelectedListener;

    /**
     * density is the number of rings, the centre dot included; ring i holds 6 * i dots.
     */
    public ColorPickerView(Context context, int initialColor, WHEEL_TYPE wheelType, int density) {
        super(context);
        this.wheelType = wheelType;
        this.density = Math.max(2, density);

        int count = 1 + 3 * this.density * (this.density - 1);
        dotHue = new float[count];
        dotSaturation = new float[count];
        int index = 1;
        for (int ring = 1; ring < this.density; ring++) {
            int dots = 6 * ring;
            for (int dot = 0; dot < dots; dot++) {
                dotHue[index] = 360f * dot / dots;
                dotSaturation[index] = (float) ring / (this.density - 1);
                index++;
            }
        }

        float[] hsv = new float[3];
        Color.colorToHSV(initialColor, hsv);
        hue = hsv[0];
        saturation = hsv[1];
        lightness = hsv[2];

        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(dpToPx(2));
    }

    private float dpToPx(int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        onColorChangedListener = listener;
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        onColorSelectedListener = listener;
    }

    public int getSelectedColor() {
        return Color.HSVToColor(new float[] {hue, saturation, lightness});
    }

    public float getLightness() {
        return lightness;
    }

    /**
     * 0 is black, 1 full brightness. The new colour goes to the colour-changed listener.
     */
    public void setLightness(float lightness) {
        this.lightness = lightness;
        invalidate();
        if (onColorChangedListener != null) {
            onColorChangedListener.onColorChanged(getSelectedColor());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            size = Math.round(dpToPx(280));
        }
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            size = Math.min(size, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(size, size);
    }

    // Rings are one gap apart, and half a gap is left outside the last ring for its dots.
    private float ringGap() {
        return Math.min(getWidth(), getHeight()) / 2f / (density - 0.5f);
    }

    private float dotX(float dotHue, float dotSaturation) {
        double angle = Math.toRadians(dotHue);
        return getWidth() / 2f + (float) (dotSaturation * ringGap() * (density - 1) * Math.cos(angle));
    }

    private float dotY(float dotHue, float dotSaturation) {
        double angle = Math.toRadians(dotHue);
        return getHeight() / 2f - (float) (dotSaturation * ringGap() * (density - 1) * Math.sin(angle));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float gap = ringGap();
        for (int i = 0; i < dotHue.length; i++) {
            float radius = wheelType == WHEEL_TYPE.FLOWER ? gap * (0.2f + 0.3f * dotSaturation[i]) : gap * 0.4f;
            dotPaint.setColor(Color.HSVToColor(new float[] {dotHue[i], dotSaturation[i], lightness}));
            canvas.drawCircle(dotX(dotHue[i], dotSaturation[i]), dotY(dotHue[i], dotSaturation[i]),
                    radius, dotPaint);
        }
        // The marker is dark on a light wheel and light on a dark one.
        markerPaint.setColor(lightness > 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawCircle(dotX(hue, saturation), dotY(hue, saturation), gap * 0.5f, markerPaint);
    }

    /**
     * Down and move pick the dot nearest the finger and report a new colour to the colour-changed
     * listener; lifting the finger reports the colour to the colour-selected listener.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            int nearest = 0;
            float nearestDistance = Float.MAX_VALUE;
            for (int i = 0; i < dotHue.length; i++) {
                float dx = dotX(dotHue[i], dotSaturation[i]) - event.getX();
                float dy = dotY(dotHue[i], dotSaturation[i]) - event.getY();
                float distance = dx * dx + dy * dy;
                if (distance < nearestDistance) {
                    nearest = i;
                    nearestDistance = distance;
                }
            }
            if (dotHue[nearest] != hue || dotSaturation[nearest] != saturation) {
                hue = dotHue[nearest];
                saturation = dotSaturation[nearest];
                invalidate();
                if (onColorChangedListener != null) {
                    onColorChangedListener.onColorChanged(getSelectedColor());
                }
            }
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            if (onColorSelectedListener != null) {
                onColorSelectedListener.onColorSelected(getSelectedColor());
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
