/*
 * Map list screen that paces interstitial ads between map choices. A tap stores the tapped view's
 * tag as the map key, then either opens the map screen at once or first tries an interstitial,
 * depending on iteratorAd. When the ad is not ready, the loader panel shows and AdsHandler polls
 * once a second, giving up after about eleven seconds. Closing the ad resets the counter to 0 and
 * moves on. The map screen hands the counter back through its result, and onStop drops the
 * interstitial and any pending polls so that onStart builds a fresh one.
 */
package com.ixrorio.pinkhouse;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.ayoubfletcher.consentsdk.ConsentSDK;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.lang.ref.WeakReference;

public class MainActivity extends AppCompatActivity {

    /**
     * MapActivity and FinishActivity send the counter back under this same string.
     */
    public static final String ITERATOR_AD = "iteratorAd";
    public static final String MAP = "map";
    /**
     * Request code checked in onActivityResult; MapActivity uses the same value 7 for its own
     * request.
     */
    public static final int ITERATOR_AD_RESULT = 7;

    /**
     * -1 marks a first tap, which goes through showIntersAd; after that, values 0 and 1 skip the
     * ad and 2 or more try one. With a start of -1, taps give 0, 1, 2, and the tap after that,
     * from 2, tries the ad.
     */
    int iteratorAd = -1;

    /**
     * Waits for a loading interstitial: a loaded ad is shown and its close listener moves on, a
     * loading one is checked again each second, and any other state moves on at once. Example: the
     * first message comes at 0 s and timerAd climbs from 0 to 11 by 10 s; the message at 11 s sees
     * 11 > 10 and opens the map screen.
     */
    private static class AdsHandler extends Handler {
        // WeakReference to the outer class's instance.
        private final WeakReference<MainActivity> activityWeakReference;

        AdsHandler(MainActivity a) {
            activityWeakReference = new WeakReference<>(a);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity m = activityWeakReference.get();
            // If the activity has already been collected, the message is dropped.
            if (m != null) {

                if (m.interstitialAd != null) {

                    if (m.interstitialAd.isLoaded()) {
                        m.interstitialAd.show();
                    } else if (m.interstitialAd.isLoading()) {

                        if (m.timerAd > 10) {
                            m.nextAction();
                            // Reset so that a later wait counts from zero again.
                            m.timerAd = 0;
                            return;
                        }

                        m.timerAd++;
                        sendEmptyMessageDelayed(1, 1000);

                    } else {
                        m.nextAction();
                    }

                } else {
                    m.nextAction();
                }
            }
        }
    }

    /**
     * Seconds waited for the current interstitial; reset on close, on giving up and in onStop.
     */
    private int timerAd = 0;
    private String map;
    private LinearLayout content;
    private LinearLayout loader;
    /**
     * Only message code 1 is used, and onStop removes it.
     */
    private final AdsHandler adsHandler = new AdsHandler(this);

    InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        content = findViewById(R.id.content);
        loader = findViewById(R.id.loader);

        MobileAds.initialize(this, getString(R.string.adsidapp));

        initAD();
        loadBanner();
        loadInters();
    }

    void initAD() {
        new ConsentSDK.Builder(this)
                .addPrivacyPolicy(getString(R.string.ads_policy)) // Add your privacy policy url
                .addPublisherId(getString(R.string.publisher)) // Add your admob publisher id
                .build();
    }

    void loadBanner() {
        try {
            // Any failure while finding or loading the banner is swallowed, so onCreate goes on.
            AdView adView = findViewById(R.id.bannerOne);
            adView.loadAd(ConsentSDK.getAdRequest(this));
        } catch (Exception e) {
        }
    }

    void loadInters() {
        // The listener is attached only when a new instance is made; later reloads reuse it.
        if (interstitialAd == null) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // Pacing restarts at 0, so the next two taps skip ads and the third tries one
                    // (0 to 1, 1 to 2, then 2 takes the ad branch).
                    iteratorAd = 0;
                    timerAd = 0;
                    nextAction();
                }
            });
        }

        interstitialAd.setAdUnitId(getString(R.string.interstitial));
        interstitialAd.loadAd(ConsentSDK.getAdRequest(this));
    }

    private void showIntersAd() {
        if (interstitialAd != null) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            } else {
                // Content hides behind the loader while the handler polls; onStart brings the
                // content back when the user returns.
                toggleContent(true);
                adsHandler.sendEmptyMessage(1);
            }
        } else {
            nextAction();
        }
    }

    private void toggleContent(boolean onLoad) {
        if (onLoad) {
            content.setVisibility(View.GONE);
            loader.setVisibility(View.VISIBLE);
        } else {
            content.setVisibility(View.VISIBLE);
            loader.setVisibility(View.GONE);
        }
    }

    void nextAction() {
        Intent i = new Intent(getApplicationContext(), MapActivity.class);
        i.putExtra(MAP, map);
        i.putExtra(ITERATOR_AD, iteratorAd);
        // The map screen replies with the updated counter under ITERATOR_AD_RESULT.
        startActivityForResult(i, ITERATOR_AD_RESULT);
    }

    public void showMapPage(View v) {

        // The tapped view's tag names the map key passed on to MapActivity.
        map = v.getTag().toString();

        // Both branches increment first, so the value passed on already counts this tap.
        if (iteratorAd < 2 && iteratorAd != -1) {
            iteratorAd++;
            nextAction();
        } else {
            iteratorAd++;
            showIntersAd();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == ITERATOR_AD_RESULT && resultCode == RESULT_OK) {
            // Takes on the counter as advanced by the map and finish screens; a missing extra
            // falls back to 0.
            iteratorAd = data.getIntExtra(ITERATOR_AD, 0);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Returning from a launched screen while the loader was up brings the content back.
        if (content.getVisibility() == View.GONE) {
            toggleContent(false);
        }

        // A load already in flight is not restarted; after onStop has cleared the field, a new
        // instance is built.
        if (interstitialAd == null || !interstitialAd.isLoading()) {
            loadInters();
        }
    }

    @Override
    protected void onStop() {
        // Pending polls are removed first; otherwise one could still fire after the ad reference
        // is cleared and open the map screen.
        adsHandler.removeMessages(1);
        interstitialAd = null;
        timerAd = 0;
        super.onStop();
    }
}
