// Stand-in for the colour-wheel picker library the first commit calls as c.b.a.* (not served):
// told the selected colour when the dialog's positive button is pressed.
package c.b.a.k;

import android.content.DialogInterface;

public interface a_2 {
    void a(DialogInterface dialog, int selectedColor, Integer[] allColors);
}
