/*
 * Shows the carriers returned for the current member in a list, plus a detail panel for the tapped
 * row from which the user can call that carrier after a confirm dialog. onCreate wires the views,
 * then posts the member id from a background thread. On a 2xx reply with a success status, the UI
 * thread swaps in the returned array and tells the adapter to redraw. The adapter and the
 * item-click handler both index carrierInfoList by row position, so that field is the state they
 * share, and it is only reassigned on the UI thread.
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

public class CarrierListActivity extends Activity implements View.OnClickListener {

    private ImageButton backBtn;
    private ProgressDialog progressDialog;
    private ListView carrierListView;
    private CarrierListAdapter carrierListAdapter;
    private RelativeLayout carrierInfoDetailsLayout;
    private ImageView companyMarkView;
    private TextView nameView, phoneNumberView, introductionView;
    private RelativeLayout callBtnLayout;

    /**
     * Starts as an empty array so getCount returns 0 and the list draws nothing until the fetch
     * succeeds; the field is replaced as a whole rather than edited in place.
     */
    private JSONArray carrierInfoList = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_carrier_list);

        // Shown just before the fetch thread starts and dismissed from that thread's finally
        // block.
        progressDialog = UUProgressDialog.getProgressDialog(this);

        backBtn = (ImageButton) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);

        companyMarkView = (ImageView) findViewById(R.id.photo_view);
        nameView = (TextView) findViewById(R.id.nameView);
        phoneNumberView = (TextView) findViewById(R.id.phoneNumView);
        introductionView = (TextView) findViewById(R.id.introductionView);

        callBtnLayout = (RelativeLayout) findViewById(R.id.callBtnLayout);
        callBtnLayout.setOnClickListener(this);

        carrierListView = (ListView) findViewById(R.id.carrierListView);
        carrierListAdapter = new CarrierListAdapter(this);
        carrierListView.setAdapter(carrierListAdapter);
        // A tap reads the same array index the adapter drew for that row, so tapping row 2 fills
        // the panel from carrierInfoList[2]. The image path is appended to the server host, and
        // the empty profile drawable is shown if loading fails. A missing key throws and skips the
        // remaining setText calls, but the panel is still made visible afterwards.
        carrierListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    JSONObject driverInfoObj = carrierInfoList.getJSONObject(position);

                    Glide.with(CarrierListActivity.this).
                            load("http://203.0.113.10" + driverInfoObj.getString("image")).
                            asBitmap().encoder(new BitmapEncoder(Bitmap.CompressFormat.PNG, 50)).
                            error(R.drawable.empty_profile_img).into(companyMarkView);

                    nameView.setText(driverInfoObj.getString("name"));
                    phoneNumberView.setText(driverInfoObj.getString("phone_number"));
                    introductionView.setText(driverInfoObj.getString("intro"));
                } catch (JSONException e) {

                }

                carrierInfoDetailsLayout.setVisibility(View.VISIBLE);
            }
        });

        // Assigned after the item-click listener above, which uses it; this works because list
        // clicks are only delivered after onCreate returns.
        carrierInfoDetailsLayout = (RelativeLayout) findViewById(R.id.carrierInfoDetailsLayout);
        carrierInfoDetailsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                carrierInfoDetailsLayout.setVisibility(View.GONE);
            }
        });

        progressDialog.show();

        // The request runs off the main thread because Android rejects network calls on it.
        // responseData is a field of the anonymous Thread rather than a local, so the Runnable
        // below can read it without it being final.
        new Thread() {
            HttpResponseData responseData;
            @Override
            public void run() {
                HttpUtility httpUtility = new HttpUtility();
                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                String userId = GlobalDataManager.getSharedGlobalDataManager().userId;
                params.add(new KeyValuePair("memberid", userId));

                try {
                   responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/member/member_errand_list", params);

                    if(responseData != null) {
                        // Only 2xx replies are parsed. Any other code posts nothing but the
                        // dismiss, while a null response shows the network-error toast instead.
                        if((responseData.getStatusCode() >= 200) && (responseData.getStatusCode() < 300)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        JSONObject resJsonData = new JSONObject(responseData.getResponseContent());

                                        // Any status other than SUCCESS, or a JSON error, leaves
                                        // the current list unchanged.
                                        if (resJsonData.getInt("status") == UUConstants.SUCCESS) {
                                            carrierInfoList = resJsonData.getJSONArray("errandlist");

                                            // Needed because the adapter reads carrierInfoList
                                            // directly; without it the ListView keeps the old row
                                            // count.
                                            carrierListAdapter.notifyDataSetChanged();
                                        }
                                    } catch (JSONException e) {

                                    }
                                }
                            });
                        }
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UUToast.showToast(CarrierListActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
                            }
                        });
                    }
                } catch (Exception e) {

                } finally {
                    // Runs on every path, including exceptions, so the spinner is always
                    // dismissed, and it is posted to the UI thread because dialogs must be touched
                    // there.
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
        // Views are told apart by identity, since this one listener serves both the back button
        // and the call button.
        if(v == backBtn) {
            finish();
        } else if(v == callBtnLayout) {
            carrierInfoDetailsLayout.setVisibility(View.GONE);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The dialog message and the dialed number both come from the panel's phone text,
            // which is the last tapped carrier's number.
            builder.setTitle("").setMessage(phoneNumberView.getText()).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).setPositiveButton("呼叫", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // ACTION_CALL places the call directly instead of opening the dialer, which on
                    // Android needs the CALL_PHONE permission.
                    startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumberView.getText())));
                }
            });

            AlertDialog alert = builder.create();
            alert.show();

            // The message view is looked up only after show(), once the dialog has built its
            // content views; its text is then centred and recoloured.
            TextView messageView = (TextView)alert.findViewById(android.R.id.message);
            messageView.setGravity(Gravity.CENTER);
            messageView.setText(phoneNumberView.getText());
            messageView.setTextColor(getResources().getColor(R.color.alert_txt_color));
        }
    }

    /**
     * Row count comes from carrierInfoList; getItem and getItemId return placeholders because the
     * click handler indexes the array itself.
     */
    class CarrierListAdapter extends BaseAdapter {
        Activity context;

        public CarrierListAdapter(Activity context) {
            super();
            this.context = context;
        }

        @Override
        public int getCount() {
            return carrierInfoList.length();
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
            // Inflates a row only when there is no recycled view, and caches the child lookups in
            // the tag so reused rows skip findViewById.
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.cell_driver_item, null, true);

                holder = new ViewHolder();
                holder.imageView = (ImageView) convertView.findViewById(R.id.photo_view);
                holder.driverNameView = (TextView) convertView.findViewById(R.id.name_view);
                holder.phoneNumberView = (TextView) convertView.findViewById(R.id.phoneNumberView);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            try {
                JSONObject driverInfoObj = carrierInfoList.getJSONObject(position);

                // Glide clears any earlier request on a recycled image view before loading this
                // row's picture, so a reused row does not show the previous carrier's image.
                Glide.with(CarrierListActivity.this).
                        load("http://203.0.113.10" + driverInfoObj.getString("image")).
                        asBitmap().encoder(new BitmapEncoder(Bitmap.CompressFormat.PNG, 50)).
                        error(R.drawable.empty_profile_img).into(holder.imageView);

                holder.driverNameView.setText(driverInfoObj.getString("name"));
                holder.phoneNumberView.setText(driverInfoObj.getString("phone_number"));
            } catch (JSONException e) {

            }

            return convertView;
        }

        class ViewHolder{
            ImageView imageView;
            TextView driverNameView, phoneNumberView;
        }
    }
}
