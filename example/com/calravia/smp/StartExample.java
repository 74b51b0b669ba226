// The start command: under Robolectric (the host), launches the app as the launcher would and prints each screen it shows.
package com.calravia.smp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calravia.smp.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        // Starts the stub backend before the first screen is built.
        StubServer.start();
        // The first intent copies a launcher tap: ACTION_MAIN with CATEGORY_LAUNCHER, aimed at
        // SplashActivity. Each later round replaces it with the intent the previous screen
        // started.
        Intent next = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        // Shows one screen per round. The only exit is the return once a TabBarActivity has been
        // shown and printed.
        while (true) {
            // Builds the class named in the intent's component and passes the intent itself, so
            // any extras the previous screen set reach it. setup() takes the activity through
            // create, start and resume and makes it visible.
            Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            // Gives delayed and background work about 1.5 seconds of wall time to post back before
            // the screen is printed.
            idle(1500);
            print(screen, screen instanceof TutorialActivity ? " page 1/4" : "");
            if (screen instanceof TabBarActivity) {
                return;
            }
            if (screen instanceof TutorialActivity) {
                ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
                // Starts at index 1 because page 0 was printed above. For a four-page adapter this
                // visits indexes 1 to 3 and prints "page 2/4" to "page 4/4".
                for (int page = 1; page < pager.getAdapter().getCount(); page++) {
                    System.out.println("(the user swipes)");
                    // Passing false skips the scroll animation, so the page is current at once and
                    // one idle pass is enough.
                    pager.setCurrentItem(page, false);
                    // With 0 ms the do-while body still runs once: one looper drain and a 20 ms
                    // sleep.
                    idle(0);
                    print(screen, " page " + (page + 1) + "/" + pager.getAdapter().getCount());
                }
                System.out.println("(the user taps the start button)");
                screen.findViewById(R.id.startBtn).performClick();
            }
            // getNextStartedActivity consumes the next intent the application recorded, or gives
            // null while there is none. Polling every 100 ms lets other threads post the call that
            // starts the next screen.
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) == null) {
                idle(100);
            }
        }
    }

    /**
     * Drains the main looper again and again until the given wall-clock time has passed. It sleeps
     * 20 ms between drains so other threads can post work, and the body always runs at least once.
     */
    private static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    private static void print(Activity screen, String title) {
        StringBuilder shown = new StringBuilder();
        // Walking from the decor view covers the window's decorations as well as the content view.
        print(screen.getWindow().getDecorView(), shown);
        // A line reads like "== TutorialActivity page 2/4:  text  [image]", with each item led by
        // two spaces.
        System.out.println("== " + screen.getClass().getSimpleName() + title + ":" + shown);
    }

    /** The visible texts, and the visible images by description or drawable name. */
    private static void print(View view, StringBuilder shown) {
        // Skips a view and its whole subtree when it or an ancestor is not shown, or when none of
        // it lies within the window.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // Empty texts are skipped. TextView subclasses such as buttons are reported by their text
        // here.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            shown.append("  ").append(((TextView) view).getText());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            // This is the resource id Robolectric records for the drawable. It is not above 0 when
            // the drawable did not come from a resource.
            int id = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            // Label order: the content description first, then the resource entry name (for
            // example "logo" for R.drawable.logo), and otherwise the word "image".
            shown.append("  [").append(view.getContentDescription() != null ? view.getContentDescription()
                    : id > 0 ? view.getResources().getResourceEntryName(id) : "image").append("]");
        }
        // The instanceof test sits in the loop condition, so a plain view ends the loop before
        // getChildCount is called. Children are visited in index order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i), shown);
        }
    }
}
