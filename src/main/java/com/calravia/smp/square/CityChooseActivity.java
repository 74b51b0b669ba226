/*
 * Two-step region picker. It loads the province list on open, loads the city list for a tapped
 * province, and when a city is tapped it stores that city's id as the shared regionCode and
 * returns RESULT_OK. Both loads go through loadList, which posts on a worker thread. Back on the
 * UI thread it replaces the matching JSONArray and refills that list's adapter with each entry's
 * "name", so row positions match array indexes. The progress dialog is shown before each request
 * and dismissed on every outcome.
 */
package com.calravia.smp.square;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.calravia.smp.GlobalDataManager;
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
import org.json.JSONObject;

public class CityChooseActivity extends Activity implements View.OnClickListener {
    private ProgressDialog progressDialog;
    private ImageButton backBtn;
    /**
     * Kept in step with provinceAdapter: row i of the province list is entry i here, which is how
     * a tapped position is mapped back to an id.
     */
    private JSONArray provinceList = new JSONArray();
    /**
     * Replaced each time a province's cities load; it pairs with cityAdapter the same way
     * provinceList pairs with provinceAdapter.
     */
    private JSONArray cityList = new JSONArray();
    private ArrayAdapter<String> provinceAdapter, cityAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city_choose);

        progressDialog = UUProgressDialog.getProgressDialog(this);

        backBtn = (ImageButton) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);

        provinceAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        cityAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);

        ListView provinceListView = (ListView) findViewById(R.id.provinceListView);
        provinceListView.setAdapter(provinceAdapter);
        provinceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                // The position indexes provinceList directly; for example, tapping the third row
                // sends the "id" of entry 2 as provinceid.
                params.add(new KeyValuePair("provinceid", provinceList.optJSONObject(position).optString("id")));
                // The city list is loaded into the second ListView, and the province list stays on
                // screen.
                loadList("http://203.0.113.10/backend/index.php/mobile/area/area_city_list", params, "citylist");
            }
        });

        ListView cityListView = (ListView) findViewById(R.id.cityListView);
        cityListView.setAdapter(cityAdapter);
        cityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Only the result code goes back to the caller; the chosen id itself travels
                // through the shared GlobalDataManager, set here before finishing.
                GlobalDataManager.getSharedGlobalDataManager().regionCode = cityList.optJSONObject(position).optString("id");
                setResult(RESULT_OK);
                finish();
            }
        });

        // The province endpoint takes no parameters, hence the empty list; the key "provincelist"
        // sends the reply to the province side.
        loadList("http://203.0.113.10/backend/index.php/mobile/area/area_province_list", new ArrayList<NameValuePair>(), "provincelist");
    }

    /**
     * The key does two jobs: it names the JSON array to read from the reply, and it picks the
     * target list. "provincelist" updates the province list and adapter, and any other key updates
     * the city ones. Must be called on the UI thread, because it shows the dialog directly.
     */
    private void loadList(final String url, final ArrayList<NameValuePair> params, final String key) {
        progressDialog.show();
        new Thread() {
            // Held in a field of the anonymous thread only so run can assign it; nothing outside
            // this thread reads it.
            HttpResponseData responseData;

            @Override
            public void run() {
                HttpUtility httpUtility = new HttpUtility();
                try {
                    responseData = httpUtility.sendPostData(url, params);
                    if (responseData != null) {
                        if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
                            final JSONObject resJsonData = new JSONObject(responseData.getResponseContent());
                            // Any status other than success loads nothing; only the finally
                            // block's dismiss runs.
                            if (resJsonData.getInt("status") == UUConstants.SUCCESS) {
                                final JSONArray list = resJsonData.getJSONArray(key);
                                // The arrays and adapters are touched only on the UI thread, so
                                // the click handlers never see a list and its adapter out of step.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Defaults to the province adapter; the else branch
                                        // switches to the city side for every key other than
                                        // "provincelist".
                                        ArrayAdapter<String> adapter = provinceAdapter;
                                        if (key.equals("provincelist")) {
                                            provinceList = list;
                                        } else {
                                            cityList = list;
                                            adapter = cityAdapter;
                                        }
                                        // Clearing first makes a reload replace the rows; without
                                        // it, picking a second province would append its cities
                                        // after the first one's.
                                        adapter.clear();
                                        // Each entry's "name" becomes row i; a missing name shows
                                        // as an empty row.
                                        for (int i = 0; i < list.length(); i++)
                                            adapter.add(list.optJSONObject(i).optString("name"));
                                    }
                                });
                            }
                        }
                    } else {
                        // A null response means no connection result at all, so a short toast is
                        // shown; the dialog is still dismissed by the finally block.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UUToast.showToast(CityChooseActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
                            }
                        });
                    }
                } catch (Exception e) {
                } finally {
                    // Runs after success, non-2xx, null and caught exceptions alike. Because this
                    // thread posts the list refill before this dismiss, the rows are in place by
                    // the time the dialog goes away.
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
    public void onClick(View v) {
        // back_btn is the only view using this listener; the list rows have their own item
        // listeners.
        if (v == backBtn) {
            finish();
        }
    }
}
