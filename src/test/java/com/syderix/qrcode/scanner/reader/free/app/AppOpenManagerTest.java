/*
 * Checks under Robolectric that bringing the process to the foreground makes AppOpenManager
 * request an app-open ad. The ads stub fails that request with no fill, so the manager logs the
 * failure and shows nothing.
 */
package com.syderix.qrcode.scanner.reader.free.app;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.InitializationProvider;

import com.syderix.qrcode.scanner.reader.free.activity.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppOpenManagerTest {

    @Test
    public void appOpenAdIsRequestedWhenTheAppComesToTheForegroundAndNothingIsShown() {
        assertEquals(MyApplication.class, RuntimeEnvironment.getApplication().getClass());
        // Starting the androidx-startup provider by hand runs the library initializers, including
        // the one for ProcessLifecycleOwner. Without it the process lifecycle would not follow the
        // activity.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.syderix.qrcode.scanner.reader.free.androidx-startup");
        // Once this activity has started, the process lifecycle reaches STARTED, which should
        // produce the "onStart" log.
        Robolectric.buildActivity(SettingsActivity.class).setup();

        assertTrue(ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED));
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppOpenManager")) logged.add(item.msg);
        assertTrue(logged.toString(), logged.contains("onStart"));
        // The logged text is "error in loading, error " followed by the LoadAdError, which prints
        // as its message in the stub.
        assertTrue(logged.toString(), logged.contains("error in loading, error No fill: no ad service is reachable"));
        assertFalse(logged.contains("Will show ad."));
    }
}
