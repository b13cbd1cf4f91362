package com.syderix.qrcode.scanner.reader.free.camera;

import android.content.Context;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * The app's name for dm7's ZXingScannerView; ALL_FORMATS and ResultHandler are inherited.
 */
public class ScannerView extends ZXingScannerView {

    public ScannerView(Context context) {
        super(context);
    }
}
