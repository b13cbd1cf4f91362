package com.syderix.qrcode.scanner.reader.free.camera.widget;

import android.content.Context;

import me.dm7.barcodescanner.core.ViewFinderView;

/**
 * The app's name for dm7's ViewFinderView.
 */
public class BaseViewFinder extends ViewFinderView {

    public BaseViewFinder(Context context) {
        super(context);
    }
}
