package com.calravia.smp.myprofile.wallet;

import com.calravia.smp.GlobalDataManager;
import com.calravia.smp.MultiLoginChecker;
import com.calravia.smp.UserTag;
import com.calravia.smp.http.HttpResponseData;
import com.calravia.smp.http.HttpUtility;
import com.calravia.smp.http.KeyValuePair;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

class WalletManagementActivity$1 implements MultiLoginChecker.CheckingListener {
    final WalletManagementActivity activity;

    WalletManagementActivity$1(final WalletManagementActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFinished() {
        (new WalletManagementActivity$1$1(this)).start();
    }
}

// Reloads the member info and refreshes the cash shown in the wallet page
class WalletManagementActivity$1$1 extends Thread {
    final WalletManagementActivity$1 listener;

    WalletManagementActivity$1$1(final WalletManagementActivity$1 listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        HttpUtility httpUtility = new HttpUtility();
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new KeyValuePair("memberid", GlobalDataManager.userId));

        HttpResponseData responseData;
        try {
            responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/member/member_info_update", params);

            if (responseData != null) {
                if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
                    final JSONObject jsonObject = new JSONObject(responseData.getResponseContent());

                    if (jsonObject.getInt("status") == 200) {
                        final JSONObject dataValue = jsonObject.getJSONObject("data_value");
                        GlobalDataManager.getSharedGlobalDataManager().email = dataValue.getString("email");
                        GlobalDataManager.getSharedGlobalDataManager().userPhoneNumber = dataValue.getString("phonenumber");
                        GlobalDataManager.getSharedGlobalDataManager().userCard = dataValue.getString("identitycard");
                        GlobalDataManager.getSharedGlobalDataManager().userSex = dataValue.getString("sex");
                        GlobalDataManager.getSharedGlobalDataManager().userCompanyName = dataValue.getString("company");
                        GlobalDataManager.getSharedGlobalDataManager().tradeTypeId = dataValue.getInt("trade");
                        GlobalDataManager.getSharedGlobalDataManager().tradeTypeName = dataValue.getString("trade_str");
                        GlobalDataManager.getSharedGlobalDataManager().jobTypeId = dataValue.getInt("technology");
                        GlobalDataManager.getSharedGlobalDataManager().jobTypeName = dataValue.getString("technology_str");
                        GlobalDataManager.getSharedGlobalDataManager().brief = dataValue.getString("brief");
                        GlobalDataManager.getSharedGlobalDataManager().avatarLocalURL = GlobalDataManager
                                .getSharedGlobalDataManager().userPhoto = dataValue.getString("photo");
                        GlobalDataManager.getSharedGlobalDataManager().userCash = Double.parseDouble(dataValue
                                .getString("cash"));
                        GlobalDataManager.getSharedGlobalDataManager().hxPsw = dataValue.getString("hx_password");
                        GlobalDataManager.getSharedGlobalDataManager().vipLevel = Integer.parseInt(dataValue
                                .getString("vip_level"));

                        GlobalDataManager.getSharedGlobalDataManager().clearUserTags();
                        JSONArray tagJsonArray = dataValue.getJSONArray("huanxin_tag");

                        int nCountOfTags = tagJsonArray.length();
                        for (int i = 0; i < nCountOfTags; i++) {
                            JSONObject tmpTagJsonObject = tagJsonArray.getJSONObject(i);

                            UserTag userTag = new UserTag();
                            userTag.id = Integer.parseInt(tmpTagJsonObject.getString("id"));
                            userTag.content = tmpTagJsonObject.getString("content");

                            GlobalDataManager.getSharedGlobalDataManager().addUserTag(userTag);
                        }

                        GlobalDataManager.getSharedGlobalDataManager().huanxinTagVersion = dataValue
                                .getInt("huanxin_tag_version");

                        listener.activity.runOnUiThread(new WalletManagementActivity$1$1$1(this));
                    }
                }
            }
            else {
                listener.activity.runOnUiThread(new WalletManagementActivity$1$1$2(this));
            }
        }
        catch (Exception e) {
        }
    }
}
