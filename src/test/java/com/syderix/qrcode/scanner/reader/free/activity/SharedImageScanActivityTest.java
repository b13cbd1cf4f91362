/*
 * Drives SharedImageScanActivity under Robolectric with ACTION_SEND intents that carry PNG
 * barcodes made by MainActivityTest.png, and checks what the activity does with each one. A single
 * test shares four images in turn against the same scanned history, so the order of the steps
 * matters. The history entries and the bulk_mode setting carry over from one step to the next. The
 * steps cover a QR code that opens its result, an EAN-13 stored as an ISBN, a URL saved silently
 * in bulk mode, and an image without a barcode that shows an error dialog.
 */
package com.syderix.qrcode.scanner.reader.free.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.syderix.qrcode.scanner.reader.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import app.history.HistoryList;
import app.storage.HistoryStore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SharedImageScanActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Restricts the send intent to the app's own package and first checks that the manifest
     * resolves it to SharedImageScanActivity, so a broken intent filter fails here. It then
     * creates, starts and resumes the activity with that intent.
     */
    private SharedImageScanActivity share(Uri image) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, image)
                .setPackage(app.getPackageName());
        ResolveInfo found = app.getPackageManager().queryIntentActivities(send, 0).get(0);
        assertEquals(SharedImageScanActivity.class.getName(), found.activityInfo.name);
        return Robolectric.buildActivity(SharedImageScanActivity.class, send).setup().get();
    }

    @Test
    public void sharedImageIsDecodedSavedAndOpensItsResult() throws Exception {
        SharedImageScanActivity activity = share(MainActivityTest.png(app, BarcodeFormat.QR_CODE, "WIFI:S:home;T:WPA;P:secret;;"));
        // This list object is read again after the later shares, and its getters reflect the
        // entries added since.
        HistoryList list = new HistoryList(app, HistoryList.HistoryType.SCANNED_HISTORY);
        Intent result = shadowOf(activity).getNextStartedActivity();
        assertTrue(activity.isFinishing());
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        // The new entry's id is handed to ResultActivity under "currentID_".
        assertEquals(list.getIds().get(0), result.getStringExtra("currentID_"));
        assertEquals("WIFI:S:home;T:WPA;P:secret;;", result.getStringExtra("resultStr_"));
        // The first image-data entry is a path to a saved, non-empty file.
        assertTrue(new File(list.getImageData().get(0)).length() > 0);

        activity = share(MainActivityTest.png(app, BarcodeFormat.EAN_13, "4006381333931"));
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        // New entries are appended, so the second share sits at index 1 and its text gains an
        // "isbn:" prefix.
        assertEquals(Arrays.asList("QR CODE", "EAN 13"), list.getTypes());
        assertEquals("isbn:4006381333931", list.getResults().get(1));

        // Stays set for the rest of the test: in bulk mode a scan is saved and toasted, with no
        // activity started.
        HistoryStore.getInstance(app).putBoolean("bulk_mode", true);
        activity = share(MainActivityTest.png(app, BarcodeFormat.QR_CODE, "example.com"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("http://example.com", ShadowToast.getTextOfLatestToast());
        // The bulk-mode scan was still saved as the third entry.
        assertEquals(3, list.getResults().size());

        activity = share(MainActivityTest.png(app, null, null));
        // Advances the main looper clock by a second so that the posted work which shows the
        // dialog runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AlertDialog notFound = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.error_nothing_find),
                shadowOf(notFound).getMessage());
        assertFalse(activity.isFinishing());
        assertFalse(shadowOf(notFound).isCancelable());
        notFound.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the click, after which the activity is finishing, nothing is
        // started and the history still holds three entries.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(3, list.getResults().size());
    }
}
