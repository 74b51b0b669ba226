// Stands in for the platform's backend: wallet and bank-card calls (member/...).
// Pay password: none set -216, match 200, mismatch -217. Withdrawal: bad amount -209, more than the cash -210.
package com.calravia.smp.stub;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WalletApi extends Api {

    static void register(Map<String, Handler> api) {
        api.put("member/member_info_update", (p, db) -> {
            JSONObject m = member(p, db);
            if (m == null) {
                return status(-201);
            }
            return status(200).put("data_value", new JSONObject().put("email", m.optString("email"))
                    .put("phonenumber", m.getString("phone_number")).put("identitycard", m.optString("identitycard"))
                    .put("sex", m.getString("sex")).put("company", m.optString("company")).put("trade", m.optInt("trade"))
                    .put("trade_str", m.optString("trade_str")).put("technology", m.optInt("technology"))
                    .put("technology_str", m.optString("job")).put("brief", m.optString("brief"))
                    .put("photo", m.getString("photo_url")).put("cash", m.getString("cash"))
                    .put("hx_password", m.optString("hx_password")).put("vip_level", m.optString("vip_level", "0"))
                    .put("huanxin_tag", new JSONArray()).put("huanxin_tag_version", m.optInt("huanxin_tag_version")));
        });
        api.put("member/member_bank_card_kind_list", (p, db) -> status(200).put("bankcardkindlist", new JSONArray(db.rows("card_kinds"))));
        api.put("member/member_bank_kind_list", (p, db) -> status(200).put("bankkindlist", new JSONArray(db.rows("bank_kinds"))));
        api.put("member/member_bank_list", (p, db) -> member(p, db) == null ? status(-201)
                : status(200).put("banklist", new JSONArray(db.where("member_banks", "member_id", p.get("memberid")))));
        api.put("member/member_bank_add", (p, db) -> {
            JSONObject m = member(p, db);
            JSONObject kind = db.find("card_kinds", "id", p.get("bankcardkind"));
            JSONObject bank = db.find("bank_kinds", "id", p.get("bankkind"));
            String name = p.get("name");
            String number = p.get("number");
            if (m == null || kind == null || bank == null || name == null || name.isEmpty() || number == null || !number.matches("\\d{16}|\\d{19}")) {
                return status(m == null ? -201 : -1);
            }
            db.insert("member_banks", new JSONObject().put("member_id", m.get("id")).put("bank_kind_id", bank.get("id"))
                    .put("card_kind_id", kind.get("id")).put("image_url", bank.getString("image_url")).put("bank_name", bank.getString("name"))
                    .put("bank_card_name", kind.getString("name")).put("account_name", name).put("account_number", number));
            return status(200);
        });
        api.put("member/member_bank_delete", (p, db) -> {
            if (card(p, db) == null) {
                return status(-1);
            }
            db.delete("member_banks", "id", p.get("bankid"));
            return status(200);
        });
        api.put("member/member_bank_withdraw", (p, db) -> {
            JSONObject m = member(p, db);
            if (m == null || payPassword(m, p.get("paypassword")) != 200) {
                return status(m == null ? -201 : payPassword(m, p.get("paypassword")));
            }
            JSONObject card = card(p, db);
            double amount;
            try {
                amount = Double.parseDouble(p.get("amount"));
            } catch (Exception e) {
                amount = 0;
            }
            if (card == null || !(amount > 0)) {
                return status(card == null ? -1 : -209);
            }
            if (amount > m.getDouble("cash")) {
                return status(-210);
            }
            m.put("cash", num(Math.round((m.getDouble("cash") - amount) * 100) / 100.0));
            db.insert("withdrawals", new JSONObject().put("member_id", m.get("id")).put("bank_id", card.get("id"))
                    .put("amount", num(amount)).put("reg_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
            return status(200);
        });
    }

    private static JSONObject card(Map<String, String> p, Db db) {
        JSONObject card = db.find("member_banks", "id", p.get("bankid"));
        return card != null && card.optString("member_id").equals(p.get("memberid")) ? card : null;
    }
}
