// Stand-in for the tooltip library com.github.florent37.viewtooltip (not served): shows a text
// in a rounded bubble beside a view.
package com.github.florent37.viewtooltip;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class ViewTooltip {

    /** Side of the view the bubble is shown on. */
    public enum Position {
        TOP,
        BOTTOM
    }

    private final Activity activity;
    private final View anchor;
    private boolean autoHide;
    private long duration;
    private int color = Color.DKGRAY;
    private int corner;
    private Position position = Position.BOTTOM;
    private String text;

    private ViewTooltip(Activity activity, View anchor) {
        this.activity = activity;
        this.anchor = anchor;
    }

    /** A tooltip for the view. */
    public static ViewTooltip on(Activity activity, View anchor) {
        return new ViewTooltip(activity, anchor);
    }

    /** With autoHide, the bubble closes after duration milliseconds. */
    public ViewTooltip autoHide(boolean autoHide, long duration) {
        this.autoHide = autoHide;
        this.duration = duration;
        return this;
    }

    /** Bubble colour. */
    public ViewTooltip color(int color) {
        this.color = color;
        return this;
    }

    /** Corner radius in pixels. */
    public ViewTooltip corner(int corner) {
        this.corner = corner;
        return this;
    }

    /** Side of the view. */
    public ViewTooltip position(Position position) {
        this.position = position;
        return this;
    }

    /** Text. */
    public ViewTooltip text(String text) {
        this.text = text;
        return this;
    }

    /**
     * Shows the bubble centred on the view, below or above it. A tap on the bubble closes it.
     */
    public void show() {
        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                activity.getResources().getDisplayMetrics()));
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(corner);

        TextView textView = new TextView(activity);
        textView.setText(text);
        textView.setTextColor(Color.WHITE);
        textView.setPadding(padding, padding, padding, padding);
        textView.setBackground(background);
        textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        final PopupWindow popup = new PopupWindow(textView,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });

        int x = (anchor.getWidth() - textView.getMeasuredWidth()) / 2;
        int y = position == Position.BOTTOM ? 0 : -anchor.getHeight() - textView.getMeasuredHeight();
        popup.showAsDropDown(anchor, x, y);

        if (autoHide) {
            anchor.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (popup.isShowing() && !activity.isFinishing()) {
                        popup.dismiss();
                    }
                }
            }, duration);
        }
    }
}
