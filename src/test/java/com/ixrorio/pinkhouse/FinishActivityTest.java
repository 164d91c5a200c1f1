/*
 * Checks the finish screen under Robolectric, building each instance through open with a map file
 * name and a counter of 0. The status test reads which of the two status rows is visible before
 * and after the game's launcher activity is registered with the shadow package manager. The open
 * test taps the second child of the OK row: with the file present it expects a view intent
 * carrying a content URI, and with none it expects no start and a counter of 1.
 */
package com.ixrorio.pinkhouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** Finish screen: the game's status, and the copied map handed to it. */
@RunWith(RobolectricTestRunner.class)
public class FinishActivityTest {

    /**
     * setup() creates, starts and resumes the activity, so its views exist before a test reads
     * them; the counter starts at 0 so later counts are measured from zero.
     */
    private static FinishActivity open(String map) {
        Intent intent = new Intent().putExtra(MapActivity.MAP, map).putExtra(MapActivity.ITERATOR_AD, 0);
        return Robolectric.buildActivity(FinishActivity.class, intent).setup().get();
    }

    @Test
    public void statusShowsWhetherTheGameIsInstalled() {
        FinishActivity absent = open("map1.mcworld");
        assertEquals(View.VISIBLE, absent.findViewById(R.id.mcpeStatusFail).getVisibility());
        assertEquals(View.GONE, absent.findViewById(R.id.mcpeStatusOk).getVisibility());

        // Registering this component makes the game look installed, and the status is read from a
        // newly built activity rather than from the earlier one.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.mojang.minecraftpe", "com.mojang.minecraftpe.MainActivity"));
        FinishActivity installed = open("map1.mcworld");
        assertEquals(View.GONE, installed.findViewById(R.id.mcpeStatusFail).getVisibility());
        assertEquals(View.VISIBLE, installed.findViewById(R.id.mcpeStatusOk).getVisibility());
    }

    @Test
    public void openHandsTheCopiedMapToTheGameOrOnlyCountsTheTap() throws Exception {
        FinishActivity activity = open("map3.mcaddon");
        // The file is written after setup and before the click, so it only has to exist when the
        // tap looks for it.
        Files.write(new File(activity.getExternalFilesDir(null), "map3.mcaddon").toPath(), new byte[] {1, 2, 3});
        // The open button is found by position, as the second child of the OK row, so reordering
        // that row breaks this lookup.
        View open = ((ViewGroup) activity.findViewById(R.id.mcpeStatusOk)).getChildAt(1);
        open.performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("content://com.ixrorio.pinkhouse.fileprovider/maps/map3.mcaddon"), view.getData());
        assertEquals("application/octet-stream", view.getType());
        // The read grant lets the app receiving the intent open the content URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // No map4.mcpack was written, so the tap starts nothing and only moves the counter from 0
        // to 1.
        FinishActivity missing = open("map4.mcpack");
        ((ViewGroup) missing.findViewById(R.id.mcpeStatusOk)).getChildAt(1).performClick();
        assertNull(shadowOf(missing).getNextStartedActivity());
        assertEquals(1, missing.iteratorAd);
    }
}
