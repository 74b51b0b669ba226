/*
 * Shows the signed-in member's system notices in a list and lets the user either open one or
 * switch into a multi-select mode and delete the chosen ones on the server. On each resume, a
 * login check runs first; when it finishes, getSystemMessages posts the member id on a background
 * thread and refills sysMessages on the UI thread. The adapter reads that same list for every row.
 * The delete button toggles selection mode through visibleDeleteLayout, which resets
 * selectedMsgCount and the select-all icon. Confirming the dialog calls deleteSelectedNews, which
 * sends the selected ids and removes those entries locally only after the server reports success.
 */
package com.calravia.smp.square.news;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MySysNotificationActivity extends Activity implements View.OnClickListener {

    private ListView sysMsgListView;
    private SysMsgListAdapter sysMsgListAdapter;
    private ImageButton backBtn;
    private ImageButton deleteBtn;
    private LinearLayout selectAllLayout;
    private LinearLayout bottomBtnLayout;
    private ImageView selectAllBtn;
    private TextView delConfirmBtn;
    private TextView delCancelBtn;
    /**
     * True while selection mode is on. It turns row taps from opening the detail screen into
     * toggling the row's selection, and it makes getView show the check icons. Only
     * visibleDeleteLayout sets it.
     */
    private boolean isSelectable;
    /**
     * How many notices in sysMessages have their selected flag set, kept by hand in both tap
     * handlers, the select-all button and visibleDeleteLayout. The select-all icon turns on only
     * when it equals sysMessages.size(), e.g. 3 of 3.
     */
    private int selectedMsgCount;

    private ProgressDialog progressDialog;

    /**
     * The single backing list for the adapter. It is only changed inside UI-thread code, each
     * change followed by notifyDataSetChanged, so the list view never sees a size that differs
     * from getCount.
     */
    private ArrayList<SystemNotification> sysMessages = new ArrayList<SystemNotification>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sys_notification);

        // One dialog shared by both network calls: shown before each thread starts and dismissed
        // in that thread's finally block.
        progressDialog = UUProgressDialog.getProgressDialog(this);

        backBtn = (ImageButton) findViewById(R.id.back_btn);
        deleteBtn = (ImageButton) findViewById(R.id.delete_btn);
        backBtn.setOnClickListener(this);
        deleteBtn.setOnClickListener(this);

        selectAllLayout = (LinearLayout) findViewById(R.id.selectAll_layout);
        bottomBtnLayout = (LinearLayout) findViewById(R.id.deleteBtnlayout);
        // Start outside selection mode, with the delete icon off and the select-all bar and bottom
        // buttons hidden, to match isSelectable's default of false.
        deleteBtn.setImageResource(R.drawable.btn_delete_off);
        selectAllLayout.setVisibility(View.GONE);
        bottomBtnLayout.setVisibility(View.GONE);

        selectAllBtn = (ImageView) findViewById(R.id.selectall_btn);
        selectAllBtn.setOnClickListener(this);
        delConfirmBtn = (TextView) findViewById(R.id.del_confirm_btn);
        delCancelBtn = (TextView) findViewById(R.id.del_cancel_btn);
        delConfirmBtn.setOnClickListener(this);
        delCancelBtn.setOnClickListener(this);

        sysMsgListView = (ListView) findViewById(R.id.sysmsg_listview);
        sysMsgListAdapter = new SysMsgListAdapter(this);
        sysMsgListView.setAdapter(sysMsgListAdapter);
        sysMsgListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes sysMessages directly, because getCount returns its size and
                // getView builds rows in the same order.
                final SystemNotification systemNotification = sysMessages.get(position);
                if (isSelectable) {
                    if (systemNotification.isSelected()) {
                        selectedMsgCount -= 1;
                        systemNotification.setSelected(false);
                        ((ImageView) view.findViewById(R.id.check_view)).setImageResource(
                                R.drawable.select_off);

                        // Deselecting any row means not every notice is selected, so the
                        // select-all icon goes off whatever it showed before.
                        selectAllBtn.setImageResource(R.drawable.select_off);
                    } else {
                        selectedMsgCount += 1;
                        systemNotification.setSelected(true);
                        ((ImageView) view.findViewById(R.id.check_view)).setImageResource(
                                R.drawable.select_on);

                        // The select-all icon turns on only when this tap selects the last
                        // unselected notice, e.g. the count goes from 4 to 5 with 5 notices.
                        if (selectedMsgCount == sysMessages.size()) {
                            selectAllBtn.setImageResource(R.drawable.select_on);
                        }
                    }
                } else {
                    // Marking it read locally lets the row take the read colours once the list is
                    // redrawn. The detail screen posts the read state to the server itself.
                    systemNotification.setReadFlag(1);
                    Intent intent = new Intent(MySysNotificationActivity.this,
                            SysNotificationDetailActivity.class);
                    // Sent as a string because the detail screen reads it with getStringExtra and
                    // posts it unchanged.
                    intent.putExtra("msgId", "" + systemNotification.getNotificationId());
                    intent.putExtra("title", systemNotification.getTitle());
                    intent.putExtra("content", systemNotification.getContent());
                    startActivity(intent);
                }
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();

        // The list is reloaded on every resume, including on return from the detail screen, but
        // only after the login check reports finished. getSystemMessages is posted to the UI
        // thread because it shows the progress dialog.
        MultiLoginChecker.check(this, new MultiLoginChecker.CheckingListener() {
            @Override
            public void onFinished() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getSystemMessages();
                    }
                });
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == backBtn) {
            finish();
        } else if (v == deleteBtn) {
            // Selection mode can only be entered while there are notices. Whether the select-all
            // bar is showing decides which way the button toggles.
            if (sysMessages.size() != 0) {
                if (selectAllLayout.getVisibility() == View.VISIBLE) {
                    visibleDeleteLayout(false);
                } else {
                    visibleDeleteLayout(true);
                }
            }
        } else if (v == delCancelBtn) {
            visibleDeleteLayout(false);
        } else if (v == delConfirmBtn) {
            // Deletion runs only from the positive button. The negative button just closes the
            // dialog and leaves selection mode on.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("")
                    .setMessage("确认删除系统消息")
                    .setNegativeButton(R.string.txt_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            }).setPositiveButton(R.string.txt_delete,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            deleteSelectedNews();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
            // The message view is styled after show(), once the dialog's views are in place.
            TextView messageView = (TextView) alert.findViewById(android.R.id.message);
            messageView.setGravity(Gravity.CENTER);
            messageView.setText("确认删除系统消息");
            messageView.setTextColor(getResources().getColor(R.color.alert_txt_color));
        } else if (v == selectAllBtn) {
            // Any count below the total selects every notice, and a full selection clears them
            // all, so the button acts as a toggle. Rows are then redrawn from the flags.
            if (selectedMsgCount < sysMessages.size()) {
                for (int i = 0; i < sysMessages.size(); i++) {
                    sysMessages.get(i).setSelected(true);
                }

                selectedMsgCount = sysMessages.size();
                selectAllBtn.setImageResource(R.drawable.select_on);
            } else {
                for (int i = 0; i < sysMessages.size(); i++) {
                    sysMessages.get(i).setSelected(false);
                }

                selectedMsgCount = 0;
                selectAllBtn.setImageResource(R.drawable.select_off);
            }
            sysMsgListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Fetches the notice list on a new thread. It replaces sysMessages only when the HTTP status
     * is 2xx and the JSON status equals UUConstants.SUCCESS. A null response shows an error toast.
     * Any other outcome leaves the current list as it was. The finally block dismisses the
     * progress dialog on every path, including the early return.
     */
    private void getSystemMessages() {
        progressDialog.show();

        new Thread() {
            HttpResponseData responseData;

            @Override
            public void run() {
                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                // The returned instance is not used; the member id comes from the static userId
                // field.
                GlobalDataManager.getSharedGlobalDataManager();
                String userId = GlobalDataManager.userId;
                params.add(new KeyValuePair("memberid", userId));

                HttpUtility httpUtility = new HttpUtility();
                try {
                    responseData = httpUtility
                            .sendPostData("http://203.0.113.10/backend/index.php/mobile/member/member_notice_system_list",
                                    params);
                    if (null == responseData) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UUToast.showToast(MySysNotificationActivity.this,
                                        "网络连接错误!", Toast.LENGTH_SHORT);
                            }
                        });
                        return;
                    }

                    if (responseData.getStatusCode() >= 200 &&
                            responseData.getStatusCode() < 300) {

                        final String responseContent = responseData.getResponseContent();
                        final JSONObject resJsonData = new JSONObject(responseContent);
                        int status = resJsonData.getInt("status");
                        if (status == UUConstants.SUCCESS) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Clearing and re-adding happen in one UI-thread runnable, so
                                    // the adapter is never laid out against a half-built list.
                                    sysMessages.clear();
                                    try {
                                        JSONArray systemMessages = resJsonData
                                                .getJSONArray("systemnoticelist");
                                        for (int i = 0; i < systemMessages.length(); i++) {
                                            JSONObject tempObj = systemMessages.getJSONObject(i);
                                            // read_flag is kept as an int; getView treats 1 as
                                            // read.
                                            sysMessages.add(new SystemNotification(
                                                    tempObj.getInt("id"),
                                                    tempObj.getString("title"),
                                                    tempObj.getString("content"),
                                                    tempObj.getString("start_date"),
                                                    tempObj.getString("end_date"),
                                                    tempObj.getInt("read_flag")));
                                        }

                                        sysMsgListAdapter.notifyDataSetChanged();
                                    } catch (JSONException e) {
                                        // The list holds the notices read before the bad one.
                                        sysMsgListAdapter.notifyDataSetChanged();
                                        UUToast.showToast(MySysNotificationActivity.this,
                                                "网络连接错误!", Toast.LENGTH_SHORT);
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                } finally {
                    // Posted to the UI thread because the dialog belongs to the activity's views.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                        }
                    });
                }
            }
        }.

                start();

    }

    /**
     * Ids are collected on the UI thread before the thread starts, so the background code only
     * reads this snapshot. For example, selected ids 7 and 12 are posted as noticeidlist "[7,12]".
     */
    private void deleteSelectedNews() {
        final JSONArray notificationIds = new JSONArray();
        for (int i = 0; i < sysMessages.size(); i++) {
            if (sysMessages.get(i).isSelected()) {
                notificationIds.put(sysMessages.get(i).getNotificationId());
            }
        }

        progressDialog.show();

        new Thread() {
            HttpResponseData responseData;

            @Override
            public void run() {
                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                GlobalDataManager.getSharedGlobalDataManager();
                String userId = GlobalDataManager.userId;
                params.add(new KeyValuePair("memberid", userId));
                params.add(new KeyValuePair("noticeidlist", notificationIds.toString()));

                HttpUtility httpUtility = new HttpUtility();
                try {
                    responseData = httpUtility
                            .sendPostData(
                                    "http://203.0.113.10/backend/index.php/mobile/member/member_delete_notice_system",
                                    params);
                    if (null == responseData) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UUToast.showToast(MySysNotificationActivity.this,
                                        "网络连接错误!", Toast.LENGTH_SHORT);
                            }
                        });
                        return;
                    }

                    if (responseData.getStatusCode() >= 200 &&
                            responseData.getStatusCode() < 300) {

                        final String responseContent = responseData.getResponseContent();
                        final JSONObject resJsonData = new JSONObject(responseContent);
                        int status = resJsonData.getInt("status");
                        // On any other outcome, the list, the flags and selection mode stay as
                        // they were, so the user can retry.
                        if (status == UUConstants.SUCCESS) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // walk backwards so removals don't shift indices still to visit
                                    for (int i = sysMessages.size(); i > 0; i--) {
                                        SystemNotification systemNotification = sysMessages.get(i - 1);
                                        if (systemNotification.isSelected()) {
                                            sysMessages.remove(i - 1);
                                        }
                                    }
                                    // Leaving selection mode next also clears the flags of the
                                    // notices that remain and resets the counter to 0.
                                    sysMsgListAdapter.notifyDataSetChanged();

                                    visibleDeleteLayout(false);

                                    UUToast.showToast(MySysNotificationActivity.this,
                                            "删除成功", Toast.LENGTH_SHORT);
                                }
                            });
                        }
                    }

                } catch (Exception e) {
                } finally {
                    // Dismissal runs even after the null-response return, because that return sits
                    // inside the try.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                        }
                    });
                }
            }
        }.

                start();

    }

    /**
     * Enters or leaves selection mode. Both directions reset selectedMsgCount to 0 and the
     * select-all icon to off. Leaving also clears every notice's selected flag, so the next entry
     * starts with no row selected, which matches the zero count.
     */
    private void visibleDeleteLayout(boolean visiable) {
        selectAllBtn.setImageResource(R.drawable.select_off);
        selectedMsgCount = 0;
        if (visiable) {
            deleteBtn.setImageResource(R.drawable.btn_delete_on);
            selectAllLayout.setVisibility(View.VISIBLE);
            bottomBtnLayout.setVisibility(View.VISIBLE);
        } else {
            deleteBtn.setImageResource(R.drawable.btn_delete_off);
            selectAllLayout.setVisibility(View.GONE);
            bottomBtnLayout.setVisibility(View.GONE);
        }

        isSelectable = visiable;
        if (!visiable) {
            for (int i = 0; i < sysMessages.size(); i++) {
                sysMessages.get(i).setSelected(false);
            }
        }

        sysMsgListAdapter.notifyDataSetChanged();
    }

    /**
     * Draws each row from sysMessages by position and keeps its child views in a ViewHolder stored
     * in the row's tag, so recycled rows skip the findViewById lookups.
     */
    class SysMsgListAdapter extends BaseAdapter {

        Activity context;

        public SysMsgListAdapter(Activity context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return sysMessages.size();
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
        public View getView(int position, View v, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            ViewHolder holder;
            // A layout is inflated only when the list view has no recycled row to hand back.
            if (v == null) {
                v = inflater.inflate(R.layout.cell_sys_notification, null, true);

                holder = new ViewHolder();
                holder.checkView = (ImageView) v.findViewById(R.id.check_view);
                holder.titleView = (TextView) v.findViewById(R.id.title_view);
                holder.contentView = (TextView) v.findViewById(R.id.content_view);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }
            final SystemNotification systemNotification = sysMessages.get(position);
            holder.titleView.setText(systemNotification.getTitle());
            holder.contentView.setText(systemNotification.getContent());

            // A read flag of 1 greys out both texts; any other value uses the darker unread
            // colours.
            if (systemNotification.isRead() == 1) {
                holder.titleView.setTextColor(Color.parseColor("#999999"));
                holder.contentView.setTextColor(Color.parseColor("#9f9f9f"));
            } else {
                holder.titleView.setTextColor(Color.parseColor("#333333"));
                holder.contentView.setTextColor(Color.parseColor("#666666"));
            }

            // Check icons exist only in selection mode, and each one reflects the notice's own
            // flag rather than the recycled row's last state.
            if (isSelectable) {
                holder.checkView.setVisibility(View.VISIBLE);
                if (systemNotification.isSelected()) {
                    holder.checkView.setImageResource(R.drawable.select_on);
                } else {
                    holder.checkView.setImageResource(R.drawable.select_off);
                }
            } else {
                holder.checkView.setVisibility(View.GONE);
            }
            // A new listener is attached on every bind and captures this row's notice, so a
            // recycled view never toggles the notice it showed before. It keeps selectedMsgCount
            // and the select-all icon in step the same way the row tap handler does.
            holder.checkView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (systemNotification.isSelected()) {
                        selectedMsgCount -= 1;
                        systemNotification.setSelected(false);
                        ((ImageView) v).setImageResource(R.drawable.select_off);

                        selectAllBtn.setImageResource(R.drawable.select_off);
                    } else {
                        selectedMsgCount += 1;
                        systemNotification.setSelected(true);
                        ((ImageView) v).setImageResource(R.drawable.select_on);

                        if (selectedMsgCount == sysMessages.size()) {
                            selectAllBtn.setImageResource(R.drawable.select_on);
                        }
                    }
                }
            });
            return v;
        }

        class ViewHolder {
            public ImageView checkView;
            public TextView titleView;
            public TextView contentView;
        }
    }
}
