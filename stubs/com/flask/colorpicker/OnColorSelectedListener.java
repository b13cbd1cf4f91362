// Stand-in for the colour-wheel picker library com.flask.colorpicker (not served):
// told the colour the user lifts the finger on.
package com.flask.colorpicker;

public interface OnColorSelectedListener {
    void onColorSelected(int color);
}
