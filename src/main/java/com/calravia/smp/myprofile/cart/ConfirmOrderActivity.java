/*
 * Runs the order confirmation screen: it lists the cart items chosen elsewhere, loads a delivery
 * contact, and takes the user through pay-password checks before posting the purchase. Each
 * network call runs on a new Thread and returns its outcome to the UI thread through
 * runOnUiThread, often by way of small package-level Runnable classes that read and write this
 * activity's package-visible fields. The steps run in order: the confirm button asks the server
 * whether a pay password exists, which shows either a hint dialog or the six-digit entry panel. A
 * complete entry is checked remotely, success enables OK, and OK sends the buy request. A
 * successful buy opens a result screen, and when that returns RESULT_FIRST_USER this activity
 * passes the same result on and finishes.
 */
package com.calravia.smp.myprofile.cart;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.calravia.smp.myprofile.address.AddressItem;
import com.calravia.smp.myprofile.address.AddressManagementActivity;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmOrderActivity extends Activity implements View.OnClickListener {

    /**
     * Request codes for startActivityForResult, matched in onActivityResult, where every branch
     * also requires RESULT_FIRST_USER.
     */
    private final int SELECT_ADDRESS_REQ = 100;
    private final int SUCCESS_DISPLAY_REQ = 101;
    /**
     * Package-visible, unlike the other two codes, because GoToPayPasswordSettingListener starts
     * the password-setting screen with it.
     */
    final int CHANGE_PAYPWD_REQ = 102;

    private ImageButton backBtn;
    private TextView walletAmountView;
    private TextView uPointAmountView;
    private RelativeLayout addressInfoLayout;
    /**
     * Package-visible so ApplyContactRunnable can fill these three views from the fetched contact.
     */
    TextView nameView;
    TextView phoneNumberView;
    TextView addressView;
    private ListView listView;
    private FinalOrderListAdapter finalOrderListAdapter;
    private TextView orderConfirmBtn;

    private ProgressDialog progressDialog;
    /**
     * Holds the same list object as GlobalDataManager.selectedCartItemList. The adapter, both buy
     * requests and the per-row seller messages all read or write that shared list.
     */
    private ArrayList<ShoppingCartItem> cartItemList;
    /**
     * Set either by ApplyContactRunnable from the first server contact or from the address picked
     * in AddressManagementActivity. Both buy requests send these values, and they stay null until
     * one of those has run.
     */
    String receiverName;
    String receiverPhoneNumber;
    /**
     * Read from intent extras, defaulting to false. In the OK handler isActGoods is checked first;
     * otherwise isUGoods picks the ugoods or cgoods endpoint, the field names and the currency
     * prefix.
     */
    private boolean isUGoods;
    private boolean isActGoods;
    /**
     * Id of the address currently shown, passed to the address picker as selectedItemId.
     */
    String selectedAddressId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_order);

        // Created once. Each OK press shows it, and the buy thread's finally block dismisses it.
        progressDialog = UUProgressDialog.getProgressDialog(this);
        isUGoods = getIntent().getBooleanExtra("isUGoods", false);
        isActGoods = getIntent().getBooleanExtra("isActGoods", false);
        // Taken by reference, so the rows and ids used here are whatever the shared manager holds
        // when the screen is created.
        cartItemList = GlobalDataManager.getSharedGlobalDataManager().selectedCartItemList;
        backBtn = (ImageButton) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);
        walletAmountView = (TextView) findViewById(R.id.walletAmountView);
        uPointAmountView = (TextView) findViewById(R.id.upointAmountView);
        addressInfoLayout = (RelativeLayout) findViewById(R.id.addressInfoLayout);
        addressInfoLayout.setOnClickListener(this);
        nameView = (TextView) findViewById(R.id.nameView);
        phoneNumberView = (TextView) findViewById(R.id.phonenumber_txt_view);
        addressView = (TextView) findViewById(R.id.address_txt_view);
        listView = (ListView) findViewById(R.id.listView);
		finalOrderListAdapter = new FinalOrderListAdapter(this);
        listView.setAdapter(finalOrderListAdapter);
        orderConfirmBtn = (TextView) findViewById(R.id.confirmBtn);
        orderConfirmBtn.setOnClickListener(this);
        walletAmountView.setText(GlobalDataManager.getSharedGlobalDataManager().userCash + "元");
        uPointAmountView.setText(GlobalDataManager.getSharedGlobalDataManager().userUPoint + "");
        paymentPassInputLayout = (RelativeLayout) findViewById(R.id.paymentPassInputLayout);
        // The password panel starts hidden. ShowPaymentPassLayoutRunnable or a RESULT_FIRST_USER
        // return from the password-setting screen makes it visible, and cancel or a successful buy
        // hides it again.
        paymentPassInputLayout.setVisibility(View.GONE);
        passFieldLayout = (LinearLayout) findViewById(R.id.passFieldLayout);
        cancelBtn = (TextView) findViewById(R.id.cancelBtn);
        okBtn = (TextView) findViewById(R.id.okBtn);
        cancelBtn.setOnClickListener(this);
        okBtn.setOnClickListener(this);
		
		// One LengthFilter, shared by all six fields, caps each field at one character.
		// checkFillPaymentPassAllFields depends on that cap when it tests every length against
		// exactly 1.
		InputFilter[] filterArray = new InputFilter[1];
		filterArray[0] = new InputFilter.LengthFilter(1);
		
        passField1 = (EditText) findViewById(R.id.passField1);
        passField2 = (EditText) findViewById(R.id.passField2);
        passField3 = (EditText) findViewById(R.id.passField3);
        passField4 = (EditText) findViewById(R.id.passField4);
        passField5 = (EditText) findViewById(R.id.passField5);
        passField6 = (EditText) findViewById(R.id.passField6);
		passField1.setFilters(filterArray);
		passField2.setFilters(filterArray);
		passField3.setFilters(filterArray);
		passField4.setFilters(filterArray);
		passField5.setFilters(filterArray);
		passField6.setFilters(filterArray);
		
        // Each digit field moves focus forward on input and back on delete when empty
        passField1.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            // Focus moves forward only when the field holds text, so clearing a field leaves focus
            // in place. Every field's watcher then rechecks all six, so a change in any box can
            // start verification or disable OK.
            public void afterTextChanged(Editable s) {
                if(s.toString().length() > 0){
                    passField2.requestFocus();
                }

                checkFillPaymentPassAllFields();
            }
        });


        passField2.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            public void afterTextChanged(Editable s) {
                if(s.toString().length() > 0){
                    passField3.requestFocus();
                }

                checkFillPaymentPassAllFields();
            }
        });
        // Returning false lets the field still handle the delete key itself. When the field is
        // already empty, the press only moves focus back one field. passField1 gets no key
        // listener.
        passField2.setOnKeyListener(new android.view.View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if(event.getAction() == KeyEvent.ACTION_DOWN){
                    if(event.getKeyCode() == KeyEvent.KEYCODE_DEL){
                        if(passField2.length() == 0){
                            passField1.requestFocus();
                        }
                    }
                }

                return false;
            }
        });

        passField3.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            public void afterTextChanged(Editable s) {
                if(s.toString().length() > 0){
                    passField4.requestFocus();
                }

                checkFillPaymentPassAllFields();
            }
        });
        passField3.setOnKeyListener(new android.view.View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if(event.getAction() == KeyEvent.ACTION_DOWN){
                    if(event.getKeyCode() == KeyEvent.KEYCODE_DEL){
                        if(passField3.length() == 0){
                            passField2.requestFocus();
                        }
                    }
                }

                return false;
            }
        });

        passField4.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            public void afterTextChanged(Editable s) {
                if(s.toString().length() > 0){
                    passField5.requestFocus();
                }

                checkFillPaymentPassAllFields();
            }
        });
        passField4.setOnKeyListener(new android.view.View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if(event.getAction() == KeyEvent.ACTION_DOWN){
                    if(event.getKeyCode() == KeyEvent.KEYCODE_DEL){
                        if(passField4.length() == 0){
                            passField3.requestFocus();
                        }
                    }
                }


                return false;
            }
        });

        passField5.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            public void afterTextChanged(Editable s) {
                if(s.toString().length() > 0){
                    passField6.requestFocus();
                }

                checkFillPaymentPassAllFields();
            }
        });
        passField5.setOnKeyListener(new android.view.View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if(event.getAction() == KeyEvent.ACTION_DOWN){
                    if(event.getKeyCode() == KeyEvent.KEYCODE_DEL){
                        if(passField5.length() == 0){
                            passField4.requestFocus();
                        }
                    }
                }

                return false;
            }
        });

        passField6.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            // The last field has no next field, so its watcher only rechecks all six.
            public void afterTextChanged(Editable s) {

                checkFillPaymentPassAllFields();
            }
        });
        passField6.setOnKeyListener(new android.view.View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if(event.getAction() == KeyEvent.ACTION_DOWN){
                    if(event.getKeyCode() == KeyEvent.KEYCODE_DEL){
                        if(passField6.length() == 0){
                            passField5.requestFocus();
                        }
                    }
                }

                return false;
            }
        });

        // Load the user's first saved contact as the delivery address
        new Thread(){
            public void run(){

                // Runs on a worker thread so the network call stays off the UI thread. Every view
                // change it causes is posted back through runOnUiThread.
                ArrayList<NameValuePair> params=new ArrayList<NameValuePair>();
                params.add(new KeyValuePair("uid", GlobalDataManager.getSharedGlobalDataManager().userId));



                HttpUtility httpUtility = new HttpUtility();

                try {

                    // Posts the user id to user_info. A null response shows the network error
                    // toast; among parsed replies, only a 2xx status with status SUCCESS is acted
                    // on.
                    HttpResponseData responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/user/user_info", params);
                    if(responseData != null){
                        if(responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300){
                            String responseContent = responseData.getResponseContent();
                            JSONObject resJsonData = new JSONObject(responseContent);
                            int resultCode = resJsonData.getInt("status");

                            if(resultCode == UUConstants.SUCCESS){

                                JSONObject userInfoJson = resJsonData.getJSONObject("userinfo");
                                JSONArray contacts = userInfoJson.getJSONArray("contacts");
                                // For example, an empty contacts array gives noContact true, which
                                // posts the no-address alert instead of filling the views.
                                boolean noContact = (contacts.length() == 0);

                                if(!noContact){
                                    ConfirmOrderActivity.this.runOnUiThread(new ApplyContactRunnable(ConfirmOrderActivity.this, contacts));
                                }else{
                                    ConfirmOrderActivity.this.runOnUiThread(new NoShipAddressRunnable(ConfirmOrderActivity.this));
                                }

                            }
                        }
                    }else{
                        ConfirmOrderActivity.this.runOnUiThread(new NetworkErrorRunnable(ConfirmOrderActivity.this));
                    }
                } catch (Exception e) {

                }finally {

                }
            }
        }.start();
    }

    /**
     * One handler for every registered button. It compares the clicked view with the stored
     * fields, so any new button must be stored and added to this chain.
     */
    public void onClick(View v) {
        if (v == backBtn) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (v == orderConfirmBtn) {
            // Does not buy here. It first asks the server whether a pay password is set, and the
            // purchase itself runs later, from OK.
            IsSetPayPassword();
        } else if (v == addressInfoLayout) {
            Intent intent = new Intent(this, AddressManagementActivity.class);
            // The picker's choice comes back through GlobalDataManager.selectedAddressItem, read
            // in onActivityResult.
            intent.putExtra("isSelectable", true);
            intent.putExtra("selectedItemId", selectedAddressId);
            startActivityForResult(intent, SELECT_ADDRESS_REQ);
        } else if (v == okBtn) {

        	// Android does not deliver clicks to a disabled view, so OK acts only while enabled;
        	// checkFillPaymentPassAllFields disables it and EnableOkRunnable enables it after a
        	// verified password. Activity goods send only the first cart item's cartId, as actid.
        	if (isActGoods) {
                progressDialog.show();
                new Thread() {

                    HttpResponseData responseData;

                    @Override
                    public void run() {

                        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

                        params.add(new KeyValuePair("memberid", GlobalDataManager.getSharedGlobalDataManager().userId));

                        // Concatenating with the empty string turns cartId into its text form for
                        // the parameter.
                        String actId = "" + cartItemList.get(0).cartId;
                        params.add(new KeyValuePair("actid", actId));


                        params.add(new KeyValuePair("deliveryname", ConfirmOrderActivity.this.receiverName));

                        params.add(new KeyValuePair("deliveryphonenumber", ConfirmOrderActivity.this.receiverPhoneNumber));

                        // The address sent is the text addressView shows: base plus detail from
                        // ApplyContactRunnable, or the picked item's addressDetail.
                        String deliveryAddress = addressView.getText().toString();
                        params.add(new KeyValuePair("deliveryaddress", deliveryAddress));



                        HttpUtility httpUtility = new HttpUtility();

                        try {

                            // Any exception from here on, including JSON parsing, is caught below
                            // and shows the network error toast.
                            responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/act/act_buy", params);
                            if (responseData != null) {
                                if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
                                    String responseContent = responseData.getResponseContent();
                                    // Declared final so the UI-thread Runnable below can read
                                    // them.
                                    final JSONObject resJsonData = new JSONObject(responseContent);
                                    final int resultCode = resJsonData.getInt("status");

                                    runOnUiThread(new Runnable() {
                                        public void run() {

                                            // On SUCCESS the amount is read from the reply,
                                            // staying 0.0 if the key is missing. The panel is
                                            // hidden and the success screen starts. For example,
                                            // an amount of 12.5 gives the extra ¥ 12.50.
                                            if (resultCode == UUConstants.SUCCESS) {

                                                double paymentAmount = 0.0D;
                                                try {
                                                    paymentAmount = resJsonData.getDouble("amount");
                                                } catch (JSONException e) {

                                                }


                                                paymentPassInputLayout.setVisibility(View.GONE);

                                                Intent intent = new Intent(ConfirmOrderActivity.this, GoodsPaymentSuccessActivity.class);
                                                intent.putExtra("paymentAmount", "¥ " + String.format("%.2f",paymentAmount));
                                                startActivityForResult(intent, SUCCESS_DISPLAY_REQ);

                                            } else {


                                                // A status with no case here keeps the empty
                                                // message, so the alert then shows no text. This
                                                // path has no case for
                                                // ERR_INVALID_NOT_ENOUGH_UPOINT.
                                                String message = "";
                                                switch (resultCode) {
                                                    case UUConstants.ERR_INVALID_NOT_ENOUGH_NUMBER:
                                                        message = "商品数量不足";
                                                        break;
                                                    case UUConstants.ERR_INVALID_DELIVERY_INFO:
                                                        message = "收货地址不正确";
                                                        break;
                                                    case UUConstants.ERR_INVALID_NOT_ENOUGH_CASH:
                                                        message = "您的余额不足";
                                                        break;
                                                }

                                                AlertDialog.Builder builder = new AlertDialog.Builder(ConfirmOrderActivity.this);
                                                builder.setTitle("")
                                                        .setMessage(message)
                                                        .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {

                                                                dialog.dismiss();
                                                            }

                                                        });
                                                AlertDialog alert = builder.create();
                                                alert.show();
                                                // Fetched after show(), once the dialog's content
                                                // exists. The message is then centered, colored and
                                                // set again on that view.
                                                TextView messageView = (TextView) alert.findViewById(android.R.id.message);
                                                messageView.setGravity(Gravity.CENTER);
                                                messageView.setText(message);
                                                messageView.setTextColor(getResources().getColor(R.color.alert_txt_color));
                                            }

                                        }
                                    });
                                }
                            } else {

                                // Reached only when responseData is null. A non-2xx status posts
                                // nothing, and the finally block only dismisses the progress
                                // dialog.
                                runOnUiThread(new Runnable() {
                                    public void run() {

                                        UUToast.showToast(ConfirmOrderActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
                                    }
                                });
                            }

                        } catch (Exception e) {

                            runOnUiThread(new NetworkErrorRunnable(ConfirmOrderActivity.this));
                        } finally {

                            // Runs on every exit path. Because runOnUiThread queues tasks in order
                            // from this worker, the dismiss runs after any result or error task
                            // posted above.
                            runOnUiThread(new Runnable() {
                                public void run() {

                                    progressDialog.dismiss();
                                }
                            });
                        }
                    }

                }.start();

            } else {
        		
        		// Built on the UI thread before the worker starts, then sent as a JSON string. For
        		// numeric ids 3 and 7 the parameter is [3,7]; an empty list sends [].
        		JSONArray cartItemIds = new JSONArray();
    	        for(int i = 0; i < cartItemList.size(); i++){
    	        	cartItemIds.put(cartItemList.get(i).cartId);
    	        }
    			
            progressDialog.show();
            new Thread() {

                HttpResponseData responseData;

                @Override
                public void run() {

                    ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

                    params.add(new KeyValuePair("memberid", GlobalDataManager.getSharedGlobalDataManager().userId));

                    String cartIdList = cartItemIds.toString();
                    params.add(new KeyValuePair("cartidlist", cartIdList));

                    // isUGoods true gives ugoodsdeliveryname, ugoodsdeliveryphonenumber,
                    // ugoodsdeliveryaddress and the ugoods/ugoods_buy path; false gives the cgoods
                    // forms of each.
                    String deliveryNameFieldname = isUGoods?"ugoodsdeliveryname" : "cgoodsdeliveryname";
                    params.add(new KeyValuePair(deliveryNameFieldname, ConfirmOrderActivity.this.receiverName));

                    String deliveryPhoneFieldname = isUGoods?"ugoodsdeliveryphonenumber" : "cgoodsdeliveryphonenumber";
                    params.add(new KeyValuePair(deliveryPhoneFieldname, ConfirmOrderActivity.this.receiverPhoneNumber));

                    String deliveryAddressFieldname = isUGoods?"ugoodsdeliveryaddress" : "cgoodsdeliveryaddress";
                    String deliveryAddress = addressView.getText().toString();
                    params.add(new KeyValuePair(deliveryAddressFieldname, deliveryAddress));


                    HttpUtility httpUtility = new HttpUtility();

                    try {

                        // The endpoint follows the same isUGoods choice as the field names above,
                        // so the two must change together.
                        responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/" + (isUGoods ? "ugoods/ugoods_buy" : "cgoods/cgoods_buy"), params);
                        if (responseData != null) {
                            if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
                                String responseContent = responseData.getResponseContent();
                                final JSONObject resJsonData = new JSONObject(responseContent);

                                // Declared final, as resJsonData is, so the UI-thread Runnable can
                                // read it.
                                final int resultCode = resJsonData.getInt("status");

                                runOnUiThread(new Runnable() {
                                    public void run() {

                                        if (resultCode == UUConstants.SUCCESS) {

                                            double paymentAmount = 0.0D;
                                            try {
                                                paymentAmount = resJsonData.getDouble("amount");
                                            } catch (JSONException e) {
                                            }


                                            paymentPassInputLayout.setVisibility(View.GONE);

                                            Intent intent = new Intent(ConfirmOrderActivity.this, GoodsPaymentSuccessActivity.class);
                                            // The prefix marks the currency: isUGoods true with
                                            // amount 30 gives U 30.00; otherwise the same amount
                                            // gives ¥ 30.00.
                                            intent.putExtra("paymentAmount", (isUGoods ? "U " : "¥ ") + String.format("%.2f", paymentAmount));
                                            startActivityForResult(intent, SUCCESS_DISPLAY_REQ);

                                        } else {

                                            String message = "";
                                            switch (resultCode) {
                                                case UUConstants.ERR_INVALID_NOT_ENOUGH_NUMBER:
                                                    message = "商品数量不足";
                                                    break;
                                                case UUConstants.ERR_INVALID_DELIVERY_INFO:
                                                    message = "收货地址不正确";
                                                    break;
                                                case UUConstants.ERR_INVALID_NOT_ENOUGH_CASH:
                                                    message = "您的余额不足";
                                                    break;
                                                // Only this path maps ERR_INVALID_NOT_ENOUGH_UPOINT.
                                                // Any other unmapped status leaves the message
                                                // empty.
                                                case UUConstants.ERR_INVALID_NOT_ENOUGH_UPOINT:
                                                    message = "您的U币不足";
                                                    break;
                                            }

                                            AlertDialog.Builder builder = new AlertDialog.Builder(ConfirmOrderActivity.this);
                                            builder.setTitle("")
                                                    .setMessage(message)
                                                    .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {

                                                            dialog.dismiss();
                                                        }

                                                    });
                                            AlertDialog alert = builder.create();
                                            alert.show();
                                            TextView messageView = (TextView) alert.findViewById(android.R.id.message);
                                            messageView.setGravity(Gravity.CENTER);
                                            messageView.setText(message);
                                            messageView.setTextColor(getResources().getColor(R.color.alert_txt_color));
                                        }

                                    }
                                });
                            }
                        } else {

                            // As in the activity-goods path, only a null response shows this
                            // toast.
                            runOnUiThread(new Runnable() {
                                public void run() {

                                    UUToast.showToast(ConfirmOrderActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
                                }
                            });
                        }

                    } catch (Exception e) {

                        // Any exception in the request or parsing shows the shared network error
                        // toast; the finally block still dismisses the progress dialog.
                        runOnUiThread(new NetworkErrorRunnable(ConfirmOrderActivity.this));
                    } finally {

                        runOnUiThread(new Runnable() {
                            public void run() {

                                progressDialog.dismiss();
                            }
                        });
                    }
                }

            }.start();

            }

        } else if (v == cancelBtn) {

            // Clearing each field fires its watcher, so checkFillPaymentPassAllFields runs again,
            // disables OK and resets the field background before the panel hides.
            passField1.setText("");
            passField2.setText("");
            passField3.setText("");
            passField4.setText("");
            passField5.setText("");
            passField6.setText("");
            paymentPassInputLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Every branch requires RESULT_FIRST_USER; any other result code leaves the screen as it
        // was.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SELECT_ADDRESS_REQ && resultCode == RESULT_FIRST_USER) {
            // The picker returns its choice through GlobalDataManager, not the result Intent. Only
            // addressDetail is shown, unlike the base-plus-detail text ApplyContactRunnable
            // builds.
            AddressItem addressItem = GlobalDataManager.getSharedGlobalDataManager().selectedAddressItem;
            receiverName = addressItem.receiverName;
            receiverPhoneNumber = addressItem.phoneNumber;
            nameView.setText("收件人: " + receiverName);
            phoneNumberView.setText("电话: " + receiverPhoneNumber);
            addressView.setText(addressItem.addressDetail);
            selectedAddressId = addressItem.itemId;
        } else if (requestCode == SUCCESS_DISPLAY_REQ && resultCode == RESULT_FIRST_USER) {
            // Passes RESULT_FIRST_USER on to this activity's own caller after the success screen
            // reports it.
            setResult(RESULT_FIRST_USER);
            finish();
        } else if (requestCode == CHANGE_PAYPWD_REQ && resultCode == RESULT_FIRST_USER) {
            // A return from the password-setting screen opens the six-digit panel directly,
            // without asking ispaypassword again.
            paymentPassInputLayout.setVisibility(View.VISIBLE);
        }
    }

    private TextView cancelBtn;
    /**
     * Package-visible, like paymentPassInputLayout and passFieldLayout below, so EnableOkRunnable,
     * ShowPassErrorBgRunnable and ShowPaymentPassLayoutRunnable can change them.
     */
    TextView okBtn;
    private EditText passField1;
    private EditText passField2;
    private EditText passField3;
    private EditText passField4;
    private EditText passField5;
    private EditText passField6;
    /**
     * The six digits joined together, assigned just before each verification thread starts and
     * read by that thread.
     */
    String payPassword;
    RelativeLayout paymentPassInputLayout;
    LinearLayout passFieldLayout;

    /**
     * Posts the user id to ispaypassword. A 2xx reply with status 204 shows
     * PayPasswordHintRunnable's dialog, status 205 shows the entry panel, and other statuses
     * change nothing. A null response shows the network error toast.
     */
    private void IsSetPayPassword() {
        
        new Thread(){
            public void run(){

                ArrayList<NameValuePair> params=new ArrayList<NameValuePair>();
                params.add(new KeyValuePair("uid", GlobalDataManager.getSharedGlobalDataManager().userId));
                
                HttpUtility httpUtility = new HttpUtility();
                
                try {
                    HttpResponseData responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/pay/ispaypassword", params);

                    if(responseData != null){

                        if(responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300){
                            String responseContent = responseData.getResponseContent();
                            JSONObject resJsonData = new JSONObject(responseContent);
                            int resultCode = resJsonData.getInt("status");
                            if (resultCode == 204) {
                                ConfirmOrderActivity.this.runOnUiThread(new PayPasswordHintRunnable(ConfirmOrderActivity.this));
                            } else if (resultCode == 205) {
                                ConfirmOrderActivity.this.runOnUiThread(new ShowPaymentPassLayoutRunnable(ConfirmOrderActivity.this));
                            }
                        }
                    }
                    else{
                        ConfirmOrderActivity.this.runOnUiThread(new NetworkErrorToastRunnable(ConfirmOrderActivity.this));
                    }
                } catch (Exception e) {

                }finally {

                }
            }
        }.start();
    }

    /**
     * Runs after every change in any digit field. When all six hold exactly one character, it
     * joins them (1,2,3,4,5,6 become 123456) and verifies them on a worker thread. Otherwise it
     * disables OK and restores the normal background, which also clears an earlier error
     * background.
     */
    private void checkFillPaymentPassAllFields(){
        if (passField1.length() == 1 && passField2.length() == 1 && passField3.length() == 1
                && passField4.length() == 1 && passField5.length() == 1 && passField6.length() == 1) {

            payPassword = passField1.getText().toString() + passField2.getText().toString() + passField3.getText().toString()
                    + passField4.getText().toString() + passField5.getText().toString() + passField6.getText().toString();

            new Thread() {
                public void run() {

                    ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new KeyValuePair("uid", GlobalDataManager.getSharedGlobalDataManager().userId));
                    // The joined password is sent together with the user id to verifypaypassword.
                    params.add(new KeyValuePair("paypassword", payPassword));
                    HttpUtility httpUtility = new HttpUtility();
                    try {

                        HttpResponseData httpResponseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/pay/verifypaypassword", params);
                        if (httpResponseData != null) {

                            if (httpResponseData.getStatusCode() >= 200 && httpResponseData.getStatusCode() < 300) {
                                String responseContent = httpResponseData.getResponseContent();

                                JSONObject resJsonData = new JSONObject(responseContent);
                                int resultCode = resJsonData.getInt("status");

                                // SUCCESS enables OK and sets the normal background; any other
                                // status shows the error background and leaves OK as it is. A null
                                // response shows the pay-password network error toast.
                                if (resultCode == UUConstants.SUCCESS) {

                                    ConfirmOrderActivity.this.runOnUiThread(new EnableOkRunnable(ConfirmOrderActivity.this));
                                } else {


                                    ConfirmOrderActivity.this.runOnUiThread(new ShowPassErrorBgRunnable(ConfirmOrderActivity.this));
                                }

                            }
                        } else {

                            ConfirmOrderActivity.this.runOnUiThread(new PayPassNetworkErrorRunnable(ConfirmOrderActivity.this));
                        }
                    } catch (Exception e) {

                    } finally {

                    }

                }
            }.start();

        } else {
            okBtn.setEnabled(false);
            passFieldLayout.setBackgroundResource(R.drawable.change_paymentpass_field_bg);
        }
    }

    /**
     * Binds each entry of cartItemList to a row and writes the text typed in that row's message
     * box back into the item's msgToSeller. The typed messages therefore live on the shared cart
     * items, not in the views.
     */
    class FinalOrderListAdapter extends BaseAdapter {

        Activity context;

        public FinalOrderListAdapter(Activity ctx) {
            this.context = ctx;
        }

        public int getCount() {
            // Reads the shared list on every call, so the row count always follows its current
            // size.
            return cartItemList.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = this.context.getLayoutInflater();

            ViewHolder viewHolder;

            // A new row inflates the layout and caches its views in a ViewHolder stored as the
            // row's tag; a recycled row takes them back from that tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cell_order_confirm_goods, null, true);
                viewHolder = new ViewHolder();
                viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.title_view);
                viewHolder.infoView = (TextView) convertView.findViewById(R.id.info_view);
                viewHolder.priceView = (TextView) convertView.findViewById(R.id.priceView);
                viewHolder.countView = (TextView) convertView.findViewById(R.id.countView);
                viewHolder.msgToSellerEdit = (EditText) convertView.findViewById(R.id.msgToSellerEdit);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final ShoppingCartItem cartItem = cartItemList.get(position);
            // photoUrl is appended to the server host. Glide loads it as a bitmap and uses a PNG
            // encoder at quality 100 when caching it.
            Glide.with(ConfirmOrderActivity.this).load("http://203.0.113.10" + cartItem.photoUrl).asBitmap()
                    .encoder(new BitmapEncoder(Bitmap.CompressFormat.PNG, 100)).into(viewHolder.imageView);

            viewHolder.titleView.setText(cartItem.name);
            viewHolder.infoView.setText("颜色:" + cartItem.color + ",   尺寸:" + cartItem.size);
            viewHolder.priceView.setText(cartItem.price + "");
            // For example, a count of 2 shows X2.
            viewHolder.countView.setText("X" + cartItem.count);

            // Detach the watcher left from a recycled row before rebinding
            if(viewHolder.msgToSellerEdit.getTag() instanceof TextWatcher){
                viewHolder.msgToSellerEdit.removeTextChangedListener((TextWatcher) viewHolder.msgToSellerEdit.getTag());
            }

            // Restores this item's stored message, or clears text left from a recycled row. The
            // old watcher is already removed and the new one is added only afterwards, so this
            // setTextKeepState writes to neither item.
            if(cartItem.msgToSeller != null && !cartItem.msgToSeller.isEmpty()){
                viewHolder.msgToSellerEdit.setTextKeepState(cartItem.msgToSeller);
            }else{
                viewHolder.msgToSellerEdit.setTextKeepState("");
            }
            TextWatcher tw = new TextWatcher(){
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Captures this row's cartItem, so typing updates the item now bound to the
                    // row, not the one it showed before recycling.
                    cartItem.msgToSeller = s.toString();
                }
            };

            viewHolder.msgToSellerEdit.addTextChangedListener(tw);
            // Kept in the EditText's own tag, separate from the row's ViewHolder tag, so the next
            // bind of this row can find and remove it.
            viewHolder.msgToSellerEdit.setTag(tw);

            return convertView;

        }


        /**
         * The views of one row, filled once at inflation and reused on each later bind.
         */
        class ViewHolder {
            public ImageView imageView;
            public TextView titleView;
            public TextView infoView;
            public TextView priceView;
            public TextView countView;
            public EditText msgToSellerEdit;
        }

    }
}
