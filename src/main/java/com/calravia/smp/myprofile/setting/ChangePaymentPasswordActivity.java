/*
 * Lets the member type an optional old payment password and a new one twice, then sends the change
 * to the backend. Each field's text watcher re-runs checkFillAllFields, which enables the finish
 * button only once the fields meet their length rules. Tapping finish goes through
 * MultiLoginChecker, whose onFinished callback posts to the UI thread. There, a mismatch between
 * new and confirm shows an alert; otherwise a worker thread posts memberid, oldpasswd and
 * newpasswd and reports the outcome in UI-thread dialogs. A confirmed change returns
 * RESULT_FIRST_USER to the caller, and back returns RESULT_CANCELED.
 */
package com.calravia.smp.myprofile.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calravia.smp.GlobalDataManager;
import com.calravia.smp.MultiLoginChecker;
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

public class ChangePaymentPasswordActivity extends Activity implements View.OnClickListener{
    private ImageButton backBtn;
    private EditText oldPwdEditText;
    private EditText newPwdEditText;
    private EditText confirmPwdEditText;
    /**
     * The visibility of this row is what checkFillAllFields reads to decide whether the old
     * password's length counts, so it also acts as the screen's mode flag after onCreate.
     */
    private LinearLayout oldPwdInputLayout;
    private TextView finishBtn;
    /**
     * Shown on the UI thread before the request worker starts and dismissed by that worker's
     * finally block, so it closes after success, error or exception alike.
     */
    private ProgressDialog progressDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_payment_password);

        this.progressDialog = UUProgressDialog.getProgressDialog(this);

        Intent intent = getIntent();
        // Defaults to false when the caller sends no such extra, which takes the branch below that
        // hides the old-password row.
        boolean isSetPayPass = intent.getBooleanExtra("isSetPayPass", false);

        backBtn = (ImageButton)findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);

        oldPwdEditText = (EditText)findViewById(R.id.oldPwdEdit_view);
        newPwdEditText = (EditText)findViewById(R.id.newPwdEdit_view);
        confirmPwdEditText = (EditText)findViewById(R.id.confirmPwdEdit_view);

        // The three watchers only act in afterTextChanged, re-checking all fields after each edit
        // so the finish button follows the current text.
        oldPwdEditText.addTextChangedListener(new TextWatcher() {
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
        newPwdEditText.addTextChangedListener(new TextWatcher() {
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
        confirmPwdEditText.addTextChangedListener(new TextWatcher() {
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
        oldPwdInputLayout = (LinearLayout) findViewById(R.id.oldPwdInputLayout);

        // finishBtn must be found before the setText call further down. That call fires the old
        // field's watcher, and checkFillAllFields then calls setEnabled on this button; new and
        // confirm are still empty, so it takes the disable branch.
        finishBtn = (TextView)findViewById(R.id.finish_btn);
        finishBtn.setOnClickListener(this);
        // Starts disabled because the fields begin empty; only a watcher callback can enable it.
        finishBtn.setEnabled(false);


        // When true, the old-password row stays visible and must hold at least 6 characters;
        // otherwise the row is hidden and its length is ignored.
        if(isSetPayPass == true){
            oldPwdInputLayout.setVisibility(View.VISIBLE);
        }else{
            // Hidden old password field gets placeholder text so it is not treated as empty; the length rule skips it
            oldPwdEditText.setText("aaa");
            oldPwdInputLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Enables finish only when all three fields are non-empty, new and confirm have at least 6
     * characters, and old has at least 6 unless its row is not visible. Example: a visible row
     * with old of 5 characters and new and confirm of 6 each leaves the button disabled. With the
     * row hidden, the 3-character placeholder passes because the visibility test short-circuits
     * the length test. New and confirm are not compared here; onClick does that.
     */
    private void checkFillAllFields(){
        if(!oldPwdEditText.getText().toString().isEmpty() && !newPwdEditText.getText().toString().isEmpty()
                && !confirmPwdEditText.getText().toString().isEmpty()
                && (oldPwdInputLayout.getVisibility() != View.VISIBLE || oldPwdEditText.getText().length() >= 6) && newPwdEditText.getText().length() >= 6 && confirmPwdEditText.getText().length() >= 6){
            finishBtn.setEnabled(true);
        }else{
            finishBtn.setEnabled(false);
        }
    }

    @Override
    public void onClick(View v){
        // RESULT_CANCELED lets the caller tell a back press from a completed change, which returns
        // RESULT_FIRST_USER.
        if(v == backBtn){
            setResult(RESULT_CANCELED);
            finish();
        }else if(v == finishBtn){
            // All submit work runs inside the onFinished callback, so nothing is checked or sent
            // unless that callback is called. It is wrapped in runOnUiThread because it reads the
            // fields and shows dialogs.
            MultiLoginChecker.check(ChangePaymentPasswordActivity.this, new MultiLoginChecker.CheckingListener() {
                @Override
                public void onFinished() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Exact string comparison; on a mismatch only the alert is shown, no
                            // request is sent and the typed text is kept.
                            if (!newPwdEditText.getText().toString().equals(confirmPwdEditText.getText().toString())) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(ChangePaymentPasswordActivity.this);
                                builder.setTitle("").setMessage("密码不正确!")
                                        .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                AlertDialog alert = builder.create();
                                alert.show();

                                // The message view is looked up after show(), when the dialog's
                                // views exist, so it can be centered and recolored; its text is
                                // set again to the same message.
                                TextView messageText = (TextView) alert.findViewById(android.R.id.message);
                                messageText.setGravity(Gravity.CENTER);
                                messageText.setText("密码不正确!");
                                messageText.setTextColor(getResources().getColor(R.color.alert_txt_color));
                            } else {
                                // The progress dialog is shown here on the UI thread before the
                                // worker starts; the worker posts the dismiss back from its
                                // finally block.
                                progressDialog.show();
                                Thread t = new Thread() {
                                    HttpResponseData responseData;

                                    @Override
                                    public void run() {
                                        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                                        GlobalDataManager.getSharedGlobalDataManager();
                                        String userId = GlobalDataManager.userId;
                                        params.add(new KeyValuePair("memberid", userId));
                                        // When the old-password row is hidden, this sends the
                                        // placeholder text set in onCreate as oldpasswd.
                                        String oldPasswd = oldPwdEditText.getText().toString();
                                        params.add(new KeyValuePair("oldpasswd", oldPasswd));
                                        String newPasswd = newPwdEditText.getText().toString();
                                        params.add(new KeyValuePair("newpasswd", newPasswd));
                                        HttpUtility httpUtility = new HttpUtility();
                                        try {
                                            // Blocking POST on the worker thread; a null result
                                            // skips parsing and shows the network error toast in
                                            // the else branch.
                                            responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/member/member_update_paypasswd", params);
                                            if (responseData != null) {
                                                // Only 2xx responses are parsed. Any other status
                                                // code shows no message, and finally just dismisses
                                                // the progress dialog.
                                                if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
                                                    String resJsonStr = responseData.getResponseContent();
                                                    JSONObject resJsonData = new JSONObject(resJsonStr);
                                                    // The JSON status value picks the outcome: SUCCESS
                                                    // shows a completion dialog,
                                                    // ERR_INVALID_NOT_MATCH_PASSWD shows the
                                                    // old-password error, and any other value shows
                                                    // nothing.
                                                    if (resJsonData.getInt("status") == UUConstants.SUCCESS) {
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // This dialog is built non-cancelable, so its button
                                                                // is the only way out of it. That button is also
                                                                // where the result is set and the screen finished.
                                                                AlertDialog.Builder builder = new AlertDialog.Builder(ChangePaymentPasswordActivity.this);
                                                                builder.setTitle("").setMessage("已完成")
                                                                        .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(DialogInterface dialog, int which) {
                                                                                dialog.dismiss();
                                                                                // The result is set before finish() so the caller
                                                                                // receives RESULT_FIRST_USER for a confirmed change.
                                                                                setResult(RESULT_FIRST_USER);
                                                                                finish();
                                                                            }
                                                                        }).setCancelable(false);
                                                                AlertDialog alert = builder.create();
                                                                alert.show();

                                                                TextView messageText = (TextView) alert.findViewById(android.R.id.message);
                                                                messageText.setGravity(Gravity.CENTER);
                                                                messageText.setText("已完成");
                                                                messageText.setTextColor(getResources().getColor(R.color.alert_txt_color));

                                                            }
                                                        });
                                                    } else if (resJsonData.getInt("status") == UUConstants.ERR_INVALID_NOT_MATCH_PASSWD) {
                                                        // Old password rejected: this dialog only dismisses
                                                        // itself and leaves the screen open with the typed
                                                        // text for another try.
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                AlertDialog.Builder builder = new AlertDialog.Builder(ChangePaymentPasswordActivity.this);
                                                                builder.setTitle("").setMessage("旧密码输入错误，\n请正确输入")
                                                                        .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(DialogInterface dialog, int which) {
                                                                                dialog.dismiss();
                                                                            }
                                                                        });
                                                                AlertDialog alert = builder.create();
                                                                alert.show();

                                                                TextView messageText = (TextView) alert.findViewById(android.R.id.message);
                                                                messageText.setGravity(Gravity.CENTER);
                                                                messageText.setText("旧密码输入错误，\n请正确输入");
                                                                messageText.setTextColor(getResources().getColor(R.color.alert_txt_color));
                                                            }
                                                        });
                                                    }
                                                }
                                            } else {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        UUToast.showToast(ChangePaymentPasswordActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
                                                    }
                                                });
                                            }
                                        } catch (Exception ex) {

                                        } finally {
                                            // Reached after success, a non-2xx reply, a null
                                            // response or any exception. Exceptions include a JSON
                                            // parse failure or a missing status key from getInt,
                                            // which the empty catch absorbs without a message, so
                                            // the progress dialog is closed on every path.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    progressDialog.dismiss();
                                                }
                                            });
                                        }
                                    }
                                };
                                t.start();
                            }
                        }
                    });
                }
            });
        }
    }
}
