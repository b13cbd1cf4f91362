// Stand-in for the colour-wheel picker library the first commit calls as c.b.a.* (not served):
// builds the dialog that holds the colour wheel, under the names the callers use.
package c.b.a.k;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import c.b.a.c_2;
import c.b.a.d_2;
import c.b.a.e_2;

public class b_2 {

    private final Context context;
    private String title;
    private int initialColor = Color.WHITE;
    private c_2.c_3 wheelType = c_2.c_3.FLOWER;
    private int density = 10;
    private boolean lightnessSlider;
    private d_2 onColorChangedListener;
    private e_2 onColorSelectedListener;
    private String positiveText;
    private a_2 positiveListener;
    private String negativeText;
    private DialogInterface.OnClickListener negativeListener;

    private b_2(Context context) {
        this.context = context;
    }

    public static b_2 p(Context context) {
        return new b_2(context);
    }

    /** Title. */
    public b_2 n(String title) {
        this.title = title;
        return this;
    }

    /** Initial colour. */
    public b_2 g(int color) {
        initialColor = color;
        return this;
    }

    /** Wheel type. */
    public b_2 o(c_2.c_3 wheelType) {
        this.wheelType = wheelType;
        return this;
    }

    /** Number of rings on the wheel. */
    public b_2 c(int density) {
        this.density = density;
        return this;
    }

    /** Adds a lightness slider under the wheel. */
    public b_2 h() {
        lightnessSlider = true;
        return this;
    }

    /** Told each colour the user moves to. */
    public b_2 k(d_2 listener) {
        onColorChangedListener = listener;
        return this;
    }

    /** Told the colour the user lifts the finger on. */
    public b_2 l(e_2 listener) {
        onColorSelectedListener = listener;
        return this;
    }

    /** Positive button; reports the selected colour. */
    public b_2 m(String text, a_2 listener) {
        positiveText = text;
        positiveListener = listener;
        return this;
    }

    /** Negative button. */
    public b_2 j(String text, DialogInterface.OnClickListener listener) {
        negativeText = text;
        negativeListener = listener;
        return this;
    }

    /** Builds the dialog. */
    public AlertDialog b() {
        final c_2 wheel = new c_2(context, initialColor, wheelType, density);
        wheel.setOnColorChangedListener(onColorChangedListener);
        wheel.setOnColorSelectedListener(onColorSelectedListener);

        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                context.getResources().getDisplayMetrics()));
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, 0);
        layout.addView(wheel, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        if (lightnessSlider) {
            SeekBar slider = new SeekBar(context);
            slider.setMax(100);
            slider.setProgress(Math.round(wheel.getLightness() * 100));
            slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    wheel.setLightness(progress / 100f);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = padding;
            layout.addView(slider, params);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setView(layout);
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int selectedColor = wheel.getSelectedColor();
                    if (positiveListener != null) {
                        positiveListener.a(dialog, selectedColor, new Integer[] {selectedColor});
                    }
                }
            });
        }
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, negativeListener);
        }
        return builder.create();
    }
}
