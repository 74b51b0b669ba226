// Stand-in for JPush's InstrumentedActivity: the app's SplashActivity extends it; a plain Activity.
package cn.jpush.android.api;

import android.app.Activity;

public class InstrumentedActivity extends Activity {
}
