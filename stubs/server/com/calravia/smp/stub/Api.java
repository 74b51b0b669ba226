// Stands in for the platform's backend: the shape of a handler and helpers the handlers share.
package com.calravia.smp.stub;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Api {

    public interface Handler {
        JSONObject handle(Map<String, String> p, Db db) throws Exception;
    }

    static JSONObject status(int status) throws JSONException {
        return new JSONObject().put("status", status);
    }

    static JSONObject member(Map<String, String> p, Db db) {
        return db.find("members", "id", p.get("memberid"));
    }

    static Object num(double value) {
        return value == Math.rint(value) ? (Object) (long) value : (Object) value;
    }

    /** A member's favourite of a kind ("shop", "cgoods"...), kept in the favors table, or null. */
    static JSONObject favor(Db db, String kind, String memberId, String itemId) {
        for (JSONObject row : db.where("favors", "member_id", memberId)) {
            if (kind.equals(row.optString("kind")) && row.optString("item_id").equals(itemId)) {
                return row;
            }
        }
        return null;
    }

    /** A typed pay password against the member's: -216 none set, 200 a match, -217 not. */
    static int payPassword(JSONObject m, String typed) {
        String set = m.optString("pay_passwd");
        return set.isEmpty() ? -216 : set.equals(typed) ? 200 : -217;
    }
}
