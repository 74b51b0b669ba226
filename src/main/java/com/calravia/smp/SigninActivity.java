/*
 * Runs a combined sign-in and sign-up screen whose two tabs share one set of input rows.
 * showLoginViewItems and showRegisterViewItems switch between the tabs by toggling row visibility,
 * clearing fields and setting the isLoginScreen and isReadyRegister flags, and the text watchers
 * and onClick read those flags. Each server call (phone existence check, code request, login,
 * sign-up) runs on its own background thread. It posts form fields with HttpUtility, reads the
 * "status" field of the JSON body against UUConstants, and returns to the UI thread with
 * runOnUiThread for dialogs, toasts and progress dismissal. Registration takes two steps: a
 * requested code is kept in verifyCode and compared with the typed one, then password rows appear
 * for the final sign-up, and success records the member id and finishes with RESULT_FIRST_USER.
 */
package com.calravia.smp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calravia.smp.components.UUProgressDialog;
import com.calravia.smp.components.UUToast;
import com.calravia.smp.http.HttpResponseData;
import com.calravia.smp.http.HttpUtility;
import com.calravia.smp.http.KeyValuePair;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick handles every tap on the screen; it tells the tabs, buttons and links apart by
 * comparing the clicked view with the stored fields.
 */
public class SigninActivity extends Activity implements View.OnClickListener{
	
	/**
	 * The active tab shows white text and a visible underline; the other tab shows
	 * disableItemColor text and an invisible underline.
	 */
	private TextView registerItemView;
	private TextView registerItemLineView;
	
	private TextView loginItemView;
	private TextView loginItemLineView;
	
	/**
	 * Which of these rows is visible depends on the mode and the register step; see the two show
	 * methods and the step-two branch in onClick.
	 */
	private RelativeLayout phoneNumberLayout;
	private RelativeLayout securityCodeLayout;
	private RelativeLayout passwordLayout;
	private RelativeLayout confirmpwdLayout;
	private LinearLayout agreementLayout;
	
	/**
	 * Each separator goes with one row: seperator1 with phone, seperator2 with code, seperator3
	 * with password and seperator4 with confirm, and every visibility change sets a row and its
	 * separator together.
	 */
	private TextView seperator1;
	private TextView seperator2;
	private TextView seperator3;
	private TextView seperator4;
	
	private TextView forgotpwdView;
	
	/**
	 * A TextView used as the submit button. Its enabled state is driven by the text watchers, by
	 * the mode switches and by a successful code request.
	 */
	private TextView submitBtn;
	private ImageButton closeBtn;
	
	/**
	 * A light grey for the inactive tab label. It is set in onCreate before showLoginViewItems
	 * first reads it.
	 */
	int disableItemColor;
	
	private EditText phoneNumberEdit;
	private EditText codeEdit;
	private EditText passwordEdit;
	private EditText confirmPasswordEdit;
	
	private TextView getVerifyCodeBtn;
	
	/**
	 * True after showLoginViewItems and false after showRegisterViewItems. It decides which enable
	 * rule the watchers apply and what submit does.
	 */
	private boolean isLoginScreen;
	/**
	 * False in register step one. It becomes true once the typed code matches verifyCode, so the
	 * next submit sends the sign-up request.
	 */
	private boolean isReadyRegister;
	
	/**
	 * Null until a code request succeeds and the response holds SubmitResult.verifycode. Switching
	 * tabs leaves it unchanged; only a later successful request replaces it.
	 */
	private String verifyCode;
	
	/**
	 * Set for each code request. It is nulled when the countdown finishes or when the server
	 * rejects the request, so a non-null value means a countdown is running.
	 */
	private CountDownTimer countdownTimer;
	

	/**
	 * Shown before the phone check, login and sign-up requests, and dismissed in each request
	 * thread's finally block on the UI thread.
	 */
	private ProgressDialog progressDialog;
	private SharedPreferences sharedPreferences;
	/**
	 * Created once in onCreate and reused by both the login and the sign-up success paths.
	 */
	private SharedPreferences.Editor editor;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_signin);
		
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		editor = sharedPreferences.edit();
		
		
		progressDialog = UUProgressDialog.getProgressDialog(this);
		
		registerItemView = (TextView) findViewById(R.id.registerItem_view);
		registerItemLineView = (TextView) findViewById(R.id.registerItemLine_view);
		
		loginItemView = (TextView) findViewById(R.id.loginItem_view);
		loginItemLineView = (TextView) findViewById(R.id.loginItemLine_view);
		
		phoneNumberLayout = (RelativeLayout) findViewById(R.id.phonenumberLayout);
		securityCodeLayout = (RelativeLayout) findViewById(R.id.securitycode_layout);
		
		passwordLayout = (RelativeLayout) findViewById(R.id.password_layout);
		confirmpwdLayout = (RelativeLayout) findViewById(R.id.confirmpwd_layout);
		agreementLayout = (LinearLayout) findViewById(R.id.agreementLayout);
		
		phoneNumberEdit = (EditText) findViewById(R.id.name_editText);
		
		codeEdit = (EditText) findViewById(R.id.securitycode_editText);
		passwordEdit = (EditText) findViewById(R.id.pwd_editText);
		confirmPasswordEdit = (EditText) findViewById(R.id.confirmPwd_editText);
		
		getVerifyCodeBtn = (TextView) findViewById(R.id.getcode_btn);
		// The code button shares the activity's onClick with the other controls and is dispatched
		// there by identity.
		getVerifyCodeBtn.setOnClickListener(this);
		
		// In login mode this watcher only updates the submit button. In register mode it also
		// starts a server check whenever the phone text reaches its full length.
		phoneNumberEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Login mode enables submit only when both phone and password are non-empty. The
				// password watcher repeats the same test, so editing either field keeps the button
				// in step.
				if (isLoginScreen) {
					
					if (phoneNumberEdit.getText().toString().isEmpty() || passwordEdit.getText().toString().isEmpty()) {
						submitBtn.setEnabled(false);
					} else {
						submitBtn.setEnabled(true);
					}
					
				} else {
					
					// a complete phone number: check whether it is already registered
					int inputLength = phoneNumberEdit.getText().length();
					// Only a length of exactly 11 starts a check, and every edit that brings the
					// length back to 11 sends a new one. For example, deleting the last digit and
					// retyping it sends a second request.
					if (inputLength == 11) {
						// Shown on the UI thread before the request thread starts, so the user
						// cannot edit while the check is running.
						progressDialog.show();
						
						Thread thread = new Thread()
		                 {
		                    @Override
		                    public void run() {

		               		HttpResponseData responseData = null;
		               		
		                    ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		               		// The phone text is read when the thread runs, not when the watcher
		               		// fired.
		               		params.add(new KeyValuePair("phonenumber",phoneNumberEdit.getText().toString()));
		               		
		               		
		               		String apiName = "mobile/member/member_check_exist_phonenumber";
		               		// Every request in this class builds its URL from the same base path
		               		// plus an apiName.
		               		String url = "http://203.0.113.10/backend/index.php/" + apiName;
		               		
		               		HttpUtility httpUtility = new HttpUtility();
		               		
		               		try{
		               			// A null response leads to the network-error toast. A non-2xx
		               			// status, or any JSON status other than SUCCESS, ends with only
		               			// the progress dismissal.
		               			responseData = httpUtility.sendPostData(url, params);
		               			
		               			if (responseData != null) {
		               				int code = responseData.getStatusCode();
		               				if ((code >= 200) &&(code < 300)){
		               					JSONObject resJsonData = new JSONObject(responseData.getResponseContent());
		               					
		               					int resultCode = resJsonData.getInt("status");
		               					// SUCCESS here means the number is already registered. The
		               					// alert's button moves the user to the login tab with the
		               					// number kept.
		               					if (resultCode == UUConstants.SUCCESS) {
		               						runOnUiThread(new Runnable() {
			               		                 public void run() {
			               		                	AlertDialog.Builder builder = new AlertDialog.Builder(SigninActivity.this);
			            		               		builder.setTitle("").
			            		               		setMessage("您已经是悠优会员，请直接登录").
			            		               		setPositiveButton("确认", new DialogInterface.OnClickListener() {
			         								            public void onClick(DialogInterface dialog, int which) {
			         								            dialog.dismiss();
			         								            // The number is saved before showLoginViewItems
			         								            // clears the field, then put back. isLoginScreen is
			         								            // already true at that point, so the watcher takes
			         								            // the login branch and sends no second check.
			         								            String phoneNumber = phoneNumberEdit.getText().toString();
			         								            showLoginViewItems();
			         								            phoneNumberEdit.setText(phoneNumber);
			         								            passwordEdit.requestFocus();
			         								            }
			         								         }).setCancelable(false);
			            		               		AlertDialog alert = builder.create();
			            		               		alert.show();
			                       	       			// The message view is looked up after show(), once
			                       	       			// the dialog has built its views. It is then centred
			                       	       			// and recoloured, and its text is set again.
			                       	       			TextView messageTextView = (TextView)alert.findViewById(android.R.id.message);
			                       	       			messageTextView.setGravity(Gravity.CENTER);
			                       	       			messageTextView.setText("您已经是悠优会员，请直接登录");
			                       	       			messageTextView.setTextColor(getResources().getColor(R.color.alert_txt_color));
			               		                }
			
			               		            });         // end of runOnUiThread
		               					}
		               				}
		               			} else {
		               				runOnUiThread(new Runnable() {
			               		                 public void run() {
			               		                	 UUToast.showToast(SigninActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
			               		                 }
			               		           });         // end of runOnUiThread
		               			}

		               		} catch (Exception e){} finally {
		               			runOnUiThread(new Runnable() {
		               		                 @Override
		               		                 public void run() {
		               		                	progressDialog.dismiss();
		               		                 }
		               		           });
		               		}

		                }
	             };
	             thread.start();
					}
				}

			}

		});

		
		// Applies the login rule (phone and password) or the register rule (password and confirm),
		// depending on the current mode.
		passwordEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {

				if (isLoginScreen) {
					if (phoneNumberEdit.getText().toString().isEmpty() || passwordEdit.getText().toString().isEmpty()) {
						submitBtn.setEnabled(false);
					} else {
						submitBtn.setEnabled(true);
					}
					
				} else {
					// In register mode submit needs both password fields non-empty. Their contents
					// are compared only when submit is tapped.
					if (passwordEdit.getText().toString().isEmpty() || confirmPasswordEdit.getText().toString().isEmpty()) {
						submitBtn.setEnabled(false);
					} else {
						submitBtn.setEnabled(true);
					}
				}
				
			}
		});
		
		// This watcher has no mode test. The confirm row is visible only in register step two, but
		// the setText calls in showRegisterViewItems still fire it.
		confirmPasswordEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if (passwordEdit.getText().toString().isEmpty() || confirmPasswordEdit.getText().toString().isEmpty()) {
					submitBtn.setEnabled(false);
				} else {
					submitBtn.setEnabled(true);
				}
			}
		});
		
		seperator1 = (TextView) findViewById(R.id.seperator1);
		seperator2 = (TextView) findViewById(R.id.seperator2);
		seperator3 = (TextView) findViewById(R.id.seperator3);
		seperator4 = (TextView) findViewById(R.id.seperator4);
		
		forgotpwdView = (TextView) findViewById(R.id.forgotpwd_view);
		
		
		// The watchers above touch submitBtn only when text changes. The first change comes from
		// showLoginViewItems at the end of onCreate, after this assignment.
		submitBtn = (TextView) findViewById(R.id.submit_btn);
		closeBtn = (ImageButton) findViewById(R.id.closeBtn);
		
		registerItemView.setOnClickListener(this);
		loginItemView.setOnClickListener(this);
		forgotpwdView.setOnClickListener(this);
		submitBtn.setOnClickListener(this);
		closeBtn.setOnClickListener(this);
		
		// rgb(195, 195, 195), the grey used for the inactive tab label.
		disableItemColor = Color.rgb(195, 195, 195);
		
		// Must stay after every findViewById and after disableItemColor is set, because it applies
		// colours and calls setText, which fires the watchers that use submitBtn.
		showLoginViewItems(); // 刚进入显示登录界面, 初始默认登录屏幕
		
	}
	
	/**
	 * isLoginScreen is set first so that the setText("") calls below fire the watchers in login
	 * mode, which disable submit. codeEdit and confirmPasswordEdit keep their text but are hidden.
	 */
	private void showLoginViewItems(){
		isLoginScreen = true;
		phoneNumberLayout.setVisibility(View.VISIBLE);
		seperator1.setVisibility(View.VISIBLE);
		registerItemView.setTextColor(disableItemColor);
		registerItemLineView.setVisibility(View.INVISIBLE);
		
		loginItemView.setTextColor(Color.WHITE);
		loginItemLineView.setVisibility(View.VISIBLE);
		
		agreementLayout.setVisibility(View.GONE);
		securityCodeLayout.setVisibility(View.GONE);
		passwordLayout.setVisibility(View.VISIBLE);
		seperator3.setVisibility(View.VISIBLE);
		confirmpwdLayout.setVisibility(View.GONE);
		seperator2.setVisibility(View.GONE);
		seperator4.setVisibility(View.GONE);
		forgotpwdView.setVisibility(View.VISIBLE);
		
		phoneNumberEdit.setText("");
		passwordEdit.setText("");
		submitBtn.setEnabled(false);
	}
	
	/**
	 * Resets registration to step one and clears all four fields. The flag is set first, so the
	 * phone watcher sees register mode at length 0 and sends no request.
	 */
	private void showRegisterViewItems(){
		isLoginScreen = false;
		isReadyRegister = false;
		phoneNumberLayout.setVisibility(View.VISIBLE);
		seperator1.setVisibility(View.VISIBLE);
		loginItemView.setTextColor(disableItemColor);
		loginItemLineView.setVisibility(View.INVISIBLE);
		
		registerItemView.setTextColor(Color.WHITE);
		registerItemLineView.setVisibility(View.VISIBLE);

		agreementLayout.setVisibility(View.VISIBLE);
		securityCodeLayout.setVisibility(View.VISIBLE);
		passwordLayout.setVisibility(View.GONE);
		confirmpwdLayout.setVisibility(View.GONE);
		seperator2.setVisibility(View.VISIBLE);
		seperator3.setVisibility(View.GONE);
		seperator4.setVisibility(View.GONE);
		forgotpwdView.setVisibility(View.GONE);
		
		phoneNumberEdit.setText("");
		codeEdit.setText("");
		passwordEdit.setText("");
		confirmPasswordEdit.setText("");
		submitBtn.setEnabled(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	public void onClick(View v) {
		
		// Views are matched by reference against the stored fields; a tap on the already active
		// tab still resets its fields.
		if ( v == registerItemView) {
			showRegisterViewItems();
			
		} else if (v == loginItemView){
			showLoginViewItems();
			
		} else if (v == submitBtn){
			// Login submit. The button is only enabled when phone and password are non-empty.
			if (isLoginScreen) {
				progressDialog.show();
				
				Thread thread = new Thread()
                 {
                    @Override
                    public void run() {

               		HttpResponseData responseData = null;
               		
                    ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
               		params.add(new KeyValuePair("phonenumber",phoneNumberEdit.getText().toString()));
               		params.add(new KeyValuePair("passwd",passwordEdit.getText().toString()));
               		// The device type is fixed at "1", and the device id is taken from
               		// GlobalDataManager's registrationId.
               		params.add(new KeyValuePair("devicetype","1"));
               		params.add(new KeyValuePair("deviceid",GlobalDataManager.getSharedGlobalDataManager().registrationId));
               		
               		
               		String apiName = "mobile/member/member_login";
               		String url = "http://203.0.113.10/backend/index.php/" + apiName;
               		
               		HttpUtility httpUtility = new HttpUtility();
               		
               		try{
               			responseData = httpUtility.sendPostData(url, params);
               			
               			if (responseData != null) {
               				int code = responseData.getStatusCode();
               				if ((code >= 200) &&(code < 300)){
               					// Declared final so the UI-thread runnables below can read the
               					// member id from it.
               					final JSONObject resJsonData = new JSONObject(responseData.getResponseContent());
               					
               					int resultCode = resJsonData.getInt("status");
               					// Only SUCCESS, ERR_NOT_EXIST_MEMBER and ERR_PASSWORD produce
               					// feedback. Any other status ends with just the progress
               					// dismissal.
               					if (resultCode == UUConstants.SUCCESS) {
               						runOnUiThread(new Runnable() {
	               		                 public void run() {
	               		                	 UUToast.showToast(SigninActivity.this, "登录成功", Toast.LENGTH_SHORT);
	               		                	// If "memberid" is missing, the JSONException skips
	               		                	// the assignment. The preference writes below still
	               		                	// run with whatever userId GlobalDataManager already
	               		                	// holds.
	               		                	try {
	               		                		GlobalDataManager.getSharedGlobalDataManager().userId  = resJsonData.getString("memberid");
									} catch (JSONException e) {
									}
	               		                	
		               		                editor.putBoolean("isUserLoggedIn", true);
		               		                editor.putString("userId", GlobalDataManager.getSharedGlobalDataManager().userId);
		               		                // commit() writes the two keys synchronously before
		               		                // finish() closes the screen.
		               		                editor.commit();
		               		                GlobalDataManager.getSharedGlobalDataManager().isLoggedIn = true;
	               		                	// RESULT_FIRST_USER marks a successful login or
	               		                	// sign-up; the close button returns RESULT_CANCELED
	               		                	// instead.
	               		                	setResult(RESULT_FIRST_USER);
	               		                	finish();
	               		                 }
	               		            });
               					} else if (resultCode == UUConstants.ERR_NOT_EXIST_MEMBER) {
               						// The alert's only button dismisses it, and the screen stays
               						// on the login tab with the typed values.
               						runOnUiThread(new Runnable() {
	               		                public void run() {
	               		                	AlertDialog.Builder builder = new AlertDialog.Builder(SigninActivity.this);
		            		               		builder.setTitle("").
		            		               		setMessage("您尚未注册会员，请注册").
		            		               		setPositiveButton("是", new DialogInterface.OnClickListener() {
		         								        public void onClick(DialogInterface dialog, int which) {
		         								        		dialog.dismiss();
		         								        	}
		         								        }); 
		            		               		AlertDialog alert = builder.create();
		            		               		alert.show();
		            		               		
		                       	       			TextView messageTextView = (TextView)alert.findViewById(android.R.id.message);
		                       	       			messageTextView.setGravity(Gravity.CENTER);
		                       	       			messageTextView.setText("您尚未注册会员，请注册");
		                       	       			messageTextView.setTextColor(getResources().getColor(R.color.alert_txt_color));
	               		                 }
		               		           });    
               					} else if (resultCode == UUConstants.ERR_PASSWORD) {
               						// Wrong-password alert; dismissing it leaves both fields as
               						// typed so the user can correct the password.
               						runOnUiThread(new Runnable() {
	               		                public void run() {
	               		                	
	               		               	AlertDialog.Builder builder = new AlertDialog.Builder(SigninActivity.this);
		            		               		builder.setTitle("").
		            		               		setMessage("您输入的登录密码错误，请重新输入").
		            		               		setPositiveButton("是", new DialogInterface.OnClickListener() {
		         								        public void onClick(DialogInterface dialog, int which) {
		         								        		dialog.dismiss();
		         								        	}
		         								        }); 
		            		               		AlertDialog alert = builder.create();
		            		               		alert.show();
		            		               		
		                       	       			TextView messageTextView = (TextView)alert.findViewById(android.R.id.message);
		                       	       			messageTextView.setGravity(Gravity.CENTER);
		                       	       			messageTextView.setText("您输入的登录密码错误，请重新输入");
		                       	       			messageTextView.setTextColor(getResources().getColor(R.color.alert_txt_color));
	               		                 }
		               		           });    
               					}
               				}
               			} else {
               				runOnUiThread(new Runnable() {
	               		                 public void run() {
	               		                	 UUToast.showToast(SigninActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
	               		                 }
	               		         });         // end of runOnUiThread
               			}

               		} catch (Exception e){} finally {
               			runOnUiThread(new Runnable() {
               		                 @Override
               		                 public void run() {
               		                	progressDialog.dismiss();
               		                 }
               		           });
               		}

                }
             };
             thread.start();
			} else {
				// In step two, submit sends the sign-up request; in step one it checks the typed
				// code.
				if (isReadyRegister) {
					// 最终注册
					if (passwordEdit.getText().toString().equals(confirmPasswordEdit.getText().toString())) {
						
						// Passwords must match exactly with String.equals, so "abc" and "abc "
						// differ and lead to the toast below.
						progressDialog.show();
						
						Thread thread = new Thread()
                        {
                           @Override
                           public void run() {
                        	   HttpResponseData responseData = null;
                          		
                               ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                          		// The phone row is hidden in step two, but its text was not
                          		// cleared, so the number typed in step one is still sent.
                          		params.add(new KeyValuePair("phonenumber",phoneNumberEdit.getText().toString()));
                          		params.add(new KeyValuePair("passwd",passwordEdit.getText().toString()));
                          		params.add(new KeyValuePair("devicetype","1"));
                          		params.add(new KeyValuePair("deviceid",GlobalDataManager.getSharedGlobalDataManager().registrationId));
                          		
                          		
                          		String apiName = "mobile/member/member_sign_up";
                          		String url = "http://203.0.113.10/backend/index.php/" + apiName;
                          		
                          		HttpUtility httpUtility = new HttpUtility();
                          		
                          		try{
                          			responseData = httpUtility.sendPostData(url, params);
                          			
                          			if (responseData != null) {
                          				int code = responseData.getStatusCode();
                          				if ((code >= 200) &&(code < 300)){
                          					final JSONObject resJsonData = new JSONObject(responseData.getResponseContent());
                          					
                          					int resultCode = resJsonData.getInt("status");
                          					// Only SUCCESS is handled. Any other status closes the
                          					// progress dialog with no message, and the user stays
                          					// on step two.
                          					if (resultCode == UUConstants.SUCCESS) {
                          						runOnUiThread(new Runnable() {
               		               		                 public void run() {
               		               		                	UUToast.showToast(SigninActivity.this, "注册成功", Toast.LENGTH_SHORT);
            	               		                	try {
            	               		                		GlobalDataManager.getSharedGlobalDataManager().userId  = resJsonData.getString("memberid");
            	               		                	} catch (JSONException e) {
	            	               		                	}
            	               		                	
            	               		                	editor.putBoolean("isUserLoggedIn", true);
            	               		                	editor.putString("userId", GlobalDataManager.getSharedGlobalDataManager().userId);
		               		                		editor.commit();
		               		                		GlobalDataManager.getSharedGlobalDataManager().isLoggedIn = true;
               		               		        	setResult(RESULT_FIRST_USER);
               		               		        	finish();
               		               		                 }
               		               		        });
                          					} 
                          				}
                          			} else {
                          				runOnUiThread(new Runnable() {
	               		                    public void run() {
	               		                       UUToast.showToast(SigninActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
	               		                    }
	               		                });         // end of runOnUiThread
                          			}

                          		} catch (Exception e){} finally {
                          			runOnUiThread(new Runnable() {
                          		                 @Override
                          		                 public void run() {
                          		                	progressDialog.dismiss();
                          		                 }
                          		          });
                          		}
                           }
                        };
                        thread.start();
						
					} else {
						UUToast.showToast(SigninActivity.this, "确认密码不正确", Toast.LENGTH_SHORT);
					}

				} else if ((verifyCode != null) && verifyCode.equals(codeEdit.getText().toString())){
					// 进入密码输入页面
					isReadyRegister = true;
					// Reached when the typed code equals verifyCode. For example, with verifyCode
					// "1234", typing "1234" opens step two and "1243" shows the error toast. Step
					// two hides the phone, code and agreement rows and shows both password rows,
					// and submit waits for the watchers.
					phoneNumberLayout.setVisibility(View.GONE);
					seperator1.setVisibility(View.GONE);
					
					securityCodeLayout.setVisibility(View.GONE);
					seperator2.setVisibility(View.GONE);
					
					agreementLayout.setVisibility(View.GONE);
					
					passwordLayout.setVisibility(View.VISIBLE);
					seperator3.setVisibility(View.VISIBLE);
					
					confirmpwdLayout.setVisibility(View.VISIBLE);
					seperator4.setVisibility(View.VISIBLE);
					submitBtn.setEnabled(false);
				} else {
					// Also shown when no code has been received yet, since a null verifyCode fails
					// the test above.
					UUToast.showToast(SigninActivity.this, "验证码输入错误", Toast.LENGTH_SHORT);
				}

					

			}
		} else if ( v == forgotpwdView){
			// 跳转至忘记密码界面
			Intent intent = new Intent(this, ForgotPasswordActivity.class);
			// The forgot-password screen opens on top of this one; this activity is not finished.
			startActivity(intent);
		} else if ( v == getVerifyCodeBtn){
			// Only the length is checked, and 11 or 15 characters are accepted. For example, 10
			// characters gives the toast and 11 calls getVerifyCode.
			if ((phoneNumberEdit.getText().length() != 11) && (phoneNumberEdit.getText().length() != 15)) {
				UUToast.showToast(SigninActivity.this, "请输入正确手机号", Toast.LENGTH_SHORT);
				
			} else {
				getVerifyCode();
			}
		} else if (v == closeBtn) {
			// Apart from a successful login or sign-up, this is the only way out, because the back
			// key is ignored.
			setResult(RESULT_CANCELED);
			finish();
		}

	}
	
	/**
	 * Does not call super, so the back key leaves the screen open.
	 */
	@Override
	public void onBackPressed() {
		// back navigation is disabled on this screen
	}
	
	
	/**
	 * The seconds shown on the resend button. It is reset to 60 for each request and lowered on
	 * each timer tick.
	 */
	private int count;

	/**
	 * The button is disabled at once to stop repeat requests. It comes back when the countdown
	 * finishes or when the server rejects the request. No progress dialog is used for this call.
	 */
	private void getVerifyCode(){
		
		getVerifyCodeBtn.setEnabled(false);
		
		Thread thread = new Thread()
        {
           @Override
           public void run() {

          		HttpResponseData responseData = null;
          		
               ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
          		// The phone text is read on the request thread at the time it runs.
          		params.add(new KeyValuePair("phonenumber",phoneNumberEdit.getText().toString()));
          		
          		String apiName = "mobile/member/member_send_verifycode";
          		String url = "http://203.0.113.10/backend/index.php/" + apiName;
          		
          		HttpUtility httpUtility = new HttpUtility();
          		
          		try{
          			responseData = httpUtility.sendPostData(url, params);
          			
          			if (responseData != null) {
          				int code = responseData.getStatusCode();
          				if ((code >= 200) &&(code < 300)){
          					final JSONObject resJsonData = new JSONObject(responseData.getResponseContent());
          					
          					int resultCode = resJsonData.getInt("status");
          					// On success the code field is cleared and focused, the returned code
          					// is stored, and submit is enabled. If SubmitResult.verifycode is
          					// missing, the JSONException leaves verifyCode and submit unchanged.
          					if (resultCode == UUConstants.SUCCESS) {
          						runOnUiThread(new Runnable() {
               		                 public void run() {
               		                	codeEdit.setText("");
		               		            codeEdit.requestFocus();
		               		            
		               		            try {
		               		            	verifyCode  = resJsonData.getJSONObject("SubmitResult").getString("verifycode");
		               		            	submitBtn.setEnabled(true);
							} catch (JSONException e) {
							}
		               		            
               		                 }
               		            });
          					} else {
          						// On rejection the running countdown is cancelled and nulled so it
          						// cannot later overwrite the button text, and the button is
          						// restored at once. The error text comes from
          						// message.SubmitResult.msg; if that path is missing, no dialog
          						// appears.
          						runOnUiThread(new Runnable() {
               		                 public void run() {
               		                	 // The null check covers a countdown that has already
               		                	 // finished and cleared the field.
               		                	 if (countdownTimer != null) {
                       		 					countdownTimer.cancel();
                       		 					countdownTimer = null;
                       		 				 }
               		                	 getVerifyCodeBtn.setEnabled(true);
                			        	 getVerifyCodeBtn.setText("获取验证码");
               		                	try {
               		                		String errMsg  = resJsonData.getJSONObject("message").getJSONObject("SubmitResult").getString("msg");
               		                		
               		                		AlertDialog.Builder builder = new AlertDialog.Builder(SigninActivity.this);
	            		               		builder.setTitle("").
	            		               		setMessage(errMsg).
	            		               		setPositiveButton("确认", new DialogInterface.OnClickListener() {
	         								        public void onClick(DialogInterface dialog, int which) {
	         								        		dialog.dismiss();
	         								        	}
	         								        }); 
	            		               		AlertDialog alert = builder.create();
	            		               		alert.show();
	            		               		
	                       	       			TextView messageTextView = (TextView)alert.findViewById(android.R.id.message);
	                       	       			messageTextView.setGravity(Gravity.CENTER);
	                       	       			messageTextView.setText(errMsg);
	                       	       			messageTextView.setTextColor(getResources().getColor(R.color.alert_txt_color));
		               		                
							} catch (JSONException e) {
							}
               		                 }
               		             });                                      // end of runOnUiThread
          					}
          				}
          			} else {
          				// After the network-error toast the timer keeps running, so the button
          				// stays disabled until the countdown ends.
          				runOnUiThread(new Runnable() {
               		                 public void run() {
               		                	 UUToast.showToast(SigninActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
               		                 }
               		         });         // end of runOnUiThread
          			}

          		} catch (Exception e){
          			
          		}
           }
        };
        thread.start();
		
        // The countdown starts on the UI thread right after the request thread, so it runs
        // alongside the request, and a fast rejection cancels it.
        count = 60;
		// 60 s resend countdown, ticking every second
		countdownTimer = new CountDownTimer(60000, 1000) {     
		     // Runs once at the end of the full period. It re-enables the button, restores its
		     // label and clears the field so the null checks see no running timer.
		     @Override
		     public void onFinish()  
		     {
		    	 runOnUiThread(new Runnable() {
	                    @Override
	                    public void run() {
	                    	getVerifyCodeBtn.setEnabled(true);
			        		getVerifyCodeBtn.setText("获取验证码");
			        		countdownTimer = null;
	                    }
	           		});
		     }
		 
		     @Override
		     public void onTick(long millisUntilFinished) {
		    	
		    	// Decrements before formatting, so the first tick shows 59 and each later tick
		    	// shows one less.
		    	count--;
		    
		    	getVerifyCodeBtn.setText(String.format("重新发送(%d)", count));
		     }
		  }.start();

	}
}
