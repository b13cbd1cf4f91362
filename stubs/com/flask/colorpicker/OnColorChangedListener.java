// Stand-in for the colour-wheel picker library com.flask.colorpicker (not served):
// told each colour the user moves to.
package com.flask.colorpicker;

public interface OnColorChangedListener {
    void onColorChanged(int color);
}
