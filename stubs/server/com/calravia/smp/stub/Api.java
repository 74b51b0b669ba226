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
}
