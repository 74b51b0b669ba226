/*
 * Shows one day's spend records for the managed shop, each with its time, under a header of shop
 * image, name, date and two totals. The totals come from the launching Intent's totalVolume and
 * totalAmount extras. The shop comes from GlobalDataManager.shopObj4Management and the date from
 * the reg_date of GlobalDataManager.selectedSaleRecordObj, and both must be set before this
 * activity starts. A background thread posts shopid, showdate and memberid. A successful reply
 * replaces salesRecordData on the UI thread for the inner adapter, and the progress dialog is
 * dismissed in a finally block.
 */
package com.calravia.smp.myprofile.shop_management;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class TimelySalesRecordActivity extends Activity {

    private ImageButton backBtn;
    private ListView listView;
    private TextView titleView;
    private TextView totalVolumeView;
    private TextView totalAmountView;
    private TextView dateView;
    private ImageView shopImageView;
    private TextView shopNameView;
    private SalesRecordListAdapter salesRecordListAdapter;
    /**
     * Empty until the reply arrives, so the adapter starts with zero rows.
     */
    private JSONArray salesRecordData=new JSONArray();
    private String shopId;
    /**
     * The selected record's reg_date, shown as both title and date and sent to the server as
     * showdate.
     */
    private String processTime;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timely_sales_record);
        progressDialog=UUProgressDialog.getProgressDialog(this);
        backBtn=(ImageButton)findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        titleView=(TextView)findViewById(R.id.titleView);
        listView=(ListView)findViewById(R.id.listView);
        salesRecordListAdapter=new SalesRecordListAdapter(this);
        listView.setAdapter(salesRecordListAdapter);
        shopImageView=(ImageView)findViewById(R.id.shopImageView);
        shopNameView=(TextView)findViewById(R.id.shopNameView);
        totalVolumeView=(TextView)findViewById(R.id.totalVolumeView);
        totalAmountView=(TextView)findViewById(R.id.totalAmountView);
        dateView=(TextView)findViewById(R.id.dateView);

        // getStringExtra returns null when an extra is absent, which leaves the view showing no
        // text.
        totalVolumeView.setText(getIntent().getStringExtra("totalVolume"));
        totalAmountView.setText(getIntent().getStringExtra("totalAmount"));

        // These reads run in order and stop at the first missing key. For example, a missing
        // detail_image1 leaves the name, date and shopId unset, so the request then sends a null
        // shopid.
        try{
            // Loads the image as a bitmap with a PNG encoder at quality 50 for what Glide writes
            // to its cache. The server host is prefixed to the relative image path, and
            // img_shop_empty is the fallback.
            Glide.with(this).load("http://203.0.113.10"+GlobalDataManager.getSharedGlobalDataManager().shopObj4Management.getString("detail_image1")).asBitmap().encoder(new BitmapEncoder(Bitmap.CompressFormat.PNG,50)).error(R.drawable.img_shop_empty).into(shopImageView);
            shopNameView.setText(GlobalDataManager.getSharedGlobalDataManager().shopObj4Management.getString("name"));
            processTime=GlobalDataManager.getSharedGlobalDataManager().selectedSaleRecordObj.getString("reg_date");
            titleView.setText(processTime);
            dateView.setText(processTime);
            shopId=GlobalDataManager.getSharedGlobalDataManager().shopObj4Management.getString("id");
        } catch(JSONException e){

        }

        progressDialog.show();
        new Thread(){
            HttpResponseData responseData;
            @Override
            public void run() {
                HttpUtility httpUtility=new HttpUtility();
                ArrayList<NameValuePair> params=new ArrayList<NameValuePair>();
                params.add(new KeyValuePair("shopid",shopId));

                params.add(new KeyValuePair("showdate",processTime));

                String userid=GlobalDataManager.getSharedGlobalDataManager().userId;
                params.add(new KeyValuePair("memberid",userid));
                try {
                    // The request runs off the main thread; any exception falls to the empty catch
                    // and then the finally.
                    responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/member/member_shop_spend_history_for_hour_per_day", params);
                    if (responseData!=null) {
                        // Only 2xx replies are parsed; other codes, like a non-SUCCESS status,
                        // leave the list as it is without a message.
                        if (responseData.getStatusCode()>=200 && responseData.getStatusCode()<300) {
                            String responseContent=responseData.getResponseContent();
                            final JSONObject resJsonData=new JSONObject(responseContent);
                            int status=resJsonData.getInt("status");
                            if(status==UUConstants.SUCCESS){
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // The field is replaced on the UI thread, where the
                                            // adapter reads it.
                                            salesRecordData=resJsonData.getJSONArray("spendhistorylist");
                                            // The adapter is notified only when the list is
                                            // non-empty.
                                            if(salesRecordData.length()>0){
                                                salesRecordListAdapter.notifyDataSetChanged();
                                            }
                                        }catch (JSONException e){

                                        }
                                    }
                                });
                            }
                        }
                    }else{
                        // Only a null response triggers the network-error toast.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UUToast.showToast(TimelySalesRecordActivity.this,"网络连接错误!",Toast.LENGTH_SHORT);
                            }
                        });
                    }
                }catch (Exception e){
                }finally {
                    // Runs on the UI thread after success, failure or exception, so the dialog is
                    // always dismissed once the thread ends.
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

    @Override
    public void onResume(){
        super.onResume();
        // Calls MultiLoginChecker.check each time the activity resumes; the listener's onFinished
        // does nothing here.
        MultiLoginChecker.check(this, new MultiLoginChecker.CheckingListener() {
            @Override
            public void onFinished() {
            }
        });
    }

    class SalesRecordListAdapter extends BaseAdapter{
        Activity context;

        public SalesRecordListAdapter(Activity context) {
            this.context = context;
        }

        public int getCount() {
            return salesRecordData.length();
        }

        /**
         * Placeholder values; nothing in this activity reads items or ids through the adapter.
         */
        public Object getItem(int i) {
            return null;
        }

        public long getItemId(int i) {
            return 0;
        }

        public View getView(int i, View convertView, ViewGroup viewGroup) {
            View rowView=convertView;
            ViewHolder holder;
            LayoutInflater inflater=context.getLayoutInflater();
            if(convertView==null) {
                // Inflated with a null parent, so the row's root is returned; the holder is kept
                // in the tag for reuse when the row is recycled.
                rowView=inflater.inflate(R.layout.cell_timely_sale_record,null,true);
                holder=new ViewHolder();
                holder.timeView=(TextView)rowView.findViewById(R.id.timeView);
                holder.priceView=(TextView)rowView.findViewById(R.id.priceView);
                holder.rebatingAmountView=(TextView)rowView.findViewById(R.id.rebatingAmountView);
                rowView.setTag(holder);
            } else {
                holder=(ViewHolder)rowView.getTag();
            }
            // Even rows are light grey and odd rows white, so rows 0 and 2 are tinted and row 1 is
            // white. It is reapplied on each call because recycled rows keep their old colour.
            if(i%2==0) {
                rowView.setBackgroundColor(Color.parseColor("#fafafa"));
            } else {
                rowView.setBackgroundColor(Color.WHITE);
            }

            try {
                JSONObject saleRecordObj=salesRecordData.getJSONObject(i);
                // The time column is read from a key literally named TIME(reg_date), beside
                // pay_quantity and return_quantity. A missing key leaves the remaining fields as
                // the recycled row had them.
                holder.timeView.setText(saleRecordObj.getString("TIME(reg_date)"));
                holder.priceView.setText(saleRecordObj.getString("pay_quantity"));
                holder.rebatingAmountView.setText(saleRecordObj.getString("return_quantity"));
            }catch(JSONException e){

            }
            return rowView;
        }

        class ViewHolder {
            TextView timeView;
            TextView priceView, rebatingAmountView;
        }
    }
}
