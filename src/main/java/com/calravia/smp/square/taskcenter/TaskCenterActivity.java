/*
 * Runs a task-center screen with three daily reward tasks: a quiz, inviting friends and sharing
 * the app. Each task's point reward and availability come from the backend on worker threads, and
 * the results are posted back to the UI thread. On create the activity loads a background image,
 * then either runs the three availability checks (logged in) or only fetches the three point
 * values (logged out). A tap on a task goes through MultiLoginChecker, or first through sign-in,
 * and then starts the quiz or a ShareSDK share sheet. Share completions are reported back through
 * OnShareCallback, which shows a result overlay. The shared loadedApiCount decides when the
 * progress dialog closes.
 */
package com.calravia.smp.square.taskcenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.bumptech.glide.Glide;
import com.calravia.smp.GlobalDataManager;
import com.calravia.smp.MultiLoginChecker;
import com.calravia.smp.R;
import com.calravia.smp.SigninActivity;
import com.calravia.smp.UUConstants;
import com.calravia.smp.components.UUProgressDialog;
import com.calravia.smp.components.UUToast;
import com.calravia.smp.http.HttpResponseData;
import com.calravia.smp.http.HttpUtility;
import com.calravia.smp.http.KeyValuePair;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class TaskCenterActivity extends Activity implements View.OnClickListener {
    private ProgressDialog progressDialog;
    /**
     * Counts finished availability checks. Each checkPossible* increments it in its finally block
     * under the activity's monitor. When it reaches 3 it is reset to 0 and the progress dialog is
     * dismissed. onCreate starts three checks from the field's default 0. Paths that start a
     * single check preset it to 2, so that one completion becomes the third: 2 → 3 → dismiss,
     * reset to 0.
     */
    private int loadedApiCount;

    private ImageView backgroundImgView;
    private ImageButton backBtn;

    private RelativeLayout answerLayout,inviteFriendsLayout,shareLayout;
    private TextView answerPointView;
    TextView invitePointView,sharePointView;

    /**
     * Point values as strings exactly as the server returns them. They are written on worker
     * threads and read inside UI-thread runnables, and stay null until a fetch succeeds.
     */
    private String answerPoint = null;
    private String invitePoint = null;
    private String sharePoint = null;

    /**
     * Request code for the quiz screen. In onActivityResult, only QUESTION_REQ_CODE with
     * RESULT_FIRST_USER is handled among these three.
     */
    private final static int QUESTION_REQ_CODE = 100;
    private final static int INVITE_REQ_CODE = 101;
    private final static int SHARE_REQ_CODE = 102;

    /**
     * resultBgLayout is the overlay's background, and only the quiz path changes its drawable. The
     * code that opens the overlay makes one of the three result layouts visible and hides the
     * other two.
     */
    RelativeLayout resultDlgLayout,resultBgLayout;
    private TextView resultDlgCloseBtn;
    LinearLayout qaResultLayout,inviteResultLayout,shareResultLayout;
    private TextView qaUpointView,inviteUpointView,shareUpointView;
    /**
     * Remaining invite and share counts read from the check responses on worker threads.
     */
    int remainShareNum,remainInviteNum;
    private TextView answerNumView;
    TextView endShareNotifyView,endInviteNotifyView;
    LinearLayout remainShareNumLayout,remainInviteNumLayout;
    TextView remainShareNumView,remainInviteNumView;

    /**
     * One sign-in code per task, so that after signing in onActivityResult re-checks and launches
     * only the task the user tapped.
     */
    private final static int SIGNIN_QA_REQUEST_CODE = 200;
    private final static int SIGNIN_SHARE_REQUEST_CODE = 201;
    private final static int SIGNIN_INVITE_REQUEST_CODE = 202;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_center);

        //初始化ShareSDK
        ShareSDK.initSDK(this);

        // A single progress dialog is shared by every loading path. It is shown on the UI thread
        // and dismissed either by the counter in the checks or by the logged-out fetch's finally
        // block.
        progressDialog = UUProgressDialog.getProgressDialog(this);

        //初始化UI
        backBtn = (ImageButton) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);
        backgroundImgView = (ImageView)findViewById(R.id.backgroundImgView);

        answerLayout = (RelativeLayout)findViewById(R.id.answerLayout);
        inviteFriendsLayout = (RelativeLayout)findViewById(R.id.inviteFriendsLayout);
        shareLayout = (RelativeLayout)findViewById(R.id.shareLayout);
        answerLayout.setOnClickListener(this);
        inviteFriendsLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);

        answerPointView = (TextView)findViewById(R.id.answerPointView);
        invitePointView = (TextView)findViewById(R.id.invitePointView);
        sharePointView = (TextView)findViewById(R.id.sharePointView);

        resultDlgLayout = (RelativeLayout)findViewById(R.id.resultDlgLayout);
        // The result overlay stays hidden until a quiz or share result arrives, and the close
        // button hides it again.
        resultDlgLayout.setVisibility(View.GONE);

        resultDlgCloseBtn = (TextView)findViewById(R.id.closeBtn);
        resultDlgCloseBtn.setOnClickListener(this);

        resultBgLayout = (RelativeLayout)findViewById(R.id.bgLayout);

        qaResultLayout = (LinearLayout)findViewById(R.id.qaResultLayout);

        answerNumView = (TextView)findViewById(R.id.answerNumView);

        qaUpointView = (TextView)findViewById(R.id.qaUpointView);

        shareResultLayout = (LinearLayout)findViewById(R.id.shareResultLayout);

        remainShareNumLayout = (LinearLayout)findViewById(R.id.remainShareNumLayout);
        remainShareNumView = (TextView)findViewById(R.id.remainShareNumView);

        shareUpointView = (TextView)findViewById(R.id.shareUpointView);

        endShareNotifyView = (TextView)findViewById(R.id.endShareNotifyView);

        inviteResultLayout = (LinearLayout)findViewById(R.id.inviteResultLayout);

        remainInviteNumLayout = (LinearLayout)findViewById(R.id.remainInviteNumLayout);
        remainInviteNumView = (TextView)findViewById(R.id.remainInviteNumView);

        inviteUpointView = (TextView)findViewById(R.id.inviteUpointView);

        endInviteNotifyView = (TextView)findViewById(R.id.endInviteNotifyView);


        // Background image fetch, independent of login and of the progress dialog. The response
        // must be HTTP 2xx with status SUCCESS. The first entry's img_url is a path appended to
        // the server host and loaded by Glide on the UI thread. A null response shows the
        // network-error toast. Any exception, such as an empty imagelist or malformed JSON, is
        // ignored, and the default background stays.
        new Thread() {
            HttpResponseData responseData;

            @Override
            public void run() {
                HttpUtility utility = new HttpUtility();
                try {
                    responseData = utility.sendPostData("http://203.0.113.10/backend/index.php/mobile/ads/ads_sign_background_image", null);
                    if (responseData != null) {
                        if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
                            JSONObject resJsonData = new JSONObject(responseData.getResponseContent());
                            if (resJsonData.getInt("status") == UUConstants.SUCCESS) {
                                final String imgUrl = resJsonData.getJSONArray("imagelist").getJSONObject(0).getString("img_url");
                                TaskCenterActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Glide.with(TaskCenterActivity.this).load("http://203.0.113.10"+imgUrl).into(backgroundImgView);
                                    }
                                });
                            }
                        }
                    }else{
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UUToast.showToast(TaskCenterActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
                            }
                        });
                    }
                } catch (Exception e) {

                }
            }
        }.start();



        // Logged in: all three checks run in parallel with isOnlyCheck true, so they only update
        // the tiles and never start a task. The dialog closes when the third of them finishes, in
        // whatever order they finish.
        if(GlobalDataManager.getSharedGlobalDataManager().isLoggedIn){
            progressDialog.show();
            checkPossibleQA(true);
            checkPossibleInvite(true);
            checkPossibleShare(true);
        }else {
            // Logged out there is no member id, so the availability checks are skipped. A single
            // thread fetches the three point values one after another, and its finally block
            // dismisses the dialog without using loadedApiCount.
            progressDialog.show();
            //获取积分
            new Thread() {
                HttpResponseData responseData;

                @Override
                public void run() {
                    HttpUtility httpUtility = new HttpUtility();
                    try {
                        // These are the same point endpoints the checks use, but called with no
                        // parameters. A non-2xx or null response just skips that value. An
                        // exception skips the remaining requests, but the dialog is still
                        // dismissed.
                        responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/base/base_get_qa_upoint", null);
                        if (responseData != null && responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
                            JSONObject resJsonData = new JSONObject(responseData.getResponseContent());
                            answerPoint = resJsonData.getString("qa_upoint");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The tile shows the value with a leading "+", and the result
                                    // overlay shows the bare number.
                                    answerPointView.setText("+" + answerPoint);
                                    qaUpointView.setText("" + answerPoint);
                                }
                            });
                        }

                        responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/base/base_get_invite_friend_upoint", null);
                        if (responseData != null && responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
                            JSONObject resJsonData = new JSONObject(responseData.getResponseContent());
                            invitePoint = resJsonData.getString("invite_friend_upoint");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    invitePointView.setText("+" + invitePoint);
                                    inviteUpointView.setText("" + invitePoint);
                                }
                            });

                        }

                        responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/base/base_get_share_upoint", null);
                        if (responseData != null && responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
                            JSONObject resJsonData = new JSONObject(responseData.getResponseContent());
                            sharePoint = resJsonData.getString("share_upoint");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    sharePointView.setText("+" + sharePoint);
                                    shareUpointView.setText("" + sharePoint);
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
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    /**
     * Every task tile follows one pattern. When logged in, the multi-login check runs first and
     * the task is started inside runOnUiThread, so its dialogs and views are touched on the main
     * thread whatever thread onFinished is called on. When logged out, sign-in starts with that
     * task's request code.
     */
    @Override
    public void onClick(View v) {
        if(v == backBtn){
            finish();
        }else if(v == answerLayout){
            if(GlobalDataManager.getSharedGlobalDataManager().isLoggedIn) {
                MultiLoginChecker.check(this, new MultiLoginChecker.CheckingListener() {
                    @Override
                    public void onFinished() {
                        TaskCenterActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                doQA();
                            }
                        });
                    }
                });
            }else{
                requireSignIn(SIGNIN_QA_REQUEST_CODE);
            }
        }else if(v == inviteFriendsLayout){
            if(GlobalDataManager.getSharedGlobalDataManager().isLoggedIn) {
                MultiLoginChecker.check(this, new MultiLoginChecker.CheckingListener() {
                    @Override
                    public void onFinished() {
                        TaskCenterActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                doInvite();
                            }
                        });
                    }
                });
            }else{
                requireSignIn(SIGNIN_INVITE_REQUEST_CODE);
            }
        }else if(v == shareLayout){
            if(GlobalDataManager.getSharedGlobalDataManager().isLoggedIn) {
                MultiLoginChecker.check(this, new MultiLoginChecker.CheckingListener() {
                    @Override
                    public void onFinished() {
                        TaskCenterActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                doShare();
                            }
                        });
                    }
                });
            }else{
                requireSignIn(SIGNIN_SHARE_REQUEST_CODE);
            }
        }else if(v == resultDlgCloseBtn){
            // Closing only hides the overlay. The child layouts keep their visibility until the
            // next result sets them again.
            resultDlgLayout.setVisibility(View.GONE);
        }
    }

    /**
     * RESULT_FIRST_USER is the only result code treated as success, for both sign-in and the quiz;
     * any other combination of code and result does nothing. After a sign-in, one check runs with
     * isOnlyCheck false, so the task launches as soon as the server reports it available.
     * loadedApiCount is preset to 2 so that this single check dismisses the dialog.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == SIGNIN_QA_REQUEST_CODE && resultCode == RESULT_FIRST_USER){
            progressDialog.show();
            loadedApiCount = 2;
            checkPossibleQA(false);
        }else if(requestCode == SIGNIN_INVITE_REQUEST_CODE && resultCode == RESULT_FIRST_USER){
            progressDialog.show();
            loadedApiCount = 2;
            checkPossibleInvite(false);
        }else if(requestCode == SIGNIN_SHARE_REQUEST_CODE && resultCode == RESULT_FIRST_USER){
            progressDialog.show();
            loadedApiCount = 2;
            checkPossibleShare(false);
        }else if(requestCode == QUESTION_REQ_CODE && resultCode == RESULT_FIRST_USER){  //显示答题结果，重新加载积分信息
            // The quiz returned: the right-answer count comes from the "rightAnswerCount" extra,
            // defaulting to 0. The overlay is switched to its quiz background and layout. The QA
            // check is then re-run without relaunching the quiz, so the tile shows the server's
            // current state.
            answerNumView.setText(""+data.getIntExtra("rightAnswerCount",0));
            resultDlgLayout.setVisibility(View.VISIBLE);
            resultBgLayout.setBackgroundResource(R.drawable.qa_upoint_dlg_bg);
            qaResultLayout.setVisibility(View.VISIBLE);
            inviteResultLayout.setVisibility(View.GONE);
            shareResultLayout.setVisibility(View.GONE);
            loadedApiCount = 2;
            checkPossibleQA(true);
        }
    }

    /**
     * Makes two sequential requests with the member id. The first asks whether today's quiz is
     * still open. If its status is SUCCESS, the second fetches the quiz points, fills both point
     * views and, when isOnlyCheck is false, starts doQA on the UI thread. Any other status writes
     * "已完成" into the tile, and doQA tests for that text later. If the points request fails, no
     * quiz starts, even when isOnlyCheck is false.
     */
    private void checkPossibleQA(final boolean isOnlyCheck){
        new Thread() {
            HttpResponseData responseData;

            @Override
            public void run() {
                ArrayList<NameValuePair> params = new ArrayList<>();
                String userId = GlobalDataManager.getSharedGlobalDataManager().userId;
                params.add(new KeyValuePair("memberid", userId));
                HttpUtility httpUtility = new HttpUtility();
                try {
                    responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/sign/sign_check_qa_answer", params);
                    if (responseData != null) {
                        if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
                            String resStr = responseData.getResponseContent();
                            JSONObject resJsonData = new JSONObject(resStr);
                            if (resJsonData.getInt("status") == UUConstants.SUCCESS) {

                                // The points request reuses the same member-id parameter list.
                                responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/base/base_get_qa_upoint", params);
                                if (responseData != null && responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
                                    resStr = responseData.getResponseContent();
                                    JSONObject upointJsonData = new JSONObject(resStr);
                                    answerPoint = upointJsonData.getString("qa_upoint");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            answerPointView.setText("+" + answerPoint);
                                            qaUpointView.setText("" + answerPoint);
                                            if(!isOnlyCheck){
                                                doQA();
                                            }
                                        }
                                    });
                                }

                            } else { //今天的知识竞答已经完成
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        answerPointView.setText("已完成");
                                    }
                                });
                            }
                        }
                    }else{
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UUToast.showToast(TaskCenterActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
                            }
                        });
                    }
                } catch (Exception e) {

                }finally {
                    // Up to three check threads can finish at once. The increment and the test for
                    // 3 therefore happen under one lock, so only one thread sees the value 3 and
                    // posts the dismiss.
                    synchronized (TaskCenterActivity.this) {
                        loadedApiCount++;
                        if(loadedApiCount == 3){
                            loadedApiCount = 0;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                }
                            });
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Same flow as checkPossibleQA, applied to inviting friends. On SUCCESS, the remaining invite
     * count from the response is saved into remainInviteNum before the invite points are fetched.
     * A non-SUCCESS status marks the invite tile "已完成", and doInvite shows the finished dialog
     * when it sees that text.
     */
    private void checkPossibleInvite(final boolean isOnlyCheck){
        new Thread() {
            HttpResponseData responseData;

            @Override
            public void run() {
                ArrayList<NameValuePair> params = new ArrayList<>();
                String userId = GlobalDataManager.getSharedGlobalDataManager().userId;
                params.add(new KeyValuePair("memberid", userId));
                HttpUtility httpUtility = new HttpUtility();
                try {
                    responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/sign/sign_check_invite_friend", params);
                    if (responseData != null) {
                        if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
                            String resStr = responseData.getResponseContent();
                            JSONObject resJsonData = new JSONObject(resStr);
                            if (resJsonData.getInt("status") == UUConstants.SUCCESS) {
                                // getInt throws if the key is absent. The catch then swallows it,
                                // so the points request is skipped, but finally still counts this
                                // check.
                                remainInviteNum = resJsonData.getInt("remainInviteFriendNumber");

                                responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/base/base_get_invite_friend_upoint", params);
                                if (responseData != null && responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
                                    resStr = responseData.getResponseContent();
                                    JSONObject upointJsonData = new JSONObject(resStr);
                                    invitePoint = upointJsonData.getString("invite_friend_upoint");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            invitePointView.setText("+" + invitePoint);
                                            inviteUpointView.setText(""+invitePoint);
                                            if(!isOnlyCheck){
                                                doInvite();
                                            }
                                        }
                                    });
                                }

                            } else { //今天的邀请已经完成
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        invitePointView.setText("已完成");
                                    }
                                });
                            }
                        }
                    }else{
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UUToast.showToast(TaskCenterActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
                            }
                        });
                    }
                } catch (Exception e) {

                }finally {
                    synchronized (TaskCenterActivity.this) {
                        loadedApiCount++;
                        if(loadedApiCount == 3){
                            loadedApiCount = 0;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                }
                            });
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Same flow as checkPossibleInvite, applied to sharing the app. It saves remainShareAppNumber
     * into remainShareNum and then fetches the share points. When isOnlyCheck is false, doShare
     * runs only after both requests succeed. Otherwise the tile shows either the refreshed points
     * or "已完成".
     */
    private void checkPossibleShare(final boolean isOnlyCheck){
        new Thread() {
            HttpResponseData responseData;

            @Override
            public void run() {
                ArrayList<NameValuePair> params = new ArrayList<>();
                String userId = GlobalDataManager.getSharedGlobalDataManager().userId;
                params.add(new KeyValuePair("memberid", userId));
                HttpUtility httpUtility = new HttpUtility();
                try {
                    responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/sign/sign_check_share_app", params);
                    if (responseData != null) {
                        if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
                            String resStr = responseData.getResponseContent();
                            JSONObject resJsonData = new JSONObject(resStr);
                            if (resJsonData.getInt("status") == UUConstants.SUCCESS) {
                                remainShareNum = resJsonData.getInt("remainShareAppNumber");

                                responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/base/base_get_share_upoint", params);
                                if (responseData != null && responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
                                    resStr = responseData.getResponseContent();
                                    JSONObject upointJsonData = new JSONObject(resStr);
                                    sharePoint = upointJsonData.getString("share_upoint");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            sharePointView.setText("+" + sharePoint);
                                            shareUpointView.setText(""+sharePoint);
                                            if(!isOnlyCheck) {
                                                doShare();
                                            }
                                        }
                                    });
                                }

                            } else { //今天的分享已经完成
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        sharePointView.setText("已完成");
                                    }
                                });
                            }
                        }
                    }else{
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UUToast.showToast(TaskCenterActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
                            }
                        });
                    }
                } catch (Exception e) {

                }finally {
                    synchronized (TaskCenterActivity.this) {
                        loadedApiCount++;
                        if(loadedApiCount == 3){
                            loadedApiCount = 0;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                }
                            });
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * The sign-in screen returns through onActivityResult with this request code, and only
     * RESULT_FIRST_USER continues the task.
     */
    private void requireSignIn(int requestCode){
        Intent intent = new Intent(this,SigninActivity.class);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Whether the task is available is read from the tile text that checkPossibleQA wrote. The
     * "已完成" marker means today's quiz is done, so a dialog is shown instead of a request.
     */
    private void doQA(){
        if("已完成".equals(answerPointView.getText())){
            AlertDialog.Builder builder  = new AlertDialog.Builder(this);
            builder.setTitle("").setMessage("今天的任务已经完成了\n 明天再继续吧~")
                    .setPositiveButton("好的", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
            ;
            AlertDialog alert = builder.create();
            // The message view is looked up after show(), once the dialog's content has been
            // created, so its text can be centred and recoloured.
            alert.show();
            TextView messageView = (TextView) alert.findViewById(android.R.id.message);
            messageView.setGravity(Gravity.CENTER);
            messageView.setTextColor(getResources().getColor(R.color.alert_txt_color));
        }else{
            // Fetches today's question list on a worker thread and passes it to the quiz screen as
            // a JSON array string under the "QA" key. The quiz screen is started with
            // QUESTION_REQ_CODE, so its RESULT_FIRST_USER result opens the quiz overlay. A non-2xx
            // response or a non-SUCCESS status does nothing visible.
            new Thread() {
                HttpResponseData responseData;

                @Override
                public void run() {
                    ArrayList<NameValuePair> params = new ArrayList<>();
                    String userId = GlobalDataManager.getSharedGlobalDataManager().userId;
                    params.add(new KeyValuePair("memberid", userId));
                    HttpUtility httpUtility = new HttpUtility();
                    try {
                        responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/base/base_get_qa_detail", params);
                        if (responseData != null) {
                            if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
                                String resStr = responseData.getResponseContent();
                                JSONObject resJsonData = new JSONObject(resStr);
                                if (resJsonData.getInt("status") == UUConstants.SUCCESS) {
                                    JSONArray qaJsonArray = resJsonData.getJSONArray("QuestionList");
                                    Intent intent = new Intent(TaskCenterActivity.this,QuestionAnswerActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("QA",qaJsonArray.toString());
                                    intent.putExtras(bundle);
                                    TaskCenterActivity.this.startActivityForResult(intent, QUESTION_REQ_CODE);
                                }
                            }
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UUToast.showToast(TaskCenterActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
                                }
                            });
                        }
                    } catch (Exception e) {

                    }
                }
            }.start();
        }
    }

    /**
     * Uses the same "已完成" guard as doQA, applied to the invite tile.
     */
    private void doInvite(){
        if("已完成".equals(invitePointView.getText())){
            AlertDialog.Builder builder  = new AlertDialog.Builder(this);
            builder.setTitle("").setMessage("今天的任务已经完成了\n 明天再继续吧~")
                    .setPositiveButton("好的", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
            ;
            AlertDialog alert = builder.create();
            alert.show();
            TextView messageView = (TextView) alert.findViewById(android.R.id.message);
            messageView.setGravity(Gravity.CENTER);
            messageView.setTextColor(getResources().getColor(R.color.alert_txt_color));
        }else{
            // The invite sheet hides Qzone and WeChat Moments. Its text and link carry a sign-up
            // URL. The callback is built with isInvite true, so a completed share is recorded as
            // an invite.
            OnekeyShare oks = new OnekeyShare();
            oks.addHiddenPlatform(QZone.NAME);
            oks.addHiddenPlatform(WechatMoments.NAME);
            oks.setTitle("悠优邀请好友");
            oks.setTitleUrl("http://www.shareapp.example");
            oks.setText("手持悠优同城VIP就是你，吃喝玩乐购，你想要我就有\n" + "http://www.shareapp.example" + "/UUDownload/index.php/home/websignup/NjM%3D/1");
            oks.setImageUrl("http://www.shareapp.example"+"/icon.jpg");
            oks.setUrl("http://www.shareapp.example"+"/UUDownload/index.php/home/websignup/NjM%3D/1");
            oks.setComment("星辰工作室");
            oks.setSite(getString(R.string.app_name));
            oks.setSiteUrl("http://www.shareapp.example");
            oks.setCallback(new OnShareCallback(true));
            oks.show(this);
        }
    }

    /**
     * Uses the same guard, applied to the share tile.
     */
    private void doShare(){
        if("已完成".equals(sharePointView.getText())){
            AlertDialog.Builder builder  = new AlertDialog.Builder(this);
            builder.setTitle("").setMessage("今天的任务已经完成了\n 明天再继续吧~")
                    .setPositiveButton("好的", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
            ;
            AlertDialog alert = builder.create();
            alert.show();
            TextView messageView = (TextView) alert.findViewById(android.R.id.message);
            messageView.setGravity(Gravity.CENTER);
            messageView.setTextColor(getResources().getColor(R.color.alert_txt_color));
        }else{
            // The share sheet hides only the SMS platform. Its callback is built with isInvite
            // false, so a completed share is recorded as an app share.
            OnekeyShare oks = new OnekeyShare();
            oks.addHiddenPlatform(ShortMessage.NAME);
            oks.setTitle("分享悠优");
            oks.setTitleUrl("http://www.shareapp.example");
            oks.setText("这是个秘密，点击我，你的世界即将焕然一新！");
            oks.setImageUrl("http://www.shareapp.example"+"/icon.jpg");
            oks.setUrl("http://www.shareapp.example");
            oks.setComment("星辰工作室");
            oks.setSite(getString(R.string.app_name));
            oks.setSiteUrl("http://www.shareapp.example");
            oks.setCallback(new OnShareCallback(false));
            oks.show(this);
        }
    }

    /**
     * Runs on the UI thread after the backend records a share or invite. It shows the overlay with
     * the invite or share layout and writes the remaining count. With a count of, say, 2, the
     * count row is shown and the end notice is hidden. With 0, the count row is hidden and the end
     * notice is shown. The matching check is then re-run with isOnlyCheck true to refresh the
     * tile, and the counter is preset to 2 so that single check finishes the count.
     */
    private void showShareResult(boolean isInvite, int remainNum) {
        resultDlgLayout.setVisibility(View.VISIBLE);
        qaResultLayout.setVisibility(View.GONE);
        inviteResultLayout.setVisibility(isInvite ? View.VISIBLE : View.GONE);
        shareResultLayout.setVisibility(isInvite ? View.GONE : View.VISIBLE);
        (isInvite ? remainInviteNumView : remainShareNumView).setText("" + remainNum);
        (isInvite ? remainInviteNumLayout : remainShareNumLayout).setVisibility(remainNum > 0 ? View.VISIBLE : View.GONE);
        (isInvite ? endInviteNotifyView : endShareNotifyView).setVisibility(remainNum > 0 ? View.GONE : View.VISIBLE);
        loadedApiCount = 2;
        if (isInvite) {
            checkPossibleInvite(true);
        } else {
            checkPossibleShare(true);
        }
    }

    /**
     * One listener type serves both the invite sheet and the share sheet. The isInvite flag fixed
     * at construction picks the endpoint to call and the response key to read.
     */
    private class OnShareCallback implements PlatformActionListener {
        private final boolean isInvite;

        OnShareCallback(boolean isInvite) {
            this.isInvite = isInvite;
        }

        /**
         * ShareSDK reports success here, and the actual recording happens on a new thread. The
         * member id is posted to the invite or share endpoint. On status SUCCESS, the remaining
         * count is read and showShareResult runs on the UI thread. A non-SUCCESS status, a non-2xx
         * response or any exception leaves the screen unchanged, and only a null response shows
         * the toast.
         */
        @Override
        public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
            new Thread() {
                HttpResponseData responseData;

                @Override
                public void run() {
                    ArrayList<NameValuePair> params = new ArrayList<>();
                    String userId = GlobalDataManager.getSharedGlobalDataManager().userId;
                    params.add(new KeyValuePair("memberid", userId));
                    HttpUtility httpUtility = new HttpUtility();
                    try {
                        responseData = httpUtility.sendPostData(isInvite ? "http://203.0.113.10/backend/index.php/mobile/sign/sign_invite_friend"
                                : "http://203.0.113.10/backend/index.php/mobile/sign/sign_share_app", params);
                        if (responseData != null) {
                            if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
                                JSONObject resJsonData = new JSONObject(responseData.getResponseContent());
                                if (resJsonData.getInt("status") == UUConstants.SUCCESS) {
                                    final int remainNum = resJsonData.getInt(isInvite ? "remainInviteFriendNumber" : "remainShareAppNumber");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showShareResult(isInvite, remainNum);
                                        }
                                    });
                                }
                            }
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UUToast.showToast(TaskCenterActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
                                }
                            });
                        }
                    } catch (Exception e) {

                    }
                }
            }.start();
        }

        /**
         * A failed share calls nothing on the backend, so nothing is recorded and no overlay
         * appears.
         */
        @Override
        public void onError(Platform platform, int action, Throwable throwable) {
        }

        /**
         * A cancelled share likewise records nothing and leaves the screen as it was.
         */
        @Override
        public void onCancel(Platform platform, int action) {
        }
    }


}
