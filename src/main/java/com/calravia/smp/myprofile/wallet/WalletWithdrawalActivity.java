/*
 * Lets the signed-in user withdraw wallet cash to one of their saved bank cards. On start it loads
 * the card list into an in-screen picker, and the amount field holds typed input to a number no
 * larger than the cached balance. Pressing submit asks the server about the payment password: one
 * reply opens the password-setup screen, another opens a six-box password panel. Once all six
 * boxes are filled, the password is checked in the background, and the OK button becomes usable
 * only after the server accepts it. The withdrawal request then runs after the login check and
 * opens a success screen when the server accepts it. Every network call runs on a plain thread and
 * posts its UI changes back through runOnUiThread.
 */
package com.calravia.smp.myprofile.wallet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calravia.smp.GlobalDataManager;
import com.calravia.smp.MultiLoginChecker;
import com.calravia.smp.R;
import com.calravia.smp.UUConstants;
import com.calravia.smp.components.UUProgressDialog;
import com.calravia.smp.components.UUToast;
import com.calravia.smp.http.HttpResponseData;
import com.calravia.smp.http.HttpUtility;
import com.calravia.smp.http.KeyValuePair;
import com.calravia.smp.myprofile.setting.ChangePaymentPasswordActivity;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One click handler serves all the buttons and layouts, and onClick tells them apart by comparing
 * the clicked view against the stored fields.
 */
public class WalletWithdrawalActivity extends Activity implements View.OnClickListener {

	private ImageButton backBtn;
	private RelativeLayout selectCreditCardLayout;

	private TextView cardNameView;
	private TextView expectedTimeView;

	private EditText amountEdit;
	private TextView submitBtn;

	/**
	 * Full-screen overlay that hosts two panels, the card picker and the password input; callers
	 * show one and set the other to GONE before making the overlay visible.
	 */
	private FrameLayout dialogLayout;
	private LinearLayout cardSelectionLayout;
	private ListView cardListView;
	private CreditCardListAdapter creditCardListAdapter;
	private TextView cardSelectionCancelBtn;

	private LinearLayout passwdInputLayout;
	private TextView withdrawalCashAmountView;
	
	/**
	 * Its background is swapped between the normal and error drawables to reflect the last server
	 * check of the entered password.
	 */
	LinearLayout passFieldLayout;
	private TextView pwdInputDlgCancelBtn;
	TextView pwdInputDlgOkBtn;

	private EditText passField1;
	private EditText passField2;
	private EditText passField3;
	private EditText passField4;
	private EditText passField5;
	private EditText passField6;

	/**
	 * Starts empty so the adapter reports zero rows until getMyBankList replaces it; it is only
	 * reassigned on the UI thread, which is where the adapter reads it.
	 */
	private JSONArray bankListData = new JSONArray();
	/**
	 * -1 means no card has been picked; the amount watcher and the row click both test it before
	 * enabling submit, and the adapter uses it to place the check mark.
	 */
	private int selectedCardIndex = -1;

	/**
	 * Server id of the picked card, sent as bankid in the withdrawal request.
	 */
	private String selectedCardId;

	/**
	 * Set by checkFillPaymentPassAllFields once all six boxes hold one character each, and read
	 * later by the withdrawal thread.
	 */
	String payPassword;

	private ProgressDialog progressDialog;

	/**
	 * Request codes matched in onActivityResult to tell the password-setup screen's result apart
	 * from the add-card screen's.
	 */
	private static int CHANGE_PAYPWD_REQ = 100;
	private static int ADD_BANK_REQ_CODE = 101;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_withdrawal);

		progressDialog = UUProgressDialog.getProgressDialog(this);

		backBtn = (ImageButton) findViewById(R.id.back_btn);
		backBtn.setOnClickListener(this);

		selectCreditCardLayout = (RelativeLayout) findViewById(R.id.selectCreditCardLayout);
		selectCreditCardLayout.setOnClickListener(this);

		cardNameView = (TextView) findViewById(R.id.cardNameView);
		expectedTimeView = (TextView) findViewById(R.id.expectedTimeView);

		amountEdit = (EditText) findViewById(R.id.amountEdit);
		// The hint shows the balance cached in GlobalDataManager; the amount watcher caps input at
		// this same value.
		amountEdit.setHint("当前账户余额" + GlobalDataManager.getSharedGlobalDataManager().userCash + "元");
		amountEdit.addTextChangedListener(new TextWatcher() {

			// Text as it was before the current edit, used to roll the field back when the new
			// text cannot be parsed or is over the balance.
			String tempString = "";
			double amount = 0;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				// Only non-empty text is saved, so deleting down to nothing keeps the last
				// non-empty value until afterTextChanged clears it.
				if (s.length() > 0)
					tempString = s.toString();
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (!s.toString().isEmpty()) {

					// Submit needs both a card and an amount; the row click handler checks the
					// same pair from the other side.
					if (selectedCardIndex >= 0)
						submitBtn.setEnabled(true);

					// Calling setText from inside afterTextChanged fires this watcher again with
					// the corrected text. For example, typing "." becomes "0." with the caret
					// after the dot, and the re-entrant pass parses "0." as 0.0 and leaves it
					// alone.
					if (s.length() == 1 && '.' == s.charAt(0)) {
						amountEdit.setText("0.");
						amountEdit.setSelection(2, 2);
					} else if (s.length() == 2 && '0' == s.charAt(0) && '.' != s.charAt(1)) {
						// A leading zero that is not followed by a dot is dropped, for example
						// "05" becomes "5" with the caret at index 1; "0." is kept because its
						// second character is the dot.
						amountEdit.setText(s.toString().substring(1));
						amountEdit.setSelection(1, 1);
					} else {
						try {
							// Parse failure restores the previous text and places the caret one
							// character before its end, then returns so the balance check is
							// skipped.
							amount = Double.parseDouble(s.toString());
						} catch (NumberFormatException e) {

							amountEdit.setText(tempString);
							amountEdit.setSelection(tempString.length() - 1, tempString.length() - 1);
							return;
						}

						// Over-balance input is rolled back. For example, with a balance of 50,
						// typing "9" after "5" gives 59, so the field returns to "5". If the
						// previous text started with "0", it collapses to just "0".
						if (amount > GlobalDataManager.getSharedGlobalDataManager().userCash) {
							if (tempString.startsWith("0"))
								tempString = "0";

							amountEdit.setText(tempString);
							if (tempString.length() > 0)
								amountEdit.setSelection(tempString.length() - 1, tempString.length() - 1);
						}
					}
				} else {
					// Clearing the field resets the rollback text and disables submit regardless
					// of the card choice.
					tempString = "";
					submitBtn.setEnabled(false);
				}
			}
		});

		submitBtn = (TextView) findViewById(R.id.submitBtn);
		submitBtn.setOnClickListener(this);

		dialogLayout = (FrameLayout) findViewById(R.id.dialogLayout);
		dialogLayout.setVisibility(View.GONE);
		cardSelectionLayout = (LinearLayout) findViewById(R.id.cardSelectionLayout);
		cardListView = (ListView) findViewById(R.id.cardListView);
		creditCardListAdapter = new CreditCardListAdapter(this);
		cardListView.setAdapter(creditCardListAdapter);
		// Picking a row records its id and index, redraws the list to move the check mark, closes
		// the overlay and copies the row's label to the main screen.
		cardListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				try {
					// If the row has no id key, the exception is swallowed and the previously
					// chosen id stays, while the index still moves to the new row.
					selectedCardId = bankListData.getJSONObject(position).getString("id");
				} catch (JSONException ex) {
				}
				selectedCardIndex = position;
				creditCardListAdapter.notifyDataSetChanged();
				dialogLayout.setVisibility(View.GONE);
				// The lookup runs on the clicked row view, so it finds the row's own label even
				// though the main screen uses the same view id.
				cardNameView.setText(((TextView) view.findViewById(R.id.cardNameView)).getText());

				expectedTimeView.setVisibility(View.VISIBLE);

				if (!amountEdit.getText().toString().isEmpty()) {
					submitBtn.setEnabled(true);
				}
			}
		});
		cardSelectionCancelBtn = (TextView) findViewById(R.id.cardSelectionCancelBtn);
		cardSelectionCancelBtn.setOnClickListener(this);

		passwdInputLayout = (LinearLayout) findViewById(R.id.passwdInputLayout);
		withdrawalCashAmountView = (TextView) findViewById(R.id.withdrawalCashAmountView);
		
		passFieldLayout = (LinearLayout) findViewById(R.id.passFieldLayout);
		pwdInputDlgCancelBtn = (TextView) findViewById(R.id.cancelBtn);
		pwdInputDlgOkBtn = (TextView) findViewById(R.id.okBtn);
		pwdInputDlgCancelBtn.setOnClickListener(this);
		pwdInputDlgOkBtn.setOnClickListener(this);

		// One shared length-1 filter limits each password box to a single character; this is what
		// lets a non-empty box mean "filled" in the focus and completeness checks.
		InputFilter[] filterArray = new InputFilter[1];
		filterArray[0] = new InputFilter.LengthFilter(1);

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

		// Boxes one through five move focus to the next box as soon as they get a character; every
		// box calls the completeness check after any change, including deletions.
		passField1.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.toString().length() > 0) {
					passField2.requestFocus();
				}

				checkFillPaymentPassAllFields();
			}
		});
		passField2.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.toString().length() > 0) {
					passField3.requestFocus();
				}

				checkFillPaymentPassAllFields();
			}
		});
		// Delete pressed in an already empty box moves focus back one box so the user can keep
		// erasing backwards; box one has no such listener because nothing precedes it.
		passField2.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
				if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DEL) {
						if (passField2.length() == 0) {
							passField1.requestFocus();
						}
					}
				}
				// Returning false leaves the key event unconsumed, so normal deletion still
				// happens in whichever box handles it.
				return false;
			}
		});

		passField3.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.toString().length() > 0) {
					passField4.requestFocus();
				}
				checkFillPaymentPassAllFields();
			}
		});
		passField3.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
				if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DEL) {
						if (passField3.length() == 0) {
							passField2.requestFocus();
						}
					}
				}
				return false;
			}
		});

		passField4.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.toString().length() > 0) {
					passField5.requestFocus();
				}
				checkFillPaymentPassAllFields();
			}
		});
		passField4.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
				if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DEL) {
						if (passField4.length() == 0) {
							passField3.requestFocus();
						}
					}
				}
				return false;
			}
		});

		passField5.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.toString().length() > 0) {
					passField6.requestFocus();
				}
				checkFillPaymentPassAllFields();
			}
		});
		passField5.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
				if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DEL) {
						if (passField5.length() == 0) {
							passField4.requestFocus();
						}
					}
				}
				return false;
			}
		});

		passField6.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The last box has no box to advance to, so it only runs the completeness check.
				checkFillPaymentPassAllFields();
			}
		});
		passField6.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
				if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DEL) {
						if (passField6.length() == 0) {
							passField5.requestFocus();
						}
					}
				}
				return false;
			}
		});

		// Initialize data
		getMyBankList();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A RESULT_FIRST_USER result from the password-setup screen goes straight to the password
		// panel with focus on the first box, skipping a second submit press.
		if(requestCode == CHANGE_PAYPWD_REQ && resultCode == RESULT_FIRST_USER) {
			dialogLayout.setVisibility(View.VISIBLE);
			cardSelectionLayout.setVisibility(View.GONE);
			passwdInputLayout.setVisibility(View.VISIBLE);
			passField1.requestFocus();
		}
		else if(requestCode == ADD_BANK_REQ_CODE && resultCode == RESULT_FIRST_USER)
		{
			// Coming back from the add-card screen reloads the list from the server so the new
			// card shows up in the picker.
			getMyBankList();
		}
	}
	
	@Override
	public void onClick(View view) {
		// Submit does not withdraw money yet; it only checks the payment-password state and then
		// routes to setup or to the password panel.
		if (view == backBtn) {
			finish();
		} else if (view == submitBtn) {
			progressDialog.show();
			
			// The password panel's amount label is filled now, so it shows the amount as it was
			// when submit was pressed.
			withdrawalCashAmountView.setText("提现："+amountEdit.getText().toString());

			new Thread() {
				HttpResponseData responseData;

				@Override
				public void run() {

					ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

					String userId = GlobalDataManager.getSharedGlobalDataManager().userId;
					params.add(new KeyValuePair("memberid", userId));
					params.add(new KeyValuePair("passwd", "aaa"));
					
					HttpUtility httpUtility = new HttpUtility();

					try {
						responseData = httpUtility.sendPostData(
								"http://203.0.113.1/backend/index.php/mobile/member/member_check_paypasswd",
								params);

						if (responseData != null) {
							if (responseData.getStatusCode() >= HttpURLConnection.HTTP_OK
									&& responseData.getStatusCode() < 300) {
								String responseContent = responseData.getResponseContent();

								// 返回结果
								JSONObject resJsonData = new JSONObject(responseContent);
								int resultCode = resJsonData.getInt("status");

								// Only two statuses lead anywhere; any other status, a non-2xx
								// reply or a parse error just ends with the progress dialog
								// dismissed.
								switch (resultCode) {
								// 提现密码未设置
								case UUConstants.ERR_INVALID_NOT_SET_PASSWD:
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											final AlertDialog.Builder builder = new AlertDialog.Builder(WalletWithdrawalActivity.this);
											AlertDialog dialog = builder.setTitle("")
													.setMessage("请到［我的－设置］中设置支付密码")
													.setPositiveButton("是", new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int id) {
															dialog.dismiss();

															Intent intent = new Intent(WalletWithdrawalActivity.this, ChangePaymentPasswordActivity.class);
															intent.putExtra("isSetPayPass", false);
															WalletWithdrawalActivity.this.startActivityForResult(intent, CHANGE_PAYPWD_REQ);
														}
													}).create();
											dialog.show();
											
											// The message view is looked up after show() because
											// the dialog builds its views when it is first shown;
											// the text is then re-applied with centred gravity and
											// the alert colour.
											TextView messageView = (TextView)dialog.findViewById(android.R.id.message);
											messageView.setGravity(Gravity.CENTER);
											messageView.setText("请到［我的－设置］中设置支付密码");
											messageView.setTextColor(getResources().getColor(R.color.alert_txt_color));
										}
									});
									break;
								// 提现密码已设置
								case UUConstants.ERR_INVALID_NOT_MATCH_PASSWD:
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											dialogLayout.setVisibility(View.VISIBLE);
											cardSelectionLayout.setVisibility(View.GONE);
											passwdInputLayout.setVisibility(View.VISIBLE);
											passField1.requestFocus();
										}
									});
									break;
								}
							}
						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									UUToast.showToast(WalletWithdrawalActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
								}
							});
						}
					} catch (Exception ex) {
						// Returning from the catch still runs the finally block, so the progress
						// dialog is dismissed on every exit path.
						return;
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

			
		} else if (view == selectCreditCardLayout) {
			// With no cards loaded, the picker is not opened and the user is sent to add a card
			// instead.
			if (bankListData.length() > 0) {
				dialogLayout.setVisibility(View.VISIBLE);
				cardSelectionLayout.setVisibility(View.VISIBLE);
				passwdInputLayout.setVisibility(View.GONE);
			} else {
				showNoCardAlert();
			}
		} else if (view == cardSelectionCancelBtn) {
			dialogLayout.setVisibility(View.GONE);
		} else if (view == pwdInputDlgOkBtn) {
			// Check login state, then send the withdrawal request
			progressDialog.show();

			// The withdrawal thread starts only from the checker's onFinished callback, so nothing
			// is sent before that check reports back.
			MultiLoginChecker.check(this, new MultiLoginChecker.CheckingListener() {
				@Override
				public void onFinished() {
					new Thread() {
						HttpResponseData responseData;

						@Override
						public void run() {

							ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

							String userId = GlobalDataManager.getSharedGlobalDataManager().userId;
							params.add(new KeyValuePair("memberid", userId));

							// Relies on payPassword having been set by a full six-box entry; the
							// OK button is only enabled after that password passed the server
							// check.
							params.add(new KeyValuePair("paypassword", payPassword));

							params.add(new KeyValuePair("bankid", selectedCardId));

							String amount = amountEdit.getText().toString();
							params.add(new KeyValuePair("amount", amount));

							HttpUtility httpUtility = new HttpUtility();

							try {
								responseData = httpUtility.sendPostData(
										"http://203.0.113.1/backend/index.php/mobile/member/member_bank_withdraw",
										params);

								if (responseData != null) {
									if (responseData.getStatusCode() >= HttpURLConnection.HTTP_OK
											&& responseData.getStatusCode() < 300) {
										String responseContent = responseData.getResponseContent();

										// 返回结果
										JSONObject resJsonData = new JSONObject(responseContent);
										int resultCode = resJsonData.getInt("status");

										// On success the withdrawal screen is replaced by the
										// success screen, which gets the chosen card label and the
										// amount text as extras.
										if (resultCode == UUConstants.SUCCESS) {
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													passwdInputLayout.setVisibility(View.GONE);
													
													Intent intent = new Intent(WalletWithdrawalActivity.this, WithdrawalSuccessActivity.class);
													intent.putExtra("cardInfo", cardNameView.getText().toString());
													intent.putExtra("amount", ""+amountEdit.getText().toString());
													startActivity(intent);
													
													// Finishing here makes isFinishing() true when the
													// finally runnable runs afterwards, which is what
													// keeps the error toast below from showing on
													// success.
													finish();
												}
											});
										}
									}
								} else {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											UUToast.showToast(WalletWithdrawalActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
										}
									});
								}
							} catch (Exception ex) {
								return;
							} finally {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										progressDialog.dismiss();
										// A withdrawal that went through has closed the screen; one the server answered otherwise is a failure.
										if (!isFinishing() && responseData != null) {
											UUToast.showToast(WalletWithdrawalActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
										}
									}
								});
							}
						}
					}.start();

				}
			});

		} else if (view == pwdInputDlgCancelBtn) {
			dialogLayout.setVisibility(View.GONE);
			// Closing the overlay does not hide the soft keyboard by itself, so it is dismissed
			// explicitly using a password box's window token.
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(passField1.getWindowToken(), 0);
		}
	}

	/**
	 * Offers a single button that opens the add-card screen for a result, so onActivityResult can
	 * reload the list afterwards.
	 */
	private void showNoCardAlert() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(WalletWithdrawalActivity.this);
		AlertDialog dialog = builder.setTitle("")
				.setMessage("您尚未添加银行卡，\n请到我的银行卡添加.")
				.setPositiveButton("好的", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();

						Intent intent = new Intent(WalletWithdrawalActivity.this, AddBankCardActivity.class);
						WalletWithdrawalActivity.this.startActivityForResult(intent, ADD_BANK_REQ_CODE);
					}
				}).create();
		dialog.show();
		
		TextView messageView = (TextView)dialog.findViewById(android.R.id.message);
		messageView.setGravity(Gravity.CENTER);
		messageView.setText("您尚未添加银行卡，\n请到我的银行卡添加.");
		messageView.setTextColor(getResources().getColor(R.color.alert_txt_color));
	}

	/**
	 * Get bank list of me.
	 */
	private void getMyBankList() {
		// The progress dialog shown here is dismissed by the thread's finally block, whatever the
		// result.
		progressDialog.show();

		new Thread() {
			HttpResponseData responseData;

			@Override
			public void run() {

				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

				String memberId = GlobalDataManager.getSharedGlobalDataManager().userId;
				params.add(new KeyValuePair("memberid", memberId));

				HttpUtility httpUtility = new HttpUtility();

				try {
					responseData = httpUtility
							.sendPostData(
									"http://203.0.113.1/backend/index.php/mobile/member/member_bank_list",
									params);

					if (responseData != null) {
						if (responseData.getStatusCode() >= HttpURLConnection.HTTP_OK
								&& responseData.getStatusCode() < 300) {
							String responseContent = responseData.getResponseContent();

							// 返回结果
							final JSONObject resJsonData = new JSONObject(
									responseContent);
							int resultCode = resJsonData.getInt("status");

							if (resultCode == UUConstants.SUCCESS) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											// The whole array is replaced rather than merged, so a
											// reload drops cards the server no longer returns.
											bankListData = resJsonData
													.getJSONArray("banklist");

											if (bankListData.length() > 0) {
												creditCardListAdapter
														.notifyDataSetChanged();

											} else {
												// An empty list that the server still reports as
												// success sends the user to add a card right away.
												showNoCardAlert();
											}

										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								});
							}
						}
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								UUToast.showToast(
										WalletWithdrawalActivity.this,
										"网络连接错误!",
										Toast.LENGTH_SHORT);
							}
						});
					}
				} catch (Exception ex) {
					// The exception is dropped without a toast; only a null response gets the
					// network error message.
					return;
				} finally {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressDialog
									.dismiss();
						}
					});
				}
			}
		}.start();

	}

	/**
	 * Runs after every change in any box. When all six are filled it joins them into payPassword
	 * and verifies it on the server in the background; otherwise it disables OK and resets the
	 * error background.
	 */
	private void checkFillPaymentPassAllFields() {
		if (passField1.length() == 1 && passField2.length() == 1
				&& passField3.length() == 1 && passField4.length() == 1
				&& passField5.length() == 1 && passField6.length() == 1) {
			// The characters are joined in box order, for example boxes holding 1,2,3,4,5,6 give
			// "123456".
			payPassword = passField1.getText().toString()
					+ passField2.getText().toString()
					+ passField3.getText().toString()
					+ passField4.getText().toString()
					+ passField5.getText().toString()
					+ passField6.getText().toString();

			// Check request
			new Thread() {

				HttpResponseData responseData;

				@Override
				public void run() {
					ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

					String userId = GlobalDataManager
							.getSharedGlobalDataManager().userId;
					params.add(new KeyValuePair("memberid", userId));

					params.add(new KeyValuePair("paypassword", payPassword));

					HttpUtility httpUtility = new HttpUtility();

					try {
						responseData = httpUtility
								.sendPostData(
										"http://203.0.113.1/backend/index.php/mobile/member/member_check_paypasswd",
										params);

						if (responseData != null) {
							if (responseData.getStatusCode() >= HttpURLConnection.HTTP_OK
									&& responseData.getStatusCode() < 300) {
								String responseContent = responseData
										.getResponseContent();

								JSONObject resJsonData = new JSONObject(
										responseContent);
								int resultCode = resJsonData.getInt("status");

								// A match enables OK and clears any error background; OK stays
								// disabled until this reply arrives.
								if (resultCode == UUConstants.SUCCESS) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											pwdInputDlgOkBtn.setEnabled(true);
											passFieldLayout.setBackgroundResource(R.drawable.change_paymentpass_field_bg);
										}
									});
								} else if (resultCode == UUConstants.ERR_INVALID_NOT_MATCH_PASSWD) {
									// A mismatch only turns on the error background and leaves OK
									// disabled; editing any box afterwards runs the check again.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											passFieldLayout.setBackgroundResource(R.drawable.change_paymentpass_field_error_bg);
										}
									});
								}
							}
						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									UUToast.showToast(
											WalletWithdrawalActivity.this,
											"网络连接错误!",
											Toast.LENGTH_SHORT);
								}
							});
						}
					} catch (Exception ex) {
						// No progress dialog is shown for this check, so the failure path only
						// prints the trace and leaves the UI as it was.
						ex.printStackTrace();
					}
				}
			}.start();
		} else {
			
			// Any box becoming empty disables OK again, so a password that was accepted and then
			// edited must pass the server check again.
			pwdInputDlgOkBtn.setEnabled(false);
			passFieldLayout.setBackgroundResource(R.drawable.change_paymentpass_field_bg);
		}
	}

	/**
	 * Reads bankListData and selectedCardIndex straight from the activity, so notifyDataSetChanged
	 * is all it takes to reflect a reload or a new selection.
	 */
	class CreditCardListAdapter extends BaseAdapter {

		Activity context;

		public CreditCardListAdapter(Activity context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return bankListData.length();
		}

		@Override
		public Object getItem(int position) {
			// The click handler reads the card straight from bankListData, so nothing here depends
			// on getItem or getItemId.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {

			LayoutInflater inflater = context.getLayoutInflater();
			ViewHolder holder;

			// Recycled rows reuse their ViewHolder from the tag, so the two child lookups happen
			// only once per row view.
			if (view == null) {
				view = inflater.inflate(R.layout.cell_creditcard_item, null,
						true);
				holder = new ViewHolder();
				holder.cardNameView = (TextView) view
						.findViewById(R.id.cardNameView);
				holder.checkView = (ImageView) view
						.findViewById(R.id.checkView);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			// The check mark is set on every bind, so a recycled row never keeps another row's
			// check mark.
			if (position == selectedCardIndex) {
				holder.checkView.setVisibility(View.VISIBLE);
			} else {
				holder.checkView.setVisibility(View.GONE);
			}

			try {
				JSONObject cardInfoObj = bankListData.getJSONObject(position);

				String cardNameStr = cardInfoObj.getString("bank_name");
				String providerNameStr = cardInfoObj.getString("bank_card_name");
				String accountNameStr = cardInfoObj.getString("account_name");
				// The label is account name, bank name, card name and the last four digits. For
				// example, fields "A", "B", "C" and number "6222001234" give "A B C(1234)".
				cardNameStr = accountNameStr + " " + cardNameStr + " " + providerNameStr;
				String cardNumber = cardInfoObj.getString("account_number");
				cardNumber = cardNumber.substring(cardNumber.length() - 4);
				cardNameStr += "(" + cardNumber + ")";

				holder.cardNameView.setText(cardNameStr);

			} catch (JSONException ex) {
			}

			return view;
		}

		/**
		 * Caches a row's label and check-mark views so getView can skip findViewById on recycled
		 * rows.
		 */
		class ViewHolder {
			public TextView cardNameView;
			public ImageView checkView;
		}
	}
}
