/*
 * Background check of whether the logged-in member has a payment password, run for a
 * BankCardDetailActivity. It posts the member id to the pay-password check endpoint and reads the
 * JSON "status". Each outcome is handed to the activity's UI thread as a runnable: a hint when no
 * password is set, the payment input when one is, and a network error when no response came back.
 */
package com.calravia.smp.myprofile.wallet;

import com.calravia.smp.GlobalDataManager;
import com.calravia.smp.UUConstants;
import com.calravia.smp.http.HttpResponseData;
import com.calravia.smp.http.HttpUtility;
import com.calravia.smp.http.KeyValuePair;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

// Asks the server whether a payment password is set: -216 not set, -217 set
class PayPasswordCheckThread extends Thread {

	final BankCardDetailActivity activity;

	PayPasswordCheckThread(BankCardDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new KeyValuePair("memberid", GlobalDataManager.userId));
		// A fixed value is sent, so the reply is read only to tell "not set" from "does not
		// match"; it is never treated as a real check.
		params.add(new KeyValuePair("passwd", "aaa"));

		HttpUtility httpUtility = new HttpUtility();
		// A failed send or unparsable JSON is caught below and ends the thread with no UI update.
		try {
			HttpResponseData responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/member/member_check_paypasswd", params);
			if (responseData != null) {
				// A non-2xx status triggers no callback at all, not even the network-error one.
				if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
					int resultCode = new JSONObject(responseData.getResponseContent()).getInt("status");
					// Any other status, including success, leaves the screen as it is.
					if (resultCode == UUConstants.ERR_INVALID_NOT_SET_PASSWD) {
						activity.runOnUiThread(new PayPasswordHintRunnable(this));
					} else if (resultCode == UUConstants.ERR_INVALID_NOT_MATCH_PASSWD) {
						activity.runOnUiThread(new ShowPaymentInputRunnable(this));
					}
				}
			} else {
				activity.runOnUiThread(new ShowNetworkErrorRunnable(this));
			}
		} catch (Exception e) {
		}
	}
}
