/*
 * Shows one shop's sales for a day as a list with volume and amount totals. The image, name, id
 * and, when no currentDate extra is given, the date all come from the shop object in
 * GlobalDataManager. A worker thread posts the shop id, date and member id; on a success status
 * the UI thread swaps in the returned list, sums its rows into the totals and refreshes the
 * adapter. The adapter reads salesRecordData directly by position. A row tap stores that record in
 * GlobalDataManager and then opens TimelySalesRecordActivity with the shown totals.
 */
package com.calravia.smp.myprofile.shop_management;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapEncoder;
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

public class DailySalesRecordActivity extends Activity{
	
	private ImageButton backBtn;
	private ListView listView;
	private ImageView shopImageView;
	private TextView shopNameView, totalVolumeView, totalAmountView, dateView;
	
	/**
	 * Starts empty, so the adapter reports zero rows until the server reply replaces it on the UI
	 * thread.
	 */
	private JSONArray salesRecordData = new JSONArray();
	/**
	 * processTime comes from the currentDate extra, or else from the shop's current_datetime.
	 */
	private String shopId, processTime;
	
	private SalesRecordListAdapter salesRecordListAdapter;
	private ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_daily_sales_record);
		
		progressDialog = UUProgressDialog.getProgressDialog(this);
		
		processTime = getIntent().getStringExtra("currentDate");
		
		backBtn = (ImageButton) findViewById(R.id.back_btn);
		backBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		
		listView = (ListView) findViewById(R.id.listView);
		
		salesRecordListAdapter = new SalesRecordListAdapter(this);
		listView.setAdapter(salesRecordListAdapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// The chosen record travels through GlobalDataManager, not the intent, so it
					// is stored before the next activity starts.
					GlobalDataManager.getSharedGlobalDataManager().selectedSaleRecordObj = salesRecordData.getJSONObject(position);
					Intent intent = new Intent(DailySalesRecordActivity.this, TimelySalesRecordActivity.class);
					// Totals are read from the views as displayed, so after loading they hold the
					// summed values.
					intent.putExtra("totalVolume", totalVolumeView.getText().toString());
					intent.putExtra("totalAmount", totalAmountView.getText().toString());
					startActivity(intent);
				} catch (JSONException e) {
					
				}
			}			
		});
		
		shopImageView = (ImageView) findViewById(R.id.shopImageView);
		shopNameView = (TextView) findViewById(R.id.shopNameView);
		totalVolumeView = (TextView) findViewById(R.id.totalVolumeView);
		totalAmountView = (TextView) findViewById(R.id.totalAmountView);
		dateView = (TextView) findViewById(R.id.dateView);
		
		// Shop fields are read in order, so a missing key skips every later step in this block,
		// including setting shopId.
		try {
			
			Glide
			  .with( this )
			  .load("http://203.0.113.10"+GlobalDataManager.getSharedGlobalDataManager().shopObj4Management.getString("detail_image1"))
			  .asBitmap()
			  .encoder(new BitmapEncoder(Bitmap.CompressFormat.PNG,50))//50 quality
			  .error(R.drawable.img_shop_empty)
			  .into(shopImageView);
			
			shopNameView.setText(GlobalDataManager.getSharedGlobalDataManager().shopObj4Management.getString("name"));
			
			// ManagementItemsActivity starts this screen without a currentDate extra, which leads
			// to this fallback.
			if(processTime == null){
				processTime = GlobalDataManager.getSharedGlobalDataManager().shopObj4Management.getString("current_datetime");
			}
			// The header drops the last dash-separated part, e.g. "a-b-c" becomes "a-b"; the full
			// processTime is still sent to the server.
			dateView.setText(processTime.substring(0, processTime.lastIndexOf("-")));
			
			shopId = GlobalDataManager.getSharedGlobalDataManager().shopObj4Management.getString("id");
			
		} catch (JSONException e) {

		}
		
		progressDialog.show();
		
		new Thread(){
			HttpResponseData responseData;
			
			@Override
			public void run() {				
				HttpUtility httpUtility = new HttpUtility();
				
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				// shopId and processTime were set in onCreate before this thread was started.
				params.add(new KeyValuePair("shopid", shopId));
				params.add(new KeyValuePair("showdate", processTime));
				String userId = GlobalDataManager.getSharedGlobalDataManager().userId;
				params.add(new KeyValuePair("memberid", userId));
				
				try {
					responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/member/member_shop_spend_history_for_everyday", params);
					
					if(responseData != null){
					
						if(responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300){
							
							String responseContent = responseData.getResponseContent();
							
							final JSONObject resJsonData = new JSONObject(responseContent);
							if (resJsonData.getInt("status")== UUConstants.SUCCESS){
								runOnUiThread(new Runnable(){
									@Override
									public void run() {
										try {
											// Assigned on the UI thread because the adapter reads
											// this field while it draws rows.
											salesRecordData = resJsonData.getJSONArray("spendhistorylist");
											// An empty list leaves the totals' existing text and
											// skips the refresh.
											if(salesRecordData.length() > 0){
												
												int numberofScale = 0;
												int earningofScale = 0;
												// cnt values sum into the volume and pay_quantity
												// values into the amount; for rows with cnt 2 and 3
												// and pay_quantity 100 and 50, the views show 5 and
												// 150.
												for (int i =0; i<salesRecordData.length(); i++)
												{
													numberofScale = numberofScale+salesRecordData.getJSONObject(i).getInt("cnt");
													earningofScale = earningofScale+salesRecordData.getJSONObject(i).getInt("pay_quantity");
												}
												
												totalVolumeView.setText(""+numberofScale);
												totalAmountView.setText(""+earningofScale);
												
												salesRecordListAdapter.notifyDataSetChanged();
											}
										} catch (JSONException e) {
											
										}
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
								UUToast.showToast(DailySalesRecordActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);	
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
	
	@Override
	public void onResume(){
		super.onResume();
		
		MultiLoginChecker.check(this, new MultiLoginChecker.CheckingListener() {
			
			@Override
			public void onFinished() {
				
			}
			
		});
	}
	
	//Sales Record List Adapter
	class SalesRecordListAdapter extends BaseAdapter{
		Activity context;

		public SalesRecordListAdapter(Activity context){
			super();
			this.context = context;
		}
		
		@Override
		public int getCount() {
			// The row count follows whichever array salesRecordData holds at that moment.
			return salesRecordData.length();
		}

		@Override
		public Object getItem(int position) {
			// getView and the click listener index salesRecordData by position directly, so this
			// returns null and getItemId returns 0.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View rowView, ViewGroup parent) {
			final ViewHolder holder;
			
			LayoutInflater inflater = context.getLayoutInflater();

			// A recycled row reuses the ViewHolder stored in its tag, so findViewById runs only
			// when a row is first inflated.
			if(rowView == null){
				
				rowView = inflater.inflate(R.layout.cell_daily_sale_record, null, true);
				holder = new ViewHolder();
				holder.dateView = (TextView) rowView.findViewById(R.id.dateView);
				holder.averageView = (TextView) rowView.findViewById(R.id.averageView);
				// countView is bound to the amountView id and shows cnt.
				holder.countView = (TextView) rowView.findViewById(R.id.amountView);
				holder.totalPriceView = (TextView) rowView.findViewById(R.id.totalPriceView);
				
				rowView.setTag(holder);
			}
			else{
				holder = (ViewHolder)rowView.getTag();
			}
			
			// Even positions get a light grey background and odd ones white, which gives
			// alternating stripes.
			if (position%2 ==0) 
			{
				rowView.setBackgroundColor(Color.parseColor("#fafafa"));
			}else {
				rowView.setBackgroundColor(Color.WHITE);
			}
			
			try {
				final JSONObject saleRecordObj = salesRecordData.getJSONObject(position);
				holder.dateView.setText(saleRecordObj.getString("reg_date"));
				
				// Integer division truncates: pay_quantity 250 over cnt 3 shows 83.
				int average = saleRecordObj.getInt("pay_quantity") / saleRecordObj.getInt("cnt");
				holder.averageView.setText(""+average);
				holder.countView.setText(""+saleRecordObj.getInt("cnt"));
				holder.totalPriceView.setText(saleRecordObj.getString("pay_quantity"));
				
			} catch (JSONException e) {
				
			}

			return rowView;
		}
		
		class ViewHolder{
			TextView dateView, averageView, countView, totalPriceView;
		}
	}
}
