/*
 * Shows the member's delivery addresses, reloads them from the server each time the screen
 * resumes, and lets the user delete an entry or open the new-address form. When started with the
 * isSelectable extra, tapping a row stores that AddressItem in GlobalDataManager and finishes with
 * RESULT_FIRST_USER. Network calls run on plain background threads. Every change to addressList is
 * posted back with runOnUiThread, so the inner adapter only reads the list on the UI thread. One
 * progress dialog is shown before each request and dismissed in that request's finally block.
 */
package com.calravia.smp.myprofile.address;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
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

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressManagementActivity extends Activity implements
View.OnClickListener {
	private ImageButton backBtn;
	private TextView newAddressBtn;
	private ListView addressListView;
	private AddressListAdapter addressListAdapter;
	/**
	 * Backing data for the adapter. It is cleared, filled and shrunk only inside runOnUiThread
	 * callbacks, and row positions index straight into it.
	 */
	private ArrayList<AddressItem> addressList = new ArrayList<AddressItem>();
	/**
	 * Read once from the launching intent. When false, row taps do nothing and the check marks are
	 * never updated.
	 */
	private boolean isSelectable;
	/**
	 * Id of the address to mark with a check in selection mode. It may be null, and then no row is
	 * marked.
	 */
	private String selectedItemId;

	/**
	 * Shared by the list load and each delete request: it is shown before a request starts and
	 * dismissed from that request's finally block.
	 */
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address_management);

		progressDialog = UUProgressDialog.getProgressDialog(this);

		isSelectable = this.getIntent().getBooleanExtra("isSelectable", false);
		selectedItemId = this.getIntent().getStringExtra("selectedItemId");

		backBtn = (ImageButton) this.findViewById(R.id.back_btn);
		backBtn.setOnClickListener(this);

		newAddressBtn = (TextView) this.findViewById(R.id.newAddress_btn);
		newAddressBtn.setOnClickListener(this);

		addressListView = (ListView) this.findViewById(R.id.address_listview);
		addressListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// In selection mode the chosen item goes through GlobalDataManager rather
						// than the result intent, so the caller must read it from there after
						// seeing RESULT_FIRST_USER.
						if (isSelectable) {
							GlobalDataManager.getSharedGlobalDataManager().selectedAddressItem = addressList
									.get(position);
							AddressManagementActivity.this.setResult(RESULT_FIRST_USER);
							finish();
						}
					}
				});
		addressListAdapter = new AddressListAdapter(this);
		addressListView.setAdapter(addressListAdapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		// 判断用户是否已经在其他设备上登录
		MultiLoginChecker.check(this, new MultiLoginChecker.CheckingListener() {
			@Override
			public void onFinished() {
				// do nothing
			}
		});

		// Loading here rather than in onCreate fetches the list again whenever this screen returns
		// to the front, for example after NewAddressActivity finishes.
		progressDialog.show();
		new Thread() {
			HttpResponseData responseData;

			public void run() {
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				// The only parameter is the member id from GlobalDataManager, which selects whose
				// addresses come back.
				params.add(new KeyValuePair("memberid", GlobalDataManager.getSharedGlobalDataManager().userId));
				HttpUtility httpUtility = new HttpUtility();
				try {
					responseData = httpUtility
							.sendPostData(
									"http://203.0.113.10/backend/index.php/mobile/member/member_delivery_list",
									params);
					if (responseData != null) {
						// Only a 2xx reply is parsed. Other codes fall through with no message,
						// and finally still closes the dialog.
						if (responseData.getStatusCode() >= 200
								&& responseData.getStatusCode() < 300) {
							String responseContent = responseData
									.getResponseContent();
							JSONObject resJsonData = new JSONObject(
									responseContent);
							if (resJsonData.getInt("status") == UUConstants.SUCCESS) {
								final JSONArray contacts = resJsonData
										.getJSONArray("deliverylist");
								if (contacts.length() > 0) {
									// Parsing happens inside the UI-thread runnable, so clearing
									// and refilling addressList never overlaps with the adapter
									// reading it.
									AddressManagementActivity.this
											.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													addressList.clear();
													for (int i = 0; i < contacts
															.length(); i++) {
														// A row missing any expected key is dropped on its
														// own, and the other rows are still added.
														try {
															JSONObject tempObj = contacts
																	.getJSONObject(i);
															AddressItem addressItem = new AddressItem();
															addressItem.itemId = tempObj
																	.getString("id");
															addressItem.receiverName = tempObj
																	.getString("name");
															addressItem.phoneNumber = tempObj
																	.getString("phone_number");
															// Base and detail are joined with no separator, so
															// "Riverside District" plus "Lane 5" displays as
															// "Riverside DistrictLane 5".
															addressItem.addressDetail = tempObj
																	.getString("address_base")
																	+ tempObj
																			.getString("address_detail");
															addressList
																	.add(addressItem);
														} catch (JSONException e1) {
														}
													}
													addressListAdapter
															.notifyDataSetChanged();
												}
											});
								}
							}
						}
					} else {
						// A null response shows a network error toast. The catch below shows the
						// same toast for thrown errors, including a JSONException from a malformed
						// body or a missing status.
						AddressManagementActivity.this
								.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										UUToast.showToast(
												AddressManagementActivity.this,
												"网络连接错误!",
												Toast.LENGTH_SHORT);
									}
								});
					}

				} catch (Exception e) {
					AddressManagementActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							UUToast.showToast(AddressManagementActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
						}
					});
				} finally {
					// Runs on every path, including a non-SUCCESS status, so the dialog shown
					// before the thread started gets dismissed.
					AddressManagementActivity.this.runOnUiThread(new Runnable() {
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
	public void onClick(View v) {
		if (v == backBtn) {
			// RESULT_CANCELED lets a caller in selection mode tell a back press apart from a pick.
			setResult(RESULT_CANCELED);
			
			this.finish();
		} else if (v == newAddressBtn) {
			// Nothing comes back from the new-address screen; the onResume reload picks up any
			// added entry.
			Intent intent = new Intent(this, NewAddressActivity.class);
			this.startActivity(intent);
		}
	}

	/**
	 * Reads the enclosing activity's addressList directly, so its count and rows follow whatever
	 * was last posted before notifyDataSetChanged.
	 */
	class AddressListAdapter extends BaseAdapter {

		Activity context;

		public AddressListAdapter(Activity context) {
			super();
			this.context = context;
		}

		@Override
		public int getCount() {
			return addressList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			LayoutInflater inflater = context.getLayoutInflater();
			ViewHolder holder;
			// Recycled rows keep their ViewHolder in the tag, so findViewById runs only when a row
			// is first inflated.
			if (view == null) {
				view = inflater.inflate(R.layout.cell_address, null, true);
				holder = new ViewHolder();
				holder.deleteBtn = (ImageView) view
						.findViewById(R.id.delete_btn);
				holder.nameView = (TextView) view.findViewById(R.id.nameView);
				holder.phoneNumberView = (TextView) view
						.findViewById(R.id.phonenumber_txt_view);
				holder.addressTextView = (TextView) view
						.findViewById(R.id.address_txt_view);
				holder.checkView = (ImageView) view.findViewById(R.id.checkView);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			final AddressItem addressItem = addressList.get(position);
			holder.nameView.setText("收件人: " + addressItem.receiverName);
			holder.phoneNumberView.setText("电话: " + addressItem.phoneNumber);
			holder.addressTextView.setText(addressItem.addressDetail);
			// The check mark is updated only in selection mode. Otherwise checkView keeps the
			// visibility the cell layout gives it.
			if (isSelectable) {
				if (selectedItemId != null
						&& selectedItemId.equals(addressItem.itemId)) {
					holder.checkView.setVisibility(View.VISIBLE);
				} else {
					holder.checkView.setVisibility(View.GONE);
				}
			}

			// A new listener is attached on every bind so it captures this row's position and
			// item, not those of the row the recycled view last showed.
			holder.deleteBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							AddressManagementActivity.this);
					// setCancelable(false) below blocks back and outside taps, so the user must
					// pick cancel or delete.
					builder.setTitle("")
							.setMessage("确认删除地址")
							.setNegativeButton(R.string.txt_cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.dismiss();
										}
									})
							.setPositiveButton(R.string.txt_delete,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.dismiss();
											progressDialog.show();
											new Thread() {
												HttpResponseData responseData;
												public void run() {
													ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
													params.add(new KeyValuePair(
															"memberid", GlobalDataManager.getSharedGlobalDataManager().userId));
													// The server deletes the address named by the itemId
													// captured when the row was bound.
													params.add(new KeyValuePair("deliveryid", addressItem.itemId));
													HttpUtility httpUtility = new HttpUtility();
													try {
														responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/member/member_delivery_delete", params);
														if (responseData != null) {
															if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
																String responseContent = responseData.getResponseContent();
																JSONObject resJsonData = new JSONObject(responseContent);
																if (resJsonData.getInt("status") == UUConstants.SUCCESS) {
																	AddressManagementActivity.this.runOnUiThread(new Runnable() {
																		@Override
																		public void run() {
																			// The row is removed locally by its bound position
																			// instead of reloading the whole list.
																			addressList.remove(position);
																			addressListAdapter.notifyDataSetChanged();
																			UUToast.showToast(AddressManagementActivity.this, "删除成功", Toast.LENGTH_SHORT);
																		}
																	});
																}
															}
														} else {
															AddressManagementActivity.this.runOnUiThread(new Runnable() {
																@Override
																public void run() {
																	UUToast.showToast(AddressManagementActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
																}
															});
														}

													} catch (Exception e) {
													} finally {
														// Unlike the list load, thrown errors here show no
														// toast, and the only visible result is the dialog
														// closing.
														AddressManagementActivity.this.runOnUiThread(new Runnable() {
															@Override
															public void run() {
																progressDialog.dismiss();
															}
														});
													}
												}
											}.start();
										}
									}).setCancelable(false);
					AlertDialog alert = builder.create();
					alert.show();
					// The message view belongs to the dialog's own layout and can be found only
					// once show() has built it, which is why the styling follows show().
					TextView messageView = (TextView) alert
							.findViewById(android.R.id.message);
					messageView.setGravity(Gravity.CENTER);
					messageView.setText("确认删除地址");
					messageView.setTextColor(getResources().getColor(
							R.color.alert_txt_color));
				}
			});

			return view;
		}

		class ViewHolder {
			public ImageView deleteBtn;
			public TextView nameView;
			public TextView phoneNumberView;
			public TextView addressTextView;
			public ImageView checkView;
		}
	}
}
