package com.jaltanex.smoocci;

import static org.junit.Assert.assertTrue;

import com.jaltanex.smoocci.ui.StartActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Launch with the backend unreachable (runs after the base's @Before, before the app first reads the address). */
public class LaunchOfflineTest extends AppTestBase {

    @Before
    public void pointAppAtNoBackend() {
        // Nothing listens on port 1 of the loopback address, so app/status fails at once instead
        // of waiting for a timeout.
        System.setProperty("smoocci.server", "http://127.0.0.1:1");
    }

    @Test
    public void unreachableBackendShowsNetworkError() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        waitUntil("network error toast", () -> ShadowToast.showedToast(activity.getString(R.string.network_error)));
        // After the error the start screen closes itself.
        assertTrue(activity.isFinishing());
    }
}
