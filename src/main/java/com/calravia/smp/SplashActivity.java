package com.calravia.smp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import cn.jpush.android.api.InstrumentedActivity;
import cn.jpush.android.api.JPushInterface;

/* Splash screen with timer.
 * It waits for the timer and, for up to 5 s, the push registration id, then launches the next activity.
 */
public class SplashActivity extends InstrumentedActivity {

    private SharedPreferences      sharedPreferences;
    private SharedPreferences.Editor editor;

    private Thread                 splashTread;
    private GlobalDataManager      globalDataManager;

    /** Duration of wait **/
    protected int _splashTime = 1000;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        // Get the shared preferences
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor            = sharedPreferences.edit();

        // Init global data manager and initialize
        globalDataManager = GlobalDataManager.getSharedGlobalDataManager();
        globalDataManager.registrationId = sharedPreferences.getString("JPushRegistrationId", null);
        globalDataManager.isLoggedIn = sharedPreferences.getBoolean("isUserLoggedIn", false);
        GlobalDataManager.userId = sharedPreferences.getString("userId", "-1");

        JPushInterface.init(getApplicationContext());
    }

    @Override
    public void onResume() {

        super.onResume();

        // A resume while the wait still runs starts no second one, which would open the next screen again
        if (splashTread != null && splashTread.isAlive()) {
            return;
        }

        splashTread = new Thread() {

            @Override
            public void run() {
                try {
                    int waited = 0;
                    // Splash screen pause time, and up to 5 s for the push registration id
                    while ((waited < _splashTime) || (globalDataManager.registrationId == null && waited < 5000)) {
                        sleep(100);
                        waited += 100;
                    }


                } catch(InterruptedException e) {
                    finish();
                    return;
                }

                if (sharedPreferences.getBoolean("isFirstOpen", true)) {

                    // Store the first open success flag
                    editor.putBoolean("isFirstOpen", false);
                    editor.commit();

                    Intent intent = new Intent(SplashActivity.this, TutorialActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = new Intent(SplashActivity.this, TabBarActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                }
            }
        };

        splashTread.start();
    }

    @Override
    public void onBackPressed() {

        splashTread.interrupt();

        super.onBackPressed();
    }
}
