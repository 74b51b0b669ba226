// Stands in for the platform's backend: my-profile calls (personal info, delivery addresses, both carts and buying,
// pay-password checks, favourites, plaza and mall orders, refunds and ratings).
// Tables: deliveries, carts {member_id, goods_id, kind "cgoods"/"ugoods", count, size, color, other}, favors {member_id, kind
// "shop"/"cgoods", item_id}, cgoods_orders (is_cgoods 0: U-point goods, ids are ugoods ids; delivery_status 0/1 shipping, 2 delivered,
// 3 cancelled, 4 refund asked), deposit_cash_history.
package com.calravia.smp.stub;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileApi extends Api {

    static void register(Map<String, Handler> api) {
        api.put("member/member_update_personal_info", (p, db) -> {
            JSONObject m = member(p, db);
            if (m == null || empty(p, "name", "sex", "birthday")) {
                return status(m == null ? -201 : -1);
            }
            m.put("name", p.get("name")).put("sex", p.get("sex")).put("birthday", p.get("birthday")).put("job", p.get("job"));
            if (p.get("photo") != null) {
                m.put("photo_url", p.get("photo"));
            }
            return status(200);
        });

        api.put("member/member_delivery_list", (p, db) -> status(200).put("deliverylist", deliveries(p.get("memberid"), db)));
        api.put("user/user_info", (p, db) -> status(200).put("userinfo", new JSONObject().put("contacts", deliveries(p.get("uid"), db))));
        api.put("member/member_delivery_check_exist", (p, db) ->
                status(member(p, db) == null ? -201 : String.valueOf(p.get("phonenumber")).matches("1\\d{10}") ? 200 : -202));
        api.put("member/member_delivery_add", (p, db) -> {
            if (member(p, db) == null || empty(p, "name", "phonenumber", "addressbase", "addressdetail")) {
                return status(member(p, db) == null ? -201 : -1);
            }
            db.insert("deliveries", new JSONObject().put("member_id", member(p, db).get("id")).put("name", p.get("name"))
                    .put("phone_number", p.get("phonenumber")).put("address_base", p.get("addressbase")).put("address_detail", p.get("addressdetail")));
            return status(200);
        });
        api.put("member/member_delivery_delete", (p, db) -> {
            JSONObject row = mine(db, "deliveries", p.get("deliveryid"), p.get("memberid"));
            return status(row != null && db.rows("deliveries").remove(row) ? 200 : -203);
        });

        for (String kind : new String[] {"cgoods", "ugoods"}) {
            api.put(kind + "/" + kind + "_cart_list", (p, db) -> {
                JSONArray list = new JSONArray();
                for (JSONObject cart : mineOfKind(db, "carts", kind, p.get("memberid"))) {
                    JSONObject goods = db.find(kind, "id", cart.getString("goods_id"));
                    JSONObject detail = detail(db, kind, cart);
                    list.put(new JSONObject().put("id", cart.get("id")).put(kind + "detaillistid", detail == null ? 0 : detail.get("id"))
                            .put("name", goods.get("name")).put("photo_url", goods.get("url1")).put("color", cart.get("color"))
                            .put("size", cart.get("size")).put("price", goods.get("price")).put("number", cart.get("count")));
                }
                return status(200).put(kind + "list", list);
            });
            api.put(kind + "/" + kind + "_cart_update", (p, db) -> {
                JSONObject cart = mine(db, "carts", p.get("cartid"), p.get("memberid"));
                if (cart == null || !kind.equals(cart.getString("kind"))) {
                    return status(-221);
                }
                int stock = detail(db, kind, cart) == null ? 0 : detail(db, kind, cart).getInt("number");
                int count = Integer.parseInt(p.get("number"));
                if (count < 1 || count > stock) {
                    return status(-223);
                }
                cart.put("count", count);
                return status(200).put("remainnumber", stock);
            });
            api.put(kind + "/" + kind + "_cart_delete", (p, db) -> {
                JSONArray ids = new JSONArray(p.get("itemlist"));
                for (int i = 0; i < ids.length(); i++) {
                    JSONObject cart = mine(db, "carts", ids.getString(i), p.get("memberid"));
                    if (cart != null && kind.equals(cart.getString("kind"))) {
                        db.rows("carts").remove(cart);
                    }
                }
                return status(200);
            });
            api.put(kind + "/" + kind + "_buy", (p, db) -> buy(p, db, kind));
        }
        for (String[] what : new String[][] {{"shop", "shops"}, {"cgoods", "cgoods"}}) {
            api.put("member/member_favored_" + what[0] + "_list", (p, db) -> {
                JSONArray list = new JSONArray();
                for (JSONObject favor : mineOfKind(db, "favors", what[0], p.get("memberid"))) {
                    list.put(db.find(what[1], "id", favor.getString("item_id")));
                }
                return status(200).put(what[0] + "list", list);
            });
            api.put("member/member_favor_delete_" + what[0], (p, db) -> {
                JSONArray ids = new JSONArray(p.get(what[0] + "idlist"));
                for (int i = 0; i < ids.length(); i++) {
                    for (JSONObject favor : mineOfKind(db, "favors", what[0], p.get("memberid"))) {
                        if (favor.getString("item_id").equals(ids.getString(i))) {
                            db.rows("favors").remove(favor);
                            JSONObject item = db.find(what[1], "id", ids.getString(i));
                            item.put("favor_number", Math.max(0, item.getInt("favor_number") - 1));
                        }
                    }
                }
                return status(200);
            });
        }

        Handler checkPayPassword = (p, db) -> {
            JSONObject m = db.find("members", "id", id(p));
            String typed = p.containsKey("paypassword") ? p.get("paypassword") : p.get("passwd");
            return status(m == null ? -201 : payPassword(m, typed));
        };
        api.put("member/member_check_paypasswd", checkPayPassword);
        api.put("pay/verifypaypassword", checkPayPassword);
        api.put("pay/ispaypassword", (p, db) -> {
            JSONObject m = db.find("members", "id", id(p));
            return status(m == null ? -201 : m.getString("pay_passwd").isEmpty() ? 204 : 205);
        });

        api.put("member/member_shop_order_history", (p, db) -> {
            JSONArray list = new JSONArray();
            for (JSONObject row : db.where("deposit_cash_history", "member_id", p.get("memberid"))) {
                if (!row.optBoolean("member_deleted")) {
                    JSONObject shop = db.find("shops", "id", row.getString("shop_id"));
                    list.put(new JSONObject(row, new String[] {"shop_id", "reg_date", "mem_quantity", "pay_quantity", "is_commented"})
                            .put("deposit_cash_history_id", row.get("id")).put("name", shop.get("name")).put("detail_image1", shop.get("detail_image1")));
                }
            }
            return status(200).put("orderhistorylist", list);
        });
        api.put("member/member_cgoods_order_history", (p, db) ->
                status(200).put("orderhistorylist", new JSONArray(db.where("cgoods_orders", "member_id", p.get("memberid")))));
        api.put("member/member_shop_order_delete", (p, db) -> {
            JSONObject row = mine(db, "deposit_cash_history", p.get("id"), p.get("memberid"));
            if (row != null) {
                row.put("member_deleted", true);
            }
            return status(row == null ? -1 : 200);
        });
        api.put("member/member_cgoods_order_delete", (p, db) -> {
            JSONObject order = mine(db, "cgoods_orders", p.get("id"), p.get("memberid"));
            return status(order != null && db.rows("cgoods_orders").remove(order) ? 200 : -1);
        });
        api.put("member/member_reject", (p, db) -> {
            JSONObject order = mine(db, "cgoods_orders", p.get("buyinfoid"), p.get("memberid"));
            if (order == null || order.getInt("delivery_status") > 3) {
                return status(order == null ? -1 : -411);
            }
            String amount = String.valueOf(p.get("amount")).replaceFirst("^[￥¥]", "");
            if (!amount.matches("\\d+(\\.\\d+)?") || Double.parseDouble(amount) > order.getDouble("amount")) {
                return status(-209);
            }
            order.put("delivery_status", 4).put("reject_status", 1).put("reject_cause", p.get("cause"))
                    .put("reject_amount", num(Double.parseDouble(amount))).put("reject_description", p.get("description"));
            return status(200);
        });
        api.put("shop/shop_comment", (p, db) -> {
            JSONObject row = mine(db, "deposit_cash_history", p.get("depositcashhistoryid"), p.get("memberid"));
            return row == null ? status(-1) : comment(p, db, row, "shop_comments", "shop_id", row.get("shop_id"));
        });
        api.put("cgoods/cgoods_comment", (p, db) -> {
            JSONObject order = mine(db, "cgoods_orders", p.get("buyid"), p.get("memberid"));
            return order == null || order.getInt("is_cgoods") == 0 ? status(-1) : comment(p, db, order, "cgoods_comments", "cgoods_id", order.get("cgoods_id"));
        });
    }

    private static JSONObject buy(Map<String, String> p, Db db, String kind) throws Exception {
        JSONObject m = member(p, db);
        if (m == null || empty(p, kind + "deliveryname", kind + "deliveryphonenumber", kind + "deliveryaddress")) {
            return status(m == null ? -201 : -220);
        }
        JSONArray ids = new JSONArray(p.get("cartidlist"));
        List<JSONObject> carts = new ArrayList<JSONObject>();
        double total = 0;
        for (int i = 0; i < ids.length(); i++) {
            JSONObject cart = mine(db, "carts", ids.getString(i), m.getString("id"));
            if (cart == null || !kind.equals(cart.getString("kind"))) {
                return status(-221);
            }
            if (detail(db, kind, cart) == null || detail(db, kind, cart).getInt("number") < cart.getInt("count")) {
                return status(-223);
            }
            carts.add(cart);
            total += db.find(kind, "id", cart.getString("goods_id")).getDouble("price") * cart.getInt("count");
        }
        String purse = kind.equals("cgoods") ? "cash" : "upoint";
        if (carts.isEmpty() || m.getDouble(purse) < total) {
            return status(carts.isEmpty() ? -221 : kind.equals("cgoods") ? -210 : -211);
        }
        m.put(purse, num(m.getDouble(purse) - total));
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        if (kind.equals("ugoods")) {
            db.insert("upoint_records", new JSONObject().put("member_id", m.get("id")).put("rule", "U币商城购物").put("reg_date", now).put("upoint", num(-total)));
        }
        for (JSONObject cart : carts) {
            JSONObject goods = db.find(kind, "id", cart.getString("goods_id"));
            JSONObject detail = detail(db, kind, cart);
            int count = cart.getInt("count");
            detail.put("number", detail.getInt("number") - count);
            goods.put("number", goods.getInt("number") - count).put("sell_number", goods.getInt("sell_number") + count);
            db.rows("carts").remove(cart);
            JSONObject order = db.insert("cgoods_orders", new JSONObject().put("member_id", m.get("id")).put("cgoods_id", goods.get("id"))
                    .put("cgoods_detail_id", detail.get("id")).put("is_cgoods", kind.equals("cgoods") ? 1 : 0).put("act_id", 0)
                    .put("name", goods.get("name")).put("photo_url", goods.get("url1")).put("color", cart.get("color")).put("size", cart.get("size"))
                    .put("amount", num(goods.getDouble("price") * count)).put("number", count).put("is_commented", false).put("reject_status", 0)
                    .put("delivery_status", 0).put("delivery_name", p.get(kind + "deliveryname"))
                    .put("delivery_phone_number", p.get(kind + "deliveryphonenumber")).put("delivery_address", p.get(kind + "deliveryaddress"))
                    .put("reg_date", now));
            order.put("buy_id_number", "UU" + now.replaceAll("\\D", "").substring(0, 8) + String.format("%04d", order.getInt("id")));
        }
        return status(200).put("amount", num(total));
    }

    private static JSONObject comment(Map<String, String> p, Db db, JSONObject row, String table, String key, Object itemId) throws Exception {
        if (row.optBoolean("is_commented")) {
            return status(-411);
        }
        int star = Integer.parseInt(p.get("star"));
        if (star < 1 || star > 5 || empty(p, "content")) {
            return status(-1);
        }
        JSONObject m = member(p, db);
        db.insert(table, new JSONObject().put(key, itemId).put("member_id", m.get("id")).put("photo_url", m.get("photo_url")).put("name", m.get("name"))
                .put("reg_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())).put("content", p.get("content")).put("star", star)
                .put("deposit_cash_history_id", table.equals("shop_comments") ? row.get("id") : 0));
        row.put("is_commented", true);
        return status(200);
    }

    private static JSONArray deliveries(String memberId, Db db) {
        return new JSONArray(db.where("deliveries", "member_id", memberId));
    }

    private static List<JSONObject> mineOfKind(Db db, String table, String kind, String memberId) throws Exception {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject row : db.where(table, "member_id", memberId)) {
            if (kind.equals(row.getString("kind"))) {
                found.add(row);
            }
        }
        return found;
    }

    private static JSONObject detail(Db db, String kind, JSONObject cart) {
        for (JSONObject d : db.where(kind + "_details", kind + "_id", cart.optString("goods_id"))) {
            if (d.optString("goods_size").equals(cart.optString("size")) && d.optString("goods_color").equals(cart.optString("color"))
                    && d.optString("other").equals(cart.optString("other"))) {
                return d;
            }
        }
        return null;
    }

    private static JSONObject mine(Db db, String table, String id, String memberId) {
        JSONObject row = db.find(table, "id", id);
        return row != null && row.optString("member_id").equals(memberId) ? row : null;
    }

    private static String id(Map<String, String> p) {
        return p.containsKey("uid") ? p.get("uid") : p.get("memberid");
    }

    private static boolean empty(Map<String, String> p, String... keys) {
        for (String key : keys) {
            if (p.get(key) == null || p.get(key).trim().isEmpty()) {
                return true;
            }
        }
        return false;
    }
}
