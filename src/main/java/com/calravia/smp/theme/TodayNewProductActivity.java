/*
 * Shows a grid of goods for the main and sub category ids passed in the launching Intent. onCreate
 * attaches GoodsListAdapter to the grid, and the adapter reads the activity's goodsListData array.
 * It then calls getCGoodsList, which posts both ids from a background thread. On a successful
 * status, it swaps in the returned array and refreshes the grid on the UI thread. Tapping a cell
 * stores that item's JSON object in the shared GlobalDataManager and opens GoodsDetailActivity. If
 * that screen returns RESULT_FIRST_USER, this screen passes the same result on and closes.
 */
package com.calravia.smp.theme;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapEncoder;
import com.calravia.smp.GlobalDataManager;
import com.calravia.smp.R;
import com.calravia.smp.UUConstants;
import com.calravia.smp.components.UUToast;
import com.calravia.smp.http.HttpResponseData;
import com.calravia.smp.http.HttpUtility;
import com.calravia.smp.http.KeyValuePair;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TodayNewProductActivity extends Activity implements View.OnClickListener {

    private ImageButton backBtn;

    private GoodsListAdapter goodsListAdapter;
    private GridView gridView;

    /**
     * Starts as an empty array, so getCount returns 0 and the grid stays blank until a response
     * arrives. Each new response replaces the whole array rather than adding to it, and that
     * replacement happens only on the UI thread.
     */
    private JSONArray goodsListData = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_today_new_product);

        backBtn = (ImageButton) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);

        gridView = (GridView) findViewById(R.id.gridView);
        goodsListAdapter = new GoodsListAdapter(this);
        gridView.setAdapter(goodsListAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                try {
                    // The grid position equals the array index because the adapter draws
                    // goodsListData in order. The shared field must be set before the detail
                    // activity starts, because that is where the chosen item is handed over.
                    GlobalDataManager.getSharedGlobalDataManager().selectedGoodsDetailObj = goodsListData.getJSONObject(position);
                    Intent intent = new Intent(TodayNewProductActivity.this, GoodsDetailActivity.class);

                    // onActivityResult ignores request code 100 and only looks at the result code.
                    startActivityForResult(intent, 100);
                } catch (JSONException e) {

                }
            }
        });

        // If either extra is missing, its value is null, and that null is passed straight into the
        // request parameters.
        Intent intent = getIntent();
        String mainCategoryId = intent.getStringExtra("mainCategoryId");
        String subCategoryId = intent.getStringExtra("subCategoryId");
        getCGoodsList(mainCategoryId, subCategoryId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result of RESULT_FIRST_USER is forwarded to this activity's own caller and closes the
        // screen. Any other result, such as RESULT_CANCELED after pressing back on the detail
        // screen, leaves this grid open.
        if (resultCode == RESULT_FIRST_USER) {
            setResult(RESULT_FIRST_USER);
            finish();
        }
    }


    @Override
    public void onClick(View v) {
        if (v == backBtn) {
            finish();
        }
    }

    private void getCGoodsList(final String mainCategoryId, final String subCategoryId) {
        final String httpCGoodsListUrl = "http://203.0.113.10/backend/index.php/mobile/cgoods/cgoods_list";
        // The HTTP request runs off the main thread. Every change to the views or the adapter is
        // posted back with runOnUiThread.
        Thread httpThread = new Thread() {
            HttpResponseData responseData;
            @Override
            public void run() {

                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new KeyValuePair("maincategoryid", mainCategoryId));
                params.add(new KeyValuePair("subcategoryid", subCategoryId));

                HttpUtility utility = new HttpUtility();
                try {
                    responseData = utility.sendPostData(httpCGoodsListUrl, params);
                    // Only a null response counts as a connection failure and shows the network
                    // error toast. A non-2xx status, or a body status other than SUCCESS, shows
                    // nothing and keeps the current list.
                    if (null != responseData) {
                        if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {


                            // If the body is not valid JSON or lacks "status", the JSONException
                            // is caught by the outer catch and the screen does not change.
                            final JSONObject resJsonData = new JSONObject(responseData.getResponseContent());

                            int status = resJsonData.getInt("status");
                            if (status == UUConstants.SUCCESS) {

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        try {
                                            // Because the array is reassigned here on the UI
                                            // thread, it cannot change while the adapter reads it
                                            // during layout. If "cgoodslist" is missing, the old
                                            // array stays, but notifyDataSetChanged still runs.
                                            goodsListData = resJsonData.getJSONArray("cgoodslist");
                                        } catch (JSONException e) {

                                        }

                                        goodsListAdapter.notifyDataSetChanged();
                                    }
                                });


                            }

                        }

                    } else {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                UUToast.showToast(TodayNewProductActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
                            }
                        });
                    }
                } catch (Exception e) {

                }
            }
        };

        httpThread.start();
    }

    /**
     * A non-static inner class, so it reads the enclosing activity's goodsListData directly. Both
     * the count and each cell's contents come from whatever array is current when the grid asks.
     */
    class GoodsListAdapter extends BaseAdapter {

        Activity context;

        public GoodsListAdapter(Activity context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // After goodsListData is reassigned, notifyDataSetChanged makes the grid call this
            // again and pick up the new length.
            return goodsListData.length();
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
            ViewHolder viewHolder = null;

            // A cell is inflated only when the grid has no view to recycle. The ViewHolder stored
            // in the tag lets recycled cells skip the findViewById lookups.
            if (convertView == null) {

                convertView = inflater.inflate(R.layout.cell_goods_item, null, true);
                viewHolder = new ViewHolder();

                viewHolder.imageView = (ImageView) convertView.findViewById(R.id.productThumbImg);
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.productTitleView);
                viewHolder.priceView = (TextView) convertView.findViewById(R.id.priceView);
                viewHolder.originalPriceView = (TextView) convertView.findViewById(R.id.originalPriceView);
                viewHolder.originalPriceLineView = (TextView) convertView.findViewById(R.id.originalPriceLineView);
                viewHolder.likedCountView = (TextView) convertView.findViewById(R.id.likesView);

                convertView.setTag(viewHolder);

            } else {

                viewHolder = (ViewHolder) convertView.getTag();
            }

            // 获取数据
            try {
                // Every field is read with getString, so a missing key throws and skips the
                // setters after it. A recycled cell can then keep text from the item it showed
                // before.
                JSONObject tempObj = goodsListData.getJSONObject(position);

                // The relative "url1" path is appended to the server host before loading. The PNG
                // encoder at quality 100 is what Glide uses when it writes the decoded bitmap to
                // its cache.
                Glide.with(TodayNewProductActivity.this).load("http://203.0.113.10" + tempObj.getString("url1"))
                        .asBitmap()
                        .encoder(
                                new BitmapEncoder(Bitmap.CompressFormat.PNG, 100)
                        )
                        .into(viewHolder.imageView);

                viewHolder.titleView.setText(tempObj.getString("name"));
                // The price string is shown unchanged after the currency sign, so "12.50" is
                // displayed as "¥ 12.50".
                viewHolder.priceView.setText("¥ " + tempObj.getString("price"));
                viewHolder.likedCountView.setText(tempObj.getString("favor_number"));

            } catch (JSONException e) {

            }


            return convertView;
        }

        class ViewHolder {

            ImageView imageView;
            TextView titleView;
            TextView priceView;
            TextView originalPriceView;
            TextView originalPriceLineView;
            TextView likedCountView;
        }
    }
}
