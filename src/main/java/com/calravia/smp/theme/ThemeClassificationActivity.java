/*
 * Shows a two-pane category browser: a list of main categories fetched from the server and a grid
 * of the sub categories of the chosen one. onCreate fetches the main list on a worker thread,
 * swaps it in on the UI thread, and preselects the category whose id the caller passed, which
 * triggers getSubCategoryList. Tapping a main row refetches the grid. Tapping a grid cell opens
 * TodayNewProductActivity with both ids. Both adapters read the shared arrays and selection fields
 * directly, so every change is a field swap followed by notifyDataSetChanged on the UI thread.
 */
package com.calravia.smp.theme;

import android.app.Activity;
import android.app.ProgressDialog;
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapEncoder;
import com.calravia.smp.R;
import com.calravia.smp.UUConstants;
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

public class ThemeClassificationActivity extends Activity implements View.OnClickListener {
    private ImageButton backBtn;
    private ListView mainCategoryListView;
    private MainCategoryListAdapter mainCategoryListAdapter;
    private SubCategoryGridAdapter subCategoryGridAdapter;
    private GridView subCategoryGridView;
    private TextView categoryTitleView;
    /**
     * Starts empty so the list shows no rows until the first successful fetch; it is replaced
     * whole on the UI thread rather than edited in place.
     */
    private JSONArray mainCategoryArray = new JSONArray();
    /**
     * Replaced only by the UI-thread callback in getSubCategoryList, so the grid reflects the last
     * accepted reply.
     */
    private JSONArray subCategoryArray = new JSONArray();
    private ProgressDialog progressDialog;
    /**
     * -1 matches no row position in getView, so nothing is highlighted until a row is chosen or
     * preselected.
     */
    private int selectedMainCategoryPos = -1;
    /**
     * Seeded from the caller's extra and so may be null. It is overwritten on each list tap,
     * compared by getSubCategoryList to drop stale replies, and forwarded to the product screen.
     */
    private String selectedMainCategoryId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme_classification);

        // One dialog serves the whole screen; it only covers the initial main-category request,
        // not the sub-category fetches.
        progressDialog = UUProgressDialog.getProgressDialog(this);

        backBtn = (ImageButton) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);

        selectedMainCategoryId = this.getIntent().getStringExtra("mainCategoryId");

        mainCategoryListView = (ListView) findViewById(R.id.mainCategoryListView);
        mainCategoryListAdapter = new MainCategoryListAdapter(this);
        mainCategoryListView.setAdapter(mainCategoryListAdapter);
        mainCategoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    JSONObject selectedObj = mainCategoryArray.getJSONObject(position);
                    // The id must be stored before getSubCategoryList starts, because its UI
                    // callback compares the reply's id with this field; a slower reply from an
                    // earlier tap then fails that check and is dropped.
                    selectedMainCategoryId = selectedObj.getString("id");
                    getSubCategoryList(selectedObj.getString("id"));
                    categoryTitleView.setText(selectedObj.getString("category"));
                } catch (JSONException e) {
                }
                // These run even when reading the JSON fails, so the highlight can move while the
                // title and grid still show the previous category.
                selectedMainCategoryPos = position;
                mainCategoryListAdapter.notifyDataSetChanged();
            }
        });

        categoryTitleView = (TextView) findViewById(R.id.categoryTitleView);

        subCategoryGridView = (GridView) findViewById(R.id.gridView);
        subCategoryGridAdapter = new SubCategoryGridAdapter(this);
        subCategoryGridView.setAdapter(subCategoryGridAdapter);
        // Cells index subCategoryArray by position, so the array must not change between drawing
        // and tapping without a notify.
        subCategoryGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    JSONObject tempObj = subCategoryArray.getJSONObject(position);
                    String selectedSubCategoryId = tempObj.getString("id");
                    Intent intent = new Intent(ThemeClassificationActivity.this, TodayNewProductActivity.class);
                    intent.putExtra("mainCategoryId", selectedMainCategoryId);
                    intent.putExtra("subCategoryId", selectedSubCategoryId);
                    // Request code 100 is not checked in onActivityResult; only the result code
                    // matters there.
                    startActivityForResult(intent, 100);
                } catch (JSONException e) {
                }
            }
        });

        // Shown before the thread starts, and dismissed in that thread's finally block on every
        // path.
        progressDialog.show();
        new Thread() {
            HttpResponseData responseData;

            @Override
            public void run() {
                HttpUtility utility = new HttpUtility();
                try {
                    responseData = utility.sendPostData("http://203.0.113.10/backend/index.php/mobile/cgoods/cgoods_main_category_list", null);
                    if (responseData != null) {
                        // Only 2xx bodies are parsed; other HTTP codes fall through with no toast,
                        // and only the dialog is dismissed.
                        if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
                            final JSONObject resJsonData = new JSONObject(responseData.getResponseContent());
                            int statusCode = resJsonData.getInt("status");
                            // Any server status other than SUCCESS leaves the list empty without a
                            // message.
                            if (statusCode == UUConstants.SUCCESS) {
                                // The array is swapped on the UI thread, and the list told, whether
                                // or not a category is preselected below.
                                final JSONArray categories = resJsonData.getJSONArray("maincategorylist");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mainCategoryArray = categories;
                                        mainCategoryListAdapter.notifyDataSetChanged();
                                    }
                                });
                                // Preselect the main category passed in by the caller and load its sub categories
                                for (int i=0; i<categories.length(); i++) {
                                    // Without a "mainCategoryId" extra this call throws, the outer
                                    // catch absorbs it, and the list shows with nothing selected.
                                    if (selectedMainCategoryId.equals(categories.getJSONObject(i).getString("id"))){
                                        // Example: with ids "3", "7", "9" and extra "7", the loop
                                        // stops at i = 1, so row 1 is highlighted, the title is
                                        // set, and the sub categories of "7" are requested.
                                        selectedMainCategoryPos = i;
                                        final String selectedCategoryName = categories.getJSONObject(i).getString("category");
                                        // Safe to call from this worker thread, since
                                        // getSubCategoryList starts its own thread and touches
                                        // views only through runOnUiThread.
                                        getSubCategoryList(selectedMainCategoryId);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                categoryTitleView.setText(selectedCategoryName);
                                                mainCategoryListAdapter.notifyDataSetChanged();
                                            }
                                        });
                                        // Only the first row with a matching id is selected.
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        // Only a null response produces the toast; parse failures and non-success
                        // statuses stay silent.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UUToast.showToast(ThemeClassificationActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
                            }
                        });
                    }
                } catch (Exception e) {
                } finally {
                    // Dismissal is posted to the UI thread because the dialog cannot be touched
                    // from this worker thread, and it sits in finally so exceptions still clear
                    // it.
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_FIRST_USER from the product screen is passed up and this screen also closes, so
        // the whole chain unwinds. Any other result keeps the category browser open.
        if (resultCode == RESULT_FIRST_USER) {
            setResult(RESULT_FIRST_USER);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == backBtn) {
            // The back button reports RESULT_CANCELED, which does not trigger the unwinding that
            // RESULT_FIRST_USER causes in a caller written like onActivityResult above.
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Fetches the sub categories of the given main category on a background thread. It replaces
     * the grid contents only on a successful response for the main category still chosen.
     */
    private void getSubCategoryList(final String mainCategoryId) {
        new Thread() {
            HttpResponseData responseData;

            @Override
            public void run() {
                final ArrayList<NameValuePair> pairs = new ArrayList<>();
                // The request sends a single form field, the main category id.
                pairs.add(new KeyValuePair("maincategoryid", mainCategoryId));
                HttpUtility utility = new HttpUtility();
                try {
                    responseData = utility.sendPostData("http://203.0.113.10/backend/index.php/mobile/cgoods/cgoods_sub_category_list", pairs);
                    if (responseData != null) {
                        if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
                            final JSONObject resJsonData = new JSONObject(responseData.getResponseContent());
                            int statusCode = resJsonData.getInt("status");
                            // When the status is not SUCCESS, or an exception occurs, the grid
                            // keeps its previous contents and no message is shown.
                            if (statusCode == UUConstants.SUCCESS) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // An answer for a category no longer chosen is dropped.
                                        if (!mainCategoryId.equals(selectedMainCategoryId)) {
                                            return;
                                        }
                                        try {
                                            // If the key is missing, the old array stays in place
                                            // but the notify below still runs.
                                            subCategoryArray = resJsonData.getJSONArray("subcategorylist");
                                        } catch (JSONException e) {
                                        }
                                        subCategoryGridAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        }
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UUToast.showToast(ThemeClassificationActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
                            }
                        });
                    }
                } catch (Exception e) {
                }
            }
        }.start();

    }

    class MainCategoryListAdapter extends BaseAdapter {

        Activity context;

        public MainCategoryListAdapter(Activity context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // The count follows the shared field, so replacing the array and notifying is what
            // refreshes the list.
            return mainCategoryArray.length();
        }

        @Override
        public Object getItem(int position) {
            // Click handlers read the arrays by position directly, so getItem and getItemId are
            // not used by this screen.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater mInflator = context.getLayoutInflater();
            ViewHolder holder;
            if (convertView == null) {
                // Inflated with no parent, then tagged with its holder so recycled rows skip the
                // view lookups.
                convertView = mInflator.inflate(R.layout.cell_goods_main_category, null, true);
                holder = new ViewHolder();
                holder.selectionFlagView = (TextView) convertView.findViewById(R.id.selectionFlagView);
                holder.categoryNameView = (TextView) convertView.findViewById(R.id.categoryNameView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            try {
                JSONObject selectedObj = mainCategoryArray.getJSONObject(position);
                holder.categoryNameView.setText(selectedObj.getString("category"));
            } catch (JSONException e) {
            }

            // Both branches set visibility and background on every bind, so a recycled row never
            // keeps another row's highlight: opaque white when selected, fully transparent
            // otherwise.
            if (position == selectedMainCategoryPos) {
                holder.selectionFlagView.setVisibility(View.VISIBLE);
                convertView.setBackgroundColor(0xFFFFFFFF);
            } else {
                holder.selectionFlagView.setVisibility(View.GONE);
                convertView.setBackgroundColor(0x00000000);
            }

            return convertView;
        }

        class ViewHolder {
            TextView selectionFlagView, categoryNameView;
        }
    }

    class SubCategoryGridAdapter extends BaseAdapter {

        Activity context;

        public SubCategoryGridAdapter(Activity context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // The count follows subCategoryArray, which getSubCategoryList swaps before notifying.
            return subCategoryArray.length();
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

            ViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cell_goods_sub_category, null, true);
                holder = new ViewHolder();
                holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
                holder.categoryNameView = (TextView) convertView.findViewById(R.id.subCategoryNameView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            try {
                JSONObject tempObj = subCategoryArray.getJSONObject(position);
                // The icon value is a path appended to the server host. Loading into the holder's
                // ImageView lets Glide replace any earlier request on a recycled cell, and the
                // encoder makes cached bitmaps PNG at quality 100.
                Glide.with(ThemeClassificationActivity.this).load("http://203.0.113.10"+tempObj.getString("icon"))
                        .asBitmap()
                        .encoder(new BitmapEncoder(Bitmap.CompressFormat.PNG, 100))
                        .into(holder.imageView);
                holder.categoryNameView.setText(tempObj.getString("category"));
            } catch (JSONException e) {
            }

            return convertView;
        }

        class ViewHolder {
            TextView categoryNameView;
            ImageView imageView;
        }
    }

}
