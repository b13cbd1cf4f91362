/*
 * Asks the user for two colours in a row with the flower-wheel picker dialog and reports them
 * together through GradientCallback. The first choice is kept in the firstColor field between the
 * two dialogs, and TRANSPARENT in that field means no first colour is held. One instance handles
 * one request at a time, since a second call overwrites the Activity and shares the stored colour.
 */
package com.syderix.qrcode.scanner.reader.free.utility;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;

import com.syderix.qrcode.scanner.reader.free.R;

public class GradientColorPicker {

    private Activity activity;
    private int firstColor = Color.TRANSPARENT;

    public interface GradientCallback {
        void onColorsSelected(int firstColor, int secondColor);
        void onCancelled();
    }

    public void pickGradientColors(Activity activity, final GradientCallback callback) {
        this.activity = activity;
        try {
            showPicker(1, callback);
        } catch (Exception e) {
            // If building or showing the first dialog throws, the request ends as cancelled.
            callback.onCancelled();
        }
    }

    // type 1 picks the first colour, then opens the picker again for the second one
    private void showPicker(final int type, final GradientCallback callback) {
        String title = type == 1 ?
                activity.getString(R.string.first_gradient_color) :
                activity.getString(R.string.second_gradient_color);

        ColorPickerDialogBuilder.with(activity)
                .setTitle(title)
                .initialColor(Color.BLUE)
                .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                .density(12)
                .lightnessSliderOnly()
                .setPositiveButton(activity.getString(R.string.action_save), new ColorPickerClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int selectedColor,
                                  Integer[] allColors) {

                        if (type == 1) {
                            firstColor = selectedColor;
                            showPicker(2, callback);
                        } else {
                            // TRANSPARENT on either side counts as no colour. For example, a first
                            // choice of blue and a second of TRANSPARENT ends in onCancelled
                            // instead of a gradient.
                            if (firstColor == Color.TRANSPARENT || selectedColor == Color.TRANSPARENT) {
                                callback.onCancelled();
                            } else {
                                callback.onColorsSelected(firstColor, selectedColor);
                            }
                        }

                    }
                })
                .setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Only clears the stored first colour so a later request starts fresh; the
                        // callback is not told of the cancel.
                        firstColor = Color.TRANSPARENT;
                    }
                })
                .build()
                .show();
    }
}
