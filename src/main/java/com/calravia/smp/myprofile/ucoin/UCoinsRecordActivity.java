/*
 * Lists the signed-in member's point records. onCreate posts the member id from the shared global
 * data on a worker thread. On a success status it replaces the record array with the server's
 * depositupointlist and refreshes the list. The adapter reads the activity's ucoinsRecordList
 * directly, so replacing that array on the UI thread and then calling notifyDataSetChanged is what
 * makes the new rows appear.
 */
package com.calravia.smp.myprofile.ucoin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UCoinsRecordActivity extends Activity {
	private ProgressDialog progressDialog;
	private ImageButton backBtn;
	private ListView ucoinsListView;
	private UCoinsListAdapter ucoinsListAdapter;
	/**
	 * Starts empty, so getCount returns zero before the request completes; on success it is
	 * replaced, not appended to.
	 */
	private JSONArray ucoinsRecordList = new JSONArray();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ucoins_record);
		progressDialog = UUProgressDialog.getProgressDialog(this);
		backBtn = (ImageButton)findViewById(R.id.back_btn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ucoinsListView = (ListView)findViewById(R.id.ucoinsrecord_listview);
		ucoinsListAdapter = new UCoinsListAdapter(this);
		ucoinsListView.setAdapter(ucoinsListAdapter);

		// The dialog is dismissed in finally on the UI thread, so it closes after success, error
		// statuses or exceptions.
		progressDialog.show();
		new Thread() {
			
			HttpResponseData responseData;

			@Override
			public void run() {
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                String userId = GlobalDataManager.getSharedGlobalDataManager().userId;
                params.add(new KeyValuePair("memberid", userId));

				HttpUtility httpUtility = new HttpUtility();
				try {
					responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/member/member_deposit_upoint_list", params);
					if (responseData != null) {
						// Non-2xx responses and non-success statuses leave the list empty and show
						// no message.
						if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
							String responseContent = responseData.getResponseContent();
							final JSONObject resJsonData = new JSONObject(responseContent);
							if (resJsonData.getInt("status") == UUConstants.SUCCESS) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											// If the field is missing, the previous array is kept
											// and the refresh shows no new rows.
											ucoinsRecordList = resJsonData.getJSONArray("depositupointlist");
										} catch (JSONException e) {
										}
										ucoinsListAdapter.notifyDataSetChanged();
									}
								});
							}
						}
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								UUToast.showToast(UCoinsRecordActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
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
	
	/**
	 * Row count comes from the outer activity's array. getItem returns null and getItemId returns
	 * 0, so rows are read only by position.
	 */
	class UCoinsListAdapter extends BaseAdapter {

		Activity context;

		public UCoinsListAdapter(Activity context) {
			super();
			this.context = context;
		}

		@Override
		public int getCount() {
			return ucoinsRecordList.length();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = context.getLayoutInflater();
			ViewHolder holder;

			// A new row stores its ViewHolder in the view's tag, and a recycled row reads it back,
			// which avoids repeated findViewById calls.
			if(convertView == null) {  
				convertView = inflater.inflate(R.layout.cell_points_record, null, true);
				holder = new ViewHolder();
				holder.titleView = (TextView)convertView.findViewById(R.id.title_view);
				holder.timeView = (TextView)convertView.findViewById(R.id.time_view);
				holder.pointsView = (TextView)convertView.findViewById(R.id.points_view);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}

			// A JSON error stops the remaining fields from being set, so a recycled row can keep
			// text from its previous record.
			try {
				JSONObject upointRecordObj = ucoinsRecordList.getJSONObject(position);
				holder.titleView.setText(upointRecordObj.getString("rule"));
				holder.timeView.setText(upointRecordObj.getString("reg_date"));
				int upoint = upointRecordObj.getInt("upoint");
				// Zero and positive values get a leading plus, e.g. 5 shows as +5 and 0 as +0;
				// negative values already carry their minus, e.g. -3 shows as -3.
				if (upoint < 0) {
					holder.pointsView.setText("" + upoint);
				} else {
					holder.pointsView.setText("+" + upoint);
				}
			} catch (JSONException e) {
			}

			return convertView;
		}

		class ViewHolder {
			public TextView titleView;
			public TextView timeView;
			public TextView pointsView;
		}

	}
}
