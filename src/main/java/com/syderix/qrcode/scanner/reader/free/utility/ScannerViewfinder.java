/*
 * Sets up the barcode scanner's viewfinder as a square frame with a laser line, its border tinted
 * with the primary colour of the Context's theme.
 */
package com.syderix.qrcode.scanner.reader.free.utility;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.TypedValue;

import com.syderix.qrcode.scanner.reader.free.R;
import me.dm7.barcodescanner.core.ViewFinderView;

public class ScannerViewfinder extends ViewFinderView {

    private Context context;

    public ScannerViewfinder(Context context) {
        super(context);
        this.context = context;
        initViewfinder();
    }

    private void initViewfinder() {
        // Border takes the theme's primary colour
        int customAttributeId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.attr.colorPrimary : getResources().getIdentifier(
                "colorPrimary", "attr", context.getPackageName());
        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(customAttributeId, outValue, true);

        setSquareViewFinder(true);
        setBorderColor(outValue.data);
        setLaserEnabled(true);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
