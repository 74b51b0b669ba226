/*
 * Lets a member file a complaint against the shop chosen on an earlier screen, with a complaint
 * kind, date, time, amount and details, then posts it. onCreate fills the shop header from the
 * shared selectedShopDetailObj, defaults the date and time to now, and fetches the complaint kinds
 * on a background thread. A single overlay holds both a date picker and a time picker, and
 * whichever one is visible tells the OK button which field to update. Submit stays disabled until
 * the amount and detail fields both have text; a successful post finishes with RESULT_FIRST_USER,
 * while back finishes with RESULT_CANCELED.
 */
package com.calravia.smp.square;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.calravia.smp.GlobalDataManager;
import com.calravia.smp.R;
import com.calravia.smp.UUConstants;
import com.calravia.smp.components.UUProgressDialog;
import com.calravia.smp.components.UUToast;
import com.calravia.smp.http.HttpResponseData;
import com.calravia.smp.http.HttpUtility;
import com.calravia.smp.http.KeyValuePair;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComplainActivity extends Activity implements View.OnClickListener {

    private ImageButton backBtn;

    private TextView titleView, addressView, phoneNumberView;
    private ImageView imageView;
    private TextView dateView, timeView;
    private TextView reasonTextView;
    private EditText amountEditText, detailEditText;
    private TextView submitBtn;
    private RelativeLayout reasonField;

    private FrameLayout dialogLayout;
    private LinearLayout chooseDateLayout;
    private TextView chooseDateDlgTitleView, chooseDateDlgOkBtn, chooseDateDlgCancelBtn;
    private DatePicker datePicker;
    private TimePicker timePicker;

    private JSONObject detailsJsonObj;
    private ProgressDialog progressDialog;

    /**
     * Remains null until a non-empty kind list arrives, and stays null if the list is empty or the
     * fetch fails. reasonId indexes into it and starts at 0, so the first kind is preselected.
     */
    CharSequence reasonList[] = null;
    private int reasonId = 0;

    /**
     * The date and time text views are the only store of the chosen values. Their text is parsed
     * back with these formats to seed the pickers, and at submit it is joined as yyyy-MM-dd HH:mm.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.CHINA);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_complain);

        progressDialog = UUProgressDialog.getProgressDialog(this);
        // Must be non-null before this activity starts, because only JSONException is caught
        // around the getString calls on it.
        detailsJsonObj = GlobalDataManager.getSharedGlobalDataManager().selectedShopDetailObj;

        backBtn = (ImageButton) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);

        imageView = (ImageView) findViewById(R.id.imageView);
        titleView = (TextView) findViewById(R.id.titleView);
        addressView = (TextView) findViewById(R.id.addressView);
        phoneNumberView = (TextView) findViewById(R.id.phoneNumberView);
        try {
            Glide.with(this).
                    load("http://203.0.113.10" + detailsJsonObj.getString("detail_image1")).
                    error(R.drawable.img_shop_empty).into(imageView);
            titleView.setText(detailsJsonObj.getString("name"));
            addressView.setText(detailsJsonObj.getString("address"));
            phoneNumberView.setText(detailsJsonObj.getString("phone_number"));
        } catch (JSONException e) {

        }

        dateView = (TextView) findViewById(R.id.dateView);
        dateView.setText(dateFormat.format(new Date()));
        dateView.setOnClickListener(this);

        timeView = (TextView) findViewById(R.id.timeView);
        timeView.setOnClickListener(this);
        timeView.setText(timeFormat.format(new Date()));

        reasonField = (RelativeLayout) findViewById(R.id.reasonField);
        reasonField.setOnClickListener(this);
        reasonTextView = (TextView) findViewById(R.id.reasonTextView);

        amountEditText = (EditText) findViewById(R.id.amountEditText);
        detailEditText = (EditText) findViewById(R.id.detailEditText);

        submitBtn = (TextView) findViewById(R.id.submitBtn);
        // Starts disabled; the two text watchers below enable it through checkFillAllFields once
        // both fields have text.
        submitBtn.setEnabled(false);
        submitBtn.setOnClickListener(this);

        dialogLayout = (FrameLayout) findViewById(R.id.dialogLayout);
        // The overlay stays hidden until the date or time field is tapped.
        dialogLayout.setVisibility(View.GONE);

        chooseDateLayout = (LinearLayout) findViewById(R.id.chooseDateLayout);
        datePicker = (DatePicker) findViewById(R.id.datePicker);
        timePicker = (TimePicker) findViewById(R.id.timePicker);
        // Uses 24-hour mode to match the HH:mm format used to show and parse the time.
        timePicker.setIs24HourView(true);

        chooseDateDlgTitleView = (TextView) findViewById(R.id.chooseDateDlgTitleView);
        chooseDateDlgOkBtn = (TextView) findViewById(R.id.okBtn);
        chooseDateDlgCancelBtn = (TextView) findViewById(R.id.cancelBtn);
        chooseDateDlgOkBtn.setOnClickListener(this);
        chooseDateDlgCancelBtn.setOnClickListener(this);

        // Only afterTextChanged is used, so the button state is rechecked after every edit.
        amountEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkFillAllFields();
            }
        });

        detailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkFillAllFields();
            }
        });

        progressDialog.show();
        // Fetches the complaint kinds for this member. The spinner shown above is dismissed in the
        // finally block on every path.
        new Thread() {
            HttpResponseData responseData;

            @Override
            public void run() {
                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                String userId = GlobalDataManager.getSharedGlobalDataManager().userId;
                params.add(new KeyValuePair("memberid", userId));

                HttpUtility httpUtility = new HttpUtility();
                try {
                    responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/member/member_complain_kind_list", params);

                    if(responseData != null) {
                        if((responseData.getStatusCode() >= 200) && (responseData.getStatusCode() < 300)) {
                            String responseContent =  responseData.getResponseContent();
                            // The JSON is parsed on the background thread and kept in a final
                            // local, so the Runnable can capture it. A parse error here falls into
                            // the generic catch, and nothing but the dismiss follows.
                            final JSONObject resJsonData = new JSONObject(responseContent);

                            if (resJsonData.getInt("status") == UUConstants.SUCCESS) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            final JSONArray reasons = resJsonData.getJSONArray("complainkindlist");

                                            // An empty list leaves reasonList null, so the reason
                                            // field ignores taps and submit shows the
                                            // choose-a-type toast.
                                            if (reasons.length() > 0) {
                                                reasonList = new CharSequence[reasons.length()];
                                                for (int i=0; i<reasons.length(); i++)
                                                    reasonList[i] = reasons.getJSONObject(i).getString("name");

                                                // reasonId is still 0 here, because it only changes
                                                // through the choice dialog, and that dialog needs
                                                // reasonList; the first kind's name is therefore
                                                // shown.
                                                reasonTextView.setText(reasonList[reasonId]);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                    }
                                });
                            }
                        }
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UUToast.showToast(ComplainActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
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

    @Override
    public void onClick(View v) {
        if(v == backBtn) {
            // Lets the caller tell a cancelled form apart from a filed complaint, which returns
            // RESULT_FIRST_USER.
            setResult(RESULT_CANCELED);

            finish();
        } else if(v == dateView) {
            chooseDateDlgTitleView.setText("请选择日期");
            try {
                // Seeds the picker from the field's text. A March value gives Calendar.MONTH 2,
                // which DatePicker takes as-is because both count months from 0. If parsing fails,
                // the picker keeps its previous date.
                Date date = dateFormat.parse((String)dateView.getText());
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);

                datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            } catch (ParseException e) {

            }

            // Which picker is visible is the mode flag that the OK branch reads.
            dialogLayout.setVisibility(View.VISIBLE);

            datePicker.setVisibility(View.VISIBLE);
            timePicker.setVisibility(View.GONE);
        } else if(v == timeView) {
            chooseDateDlgTitleView.setText("请选择时间");
            try {
                // Parsing 14:30 gives a Date on the epoch day in the default zone; Calendar uses
                // the same zone, so HOUR_OF_DAY reads 14 and MINUTE reads 30.
                Date time = timeFormat.parse((String)timeView.getText());
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(time);

                timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
                timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
            } catch (ParseException e) {

            }
            dialogLayout.setVisibility(View.VISIBLE);

            timePicker.setVisibility(View.VISIBLE);
            datePicker.setVisibility(View.GONE);
        } else if(v == chooseDateDlgOkBtn) {
            dialogLayout.setVisibility(View.GONE);

            // A visible date picker means the overlay was opened from the date field; otherwise it
            // came from the time field.
            if(datePicker.getVisibility() == View.VISIBLE) {
                Calendar calendar = Calendar.getInstance();
                // This three-argument set leaves the current time of day in place, but only the
                // date part is formatted back into the field.
                calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());

                dateView.setText(dateFormat.format(calendar.getTime()));
            } else {
                Calendar calendar = Calendar.getInstance();
                // The date part stays today's, and only HH:mm is written back, so for example 9
                // and 5 show as 09:05.
                calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());

                timeView.setText(timeFormat.format(calendar.getTime()));
            }
        } else if(v == chooseDateDlgCancelBtn) {
            dialogLayout.setVisibility(View.GONE);
        } else if(v == reasonField) {
            // The choice dialog opens only once kinds have loaded, with the current reasonId
            // checked.
            if (reasonList != null && reasonList.length > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setSingleChoiceItems(reasonList, reasonId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        reasonTextView.setText(reasonList[which]);
                        // Stored so the submit thread can read the chosen kind's name at
                        // reasonList[reasonId].
                        reasonId = which;

                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        } else if(v == submitBtn) {
            // Without a loaded reason list there is no complaint type to send.
            if (reasonList == null) {
                UUToast.showToast(this, "请选择投诉类型", Toast.LENGTH_SHORT);
                return;
            }
            progressDialog.show();
            new Thread(){
                HttpResponseData responseData;

                public void run() {
                    HttpUtility httpUtility = new HttpUtility();

                    ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                    try {
                        String userId = GlobalDataManager.getSharedGlobalDataManager().userId;
                        params.add(new KeyValuePair("memberid", userId));

                        // This is the only call in the block that can throw; if the shop has no
                        // id, the later parameters are not added before the post.
                        String shopId = detailsJsonObj.getString("id");
                        params.add(new KeyValuePair("shopid", shopId));

                        String kind = reasonList[reasonId].toString();
                        params.add(new KeyValuePair("kind", kind));

                        // Joins the two fields, for example a date field and 14:30 become "<date>
                        // 14:30", matching the formats above.
                        String spendDate = dateView.getText().toString() + " " + timeView.getText().toString();
                        params.add(new KeyValuePair("spenddate", spendDate));

                        // Sent as raw text; the only check on it is the non-empty test that
                        // enables submit.
                        String spendMoney = amountEditText.getText().toString();
                        params.add(new KeyValuePair("spendmoney", spendMoney));

                        String content = detailEditText.getText().toString();
                        params.add(new KeyValuePair("content", content));
                    } catch (JSONException e) {

                    }
                    try {
                        responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/member/member_complain", params);

                        if(responseData != null) {
                            if((responseData.getStatusCode() >= 200) && (responseData.getStatusCode() < 300)) {
                                String responseContent =  responseData.getResponseContent();
                                final JSONObject resJsonData = new JSONObject(responseContent);

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try
                                        {
                                            // SUCCESS closes the form, ERR_INVALID_COMPLAIN_TIME
                                            // shows the long toast, and any other status changes
                                            // nothing on screen.
                                            if(resJsonData.getInt("status") == UUConstants.SUCCESS) {
                                                setResult(RESULT_FIRST_USER);
                                                finish();
                                            } else if(resJsonData.getInt("status") == UUConstants.ERR_INVALID_COMPLAIN_TIME) {
                                                // 您所选的营业时间有误
                                                UUToast.showToast(ComplainActivity.this, "您所选的营业时间有误", Toast.LENGTH_LONG);
                                            }
                                        }catch(JSONException e){
                                        }
                                    }
                                });
                            }
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UUToast.showToast(ComplainActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
                                }
                            });
                        }
                    } catch (Exception e) {

                    } finally {
                        // Posted after the result Runnable, so the UI thread handles the outcome
                        // first and dismisses the spinner after it.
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
    }

    /**
     * Enables submit only when both fields are non-empty; whitespace counts as text, so an amount
     * of " " still enables it. The date, time and reason are not checked here.
     */
    private void checkFillAllFields() {
        if((amountEditText.getText().toString().isEmpty()) || (detailEditText.getText().toString().isEmpty()))
            submitBtn.setEnabled(false);
        else
            submitBtn.setEnabled(true);
    }
}
