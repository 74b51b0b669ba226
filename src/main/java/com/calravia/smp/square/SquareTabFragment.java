package com.calravia.smp.square;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapEncoder;
import com.viewpagerindicator.CirclePageIndicator;
import com.calravia.smp.GlobalDataManager;
import com.calravia.smp.MultiLoginChecker;
import com.calravia.smp.R;
import com.calravia.smp.SigninActivity;
import com.calravia.smp.TabBarActivity;
import com.calravia.smp.UUConstants;
import com.calravia.smp.Utilities;
import com.calravia.smp.components.AutoScrollViewPager;
import com.calravia.smp.components.ImagePagerAdapter;
import com.calravia.smp.components.UUProgressDialog;
import com.calravia.smp.components.UUToast;
import com.calravia.smp.http.HttpResponseData;
import com.calravia.smp.http.HttpUtility;
import com.calravia.smp.http.KeyValuePair;
import com.calravia.smp.square.news.MySysNotificationActivity;
import com.calravia.smp.square.taskcenter.TaskCenterActivity;
import com.calravia.smp.theme.GoodsDetailActivity;
import com.calravia.smp.theme.TodayNewProductActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SquareTabFragment extends Fragment implements View.OnClickListener {

    FragmentActivity fragmentActivity;

    RelativeLayout relativeLayout;

    //views
    private TextView addressTitleView;

    private ImageButton qrscanBtn, messagesBtn;

    private ListView shopListView;

    private LinearLayout listViewHeaderView;

    private NextShopListAdapter nextShopListAdapter;

    private AutoScrollViewPager viewPager;

    private CirclePageIndicator pageIndicator;

    private ImagePagerAdapter adsImagePagerAdapter;

    private RelativeLayout foodItemLayout, leisureItemLayout, supermarketItemLayout,
            womenItemLayout, lifeItemLayout;

    private ImageButton taskCenterBtn;

    RelativeLayout badgeCountLayout;
    TextView badgeCountView;

    private JSONArray adsDataList = new JSONArray();

    private JSONArray sortedAdsDataList = new JSONArray();

    private ArrayList<String> adsImagesUrlList = new ArrayList<>();

    private static int GOODSDETAIL_REQUEST_CODE = 100;
    private static int SIGNIN_MESSAGES_REQUEST_CODE = 101;

    private GlobalDataManager globalDataManager;

    private JSONArray nextShopList = new JSONArray();

    private HashMap<String, String> mainIdFromCategory = new HashMap<>();
    private HashMap<String, String> mainCategoryFromId = new HashMap<>();
    private JSONArray mainCategoryList = new JSONArray();

    private ImageButton driverListBtn, carrierListBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        fragmentActivity = super.getActivity();

        globalDataManager = GlobalDataManager.getSharedGlobalDataManager();

        TextView tabBarLabel = (TextView) fragmentActivity.findViewById(R.id.squareText);
        tabBarLabel.setTextColor(Color.parseColor("#FFFAF601"));
        tabBarLabel = (TextView) fragmentActivity.findViewById(R.id.themeText);
        tabBarLabel.setTextColor(Color.parseColor("#99FFFFFF"));
        tabBarLabel = (TextView) fragmentActivity.findViewById(R.id.vicinityText);
        tabBarLabel.setTextColor(Color.parseColor("#99FFFFFF"));
        tabBarLabel = (TextView) fragmentActivity.findViewById(R.id.myprofileText);
        tabBarLabel.setTextColor(Color.parseColor("#99FFFFFF"));

        if (relativeLayout == null) {
            relativeLayout = (RelativeLayout) inflater.inflate(
                    R.layout.fragment_square_tab, container, false);

            qrscanBtn = (ImageButton) relativeLayout.findViewById(R.id.qrscanBtn);
            messagesBtn = (ImageButton) relativeLayout.findViewById(R.id.notifyBtn);
            qrscanBtn.setOnClickListener(this);
            messagesBtn.setOnClickListener(this);

            addressTitleView = (TextView) relativeLayout.findViewById(R.id.address_title_view);
            addressTitleView.setOnClickListener(this);

            badgeCountLayout = (RelativeLayout) relativeLayout.findViewById(R.id.badgeCountLayout);
            badgeCountView = (TextView) relativeLayout.findViewById(R.id.badgeCountView);

            badgeCountLayout.setVisibility(View.GONE);

            //ListView
            shopListView = (ListView) relativeLayout.findViewById(R.id.listView);

            listViewHeaderView = (LinearLayout) inflater.inflate(
                    R.layout.fragment_square_tab_header, shopListView, false);

            nextShopListAdapter = new NextShopListAdapter(fragmentActivity);

            ListView.FixedViewInfo headerInfo = shopListView.new FixedViewInfo();
            headerInfo.view = listViewHeaderView;
            headerInfo.isSelectable = false;
            ArrayList headers = new ArrayList(1);
            headers.add(headerInfo);
            ArrayList footers = new ArrayList(0);
            HeaderViewListAdapter wrapper = new HeaderViewListAdapter(headers, footers,
                    nextShopListAdapter) {
                @Override
                public boolean areAllItemsEnabled() {
                    return true;
                }
            };
            shopListView.setAdapter(wrapper);
            shopListView
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i,
                                                long l) {
                            // the list header takes position 0
                            try {
                                JSONObject shopDetailObj = nextShopList.getJSONObject(i - 1);
                                globalDataManager.selectedShopDetailObj = shopDetailObj;
                            } catch (JSONException e) {

                            }

                            Intent intent = new Intent(fragmentActivity, ShopDetailActivity.class);
                            startActivity(intent);
                        }
                    });

            //Header views
            viewPager = (AutoScrollViewPager) listViewHeaderView.findViewById(R.id.view_pager);
            pageIndicator = (CirclePageIndicator) listViewHeaderView.findViewById(R.id.page_indicator);
            adsImagePagerAdapter = new ImagePagerAdapter(fragmentActivity.getApplicationContext(), adsImagesUrlList);
            viewPager.setAdapter(adsImagePagerAdapter);
            viewPager.setInterval(2000);
            viewPager.setSlideBorderMode(AutoScrollViewPager.SLIDE_BORDER_MODE_TO_PARENT);
            viewPager.setAutoScrollDurationFactor(3);
            viewPager.setBorderAnimation(false);
            pageIndicator.setViewPager(viewPager);

            final GestureDetector tapGestureDetector = new GestureDetector(fragmentActivity,
                    new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onSingleTapConfirmed(MotionEvent e) {
                            try {
                                final JSONObject adsDataObj = sortedAdsDataList.getJSONObject(viewPager.getCurrentItem());

                                String mainCategoryId = adsDataObj.getString("main_category_id");
                                String subCategoryId = adsDataObj.getString("sub_category_id");
                                String type = adsDataObj.getString("type");
                                final int itemId = adsDataObj.getInt("item_id");

                                if ("1".equals(type)) {
                                    if (itemId == 0) {
                                        Intent intent = new Intent(fragmentActivity, SquareClassificationActivity.class);
                                        intent.putExtra("category", mainCategoryFromId.get(mainCategoryId));
                                        intent.putExtra("shop_main_id", mainCategoryId);
                                        intent.putExtra("shop_sub_id", subCategoryId);
                                        startActivity(intent);
                                    } else {
                                        final ProgressDialog progressDialog = UUProgressDialog.getProgressDialog(fragmentActivity);
                                        progressDialog.show();

                                        Thread thread = new Thread() {
                                            @Override
                                            public void run() {
                                                HttpUtility httpUtility = new HttpUtility();

                                                ArrayList<NameValuePair> params = new ArrayList<>();
                                                params.add(new KeyValuePair("shopid", "" + itemId));

                                                try {
                                                    final HttpResponseData responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/shop/shop_detail_info", params);

                                                    if (responseData != null) {
                                                        if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
                                                            JSONObject resJsonData = new JSONObject(responseData.getResponseContent());

                                                            if (resJsonData.getInt("status") == UUConstants.SUCCESS) {
                                                                final JSONArray shopList = resJsonData.getJSONArray("shoplist");
                                                                if (shopList.length() > 0) {
                                                                    globalDataManager.selectedShopDetailObj = shopList.getJSONObject(0);

                                                                    fragmentActivity.runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            // A tab left before the answer opens nothing.
                                                                            if (isAdded()) {
                                                                                Intent intent = new Intent(fragmentActivity, ShopDetailActivity.class);
                                                                                startActivity(intent);
                                                                            }
                                                                        }
                                                                    });
                                                                }
                                                            }
                                                        }
                                                    } else {
                                                        fragmentActivity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                UUToast.showToast(fragmentActivity, "网络连接错误!", Toast.LENGTH_SHORT);
                                                            }
                                                        });
                                                    }
                                                } catch (Exception e) {

                                                } finally {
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
                                } else if ("2".equals(type)) {
                                    if (itemId == 0) {
                                        Intent intent = new Intent(fragmentActivity, TodayNewProductActivity.class);
                                        intent.putExtra("mainCategoryId", mainCategoryId);
                                        intent.putExtra("subCategoryId", subCategoryId);
                                        startActivity(intent);
                                    } else {
                                        final ProgressDialog progressDialog = UUProgressDialog.getProgressDialog(fragmentActivity);
                                        progressDialog.show();

                                        Thread thread = new Thread() {
                                            @Override
                                            public void run() {
                                                HttpUtility httpUtility = new HttpUtility();

                                                ArrayList<NameValuePair> params = new ArrayList<>();
                                                params.add(new KeyValuePair("cgoodsid", "" + itemId));

                                                try {
                                                    final HttpResponseData responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/cgoods/cgoods_info", params);

                                                    if (responseData != null) {
                                                        if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
                                                            JSONObject resJsonData = new JSONObject(responseData.getResponseContent());

                                                            int resultStatus = resJsonData.getInt("status");
                                                            if (resultStatus == UUConstants.SUCCESS) {
                                                                final JSONArray cgoodsList = resJsonData.getJSONArray("cgoodslist");
                                                                if (cgoodsList.length() > 0) {
                                                                    globalDataManager.selectedGoodsDetailObj = cgoodsList.getJSONObject(0);

                                                                    fragmentActivity.runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            if (isAdded()) {
                                                                                Intent intent = new Intent(fragmentActivity, GoodsDetailActivity.class);
                                                                                startActivityForResult(intent, GOODSDETAIL_REQUEST_CODE);
                                                                            }
                                                                        }
                                                                    });
                                                                }
                                                            }
                                                        }
                                                    } else {
                                                        fragmentActivity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                UUToast.showToast(fragmentActivity, "网络连接错误!", Toast.LENGTH_SHORT);
                                                            }
                                                        });
                                                    }
                                                } catch (Exception e) {

                                                } finally {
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
                                }
                            } catch (Exception ex) {

                            }

                            return false;
                        }
                    });

            viewPager.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    tapGestureDetector.onTouchEvent(event);
                    return false;
                }
            });

            foodItemLayout = (RelativeLayout) listViewHeaderView.findViewById(R.id.foodItemLayout);
            foodItemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(fragmentActivity, SquareClassificationActivity.class);
                    intent.putExtra("category", "美食");
                    intent.putExtra("shop_main_id", mainIdFromCategory.get("美食"));
                    intent.putExtra("shop_sub_id", "-1");
                    startActivity(intent);
                }
            });

            leisureItemLayout = (RelativeLayout) listViewHeaderView.findViewById(R.id.leisureItemLayout);
            leisureItemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(fragmentActivity, SquareClassificationActivity.class);
                    intent.putExtra("category", "休闲");
                    intent.putExtra("shop_main_id", mainIdFromCategory.get("休闲"));
                    intent.putExtra("shop_sub_id", "-1");
                    startActivity(intent);
                }
            });

            supermarketItemLayout = (RelativeLayout) listViewHeaderView.findViewById(R.id.supermarketItemLayout);
            supermarketItemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(fragmentActivity, SquareClassificationActivity.class);
                    intent.putExtra("category", "超市");
                    intent.putExtra("shop_main_id", mainIdFromCategory.get("超市"));
                    intent.putExtra("shop_sub_id", "-1");
                    startActivity(intent);
                }
            });

            womenItemLayout = (RelativeLayout) listViewHeaderView.findViewById(R.id.womenItemLayout);
            womenItemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(fragmentActivity, SquareClassificationActivity.class);
                    intent.putExtra("category", "丽人");
                    intent.putExtra("shop_main_id", mainIdFromCategory.get("丽人"));
                    intent.putExtra("shop_sub_id", "-1");
                    startActivity(intent);
                }
            });

            lifeItemLayout = (RelativeLayout) listViewHeaderView.findViewById(R.id.lifeItemLayout);
            lifeItemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(fragmentActivity, SquareClassificationActivity.class);
                    intent.putExtra("category", "生活");
                    intent.putExtra("shop_main_id", mainIdFromCategory.get("生活"));
                    intent.putExtra("shop_sub_id", "-1");
                    startActivity(intent);
                }
            });

            taskCenterBtn = (ImageButton) listViewHeaderView.findViewById(R.id.taskCenterBtn);
            taskCenterBtn.setOnClickListener(this);

            driverListBtn = (ImageButton) listViewHeaderView.findViewById(R.id.driverItemBtn);
            driverListBtn.setOnClickListener(this);

            carrierListBtn = (ImageButton) listViewHeaderView.findViewById(R.id.carrierItemBtn);
            carrierListBtn.setOnClickListener(this);

        } else {
            container.removeView(relativeLayout);
        }

        Thread thread = new GetAdvertisingImagesThread();
        thread.start();

        thread = new GetSignCenterImageThread();
        thread.start();

        thread = new GetShopMainCategoryListThread();
        thread.start();

        thread = new Thread() {
            HttpResponseData responseData;

            @Override
            public void run() {
                HttpUtility httpUtility = new HttpUtility();

                try {
                    responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/ads/ads_shop_goto_driver_image", null);

                    if (responseData != null) {
                        if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
                            final JSONObject resJsonData = new JSONObject(responseData.getResponseContent());

                            int resultStatus = resJsonData.getInt("status");
                            if (resultStatus == UUConstants.SUCCESS) {
                                fragmentActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            final JSONArray imageList = resJsonData.getJSONArray("imagelist");
                                            // A tab bar closed before the answer takes no image.
                                            if (isAdded()) {
                                                Glide.with(fragmentActivity)
                                                        .load("http://203.0.113.10" + imageList.getJSONObject(0).getString("img_url"))
                                                        .asBitmap()
                                                        .encoder(new BitmapEncoder(Bitmap.CompressFormat.PNG, 100))
                                                        .into(driverListBtn);
                                            }
                                        } catch (JSONException e) {

                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        fragmentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UUToast.showToast(fragmentActivity, "网络连接错误!", Toast.LENGTH_SHORT);
                            }
                        });
                    }
                } catch (Exception e) {

                }
            }
        };

        thread.start();

        thread = new Thread() {
            HttpResponseData responseData;

            @Override
            public void run() {
                HttpUtility httpUtility = new HttpUtility();

                try {
                    responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/ads/ads_shop_goto_errand_image", null);

                    if (responseData != null) {
                        if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
                            final JSONObject resJsonData = new JSONObject(responseData.getResponseContent());

                            int resultStatus = resJsonData.getInt("status");
                            if (resultStatus == UUConstants.SUCCESS) {
                                fragmentActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            final JSONArray imageList = resJsonData.getJSONArray("imagelist");
                                            if (isAdded()) {
                                                Glide.with(fragmentActivity)
                                                        .load("http://203.0.113.10" + imageList.getJSONObject(0).getString("img_url"))
                                                        .asBitmap()
                                                        .encoder(new BitmapEncoder(Bitmap.CompressFormat.PNG, 100))
                                                        .into(carrierListBtn);
                                            }
                                        } catch (JSONException e) {

                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        fragmentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UUToast.showToast(fragmentActivity, "网络连接错误!", Toast.LENGTH_SHORT);
                            }
                        });
                    }
                } catch (Exception e) {

                }
            }
        };

        thread.start();

        return relativeLayout;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (globalDataManager.isFromSettingLogout) {
            globalDataManager.isFromSettingLogout = false;

            shopListView.setSelection(0);
        }

        badgeCountLayout.setVisibility(View.GONE);
        Utilities.setAppIconBadge(fragmentActivity, 0);

        Thread thread = new GetNextShopListThread();
        thread.start();

        if (globalDataManager.isLoggedIn) {
            MultiLoginChecker.check(fragmentActivity, new MultiLoginChecker.CheckingListener() {
                @Override
                public void onFinished() {
                    getMoreInformation();
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        viewPager.startAutoScroll();
    }

    @Override
    public void onStop() {
        super.onStop();
        viewPager.stopAutoScroll();
    }

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data) {
        if (requestCode == GOODSDETAIL_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_FIRST_USER) {
                TabBarActivity.mTabBarActivity.mTabHost.setCurrentTab(1);
            }
        } else if (requestCode == SIGNIN_MESSAGES_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_FIRST_USER) {
                Intent intent = new Intent(fragmentActivity, MySysNotificationActivity.class);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == qrscanBtn) {
            Intent intent = new Intent(fragmentActivity, QRCodeCaptureActivity.class);
            startActivity(intent);
        } else if (view == messagesBtn) {
            GlobalDataManager globalDataManager = GlobalDataManager.getSharedGlobalDataManager();

            if (globalDataManager.isLoggedIn) {
                Intent intent = new Intent(fragmentActivity, MySysNotificationActivity.class);
                startActivity(intent);
            } else {
                requireSignIn(SIGNIN_MESSAGES_REQUEST_CODE);
            }
        } else if (view == addressTitleView) {
            Intent intent = new Intent(fragmentActivity, CityChooseActivity.class);
            startActivity(intent);
        } else if (view == taskCenterBtn) {
            Intent intent = new Intent(fragmentActivity, TaskCenterActivity.class);
            startActivity(intent);
        } else if (view == driverListBtn) {
            Intent intent = new Intent(fragmentActivity, DriverListActivity.class);
            startActivity(intent);
        } else if (view == carrierListBtn) {
            Intent intent = new Intent(fragmentActivity, CarrierListActivity.class);
            startActivity(intent);
        }
    }

    private void requireSignIn(final int requestCode) {
        Intent intent = new Intent(fragmentActivity, SigninActivity.class);
        startActivityForResult(intent, requestCode);
    }

    public void getMoreInformation() {
        final ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new KeyValuePair("memberid", GlobalDataManager.userId));

        Thread getUnreadMessagesCountThread = new Thread() {
            HttpResponseData responseData;

            @Override
            public void run() {
                HttpUtility httpUtility = new HttpUtility();

                try {
                    responseData = httpUtility.sendPostData(SMPUrls.URL_GET_UNREAD_MESSAGES_COUNT, params);

                    if (responseData == null) {
                        fragmentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UUToast.showToast(fragmentActivity, "网络连接错误!", Toast.LENGTH_SHORT);
                            }
                        });
                    }
                } catch (Exception e) {

                }
            }
        };

        getUnreadMessagesCountThread.start();

        Thread getLatestContactsInfoThread = new Thread() {
            HttpResponseData responseData;

            @Override
            public void run() {
                HttpUtility httpUtility = new HttpUtility();

                try {
                    responseData = httpUtility.sendPostData(SMPUrls.URL_GET_LATEST_CONTACTS_INFO, params);

                    if (responseData == null) {
                        fragmentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UUToast.showToast(fragmentActivity, "网络连接错误!", Toast.LENGTH_SHORT);
                            }
                        });
                    }
                } catch (Exception e) {

                }
            }
        };

        getLatestContactsInfoThread.start();

        Thread getBadgeCountThread = new Thread() {
            HttpResponseData responseData;

            @Override
            public void run() {
                HttpUtility httpUtility = new HttpUtility();

                try {
                    responseData = httpUtility.sendPostData(SMPUrls.URL_SHOP_GET_MESSAGES_COUNT, params);

                    if (responseData != null) {
                        if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
                            final JSONObject resJsonData = new JSONObject(responseData.getResponseContent());

                            int resultStatus = resJsonData.getInt("status");
                            if (resultStatus == UUConstants.SUCCESS) {
                                final int unReadMsgCount = resJsonData.getInt("messagescount");

                                fragmentActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Utilities.setAppIconBadge(fragmentActivity,unReadMsgCount);

                                        if(unReadMsgCount==0)
                                            badgeCountLayout.setVisibility(View.GONE);
                                        else {
                                            badgeCountView.setText("" + unReadMsgCount);
                                            badgeCountLayout.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        fragmentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UUToast.showToast(fragmentActivity, "网络连接错误!", Toast.LENGTH_SHORT);
                            }
                        });
                    }
                } catch (Exception e) {

                }
            }
        };

        getBadgeCountThread.start();
    }

    //Helper classes

    class NextShopListAdapter extends BaseAdapter {
        Activity context;

        public NextShopListAdapter(Activity context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return nextShopList.length();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder = null;

            LayoutInflater inflater = context.getLayoutInflater();

            if (view == null) {
                view = inflater.inflate(R.layout.cell_shop_item, null, true);

                holder = new ViewHolder();

                holder.imageView = (ImageView) view.findViewById(R.id.imageView);
                holder.titleView = (TextView) view.findViewById(R.id.title_view);
                holder.infoView = (TextView) view.findViewById(R.id.info_view);
                holder.percentView = (TextView) view.findViewById(R.id.percentView);
                holder.likeCountView = (TextView) view.findViewById(R.id.likeCountView);

                holder.creditFlagView = (ImageView) view.findViewById(R.id.creditFlagItem);
                holder.wifiFlagView = (ImageView) view.findViewById(R.id.wifiFlagItem);
                holder.fullDiscountFlagView = (ImageView) view.findViewById(R.id.fullDiscountFlagItem);
                holder.foodDiscountFlagView = (ImageView) view.findViewById(R.id.foodDiscountFlagItem);
                holder.alltimeFlagView = (ImageView) view.findViewById(R.id.alltimeFlagItem);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            try {
                JSONObject shopDetailInfoObj = nextShopList.getJSONObject(i);

                Glide.with(fragmentActivity)
                        .load("http://203.0.113.10" + shopDetailInfoObj.getString("detail_image1"))
                        .asBitmap()
                        .encoder(new BitmapEncoder(Bitmap.CompressFormat.PNG, 50))
                        .error(R.drawable.img_shop_empty)
                        .into(holder.imageView);
                holder.titleView.setText(shopDetailInfoObj.getString("name"));
                holder.infoView.setText(shopDetailInfoObj.getString("feature"));
                holder.percentView.setText(shopDetailInfoObj.getString("upercent") + "%");
                holder.likeCountView.setText(shopDetailInfoObj.getString("favor_number"));

                if (shopDetailInfoObj.getInt("card")==1) {
                    holder.creditFlagView.setImageResource(R.drawable.flag_credit_on);
                } else {
                    holder.creditFlagView.setImageResource(R.drawable.flag_credit_off);
                }

                if (shopDetailInfoObj.getInt("wifi")==1) {
                    holder.wifiFlagView.setImageResource(R.drawable.flag_wifi_on);
                } else {
                    holder.wifiFlagView.setImageResource(R.drawable.flag_wifi_off);
                }

                if (shopDetailInfoObj.getInt("discount_all")==1) {
                    holder.fullDiscountFlagView.setImageResource(R.drawable.flag_full_discount_on);
                } else {
                    holder.fullDiscountFlagView.setImageResource(R.drawable.flag_full_discount_off);
                }

                if (shopDetailInfoObj.getInt("discount_vegetable")==1) {
                    holder.foodDiscountFlagView.setImageResource(R.drawable.flag_food_discount_on);
                } else {
                    holder.foodDiscountFlagView.setImageResource(R.drawable.flag_food_discount_off);
                }

                if (shopDetailInfoObj.getInt("allday")==1) {
                    holder.alltimeFlagView.setImageResource(R.drawable.flag_alltime_on);
                } else {
                    holder.alltimeFlagView.setImageResource(R.drawable.flag_alltime_off);
                }

            } catch (JSONException e) {

            }

            return view;
        }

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
        }
    }

    //Threads
    class GetAdvertisingImagesThread extends Thread {
        HttpResponseData responseData;

        @Override
        public void run() {
            HttpUtility httpUtility = new HttpUtility();

            try {
                responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/ads/ads_list", null);

                if (responseData != null) {
                    if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
                        final JSONObject resJsonData = new JSONObject(responseData.getResponseContent());

                        int resultStatus = resJsonData.getInt("status");
                        if (resultStatus == UUConstants.SUCCESS) {
                            fragmentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    viewPager.stopAutoScroll();

                                    adsImagesUrlList.clear();
                                    sortedAdsDataList = new JSONArray();

                                    try {
                                        adsDataList = resJsonData.getJSONArray("adslist");

                                        // ads of type 10 are not shown in the pager
                                        for (int i = 0; i < adsDataList.length(); i++) {
                                            JSONObject tempObj = adsDataList.getJSONObject(i);

                                            if (tempObj.getInt("type") != 10) {
                                                adsImagesUrlList.add("http://203.0.113.10" + tempObj.getString("img_url"));

                                                sortedAdsDataList.put(tempObj);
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
                    fragmentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UUToast.showToast(fragmentActivity, "网络连接错误!", Toast.LENGTH_SHORT);
                        }
                    });
                }
            } catch (Exception e) {

            }
        }
    }

    class GetSignCenterImageThread extends Thread {
        HttpResponseData responseData;

        @Override
        public void run() {
            HttpUtility httpUtility = new HttpUtility();

            try {
                responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/ads/ads_shop_goto_sign_image", null);

                if (responseData != null) {
                    if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
                        final JSONObject resJsonData = new JSONObject(responseData.getResponseContent());

                        int resultStatus = resJsonData.getInt("status");
                        if (resultStatus == UUConstants.SUCCESS) {
                            final JSONArray imagelist = resJsonData.getJSONArray("imagelist");

                            if(imagelist.length() > 0) {
                                fragmentActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (isAdded()) {
                                                Glide.with(fragmentActivity)
                                                        .load("http://203.0.113.10" + imagelist.getJSONObject(0).getString("img_url"))
                                                        .into(taskCenterBtn);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }
                    }
                } else {
                    fragmentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UUToast.showToast(fragmentActivity, "网络连接错误!", Toast.LENGTH_SHORT);
                        }
                    });
                }
            } catch (Exception e) {

            }
        }
    }

    class GetShopMainCategoryListThread extends Thread {
        HttpResponseData responseData;

        @Override
        public void run() {
            HttpUtility httpUtility = new HttpUtility();

            try {
                responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/shop/shop_category_main_list", null);

                if (responseData != null) {
                    if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
                        JSONObject resJsonData = new JSONObject(responseData.getResponseContent());

                        int resultStatus = resJsonData.getInt("status");
                        if (resultStatus == UUConstants.SUCCESS) {
                            mainCategoryList = resJsonData.getJSONArray("maincategorylist");

                            for (int i = 0; i < mainCategoryList.length(); i++) {
                                JSONObject tempObj = mainCategoryList.getJSONObject(i);

                                mainIdFromCategory.put(tempObj.getString("category"), tempObj.getString("id"));
                                mainCategoryFromId.put(tempObj.getString("id"), tempObj.getString("category"));
                            }
                        }
                    }
                } else {
                    fragmentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UUToast.showToast(fragmentActivity, "网络连接错误!", Toast.LENGTH_SHORT);
                        }
                    });
                }
            } catch (Exception e) {

            }
        }
    }

    class GetNextShopListThread extends Thread {
        HttpResponseData responseData;

        @Override
        public void run() {
            try {
                sleep(100);
            } catch (InterruptedException e) {

            }

            // wait until the current location is known
            while (!GlobalDataManager.getSharedGlobalDataManager().isKnownLocation) {
                try {
                    sleep(100);
                } catch (InterruptedException e) {

                }
            }

            Log.e("latitude",""+GlobalDataManager.getSharedGlobalDataManager().mLatitude);
            Log.e("longitude",""+GlobalDataManager.getSharedGlobalDataManager().mLongitude);

            ArrayList<NameValuePair> params = new ArrayList<>();
            params.add(new KeyValuePair("mylaltitude", "" + GlobalDataManager.getSharedGlobalDataManager().mLatitude));
            params.add(new KeyValuePair("mylongitude", "" + GlobalDataManager.getSharedGlobalDataManager().mLongitude));

            HttpUtility httpUtility = new HttpUtility();

            try {
                responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/shop/shop_go_next_list", params);

                if (responseData != null) {
                    if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
                        final JSONObject resJsonData = new JSONObject(responseData.getResponseContent());

                        int resultStatus = resJsonData.getInt("status");
                        if (resultStatus == UUConstants.SUCCESS) {
                            fragmentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        nextShopList = resJsonData.getJSONArray("shoplist");
                                    } catch (JSONException e) {

                                    }

                                    nextShopListAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                } else {
                    fragmentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UUToast.showToast(fragmentActivity, "网络连接错误!", Toast.LENGTH_SHORT);
                        }
                    });
                }
            } catch (Exception e) {

            }
        }
    }
}
