/*
 * Tests the map page. Each test builds it through open with a map key and a counter of 0, then
 * sets the rated flag, which decides whether a rate dialog follows a fresh copy. Install copies a
 * raw resource into the external files directory off the main thread. awaitCopy drives the main
 * looper until that result is posted. The tests then check the finish screen, the store intents
 * and the dialog's single showing. Back pressed mid-copy must leave neither a file nor a started
 * activity.
 */
package com.ixrorio.pinkhouse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/** Map page, install, rate and interrupt. */
@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    private static MapActivity open(String map, boolean rated) {
        Intent intent = new Intent().putExtra(MainActivity.MAP, map).putExtra(MainActivity.ITERATOR_AD, 0);
        MapActivity activity = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        // setRate runs after setup, so it shapes only later clicks, not what the page showed when
        // created.
        activity.setRate(rated);
        return activity;
    }

    /** The copy posts its result from its own thread after a one-second pause. */
    private static void awaitCopy() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // The queue stays idle until the worker posts, so this polls up to 100 times 50 ms, five
        // seconds, before the final idle runs whatever arrived.
        for (int i = 0; i < 100 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pageShowsTheKeysResourcesAndNamesTheFileByTheRule() {
        // For map3 the page shows the map3 string and drawable and the map3map3 screenshot, and
        // the file name takes the suffix the key selects: map3 gives .mcaddon, map2 .mcworld and
        // map4 .mcpack.
        MapActivity activity = open("map3", false);
        assertEquals(activity.getString(R.string.map3), ((TextView) activity.findViewById(R.id.mapName)).getText().toString());
        assertEquals(R.drawable.map3, shadowOf(((ImageView) activity.findViewById(R.id.mapImg)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.map3map3, shadowOf(((ImageView) activity.findViewById(R.id.mapScr)).getDrawable()).getCreatedFromResId());
        assertEquals("map3.mcaddon", activity.mapName);
        assertEquals("map2.mcworld", open("map2", false).mapName);
        assertEquals("map4.mcpack", open("map4", false).mapName);
    }

    @Test
    public void installCopiesTheMapOnceThenOpensTheFinishScreen() throws Exception {
        // Rated is true, so no dialog follows the copy and the finish screen is the only start.
        MapActivity activity = open("map1", true);
        View install = activity.findViewById(R.id.mapInstall);
        View progress = activity.findViewById(R.id.mapPb);
        install.performClick();
        // While copying, the button is disabled and the progress bar shown, so a second tap cannot
        // start another copy.
        assertFalse(install.isEnabled());
        assertEquals(View.VISIBLE, progress.getVisibility());

        awaitCopy();
        assertTrue(install.isEnabled());
        assertEquals(View.GONE, progress.getVisibility());
        File file = new File(activity.getExternalFilesDir(null), "map1.mcworld");
        // The copied file must match the raw resource byte for byte.
        try (InputStream raw = activity.getResources().openRawResource(R.raw.map1)) {
            assertArrayEquals(raw.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
        Intent finish = shadowOf(activity).getNextStartedActivity();
        assertEquals(FinishActivity.class.getName(), finish.getComponent().getClassName());
        assertEquals("map1.mcworld", finish.getStringExtra(MapActivity.MAP));

        // A file of the same length counts as copied: the finish screen opens at once, untouched.
        byte[] sameLength = new byte[(int) file.length()];
        // Overwriting with zeros of equal length shows the check compares only length. The second
        // click needs no looper idling, leaves the button enabled and keeps the zeros.
        Files.write(file.toPath(), sameLength);
        install.performClick();
        assertTrue(install.isEnabled());
        assertEquals(FinishActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertArrayEquals(sameLength, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void likeOpensTheFinishScreenAndTheStore() throws Exception {
        // Unrated, so the completed copy is followed by the rate dialog.
        MapActivity activity = open("map2", false);
        activity.findViewById(R.id.mapInstall).performClick();
        awaitCopy();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Started intents come back newest first: the store after the finish screen.
        assertEquals(Uri.parse("market://details?id=com.ixrorio.pinkhouse"), shadowOf(activity).getNextStartedActivity().getData());
        assertEquals(FinishActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // After the positive button the activity reports itself as rated.
        assertTrue(activity.appIsRate());
    }

    @Test
    public void likeFallsBackToTheStoresWebPageWithNoStoreApp() {
        MapActivity activity = open("map2", false);
        Uri web = Uri.parse("https://play.google.com/store/apps/details?id=com.ixrorio.pinkhouse");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the web URI gets a resolving activity. With checkActivities(true), starting an
        // intent nothing resolves throws, so the store URI fails and rateProcess must turn to the
        // web page.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
        shadowOf(activity.getApplication()).checkActivities(true);

        // rateProcess is called directly, with no copy or dialog, and still starts the finish
        // screen after the web page.
        activity.rateProcess();
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getData());
        assertEquals(FinishActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noThanksOpensTheFinishScreenAndTheDialogNeverReturns() throws Exception {
        MapActivity activity = open("map3", false);
        activity.findViewById(R.id.mapInstall).performClick();
        awaitCopy();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The decline path shows this literal text rather than a string resource.
        assertEquals("Thank you!", ShadowToast.getTextOfLatestToast());
        assertEquals(FinishActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Deleting the file forces a real second copy; the assertion stops the test early if the
        // delete fails.
        assertTrue(new File(activity.getExternalFilesDir(null), "map3.mcaddon").delete());
        activity.findViewById(R.id.mapInstall).performClick();
        awaitCopy();
        assertEquals(FinishActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The latest dialog is still the first one, so after declining, a later copy shows no new
        // dialog.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void backDuringTheCopyStopsItAndLeavesNoFile() throws Exception {
        // Rated is true, so the finish screen is the only thing the copy could start.
        MapActivity activity = open("map4", true);
        activity.findViewById(R.id.mapInstall).performClick();
        // Back is pressed right after the click, before the worker has posted its result.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.install_interrupt), ShadowToast.getTextOfLatestToast());

        // awaitCopy waits out the whole polling window here. Afterward the file must be absent and
        // no activity started.
        awaitCopy();
        assertFalse(new File(activity.getExternalFilesDir(null), "map4.mcpack").exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
