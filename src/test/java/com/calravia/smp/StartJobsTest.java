/*
 * Robolectric tests of the app's launch path and its start-up jobs: splash, tutorial and tab bar,
 * the cash-back alert from a push broadcast, the location upload, and the daily upoint alert. The
 * opened helper takes intents off the shadow application's queue of started activities until one
 * of the wanted class turns up, then passes that intent to open. The starts helper watches the
 * same queue for 1.5 s so that tests can assert that no screen of a type is started. The gps and
 * push helpers change the shadow location and activity managers before the app reacts. Tests share
 * the stub server's database, the GlobalDataManager singleton and the default shared preferences.
 */
package com.calravia.smp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.TabWidget;

import cn.jpush.android.api.JPushInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

public class StartJobsTest extends BackendTest {

    /**
     * Every helper reads this application's shadow queue of started activities, so an intent taken
     * off by one helper is gone for the others.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Waits for the app to start an activity of that type, and opens it as Android would. */
    private <T extends Activity> T opened(final Class<T> type) {
        // A one-element array lets the lambda store the match, because a captured local must be
        // effectively final.
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            // found[0] is tested first, so the loop stops at the first match and leaves any later
            // intents queued for the next call.
            for (Intent next; found[0] == null && (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                // Intents of other classes are taken off and dropped: with [Tutorial, TabBar]
                // queued and TabBar wanted, the Tutorial intent is lost.
                found[0] = type.getName().equals(next.getComponent().getClassName()) ? next : null;
            }
            // While nothing matches, the check returns false and waitFor gets another try at it.
            return found[0] != null;
        });
        // The app's own intent is passed along, so the extras it put there reach the opened
        // screen.
        return open(type, found[0]);
    }

    /**
     * Returns true as soon as a started activity is of the type or a subclass, so
     * starts(Activity.class) matches any screen. Tests mostly assert false, which costs the full
     * 1500 ms.
     */
    private boolean starts(Class<?> type) throws Exception {
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            // Runs the main looper's pending tasks, so starts that the app has posted happen
            // before the queue is read.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                // Class.forName throws for a component name with no class behind it, and the
                // exception leaves the method.
                if (type.isAssignableFrom(Class.forName(next.getComponent().getClassName()))) {
                    return true;
                }
            }
            // The short sleep gives the app's background threads time to post their results before
            // the next look.
            Thread.sleep(20);
        }
        return false;
    }

    private void gps(boolean on) {
        // The location-enabled switch and the GPS provider are both set, so a test gets all on or
        // all off.
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setLocationEnabled(on);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /** The push service's broadcast of a cash-back notification, with this app's tasks as listed. */
    private void push(String action, String... taskPackages) throws Exception {
        // The tasks keep the order given, and the first package named stands as the task in front.
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<ActivityManager.RunningTaskInfo>();
        for (String taskPackage : taskPackages) {
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            // Only the package matters here; the top activity's class name is that package plus
            // ".Main".
            task.topActivity = new ComponentName(taskPackage, taskPackage + ".Main");
            tasks.add(task);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
        // setPackage limits delivery of the broadcast to the app's own package.
        Intent intent = new Intent(action).addCategory(app.getPackageName()).setPackage(app.getPackageName());
        // Extras as read back by assertCashBack: param1 is the shop name, param3 the cash back
        // ("5"), and param2 the amount spent, shown as "100元".
        intent.putExtra(JPushInterface.EXTRA_EXTRA, new org.json.JSONObject().put("type", 1).put("param1", "悠优超市")
                .put("param2", "100").put("param3", "5").toString());
        intent.putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, 7);
        app.sendBroadcast(intent);
        // Idling lets the receiver run, and anything it posts, before the caller checks what was
        // started.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks the alert against the values that push puts in the extras.
     */
    private void assertCashBack(CashBackAlertActivity alert) {
        assertEquals("悠优超市", text(alert, R.id.shopNameView));
        assertEquals("5", text(alert, R.id.cashAmountView));
        assertEquals("100元", text(alert, R.id.consumedAmountView));
    }

    @Test
    public void a1Start() throws Exception {
        // With GPS on, the first launch goes from the splash to the tutorial.
        gps(true);
        open(SplashActivity.class);
        TutorialActivity tutorial = opened(TutorialActivity.class);
        // The push registration id is already stored in preferences by the time the tutorial
        // opens.
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(app).getString("JPushRegistrationId", null));
        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        // The tutorial has four pages: moving to page n enables indicator n, and page1's indicator
        // stays disabled on pages 2 to 4.
        for (int page = 1; page < 4; page++) {
            pager.setCurrentItem(page);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(tutorial.findViewById(new int[] {R.id.page1, R.id.page2, R.id.page3, R.id.page4}[page]).isEnabled());
            assertFalse(tutorial.findViewById(R.id.page1).isEnabled());
        }
        click(tutorial, R.id.startBtn);
        assertTrue(tutorial.isFinishing());
        TabBarActivity tabs = opened(TabBarActivity.class);
        TabWidget widget = tabs.mTabHost.getTabWidget();
        assertEquals(4, widget.getTabCount());
        assertEquals("广场", text(tabs, R.id.squareText));
        assertNotNull(tabs.findViewById(R.id.themeText));
        assertNotNull(tabs.findViewById(R.id.vicinityText));
        assertNotNull(tabs.findViewById(R.id.myprofileText));
        // While logged out, tapping the fourth tab starts SigninActivity for a result, and the tab
        // host stays on tab 0.
        widget.getChildAt(3).performClick();
        assertEquals(SigninActivity.class.getName(), shadowOf(tabs).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertEquals(0, tabs.mTabHost.getCurrentTab());

        // A second launch still reaches the tab bar; any tutorial intent ahead of it would be
        // dropped by opened.
        open(SplashActivity.class);
        opened(TabBarActivity.class);
    }

    /** The splash on a first launch whose push registration fails. */
    private SplashActivity splashWithoutPushId() {
        // Only onCreate runs here, and idle lets its posted work finish before the id is cleared.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        // Clearing the id before start and resume leaves the rest of the splash's steps with no
        // push id.
        GlobalDataManager.getSharedGlobalDataManager().registrationId = null;
        return splash.start().resume().get();
    }

    @Test
    public void splashGoesOnWithoutAPushIdAndBackOpensNothing() throws Exception {
        // After back is pressed on the splash, no screen is started within the 1.5 s window.
        splashWithoutPushId().onBackPressed();
        assertFalse(starts(Activity.class));
        // A fresh splash that also has no id still goes on to the tutorial.
        splashWithoutPushId();
        opened(TutorialActivity.class);
    }

    @Test
    public void splashPausedAndResumedOpensTheTutorialOnce() throws Exception {
        // setup, pause and resume run in a row; after the one tutorial intent is taken, no tab bar
        // follows within 1.5 s.
        Robolectric.buildActivity(SplashActivity.class).setup().pause().resume();
        opened(TutorialActivity.class);
        assertFalse(starts(TabBarActivity.class));
    }

    @Test
    public void a6CashBackPush() throws Exception {
        // Member "2" is logged in, so the push is handled for a signed-in user.
        logIn("2");
        gps(true);
        open(TabBarActivity.class);
        // A received notification with the app's own task in front opens the cash-back alert.
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, app.getPackageName());
        assertCashBack(opened(CashBackAlertActivity.class));

        // An opened notification shows the alert even with the launcher listed ahead of the app.
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, "com.android.launcher", app.getPackageName());
        assertCashBack(opened(CashBackAlertActivity.class));

        // behind, as current Android lists them, the app's own task still comes first
        ActivityManager.RunningAppProcessInfo behind = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        // IMPORTANCE_CACHED marks the process as not in the foreground: a received push then shows
        // nothing, while an opened one still does.
        behind.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(behind));
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, app.getPackageName());
        assertFalse(starts(CashBackAlertActivity.class));
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, app.getPackageName());
        assertCashBack(opened(CashBackAlertActivity.class));

        // With no tasks listed, an opened push starts the tab bar and then the alert. The order is
        // required, because opened drops intents that come before its match.
        push(JPushInterface.ACTION_NOTIFICATION_OPENED);
        TabBarActivity tabs = opened(TabBarActivity.class);
        assertEquals(4, tabs.mTabHost.getTabWidget().getTabCount());
        assertCashBack(opened(CashBackAlertActivity.class));
    }

    @Test
    public void a7LocationUpload() throws Exception {
        logIn("1");
        gps(true);
        // Clearing isKnownLocation makes the next tab-bar open run the location step again.
        GlobalDataManager.getSharedGlobalDataManager().isKnownLocation = false;
        open(TabBarActivity.class);
        opened(DailyUpointAlertActivity.class);
        // Before any fix is simulated, the stub server has no latitude for member 1.
        assertNull(server.db.find("members", "id", "1").optString("latitude", null));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(39.915);
        location.setLongitude(116.404);
        location.setTime(System.currentTimeMillis());
        // The simulated GPS fix is at 39.915, 116.404; opening the tab bar again lets the app pick
        // it up.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        open(TabBarActivity.class);
        assertTrue(GlobalDataManager.getSharedGlobalDataManager().isKnownLocation);
        // The upload goes to member 1 only; member 2's row stays without a latitude.
        waitFor(() -> "39.915".equals(server.db.find("members", "id", "1").optString("latitude")));
        assertEquals("116.404", server.db.find("members", "id", "1").optString("longitude"));
        assertNull(server.db.find("members", "id", "2").optString("latitude", null));
    }

    @Test
    public void a8DailyUpointAlert() throws Exception {
        logIn("1");
        gps(true);
        // The daily gift comes from the first settings row of the stub database.
        String gift = server.db.rows("settings").get(0).getString("everyday_upoint");
        open(TabBarActivity.class);
        DailyUpointAlertActivity alert = opened(DailyUpointAlertActivity.class);
        // Member 1's upoint goes up by the gift: a gift of "10" would show 210 in the alert and in
        // the database.
        int upoint = 200 + Integer.parseInt(gift);
        assertEquals(gift, text(alert, R.id.dailyUpointView));
        // The wallet amount of 500 is member 1's cash in the stub data.
        assertEquals("500", text(alert, R.id.walletAmountView));
        assertEquals(String.valueOf(upoint), text(alert, R.id.upointAmountView));
        assertEquals(upoint, server.db.find("members", "id", "1").getInt("upoint"));
        click(alert, R.id.closeBtn);
        assertTrue(alert.isFinishing());
    }

    @Test
    public void dailyAlertOnlyOnceADayAndOnlyWhenLoggedIn() throws Exception {
        gps(true);
        open(TabBarActivity.class);
        // While logged out, opening the tab bar starts no daily alert.
        assertFalse(starts(DailyUpointAlertActivity.class));
        logIn("1");
        open(TabBarActivity.class);
        opened(DailyUpointAlertActivity.class);
        // Member 1's upoint after the first alert; a second open must neither alert nor grant the
        // gift again.
        int upoint = server.db.find("members", "id", "1").getInt("upoint");
        open(TabBarActivity.class);
        assertFalse(starts(DailyUpointAlertActivity.class));
        assertEquals(upoint, server.db.find("members", "id", "1").getInt("upoint"));
    }

    @Test
    public void pushIgnoredWhenLoggedOutAndGpsOffAsksToTurnItOn() throws Exception {
        // With GPS off, alert() returns some dialog, and pushes received while logged out start no
        // screen.
        gps(false);
        open(TabBarActivity.class);
        assertNotNull(alert());
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, app.getPackageName());
        push(JPushInterface.ACTION_NOTIFICATION_OPENED);
        assertFalse(starts(Activity.class));
    }
}
