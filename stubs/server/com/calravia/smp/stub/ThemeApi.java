// Stands in for the platform's backend: theme calls (mall goods, categories, ads, comments, likes, cart adds,
// group-buy activities with joins and purchases, bill payments) and the pay-password checks they rest on.
// An activity ends remain_time seconds after it is first served (end_at, ms); who joined may pay for buy_second_time s after.
package com.calravia.smp.stub;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThemeApi extends Api {

    static void register(Map<String, Handler> api) {
        api.put("ads/ads_goods_button_images", (p, db) -> status(200).put("imagelist", new JSONArray(db.where("ad_images", "kind", "goods_button"))));
        api.put("ads/ads_ugoods_topbanner_image", (p, db) -> status(200).put("imagelist", new JSONArray(db.where("ad_images", "kind", "ugoods_topbanner"))));
        api.put("cgoods/cgoods_main_category_list", (p, db) -> status(200).put("maincategorylist", new JSONArray(db.rows("cgoods_main_categories"))));
        api.put("cgoods/cgoods_sub_category_list", (p, db) ->
                status(200).put("subcategorylist", new JSONArray(db.where("cgoods_sub_categories", "main_id", p.get("maincategoryid")))));
        api.put("cgoods/cgoods_list", (p, db) -> {
            JSONArray list = new JSONArray();
            int limit = p.get("number") == null ? Integer.MAX_VALUE : count(p.get("number"));
            for (JSONObject g : db.rows("cgoods")) {
                if (list.length() < limit && matches(g, "cgoods_category_main_id", p.get("maincategoryid"))
                        && matches(g, "cgoods_category_sub_id", p.get("subcategoryid")) && !g.optString("id").equals(p.get("exceptcgoodsid"))) {
                    list.put(g);
                }
            }
            return status(200).put("cgoodslist", list);
        });
        api.put("cgoods/cgoods_info", (p, db) -> status(200).put("cgoodslist", new JSONArray(db.where("cgoods", "id", p.get("cgoodsid")))));
        api.put("ugoods/ugoods_list", (p, db) -> status(200).put("ugoodslist", new JSONArray(db.rows("ugoods"))));
        api.put("cgoods/cgoods_comment_list", (p, db) -> {
            List<JSONObject> comments = db.where("cgoods_comments", "cgoods_id", p.get("cgoodsid"));
            int stars = 0;
            for (JSONObject c : comments) {
                stars += c.getInt("star");
            }
            return status(200).put("commentlist", new JSONArray(comments)).put("staramount", String.valueOf(stars));
        });
        api.put("cgoods/cgoods_detail_list", (p, db) -> status(200).put("detaillist", new JSONArray(db.where("cgoods_details", "cgoods_id", p.get("cgoodsid")))));
        api.put("ugoods/ugoods_detail_list", (p, db) -> status(200).put("detaillist", new JSONArray(db.where("ugoods_details", "ugoods_id", p.get("ugoodsid")))));
        api.put("cgoods/cgoods_favor_is", (p, db) -> favor(db, "cgoods", p.get("memberid"), p.get("cgoodsid"), 0));
        api.put("cgoods/cgoods_favor_add", (p, db) -> favor(db, "cgoods", p.get("memberid"), p.get("cgoodsid"), 1));
        api.put("cgoods/cgoods_favor_remove", (p, db) -> favor(db, "cgoods", p.get("memberid"), p.get("cgoodsid"), -1));
        api.put("cgoods/cgoods_cart_add", (p, db) -> cartAdd(p, db, "cgoods"));
        api.put("ugoods/ugoods_cart_add", (p, db) -> cartAdd(p, db, "ugoods"));

        api.put("act/act_list", (p, db) -> acts(db, p.get("memberid"), false));
        api.put("act/act_my_list", (p, db) -> acts(db, p.get("memberid"), true));
        api.put("favor/checkfavor", (p, db) -> favor(db, "act", p.get("userid"), p.get("actgoodsid"), 0));
        api.put("favor/favorlike", (p, db) -> favor(db, "act", p.get("userid"), p.get("actgoodsid"), 1));
        api.put("favor/cancelfavor", (p, db) -> favor(db, "act", p.get("userid"), p.get("actgoodsid"), -1));
        api.put("order/act_order_add", (p, db) -> {
            JSONObject m = db.find("members", "id", p.get("userid"));
            JSONObject act = null;
            for (JSONObject a : db.where("acts", "cgoods_id", p.get("cgoodsid"))) {
                act = left(a) > 0 ? a : act;
            }
            JSONObject detail = db.find("cgoods_details", "id", p.get("detaillistid"));
            if (m == null || act == null || detail == null || !detail.optString("cgoods_id").equals(p.get("cgoodsid"))) {
                return status(-207);
            }
            int num = count(p.get("num"));
            if (join(db, m.getString("id"), act.getString("id")) != null) {
                return status(-411);
            }
            if (num < 1 || detail.getInt("number") < num) {
                return status(-4);
            }
            if (m.getDouble("cash") < price(act) * num) {
                return status(-3);
            }
            db.insert("act_joins", new JSONObject().put("member_id", m.get("id")).put("act_id", act.get("id")).put("detail_id", detail.get("id"))
                    .put("num", num).put("bought", false));
            act.put("mem_count", act.getInt("mem_count") + 1);
            return status(200);
        });
        api.put("order/create", (p, db) -> {
            JSONObject join = payable(db, p.get("userid"), p.get("cgoodsid"));
            JSONObject detail = join == null ? null : db.find("cgoods_details", "id", join.getString("detail_id"));
            return detail == null ? status(-207)
                    : status(200).put("num", join.get("num")).put("goods_color", detail.get("goods_color")).put("goods_size", detail.get("goods_size"));
        });
        api.put("act/act_buy", (p, db) -> {
            JSONObject m = member(p, db);
            JSONObject join = payable(db, p.get("memberid"), p.get("actid"));
            if (m == null || join == null) {
                return status(-207);
            }
            if (empty(p.get("deliveryname")) || empty(p.get("deliveryphonenumber")) || empty(p.get("deliveryaddress"))) {
                return status(-220);
            }
            JSONObject act = db.find("acts", "id", p.get("actid"));
            JSONObject detail = db.find("cgoods_details", "id", join.getString("detail_id"));
            JSONObject goods = db.find("cgoods", "id", detail.getString("cgoods_id"));
            int num = join.getInt("num");
            double amount = price(act) * num;
            if (detail.getInt("number") < num) {
                return status(-223);
            }
            if (m.getDouble("cash") < amount) {
                return status(-210);
            }
            m.put("cash", num(m.getDouble("cash") - amount));
            detail.put("number", detail.getInt("number") - num);
            goods.put("number", goods.getInt("number") - num).put("sell_number", goods.getInt("sell_number") + num);
            join.put("bought", true);
            JSONObject order = db.insert("cgoods_orders", new JSONObject().put("member_id", m.get("id")).put("cgoods_id", goods.get("id"))
                    .put("cgoods_detail_id", detail.get("id")).put("is_cgoods", 1).put("act_id", act.get("id")).put("name", goods.get("name"))
                    .put("photo_url", goods.get("url1")).put("color", detail.get("goods_color")).put("size", detail.get("goods_size"))
                    .put("amount", num(amount)).put("number", num).put("is_commented", false).put("reject_status", 0).put("delivery_status", 0)
                    .put("delivery_name", p.get("deliveryname")).put("delivery_phone_number", p.get("deliveryphonenumber"))
                    .put("delivery_address", p.get("deliveryaddress")).put("reg_date", now()));
            order.put("buy_id_number", String.format("UU%s%04d", new SimpleDateFormat("yyyyMMdd").format(new Date()), order.getInt("id")));
            return status(200).put("amount", num(amount));
        });

        api.put("member/member_spend_phone", (p, db) -> spend(p, db, "phone", p.get("phonenumber"), "1\\d{10}", -202));
        api.put("member/member_spend_electronic", (p, db) -> spend(p, db, "electricity", p.get("electronicnumber"), "\\d{6,}", -212));
        api.put("member/member_spend_water", (p, db) -> spend(p, db, "water", p.get("waternumber"), "\\d{6,}", -213));
    }

    private static JSONObject favor(Db db, String kind, String member, String id, int change) throws JSONException {
        JSONObject item = db.find(kind.equals("act") ? "acts" : kind, "id", id);
        JSONObject liked = favor(db, kind, member, id);
        if (change == 0 || db.find("members", "id", member) == null || item == null || (liked == null) != (change > 0)) {
            return status(change == 0 && liked == null ? 200 : -411);
        }
        if (change > 0) {
            db.insert("favors", new JSONObject().put("member_id", member).put("kind", kind).put("item_id", id));
        } else {
            db.rows("favors").remove(liked);
        }
        item.put("favor_number", item.getInt("favor_number") + change);
        return status(200).put("favor_number", item.getInt("favor_number"));
    }

    private static JSONObject cartAdd(Map<String, String> p, Db db, String kind) throws JSONException {
        JSONObject m = member(p, db);
        JSONObject detail = db.find(kind + "_details", "id", p.get(kind + "detaillistid"));
        if (m == null || detail == null || !detail.optString(kind + "_id").equals(p.get(kind + "id"))) {
            return status(m == null ? -201 : kind.equals("cgoods") ? -205 : -206);
        }
        JSONObject row = null;
        for (JSONObject c : db.where("carts", "member_id", m.getString("id"))) {
            row = c.optString("kind").equals(kind) && c.optString("detail_id").equals(detail.getString("id")) ? c : row;
        }
        int add = count(p.get("number"));
        int total = add + (row == null ? 0 : row.getInt("count"));
        if (add < 1 || total > detail.getInt("number")) {
            return status(-223);
        }
        if (row == null) {
            db.insert("carts", new JSONObject().put("member_id", m.get("id")).put("goods_id", detail.get(kind + "_id")).put("kind", kind)
                    .put("count", total).put("size", detail.get("goods_size")).put("color", detail.get("goods_color"))
                    .put("other", detail.get("other")).put("detail_id", detail.get("id")));
        } else {
            row.put("count", total);
        }
        return status(200);
    }

    private static JSONObject acts(Db db, String member, boolean joinedOnly) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject row : db.rows("acts")) {
            JSONObject join = join(db, member, row.getString("id"));
            long left = left(row);
            long buy = Math.max(0, (left + row.getLong("buy_second_time") * 1000) / 1000);
            if (joinedOnly ? join != null : left > 0 || (join != null && buy > 0)) {
                list.put(new JSONObject(row.toString()).put("isentered", join != null).put("isbuyed", join != null && join.getBoolean("bought"))
                        .put("remain_time", Math.max(0, left / 1000)).put("buy_second_time", left > 0 ? row.getLong("buy_second_time") : buy));
            }
        }
        return status(200).put("actlist", list);
    }

    private static long left(JSONObject act) throws JSONException {
        if (!act.has("end_at")) {
            act.put("end_at", System.currentTimeMillis() + act.getLong("remain_time") * 1000);
        }
        return act.getLong("end_at") - System.currentTimeMillis();
    }

    private static JSONObject join(Db db, String member, String act) {
        JSONObject found = null;
        for (JSONObject j : db.where("act_joins", "member_id", member)) {
            found = j.optString("act_id").equals(act) ? j : found;
        }
        return found;
    }

    private static JSONObject payable(Db db, String member, String actId) throws JSONException {
        JSONObject act = db.find("acts", "id", actId);
        JSONObject join = join(db, member, actId);
        boolean open = act != null && left(act) <= 0 && left(act) + act.getLong("buy_second_time") * 1000 > 0;
        return open && join != null && !join.getBoolean("bought") ? join : null;
    }

    private static double price(JSONObject act) throws JSONException {
        int total = act.getInt("mem_count") + act.getInt("add_member_count");
        for (String rank : new String[] {"four", "three", "two", "one"}) {
            if (total >= act.getInt(rank + "_rank_member_count")) {
                return act.getDouble(rank + "_rank_price");
            }
        }
        return act.getDouble("init_price");
    }

    private static JSONObject spend(Map<String, String> p, Db db, String kind, String number, String pattern, int badNumber) throws JSONException {
        JSONObject m = member(p, db);
        int check = m == null ? -201 : payPassword(m, p.get("paypasswd"));
        if (check != 200) {
            return status(check);
        }
        if (number == null || !number.matches(pattern)) {
            return status(badNumber);
        }
        double amount = p.get("amount") != null && p.get("amount").matches("\\d+(\\.\\d{1,2})?") ? Double.parseDouble(p.get("amount")) : 0;
        if (amount <= 0) {
            return status(-209);
        }
        if (m.getDouble("cash") < amount) {
            return status(-210);
        }
        m.put("cash", num(m.getDouble("cash") - amount));
        db.insert("bill_payments", new JSONObject().put("member_id", m.get("id")).put("kind", kind).put("number", number)
                .put("amount", num(amount)).put("reg_date", now()));
        return status(200);
    }

    private static boolean matches(JSONObject row, String key, String value) {
        return empty(value) || value.equals("-1") || row.optString(key).equals(value);
    }

    private static boolean empty(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static int count(String value) {
        return value != null && value.matches("\\d{1,6}") ? Integer.parseInt(value) : 0;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
