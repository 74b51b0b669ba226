/*
 * Runs a goods shop screen that shows one two-column grid for either the C or the U goods list,
 * chosen at launch by the "isUGoods" intent extra and switched later by a segmented control.
 * onCreate builds a list header with an auto-scrolling ad pager, a single banner image and four
 * category tiles, then starts background threads that fetch the main category map and both goods
 * lists; onResume fetches the banner and ad images again. Each thread posts a request, accepts the
 * reply only when the HTTP code is 2xx and the JSON "status" equals UUConstants.SUCCESS, and hands
 * parsed data to the UI thread through runOnUiThread. Both lists feed one adapter whose count and
 * cells follow the isUGoods flag, and a shared counter dismisses the progress dialog once both
 * list requests have ended. Tapping a tile or a cell opens a child activity for result, and a
 * child that returns RESULT_FIRST_USER closes this screen too.
 */
package com.calravia.smp.theme;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapEncoder;
import com.viewpagerindicator.CirclePageIndicator;
import com.calravia.smp.GlobalDataManager;
import com.calravia.smp.R;
import com.calravia.smp.UUConstants;
import com.calravia.smp.components.AutoScrollViewPager;
import com.calravia.smp.components.GridItemClickListener;
import com.calravia.smp.components.ImagePagerAdapter;
import com.calravia.smp.components.ListAsGridBaseAdapter;
import com.calravia.smp.components.SegmentedGroup;
import com.calravia.smp.components.UUProgressDialog;
import com.calravia.smp.components.UUToast;
import com.calravia.smp.http.HttpResponseData;
import com.calravia.smp.http.HttpUtility;
import com.calravia.smp.http.KeyValuePair;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for the segmented control, for header clicks and for grid cell
 * taps, so those three callbacks all read and write the same fields.
 */
public class ThemeShopActivity extends Activity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener, GridItemClickListener {

    /**
     * Both request codes are passed to startActivityForResult, but onActivityResult only looks at
     * the result code, so either child can close this screen.
     */
    private static int THEMECLASSIFICATION_REQUEST_CODE = 100;
    private static int GOODSDETAIL_REQUEST_CODE = 101;

    private SegmentedGroup typeSegmentedGroup;
    private RadioButton cGoodsBtn, uGoodsBtn;
    private ImageButton backBtn;
    private AutoScrollViewPager viewPager;
    private ImagePagerAdapter adsImagePagerAdapter;
    private CirclePageIndicator pageIndicator;
    private ListView cgoodsListView;
    private ImageView ugoodsTopBannerView;
    private CGoodsListAdapter cgoodsListAdapter;
    private LinearLayout listViewHeaderView;
    private RelativeLayout electronItemLayout, lifeItemLayout, motherItemLayout, makeupItemLayout;
    private LayoutInflater layoutInflater;
    private LinearLayout functionItemslayout;
    /**
     * Selects which array the adapter reads and which header parts are shown; onCreate sets it
     * from the intent and onCheckedChanged sets it again.
     */
    private boolean isUGoods;
    /**
     * Filled on the UI thread by GetAdvertisingImagesThread and passed to the pager adapter in
     * onCreate; each entry is the server host joined to a relative image path.
     */
    private ArrayList<String> adsImagesUrlList = new ArrayList<>();
    private JSONArray mainCategoryList = new JSONArray();
    private HashMap<String, String> mainIdFromCategory = new HashMap<>(); // KEY: 名称， VALUE: ID
    /**
     * Reverse of mainIdFromCategory, filled in the same loop from the same JSON entries.
     */
    private HashMap<String, String> mainCategoryFromId = new HashMap<>();
    private ProgressDialog progressDialog;

    /**
     * Counts how many of the two goods list requests have ended; it is only touched inside a block
     * synchronized on the activity, and it goes back to 0 once it reaches 2.
     */
    private int loadedApiCount;

    /**
     * Replaced as whole arrays on the UI thread when a list reply arrives; until then they are
     * empty, so the grid starts with zero cells.
     */
    private JSONArray cgoodsListData = new JSONArray();
    private JSONArray ugoodsListData = new JSONArray();

    DisplayMetrics displayMetrics;
    float displayDensity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_theme_shop);

        // Defaults to false, so the C goods list is shown unless the caller asks for U goods.
        isUGoods = getIntent().getBooleanExtra("isUGoods", false);

        progressDialog = UUProgressDialog.getProgressDialog(this);

        backBtn = (ImageButton) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        layoutInflater = getLayoutInflater();

        typeSegmentedGroup = (SegmentedGroup) findViewById(R.id.type_segmentedGroup);
        typeSegmentedGroup.setTintColor(Color.WHITE, getResources().getColor(R.color.radio_button_selected_color), true);
        typeSegmentedGroup.setOnCheckedChangeListener(this);
        cGoodsBtn = (RadioButton) typeSegmentedGroup.findViewById(R.id.cGoodsBtn);
        uGoodsBtn = (RadioButton) typeSegmentedGroup.findViewById(R.id.uGoodsBtn);

        cgoodsListView = (ListView) findViewById(R.id.listView);
        cgoodsListAdapter = new CGoodsListAdapter(this);
        cgoodsListAdapter.setNumColumns(2);
        cgoodsListAdapter.setOnGridClickListener(this);
        // The header is inflated against the list view without attaching it and is then added as a
        // list header, so the pager, banner and tiles scroll with the grid.
        listViewHeaderView = (LinearLayout) layoutInflater.inflate(R.layout.fragment_theme_shop_header, cgoodsListView, false);
        cgoodsListView.addHeaderView(listViewHeaderView);
        cgoodsListView.setAdapter(cgoodsListAdapter);

        ugoodsTopBannerView = (ImageView) listViewHeaderView.findViewById(R.id.ugoodsTopBannerView);
        ugoodsTopBannerView.setOnClickListener(this);


        viewPager = (AutoScrollViewPager) listViewHeaderView.findViewById(R.id.view_pager);
        pageIndicator = (CirclePageIndicator) listViewHeaderView.findViewById(R.id.page_indicator);
        adsImagePagerAdapter = new ImagePagerAdapter(this, adsImagesUrlList);
        viewPager.setAdapter(adsImagePagerAdapter);
        // Advances the ad pager every 2000 ms; the 3.0 factor below slows each slide animation to
        // three times its normal length.
        viewPager.setInterval(2000);
        viewPager.setSlideBorderMode(AutoScrollViewPager.SLIDE_BORDER_MODE_TO_PARENT);
        viewPager.setAutoScrollDurationFactor(3.0);
        viewPager.setBorderAnimation(false);

        pageIndicator.setViewPager(viewPager);

        // For U goods the pager and indicator are made INVISIBLE, which keeps their space in the
        // header, while the function tiles further down are made GONE and take no space.
        if (isUGoods) {
            ugoodsTopBannerView.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.INVISIBLE);
            pageIndicator.setVisibility(View.INVISIBLE);
        }

        displayMetrics = getResources().getDisplayMetrics();
        displayDensity = displayMetrics.density;

        functionItemslayout = (LinearLayout) listViewHeaderView.findViewById(R.id.funcItemsLayout);
        if (isUGoods) {
            functionItemslayout.setVisibility(View.GONE);
        }
        electronItemLayout = (RelativeLayout) listViewHeaderView.findViewById(R.id.electronItemLayout);
        electronItemLayout.setOnClickListener(this);

        lifeItemLayout = (RelativeLayout) listViewHeaderView.findViewById(R.id.lifeItemLayout);
        lifeItemLayout.setOnClickListener(this);

        motherItemLayout = (RelativeLayout) listViewHeaderView.findViewById(R.id.motherItemLayout);
        motherItemLayout.setOnClickListener(this);

        makeupItemLayout = (RelativeLayout) listViewHeaderView.findViewById(R.id.makeupItemLayout);
        makeupItemLayout.setOnClickListener(this);

        // Shown here and dismissed only from the finally blocks of the two list threads, so it
        // stays up until both list requests have ended, whether they succeeded or failed.
        progressDialog.show();

        // The three requests run on separate threads in no fixed order; the category map may still
        // be empty when a tile is tapped, and the get() call then returns null.
        getGoodsMainCategory();
        getCGoodsArray();
        getUGoodsArray();

        // Checking the U button goes through onCheckedChanged, which applies the same U goods
        // header state that was set directly above.
        if (isUGoods) {
            uGoodsBtn.setChecked(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        getUTopImage(); // 获取UGoods顶部的广告图

        new GetAdvertisingImagesThread().start(); // 获取广告轮播图

        // Redraws the grid with whatever data is loaded, for example after returning from a child
        // activity.
        cgoodsListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Auto-scroll runs only while the activity is started and is stopped again in onStop.
        viewPager.startAutoScroll();
    }

    @Override
    public void onStop() {
        super.onStop();

        viewPager.stopAutoScroll();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Both branches flip the flag before notifyDataSetChanged, because getItemCount and
        // getItemView read isUGoods to choose the array.
        switch (checkedId) {
            case R.id.cGoodsBtn:
                isUGoods = false;
                cgoodsListAdapter.notifyDataSetChanged();
                functionItemslayout.setVisibility(View.VISIBLE);
                ugoodsTopBannerView.setVisibility(View.GONE);
                viewPager.setVisibility(View.VISIBLE);
                pageIndicator.setVisibility(View.VISIBLE);
                // Jumps back to the first row, which is the header, so the other list is shown
                // from its top rather than at the old scroll position.
                cgoodsListView.setSelection(0);
                break;
            case R.id.uGoodsBtn:
                isUGoods = true;
                cgoodsListAdapter.notifyDataSetChanged();
                functionItemslayout.setVisibility(View.GONE);
                ugoodsTopBannerView.setVisibility(View.VISIBLE);
                viewPager.setVisibility(View.INVISIBLE);
                pageIndicator.setVisibility(View.INVISIBLE);
                cgoodsListView.setSelection(0);
                break;
            default:
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any child that finishes with RESULT_FIRST_USER makes this activity finish as well; other
        // result codes leave it open.
        if (resultCode == RESULT_FIRST_USER) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == backBtn) {
            finish();
        } else if (v == electronItemLayout) {
            // Each tile looks up its server ID by a fixed category name; if the category request
            // has not finished or returned no such name, a null ID is passed on.
            gotoThemeClassificationActivity(mainIdFromCategory.get("电子产品"));
        } else if (v == lifeItemLayout) {
            gotoThemeClassificationActivity(mainIdFromCategory.get("生活用品"));
        } else if (v == motherItemLayout) {
            gotoThemeClassificationActivity(mainIdFromCategory.get("母婴"));
        } else if (v == makeupItemLayout) {
            gotoThemeClassificationActivity(mainIdFromCategory.get("彩妆"));
        }
    }

    /**
     * Sends the chosen main category ID to ThemeClassificationActivity under the "mainCategoryId"
     * extra.
     */
    private void gotoThemeClassificationActivity(String mainCategoryId) {
        Intent intent = new Intent(this, ThemeClassificationActivity.class);
        intent.putExtra("mainCategoryId", mainCategoryId);
        startActivityForResult(intent, THEMECLASSIFICATION_REQUEST_CODE);
    }

    private void getGoodsMainCategory() {
        new Thread() {
            HttpResponseData responseData;

            @Override
            public void run() {
                String url = "http://203.0.113.10/backend/index.php/mobile/cgoods/cgoods_main_category_list";

                HttpUtility utility = new HttpUtility();

                try {
                    responseData = utility.sendPostData(url, null);

                    if (responseData != null) {
                        int responseCode = responseData.getStatusCode();
                        // Two checks in a row: the HTTP code must be in 200 to 299, and then the
                        // JSON body's "status" must equal UUConstants.SUCCESS.
                        if (responseCode >= 200 && responseCode < 300) {
                            JSONObject resJsonData = new JSONObject(responseData.getResponseContent());
                            int statusCode = resJsonData.getInt("status");
                            if (statusCode == UUConstants.SUCCESS) {
                                mainCategoryList = resJsonData.getJSONArray("maincategorylist");
                                for (int i = 0; i < mainCategoryList.length(); i++) {
                                    JSONObject tempObj = mainCategoryList.getJSONObject(i);
                                    // Each entry's "category" and "id" strings are stored in both
                                    // maps; a repeated category name overwrites the earlier ID, so
                                    // the last entry wins.
                                    mainIdFromCategory.put(tempObj.getString("category"), tempObj.getString("id"));
                                    mainCategoryFromId.put(tempObj.getString("id"), tempObj.getString("category"));
                                }
                            }
                        }
                    } else {
                        // Only a null response produces the network error toast; a non-2xx code, a
                        // failed status or a parse exception ends the thread silently.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UUToast.showToast(ThemeShopActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
                            }
                        });
                    }
                } catch (Exception e) {

                }
            }
        }.start();
    }

    private void getCGoodsArray() {
        new Thread() {
            HttpResponseData responseData;

            @Override
            public void run() {
                String url = "http://203.0.113.10/backend/index.php/mobile/cgoods/cgoods_list";

                ArrayList<NameValuePair> params = new ArrayList<>();
                // The current user's ID from the shared GlobalDataManager is sent as the
                // "memberid" form field.
                String userId = GlobalDataManager.getSharedGlobalDataManager().userId;
                params.add(new KeyValuePair("memberid", userId));

                HttpUtility httpUtility = new HttpUtility();

                try {
                    responseData = httpUtility.sendPostData(url, params);

                    if (responseData != null) {
                        int responseCode = responseData.getStatusCode();
                        if (responseCode >= 200 && responseCode < 300) {
                            final String responseContent = responseData.getResponseContent();
                            final JSONObject resJsonData = new JSONObject(responseContent);
                            int statusCode = resJsonData.getInt("status");
                            if (statusCode == UUConstants.SUCCESS) {
                                // The array is assigned on the UI thread because the adapter reads
                                // cgoodsListData there; if "cgoodslist" is missing, the old array
                                // is kept and the grid is still refreshed.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            cgoodsListData = resJsonData.getJSONArray("cgoodslist");
                                        } catch (JSONException e) {
                                        }
                                        cgoodsListAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        }
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UUToast.showToast(ThemeShopActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
                            }
                        });
                    }
                } catch (Exception e) {
                } finally {
                    // The increment and the comparison happen under one lock on the activity,
                    // because both list threads share the counter. For example, the C list ends
                    // first and the count becomes 1; the U list ends and the count becomes 2, so
                    // it is reset to 0 and the dialog is dismissed.
                    synchronized (ThemeShopActivity.this) {
                        loadedApiCount++;
                        if (loadedApiCount == 2) {
                            loadedApiCount = 0;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                }
                            });
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Works like getCGoodsArray but against the U goods endpoint, storing the "ugoodslist" array
     * and counting toward the same progress dialog counter.
     */
    private void getUGoodsArray() {
        new Thread() {
            HttpResponseData responseData;

            @Override
            public void run() {
                String url = "http://203.0.113.10/backend/index.php/mobile/ugoods/ugoods_list";

                ArrayList<NameValuePair> params = new ArrayList<>();
                String userId = GlobalDataManager.getSharedGlobalDataManager().userId;
                params.add(new KeyValuePair("memberid", userId));

                HttpUtility httpUtility = new HttpUtility();

                try {
                    responseData = httpUtility.sendPostData(url, params);

                    if (responseData != null) {
                        int responseCode = responseData.getStatusCode();
                        if (responseCode >= 200 && responseCode < 300) {
                            final String responseContent = responseData.getResponseContent();
                            final JSONObject resJsonData = new JSONObject(responseContent);
                            int statusCode = resJsonData.getInt("status");
                            if (statusCode == UUConstants.SUCCESS) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            ugoodsListData = resJsonData.getJSONArray("ugoodslist");
                                        } catch (JSONException e) {
                                        }
                                        cgoodsListAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        }
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UUToast.showToast(ThemeShopActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
                            }
                        });
                    }
                } catch (Exception e) {
                } finally {
                    synchronized (ThemeShopActivity.this) {
                        loadedApiCount++;
                        if (loadedApiCount == 2) {
                            loadedApiCount = 0;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                }
                            });
                        }
                    }
                }
            }
        }.start();
    }

    @Override
    public void onGridItemClicked(View v, int position, long itemId) {
        try {
            Intent intent = new Intent(this, GoodsDetailActivity.class);
            if (isUGoods) { // UGoods
                // The selected goods object goes to GoodsDetailActivity through the shared
                // GlobalDataManager field rather than as an intent extra; only the U goods case
                // adds an extra flag.
                GlobalDataManager.getSharedGlobalDataManager().selectedGoodsDetailObj = ugoodsListData.getJSONObject(position);
                intent.putExtra("isUGoods", true);
            } else {
                GlobalDataManager.getSharedGlobalDataManager().selectedGoodsDetailObj = cgoodsListData.getJSONObject(position);
            }
            startActivityForResult(intent, GOODSDETAIL_REQUEST_CODE);
        } catch (JSONException e) {
        }
    }

    private void getUTopImage() {
        new Thread() {
            HttpResponseData responseData;

            @Override
            public void run() {
                String url = "http://203.0.113.10/backend/index.php/mobile/ads/ads_ugoods_topbanner_image";

                HttpUtility utility = new HttpUtility();

                try {
                    responseData = utility.sendPostData(url, null);

                    if (responseData != null) {
                        int responseCode = responseData.getStatusCode();

                        if (responseCode >= 200 && responseCode < 300) {
                            final JSONObject resJsonData = new JSONObject(responseData.getResponseContent());
                            int statusCode = resJsonData.getInt("status");

                            if (statusCode == UUConstants.SUCCESS) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The reply can arrive after the activity has been
                                        // destroyed, and Glide refuses to start a load for a
                                        // destroyed activity, so on API 17 and above the callback
                                        // returns early; older versions have no isDestroyed and
                                        // skip the check.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) {
                                            return;
                                        }
                                        try {
                                            JSONArray adsDataList = resJsonData.getJSONArray("imagelist");
                                            // Only the first entry of "imagelist" is used; an
                                            // empty list leaves the banner image unchanged.
                                            if (adsDataList.length() > 0) {
                                                String imgUrl = adsDataList.getJSONObject(0).getString("img_url");
                                                // The reply holds a path relative to the server, so
                                                // the server host is put in front of it before Glide
                                                // loads it into the banner view.
                                                Glide.with(ThemeShopActivity.this).load("http://203.0.113.10" + imgUrl).into(ugoodsTopBannerView);
                                            }
                                        } catch (JSONException e) {
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UUToast.showToast(ThemeShopActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
                            }
                        });
                    }
                } catch (Exception e) {
                }
            }
        }.start();
    }

    /**
     * A grid adapter over ListAsGridBaseAdapter: it reports a count and one view per item, and
     * setNumColumns(2) in onCreate gives two cells per row. It keeps no data of its own and reads
     * the activity's arrays and flag on every call.
     */
    class CGoodsListAdapter extends ListAsGridBaseAdapter {

        private LayoutInflater mInflater;

        public CGoodsListAdapter(Context context) {
            super(context);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The item ID is just the position, and it reaches onGridItemClicked as itemId.
            return position;
        }

        @Override
        public int getItemCount() {
            // The count follows the current flag, so switching the segmented control and notifying
            // changes both the count and the cell contents.
            return isUGoods ? ugoodsListData.length() : cgoodsListData.length();
        }

        @Override
        protected View getItemView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            // Cells are recycled: a new view is inflated and its child views are found once, and
            // the holder is stored as the tag so a reused view skips the lookups.
            if (view == null) {
                view = mInflater.inflate(R.layout.cell_goods_item, null, true);
                holder = new ViewHolder();
                holder.imageView = (ImageView) view.findViewById(R.id.productThumbImg);
                holder.titleView = (TextView) view.findViewById(R.id.productTitleView);
                holder.priceView = (TextView) view.findViewById(R.id.priceView);
                holder.originalPriceView = (TextView) view.findViewById(R.id.originalPriceView);
                holder.originalPriceLineView = (TextView) view.findViewById(R.id.originalPriceLineView);
                holder.likedCountView = (TextView) view.findViewById(R.id.likesView);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            try {
                JSONObject tempObj = null;
                if (isUGoods) {
                    tempObj = ugoodsListData.getJSONObject(position);
                } else {
                    tempObj = cgoodsListData.getJSONObject(position);
                }
                // The relative "url1" path is joined to the server host; the bitmap encoder writes
                // cached bitmaps as PNG at quality 100.
                Glide.with(ThemeShopActivity.this).load("http://203.0.113.10" + tempObj.getString("url1")).asBitmap().encoder(new BitmapEncoder(Bitmap.CompressFormat.PNG, 100)).into(holder.imageView);
                holder.titleView.setText(tempObj.getString("name"));
                // The price prefix depends on the list: "U " for U goods and "¥ " for C goods. If
                // a key is missing, the JSONException stops the fields that follow from being
                // filled, and the recycled view keeps its old text for them.
                if (isUGoods) {
                    holder.priceView.setText("U " + tempObj.getString("price"));
                } else {
                    holder.priceView.setText("¥ " + tempObj.getString("price"));
                }
                holder.likedCountView.setText(tempObj.getString("favor_number"));
            } catch (JSONException e) {

            }

            return view;
        }

        /**
         * Holds the child views found once per inflated cell.
         */
        class ViewHolder {
            ImageView imageView;
            TextView titleView;
            TextView priceView;
            TextView originalPriceView;
            TextView originalPriceLineView;
            TextView likedCountView;
        }
    }

    /**
     * Fetches the ad carousel list; onResume starts a new instance each time, so every resume
     * requests the list again.
     */
    class GetAdvertisingImagesThread extends Thread {
        HttpResponseData responseData;

        @Override
        public void run() {
            String url = "http://203.0.113.10/backend/index.php/mobile/ads/ads_list";

            HttpUtility utility = new HttpUtility();

            try {
                responseData = utility.sendPostData(url, null);

                if (responseData != null) {
                    int statusCode = responseData.getStatusCode();
                    if (statusCode >= 200 && statusCode < 300) {
                        final JSONObject resJsonData = new JSONObject(responseData.getResponseContent());
                        int responseCode = resJsonData.getInt("status");
                        if (responseCode == UUConstants.SUCCESS) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Auto-scroll is stopped before the URL list is cleared and
                                    // refilled, and started again after the adapter has been
                                    // notified, so the pager does not move while its list is being
                                    // rebuilt.
                                    viewPager.stopAutoScroll();
                                    adsImagesUrlList.clear();
                                    try {
                                        JSONArray adsDataList = resJsonData.getJSONArray("adslist");
                                        for (int i = 0; i < adsDataList.length(); i++) {
                                            JSONObject tempObj = adsDataList.getJSONObject(i);
                                            // Only entries whose "type" is 10 become carousel
                                            // images; their relative "img_url" is joined to the
                                            // server host, and if parsing fails partway, the
                                            // entries added so far are kept.
                                            if (tempObj.getInt("type") == 10) {
                                                adsImagesUrlList.add("http://203.0.113.10" + tempObj.getString("img_url"));
                                            }
                                        }
                                    } catch (JSONException e) {
                                    }
                                    adsImagePagerAdapter.notifyDataSetChanged();
                                    viewPager.startAutoScroll();
                                }
                            });
                        }
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UUToast.showToast(ThemeShopActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
                        }
                    });
                }
            } catch (Exception e) {

            }
        }
    }

}
