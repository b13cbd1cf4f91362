/*
 * Checks that, while the ad stubs answer no fill, a click on a history row starts ResultActivity
 * right away, with no looper idling in between. It also checks that the banner containers of
 * HistoryActivity and MainActivity end with no visible child.
 */
package com.syderix.qrcode.scanner.reader.free.utility;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.syderix.qrcode.scanner.reader.free.R;
import com.syderix.qrcode.scanner.reader.free.activity.HistoryActivity;
import com.syderix.qrcode.scanner.reader.free.activity.MainActivity;
import com.syderix.qrcode.scanner.reader.free.activity.ResultActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import app.history.HistoryList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    /** Whether the random skip draws or the load answers no fill, no ad is ever shown. */
    private static void assertEmpty(Activity activity, int containerId) {
        // A container with no children passes, because the loop then checks nothing.
        ViewGroup container = activity.findViewById(containerId);
        for (int i = 0; i < container.getChildCount(); i++) {
            assertNotEquals(View.VISIBLE, container.getChildAt(i).getVisibility());
        }
    }

    @Test
    public void withNoFillAnOpenWaitingOnAnInterstitialGoesOnAtOnceAndBannersStayEmpty() {
        Application app = RuntimeEnvironment.getApplication();
        // Seeds one scanned entry before HistoryActivity is built, so the list has a row to click.
        new HistoryList(app, HistoryList.HistoryType.SCANNED_HISTORY)
                .addOrUpdate("id1", "QR CODE", "hello", "empty", "01.01.2024 10:00", "-16777216", "true", "false", "empty");
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        RecyclerView list = history.findViewById(R.id.recycler_view);
        // Forces a measure and layout at 1080x1920 so that the adapter binds the first row and it
        // exists as child 0.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);

        list.getChildAt(0).findViewById(R.id.item_history_layout).performClick();
        // The start is checked straight after the click, so it cannot depend on an ad callback
        // posted to the looper.
        assertEquals(ResultActivity.class.getName(), shadowOf(history).getNextStartedActivity().getComponent().getClassName());

        // The camera permission and a camera registered at id 0 let MainActivity's setup find a
        // camera. A fresh CameraInfo faces back.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        ShadowCamera.addCameraInfo(0, back);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the posted work, including each AdView's posted no-fill answer, before the
        // containers are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEmpty(history, R.id.adViewHistory);
        assertEmpty(main, R.id.adViewScan);
        assertEmpty(main, R.id.adViewExit);
    }
}
