/*
 * Shows a list of shops for one category, started with a category name and main and sub category
 * ids as intent extras. It offers a category menu, a sort-order menu, keyword search and a
 * separate paged supermarket list. Each network call runs on a new thread that posts to a server
 * endpoint, and its result is applied on the UI thread, where it replaces or extends the JSON
 * lists that the inner BaseAdapter subclasses read directly. Scroll listeners drive paging by
 * asking for the next page once the last row is fully visible, guarded by loadingMore and a
 * per-list loadable flag. The flags isSearching, isShowingSuper and isShowingNew decide which list
 * shows, what the search button does and whether paging runs. Main categories must arrive before
 * their sub-category lists, which are fetched in the same order so that the indexes line up.
 */
package com.calravia.smp.square;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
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
import com.calravia.smp.R;
import com.calravia.smp.UUConstants;
import com.calravia.smp.components.UUProgressDialog;
import com.calravia.smp.components.UUToast;
import com.calravia.smp.http.HttpResponseData;
import com.calravia.smp.http.HttpUtility;
import com.calravia.smp.http.KeyValuePair;
import com.calravia.smp.vicinity.VicinityMapActivity;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the back, search, category-sort, smart-filter and menu-bottom
 * views; onClick tells them apart by comparing view identity.
 */
public class SquareClassificationActivity extends Activity implements View.OnClickListener {

    private ImageButton backBtn;
    private ImageButton searchBtn;
    private TextView titleView;
    private EditText searchKeyEdit;
    private ListView shopListView;
    private ShopListAdapter shopListAdapter;

    private RelativeLayout categorySortView;
    private RelativeLayout smartFilterView;
    private RelativeLayout menuBottomView;
    private TextView curCategoryNameView;
    private TextView smartFilterTitleview;

    private LinearLayout sortMenuLayout;
    private LinearLayout categoryMenuLayout;
    private LinearLayout smartFilterMenuLayout;

    private ListView mainCategoriesView;
    private ListView subCategoriesView;
    private MainCategoryListAdapter mainCategoryListAdapter;
    private SubCategoryListAdapter subCategoryListAdapter;

    /**
     * Row of the main category list that is drawn highlighted, counted with the two fixed rows
     * included, so the default 0 is the all-categories row.
     */
    private int selectedMainCategoryPos;
    private LinearLayout allCategoriesFlagView;

    /**
     * Each caller shows it just before starting a request, and the request dismisses it in its
     * finally step; the main category, sub-category and sort-option loads do not use it.
     */
    private ProgressDialog progressDialog;
    private InputMethodManager keyboardManager;

    private GlobalDataManager globalDataManager;

    /**
     * Shops loaded so far for the current category and order, in display order. Its size is the
     * start offset of the next page request, so a fresh load must clear it before refilling it.
     */
    private ArrayList<JSONObject> shopDataList = new ArrayList<JSONObject>();
    /**
     * Rows shown while isSearching is true. It is seeded with shopDataList when search opens and
     * replaced by each search reply for the keyword still in the box.
     */
    private ArrayList<JSONObject> matchedShopDataList = new ArrayList<JSONObject>();
    /**
     * Decides which of the two lists the shop adapter counts and binds and which one the row click
     * reads, so both always follow this flag together.
     */
    private boolean isSearching;
    /**
     * Sort order sent as the order parameter. It equals the smart-filter row position plus one, so
     * the default 1 matches the first row, whose label getSmartFilterList puts in the filter
     * header.
     */
    private int shopListOrder = 1;
    private String category;
    /**
     * Category ids sent with each shop page request. Both start as intent extras and may be null
     * when the starting intent lacks them; picking the all-categories row sets both to "-1".
     */
    private String shopMainId;
    private String shopSubId;

    /**
     * Server main categories. Main menu row position minus two indexes into it, and
     * getSubCategoriesList walks it in the same order.
     */
    private JSONArray mainCategoryList = new JSONArray();
    /**
     * Sub categories of the picked main category. It points either at an entry of
     * subCategoriesList or at a fresh empty array.
     */
    private JSONArray subCategoryList = new JSONArray();
    /**
     * One sub-category array per main category, appended by getSubCategoriesList in
     * mainCategoryList order, so entry i belongs to main category i. It is never cleared, because
     * main categories load only once.
     */
    private ArrayList<JSONArray> subCategoriesList = new ArrayList<JSONArray>();

    private ListView smartFilterListView;
    private SmartFilterListAdapter smartFilterListAdapter;
    /**
     * Sort options from the server; row i stands for order value i + 1.
     */
    private JSONArray smartFilterList = new JSONArray();
    /**
     * Set before a next-page request for either the shop list or the supermarket list, and cleared
     * when that request ends. While it is set, a reply is appended instead of replacing the list,
     * and neither scroll listener starts another page.
     */
    private boolean loadingMore;

    private LinearLayout supermarketListLayout;
    private LinearLayout sortItemLayout;
    private ListView supermarketListView;
    private SuperMarketListAdapter superMarketListAdapter;
    private TextView curAddressView;
    /**
     * Loaded supermarkets. Its length is the next page offset, and the map button hands this same
     * array on.
     */
    private JSONArray supermarketList = new JSONArray();
    /**
     * Cleared when a next page comes back empty, so reaching the end stops requesting. It is set
     * again whenever the last row is not fully visible, so a later scroll back to the end tries
     * once more.
     */
    private boolean isShopLoadable = true;
    /**
     * Supermarket counterpart of isShopLoadable, cleared on an empty supermarket page and set
     * again by the supermarket list scroll listener.
     */
    private boolean isSuperLoadable = true;
    /**
     * Set by getSuperMarketList and cleared by both shop loads. While it is set, the search button
     * opens the map and the smart-filter menu does not open.
     */
    private boolean isShowingSuper;
    /**
     * Set only by getNewShopListToday. The new-shop list arrives in a single request, so this flag
     * blocks shop list paging until another shop load clears it.
     */
    private boolean isShowingNew;

    /**
     * Reads the category name and ids from the intent and wires every view and listener. It then
     * starts the main category and sort-option requests and the first list load. The supermarket
     * list is loaded instead of shops when the starting category name matches the supermarket
     * name.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_square_classification);

        globalDataManager = GlobalDataManager.getSharedGlobalDataManager();
        progressDialog = UUProgressDialog.getProgressDialog(this);
        keyboardManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        category = getIntent().getStringExtra("category");
        shopMainId = getIntent().getStringExtra("shop_main_id");
        shopSubId = getIntent().getStringExtra("shop_sub_id");

        backBtn = (ImageButton) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);
        searchBtn = (ImageButton) findViewById(R.id.search_btn);
        searchBtn.setOnClickListener(this);

        titleView = (TextView) findViewById(R.id.titleView);
        titleView.setText(category);

        searchKeyEdit = (EditText) findViewById(R.id.searchKeyEditText);
        searchKeyEdit.setVisibility(View.GONE);
        // Keys come through afterTextChanged on every edit as well, so the IME search action sends
        // the current keyword once more. Returning false leaves the event unconsumed, so the
        // default handling also runs.
        searchKeyEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    Log.e("test","search action.............");
                    searchShop(searchKeyEdit.getText().toString());
                }
                return false;
            }
        });
        searchKeyEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                searchShop(s.toString());
            }
        });

        shopListView = (ListView) findViewById(R.id.listView);
        shopListAdapter = new ShopListAdapter(this);
        shopListView.setAdapter(shopListAdapter);
        shopListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Must read the same list the adapter counts, or the position would point into the
                // wrong list. The picked shop object reaches the detail screen through the shared
                // GlobalDataManager, not through the intent.
                globalDataManager.selectedShopDetailObj = isSearching ? matchedShopDataList.get(position) : shopDataList.get(position);
                Intent intent = new Intent(SquareClassificationActivity.this, ShopDetailActivity.class);
                startActivity(intent);
            }
        });

        shopListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // A next page is wanted only when the last adapter row is visible and its bottom
                // edge lies inside the list, so a partly shown last row does not trigger it.
                // totalItemCount > 0 ensures there is a child for getChildAt to return.
                if ((totalItemCount > 0) && (shopListView.getLastVisiblePosition() == (shopListView.getAdapter().getCount() - 1)) &&
                        (shopListView.getChildAt(shopListView.getChildCount() - 1).getBottom() <= shopListView.getHeight())) {
                    // Search results and the new-shop list are never paged, and loadingMore stops
                    // a second page request while one is still in flight.
                    if (!isSearching && !isShowingNew && !loadingMore && isShopLoadable) {
                        loadingMore = true;
                        progressDialog.show();
                        // The offset is the number already loaded. With 20 shops loaded, startid
                        // is "20" and the server is asked for the next NUMBER_OF_LOAD_IN_LIST
                        // shops in the current order.
                        getAllShopListPageByPage(shopMainId, shopSubId, shopDataList.size()+"", UUConstants.NUMBER_OF_LOAD_IN_LIST,
                                shopListOrder, globalDataManager.mLatitude, globalDataManager.mLongitude);
                    }
                } else {
                    isShopLoadable = true;
                }
            }
        });

        sortItemLayout = (LinearLayout) findViewById(R.id.sortLayout);
        categorySortView = (RelativeLayout) findViewById(R.id.categorySort_view);
        smartFilterView = (RelativeLayout) findViewById(R.id.smartFilter_view);
        categorySortView.setOnClickListener(this);
        smartFilterView.setOnClickListener(this);

        curCategoryNameView = (TextView) findViewById(R.id.curCategoryNameView);
        curCategoryNameView.setText(category);
        smartFilterTitleview = (TextView) findViewById(R.id.smartFilterTitleView);

        sortMenuLayout = (LinearLayout) findViewById(R.id.sortMenuLayout);
        categoryMenuLayout = (LinearLayout) findViewById(R.id.categoryMenuLayout);
        smartFilterMenuLayout = (LinearLayout) findViewById(R.id.smartFilterMenuLayout);

        allCategoriesFlagView = (LinearLayout) findViewById(R.id.allCategoriesFlagView);

        menuBottomView = (RelativeLayout) findViewById(R.id.menu_bottom);
        menuBottomView.setOnClickListener(this);

        mainCategoriesView = (ListView) findViewById(R.id.mainCategoryListView);
        subCategoriesView = (ListView) findViewById(R.id.subCategoryListView);

        mainCategoryListAdapter = new MainCategoryListAdapter(this);
        mainCategoriesView.setAdapter(mainCategoryListAdapter);
        subCategoryListAdapter = new SubCategoryListAdapter(this);
        subCategoriesView.setAdapter(subCategoryListAdapter);

        mainCategoriesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stores the picked row before notifyDataSetChanged so that the adapter redraws
                // the highlight on it. The position counts the two fixed rows that come before the
                // server categories.
                selectedMainCategoryPos = position;
                mainCategoryListAdapter.notifyDataSetChanged();

                // Position 0 lists every shop, with both ids set to "-1". Position 1 shows today's
                // new shops, which are not paged. Higher positions map to mainCategoryList index
                // position - 2, so position 4 reads entry 2.
                if (position == 0) {
                    titleView.setText("全部分类");
                    curCategoryNameView.setText("全部分类 ");
                    searchBtn.setImageResource(R.drawable.ic_search_white);

                    subCategoriesView.setVisibility(View.GONE);
                    allCategoriesFlagView.setVisibility(View.VISIBLE);

                    shopMainId = "-1";
                    shopSubId = "-1";

                    progressDialog.show();
                    getAllShopListPageByPage(shopMainId, shopSubId, "0", UUConstants.NUMBER_OF_LOAD_IN_LIST,
                            shopListOrder, globalDataManager.mLatitude, globalDataManager.mLongitude);

                    sortMenuLayout.setVisibility(View.GONE);
                } else if (position == 1) {
                    titleView.setText("新店");
                    curCategoryNameView.setText("新店 ");
                    searchBtn.setImageResource(R.drawable.ic_search_white);

                    subCategoriesView.setVisibility(View.GONE);
                    allCategoriesFlagView.setVisibility(View.GONE);

                    progressDialog.show();
                    getNewShopListToday();

                    sortMenuLayout.setVisibility(View.GONE);
                } else if (position > 1) {
                    try {
                        // Both the id and the name come from the same entry, and the id is stored
                        // before the name check so that the shop branch below uses it.
                        shopMainId = mainCategoryList.getJSONObject(position - 2).getString("id");
                        String categoryName = mainCategoryList.getJSONObject(position - 2).getString("category");
                        titleView.setText(categoryName);
                        curCategoryNameView.setText(categoryName + " ");

                        // The supermarket category swaps the shop list for the paged supermarket
                        // list and turns the search button into a map button. It returns early, so
                        // the restore at the end of this handler is skipped.
                        if ("超市".equals(categoryName)) {
                            searchBtn.setImageResource(R.drawable.btn_map);
                            subCategoriesView.setVisibility(View.GONE);
                            allCategoriesFlagView.setVisibility(View.GONE);
                            sortMenuLayout.setVisibility(View.GONE);
                            supermarketListLayout.setVisibility(View.VISIBLE);
                            shopListView.setVisibility(View.GONE);

                            progressDialog.show();
                            getSuperMarketList("0", UUConstants.NUMBER_OF_LOAD_IN_LIST, 0,globalDataManager.mLatitude, globalDataManager.mLongitude);
                            return;
                        }
                    } catch (JSONException e) {
                    }

                    // An ordinary main category leaves the sort menu open with its sub-category
                    // list in view. It resets the sub id to "-1" and reloads the first page for
                    // the whole main category.
                    searchBtn.setImageResource(R.drawable.ic_search_white);
                    allCategoriesFlagView.setVisibility(View.GONE);
                    subCategoriesView.setVisibility(View.VISIBLE);

                    // Picks this category's sub list, relying on getSubCategoriesList having
                    // filled subCategoriesList in main category order; none yet while it loads.
                    subCategoryList = position - 2 < subCategoriesList.size() ? subCategoriesList.get(position - 2) : new JSONArray();
                    subCategoryListAdapter.notifyDataSetChanged();

                    shopSubId = "-1";

                    progressDialog.show();
                    getAllShopListPageByPage(shopMainId, shopSubId, "0", UUConstants.NUMBER_OF_LOAD_IN_LIST,
                            shopListOrder, globalDataManager.mLatitude, globalDataManager.mLongitude);
                }

                // Brings back the shop list if a supermarket load had swapped it out. Every branch
                // reaches this except the early supermarket return.
                if (shopListView.getVisibility() == View.GONE) {
                    supermarketListLayout.setVisibility(View.GONE);
                    shopListView.setVisibility(View.VISIBLE);
                }
            }
        });

        subCategoriesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking a sub category closes the menu and reloads from the first page, keeping
                // the current main id and sort order.
                sortMenuLayout.setVisibility(View.GONE);

                try {
                    shopSubId = subCategoryList.getJSONObject(position).getString("id");
                    curCategoryNameView.setText(subCategoryList.getJSONObject(position).getString("category") + " ");
                } catch (JSONException e) {
                }

                progressDialog.show();
                getAllShopListPageByPage(shopMainId, shopSubId, "0", UUConstants.NUMBER_OF_LOAD_IN_LIST,
                        shopListOrder, globalDataManager.mLatitude, globalDataManager.mLongitude);
            }
        });

        smartFilterListView = (ListView) findViewById(R.id.smartFilterListView);
        smartFilterListAdapter = new SmartFilterListAdapter(this);
        smartFilterListView.setAdapter(smartFilterListAdapter);
        smartFilterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                sortMenuLayout.setVisibility(View.GONE);

                progressDialog.show();

                try {
                    // Shows the picked row's label in the filter header; if the read fails, the
                    // old label stays.
                    smartFilterTitleview.setText(smartFilterList.getJSONObject(position).getString("shop_order") + "");
                } catch (JSONException e) {
                }

                // Stored before reloading so that later pages, category picks and sub-category
                // picks keep this order. Row 0 becomes order 1, and row 2 becomes order 3.
                shopListOrder = position + 1;

                getAllShopListPageByPage(shopMainId, shopSubId, "0", UUConstants.NUMBER_OF_LOAD_IN_LIST,
                        position + 1, globalDataManager.mLatitude, globalDataManager.mLongitude);

                // A sort pick always loads shops, so if the supermarket list is showing it is
                // swapped back out.
                if (shopListView.getVisibility() == View.GONE) {
                    supermarketListLayout.setVisibility(View.GONE);
                    shopListView.setVisibility(View.VISIBLE);
                }
            }
        });

        supermarketListLayout = (LinearLayout) findViewById(R.id.supermarketListLayout);
        curAddressView = (TextView) findViewById(R.id.curAddressView);
        curAddressView.setText(globalDataManager.myCurrentAddress);

        supermarketListView = (ListView) findViewById(R.id.supermarketListView);
        superMarketListAdapter = new SuperMarketListAdapter(this);
        supermarketListView.setAdapter(superMarketListAdapter);
        supermarketListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Shows the picked supermarket's phone number in a dialog whose positive
                    // button starts an ACTION_CALL intent to it. ACTION_CALL dials directly and
                    // needs the call-phone permission; the negative button only closes the dialog.
                    final String phoneNumber = supermarketList.getJSONObject(position).getString("phone_number");

                    AlertDialog.Builder builder = new AlertDialog.Builder(SquareClassificationActivity.this);
                    builder.setTitle("").setMessage(phoneNumber).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setPositiveButton("呼叫", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber)));
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();

                    // The dialog's message view is looked up only after show(), then centered,
                    // given the number again and recolored.
                    TextView messageView = (TextView) alert.findViewById(android.R.id.message);
                    messageView.setGravity(Gravity.CENTER);
                    messageView.setText(phoneNumber);
                    messageView.setTextColor(getResources().getColor(R.color.alert_txt_color));
                } catch (JSONException e) {
                }
            }
        });

        supermarketListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if ((totalItemCount > 0) && (supermarketListView.getLastVisiblePosition() == (supermarketListView.getAdapter().getCount() - 1)) &&
                        (supermarketListView.getChildAt(supermarketListView.getChildCount() - 1).getBottom() <= supermarketListView.getHeight())) {
                    // Uses the same last-row test as the shop list. Supermarket pages share
                    // loadingMore with shop pages, and every supermarket request sends order 0.
                    if (!loadingMore && isSuperLoadable) {
                        loadingMore = true;
                        progressDialog.show();
                        // The next page starts at the current count: with 20 supermarkets loaded,
                        // startid is "20".
                        getSuperMarketList(supermarketList.length() + "", UUConstants.NUMBER_OF_LOAD_IN_LIST, 0, globalDataManager.mLatitude, globalDataManager.mLongitude);
                    }
                } else {
                    isSuperLoadable = true;
                }
            }
        });

        // Both menus load in the background alongside the first list load, and their lists stay
        // empty until the replies arrive.
        getMainCategoryList();
        getSmartFilterList();

        // Compares the starting category name with the same supermarket name that the main
        // category click checks.
        if ("超市".equals(category)) {
            searchBtn.setImageResource(R.drawable.btn_map);

            supermarketListLayout.setVisibility(View.VISIBLE);
            shopListView.setVisibility(View.GONE);

            progressDialog.show();
            getSuperMarketList("0", UUConstants.NUMBER_OF_LOAD_IN_LIST, 0, globalDataManager.mLatitude, globalDataManager.mLongitude);
        } else {
            progressDialog.show();
            getAllShopListPageByPage(shopMainId, shopSubId, "0", UUConstants.NUMBER_OF_LOAD_IN_LIST,
                    shopListOrder, globalDataManager.mLatitude, globalDataManager.mLongitude);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only redraws the shop rows when returning while logged in; no data is reloaded.
        if (globalDataManager.isLoggedIn) {
            shopListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view identity. sortMenuLayout opens with one of its two menus, and it
        // closes on a tap on menuBottomView, on opening search, or on a pick from either menu.
        if (v == backBtn) {
            finish();
        } else if (v == searchBtn) {
            sortMenuLayout.setVisibility(View.GONE);

            // While the supermarket list shows, this button hands the loaded supermarkets to the
            // map screen through GlobalDataManager. Otherwise it toggles search mode.
            if (isShowingSuper) {
                globalDataManager.vicinityShopList = supermarketList;
                Intent intent = new Intent(this, VicinityMapActivity.class);
                intent.putExtra("title", "超市");
                startActivity(intent);
            } else {
                // SEARCH BUTTON.
                if (searchKeyEdit.getVisibility() == View.GONE) {
                    // The matches start as the whole loaded list, so opening search shows the same
                    // rows until a keyword is typed.
                    isSearching = true;
                    matchedShopDataList.clear();
                    matchedShopDataList.addAll(shopDataList);

                    // SHOW SEARCH LAYOUT.
                    searchKeyEdit.setVisibility(View.VISIBLE);
                    searchKeyEdit.requestFocus();
                    titleView.setVisibility(View.INVISIBLE);
                    sortItemLayout.setVisibility(View.GONE);
                    searchBtn.setImageResource(R.drawable.btn_close);
                    keyboardManager.showSoftInput(searchKeyEdit, 0);
                } else {
                    // Clearing the text below fires afterTextChanged with an empty key, which
                    // refills matchedShopDataList and refreshes the adapter. isSearching is
                    // already false by then, so shopDataList is what shows.
                    isSearching = false;
                    matchedShopDataList.clear();

                    // HIDE SEARCH LAYOUT.
                    searchKeyEdit.setVisibility(View.GONE);
                    searchKeyEdit.getText().clear();
                    titleView.setVisibility(View.VISIBLE);
                    sortItemLayout.setVisibility(View.VISIBLE);
                    searchBtn.setImageResource(R.drawable.ic_search_white);
                    keyboardManager.hideSoftInputFromWindow(searchKeyEdit.getWindowToken(), 0);
                }
            }
        } else if (v == categorySortView) {
            // The arrows flip to show which of the two menus is open.
            curCategoryNameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_up_gray, 0);
            smartFilterTitleview.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_down_gray, 0);
            sortMenuLayout.setVisibility(View.VISIBLE);
            categoryMenuLayout.setVisibility(View.VISIBLE);
            smartFilterMenuLayout.setVisibility(View.GONE);

        } else if (v == smartFilterView) {
            // The sort menu is not offered while the supermarket list shows, because supermarket
            // requests always use order 0.
            if (!isShowingSuper) {
                smartFilterTitleview.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_up_gray, 0);
                curCategoryNameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_down_gray, 0);
                sortMenuLayout.setVisibility(View.VISIBLE);
                categoryMenuLayout.setVisibility(View.GONE);
                smartFilterMenuLayout.setVisibility(View.VISIBLE);
            }
        } else if (v == menuBottomView) {
            sortMenuLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the main categories once. On success the array replaces mainCategoryList on the UI
     * thread and, when it is not empty, starts the sub-category fetch, which walks this list.
     */
    private void getMainCategoryList() {
        new Thread() {
            // Kept as a field of the thread so that the runnable posted to the UI thread can read
            // the reply.
            HttpResponseData responseData;

            public void run() {
                HttpUtility utility = new HttpUtility();
                String restURL = "http://203.0.113.1/backend/index.php/mobile/shop/shop_category_main_list";

                try {
                    // A null reply counts as no connection and is reported by a toast. A status
                    // outside 200 to 299, a status field not equal to SUCCESS, or any exception is
                    // dropped without notice.
                    responseData = utility.sendPostData(restURL, null);
                    if (responseData != null) {
                        if ((responseData.getStatusCode() >= 200) && (responseData.getStatusCode() < 300)) {
                            JSONObject resJsonData = new JSONObject(responseData.getResponseContent());
                            if (resJsonData.getInt("status") == UUConstants.SUCCESS) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            JSONObject resJsonData = new JSONObject(responseData.getResponseContent());
                                            mainCategoryList = resJsonData.getJSONArray("maincategorylist");
                                            if (mainCategoryList.length() > 0) {
                                                getSubCategoriesList();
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
                                UUToast.showToast(SquareClassificationActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
                            }
                        });
                    }
                } catch (Exception e) {
                }
            }
        }.start();
    }

    /**
     * Requests each main category's sub categories one after another on a single thread, appending
     * them to subCategoriesList in order. It reads mainCategoryList from the worker thread. A main
     * category clicked before its entry arrives gets an empty sub list.
     */
    private void getSubCategoriesList() {
        new Thread() {
            HttpResponseData responseData;

            public void run() {
                HttpUtility httpUtility = new HttpUtility();

                for (int i=0; i<mainCategoryList.length(); i++) {
                    try {
                        String mainCategoryId = mainCategoryList.getJSONObject(i).getString("id");

                        String restURL = "http://203.0.113.1/backend/index.php/mobile/shop/shop_category_sub_list";
                        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                        // Each request carries only the main category id; a failure on one id does
                        // not stop the loop from going on to the next.
                        params.add(new KeyValuePair("maincategoryid", mainCategoryId));

                        responseData = httpUtility.sendPostData(restURL, params);
                        if (responseData != null) {
                            if ((responseData.getStatusCode() >= 200) && (responseData.getStatusCode() < 300)) {
                                JSONObject resJsonData = new JSONObject(responseData.getResponseContent());
                                if (resJsonData.getInt("status") == UUConstants.SUCCESS) {
                                    JSONArray subCategoryList = resJsonData.getJSONArray("subcategorylist");
                                    subCategoriesList.add(subCategoryList);
                                }
                            }
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UUToast.showToast(SquareClassificationActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
                                }
                            });
                        }
                    } catch (Exception e) {
                    }
                    // A failed request still takes its place, so entry i stays main category i's.
                    if (subCategoriesList.size() == i) {
                        subCategoriesList.add(new JSONArray());
                    }
                }
            }
        }.start();
    }

    /**
     * Loads the sort options. On success the first option's label becomes the filter header and
     * the menu redraws. An empty list throws at getJSONObject(0), which is caught after the list
     * is already assigned, so the header and menu are left as they were.
     */
    private void getSmartFilterList() {
        new Thread() {
            HttpResponseData responseData;

            public void run() {
                HttpUtility utility = new HttpUtility();
                String restURL = "http://203.0.113.1/backend/index.php/mobile/shop/shop_order_list";

                try {
                    responseData = utility.sendPostData(restURL, null);
                    if (responseData != null) {
                        if ((responseData.getStatusCode() >= 200) && (responseData.getStatusCode() < 300)) {
                            JSONObject resJsonData = new JSONObject(responseData.getResponseContent());
                            if (resJsonData.getInt("status") == UUConstants.SUCCESS) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            JSONObject resJsonData = new JSONObject(responseData.getResponseContent());
                                            smartFilterList = resJsonData.getJSONArray("orderlist");
                                            smartFilterTitleview.setText(smartFilterList.getJSONObject(0).getString("shop_order") + "");
                                            smartFilterListAdapter.notifyDataSetChanged();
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
                                UUToast.showToast(SquareClassificationActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
                            }
                        });
                    }
                } catch (Exception e) {
                }
            }
        }.start();
    }

    /**
     * An empty key is handled locally by showing every loaded shop from the top. Any other key
     * goes to the search endpoint with the main category id and the current location; the sub id
     * and sort order are not sent.
     */
    private void searchShop(final String searchKey) {
        matchedShopDataList.clear();

        // Display full list.
        if (searchKey.isEmpty()) {
            matchedShopDataList.addAll(shopDataList);

            shopListView.setSelection(0);
            shopListAdapter.notifyDataSetChanged();
        } else {
            // Each non-empty edit shows the dialog and starts its own request thread, and each
            // such thread dismisses the dialog in its finally step.
            progressDialog.show();

            new Thread() {
                HttpResponseData responseData;

                public void run() {
                    HttpUtility httpUtility = new HttpUtility();

                    try {
                        String restURL = "http://203.0.113.1/backend/index.php/mobile/shop/shop_search_shop_list";
                        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                        params.add(new KeyValuePair("maincategoryid", shopMainId));
                        params.add(new KeyValuePair("shopkeyword", searchKey));
                        params.add(new KeyValuePair("mylaltitude", globalDataManager.mLatitude + ""));
                        params.add(new KeyValuePair("mylongitude", globalDataManager.mLongitude + ""));

                        responseData = httpUtility.sendPostData(restURL, params);
                        if (responseData != null) {
                            if ((responseData.getStatusCode() >= 200) && (responseData.getStatusCode() < 300)) {
                                JSONObject resJsonData = new JSONObject(responseData.getResponseContent());
                                if (resJsonData.getInt("status") == UUConstants.SUCCESS) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                JSONObject resJsonData = new JSONObject(responseData.getResponseContent());
                                                JSONArray searchArray = resJsonData.getJSONArray("searchshoplist");
                                                // An answer for a keyword since changed is dropped, and the
                                                // one for the current keyword replaces the matches.
                                                if (searchKey.equals(searchKeyEdit.getText().toString())) {
                                                    matchedShopDataList.clear();
                                                    for (int i = 0; i < searchArray.length(); i++) {
                                                        matchedShopDataList.add(searchArray.getJSONObject(i));
                                                    }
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
                                    UUToast.showToast(SquareClassificationActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
                                }
                            });
                        }
                    } catch (Exception e) {
                    } finally {
                        // Runs for every outcome and after any result runnable posted above it, so
                        // the list is refreshed and scrolled to the top even when the reply was
                        // dropped.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                shopListView.setSelection(0);
                                shopListAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }.start();
        }
    }

    /**
     * Requests one page of shops for the given ids, offset, size, order and location. With
     * loadingMore false the reply replaces shopDataList and scrolls to the top. With it true the
     * page is appended, and an empty page clears isShopLoadable. Callers show the progress dialog
     * before calling.
     */
    private void getAllShopListPageByPage(final String shopMainId, final String shopSubId, final String startId, final int number, final int order, final double lat, final double log) {
        // The flags are reset before the request so that the search button and paging treat the
        // screen as the shop list at once, even while it is still loading.
        isShowingSuper = false;
        isShowingNew = false;
        final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new KeyValuePair("maincategoryid", shopMainId));
        params.add(new KeyValuePair("subcategoryid", shopSubId));
        params.add(new KeyValuePair("startid", startId));
        params.add(new KeyValuePair("number", number + ""));
        params.add(new KeyValuePair("order", order + ""));
        params.add(new KeyValuePair("mylaltitude", lat + ""));
        params.add(new KeyValuePair("mylongitude", log + ""));

        new Thread() {
            HttpResponseData responseData;

            public void run() {
                HttpUtility httpUtility = new HttpUtility();

                try {
                    String restURL = "http://203.0.113.1/backend/index.php/mobile/shop/shop_list";
                    responseData = httpUtility.sendPostData(restURL, params);
                    if (responseData != null) {
                        if ((responseData.getStatusCode() >= 200) && (responseData.getStatusCode() < 300)) {
                            JSONObject resJsonData = new JSONObject(responseData.getResponseContent());
                            if (resJsonData.getInt("status") == UUConstants.SUCCESS) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            JSONObject resJsonData = new JSONObject(responseData.getResponseContent());
                                            JSONArray shopArray = resJsonData.getJSONArray("shoplist");

                                            // loadingMore is read when the reply is applied, so it
                                            // is that moment's state that decides between append
                                            // and replace.
                                            if (loadingMore) {
                                                if (shopArray.length() > 0) {
                                                    for (int i = 0; i < shopArray.length(); i++) {
                                                        shopDataList.add(shopArray.getJSONObject(i));
                                                    }
                                                } else {
                                                    isShopLoadable = false;
                                                }
                                            } else {
                                                shopDataList.clear();
                                                for (int i = 0; i < shopArray.length(); i++) {
                                                    shopDataList.add(shopArray.getJSONObject(i));
                                                }
                                            }

                                            shopListAdapter.notifyDataSetChanged();

                                            // Only a fresh load jumps back to the first row; an
                                            // appended page keeps the scroll position.
                                            if (!loadingMore) {
                                                shopListView.setSelection(0);
                                            }

                                            loadingMore = false;
                                        } catch (JSONException e) {
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        // With no reply, the page load is over, so paging may try again on the
                        // next scroll.
                        loadingMore = false;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UUToast.showToast(SquareClassificationActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
                            }
                        });
                    }
                } catch (Exception e) {
                    loadingMore = false;
                } finally {
                    // Posted in finally, so the progress dialog is dismissed and the page load ended
                    // after success, error and exception alike, a reply whose status is not 200
                    // included. Being posted after the list update, it runs after it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            loadingMore = false;
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Loads today's registered shops in a single request with no parameters and replaces
     * shopDataList. No location, category or order is sent, and isShowingNew then blocks paging.
     */
    private void getNewShopListToday() {
        isShowingSuper = false;
        isShowingNew = true;
        new Thread() {
            HttpResponseData responseData;

            public void run() {
                HttpUtility utility = new HttpUtility();
                String restURL = "http://203.0.113.1/backend/index.php/mobile/shop/shop_today_registered_list";

                try {
                    responseData = utility.sendPostData(restURL, null);
                    if (responseData != null) {
                        if ((responseData.getStatusCode() >= 200) && (responseData.getStatusCode() < 300)) {
                            JSONObject resJsonData = new JSONObject(responseData.getResponseContent());
                            if (resJsonData.getInt("status") == UUConstants.SUCCESS) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            JSONObject resJsonData = new JSONObject(responseData.getResponseContent());
                                            JSONArray shopArray = resJsonData.getJSONArray("shoplist");
                                            shopDataList.clear();
                                            for (int i = 0; i < shopArray.length(); i++) {
                                                shopDataList.add(shopArray.getJSONObject(i));
                                            }

                                            // Always scrolls to the top, since this list is never
                                            // appended to.
                                            shopListView.setSelection(0);
                                            shopListAdapter.notifyDataSetChanged();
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
                                UUToast.showToast(SquareClassificationActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
                            }
                        });
                    }
                } catch (Exception e) {
                } finally {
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
     * Loads supermarkets with issuper set to "1" and no category ids. A fresh load swaps in the
     * returned array as supermarketList; a next page appends each shop with put, and an empty page
     * clears isSuperLoadable.
     */
    private void getSuperMarketList(final String startId, final int number, final int order, final double lat, final double log) {
        // Set before the request so that the search button acts as the map entry right away;
        // isShowingNew keeps whatever value it had.
        isShowingSuper = true;
        final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new KeyValuePair("startid", startId));
        params.add(new KeyValuePair("number", number + ""));
        params.add(new KeyValuePair("order", order + ""));
        params.add(new KeyValuePair("mylaltitude", lat + ""));
        params.add(new KeyValuePair("mylongitude", log + ""));
        params.add(new KeyValuePair("issuper", "1"));

        new Thread() {
            HttpResponseData responseData;

            public void run() {
                HttpUtility httpUtility = new HttpUtility();

                try {
                    String restURL = "http://203.0.113.1/backend/index.php/mobile/shop/shop_list";
                    responseData = httpUtility.sendPostData(restURL, params);
                    if (responseData != null) {
                        if ((responseData.getStatusCode() >= 200) && (responseData.getStatusCode() < 300)) {
                            JSONObject resJsonData = new JSONObject(responseData.getResponseContent());
                            if (resJsonData.getInt("status") == UUConstants.SUCCESS) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            JSONObject resJsonData = new JSONObject(responseData.getResponseContent());
                                            JSONArray array = resJsonData.getJSONArray("shoplist");

                                            if (loadingMore) {
                                                if (array.length() > 0) {
                                                    for (int i=0; i<array.length(); i++) {
                                                        supermarketList.put(array.getJSONObject(i));
                                                    }
                                                } else {
                                                    isSuperLoadable = false;
                                                }
                                            } else {
                                                // Replacing the reference is enough, because the
                                                // adapter and the map button read the field each
                                                // time.
                                                supermarketList = array;
                                            }

                                            superMarketListAdapter.notifyDataSetChanged();
                                            loadingMore = false;
                                        } catch (JSONException e) {
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        loadingMore = false;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UUToast.showToast(SquareClassificationActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
                            }
                        });
                    }
                } catch (Exception e) {
                    loadingMore = false;
                } finally {
                    // Any other failure, such as a status other than 200, ends it here.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            loadingMore = false;
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Binds cell_shop_item rows from whichever list isSearching selects. getItem returns null and
     * getItemId returns 0, so the click handlers read the lists by position instead.
     */
    class ShopListAdapter extends BaseAdapter {
        Activity context;

        public ShopListAdapter(Activity context) {
            super();
            this.context = context;
        }

        public int getCount() {
            return isSearching ? matchedShopDataList.size() : shopDataList.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            LayoutInflater inflater = context.getLayoutInflater();
            final ViewHolder viewHolder;

            // Inflates the row and caches its child views in a holder on first use; recycled rows
            // take the holder back from their tag.
            if (rowView == null) {
                rowView = inflater.inflate(R.layout.cell_shop_item, null, true);
                viewHolder = new ViewHolder();
                viewHolder.imageView = (ImageView) rowView.findViewById(R.id.imageView);
                viewHolder.titleView = (TextView) rowView.findViewById(R.id.title_view);
                viewHolder.infoView = (TextView) rowView.findViewById(R.id.info_view);
                viewHolder.percentView = (TextView) rowView.findViewById(R.id.percentView);
                viewHolder.likeCountView = (TextView) rowView.findViewById(R.id.likeCountView);
                viewHolder.creditFlagView = (ImageView) rowView.findViewById(R.id.creditFlagItem);
                viewHolder.wifiFlagView = (ImageView) rowView.findViewById(R.id.wifiFlagItem);
                viewHolder.fullDiscountFlagView = (ImageView) rowView.findViewById(R.id.fullDiscountFlagItem);
                viewHolder.foodDiscountFlagView = (ImageView) rowView.findViewById(R.id.foodDiscountFlagItem);
                viewHolder.alltimeFlagView = (ImageView) rowView.findViewById(R.id.alltimeFlagItem);
                rowView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) rowView.getTag();
            }

            try {
                JSONObject shopDetailInfoObj;
                if (isSearching) {
                    shopDetailInfoObj = matchedShopDataList.get(position);
                } else {
                    shopDetailInfoObj = shopDataList.get(position);
                }

                // The server's image path is appended to the host prefix. Glide caches the bitmap
                // as PNG at quality 50 and shows the empty-shop image if the load fails.
                Glide.with(SquareClassificationActivity.this).load("http://203.0.113.1" + shopDetailInfoObj.getString("detail_image1")).asBitmap()
                        .encoder(new BitmapEncoder(Bitmap.CompressFormat.PNG,50)).error(R.drawable.img_shop_empty).into(viewHolder.imageView);
                viewHolder.titleView.setText(shopDetailInfoObj.getString("name"));
                viewHolder.infoView.setText(shopDetailInfoObj.getString("feature"));
                // The upercent value is shown with a percent sign appended, so "85" shows as
                // "85%".
                viewHolder.percentView.setText(shopDetailInfoObj.getString("upercent") + "%");
                viewHolder.likeCountView.setText(shopDetailInfoObj.getString("favor_number"));

                // Each flag is on only when the field equals 1. Both branches set an image, so a
                // recycled row never keeps the previous shop's flag.
                if (shopDetailInfoObj.getInt("card") == 1) {
                    viewHolder.creditFlagView.setImageResource(R.drawable.flag_credit_on);
                } else {
                    viewHolder.creditFlagView.setImageResource(R.drawable.flag_credit_off);
                }

                if (shopDetailInfoObj.getInt("wifi") == 1) {
                    viewHolder.wifiFlagView.setImageResource(R.drawable.flag_wifi_on);
                } else {
                    viewHolder.wifiFlagView.setImageResource(R.drawable.flag_wifi_off);
                }

                if (shopDetailInfoObj.getInt("discount_all") == 1) {
                    viewHolder.fullDiscountFlagView.setImageResource(R.drawable.flag_full_discount_on);
                } else {
                    viewHolder.fullDiscountFlagView.setImageResource(R.drawable.flag_full_discount_off);
                }

                if (shopDetailInfoObj.getInt("discount_vegetable") == 1) {
                    viewHolder.foodDiscountFlagView.setImageResource(R.drawable.flag_food_discount_on);
                } else {
                    viewHolder.foodDiscountFlagView.setImageResource(R.drawable.flag_food_discount_off);
                }

                if (shopDetailInfoObj.getInt("allday") == 1) {
                    viewHolder.alltimeFlagView.setImageResource(R.drawable.flag_alltime_on);
                } else {
                    viewHolder.alltimeFlagView.setImageResource(R.drawable.flag_alltime_off);
                }
            } catch (JSONException e) {

            }

            return rowView;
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

    /**
     * Draws the two fixed rows followed by one row per server category, highlighting the row at
     * selectedMainCategoryPos.
     */
    class MainCategoryListAdapter extends BaseAdapter {
        Activity context;

        public MainCategoryListAdapter(Activity context) {
            super();
            this.context = context;
        }

        public int getCount() {
            // Two fixed entries (all categories, new shops) precede the server categories.
            return mainCategoryList.length() + 2;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            LayoutInflater inflater = context.getLayoutInflater();
            final ViewHolder viewHolder;

            if (rowView == null) {
                rowView = inflater.inflate(R.layout.cell_shop_main_category, null, true);
                viewHolder = new ViewHolder();
                viewHolder.contentLayout = (RelativeLayout) rowView.findViewById(R.id.contentLayout);
                viewHolder.imageView = (ImageView) rowView.findViewById(R.id.categoryIconView);
                viewHolder.categoryNameView = (TextView) rowView.findViewById(R.id.categoryNameView);
                rowView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) rowView.getTag();
            }

            // The colors are set on every bind because rows are recycled. The selected row gets a
            // white background with darker text, and every other row a light gray background with
            // lighter text.
            if (position == selectedMainCategoryPos) {
                viewHolder.contentLayout.setBackgroundColor(Color.WHITE);
                viewHolder.categoryNameView.setTextColor(Color.parseColor("#333333"));
            } else {
                viewHolder.contentLayout.setBackgroundColor(Color.parseColor("#fafafa"));
                viewHolder.categoryNameView.setTextColor(Color.parseColor("#666666"));
            }

            try {
                // The two fixed rows have built-in icons and names, while a server row reads its
                // name from mainCategoryList at position - 2.
                if (position == 0) {
                    viewHolder.imageView.setImageResource(R.drawable.ic_category_all);
                    viewHolder.categoryNameView.setText("全部分类");
                } else if (position == 1) {
                    viewHolder.imageView.setImageResource(R.drawable.ic_category_newstore);
                    viewHolder.categoryNameView.setText("新店");
                } else if (position > 1) {
                    String categoryName = mainCategoryList.getJSONObject(position - 2).getString("category");
                    viewHolder.categoryNameView.setText(categoryName);
                    // Icons are picked by exact category name, and only the five names compared
                    // here get an icon from this method.
                    if ("美食".equals(categoryName)) {
                        viewHolder.imageView.setImageResource(R.drawable.ic_category_food);
                    } else if ("休闲".equals(categoryName)) {
                        viewHolder.imageView.setImageResource(R.drawable.ic_category_leisure);
                    } else if ("超市".equals(categoryName)) {
                        viewHolder.imageView.setImageResource(R.drawable.ic_category_supermarket);
                    } else if ("丽人".equals(categoryName)) {
                        viewHolder.imageView.setImageResource(R.drawable.ic_category_women);
                    } else if ("生活".equals(categoryName)) {
                        viewHolder.imageView.setImageResource(R.drawable.ic_category_life);
                    }
                }
            } catch (JSONException e) {

            }

            return rowView;
        }

        class ViewHolder {
            RelativeLayout contentLayout;
            ImageView imageView;
            TextView categoryNameView;
        }
    }

    /**
     * Shows the names in whichever array subCategoryList points at; the main category click swaps
     * that reference before notifying this adapter.
     */
    class SubCategoryListAdapter extends BaseAdapter {
        Activity context;

        public SubCategoryListAdapter(Activity context) {
            super();
            this.context = context;
        }

        public int getCount() {
            return subCategoryList.length();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            LayoutInflater inflater = context.getLayoutInflater();
            final ViewHolder viewHolder;

            if (rowView == null) {
                rowView = inflater.inflate(R.layout.cell_shop_sub_category, null, true);
                viewHolder = new ViewHolder();
                viewHolder.categoryNameView = (TextView) rowView.findViewById(R.id.categoryNameView);
                rowView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) rowView.getTag();
            }

            try {
                String categoryName = subCategoryList.getJSONObject(position).getString("category");
                viewHolder.categoryNameView.setText(categoryName);
            } catch (JSONException e) {

            }

            return rowView;
        }

        class ViewHolder {
            TextView categoryNameView;
        }
    }

    /**
     * Lists the sort options by their shop_order label, reusing the sub-category cell layout. The
     * position of a row plus one is the order value the click sends.
     */
    class SmartFilterListAdapter extends BaseAdapter {
        Activity context;

        public SmartFilterListAdapter(Activity context) {
            super();
            this.context = context;
        }

        public int getCount() {
            return smartFilterList.length();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            LayoutInflater inflater = context.getLayoutInflater();
            final ViewHolder viewHolder;

            if (rowView == null) {
                rowView = inflater.inflate(R.layout.cell_shop_sub_category, null, true);
                viewHolder = new ViewHolder();
                viewHolder.categoryNameView = (TextView) rowView.findViewById(R.id.categoryNameView);
                rowView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) rowView.getTag();
            }

            try {
                String categoryName = smartFilterList.getJSONObject(position).getString("shop_order");
                viewHolder.categoryNameView.setText(categoryName);
            } catch (JSONException e) {

            }

            return rowView;
        }

        class ViewHolder {
            TextView categoryNameView;
        }
    }

    /**
     * Binds supermarket rows with image, name, phone number and distance, read from
     * supermarketList by position.
     */
    class SuperMarketListAdapter extends BaseAdapter {
        Activity context;

        public SuperMarketListAdapter(Activity context) {
            super();
            this.context = context;
        }

        public int getCount() {
            return supermarketList.length();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            LayoutInflater inflater = context.getLayoutInflater();
            final ViewHolder viewHolder;

            if (rowView == null) {
                rowView = inflater.inflate(R.layout.cell_supermarket_item, null, true);
                viewHolder = new ViewHolder();
                viewHolder.imageView = (ImageView) rowView.findViewById(R.id.imageView);
                viewHolder.marketNameView = (TextView) rowView.findViewById(R.id.titleView);
                viewHolder.phoneNumberView = (TextView) rowView.findViewById(R.id.phoneNumberView);
                viewHolder.distanceView = (TextView) rowView.findViewById(R.id.distanceView);
                rowView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) rowView.getTag();
            }

            try {
                JSONObject marketInfoObj = supermarketList.getJSONObject(position);

                // Uses the same image loading as the shop rows: host prefix plus server path, PNG
                // cache encoding at quality 50, and the empty-shop image on failure.
                Glide.with(SquareClassificationActivity.this).load("http://203.0.113.1" + marketInfoObj.getString("detail_image1")).asBitmap()
                        .encoder(new BitmapEncoder(Bitmap.CompressFormat.PNG,50)).error(R.drawable.img_shop_empty).into(viewHolder.imageView);
                viewHolder.marketNameView.setText(marketInfoObj.getString("name"));
                String phoneNumber = marketInfoObj.getString("phone_number");
                viewHolder.phoneNumberView.setText(phoneNumber);
                double distance = marketInfoObj.getDouble("distance");
                // The distance is multiplied by 1000 and printed with no decimals after a "<"
                // sign, so 0.35 shows as "<350" followed by the unit character.
                viewHolder.distanceView.setText(String.format("<%.0f米", distance * 1000));
            } catch (JSONException e) {
            }

            return rowView;
        }

        class ViewHolder {
            ImageView imageView;
            TextView marketNameView;
            TextView phoneNumberView;
            TextView distanceView;
        }
    }
}
