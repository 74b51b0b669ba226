/*
 * Lets the user rate a shop order from 1 to 5 stars, write a comment and post both to the backend.
 * The order shown comes from GlobalDataManager.selectedShopOrderObj, which must be set before this
 * screen starts because onCreate reads its fields at once. Submit is enabled only when a star
 * count is chosen and the comment is non-empty. Both the text watcher and changeStarViews apply
 * that rule, since either input may come last. On a successful post the shared order object is
 * marked commented, and a dialog that cannot be cancelled finishes the screen with
 * RESULT_FIRST_USER.
 */
package com.calravia.smp.myprofile.order;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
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

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class ShopEvaluationActivity extends Activity implements View.OnClickListener {
    /**
     * 0 means no rating yet; star taps set 1 to 5, and the submit rule treats any value of 0 or
     * less as unrated.
     */
    int starAmount = 0;
    private ImageButton backBtn;
    private ImageView imageView;
    private TextView titleView;
    private TextView infoView;
    private TextView cashBackAmountView;
    private TextView consumeAmountView;

    /**
     * The same object held in GlobalDataManager, not a copy, so setting isCommented on the shared
     * reference is also visible through this field.
     */
    private SquareOrderItem orderItem;

    private ImageView starView1;
    private ImageView starView2;
    private ImageView starView3;
    private ImageView starView4;
    private ImageView starView5;
    private TextView markView;
    private EditText commentEdit;
    private TextView submitBtn;

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_evaluation);
        progressDialog = UUProgressDialog.getProgressDialog(this);

        backBtn = (ImageButton)findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);

        imageView = (ImageView)findViewById(R.id.imageView);
        titleView = (TextView)findViewById(R.id.title_view);
        infoView = (TextView)findViewById(R.id.info_view);
        cashBackAmountView = (TextView)findViewById(R.id.cashbackAmountView);
        consumeAmountView = (TextView)findViewById(R.id.consumeAmountView);

        orderItem = GlobalDataManager.getSharedGlobalDataManager().selectedShopOrderObj;

        // photoUrl is appended to a fixed host prefix, so it is expected to be a path; on a load
        // failure Glide shows the empty-shop drawable.
        Glide.with(this)
                .load("http://203.0.113.10" + orderItem.photoUrl)
                .error(R.drawable.img_shop_empty)
                .into(imageView);

        titleView.setText(orderItem.name);
        infoView.setText(orderItem.regDate);
        // The amounts are doubles concatenated into the label, so 12.5 shows as "12.5" and 10
        // shows as "10.0".
        cashBackAmountView.setText("返现:" + orderItem.cashBackAmount);
        consumeAmountView.setText("消费:" + orderItem.consumeAmount);

        starView1 = (ImageView)findViewById(R.id.star_view1);
        starView2 = (ImageView)findViewById(R.id.star_view2);
        starView3 = (ImageView)findViewById(R.id.star_view3);
        starView4 = (ImageView)findViewById(R.id.star_view4);
        starView5 = (ImageView)findViewById(R.id.star_view5);
        markView = (TextView)findViewById(R.id.markView);
        starView1.setOnClickListener(this);
        starView2.setOnClickListener(this);
        starView3.setOnClickListener(this);
        starView4.setOnClickListener(this);
        starView5.setOnClickListener(this);

        commentEdit = (EditText)findViewById(R.id.commentEditText);
        commentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Both conditions must hold: with 3 stars and an empty comment submit stays
                // disabled, and with text but 0 stars it does too.
                if (s.toString().isEmpty() || starAmount <= 0){
                    submitBtn.setEnabled(false);
                }else{
                    submitBtn.setEnabled(true);
                }
            }
        });

        submitBtn = (TextView)findViewById(R.id.submitBtn);
        // Starts disabled because neither a star nor a comment exists yet.
        submitBtn.setEnabled(false);
        submitBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Same single-listener pattern: the source view is matched by reference against the stored
        // fields.
        if (v == backBtn){
            setResult(RESULT_CANCELED);
            finish();
        }else if (v == submitBtn){
            progressDialog.show();
            // Network work runs on a new thread; the UI is touched again only through
            // runOnUiThread.
            new Thread(){
                HttpResponseData responseData;

                @Override
                public void run() {
                    // Parameters are built inside the thread, so the comment text and starAmount
                    // are read at the moment the thread runs, not at the tap.
                    String url = "http://203.0.113.10/backend/index.php/mobile/shop/shop_comment";
                    ArrayList<NameValuePair> params = new ArrayList<>();
                    params.add(new KeyValuePair("shopid",orderItem.shopId));
                    params.add(new KeyValuePair("depositcashhistoryid",orderItem.depositCashHistoryId));
                    params.add(new KeyValuePair("memberid",GlobalDataManager.getSharedGlobalDataManager().userId));
                    String content = commentEdit.getText().toString();
                    params.add(new KeyValuePair("content",content));
                    // The star count is sent as its decimal string, e.g. 4 becomes "4".
                    String star = starAmount + "";
                    params.add(new KeyValuePair("star",star));

                    HttpUtility httpUtility = new HttpUtility();

                    try {

                        responseData = httpUtility.sendPostData(url, params);

                        // A null response counts as a connection failure and shows a toast;
                        // otherwise only a 2xx code is parsed.
                        if (responseData != null) {
                            // http response success
                            if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
                                String responseContent = responseData.getResponseContent();
                                // parse the json data
                                JSONObject resJsonData = new JSONObject(responseContent);

                                // Only a JSON status equal to UUConstants.SUCCESS marks the order
                                // and shows the confirmation; any other outcome just dismisses the
                                // progress dialog.
                                if (resJsonData.getInt("status") == UUConstants.SUCCESS) {

                                    // Setting the flag on the shared order lets screens that read
                                    // selectedShopOrderObj see that this order now has a comment.
                                    GlobalDataManager.getSharedGlobalDataManager().selectedShopOrderObj.isCommented = true;

                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(ShopEvaluationActivity.this);
                                            // setCancelable(false) leaves the positive button as
                                            // the only way out of the dialog, so the screen always
                                            // closes with RESULT_FIRST_USER after a success.
                                            builder.setTitle("")
                                                    .setMessage("评论完成")
                                                    .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    dialog.dismiss();
                                                                    setResult(RESULT_FIRST_USER);
                                                                    finish();
                                                                }
                                                            }
                                                    ).setCancelable(false);
                                            AlertDialog alert = builder.create();
                                            alert.show();
                                            // The message view is looked up after show(), because
                                            // the dialog's views are looked up only once it is
                                            // displayed; it is then centered and recolored.
                                            TextView message = (TextView) alert.findViewById(android.R.id.message);
                                            message.setGravity(Gravity.CENTER);
                                            message.setText("评论完成");
                                            message.setTextColor(getResources().getColor(R.color.alert_txt_color));
                                        }
                                    });
                                }
                            }

                        } else {
                            // http response failure
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UUToast.showToast(ShopEvaluationActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
                                }
                            });
                        }
                    } catch (Exception e) {
                    } finally {
                        // Runs on success, failure and exception alike, so the progress dialog
                        // never stays on screen.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                            }
                        });
                    }
                }
            }.start();
        }else if (v == starView1){
            // Each star sets the count equal to its position and then redraws the row and the mark
            // text.
            starAmount = 1;
            changeStarViews();
        }else if (v == starView2){
            starAmount = 2;
            changeStarViews();
        }else if (v == starView3){
            starAmount = 3;
            changeStarViews();
        }else if (v == starView4){
            starAmount = 4;
            changeStarViews();
        }else if (v == starView5){
            starAmount = 5;
            changeStarViews();
        }

    }

    /**
     * Lights the first starAmount stars and turns the rest off, e.g. 3 gives stars 1 to 3 on and 4
     * to 5 off; any value outside 1 to 5 leaves the images unchanged.
     */
    private void changeStarViews(){
        switch (starAmount){
            case 1:
                starView1.setImageResource(R.drawable.ic_star_on);
                starView2.setImageResource(R.drawable.ic_star_off);
                starView3.setImageResource(R.drawable.ic_star_off);
                starView4.setImageResource(R.drawable.ic_star_off);
                starView5.setImageResource(R.drawable.ic_star_off);
                break;
            case 2:
                starView1.setImageResource(R.drawable.ic_star_on);
                starView2.setImageResource(R.drawable.ic_star_on);
                starView3.setImageResource(R.drawable.ic_star_off);
                starView4.setImageResource(R.drawable.ic_star_off);
                starView5.setImageResource(R.drawable.ic_star_off);
                break;
            case 3:
                starView1.setImageResource(R.drawable.ic_star_on);
                starView2.setImageResource(R.drawable.ic_star_on);
                starView3.setImageResource(R.drawable.ic_star_on);
                starView4.setImageResource(R.drawable.ic_star_off);
                starView5.setImageResource(R.drawable.ic_star_off);
                break;
            case 4:
                starView1.setImageResource(R.drawable.ic_star_on);
                starView2.setImageResource(R.drawable.ic_star_on);
                starView3.setImageResource(R.drawable.ic_star_on);
                starView4.setImageResource(R.drawable.ic_star_on);
                starView5.setImageResource(R.drawable.ic_star_off);
                break;
            case 5:
                starView1.setImageResource(R.drawable.ic_star_on);
                starView2.setImageResource(R.drawable.ic_star_on);
                starView3.setImageResource(R.drawable.ic_star_on);
                starView4.setImageResource(R.drawable.ic_star_on);
                starView5.setImageResource(R.drawable.ic_star_on);
                break;
            default:
                break;
        }

        markView.setVisibility(View.VISIBLE);
        // Shows the count with one decimal, e.g. 4 becomes "4.0分".
        markView.setText(starAmount + ".0分");

        // This path only enables submit: it runs after a star tap, so a rating now exists and only
        // the comment needs checking.
        if (commentEdit.getText().toString().isEmpty() == false){
            submitBtn.setEnabled(true);
        }
    }
}
