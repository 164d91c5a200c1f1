/*
 * Final step of the install flow: it takes the ad counter and the map file name passed in, shows a
 * failure panel when the target game activity can't be resolved, and lets the user open the copied
 * map file through a content URI. The counter goes up on each import tap and on back, and back
 * hands it to the caller as the result, so ad pacing carries on there. onStart and onStop swap the
 * content and loader panels.
 */
package com.ixrorio.pinkhouse;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;

public class FinishActivity extends AppCompatActivity {

    /**
     * Ad pacing counter carried between screens; it starts at the value from the intent, or 0 if
     * there is none.
     */
    int iteratorAd;
    /**
     * File name of the map inside the external files directory, as sent by the previous screen;
     * may be null.
     */
    String map;

    LinearLayout content;
    LinearLayout loader;
    LinearLayout error;
    LinearLayout success;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finish);

        Intent i = getIntent();
        iteratorAd = i.getIntExtra(MainActivity.ITERATOR_AD, 0);
        map = i.getStringExtra(MapActivity.MAP);

        content = findViewById(R.id.contentFinal);
        loader = findViewById(R.id.loaderFinal);
        error = findViewById(R.id.mcpeStatusFail);
        success = findViewById(R.id.mcpeStatusOk);

        setStatus();

    }

    /**
     * Only the failure case changes any views, so the layout's default visibility stands for
     * success.
     */
    private void setStatus() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(
                "com.mojang.minecraftpe",
                "com.mojang.minecraftpe.MainActivity"));
        if (getPackageManager().resolveActivity(intent, 0) == null) {
            error.setVisibility(View.VISIBLE);
            success.setVisibility(View.GONE);
        }
    }

    public void runAndImport(View v) {

        // Counted even when no file is found, and returned to the caller on back.
        iteratorAd++;

        // The map file was copied into the root of the external files dir
        File dir = getExternalFilesDir(null);
        File file = (dir != null && map != null) ? new File(dir, map) : null;

        if (file != null && file.exists()) {

            // The authority has to match a FileProvider registered as the package name plus
            // .fileprovider, or getUriForFile throws.
            Uri uri = FileProvider.getUriForFile(FinishActivity.this, getPackageName() + ".fileprovider", file);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The read grant lets the receiving app open the content URI without a storage
            // permission of its own.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "application/octet-stream");
            startActivity(intent);

        }
    }

    @Override
    public void onBackPressed() {
        // The caller sees the counter already incremented by this exit.
        iteratorAd++;
        Intent i = new Intent();
        i.putExtra(MainActivity.ITERATOR_AD, iteratorAd);
        setResult(RESULT_OK, i);
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
        content.setVisibility(View.VISIBLE);
        loader.setVisibility(View.GONE);
    }

    @Override
    protected void onStop() {
        content.setVisibility(View.GONE);
        loader.setVisibility(View.VISIBLE);
        super.onStop();
    }
}
