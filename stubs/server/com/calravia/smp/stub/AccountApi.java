// Stands in for the platform's backend: start and account calls (member/..., base/base_get_everyday_upoint).
// Daily U-points: member_check_receive_everyday_upoint answers 200 when today's grant is not taken yet, -230 when it is;
// base_get_everyday_upoint grants settings.everyday_upoint once a day (200), again the same day -230.
package com.calravia.smp.stub;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountApi extends Api {

    private static final String[] PROFILE = {"id", "name", "phone_number", "sex", "birthday", "company_id", "job",
            "pay_passwd", "photo_url", "cash", "upoint", "kind_id", "receive_notice"};
    private static final Random RANDOM = new Random();

    static void register(Map<String, Handler> api) {
        api.put("member/member_check_exist_phonenumber", (p, db) -> profile(db.find("members", "phone_number", p.get("phonenumber"))));
        api.put("member/member_detail", (p, db) -> profile(member(p, db)));
        api.put("member/member_send_verifycode", (p, db) -> {
            String phone = p.get("phonenumber");
            if (phone == null || !phone.matches("1\\d{10}")) {
                return status(-202).put("message", new JSONObject().put("SubmitResult", new JSONObject().put("msg", "手机号码格式不正确")));
            }
            String code = String.format("%06d", RANDOM.nextInt(1000000));
            db.delete("verifycodes", "phone_number", phone);
            db.insert("verifycodes", new JSONObject().put("phone_number", phone).put("code", code));
            return status(200).put("SubmitResult", new JSONObject().put("verifycode", code));
        });
        api.put("member/member_sign_up", (p, db) -> {
            String phone = p.get("phonenumber");
            if (phone == null || phone.isEmpty() || p.get("passwd") == null || p.get("passwd").isEmpty()) {
                return status(-1);
            }
            if (db.find("members", "phone_number", phone) != null) {
                return status(-103);
            }
            JSONObject m = db.insert("members", new JSONObject().put("phone_number", phone).put("passwd", p.get("passwd"))
                    .put("pay_passwd", "").put("cash", 0).put("upoint", 0).put("name", "").put("sex", "1").put("birthday", "")
                    .put("company_id", "0").put("job", "").put("photo_url", "").put("kind_id", "1").put("receive_notice", "1")
                    .put("deviceid", device(p)));
            return status(200).put("memberid", m.getString("id"));
        });
        api.put("member/member_login", (p, db) -> {
            JSONObject m = db.find("members", "phone_number", p.get("phonenumber"));
            if (m == null) {
                return status(-100);
            }
            if (!m.getString("passwd").equals(p.get("passwd"))) {
                return status(-102);
            }
            m.put("deviceid", device(p));
            return status(200).put("memberid", m.getString("id"));
        });
        api.put("member/member_check_login", (p, db) -> {
            JSONObject m = member(p, db);
            return status(m == null ? -201 : m.optString("deviceid").equals(device(p)) ? 200 : -222);
        });
        api.put("member/member_update_forget_passwd", (p, db) -> {
            JSONObject m = db.find("members", "phone_number", p.get("phonenumber"));
            if (m == null || p.get("passwd") == null || p.get("passwd").isEmpty()) {
                return status(m == null ? -100 : -1);
            }
            m.put("passwd", p.get("passwd"));
            return status(200);
        });
        api.put("member/member_logout", (p, db) -> status(member(p, db) == null ? -201 : 200));
        api.put("member/member_update_location", (p, db) -> {
            JSONObject m = member(p, db);
            if (m == null) {
                return status(-201);
            }
            m.put("regioncode", p.get("regioncode")).put("latitude", p.get("latitude")).put("longitude", p.get("longitude"));
            return status(200);
        });
        api.put("member/member_check_receive_everyday_upoint", (p, db) -> {
            JSONObject m = member(p, db);
            return status(m == null ? -201 : today().equals(m.optString("upoint_date")) ? -230 : 200);
        });
        api.put("base/base_get_everyday_upoint", (p, db) -> {
            JSONObject m = member(p, db);
            if (m == null || today().equals(m.optString("upoint_date"))) {
                return status(m == null ? -201 : -230);
            }
            double gift = db.rows("settings").get(0).getDouble("everyday_upoint");
            m.put("upoint", num(m.getDouble("upoint") + gift)).put("upoint_date", today());
            db.insert("upoint_records", new JSONObject().put("member_id", m.get("id")).put("rule", "每日赠送")
                    .put("reg_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())).put("upoint", num(gift)));
            return status(200).put("everydayupoint", String.valueOf(num(gift))).put("mycash", m.getString("cash"))
                    .put("myupoint", m.getString("upoint"));
        });
    }

    static JSONObject profile(JSONObject m) throws Exception {
        return m == null ? status(-100) : status(200).put("memberinfo", new JSONArray().put(new JSONObject(m, PROFILE)));
    }

    private static String device(Map<String, String> p) {
        return p.get("deviceid") == null ? "" : p.get("deviceid");
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }
}
