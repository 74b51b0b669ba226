/*
 * Checks the password the user typed on a BankCardDetailActivity against the server on a
 * background thread. On the activity's UI thread it then enables payment on success, marks the
 * field as wrong for any other status, or shows a network error when the response is null.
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

// Checks the typed payment password with the server
class PayPasswordVerifyThread extends Thread {

	final BankCardDetailActivity activity;

	PayPasswordVerifyThread(BankCardDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new KeyValuePair("memberid", GlobalDataManager.userId));
		// payPassword is read on this worker thread, so the activity must fill it in before
		// starting the thread.
		params.add(new KeyValuePair("passwd", activity.payPassword));

		HttpUtility httpUtility = new HttpUtility();
		try {
			HttpResponseData responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/member/member_check_paypasswd", params);
			if (responseData != null) {
				// Non-2xx replies and exceptions produce no callback, so the button and field keep
				// whatever state they had.
				if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
					int resultCode = new JSONObject(responseData.getResponseContent()).getInt("status");
					if (resultCode == UUConstants.SUCCESS) {
						activity.runOnUiThread(new EnablePayButtonRunnable(this));
					} else {
						// Every non-success status, not only one specific code, counts as a wrong
						// password.
						activity.runOnUiThread(new ShowFieldErrorBackgroundRunnable(this));
					}
				}
			} else {
				activity.runOnUiThread(new ShowVerifyNetworkErrorRunnable(this));
			}
		} catch (Exception e) {
		}
	}
}
