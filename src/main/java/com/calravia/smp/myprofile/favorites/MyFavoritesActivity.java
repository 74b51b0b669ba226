/*
 * Shows the signed-in member's saved shops and saved goods in two lists, switched by a segmented
 * control, and reloads both from the backend each time the screen resumes. Two background threads
 * fetch the lists and post the parsed items to the UI thread. They share a counter so the progress
 * dialog closes only after both threads end. The delete button toggles a delete mode that shows
 * check marks and a confirm bar. Confirming posts the selected ids of the visible list and, on
 * success, removes those rows locally. Tapping a row outside delete mode puts its JSON in the
 * global data manager and opens a detail screen.
 */
package com.calravia.smp.myprofile.favorites;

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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapEncoder;
import com.calravia.smp.GlobalDataManager;
import com.calravia.smp.MultiLoginChecker;
import com.calravia.smp.R;
import com.calravia.smp.UUConstants;
import com.calravia.smp.components.SegmentedGroup;
import com.calravia.smp.components.UUProgressDialog;
import com.calravia.smp.components.UUToast;
import com.calravia.smp.http.HttpResponseData;
import com.calravia.smp.http.HttpUtility;
import com.calravia.smp.http.KeyValuePair;
import com.calravia.smp.square.ShopDetailActivity;
import com.calravia.smp.theme.GoodsDetailActivity;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the four header and bottom-bar buttons and as the
 * checked-change listener for the tab control, so both callbacks branch on which view or id fired.
 */
public class MyFavoritesActivity extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * One dialog is shared by the load and delete requests. It is shown on the UI thread before a
     * thread starts and dismissed through runOnUiThread when the request finishes.
     */
    private ProgressDialog progressDialog;

    /**
     * These are the backing lists for the two adapters. They are changed only inside UI-thread
     * code: the loaders' runnables, the delete runnables and visibleDeleteLayout.
     */
    private ArrayList<FavoriteShopItem> shopListData;
    private ArrayList<FavoriteCGoodsItem> cgoodsListData;

    private ImageButton backBtn;
    private ImageButton deleteBtn;

    private SegmentedGroup collectionTypeSegmentedGroup;

    private ListView shopListView;
    private ListView cgoodsListView;

    private ShopListAdapter shopListAdapter;
    private CGoodsListAdapter cgoodsListAdapter;

    private LinearLayout bottomBtnLayout;
    private TextView delConfirmBtn;
    private TextView delCancelBtn;

    /**
     * Starts true, so confirming a delete targets shops until the goods tab is checked. It selects
     * which counter guards the confirm button and which delete method runs.
     */
    private boolean isShowingShopList;
    /**
     * Delete mode flag. The row click listeners read it to decide between toggling a selection and
     * opening a detail screen, and the adapters read it to show or hide check marks.
     */
    private boolean isSelectable;

    /**
     * Counts finished load threads since the last reset. It is changed only while holding the
     * activity's monitor, so the two threads cannot lose an increment.
     */
    private int loadedApiCount;

    /**
     * These count the checked rows per list and are used only to ignore a confirm tap when nothing
     * is selected. They move with every toggle of an item's isSelected flag and are zeroed by
     * visibleDeleteLayout and after a successful delete.
     */
    private int selectedShopCount;
    private int selectedCGoodsCount;

    /**
     * The lists exist before onCreate creates the adapters, so getCount returns 0 rather than
     * failing before the first response arrives.
     */
    public MyFavoritesActivity() {
        shopListData = new ArrayList<FavoriteShopItem>();
        cgoodsListData = new ArrayList<FavoriteCGoodsItem>();
        isShowingShopList = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_favorites);

        // Created once here and reused for every request, so show and dismiss calls from different
        // requests act on the same dialog.
        progressDialog = UUProgressDialog.getProgressDialog(this);

        backBtn = (ImageButton)findViewById(R.id.back_btn);
        deleteBtn = (ImageButton)findViewById(R.id.delete_btn);

        backBtn.setOnClickListener(this);
        deleteBtn.setOnClickListener(this);

        collectionTypeSegmentedGroup = (SegmentedGroup)findViewById(R.id.collectiontype_segmentedGroup);
        // The tint is read from a color resource so the selected segment matches the app's
        // highlight color.
        collectionTypeSegmentedGroup.setTintColor(getResources().getColor(R.color.radio_button_selected_color));
        collectionTypeSegmentedGroup.setOnCheckedChangeListener(this);

        bottomBtnLayout = (LinearLayout)findViewById(R.id.deleteBtnlayout);

        // The screen opens outside delete mode. The off icon and hidden bar match isSelectable's
        // default of false.
        deleteBtn.setImageResource(R.drawable.btn_delete_off);
        bottomBtnLayout.setVisibility(View.GONE);

        delConfirmBtn = (TextView)findViewById(R.id.del_confirm_btn);
        delCancelBtn = (TextView)findViewById(R.id.del_cancel_btn);

        delConfirmBtn.setOnClickListener(this);
        delCancelBtn.setOnClickListener(this);

        shopListView = (ListView)findViewById(R.id.shopListView);
        cgoodsListView = (ListView)findViewById(R.id.goodsListView);

        shopListAdapter = new ShopListAdapter(this);
        cgoodsListAdapter = new CGoodsListAdapter(this);

        // Each ListView gets its own adapter. The click listeners below index straight into the
        // matching data list by position, which works because getCount returns that list's size.
        shopListView.setAdapter(shopListAdapter);
        cgoodsListView.setAdapter(cgoodsListAdapter);

        // In delete mode a row tap flips the item's flag, adjusts the counter and swaps the check
        // image on the tapped row directly, without a full notifyDataSetChanged. Otherwise the tap
        // opens the shop detail.
        shopListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final FavoriteShopItem shopItem = shopListData.get(position);
                if ( isSelectable )
                {
                    if ( shopItem.isSelected )
                    {
                        selectedShopCount--;
                        shopItem.isSelected = false;
                        ((ImageView)view.findViewById(R.id.check_view)).setImageResource(R.drawable.select_off);
                    }
                    else
                    {
                        selectedShopCount++;
                        shopItem.isSelected = true;
                        ((ImageView)view.findViewById(R.id.check_view)).setImageResource(R.drawable.select_on);
                    }
                }
                else
                {
                    // The detail screen gets the shop through the shared global manager rather
                    // than an intent extra. The object must therefore be stored before
                    // startActivity.
                    GlobalDataManager.getSharedGlobalDataManager().selectedShopDetailObj = shopItem.shopObj;
                    final Intent intent = new Intent(MyFavoritesActivity.this, ShopDetailActivity.class);
                    startActivity(intent);
                }
            }
        });

        // This listener mirrors the shop listener for goods rows, using selectedCGoodsCount and
        // the goods detail screen.
        cgoodsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final FavoriteCGoodsItem cgoodsItem = cgoodsListData.get(position);
                if ( isSelectable )
                {
                    if ( cgoodsItem.isSelected )
                    {
                        selectedCGoodsCount--;
                        cgoodsItem.isSelected = false;
                        ((ImageView)view.findViewById(R.id.check_view)).setImageResource(R.drawable.select_off);
                    }
                    else
                    {
                        selectedCGoodsCount++;
                        cgoodsItem.isSelected = true;
                        ((ImageView)view.findViewById(R.id.check_view)).setImageResource(R.drawable.select_on);
                    }
                }
                else
                {
                    // As with shops, the goods JSON is placed in the global manager before the
                    // detail activity starts.
                    GlobalDataManager.getSharedGlobalDataManager().selectedGoodsDetailObj = cgoodsItem.cgoodsObj;
                    final Intent intent = new Intent(MyFavoritesActivity.this, GoodsDetailActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // The listener body does nothing. The list requests below are started right after this
        // call and do not wait for onFinished.
        MultiLoginChecker.check(this, new MultiLoginChecker.CheckingListener() {
            @Override
            public void onFinished() {
                return;
            }
        });

        // The dialog is shown once for both load threads. It closes only when loadedApiCount
        // reaches 2 in their finally blocks.
        progressDialog.show();

        // responseData and resJsonData are fields of the anonymous thread rather than locals. This
        // lets the inner Runnable read resJsonData even though it is assigned after the Runnable's
        // enclosing scope begins.
        new Thread() {
            HttpResponseData responseData;
            JSONObject resJsonData;

            public void run() {

                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                // The member id comes from the global data manager and is sent as the only form
                // field.
                params.add(new KeyValuePair("memberid", GlobalDataManager.getSharedGlobalDataManager().userId));

                HttpUtility httpUtility = new HttpUtility();

                try {
                    responseData = httpUtility.sendPostData( "http://203.0.113.10/backend/index.php/mobile/member/member_favored_shop_list", params );
                    if ( responseData != null ) {
                        // Only a 2xx reply is parsed. A non-2xx reply, or a status other than
                        // SUCCESS, leaves the current list as it was with no message, and still
                        // counts toward closing the dialog.
                        if ( responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
                            String responseContent = responseData.getResponseContent();
                            resJsonData = new JSONObject(responseContent);
                            // A reply without a "status" field throws JSONException here. The
                            // outer catch absorbs it, and the finally block still runs.
                            if ( resJsonData.getInt("status") == UUConstants.SUCCESS ) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Clearing first means each resume rebuilds the list
                                        // instead of appending to it. If a JSONException occurs
                                        // partway through, the method returns before
                                        // notifyDataSetChanged, keeping only the items added so
                                        // far.
                                        shopListData.clear();
                                        try {
                                            JSONArray squareShopItems = resJsonData.getJSONArray("shoplist");
                                            for (int i = 0; i < squareShopItems.length(); i++) {
                                                JSONObject shopItemObj = squareShopItems.getJSONObject(i);
                                                FavoriteShopItem tempShopItem = new FavoriteShopItem();
                                                tempShopItem.shopObj = shopItemObj;
                                                // The numeric id is kept apart from the raw JSON
                                                // because the delete request sends these ids as a
                                                // JSON array.
                                                tempShopItem.shopId = shopItemObj.getInt("id");
                                                shopListData.add(tempShopItem);
                                            }
                                            shopListAdapter.notifyDataSetChanged();
                                        } catch (JSONException e) {
                                            return;
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        // A null response is the only case that shows the error toast. The
                        // exception path below shows nothing.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UUToast.showToast(MyFavoritesActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
                            }
                        });
                    }
                } catch ( Exception e ) {
                } finally {
                    // Dismiss the progress dialog once both list requests have finished
                    synchronized (MyFavoritesActivity.this) {
                        // The finally block runs on success, failure and exception, so each thread
                        // adds exactly one. For example, if the goods thread ends first the count
                        // becomes 1; when the shop thread ends it becomes 2, is reset to 0 for the
                        // next onResume, and the dialog is dismissed.
                        loadedApiCount++;
                        if ( loadedApiCount == 2 ) {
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


        // This thread is the same as the shop loader but targets the goods endpoint and reads the
        // "cgoodslist" array into cgoodsListData.
        new Thread() {
            HttpResponseData responseData;
            JSONObject resJsonData;

            public void run() {

                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new KeyValuePair("memberid", GlobalDataManager.getSharedGlobalDataManager().userId));

                HttpUtility httpUtility = new HttpUtility();

                try {
                    responseData = httpUtility.sendPostData( "http://203.0.113.10/backend/index.php/mobile/member/member_favored_cgoods_list", params );
                    if ( responseData != null ) {
                        if ( responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
                            String responseContent = responseData.getResponseContent();
                            resJsonData = new JSONObject(responseContent);
                            if ( resJsonData.getInt("status") == UUConstants.SUCCESS ) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The same clear-then-rebuild step applies, so a resume
                                        // does not duplicate goods rows.
                                        cgoodsListData.clear();
                                        try {
                                            JSONArray cgoodsItems = resJsonData.getJSONArray("cgoodslist");
                                            for (int i = 0; i < cgoodsItems.length(); i++) {
                                                JSONObject cgoodsItemObj = cgoodsItems.getJSONObject(i);
                                                FavoriteCGoodsItem tempCGoodsItem = new FavoriteCGoodsItem();
                                                tempCGoodsItem.cgoodsObj = cgoodsItemObj;
                                                // cgoodsId is the value later collected by
                                                // deleteSelectedCGoodsList.
                                                tempCGoodsItem.cgoodsId = cgoodsItemObj.getInt("id");
                                                cgoodsListData.add(tempCGoodsItem);
                                            }
                                            cgoodsListAdapter.notifyDataSetChanged();
                                        } catch (JSONException e) {
                                            return;
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UUToast.showToast(MyFavoritesActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
                            }
                        });
                    }
                } catch ( Exception e ) {
                } finally {
                    // It locks the same monitor as the shop thread, so whichever thread ends
                    // second sees the count at 2.
                    synchronized (MyFavoritesActivity.this) {
                        loadedApiCount++;
                        if ( loadedApiCount == 2 ) {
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
    public void onClick(View v) {
        // Views are matched by reference against the stored buttons, so each branch fires only for
        // its own button.
        if ( v == backBtn ) {
            finish();
        } else if ( v == deleteBtn ) {
            // The bar's visibility is the source of truth for delete mode, so the same button
            // switches it on and off.
            if ( bottomBtnLayout.getVisibility() == View.VISIBLE )
                visibleDeleteLayout(false);
            else
                visibleDeleteLayout(true);
        } else if ( v == delCancelBtn ) {
            // Cancel leaves delete mode, which also clears every selection flag and both counters.
            visibleDeleteLayout(false);
        } else if ( v == delConfirmBtn ) {

            // The counter for the visible tab decides whether confirming does anything. With zero
            // selected, no dialog appears.
            if ( isShowingShopList == true && selectedShopCount == 0 )
                return;

            if ( isShowingShopList == false && selectedCGoodsCount == 0 )
                return;

            // isShowingShopList is read again when the positive button is pressed, not when the
            // dialog opens, to pick which list's delete request is sent.
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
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
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            if ( isShowingShopList == true ) {
                                deleteSelectedShopList();
                            } else {
                                deleteSelectedCGoodsList();
                            }
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();

            // The message view is looked up after show(), because an AlertDialog builds its
            // content views when first shown. This is needed to center and recolor the text.
            final TextView messageView = (TextView)alert.findViewById(android.R.id.message);
            messageView.setGravity(Gravity.CENTER);
            messageView.setText("确认删除");
            messageView.setTextColor(getResources().getColor(R.color.alert_txt_color));
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Switching tabs changes only which list is visible and which one confirm acts on. Delete
        // mode and each list's selections stay as they were.
        switch ( checkedId ) {
            case R.id.collectionShop_btn:
                isShowingShopList = true;
                shopListView.setVisibility(View.VISIBLE);
                cgoodsListView.setVisibility(View.GONE);
                break;
            case R.id.collectionGoods_btn:
                isShowingShopList = false;
                cgoodsListView.setVisibility(View.VISIBLE);
                shopListView.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Both counters are reset whichever way the mode switches. Item flags are cleared only when
     * leaving the mode, so re-entering starts with nothing checked.
     */
    private void visibleDeleteLayout(boolean visiable) {

        selectedShopCount = 0;
        selectedCGoodsCount = 0;

        if ( visiable == true ) {
            deleteBtn.setImageResource(R.drawable.btn_delete_on);
            bottomBtnLayout.setVisibility(View.VISIBLE);
        } else {
            deleteBtn.setImageResource(R.drawable.btn_delete_off);
            bottomBtnLayout.setVisibility(View.GONE);
        }

        // This is set before the adapters are notified, so getView redraws check marks using the
        // new mode.
        isSelectable = visiable;

        if ( visiable == false ) {
            for ( int i = 0; i < shopListData.size(); i++ ) {
                FavoriteShopItem shopItem = shopListData.get(i);
                shopItem.isSelected = false;
            }

            for ( int j = 0; j < cgoodsListData.size(); j++ ) {
                FavoriteCGoodsItem cgoodsItem = cgoodsListData.get(j);
                cgoodsItem.isSelected = false;
            }
        }

        // Both adapters are refreshed, so check marks appear or disappear on the hidden list as
        // well as the visible one.
        shopListAdapter.notifyDataSetChanged();
        cgoodsListAdapter.notifyDataSetChanged();
    }

    /**
     * Builds a JSON array of the selected shop ids, for example [4,9] when the rows with ids 4 and
     * 9 are checked, and posts it as text under "shopidlist".
     */
    private void deleteSelectedShopList() {
        JSONArray shopIds = new JSONArray();
        for ( int i = 0; i < shopListData.size(); i++ ) {
            FavoriteShopItem shopItem = shopListData.get(i);
            if ( shopItem.isSelected )
                shopIds.put(shopItem.shopId);
        }

        // This runs on the UI thread from the dialog callback, so showing the dialog before the
        // thread starts is allowed.
        progressDialog.show();

        new Thread() {
            HttpResponseData responseData;
            JSONObject resJsonData;

            public void run() {
                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

                params.add(new KeyValuePair("memberid", GlobalDataManager.getSharedGlobalDataManager().userId));

                // toString turns the array into its JSON text, which is sent as a single form
                // value.
                params.add(new KeyValuePair("shopidlist", shopIds.toString()));

                HttpUtility httpUtility = new HttpUtility();
                try {
                    responseData = httpUtility.sendPostData( "http://203.0.113.10/backend/index.php/mobile/member/member_favor_delete_shop", params );
                    if ( responseData != null ) {
                        if ( responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
                            String responseContent = responseData.getResponseContent();
                            resJsonData = new JSONObject(responseContent);
                            if ( resJsonData.getInt("status") == UUConstants.SUCCESS ) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // On success the counter is zeroed, and the rows still
                                        // flagged as selected are removed locally instead of
                                        // reloading the list.
                                        selectedShopCount = 0;

                                        // The loop walks from the end so that a removal does not
                                        // shift rows not yet checked. For a size of 3 with rows 0
                                        // and 2 flagged: i=3 removes index 2, i=2 keeps index 1,
                                        // i=1 removes index 0.
                                        for ( int i = shopListData.size(); i > 0; i-- )
                                        {
                                            final FavoriteShopItem shopItem = shopListData.get(i - 1);
                                            if ( shopItem.isSelected ) {
                                                shopListData.remove(i - 1);
                                            }
                                        }

                                        // When no rows remain, delete mode is closed. Otherwise
                                        // the screen stays in delete mode with the remaining,
                                        // unchecked rows.
                                        if ( shopListData.size() == 0 )
                                            visibleDeleteLayout(false);

                                        shopListAdapter.notifyDataSetChanged();
                                        // The success toast shows only on the SUCCESS path. Other
                                        // replies leave the list and selections untouched.
                                        UUToast.showToast(MyFavoritesActivity.this, "删除成功", Toast.LENGTH_SHORT);
                                    }
                                });
                            }
                        }
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UUToast.showToast(MyFavoritesActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
                            }
                        });
                    }
                } catch ( Exception e ) {
                } finally {
                    // A single request needs no counter, so the dialog is dismissed in finally on
                    // every outcome.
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

    /**
     * Same flow as deleteSelectedShopList for goods: selected cgoodsIds are posted under
     * "cgoodsidlist" and removed locally on success.
     */
    private void deleteSelectedCGoodsList() {
        JSONArray cgoodsIds = new JSONArray();
        for ( int i = 0; i < cgoodsListData.size(); i++ ) {
            FavoriteCGoodsItem cgoodsItem = cgoodsListData.get(i);
            if ( cgoodsItem.isSelected )
                cgoodsIds.put(cgoodsItem.cgoodsId);
        }

        progressDialog.show();

        new Thread() {
            HttpResponseData responseData;
            JSONObject resJsonData;

            public void run() {
                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

                params.add(new KeyValuePair("memberid", GlobalDataManager.getSharedGlobalDataManager().userId));

                params.add(new KeyValuePair("cgoodsidlist", cgoodsIds.toString()));

                HttpUtility httpUtility = new HttpUtility();
                try {
                    responseData = httpUtility.sendPostData( "http://203.0.113.10/backend/index.php/mobile/member/member_favor_delete_cgoods", params );
                    if ( responseData != null ) {
                        if ( responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
                            String responseContent = responseData.getResponseContent();
                            resJsonData = new JSONObject(responseContent);
                            if ( resJsonData.getInt("status") == UUConstants.SUCCESS ) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        selectedCGoodsCount = 0;

                                        // This uses the same reverse walk, so removing index i-1
                                        // leaves the lower indices still to be visited unchanged.
                                        for ( int i = cgoodsListData.size(); i > 0; i-- )
                                        {
                                            final FavoriteCGoodsItem cgoodsItem = cgoodsListData.get(i - 1);
                                            if ( cgoodsItem.isSelected ) {
                                                cgoodsListData.remove(i - 1);
                                            }
                                        }

                                        // An emptied goods list closes delete mode, which also
                                        // clears any flags left on shop rows.
                                        if ( cgoodsListData.size() == 0 )
                                            visibleDeleteLayout(false);

                                        cgoodsListAdapter.notifyDataSetChanged();
                                        UUToast.showToast(MyFavoritesActivity.this, "删除成功", Toast.LENGTH_SHORT);
                                    }
                                });
                            }
                        }
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UUToast.showToast(MyFavoritesActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
                            }
                        });
                    }
                } catch ( Exception e ) {
                } finally {
                    // The dialog is dismissed in finally for success, failure and exception alike.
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

    /**
     * Row count and row data come straight from shopListData. getItem and getItemId return fixed
     * placeholders, because the click listeners read the list by position instead.
     */
    class ShopListAdapter extends BaseAdapter
    {
        Activity context;

        public ShopListAdapter(Activity context)
        {
            this.context = context;
        }

        @Override
        public int getCount() {
            return shopListData.size();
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
        public View getView(int position, View view, ViewGroup parent) {
            final LayoutInflater inflater = context.getLayoutInflater();

            ViewHolder holder = null;
            // A row is inflated only when there is no recycled view. The holder stored in the tag
            // saves the findViewById lookups on reuse.
            if (view == null)  {
                view = inflater.inflate(R.layout.cell_collection_shop, null, true);

                holder = new ViewHolder();
                holder.checkView = (ImageView) view.findViewById(R.id.check_view);
                holder.imageView = (ImageView)view.findViewById(R.id.imageView);
                holder.titleView = (TextView)view.findViewById(R.id.title_view);
                holder.infoView = (TextView)view.findViewById(R.id.info_view);
                holder.percentView = (TextView)view.findViewById(R.id.percentView);
                holder.likeCountView = (TextView)view.findViewById(R.id.likeCountView);
                holder.addressView = (TextView)view.findViewById(R.id.addressView);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            final FavoriteShopItem shopItem = shopListData.get(position);

            // Check state is redrawn from the item on every bind, because a recycled row may still
            // show the previous item's image.
            if ( isSelectable ) {
                holder.checkView.setVisibility(View.VISIBLE);
                if (shopItem.isSelected)
                    holder.checkView.setImageResource(R.drawable.select_on);
                else
                    holder.checkView.setImageResource(R.drawable.select_off);
            } else {
                holder.checkView.setVisibility(View.GONE);
            }

            // A new listener is attached on each bind so it captures this row's item. Tapping the
            // check image toggles the selection in the same way a row tap does in delete mode.
            holder.checkView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ( shopItem.isSelected )
                    {
                        selectedShopCount--;
                        shopItem.isSelected = false;
                        ((ImageView)v).setImageResource(R.drawable.select_off);
                    }
                    else
                    {
                        selectedShopCount++;
                        shopItem.isSelected = true;
                        ((ImageView)v).setImageResource(R.drawable.select_on);
                    }
                }
            });

            // The image URL is the server host joined to the relative path in "detail_image1",
            // with a placeholder drawable on failure. A missing field throws before the later
            // setText calls, leaving those views as the recycled row left them.
            try {
                Glide.with(MyFavoritesActivity.this)
                        .load("http://203.0.113.10" + shopItem.shopObj.getString("detail_image1"))
                        .asBitmap()
                        .encoder(new BitmapEncoder(Bitmap.CompressFormat.PNG, 100))
                        .error(R.drawable.img_shop_empty)
                        .into(holder.imageView);
                holder.titleView.setText(shopItem.shopObj.getString("name"));
                // Opening hours are shown as the start and end strings joined by a tilde after a
                // fixed label.
                holder.infoView.setText("营业:" + shopItem.shopObj.getString("start_time") + "~" + shopItem.shopObj.getString("end_time"));
                // "upercent" is read as a double and given a percent sign, so 12.5 becomes
                // "12.5%".
                holder.percentView.setText(shopItem.shopObj.getDouble("upercent") + "%");
                // Concatenating with "" makes the count a String. setText(int) would treat the
                // number as a resource id.
                holder.likeCountView.setText("" + shopItem.shopObj.getInt("favor_number"));
                holder.addressView.setText(shopItem.shopObj.getString("address"));
            } catch (JSONException e ) {

            }

            return view;
        }

        /**
         * The holder caches the child views of one shop row. It is created once per inflated row
         * and fetched back through the row's tag.
         */
        class ViewHolder
        {
            public ImageView checkView;
            public ImageView imageView;
            public TextView titleView;
            public TextView infoView;
            public TextView percentView;
            public TextView likeCountView;
            public TextView addressView;
        }
    }

    /**
     * The goods adapter mirrors ShopListAdapter. It reads cgoodsListData and binds the goods cell
     * layout.
     */
    class CGoodsListAdapter extends BaseAdapter {
        Activity context;

        public CGoodsListAdapter(Activity context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return cgoodsListData.size();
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
        public View getView(int position, View view, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();

            ViewHolder holder = null;
            if (view == null) {
                view = inflater.inflate(R.layout.cell_collection_goods, null, true);

                holder = new ViewHolder();
                holder.checkView = (ImageView)view.findViewById(R.id.check_view);
                holder.imageView = (ImageView)view.findViewById(R.id.imageView);
                holder.titleView = (TextView)view.findViewById(R.id.title_view);
                holder.priceView = (TextView)view.findViewById(R.id.price_view);
                holder.originalPriceView = (TextView)view.findViewById(R.id.originalPriceView);
                holder.originalPriceLineView = (TextView)view.findViewById(R.id.originalPriceLineView);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // The item is taken by position from cgoodsListData, the same list the goods click
            // listener indexes.
            final FavoriteCGoodsItem cgoodsItem = cgoodsListData.get(position);

            if ( isSelectable ) {
                holder.checkView.setVisibility(View.VISIBLE);
                if (cgoodsItem.isSelected)
                    holder.checkView.setImageResource(R.drawable.select_on);
                else
                    holder.checkView.setImageResource(R.drawable.select_off);
            } else {
                holder.checkView.setVisibility(View.GONE);
            }

            // As in the shop adapter, the listener captures this bind's item and updates
            // selectedCGoodsCount along with the flag.
            holder.checkView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ( cgoodsItem.isSelected )
                    {
                        selectedCGoodsCount--;
                        cgoodsItem.isSelected = false;
                        ((ImageView)v).setImageResource(R.drawable.select_off);
                    }
                    else
                    {
                        selectedCGoodsCount++;
                        cgoodsItem.isSelected = true;
                        ((ImageView)v).setImageResource(R.drawable.select_on);
                    }
                }
            });

            try {
                // The image path comes from "url1" joined to the server host. The shop placeholder
                // drawable is used if the load fails.
                Glide.with(MyFavoritesActivity.this)
                        .load("http://203.0.113.10" + cgoodsItem.cgoodsObj.getString("url1"))
                        .asBitmap()
                        .encoder(new BitmapEncoder(Bitmap.CompressFormat.PNG, 100))
                        .error(R.drawable.img_shop_empty)
                        .into(holder.imageView);
                holder.titleView.setText(cgoodsItem.cgoodsObj.getString("name"));
                // The price is read as a double, so a value of 30 is shown as "¥30.0".
                holder.priceView.setText("¥" + cgoodsItem.cgoodsObj.getDouble("price"));
                // The same "cost" value fills two separate views, and each is converted to text
                // with "".
                holder.originalPriceView.setText("" + cgoodsItem.cgoodsObj.getDouble("cost"));
                holder.originalPriceLineView.setText("" + cgoodsItem.cgoodsObj.getDouble("cost"));
            } catch (JSONException e) {

            }

            return view;
        }

        /**
         * The holder caches the child views of one goods row, including both views that show the
         * cost.
         */
        class ViewHolder
        {
            public ImageView checkView;
            public ImageView imageView;
            public TextView titleView;
            public TextView priceView;
            public TextView originalPriceView;
            public TextView originalPriceLineView;
        }
    }
}
