/*
 * Collects receiver name, phone, region and address detail for a new delivery address and submits
 * them for the current member. A shared TextWatcher re-checks the form after every edit and
 * enables submit only when all four fields are filled and the phone has at least 11 characters.
 * Submitting runs two POSTs in order on a background thread. The first is an existence check with
 * member id, name and phone. Only if that check returns SUCCESS is the add request sent with every
 * field, and a successful add finishes the activity.
 */
package com.calravia.smp.myprofile.address;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.calravia.smp.GlobalDataManager;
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

public class NewAddressActivity extends Activity implements View.OnClickListener {

	private ImageButton backBtn;
	private EditText nickNameEdit;
	private EditText phoneNumberEdit;
	private EditText regionEdit;
	private EditText addressDetailsEdit;
	private TextView submitBtn;

	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_address);

		progressDialog = UUProgressDialog.getProgressDialog(this);

		backBtn = (ImageButton) this.findViewById(R.id.back_btn);
		backBtn.setOnClickListener(this);

		nickNameEdit = (EditText) this.findViewById(R.id.nickname_edit);
		phoneNumberEdit = (EditText) this.findViewById(R.id.phonenumber_edit);
		regionEdit = (EditText) this.findViewById(R.id.region_edit);
		addressDetailsEdit = (EditText) this
				.findViewById(R.id.addressDetails_edit);

		// One watcher serves all four fields, since any edit can change whether the form is
		// complete.
		TextWatcher textWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// 检查是否全部填写完毕
				checkFillAllFields();
			}
		};
		nickNameEdit.addTextChangedListener(textWatcher);
		phoneNumberEdit.addTextChangedListener(textWatcher);
		regionEdit.addTextChangedListener(textWatcher);
		addressDetailsEdit.addTextChangedListener(textWatcher);

		submitBtn = (TextView) this.findViewById(R.id.submit_btn);
		submitBtn.setOnClickListener(this);
		// The watcher only runs after an edit, so the button must start disabled until the first
		// change is checked.
		submitBtn.setEnabled(false);
	}

	@Override
	public void onClick(View v) {
		if (v == backBtn) {
			// Back finishes without setting a result.
			this.finish();
		} else if (v == submitBtn) {
			progressDialog.show();
			new Thread() {
				HttpResponseData responseData;

				public void run() {
					ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new KeyValuePair("memberid", GlobalDataManager
							.getSharedGlobalDataManager().userId));
					// Field text is read on the worker thread when the request is built, not when
					// the button was pressed.
					String nickName = nickNameEdit.getText().toString();
					params.add(new KeyValuePair("name", nickName));
					String phone = phoneNumberEdit.getText().toString();
					params.add(new KeyValuePair("phonenumber", phone));
					HttpUtility httpUtility = new HttpUtility();
					try {
						responseData = httpUtility
								.sendPostData(
										"http://203.0.113.10/backend/index.php/mobile/member/member_delivery_check_exist",
										params);
						if (responseData != null) {
							if (responseData.getStatusCode() >= 200
									&& responseData.getStatusCode() < 300) {
								String responseContent = responseData
										.getResponseContent();
								JSONObject resJsonData = new JSONObject(
										responseContent);
								// A non-SUCCESS status from the existence check stops here with no
								// message, so the add request is never sent.
								if (resJsonData.getInt("status") == UUConstants.SUCCESS) {
									ArrayList<NameValuePair> addParams = new ArrayList<NameValuePair>();
									addParams.add(new KeyValuePair("memberid",
											GlobalDataManager.getSharedGlobalDataManager().userId));
									// The add request rebuilds its parameters from the edit
									// fields, resending name and phone alongside the address
									// fields.
									String addName = nickNameEdit.getText()
											.toString();
									addParams.add(new KeyValuePair("name",
											addName));
									String addPhone = phoneNumberEdit.getText()
											.toString();
									addParams.add(new KeyValuePair(
											"phonenumber", addPhone));
									// The province is always sent as the fixed string "0", while
									// the region text goes out as addressbase.
									addParams.add(new KeyValuePair(
											"addressprovince", "0"));
									String region = regionEdit.getText()
											.toString();
									addParams.add(new KeyValuePair(
											"addressbase", region));
									String addressDetail = addressDetailsEdit
											.getText().toString();
									addParams.add(new KeyValuePair(
											"addressdetail", addressDetail));
									responseData = httpUtility
											.sendPostData(
													"http://203.0.113.10/backend/index.php/mobile/member/member_delivery_add",
													addParams);
									// The null test is folded into the status test here, so a
									// missing add reply shows no toast, unlike a missing reply to
									// the first call.
									if (responseData != null
											&& responseData.getStatusCode() >= 200
											&& responseData.getStatusCode() < 300) {
										String addResponseContent = responseData
												.getResponseContent();
										JSONObject addResJsonData = new JSONObject(
												addResponseContent);
										if (addResJsonData.getInt("status") == UUConstants.SUCCESS) {
											NewAddressActivity.this
													.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															// Finishing is the only success signal and no result
															// is set. The list screen's onResume reload then
															// shows the new address.
															NewAddressActivity.this
																	.finish();
														}
													});
										}
									}
								}
							}
						} else {
							NewAddressActivity.this
									.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											UUToast.showToast(
													NewAddressActivity.this,
													"网络连接错误!",
													Toast.LENGTH_SHORT);
										}
									});
						}

					} catch (Exception e) {
					} finally {
						// Thrown errors, including bad JSON, are dropped without a toast, and this
						// block still closes the dialog.
						NewAddressActivity.this.runOnUiThread(new Runnable() {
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

	/**
	 * Enables submit only when every field is non-empty and the phone text has at least 11
	 * characters. A 10-character entry such as 0123456789 keeps it disabled, while 11 or more
	 * characters pass.
	 */
	private void checkFillAllFields() {
		if (nickNameEdit.getText().toString().isEmpty()
				|| phoneNumberEdit.getText().toString().isEmpty()
				|| regionEdit.getText().toString().isEmpty()
				|| addressDetailsEdit.getText().toString().isEmpty()
				|| phoneNumberEdit.getText().length() < 11) {
			submitBtn.setEnabled(false);
		} else {
			submitBtn.setEnabled(true);
		}
	}

}
