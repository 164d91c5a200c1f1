/*
 * Splash screen that runs the ad consent check. Once the consent callback fires, it waits a fixed
 * 4.5 seconds, opens the main screen and finishes itself, so back does not return here. The
 * callback's region flag is ignored, so every result leads on.
 */
package com.ixrorio.pinkhouse;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.ayoubfletcher.consentsdk.ConsentSDK;

public class LoadActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load);
        setConsentSDK();
    }

    void setConsentSDK() {

        ConsentSDK consentSDK = new ConsentSDK.Builder(this)
                .addPrivacyPolicy(getString(R.string.ads_policy)) // Add your privacy policy url
                .addPublisherId(getString(R.string.publisher)) // Add your admob publisher id
                .build();

        consentSDK.checkConsent(new ConsentSDK.ConsentCallback() {
            @Override
            public void onResult(boolean isRequestLocationInEeaOrUnknown) {
                startMainActivity();
            }
        });
    }

    void startMainActivity() {
        // The 4500 ms delay starts when the callback runs, so the total splash time is the consent
        // check plus 4.5 s.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(getApplicationContext(), MainActivity.class));
                finish();
            }
        }, 4500L);
    }
}
