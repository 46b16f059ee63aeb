package com.brivevio.caster.splash;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.brivevio.caster.home.HomeActivity;
import com.brivevio.caster.onboard.OnBoardingActivity;
import com.brivevio.caster.util.SettingsStore;

public class SplashActivity extends AppCompatActivity {

    /**
     * create the splash screen activity and make the decision on if the onboard activity will be shown
     *
     * @param savedInstanceState saved state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, HomeActivity.class);
        SettingsStore settingsStore = new SettingsStore(this);

        // determine if the onboarding activity should be shown
        boolean shouldShowOnBoarding = !settingsStore.getBoolean("onboarding_shown", false);
        if (shouldShowOnBoarding) {
            // The flag is written before onboarding starts, so onboarding is shown on one launch
            // only, even if the user leaves it early.
            settingsStore.putBoolean("onboarding_shown", true);
            Intent onBoardingIntent = new Intent(this, OnBoardingActivity.class);
            intent = onBoardingIntent;
        } else {
            // check the actions
            Intent receivedIntent = getIntent();
            if (receivedIntent != null && receivedIntent.hasExtra("ACTION_REDIRECT")) {
                // The redirect byte is forwarded only when onboarding is skipped, so on the first
                // launch it is dropped. hasExtra was already checked, so the default 0 appears
                // only if the extra is not stored as a byte.
                byte action = receivedIntent.getByteExtra("ACTION_REDIRECT", (byte) 0);
                intent.putExtra("ACTION_REDIRECT", action);
            }
        }

        startActivity(intent);
        // Finishing here keeps the splash screen off the back stack, so Back from the next screen
        // does not return to it.
        finish();
    }
}
