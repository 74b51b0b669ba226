/*
 * Shows the member's two shopping carts, one priced in ¥ and one priced in U, on a single list
 * whose segmented tabs pick which cart is visible. onCreate starts two background threads that
 * fetch both carts into separate lists. A shared counter closes the progress dialog once both
 * threads have finished. Each item's isSelected flag, plus a running total and a selected count
 * per cart, is updated by row taps, check icons, select-all, the quantity buttons and deletion.
 * Settlement stores the selected items in GlobalDataManager and opens ConfirmOrderActivity. A
 * child that returns RESULT_FIRST_USER makes this screen finish with that same code.
 */
package com.calravia.smp.myprofile.cart;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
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
import com.calravia.smp.GlobalDataManager;
import com.calravia.smp.R;
import com.calravia.smp.UUConstants;
import com.calravia.smp.components.SegmentedGroup;
import com.calravia.smp.components.UUProgressDialog;
import com.calravia.smp.components.UUToast;
import com.calravia.smp.http.HttpResponseData;
import com.calravia.smp.http.HttpUtility;
import com.calravia.smp.http.KeyValuePair;
import com.calravia.smp.theme.ThemeClassificationActivity;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingCartActivity extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private ImageButton backBtn;
    private SegmentedGroup cartTypeSegmentedGroup;
    private RadioButton uGoodsBtn;

    private ListView goodsListView;
    private GoodsListAdapter goodsListAdapter;

    /**
     * Items of the ¥ cart, in the order the server's cgoodslist array returned them. Only the UI
     * thread adds to or removes from this list, and the adapter and every click handler index it
     * by list position.
     */
    private ArrayList<ShoppingCartItem> cgoodsDataList = new ArrayList<ShoppingCartItem>();
    /**
     * Items of the U cart, filled from ugoodslist the same way as cgoodsDataList and indexed by
     * position in the same way.
     */
    private ArrayList<ShoppingCartItem> ugoodsDataList = new ArrayList<ShoppingCartItem>();
    /**
     * Selects the list, running total, selected count and currency prefix that every handler and
     * the adapter use. It starts from the intent extra "isCGoods", which defaults to true, and
     * onCheckedChanged changes it.
     */
    private boolean isShowingCGoods = true;
    /**
     * Position of the row whose delete button was tapped last. The confirm dialog and the success
     * runnable both read it later to pick and remove the item. It is one field shared by all rows,
     * so it holds whichever delete tap came most recently.
     */
    private int tempCartItemPosition;

    private LinearLayout selectAllLayout;
    private LinearLayout bottomBtnLayout;
    private ImageView selectAllBtn;
    private TextView totalPriceView;
    private TextView continueBtn;
    private TextView settlementBtn;
    /**
     * Running sums of price times count over the selected items of each cart. Toggles, quantity
     * buttons and deletion adjust them step by step; only select-all recomputes them from scratch.
     * For example, selecting an item priced 12.5 with count 2 adds 25.0, and the total is shown as
     * "¥25.0".
     */
    private double cgoodsTotalAmount;
    private double ugoodsTotalAmount;
    /**
     * Number of selected items per cart. When it equals that cart's list size, the select-all icon
     * is switched on.
     */
    private int selectedCGoodsItemCount;
    private int selectedUGoodsItemCount;

    // Empty Showing
    private RelativeLayout emptyShowingView;
    private TextView gotoMallBtn;

    // Progress Bar
    private ProgressDialog progressDialog;

    // number of finished cart list requests; the progress dialog closes after both
    private int loadedApiCount;

    /**
     * Builds and wires the views, reads which cart to show first, then shows the progress dialog
     * and starts both cart loaders in parallel.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shopping_cart);

        // The one progress dialog is shared by the initial load and by the plus, finish and delete
        // network calls on each row.
        progressDialog = UUProgressDialog.getProgressDialog(ShoppingCartActivity.this);

        backBtn = (ImageButton) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);

        // Read before the adapter is attached, so the adapter's first getCount already uses the
        // requested cart.
        isShowingCGoods = getIntent().getBooleanExtra("isCGoods", true);

        cartTypeSegmentedGroup = (SegmentedGroup) findViewById(R.id.cartType_segmentedGroup);
        cartTypeSegmentedGroup.setTintColor(getResources().getColor(R.color.radio_button_selected_color));
        cartTypeSegmentedGroup.setOnCheckedChangeListener(this);
        // Looked up only so onCreate can check the U tab when the intent asks for the U cart
        // first.
        uGoodsBtn = (RadioButton) cartTypeSegmentedGroup.findViewById(R.id.ucoinStore_btn);

        emptyShowingView = (RelativeLayout) findViewById(R.id.emptyShowingView);
        gotoMallBtn = (TextView) findViewById(R.id.gotoMallBtn);
        gotoMallBtn.setOnClickListener(this);
        // Initial empty-view text for the ¥ tab. onCheckedChanged and the delete handler rewrite
        // it to match the tab shown.
        gotoMallBtn.setText("去主题商城看看");

        goodsListView = (ListView) findViewById(R.id.goodslistView);
        goodsListAdapter = new GoodsListAdapter(ShoppingCartActivity.this);
        goodsListView.setAdapter(goodsListAdapter);
        // Tapping a row flips that item's selection and keeps the total, the selected count and
        // the select-all icon in step. The check icon's listener in getView applies the same
        // logic.
        goodsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                ShoppingCartItem cartItem;
                if (isShowingCGoods) {
                    cartItem = cgoodsDataList.get(position);
                } else {
                    cartItem = ugoodsDataList.get(position);
                }

                // Deselecting always turns the select-all icon off, because at least one item is
                // now unselected.
                if (cartItem.isSelected) { // select -> deselect
                    cartItem.isSelected = false;
                    ImageView checkView = (ImageView) view.findViewById(R.id.check_view);
                    checkView.setImageResource(R.drawable.select_off);

                    if (isShowingCGoods) {
                        // Removes this item's price times its current count from the running
                        // total, then reprints the total with one decimal place.
                        cgoodsTotalAmount -= (cartItem.price * cartItem.count);
                        totalPriceView.setText(String.format("¥%.1f", cgoodsTotalAmount));
                        selectedCGoodsItemCount --;
                        selectAllBtn.setImageResource(R.drawable.select_off);
                    } else {
                        ugoodsTotalAmount -= (cartItem.price * cartItem.count);
                        totalPriceView.setText(String.format("U%.1f", ugoodsTotalAmount));
                        selectedUGoodsItemCount --;
                        selectAllBtn.setImageResource(R.drawable.select_off);
                    }
                } else { // deselect -> select
                    cartItem.isSelected = true;
                    ImageView checkView = (ImageView) view.findViewById(R.id.check_view);
                    checkView.setImageResource(R.drawable.select_on);

                    if (isShowingCGoods) {
                        cgoodsTotalAmount += (cartItem.price * cartItem.count);
                        totalPriceView.setText(String.format("¥%.1f", cgoodsTotalAmount));
                        selectedCGoodsItemCount ++;
                        // The icon turns on only when the last unselected item gets selected. For
                        // example, with 3 items and 2 selected, selecting the third makes the
                        // count 3, which equals the size 3, so the icon turns on.
                        if (selectedCGoodsItemCount == cgoodsDataList.size()) {
                            selectAllBtn.setImageResource(R.drawable.select_on);
                        }
                    } else {
                        ugoodsTotalAmount += (cartItem.price * cartItem.count);
                        totalPriceView.setText(String.format("U%.1f", ugoodsTotalAmount));
                        selectedUGoodsItemCount ++;
                        if (selectedUGoodsItemCount == ugoodsDataList.size()) {
                            selectAllBtn.setImageResource(R.drawable.select_on);
                        }
                    }
                }
            }
        });

        selectAllLayout = (LinearLayout) findViewById(R.id.selectAll_layout);
        bottomBtnLayout = (LinearLayout) findViewById(R.id.deleteBtnlayout);
        selectAllBtn = (ImageView) findViewById(R.id.selectall_btn);
        selectAllBtn.setOnClickListener(this);
        totalPriceView = (TextView) findViewById(R.id.totalprice_view);
        continueBtn = (TextView) findViewById(R.id.continue_btn);
        settlementBtn = (TextView) findViewById(R.id.settlement_btn);
        continueBtn.setOnClickListener(this);
        settlementBtn.setOnClickListener(this);

        // Placed after totalPriceView, selectAllBtn and the layouts are assigned. Checking the U
        // radio button makes the RadioGroup call onCheckedChanged, and that handler uses those
        // views.
        if (isShowingCGoods == false) {
            uGoodsBtn.setChecked(true);
        }

        // Shown before either thread starts. Whichever loader finishes second dismisses it.
        progressDialog.show();

        // CGoods cart list API
        new Thread(){
            // Each loader thread keeps its own response in its own field, so the two parallel
            // requests do not share response state.
            HttpResponseData responseData;
            @Override
            public void run() {

                // generate parameters
                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                // The member id from the shared GlobalDataManager is the only parameter the cart
                // list endpoint receives.
                params.add(new KeyValuePair("memberid", GlobalDataManager.getSharedGlobalDataManager().userId));

                final HttpUtility httpUtility = new HttpUtility();
                try {
                    // sendPostData blocks until the server replies, which is why it runs on this
                    // worker thread and not the UI thread.
                    responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/cgoods/cgoods_cart_list", params);
                    if (responseData != null) {

                        // Parsing happens only for a 2xx code and a status equal to
                        // UUConstants.SUCCESS. Any other code or status leaves the ¥ list empty
                        // without a message; only the finally block still runs.
                        if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
                            String responseContent = responseData.getResponseContent();
                            JSONObject resJsonData = new JSONObject(responseContent);
                            if (resJsonData.getInt("status") == UUConstants.SUCCESS) {
                                final JSONArray cashBuyArray = resJsonData.getJSONArray("cgoodslist");
                                // A non-empty array is parsed inside runOnUiThread, so the list
                                // mutation and notifyDataSetChanged both happen on the thread
                                // where the adapter reads the list.
                                if (cashBuyArray.length() > 0) {
                                    ShoppingCartActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // Each JSON object becomes one ShoppingCartItem. A
                                                // missing or mistyped key throws JSONException,
                                                // which is swallowed. Items parsed before that point
                                                // stay in the list, and the notify call after the
                                                // loop is skipped.
                                                for (int i = 0; i < cashBuyArray.length(); i++) {
                                                    JSONObject tempObj = cashBuyArray.getJSONObject(i);
                                                    ShoppingCartItem tempCartItem = new ShoppingCartItem();
                                                    tempCartItem.cartId = tempObj.getInt("id");
                                                    tempCartItem.goodsDetailListId = tempObj.getInt("cgoodsdetaillistid");
                                                    tempCartItem.name = tempObj.getString("name");
                                                    tempCartItem.photoUrl = tempObj.getString("photo_url");
                                                    tempCartItem.color = tempObj.getString("color");
                                                    tempCartItem.size = tempObj.getString("size");
                                                    tempCartItem.price = tempObj.getDouble("price");
                                                    tempCartItem.count = tempObj.getInt("number");
                                                    cgoodsDataList.add(tempCartItem);
                                                }

                                                // The adapter is refreshed only if the ¥ tab is
                                                // visible. Otherwise the new items appear when
                                                // onCheckedChanged switches to this tab and
                                                // notifies.
                                                if (isShowingCGoods) {
                                                    goodsListAdapter.notifyDataSetChanged();
                                                }
                                            } catch (JSONException e) { /* Keep silent */ }
                                        }
                                    });
                                } else {
                                    // An empty ¥ cart hides the selection and bottom bars and
                                    // shows the empty view, but only while the ¥ tab is visible.
                                    ShoppingCartActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (isShowingCGoods) {
                                                selectAllLayout.setVisibility(View.GONE);
                                                bottomBtnLayout.setVisibility(View.GONE);
                                                emptyShowingView.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
                    else {
                        // A null response means no reply came back, so the user gets a
                        // connection-error toast.
                        ShoppingCartActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UUToast.showToast(ShoppingCartActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
                            }
                        });
                    }
                } catch (Exception e) {
                } finally {
                    // finally runs after success, a swallowed exception or a null response, so
                    // every loader counts once. For example, if the ¥ load ends first the count
                    // becomes 1; when the U load ends the count becomes 2, is reset to 0, and the
                    // dialog is dismissed on the UI thread.
                    synchronized (ShoppingCartActivity.this) {
                        loadedApiCount ++;
                        if (loadedApiCount == 2) {
                            loadedApiCount = 0;
                            ShoppingCartActivity.this.runOnUiThread(new Runnable() {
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
        // UGoods cart list API
        new Thread(){
            // Same pattern as the ¥ loader: it keeps its own response field and runs in parallel
            // with the first thread.
            HttpResponseData responseData;
            @Override
            public void run() {

                // generate parameters
                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new KeyValuePair("memberid", GlobalDataManager.getSharedGlobalDataManager().userId));

                final HttpUtility httpUtility = new HttpUtility();
                try {
                    responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/ugoods/ugoods_cart_list", params);
                    if (responseData != null) {

                        if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
                            String responseContent = responseData.getResponseContent();
                            JSONObject resJsonData = new JSONObject(responseContent);
                            if (resJsonData.getInt("status") == UUConstants.SUCCESS) {

                                // The U cart uses the "ugoodslist" array and the
                                // "ugoodsdetaillistid" key. The rest of the item mapping matches
                                // the ¥ loader.
                                final JSONArray upointBuyArray = resJsonData.getJSONArray("ugoodslist");
                                // An empty U array has no branch here, so the layout stays as
                                // onCreate and onCheckedChanged left it.
                                if (upointBuyArray.length() > 0) {
                                    ShoppingCartActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                for (int i = 0; i < upointBuyArray.length(); i++) {
                                                    JSONObject tempObj = upointBuyArray.getJSONObject(i);
                                                    ShoppingCartItem tempCartItem = new ShoppingCartItem();
                                                    tempCartItem.cartId = tempObj.getInt("id");
                                                    tempCartItem.goodsDetailListId = tempObj.getInt("ugoodsdetaillistid");
                                                    tempCartItem.name = tempObj.getString("name");
                                                    tempCartItem.photoUrl = tempObj.getString("photo_url");
                                                    tempCartItem.color = tempObj.getString("color");
                                                    tempCartItem.size = tempObj.getString("size");
                                                    tempCartItem.price = tempObj.getDouble("price");
                                                    tempCartItem.count = tempObj.getInt("number");
                                                    ugoodsDataList.add(tempCartItem);
                                                }

                                                // When the U tab is visible and items arrived, this
                                                // shows the selection and bottom bars and hides the
                                                // empty view, which onCheckedChanged may have shown
                                                // while the list was still empty.
                                                if (!isShowingCGoods) {
                                                    goodsListAdapter.notifyDataSetChanged();
                                                    selectAllLayout.setVisibility(View.VISIBLE);
                                                    bottomBtnLayout.setVisibility(View.VISIBLE);
                                                    emptyShowingView.setVisibility(View.GONE);
                                                }
                                            } catch (JSONException e) { /* Keep silent */ }
                                        }
                                    });
                                }
                            }
                        }
                    }
                    else {
                        ShoppingCartActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UUToast.showToast(ShoppingCartActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
                            }
                        });
                    }
                } catch (Exception e) {
                    // Unlike the ¥ loader, this thread prints the exception's stack trace before
                    // finally counts it.
                    e.printStackTrace();
                } finally {
                    synchronized (ShoppingCartActivity.this) {
                        // Same completion count as the ¥ loader: whichever of the two threads
                        // raises the count to 2 resets it and dismisses the dialog.
                        loadedApiCount ++;
                        if (loadedApiCount == 2) {
                            loadedApiCount = 0;
                            ShoppingCartActivity.this.runOnUiThread(new Runnable() {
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
     * The request code is not checked, so both the theme screen (101) and the order confirmation
     * (100) can trigger this. A child finishing with RESULT_FIRST_USER makes this activity finish
     * with the same code in turn, so the result travels up the back stack.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_FIRST_USER){
            gotoMallScreen();
        }
    }

    /**
     * Dispatches by comparing the clicked view with the stored view references.
     */
    @Override
    public void onClick(View v) {
        if (v == backBtn) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (v == continueBtn) {
            // Continue shopping opens the theme classification screen for top category "1". The
            // result is handled in onActivityResult.
            Intent intent = new Intent(this, ThemeClassificationActivity.class);
            intent.putExtra("mainCategoryId", "1");
            startActivityForResult(intent, 101);
        } else if (v == settlementBtn) {

            // Collects the selected items of the visible cart in list order. The other cart's
            // selections are ignored.
            ArrayList<ShoppingCartItem> cartItemList = new ArrayList<>();
            if (isShowingCGoods) {
                for (int i = 0; i < cgoodsDataList.size(); i++) {
                    if (cgoodsDataList.get(i).isSelected) {
                        cartItemList.add(cgoodsDataList.get(i));
                    }
                }
            } else {
                for (int i = 0; i < ugoodsDataList.size(); i++) {
                    if (ugoodsDataList.get(i).isSelected) {
                        cartItemList.add(ugoodsDataList.get(i));
                    }
                }
            }

            // With nothing selected, an alert asks the user to confirm the goods to buy, and no
            // screen is opened.
            if (cartItemList.size() == 0) {

                // General Alert
                AlertDialog.Builder builder = new AlertDialog.Builder(ShoppingCartActivity.this);
                builder.setTitle("")
                        .setMessage("请确认购买商品")
                        .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                // The message TextView is looked up after show(), because the dialog's views exist
                // only once it is shown. It is then centered, its text is set again and it is
                // recolored.
                TextView messageView = (TextView) alert.findViewById(android.R.id.message);
                messageView.setGravity(Gravity.CENTER);
                messageView.setText("请确认购买商品");
                messageView.setTextColor(getResources().getColor(R.color.alert_txt_color));

            } else {

                // The selected items travel through the shared GlobalDataManager field rather than
                // the intent. The intent carries only isUGoods, which is the inverse of
                // isShowingCGoods.
                GlobalDataManager.getSharedGlobalDataManager().selectedCartItemList = cartItemList;
                Intent intent = new Intent(this, ConfirmOrderActivity.class);
                intent.putExtra("isUGoods", !isShowingCGoods);
                startActivityForResult(intent, 100);
            }
        }   else if (v == selectAllBtn) {
            // Select-all toggles the whole visible cart. If any item is unselected, it selects all
            // items and rebuilds the total from scratch; otherwise it clears them all and zeroes
            // the total. For example, items (10.0 x2) and (5.5 x1) with one selected give 25.5 and
            // a count of 2 after the press.
            if (isShowingCGoods) {
                if (selectedCGoodsItemCount < cgoodsDataList.size()) {
                    cgoodsTotalAmount = 0;
                    for (int i = 0; i < cgoodsDataList.size(); i++) {
                        ShoppingCartItem cartItem = cgoodsDataList.get(i);
                        cartItem.isSelected = true;
                        cgoodsTotalAmount +=  cartItem.price * cartItem.count;
                    }
                    selectedCGoodsItemCount = cgoodsDataList.size();
                    selectAllBtn.setImageResource(R.drawable.select_on);
                } else {
                    // The clearing branch resets the total to 0 directly instead of subtracting
                    // per item, because every item becomes unselected.
                    cgoodsTotalAmount = 0;
                    for (int i = 0; i < cgoodsDataList.size(); i++) {
                        ShoppingCartItem cartItem = cgoodsDataList.get(i);
                        cartItem.isSelected = false;
                    }
                    selectedCGoodsItemCount = 0;
                    selectAllBtn.setImageResource(R.drawable.select_off);
                }
                totalPriceView.setText(String.format("¥%.1f", cgoodsTotalAmount));
            } else {
                if (selectedUGoodsItemCount < ugoodsDataList.size()) {
                    ugoodsTotalAmount = 0;
                    for (int i = 0; i < ugoodsDataList.size(); i++) {
                        ShoppingCartItem cartItem = ugoodsDataList.get(i);
                        cartItem.isSelected = true;
                        ugoodsTotalAmount +=  cartItem.price * cartItem.count;
                    }
                    selectedUGoodsItemCount = ugoodsDataList.size();
                    selectAllBtn.setImageResource(R.drawable.select_on);
                } else {
                    ugoodsTotalAmount = 0;
                    for (int i = 0; i < ugoodsDataList.size(); i++) {
                        ShoppingCartItem cartItem = ugoodsDataList.get(i);
                        cartItem.isSelected = false;
                    }
                    selectedUGoodsItemCount = 0;
                    selectAllBtn.setImageResource(R.drawable.select_off);
                }
                totalPriceView.setText(String.format("U%.1f", ugoodsTotalAmount));
            }
            // Only the model flags changed, so the list is redrawn so that getView repaints each
            // row's check icon.
            goodsListAdapter.notifyDataSetChanged();
        } else if (v == gotoMallBtn) {
            gotoMallScreen();
        }
    }

    /**
     * Switching tabs restores that cart's total and select-all icon, and shows the empty view or
     * the bars depending on whether the cart has items.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId){
            case R.id.themeMall_btn:
                isShowingCGoods = true;
                totalPriceView.setText(String.format("¥%.1f", cgoodsTotalAmount));
                // The count > 0 test keeps the icon off for an empty cart. Without it, 0 selected
                // items out of 0 would compare equal.
                selectAllBtn.setImageResource(selectedCGoodsItemCount > 0 && selectedCGoodsItemCount == cgoodsDataList.size() ? R.drawable.select_on : R.drawable.select_off);
                if (cgoodsDataList.size() == 0) {
                    selectAllLayout.setVisibility(View.GONE);
                    bottomBtnLayout.setVisibility(View.GONE);
                    emptyShowingView.setVisibility(View.VISIBLE);
                    // The empty-view text follows the tab, so the button label names the store of
                    // the cart now shown.
                    gotoMallBtn.setText("去主题商城看看");
                } else {
                    selectAllLayout.setVisibility(View.VISIBLE);
                    bottomBtnLayout.setVisibility(View.VISIBLE);
                    emptyShowingView.setVisibility(View.GONE);
                }
                break;
            case R.id.ucoinStore_btn:
                isShowingCGoods = false;
                totalPriceView.setText(String.format("U%.1f", ugoodsTotalAmount));
                selectAllBtn.setImageResource(selectedUGoodsItemCount > 0 && selectedUGoodsItemCount == ugoodsDataList.size() ? R.drawable.select_on : R.drawable.select_off);
                if (ugoodsDataList.size() == 0) {
                    selectAllLayout.setVisibility(View.GONE);
                    bottomBtnLayout.setVisibility(View.GONE);
                    emptyShowingView.setVisibility(View.VISIBLE);
                    gotoMallBtn.setText("去U币商场看看");
                } else {
                    selectAllLayout.setVisibility(View.VISIBLE);
                    bottomBtnLayout.setVisibility(View.VISIBLE);
                    emptyShowingView.setVisibility(View.GONE);
                }
                break;
        }
        // getCount reads isShowingCGoods, so this refresh makes the same adapter show the other
        // list.
        goodsListAdapter.notifyDataSetChanged();
    }

    /**
     * Every branch ends by setting RESULT_FIRST_USER and finishing. On the first call, when
     * isFromShoppingCart is still false, it sets that flag to true and stores in isUGoodsShowing
     * which cart tab was visible.
     */
    private void gotoMallScreen () {
        if (GlobalDataManager.getSharedGlobalDataManager().isFromShoppingCart) {

            setResult(RESULT_FIRST_USER);
            finish();

        } else {

            GlobalDataManager.getSharedGlobalDataManager().isFromShoppingCart = true;
            if (isShowingCGoods) {
                GlobalDataManager.getSharedGlobalDataManager().isUGoodsShowing = false;
                setResult(RESULT_FIRST_USER);
                finish();
            } else {
                GlobalDataManager.getSharedGlobalDataManager().isUGoodsShowing = true;
                setResult(RESULT_FIRST_USER);
                finish();
            }

        }
    }

    /********************************* Making GoodsListAdapter *********************************/
    class GoodsListAdapter extends BaseAdapter {
        /**
         * Used only to get a LayoutInflater in getView.
         */
        Activity context;
        public GoodsListAdapter(Activity context) {
            this.context = context;
        }

        /**
         * The count follows isShowingCGoods, so the tab choice alone decides which list the
         * ListView shows.
         */
        @Override
        public int getCount() {
            return isShowingCGoods ? cgoodsDataList.size() : ugoodsDataList.size();
        }

        /**
         * Nothing in this file calls getItem or getItemId. Rows and click handlers read the lists
         * directly by position.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses recycled rows through the ViewHolder kept in the view's tag. Every bind attaches
         * new listeners, so each listener captures the item and holder of the row's current
         * position and replaces those from an earlier position.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            View view = convertView;
            final ViewHolder holder;
            if (view == null) {
                view = inflater.inflate(R.layout.cell_cart_item, null, true);
                holder = new ViewHolder();
                holder.checkView = (ImageView) view.findViewById(R.id.check_view);
                holder.imageView = (ImageView) view.findViewById(R.id.imageView);
                holder.titleView = (TextView) view.findViewById(R.id.title_view);
                holder.infoView = (TextView) view.findViewById(R.id.info_view);
                holder.editLayout = (RelativeLayout) view.findViewById(R.id.editLayout);
                holder.priceView = (TextView) view.findViewById(R.id.price_view);
                holder.countView = (TextView) view.findViewById(R.id.amountView);
                holder.editBtn = (ImageButton) view.findViewById(R.id.editBtn);
                holder.deleteBtn = (ImageButton) view.findViewById(R.id.deleteBtn);
                holder.counterLayout = (RelativeLayout) view.findViewById(R.id.counterLayout);
                holder.counterEdit = (EditText) view.findViewById(R.id.counterEdit);
                holder.minusBtn = (ImageButton) view.findViewById(R.id.minusBtn);
                holder.plusBtn = (ImageButton) view.findViewById(R.id.plusBtn);
                holder.finishBtn = (TextView) view.findViewById(R.id.finishBtn);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            final ShoppingCartItem cartItem;
            if (isShowingCGoods) {
                cartItem = cgoodsDataList.get(position);
            } else {
                cartItem = ugoodsDataList.get(position);
            }

            // photoUrl is appended to the server host, so the server supplies a path. Glide loads
            // it as a bitmap and uses a PNG encoder at quality 100 for its cached copy.
            Glide.with(ShoppingCartActivity.this).load("http://203.0.113.10" + cartItem.photoUrl).asBitmap().encoder(new BitmapEncoder(Bitmap.CompressFormat.PNG, 100)).into(holder.imageView);

            holder.titleView.setText(cartItem.name);
            holder.infoView.setText("颜色:" + cartItem.color + ",   尺寸:" + cartItem.size);
            // The price is the raw double joined with the prefix, without formatting. For example,
            // 12.5 shows as "¥12.5" and 12.0 as "¥12.0", while the total label always uses one
            // decimal place.
            holder.priceView.setText(isShowingCGoods ? "¥" + cartItem.price : "U" + cartItem.price);
            holder.countView.setText("x" + cartItem.count);

            // The check icon is set on every bind, because a recycled row still shows the previous
            // item's state.
            if (cartItem.isSelected) {
                holder.checkView.setImageResource(R.drawable.select_on);
            } else {
                holder.checkView.setImageResource(R.drawable.select_off);
            }

            // isEditing decides whether the quantity counter or the normal edit/delete layout is
            // visible. Both are set each time so a recycled row does not keep the other item's
            // mode.
            if (cartItem.isEditing) {
                holder.counterLayout.setVisibility(View.VISIBLE);
                holder.editLayout.setVisibility(View.GONE);
            } else {
                holder.editLayout.setVisibility(View.VISIBLE);
                holder.counterLayout.setVisibility(View.GONE);
            }

            // Final copies so the anonymous listeners below can capture the holder and item bound
            // at this point.
            final ViewHolder tempHolder = holder;
            final ShoppingCartItem item = cartItem;
            // The check icon toggles selection exactly as a row tap does, updating the same total,
            // count and select-all icon.
            holder.checkView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item.isSelected) { // select -> deselect
                        item.isSelected = false;
                        tempHolder.checkView.setImageResource(R.drawable.select_off);
                        if (isShowingCGoods) {
                            cgoodsTotalAmount -= (item.price * item.count);
                            totalPriceView.setText(String.format("¥%.1f", cgoodsTotalAmount));
                            selectedCGoodsItemCount --;
                            selectAllBtn.setImageResource(R.drawable.select_off);
                        } else {
                            ugoodsTotalAmount -= (item.price * item.count);
                            totalPriceView.setText(String.format("U%.1f", ugoodsTotalAmount));
                            selectedUGoodsItemCount --;
                            selectAllBtn.setImageResource(R.drawable.select_off);
                        }
                    } else { // deselect -> select
                        item.isSelected = true;
                        tempHolder.checkView.setImageResource(R.drawable.select_on);
                        if (isShowingCGoods) {
                            cgoodsTotalAmount += (item.price * item.count);
                            totalPriceView.setText(String.format("¥%.1f", cgoodsTotalAmount));
                            selectedCGoodsItemCount ++;
                            if (selectedCGoodsItemCount == cgoodsDataList.size()) {
                                selectAllBtn.setImageResource(R.drawable.select_on);
                            }
                        } else {
                            ugoodsTotalAmount += (item.price * item.count);
                            totalPriceView.setText(String.format("U%.1f", ugoodsTotalAmount));
                            selectedUGoodsItemCount ++;
                            if (selectedUGoodsItemCount == ugoodsDataList.size()) {
                                selectAllBtn.setImageResource(R.drawable.select_on);
                            }
                        }
                    }
                }
            });

            // Puts the row into edit mode and fills the counter with the current count. The flag
            // lives on the item, so a later rebind keeps the counter visible.
            holder.editBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.isEditing = true;
                    tempHolder.counterLayout.setVisibility(View.VISIBLE);
                    tempHolder.counterEdit.setText(item.count + "");
                    tempHolder.editLayout.setVisibility(View.GONE);
                }
            });

            // Decreases the count locally with a floor of 1 and makes no network call. If the item
            // is selected, one unit price leaves the total; for example, price 8 and count 3
            // become count 2 and the total drops by 8. The total label is not refreshed here; the
            // finish handler rewrites it.
            holder.minusBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item.count > 1) {
                        item.count --;
                        tempHolder.counterEdit.setText(item.count + "");
                        if (item.isSelected) {
                            if (isShowingCGoods) {
                                cgoodsTotalAmount -= item.price;
                            } else {
                                ugoodsTotalAmount -= item.price;
                            }
                        }
                    }
                }
            });

            // Asks the server before increasing the count. The request's "number" carries the
            // count as it is before this press, and the reply's remainnumber caps the local
            // increase.
            holder.plusBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    progressDialog.show();
                    new Thread(){
                        HttpResponseData responseData;
                        @Override
                        public void run() {

                            // generate parameters
                            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                            params.add(new KeyValuePair("memberid", GlobalDataManager.getSharedGlobalDataManager().userId));
                            params.add(new KeyValuePair("cartid", item.cartId + ""));
                            params.add(new KeyValuePair("number", item.count + ""));
                            // The detail-list id key and the endpoint path both follow the visible
                            // tab, so ¥ and U items reach their own update endpoints.
                            String type = isShowingCGoods ? "cgoodsdetaillistid" : "ugoodsdetaillistid";
                            params.add(new KeyValuePair(type, item.goodsDetailListId + ""));

                            final HttpUtility httpUtility = new HttpUtility();
                            try {
                                String urlSegment = isShowingCGoods ? "cgoods/cgoods_cart_update" : "ugoods/ugoods_cart_update";
                                responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/" + urlSegment, params);

                                if (responseData != null) {

                                    if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
                                        String responseContent = responseData.getResponseContent();
                                        JSONObject resJsonData = new JSONObject(responseContent);
                                        if (resJsonData.getInt("status") == UUConstants.SUCCESS) {

                                            // Read on the worker thread, then compared on the UI
                                            // thread. The count rises by one only while it is
                                            // below this value; for example, with remainnumber 5,
                                            // count 4 becomes 5 and count 5 stays 5.
                                            final int limitedCount = resJsonData.getInt("remainnumber");
                                            ShoppingCartActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (item.count < limitedCount) {
                                                        item.count++;
                                                        tempHolder.counterEdit.setText(item.count + "");
                                                        // A selected item's total grows by exactly one unit
                                                        // price, matching the single step in count.
                                                        if (item.isSelected) {
                                                            if (isShowingCGoods) {
                                                                cgoodsTotalAmount += item.price;
                                                            } else {
                                                                ugoodsTotalAmount += item.price;
                                                            }
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }
                                else {
                                    ShoppingCartActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            UUToast.showToast(ShoppingCartActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
                                        }
                                    });
                                }
                            } catch (Exception e) {
                            } finally {
                                // The dismissal is posted from finally, so the dialog closes after
                                // success, server rejection, a null response or an exception.
                                ShoppingCartActivity.this.runOnUiThread(new Runnable() {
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

            // Finishing an edit sends the current count to the update endpoint. Whatever the
            // outcome, the row leaves edit mode and shows the in-memory count and total.
            holder.finishBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    progressDialog.show();
                    new Thread(){
                        HttpResponseData responseData;
                        @Override
                        public void run() {

                            // generate parameters
                            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                            params.add(new KeyValuePair("memberid", GlobalDataManager.getSharedGlobalDataManager().userId));
                            params.add(new KeyValuePair("cartid", item.cartId + ""));
                            params.add(new KeyValuePair("number", item.count + ""));
                            String type = isShowingCGoods ? "cgoodsdetaillistid" : "ugoodsdetaillistid";
                            params.add(new KeyValuePair(type, item.goodsDetailListId + ""));

                            final HttpUtility httpUtility = new HttpUtility();
                            try {
                                String urlSegment = isShowingCGoods ? "cgoods/cgoods_cart_update" : "ugoods/ugoods_cart_update";
                                responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/" + urlSegment, params);

                                if (responseData != null) {

                                    if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
                                        String responseContent = responseData.getResponseContent();
                                        JSONObject resJsonData = new JSONObject(responseContent);
                                        if (resJsonData.getInt("status") == UUConstants.SUCCESS) {
                                            // A successful reply posts an empty runnable, so
                                            // success and failure end in the same UI state set in
                                            // finally.
                                            ShoppingCartActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {

                                                }
                                            });
                                        }
                                    }
                                }
                                else {
                                    ShoppingCartActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            UUToast.showToast(ShoppingCartActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
                                        }
                                    });
                                }
                            } catch (Exception e) {
                            } finally {
                                ShoppingCartActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.dismiss();
                                        // Restoring the row is done in finally, on the UI thread,
                                        // so the counter closes even when the request fails.
                                        item.isEditing = false;
                                        tempHolder.counterLayout.setVisibility(View.GONE);
                                        tempHolder.editLayout.setVisibility(View.VISIBLE);
                                        tempHolder.countView.setText("x" + item.count);
                                        if (isShowingCGoods) {
                                            // The total label is refreshed here because the minus
                                            // and plus handlers change the running total without
                                            // repainting it.
                                            totalPriceView.setText(String.format("¥%.1f", cgoodsTotalAmount));
                                        } else {
                                            totalPriceView.setText(String.format("U%.1f", ugoodsTotalAmount));
                                        }
                                    }
                                });
                            }
                        }
                    }.start();
                }
            });

            // Deleting records the row position in the shared tempCartItemPosition field and asks
            // for confirmation first. No request is sent until the delete button is pressed.
            holder.deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    tempCartItemPosition = position;
                    // General Alert
                    AlertDialog.Builder builder = new AlertDialog.Builder(ShoppingCartActivity.this);
                    builder.setTitle("")
                            .setMessage("确认删除")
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

                                    // The item is fetched again by the stored position when the
                                    // user confirms, using the tab visible at that moment.
                                    ShoppingCartItem item;
                                    if (isShowingCGoods) {
                                        item = cgoodsDataList.get(tempCartItemPosition);
                                    } else {
                                        item = ugoodsDataList.get(tempCartItemPosition);
                                    }

                                    progressDialog.show();
                                    // Final copy so the worker thread and the success runnable
                                    // refer to this same item object.
                                    final ShoppingCartItem itemToDelete = item;
                                    new Thread(){
                                        HttpResponseData responseData;
                                        @Override
                                        public void run() {

                                            // generate parameters
                                            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                                            params.add(new KeyValuePair("memberid", GlobalDataManager.getSharedGlobalDataManager().userId));
                                            // The endpoint takes an array-shaped list of cart ids;
                                            // a single id of 42 is sent as "[42]".
                                            String arrayInfo = "[" + itemToDelete.cartId + "]";
                                            params.add(new KeyValuePair("itemlist", arrayInfo));

                                            final HttpUtility httpUtility = new HttpUtility();
                                            try {
                                                String urlSegment = isShowingCGoods ? "cgoods/cgoods_cart_delete" : "ugoods/ugoods_cart_delete";
                                                responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/" + urlSegment, params);
                                                if (responseData != null) {

                                                    if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
                                                        String responseContent = responseData.getResponseContent();
                                                        JSONObject resJsonData = new JSONObject(responseContent);
                                                        if (resJsonData.getInt("status") == UUConstants.SUCCESS) {
                                                            ShoppingCartActivity.this.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    // On success the entry at the stored position is
                                                                    // removed from the visible list. A selected item's
                                                                    // price times count and one selected count are
                                                                    // removed as well, and an emptied cart switches to
                                                                    // the empty view.
                                                                    if (isShowingCGoods) {
                                                                        cgoodsDataList.remove(tempCartItemPosition);
                                                                        if (itemToDelete.isSelected) {
                                                                            cgoodsTotalAmount -= (itemToDelete.price * itemToDelete.count);
                                                                            selectedCGoodsItemCount --;
                                                                            totalPriceView.setText(String.format("¥%.1f", cgoodsTotalAmount));
                                                                        }
                                                                        if (cgoodsDataList.size() == 0) {
                                                                            selectAllLayout.setVisibility(View.GONE);
                                                                            bottomBtnLayout.setVisibility(View.GONE);
                                                                            emptyShowingView.setVisibility(View.VISIBLE);
                                                                            gotoMallBtn.setText("去主题商城看看");
                                                                        }
                                                                    } else {
                                                                        ugoodsDataList.remove(tempCartItemPosition);
                                                                        if (itemToDelete.isSelected) {
                                                                            ugoodsTotalAmount -= (itemToDelete.price * itemToDelete.count);
                                                                            selectedUGoodsItemCount --;
                                                                            totalPriceView.setText(String.format("U%.1f", ugoodsTotalAmount));
                                                                        }
                                                                        if (ugoodsDataList.size() == 0) {
                                                                            selectAllLayout.setVisibility(View.GONE);
                                                                            bottomBtnLayout.setVisibility(View.GONE);
                                                                            emptyShowingView.setVisibility(View.VISIBLE);
                                                                            gotoMallBtn.setText("去U币商场看看");
                                                                        }
                                                                    }
                                                                    // The adapter refresh drops the removed row, and the
                                                                    // toast confirms the deletion.
                                                                    goodsListAdapter.notifyDataSetChanged();
                                                                    UUToast.showToast(ShoppingCartActivity.this, "删除成功", Toast.LENGTH_SHORT);
                                                                }
                                                            });
                                                        }
                                                    }
                                                }
                                                else {
                                                    ShoppingCartActivity.this.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            UUToast.showToast(ShoppingCartActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
                                                        }
                                                    });
                                                }
                                            } catch (Exception e) {
                                            } finally {
                                                // Posted from finally, so the progress dialog closes
                                                // whatever the delete request returned.
                                                ShoppingCartActivity.this.runOnUiThread(new Runnable() {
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
                    // As with the settlement alert, the message view exists only after show(). It
                    // is centered, its text is set again and it is recolored.
                    TextView messageView = (TextView) alert.findViewById(android.R.id.message);
                    messageView.setGravity(Gravity.CENTER);
                    messageView.setText("确认删除");
                    messageView.setTextColor(getResources().getColor(R.color.alert_txt_color));
                }
            });

            return view;
        }

        /**
         * Caches one row's subviews in the row's tag, so a recycled row skips the findViewById
         * lookups on rebind.
         */
        class ViewHolder {
            public ImageView checkView;
            public ImageView imageView;
            public TextView titleView;
            public TextView infoView;
            public RelativeLayout editLayout;
            public TextView priceView;
            public TextView countView;
            public ImageButton editBtn;
            public ImageButton deleteBtn;
            public RelativeLayout counterLayout;
            public EditText counterEdit;
            public ImageButton minusBtn;
            public ImageButton plusBtn;
            public TextView finishBtn;
        }
    }
}
