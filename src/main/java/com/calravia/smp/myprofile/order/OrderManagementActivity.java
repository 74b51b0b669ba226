/*
 * Shows the signed-in member's order history in two lists, one for shop ("square") orders and one
 * for goods ("mall") orders, with a segmented control choosing which list is visible. Each time
 * the screen resumes, two background threads post the member id to separate history endpoints.
 * Each thread parses its JSON on the UI thread into the matching list, and a shared counter hides
 * the progress dialog once both threads have finished. Row buttons hand the chosen order to other
 * screens through fields on GlobalDataManager, or delete the order on the server and then remove
 * it from the list.
 */
package com.calravia.smp.myprofile.order;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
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

public class OrderManagementActivity extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private ImageButton backBtn;
    private SegmentedGroup orderTypeSegmentedGroup;
    /**
     * Set in onCheckedChanged to track which tab is active; it starts true, matching the square
     * list being the default.
     */
    private boolean isShowingSquareOrder;
    private ListView squareOrderListView;
    private ListView mallOrderListView;
    /**
     * Backing lists for the two adapters. They are cleared, filled and trimmed only inside
     * runOnUiThread blocks, so the adapters always read them on the UI thread.
     */
    private ArrayList<SquareOrderItem> squareOrderDataList = new ArrayList<>();
    private ArrayList<MallOrderItem> mallOrderDataList = new ArrayList<>();
    private SquareOrderListAdapter squareOrderListAdapter;
    private MallOrderListAdapter mallOrderListAdapter;
    /**
     * One dialog is shared by the initial load and by both delete flows; each flow shows it before
     * starting network work and dismisses it when that work ends.
     */
    private ProgressDialog progressDialog;
    /**
     * Counts finished history threads in the current load round. It is read and written only while
     * holding the activity's monitor, and goes back to 0 once it reaches 2.
     */
    private int loadedApiCount;
    /**
     * Row index of the order whose delete button was tapped most recently. Both adapters write it
     * in the click handler, and the delete thread and its UI callback read it later.
     */
    private int tempOrderItemPosition;

    /**
     * The flag starts true here rather than in onCreate, so it already holds its default before
     * any view exists.
     */
    public OrderManagementActivity() {
        isShowingSquareOrder = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById call below, or those lookups would find
        // nothing.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_management);

        // The progress dialog is built once and reused for every load and delete on this screen.
        progressDialog = UUProgressDialog.getProgressDialog(this);

        backBtn = (ImageButton) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);

        orderTypeSegmentedGroup = (SegmentedGroup) findViewById(R.id.ordertype_segmentedGroup);
        // Colours the selected segment; the check listener is this activity, which switches list
        // visibility in onCheckedChanged.
        orderTypeSegmentedGroup.setTintColor(getResources().getColor(R.color.radio_button_selected_color));
        orderTypeSegmentedGroup.setOnCheckedChangeListener(this);

        // Each list gets its own adapter, and each adapter reads the activity's matching data list
        // directly, so notifyDataSetChanged is enough to redraw a list after its data changes.
        squareOrderListView = (ListView) findViewById(R.id.squareOrder_listview);
        squareOrderListAdapter = new SquareOrderListAdapter(this);
        squareOrderListView.setAdapter(squareOrderListAdapter);
        squareOrderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

            }
        });

        mallOrderListView = (ListView) findViewById(R.id.mallOrder_listview);
        mallOrderListAdapter = new MallOrderListAdapter(this);
        mallOrderListView.setAdapter(mallOrderListAdapter);
        mallOrderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                // The tapped order reaches the detail screen through the shared GlobalDataManager
                // field, set before startActivity so it is in place when the new screen starts.
                GlobalDataManager.getSharedGlobalDataManager().selectedGoodsOrderObj = mallOrderDataList.get(position);
                Intent intent = new Intent(OrderManagementActivity.this, GoodsOrderDetailActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        // Both lists reload on every resume, including the return from the evaluation screens, so
        // a new comment state shows up without a manual refresh.
        super.onResume();

        // Shown before either thread starts; it stays up until the second of the two threads
        // reaches its finally block.
        progressDialog.show();

        // The network call runs off the main thread, as Android requires. The response is checked
        // here, and the JSON list is then parsed on the UI thread, where the data list is changed.
        new Thread() {
            HttpResponseData responseData;

            public void run() {
                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

                // The history request carries only the member id, taken from the shared
                // GlobalDataManager.
                params.add(new KeyValuePair("memberid", GlobalDataManager.getSharedGlobalDataManager().userId));

                HttpUtility httpUtility = new HttpUtility();
                try {
                    // Posts to the shop-order history endpoint. Any exception thrown in this try
                    // block skips straight to the finally, so the load counter still advances.
                    responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/member/member_shop_order_history", params);

                    // A null response is the only case that shows the network-error toast here. A
                    // non-2xx status or a status field other than SUCCESS leaves the list as it
                    // was, with no message.
                    if (responseData != null) {
                        if (responseData.getStatusCode()>= 200 && responseData.getStatusCode() < 300) {
                            String responseContent = responseData.getResponseContent();
                            // A body that is not valid JSON, or has no integer "status", throws
                            // here and jumps to the finally without touching the list.
                            final JSONObject resJsonData = new JSONObject(responseContent);
                            if (resJsonData.getInt("status") == UUConstants.SUCCESS) {
                                // resJsonData is final so the UI Runnable can capture it. Parsing
                                // its array happens on the UI thread together with the list
                                // update.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The list is cleared before parsing, so a reload replaces
                                        // the old rows instead of adding to them. If parsing fails
                                        // partway, the rows parsed before the failure stay.
                                        squareOrderDataList.clear();

                                        try {
                                            JSONArray squareOrderItems = resJsonData.getJSONArray("orderhistorylist");
                                            // Each entry becomes one SquareOrderItem. Any missing
                                            // or mistyped key throws JSONException, which ends the
                                            // loop and goes to the catch below.
                                            for (int i=0; i<squareOrderItems.length(); i++) {
                                                JSONObject orderItemObj = squareOrderItems.getJSONObject(i);
                                                SquareOrderItem tempOrderItem = new SquareOrderItem();
                                                tempOrderItem.photoUrl = orderItemObj.getString("detail_image1");
                                                tempOrderItem.name = orderItemObj.getString("name");
                                                tempOrderItem.regDate = orderItemObj.getString("reg_date");
                                                // The cashback and consumption amounts come from the
                                                // "mem_quantity" and "pay_quantity" keys as doubles,
                                                // and are later shown with Java's default double
                                                // formatting.
                                                tempOrderItem.cashBackAmount = orderItemObj.getDouble("mem_quantity");
                                                tempOrderItem.consumeAmount = orderItemObj.getDouble("pay_quantity");
                                                tempOrderItem.shopId = orderItemObj.getString("shop_id");
                                                // The deposit cash history id is kept because the
                                                // delete request sends it as the order's "id".
                                                tempOrderItem.depositCashHistoryId = orderItemObj.getString("deposit_cash_history_id");
                                                tempOrderItem.isCommented = orderItemObj.getBoolean("is_commented");
                                                squareOrderDataList.add(tempOrderItem);
                                            }

                                            // Called after the whole loop, so the list redraws
                                            // once per load rather than once per row.
                                            squareOrderListAdapter.notifyDataSetChanged();
                                        } catch (JSONException e) {
                                            // The adapter is still notified on a parse error, so
                                            // the list shows whatever rows were added before the
                                            // failure.
                                            squareOrderListAdapter.notifyDataSetChanged();
                                            UUToast.showToast(OrderManagementActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UUToast.showToast(OrderManagementActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
                            }
                        });
                    }
                } catch (Exception e) {
                } finally {
                    // dismiss the progress dialog once both order lists have finished loading
                    synchronized (OrderManagementActivity.this) {
                        // Whichever thread arrives second sees the count at 2. For example, if the
                        // mall thread ends first (0→1) and the shop thread second (1→2), the shop
                        // thread resets the count to 0 and posts the dismiss.
                        loadedApiCount++;
                        if (loadedApiCount == 2) {
                            // The reset is done under the same lock as the increment, so the next
                            // onResume starts counting from 0.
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

        // The mall history load follows the same order of steps as the shop thread above but
        // targets the goods-order history endpoint. Both threads run at the same time, and either
        // one may finish first.
        new Thread() {
            HttpResponseData responseData;

            public void run() {
                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

                params.add(new KeyValuePair("memberid", GlobalDataManager.getSharedGlobalDataManager().userId));

                HttpUtility httpUtility = new HttpUtility();
                try {
                    // Uses the same request body as the shop history, only the member id; the
                    // response keys here differ.
                    responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/member/member_cgoods_order_history", params);

                    if (responseData != null) {
                        if (responseData.getStatusCode()>= 200 && responseData.getStatusCode() < 300) {
                            String responseContent = responseData.getResponseContent();
                            final JSONObject resJsonData = new JSONObject(responseContent);
                            if (resJsonData.getInt("status") == UUConstants.SUCCESS) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The mall list is cleared on the UI thread just before it
                                        // is refilled, so the adapter never sees the list
                                        // half-emptied between frames.
                                        mallOrderDataList.clear();

                                        try {
                                            JSONArray mallOrderItems = resJsonData.getJSONArray("orderhistorylist");
                                            for (int i=0; i<mallOrderItems.length(); i++) {
                                                JSONObject orderItemObj = mallOrderItems.getJSONObject(i);
                                                MallOrderItem tempOrderItem = new MallOrderItem();
                                                // Each JSON entry fills a MallOrderItem, and any
                                                // missing or mistyped key throws into the catch
                                                // below, which keeps the rows parsed so far.
                                                tempOrderItem.name = orderItemObj.getString("name");
                                                tempOrderItem.photoUrl = orderItemObj.getString("photo_url");
                                                tempOrderItem.color = orderItemObj.getString("color");
                                                tempOrderItem.size = orderItemObj.getString("size");
                                                tempOrderItem.amount = orderItemObj.getDouble("amount");
                                                // "number" is the quantity bought. getView divides
                                                // amount by this count to show a unit price.
                                                tempOrderItem.count = orderItemObj.getInt("number");
                                                // The server's "id" is stored as buyId and sent back
                                                // as "id" in the delete request. "buy_id_number" is
                                                // stored separately as the order number.
                                                tempOrderItem.buyId = orderItemObj.getString("id");
                                                tempOrderItem.isCommented = orderItemObj.getBoolean("is_commented");
                                                // isCGoods and actId are integers that getView tests
                                                // only for being greater than zero; they pick the
                                                // currency prefix and which status-button rules
                                                // apply.
                                                tempOrderItem.isCGoods = orderItemObj.getInt("is_cgoods");
                                                tempOrderItem.actId = orderItemObj.getInt("act_id");
                                                tempOrderItem.rejectStatus = orderItemObj.getInt("reject_status");
                                                // deliveryStatus drives the status button text and
                                                // which action buttons a row shows; see the branches
                                                // in MallOrderListAdapter.getView.
                                                tempOrderItem.deliveryStatus = orderItemObj.getInt("delivery_status");
                                                tempOrderItem.orderNumber = orderItemObj.getString("buy_id_number");
                                                // The delivery name, phone and address are stored on
                                                // the item; this screen does not show them, but the
                                                // item is passed to the detail and evaluation
                                                // screens as a whole.
                                                tempOrderItem.buyerName = orderItemObj.getString("delivery_name");
                                                tempOrderItem.buyerPhoneNumber = orderItemObj.getString("delivery_phone_number");
                                                tempOrderItem.buyerAddress = orderItemObj.getString("delivery_address");
                                                mallOrderDataList.add(tempOrderItem);
                                            }

                                            mallOrderListAdapter.notifyDataSetChanged();
                                        } catch (JSONException e) {
                                            // This handler also prints the stack trace before
                                            // redrawing and showing the same network-error toast
                                            // as the shop branch.
                                            e.printStackTrace();
                                            mallOrderListAdapter.notifyDataSetChanged();
                                            UUToast.showToast(OrderManagementActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UUToast.showToast(OrderManagementActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
                            }
                        });
                    }
                } catch (Exception e) {
                } finally {
                    // Both history threads lock the same object, the activity, so their increments
                    // of loadedApiCount cannot interleave.
                    synchronized (OrderManagementActivity.this) {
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
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Only visibility changes here. Both lists keep their data, so switching tabs needs no
        // reload.
        switch (checkedId) {
            case R.id.squareOrder_btn:
                isShowingSquareOrder = true;
                squareOrderListView.setVisibility(View.VISIBLE);
                mallOrderListView.setVisibility(View.GONE);
                break;

            case R.id.mallOrder_btn:
                isShowingSquareOrder = false;
                squareOrderListView.setVisibility(View.GONE);
                mallOrderListView.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Back is the only view registered with this listener, and tapping it closes the screen.
        if (v==backBtn) {
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 100 comes from the shop evaluation launch and 101 from the goods evaluation
        // launch. Both need RESULT_FIRST_USER before the matching list is redrawn. Android calls
        // this before onResume, which then reloads both lists from the server.
        if (requestCode==100 && resultCode == RESULT_FIRST_USER) {
            squareOrderListAdapter.notifyDataSetChanged();
        }
        else if (requestCode==101 && resultCode == RESULT_FIRST_USER) {
            mallOrderListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Adapter for the shop-order list. It is an inner class, so it reads squareOrderDataList and
     * tempOrderItemPosition and calls startActivityForResult on the enclosing activity.
     */
    class SquareOrderListAdapter extends BaseAdapter {
        Activity context;

        public SquareOrderListAdapter(Activity context) {
            super();
            this.context = context;
        }

        @Override
        public int getCount() {
            // The row count follows the shared list directly, so it changes as soon as the list is
            // changed on the UI thread.
            return squareOrderDataList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Caches the row's child views in the row's tag, so recycled rows skip the findViewById
         * lookups.
         */
        class ViewHolder {
            public ImageView imageView;
            public TextView titleView;
            public TextView infoView;
            public TextView cashBackAmountView;
            public TextView consumeAmountView;
            public TextView evaluateBtn;
            public TextView deleteBtn;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // The activity's inflater builds new rows from the row layout.
            LayoutInflater inflater = context.getLayoutInflater();
            ViewHolder holder;

            // A null view means the list has no row to recycle. Only then is a row inflated and
            // its holder attached; otherwise the holder is read back from the tag.
            if (view == null) {
                view = inflater.inflate(R.layout.cell_order_square, null, true);
                holder = new ViewHolder();
                holder.imageView = (ImageView)view.findViewById(R.id.imageView);
                holder.titleView = (TextView)view.findViewById(R.id.title_view);
                holder.infoView = (TextView)view.findViewById(R.id.info_view);
                holder.cashBackAmountView = (TextView)view.findViewById(R.id.cashbackAmountView);
                holder.consumeAmountView = (TextView)view.findViewById(R.id.consumeAmountView);
                holder.evaluateBtn = (TextView)view.findViewById(R.id.evaluateBtn);
                holder.deleteBtn = (TextView)view.findViewById(R.id.deleteBtn);
                view.setTag(holder);
            } else {
                holder = (ViewHolder)view.getTag();
            }

            // Every bound field is set again below, because a recycled row still shows the values
            // of the order it displayed before.
            SquareOrderItem orderItem = squareOrderDataList.get(position);

            // The server returns a relative image path, which is appended to the fixed host. Glide
            // loads it asynchronously and shows the empty-shop drawable if the load fails.
            Glide.with(OrderManagementActivity.this)
                    .load("http://203.0.113.10" + orderItem.photoUrl)
                    .error(R.drawable.img_shop_empty)
                    .into(holder.imageView);

            holder.titleView.setText(orderItem.name);
            holder.infoView.setText(orderItem.regDate);
            // Doubles are joined to the label with default formatting, so 12.5 shows as "返现:12.5"
            // and 10 shows as "返现:10.0".
            holder.cashBackAmountView.setText("返现:"+orderItem.cashBackAmount);
            holder.consumeAmountView.setText("消费:"+orderItem.consumeAmount);

            // Both branches are needed because the row may be recycled. An already-commented order
            // gets a disabled evaluate button, and any other order gets an enabled one.
            if (orderItem.isCommented) {
                holder.evaluateBtn.setEnabled(false);
            } else {
                holder.evaluateBtn.setEnabled(true);
            }

            // Listeners are replaced on every bind, so the final position captured here always
            // matches the order this row now shows.
            holder.evaluateBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The evaluation screen gets its order through the GlobalDataManager field. It
                    // is launched with request code 100, which onActivityResult matches to this
                    // list.
                    GlobalDataManager.getSharedGlobalDataManager().selectedShopOrderObj
                            = squareOrderDataList.get(position);
                    Intent intent = new Intent(context, ShopEvaluationActivity.class);
                    startActivityForResult(intent, 100);
                }
            });

            holder.deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index is saved to the activity field at tap time; the confirm button's
                    // thread later reads the order to delete from the list at this index.
                    tempOrderItemPosition = position;

                    // A confirmation dialog comes before the delete. Cancel only closes it, and
                    // only the positive button starts the network request.
                    AlertDialog.Builder builder = new AlertDialog.Builder(OrderManagementActivity.this);
                    builder.setTitle("").setMessage("删除订单")
                            .setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setPositiveButton(R.string.txt_delete, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    // The delete shows the shared progress dialog and dismisses it
                                    // on its own in the finally block below, without using
                                    // loadedApiCount.
                                    progressDialog.show();

                                    new Thread() {
                                        HttpResponseData responseData;

                                        public void run() {
                                            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

                                            params.add(new KeyValuePair("memberid", GlobalDataManager.getSharedGlobalDataManager().userId));
                                            // The order's deposit cash history id is read from the
                                            // list on this worker thread, at the index saved when
                                            // the delete button was tapped.
                                            String depositCashHistoryId = squareOrderDataList.get(tempOrderItemPosition).depositCashHistoryId;
                                            params.add(new KeyValuePair("id", depositCashHistoryId));

                                            HttpUtility httpUtility = new HttpUtility();
                                            try {
                                                // Posts the member id and the order id to the
                                                // shop-order delete endpoint. Any exception skips to
                                                // the finally, which still hides the progress
                                                // dialog.
                                                responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/member/member_shop_order_delete", params);

                                                if (responseData != null) {
                                                    if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
                                                        String responseContent = responseData.getResponseContent();
                                                        JSONObject resJsonData = new JSONObject(responseContent);
                                                        // The row is removed locally only when the server
                                                        // reports SUCCESS. Any other status leaves the list
                                                        // unchanged and shows no message.
                                                        if (resJsonData.getInt("status") == UUConstants.SUCCESS) {
                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    // Removal by index runs on the UI thread, and the
                                                                    // adapter is notified right after, so the row count
                                                                    // and the list agree when the list redraws.
                                                                    squareOrderDataList.remove(tempOrderItemPosition);
                                                                    squareOrderListAdapter.notifyDataSetChanged();
                                                                    UUToast.showToast(OrderManagementActivity.this, "删除成功", Toast.LENGTH_SHORT);
                                                                }
                                                            });
                                                        }
                                                    }
                                                } else {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            UUToast.showToast(OrderManagementActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
                                                        }
                                                    });
                                                }
                                            } catch (Exception e) {
                                            } finally {
                                                // Posted to the UI thread because the dialog was
                                                // shown there; this runs whether the request
                                                // succeeded, failed or threw.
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
                            });

                    // The message view is looked up only after show(), because AlertDialog builds
                    // its content views then. It is then centred and recoloured.
                    AlertDialog alert = builder.create();
                    alert.show();
                    TextView messageView = (TextView) alert.findViewById(android.R.id.message);
                    messageView.setGravity(Gravity.CENTER);
                    messageView.setText("删除订单");
                    messageView.setTextColor(getResources().getColor(R.color.alert_txt_color));
                }
            });

            return view;
        }
    }

    /**
     * Adapter for the goods-order list. It mirrors the shop adapter but picks the currency prefix,
     * status text and button visibility from actId, isCGoods and deliveryStatus.
     */
    class MallOrderListAdapter extends BaseAdapter {
        Activity context;

        public MallOrderListAdapter(Activity context) {
            super();
            this.context = context;
        }

        @Override
        public int getCount() {
            return mallOrderDataList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Besides the shop row's views, this holder keeps the price, quantity, total, status
         * button and activity mark views used by the status rules below.
         */
        class ViewHolder {
            public ImageView imageView;
            public TextView titleView;
            public TextView infoView;
            public TextView priceView;
            public TextView countView;
            public TextView totalPriceView;
            public TextView countSumLabel;
            public TextView evaluateBtn;
            public TextView deleteBtn;
            public TextView deliveryStatusBtn;
            public ImageView activeMarkView;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            ViewHolder holder;

            // New rows inflate the goods row layout; recycled rows reuse the holder stored in
            // their tag.
            if (view == null) {
                view = inflater.inflate(R.layout.cell_order_goods, null, true);
                holder = new ViewHolder();
                holder.imageView = (ImageView)view.findViewById(R.id.imageView);
                holder.titleView = (TextView)view.findViewById(R.id.title_view);
                holder.infoView = (TextView)view.findViewById(R.id.info_view);
                holder.priceView = (TextView)view.findViewById(R.id.priceView);
                holder.totalPriceView = (TextView)view.findViewById(R.id.totalPriceView);
                holder.countSumLabel = (TextView)view.findViewById(R.id.countSumLabel);
                holder.countView = (TextView)view.findViewById(R.id.amountView);
                holder.evaluateBtn = (TextView)view.findViewById(R.id.evaluateBtn);
                holder.deleteBtn = (TextView)view.findViewById(R.id.deleteBtn);
                holder.deliveryStatusBtn = (TextView)view.findViewById(R.id.deliveryStatusBtn);
                holder.activeMarkView = (ImageView)view.findViewById(R.id.activeMarkView);
                view.setTag(holder);
            } else {
                holder = (ViewHolder)view.getTag();
            }

            // As with the shop list, every view is reset below, because recycled rows still hold
            // the previous order's state.
            MallOrderItem orderItem = mallOrderDataList.get(position);

            Glide.with(OrderManagementActivity.this)
                    .load("http://203.0.113.10" + orderItem.photoUrl)
                    .error(R.drawable.img_shop_empty)
                    .into(holder.imageView);

            holder.titleView.setText(orderItem.name);
            // Colour and size share one info line, for example "颜色:red, 尺寸:XL".
            holder.infoView.setText("颜色:"+orderItem.color+", 尺寸:"+orderItem.size);

            // The prefix starts as "U" and becomes "￥" when the order has an activity id or is a
            // cgoods order; each prefix is used for both the unit price and the total.
            String unitStr = "U";
            if (orderItem.actId > 0 || orderItem.isCGoods > 0) {
                unitStr = "￥";
            }

            // The unit price is derived, not stored. The amount is a double, so the division is
            // floating point: amount 90.0 and count 3 give "￥30.0" for a cgoods order, and "U30.0"
            // when actId and isCGoods are both 0.
            holder.priceView.setText(unitStr+(orderItem.amount / orderItem.count));
            holder.countView.setText("x"+orderItem.count);
            holder.totalPriceView.setText(unitStr+orderItem.amount);
            // Summary line shows the count and a total label; the total itself sits in
            // totalPriceView above.
            holder.countSumLabel.setText("共"+orderItem.count+"件商品 合计:");

            // An activity order, actId greater than 0, uses these rules whatever isCGoods says:
            // the activity mark shows and evaluation is always hidden.
            if (orderItem.actId > 0) {
                holder.activeMarkView.setVisibility(View.VISIBLE);

                holder.evaluateBtn.setVisibility(View.GONE);
                // Statuses 0 and 1 count as in delivery. The status button stays enabled and
                // selected, and delete is hidden until delivery ends.
                if (orderItem.deliveryStatus < 2) {
                    holder.deliveryStatusBtn.setText("运送中");
                    holder.deliveryStatusBtn.setEnabled(true);
                    holder.deliveryStatusBtn.setSelected(true);
                    holder.deleteBtn.setVisibility(View.GONE);
                } else {
                    // Any status of 2 or more ends delivery; exactly 2 reads as delivered and
                    // every higher value as cancelled. Either way, delete becomes available.
                    if (orderItem.deliveryStatus == 2) {
                        holder.deliveryStatusBtn.setText("完成运送");
                    } else {
                        holder.deliveryStatusBtn.setText("取消运送");
                    }
                    holder.deliveryStatusBtn.setEnabled(false);
                    holder.deleteBtn.setVisibility(View.VISIBLE);
                }
            } else {
                // Orders without an activity hide the mark. From here, isCGoods picks between the
                // full status switch and the plainer delivery rules.
                holder.activeMarkView.setVisibility(View.GONE);

                if (orderItem.isCGoods > 0) {
                    // cgoods orders have eight statuses. Cases 0–1 and 4–5 are in progress
                    // (delivery, then refund), with the button enabled and selected and both
                    // actions hidden. Cases 2, 3, 6 and 7 are final, with the button disabled and
                    // delete shown.
                    switch (orderItem.deliveryStatus) {
                        case 0: {
                            holder.deliveryStatusBtn.setText("运送中");
                            holder.deliveryStatusBtn.setEnabled(true);
                            holder.deliveryStatusBtn.setSelected(true);
                            holder.evaluateBtn.setVisibility(View.GONE);
                            holder.deleteBtn.setVisibility(View.GONE);
                        }
                        break;
                        case 1: {
                            holder.deliveryStatusBtn.setText("运送中");
                            holder.deliveryStatusBtn.setEnabled(true);
                            holder.deliveryStatusBtn.setSelected(true);
                            holder.evaluateBtn.setVisibility(View.GONE);
                            holder.deleteBtn.setVisibility(View.GONE);
                        }
                        break;
                        // Delivered (2) is the only status that shows the evaluate button; its
                        // enabled state is then set below from isCommented.
                        case 2: {
                            holder.deliveryStatusBtn.setText("完成运送");
                            holder.deliveryStatusBtn.setEnabled(false);
                            holder.evaluateBtn.setVisibility(View.VISIBLE);
                            holder.deleteBtn.setVisibility(View.VISIBLE);
                        }
                        break;
                        case 3: {
                            holder.deliveryStatusBtn.setText("取消运送");
                            holder.deliveryStatusBtn.setEnabled(false);
                            holder.evaluateBtn.setVisibility(View.GONE);
                            holder.deleteBtn.setVisibility(View.VISIBLE);
                        }
                        break;
                        // Cases 4 and 5 both read as refund in progress; like in-delivery orders,
                        // they can be neither evaluated nor deleted.
                        case 4: {
                            holder.deliveryStatusBtn.setText("退款中");
                            holder.deliveryStatusBtn.setEnabled(true);
                            holder.deliveryStatusBtn.setSelected(true);
                            holder.evaluateBtn.setVisibility(View.GONE);
                            holder.deleteBtn.setVisibility(View.GONE);
                        }
                        break;
                        case 5: {
                            holder.deliveryStatusBtn.setText("退款中");
                            holder.deliveryStatusBtn.setEnabled(true);
                            holder.deliveryStatusBtn.setSelected(true);
                            holder.evaluateBtn.setVisibility(View.GONE);
                            holder.deleteBtn.setVisibility(View.GONE);
                        }
                        break;
                        // Refund completed (6) and refund rejected (7) disable the button and
                        // allow deletion, but not evaluation.
                        case 6: {
                            holder.deliveryStatusBtn.setText("完成退款");
                            holder.deliveryStatusBtn.setEnabled(false);
                            holder.evaluateBtn.setVisibility(View.GONE);
                            holder.deleteBtn.setVisibility(View.VISIBLE);
                        }
                        break;
                        case 7: {
                            holder.deliveryStatusBtn.setText("拒绝退款");
                            holder.deliveryStatusBtn.setEnabled(false);
                            holder.evaluateBtn.setVisibility(View.GONE);
                            holder.deleteBtn.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                } else {
                    // Plain orders, with neither an activity id nor cgoods, are never evaluated
                    // here, and their status follows the same less-than-2, equals-2, otherwise
                    // rules as activity orders.
                    holder.evaluateBtn.setVisibility(View.GONE);

                    if (orderItem.deliveryStatus < 2) {
                        holder.deliveryStatusBtn.setText("运送中");
                        holder.deliveryStatusBtn.setEnabled(true);
                        holder.deliveryStatusBtn.setSelected(true);
                        holder.deleteBtn.setVisibility(View.GONE);
                    } else {
                        if (orderItem.deliveryStatus == 2) {
                            holder.deliveryStatusBtn.setText("完成运送");
                        } else {
                            holder.deliveryStatusBtn.setText("取消运送");
                        }
                        holder.deliveryStatusBtn.setEnabled(false);
                        holder.deleteBtn.setVisibility(View.VISIBLE);
                    }
                }
            }

            // Runs after the status rules, so a visible evaluate button on a delivered cgoods
            // order is disabled once that order has been commented on.
            if (orderItem.isCommented) {
                holder.evaluateBtn.setEnabled(false);
            } else {
                holder.evaluateBtn.setEnabled(true);
            }

            // Launches goods evaluation with request code 101, passing the order through the same
            // GlobalDataManager field the row-tap handler uses for the detail screen.
            holder.evaluateBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GlobalDataManager.getSharedGlobalDataManager().selectedGoodsOrderObj
                            = mallOrderDataList.get(position);
                    Intent intent = new Intent(context, GoodsEvaluationActivity.class);
                    startActivityForResult(intent, 101);
                }
            });

            holder.deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tap writes the same activity field the shop adapter uses; the confirm
                    // handler below reads it after the dialog is answered.
                    tempOrderItemPosition = position;

                    AlertDialog.Builder builder = new AlertDialog.Builder(OrderManagementActivity.this);
                    builder.setTitle("").setMessage("删除订单")
                            .setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setPositiveButton(R.string.txt_delete, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    progressDialog.show();

                                    new Thread() {
                                        HttpResponseData responseData;

                                        public void run() {
                                            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

                                            params.add(new KeyValuePair("memberid", GlobalDataManager.getSharedGlobalDataManager().userId));

                                            // The delete sends the order's buyId as "id", plus
                                            // actId and isCGoods as decimal strings, for example
                                            // actId 12 becomes "12"; all three are read on the
                                            // worker thread at the saved index.
                                            String buyId = mallOrderDataList.get(tempOrderItemPosition).buyId;
                                            params.add(new KeyValuePair("id", buyId));
                                            String actId = ""+mallOrderDataList.get(tempOrderItemPosition).actId;
                                            params.add(new KeyValuePair("actid", actId));
                                            String isCGoods = ""+mallOrderDataList.get(tempOrderItemPosition).isCGoods;
                                            params.add(new KeyValuePair("iscgoods", isCGoods));

                                            HttpUtility httpUtility = new HttpUtility();
                                            try {
                                                // Posts to the goods-order delete endpoint, with the
                                                // same handling as the shop delete: a null response
                                                // shows the network-error toast, and only a SUCCESS
                                                // status removes the row.
                                                responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/member/member_cgoods_order_delete", params);

                                                if (responseData != null) {
                                                    if (responseData.getStatusCode()>= 200 && responseData.getStatusCode() < 300) {
                                                        String responseContent = responseData.getResponseContent();
                                                        JSONObject resJsonData = new JSONObject(responseContent);
                                                        if (resJsonData.getInt("status") == UUConstants.SUCCESS) {
                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    // Runs on the UI thread and reads the saved index
                                                                    // again, so it removes whatever row sits at that
                                                                    // index when this Runnable runs.
                                                                    mallOrderDataList.remove(tempOrderItemPosition);
                                                                    mallOrderListAdapter.notifyDataSetChanged();
                                                                    UUToast.showToast(OrderManagementActivity.this, "删除成功", Toast.LENGTH_SHORT);
                                                                }
                                                            });
                                                        }
                                                    }
                                                } else {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            UUToast.showToast(OrderManagementActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
                                                        }
                                                    });
                                                }
                                            } catch (Exception e) {
                                            } finally {
                                                // The finally hides the progress dialog after every
                                                // outcome, including an exception caught by the
                                                // empty handler above.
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
                            });

                    AlertDialog alert = builder.create();
                    alert.show();
                    // Same dialog styling as the shop delete. The message text is set again after
                    // show(), together with the centring and colour.
                    TextView messageView = (TextView) alert.findViewById(android.R.id.message);
                    messageView.setGravity(Gravity.CENTER);
                    messageView.setText("删除订单");
                    messageView.setTextColor(getResources().getColor(R.color.alert_txt_color));
                }
            });

            // The returned row is either the newly inflated view or the recycled one, now holding
            // this order's data and listeners.
            return view;
        }
    }
}
