/*
 * Checks that the package's launch intent opens MainActivity, and that once created the activity
 * holds the EscPosBridge plug-in and the expected title.
 */
package com.almelia.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherStartsMainActivityWithTheEscPosBridgeLoaded() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.almelia.agent");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // Building from the launch intent runs onCreate, where the plug-ins listed in
        // capacitor.plugins.json are loaded.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertTrue(activity.getPlugin("EscPosBridge") instanceof EscPosBridgePlugin);
        assertEquals("Almelia Agent", activity.getTitle().toString());
    }
}
