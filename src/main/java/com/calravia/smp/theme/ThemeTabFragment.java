/*
 * Shows the theme tab: a list of active goods items under a header with three image buttons and a
 * link to the full activity wall. onCreateView builds the views once and reuses them when the
 * fragment view is rebuilt, highlights the theme tab label in the host activity, and fetches the
 * header button images on a background thread. onResume refetches the item list on another thread,
 * and each request hands its results to the UI thread with runOnUiThread. The two requests share
 * loadedApiCount under the fragment's monitor, so the progress dialog closes only after both
 * report back. Once the list request finishes, a one-second timer redraws the rows so their
 * countdown text stays current.
 */
package com.calravia.smp.theme;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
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
import com.calravia.smp.GlobalDataManager;
import com.calravia.smp.MultiLoginChecker;
import com.calravia.smp.R;
import com.calravia.smp.UUConstants;
import com.calravia.smp.components.UUProgressDialog;
import com.calravia.smp.components.UUToast;
import com.calravia.smp.http.HttpResponseData;
import com.calravia.smp.http.HttpUtility;
import com.calravia.smp.http.KeyValuePair;
import com.calravia.smp.theme.life.LifeContributionActivity;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the click listener for the three header buttons and the activity-wall row,
 * and onClick tells them apart by view identity.
 */
public class ThemeTabFragment extends Fragment implements View.OnClickListener {
    FragmentActivity fragmentActivity;
    DisplayMetrics displayMetrics;
    float displayDensity;
    private ProgressDialog progressDialog;
    FrameLayout frameLayout;
    private ListView activeWallListView;
    private LinearLayout listViewHeaderView;
    private ImageButton themeMallBtn, ucoinGoBtn, lifeContributionBtn;
    private RelativeLayout gotoActivityWallScreen; // 进入活动墙
    private ActiveWallListAdapter activeWallListAdapter;

    /**
     * Counts finished network requests. Both request threads change it only inside
     * synchronized(ThemeTabFragment.this), and whichever thread brings it to 2 resets it to 0 and
     * dismisses the dialog.
     */
    private int loadedApiCount;
    /**
     * Backing list for the adapter. It is filled on the UI thread and cleared on each resume or
     * view rebuild. Each item may own its own CountDownTimer, which must be cancelled before the
     * item is dropped.
     */
    private ArrayList<ActiveGoodsItem> activeGoodsItems;
    /**
     * Repeating redraw timer. It is created in onCreateView, cancelled on resume, started after
     * the list request ends, and set to null in onDestroyView.
     */
    private CountDownTimer countdownTimer;

    /**
     * Taken from the global login flag when the view is created and flipped on every resume.
     */
    private boolean prevLoginStatus;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e("ThemeTabFragment", "onCreateView---------------");
        fragmentActivity = super.getActivity();
        // Resets the request counter, so the header-image request counts from zero on this pass.
        loadedApiCount = 0;
        progressDialog = UUProgressDialog.getProgressDialog(fragmentActivity);
        displayMetrics = fragmentActivity.getResources().getDisplayMetrics();
        displayDensity = displayMetrics.density;
        prevLoginStatus = GlobalDataManager.getSharedGlobalDataManager().isLoggedIn;

        TextView tabBarLabel;
        // 广场按钮置灰
        tabBarLabel = (TextView) fragmentActivity.findViewById(R.id.squareText);
        tabBarLabel.setTextColor(Color.parseColor("#99FFFFFF"));

        // 主题按钮高亮
        tabBarLabel = (TextView) fragmentActivity.findViewById(R.id.themeText);
        tabBarLabel.setTextColor(Color.parseColor("#FFFAF601"));

        // 附近按钮置灰
        tabBarLabel = (TextView) fragmentActivity.findViewById(R.id.vicinityText);
        tabBarLabel.setTextColor(Color.parseColor("#99FFFFFF"));

        // 个人资料按钮置灰
        tabBarLabel = (TextView) fragmentActivity.findViewById(R.id.myprofileText);
        tabBarLabel.setTextColor(Color.parseColor("#99FFFFFF"));


        // On the first call the layout, header, adapter and listeners are built. On later calls
        // the same view tree is reused, so button images and listeners carry over and only the
        // data is reset.
        if (frameLayout == null) {
            frameLayout = (FrameLayout)inflater.inflate(R.layout.fragment_theme_tab, container, false);
            activeGoodsItems = new ArrayList<>();

            activeWallListView = (ListView)frameLayout.findViewById(R.id.actionWallListView);
            // The header is inflated with the ListView as parent only to get its layout params
            // (attach is false). It is added through the HeaderViewListAdapter below.
            listViewHeaderView = (LinearLayout)inflater.inflate(R.layout.fragment_theme_tab_header, activeWallListView, false);
            activeWallListAdapter = new ActiveWallListAdapter(fragmentActivity);

            // The header is added as a FixedViewInfo in a HeaderViewListAdapter rather than with
            // addHeaderView. The header takes list position 0, and the item rows start at position
            // 1.
            ListView.FixedViewInfo headerInfo = activeWallListView.new FixedViewInfo();
            headerInfo.view = listViewHeaderView;
            headerInfo.isSelectable = false;
            ArrayList<ListView.FixedViewInfo> headers = new ArrayList<ListView.FixedViewInfo>(1);
            headers.add(headerInfo);

            ArrayList<ListView.FixedViewInfo> footers = new ArrayList<ListView.FixedViewInfo>(0);

            HeaderViewListAdapter wrapper = new HeaderViewListAdapter(headers, footers, activeWallListAdapter) {

                // Reports every item as enabled, which overrides the enabled check that
                // HeaderViewListAdapter normally runs over the headers and the wrapped adapter.
                @Override
                public boolean areAllItemsEnabled() {
                    return true;
                }

            };

            activeWallListView.setAdapter(wrapper);

            activeWallListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Subtracts 1 because position 0 is the header. A tap on the first goods row
                    // (position 1) selects activeGoodsItems index 0. The chosen item is passed
                    // through the global data manager rather than through the Intent.
                    GlobalDataManager.getSharedGlobalDataManager().selectedActiveItem = activeGoodsItems.get(position -1);
                    Intent intent = new Intent(fragmentActivity, ActiveItemDetailActivity.class);
                    startActivity(intent);
                }
            });

            themeMallBtn = (ImageButton)listViewHeaderView.findViewById(R.id.themeMallBtn);
            ucoinGoBtn = (ImageButton)listViewHeaderView.findViewById(R.id.ucoinGoBtn);
            lifeContributionBtn = (ImageButton)listViewHeaderView.findViewById(R.id.lifeContributionBtn);

            themeMallBtn.setOnClickListener(this);
            ucoinGoBtn.setOnClickListener(this);
            lifeContributionBtn.setOnClickListener(this);

            gotoActivityWallScreen = (RelativeLayout)listViewHeaderView.findViewById(R.id.gotoActivityWallScreen);
            gotoActivityWallScreen.setOnClickListener(this);

        } else {
            // Removes the kept view from the container before it is returned again, so that view
            // is not left with an old parent. Old items are cleared here, and onResume fills them
            // again.
            container.removeView(frameLayout);
            activeGoodsItems.clear();
        }

        // Stays visible until loadedApiCount reaches 2, meaning both the header-image request and
        // the list request have finished.
        progressDialog.show();

        // 获取页头按钮Url
        (new Thread() {

            // Kept as fields of the anonymous Thread so the runOnUiThread Runnable below can read
            // the parsed response.
            HttpResponseData responseData;
            JSONObject resJsonData;

            public void run() {
                HttpUtility utility = new HttpUtility();
                try {
                    responseData = utility.sendPostData("http://203.0.113.10/backend/index.php/mobile/ads/ads_goods_button_images", null);
                    if (responseData != null) {
                        // Only 2xx responses are parsed. Other codes are skipped with no toast,
                        // but they still count in the finally block.
                        if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
                            resJsonData = new JSONObject(responseData.getResponseContent());
                            if (resJsonData.getInt("status") == UUConstants.SUCCESS) {
                                fragmentActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Skips the UI update if the fragment is no longer
                                        // attached by the time the posted Runnable runs.
                                        if (getActivity() == null) {
                                            return;
                                        }
                                        try {
                                            // Maps imagelist entries to buttons by index: 0 to
                                            // theme mall, 1 to ucoin, 2 to life contribution. Each
                                            // img_url is appended to the server host. With fewer
                                            // than three entries, getJSONObject throws, the
                                            // buttons already loaded keep their images, and the
                                            // rest are left as they are.
                                            JSONArray imageList = resJsonData.getJSONArray("imagelist");
                                            Glide.with(fragmentActivity)
                                                    .load("http://203.0.113.10" + imageList.getJSONObject(0).getString("img_url"))
                                                    .asBitmap()
                                                    .encoder(new BitmapEncoder(Bitmap.CompressFormat.PNG, 100))
                                                    .into(themeMallBtn);
                                            Glide.with(fragmentActivity)
                                                    .load("http://203.0.113.10" + imageList.getJSONObject(1).getString("img_url"))
                                                    .asBitmap()
                                                    .encoder(new BitmapEncoder(Bitmap.CompressFormat.PNG, 100))
                                                    .into(ucoinGoBtn);
                                            Glide.with(fragmentActivity)
                                                    .load("http://203.0.113.10" + imageList.getJSONObject(2).getString("img_url"))
                                                    .asBitmap()
                                                    .encoder(new BitmapEncoder(Bitmap.CompressFormat.PNG, 100))
                                                    .into(lifeContributionBtn);
                                        } catch (JSONException e) {}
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
                } catch (Exception e) {} finally {
                    // Runs whether the request succeeded, failed, or threw. This way a failed
                    // header request still counts toward closing the dialog.
                    synchronized (ThemeTabFragment.this) {
                        loadedApiCount++;
                        if (loadedApiCount == 2) {
                            loadedApiCount = 0;
                            fragmentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                }
                            });
                        }
                    }
                }
            }

        }).start();

        // Long.MAX_VALUE makes this a timer that in practice never finishes. Every 1000 ms it
        // tells the adapter the data changed, so visible rows redraw with each item's current
        // remainTimeStr. It is not started here; the list request starts it.
        countdownTimer = new CountDownTimer(Long.MAX_VALUE, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                activeWallListAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFinish() {}
        };

        return frameLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs the multi-login check on every resume. The empty callback means nothing here waits
        // on the result.
        MultiLoginChecker.check(fragmentActivity, new MultiLoginChecker.CheckingListener() {
            @Override
            public void onFinished() {
            }
        });
        // If the user came back from the shopping cart, the shop screen is reopened. The global
        // isUGoodsShowing flag decides which goods tab it shows, and the flag for the cart is
        // cleared first so this runs once.
        if (GlobalDataManager.getSharedGlobalDataManager().isFromShoppingCart) {
            GlobalDataManager.getSharedGlobalDataManager().isFromShoppingCart = false;
            gotoThemeShopActivity(GlobalDataManager.getSharedGlobalDataManager().isUGoodsShowing);
        }
        prevLoginStatus = !prevLoginStatus ? true : false;

        // Cancels each item's own timer before the list is cleared. Otherwise those timers would
        // keep running for items the adapter no longer holds.
        for (int i = 0; i < activeGoodsItems.size(); i++) {
            ActiveGoodsItem activeGoodsItem = activeGoodsItems.get(i);
            if(activeGoodsItem.countdownTimer != null) {
                activeGoodsItem.countdownTimer.cancel();
                activeGoodsItem.countdownTimer = null;
            }
        }

        countdownTimer.cancel();
        activeGoodsItems.clear();
        progressDialog.show();
        // Preset to 1, so the list request alone brings the counter to 2 and closes the dialog. In
        // onCreateView the counter starts at 0 for the header request, and onResume runs after it
        // and sets the value again.
        loadedApiCount = 1;
        getRecommendedActiveItems();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.e("ThemeTabFragment", "onDestroyView---------------");
        // Stops all per-item timers and the redraw timer, so nothing ticks against a destroyed
        // view. countdownTimer is set to null, which the list thread checks before it restarts the
        // timer.
        for (int i = 0; i < activeGoodsItems.size(); i++) {
            ActiveGoodsItem activeGoodsItem = activeGoodsItems.get(i);
            if(activeGoodsItem.countdownTimer != null) {
                activeGoodsItem.countdownTimer.cancel();
                activeGoodsItem.countdownTimer = null;
            }
        }
        countdownTimer.cancel();
        countdownTimer = null;
        // Dismisses only when showing. This covers a view torn down while a request is still
        // pending.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == themeMallBtn) {
            gotoThemeShopActivity(false);
        } else if (v == ucoinGoBtn) {
            gotoThemeShopActivity(true);
        } else if (v == lifeContributionBtn) {
            Intent intent = new Intent(fragmentActivity, LifeContributionActivity.class);
            startActivity(intent);
        } else if (v == gotoActivityWallScreen) {
            Intent intent = new Intent(fragmentActivity, AllActiveGoodsActivity.class);
            startActivity(intent);
        }
    }
    /**
     * Fetches the active goods list for the current member on a background thread. The member id
     * comes from global state and is sent as the memberid POST field.
     */
    private void getRecommendedActiveItems() {
        (new Thread() {
            HttpResponseData responseData;
            public void run () {
                ArrayList<NameValuePair> params = new ArrayList<>();
                String userId = GlobalDataManager.getSharedGlobalDataManager().userId;
                params.add(new KeyValuePair("memberid", userId));
                HttpUtility httpUtility = new HttpUtility();
                try {
                    responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/act/act_list", params);
                    if (responseData != null) {
                        if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
                            String responseContent = responseData.getResponseContent();
                            // Declared final so the UI-thread Runnable can read it after this
                            // thread moves on.
                            final JSONObject resJsonData = new JSONObject(responseContent);
                            if (resJsonData.getInt("status") == UUConstants.SUCCESS) {
                                fragmentActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            JSONArray activeGoods = resJsonData.getJSONArray("actlist");
                                            ActiveGoodsItem activeGoodsItem;
                                            // Each JSON entry becomes one ActiveGoodsItem whose
                                            // own countdown starts right away. A malformed entry
                                            // ends the loop, and the items already added stay in
                                            // the list.
                                            for (int i=0; i < activeGoods.length(); i++) {
                                                activeGoodsItem = new ActiveGoodsItem();
                                                activeGoodsItem.activeItemInfo = activeGoods.getJSONObject(i);
                                                // The items are added in the posted Runnable, but
                                                // the adapter is only notified by the shared redraw
                                                // timer's next tick.
                                                activeGoodsItem.startCountTimer();
                                                activeGoodsItems.add(activeGoodsItem);
                                            }
                                        } catch (JSONException e) {}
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
                } catch (Exception e) {} finally {
                    // Same counting rule as the header request, so a failed or empty list response
                    // still closes the dialog.
                    synchronized (ThemeTabFragment.this) {
                        loadedApiCount++;
                        if (loadedApiCount == 2) {
                            loadedApiCount = 0;
                            fragmentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                }
                            });
                        }
                    }
                    // Starts the redraw timer once the request has ended, whatever the outcome. If
                    // onDestroyView already ran, the null check skips the start.
                    if (countdownTimer != null) {
                        countdownTimer.start();
                    }
                }
            }
        }).start();
    }

    private void gotoThemeShopActivity(boolean isUGoods) {
        Intent intent = new Intent(fragmentActivity, ThemeShopActivity.class);
        // The isUGoods extra picks the shop view: the ucoin button passes true, and the theme mall
        // button passes false.
        intent.putExtra("isUGoods", isUGoods);
        startActivity(intent);
    }

    /**
     * Inner adapter that reads activeGoodsItems directly, so its row count always matches that
     * list. The wrapping HeaderViewListAdapter adds the header position.
     */
    class ActiveWallListAdapter extends BaseAdapter {
        Activity context;

        public ActiveWallListAdapter(Activity context) {
            this.context = context;
        }

        public int getCount() {
            return activeGoodsItems.size();
        }

        /**
         * Rows are looked up by position in activeGoodsItems, so getItem and getItemId are not
         * used to resolve clicks.
         */
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View view, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            ViewHolder holder;
            // Recycles row views through a ViewHolder stored as the view tag, so findViewById runs
            // only when a row is first inflated.
            if (view == null) {
                view = inflater.inflate(R.layout.cell_active_item, null, true);
                holder = new ViewHolder();

                holder.imageView = (ImageView)view.findViewById(R.id.imageView);
                holder.statusView = (TextView)view.findViewById(R.id.statusView);
                holder.timeView = (TextView)view.findViewById(R.id.timeView);
                holder.likedCountView = (TextView)view.findViewById(R.id.likedCountView);

                holder.initialPriceView = (TextView)view.findViewById(R.id.initialPriceView);
                holder.cutdownPriceView = (TextView)view.findViewById(R.id.cutdownPriceView);
                holder.participantCountView = (TextView)view.findViewById(R.id.participantCountView);

                view.setTag(holder);
            } else {
                holder = (ViewHolder)view.getTag();
            }
            // Any missing or badly typed field ends the binding early. Fields set before the
            // failure keep their new values, and the rest keep whatever a recycled row showed
            // before.
            try {
                ActiveGoodsItem activeGoodsItem = activeGoodsItems.get(position);
                JSONObject actionItemObj = activeGoodsItem.activeItemInfo;
                Glide.with(fragmentActivity)
                        .load("http://203.0.113.10" + actionItemObj.getString("photo_url"))
                        .into(holder.imageView);
                holder.likedCountView.setText(actionItemObj.getString("favor_number"));

                double initialPrice = actionItemObj.getDouble("init_price");
                holder.initialPriceView.setText(String.format("¥%.2f", initialPrice));

                int realMemCount = actionItemObj.getInt("mem_count");
                int addMemCount = actionItemObj.getInt("add_member_count");
                // The participant count shown is the real members plus the added members. For
                // example, 12 + 8 shows "20".
                int totalMemCount = realMemCount + addMemCount;
                holder.participantCountView.setText("" + (realMemCount + addMemCount));

                int rankMemCount1 = actionItemObj.getInt("one_rank_member_count");
                int rankMemCount2 = actionItemObj.getInt("two_rank_member_count");
                int rankMemCount3 = actionItemObj.getInt("three_rank_member_count");
                int rankMemCount4 = actionItemObj.getInt("four_rank_member_count");

                // Picks the discount tier by total participants, with each tier counting from its
                // own threshold. For example, with thresholds 10/20/30/40, init_price 100, a total
                // of 25, and two_rank_price 80, the second tier applies and the row shows
                // "¥20.00", which is init_price minus the tier price. A total below the first
                // threshold shows "¥0.00". A negative total matches no branch, so the view keeps
                // its previous text.
                if (totalMemCount >= 0 && totalMemCount < rankMemCount1) {
                    holder.cutdownPriceView.setText("¥0.00");
                } else if (totalMemCount >= rankMemCount1 && totalMemCount < rankMemCount2) {
                    double realPrice = actionItemObj.getDouble("one_rank_price");
                    holder.cutdownPriceView.setText(String.format("¥%.2f", initialPrice - realPrice));
                } else if (totalMemCount >= rankMemCount2 && totalMemCount < rankMemCount3) {
                    double realPrice = actionItemObj.getDouble("two_rank_price");
                    holder.cutdownPriceView.setText(String.format("¥%.2f", initialPrice - realPrice));
                } else if (totalMemCount >= rankMemCount3 && totalMemCount < rankMemCount4) {
                    double realPrice = actionItemObj.getDouble("three_rank_price");
                    holder.cutdownPriceView.setText(String.format("¥%.2f", initialPrice - realPrice));
                } else if (totalMemCount >= rankMemCount4) {
                    double realPrice = actionItemObj.getDouble("four_rank_price");
                    holder.cutdownPriceView.setText(String.format("¥%.2f", initialPrice - realPrice));
                }

                // remainTimeStr and isBuyTime are read from the item on every bind. The one-second
                // redraw timer is what makes this text change while the row is on screen.
                holder.timeView.setText(activeGoodsItem.remainTimeStr);
                if (activeGoodsItem.isBuyTime) {
                    holder.statusView.setText("支付进行中  ");
                } else {
                    holder.statusView.setText("活动进行中  ");
                }

            } catch (JSONException e) {}

            return view;
        }

        /**
         * Holds the row's child views so recycled rows skip the lookups again.
         */
        class ViewHolder {
            ImageView imageView;
            TextView timeView;
            TextView statusView;
            TextView likedCountView;
            TextView initialPriceView;
            TextView cutdownPriceView;
            TextView participantCountView;
        }
    }
}
