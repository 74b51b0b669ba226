/*
 * Shows a shop's monthly spend history for the current member and opens any month in
 * DailySalesRecordActivity. onCreate reads the shop id and current_datetime from
 * GlobalDataManager.shopObj4Management, which ShopManagementActivity sets when a shop is chosen.
 * It then posts shopid, showdate and memberid from a background thread. A successful JSON reply
 * replaces salesRecordData on the UI thread. The inner adapter reads that same field for its row
 * count and text, and the click handler indexes it by position. The progress dialog shown before
 * the request is dismissed in a finally block whatever the outcome.
 */
package com.calravia.smp.myprofile.shop_management;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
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

public class MonthlySalesRecordActivity extends Activity {

    private ImageButton backBtn;
    private ListView listView;
    private SalesRecordListAdapter salesRecordListAdapter;
    /**
     * Starts as an empty array so the adapter reports zero rows until the reply arrives; a
     * successful load replaces the whole field rather than filling it in place.
     */
    private JSONArray salesRecordData=new JSONArray();
    private String shopId;
    /**
     * Date-time string of the selected shop, sent to the server as showdate.
     */
    private String processTime;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monthly_sales_record);
        progressDialog=UUProgressDialog.getProgressDialog(this);
        backBtn=(ImageButton)findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        listView=(ListView)findViewById(R.id.listView);
        salesRecordListAdapter=new SalesRecordListAdapter(this);
        listView.setAdapter(salesRecordListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    // The list position is used directly as an index into salesRecordData, because
                    // the adapter's getItem and getItemId carry no data.
                    JSONObject tempObj=salesRecordData.getJSONObject(i);
                    Intent intent=new Intent(MonthlySalesRecordActivity.this,DailySalesRecordActivity.class);
                    // Appends "-01" to the row's sdate value before passing it as currentDate; a
                    // JSON error here leaves the click without effect.
                    intent.putExtra("currentDate",tempObj.getString("sdate")+"-01");
                    startActivity(intent);
                }catch (JSONException e){
                }
            }
        });

        // Both values come from the globally stored shop; if id is missing, current_datetime is
        // not read either, and both fields stay null for the request.
        try{
            shopId=GlobalDataManager.getSharedGlobalDataManager().shopObj4Management.getString("id");
            processTime=GlobalDataManager.getSharedGlobalDataManager().shopObj4Management.getString("current_datetime");
        } catch(JSONException e){

        }

        // Shown before the thread starts so it covers the whole request; only the finally block
        // below hides it.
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
                    // The request runs off the main thread; any exception, including a JSON parse
                    // failure, lands in the empty catch and then the finally.
                    responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/member/member_shop_spend_history_per_month", params);
                    if (responseData!=null) {
                        // Only 2xx replies are parsed; other codes, like a reply whose status is
                        // not UUConstants.SUCCESS, end with no message and no list change.
                        if (responseData.getStatusCode()>=200 && responseData.getStatusCode()<300) {
                            String responseContent=responseData.getResponseContent();
                            final JSONObject resJsonData=new JSONObject(responseContent);
                            int status=resJsonData.getInt("status");
                            if(status==UUConstants.SUCCESS){
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // The array is swapped on the UI thread, where the
                                            // ListView calls getCount and getView, so the adapter
                                            // never reads it halfway through a change.
                                            salesRecordData=resJsonData.getJSONArray("spendhistorylist");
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
                        // A null response, not an error status code, is what brings up the
                        // network-error toast.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UUToast.showToast(MonthlySalesRecordActivity.this,"网络连接错误!",Toast.LENGTH_SHORT);
                            }
                        });
                    }
                }catch (Exception e){
                }finally {
                    // Posted to the UI thread because dialogs are touched only there; it runs
                    // after success, failure and exception alike.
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
        // Calls MultiLoginChecker.check on every resume, including the first one after onCreate;
        // the listener's onFinished does nothing here.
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
                rowView=inflater.inflate(R.layout.cell_monthly_sale_record,null,true);
                holder=new ViewHolder();
                holder.monthView=(TextView)rowView.findViewById(R.id.monthView);
                holder.totalAmountView=(TextView)rowView.findViewById(R.id.totalAmountView);
                holder.amountView=(TextView)rowView.findViewById(R.id.amountView);
                holder.dateView=(TextView)rowView.findViewById(R.id.dateView);
                rowView.setTag(holder);
            } else {
                holder=(ViewHolder)rowView.getTag();
            }
            // Even positions get a light grey tint and odd ones white, so rows 0 and 2 are tinted
            // and row 1 is white. The colour is set on every call because a recycled row keeps its
            // old background.
            if(i%2==0) {
                rowView.setBackgroundColor(Color.parseColor("#fafafa"));
            } else {
                rowView.setBackgroundColor(Color.WHITE);
            }

            try {
                // Fills the four text fields from sdate, pay_quantity, settle_quantity and
                // settle_date. A missing key stops at that field, so it and the later fields keep
                // what the recycled row last showed.
                JSONObject saleRecordObj=salesRecordData.getJSONObject(i);
                holder.monthView.setText(saleRecordObj.getString("sdate"));
                holder.totalAmountView.setText(saleRecordObj.getString("pay_quantity"));
                holder.amountView.setText(saleRecordObj.getString("settle_quantity"));
                holder.dateView.setText(saleRecordObj.getString("settle_date"));
            }catch(JSONException e){

            }
            return rowView;
        }

        class ViewHolder {
            TextView monthView;
            TextView totalAmountView, amountView, dateView;
        }
    }
}
