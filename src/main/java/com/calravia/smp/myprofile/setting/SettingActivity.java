/*
 * Settings screen that wires five option rows, a back button and an exit button to one click
 * handler. On creation it asks the server, in a background thread, whether a payment password
 * exists, so the payment-password row label and the isSetPayPass flag match the reply.
 * isSetPayPass is then passed to the payment-password screen and can flip when that screen returns
 * RESULT_FIRST_USER. The exit button posts a logout; on a success status it clears the stored
 * login state and finishes with RESULT_FIRST_USER. Each network call shows the shared progress
 * dialog first and dismisses it on the UI thread in a finally block.
 */
package com.calravia.smp.myprofile.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.calravia.smp.GlobalDataManager;
import com.calravia.smp.MultiLoginChecker;
import com.calravia.smp.R;
import com.calravia.smp.UUConstants;
import com.calravia.smp.components.UUProgressDialog;
import com.calravia.smp.components.UUToast;
import com.calravia.smp.http.HttpResponseData;
import com.calravia.smp.http.HttpUtility;
import com.calravia.smp.http.KeyValuePair;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class SettingActivity extends Activity implements View.OnClickListener{

	private ImageButton backBtn;
	private RelativeLayout changeLoginPassLayout, changePaymentPassLayout, infoPushLayout, aboutusLayout, clearCacheLayout;
	private SharedPreferences sharedPreferences;
	/**
	 * One editor, created in onCreate, is reused by the logout path to clear the stored login flag
	 * and user id.
	 */
	private SharedPreferences.Editor editor;
	
	private TextView exitBtn;
	
	/**
	 * Request code that ties the payment-password screen's result back to onActivityResult.
	 */
	private final int CHANGE_PAYPWD_REQ = 100;
	/**
	 * Stays false until the server check returns status -217 or a returned result sets it; it is
	 * sent to the payment-password screen as an extra.
	 */
	private boolean isSetPayPass = false;
	private TextView changePayPassLabel;
	private ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		editor = sharedPreferences.edit();
		progressDialog = UUProgressDialog.getProgressDialog(this);
		
		backBtn = (ImageButton) findViewById(R.id.back_btn);
		backBtn.setOnClickListener(this);
		
		changeLoginPassLayout = (RelativeLayout) findViewById(R.id.changeLoginPass_layout);
		changePaymentPassLayout = (RelativeLayout) findViewById(R.id.changePaymentPass_layout);
		infoPushLayout = (RelativeLayout) findViewById(R.id.infoPush_layout);
		aboutusLayout = (RelativeLayout) findViewById(R.id.aboutus_layout);
		clearCacheLayout = (RelativeLayout) findViewById(R.id.clearCache_layout);
		
		changePayPassLabel = (TextView) findViewById(R.id.changePayPassLabel);
				
		changeLoginPassLayout.setOnClickListener(this);
		changePaymentPassLayout.setOnClickListener(this);
		infoPushLayout.setOnClickListener(this);
		aboutusLayout.setOnClickListener(this);
		clearCacheLayout.setOnClickListener(this);
		
		exitBtn = (TextView) findViewById(R.id.exit_btn);
		exitBtn.setOnClickListener(this);
		
		// Shown before the worker starts; the worker's finally block dismisses it on every path.
		progressDialog.show();
		
		new Thread(){
			HttpResponseData responseData;
			
			@Override
			public void run() {	
				
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				
				String userId = GlobalDataManager.getSharedGlobalDataManager().userId;
				params.add(new KeyValuePair("memberid", userId));
				// The check sends a fixed passwd value; only the returned status is used.
				params.add(new KeyValuePair("passwd", "aaa"));
				
				HttpUtility httpUtility = new HttpUtility();
				try {
					responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/member/member_check_paypasswd", params);
					
					if(responseData != null){
						
						// Only 2xx responses are parsed; any other code goes straight to the
						// finally block and leaves the label unchanged.
						if(responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300){
							
							String responseContent = responseData.getResponseContent();
							
							final JSONObject resJsonData = new JSONObject(responseContent);
							
							int resultCode = resJsonData.getInt("status");
							
							// Status -216 only relabels the row; -217 also sets isSetPayPass; any
							// other status leaves both as they were.
							if (-216 == resultCode) {
								
								runOnUiThread(new Runnable(){
									@Override
									public void run() {
										changePayPassLabel.setText("设置支付密码"); 
									}
								});
								
							}
							else if (-217 == resultCode)
							{
								
								// Set on the worker thread before the label update is posted, so
								// the flag is already true when the UI shows the change text.
								isSetPayPass = true;
								runOnUiThread(new Runnable(){
									@Override
									public void run() {
										changePayPassLabel.setText("修改支付密码"); 
									}
								});
							}
						}
					}
					else
					{
						// A null response is reported to the user as a network error.
						runOnUiThread(new Runnable(){

							@Override
							public void run() {
								UUToast.showToast(SettingActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);	
							}
							
						});
					}
				} catch (Exception e) {
					
				}
				finally{
					// Dismissal runs whether parsing succeeded or threw, because exceptions are
					// caught just above.
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							progressDialog.dismiss();
						}						
					});					
				}
			}

		}.start();
	
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Runs MultiLoginChecker.check each time the screen comes back to the foreground; the
		// listener's onFinished does nothing here.
		MultiLoginChecker.check(this, new MultiLoginChecker.CheckingListener() {
			
			@Override
			public void onFinished() {
				
			}
		});
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode,resultCode,data);
		
		// Only a RESULT_FIRST_USER result for CHANGE_PAYPWD_REQ is acted on, and only while
		// isSetPayPass is false, so the label switches once to the change text.
		if (requestCode == CHANGE_PAYPWD_REQ && resultCode == RESULT_FIRST_USER )
		{
			if (!isSetPayPass)
			{
				isSetPayPass = true;
				changePayPassLabel.setText("修改支付密码");
			}
		}
		 
	}

	@Override
	public void onClick(View v) {
		
		if(v == backBtn){
			// RESULT_CANCELED lets the caller tell a plain back apart from the RESULT_FIRST_USER
			// sent after logout.
			setResult(RESULT_CANCELED);
			finish();
		}
		else if(v == changeLoginPassLayout){
			Intent intent = new Intent(this, ChangeLoginPasswordActivity.class);
			startActivity(intent);
		}
		else if(v == changePaymentPassLayout){
			
			Intent intent = new Intent(this, ChangePaymentPasswordActivity.class);
			
			intent.putExtra("isSetPayPass", isSetPayPass);
			
			// Started for a result so onActivityResult can update the flag and label.
			startActivityForResult(intent,CHANGE_PAYPWD_REQ);
		}
		else if(v == infoPushLayout){
			Intent intent = new Intent(this, MessagePushOffActivity.class);
			startActivity(intent);
		}
		else if(v == aboutusLayout){
			Intent intent = new Intent(this, AboutUsActivity.class);
			startActivity(intent);
		}
		else if(v == clearCacheLayout){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("").setMessage("确认清除缓存").setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).setPositiveButton(R.string.txt_delete, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					dialog.dismiss();
					// Glide's memory cache is cleared here on the main thread and its disk cache
					// on a new thread, because Glide needs each call on that kind of thread.
					Glide.get(SettingActivity.this).clearMemory();
					new Thread(){
						@Override
						public void run() {
							Glide.get(SettingActivity.this).clearDiskCache();
							runOnUiThread(new Runnable(){
								@Override
								public void run() {
									// The toast is posted back to the UI thread once the disk
									// cache clear has returned.
									UUToast.showToast(SettingActivity.this, "清除缓存成功", Toast.LENGTH_SHORT);
								}
							});
						}
					}.start();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
			// The message view is looked up only after show(), once the dialog's views exist; it
			// is then centred, given the text again and recoloured.
			TextView messageView = (TextView)alert.findViewById(android.R.id.message);
			messageView.setGravity(Gravity.CENTER);
			messageView.setText("确认清除缓存");
			messageView.setTextColor(getResources().getColor(R.color.alert_txt_color));
		}
		else if(v == exitBtn){
			
			progressDialog.show();
			
			new Thread(){
				HttpResponseData responseData;
				
				@Override
				public void run() {	
					
					ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
					
					String userId = GlobalDataManager.getSharedGlobalDataManager().userId;
					params.add(new KeyValuePair("memberid", userId));
					
					HttpUtility httpUtility = new HttpUtility();
					try {
						// Logout sends only the member id.
						responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/member/member_logout", params);
						
						if(responseData != null){
							
							if(responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300){
								
								String responseContent = responseData.getResponseContent();
								
								final JSONObject resJsonData = new JSONObject(responseContent);
								
								// Login state is cleared only on a success status; any other
								// status leaves the user logged in and the screen open.
								if(resJsonData.getInt("status") == UUConstants.SUCCESS){
									runOnUiThread(new Runnable(){
										@Override
										public void run() {
											editor.putBoolean("isUserLoggedIn", false);
											// The value "-1" replaces the user id in both
											// preferences and GlobalDataManager, and the logged-in
											// flags are set false in both places before the screen
											// closes.
											editor.putString("userId", "-1");
							                editor.commit();
							                GlobalDataManager.getSharedGlobalDataManager().userId = "-1";
											GlobalDataManager.getSharedGlobalDataManager().isLoggedIn = false;
											
											SettingActivity.this.setResult(RESULT_FIRST_USER);
											SettingActivity.this.finish();
										}
									});
								}
							}
						}
						else
						{
							runOnUiThread(new Runnable(){

								@Override
								public void run() {
									UUToast.showToast(SettingActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);	
								}
								
							});
						}
					} catch (Exception e) {
						
					}
					finally{
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								progressDialog.dismiss();
							}						
						});					
					}
				}

			}.start();
		}
	}
}
