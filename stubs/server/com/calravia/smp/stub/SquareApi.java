// Stands in for the platform's backend: Square calls (shops, categories, ads, reviews, likes, complaints, drivers and
// errand runners, system notices, task centre, provinces and cities).
// Likes are kept in favors (kind "shop"), a member's notice states ("read"/"deleted") in notice_states, daily tasks done in
// sign_records; -411 answers a task or like already done, -224 a complaint time outside the shop's hours or in the future.
package com.calravia.smp.stub;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

public class SquareApi extends Api {

    static void register(Map<String, Handler> api) {
        api.put("ads/ads_list", (p, db) -> status(200).put("adslist", new JSONArray(db.rows("ads"))));
        for (String kind : new String[] {"sign", "driver", "errand", "sign_background"}) {
            api.put(kind.equals("sign_background") ? "ads/ads_sign_background_image" : "ads/ads_shop_goto_" + kind + "_image",
                    (p, db) -> status(200).put("imagelist", new JSONArray(db.where("ad_images", "kind", kind))));
        }
        api.put("shop/shop_category_main_list", (p, db) -> status(200).put("maincategorylist", new JSONArray(db.rows("shop_main_categories"))));
        api.put("shop/shop_category_sub_list", (p, db) -> status(200)
                .put("subcategorylist", new JSONArray(db.where("shop_sub_categories", "main_id", p.get("maincategoryid")))));
        api.put("shop/shop_order_list", (p, db) -> status(200).put("orderlist", new JSONArray(db.rows("shop_orders"))));
        api.put("shop/shop_list", (p, db) -> {
            String main = "1".equals(p.get("issuper")) ? db.find("shop_main_categories", "category", "超市").getString("id") : p.get("maincategoryid");
            List<JSONObject> list = shops(p, db, s -> any(main, s, "shop_category_main_id")
                    && any(p.get("subcategoryid"), s, "shop_category_sub_id") && any(p.get("memberid"), s, "member_id"));
            String key = new String[] {"", "", "favor_number", "reg_date", "upercent"}[Math.max(0, Math.min(4, num(p.get("order"), 1)))];
            if (!key.isEmpty()) {
                list.sort((a, b) -> key.equals("reg_date") ? b.optString(key).compareTo(a.optString(key)) : Double.compare(b.optDouble(key), a.optDouble(key)));
            }
            int from = Math.min(list.size(), Math.max(0, num(p.get("startid"), 0)));
            return status(200).put("shoplist", new JSONArray(list.subList(from, Math.min(list.size(), from + num(p.get("number"), 20)))));
        });
        api.put("shop/shop_search_shop_list", (p, db) -> {
            String word = p.get("shopkeyword") == null ? "" : p.get("shopkeyword");
            return status(200).put("searchshoplist", new JSONArray(shops(p, db, s -> any(p.get("maincategoryid"), s, "shop_category_main_id")
                    && !word.isEmpty() && (s.optString("name").contains(word) || s.optString("feature").contains(word)))));
        });
        api.put("shop/shop_today_registered_list", (p, db) -> status(200).put("shoplist",
                new JSONArray(shops(p, db, s -> s.optString("reg_date").startsWith(new SimpleDateFormat("yyyy-MM-dd").format(new Date()))))));
        api.put("shop/shop_go_next_list", (p, db) -> status(200).put("shoplist", new JSONArray(shops(p, db, s -> !s.optString("id").equals(p.get("shopid"))))));
        api.put("shop/shop_detail_info", (p, db) -> {
            List<JSONObject> list = shops(p, db, s -> s.optString("id").equals(p.get("shopid")));
            return status(list.isEmpty() ? -204 : 200).put("shoplist", new JSONArray(list));
        });
        api.put("shop/shop_increase_view_detail_info_number", (p, db) -> {
            JSONObject s = db.find("shops", "id", p.get("shopid"));
            return s == null ? status(-204) : status(200).put("view_number", s.put("view_number", s.optInt("view_number") + 1).get("view_number"));
        });
        api.put("shop/shop_comment_list", (p, db) -> {
            List<JSONObject> list = db.where("shop_comments", "shop_id", p.get("shopid"));
            list.sort((a, b) -> b.optString("reg_date").compareTo(a.optString("reg_date")));
            int stars = 0;
            for (JSONObject c : list) {
                stars += c.optInt("star");
            }
            return status(200).put("commentlist", new JSONArray(list)).put("staramount", String.valueOf(stars));
        });
        api.put("shop/shop_favorite_search", (p, db) ->
                status(favor(db, "shop", p.containsKey("userid") ? p.get("userid") : p.get("memberid"), p.get("shopid")) == null ? 200 : -411));
        api.put("member/member_favor_to_shop", (p, db) -> like(p, db, true));
        api.put("member/member_favor_remove_for_shop", (p, db) -> like(p, db, false));
        api.put("member/member_complain_kind_list", (p, db) -> status(200).put("complainkindlist", new JSONArray(db.rows("complain_kinds"))));
        api.put("member/member_complain", (p, db) -> {
            JSONObject m = member(p, db), s = db.find("shops", "id", p.get("shopid"));
            if (m == null || s == null || db.find("complain_kinds", "name", p.get("kind")) == null) {
                return status(m == null ? -201 : s == null ? -204 : -1);
            }
            String when = p.get("spenddate") == null ? "" : p.get("spenddate");
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            format.setLenient(false);
            Date date;
            try {
                date = format.parse(when);
            } catch (Exception e) {
                return status(-224);
            }
            String time = when.substring(11), open = s.optString("start_time"), close = s.optString("end_time");
            boolean inHours = open.compareTo(close) <= 0 ? time.compareTo(open) >= 0 && time.compareTo(close) <= 0
                    : time.compareTo(open) >= 0 || time.compareTo(close) <= 0;
            if (date.after(new Date()) || !inHours) {
                return status(-224);
            }
            double money;
            try {
                money = Double.parseDouble(p.get("spendmoney"));
            } catch (Exception e) {
                money = 0;
            }
            if (money <= 0) {
                return status(-209);
            }
            db.insert("complaints", new JSONObject().put("member_id", m.get("id")).put("shop_id", s.get("id")).put("kind", p.get("kind"))
                    .put("spend_date", when).put("spend_money", num(money)).put("content", p.get("content")));
            return status(200);
        });
        api.put("member/member_driver_list", (p, db) -> status(200).put("driverlist", new JSONArray(db.rows("drivers"))));
        api.put("member/member_errand_list", (p, db) -> status(200).put("errandlist", new JSONArray(db.rows("errands"))));
        api.put("member/member_notice_system_list", (p, db) -> {
            if (member(p, db) == null) {
                return status(-201);
            }
            JSONArray list = new JSONArray();
            for (JSONObject n : db.rows("notices")) {
                JSONObject state = row(db, "notice_states", p.get("memberid"), "notice_id", n.getString("id"));
                if (state == null || !state.getString("state").equals("deleted")) {
                    list.put(new JSONObject(n.toString()).put("read_flag", state == null ? 0 : 1));
                }
            }
            return status(200).put("systemnoticelist", list);
        });
        api.put("member/member_set_read_system_notice", (p, db) -> {
            if (member(p, db) == null || db.find("notices", "id", p.get("noticeid")) == null) {
                return status(member(p, db) == null ? -201 : -1);
            }
            if (row(db, "notice_states", p.get("memberid"), "notice_id", p.get("noticeid")) == null) {
                db.insert("notice_states", new JSONObject().put("member_id", p.get("memberid")).put("notice_id", p.get("noticeid")).put("state", "read"));
            }
            return status(200);
        });
        api.put("member/member_delete_notice_system", (p, db) -> {
            if (member(p, db) == null) {
                return status(-201);
            }
            JSONArray ids = new JSONArray(p.get("noticeidlist") == null ? "[]" : p.get("noticeidlist"));
            for (int i = 0; i < ids.length(); i++) {
                JSONObject state = row(db, "notice_states", p.get("memberid"), "notice_id", ids.getString(i));
                db.rows("notice_states").remove(state);
                db.insert("notice_states", new JSONObject().put("member_id", p.get("memberid")).put("notice_id", ids.getString(i)).put("state", "deleted"));
            }
            return status(200);
        });
        api.put("member/member_get_unread_system_notice_number", (p, db) -> {
            if (member(p, db) == null) {
                return status(-201);
            }
            int unread = 0;
            for (JSONObject n : db.rows("notices")) {
                unread += row(db, "notice_states", p.get("memberid"), "notice_id", n.getString("id")) == null ? 1 : 0;
            }
            return status(200).put("messagescount", unread);
        });
        for (String key : new String[] {"qa_upoint", "invite_friend_upoint", "share_upoint"}) {
            api.put("base/base_get_" + key, (p, db) -> status(200).put(key, db.rows("settings").get(0).getString(key)));
        }
        api.put("sign/sign_check_qa_answer", (p, db) -> status(member(p, db) == null ? -201 : done(p, db, "qa") > 0 ? -411 : 200));
        api.put("base/base_get_qa_detail", (p, db) -> {
            int status = member(p, db) == null ? -201 : done(p, db, "qa") > 0 ? -411 : 200;
            return status(status).put("QuestionList", new JSONArray(status == 200 ? db.rows("questions") : new ArrayList<JSONObject>()));
        });
        api.put("sign/sign_qa_question_list", (p, db) -> member(p, db) == null ? status(-201) : status(200).put("qaquestionlist", new JSONArray(db.rows("questions"))));
        api.put("sign/sign_qa_answer", (p, db) -> member(p, db) == null ? status(-201) : done(p, db, "qa") > 0 ? status(-411) : grant(p, db, "qa", "qa_upoint", "每日答题"));
        api.put("sign/sign_check_share_app", (p, db) -> remain(p, db, "share", "share_app_times", "remainShareAppNumber"));
        api.put("sign/sign_check_invite_friend", (p, db) -> remain(p, db, "invite", "invite_friend_times", "remainInviteFriendNumber"));
        api.put("sign/sign_share_app", (p, db) -> {
            JSONObject check = remain(p, db, "share", "share_app_times", "remainShareAppNumber");
            return check.getInt("status") != 200 ? check
                    : grant(p, db, "share", "share_upoint", "分享应用").put("remainShareAppNumber", check.getInt("remainShareAppNumber") - 1);
        });
        api.put("sign/sign_invite_friend", (p, db) -> {
            JSONObject check = remain(p, db, "invite", "invite_friend_times", "remainInviteFriendNumber");
            return check.getInt("status") != 200 ? check
                    : grant(p, db, "invite", "invite_friend_upoint", "邀请好友").put("remainInviteFriendNumber", check.getInt("remainInviteFriendNumber") - 1);
        });
        api.put("area/area_province_list", (p, db) -> status(200).put("provincelist", new JSONArray(db.rows("provinces"))));
        api.put("area/area_city_list", (p, db) -> status(200).put("citylist", new JSONArray(db.where("cities", "province_id", p.get("provinceid")))));
    }

    /** Shops kept by the filter, each with its distance in km from the posted location, nearest first. */
    private static List<JSONObject> shops(Map<String, String> p, Db db, Predicate<JSONObject> keep) throws Exception {
        List<JSONObject> list = new ArrayList<JSONObject>();
        boolean located = p.containsKey("mylaltitude") && p.containsKey("mylongitude");
        for (JSONObject s : db.rows("shops")) {
            if (keep.test(s)) {
                list.add(new JSONObject(s.toString()).put("current_datetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())).put("distance", located ? km(Double.parseDouble(p.get("mylaltitude")),
                        Double.parseDouble(p.get("mylongitude")), s.getDouble("pos_laltitude"), s.getDouble("pos_longitude")) : 0));
            }
        }
        list.sort(Comparator.comparingDouble(s -> s.optDouble("distance")));
        return list;
    }

    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static boolean any(String wanted, JSONObject row, String key) {
        return wanted == null || wanted.isEmpty() || wanted.equals("-1") || row.optString(key).equals(wanted);
    }

    private static int num(String value, int otherwise) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return otherwise;
        }
    }

    /** The row of the table for this member whose key holds the value, or null. */
    private static JSONObject row(Db db, String table, String memberId, String key, String value) {
        for (JSONObject r : db.where(table, "member_id", memberId)) {
            if (r.optString(key).equals(value)) {
                return r;
            }
        }
        return null;
    }

    private static JSONObject like(Map<String, String> p, Db db, boolean like) throws Exception {
        JSONObject m = member(p, db), s = db.find("shops", "id", p.get("shopid"));
        if (m == null || s == null) {
            return status(m == null ? -201 : -204);
        }
        JSONObject liked = favor(db, "shop", m.getString("id"), s.getString("id"));
        if ((liked != null) == like) {
            return status(-411);
        }
        if (like) {
            db.insert("favors", new JSONObject().put("member_id", m.get("id")).put("kind", "shop").put("item_id", s.get("id")));
        } else {
            db.rows("favors").remove(liked);
        }
        s.put("favor_number", s.getInt("favor_number") + (like ? 1 : -1));
        return status(200);
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /** How many times the member did the daily task today. */
    private static int done(Map<String, String> p, Db db, String kind) {
        int times = 0;
        for (JSONObject r : db.where("sign_records", "member_id", p.get("memberid"))) {
            times += r.optString("kind").equals(kind) && r.optString("date").equals(today()) ? 1 : 0;
        }
        return times;
    }

    private static JSONObject remain(Map<String, String> p, Db db, String kind, String times, String key) throws Exception {
        if (member(p, db) == null) {
            return status(-201);
        }
        int left = db.rows("settings").get(0).getInt(times) - done(p, db, kind);
        return left > 0 ? status(200).put(key, left) : status(-411);
    }

    /** Records the task done today and gives the member its U-points. */
    private static JSONObject grant(Map<String, String> p, Db db, String kind, String setting, String rule) throws Exception {
        JSONObject m = member(p, db);
        double gift = db.rows("settings").get(0).getDouble(setting);
        db.insert("sign_records", new JSONObject().put("member_id", m.get("id")).put("kind", kind).put("date", today()));
        m.put("upoint", num(m.getDouble("upoint") + gift));
        db.insert("upoint_records", new JSONObject().put("member_id", m.get("id")).put("rule", rule)
                .put("reg_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())).put("upoint", num(gift)));
        return status(200).put(setting, String.valueOf(num(gift)));
    }
}
