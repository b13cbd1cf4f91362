/*
 * Launches the app through the manifest's MAIN/LAUNCHER entry with the camera permission granted,
 * then checks the first screen. The scanner controls must be visible and the content frame must
 * hold a CameraPreview. The navigation drawer must carry a history item and open.
 */
package com.syderix.qrcode.scanner.reader.free;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.syderix.qrcode.scanner.reader.free.activity.MainActivity;
import com.syderix.qrcode.scanner.reader.free.utility.CameraPreview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherIntentStartsTheScannerWithItsControlsAndDrawer() {
        Application app = RuntimeEnvironment.getApplication();
        // The camera permission is granted before launch; this is the state in which the controls
        // are checked.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        // The intent is limited to this package, so the lookup only sees this app's manifest, and
        // its first match must be MainActivity.
        assertEquals(MainActivity.class.getName(), found.get(0).activityInfo.name);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        for (int id : new int[]{R.id.flash_toggle_button, R.id.image_scan_button, R.id.camera_toggle_button, R.id.seekBar}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        // The scanner view is expected as the first child of the content frame.
        View scanner = ((ViewGroup) activity.findViewById(R.id.content_frame)).getChildAt(0);
        assertTrue(scanner instanceof CameraPreview);
        NavigationView nav = activity.findViewById(R.id.nav_view);
        assertNotNull(nav.getMenu().findItem(R.id.nav_history));
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Passing false opens the drawer without animation, so isDrawerOpen is true at once with
        // no looper idling.
        drawer.openDrawer(nav, false);
        assertTrue(drawer.isDrawerOpen(nav));
    }
}
