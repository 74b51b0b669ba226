/*
 * Hosts the app's four main tabs and keeps the shared session and location state in
 * GlobalDataManager current. onCreate builds the tab host and, when launched with the isFromPush
 * extra, loads the stored session and opens the cashback alert with the extras passed along.
 * onResume reloads the registration id, login flag and userId from default preferences and starts
 * a location client once GPS is on. For a logged-in user it also starts two background threads:
 * one uploads the last known coordinates, the other checks and shows the daily points. The
 * location listener writes fixes into the same shared manager that the upload thread reads, and
 * onDestroy stops the client.
 */
package com.calravia.smp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.calravia.smp.components.UUToast;
import com.calravia.smp.http.HttpResponseData;
import com.calravia.smp.http.HttpUtility;
import com.calravia.smp.http.KeyValuePair;
import com.calravia.smp.myprofile.MyProfileTabFragment;
import com.calravia.smp.square.SquareTabFragment;
import com.calravia.smp.theme.ThemeTabFragment;
import com.calravia.smp.vicinity.VicinityTabFragment;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class TabBarActivity extends FragmentActivity {

	public FragmentTabHost mTabHost;
	/**
	 * Static reference set in onCreate to the most recently created instance, so other code can
	 * reach the running tab bar; nothing here clears it.
	 */
	public static TabBarActivity mTabBarActivity;
	// Stores the Baidu location (from gps etc) in the global data manager
	private BDLocationListener mBDLocationListener = new BDLocationListener() {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// Fixes reported as server errors are dropped, which leaves the previous coordinates
			// and isKnownLocation unchanged; only other fixes mark the location as known.
			if (location != null) {
				if (location.getLocType() != BDLocation.TypeServerError) {
					
					// The upload thread in onResume sends nothing until this flag becomes true.
					GlobalDataManager.getSharedGlobalDataManager().isKnownLocation = true;
					GlobalDataManager.getSharedGlobalDataManager().mLatitude = location.getLatitude();
					GlobalDataManager.getSharedGlobalDataManager().mLongitude = location.getLongitude();
					
					GlobalDataManager.getSharedGlobalDataManager().myCurrentAddress = location.getAddrStr();
					GlobalDataManager.getSharedGlobalDataManager().mRadius = location.getRadius();
				}
			}
		}
	};
	
	/**
	 * Created lazily in onResume at most once per activity instance and stopped in onDestroy; null
	 * means no client has been created yet.
	 */
	private LocationClient mLocClient;
	
	/**
	 * Request code passed to the sign-in activity when the profile tab is tapped while logged out;
	 * onActivityResult matches on it.
	 */
	private static int MYPROFILE_REQUEST_CODE = 200;
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tabbar);
		
		mTabBarActivity = this;
	
		// Set by whatever launches this activity from a notification; a normal launch has no extra
		// and gets false.
		boolean isFromPush = 
				getIntent().getBooleanExtra("isFromPush", false);
		
		if (isFromPush) {
			// If start app from push switching to this activity, save related registration id to
			// globalDataManager
			GlobalDataManager globalDataManager =
					GlobalDataManager.getSharedGlobalDataManager();
			
			SharedPreferences prefs = 
					PreferenceManager.getDefaultSharedPreferences(this);
			
			// These are the same three preference reads as in onResume: a missing registration id
			// gives null and a missing userId gives "-1".
			globalDataManager.registrationId = prefs.getString("JPushRegistrationId", null);
			
			// Check if user already logged in
			globalDataManager.isLoggedIn = prefs.getBoolean("isUserLoggedIn", false);
			
			// Load userId
			GlobalDataManager.userId = prefs.getString("userId", "-1");
			
			// Show the cashback alert
			Intent intent = new Intent(this, CashBackAlertActivity.class);
			// The push extras are copied as strings, so a missing one arrives as null in the
			// alert's intent.
			intent.putExtra("shopName", getIntent().getStringExtra("shopName"));
			intent.putExtra("cashAmount", getIntent().getStringExtra("cashAmount"));
			intent.putExtra("consumedAmount", getIntent().getStringExtra("consumedAmount"));
			startActivity(intent);
		}
		
		
		// Setup tabbar style
		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		// setup must run before any addTab; each tab's fragment is placed in the
		// R.id.realtabcontent container.
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		mTabHost.getTabWidget().setBackgroundColor(getResources().getColor(R.color.tabar_bg));
		mTabHost.getTabWidget().setDividerDrawable(null);

		// Add Tabbar
		// SQUARE
		View squareTabView = LayoutInflater.from(this).inflate(R.layout.tabbar_square, null);
		TextView squareTV = (TextView) squareTabView.findViewById(R.id.squareText);
		// The label size is fixed at 10sp, the same for all four tabs.
		squareTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		// Tab indexes follow the order of the addTab calls, so SQUARE is 0 and MYPROFILE is 3, the
		// index the click listener and onActivityResult use.
		mTabHost.addTab(mTabHost.newTabSpec("SQUARE").setIndicator(squareTabView),
				SquareTabFragment.class, null);

		// THEME
		View themeTabView = LayoutInflater.from(this).inflate(R.layout.tabbar_theme, null);
		TextView themeTV = (TextView) themeTabView.findViewById(R.id.themeText);
		themeTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		mTabHost.addTab(mTabHost.newTabSpec("THEME").setIndicator(themeTabView),
				ThemeTabFragment.class, null);
		
		// VICINITY
		View vicinityTabView = LayoutInflater.from(this).inflate(R.layout.tabbar_vicinity, null);
		TextView vicinityTV = (TextView) vicinityTabView.findViewById(R.id.vicinityText);
		vicinityTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		mTabHost.addTab(mTabHost.newTabSpec("VICINITY").setIndicator(vicinityTabView),
				VicinityTabFragment.class, null);

		// MYPROFILE
		View myProfileTabView = LayoutInflater.from(this).inflate(R.layout.tabbar_myprofile, null);
		TextView myProfileTV = (TextView) myProfileTabView.findViewById(R.id.myprofileText);
		myProfileTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		mTabHost.addTab(mTabHost.newTabSpec("MYPROFILE").setIndicator(myProfileTabView),
				MyProfileTabFragment.class, null);
		
		
		// The profile tab requires sign in first
		mTabHost.getTabWidget().getChildAt(3).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This listener replaces the tab widget's own click handling for index 3, so a
				// logged-out tap never shows the profile tab; it opens sign-in, and
				// onActivityResult switches tabs afterwards.
				if (GlobalDataManager.getSharedGlobalDataManager().isLoggedIn) {
					mTabHost.setCurrentTab(3);
				} else {
					Intent mIntent = new Intent(TabBarActivity.this,SigninActivity.class);
		        	startActivityForResult(mIntent,MYPROFILE_REQUEST_CODE);
				}
			}
		});
		
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		GlobalDataManager globalDataManager =
				GlobalDataManager.getSharedGlobalDataManager();
		
		
		// Reloaded on every resume so that a login or logout done in another activity shows up
		// when the user returns here.
		SharedPreferences prefs = 
				PreferenceManager.getDefaultSharedPreferences(this);
		
		globalDataManager.registrationId = prefs.getString("JPushRegistrationId", null);
		
		// Check if user already logged in
		globalDataManager.isLoggedIn = prefs.getBoolean("isUserLoggedIn", false);
		
		// Load userId
		GlobalDataManager.userId = prefs.getString("userId", "-1");
		
		LocationManager locManager = (LocationManager)TabBarActivity.this
				.getSystemService(Context.LOCATION_SERVICE);
		// Only the GPS provider is checked; while it is off no client is created, and the alert
		// appears again on each resume until GPS is turned on.
		boolean gpsEnabled = locManager
	              .isProviderEnabled(LocationManager.GPS_PROVIDER);
		// Check if GPS is enabled
		if (gpsEnabled) {
			// Create and start the location client only once
			if (mLocClient == null) {
				
				mLocClient = new LocationClient(getApplicationContext());
				mLocClient.registerLocationListener(mBDLocationListener);
				
				LocationClientOption mOption = new LocationClientOption();
				mOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
				// Coordinates come back in the bd09ll system and are stored and uploaded in that
				// form without conversion.
				mOption.setCoorType("bd09ll");
				// With a 1000 ms scan span the listener keeps receiving fixes while the client
				// runs, each one overwriting the shared coordinates.
				mOption.setScanSpan(1000);
				mOption.setOpenGps(true);
				mOption.setIsNeedAddress(true);
				mOption.setLocationNotify(true);
				mOption.setIsNeedLocationDescribe(true);
				mOption.setIsNeedLocationPoiList(true);
				mOption.setIgnoreKillProcess(false);
				mOption.SetIgnoreCacheException(false);
				mOption.setEnableSimulateGps(false);
				
				mLocClient.setLocOption(mOption);
				mLocClient.start();
				mLocClient.requestLocation();
			}
		} else {
			showGPSDisabledAlertToUser();
		}

		
		// If user already logged in then send location info to backend
		if (GlobalDataManager.getSharedGlobalDataManager().isLoggedIn) {
			
			// The upload runs off the main thread. It sends the latest fix; before the first fix it
			// sends nothing, since requestLocation returns before a location arrives, and a later
			// resume sends it.
			new Thread() {
				@Override
				public void run() {
					HttpServerAPI hsAPI = new HttpServerAPI();
					GlobalDataManager globalDataManager = 
							GlobalDataManager.getSharedGlobalDataManager();
					if (!globalDataManager.isKnownLocation) {
						return;
					}
					// The coordinates become strings by concatenation with an empty string, so a
					// latitude of 39.9 is sent as "39.9".
					hsAPI.sendLocationAddressToServer(
							globalDataManager.regionCode,
							GlobalDataManager.userId,
							globalDataManager.mLatitude + "",
							globalDataManager.mLongitude + "",
							true,
							new RequestCallback() {

								@Override
								public void serverServiceHandler(String json) {
									// Do nothing
								}

								@Override
								public void networkErrorHandler() {
									// The toast is posted through runOnUiThread, so it appears on
									// the UI thread whichever thread calls this handler.
									runOnUiThread(new NetworkErrorToast());
								}
					});
				}
			}.start();

			// Grant the day's U-points on the first opening of the day and show them
			new Thread() {
				@Override
				public void run() {
					// Both requests send this single parameter, the stored userId, which is "-1"
					// when no id is saved.
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new KeyValuePair("memberid", GlobalDataManager.userId));
					HttpUtility httpUtility = new HttpUtility();
					try {
						HttpResponseData responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/member/member_check_receive_everyday_upoint", params);
						// The first call answers whether today's points may be granted; only a
						// SUCCESS status leads to the second call, which returns the amounts to
						// display.
						if (new JSONObject(responseData.getResponseContent()).getInt("status") == UUConstants.SUCCESS) {
							responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/base/base_get_everyday_upoint", params);
							JSONObject resJsonData = new JSONObject(responseData.getResponseContent());
							if (resJsonData.getInt("status") == UUConstants.SUCCESS) {
								// The three values are read as strings; a missing key throws and
								// ends the thread without an alert, as does any network or parse
								// error caught below.
								final Intent intent = new Intent(TabBarActivity.this, DailyUpointAlertActivity.class);
								intent.putExtra("everydayupoint", resJsonData.getString("everydayupoint"));
								intent.putExtra("mycash", resJsonData.getString("mycash"));
								intent.putExtra("myupoint", resJsonData.getString("myupoint"));
								// startActivity is posted to the UI thread because this code runs
								// on the worker thread.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										startActivity(intent);
									}
								});
							}
						}
					} catch (Exception e) {
					}
				}
			}.start();
		}
	}
	
	/**
	 * Runnable so that the network error toast can be posted from the upload callback through
	 * runOnUiThread.
	 */
	class NetworkErrorToast implements Runnable {

		@Override
		public void run() {
			UUToast.showToast(TabBarActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_FIRST_USER from the sign-in request switches to the profile tab; a cancel or
		// any other result leaves the current tab as it was.
		if (requestCode == MYPROFILE_REQUEST_CODE && resultCode == RESULT_FIRST_USER) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					mTabHost.setCurrentTab(3);
				}
			});
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The client exists only if some onResume found GPS enabled, so it may still be null here.
		if (mLocClient != null && mLocClient.isStarted()) {
			mLocClient.stop();
		}
	}
	
	
	// Show gps disabled alert
	private void showGPSDisabledAlertToUser() {

		// The dialog cannot be cancelled, so the user must pick one of the two buttons; the
		// positive one opens the system location settings screen.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder
				.setMessage(R.string.text_showGPSDisabledAlert)
				.setCancelable(false)
				.setPositiveButton("确认",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								Intent callGPSSettingIntent = new Intent(
										android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivity(callGPSSettingIntent);
							}

						});
		
		alertDialogBuilder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		
		AlertDialog alert = alertDialogBuilder.create();
		alert.show();
	}
}
