/*
 * Builds a four-field form for a member's location update and posts it through HttpUtility. It
 * then reports the outcome to the RequestCallback: the response body when any response came back,
 * whatever its status, or networkErrorHandler when sendPostData returned null. The callback runs
 * on whichever thread ran the request, either a new thread or the caller's own.
 */
package com.calravia.smp;

import com.calravia.smp.http.HttpResponseData;
import com.calravia.smp.http.HttpUtility;
import com.calravia.smp.http.KeyValuePair;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

/**
 * Requests to the backend whose answer goes to a RequestCallback.
 */
public class HttpServerAPI {

    /** Sends the member's location; with runInNewThread the request runs on a thread of its own. */
    public void sendLocationAddressToServer(final String regionCode, final String userId, final String latitude,
                                            final String longitude, boolean runInNewThread, final RequestCallback callback) {
        // The request is wrapped in a Thread object so that the same body can either be started on
        // a new thread or run inline.
        Thread thread = new Thread() {
            @Override
            public void run() {
                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new KeyValuePair("memberid", userId));
                params.add(new KeyValuePair("regioncode", regionCode));
                params.add(new KeyValuePair("latitude", latitude));
                params.add(new KeyValuePair("longitude", longitude));

                // A null result only means HttpUtility caught an IOException; a 4xx or 5xx reply
                // still arrives here as a body.
                HttpResponseData responseData = new HttpUtility().sendPostData("http://203.0.113.10/backend/index.php/mobile/member/member_update_location", params);
                if (responseData != null) {
                    callback.serverServiceHandler(responseData.getResponseContent());
                } else {
                    callback.networkErrorHandler();
                }
            }
        };
        if (runInNewThread) {
            thread.start();
        } else {
            // Calling run() directly executes the request on the caller's thread and blocks it
            // until the callback returns.
            thread.run();
        }
    }
}
