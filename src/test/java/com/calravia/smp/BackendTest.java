package com.calravia.smp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.calravia.smp.stub.StubServer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Runs the app's screens under Robolectric against the stub backend in this JVM. */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {

    protected static StubServer server;

    @Before
    public void startBackend() {
        if (server == null) {
            server = StubServer.start();
        } else {
            server.reset();
        }
        // each Robolectric sandbox has its own server: point the proxy at this one
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        GlobalDataManager gdm = GlobalDataManager.getSharedGlobalDataManager();
        gdm.registrationId = "device-1";
        gdm.isLoggedIn = false;
        GlobalDataManager.userId = "-1";
    }

    /** The member is logged in on this device, whose push registration id is stored, as after a log-in. */
    protected void logIn(String memberId) throws Exception {
        server.db.find("members", "id", memberId).put("deviceid", "device-1");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("isUserLoggedIn", true).putString("userId", memberId)
                .putString("JPushRegistrationId", "device-1").commit();
        GlobalDataManager.getSharedGlobalDataManager().isLoggedIn = true;
        GlobalDataManager.userId = memberId;
    }

    /** Idles the main looper until the condition holds, as the app's threads post back to it. */
    protected void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    fail("condition not met in time");
                }
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected TabBarActivity openTab(int tab) throws Exception {
        return tabBar(tab).get();
    }

    /** The tab bar with GPS on, switched to a tab (0 square, 1 theme, 2 vicinity, 3 profile). */
    protected ActivityController<TabBarActivity> tabBar(int tab) throws Exception {
        if (GlobalDataManager.getSharedGlobalDataManager().isLoggedIn) {
            // today's U-points are already taken, so no daily alert comes between
            server.db.find("members", "id", GlobalDataManager.userId).put("upoint_date", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        }
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<TabBarActivity> tabs = Robolectric.buildActivity(TabBarActivity.class).setup();
        tabs.get().mTabHost.getTabWidget().getChildAt(tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return tabs;
    }

    protected <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Opens the activity that this one started last, as Android would. */
    protected Activity openNext(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            fail("no activity started");
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            return open(type, next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The message of the alert showing now, or null. */
    protected static String alert() {
        android.app.AlertDialog dialog = shownAlert();
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The alert showing now (a progress dialog is not one), or null. */
    protected static android.app.AlertDialog shownAlert() {
        android.app.AlertDialog shown = null;
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof android.app.AlertDialog && !(dialog instanceof ProgressDialog)) {
                shown = (android.app.AlertDialog) dialog;
            }
        }
        return shown;
    }
}
