/*
 * Shows one system notice's title and content, taken from the intent extras. At the same time, a
 * background thread posts the member id and notice id to the server to record the notice as read.
 * The result of that request is not shown, and nothing on screen waits for it. The back button
 * simply finishes the activity.
 */
package com.calravia.smp.square.news;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calravia.smp.GlobalDataManager;
import com.calravia.smp.R;
import com.calravia.smp.http.HttpResponseData;
import com.calravia.smp.http.HttpUtility;
import com.calravia.smp.http.KeyValuePair;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class SysNotificationDetailActivity extends Activity {
    private ImageButton backBtn;
    private TextView titleView;
    private TextView contentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sys_notification_detail);

        // Read as a string, which matches how the list screen puts it, and posted unchanged as
        // noticeid.
        final String msgId = getIntent().getStringExtra("msgId");

        String title = getIntent().getStringExtra("title");
        String content = getIntent().getStringExtra("content");

        backBtn = (ImageButton) findViewById(R.id.back_btn);
        titleView = (TextView) findViewById(R.id.msg_title_view);
        contentView = (TextView) findViewById(R.id.msg_content_view);

        // The title already carries the date range, because the list passes getTitle's joined
        // text.
        titleView.setText(title);
        contentView.setText(content);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Started from onCreate, so the read request is sent again each time the activity is
        // created. The list screen has already marked its own copy read before opening this one.
        new Thread() {
            HttpResponseData responseData;

            @Override
            public void run() {
                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                GlobalDataManager.getSharedGlobalDataManager();
                String userId = GlobalDataManager.userId;
                params.add(new KeyValuePair("memberid", userId));
                params.add(new KeyValuePair("noticeid", msgId));

                HttpUtility httpUtility = new HttpUtility();
                try {
                    responseData = httpUtility
                            .sendPostData(
                                    "http://203.0.113.10/backend/index.php/mobile/member/member_set_read_system_notice",
                                    params);
                    if (null == responseData) {
                        return;
                    }

                    if (responseData.getStatusCode() >= 200) {
                        responseData.getStatusCode();
                    }

                } catch (Exception e) {
                }
            }
        }.

                start();
    }
}
