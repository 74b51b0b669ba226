/*
 * Shows a paged list of shops near the device's stored position in a tab, and opens a shop's
 * detail page or a map of the loaded shops. onCreateView builds or reuses the layout, highlights
 * this tab's label and requests the first page. A scroll listener requests further pages once the
 * last row is fully visible. getAllShopListPageByPage posts the query from a worker thread and
 * hands the parsed list back to the UI thread, where the flag loadingMore decides whether rows are
 * appended or replace the list. The inner adapter reads rows straight from the shared JSONArray
 * shopDataList, so each change to it is followed by notifyDataSetChanged.
 */
package com.calravia.smp.vicinity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
import com.calravia.smp.square.ShopDetailActivity;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VicinityTabFragment extends Fragment implements View.OnClickListener {
    FragmentActivity fragmentActivity;
    RelativeLayout relativeLayout ;
    private ListView shopListView;
    private ImageButton mapBtn;
    private TextView curAddressView;

    private ShopListAdapter shopListAdapter;

    /**
     * Single source of rows for the adapter, the item click and the map. Responses may swap in a
     * new array rather than fill this one, so other code must read the field each time instead of
     * keeping a reference.
     */
    private JSONArray shopDataList = new JSONArray();
    private ProgressDialog progressDialog;
    /**
     * True while a next-page request is in flight. It blocks a second request from the scroll
     * listener, and it tells the response handler to append rather than replace.
     */
    private boolean loadingMore;
    /**
     * Set to false when a next-page request returns no shops. It is set back to true as soon as
     * the list is scrolled off its end, so paging resumes after the user scrolls away and back.
     */
    private boolean isLoadable = true;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Held in a field because the worker thread's UI callbacks and the adapter's image loading
        // both use it after this method returns.
        fragmentActivity = super.getActivity();
        progressDialog = UUProgressDialog.getProgressDialog(this.fragmentActivity);
        loadingMore = false;
        isLoadable = true;

        // 标签栏文字颜色
        TextView squareTextView = (TextView)fragmentActivity.findViewById(R.id.squareText);
        // The ARGB string gives white with alpha 0x99 (153 of 255), so the three other tab labels
        // are dimmed while the vicinity label below is drawn opaque.
        squareTextView.setTextColor(Color.parseColor("#99FFFFFF"));

        TextView themeTextView= (TextView)fragmentActivity.findViewById(R.id.themeText);
        themeTextView.setTextColor(Color.parseColor("#99FFFFFF"));

        TextView vicinityTextView = (TextView)fragmentActivity.findViewById(R.id.vicinityText);
        vicinityTextView.setTextColor(Color.parseColor("#FFFAF601"));

        TextView myprofileTextView = (TextView)fragmentActivity.findViewById(R.id.myprofileText);
        myprofileTextView.setTextColor(Color.parseColor("#99FFFFFF"));


        // The layout is inflated and wired only the first time; later calls return the same view
        // with its listeners and adapter still attached.
        if (relativeLayout == null) {
            relativeLayout = (RelativeLayout) inflater.inflate(
                    R.layout.fragment_vicinity_tab, container, false);
            this.mapBtn = (ImageButton)relativeLayout.findViewById(R.id.mapBtn);
            this.mapBtn.setOnClickListener(this);

            this.curAddressView = (TextView)relativeLayout.findViewById(R.id.curAddressView);

            // Read only on first inflation, so a later change to the stored address is not shown
            // when the view is reused.
            this.curAddressView.setText(GlobalDataManager.getSharedGlobalDataManager().myCurrentAddress);

            this.shopListView = (ListView)relativeLayout.findViewById(R.id.listView);
            shopListAdapter = new ShopListAdapter(fragmentActivity);
            this.shopListView.setAdapter(shopListAdapter);
            this.shopListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // The row's JSON object is handed over through the global manager before
                        // the detail activity starts. If the lookup throws, the previous selection
                        // stays and the activity still opens.
                        GlobalDataManager.getSharedGlobalDataManager().selectedShopDetailObj =
                                shopDataList.getJSONObject(position);
                    }catch (JSONException e){

                    }
                    Intent intent = new Intent(fragmentActivity, ShopDetailActivity.class);
                    startActivity(intent);
                }
            });

            this.shopListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                // 滚动到底部时加载下一页
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Both checks must hold: the last adapter row is on screen, and its bottom
                    // edge lies within the list's height. With 20 rows, this means position 19 is
                    // visible and fully drawn, not just peeking in. The totalItemCount check keeps
                    // an empty list from requesting a page.
                    if (totalItemCount > 0 && (shopListView.getLastVisiblePosition() == shopListView.getAdapter().getCount() - 1)
                            && (shopListView.getChildAt(shopListView.getChildCount() - 1).getBottom() <= shopListView.getHeight())) {
                        // onScroll fires many times per gesture, so loadingMore is set before the
                        // request to let only one page be fetched at a time.
                        if (loadingMore == false && isLoadable) {
                            loadingMore = true;
                            progressDialog.show();
                            // The start offset is the number of rows already held, so with 20 rows
                            // loaded the server is asked for rows starting at "20".
                            getAllShopListPageByPage("-1", "-1", "" + shopDataList.length(),
                                    UUConstants.NUMBER_OF_LOAD_IN_LIST, 1, GlobalDataManager.getSharedGlobalDataManager().mLatitude,
                                    GlobalDataManager.getSharedGlobalDataManager().mLongitude);
                        }
                    }else{
                        // Any scroll position short of the fully visible last row re-arms paging
                        // after an empty page.
                        isLoadable = true;
                    }
                }
            });
        }else{
            // The reused layout is detached from container before being returned again as the
            // fragment's view.
            container.removeView(relativeLayout);
        }

        // Every view creation reloads the first page. loadingMore was reset above, so the response
        // replaces the list instead of appending to it. The old rows go first, so a list restored
        // at its end asks for no next page while page 1 is loading.
        shopDataList = new JSONArray();
        shopListAdapter.notifyDataSetChanged();
        progressDialog.show();
        getAllShopListPageByPage("-1", "-1", "0",
                UUConstants.NUMBER_OF_LOAD_IN_LIST, 1, GlobalDataManager.getSharedGlobalDataManager().mLatitude,
                GlobalDataManager.getSharedGlobalDataManager().mLongitude);
        return relativeLayout;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The listener is empty, so the list refresh below runs without waiting for the check to
        // finish.
        MultiLoginChecker.check(this.fragmentActivity, new MultiLoginChecker.CheckingListener() {
            @Override
            public void onFinished() {

            }
        });

        //刷新商家列表
        shopListAdapter.notifyDataSetChanged();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dialog belongs to the activity, so it is closed here or it would stay on screen
        // after the fragment's view is gone.
        if( progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        // The map activity receives the current array through the global manager by reference, so
        // it sees exactly the rows loaded so far.
        if( v == this.mapBtn){
            //地图
            GlobalDataManager.getSharedGlobalDataManager().vicinityShopList =
                    this.shopDataList;
            Intent intent = new Intent(this.fragmentActivity , VicinityMapActivity.class);
            intent.putExtra("title", "附近");
            startActivity(intent);
        }
    }

    //按分页获取商家列表
    private void getAllShopListPageByPage(String shopMainId, String shopSubId, String startId,
                                          int pageLimit, int orderNum, double latitude, double longitude) {

        // The category ids, page size, order and coordinates are sent as strings; the doubles use
        // Java's default formatting, for example 31.2 becomes "31.2".
        final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new KeyValuePair("maincategoryid", shopMainId));
        params.add(new KeyValuePair("subcategoryid", shopSubId));
        params.add(new KeyValuePair("startid", startId));
        params.add(new KeyValuePair("number", "" + pageLimit));
        params.add(new KeyValuePair("order", "" + orderNum));
        params.add(new KeyValuePair("mylaltitude", "" + latitude));
        params.add(new KeyValuePair("mylongitude", "" + longitude));
        // The POST runs off the UI thread. Each view change and each read of shopDataList is
        // posted back with runOnUiThread.
        Thread thread = new Thread() {
            // Kept as a field of the thread so the UI runnable below can read the same response
            // after run has moved on.
            HttpResponseData responseData;

            public void run() {
                HttpUtility httpUtility = new HttpUtility();
                try {

                    responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/shop/shop_list", params);
                    if (responseData == null) {// 网络不通
                        // Clearing the flag lets the next scroll to the bottom retry the same
                        // page.
                        loadingMore = false;
                        fragmentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UUToast.showToast(fragmentActivity, "网络连接错误!",
                                        Toast.LENGTH_SHORT);
                            }
                        });
                    } else if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
                        // Parsed here only to check the status code; the UI runnable parses the
                        // content again to build the rows.
                        JSONObject jsonObject = new JSONObject(responseData.getResponseContent());
                        if (jsonObject.getInt("status") == UUConstants.SUCCESS) {
                            fragmentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        JSONObject jsonObject = new JSONObject(responseData.getResponseContent());
                                        JSONArray shopArray = jsonObject.getJSONArray("shoplist");
                                        // loadingMore is true only for scroll-triggered pages,
                                        // since onCreateView resets it before loading page 1. Next
                                        // pages are appended one object at a time, and the first
                                        // page replaces the array outright.
                                        if (loadingMore) {
                                            if (shopArray.length() > 0) {
                                                for (int i = 0; i < shopArray.length(); i++) {
                                                    shopDataList.put(shopArray.getJSONObject(i));
                                                }
                                            } else {
                                                // An empty next page means the end of the list, so
                                                // paging stops until the list is scrolled away from
                                                // its end.
                                                isLoadable = false;
                                            }
                                        } else {
                                            shopDataList = shopArray;
                                        }
                                        shopListAdapter.notifyDataSetChanged();
                                        // Cleared only after the rows are in and the adapter is
                                        // notified. If it were cleared earlier, the scroll
                                        // listener could see the old row count and ask for the
                                        // same offset twice.
                                        loadingMore = false;
                                    } catch (JSONException e) {

                                    }
                                }
                            });
                        } else {
                            // A rejected page clears loadingMore too, so a later scroll asks again.
                            loadingMore = false;
                        }
                    } else {
                        // A non-2xx status is dropped without a message, but clearing the flag
                        // still allows a later retry.
                        loadingMore = false;
                    }
                } catch (Exception e) {
                    // Covers JSON errors in the status check and any failure of the request
                    // itself.
                    loadingMore = false;
                } finally {
                    // The finally block runs on every path, so the dialog shown before each
                    // request is always dismissed on the UI thread.
                    fragmentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                        }
                    });
                }
            }
        };
        thread.start();
    }

    /**
     * Inner class, so it reads the fragment's current shopDataList and fragmentActivity directly
     * rather than holding its own copy.
     */
    class ShopListAdapter extends BaseAdapter {
        Activity context;
        public ShopListAdapter(Activity context) {
            this.context = context;
        }
        /**
         * Reads the field live, so a replaced array is picked up at the next notifyDataSetChanged.
         */
        public int getCount() {
            return shopDataList.length();
        }
        /**
         * Rows are fetched by position from shopDataList in getView and in the item click
         * listener, not through this method.
         */
        public Object getItem(int i) {
            return null;
        }
        public long getItemId(int i) {
            return 0;
        }

        /**
         * Caches the child views of one row layout so that recycled rows skip the findViewById
         * lookups.
         */
        class ViewHolder {
            ImageView imageView;
            TextView titleView;
            TextView infoView;
            TextView percentView;
            TextView likeCountView;
            ImageView creditFlagView;
            ImageView wifiFlagView;
            ImageView fullDiscountFlagView;
            ImageView foodDiscountFlagView;
            ImageView alltimeFlagView;
            TextView distanceView;
        }
        public View getView(int position, View view, ViewGroup viewgroup) {
            ViewHolder holder;
            LayoutInflater inflater = context.getLayoutInflater();

            // A null view means the list has no row to recycle. A new row is inflated, and its
            // holder is stored as the tag for later reuse.
            if (view == null) {
                view = inflater.inflate(R.layout.cell_shop_item, null, true);

                holder = new ViewHolder();
                holder.imageView = (ImageView) view
                        .findViewById(R.id.imageView);
                holder.titleView = (TextView) view
                        .findViewById(R.id.title_view);
                holder.infoView = (TextView) view
                        .findViewById(R.id.info_view);
                holder.percentView = (TextView) view
                        .findViewById(R.id.percentView);
                holder.likeCountView = (TextView) view
                        .findViewById(R.id.likeCountView);
                holder.distanceView = (TextView) view
                        .findViewById(R.id.distanceView);

                holder.creditFlagView = (ImageView) view
                        .findViewById(R.id.creditFlagItem);
                holder.wifiFlagView = (ImageView) view
                        .findViewById(R.id.wifiFlagItem);
                holder.fullDiscountFlagView = (ImageView) view
                        .findViewById(R.id.fullDiscountFlagItem);
                holder.foodDiscountFlagView = (ImageView) view
                        .findViewById(R.id.foodDiscountFlagItem);
                holder.alltimeFlagView = (ImageView) view
                        .findViewById(R.id.alltimeFlagItem);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // displays data
            try {
                JSONObject shopDetailInfoObj = shopDataList.getJSONObject(position);
                // The image path from the JSON is appended to the server's host. Glide encodes the
                // cached bitmap as PNG with quality 50, and it shows the empty-shop drawable if
                // loading fails.
                Glide.with(fragmentActivity).load("http://203.0.113.10" + shopDetailInfoObj.getString("detail_image1"))
                        .asBitmap().encoder(new BitmapEncoder(Bitmap.CompressFormat.PNG, 50))
                        .error(R.drawable.img_shop_empty)
                        .into(holder.imageView);
                holder.titleView.setText(shopDetailInfoObj.getString("name"));
                holder.infoView.setText(shopDetailInfoObj.getString("feature"));

                // The server's value is shown with a percent sign, so "85" displays as "85%".
                holder.percentView.setText(shopDetailInfoObj.getString("upercent")+"%");

                holder.likeCountView.setText(shopDetailInfoObj.getString("favor_number"));
                double distance = shopDetailInfoObj.getDouble("distance");
                // The distance is multiplied by 1000 and printed with no decimals after a
                // less-than sign and the unit character, so 0.3456 becomes 345.6 and shows as
                // "<346".
                holder.distanceView.setText(String.format("<%.0f米",distance*1000));

                // Only the value 1 turns a flag on. Every flag sets its image on both branches
                // because a recycled row still carries the previous shop's images.
                if (shopDetailInfoObj.getInt("card") == 1) {
                    holder.creditFlagView
                            .setImageResource(R.drawable.flag_credit_on);
                } else {
                    holder.creditFlagView
                            .setImageResource(R.drawable.flag_credit_off);
                }

                if (shopDetailInfoObj.getInt("wifi") == 1) {
                    holder.wifiFlagView.setImageResource(R.drawable.flag_wifi_on);
                } else {
                    holder.wifiFlagView.setImageResource(R.drawable.flag_wifi_off);
                }

                if (shopDetailInfoObj.getInt("discount_all") == 1) {
                    holder.fullDiscountFlagView
                            .setImageResource(R.drawable.flag_full_discount_on);
                } else {
                    holder.fullDiscountFlagView
                            .setImageResource(R.drawable.flag_full_discount_off);
                }

                if (shopDetailInfoObj.getInt("discount_vegetable") == 1) {
                    holder.foodDiscountFlagView
                            .setImageResource(R.drawable.flag_food_discount_on);
                } else {
                    holder.foodDiscountFlagView
                            .setImageResource(R.drawable.flag_food_discount_off);
                }
                if (shopDetailInfoObj.getInt("allday") == 1) {
                    holder.alltimeFlagView
                            .setImageResource(R.drawable.flag_alltime_on);
                } else {
                    holder.alltimeFlagView
                            .setImageResource(R.drawable.flag_alltime_off);
                }
            } catch (JSONException e) {
            }
            return view;
        }
    }
}
