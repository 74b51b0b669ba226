/*
 * Shows the current member's drivers in a list, with a detail overlay from which a driver can be
 * phoned. onCreate wires the views and then posts the member id on a background thread. On a 2xx
 * reply whose JSON status equals UUConstants.SUCCESS, it swaps the "driverlist" array into
 * driverInfoList on the UI thread and notifies the adapter, which reads that field for its row
 * count and row contents. Tapping a row fills the shared detail views from the same array and
 * shows the overlay, and tapping the overlay hides it. The call button reads the number back from
 * phoneNumberView to build both the confirmation dialog and the call intent.
 */
package com.calravia.smp.square;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverListActivity extends Activity implements View.OnClickListener {
    private ProgressDialog progressDialog;
    private ImageButton backBtn;
    private ListView driverListView;
    private DriverListAdapter driverListAdapter;
    /**
     * Starts as an empty array so the adapter reports zero rows until a reply arrives; it is only
     * replaced inside runOnUiThread, on the same thread where the adapter reads it.
     */
    private JSONArray driverInfoList = new JSONArray();

    /**
     * The overlay and the views below it are shared by every row: each row tap overwrites their
     * contents, so they always show the most recently tapped driver.
     */
    private RelativeLayout driverInfoDetailsLayout;
    private ImageView companyMarkView;
    private TextView nameView, phoneNumberView, introductionView;
    private RelativeLayout callBtnLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_list);

        // Shown just before the request thread starts and dismissed in that thread's finally
        // block, whatever the outcome.
        progressDialog = UUProgressDialog.getProgressDialog(this);

        backBtn = (ImageButton)findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);

        companyMarkView = (ImageView)findViewById(R.id.photo_view);
        nameView = (TextView)findViewById(R.id.nameView);
        phoneNumberView = (TextView)findViewById(R.id.phoneNumView);
        introductionView = (TextView)findViewById(R.id.introductionView);
        callBtnLayout = (RelativeLayout) findViewById(R.id.callBtnLayout);
        callBtnLayout.setOnClickListener(this);

        driverListView = (ListView)findViewById(R.id.driverListView);
        driverListAdapter = new DriverListAdapter(this);
        driverListView.setAdapter(driverListAdapter);
        driverListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The position indexes straight into driverInfoList, which lines up with the
                    // rows because getCount returns that array's length.
                    JSONObject driverInfoObj = driverInfoList.getJSONObject(position);
                    // The server's relative "image" path is appended to the server base; if
                    // loading fails, Glide shows empty_profile_img instead.
                    Glide.with(DriverListActivity.this)
                            .load("http://203.0.113.10" + driverInfoObj.getString("image"))
                            .asBitmap().encoder(new BitmapEncoder(Bitmap.CompressFormat.PNG, 50))
                            .error(R.drawable.empty_profile_img)
                            .into(companyMarkView);

                    nameView.setText(driverInfoObj.getString("name"));
                    phoneNumberView.setText(driverInfoObj.getString("phone_number"));
                    introductionView.setText(driverInfoObj.getString("intro"));

                } catch (JSONException e) {
                }

                // driverInfoDetailsLayout is assigned further down in onCreate; this only runs on
                // a tap after onCreate has finished, so the field is set by then.
                driverInfoDetailsLayout.setVisibility(View.VISIBLE);
            }
        });

        driverInfoDetailsLayout = (RelativeLayout)findViewById(R.id.driverInfoDetailsLayout);
        // A tap anywhere on the overlay hides it again.
        driverInfoDetailsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                driverInfoDetailsLayout.setVisibility(View.GONE);
            }
        });

        progressDialog.show();
        // responseData is a field of the thread object rather than a local variable, so the UI
        // runnables created inside run can read it after it is assigned.
        Thread thread = new Thread() {
            HttpResponseData responseData;
            @Override
            public void run() {
                HttpUtility httpUtility = new HttpUtility();
                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                GlobalDataManager globalDataManager = GlobalDataManager.getSharedGlobalDataManager();
                String userId = globalDataManager.userId;
                // The server takes the logged-in member's id, read from the global data manager,
                // under the key "memberid".
                params.add(new KeyValuePair("memberid", userId));
                try {
                    responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/member/member_driver_list", params);
                    if (responseData != null){
                        // Only 2xx replies are parsed; any other non-null status adds nothing to
                        // the list and leads only to the progress dialog being dismissed.
                        if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Parsing happens on the UI thread; a status other than
                                        // SUCCESS leaves the current list unchanged.
                                        JSONObject resJsonData = new JSONObject(responseData.getResponseContent());
                                        if (resJsonData.getInt("status") == UUConstants.SUCCESS) {
                                            driverInfoList = resJsonData.getJSONArray("driverlist");
                                            // This makes the ListView call getCount and getView
                                            // again, now against the new array.
                                            driverListAdapter.notifyDataSetChanged();
                                        }
                                    } catch (JSONException e) {
                                    }
                                }
                            });
                        }
                    }
                    else {
                        // A null response is the only case that shows the network error toast.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UUToast.showToast(DriverListActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
                            }
                        });
                    }
                } catch (Exception e) {
                } finally {
                    // Being in finally, this dismissal runs after success, after a non-2xx reply
                    // and after an exception from the request.
                    runOnUiThread(new Runnable() {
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

    @Override
    public void onClick(View v) {
        // The back button closes this screen.
        if (v == backBtn) {
            finish();
        }
        else if (v == callBtnLayout) {
            // The overlay is hidden first so that only the dialog remains on screen.
            driverInfoDetailsLayout.setVisibility(View.GONE);
            AlertDialog.Builder builder = new AlertDialog.Builder(DriverListActivity.this);
            // The number comes from phoneNumberView, so it is the number of the last driver tapped
            // in the list.
            builder.setTitle("").setMessage(phoneNumberView.getText())
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setPositiveButton("呼叫", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // ACTION_CALL places the call directly rather than opening the dialer;
                            // Android requires the CALL_PHONE permission for it.
                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumberView.getText()));
                            startActivity(intent);
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            // The message view is looked up after show() because the dialog builds its content
            // views then; the message is then centred, set again and recoloured.
            TextView messageView = (TextView) alert.findViewById(android.R.id.message);
            messageView.setGravity(Gravity.CENTER);
            messageView.setText(phoneNumberView.getText());
            messageView.setTextColor(getResources().getColor(R.color.alert_txt_color));
        }
    }

    /**
     * Feeds rows from driverInfoList; getItem and getItemId return placeholders, since the click
     * handler works from the position alone.
     */
    class DriverListAdapter extends BaseAdapter {
        Activity context;

        public DriverListAdapter(Activity context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return driverInfoList.length();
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
            // A recycled row arrives as convertView carrying its ViewHolder in the tag; a new row
            // is inflated only when none is offered.
            View view = convertView;

            LayoutInflater inflater = context.getLayoutInflater();

            final ViewHolder viewHolder;
            if (view == null) {
                // With a null root, the attach flag has no effect, so the inflated row is not
                // attached to any parent here.
                view = inflater.inflate(R.layout.cell_driver_item, null, true);

                viewHolder = new ViewHolder();
                viewHolder.imageView = (ImageView)view.findViewById(R.id.photo_view);
                viewHolder.driverNameView = (TextView)view.findViewById(R.id.name_view);
                viewHolder.phoneNumberView = (TextView)view.findViewById(R.id.phoneNumberView);
                view.setTag(viewHolder);
            }

            else {
                viewHolder = (ViewHolder)view.getTag();
            }

            try {
                // Each call rebinds every field of the row, so a recycled view shows the new
                // driver's image, name and number.
                JSONObject driverInfoObj = driverInfoList.getJSONObject(position);
                Glide.with(DriverListActivity.this).load("http://203.0.113.10" + driverInfoObj.getString("image"))
                        .asBitmap().encoder(new BitmapEncoder(Bitmap.CompressFormat.PNG, 50))
                        .error(R.drawable.empty_profile_img).into(viewHolder.imageView);

                viewHolder.driverNameView.setText(driverInfoObj.getString("name"));
                viewHolder.phoneNumberView.setText(driverInfoObj.getString("phone_number"));

            } catch (JSONException e) {
            }
            return view;
        }

        class ViewHolder {
            ImageView imageView;
            TextView driverNameView;
            TextView phoneNumberView;
        }
    }
}
