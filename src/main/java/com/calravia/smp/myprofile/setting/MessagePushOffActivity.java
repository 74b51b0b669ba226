/*
 * Shows and toggles whether the member receives system notices, starting from the shared
 * GlobalDataManager.receive_notice value, where "1" means on. Each tap flips the local flag and
 * switch image at once. It then starts a worker that posts isreceive 1 or 0 with memberid,
 * deviceid and devicetype. Only a SUCCESS status writes the new value into receive_notice. The
 * finally runnable compares receive_notice with the requested value and reverts the switch and
 * flag when they differ, so the shared value is the confirmation both threads go by.
 */
package com.calravia.smp.myprofile.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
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

public class MessagePushOffActivity extends Activity implements View.OnClickListener{
    private ImageButton backBtn;
    private ImageView switch1;
    /**
     * Local mirror of the switch: flipped before each request and reset in the finally runnable
     * when receive_notice did not change to the requested value.
     */
    private boolean isReceiveNotification;
    private ProgressDialog progressDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_push_off);

        progressDialog = UUProgressDialog.getProgressDialog(this);

        backBtn = (ImageButton)findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);

        switch1 = (ImageView)findViewById(R.id.switch1);
        // Only the string "1" counts as on; null or any other value starts the switch off, since
        // "1".equals tolerates null.
        String isReceiveNoticeStr = GlobalDataManager.getSharedGlobalDataManager().receive_notice;
        if("1".equals(isReceiveNoticeStr)){
            switch1.setImageResource(R.drawable.switch_on);
            isReceiveNotification = true;
        }else{
            switch1.setImageResource(R.drawable.switch_off);
            isReceiveNotification = false;
        }
        switch1.setOnClickListener(this);
    }

    @Override
    public void onClick(View v){
        if(v == backBtn){
            finish();
        }else if(v == switch1){
            // The flag and image change before the server answers; the finally block below
            // confirms or reverts them.
            isReceiveNotification = !isReceiveNotification;
            if(isReceiveNotification == true){
                switch1.setImageResource(R.drawable.switch_on);

                // The two branches differ only in the isreceive value sent, the success toast, the
                // value stored in receive_notice and the state restored on failure.
                this.progressDialog.show();
                Thread t = new Thread(){
                    // Kept as a field of the thread object rather than a local so the runnable
                    // posted in finally can read it. A local assigned inside try would not be
                    // effectively final, and Java would not let the inner class capture it.
                    HttpResponseData responseData;
                    @Override
                    public void run(){
                        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                        params.add(new KeyValuePair("isreceive", "1"));
                        String userId = GlobalDataManager.getSharedGlobalDataManager().userId;
                        params.add(new KeyValuePair("memberid", userId));
                        // deviceid and devicetype are sent as fixed values in both branches.
                        params.add(new KeyValuePair("deviceid", "aaa"));
                        params.add(new KeyValuePair("devicetype", "1"));
                        HttpUtility httpUtility = new HttpUtility();
                        try{
                            // Blocking POST on the worker; a null result gets its network toast
                            // immediately in the else branch below.
                            responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/member/member_set_either_receive_system_notice", params);
                            if(responseData != null){
                                if(responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300){
                                    String resJsonStr = responseData.getResponseContent();
                                    JSONObject resJsonData = new JSONObject(resJsonStr);
                                    // Only a 2xx reply whose JSON status equals SUCCESS reaches
                                    // the store below. Every other outcome leaves receive_notice
                                    // unchanged and so triggers the revert in finally.
                                    if(resJsonData.getInt("status") == UUConstants.SUCCESS){
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                UUToast.showToast(MessagePushOffActivity.this, "系统通知设置启用", Toast.LENGTH_LONG);
                                            }
                                        });
                                        // Written on the worker before finally posts its runnable,
                                        // so that runnable sees "1" when the change went through.
                                        GlobalDataManager.getSharedGlobalDataManager().receive_notice = "1";
                                    }
                                }
                            }else{
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        UUToast.showToast(MessagePushOffActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
                                    }
                                });
                            }
                        }catch(Exception ex){

                        }finally{
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                    // the server did not take the setting: show the switch as it was, and say so (no answer is told above)
                                    if(!"1".equals(GlobalDataManager.getSharedGlobalDataManager().receive_notice)){
                                        // Example: receive_notice was "0" and the server answers
                                        // 2xx with a non-SUCCESS status. The value stays "0" and
                                        // responseData is non-null, so this shows the error toast
                                        // and turns the switch back off. With a null response the
                                        // toast already came from the else branch, so only the
                                        // revert runs here.
                                        if(responseData != null){
                                            UUToast.showToast(MessagePushOffActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
                                        }
                                        switch1.setImageResource(R.drawable.switch_off);
                                        isReceiveNotification = false;
                                    }
                                }
                            });
                        }
                    }
                };
                t.start();
            }else{
                // Turning notices off follows the same steps as the branch above, with "0" sent
                // and stored.
                switch1.setImageResource(R.drawable.switch_off);

                this.progressDialog.show();
                Thread t = new Thread(){
                    HttpResponseData responseData;
                    @Override
                    public void run(){
                        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                        params.add(new KeyValuePair("isreceive", "0"));
                        String userId = GlobalDataManager.getSharedGlobalDataManager().userId;
                        params.add(new KeyValuePair("memberid", userId));
                        params.add(new KeyValuePair("deviceid", "aaa"));
                        params.add(new KeyValuePair("devicetype", "1"));
                        HttpUtility httpUtility = new HttpUtility();
                        try{
                            responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/member/member_set_either_receive_system_notice", params);
                            if(responseData != null){
                                if(responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300){
                                    String resJsonStr = responseData.getResponseContent();
                                    JSONObject resJsonData = new JSONObject(resJsonStr);
                                    if(resJsonData.getInt("status") == UUConstants.SUCCESS){
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                UUToast.showToast(MessagePushOffActivity.this, "系统通知设置禁用", Toast.LENGTH_LONG);
                                            }
                                        });
                                        // Stores "0" so the finally check below leaves the switch
                                        // off.
                                        GlobalDataManager.getSharedGlobalDataManager().receive_notice = "0";
                                    }
                                }
                            }else{
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        UUToast.showToast(MessagePushOffActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
                                    }
                                });
                            }
                        }catch(Exception ex){

                        }finally{
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                    // the server did not take the setting: show the switch as it was, and say so (no answer is told above)
                                    if(!"0".equals(GlobalDataManager.getSharedGlobalDataManager().receive_notice)){
                                        // Example: receive_notice was "1" and sendPostData threw
                                        // before returning. responseData is still null, so no
                                        // toast is shown; the switch is set back on and the flag
                                        // to true.
                                        if(responseData != null){
                                            UUToast.showToast(MessagePushOffActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
                                        }
                                        switch1.setImageResource(R.drawable.switch_on);
                                        isReceiveNotification = true;
                                    }
                                }
                            });
                        }
                    }
                };
                t.start();
            }
        }
    }
}
