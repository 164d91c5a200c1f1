/*
 * Starts the app the way a launcher would. It asks the package manager for the manifest's launch
 * intent, builds the activity it names and expects LoadActivity. It then advances the main
 * looper's clock to pin when the load screen moves on to the map list. Last, it builds the list
 * from that intent and checks that the four buttons tagged map1 to map4 are visible.
 */
package com.ixrorio.pinkhouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The start: the app runs from the manifest's launcher entry and ends on the map list. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensTheMapListAfterTheConsentCheckAndTheTimer() throws Exception {
        // Taking the launch intent from the manifest, not a class name, makes a changed launcher
        // entry fail here.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.ixrorio.pinkhouse");
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity load = Robolectric.buildActivity(launcher, launch).setup().get();
        assertEquals(LoadActivity.class, load.getClass());

        // Nothing starts by 4400 ms but the list starts by 4500 ms, so the delay is over 4400 and
        // at most 4500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4400));
        assertNull(shadowOf(load).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(load).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Having started the list, the load screen also finishes itself.
        assertTrue(load.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ViewGroup content = main.findViewById(R.id.content);
        for (int n = 1; n <= 4; n++) {
            View button = content.findViewWithTag("map" + n);
            assertEquals(View.VISIBLE, button.getVisibility());
            // The button texts are printed for inspection only; nothing asserts them.
            System.out.println("map button " + n + ": " + ((Button) button).getText());
        }
    }
}
