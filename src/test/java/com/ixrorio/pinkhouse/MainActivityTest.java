package com.ixrorio.pinkhouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Map list and back: the ad counter that the screens pass along. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    /**
     * The click may post its work to the main looper, so the looper is run before the started
     * intent is read.
     */
    private Intent tap(String map) {
        main.findViewById(R.id.content).findViewWithTag(map).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * The result must be RESULT_OK. The default of -9 tells a missing extra apart from any count.
     */
    private static int counter(Activity activity) {
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getIntExtra(MainActivity.ITERATOR_AD, -9);
    }

    @Test
    public void tapsOpenTheMapThroughTheAdWhenTheCounterSaysSo() {
        // The counter each tap hands on rises by one: map2 gets 0, then map3 gets 1 and 2.
        Intent first = tap("map2");
        assertEquals(MapActivity.class.getName(), first.getComponent().getClassName());
        assertEquals("map2", first.getStringExtra(MainActivity.MAP));
        assertEquals(0, first.getIntExtra(MainActivity.ITERATOR_AD, -9));
        assertEquals(1, tap("map3").getIntExtra(MainActivity.ITERATOR_AD, -9));
        assertEquals(2, tap("map3").getIntExtra(MainActivity.ITERATOR_AD, -9));

        // The first tap's ad is spent, so at 2 the loader shows while the handler looks for one.
        main.findViewById(R.id.content).findViewWithTag("map1").performClick();
        // The list hides and the loader shows. Nothing starts until the posted work runs on the
        // looper.
        assertEquals(View.GONE, main.findViewById(R.id.content).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.loader).getVisibility());
        assertNull(shadowOf(main).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        Intent noAd = shadowOf(main).getNextStartedActivity();
        assertEquals("map1", noAd.getStringExtra(MainActivity.MAP));
        // No ad was ready, so the map opens with the counter carried on to 3.
        assertEquals(3, noAd.getIntExtra(MainActivity.ITERATOR_AD, -9));

        // Back on the list the content returns and the ad is loaded again; the tap shows it, and
        // its close resets the counter to 0.
        controller.pause().stop().restart().start().resume();
        assertEquals(View.VISIBLE, main.findViewById(R.id.content).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.loader).getVisibility());
        Intent afterAd = tap("map4");
        assertEquals("map4", afterAd.getStringExtra(MainActivity.MAP));
        // The stub ad reports its close as soon as it is shown, so the tap carries 0.
        assertEquals(0, afterAd.getIntExtra(MainActivity.ITERATOR_AD, -9));
    }

    @Test
    public void backHandsEachScreensCounterOneHigherToTheOneBefore() {
        Intent toMap = tap("map1");
        assertEquals(0, toMap.getIntExtra(MainActivity.ITERATOR_AD, -9));

        // Finish to map page: the map page goes on from the finish screen's counter.
        MapActivity map = Robolectric.buildActivity(MapActivity.class, toMap).setup().get();
        // This moves the map page on to the finish screen, whose started intent is read next.
        map.nextAction();
        Intent toFinish = shadowOf(map).getNextStartedActivity();
        FinishActivity finish = Robolectric.buildActivity(FinishActivity.class, toFinish).setup().get();
        finish.onBackPressed();
        // The finish screen was handed 0 and hands back 1. The map page takes that 1 and hands
        // back 2.
        assertEquals(1, counter(finish));
        shadowOf(map).receiveResult(toFinish, Activity.RESULT_OK, shadowOf(finish).getResultIntent());
        map.onBackPressed();
        assertEquals(2, counter(map));

        // Map page to map list: the next tap carries what the list was handed.
        MapActivity other = Robolectric.buildActivity(MapActivity.class, toMap).setup().get();
        other.onBackPressed();
        assertEquals(1, counter(other));
        // The list takes the 1 handed back, and the next tap carries 2.
        shadowOf(main).receiveResult(toMap, Activity.RESULT_OK, shadowOf(other).getResultIntent());
        assertEquals(2, tap("map2").getIntExtra(MainActivity.ITERATOR_AD, -9));
    }
}
