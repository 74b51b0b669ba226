/*
 * Lists the shops for the current member and opens management for a shop whose status is 0.
 * onCreate posts memberid and the stored latitude and longitude from a background thread. A
 * successful reply replaces shopDataList on the UI thread, and the inner adapter draws each shop
 * from that field. Tapping an eligible row stores that shop's JSON object in
 * GlobalDataManager.shopObj4Management, where the sales record screens later read the shop id,
 * name and image. It then starts ManagementItemsActivity. The progress dialog shown before the
 * request is dismissed in a finally block on the UI thread.
 */
package com.calravia.smp.myprofile.shop_management;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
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

/**
 * The activity is its own click listener; onClick reacts only to backBtn.
 */
public class ShopManagementActivity extends Activity implements View.OnClickListener {

    private ImageButton backBtn;
    private ListView shopListView;
    private ShopListAdapter shopListAdapter;
    /**
     * Empty until the reply arrives, so the list first shows no rows.
     */
    private JSONArray shopDataList=new JSONArray();
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_management);
        progressDialog=UUProgressDialog.getProgressDialog(this);
        backBtn=(ImageButton)findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);
        shopListView=(ListView)findViewById(R.id.shopListView);
        shopListAdapter=new ShopListAdapter(this);
        shopListView.setAdapter(shopListAdapter);

        shopListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    // The row position indexes shopDataList directly, since the adapter's getItem
                    // returns nothing useful.
                    final JSONObject selectedObj=shopDataList.getJSONObject(i);
                    int status=selectedObj.getInt("status");
                    // Only status 0 opens management. Rows with any other status, which the
                    // adapter draws with the lamp-off icon, ignore taps.
                    if(status==0) {
                        // The shop is handed on through GlobalDataManager rather than the Intent.
                        // It has to be assigned before startActivity so the next screens find it.
                        GlobalDataManager.getSharedGlobalDataManager().shopObj4Management = selectedObj;
                        Intent intent = new Intent(ShopManagementActivity.this, ManagementItemsActivity.class);
                        startActivity(intent);
                    }
                }catch (JSONException e){

                }

            }
        });

        progressDialog.show();
        new Thread(){
            HttpResponseData responseData;
            @Override
            public void run() {
                HttpUtility httpUtility=new HttpUtility();
                ArrayList<NameValuePair> params=new ArrayList<NameValuePair>();

                String userid=GlobalDataManager.getSharedGlobalDataManager().userId;
                params.add(new KeyValuePair("memberid",userid));

                // The coordinates are turned into strings by concatenating them with an empty
                // string before they are sent.
                String myLaltitude=""+GlobalDataManager.getSharedGlobalDataManager().mLatitude;
                params.add(new KeyValuePair("mylaltitude",myLaltitude));

                String myLongtitude=""+GlobalDataManager.getSharedGlobalDataManager().mLongitude;
                params.add(new KeyValuePair("mylongitude",myLongtitude));

                try {
                    // The request runs off the main thread; any exception falls through to the
                    // empty catch and then the finally.
                    responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/shop/shop_list", params);
                    if (responseData!=null) {
                        // Only 2xx replies are parsed; other codes, like a non-SUCCESS status
                        // field, leave the list unchanged and show nothing.
                        if (responseData.getStatusCode()>=200 && responseData.getStatusCode()<300) {
                            String responseContent=responseData.getResponseContent();
                            final JSONObject resJsonData=new JSONObject(responseContent);
                            int status=resJsonData.getInt("status");
                            if(status==UUConstants.SUCCESS){
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Replaced on the UI thread, where the adapter reads
                                            // it. Unlike the sales screens, the adapter is
                                            // notified even when the list is empty.
                                            shopDataList=resJsonData.getJSONArray("shoplist");
                                            shopListAdapter.notifyDataSetChanged();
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
                                UUToast.showToast(ShopManagementActivity.this,"网络连接错误!",Toast.LENGTH_SHORT);
                            }
                        });
                    }
                }catch (Exception e){
                }finally {
                    // Runs on the UI thread after every outcome, so the dialog never stays up
                    // after the thread ends.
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

    @Override
    public void onClick(View view) {
        // Compares by reference because this single listener is registered only on backBtn.
        if(view==backBtn){
            finish();
        }
    }

    /**
     * Reads the enclosing activity's shopDataList directly, so replacing that field and calling
     * notifyDataSetChanged is all a refresh needs.
     */
    class ShopListAdapter extends BaseAdapter{
        Activity context;

        public ShopListAdapter(Activity context) {
            this.context = context;
        }

        public int getCount() {
            return shopDataList.length();
        }

        /**
         * getItem and getItemId return placeholders; callers index shopDataList by position
         * instead.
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
                // Inflated with a null parent, so the attach flag has no effect and the row's own
                // root view is returned. The holder is stored in the tag so recycled rows skip the
                // findViewById calls.
                rowView=inflater.inflate(R.layout.cell_shop_managment_item,null,true);
                holder=new ViewHolder();
                holder.imageView=(ImageView)rowView.findViewById(R.id.imageView);
                holder.titleView=(TextView)rowView.findViewById(R.id.title_view);
                holder.infoView=(TextView)rowView.findViewById(R.id.info_view);
                holder.percentView=(TextView)rowView.findViewById(R.id.percentView);
                holder.statusIcon=(ImageView)rowView.findViewById(R.id.statusIcon);
                holder.statusView=(TextView)rowView.findViewById(R.id.statusView);
                holder.creditFlagView=(ImageView)rowView.findViewById(R.id.creditFlagItem);
                holder.wifiFlagView=(ImageView)rowView.findViewById(R.id.wifiFlagItem);
                holder.fullDiscountFlagView=(ImageView)rowView.findViewById(R.id.fullDiscountFlagItem);
                holder.foodDiscountFlagView=(ImageView)rowView.findViewById(R.id.foodDiscountFlagItem);
                holder.alltimeFlagView=(ImageView)rowView.findViewById(R.id.alltimeFlagItem);
                rowView.setTag(holder);
            } else {
                holder=(ViewHolder)rowView.getTag();
            }
            try {
                // getString and getInt throw on a missing key, which ends this block early.
                // Widgets after that point keep whatever the recycled row last showed.
                JSONObject shopDetailInfoObj=shopDataList.getJSONObject(i);
                // The relative detail_image1 path is prefixed with the server host, and
                // img_shop_empty is shown if loading fails.
                Glide.with(ShopManagementActivity.this).load("http://203.0.113.10"+shopDetailInfoObj.getString("detail_image1")).error(R.drawable.img_shop_empty).into(holder.imageView);
                holder.titleView.setText(shopDetailInfoObj.getString("name"));
                holder.infoView.setText(shopDetailInfoObj.getString("feature"));
                // upercent is shown with a percent sign appended, so a value of 15 becomes "15%".
                holder.percentView.setText(shopDetailInfoObj.getString("upercent")+"%");
                int status=shopDetailInfoObj.getInt("status");
                // Status 0 gets the first text with the lamp-on icon and any other value gets the
                // second text with lamp-off, matching the click rule that only status 0 opens
                // management.
                if(status==0){
                    holder.statusView.setText("营业中");
                    holder.statusIcon.setImageResource(R.drawable.ic_lamp_on);
                } else {
                    holder.statusView.setText("已暂停");
                    holder.statusIcon.setImageResource(R.drawable.ic_lamp_off);
                }

                // Each of the five feature flags is on only when its value is exactly 1; 0 or any
                // other number selects the off icon.
                int card=shopDetailInfoObj.getInt("card");
                if (card==1){
                    holder.creditFlagView.setImageResource(R.drawable.flag_credit_on);
                }else{
                    holder.creditFlagView.setImageResource(R.drawable.flag_credit_off);
                }

                int wifi=shopDetailInfoObj.getInt("wifi");
                if (wifi==1){
                    holder.wifiFlagView.setImageResource(R.drawable.flag_wifi_on);
                }else{
                    holder.wifiFlagView.setImageResource(R.drawable.flag_wifi_off);
                }

                int discountAll=shopDetailInfoObj.getInt("discount_all");
                if (discountAll==1){
                    holder.fullDiscountFlagView.setImageResource(R.drawable.flag_full_discount_on);
                }else{
                    holder.fullDiscountFlagView.setImageResource(R.drawable.flag_full_discount_off);
                }

                int foodDiscount=shopDetailInfoObj.getInt("discount_vegetable");
                if (foodDiscount==1){
                    holder.foodDiscountFlagView.setImageResource(R.drawable.flag_food_discount_on);
                }else{
                    holder.foodDiscountFlagView.setImageResource(R.drawable.flag_food_discount_off);
                }

                int allday=shopDetailInfoObj.getInt("allday");
                if (allday==1){
                    holder.alltimeFlagView.setImageResource(R.drawable.flag_alltime_on);
                }else{
                    holder.alltimeFlagView.setImageResource(R.drawable.flag_alltime_off);
                }
            }catch(JSONException e){
            }
            return rowView;
        }

        class ViewHolder {
            ImageView imageView;
            TextView titleView, infoView, percentView;
            TextView statusView;
            ImageView statusIcon,creditFlagView,wifiFlagView,fullDiscountFlagView,foodDiscountFlagView,alltimeFlagView;
        }
    }
}
