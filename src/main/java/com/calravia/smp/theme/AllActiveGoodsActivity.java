/*
 * Lists activity goods on two tabs: the current list, and the ones the member has joined, each
 * filled by its own POST request. Every resume cancels the item countdowns and calls
 * getActiveItems, which starts two threads that hand their parsed lists to the UI thread, where
 * each new item starts its countdown. A shared counter lets the second request to finish dismiss
 * the progress dialog and start a once-a-second redraw timer. The segmented control picks which
 * list the adapter and the row click read.
 */
package com.calravia.smp.theme;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.calravia.smp.GlobalDataManager;
import com.calravia.smp.R;
import com.calravia.smp.UUConstants;
import com.calravia.smp.components.SegmentedGroup;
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

public
class AllActiveGoodsActivity extends Activity implements RadioGroup.OnCheckedChangeListener {

    private ListView activeWallListView;
    private ActiveWallListAdapter activeWallListAdapter;

    private SegmentedGroup typeSegmentedGroup;
    private ProgressDialog progressDialog;
    /**
     * Filled from the act_list response and rebuilt on each reload; shown while
     * isShowingInProgressItems is true.
     */
    private ArrayList<ActiveGoodsItem> inProgressActiveItems = new ArrayList<ActiveGoodsItem>();
    /**
     * Filled from the act_my_list response and shown on the second tab.
     */
    private ArrayList<ActiveGoodsItem> joinedActiveItems = new ArrayList<ActiveGoodsItem>();

    /**
     * getCount, getView and the row click all read this flag, so a position always indexes the
     * list currently drawn.
     */
    private boolean isShowingInProgressItems = true;
    /**
     * Page-wide redraw timer built in onCreate and started only from the request callbacks;
     * onDestroy sets it to null.
     */
    private CountDownTimer countdownTimer;

    private boolean prevLoginStatus;

    /**
     * Number of requests finished in the current load, changed only while holding the activity's
     * monitor and reset to 0 at 2.
     */
    private int loadedApiCount;

    private ImageButton backBtn;

    @Override
    protected
    void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_active_goods);

        prevLoginStatus = GlobalDataManager.getSharedGlobalDataManager().isLoggedIn;
        progressDialog = UUProgressDialog.getProgressDialog(this);

        backBtn = (ImageButton) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public
            void onClick(View v) {
                finish();
            }
        });

        typeSegmentedGroup = (SegmentedGroup) findViewById(R.id.type_segmentedGroup);
        typeSegmentedGroup.setTintColor(getResources().getColor(R.color.radio_button_selected_color));
        typeSegmentedGroup.setOnCheckedChangeListener(this);

        activeWallListView = (ListView) findViewById(R.id.listView);
        activeWallListAdapter = new ActiveWallListAdapter(this);
        activeWallListView.setAdapter(activeWallListAdapter);
        activeWallListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public
            void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ActiveGoodsItem activeItem = isShowingInProgressItems ? inProgressActiveItems.get(position) : joinedActiveItems.get(position);

                // The detail screen gets the item through the shared global manager, not through
                // the Intent.
                GlobalDataManager.getSharedGlobalDataManager().selectedActiveItem = activeItem;

                Intent intent = new Intent(AllActiveGoodsActivity.this, ActiveItemDetailActivity.class);
                // onActivityResult checks for request code 100.
                startActivityForResult(intent, 100);
            }
        });

        // A duration of Long.MAX_VALUE keeps this ticking indefinitely. Each one-second tick
        // redraws the rows so they pick up the remainTimeStr that the item timers update, since
        // those timers change only the string and never a view.
        countdownTimer = new CountDownTimer(Long.MAX_VALUE, 1000) {
            @Override
            public
            void onTick(long millisUntilFinished) {
                activeWallListAdapter.notifyDataSetChanged();
            }

            @Override
            public
            void onFinish() {

            }
        };
    }

    @Override
    public
    void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the detail screen ends with RESULT_FIRST_USER, this screen passes the same result
        // to its own caller and closes too, so the signal carries back up the stack.
        if(requestCode == 100 && resultCode == RESULT_FIRST_USER) {
            setResult(RESULT_FIRST_USER);
            finish();
        }
    }

    @Override
    public
    void onResume() {
        super.onResume();

        prevLoginStatus = !prevLoginStatus;

        // The lists are cleared only when a response arrives, so old items' timers are stopped
        // first; otherwise they would keep running on items that are about to be replaced.
        for (int i = 0; i < inProgressActiveItems.size(); i++) {
            ActiveGoodsItem activeGoodsItem = inProgressActiveItems.get(i);
            if (activeGoodsItem.countdownTimer != null) {
                activeGoodsItem.countdownTimer.cancel();
                activeGoodsItem.countdownTimer = null;
            }
        }
        for (int i = 0; i < joinedActiveItems.size(); i++) {
            ActiveGoodsItem activeGoodsItem = joinedActiveItems.get(i);
            if (activeGoodsItem.countdownTimer != null) {
                activeGoodsItem.countdownTimer.cancel();
                activeGoodsItem.countdownTimer = null;
            }
        }

        // Redraws pause while loading; the request that brings loadedApiCount to 2 starts this
        // timer again.
        countdownTimer.cancel();

        getActiveItems();
    }

    @Override
    public
    void onDestroy() {
        super.onDestroy();

        // Same cleanup as onResume, so no item timer keeps running after the screen is gone.
        for (int i = 0; i < inProgressActiveItems.size(); i++) {
            ActiveGoodsItem activeGoodsItem = inProgressActiveItems.get(i);
            if (activeGoodsItem.countdownTimer != null) {
                activeGoodsItem.countdownTimer.cancel();
                activeGoodsItem.countdownTimer = null;
            }
        }

        for (int i = 0; i < joinedActiveItems.size(); i++) {
            ActiveGoodsItem activeGoodsItem = joinedActiveItems.get(i);
            if (activeGoodsItem.countdownTimer != null) {
                activeGoodsItem.countdownTimer.cancel();
                activeGoodsItem.countdownTimer = null;
            }
        }

        countdownTimer.cancel();

        // With the field null, a request that finishes after destruction skips starting the timer.
        countdownTimer = null;
    }

    @Override
    public
    void onCheckedChanged(RadioGroup group, int checkedId) {
        // An id that matches neither button keeps the current tab; the redraw then refills the
        // rows from the chosen list.
        switch (checkedId) {
            case R.id.inProgressBtn:
                isShowingInProgressItems = true;
                break;
            case R.id.joinedBtn:
                isShowingInProgressItems = false;
                break;
        }

        activeWallListAdapter.notifyDataSetChanged();
    }

    private
    void getActiveItems() {
        // Shown here on the calling thread; only the thread that finishes second dismisses it.
        progressDialog.show();

        // Loads the current list, while the second thread below loads the joined list in parallel
        // with the same memberid.
        new Thread() {
            HttpResponseData responseData;

            @Override
            public
            void run() {
                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new KeyValuePair("memberid", GlobalDataManager.getSharedGlobalDataManager().userId));

                HttpUtility httpUtility = new HttpUtility();

                try {
                    responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/act/act_list", params);

                    // A null response is shown as a connection-error toast. A non-2xx code or a
                    // non-success status field changes nothing, and the request is still counted
                    // as done.
                    if (responseData != null) {
                        if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
                            String resString = responseData.getResponseContent();
                            final JSONObject resJsonData = new JSONObject(resString);
                            final int statusCode = resJsonData.getInt("status");
                            if (statusCode == UUConstants.SUCCESS) {
                                // The list is cleared and rebuilt on the UI thread, so the adapter
                                // never reads it mid-change and each item's CountDownTimer is
                                // created on the main looper.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public
                                    void run() {
                                        inProgressActiveItems.clear();
                                        try {
                                            // A bad entry ends the loop through the catch and
                                            // keeps the entries parsed before it; the list has
                                            // already been cleared by then.
                                            JSONArray actArray = resJsonData.getJSONArray("actlist");
                                            for (int i = 0; i < actArray.length(); i++) {
                                                ActiveGoodsItem activeItem = new ActiveGoodsItem();
                                                activeItem.activeItemInfo = actArray.getJSONObject(i);

                                                activeItem.startCountTimer();

                                                inProgressActiveItems.add(activeItem);
                                            }
                                        } catch (JSONException e) {}
                                    }
                                });
                            }
                        }
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public
                            void run() {
                                UUToast.showToast(AllActiveGoodsActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any exception, including a malformed body, is dropped; the finally block
                    // still counts the request so the dialog can close.
                    ;
                } finally {
                    // Hide the progress dialog once both requests have finished
                    synchronized (AllActiveGoodsActivity.this) {
                        // Holding the lock makes the increment and check-and-reset one step across
                        // both threads. For example, the list finishing first gives 1; the joined
                        // list then gives 2, resets the count to 0 and dismisses the dialog.
                        loadedApiCount++;
                        if (loadedApiCount == 2) {
                            loadedApiCount = 0;
                            runOnUiThread(new Runnable() {
                                @Override
                                public
                                void run() {
                                    progressDialog.dismiss();
                                    // Skips the restart once onDestroy has set the timer to null.
                                    if (countdownTimer != null) {
                                        countdownTimer.start();
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }.start();

        // Does the same as the first thread for act_my_list, filling joinedActiveItems and sharing
        // the same counter and lock.
        new Thread() {
            HttpResponseData responseData;

            @Override
            public
            void run() {
                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new KeyValuePair("memberid", GlobalDataManager.getSharedGlobalDataManager().userId));

                HttpUtility httpUtility = new HttpUtility();

                try {
                    responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/act/act_my_list", params);

                    if (responseData != null) {
                        if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
                            String resString = responseData.getResponseContent();
                            final JSONObject resJsonData = new JSONObject(resString);
                            final int statusCode = resJsonData.getInt("status");
                            if (statusCode == UUConstants.SUCCESS) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public
                                    void run() {
                                        joinedActiveItems.clear();
                                        try {
                                            JSONArray myActArray = resJsonData.getJSONArray("actlist");
                                            for (int i = 0; i < myActArray.length(); i++) {
                                                ActiveGoodsItem activeItem = new ActiveGoodsItem();
                                                activeItem.activeItemInfo = myActArray.getJSONObject(i);

                                                activeItem.startCountTimer();

                                                joinedActiveItems.add(activeItem);
                                            }
                                        } catch (JSONException e) {}
                                    }
                                });
                            }
                        }
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public
                            void run() {
                                UUToast.showToast(AllActiveGoodsActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
                            }
                        });
                    }
                } catch (Exception e) {
                    ;
                } finally {
                    // Hide the progress dialog once both requests have finished
                    synchronized (AllActiveGoodsActivity.this) {
                        loadedApiCount++;
                        if (loadedApiCount == 2) {
                            loadedApiCount = 0;
                            runOnUiThread(new Runnable() {
                                @Override
                                public
                                void run() {
                                    progressDialog.dismiss();
                                    if (countdownTimer != null) {
                                        countdownTimer.start();
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Builds rows from whichever list isShowingInProgressItems selects, reading each item's JSON
     * and countdown text directly.
     */
    class ActiveWallListAdapter extends BaseAdapter {
        Activity context;

        public
        ActiveWallListAdapter(Activity c) {
            super();
            context = c;
        }

        @Override
        public
        int getCount() {
            int count = 0;
            count = isShowingInProgressItems ? inProgressActiveItems.size() : joinedActiveItems.size();
            return count;
        }

        /**
         * getItem returns null and getItemId returns 0; getView and the click handler look up rows
         * by position in the chosen list instead.
         */
        @Override
        public
        Object getItem(int position) {
            return null;
        }

        @Override
        public
        long getItemId(int position) {
            return 0;
        }

        @Override
        public
        View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row brings its cached ViewHolder, so only a newly inflated row does the
            // findViewById lookups.
            LayoutInflater inflater = context.getLayoutInflater();
            View rowView = convertView;
            ViewHolder viewHolder;
            if (rowView == null) {
                rowView = inflater.inflate(R.layout.cell_active_item, null, true);
                viewHolder = new ViewHolder();

                viewHolder.imageView = (ImageView) rowView.findViewById(R.id.imageView);
                viewHolder.statusView = (TextView) rowView.findViewById(R.id.statusView);
                viewHolder.timeView = (TextView) rowView.findViewById(R.id.timeView);
                viewHolder.likedCountView = (TextView) rowView.findViewById(R.id.likedCountView);
                viewHolder.initialPriceView = (TextView) rowView.findViewById(R.id.initialPriceView);
                viewHolder.cutdownPriceView = (TextView) rowView.findViewById(R.id.cutdownPriceView);
                viewHolder.participantCountView = (TextView) rowView.findViewById(R.id.participantCountView);

                rowView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) rowView.getTag();
            }
            // If a field is missing, filling stops at that field, and the views set after it keep
            // what an earlier item put there.
            try {
                ActiveGoodsItem activeItem = isShowingInProgressItems ? inProgressActiveItems.get(position) : joinedActiveItems.get(position);
                JSONObject actionItemObj = activeItem.activeItemInfo;

                // photo_url is appended to the server host, so it is read as a path.
                Glide.with(AllActiveGoodsActivity.this).load("http://203.0.113.10" + actionItemObj.getString("photo_url")).into(viewHolder.imageView);

                viewHolder.likedCountView.setText(actionItemObj.getString("favor_number"));

                double initialPrice = actionItemObj.getDouble("init_price");
                viewHolder.initialPriceView.setText(String.format("¥%.2f", initialPrice));

                // The shown participant count is real plus added members; this sum also picks the
                // price tier.
                int realMemCount = actionItemObj.getInt("mem_count"), addMemCount = actionItemObj.getInt("add_member_count");
                int countLevel1 = actionItemObj.getInt("one_rank_member_count");
                int countLevel2 = actionItemObj.getInt("two_rank_member_count");
                int countLevel3 = actionItemObj.getInt("three_rank_member_count");
                int countLevel4 = actionItemObj.getInt("four_rank_member_count");

                viewHolder.participantCountView.setText(realMemCount + addMemCount + "");

                // With thresholds 10, 20, 30 and 40, and 3 + 12 = 15 members, the second branch
                // shows init_price minus one_rank_price. Fewer than 10 members shows ¥0.00.
                if (realMemCount + addMemCount >= 0 && realMemCount + addMemCount < countLevel1) {
                    viewHolder.cutdownPriceView.setText("¥" + "0.00");
                } else if (realMemCount + addMemCount >= countLevel1 && realMemCount + addMemCount < countLevel2) {
                    double cutdownPrice = actionItemObj.getDouble("one_rank_price");
                    viewHolder.cutdownPriceView.setText(String.format("¥%.2f", initialPrice - cutdownPrice));
                } else if (realMemCount + addMemCount >= countLevel2 && realMemCount + addMemCount < countLevel3) {
                    double cutdownPrice = actionItemObj.getDouble("two_rank_price");
                    viewHolder.cutdownPriceView.setText(String.format("¥%.2f", initialPrice - cutdownPrice));
                } else if (realMemCount + addMemCount >= countLevel3 && realMemCount + addMemCount < countLevel4) {
                    double cutdownPrice = actionItemObj.getDouble("three_rank_price");
                    viewHolder.cutdownPriceView.setText(String.format("¥%.2f", initialPrice - cutdownPrice));
                } else if (realMemCount + addMemCount >= countLevel4) {
                    double cutdownPrice = actionItemObj.getDouble("four_rank_price");
                    viewHolder.cutdownPriceView.setText(String.format("¥%.2f", initialPrice - cutdownPrice));
                }

                // Shows what the item's timer last wrote; the page timer's redraw calls this again
                // each second.
                viewHolder.timeView.setText(activeItem.remainTimeStr);

                // isBuyTime becomes true once startCountBuyTimer runs, which switches this label
                // to the payment-phase text.
                if (activeItem.isBuyTime)
                    viewHolder.statusView.setText("支付进行中  ");
                else viewHolder.statusView.setText("活动进行中  ");
            } catch (JSONException e) {}

            return rowView;
        }

        /**
         * Holds the row's child views in the row tag so recycled rows skip the lookups.
         */
        class ViewHolder {
            ImageView imageView;
            TextView timeView;
            TextView initialPriceView, cutdownPriceView;
            TextView statusView, likedCountView, participantCountView;
        }
    }
}
