/*
 * Robolectric shadow that tests install through @Config shadows, so photo crops can run under
 * Robolectric.
 */
package com.syderix.qrcode.scanner.reader.free;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapRegionDecoder;

/** Android's decodeRegion takes null options (the photo crop passes null); Robolectric's does not. */
@Implements(BitmapRegionDecoder.class)
public class RegionDecoderTakingNullOptions extends ShadowBitmapRegionDecoder {
    @Implementation
    @Override
    protected Bitmap decodeRegion(Rect rect, BitmapFactory.Options options) {
        // Null becomes a fresh default Options before the call is passed on to Robolectric's own
        // decoder.
        return super.decodeRegion(rect, options == null ? new BitmapFactory.Options() : options);
    }
}
