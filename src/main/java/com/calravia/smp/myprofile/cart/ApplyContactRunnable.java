/*
 * Fills ConfirmOrderActivity's receiver fields and its name, phone and address views from the
 * first entry of a contacts array. It sets view text, so the activity posts it with runOnUiThread.
 */
package com.calravia.smp.myprofile.cart;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ApplyContactRunnable implements Runnable {
    private final ConfirmOrderActivity activity;
    private final JSONArray contacts;

    ApplyContactRunnable(ConfirmOrderActivity activity, JSONArray contacts) {
        this.activity = activity;
        this.contacts = contacts;
    }

    public void run() {

        try {
            // Only index 0 is read, and the caller posts this only for a non-empty array. A
            // missing key throws JSONException, which runs NetworkErrorRunnable inline, since this
            // already runs on the UI thread.
            JSONObject contact = contacts.getJSONObject(0);
            activity.selectedAddressId = contact.getString("id");
            activity.receiverName = contact.getString("name");
            activity.receiverPhoneNumber = contact.getString("phone_number");
            activity.nameView.setText("收件人: " + activity.receiverName);
            activity.phoneNumberView.setText("电话: " + activity.receiverPhoneNumber);
            // The shown address is address_base followed directly by address_detail, with no
            // separator.
            activity.addressView.setText(contact.getString("address_base") + contact.getString("address_detail"));
        } catch (JSONException e) {
            new NetworkErrorRunnable(activity).run();
        }
    }

}
