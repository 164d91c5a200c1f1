/*
 * Detail screen for one map key. It turns the key into a file name with an extension and fills the
 * name and images from resources named after the key. On install it copies the raw resource of
 * that key to the external files directory on a worker thread. CopyMapFileHandler brings the
 * outcome back to the UI thread. A finished copy leads to a one-time rate dialog, an interstitial,
 * or straight to FinishActivity, paced by iteratorAd as on the list screen. The counter travels to
 * FinishActivity and back through results, and back returns it to the caller. Back and destroy
 * interrupt a running copy, and the handler deletes the partial file.
 */
package com.ixrorio.pinkhouse;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.ayoubfletcher.consentsdk.ConsentSDK;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class MapActivity extends AppCompatActivity {

    public final static String MAP = "map";
    public final static String ITERATOR_AD = "iteratorAd";
    public static final int ITERATOR_AD_RESULT = 7;

    /**
     * Extensions chosen in onCreate: map1 and map2 are worlds, map3 is an addon, and any other key
     * is a pack.
     */
    public static final String MAP_EXT_ADDON = ".mcaddon", MAP_EXT_PACK = ".mcpack", MAP_EXT_WORLD = ".mcworld";

    InterstitialAd interstitialAd;
    /**
     * Name of the copied file, made of the key plus its extension; null when no key was passed.
     */
    String mapName;
    private int timerAd = 0;

    private String map;
    private LinearLayout content, progressBar;
    private LinearLayout loader;
    private TextView name;
    private ImageView mapImg, mapScr;
    private Button install;

    File mapFile;
    int iteratorAd;
    private Thread copyMapProcess;
    /**
     * Set by the worker when the copy ends or is interrupted and read by stopProcessCopyMap on the
     * UI thread; volatile makes the write visible there.
     */
    private volatile boolean isStopCopyMapProcess;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        map = intent.getStringExtra(MAP);

        if (map != null) {
            // Example: key map3 gives map3.mcaddon, and a key such as map7 would give map7.mcpack.
            if (map.equals("map1") || map.equals("map2")) {
                mapName = map + MAP_EXT_WORLD;
            } else if (map.equals("map3")) {
                mapName = map + MAP_EXT_ADDON;
            } else {
                mapName = map + MAP_EXT_PACK;
            }
        }

        iteratorAd = getIntent().getIntExtra(ITERATOR_AD, 0);

        setContentView(R.layout.activity_map);

        initViews();
        setLayout();
        initAD();
        loadBanner();
        loadInters();
    }

    /**
     * Resources are looked up by the key itself: a string and a drawable named after the key, and
     * a screenshot drawable named after the key written twice, such as map1map1.
     */
    private void setLayout() {
        //name
        name.setText(getResources().getIdentifier(map, "string", getPackageName()));
        //img
        mapImg.setImageResource(getResources().getIdentifier(map, "drawable", getPackageName()));
        //scr
        mapScr.setImageResource(getResources().getIdentifier(map + map, "drawable", getPackageName()));
    }

    void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    private void initViews() {
        content = findViewById(R.id.contentMap);
        loader = findViewById(R.id.loaderMap);
        name = findViewById(R.id.mapName);
        mapImg = findViewById(R.id.mapImg);
        mapScr = findViewById(R.id.mapScr);

        progressBar = findViewById(R.id.mapPb);
        install = findViewById(R.id.mapInstall);
    }

    void initAD() {
        new ConsentSDK.Builder(this)
                .addPrivacyPolicy(getString(R.string.ads_policy)) // Add your privacy policy url
                .addPublisherId(getString(R.string.publisher)) // Add your admob publisher id
                .build();
    }

    void loadBanner() {
        try {
            AdView adView = findViewById(R.id.bannerMap);
            adView.loadAd(ConsentSDK.getAdRequest(this));
        } catch (Exception e) {
        }
    }

    void loadInters() {
        // The listener is attached once per instance; closing the ad resets pacing and opens the
        // finish screen.
        if (interstitialAd == null) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    iteratorAd = 0;
                    timerAd = 0;
                    nextAction();
                }
            });
        }

        interstitialAd.setAdUnitId(getString(R.string.interstitial));
        interstitialAd.loadAd(ConsentSDK.getAdRequest(this));
    }

    /**
     * Same polling as on the list screen: it checks every second while the ad loads, gives up
     * after about 11 s, and opens the finish screen in any state other than loaded.
     */
    private static class AdsHandler extends Handler {
        // WeakReference to the outer class's instance.
        private final WeakReference<MapActivity> activityWeakReference;

        AdsHandler(MapActivity a) {
            activityWeakReference = new WeakReference<>(a);
        }

        @Override
        public void handleMessage(Message msg) {
            MapActivity m = activityWeakReference.get();
            if (m != null) {

                if (m.interstitialAd != null) {

                    if (m.interstitialAd.isLoaded()) {
                        m.interstitialAd.show();
                    } else if (m.interstitialAd.isLoading()) {

                        if (m.timerAd > 10) {
                            m.nextAction();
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
     * Only message code 1 is used, and it is removed in onStop.
     */
    private final AdsHandler adsHandler = new AdsHandler(this);

    private void showIntersAd() {
        if (interstitialAd != null) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            } else {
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

    /**
     * Runs the copy off the UI thread and reports 1 for success, 2 for an I/O or other failure,
     * and 3 for an interrupt. The handler is created here, on the UI thread that runs installMap,
     * so its messages are handled there.
     */
    private void copyMapFile() {

        CopyMapFileHandler copyMapFileHandler = new CopyMapFileHandler(this);

        copyMapProcess = new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    // The raw resource named after the map key is streamed in 1024-byte chunks to
                    // the file in external storage; both streams close even when a read or write fails.
                    try (InputStream ims = getResources().openRawResource(getResources().getIdentifier(map, "raw", getPackageName()));
                         OutputStream out = new FileOutputStream(mapFile)) {

                        byte[] buff = new byte[1024];
                        int read;
                        // A read that returns 0 or -1 ends the loop.
                        while ((read = ims.read(buff)) > 0) {

                            // An interrupt stops the copy early; the flag it leaves makes the sleep
                            // below throw, so a partial file is reported as interrupted.
                            if (Thread.currentThread().isInterrupted()) {
                                break;
                            }

                            out.write(buff, 0, read);
                        }
                    }

                    // An interrupt that arrives during this one-second pause also ends in message
                    // 3, not 1.
                    Thread.sleep(1000);
                    // Marks the copy as done, so a later back press sends no interrupt and shows
                    // no toast.
                    isStopCopyMapProcess = true;
                    copyMapFileHandler.sendEmptyMessage(1);

                } catch (FileNotFoundException e) {
                    copyMapFileHandler.sendEmptyMessage(2);
                } catch (IOException e) {
                    copyMapFileHandler.sendEmptyMessage(2);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that the throw cleared.
                    Thread.currentThread().interrupt();
                    isStopCopyMapProcess = true;
                    copyMapFileHandler.sendEmptyMessage(3);
                } catch (Exception e) {
                    copyMapFileHandler.sendEmptyMessage(2);
                }
            }
        });

        copyMapProcess.start();
    }

    /**
     * Every outcome re-enables install and hides the progress bar before acting on the message
     * code.
     */
    private static class CopyMapFileHandler extends Handler {
        // WeakReference to the outer class's instance.
        private final WeakReference<MapActivity> activityWeakReference;

        CopyMapFileHandler(MapActivity a) {
            activityWeakReference = new WeakReference<>(a);
        }

        @Override
        public void handleMessage(Message msg) {
            MapActivity m = activityWeakReference.get();
            if (m != null) {

                m.install.setEnabled(true);
                m.progressBar.setVisibility(View.GONE);

                if (msg.what == 1) {//ok
                    m.nextStepAfterCopyMap();
                }

                if (msg.what == 3) {//thread interrupt
                    // Removes the partial copy left by an interrupted copy.
                    if (m.mapFile.exists()) {
                        m.mapFile.delete();
                    }
                }

                if (msg.what == 2) {//fail
                    m.copyMapProcess.interrupt();
                }
            }
        }
    }

    /**
     * A first finished copy with no stored rating shows the rate dialog; otherwise a counter of 2
     * or more tries an interstitial, and anything lower opens the finish screen directly. Example:
     * the list sends 0, the install tap makes it 1, so with a rating stored the finish screen
     * opens with 1.
     */
    void nextStepAfterCopyMap() {
        if (!appIsRate()) {
            rateDialog();
        } else if (iteratorAd >= 2) {
            showIntersAd();
        } else {
            nextAction();
        }
    }

    /**
     * mapName goes on as MAP rather than the key, so FinishActivity gets the file name it looks
     * for in the external files directory.
     */
    void nextAction() {
        Intent intent = new Intent(this, FinishActivity.class);
        intent.putExtra(MAP, mapName);
        intent.putExtra(ITERATOR_AD, iteratorAd);
        startActivityForResult(intent, ITERATOR_AD_RESULT);
    }

    private void rateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.rate_t)
                .setMessage(R.string.rate_m)
                .setCancelable(false);
        // Both buttons bump the counter and store the rated flag, so the dialog is not shown
        // again.
        builder.setPositiveButton(R.string.rate_like, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                iteratorAd++;
                setRate(true);
                rateProcess();
            }
        }).setNegativeButton(R.string.rate_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                iteratorAd++;
                setRate(true);
                showToast("Thank you!");
                nextAction();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    void rateProcess() {
        // The finish screen is launched first, then the store page.
        nextAction();
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // FLAG_ACTIVITY_NEW_DOCUMENT exists only from API 21, so older devices get the other two
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        } else {
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        }
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            Uri g = Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName());
            startActivity(new Intent(Intent.ACTION_VIEW, g));
        } catch (Exception e) {
            showToast(getString(R.string.rate_m));
        }
    }

    /**
     * The rated flag is stored under the key map in a preferences file also named map; the default
     * false means the dialog is still due.
     */
    boolean appIsRate() {
        SharedPreferences sp = getSharedPreferences(MAP, Context.MODE_PRIVATE);
        return sp.getBoolean(MAP, false);
    }

    void setRate(boolean b) {
        SharedPreferences.Editor sp = getSharedPreferences(MAP, Context.MODE_PRIVATE).edit();
        sp.putBoolean(MAP, b);
        sp.apply();
    }

    public void installMap(View v) {

        // Install stays disabled and progress visible until the copy handler or the early branch
        // below restores them.
        v.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        // Each install tap counts, even when the file already exists.
        iteratorAd++;

        // initMapFile returns true only when a copy is needed.
        if (initMapFile()) {
            copyMapFile();
        } else {
            install.setEnabled(true);
            progressBar.setVisibility(View.GONE);
        }
    }

    boolean initMapFile() {

        try {
            mapFile = new File(getExternalFilesDir(null), mapName);

            if (mapFile != null) {

                if (mapFile.exists()) {

                    InputStream raw = getResources().openRawResource(getResources().getIdentifier(map, "raw", getPackageName()));
                    // The byte count from available() is compared with the file size, and equal
                    // sizes count as already installed. Example: a 5000-byte resource and a
                    // 5000-byte file skip the copy, while a 3000-byte leftover is copied again.
                    int rawLength = raw.available();
                    raw.close();
                    if (rawLength == (int) mapFile.length()) {

                        install.setEnabled(true);
                        progressBar.setVisibility(View.GONE);

                        if (iteratorAd >= 2) {
                            showIntersAd();
                        } else {
                            nextAction();
                        }

                        // Returning false here means no copy, because the flow has already moved
                        // on.
                        return false;

                    } else {
                        return true;
                    }

                } else {
                    return true;
                }
            }
        } catch (Exception e) {
            // A missing raw resource or a stream error ends with a toast and no copy.
            showToast("Error");
        }

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ITERATOR_AD_RESULT && resultCode == RESULT_OK) {
            if (data != null) {
                // The counter as advanced by FinishActivity on its back press.
                iteratorAd = data.getIntExtra(ITERATOR_AD, 0);
            }
        }
    }

    @Override
    public void onBackPressed() {

        // A running copy is interrupted so that it ends with message 3.
        stopProcessCopyMap();

        // The counter returned to the list screen includes this exit.
        iteratorAd++;
        Intent i = new Intent();
        i.putExtra(MainActivity.ITERATOR_AD, iteratorAd);
        setResult(RESULT_OK, i);

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {

        // Also stops the copy when the screen goes away without a back press.
        stopProcessCopyMap();

        super.onDestroy();
    }

    void stopProcessCopyMap() {

        // A copy that has finished or already been interrupted needs no interrupt and no toast.
        if (isStopCopyMapProcess) {
            return;
        }

        // Checking isInterrupted avoids a second interrupt and a second toast.
        if (copyMapProcess != null && !copyMapProcess.isInterrupted()) {
            copyMapProcess.interrupt();

            showToast(getString(R.string.install_interrupt));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Returning while the loader was up brings the content back.
        if (content.getVisibility() == View.GONE) {
            toggleContent(false);
        }

        if (interstitialAd == null || !interstitialAd.isLoading()) {
            loadInters();
        }
    }

    @Override
    protected void onStop() {
        // Drops the ad so that onStart builds a fresh instance with its listener; pending polls
        // are removed as well.
        interstitialAd = null;
        timerAd = 0;
        adsHandler.removeMessages(1);
        super.onStop();
    }
}
