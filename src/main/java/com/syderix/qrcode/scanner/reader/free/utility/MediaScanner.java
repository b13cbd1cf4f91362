/*
 * Constructing the object connects to the media scanner; once connected it asks for the stored
 * path to be scanned, and when that scan completes it disconnects, so each instance handles one
 * file.
 */
package com.syderix.qrcode.scanner.reader.free.utility;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
    private String path;
    private MediaScannerConnection scanner;

    public MediaScanner(Context context, String path) {
        this.path = path;
        scanner = new MediaScannerConnection(context, this);
        scanner.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        scanner.scanFile(path, null);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        scanner.disconnect();
    }
}
