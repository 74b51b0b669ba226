// Stands in for the platform's backend: settings (pay and login passwords, notice push), shop management for
// owners (my shops, cash back for a spend, monthly/daily/per-sale records from deposit_cash_history) and U-point history.
package com.calravia.smp.stub;

import java.text.SimpleDateFormat;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsApi extends Api {

    static void register(Map<String, Handler> api) {
        api.put("member/member_update_paypasswd", (p, db) -> update(p, db, "pay_passwd", true));
        api.put("member/member_update_passwd", (p, db) -> update(p, db, "passwd", false));
        api.put("member/member_set_either_receive_system_notice", (p, db) -> {
            JSONObject m = member(p, db);
            if (m == null || !"0".equals(p.get("isreceive")) && !"1".equals(p.get("isreceive"))) {
                return status(m == null ? -201 : -1);
            }
            m.put("receive_notice", p.get("isreceive"));
            return status(200);
        });
        api.put("member/member_shop_return_spend_money", (p, db) -> {
            JSONObject shop = db.find("shops", "id", p.get("shopid"));
            JSONObject m = member(p, db);
            double spend;
            try {
                spend = Double.parseDouble(p.get("spendmoney"));
            } catch (Exception e) {
                spend = 0;
            }
            if (shop == null || m == null || !m.getString("phone_number").equals(p.get("phonenumber")) || spend <= 0) {
                return status(shop == null ? -204 : m == null ? -201 : spend <= 0 ? -209 : -214);
            }
            double back = Math.round(spend * shop.getDouble("upercent")) / 100.0;
            m.put("cash", num(m.getDouble("cash") + back));
            db.insert("deposit_cash_history", new JSONObject().put("shop_id", shop.get("id")).put("member_id", m.get("id"))
                    .put("reg_date", now()).put("pay_quantity", num(spend)).put("mem_quantity", num(back))
                    .put("return_quantity", num(back)).put("is_commented", false));
            return status(200).put("returnmoney", String.valueOf(num(back)));
        });
        api.put("member/member_shop_spend_history_per_month", (p, db) -> history(p, db, 7, true));
        api.put("member/member_shop_spend_history_for_everyday", (p, db) -> history(p, db, 10, false));
        api.put("member/member_shop_spend_history_for_hour_per_day", (p, db) -> {
            List<JSONObject> sales = spends(p, db, 10);
            JSONArray list = new JSONArray();
            for (int i = 0; sales != null && i < sales.size(); i++) {
                JSONObject sale = sales.get(i);
                list.put(new JSONObject().put("TIME(reg_date)", sale.getString("reg_date").substring(11))
                        .put("pay_quantity", sale.get("pay_quantity")).put("return_quantity", sale.get("return_quantity")));
            }
            return sales == null ? status(-204) : status(200).put("spendhistorylist", list);
        });
        api.put("member/member_deposit_upoint_list", (p, db) -> {
            if (member(p, db) == null) {
                return status(-201);
            }
            List<JSONObject> rows = db.where("upoint_records", "member_id", p.get("memberid"));
            rows.sort((a, b) -> b.optString("reg_date").compareTo(a.optString("reg_date")));
            JSONArray list = new JSONArray();
            for (JSONObject row : rows) {
                list.put(new JSONObject(row, new String[] {"rule", "reg_date", "upoint"}));
            }
            return status(200).put("depositupointlist", list);
        });
    }

    private static JSONObject update(Map<String, String> p, Db db, String key, boolean firstFree) throws Exception {
        JSONObject m = member(p, db);
        String next = p.get("newpasswd");
        if (m == null || next == null || next.isEmpty()) {
            return status(m == null ? -201 : -1);
        }
        if (!(firstFree && m.optString(key).isEmpty()) && !m.getString(key).equals(p.get("oldpasswd"))) {
            return status(-217);
        }
        m.put(key, next);
        return status(200);
    }

    private static List<JSONObject> spends(Map<String, String> p, Db db, int length) {
        JSONObject shop = db.find("shops", "id", p.get("shopid"));
        String date = p.get("showdate");
        if (shop == null || !shop.optString("member_id").equals(p.get("memberid")) || date == null || date.length() < Math.max(length, 7)) {
            return null;
        }
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject sale : db.where("deposit_cash_history", "shop_id", shop.optString("id"))) {
            if (sale.optString("reg_date").startsWith(date.substring(0, length))) {
                found.add(sale);
            }
        }
        found.sort((a, b) -> a.optString("reg_date").compareTo(b.optString("reg_date")));
        return found;
    }

    private static JSONObject history(Map<String, String> p, Db db, int length, boolean monthly) throws Exception {
        List<JSONObject> sales = spends(p, db, monthly ? 0 : 7);
        if (sales == null) {
            return status(-204);
        }
        TreeMap<String, double[]> groups = new TreeMap<String, double[]>();
        for (JSONObject sale : sales) {
            String key = sale.getString("reg_date").substring(0, length);
            if (!monthly || key.compareTo(p.get("showdate").substring(0, 7)) <= 0) {
                double[] sum = groups.containsKey(key) ? groups.get(key) : new double[3];
                sum[0]++;
                sum[1] += sale.getDouble("pay_quantity");
                sum[2] += sale.getDouble("return_quantity");
                groups.put(key, sum);
            }
        }
        JSONArray list = new JSONArray();
        for (Map.Entry<String, double[]> group : (monthly ? groups.descendingMap() : groups).entrySet()) {
            double[] sum = group.getValue();
            JSONObject row = new JSONObject().put("pay_quantity", num(sum[1]));
            if (monthly) {
                list.put(row.put("sdate", group.getKey()).put("settle_quantity", num(sum[1] - sum[2]))
                        .put("settle_date", YearMonth.parse(group.getKey()).atEndOfMonth().toString()));
            } else {
                list.put(row.put("reg_date", group.getKey()).put("cnt", (int) sum[0]));
            }
        }
        return status(200).put("spendhistorylist", list);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
