/*
 * Drives the settings, shop-management and U-point screens against the stub backend and checks
 * both the screens and the rows left in the server's db. Screens are reached either through the
 * profile tab or by opening them directly after logIn. List rows are read by asking the adapter
 * for a fresh view, so no layout pass is needed. Tapping a row or button that starts another
 * screen is followed by openNext, which builds the started activity from its intent. Request
 * replies reach the screens only when the main looper is idled, so each check waits for a visible
 * sign such as a label, alert, toast or row count.
 */
package com.calravia.smp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.calravia.smp.myprofile.setting.AboutUsActivity;
import com.calravia.smp.myprofile.setting.ChangeLoginPasswordActivity;
import com.calravia.smp.myprofile.setting.ChangePaymentPasswordActivity;
import com.calravia.smp.myprofile.setting.MessagePushOffActivity;
import com.calravia.smp.myprofile.setting.SettingActivity;
import com.calravia.smp.myprofile.shop_management.CashBackResultActivity;
import com.calravia.smp.myprofile.shop_management.ShopManagementActivity;
import com.calravia.smp.myprofile.shop_management.VerifyResultActivity;
import com.calravia.smp.myprofile.ucoin.UCoinServiceAgreementActivity;
import com.calravia.smp.myprofile.ucoin.UCoinsRecordActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SettingsJobsTest extends BackendTest {

    /**
     * Builds a detached row view from the adapter; reading its text works for any position, with
     * or without layout.
     */
    private static View row(Activity screen, int listId, int i) {
        ListView list = (ListView) screen.findViewById(listId);
        return list.getAdapter().getView(i, null, list);
    }

    private static int rows(Activity screen, int listId) {
        return ((ListView) screen.findViewById(listId)).getAdapter().getCount();
    }

    private Activity tap(Activity screen, int listId, int i) {
        ListView list = (ListView) screen.findViewById(listId);
        // The item click gets the fresh view rather than a laid-out child, which the list's
        // item-click listener accepts.
        list.performItemClick(row(screen, listId, i), i, 0);
        return openNext(screen);
    }

    /**
     * Presses the positive button of the shown alert; the always-true wait just idles the main
     * looper once so the button's work runs.
     */
    private void okAlert() {
        shownAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    /** The tab bar on the profile tab, after member_detail has filled it. */
    private TabBarActivity profileTab(String memberId) throws Exception {
        logIn(memberId);
        final TabBarActivity tabs = openTab(3);
        // An empty name view means the member details have not arrived.
        waitFor(() -> !text(tabs, R.id.name_view).isEmpty());
        return tabs;
    }

    private ChangePaymentPasswordActivity payPasswordScreen(SettingActivity setting, String label) {
        // The label shows whether a pay password exists, so waiting for it ensures the screen has
        // asked the server; the screen must also not be finishing.
        waitFor(() -> label.equals(text(setting, R.id.changePayPassLabel)) && !setting.isFinishing());
        click(setting, R.id.changePaymentPass_layout);
        return (ChangePaymentPasswordActivity) openNext(setting);
    }

    private String payPassword(String memberId) throws Exception {
        // Reads the stored pay password straight from the db, unhashed as the stub keeps it.
        return server.db.find("members", "id", memberId).getString("pay_passwd");
    }

    /**
     * Member 2 has no pay password: sets one, then changes it, first with a wrong old password.
     */
    @Test
    public void p8PayPassword() throws Exception {
        logIn("2");
        SettingActivity setting = open(SettingActivity.class);
        final ChangePaymentPasswordActivity first = payPasswordScreen(setting, "设置支付密码");
        Intent asked = first.getIntent();
        assertFalse(first.findViewById(R.id.oldPwdInputLayout).isShown());
        type(first, R.id.newPwdEdit_view, "8642091");
        // The field keeps only six characters, so typing seven leaves the first six.
        assertEquals("864209", text(first, R.id.newPwdEdit_view));
        type(first, R.id.newPwdEdit_view, "135790");
        type(first, R.id.confirmPwdEdit_view, "135790");
        assertTrue(first.findViewById(R.id.finish_btn).isEnabled());
        click(first, R.id.finish_btn);
        waitFor(() -> "已完成".equals(alert()));
        okAlert();
        // Result code 1 tells the settings screen the password was set.
        assertEquals(1, shadowOf(first).getResultCode());
        assertEquals("135790", payPassword("2"));
        // The result is handed back on the intent that started the screen, which switches the
        // label from set to change.
        shadowOf(setting).receiveResult(asked, 1, null);
        assertEquals("修改支付密码", text(setting, R.id.changePayPassLabel));

        final ChangePaymentPasswordActivity change = payPasswordScreen(setting, "修改支付密码");
        assertTrue(change.findViewById(R.id.oldPwdInputLayout).isShown());
        type(change, R.id.oldPwdEdit_view, "000000");
        type(change, R.id.newPwdEdit_view, "246800");
        type(change, R.id.confirmPwdEdit_view, "246800");
        click(change, R.id.finish_btn);
        waitFor(() -> "旧密码输入错误，\n请正确输入".equals(alert()));
        okAlert();
        // The wrong old password leaves the stored value unchanged.
        assertEquals("135790", payPassword("2"));
        type(change, R.id.oldPwdEdit_view, "135790");
        click(change, R.id.finish_btn);
        waitFor(() -> "已完成".equals(alert()));
        assertEquals("246800", payPassword("2"));
    }

    /**
     * Changes member 4's login password, then signs in with the new one; result code 1 from
     * sign-in means it succeeded.
     */
    @Test
    public void p8LoginPassword() throws Exception {
        logIn("4");
        SettingActivity setting = open(SettingActivity.class);
        click(setting, R.id.changeLoginPass_layout);
        final ChangeLoginPasswordActivity change = (ChangeLoginPasswordActivity) openNext(setting);
        type(change, R.id.oldPwdEdit_view, "654321");
        type(change, R.id.newPwdEdit_view, "abc789");
        type(change, R.id.confirmPwdEdit_view, "abc789");
        click(change, R.id.finish_btn);
        waitFor(() -> change.isFinishing());
        assertEquals("已完成", toast());

        SigninActivity signin = open(SigninActivity.class);
        type(signin, R.id.name_editText, "13800000004");
        type(signin, R.id.pwd_editText, "abc789");
        click(signin, R.id.submit_btn);
        waitFor(() -> signin.isFinishing());
        assertEquals(1, shadowOf(signin).getResultCode());
    }

    /**
     * Toggles push notices, opens about, clears the cache and logs out, checking the db and stored
     * preferences.
     */
    @Test
    public void p8PushAboutAndLogOut() throws Exception {
        TabBarActivity tabs = profileTab("1");
        click(tabs, R.id.settings_layout);
        final SettingActivity setting = (SettingActivity) openNext(tabs);
        Intent settings = setting.getIntent();
        click(setting, R.id.infoPush_layout);
        MessagePushOffActivity push = (MessagePushOffActivity) openNext(setting);
        assertEquals(R.drawable.switch_on, shadowOf(((android.widget.ImageView) push.findViewById(R.id.switch1)).getDrawable()).getCreatedFromResId());
        click(push, R.id.switch1);
        waitFor(() -> "系统通知设置禁用".equals(toast()));
        // Turning the switch off stores receive_notice "0", and turning it back on stores "1".
        assertEquals("0", server.db.find("members", "id", "1").getString("receive_notice"));
        click(push, R.id.switch1);
        waitFor(() -> "系统通知设置启用".equals(toast()));
        assertEquals("1", server.db.find("members", "id", "1").getString("receive_notice"));

        click(setting, R.id.aboutus_layout);
        AboutUsActivity about = (AboutUsActivity) openNext(setting);
        assertTrue(text(about, R.id.versionView).startsWith("版本 "));

        click(setting, R.id.clearCache_layout);
        okAlert();
        waitFor(() -> "清除缓存成功".equals(toast()));

        click(setting, R.id.exit_btn);
        waitFor(() -> setting.isFinishing());
        assertFalse(GlobalDataManager.getSharedGlobalDataManager().isLoggedIn);
        // Logging out resets the stored userId to "-1".
        assertEquals("-1", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("userId", null));
        // Handing the settings result to the tab bar makes it start the sign-in screen and go back
        // to tab 0.
        shadowOf(tabs).receiveResult(settings, shadowOf(setting).getResultCode(), null);
        assertEquals(SigninActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, tabs.mTabHost.getCurrentTab());
    }

    /**
     * Member 3 gives member 1 a cash back on a 150 spend, then walks the shop's statements from
     * month to day to sale.
     */
    @Test
    public void p9ShopManagement() throws Exception {
        TabBarActivity tabs = profileTab("3");
        assertTrue(tabs.findViewById(R.id.sellermanagement_layout).isShown());
        click(tabs, R.id.sellermanagement_layout);
        final ShopManagementActivity shops = (ShopManagementActivity) openNext(tabs);
        waitFor(() -> rows(shops, R.id.shopListView) == 2);
        assertEquals("老成都火锅", text(row(shops, R.id.shopListView, 0), R.id.title_view));
        Activity items = tap(shops, R.id.shopListView, 0);
        click(items, R.id.cashbackLayout);
        final VerifyResultActivity cashBack = (VerifyResultActivity) openNext(items);
        type(cashBack, R.id.phoneNumberEdit, "13800000001");
        // The customer's name appears once the typed phone number is recognised.
        waitFor(() -> "张伟".equals(text(cashBack, R.id.userNameView)));
        type(cashBack, R.id.amountEdit, "150");
        click(cashBack, R.id.submitBtn);
        waitFor(() -> cashBack.isFinishing());
        CashBackResultActivity receipt = (CashBackResultActivity) openNext(cashBack);
        assertEquals("¥150", text(receipt, R.id.consumeAmountView));
        assertEquals("¥15", text(receipt, R.id.cashbackAmountView));
        // The cash back is 10% of the spend, 15 of 150, so member 1's cash of 500 becomes 515.
        assertEquals(515, server.db.find("members", "id", "1").getInt("cash"));

        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        click(items, R.id.statementsLayout);
        final Activity months = openNext(items);
        waitFor(() -> rows(months, R.id.listView) == 3);
        assertEquals(today.substring(0, 7), text(row(months, R.id.listView, 0), R.id.monthView));
        assertEquals("150", text(row(months, R.id.listView, 0), R.id.totalAmountView));
        // The month's amount is the spend less the cash back: 150 - 15 = 135.
        assertEquals("135", text(row(months, R.id.listView, 0), R.id.amountView));
        final Activity days = tap(months, R.id.listView, 0);
        waitFor(() -> rows(days, R.id.listView) == 1);
        assertEquals(today, text(row(days, R.id.listView, 0), R.id.dateView));
        assertEquals("1", text(days, R.id.totalVolumeView));
        assertEquals("150", text(days, R.id.totalAmountView));
        final Activity sales = tap(days, R.id.listView, 0);
        waitFor(() -> rows(sales, R.id.listView) == 1);
        assertEquals("150", text(row(sales, R.id.listView, 0), R.id.priceView));
        assertEquals("15", text(row(sales, R.id.listView, 0), R.id.rebatingAmountView));
        // The sale time is shown as eight characters, as in "18:30:00".
        assertEquals(8, text(row(sales, R.id.listView, 0), R.id.timeView).length());
    }

    /**
     * Member 1's U-points read 200.0, and the single record is the +200 given on registering.
     */
    @Test
    public void p10UCoins() throws Exception {
        TabBarActivity tabs = profileTab("1");
        click(tabs, R.id.upoints_layout);
        Activity ucoins = openNext(tabs);
        assertEquals("张伟", text(ucoins, R.id.name_view));
        assertEquals("200.0", text(ucoins, R.id.upoints_view));
        click(ucoins, R.id.ucoinrules_layout);
        assertTrue(openNext(ucoins) instanceof UCoinServiceAgreementActivity);
        click(ucoins, R.id.ucoinrecord_layout);
        final UCoinsRecordActivity record = (UCoinsRecordActivity) openNext(ucoins);
        waitFor(() -> rows(record, R.id.ucoinsrecord_listview) == 1);
        View first = row(record, R.id.ucoinsrecord_listview, 0);
        assertEquals("注册赠送", text(first, R.id.title_view));
        assertEquals("+200", text(first, R.id.points_view));
    }

    /**
     * Five digits keep finish disabled; six new digits against a five-digit confirmation give a
     * mismatch alert.
     */
    @Test
    public void payPasswordNeedsMatchingNewOnesAndTheOldOneOnceSet() throws Exception {
        logIn("1");
        ChangePaymentPasswordActivity change = payPasswordScreen(open(SettingActivity.class), "修改支付密码");
        type(change, R.id.oldPwdEdit_view, "666666");
        type(change, R.id.newPwdEdit_view, "12345");
        type(change, R.id.confirmPwdEdit_view, "12345");
        assertFalse(change.findViewById(R.id.finish_btn).isEnabled());
        type(change, R.id.newPwdEdit_view, "123456");
        click(change, R.id.finish_btn);
        waitFor(() -> "密码不正确!".equals(alert()));
        okAlert();

        Intent setFirst = new Intent(RuntimeEnvironment.getApplication(), ChangePaymentPasswordActivity.class);
        // The isSetPayPass false extra makes the screen skip the old-password field, but member 1
        // already has a pay password, so the server refuses and the stored 666666 stays.
        ChangePaymentPasswordActivity wallet = open(ChangePaymentPasswordActivity.class, setFirst.putExtra("isSetPayPass", false));
        type(wallet, R.id.newPwdEdit_view, "123456");
        type(wallet, R.id.confirmPwdEdit_view, "123456");
        click(wallet, R.id.finish_btn);
        waitFor(() -> "旧密码输入错误，\n请正确输入".equals(alert()));
        assertEquals("666666", payPassword("1"));
    }

    /**
     * Resource id of the switch image, to tell switch_on from switch_off.
     */
    private static int switchImage(Activity push) {
        return shadowOf(((android.widget.ImageView) push.findViewById(R.id.switch1)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Both a failed server reply and a failed connection make the switch go back to where it was.
     */
    @Test
    public void thePushSwitchTurnsBackWhenTheServerDoesNotTakeTheSetting() throws Exception {
        logIn("1");
        GlobalDataManager.getSharedGlobalDataManager().receive_notice = "1";
        MessagePushOffActivity on = open(MessagePushOffActivity.class);
        // With the member row gone the server cannot apply the setting, so a toast shows and the
        // switch stays on.
        server.db.delete("members", "id", "1");
        click(on, R.id.switch1);
        waitFor(() -> "网络连接错误!".equals(toast()));
        assertEquals(R.drawable.switch_on, switchImage(on));

        GlobalDataManager.getSharedGlobalDataManager().receive_notice = "0";
        final MessagePushOffActivity off = open(MessagePushOffActivity.class);
        // Port 1 takes requests away from the stub server so the call fails; startBackend sets the
        // port again before the next test.
        System.setProperty("http.proxyPort", "1");
        click(off, R.id.switch1);
        waitFor(() -> switchImage(off) == R.drawable.switch_off);
    }

    /**
     * A mismatched confirmation gives a toast straight away, with no wait, so it is checked before
     * any request; a wrong old password keeps the screen open and the password unchanged.
     */
    @Test
    public void loginPasswordNeedsTheOldOneAndMatchingNewOnes() throws Exception {
        logIn("1");
        ChangeLoginPasswordActivity change = open(ChangeLoginPasswordActivity.class);
        type(change, R.id.oldPwdEdit_view, "123450");
        type(change, R.id.newPwdEdit_view, "abc789");
        type(change, R.id.confirmPwdEdit_view, "abc780");
        click(change, R.id.finish_btn);
        assertEquals("确认密码不正确", toast());
        type(change, R.id.confirmPwdEdit_view, "abc789");
        click(change, R.id.finish_btn);
        waitFor(() -> "旧密码输入错误，请正确输入".equals(toast()));
        assertFalse(change.isFinishing());
        assertEquals("123456", server.db.find("members", "id", "1").getString("passwd"));
    }

    /**
     * An unknown phone number gives the not-found text and disables submit; a number short of
     * eleven digits clears the name; no cash-back row is added.
     */
    @Test
    public void cashBackNeedsAKnownCustomer() throws Exception {
        logIn("3");
        final ShopManagementActivity shops = open(ShopManagementActivity.class);
        waitFor(() -> rows(shops, R.id.shopListView) == 2);
        Activity items = tap(shops, R.id.shopListView, 1);
        click(items, R.id.cashbackLayout);
        final VerifyResultActivity cashBack = (VerifyResultActivity) openNext(items);
        type(cashBack, R.id.amountEdit, "80");
        type(cashBack, R.id.phoneNumberEdit, "13999999999");
        waitFor(() -> "查无此人".equals(text(cashBack, R.id.userNameView)));
        assertFalse(cashBack.findViewById(R.id.submitBtn).isEnabled());
        type(cashBack, R.id.phoneNumberEdit, "1380000000");
        assertEquals("", text(cashBack, R.id.userNameView));
        assertEquals(4, server.db.rows("deposit_cash_history").size());
    }

    /**
     * Seeded records for shop 0 give May 2016 a spend of 320 with 288 after 32 of cash backs,
     * listed with its last day 2016-05-31.
     */
    @Test
    public void recordsSumEachShopsSpendsByMonthDayAndSale() throws Exception {
        logIn("3");
        final ShopManagementActivity shops = open(ShopManagementActivity.class);
        waitFor(() -> rows(shops, R.id.shopListView) == 2);
        Activity items = tap(shops, R.id.shopListView, 0);
        click(items, R.id.statementsLayout);
        final Activity months = openNext(items);
        waitFor(() -> rows(months, R.id.listView) == 2);
        View may = row(months, R.id.listView, 0);
        assertEquals("2016-05 320 288 2016-05-31", text(may, R.id.monthView) + " " + text(may, R.id.totalAmountView)
                + " " + text(may, R.id.amountView) + " " + text(may, R.id.dateView));
        assertEquals("80", text(row(months, R.id.listView, 1), R.id.totalAmountView));
        final Activity days = tap(months, R.id.listView, 0);
        waitFor(() -> rows(days, R.id.listView) == 2);
        // The day screen's header shows the month, the number of sales (2) and their total.
        assertEquals("2016-05 2 320", text(days, R.id.dateView) + " " + text(days, R.id.totalVolumeView) + " " + text(days, R.id.totalAmountView));
        assertEquals("2016-05-10", text(row(days, R.id.listView, 0), R.id.dateView));
        final Activity sales = tap(days, R.id.listView, 0);
        waitFor(() -> rows(sales, R.id.listView) == 1);
        View sale = row(sales, R.id.listView, 0);
        // The single sale on 2016-05-10 was 200 with a 20 cash back, 10% as above.
        assertEquals("18:30:00 200 20", text(sale, R.id.timeView) + " " + text(sale, R.id.priceView) + " " + text(sale, R.id.rebatingAmountView));
    }

    /**
     * An inserted spend of 150 U-points is newer than the registration record, so it is listed
     * first and shown with a minus sign.
     */
    @Test
    public void uPointHistoryShowsNewestFirstAndSpendsNegative() throws Exception {
        logIn("1");
        server.db.insert("upoint_records", new org.json.JSONObject().put("member_id", 1).put("rule", "兑换商品")
                .put("reg_date", "2016-05-12 09:00:00").put("upoint", -150));
        final UCoinsRecordActivity record = open(UCoinsRecordActivity.class);
        waitFor(() -> rows(record, R.id.ucoinsrecord_listview) == 2);
        assertEquals("兑换商品", text(row(record, R.id.ucoinsrecord_listview, 0), R.id.title_view));
        assertEquals("-150", text(row(record, R.id.ucoinsrecord_listview, 0), R.id.points_view));
    }
}
