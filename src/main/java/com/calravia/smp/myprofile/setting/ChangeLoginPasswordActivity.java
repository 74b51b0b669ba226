/*
 * Lets the member change the login password. A watcher on the three fields enables the finish
 * button only when the old password is non-empty and both new fields hold at least six characters.
 * Tapping the button checks that the two new entries match, then posts the member id with the old
 * and new passwords on a background thread and reports the outcome on the UI thread. The progress
 * dialog shown before the thread starts is dismissed in the thread's finally block, whatever the
 * result.
 */
package com.calravia.smp.myprofile.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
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
import org.json.JSONObject;

public class ChangeLoginPasswordActivity extends Activity implements View.OnClickListener{
    private ImageButton backBtn;
    private EditText oldPwdEditText;
    private EditText newPwdEditText;
    private EditText confirmPwdEditText;
    private TextView finishBtn;
    /**
     * Created once in onCreate and reused for every submit; UUProgressDialog makes it
     * non-cancelable.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_login_password);

        progressDialog = UUProgressDialog.getProgressDialog(this);

        backBtn = (ImageButton)findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);

        oldPwdEditText = (EditText)findViewById(R.id.oldPwdEdit_view);
        newPwdEditText = (EditText)findViewById(R.id.newPwdEdit_view);
        confirmPwdEditText = (EditText)findViewById(R.id.confirmPwdEdit_view);

        // One watcher is shared by all three fields and rechecks all three on each change, so the
        // order of edits does not matter.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only lengths are checked here: a five-character new password keeps the button
                // disabled, and the sixth character enables it if the other fields qualify.
                // Whether the two new entries match is checked on tap.
                finishBtn.setEnabled(!oldPwdEditText.getText().toString().isEmpty()
                        && newPwdEditText.getText().length() >= 6 && confirmPwdEditText.getText().length() >= 6);
            }
        };
        oldPwdEditText.addTextChangedListener(textWatcher);
        newPwdEditText.addTextChangedListener(textWatcher);
        confirmPwdEditText.addTextChangedListener(textWatcher);

        finishBtn = (TextView)findViewById(R.id.finish_btn);
        finishBtn.setOnClickListener(this);
        // Starts disabled because all three fields start empty.
        finishBtn.setEnabled(false);
    }

    @Override
    public void onClick(View v){
        if(v == backBtn){
            finish();
        }else if(v == finishBtn){
            // A mismatch shows a toast and sends nothing, and the button stays enabled for another
            // try.
            if(!newPwdEditText.getText().toString().equals(confirmPwdEditText.getText().toString())){
                UUToast.showToast(this, "确认密码不正确", Toast.LENGTH_SHORT);
                return;
            }
            // Shown before the thread starts, and being non-cancelable it blocks further taps
            // until dismissed.
            progressDialog.show();
            new Thread() {
                HttpResponseData responseData;

                @Override
                public void run() {
                    // The confirmation entry is not sent, only the member id and the old and new
                    // passwords.
                    ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new KeyValuePair("memberid", GlobalDataManager.userId));
                    params.add(new KeyValuePair("oldpasswd", oldPwdEditText.getText().toString()));
                    params.add(new KeyValuePair("newpasswd", newPwdEditText.getText().toString()));
                    HttpUtility httpUtility = new HttpUtility();
                    try {
                        responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/member/member_update_passwd", params);
                        if (responseData != null) {
                            // Only a 2xx body is parsed; any other status shows no toast and ends
                            // with the dialog dismissed.
                            if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
                                JSONObject resJsonData = new JSONObject(responseData.getResponseContent());
                                // getInt throws if "status" is missing or not a number; the catch
                                // below swallows that and skips every toast.
                                final int status = resJsonData.getInt("status");
                                // Toasts and finish must run on the UI thread, which is why status
                                // is copied into a final local first.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A status matching neither constant shows nothing and
                                        // leaves the screen open.
                                        if (status == UUConstants.SUCCESS) {
                                            UUToast.showToast(ChangeLoginPasswordActivity.this, "已完成", Toast.LENGTH_SHORT);
                                            finish();
                                        } else if (status == UUConstants.ERR_INVALID_NOT_MATCH_PASSWD) {
                                            UUToast.showToast(ChangeLoginPasswordActivity.this, "旧密码输入错误，请正确输入", Toast.LENGTH_SHORT);
                                        }
                                    }
                                });
                            }
                        } else {
                            // A null response means HttpUtility caught an IOException while
                            // posting.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UUToast.showToast(ChangeLoginPasswordActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
                                }
                            });
                        }
                    } catch (Exception ex) {

                    } finally {
                        // Posted after any toast runnable above, so in queue order the dialog is
                        // dismissed after the outcome is shown.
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
}
