/*
 * Shows the card held in GlobalDataManager.selectedBankCardObj and lets the user unbind it behind
 * a payment-password check. Confirming the delete dialog starts PayPasswordCheckThread.
 * ShowPaymentInputRunnable, ShowNetworkErrorRunnable and PayPasswordHintRunnable take that thread
 * and act on this activity: they show the six-field password panel, a toast, or a hint that leads
 * to ChangePaymentPasswordActivity. A RESULT_FIRST_USER from that screen reopens the panel.
 * Filling all six fields builds payPassword and starts PayPasswordVerifyThread, whose runnables
 * either enable OK or show the error background. OK posts memberid and bankid to the delete
 * endpoint on a background thread and, on success, finishes with RESULT_FIRST_USER.
 */
package com.calravia.smp.myprofile.wallet;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapEncoder;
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
import org.json.JSONException;
import org.json.JSONObject;

public class BankCardDetailActivity extends Activity implements View.OnClickListener{

	private ImageButton backBtn;
	private ImageButton deleteBtn;
	private RelativeLayout bankCardInfoLayout;
	private ImageView bankIconView;
	private TextView bankNameView;
	private TextView bankInfoView;
	private RelativeLayout dialogLayout;
	private LinearLayout deleteBtnLayout;
	private TextView delConfirmBtn;
	private TextView delCancelBtn;
	/**
	 * paymentPassInputLayout, passFieldLayout, pwdInputOkBtn, payPassword and CHANGE_PAYPWD_REQ
	 * are package-private so the helper classes in this package can reach them through the
	 * threads' activity reference.
	 */
	LinearLayout paymentPassInputLayout;
	LinearLayout passFieldLayout;
	private EditText passField1;
	private EditText passField2;
	private EditText passField3;
	private EditText passField4;
	private EditText passField5;
	private EditText passField6;
	private TextView pwdInputCancelBtn;
	TextView pwdInputOkBtn;

	private ProgressDialog progressDialog;
	/**
	 * Card id read from the selected card's JSON and sent as bankid in the delete request. It
	 * stays null if the JSON has no id.
	 */
	private String bankId;
	private boolean isDeleting;

	/**
	 * Concatenation of the six single-character fields. It is set just before each
	 * PayPasswordVerifyThread is started.
	 */
	String payPassword;

	/**
	 * Request code passed by PayPasswordHintOkListener when it opens the password-setup screen.
	 * onActivityResult matches it.
	 */
	final int CHANGE_PAYPWD_REQ = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bank_card_detail);
		progressDialog = UUProgressDialog.getProgressDialog(this);
		// The caller must set selectedBankCardObj before starting this activity, since the try
		// block dereferences it.
		final JSONObject bankInfoObj = GlobalDataManager.getSharedGlobalDataManager().selectedBankCardObj;
		backBtn = (ImageButton) findViewById(R.id.back_btn);
		backBtn.setOnClickListener(this);
		deleteBtn = (ImageButton) findViewById(R.id.deleteBtn);
		deleteBtn.setOnClickListener(this);
		bankCardInfoLayout = (RelativeLayout) findViewById(R.id.bankCardInfoLayout);
		bankIconView = (ImageView) findViewById(R.id.bankIcon_view);
		bankNameView = (TextView) findViewById(R.id.bankName_textview);
		bankInfoView = (TextView) findViewById(R.id.bankInfo_textview);
		dialogLayout = (RelativeLayout) findViewById(R.id.dialogLayout);
		dialogLayout.setVisibility(View.GONE);
		deleteBtnLayout = (LinearLayout) findViewById(R.id.deleteBtnLayout);

		delConfirmBtn = (TextView) findViewById(R.id.del_confirm_btn);
		delCancelBtn = (TextView) findViewById(R.id.del_cancel_btn);
		delConfirmBtn.setOnClickListener(this);
		delCancelBtn.setOnClickListener(this);

		// A missing key throws JSONException, which is swallowed. Views after the failing lookup
		// keep their layout defaults, and bankId stays null if id itself is missing.
		try {
			bankId = bankInfoObj.getString("id");
			// The relative image_url is prefixed with the server base URL and loaded as a bitmap.
			// If the load fails, the ic_construction_bank drawable is shown instead.
			Glide.with(this).load("http://203.0.113.10" + bankInfoObj.getString("image_url")).asBitmap().encoder(new BitmapEncoder(Bitmap.CompressFormat.PNG, 50)).error(R.drawable.ic_construction_bank).into(bankIconView);
			String bankName = bankInfoObj.getString("bank_name");
			bankNameView.setText(bankName);
			String bankCardName = bankInfoObj.getString("bank_card_name");
			String accountNumber = bankInfoObj.getString("account_number");
			// Shows the last four digits and the card name. For example, account_number
			// "6222000012345678" with name "借记卡" gives "尾号5678 借记卡". This assumes at least four
			// characters.
			bankInfoView.setText("尾号" + accountNumber.substring(accountNumber.length() - 4) + " " + bankCardName);
		} catch (JSONException e) {}
		paymentPassInputLayout = (LinearLayout) findViewById(R.id.paymentPassInputLayout);
		// The password panel, like the delete dialog, starts hidden and is shown only through the
		// check flow or onActivityResult.
		paymentPassInputLayout.setVisibility(View.GONE);
		passFieldLayout = (LinearLayout) findViewById(R.id.passFieldLayout);
		pwdInputCancelBtn = (TextView) findViewById(R.id.cancelBtn);
		pwdInputOkBtn = (TextView) findViewById(R.id.okBtn);
		pwdInputCancelBtn.setOnClickListener(this);
		pwdInputOkBtn.setOnClickListener(this);

		// One shared LengthFilter(1) array caps every field at one character. The auto-advance and
		// the completeness check both rely on each length being 0 or 1.
		InputFilter[] filterArray = new InputFilter[]{new InputFilter.LengthFilter(1)};

		passField1 = (EditText) findViewById(R.id.passField1);
		passField2 = (EditText) findViewById(R.id.passField2);
		passField3 = (EditText) findViewById(R.id.passField3);
		passField4 = (EditText) findViewById(R.id.passField4);
		passField5 = (EditText) findViewById(R.id.passField5);
		passField6 = (EditText) findViewById(R.id.passField6);

		passField1.setFilters(filterArray);
		passField2.setFilters(filterArray);
		passField3.setFilters(filterArray);
		passField4.setFilters(filterArray);
		passField5.setFilters(filterArray);
		passField6.setFilters(filterArray);

		// Each watcher on fields 1 to 5 moves focus to the next field once its field holds a
		// character, then rechecks completeness. Field 6 only rechecks, since it has no next
		// field.
		passField1.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				if(s.toString().length() > 0) {
					passField2.requestFocus();
				}
				checkFillPaymentPassAllFields();
			}
		});

		passField2.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				if(s.toString().length() > 0) {
					passField3.requestFocus();
				}
				checkFillPaymentPassAllFields();
			}
		});

		// Fields 2 to 6 get a key listener that, on DEL pressed in an already empty field, moves
		// focus back one field. Field 1 has none because there is nothing before it.
		passField2.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(event.getAction() == KeyEvent.ACTION_DOWN) {
					if(event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
						if(passField2.length() == 0) {
							passField1.requestFocus();
						}
					}
				}
				// Returning false leaves the key event unconsumed, so the normal delete handling
				// still runs.
				return false;
			}
		});

		passField3.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				if(s.toString().length() > 0) {
					passField4.requestFocus();
				}
				checkFillPaymentPassAllFields();
			}
		});

		passField3.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(event.getAction() == KeyEvent.ACTION_DOWN) {
					if(event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
						if(passField3.length() == 0) {
							passField2.requestFocus();
						}
					}
				}
				return false;
			}
		});

		passField4.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				if(s.toString().length() > 0) {
					passField5.requestFocus();
				}
				checkFillPaymentPassAllFields();
			}
		});

		passField4.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(event.getAction() == KeyEvent.ACTION_DOWN) {
					if(event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
						if(passField4.length() == 0) {
							passField3.requestFocus();
						}
					}
				}
				return false;
			}
		});

		passField5.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				if(s.toString().length() > 0) {
					passField6.requestFocus();
				}
				checkFillPaymentPassAllFields();
			}
		});

		passField5.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(event.getAction() == KeyEvent.ACTION_DOWN) {
					if(event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
						if(passField5.length() == 0) {
							passField4.requestFocus();
						}
					}
				}
				return false;
			}
		});

		passField6.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				checkFillPaymentPassAllFields();
			}
		});

		passField6.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(event.getAction() == KeyEvent.ACTION_DOWN) {
					if(event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
						if(passField6.length() == 0) {
							passField5.requestFocus();
						}
					}
				}
				return false;
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_FIRST_USER from the password-setup screen opens the panel, with focus on
		// the first field, so the new password can be entered.
		if(requestCode == CHANGE_PAYPWD_REQ && resultCode == RESULT_FIRST_USER) {
			paymentPassInputLayout.setVisibility(View.VISIBLE);
			passField1.requestFocus();
		}
	}

	@Override
	public void onClick(View v) {
		if(v == backBtn) {
			setResult(RESULT_CANCELED);
			finish();
		} else if(v == deleteBtn) {
			// Shows the confirm dialog and switches the delete icon to its "on" image. Cancel
			// hides the dialog and restores the "off" image.
			deleteBtn.setImageResource(R.drawable.btn_delete_on);
			dialogLayout.setVisibility(View.VISIBLE);
			deleteBtnLayout.setVisibility(View.VISIBLE);
		} else if(v == delConfirmBtn) {
			// Confirm does not delete directly. It first starts the check for a payment password.
			IsSetPayPassword();
		} else if(v == delCancelBtn) {
			dialogLayout.setVisibility(View.GONE);
			deleteBtn.setImageResource(R.drawable.btn_delete_off);
		} else if(v == pwdInputOkBtn) {
			// The progress dialog shown here is dismissed in the thread's finally block on the UI
			// thread, so it closes on success, failure or exception.
			progressDialog.show();
			new Thread() {
				HttpResponseData responseData;
				public void run() {
					ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
					String userId = GlobalDataManager.getSharedGlobalDataManager().userId;
					params.add(new KeyValuePair("memberid", userId));
					params.add(new KeyValuePair("bankid", bankId));
					HttpUtility httpUtility = new HttpUtility();
					try {
						responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/member/member_bank_delete", params);
						if(responseData != null) {
							// Only a 2xx reply whose JSON status equals UUConstants.SUCCESS closes
							// the screen. Any other status code or result falls through, and only
							// the progress dialog is dismissed.
							if(responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
								String responseContent = responseData.getResponseContent();
								JSONObject resJsonData = new JSONObject(responseContent);
								int resultStatus = resJsonData.getInt("status");
								if(resultStatus == UUConstants.SUCCESS) { //解绑成功
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											paymentPassInputLayout.setVisibility(View.GONE);
											// Success is reported to the caller as
											// RESULT_FIRST_USER, the code this activity's
											// onActivityResult and AddBankCardActivity also treat
											// as completion.
											setResult(RESULT_FIRST_USER);
											finish();
										}
									});
								}
							}
						} else {
							// A null response means no reply was received, so a network-error
							// toast is shown on the UI thread.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									UUToast.showToast(BankCardDetailActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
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
		} else if(v == pwdInputCancelBtn) {
			// Each setText fires that field's watcher. The length is 0, so focus does not move,
			// and checkFillPaymentPassAllFields disables OK and restores the normal background.
			passField1.setText("");
			passField2.setText("");
			passField3.setText("");
			passField4.setText("");
			passField5.setText("");
			passField6.setText("");
			paymentPassInputLayout.setVisibility(View.GONE);
		}
	}

	private void IsSetPayPassword() {
		// The check runs off the UI thread. Its outcome returns only through the runnables that
		// hold this thread.
		new PayPasswordCheckThread(this).start();
	}


	/**
	 * For example, fields holding 1,2,3,4,5,6 give payPassword "123456" and start a verify thread.
	 * Re-entering a digit means deleting it (not complete) and then typing (complete), so every
	 * completion starts a new thread.
	 */
	private void checkFillPaymentPassAllFields() {
		if(passField1.length() == 1 && passField2.length() == 1 && passField3.length() == 1 && passField4.length() == 1 && passField5.length() == 1 && passField6.length() == 1) {
			payPassword = passField1.getText().toString() + passField2.getText().toString() + passField3.getText().toString() + passField4.getText().toString() + passField5.getText().toString() + passField6.getText().toString();
			new PayPasswordVerifyThread(this).start();
		} else {
			// Completeness alone never enables OK. Only EnablePayButtonRunnable turns it on after
			// verification.
			pwdInputOkBtn.setEnabled(false);
			passFieldLayout.setBackgroundResource(R.drawable.change_paymentpass_field_bg);
		}
	}
}
