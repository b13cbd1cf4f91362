// Stand-in for the pes Material ColorPicker (not served): told the colour when OK is pressed.
package com.pes.androidmaterialcolorpickerdialog;

public interface ColorPickerCallback {
    void onColorChosen(int color);
}
