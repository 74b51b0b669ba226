/*
 * Lets a shop manager credit a member with a spend amount. Typing an 11-digit phone number starts
 * a background lookup that fills in the member's name and photo and records the member id. Submit
 * is enabled only while the number is verified and the amount field is non-empty. On submit, a
 * multi-login check runs first; then the shop id, phone number, amount and member id are posted
 * from a worker thread. On a success status the screen opens CashBackResultActivity with the
 * entered values and the server's returnmoney, and closes itself. The verification flag and member
 * id are shared by both text watchers, the lookup thread and the submit request.
 */
package com.calravia.smp.myprofile.shop_management;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import org.json.JSONException;
import org.json.JSONObject;

public class VerifyResultActivity extends Activity implements View.OnClickListener {
	private ImageButton backBtn;
	private TextView submitBtn;
	
	private ImageView userPhotoView;
	private TextView userNameView;
	private EditText phoneNumberEdit;
	private EditText amountEdit;
	
	private ProgressDialog progressDialog;
	/**
	 * Read once in onCreate from the shared shop object's id field and sent as shopid on submit;
	 * it stays null if reading that field throws.
	 */
	private String shopId;
	/**
	 * Set only by a successful lookup and sent as memberid on submit. It is not cleared when the
	 * number changes, but submit is disabled until a new lookup succeeds.
	 */
	private String targetMemberID;
	/**
	 * Written by the lookup thread and by the phone watcher's reset branch, and read by the amount
	 * watcher when it decides whether submit may be enabled.
	 */
	private boolean isVerifiedPhoneNumber;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verify_result);
		// One dialog serves both requests: each shows it before starting its thread and dismisses
		// it in a finally block, so it closes on success, error status or exception.
		progressDialog = UUProgressDialog.getProgressDialog(this);
		backBtn = (ImageButton)findViewById(R.id.back_btn);
		backBtn.setOnClickListener(this);
		try {
			shopId = GlobalDataManager.getSharedGlobalDataManager().shopObj4Management.getString("id");
		} catch (JSONException e) {
		}
		
		userPhotoView = (ImageView)findViewById(R.id.userPhotoView);
		userNameView = (TextView)findViewById(R.id.userNameView);
		phoneNumberEdit = (EditText)findViewById(R.id.phoneNumberEdit);
		amountEdit = (EditText)findViewById(R.id.amountEdit);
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
				// look the member up once a full 11-digit phone number is entered
				if (s.length() == 11) {
					progressDialog.show();
					new Thread() {
						
						HttpResponseData responseData;
						
						public void run() {
							HttpUtility httpUtility = new HttpUtility();
							ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
							params.add(new KeyValuePair("phonenumber", phoneNumberEdit.getText().toString()));

							try {
								responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/member/member_check_exist_phonenumber", params);
								if (responseData != null) {
									// Only 2xx responses are parsed; any other status code leaves
									// the screen unchanged apart from dismissing the dialog.
									if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
										final JSONObject resJsonData = new JSONObject(responseData.getResponseContent());
										// The flag is set on the worker thread before the member
										// details are posted to the UI thread.
										if (resJsonData.getInt("status") == UUConstants.SUCCESS) {
											isVerifiedPhoneNumber = true;
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													try {
														// Only the first memberinfo entry is used, and
														// fields are applied in order id, name, photo, so
														// the first JSON error skips the fields after it.
														JSONObject memberInfoObj = resJsonData.getJSONArray("memberinfo").getJSONObject(0);
														targetMemberID = memberInfoObj.getString("id");
														userNameView.setText(memberInfoObj.getString("name"));
														// photo_url is appended to the server base address;
														// if the load fails, the empty profile image is
														// shown.
														Glide.with(VerifyResultActivity.this).load("http://203.0.113.10" + memberInfoObj.getString("photo_url")).error(R.drawable.empty_profile_img).into(userPhotoView);
													} catch (JSONException e) {
													}
													// Submit is enabled here too because the amount may
													// have been typed before the lookup finished.
													if (!amountEdit.getText().toString().isEmpty()) {
														submitBtn.setEnabled(true);
													}
												}
											});
										} else {
											isVerifiedPhoneNumber = false;
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													// On a non-success status a not-found name and image
													// are shown, and submit is kept disabled.
													userNameView.setText("查无此人");
													userPhotoView.setImageResource(R.drawable.img_no_verified_person);
													submitBtn.setEnabled(false);
												}
											});
										}
									}
								} else {
									// A null response means no reply was obtained, so a network
									// error toast is shown.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											UUToast.showToast(VerifyResultActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
										}
									});
								}
							} catch (Exception e) {
							} finally {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										progressDialog.dismiss();
									}
								});
							}
						}
						
					}.start();
				} else {
					// Any length other than 11, shorter or longer, clears the verified state and
					// the shown member, so submit stays disabled until a fresh lookup succeeds.
					VerifyResultActivity.this.isVerifiedPhoneNumber = false;
					userNameView.setText("");
					userPhotoView.setImageResource(R.drawable.empty_profile_img);
					submitBtn.setEnabled(false);
				}
			}
		});
		amountEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Submit needs both a non-empty amount and a verified number; the amount's content
				// is not otherwise checked here.
				if (!s.toString().isEmpty() && isVerifiedPhoneNumber) {
					submitBtn.setEnabled(true);
				} else {
					submitBtn.setEnabled(false);
				}
			}
			
		});
		submitBtn = (TextView)findViewById(R.id.submitBtn);
		submitBtn.setEnabled(false);
		submitBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == backBtn) {
			finish();
		} else if (v == submitBtn) {
			// The request starts only from the checker's onFinished callback, which is moved onto
			// the UI thread before the dialog is shown.
			MultiLoginChecker.check(this, new MultiLoginChecker.CheckingListener() {
				@Override
				public void onFinished() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressDialog.show();
							new Thread() {
								
								HttpResponseData responseData;
								
								public void run() {
									HttpUtility httpUtility = new HttpUtility();
									ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
									params.add(new KeyValuePair("shopid", shopId));
									params.add(new KeyValuePair("phonenumber", phoneNumberEdit.getText().toString()));
									params.add(new KeyValuePair("spendmoney", amountEdit.getText().toString()));
									params.add(new KeyValuePair("memberid", targetMemberID));

									try {
										responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/member/member_shop_return_spend_money", params);
										if (responseData != null) {
											if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
												final JSONObject resJsonData = new JSONObject(responseData.getResponseContent());
												// Only a success status navigates; any other status
												// just dismisses the dialog.
												if (resJsonData.getInt("status") == UUConstants.SUCCESS) {
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															Intent intent = new Intent(VerifyResultActivity.this, CashBackResultActivity.class);
															intent.putExtra("phonenumber", phoneNumberEdit.getText().toString());
															intent.putExtra("cashamount", amountEdit.getText().toString());
															try {
																// If returnmoney is missing, that extra is left out
																// and the result screen still starts.
																intent.putExtra("returnmoney", resJsonData.getString("returnmoney"));
															} catch (JSONException e) {
															}
															startActivity(intent);
															// finish() removes this form, so going back from the
															// result screen skips it.
															finish();
														}
													});
												}
											}
										} else {
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													UUToast.showToast(VerifyResultActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
												}
											});
										}
									} catch (Exception e) {
									} finally {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												progressDialog.dismiss();
											}
										});
									}
								}
								
							}.start();
						}
					});
				}
			});
		}
	}

}
