/*
 * Finds the launcher activity through the package manager instead of naming it, builds it and runs
 * its posted start-up work. Then it walks the decor view tree, printing each visible view's class,
 * id name and text, indented by depth. The picture step draws the root view into a bitmap and
 * writes it as a PNG. A failure while drawing is printed instead of failing the run.
 */
package com.syderix.qrcode.scanner.reader.free;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would: the activity the manifest marks MAIN/LAUNCHER, under Robolectric.
 * Prints what the screen shows and, when run with -Drobolectric.graphicsMode=NATIVE (Robolectric's
 * drawing library exists for x86_64 Linux only), saves a picture of it as target/screen.png.
 * Run as README.md says.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        // Makes the launch intent explicit, naming the resolved activity, before buildActivity
        // receives it.
        launch.setClassName(app, found.get(0).activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(found.get(0).activityInfo.name);
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        // Runs work posted to the main looper during start-up, so the printed tree includes what
        // it adds.
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView().getRootView();
        System.out.println("Screen of " + type.getSimpleName() + ":");
        print(root, "  ");
        // Without the native graphics mode only the text listing is produced.
        if (!"NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            return;
        }
        try {
            // The bitmap takes the root's laid-out size. With the qualifiers above, a full-screen
            // root at xhdpi (2 px per dp) gives 720 x 1280 pixels.
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            File file = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: " + file.getAbsolutePath());
        } catch (Throwable e) {
            System.out.println("No picture on this machine: " + e);
        }
    }

    private static void print(View view, String indent) {
        // INVISIBLE and GONE views are skipped together with all of their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() == View.NO_ID ? "" : " #" + idName(view);
        // Text is printed only for TextViews, which include buttons and edit fields, and only when
        // it is not empty.
        String text = view instanceof TextView && ((TextView) view).getText().length() > 0
                ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    /**
     * getResourceEntryName throws for ids without a resource entry, such as ids made with
     * View.generateViewId, so the plain number is printed instead.
     */
    private static String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return String.valueOf(view.getId());
        }
    }
}
