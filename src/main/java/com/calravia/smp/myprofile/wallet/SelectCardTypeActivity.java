/*
 * Lets the user pick one card type and one issuing bank from a single sectioned list, then
 * continues to FillCardInfoActivity. onCreate starts a background thread that fetches the
 * card-type list and, only after it succeeds, fetches the bank list; both arrays are stored on the
 * UI thread. The adapter shows rows only once both arrays are non-empty. Rows are laid out as a
 * header, the card types, a second header, then the banks. The two selection fields hold list
 * positions, and once both are set a click stores the chosen ids in GlobalDataManager and opens
 * the next screen. A RESULT_FIRST_USER from that screen is passed back to this screen's caller.
 */
package com.calravia.smp.myprofile.wallet;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calravia.smp.GlobalDataManager;
import com.calravia.smp.R;
import com.calravia.smp.UUConstants;
import com.calravia.smp.components.PinnedSectionListView;
import com.calravia.smp.components.UUProgressDialog;
import com.calravia.smp.components.UUToast;
import com.calravia.smp.http.HttpResponseData;
import com.calravia.smp.http.HttpUtility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectCardTypeActivity extends Activity implements View.OnClickListener {

    private ImageButton backBtn;
    private PinnedSectionListView listView;

    /**
     * Both arrays are replaced only on the UI thread; while either is empty, getCount returns 0.
     */
    private JSONArray cardTypeListData = new JSONArray();
    private JSONArray bankTypeListData = new JSONArray();
    private BankCardListAdapter bankCardListAdapter;
    private ProgressDialog progressDialog;
    /**
     * These hold list positions, not array indexes; -1 means nothing chosen. A choice persists
     * until another row in the same section is clicked.
     */
    private int selectedCardTypeIndex = -1;
    private int selectedBankTypeIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_card_type);

        progressDialog = UUProgressDialog.getProgressDialog(this);

        backBtn = (ImageButton)this.findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);
        listView = (PinnedSectionListView)this.findViewById(R.id.listView);

        bankCardListAdapter = new BankCardListAdapter(this);
        listView.setAdapter(bankCardListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // With 3 card types, positions 1 to 3 are card types, 4 is the second header and 5
                // onward are banks, so clicks on either header (0 or 4) change nothing.
                if (position > 0 && position <= cardTypeListData.length()) {
                    selectedCardTypeIndex = position;
                } else if (position > (cardTypeListData.length() + 1)) {
                    selectedBankTypeIndex = position;
                }
                // Redraws the rows so the check mark moves to the newly clicked row.
                bankCardListAdapter.notifyDataSetChanged();
                // The next screen opens only once both sections have a choice, and a later click
                // in either section opens it again with the updated pair.
                if (selectedCardTypeIndex > 0 && selectedBankTypeIndex > 0) {
                    try {
                        JSONObject cardTypeObj = cardTypeListData.getJSONObject(selectedCardTypeIndex - 1);
                        // Converts the position back to an array index: with 3 card types,
                        // position 6 gives 6 - 3 - 2 = 1, the second bank.
                        JSONObject bankTypeObj = bankTypeListData.getJSONObject(selectedBankTypeIndex - cardTypeListData.length() - 2);
                        // The ids go through GlobalDataManager, while the display names travel as
                        // intent extras.
                        GlobalDataManager.getSharedGlobalDataManager().selectedBankCardTypeId = cardTypeObj.getString("id");
                        GlobalDataManager.getSharedGlobalDataManager().selectedBankTypeId = bankTypeObj.getString("id");
                        String cardType = cardTypeObj.getString("name");
                        String bankType = bankTypeObj.getString("name");
                        Intent intent = new Intent(SelectCardTypeActivity.this, FillCardInfoActivity.class);
                        intent.putExtra("cardType", cardType);
                        intent.putExtra("bankType", bankType);
                        // Request code 1 is not checked; onActivityResult acts on the result code
                        // alone.
                        startActivityForResult(intent, 1);
                    } catch (JSONException e) {
                    }
                }
            }
        });


        progressDialog.show();
        // The two requests run one after another on this thread. Each UI update is posted through
        // runOnUiThread, and the progress dialog is dismissed in the finally block on every path.
        new Thread() {
            HttpResponseData responseData;
            @Override
            public void run() {
                HttpUtility httpUtility = new HttpUtility();
                try {
                    // The kind-list requests send no parameters, so null is passed in place of a
                    // parameter list.
                    this.responseData = httpUtility.sendPostData("http://203.0.113.1/backend/index.php/mobile/member/member_bank_card_kind_list", null);
                    if (this.responseData != null) {
                        if (this.responseData.getStatusCode() >= 200 && this.responseData.getStatusCode() < 300) {
                            final String responseContent = this.responseData.getResponseContent();
                            final JSONObject resJsonData = new JSONObject(responseContent);
                            int nStatus = resJsonData.getInt("status");
                            if (nStatus == UUConstants.SUCCESS) {
                                // This runnable is queued before the one that stores the bank
                                // list, and runOnUiThread runs them in order, so cardTypeListData
                                // is already set when the adapter is notified.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            cardTypeListData = resJsonData.getJSONArray("bankcardkindlist");
                                        } catch (JSONException e) {
                                        }
                                    }
                                });

                                // The bank list is requested only after the card-type list has
                                // returned SUCCESS; otherwise the list stays empty.
                                this.responseData = httpUtility.sendPostData("http://203.0.113.1/backend/index.php/mobile/member/member_bank_kind_list", null);
                                if (this.responseData != null) {
                                    if (this.responseData.getStatusCode() >= 200 && this.responseData.getStatusCode() < 300) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    JSONObject resJsonData = new JSONObject(responseData.getResponseContent());
                                                    bankTypeListData = resJsonData.getJSONArray("bankkindlist");
                                                    // A single notify after both arrays are set is
                                                    // enough, because getCount stays 0 until both are
                                                    // present.
                                                    bankCardListAdapter.notifyDataSetChanged();
                                                } catch (JSONException e) {
                                                }
                                            }
                                        });

                                    }
                                } else {
                                    SelectCardTypeActivity.this.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            UUToast.showToast(SelectCardTypeActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
                                        }
                                    });
                                }
                            }
                        }
                    } else {
                        SelectCardTypeActivity.this.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                UUToast.showToast(SelectCardTypeActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
                            }
                        });
                    }
                } catch (Exception e) {
                } finally {
                    SelectCardTypeActivity.this.runOnUiThread(new Runnable() {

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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // A RESULT_FIRST_USER from any request is passed back to this screen's caller, and this
        // screen closes so the flow returns past it.
        if (resultCode == RESULT_FIRST_USER) {
            this.setResult(RESULT_FIRST_USER);
            this.finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == backBtn) {
            // Reports RESULT_CANCELED so the caller can tell that no card was added.
            this.setResult(RESULT_CANCELED);
            this.finish();
        }
    }

    class BankCardListAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {
        Activity context;

        public BankCardListAdapter(Activity context) {
            this.context = context;
        }

        @Override
        public boolean isItemViewTypePinned(int i) {
            // The argument is the value returned by getItemViewType, so view type 1 means both
            // section headers stay pinned while scrolling.
            if (i == 1) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public int getCount() {
            if (cardTypeListData.length() == 0 || bankTypeListData.length() == 0) {
                return 0;
            } else {
                // The extra 2 rows are the two section headers; for example, 3 card types and 4
                // banks give 9 rows.
                return cardTypeListData.length() + bankTypeListData.length() + 2;
            }

        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        // Layout: header, card types, header, bank types; the two headers are type 1
        @Override
        public int getItemViewType(int position) {
            // With 3 card types, the headers fall at positions 0 and 4.
            if (position == 0 || position == cardTypeListData.length() + 1) {
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            LayoutInflater inflater = this.context.getLayoutInflater();
            final ViewHolder holder;
            if (view == null) {
                view = inflater.inflate(R.layout.cell_card_item, null, true);
                holder = new ViewHolder();
                holder.headerLayout = (RelativeLayout)view.findViewById(R.id.headerLayout);
                holder.contentLayout = (RelativeLayout)view.findViewById(R.id.contentLayout);
                holder.categoryNameView = (TextView)view.findViewById(R.id.categoryNameView);
                holder.cardNameView = (TextView)view.findViewById(R.id.cardNameView);
                holder.checkView = (ImageView)view.findViewById(R.id.checkView);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // Both row kinds inflate the same cell, so each call sets the visibility of both
            // sub-layouts to make a recycled view show the right one.
            if (this.getItemViewType(i) == 1) {
                holder.headerLayout.setVisibility(View.VISIBLE);
                holder.contentLayout.setVisibility(View.GONE);
                if (i == 0) {
                    holder.categoryNameView.setText("卡类型");
                } else {
                    holder.categoryNameView.setText("卡片所属银行或卡组织");
                }
            } else {
                holder.headerLayout.setVisibility(View.GONE);
                holder.contentLayout.setVisibility(View.VISIBLE);
                // Header positions were handled above, so any position past the card-type count
                // belongs to the bank section.
                if (i > cardTypeListData.length()) {
                    try {
                        JSONObject bankTypeObj = bankTypeListData.getJSONObject(i - cardTypeListData.length() - 2);
                        holder.cardNameView.setText(bankTypeObj.getString("name"));
                    } catch (JSONException e) {
                    }

                    // Comparing list positions is enough because selectedBankTypeIndex also stores
                    // a position; every other row hides its check mark so recycled views do not
                    // keep an old one.
                    if (i == selectedBankTypeIndex) {
                        holder.checkView.setVisibility(View.VISIBLE);
                    } else {
                        holder.checkView.setVisibility(View.GONE);
                    }
                } else {
                    try {
                        JSONObject cardTypeObj = cardTypeListData.getJSONObject(i - 1);
                        holder.cardNameView.setText(cardTypeObj.getString("name"));
                    } catch (JSONException e) {
                    }

                    if (i == selectedCardTypeIndex) {
                        holder.checkView.setVisibility(View.VISIBLE);
                    } else {
                        holder.checkView.setVisibility(View.GONE);
                    }
                }
            }
            return view;
        }


        class ViewHolder {
            RelativeLayout headerLayout;
            RelativeLayout contentLayout;
            TextView categoryNameView;
            TextView cardNameView;
            ImageView checkView;
        }
    }
}
