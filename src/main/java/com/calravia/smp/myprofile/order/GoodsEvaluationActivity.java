/*
 * Lets the user rate the selected order item with one to five stars and a text comment, then posts
 * the rating to the server. The item comes from GlobalDataManager's selectedGoodsOrderObj and is
 * read once in onCreate. Tapping a star sets starAmount and refreshes the icons through
 * changeStarViews. The submit button is enabled only while starAmount is positive and the comment
 * is non-empty. The request runs on a background thread, and the dialogs, toasts and view changes
 * it triggers go back through runOnUiThread. A successful post marks the shared order as commented
 * and, once the user confirms, returns RESULT_FIRST_USER.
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

public class GoodsEvaluationActivity extends Activity implements View.OnClickListener {
    /**
     * Shown when submit is tapped and dismissed in the request thread's finally block, so it
     * closes after success, failure and exceptions alike.
     */
    private ProgressDialog progressDialog;

    private ImageButton backBtn;
    private ImageView imageView, starView1, starView2, starView3, starView4, starView5;
    private TextView titleView;
    private TextView infoView;
    private TextView priceView;
    private TextView countView;
    private EditText commentEdit;
    private TextView submitBtn;

    private MallOrderItem orderItem;
    /**
     * Chosen rating: 0 until a star is tapped, then 1 to 5. It serves both as a guard for enabling
     * submit and as the posted "star" value.
     */
    int starAmount = 0;
    private TextView markView;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_evaluation);

        progressDialog = UUProgressDialog.getProgressDialog(this);

        backBtn = (ImageButton)findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);

        imageView = (ImageView)findViewById(R.id.imageView);
        titleView = (TextView)findViewById(R.id.title_view);
        infoView = (TextView)findViewById(R.id.info_view);
        priceView = (TextView)findViewById(R.id.priceView);
        countView = (TextView)findViewById(R.id.amountView);

        // Dereferenced immediately, so the shared selection must be set before this screen starts.
        orderItem = GlobalDataManager.getSharedGlobalDataManager().selectedGoodsOrderObj;
        // The stored photo path is appended to a fixed host prefix. A failed load shows the
        // empty-shop placeholder.
        Glide.with(this).load("http://203.0.113.10" + orderItem.photoUrl)
                .error(R.drawable.img_shop_empty).into(imageView);
        titleView.setText(orderItem.name);
        infoView.setText("颜色:" + orderItem.color + ", 尺寸:" + orderItem.size);
        // The double amount is concatenated as is; for example, 12.0 shows as "￥12.0".
        priceView.setText("￥" + orderItem.amount);
        countView.setText("x" + orderItem.count);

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
                // Submit needs both a comment and a rating, so clearing the text disables it again
                // even after stars are chosen.
                if (!s.toString().isEmpty() && starAmount > 0) {
                    submitBtn.setEnabled(true);
                } else {
                    submitBtn.setEnabled(false);
                }
            }
        });

        submitBtn = (TextView)findViewById(R.id.submitBtn);
        // Starts disabled because no rating or text exists yet. Only the text watcher and
        // changeStarViews re-enable it.
        submitBtn.setEnabled(false);
        submitBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if(v == backBtn) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (v == submitBtn) {
            progressDialog.show();
            // The network call runs off the main thread. The anonymous Thread keeps the response
            // in its own field.
            new Thread() {
                HttpResponseData responseData;
                @Override
                public void run() {
                    final ArrayList<NameValuePair> params = new ArrayList<>();

                    // Form fields: buyid is the order's buyId, memberid is the stored userId,
                    // content is the comment, and star is the rating as a string (4 becomes "4").
                    params.add(new KeyValuePair( "buyid", orderItem.buyId));

                    params.add(new KeyValuePair("memberid", GlobalDataManager.getSharedGlobalDataManager().userId));

                    // The comment and rating are read when the request is built on the background
                    // thread.
                    String content = commentEdit.getText().toString();
                    params.add(new KeyValuePair("content", content));

                    String star = "" + starAmount;
                    params.add(new KeyValuePair("star", star));

                    HttpUtility httpUtility = new HttpUtility();
                    try {
                        responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/cgoods/cgoods_comment", params);
                        if(responseData != null) {
                            // Only 2xx responses are parsed. Any other status, or a JSON status
                            // other than UUConstants.SUCCESS, shows nothing besides dismissing the
                            // progress dialog.
                            if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
                                final String responseContent = responseData.getResponseContent();
                                JSONObject resJsonData = new JSONObject(responseContent);
                                int status = resJsonData.getInt("status");
                                if (status == UUConstants.SUCCESS) {
                                    // orderItem holds the same reference, so any later reader of
                                    // selectedGoodsOrderObj sees the order as commented.
                                    GlobalDataManager.getSharedGlobalDataManager().selectedGoodsOrderObj.isCommented = true;

                                    // The dialog has to be built and shown on the UI thread.
                                    GoodsEvaluationActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(GoodsEvaluationActivity.this);
                                            builder.setTitle("")
                                                    .setMessage("评论完成").setPositiveButton("是", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();

                                                    // The result is set only when the user confirms the
                                                    // dialog. The caller sees RESULT_FIRST_USER for a
                                                    // posted comment and RESULT_CANCELED from the back
                                                    // button.
                                                    setResult(RESULT_FIRST_USER);
                                                    GoodsEvaluationActivity.this.finish();
                                                }
                                            });
                                            AlertDialog alert = builder.create();
                                            alert.show();

                                            // The message view is available only after show(), so
                                            // it is looked up, centered and recolored after the
                                            // dialog is displayed.
                                            TextView messageView = (TextView)alert.findViewById(android.R.id.message);
                                            messageView.setGravity(Gravity.CENTER);
                                            messageView.setText("评论完成");
                                            messageView.setTextColor(getResources().getColor(R.color.alert_txt_color));
                                        }
                                    });
                                }
                            }
                        } else {
                            // A null response is treated as a connection error and reported with a
                            // short toast.
                            GoodsEvaluationActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UUToast.showToast(GoodsEvaluationActivity.this, "网络连接错误!",
                                            Toast.LENGTH_SHORT);
                                }
                            });
                        }
                    }catch (Exception e) {
                        // Exceptions, including JSON parse errors, end the thread without a
                        // message. The finally block still runs and dismisses the progress dialog.
                        return;
                    }finally {
                        GoodsEvaluationActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                            }
                        });
                    }
                }
            }.start();
        } else if (v == starView1) {
            // Each star sets the rating to its own position, so tapping a lower star lowers it;
            // for example, tapping star 2 after star 4 gives 2.
            starAmount = 1;
            changeStarViews();
        } else if (v == starView2) {
            starAmount = 2;
            changeStarViews();
        } else if (v == starView3) {
            starAmount = 3;
            changeStarViews();
        } else if (v == starView4) {
            starAmount = 4;
            changeStarViews();
        } else if (v == starView5) {
            starAmount = 5;
            changeStarViews();
        }
    }

    /**
     * Lights stars 1 through starAmount and dims the rest. For starAmount 3, stars 1 to 3 get
     * ic_star_on and stars 4 and 5 get ic_star_off. Any other value leaves the icons unchanged.
     */
    private void changeStarViews() {
        switch(starAmount) {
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
        // Shows the score with one decimal, so a rating of 4 becomes "4.0分".
        markView.setText(starAmount + ".0分");
        // This branch only enables. The rating is already positive here, so a non-empty comment is
        // the only remaining condition, and disabling is left to the text watcher.
        if (!commentEdit.getText().toString().isEmpty()) {
            submitBtn.setEnabled(true);
        }
    }
}
